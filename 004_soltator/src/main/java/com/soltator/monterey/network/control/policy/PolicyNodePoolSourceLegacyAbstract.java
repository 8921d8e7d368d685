/*
 * Adapts node activity models and legacy network info into the source interface that a policy
 * engine reads to size and rebalance a pool of nodes. The abstract base answers pool membership,
 * node names, machine load and per-node workrate from the pool's NodeGroupActivityModel, leaving
 * subclasses to say how a workrate report becomes a number and which items (segment names or
 * router input node IDs) sit on a node. Mediator subclasses report per-segment rates and router
 * subclasses report per-source input rates. The "AndActor" subclasses add actions such as moving
 * items and requesting or releasing nodes by delegating to a RecommendationActor, and turn a
 * BasicWatermarkPolicyConfiguration into WatermarksConfiguration thresholds.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeActivityModel;
import com.soltator.monterey.control.stats.NodeGroupActivityModel;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.control.workrate.basic.TotalMessageWorkrateItem;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.stats.RouterInputWorkrateItem;
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem;
import com.soltator.monterey.network.m.MediationWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.Loggers;
import com.soltator.util.proc.MachineLoadData;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the relevant pool of Mediators, or Routers/RouterProxys.
 */
public abstract class PolicyNodePoolSourceLegacyAbstract<ItemOnNode> implements PolicyGenericSource<NodeId, ItemOnNode>, PolicyGenericSource.PolicyGenericNodeSource<ItemOnNode> {

    private static final Logger LOG = Loggers.getLogger(PolicyNodePoolSourceLegacyAbstract.class);

    private CdmControlClientAspects.NodeListProvider allNodesModel;
    private NodeGroupActivityModel poolActivityModel;
    private String policyAbbr;
    private LegacyDmn1NetworkInfo networkInfo;
    /**
     * Tie-breaker added per item in getWorkrateByNode: two nodes at 50.0 with 3 and 1 items score
     * 50.00003 and 50.00001, so the node with fewer items looks less busy.
     */
    public final double MIN_SCORE_OF_ITEM = 0.00001;

    /**
     * @param allNodesModel
     *            Lookup provider for all nodes, i.e. find nodes by ID.
     * @param poolActivityModel
     *            Provider for the model relating to the pool (Mediators to be considered)
     */
    public PolicyNodePoolSourceLegacyAbstract(String abbrNodeType, String abbrQualifier, CdmControlClientAspects.NodeListProvider allNodesModel, NodeGroupActivityModel poolActivityModel, LegacyDmn1NetworkInfo networkInfo) {
        // Builds the abbreviation returned by getAbbr: "M" with qualifier "east" gives "M[east]",
        // while a null or empty qualifier gives just "M".
        policyAbbr = abbrNodeType + (((abbrQualifier != null) && (abbrQualifier.length() > 0)) 
                ? ("["+abbrQualifier+"]")
                : "");
        this.allNodesModel = allNodesModel;
        this.poolActivityModel = poolActivityModel;
        this.networkInfo = networkInfo;
    }

    @Override
    public String getAbbr() {
        return policyAbbr;
    }

    protected NodeGroupActivityModel getPoolActivityModel() {
        return poolActivityModel;
    }

    @Override
    public Set<NodeId> getPoolContents() {
        // Pool contents are the keys of the activity map, so a node is in the pool exactly when it
        // has an activity entry, matching isInterestedIn.
        return poolActivityModel.getAllActivity().keySet();
    }

    @Override
    public NodeRecord getNodeRecord(NodeId nodeId) {
        return allNodesModel.lookup(nodeId);
    }

    @Override
    public String getNodeName(NodeId nodeId) {
        NodeRecord nr = getNodeRecord(nodeId);
        // An unknown node falls back to the string form of its ID so log and report text still
        // names it.
        if (nr == null)
            return "" + nodeId;
        return nr.getName();
    }

