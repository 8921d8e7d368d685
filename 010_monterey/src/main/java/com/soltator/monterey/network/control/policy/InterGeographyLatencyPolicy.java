/*
 * Estimates, for each segment, how many requests per second the LPP nodes in each location send
 * it, and migrates the segment to the least loaded permitted mediator in a busier location when
 * the configured thresholds are met. checkAndApplyOn runs runWithLock under a mutex obtained
 * through the data provider. runWithLock first sums workrate reports into a map keyed
 * "locationId:segment". It then checks segments one at a time, ranking the locations that beat the
 * segment's current location and asking the parameters object whether the gap is large enough.
 * Thresholds come from defaults or string preferences, and the only state kept between runs is the
 * once-only constraint warning flag.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeActivityModel;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.deployment.LocationConstraintFactory;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.plane.OptimalNodeUtil;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.lpp.SegmentLppWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.WeightedObject;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks, per segment, the request activity coming from the LPPs in each location; if another
 * location generates sufficiently more of the segment's traffic than the segment's current location,
 * the segment is migrated to the least loaded mediator in that other location.
 */
public class InterGeographyLatencyPolicy implements LegacyPolicy {

    private static final Logger LOG = Loggers.getLogger(InterGeographyLatencyPolicy.class);

    public static final String NAME = "Follow the Sun (Inter-Geography Latency Optimization)";

    /**
     * Threshold set for a migration decision; the constructor is private, so instances come only
     * from newDefault or fromPreferences, and the public fields may be changed afterwards.
     */
    public static class InterGeographyLatencyParameters {
        private InterGeographyLatencyParameters() {}
        
        // Whole system trigger
        public double triggerPercentTotal = 0.30;
        /**
         * Added to total times triggerPercentTotal; with the defaults and a total of 10 msgs/sec,
         * the busiest location needs at least 3.0.
         */
        public double triggerDeltaAbovePercentTotal = 0.0;
        public double triggerAbsoluteTotal = 2.0;
        
        // Margin over the current location trigger
        public double triggerPercentMajority = 0.20;
        /**
         * The lead of the busiest location over the current one must reach total times
         * triggerPercentMajority plus this value; with the defaults and a total of 10 that is 3.0,
         * and triggerAbsoluteMajority then raises the floor to 4.0.
         */
        public double triggerDeltaAbovePercentMajority = 1.0;
        public double triggerAbsoluteMajority = 4.0;
        
        /**
         * LPPs in these locations add no activity and are not counted as candidate locations, and
         * segments hosted here are never moved.
         */
        public Set<String> excludedLocationIds = new TreeSet<String>();
        
        public static InterGeographyLatencyParameters newDefault() {
            return new InterGeographyLatencyParameters();
        }
        
        /**
         * A null prefs yields the defaults; each numeric key that is missing or unparseable keeps
         * its default, and the excluded set is always rebuilt from the preference, so it ends up
         * empty when that key is absent.
         */
        public static InterGeographyLatencyParameters fromPreferences(HasInterGeographyParameterPreferences prefs) {
            InterGeographyLatencyParameters result = new InterGeographyLatencyParameters();
            if (prefs != null) {
                result.triggerPercentTotal = parseDouble(prefs.getPreference("cdm.policy.intergeo.trigger.percentTotal"), result.triggerPercentTotal);
                result.triggerDeltaAbovePercentTotal = parseDouble(prefs.getPreference("cdm.policy.intergeo.trigger.percentTotal.deltaAbove"), result.triggerDeltaAbovePercentTotal);
                result.triggerAbsoluteTotal = parseDouble(prefs.getPreference("cdm.policy.intergeo.trigger.absoluteTotal"), result.triggerAbsoluteTotal);
                result.triggerPercentMajority = parseDouble(prefs.getPreference("cdm.policy.intergeo.trigger.percentMajority"), result.triggerPercentMajority);
                result.triggerDeltaAbovePercentMajority = parseDouble(prefs.getPreference("cdm.policy.intergeo.trigger.percentMajority.deltaAbove"), result.triggerDeltaAbovePercentMajority);
                result.triggerAbsoluteMajority = parseDouble(prefs.getPreference("cdm.policy.intergeo.trigger.absoluteMajority"), result.triggerAbsoluteMajority);
                result.excludedLocationIds = new TreeSet<String>();
                for (String s : parseCommaSeparatedList(prefs.getPreference("cdm.policy.intergeo.excluded"))) {
                    result.excludedLocationIds.add(s);
                }
            }
            return result;
        }

