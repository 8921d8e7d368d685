/*
 * Implements the mediation side of resilience with no resilience. It keeps a set of the segment
 * ids this node masters, which is filled by onMasteringSegment and emptied by
 * onStoppedMasteringSegment. Segment sends go to the current router, while checkpoints and state
 * deltas are discarded. A registered control processor handles the manager's messages. It answers
 * "is master" queries from the set and recreates segments with empty state through the mediation
 * node processor on promotion or handover failure. It acknowledges backup address lists as
 * successful without using them.
 */
package com.soltator.monterey.network.resilience.noop;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.api.StateBackup.StateDelta;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.Dmn1MessageFactory.BackupAddressesRecord;
import com.soltator.monterey.network.m.AbstractMediationNodeProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor.MediationResilienceProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor.MediationResilienceProcessorInitializationRecord;
import com.soltator.monterey.network.resilience.ResilienceProcessor.ResilienceDescription;
import com.soltator.monterey.node.api.MessageProcessor.ControlMessageProcessor;
import com.soltator.monterey.node.api.NodeCommunications.ControlDestination;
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

public final class NoopResilienceMediationProcessor implements MediationResilienceProcessor {

	private static final Logger LOG = Loggers.getLogger(NoopResilienceMediationProcessor.class);

	private final NodeMessageWriter nodeMessageWriter;
	private final BasicNode node;
	private AbstractMediationNodeProcessor mediationNodeProcessor;

	/**
	 * Written by onRouterChanged and read when the context handler sends; volatile makes the
	 * newest value visible to sending threads.
	 */
	private volatile NodeId router;
	
	/**
	 * Keyed by SegmentSummary.getUid(), so isMaster queries must name segments by that same uid.
	 */
	private final Collection<String> masteredSegments = new HashSet<String>();

    /**
     * The cast requires a BasicNode. The processor is registered last so that it only runs once
     * all fields are assigned.
     */
    public NoopResilienceMediationProcessor(MediationResilienceProcessorInitializationRecord record) {
		this.node = (BasicNode) record.getNode();
		this.nodeMessageWriter = node.getCommunications();
		this.mediationNodeProcessor = record.getMediationNodeProcessor();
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
        // ignore
    }

    /**
     * Shared by every segment; nothing is stored, so there is no state to checkpoint or replicate.
     */
    private final SegmentContextHandler noopContextHandler = new SegmentContextHandler() {
        @Override public void send(Message msg) {
            nodeMessageWriter.sendMessage(msg, router);
        }
        @Override public void checkpoint(Serializable state) {}
        @Override public void replicateDelta(StateDelta delta) {}
        @Override public boolean isCurrentPotentialDuplicate() { return true; }
    };
    
    @Override
    public void onMasteringSegment(ResilienceHandoverState resilienceHandoverState, Serializable state,
            SegmentSummary summary) {
        // Only the uid is kept, and the handover state and segment state are discarded; mastering
        // the same segment twice leaves one entry.
        masteredSegments.add(summary.getUid());
    }
    
    @Override
    public ResilienceHandoverState onStoppedMasteringSegment(String segment) {
        masteredSegments.remove(segment);
        // Removing a segment that isn't in the set does nothing; null is returned because no
        // handover state exists to pass on.
        return null;
    }

    @Override
    public SegmentContextHandler getSegmentContextHandler(String segment) {
        // The segment name is ignored, and every segment gets the same handler.
        return noopContextHandler;
    }

    @Override
    public boolean preProcessMessage(Message msg) {
        return false;
    }
    
    @Override
    public void postProcessMessage(Message msg) {
        // ignore
    }

    @Override
    public void onProcessMessageError(Message msg, Throwable cause) {
        // ignore
    }

    private class PromotionProcessor implements ControlMessageProcessor {
        /**
         * Accepting the pre-handover-failure type lets that message be consumed here, even though
         * its branch below does nothing.
         */
        private final Collection<String> ACCEPTED_TYPES = Arrays.asList(
                "resilience.master.isMaster", 
                "resilience.promote.segment", 
                "resilience.promote.pre.segmentOnHandoverFailure", 
                "resilience.promote.segmentOnHandoverFailure",
                "resilience.master.addressList");