    @Override
    public boolean isInterestedIn(NodeId nodeId) {
        return poolActivityModel.getActivity(nodeId) != null;
    }

    @Override
    public int getPoolPredictedSize() {
        // Counts the node records from getNodes, the same collection makeWorkrateByNodeMap
        // iterates.
        return poolActivityModel.getNodes().size();
    }

    @Override
    public double getPoolPredictedWorkrateTotal() {
        return poolActivityModel.getMsgsPerSecInbound().getTotal();
    }

    /**
     * Provides a homogeneous way for the policy engine to find out "how busy" a Node is.
     */
    @Override
    public WorkrateReport getWorkrateReport(NodeId node) {
        NodeActivityModel model = poolActivityModel.getActivity(node);
        // Nodes without an activity entry have no report; getWorkrateByNode turns this null into
        // -1.
        if (model == null) {
            return null;
        }
        else {
            return model.getNodeWorkrate();
        }
    }

    /**
     * Provides a homogeneous way for the policy engine to find out "how busy" a node is.
     * This returns the total workrate of the node, plus a small amount per item on the node, so that
     * equal workrates are differentiated by the item count.
     * 
     * @return -1 if there is no workrate report for the node
     */
    @Override
    public double getWorkrateByNode(NodeId node) {
        WorkrateReport wr = getWorkrateReport(node);
        if (wr == null) {
            return -1;
        }
        else {
            // The subclass value can itself be -1 when its workrate item is missing, in which case
            // the result sits just above -1, e.g. -1 + 2 * 0.00001 = -0.99998 for two items.
            return computeWorkrateDoubleValue(wr) + getItems(node).size() * MIN_SCORE_OF_ITEM;
        }
    }

    /**
     * Items currently placed on the node; only their count is used here, for the tie-breaker
     * above.
     */
    protected abstract Collection<ItemOnNode> getItems(NodeId node);

    /**
     * Provides the machine load data associated with the given node.
     */
    @Override
    public MachineLoadData getMachineLoadData(NodeId node) {
        NodeActivityModel model = poolActivityModel.getActivity(node);
        if (model == null) {
            return null;
        }
        MachineLoadReport mr = model.getMachineLoad();
        // Either the activity model or its machine load report may be absent, and both cases yield
        // null.
        return (mr == null) ? null : mr.getLoadData();
    }

    /**
     * Converts a node's workrate report into one number; -1 is the value used when the needed item
     * is absent.
     */
    protected abstract double computeWorkrateDoubleValue(WorkrateReport wr);

    protected double computeWorkrateFromTotalMessageItem(WorkrateReport wr) {

        // Looks up the item by the key "TotalMessageWorkrate" and casts it, so an item of another
        // type under that key would throw ClassCastException.
        TotalMessageWorkrateItem item = (TotalMessageWorkrateItem) wr.getWorkrateItem("TotalMessageWorkrate");
        if (item == null) {
            return -1;
        }
        else {
            // Scales the received count to a per-second rate over the report period: 600 messages
            // over a period of 60000 gives 10.0.
            return (1000.0 * item.getReceivedMessageCount()) / wr.getReportPeriodDuration();
        }
    }

    @Override
    public Map<NodeId, Double> makeWorkrateByNodeMap() {
        // LinkedHashMap keeps the order in which getNodes returns the records.
        Map<NodeId, Double> result = new LinkedHashMap<NodeId, Double>();
        for (final NodeRecord nr : poolActivityModel.getNodes()) {
            // Nodes lacking a report still get an entry, with value -1 from getWorkrateByNode.
            result.put(nr.getAddress(), getWorkrateByNode(nr.getAddress()));
        }
        return result;
    }

    protected LegacyDmn1NetworkInfo getNetworkInfo() {
        return networkInfo;
    }
    
