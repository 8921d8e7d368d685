/*
 * Plays the mediation resilience role without any replication: it records which segment ids this
 * node masters, sends segment messages straight to the current router, and drops checkpoints and
 * deltas. The constructor registers a control-message processor on the node. That processor
 * answers mastery queries from that set and re-masters segments with empty state after a mediator
 * or handover failure. It also acknowledges backup-address lists while keeping no backups. The
 * segment set is written by onMasteringSegment and onStoppedMasteringSegment and read by the
 * control processor. The router is written by onRouterChanged and read on every send.
 */
package com.soltator.monterey.network.resilience.noop;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.m.AbstractMediationNodeProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeMessageWriter;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.exception.ExceptionUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Logger;

public final class NoopResilienceMediationProcessor implements ResilienceProcessor.MediationResilienceProcessor {

    private static final Logger LOG = Loggers.getLogger(NoopResilienceMediationProcessor.class);
    
    private final BasicNode node;
    private final NodeMessageWriter nodeMessageWriter;
    private AbstractMediationNodeProcessor mediationNodeProcessor;
    /**
     * Volatile so that sends on other threads see the latest router; it stays null until the first
     * onRouterChanged call.
     */
    private volatile NodeId router;
    /**
     * Holds segment uids; adding a uid that is already present has no effect, and the set answers
     * isMaster queries.
     */
    private final Collection<String> masteredSegments = new HashSet<String>();

    public NoopResilienceMediationProcessor(MediationResilienceProcessorInitializationRecord record) {
        // The cast throws ClassCastException if the record holds a Node that is not a BasicNode.
        this.node = (BasicNode) record.getNode();
        this.nodeMessageWriter = node.getCommunications();
        this.mediationNodeProcessor = record.getMediationNodeProcessor();
        // Registered at construction and not removed by release, so promotion and query messages
        // are handled for the node's lifetime.
        node.addProcessor(new PromotionProcessor());
    }
    
    @Override
    public void release() {
    }

    @Override
    public ResilienceDescription getDescription() {
        return ResilienceProcessor.ResilienceDescription.NONE;
    }
    
    @Override
    public void onRouterChanged(NodeId router, String routeId) {
        this.router = router;
    }

    @Override
    public void onOldRouterFailed() {
    }

    @Override
    public void onMasteringSegment(ResilienceHandoverState resilienceHandoverState, Serializable state, SegmentSummary summary) {
        // Keyed by summary.getUid(), while onStoppedMasteringSegment removes by its string
        // argument, so callers must pass that same uid for the removal to take effect.
        masteredSegments.add(summary.getUid());
    }
    
    @Override
    public ResilienceHandoverState onStoppedMasteringSegment(String segment) {
        this.masteredSegments.remove(segment);
        // Nothing was replicated, so there is no handover state to give the next master.
        return null;
    }
    
    @Override
    public SegmentContextHandler getSegmentContextHandler(String segment) {
        // Every segment gets the same stateless handler; the segment argument does not change the
        // result.
        return noopContextHandler;
    }
    
    private final SegmentContextHandler noopContextHandler = new SegmentContextHandler() {

        @Override
        public void send(Message msg) {
            // Reads the router at call time, so a send after a router change goes to the new
            // router.
            nodeMessageWriter.sendMessage(msg, router);
        }
        
        @Override
        public void checkpoint(Serializable state) {
        }

        @Override
        public void replicateDelta(StateBackup.StateDelta stateDelta) {
        }

        @Override
        public boolean isCurrentPotentialDuplicate() {
            // Don't know whether we've already sent a result, so assume we might have
            // (if we are going to then leave it to the downstream nodes to de-duplicate).
            return true;
        }
    };

    @Override
    public boolean preProcessMessage(Message msg) {
        // Returns false for every message; with no replication, there is no tracking to do before
        // or after processing.
        return false;
    }

    @Override
    public void postProcessMessage(Message msg) {
    }

    @Override
    public void onProcessMessageError(Message msg, Throwable t) {
    }
    
    private class PromotionProcessor implements MessageProcessor.ControlMessageProcessor {

        /**
         * Must list exactly the types that processMessage branches on. A type added here without a
         * branch reaches the IllegalStateException, and one with a branch but not listed is never
         * accepted.
         */
        private final Collection<String> ACCEPTED_TYPES = Arrays.asList(new String[] {
                "resilience.master.isMaster",
                "resilience.promote.segment",
                "resilience.promote.segmentOnHandoverFailure",
                "resilience.promote.pre.segmentOnHandoverFailure",
                "resilience.master.addressList"});