        /**
         * A null or malformed text makes Double.parseDouble throw, so it is logged at WARNING and
         * the default is returned; NaN also falls back to the default, but without a log, while
         * infinities pass through.
         */
        private static double parseDouble(String text, double defaultValue) {
            try {
                double d = Double.parseDouble(text);
                if (Double.isNaN(d)) {
                    return defaultValue;
                } else {
                    return d;
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Illegal double value '"+text+"', using default "+defaultValue+": "+e, e);
                return defaultValue;
            }
        }
        
        /**
         * Null or blank input gives no entries; otherwise entries are split on commas without
         * trimming, so "a, b" yields " b", which will not match a location id "b".
         */
        private static String[] parseCommaSeparatedList(String csv) {
            if (csv == null || csv.trim().length() == 0) {
                return new String[0];
            } else {
                return csv.split(",");
            }
        }

        /**
         * Every one of the five checks must pass for a move. Example: total 20, current 2, highest
         * 10 gives 10 > 2, 10 >= 6.0, 10 >= 2.0, a lead of 8 >= 5.0 and 8 >= 4.0, so it returns
         * true; with current 7 the lead of 3 is below 5.0 and it returns false.
         */
        public boolean isTriggered(double highest, double total, double nextHighest, double current) {
            // Confirm against simple fixed or relative thresholds
            if (highest <= current) {
                return false;
            } else if (highest < (total * triggerPercentTotal) + triggerDeltaAbovePercentTotal) {
                return false;
            } else if (highest < triggerAbsoluteTotal) {
                return false;
            } else if (highest - current < (total * triggerPercentMajority) + triggerDeltaAbovePercentMajority) {
                return false;
            } else if (highest - current < triggerAbsoluteMajority) {
                return false;
            } else {
                return true;
            }
        }
        
        @Override public String toString() {
            return "Inter-geography policy params: "
                    + "percentTotal="+triggerPercentTotal+"; "
                    + "deltaAbovePercentTotal="+triggerDeltaAbovePercentTotal+"; "
                    + "absoluteTotal="+triggerAbsoluteTotal+"; "
                    + "percentMajority="+triggerPercentMajority+"; "
                    + "deltaAbovePercentMajority="+triggerDeltaAbovePercentMajority+"; "
                    + "absoluteMajority="+triggerAbsoluteMajority;
        }
    }
    
    /**
     * Source of raw preference strings; a null return for a key leads fromPreferences to keep that
     * default.
     */
    public static interface HasInterGeographyParameterPreferences {
        String getPreference(String key);
    }
    
    private final CdmControlClientAspects.NodeListProvider activitySource;
    private final LegacyPolicySourceAndActor<String> policySource;
    private final RecommendationActor actor;
    private final String name;

    private final LegacyDmn1NetworkInfo legacyNetworkInfo;
    /**
     * May be null; then segment location constraints are not looked up and every mediator location
     * is allowed.
     */
    private final Dmn1NetworkInfo newNetworkInfoOptional;
    private final OptimalNodeUtil policyUtil;
    private final InterGeographyLatencyParameters parameters;
    
    /** the warning about ignored segment constraints is only logged once per policy instance */
    private boolean loggedConstraintsIgnored = false;
    
