/*
 * Answers a policy's questions about one pool of nodes. Pool membership, per-node workrate reports
 * and machine-load reports come from the pool's activity model. Node records come from the node
 * list, and the items on each node come from the legacy network info. The base turns a node's
 * report into one number through computeWorkrateDoubleValue, which subclasses supply, and adds a
 * tiny score for each item that getItems returns. Mediator pools count segments, keyed by name,
 * and router pools count input nodes, keyed by node id. The SourceAndActor subclasses also act on
 * decisions by passing moves, node requests and releases to a RecommendationActor, and they give
 * the watermarks for their pool from a shared configuration.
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
 * Policy source over a pool of nodes in a legacy DMN1 network: reports on the pool's nodes and their
 * workrates, using the pool's activity model and the network info.
 */
public abstract class PolicyNodePoolSourceLegacyAbstract<ItemOnNode> implements PolicyGenericSource<NodeId, ItemOnNode>, PolicyGenericSource.PolicyGenericNodeSource<ItemOnNode> {

    /**
     * Shared with the nested classes, which log unknown-node and segment-mismatch messages through
     * it.
     */
    private static final Logger LOG = Loggers.getLogger(PolicyNodePoolSourceLegacyAbstract.class);

    /**
     * Used only to turn NodeIds into NodeRecords, both for names and for the records handed to the
     * actor.
     */
    private CdmControlClientAspects.NodeListProvider allNodesModel;
    /**
     * Decides pool membership, per-node reports and pool totals; a node with no activity entry is
     * treated as outside the pool.
     */
    private NodeGroupActivityModel poolActivityModel;
    private String policyAbbr;
    
    /**
     * Legacy view of the network: it maps items to nodes, reports migrations and transitions, and
     * runs locked transactions.
     */
    private LegacyDmn1NetworkInfo networkInfo;
    
    /** score contributed by each item on a node, added to that node's workrate */
    public final double MIN_SCORE_OF_ITEM = 0.00001;
    
    public PolicyNodePoolSourceLegacyAbstract(String abbrNodeType, String abbrQualifier, CdmControlClientAspects.NodeListProvider allNodesModel, NodeGroupActivityModel poolActivityModel, LegacyDmn1NetworkInfo networkInfo) {
        // Joins the type abbreviation and an optional bracketed qualifier, so "T" with qualifier
        // "2" gives "T[2]", while a null or empty qualifier gives just "T".
        this.policyAbbr = abbrNodeType + ((abbrQualifier==null || abbrQualifier.length()<=0) ? "" : "[" + abbrQualifier + "]");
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
        // Membership comes from the keys of the activity map, whereas getPoolPredictedSize counts
        // getNodes(); both read the same model.
        return poolActivityModel.getAllActivity().keySet();
    }

    @Override
    public NodeRecord getNodeRecord(NodeId node) {
        return allNodesModel.lookup(node);
    }
    
    @Override
    public String getNodeName(NodeId node) {
        NodeRecord nr = getNodeRecord(node);
        // Falls back to the id's string form when the node list has no record, so an unknown node
        // still gets a printable name.
        if (nr==null) return ""+node;
        return nr.getName();
    }

    @Override
    public boolean isInterestedIn(NodeId node) {
        // A node counts only while the pool's activity model holds an entry for it.
        return poolActivityModel.getActivity(node) != null;
    }

    @Override
    public int getPoolPredictedSize() {
        return poolActivityModel.getNodes().size();
    }

    @Override
    public double getPoolPredictedWorkrateTotal() {
        // Takes the pool-wide inbound total from the activity model rather than summing per-node
        // reports.
        return poolActivityModel.getMsgsPerSecInbound().getTotal();
    }
    
    @Override
    public WorkrateReport getWorkrateReport(NodeId node) {
        // Null for a node outside the pool; otherwise whatever report that node's model currently
        // holds.
        NodeActivityModel model = poolActivityModel.getActivity(node);
        if (model==null) return null;
        return model.getNodeWorkrate();
    }