        public PromotionProcessor() {
        }

        @Override
        public boolean acceptsMessage(Message msg) {
            return ACCEPTED_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
        }

        @Override
        public void processMessage(@NonNull Message msg) {
            String type = BasicControlMessageFactory.INSTANCE.getType(msg);
            try {
                if ("resilience.master.isMaster".equals(type)) {
                    String segment = msg.getHeader("MediationSegment");
                    String correlationId = msg.getHeader("correlationId");
                    // A missing MediationSegment header gives null, which the set never contains,
                    // so the reply is false.
                    boolean result = masteredSegments.contains(segment);
                    node.getCommunications().sendControlMessage(
                            Dmn1MessageFactory.INSTANCE.newIsSegmentMasterResponse(segment, correlationId, node.getAddress(), result), 
                            ControlDestination.MANAGER);
                    
                } else if ("resilience.promote.segment".equals(type)) {
                    // The payload is instantiated as a collection of summaries without a runtime
                    // check on its element type.
                    Collection<SegmentSummary> segments = node.getProperties().instantiate(msg.getPayload());
                    String transitionId = msg.getHeader("transitionId");
                    doRecreateSegmentsOnFailure(segments, transitionId);
                    
                } else if ("resilience.promote.pre.segmentOnHandoverFailure".equals(type)) {
                    // no-op

                } else if ("resilience.promote.segmentOnHandoverFailure".equals(type)) {
                    // For example, if this node already masters segment "s1", only the log below
                    // differs; becomeMasterImmediately still runs for "s1".
                    SegmentSummary summary = node.getProperties().instantiate(msg.getPayload());
                    String transitionId = msg.getHeader("transitionId");
                    doRecoverSegmentOnHandoverFailure(summary, transitionId);
                    
                } else if ("resilience.master.addressList".equals(type)) {
                    BackupAddressesRecord record = (BackupAddressesRecord) node.getProperties().<Object>instantiate(msg.getPayload());
                    String correlationId = msg.getHeader("correlationId");
                    doUpdateReplicaSet(record, correlationId, false);
                    
                } else {
                    throw new IllegalStateException("Unexpected message type at noop-resilience-mediator: node="+node.getAddress()+"; type="+type+"; msg="+msg);
                }
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }

        private void doRecreateSegmentsOnFailure(Collection<SegmentSummary> segments, String transitionId) {
            // Logged as severe because the recreated segments start empty, so the failed
            // mediator's state is lost.
            LOG.severe("Resilience-mediator (no resilience) recovering from mediator-failure, recreating lost segments with empty state: mediator="+node.getAddress()+"; segments="+segments);
            for (SegmentSummary summary : segments) {
                // Each summary is promoted with the same transition id; an empty collection only
                // produces the log line.
                mediationNodeProcessor.becomeMasterImmediately(transitionId, summary);
            }
        }
        
        private void doRecoverSegmentOnHandoverFailure(SegmentSummary summary, String transitionId) {
            String segment = summary.getUid();
            
            // The check chooses only the log level and message; both paths go on to call
            // becomeMasterImmediately.
            if (masteredSegments.contains(segment)) {
                LOG.info("Resilience-mediator (no resilience) recovering from handover-failure, already master: mediator="+node.getAddress()+"; segment="+segment);
            } else {
                LOG.severe("Resilience-mediator (no resilience) recovering from handover-failure, not already master so creating new segment with empty state: mediator="+node.getAddress()+"; segment="+segment);
            }
            
            mediationNodeProcessor.becomeMasterImmediately(transitionId, summary);
        }
        
        private void doUpdateReplicaSet(BackupAddressesRecord record, String correlationId, boolean forceResend) {
            // TODO Using forceResend?
            if (!record.isEmpty()) {
                // TODO Do we need to re-send these?
                LOG.severe("Resilience-mediator (no resilience) given a non-empty backup-set, ignoring: mediator="+node.getAddress()+"; record="+record);
            }
            
            // Success is reported as true even when a non-empty record was ignored, so the manager
            // treats the backup list change as done.
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), true), 
                    ControlDestination.MANAGER);
        }
    }
}