    /**
     * Stores the collaborators as given, with no checks; a null parameters object would fail on
     * the first run.
     */
    public InterGeographyLatencyPolicy(String name, CdmControlClientAspects.NodeListProvider activitySource, Dmn1NetworkInfo newNetworkInfoOptional, LegacyDmn1NetworkInfo legacyNetworkInfo, LegacyPolicySourceAndActor<String> policySource, RecommendationActor actor, OptimalNodeUtil policyUtil, InterGeographyLatencyParameters parameters) {
        this.name = name;
        this.activitySource = activitySource;
        this.policySource = policySource;
        this.actor = actor;
        this.policyUtil = policyUtil;
        this.newNetworkInfoOptional = newNetworkInfoOptional;
        this.legacyNetworkInfo = legacyNetworkInfo;
        this.parameters = parameters;
    }
    
    /**
     * start, suspend and dispose do nothing because each run rebuilds all its data and keeps no
     * resources between runs.
     */
    @Override public void start() {
        // no-op
    }
    
    @Override public void suspend() {
        // no-op
    }
    
    @Override public void dispose() {
        // no-op
    }

    /**
     * Every call re-evaluates every segment regardless of dirtyNodes, holding the "all nodes"
     * mutex tied to the data provider's abbreviation so that runs never overlap.
     */
    @Override
    public void checkAndApplyOn(Collection<NodeId> dirtyNodes) {
        AbstractCommonElasticityPolicy.runWithMutex(
            getDataProvider().getAbbr(), 
            "all nodes", 
            getDataProvider(),
            new Runnable() {
                @Override public void run() {
                    runWithLock();
                }});
    }

    @Override
    public LegacyPolicySourceAndActor<String> getDataProvider() {
        return policySource;
    }
    
    @Override
	public String getName() {
		return name;
	}
    
    /**
     * Both updateConfiguration overloads leave the thresholds fixed at construction.
     */
    @Override public void updateConfiguration(DmnPolicyManager.PolicyConfiguration config) {
    }

    @Override public void updateConfiguration() {
    }