    public void runTransactionWithLockOnScope(String name, Object description, LegacyDmn1NetworkInfo.MutexScope scopeToLock, Runnable task) {
        if (DmnLoggers.POLICY.isLoggable(Level.FINEST)) DmnLoggers.POLICY.finest("policy "+name+" queueing to start transaction, for "+description);
        // The end log is written only after networkInfo's call returns; if the task throws, the
        // exception propagates and no end line is logged.
        networkInfo.runTransactionWithLockOnScope(name, description, scopeToLock, task);
        if (DmnLoggers.POLICY.isLoggable(Level.FINEST)) DmnLoggers.POLICY.finest("policy "+name+" transaction ending for "+description);
    }

    /**
     * Pool of Mediator nodes whose items are segment names, rated from the "MediatorTotalWorkrate"
     * item.
     */
    public static class MediatorPoolPolicySource extends PolicyNodePoolSourceLegacyAbstract<String> {

        public MediatorPoolPolicySource(String abbrNodeType, String abbrQualifier, CdmControlClientAspects.NodeListProvider allNodesModel, NodeGroupActivityModel poolActivityModel, LegacyDmn1NetworkInfo networkInfo) {
            super(abbrNodeType, abbrQualifier, allNodesModel, poolActivityModel, networkInfo);
        }

        @Override
        protected double computeWorkrateDoubleValue(WorkrateReport wr) {

            // Uses the received request count rather than the total message count, with the same
            // per-second scaling as computeWorkrateFromTotalMessageItem.
            MediationWorkrateItem.MediatorTotalWorkrateItem item = (MediationWorkrateItem.MediatorTotalWorkrateItem) wr.getWorkrateItem("MediatorTotalWorkrate");
            if (item == null) {
                return -1;
            }
            else {
                return (1000.0 * item.getReceivedRequestCount()) / wr.getReportPeriodDuration();
            }
        }

        /**
         * Provides a homogeneous way for the policy engine to find out how busy individual segments in a node are
         */
        @Override
        public Map<String, Double> makeWorkrateByItemMap(NodeId node) {
            NodeActivityModel activity = getPoolActivityModel().getActivity(node);
            if (activity == null) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("workrate map unavailable for unknown node "+node);
                return null;
            }
            WorkrateReport wr = activity.getNodeWorkrate();
            if (wr == null) {
                return null;
            }

            Map<String, Double> result = new LinkedHashMap<String, Double>();
            // Only segment items contribute, so a report without them yields an empty map, while a
            // missing node or report yields null.
            for (WorkrateItem wri : wr) {
                if (!(wri instanceof MediationWorkrateItem.SegmentWorkrateItem)) {
                    continue;
                }

                double rate;
                // Adjusted segment items carry -1, marking their rate as unusable for the policy.
                if (wri instanceof AbstractMediationWorkrateItem.SegmentWorkrateItemAdjusted) {
                    rate = -1;
                }
                else {
                    rate = ((1000.0 * ((MediationWorkrateItem.SegmentWorkrateItem) wri).getReceivedRequestCount()) / wr.getReportPeriodDuration());
                }

                String segmentName = ((MediationWorkrateItem.SegmentWorkrateItem) wri).getSegmentName();
                // A segment reported by a node that network info does not map it to is set to -1
                // as well; the rate > -1 test keeps already-marked entries from logging a warning.
                if (!node.equals(getNetworkInfo().getNodeForTopic(segmentName)) && rate > -1) {
                    LOG.warning("PolicyNodePoolSource saw node " + node + " giving rate " + rate + " for segment " + segmentName + ", " + "but plumber says it is handled at "
                            + getNetworkInfo().getNodeForTopic(segmentName));
                    rate = -1;
                }
                // A repeated segment name in one report overwrites the earlier entry, so the last
                // one wins.
                result.put(((MediationWorkrateItem.SegmentWorkrateItem) wri).getSegmentName(), rate);
            }

            return result;
        }