    @Override
    public double getWorkrateByNode(NodeId node) {
        WorkrateReport wr = getWorkrateReport(node);
        // -1 marks a node without a report, including any node outside the pool.
        if (wr == null) return -1;
        // Each item on the node adds MIN_SCORE_OF_ITEM, so of two nodes with equal traffic the one
        // holding more items scores higher: a rate of 250 with 3 items gives 250.00003.
        return computeWorkrateDoubleValue(wr) + getItems(node).size() * MIN_SCORE_OF_ITEM;      
    }
    
    /**
     * Only the size of this collection is used here; subclasses read it from the network info.
     */
    protected abstract Collection<ItemOnNode> getItems(NodeId node);
    
    @Override 
    public MachineLoadData getMachineLoadData(NodeId node) {
        // Null when the node is outside the pool or its model holds no machine-load report.
        NodeActivityModel model = poolActivityModel.getActivity(node);
        if (model==null) return null;
        MachineLoadReport mr = model.getMachineLoad();
        if (mr==null) return null;
        return mr.getLoadData();
    }

    /**
     * Reduces a report to one rate; both implementations here return -1 when the item they read is
     * absent.
     */
    protected abstract double computeWorkrateDoubleValue(WorkrateReport wr);
    
    protected double computeWorkrateFromTotalMessageItem(WorkrateReport wr) {
        // Scales the received count by 1000 over the report period, so 500 messages in a period of
        // 2000 give 250; a report without the item yields -1.
        TotalMessageWorkrateItem item = (TotalMessageWorkrateItem)wr.getWorkrateItem("TotalMessageWorkrate");
        if (item==null) return -1;            
        return 1000.0*item.getReceivedMessageCount()/wr.getReportPeriodDuration();
    }

    @Override
    public Map<NodeId,Double> makeWorkrateByNodeMap() {
        // LinkedHashMap keeps the order of getNodes(), and a node without a report maps to -1
        // through getWorkrateByNode.
        Map<NodeId,Double> result = new LinkedHashMap<NodeId, Double>();
        for (NodeRecord nr: poolActivityModel.getNodes())
            result.put(nr.getAddress(), getWorkrateByNode(nr.getAddress()));
        return result;
    }
    
    protected LegacyDmn1NetworkInfo getNetworkInfo() {
        return networkInfo;
    }
    
    /**
     * Logs at FINEST before and after handing the task to the network info, which does the
     * locking; the ending message is written when that call returns and is skipped if it throws.
     */
    public void runTransactionWithLockOnScope(String name, Object description, LegacyDmn1NetworkInfo.MutexScope scopeToLock, Runnable task) {
        if (DmnLoggers.POLICY.isLoggable(Level.FINEST)) DmnLoggers.POLICY.finest("policy "+name+" queueing to start transaction, for "+description);
        networkInfo.runTransactionWithLockOnScope(name, description, scopeToLock, task);
        if (DmnLoggers.POLICY.isLoggable(Level.FINEST)) DmnLoggers.POLICY.finest("policy "+name+" transaction ending for "+description);
    }

    /**
     * Its items are segment names, taken from the topics that the network info places on each
     * node.
     */
    public static class MediatorPoolPolicySource extends PolicyNodePoolSourceLegacyAbstract<String> {

        public MediatorPoolPolicySource(String abbrNodeType, String abbrQualifier, CdmControlClientAspects.NodeListProvider allNodesModel, NodeGroupActivityModel poolActivityModel, LegacyDmn1NetworkInfo networkInfo) {
            super(abbrNodeType, abbrQualifier, allNodesModel, poolActivityModel, networkInfo);
        }

        @Override
        protected double computeWorkrateDoubleValue(WorkrateReport wr) {
            // Reads the MediatorTotalWorkrate item and applies the same scaling by 1000 over the
            // period, using received requests instead of messages.
            MediationWorkrateItem.MediatorTotalWorkrateItem item = (MediationWorkrateItem.MediatorTotalWorkrateItem)wr.getWorkrateItem("MediatorTotalWorkrate");
            if (item==null) return -1;
            return 1000.0*item.getReceivedRequestCount()/wr.getReportPeriodDuration();
        }

        @Override
        public Map<String,Double> makeWorkrateByItemMap(NodeId node) {
            // Null for a node outside the pool or without a report; otherwise one entry for each
            // segment item, in the order of the report.
            NodeActivityModel activity = getPoolActivityModel().getActivity(node);
            if (activity==null) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("workrate map unavailable for unknown node "+node);
                return null;
            }
            WorkrateReport wr = activity.getNodeWorkrate();
            if (wr == null) return null;
            