        @Override
        public boolean acceptsMessage(Message msg) {
            // A message whose type is null or unlisted is rejected, because the list holds no
            // null.
            return ACCEPTED_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
        }

        @Override
        public void processMessage(@NonNull Message msg) {
            String type = BasicControlMessageFactory.INSTANCE.getType(msg);
            try {
                if ("resilience.master.isMaster".equals(type)) {
                    String segment = msg.getHeader("MediationSegment");
                    String correlationId = msg.getHeader("correlationId");
                    // Answers from local bookkeeping only. For example, after onMasteringSegment
                    // for uid "s1", a query for "s1" replies true and any other segment replies
                    // false. The correlationId is echoed back to the manager.
                    boolean result = masteredSegments.contains(segment);
                    node.getCommunications().sendControlMessage(
                            Dmn1MessageFactory.INSTANCE.newIsSegmentMasterResponse(segment, correlationId, node.getAddress(), result), 
                            NodeCommunications.ControlDestination.MANAGER);
                    
                } else if ("resilience.promote.segment".equals(type)) {
                    // The cast checks only that the payload is a Collection. A wrong element type
                    // shows up later as a ClassCastException in the loop over segments.
                    @SuppressWarnings("unchecked")
                    Collection<SegmentSummary> segments = (Collection<SegmentSummary>) node.getProperties().instantiate(msg.getPayload());
                    String transitionId= msg.getHeader("transitionId");
                    doRecreateSegmentsOnFailure(segments, transitionId);
                    
                } else if ("resilience.promote.pre.segmentOnHandoverFailure".equals(type)) {
                    // Noop

                } else if ("resilience.promote.segmentOnHandoverFailure".equals(type)) {
                    SegmentSummary summary = (SegmentSummary) node.getProperties().instantiate(msg.getPayload());
                    String transitionId= msg.getHeader("transitionId");
                    doRecoverSegmentOnHandoverFailure(summary, transitionId);
                    
                } else if ("resilience.master.addressList".equals(type)) {
                    Dmn1MessageFactory.BackupAddressesRecord record = (Dmn1MessageFactory.BackupAddressesRecord) node.getProperties().instantiate(msg.getPayload());
                    doUpdateReplicaSet(record, msg.getHeader("correlationId"), false);
                    
                } else {
                    // Reached only if processMessage is called for a type that acceptsMessage
                    // would reject.
                    throw new IllegalStateException("Unexpected message type at noop-resilience-mediator: node="+node.getAddress()+"; type="+type+"; msg="+msg);
                }
                            
            } catch (Exception e) {
                // Rethrown through ExceptionUtils.throwRuntime, so processMessage needs no throws
                // clause for checked exceptions from instantiate or sending.
                throw ExceptionUtils.throwRuntime(e);
            }
        }
        
        private void doRecreateSegmentsOnFailure(Collection<SegmentSummary> segments, String transitionId) {
            // Logged as severe because each segment restarts with empty state; any state from the
            // failed mediator is lost.
            LOG.severe("Resilience-mediator (no resilience) recovering from mediator-failure, recreating lost segments with empty state: mediator="+node.getAddress()+"; segments="+segments);
            for (SegmentSummary summary : segments) {
                // Every summary is re-mastered under the same transitionId. An empty collection
                // results in the log line only.
                mediationNodeProcessor.becomeMasterImmediately(transitionId, summary);
            }
        }
        
        private void doRecoverSegmentOnHandoverFailure(SegmentSummary summary, String transitionId) {
            String segment = summary.getUid();
            // Both branches call becomeMasterImmediately; the mastery check only picks the log
            // level and message.
            if (masteredSegments.contains(segment)) {
                LOG.info("Resilience-mediator (no resilience) recovering from handover-failure, already master: mediator="+node.getAddress()+"; segment="+segment);
            } else {
                LOG.severe("Resilience-mediator (no resilience) recovering from handover-failure, not already master so creating new segment with empty state: mediator="+node.getAddress()+"; segment="+segment);
            }
            mediationNodeProcessor.becomeMasterImmediately(transitionId, summary);
        }
        
        private void doUpdateReplicaSet(Dmn1MessageFactory.BackupAddressesRecord record, String correlationId, boolean forceResend) {
            // A non-empty backup set is logged and then ignored; the response below always reports
            // success to the manager.
            if (!record.isEmpty())
                LOG.severe("Resilience-mediator (no resilience) given a non-empty backup-set, ignoring: mediator="+node.getAddress()+"; record="+record);
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), true), 
                    NodeCommunications.ControlDestination.MANAGER);
        }
    }
}