        @Override
        protected Collection<String> getItems(NodeId node) {
            // The items on a Mediator are the topics that network info places on it.
            return getNetworkInfo().getTopicsAtNode(node);
        }
    }

    public static class MediatorPoolPolicySourceAndActor extends MediatorPoolPolicySource implements LegacyPolicySourceAndActor<String> {

        /**
         * Optional source of segment location constraints; when null, isItemAllowedIn accepts
         * every location.
         */
        private Dmn1NetworkInfo betterNetworkInfo;
        private final BasicWatermarkPolicyConfiguration config;
        private final RecommendationActor actor;

        public MediatorPoolPolicySourceAndActor(
            String abbrQualifier,
            CdmControlClientAspects.NodeListProvider allNodesModel, 
            NodeGroupActivityModel poolActivityModel, 
            RecommendationActor actor, 
            Dmn1NetworkInfo betterNetworkInfo, 
            LegacyDmn1NetworkInfo networkInfo,
            BasicWatermarkPolicyConfiguration config) {
            // Fixes the node type abbreviation to "M" for the shorter constructor.
            this("M", abbrQualifier, allNodesModel, poolActivityModel, actor, betterNetworkInfo, networkInfo, config);
        }

        public MediatorPoolPolicySourceAndActor(String abbrName,
            String abbrQualifier,
            CdmControlClientAspects.NodeListProvider allNodesModel,
            NodeGroupActivityModel poolActivityModel,
            RecommendationActor actor,
            Dmn1NetworkInfo betterNetworkInfo,
            LegacyDmn1NetworkInfo networkInfo, 
            BasicWatermarkPolicyConfiguration config) {
            super(abbrName, abbrQualifier, allNodesModel, poolActivityModel, networkInfo);
            this.actor = actor;
            this.config = config;
            this.betterNetworkInfo = betterNetworkInfo;
        }
        
        @Override
        public void waitForAllTransitionsComplete() {
            getActor().waitForAllTransitionsComplete();
        }

        @Override
        public void moveOver(String item, NodeId oldNode, NodeId newNode) {
            // Both node IDs are resolved to records before the actor moves the segment, so an
            // unknown node reaches the actor as a null record.
            getActor().moveSegment(item, getNodeRecord(oldNode), getNodeRecord(newNode));
        }

        @Override
        public int requestMoreNodes(int idealCount) {
            return getActor().requestMediatorNodes(idealCount);
        }

        @Override
        public WatermarksConfiguration getConfigurationAsWatermarks() {
            BasicWatermarkPolicyConfiguration cfg = getConfig();
            // Uses the Mediator ("m") node and pool low and high watermarks from the
            // configuration.
            return new WatermarksConfiguration(cfg.mNodeLowWaterMark, cfg.mNodeHighWaterMark, cfg.mPoolLowWaterMark, cfg.mPoolHighWaterMark);
        }

        @Override
        public boolean isItemMoveable(String item) {
            // A segment with a migration still in progress must not be moved again.
            return (! getNetworkInfo().hasActiveMigration(item));
        }

        public BasicWatermarkPolicyConfiguration getConfig() {
            return config;
        }

        protected RecommendationActor getActor() {
            return actor;
        }

        @Override
        public void releaseNodes(NodeId... nodes) {
            // Releases nodes one at a time, each through its own actor call.
            for (NodeId n : nodes)
                releaseNode(n);
        }

        @Override
        public void releaseNode(NodeId node) {
            getActor().releaseNodes(getNodeRecord(node));
        }

        /**
         * Per-instance flag, so the missing-constraints warning is logged at most once per
         * instance.
         */
        boolean warnedAboutNoSegmentSupport = false;

        @Override
        public boolean isItemAllowedIn(String item, MontereyLocation location) {
            if (betterNetworkInfo == null) {
                if (!warnedAboutNoSegmentSupport) {
                    warnedAboutNoSegmentSupport = true;
                    LOG.warning("M node policy does not have access to segment constraints; these will not be enforced. (This should be only in legacy tests.)");
                }
                return true;
            }
            else {
                // The segment's location constraint decides whether it may be placed in the given
                // location.
                return betterNetworkInfo.getSegmentSummary(item).getLocationConstraint().accepts(location);
            }
        }

    }

    /**
     * Pool of router-like nodes whose items are the IDs of their input nodes, rated from the total
     * message item.
     */
    public static class RouterPoolPolicySource extends PolicyNodePoolSourceLegacyAbstract<NodeId> {

        public RouterPoolPolicySource(NodeType nodeType, String abbrQualifier, CdmControlClientAspects.NodeListProvider allNodesModel, NodeGroupActivityModel poolActivityModel, LegacyDmn1NetworkInfo networkInfo) {
            super(nodeType.getDisplayAbbr(), abbrQualifier, allNodesModel, poolActivityModel, networkInfo);
        }

        @Override
        protected double computeWorkrateDoubleValue(WorkrateReport wr) {
            return computeWorkrateFromTotalMessageItem(wr);
        }

        /**
         * Provides a homogeneous way for the policy engine to find out how busy the inputs of a router are.
         */
        @Override
        public Map<NodeId, Double> makeWorkrateByItemMap(NodeId routerForWhomToFindSources) {
            NodeActivityModel activity = getPoolActivityModel().getActivity(routerForWhomToFindSources);
            if (activity == null) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("workrate map unavailable for unknown node "+routerForWhomToFindSources);
                return null;
            }
            WorkrateReport wr = activity.getNodeWorkrate();
            if (wr == null) {
                return null;
            }

            Map<NodeId, Double> result = new LinkedHashMap<NodeId, Double>();
            for (WorkrateItem wri : wr) {
                if (!(wri instanceof RouterInputWorkrateItem)) {
                    continue;
                }
                RouterInputWorkrateItem rin = (RouterInputWorkrateItem) wri;
                // Adjusted inputs get -1; otherwise the item's messages per second from that
                // source is used, keyed by the source node ID.
                double rate = rin.isAdjusted() ? -1 : rin.getMsgsPerSecFromSource();
                result.put(rin.getSource(), rate);
            }

            return result;
        }

        @Override
        protected Collection<NodeId> getItems(NodeId node) {
            // The items on a router are the nodes network info records as its inputs.
            return getNetworkInfo().getInputsToRouter(node);
        }
    }

    public static abstract class AbstractRouterPoolPolicySourceAndActor extends RouterPoolPolicySource implements LegacyPolicySourceAndActor<NodeId> {

        /**
         * Router type of this pool, used to decide which source node types may be moved between
         * routers.
         */
        private final NodeType nodeType;
        private final BasicWatermarkPolicyConfiguration config;
        private final RecommendationActor actor;

        public AbstractRouterPoolPolicySourceAndActor(NodeType nodeType, String abbrQualifier, CdmControlClientAspects.NodeListProvider allNodesModel, NodeGroupActivityModel poolActivityModel,
                RecommendationActor actor, LegacyDmn1NetworkInfo networkInfo, BasicWatermarkPolicyConfiguration config) {
            super(nodeType, abbrQualifier, allNodesModel, poolActivityModel, networkInfo);
            this.nodeType = nodeType;
            this.actor = actor;
            this.config = config;
        }

        @Override
        public void waitForAllTransitionsComplete() {
            getActor().waitForAllTransitionsComplete();
        }

        @Override
        public boolean isItemMoveable(NodeId item) {
            // An input may move only if its type suits this router type and it has no transition
            // in progress.
            return isRolledOutOfType(item) && (! getNetworkInfo().hasActiveTransition(item));
        }
        
        private boolean isRolledOutOfType(NodeId item) {
            NodeType type = getNetworkInfo().getType(item);
            // Unknown (null) and spare node types are excluded before checking that the type is a
            // valid input for this router type.
            return (type != null) && (!Dmn1NodeTypes.isSpare(type)) && Dmn1NodeTypes.isValidInputForRouter(type, nodeType);
        }

        @Override
        public void moveOver(NodeId nodeBeingReRouted, NodeId oldRouterNode, NodeId newRouterNode) {
            NodeRecord source = getNodeRecord(nodeBeingReRouted);
            // A source with no record is skipped with a log line instead of passing a null source
            // to the actor.
            if (source == null) {
                LOG.info("ignoring switchover of abandoned node " + nodeBeingReRouted);
            }
            else {
                getActor().changeTarget(source, getNodeRecord(oldRouterNode), getNodeRecord(newRouterNode));
            }
        }

        public BasicWatermarkPolicyConfiguration getConfig() {
            return config;
        }

        protected RecommendationActor getActor() {
            return actor;
        }

        @Override
        public void releaseNodes(NodeId... nodes) {
            for (NodeId n : nodes)
                releaseNode(n);
        }

        @Override
        public void releaseNode(NodeId node) {
            getActor().releaseNodes(getNodeRecord(node));
        }

        @Override
        public boolean isItemAllowedIn(NodeId item, MontereyLocation location) {
            // Assumes all nodes are in the 'correct' location, so location constraints are not looked up.
            return true;
        }

    }

    /**
     * Router pool for the M_ROUTER type, asking the actor for more M router nodes and using the
     * "mr" watermarks.
     */
    public static class MRouterPoolPolicySource extends AbstractRouterPoolPolicySourceAndActor {

        public MRouterPoolPolicySource(String abbrQualifier, CdmControlClientAspects.NodeListProvider allNodesModel, NodeGroupActivityModel poolActivityModel, RecommendationActor actor,
                LegacyDmn1NetworkInfo networkInfo, BasicWatermarkPolicyConfiguration config) {
            super(Dmn1NodeTypes.M_ROUTER, abbrQualifier, allNodesModel, poolActivityModel, actor, networkInfo, config);
        }

        @Override
        public int requestMoreNodes(int idealCount) {
            return getActor().requestMRouterNodes(idealCount);
        }

        @Override
        public WatermarksConfiguration getConfigurationAsWatermarks() {
            BasicWatermarkPolicyConfiguration cfg = getConfig();
            // Reads the "mr" node and pool low and high watermarks from the shared configuration.
            return new WatermarksConfiguration(cfg.mrNodeLowWaterMark, cfg.mrNodeHighWaterMark, cfg.mrPoolLowWaterMark, cfg.mrPoolHighWaterMark);
        }

    }

    /**
     * Router pool for the T_PROXY type, asking the actor for more T proxy nodes and using the "tp"
     * watermarks.
     */
    public static class TProxyPoolPolicySource extends AbstractRouterPoolPolicySourceAndActor {

        public TProxyPoolPolicySource(String abbrQualifier, CdmControlClientAspects.NodeListProvider allNodesModel, NodeGroupActivityModel poolActivityModel, RecommendationActor actor,
                LegacyDmn1NetworkInfo networkInfo, BasicWatermarkPolicyConfiguration config) {
            super(Dmn1NodeTypes.T_PROXY, abbrQualifier, allNodesModel, poolActivityModel, actor, networkInfo, config);
        }

        @Override
        public int requestMoreNodes(int idealCount) {
            return getActor().requestTProxyNodes(idealCount);
        }

        @Override
        public WatermarksConfiguration getConfigurationAsWatermarks() {
            BasicWatermarkPolicyConfiguration cfg = getConfig();
            // Reads the "tp" node and pool low and high watermarks from the shared configuration.
            return new WatermarksConfiguration(cfg.tpNodeLowWaterMark, cfg.tpNodeHighWaterMark, cfg.tpPoolLowWaterMark, cfg.tpPoolHighWaterMark);
        }
    }

}