            Map<String,Double> result = new LinkedHashMap<String,Double>();
            for (WorkrateItem wri: wr) {
                if (!(wri instanceof MediationWorkrateItem.SegmentWorkrateItem)) {
                    continue;
                }
                // Adjusted segment items give -1 instead of a rate, and others are scaled, so 40
                // requests over a period of 2000 give 20.
                double rate = wri instanceof AbstractMediationWorkrateItem.SegmentWorkrateItemAdjusted ? -1.0:
                    1000.0 * ((MediationWorkrateItem.SegmentWorkrateItem)wri).getReceivedRequestCount() / wr.getReportPeriodDuration();
                String segmentName = ((MediationWorkrateItem.SegmentWorkrateItem)wri).getSegmentName();
                // a rate from a node that is not known to handle the segment is discarded
                if (!node.equals(getNetworkInfo().getNodeForTopic(segmentName)) && rate > -1) {
                    // The rate > -1 test keeps entries that are already -1 from logging; a real
                    // rate from the wrong node is logged at WARNING and replaced by -1.
                    LOG.warning("PolicyNodePoolSource saw node "+node+" giving rate "+rate
                            +" for segment "+segmentName+", "
                            +"but plumber says it is handled at "+getNetworkInfo().getNodeForTopic(segmentName));
                    rate = -1;
                }
                // If a segment appears twice, put keeps the later entry under that name.
                result.put(((MediationWorkrateItem.SegmentWorkrateItem)wri).getSegmentName(), rate);
            }
            return result;
        }

