/*
 * Implements the LPP side of resilience with no resilience at all: checkpoints and state deltas
 * are discarded, and mediation requests go straight to the current router. On construction it
 * registers a control-message processor on the node. That processor answers backup address list
 * messages by acknowledging success to the manager. The router is held in a volatile field that
 * onRouterChanged writes and the context handler reads when sending.
 */
package com.soltator.monterey.network.resilience.noop;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.StateBackup.StateDelta;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.Dmn1MessageFactory.BackupAddressesRecord;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor.LppResilienceProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor.LppResilienceProcessorInitializationRecord;
import com.soltator.monterey.network.resilience.ResilienceProcessor.ResilienceDescription;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.MessageProcessor.ControlMessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeCommunications.ControlDestination;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.exception.ExceptionUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Logger;

public class NoopResilienceLppProcessor implements LppResilienceProcessor {

	private static final Logger LOG = Loggers.getLogger(NoopResilienceLppProcessor.class);

	private final Node node;

    /**
     * Written by onRouterChanged and read by the context handler when it sends, possibly on
     * another thread; volatile makes the latest router visible there.
     */
    private volatile NodeId router;

    public NoopResilienceLppProcessor(LppResilienceProcessorInitializationRecord record) {
        this(record.getNode());
    }

	/**
	 * The cast means the node must be a BasicNode, or construction fails with ClassCastException.
	 */
	public NoopResilienceLppProcessor(Node node) {
		this.node = node;
        ((BasicNode)node).addProcessor(new PromotionProcessor());
	}

    @Override
    public void release() {
        
    }

    @Override
    public ResilienceDescription getDescription() {
        return ResilienceProcessor.ResilienceDescription.NONE;
    }

    /**
     * One shared handler whose sends ignore the segment argument and go to whichever router was
     * last set.
     */
    private final LppContextHandler noopContextHandler = new LppContextHandler() {
        @Override public void sendMediationRequest(Message msg, String segment) { 
            node.getCommunications().sendMessage(msg, router);
        }
        @Override public void checkpoint(Serializable state) {}
        @Override public void replicateDelta(StateDelta delta) {}
        // Every message is reported as a potential duplicate, since nothing is recorded that could
        // rule duplicates out.
        @Override public boolean isCurrentPotentialDuplicate() { return true; }
    };
    
    @Override
    public LppContextHandler getLppContextHandler() {
        return noopContextHandler;
    }
    
    @Override
    public void onRouterChanged(NodeId router, String routeId) {
        this.router = router;
    }

    @Override
    public void initAsMaster(SourceId lppId) {
        // ignore
    }

    @Override
    public void onOldRouterFailed() {
        // ignore
    }

    @Override
    public void onProcessMessageError(Message msg, Throwable cause) {
        // ignore
    }

    @Override
    public void postProcessMessage(Message msg) {
        // ignore
    }

    @Override
    public boolean preProcessMessage(Message msg) {
        return false;
    }
    
    private class PromotionProcessor implements ControlMessageProcessor {
        /**
         * Holds a single type, so acceptsMessage is true only for the backup address list message.
         */
        private final Collection<String> ACCEPTED_TYPES = Arrays.asList(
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
                if ("resilience.master.addressList".equals(type)) {
                    // The payload is instantiated through the node properties and then cast; a
                    // payload of another type throws ClassCastException, which the catch below
                    // rethrows.
                    BackupAddressesRecord record = (BackupAddressesRecord) node.getProperties().<Object>instantiate(msg.getPayload());
                    String correlationId = msg.getHeader("correlationId");
                    doUpdateReplicaSet(record, correlationId, false);
                } else {
                    // Reached only if processMessage is called for a type that acceptsMessage
                    // would reject.
                    throw new IllegalStateException("Unexpected message type at noop-resilience-mediator: node="+node.getAddress()+"; type="+type+"; msg="+msg);
                }
            } catch (Exception e) {
                // Any exception, checked or not, leaves as a runtime exception; the leading throw
                // makes the block end abruptly as far as Java's flow rules are concerned.
                throw ExceptionUtils.throwRuntime(e);
            }
        }

        private void doUpdateReplicaSet(BackupAddressesRecord record, String correlationId, boolean forceResend) {
            // TODO Using forceResend?
            if (!record.isEmpty()) {
                // TODO Do we need to re-send these?
                LOG.severe("Resilience-lpp (no resilience) given a non-empty backup-set, ignoring: mediator="+node.getAddress()+"; record="+record);
            }
            
            // Sent with success set to true even after a non-empty record was logged and ignored,
            // so the manager always sees the address change as accepted.
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), true), 
                    ControlDestination.MANAGER);
        }
    }
}
