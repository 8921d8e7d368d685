/*
 * Defines the contract a node uses to wrap message processing with resilience behaviour, plus two
 * specialisations: one for LPP nodes and one for mediation segments. A processor is told when the
 * router changes or the old router fails. It gets hooks before and after each message and on a
 * processing error, and it exposes a serializable description of itself. Context handlers let
 * processing code checkpoint whole state, replicate a state delta and ask whether the current
 * message may be a duplicate. Two null-checked initialization records bundle the node, processor,
 * factory source and replication mode that a processor is built from.
 */
package com.soltator.monterey.network.resilience;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.MediationSegmentServiceFactory;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.basic.MontereyAppFactoryLoader;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.lpp.DelegatingLppNodeProcessor;
import com.soltator.monterey.network.m.AbstractMediationNodeProcessor;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;

public interface ResilienceProcessor {

    public interface ResilienceDescription extends Serializable {
        /**
         * NONE is a stateless singleton description; readResolve returns the shared NONE so a
         * deserialised copy is the same instance, and identity comparison against NONE still holds
         * after serialization.
         */
        public static final ResilienceDescription NONE = new ResilienceDescription() {
            private static final long serialVersionUID = -8358739561135589041L;
            private Object readResolve() {
                return NONE;
            }
        };
    }
    
    public void onRouterChanged(NodeId oldRouter, String routerSegmentId);
    
    public void onOldRouterFailed();
    
    /**
     * The boolean result's meaning is defined by implementations; postProcessMessage and
     * onProcessMessageError take the same Message, so callers can pass one message through all
     * three hooks.
     */
    public boolean preProcessMessage(Message msg);

    public void postProcessMessage(Message msg);

    public void onProcessMessageError(Message msg, Throwable t);

    public ResilienceDescription getDescription();
    
    public void release();
    
    public static interface ResilienceContextHandler {
        public void checkpoint(Serializable state);

        /**
         * Replicates the given state delta.
         */
        public void replicateDelta(StateBackup.StateDelta stateDelta);

        public boolean isCurrentPotentialDuplicate();
    }
    
    /**
     * Holds what an LPP resilience processor is built from; the two constructors differ only in
     * whether a DelegatingLppNodeProcessor is supplied.
     */
    static class LppResilienceProcessorInitializationRecord {
        @SuppressWarnings("unused")
        private final Node node;
        @SuppressWarnings("unused")
        private final DelegatingLppNodeProcessor lppNodeProcessor;
        private final LppClientGatewayFactory appFactory;
        private final ResilienceReplicationMode replicationMode;
        public LppResilienceProcessorInitializationRecord(Node node, LppClientGatewayFactory appFactory, ResilienceReplicationMode replicationMode) {
            // Every argument is printed in the message, so the exception shows which one was null.
            if (node==null ||  appFactory==null || replicationMode==null) {
                throw new NullPointerException("Must not be null: node="+node+"; appFactory="+appFactory+"; replicationMode="+replicationMode);
            }
            this.node = node;
            // With this constructor getLppNodeProcessor returns null, so callers must handle that
            // case.
            this.lppNodeProcessor = null;
            this.appFactory = appFactory;
            this.replicationMode = replicationMode;
        }
        public LppResilienceProcessorInitializationRecord(Node node, DelegatingLppNodeProcessor lppNodeProcessor, LppClientGatewayFactory appFactory, ResilienceReplicationMode replicationMode) {
            if (node==null || lppNodeProcessor==null || appFactory==null || replicationMode==null) {
                throw new NullPointerException("Must not be null: node="+node+"; lppNodeProcessor="+lppNodeProcessor+"; appFactory="+appFactory+"; replicationMode="+replicationMode);
            }
            this.node = node;
            this.lppNodeProcessor = lppNodeProcessor;
            this.appFactory = appFactory;
            this.replicationMode = replicationMode;
        }
        public Node getNode() {
            return node;
        }
        public DelegatingLppNodeProcessor getLppNodeProcessor() {
            return lppNodeProcessor;
        }
        public LppClientGatewayFactory getAppFactory() {
            return appFactory;
        }
        public ResilienceReplicationMode getReplicationMode() {
            return replicationMode;
        }
    }
    
    /**
     * Holds what a mediation resilience processor is built from; unlike the LPP record it keeps
     * the application descriptor, not a ready factory, because the factory depends on the segment.
     */
    static class MediationResilienceProcessorInitializationRecord {
        private final Node node;
        private final AbstractMediationNodeProcessor mediationNodeProcessor;
        private final MontereyApplicationDescriptor appDescriptor;
        private final ResilienceReplicationMode replicationMode;
        public MediationResilienceProcessorInitializationRecord(Node node, AbstractMediationNodeProcessor mediationNodeProcessor, MontereyApplicationDescriptor appDescriptor, ResilienceReplicationMode replicationMode) {
            if (node==null || mediationNodeProcessor==null || appDescriptor==null || replicationMode==null) {
                throw new NullPointerException("Must not be null: node="+node+"; mediationNodeProcessor="+mediationNodeProcessor+"; appDescriptor="+appDescriptor+"; replicationMode="+replicationMode);
            }
            this.node = node;
            this.mediationNodeProcessor = mediationNodeProcessor;
            this.appDescriptor = appDescriptor;
            this.replicationMode = replicationMode;
        }
        public Node getNode() {
            return node;
        }
        public AbstractMediationNodeProcessor getMediationNodeProcessor() {
            return mediationNodeProcessor;
        }
        public MediationSegmentServiceFactory getAppFactory(String segmentId) {
            // The record caches no factory: each call looks up the segment's factory name in the
            // descriptor and loads it through MontereyAppFactoryLoader with the node's properties.
            return MontereyAppFactoryLoader.loadSegmentServiceFactory(appDescriptor.getSegmentServiceFactoryName(segmentId), node.getProperties());
        }
        public ResilienceReplicationMode getReplicationMode() {
            return replicationMode;
        }
    }
    
    public static interface LppResilienceProcessor extends ResilienceProcessor {
        /**
         * Adds to the shared checkpoint, delta and duplicate hooks a way to send an input Message
         * toward a named segment.
         */
        public static interface LppContextHandler extends ResilienceContextHandler {
            public void sendMediationRequest(Message input, String segmentId);
        }
        
        public LppContextHandler getLppContextHandler();
        
        public void initAsMaster(SourceId sourceId);
    }

    public static interface MediationResilienceProcessor extends ResilienceProcessor {
        /**
         * Adds to the shared checkpoint, delta and duplicate hooks a way to emit an output
         * Message.
         */
        public static interface SegmentContextHandler extends ResilienceContextHandler {
            public void send(Message output);
        }

        /**
         * A marker type; onStoppedMasteringSegment returns it and onMasteringSegment accepts it,
         * and it is Serializable so it can be written out with the segment's state.
         */
        public static interface ResilienceHandoverState extends Serializable {
        }
        
        public void onMasteringSegment(ResilienceHandoverState state, Serializable segmentState, SegmentSummary segmentSummary);
        
        public ResilienceHandoverState onStoppedMasteringSegment(String segmentId);
        
        /**
         * Handlers are obtained per segment id, so one mediation processor can serve several
         * segments.
         */
        public SegmentContextHandler getSegmentContextHandler(String segmentId);        
    }
}