        @Override
        protected Collection<String> getItems(NodeId node) {
            // Segments the network info lists at this node; their count feeds the per-item score
            // in getWorkrateByNode.
            return getNetworkInfo().getTopicsAtNode(node);
        }
    }

    /**
     * Adds acting: moves, node requests and releases go to the RecommendationActor, and location
     * checks use the Dmn1NetworkInfo when one is given.
     */
    public static class MediatorPoolPolicySourceAndActor extends MediatorPoolPolicySource implements LegacyPolicySourceAndActor<String> {

        /**
         * May be null, in which case isItemAllowedIn skips location constraints.
         */
        private Dmn1NetworkInfo betterNetworkInfo;
        private final BasicWatermarkPolicyConfiguration config;
        private final RecommendationActor actor;
        
        public MediatorPoolPolicySourceAndActor(
                String abbrQualifier,
                CdmControlClientAspects.NodeListProvider allNodesModel, NodeGroupActivityModel poolActivityModel,
                RecommendationActor actor, Dmn1NetworkInfo betterNetworkInfo, LegacyDmn1NetworkInfo networkInfo, BasicWatermarkPolicyConfiguration config) {
            // Defaults the node-type abbreviation to "M".
            this("M", abbrQualifier, allNodesModel, poolActivityModel, actor, betterNetworkInfo, networkInfo, config);
        }
        
        public MediatorPoolPolicySourceAndActor(
                String abbrName, String abbrQualifier, 
                CdmControlClientAspects.NodeListProvider allNodesModel, NodeGroupActivityModel poolActivityModel,
                RecommendationActor actor, Dmn1NetworkInfo betterNetworkInfo, LegacyDmn1NetworkInfo networkInfo, BasicWatermarkPolicyConfiguration config) {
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
            // Looks up the node records of both ends at call time and passes them to the actor
            // with the segment.
            getActor().moveSegment(item, getNodeRecord(oldNode), getNodeRecord(newNode));
        }
        
        @Override
        public int requestMoreNodes(int idealCount) {
            return getActor().requestMediatorNodes(idealCount);
        }
        
        @Override
        public WatermarksConfiguration getConfigurationAsWatermarks() {
            BasicWatermarkPolicyConfiguration cfg = getConfig();
            // Builds watermarks from the mNode and mPool settings, in the order node low, node
            // high, pool low, pool high.
            return new WatermarksConfiguration(cfg.mNodeLowWaterMark, cfg.mNodeHighWaterMark, 
                    cfg.mPoolLowWaterMark, cfg.mPoolHighWaterMark);
        }

        @Override
        public boolean isItemMoveable(String item) {
            // A segment cannot move while the network info reports a migration for it.
            return !getNetworkInfo().hasActiveMigration(item);
        }

        public BasicWatermarkPolicyConfiguration getConfig() {
            return config;
        }

        protected RecommendationActor getActor() {
            return actor;
        }

        @Override
        public void releaseNodes(NodeId... nodes) {
            // Makes one actor call for each node, through releaseNode.
            for (NodeId node: nodes)
                releaseNode(node);
        }

        @Override
        public void releaseNode(NodeId node) {
            getActor().releaseNodes(getNodeRecord(node));
        }

        /**
         * Set after the first warning, so the missing-constraints message is logged once per
         * instance.
         */
        boolean warnedAboutNoSegmentSupport = false;
        
        @Override
        public boolean isItemAllowedIn(String item, MontereyLocation location) {
            // Without the Dmn1NetworkInfo, every location is accepted.
            if (betterNetworkInfo==null) {
                if (!warnedAboutNoSegmentSupport) {
                    warnedAboutNoSegmentSupport = true;
                    LOG.warning("M node policy does not have access to segment constraints; these will not be enforced. (This should be only in legacy tests.)");
                }
                return true;
            }
            // Otherwise the segment summary's location constraint decides whether the segment may
            // be placed at the location.
            return betterNetworkInfo.getSegmentSummary(item).getLocationConstraint().accepts(location);
        }
        
    }

    /**
     * Its items are the nodes that feed each router, and its rate comes from the total-message
     * item.
     */
    public static class RouterPoolPolicySource extends PolicyNodePoolSourceLegacyAbstract<NodeId> {

        public RouterPoolPolicySource(NodeType nodeType, String abbrQualifier, CdmControlClientAspects.NodeListProvider allNodesModel, NodeGroupActivityModel poolActivityModel, LegacyDmn1NetworkInfo networkInfo) {
            super(nodeType.getDisplayAbbr(), abbrQualifier, allNodesModel, poolActivityModel, networkInfo);
        }

        @Override
        protected double computeWorkrateDoubleValue(WorkrateReport wr) {
            return computeWorkrateFromTotalMessageItem(wr);
        }

        @Override
        public Map<NodeId,Double> makeWorkrateByItemMap(NodeId routerForWhomToFindSources) {                                                                                      
            // Null for a router outside the pool or without a report; otherwise each
            // RouterInputWorkrateItem maps its source node to messages per second, or to -1 when
            // the item is adjusted.
            NodeActivityModel activity = getPoolActivityModel().getActivity(routerForWhomToFindSources);
            if (activity==null) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("workrate map unavailable for unknown node "+routerForWhomToFindSources);
                return null;
            }
            WorkrateReport wr = activity.getNodeWorkrate();
            if (wr == null) return null;
            
            Map<NodeId,Double> result = new LinkedHashMap<NodeId,Double>();
            for (WorkrateItem wri: wr) {
                if (!(wri instanceof RouterInputWorkrateItem)) {
                    continue;
                }
                RouterInputWorkrateItem rin = (RouterInputWorkrateItem) wri;
                double rate = rin.isAdjusted() ? -1 : rin.getMsgsPerSecFromSource();
                result.put(rin.getSource(), rate);
            }
            return result;
        }

        @Override
        protected Collection<NodeId> getItems(NodeId node) {
            // Inputs the network info records for this router; their count feeds the per-item
            // score.
            return getNetworkInfo().getInputsToRouter(node);
        }

    }
    
    /**
     * Adds acting for router pools: a move changes which router a source node targets, and
     * nodeType fixes which input types may move.
     */
    public abstract static class AbstractRouterPoolPolicySourceAndActor extends RouterPoolPolicySource implements LegacyPolicySourceAndActor<NodeId> {

        private final NodeType nodeType;
        private final BasicWatermarkPolicyConfiguration config;
        private final RecommendationActor actor;
        
        public AbstractRouterPoolPolicySourceAndActor(
                NodeType nodeType, String abbrQualifier, 
                CdmControlClientAspects.NodeListProvider allNodesModel, NodeGroupActivityModel poolActivityModel,
                RecommendationActor actor, LegacyDmn1NetworkInfo networkInfo, 
                BasicWatermarkPolicyConfiguration config) {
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
            // An input moves only if its type is a valid, non-spare input for this router type and
            // no transition is running for it.
            return isRolledOutOfType(item) && !getNetworkInfo().hasActiveTransition(item);
        }

        private boolean isRolledOutOfType(NodeId item) {
            // A node unknown to the network info has a null type and so is not moveable.
            NodeType type = getNetworkInfo().getType(item);
            return type != null && !Dmn1NodeTypes.isSpare(type) && 
                    Dmn1NodeTypes.isValidInputForRouter(type, nodeType);
        }

        @Override
        public void moveOver(NodeId nodeBeingReRouted, NodeId oldRouterNode, NodeId newRouterNode) {
            // A source with no record in the node list is logged and skipped; the old and new
            // router records are looked up and passed as they are.
            NodeRecord source = getNodeRecord(nodeBeingReRouted);
            if (source == null) {
                LOG.info("ignoring switchover of abandoned node "+nodeBeingReRouted);
                return;
            }
            getActor().changeTarget(source, 
                    getNodeRecord(oldRouterNode), getNodeRecord(newRouterNode));
        }
        
        public BasicWatermarkPolicyConfiguration getConfig() {
            return config;
        }

        protected RecommendationActor getActor() {
            return actor;
        }

        @Override
        public void releaseNodes(NodeId... nodes) {
            for (NodeId node: nodes)
                releaseNode(node);
        }

        @Override
        public void releaseNode(NodeId node) {
            getActor().releaseNodes(getNodeRecord(node));
        }

        @Override
        public boolean isItemAllowedIn(NodeId item, MontereyLocation location) {
            // Router inputs carry no location constraint here, so every location is accepted.
            return true;
        }
    }

    public static class MRouterPoolPolicySource extends AbstractRouterPoolPolicySourceAndActor {

        public MRouterPoolPolicySource(
                String abbrQualifier, 
                CdmControlClientAspects.NodeListProvider allNodesModel, NodeGroupActivityModel poolActivityModel,
                RecommendationActor actor, LegacyDmn1NetworkInfo networkInfo, 
                BasicWatermarkPolicyConfiguration config) {
            // Fixes the node type to M_ROUTER; getAbbr shows it through its display abbreviation,
            // and isItemMoveable checks inputs against it.
            super(Dmn1NodeTypes.M_ROUTER, abbrQualifier, allNodesModel, poolActivityModel, actor, networkInfo, config);
        }

        @Override
        public int requestMoreNodes(int idealCount) {
            return getActor().requestMRouterNodes(idealCount);
        }
        
        @Override
        public WatermarksConfiguration getConfigurationAsWatermarks() {
            BasicWatermarkPolicyConfiguration cfg = getConfig();
            // Uses the mr settings, in the same order: node low, node high, pool low, pool high.
            return new WatermarksConfiguration(cfg.mrNodeLowWaterMark, cfg.mrNodeHighWaterMark, 
                    cfg.mrPoolLowWaterMark, cfg.mrPoolHighWaterMark);
        }
    }

    public static class TProxyPoolPolicySource extends AbstractRouterPoolPolicySourceAndActor {

        public TProxyPoolPolicySource(
                String abbrQualifier, 
                CdmControlClientAspects.NodeListProvider allNodesModel, NodeGroupActivityModel poolActivityModel,
                RecommendationActor actor, LegacyDmn1NetworkInfo networkInfo, 
                BasicWatermarkPolicyConfiguration config) {
            // Same as the M_ROUTER subclass but with T_PROXY, the tp watermark settings and
            // requestTProxyNodes.
            super(Dmn1NodeTypes.T_PROXY, abbrQualifier, allNodesModel, poolActivityModel, actor, networkInfo, config);
        }

        @Override
        public int requestMoreNodes(int idealCount) {
            return getActor().requestTProxyNodes(idealCount);
        }
        
        @Override
        public WatermarksConfiguration getConfigurationAsWatermarks() {
            BasicWatermarkPolicyConfiguration cfg = getConfig();
            return new WatermarksConfiguration(cfg.tpNodeLowWaterMark, cfg.tpNodeHighWaterMark, 
                    cfg.tpPoolLowWaterMark, cfg.tpPoolHighWaterMark);
        }
    }
}