    private void runWithLock() {
        try {
            // Maps "locationId:segment" to the request rate summed over all LPPs in that location.
            Map<String,Double> activityByLocationAndSegment = new HashMap<String,Double>();
            Set<String> segments = new HashSet<String>();
            Set<String> locationIds = new HashSet<String>();
            for (Map.Entry<NodeId,? extends NodeActivityModel> activity : activitySource.getNetworkActivityModelSet().getGroupBehaviourRecentRolled().getAllActivity().entrySet()) {
                NodeRecord nr = activitySource.lookup(activity.getKey());
                // Only LPP nodes with a workrate report contribute; others are skipped before
                // their location is recorded.
                if (!Dmn1NodeTypes.isLpp(nr)) continue;
                WorkrateReport wr = activity.getValue().getNodeWorkrate();
                if (wr == null) continue;

                MontereyLocation nodeLocation = nr.getMontereyLocation();
                if (parameters.excludedLocationIds.contains(nodeLocation.getId())) {
                    if (DmnLoggers.POLICY.isLoggable(Level.FINE)) DmnLoggers.POLICY.fine("Ignoring node "+nr+" as it is in "+nodeLocation.getId());
                    continue;
                }
                // The location is recorded even if the report has no segment items, so it takes
                // part in the totals below with no entry.
                locationIds.add(nodeLocation.getId());

                for (WorkrateItem wi : wr) {
                    if (wi instanceof SegmentLppWorkrateItem) {
                        SegmentLppWorkrateItem swi = (SegmentLppWorkrateItem)wi;
                        String key = nodeLocation.getId()+":"+swi.getSegment();
                        segments.add(swi.getSegment());
                        Double d = activityByLocationAndSegment.get(key);
                        // Request count is scaled by 1000 over the report period; for example, 150
                        // requests in a period of 30000 give 5.0, which is added to any rate
                        // already stored for the same location and segment.
                        double newActivity = (d == null ? 0 : d) + ((double)swi.getSentRequestCount()*1000)/wr.getReportPeriodDuration();
                        activityByLocationAndSegment.put(key, newActivity);
                    }
                }
            }
            
            // Labelled so that each skip condition can drop straight to the next segment.
            segmentloop: for (String segment : segments) {
                // The segment's current mediator and its location define the baseline that any
                // other location must beat.
                NodeId activeNode = legacyNetworkInfo.getNodeForTopic(segment);
                NodeRecord activeNodeRecord = activitySource.lookup(activeNode);
                MontereyLocation activeLocation = activeNodeRecord.getMontereyLocation();

                // Excluded host locations, immovable segments, segments already migrating and
                // segments without a usable workrate entry are all left alone.
                if (parameters.excludedLocationIds.contains(activeLocation.getId())) {
                    if (DmnLoggers.POLICY.isLoggable(Level.FINER)) DmnLoggers.POLICY.finer("Ignoring segment "+segment+" as it is on "+activeNodeRecord+" in "+activeLocation);
                    continue segmentloop;
                } else if (!getDataProvider().isItemMoveable(segment)) {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("POLICY "+name+" skipping any migration of "+segment+", it is not moveable");
                    continue segmentloop;
                }
                
                if (legacyNetworkInfo.hasActiveMigration(segment)) {
                    LOG.info("POLICY "+name+" skipping any migration of "+segment+", it is involved in an active migration already");
                    continue segmentloop;
                }
                
                // A missing map, a missing entry or a negative value is taken to mean the segment
                // is being adjusted elsewhere.
                Map<String,Double> wr = getDataProvider().makeWorkrateByItemMap(activeNode);
                Double wri = (wr == null) ? null : wr.get(segment);
                if (wri == null || wri < 0) {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("POLICY "+name+" skipping any migration of "+segment+", it has active adjustment, someone else is moving it");
                    continue segmentloop;
                }
                
                StringBuilder breakdown = new StringBuilder();
                // Sums the rates of all non-excluded locations for this segment; the breakdown
                // text is built at FINER but only logged at FINEST.
                double total = 0;
                for (String locationId : locationIds) {
                    Double d = activityByLocationAndSegment.get(locationId+":"+segment);
                    if (d != null) {
                        if (DmnLoggers.POLICY.isLoggable(Level.FINER)) breakdown.append(" "+locationId+":"+segment+"="+d);
                        total += d;
                    }
                }
                if (DmnLoggers.POLICY.isLoggable(Level.FINEST)) DmnLoggers.POLICY.finest("POLICY "+name+" detected "+total+" msgs/sec in "+segment+", split up as:"+((breakdown.length() == 0) ? " none" : breakdown.toString()));
                
                // A host location with no LPP traffic counts as 0, so any location with traffic
                // can outrank it.
                Double current = activityByLocationAndSegment.get(activeLocation.getId()+":"+segment);
                if (current == null) current = 0d;

                // Candidates must be strictly busier than the host location; when total is 0 the
                // list stays empty and the segment is reported as already optimal.
                List<WeightedObject<String>> locationIdsWtd = new ArrayList<WeightedObject<String>>();
                if (total > 0) {
                    for (String locationId : locationIds) {
                        Double d = activityByLocationAndSegment.get(locationId+":"+segment);
                        if (d != null && d > current) {
                            locationIdsWtd.add(new WeightedObject<String>(locationId, d));
                        }
                    }
                }
                
                // Sorting then reversing puts the candidates in the reverse of WeightedObject's
                // natural order; the loops below treat index 0 as the highest.
                Collections.sort(locationIdsWtd);
                Collections.reverse(locationIdsWtd);
                
                LocationConstraint segmentConstraint;
                // The constraint limits which mediators are allowed; without the new network info
                // it falls back to ANYWHERE and warns only on the first run.
                if (newNetworkInfoOptional != null) {
                    segmentConstraint = newNetworkInfoOptional.getSegmentSummary(segment).getLocationConstraint();
                } else {
                    if (!loggedConstraintsIgnored) {
                        loggedConstraintsIgnored = true;
                        LOG.warning("Inter-geography latency policy not configured for segment constraints; ignoring location constraints here for segments (only recommended for legacy tests)");
                    }
                    segmentConstraint = LocationConstraintFactory.ANYWHERE;
                }
                // Fetched once per segment for all locations; findOptimal narrows it to one
                // location at a time.
                Collection<NodeSummary> supportedNodesAnywhere = policyUtil.getFilteredNodeSummaries(Dmn1NodeType.M, segmentConstraint, null, null, null);

                // highest level of activity permitted
                double highest = -1;
                NodeId optimalInHighest = null; 
                // Drops leading candidates until one has a permitted mediator, so index 0 is
                // afterwards the busiest location that can actually take the segment.
                while (!locationIdsWtd.isEmpty()) {
                    highest = locationIdsWtd.get(0).getWeight();
                    optimalInHighest = findOptimal(supportedNodesAnywhere, LocationUtils.toAccountAndLocationId(locationIdsWtd.get(0).getObject())); 
                    if (optimalInHighest != null) {
                        break; // all is well
                    } else {
                        locationIdsWtd.remove(0);
                    }                    
                }   

                // If no candidate qualifies, the segment stays put; highest is still -1 in this
                // log when the list was empty from the start.
                if (optimalInHighest == null) {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("POLICY "+name+" detected "+segment+" is already in optimal permitted location ("+highest+" of "+total+" msgs/sec)");
                    continue segmentloop;
                }
                
                // next highest level of activity permitted
                double nextHighest = -1;
                NodeId optimalInNextHighest = null; 
                // Same search for the runner-up at index 1; if none qualifies, nextHighest falls
                // back to the current rate.
                while (locationIdsWtd.size() > 1) {
                    nextHighest = locationIdsWtd.get(1).getWeight();
                    optimalInNextHighest = findOptimal(supportedNodesAnywhere, LocationUtils.toAccountAndLocationId(locationIdsWtd.get(1).getObject())); 
                    if (optimalInNextHighest != null) {
                        break; // all is well
                    } else {
                        locationIdsWtd.remove(1);
                    }                    
                }   
                if (optimalInNextHighest == null) {
                    nextHighest = current;
                }
                
                // Confirm against simple fixed or relative thresholds
                if (parameters.isTriggered(highest, total, nextHighest, current)) {
                    DmnLoggers.POLICY.info("POLICY "+name+" detected "+segment+" should be on "+optimalInHighest+" ("+highest+" of "+total+" msgs/sec), migrating");
                    try {
                        // If the chosen mediator already hosts the segment, no move is requested
                        // and a warning is logged.
                        if (activeNode.equals(optimalInHighest)) {
                            DmnLoggers.POLICY.warning("POLICY "+name+" detected "+segment+" should move to "+optimalInHighest+" ("+highest+" of "+total+" msgs/sec) but it is already there with "+current);
                        } else {
                            NodeRecord newMediatorRecord = activitySource.lookup(optimalInHighest);
                            // A failing move is logged for this segment only; the loop carries on
                            // with the next one.
                            actor.moveSegment(segment, activeNodeRecord, newMediatorRecord);
                        }
                    } catch (Exception e) {
                        DmnLoggers.POLICY.log(Level.WARNING, "POLICY "+name+" detected "+segment+" should be on "+optimalInHighest+", but can't move it: "+e, e);
                    }
                } else {
                    if (DmnLoggers.POLICY.isLoggable(Level.FINER)) DmnLoggers.POLICY.finer("POLICY "+name+" detected "+segment+" need not move to "+optimalInHighest+" ("+highest+" of "+total+" msgs/sec not much better than "+current+" at "+activeNode+")");
                }
            }
        } catch (RuntimeInterruptedException e) {
            throw e;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error in IG policy (ignoring): "+e, e);
        }
    }
    
    /**
     * Returns null when the permitted mediators include none in the given location, which makes
     * the caller try the next candidate; otherwise the choice is left to findLeastLoadedMediator.
     */
    private NodeId findOptimal(Collection<NodeSummary> supportedNodesAnywhere, CloudProviderAccountAndLocationId location) {
        Collection<NodeId> nodesInLocation = LocationUtils.filterNodesByLocation(location, supportedNodesAnywhere);
        if (nodesInLocation.isEmpty())
            return null; // no suitable nodes in this location
        return policyUtil.findLeastLoadedMediator(nodesInLocation);
    }
}
