/*
 * Defines the hooks a node calls around resilience: router changes, before and after each message,
 * on a processing error, and when the processor is described or released. Nested initialization
 * records bundle what a processor receives at construction, one for client-gateway nodes and one
 * for mediation nodes. Context handlers let application code checkpoint state, replicate deltas
 * and ask whether the current message may be a duplicate. The client-gateway processor adds master
 * start-up and mediation requests. The mediation processor adds segment mastering, where stopping
 * mastery returns a handover state that a later onMasteringSegment call can take.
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

    void onRouterChanged(NodeId router, String routeId);
    
    void onOldRouterFailed();
    
    boolean preProcessMessage(Message msg);
    
    void postProcessMessage(Message msg);
    
    void onProcessMessageError(Message msg, Throwable t);
    
    public interface ResilienceDescription extends Serializable {
        /**
         * Shared description for processors that replicate nothing. readResolve returns this same
         * instance on deserialization, so an identity check against NONE still holds after the
         * value has been serialized and read back.
         */
        ResilienceDescription NONE = new ResilienceDescription() {
            private static final long serialVersionUID = -8358739561135589041L;
            
            private Object readResolve() {
                return NONE;
            }
        };
    }
    
    ResilienceDescription getDescription();
    
    void release();
    
    /**
     * Carries the inputs for building a client-gateway resilience processor. Both constructors
     * reject a null node, factory or mode, so only the delegating node processor can ever be null.
     */
    public static class LppResilienceProcessorInitializationRecord {
        private final Node node;
        private final DelegatingLppNodeProcessor lppNodeProcessor;
        private final LppClientGatewayFactory appFactory;
        private final ResilienceReplicationMode replicationMode;
        
        public LppResilienceProcessorInitializationRecord(Node node, LppClientGatewayFactory appFactory, ResilienceReplicationMode replicationMode) {
            // One NullPointerException lists every argument, so its message shows which one was
            // null.
            if (!(node != null && appFactory != null && replicationMode != null)) 
                throw new NullPointerException("Must not be null: node="+node+"; appFactory="+appFactory+"; replicationMode="+replicationMode);
            this.node = node;
            // This is the only way the field becomes null, so callers of getLppNodeProcessor must
            // handle a null result from records built with this constructor.
            this.lppNodeProcessor = null;
            this.appFactory = appFactory;
            this.replicationMode = replicationMode;
        }
        
        public LppResilienceProcessorInitializationRecord(Node node, DelegatingLppNodeProcessor lppNodeProcessor, LppClientGatewayFactory appFactory, ResilienceReplicationMode replicationMode) {
            if (!(node != null && lppNodeProcessor != null && appFactory != null && replicationMode != null)) 
                throw new NullPointerException("Must not be null: node="+node+"; lppNodeProcessor="+lppNodeProcessor+"; appFactory="+appFactory+"; replicationMode="+replicationMode);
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
     * Every argument is required here, so all four getters return non-null values.
     */
    public static class MediationResilienceProcessorInitializationRecord {
        private final Node node;
        private final AbstractMediationNodeProcessor mediationNodeProcessor;
        private final MontereyApplicationDescriptor appDescriptor;
        private final ResilienceReplicationMode replicationMode;
        
        public MediationResilienceProcessorInitializationRecord(Node node, AbstractMediationNodeProcessor mediationNodeProcessor, MontereyApplicationDescriptor appDescriptor, ResilienceReplicationMode replicationMode) {
            if (!(node != null && mediationNodeProcessor != null && appDescriptor != null && replicationMode != null)) 
                throw new NullPointerException("Must not be null: node="+node+"; mediationNodeProcessor="+mediationNodeProcessor+"; appDescriptor="+appDescriptor+"; replicationMode="+replicationMode);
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
        
        /**
         * No factory is held: each call looks up the segment's factory name in the descriptor and
         * loads a factory with the node's properties.
         */
        public MediationSegmentServiceFactory getAppFactory(String segment) {
            return MontereyAppFactoryLoader.loadSegmentServiceFactory(appDescriptor.getSegmentServiceFactoryName(segment), node.getProperties());
        }
        
        public ResilienceReplicationMode getReplicationMode() {
            return replicationMode;
        }
    }
    
    /**
     * Handed to application code while it processes a message, so that it can persist or replicate
     * segment state through the active resilience scheme.
     */
    public static interface ResilienceContextHandler {

        void checkpoint(Serializable state);
        
        void replicateDelta(StateBackup.StateDelta stateDelta);
        
        boolean isCurrentPotentialDuplicate();
    }
    
    public static interface LppResilienceProcessor extends ResilienceProcessor {
        
        void initAsMaster(SourceId sourceId);

        public static interface LppContextHandler extends ResilienceContextHandler {
            void sendMediationRequest(Message msg, String destinationSegment);
        }
        
        LppContextHandler getLppContextHandler();
    }
    
    public static interface MediationResilienceProcessor extends ResilienceProcessor {
        
        /**
         * initialState and summary describe the segment being taken over. The handover state may
         * be null when there is none to pass on.
         */
        void onMasteringSegment(ResilienceHandoverState resilienceHandoverState, Serializable initialState, SegmentSummary summary);
        
        /**
         * The returned state is meant for the node that masters the segment next. Implementations
         * may return null, as the no-op mediation processor does.
         */
        ResilienceHandoverState onStoppedMasteringSegment(String segment);
        
        SegmentContextHandler getSegmentContextHandler(String segment);
        
        public static interface ResilienceHandoverState extends Serializable {
        }
        
        public static interface SegmentContextHandler extends ResilienceContextHandler {

            void send(Message msg);
        }
    }
}
