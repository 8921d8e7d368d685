/*
 * Plans where spare nodes go and what each should connect to when the network is rolled out or
 * extended, and decides whether a set of nodes can be offloaded or reverted. Both assignNodes
 * overloads first take concrete nodes for each role from location-grouped lists, by removing them
 * so that later roles cannot reuse them. They then register those nodes in a
 * procedural-configuration builder and pick an upstream target for each new LPP, M and LPP backup
 * through the inherited findAppropriateTarget. Three maps of counters, held for the life of the
 * instance, are handed to findAppropriateTarget, with the map chosen by the kind of link.
 * assignSegments spreads segments over mediators by a weight that rises with each assignment.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.WeightedObject;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.logging.LoggingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

class RolloutStrategyImpl extends OptimalNodeUtilImpls.OptimalNodeUsingNetworkInfo implements RolloutStrategy {

    private static final Logger LOG = Loggers.getLogger(RolloutStrategyImpl.class);
    
    static {
        LoggingUtils.Debugging.register(LOG, Level.FINER);
    }
    
    /**
     * Passed to findAppropriateTarget for LPP-to-MR and LPP-backup-to-MR targeting, for
     * findAppropriateMrTarget, and for satellites created by assignBots(count, location), so all
     * of these share state.
     */
    private final Map<String, AtomicInteger> roundRobinLppMrRoutingIndex = new LinkedHashMap<String, AtomicInteger>();
    /**
     * Used only for M-to-TP targeting, both during rollout and in findAppropriateTpTarget.
     */
    private final Map<String, AtomicInteger> roundRobinMTpRoutingIndex = new LinkedHashMap<String, AtomicInteger>();
    /**
     * Used only by findAppropriateLppHubTarget, and through it by assignBots(nodes, period).
     */
    private final Map<String, AtomicInteger> roundRobinBotHubRoutingIndex = new LinkedHashMap<String, AtomicInteger>();
    
    RolloutStrategyImpl(ManagementNodeObservedTopology networkInfo) {
        super(networkInfo);
    }

    /**
     * Takes exactly the requested count per location from the current spares, or lets extractNodes
     * throw IllegalStateException. Roles are extracted in the order LPP, LPP backup, M, MR, TP,
     * each drawing from the same lists, so earlier roles get first pick when roles share a
     * location.
     */
    @Override
    public NodesRolloutProceduralConfiguration assignNodes(NodesRolloutDeclarativeConfiguration nc) {
        
        // Gather data need to decide where each node should go
        Collection<NodeId> allSpares = networkInfo.getAllSpares();
        Map<MontereyLocation, List<NodeId>> addressesByLocation = getNodesByLocation(allSpares);
        Collection<NodeId> lppAddressesAddedNow = extractNodes(nc.newLpps, addressesByLocation);
        Collection<NodeId> lppBackupAddressesAddedNow = extractNodes(nc.newLppBackups, addressesByLocation);
        Collection<NodeId> mAddressesAddedNow = extractNodes(nc.newMs, addressesByLocation);
        Collection<NodeId> mrAddressesAddedNow = extractNodes(nc.newMrs, addressesByLocation);
        Collection<NodeId> tpAddressesAddedNow = extractNodes(nc.newTps, addressesByLocation);

        NodesRolloutProceduralConfiguration.Builder builder = new NodesRolloutProceduralConfiguration.Builder();
        
        // for all newly added LPPs, pick a target
        builder.addLpps(lppAddressesAddedNow);
        builder.addLppBackups(lppBackupAddressesAddedNow);
        builder.addMs(mAddressesAddedNow);
        builder.addMrs(mrAddressesAddedNow);
        builder.addTps(tpAddressesAddedNow);
        
        // Each new LPP gets the new MRs as the preferred set and the union of existing and new MRs
        // as the full candidate set, following the preferred-then-contenders argument order seen
        // in findAppropriateMrTarget.
        for (NodeId lpp : lppAddressesAddedNow) {
            NodeId target = findAppropriateTarget(lpp,
                    mrAddressesAddedNow,
                    CollectionsUtils.union(networkInfo.getAllMRs(), mrAddressesAddedNow),
                    roundRobinLppMrRoutingIndex);
            builder.setTarget(lpp, target);
        }
        
        // Same pattern for Ms against TPs, with its own counter map so that MR targeting does not
        // shift TP picks.
        for (NodeId m : mAddressesAddedNow) {
            NodeId target = findAppropriateTarget(m, 
                    tpAddressesAddedNow, 
                    CollectionsUtils.union(networkInfo.getAllTPs(), tpAddressesAddedNow),
                    roundRobinMTpRoutingIndex);
            builder.setTarget(m, target);
        }
        
        // LPP backups reuse the LPP counter map, so whatever state the LPP loop left carries into
        // this loop.
        for (NodeId lppBackup : lppBackupAddressesAddedNow) {
            NodeId target = findAppropriateTarget(lppBackup,
                    mrAddressesAddedNow,
                    CollectionsUtils.union(networkInfo.getAllMRs(), mrAddressesAddedNow),
                    roundRobinLppMrRoutingIndex);
            builder.setTarget(lppBackup, target);
        }
        
        return builder.build();
    }

    /**
     * For each requested location id, takes nodes from the front of every group whose
     * MontereyLocation id matches until the count is met. Removal mutates the shared lists, so a
     * node chosen for one role is gone for the next. Example: asking for 3 at a location holding 2
     * spares throws, reporting numFound=2.
     */
    private Collection<NodeId> extractNodes(Map<CloudProviderAccountAndLocationId, Integer> newNodes, Map<MontereyLocation, List<NodeId>> addressesByLocation) {
        ArrayList<NodeId> result = new ArrayList<NodeId>();
        for (Map.Entry<CloudProviderAccountAndLocationId, Integer> desiredEntry : newNodes.entrySet()) {
            CloudProviderAccountAndLocationId desiredAccountAndLocationId = desiredEntry.getKey();
            String desiredLocationId = desiredAccountAndLocationId.getLocationId();
            Integer numDesiredInLocation = desiredEntry.getValue();
            List<NodeId> chosenInLocation = new ArrayList<NodeId>();
            
            for (Map.Entry<MontereyLocation, List<NodeId>> contenderEntry : addressesByLocation.entrySet()) {
                MontereyLocation condenderLocation = contenderEntry.getKey();
                List<NodeId> condendersInLocation = contenderEntry.getValue();
                if (desiredLocationId.equals(condenderLocation.getId())) {
                    // TODO check account/access?
                    while (chosenInLocation.size() < numDesiredInLocation && condendersInLocation.size() > 0) {
                        NodeId remove = condendersInLocation.remove(0);
                        chosenInLocation.add(remove);
                    }
                }
            }

            // A shortfall throws rather than returning fewer nodes; a count of 0 selects nothing
            // and passes this check.
            if (chosenInLocation.size() == numDesiredInLocation) {
                result.addAll(chosenInLocation);
            } else {
                throw new IllegalStateException("Insufficient available nodes: location="+desiredLocationId+"; numDesired="+numDesiredInLocation+"; numFound="+chosenInLocation.size()+"; found="+chosenInLocation);
            }
        }
        return result;
    }

    /**
     * The pool is the explicit nodesToUse when non-empty, otherwise the spares filtered by account
     * and location, otherwise all spares. Roles are filled in the order LPP, MR, M, TP, LPP
     * backup, each from what earlier roles left. Target selection then matches the declarative
     * overload.
     */
    @Override
    public NodesRolloutProceduralConfiguration assignNodes(NodesRolloutConfiguration nc) {
        // TODO rather than just count, what about distribution across geographies?
        Collection<NodeId> nodesToUse;
        if (nc.nodesToUse.size() > 0) {
            nodesToUse = nc.nodesToUse;
        } else if (nc.accountAndLocationId != null) {
            nodesToUse = filterByLocation(networkInfo.getAllSpares(), nc.accountAndLocationId);
        } else {
            nodesToUse = networkInfo.getAllSpares();
        }

        Map<MontereyLocation, List<NodeId>> addressesByGeography = getNodesByLocation(nodesToUse);
        // A view of the map's lists; assignAddressesFromGeographiesRoundRobin removes from these
        // lists, which is how each later role sees only the leftovers.
        Collection<List<NodeId>> addressGroups = addressesByGeography.values();

        // First work out who's going where...
        List<NodeId> lppAddressesAddedNow = assignAddressesFromGeographiesRoundRobin(addressGroups, nc.lpps);
        List<NodeId> mrAddressesAddedNow = assignAddressesFromGeographiesRoundRobin(addressGroups, nc.mrs);
        List<NodeId> mAddressesAddedNow = assignAddressesFromGeographiesRoundRobin(addressGroups, nc.ms);
        List<NodeId> tpAddressesAddedNow = assignAddressesFromGeographiesRoundRobin(addressGroups, nc.tps);
        List<NodeId> lppBackupAddressesAddedNow = assignAddressesFromGeographiesRoundRobin(addressGroups, nc.lppBackups);

        // for all newly added LPPs, pick a target
        NodesRolloutProceduralConfiguration.Builder builder = new NodesRolloutProceduralConfiguration.Builder();
        builder.addLpps(lppAddressesAddedNow);
        builder.addMrs(mrAddressesAddedNow);
        builder.addMs(mAddressesAddedNow);
        builder.addTps(tpAddressesAddedNow);
        builder.addLppBackups(lppBackupAddressesAddedNow);
        
        for (NodeId lpp : lppAddressesAddedNow) {
            NodeId target = findAppropriateTarget(lpp,
                    mrAddressesAddedNow,
                    CollectionsUtils.union(networkInfo.getAllMRs(), mrAddressesAddedNow),
                    roundRobinLppMrRoutingIndex);
            builder.setTarget(lpp, target);
        }
        
        for (NodeId m : mAddressesAddedNow) {
            NodeId target = findAppropriateTarget(m, 
                    tpAddressesAddedNow, 
                    CollectionsUtils.union(networkInfo.getAllTPs(), tpAddressesAddedNow),
                    roundRobinMTpRoutingIndex);
            builder.setTarget(m, target);
        }
        
        for (NodeId lppBackup : lppBackupAddressesAddedNow) {
            NodeId target = findAppropriateTarget(lppBackup,
                    mrAddressesAddedNow,
                    CollectionsUtils.union(networkInfo.getAllMRs(), mrAddressesAddedNow),
                    roundRobinLppMrRoutingIndex);
            builder.setTarget(lppBackup, target);
        }
        
        return builder.build();
    }

    /**
     * The given nodes are used as bots exactly as passed, with no check against spares. Each one
     * is targeted at an LPP through findAppropriateLppHubTarget, and the reporting period is
     * carried into the configuration.
     */
    @Override
    public BotsRolloutProceduralConfiguration assignBots(Collection<NodeId> nodesToUse, long workrateReportingPeriod) {
        BotsRolloutProceduralConfiguration.Builder builder = new BotsRolloutProceduralConfiguration.Builder();
        
        builder.addBot(nodesToUse);

        for (NodeId node : nodesToUse) {
            NodeId target = findAppropriateLppHubTarget(node);
            builder.setTarget(node, target);
        }
        
        builder.setWorkrateReportingPeriod(workrateReportingPeriod);
        
        return builder.build();
    }

    /**
     * Takes count spares from the single given location, throwing if too few are found. Each
     * satellite is targeted at an existing LPP with an empty preferred set, using the LPP/MR
     * counter map.
     */
    @Override
    public BotsRolloutProceduralConfiguration assignBots(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        Collection<NodeId> allSpares = networkInfo.getAllSpares();
        Map<MontereyLocation, List<NodeId>> addressesByLocation = getNodesByLocation(allSpares);
        Collection<NodeId> satelliteAddressesAddedNow = extractNodes(Collections.singletonMap(accountAndLocationId, count), addressesByLocation);

        // for all newly added satellites, pick a target
        BotsRolloutProceduralConfiguration.Builder builder = new BotsRolloutProceduralConfiguration.Builder();
        
        builder.addBot(satelliteAddressesAddedNow);
        
        for (NodeId lpp : satelliteAddressesAddedNow) {
            NodeId target = findAppropriateTarget(lpp,
                    Collections.<NodeId>emptySet(),
                    networkInfo.getAllLpps(),
                    roundRobinLppMrRoutingIndex);
            builder.setTarget(lpp, target);
        }
        
        return builder.build();
    }

    /**
     * Greedy balancing over the mediators returned by getFilteredNodes, optionally limited by the
     * white list. Each segment goes to the first mediator in pool order whose location meets its
     * constraint.
     */
    @Override
    public Map<SegmentSummary, NodeId> assignSegments(Collection<? extends SegmentSummary> segmentSummaries, Collection<NodeId> optionalWhiteList, boolean shouldAssignAll) {
        if (RolloutStrategyImpl.LOG.isLoggable(Level.FINER)) RolloutStrategyImpl.LOG.finer("attempting to find nodes for segments "+segmentSummaries);

        Map<SegmentSummary, NodeId> result = new LinkedHashMap<SegmentSummary, NodeId>();
        List<WeightedObject<NodeId>> pool = getWeightedMediators(getFilteredNodes(Dmn1NodeType.M, null , (MontereyActiveLocation)null, optionalWhiteList, null));
        
        // pick the first acceptable mediator in the pool, then re-insert it with an increased weight
        for (SegmentSummary segment : segmentSummaries) {
            boolean assigned = false;
            for (int i = 0; i < pool.size(); i++) {
                WeightedObject<NodeId> weightedContender = pool.get(i);
                NodeId contender = weightedContender.getObject();
                NodeSummary nodeSummary = networkInfo.getNodeSummary(contender);
                MontereyLocation location = nodeSummary.getMontereyLocation(); 
                if (segment.getLocationConstraint().accepts(location)) {
                    if (RolloutStrategyImpl.LOG.isLoggable(Level.FINER)) RolloutStrategyImpl.LOG.finer("assigning "+segment+" to "+contender+" ("+segment.getLocationConstraint().getFullText()+")");
                    result.put(segment, contender);
                    assigned = true;
                    double newWeight = weightedContender.getWeight()+1d;
                    pool.remove(i);
                    int newIndex = i;
                    while (newIndex < pool.size() && pool.get(newIndex).getWeight() < newWeight) newIndex++;
                    pool.add(newIndex, new WeightedObject<NodeId>(contender, newWeight));
                    break;
                }
            }
            // A segment with no acceptable mediator is left out of the map; with shouldAssignAll
            // the first such segment aborts the whole call, discarding the assignments made so
            // far.
            if (!assigned) {
                if (RolloutStrategyImpl.LOG.isLoggable(Level.FINE)) RolloutStrategyImpl.LOG.fine("unable to find node for "+segment+" at this time");
                if(shouldAssignAll)
                    throw new IllegalStateException("no suitable node to roll-out segment "+segment.getUid());
            }
        }
        
        if (RolloutStrategyImpl.LOG.isLoggable(Level.FINER)) RolloutStrategyImpl.LOG.finer("found nodes for segments: "+result);

        return result;
    }

    @Override
    public NodeId findAppropriateLppHubTarget(NodeId node) {
        return findAppropriateTarget(node, Collections.<NodeId>emptyList(), networkInfo.getAllLpps(), roundRobinBotHubRoutingIndex);
    }

    @Override
    public NodeId findAppropriateMrTarget(NodeId node, Collection<NodeId> preferred, Collection<NodeId> excluding) {
        Collection<NodeId> allContenders = new LinkedHashSet<NodeId>(networkInfo.getAllMRs());
        allContenders.removeAll(excluding);
        return findAppropriateTarget(node, preferred, allContenders, roundRobinLppMrRoutingIndex);
    }
    
    @Override
    public NodeId findAppropriateTpTarget(NodeId node, Collection<NodeId> preferred, Collection<NodeId> excluding) {
        Collection<NodeId> allContenders = new LinkedHashSet<NodeId>(networkInfo.getAllTPs());
        allContenders.removeAll(excluding);
        return findAppropriateTarget(node, preferred, allContenders, roundRobinMTpRoutingIndex);
    }

    /**
     * Returns false only when the nodes touch a role and would leave none of that role; roles not
     * touched are ignored even if already empty. Example with 2 MRs: offloading both leaves 0 and
     * returns false, while offloading one leaves 1 and returns true.
     */
    @Override
    public boolean isNetworkOffloadableFor(Collection<NodeId> nodesToOffload) {
        boolean clearingLPP = CollectionsUtils.containsAny(networkInfo.getAllLpps(), nodesToOffload);
        boolean clearingMR = CollectionsUtils.containsAny(networkInfo.getAllMRs(), nodesToOffload);
        boolean clearingM = CollectionsUtils.containsAny(networkInfo.getAllMs(), nodesToOffload);
        boolean clearingTP = CollectionsUtils.containsAny(networkInfo.getAllTPs(), nodesToOffload);
        int lppRemaining = networkInfo.getAllLpps().size();
        int mrRemaining = networkInfo.getAllMRs().size();
        int mRemaining = networkInfo.getAllMs().size();
        int tpRemaining = networkInfo.getAllTPs().size();
        
        for (NodeId node : nodesToOffload) {
            if (networkInfo.getAllLpps().contains(node)) lppRemaining--;
            if (networkInfo.getAllMRs().contains(node)) mrRemaining--;
            if (networkInfo.getAllMs().contains(node)) mRemaining--;
            if (networkInfo.getAllTPs().contains(node)) tpRemaining--;
        }
        if (clearingLPP && lppRemaining <= 0) return false;
        if (clearingMR && mrRemaining <= 0) return false;
        if (clearingM && mRemaining <= 0) return false;
        if (clearingTP && tpRemaining <= 0) return false;
        return true;
    }

    /**
     * Returns false if a reverting LPP has inputs among botsRemaining. It also returns false if a
     * role being reverted has an empty remaining collection while the next collection is
     * non-empty: bots for LPPs, LPPs for MRs, Ms for TPs.
     */
    @Override
    public boolean isNetworkRevertableFor(Collection<NodeId> nodesToRevert) {
        boolean revertingLPP = CollectionsUtils.containsAny(networkInfo.getAllLpps(), nodesToRevert);
        boolean revertingMR = CollectionsUtils.containsAny(networkInfo.getAllMRs(), nodesToRevert);
        boolean revertingTP = CollectionsUtils.containsAny(networkInfo.getAllTPs(), nodesToRevert);
        Collection<NodeId> botsRemaining = CollectionsUtils.findExtras(networkInfo.getAllBots(), nodesToRevert);
        Collection<NodeId> lppRemaining = CollectionsUtils.findExtras(networkInfo.getAllLpps(), nodesToRevert);
        Collection<NodeId> mrRemaining = CollectionsUtils.findExtras(networkInfo.getAllMRs(), nodesToRevert);
        Collection<NodeId> mRemaining = CollectionsUtils.findExtras(networkInfo.getAllMs(), nodesToRevert);
        Collection<NodeId> tpRemaining = CollectionsUtils.findExtras(networkInfo.getAllTPs(), nodesToRevert);
        Collection<NodeId> lppsReverting = CollectionsUtils.intersection(networkInfo.getAllLpps(), nodesToRevert);
        for (NodeId lpp : lppsReverting) {
            Collection<NodeId> inputs = networkInfo.getTopology().getInputsTo(lpp);
            if (CollectionsUtils.hasOverlap(inputs, botsRemaining)) return false;
        }
        if (revertingLPP && lppRemaining.isEmpty() && botsRemaining.size() > 0) return false;
        if (revertingMR && mrRemaining.isEmpty() && lppRemaining.size() > 0) return false;
        if (revertingTP && tpRemaining.isEmpty() && mRemaining.size() > 0) return false;
        
        return true;
    }

    /**
     * Each pass takes one node from the front of every non-empty group, in group order, removing
     * it from that group. Example: groups [a1,a2,a3] and [b1] with 3 wanted give a1, b1 on the
     * first pass and a2 on the second, returning [a1,b1,a2].
     */
    private List<NodeId> assignAddressesFromGeographiesRoundRobin(Collection<List<NodeId>> addressGroups, int numToCollect) {
        // Distribute evenly amongst the geographies, round-robin assignment
        List<NodeId> result = new ArrayList<NodeId>();
        int numRemainingToCollect = numToCollect;
        
        // A zero or negative request returns an empty list without touching any group.
        if (numRemainingToCollect <= 0) {
            return result;
        }

        int numFoundThisIteration;
        while (true) {
            // Keep going until we have assigned all the addresses, or all the geographies are
            // exhausted of unassigned addresses.
            //
            // For the corner cases concerned: equal numbers of addresses in each geography;
            // and test cases where zero geographies provided.
            numFoundThisIteration = 0;

            for (List<NodeId> addressGroup : addressGroups) {
                if (!addressGroup.isEmpty()) {
                    NodeId address = addressGroup.remove(0);
                    result.add(address);
                    numFoundThisIteration++;
                    numRemainingToCollect--;
                    
                    if (numRemainingToCollect == 0) {
                        return result;
                    }
                }
            }
            // A pass that finds nothing means every group is empty, so looping again could never
            // make progress.
            if (numFoundThisIteration <= 0) {
                // No more in any group
                break;
            }
        }

        // The loop is left by break only when a pass found nothing with the count unmet, so the
        // first branch is the one reached; the other asserts and throws as a guard.
        if (numRemainingToCollect > 0) {
            // Insufficient number could be found
            throw new IllegalStateException("Insufficient addresseses; still looking for "+numToCollect);
        } else {
            String msg = "Should have returned in loop: result="+result+"; addressGroups="+addressGroups+"; numToCollect="+numToCollect+"; numRemainingToCollect="+numRemainingToCollect+"; numFoundThisIteration="+numFoundThisIteration;
            assert false : msg;
            throw new IllegalStateException(msg);
        }
    }
}
