/*
 * Holds back upstream messages for one handover id while a mediation segment is handed over, then
 * replays them into the wrapped processor. Three control message types drive it: processMessage
 * reads the id and segment from the payload and turns the message into a start, stop or abort call
 * on a MessageBufferingSupport. The node's data path calls bufferIfNecessary for each ordinary
 * message, and a message is held when its handover.uid header names an open buffer. Once both
 * markers are in, onBufferingComplete replays the held messages and tells the monitor the segment
 * handover is complete. preAttach must run before any control message arrives, because
 * processMessage parses through the bound node.
 */
package com.soltator.monterey.network.dynamic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.EventRecorder;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A wrapper for MessageProcessors to buffer upstream messages during mediation-healing
 * 
 */
public class BufferHandoverControlProcessor implements MessageProcessor.ControlMessageProcessor, MessageBufferingSupport.BufferingCompleteCallback, NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(BufferHandoverControlProcessor.class);


    private static final String MARK_TRANSITION_LPP_BEGIN = "TRANSITION LPP BEGIN";
    private static final String MARK_TRANSITION_LPP_END = "TRANSITION LPP END";
    private static final String MARK_TRANSITION_LPP_ABORT = "TRANSITION LPP ABORTED";
    
    /**
     * Payload type names that route control messages here; acceptsMessage and processMessage
     * compare them with equals, so a null type matches none of them.
     */
    private final String bufferingStartMessageType = "cloudsoft.dmn1.mediation.management.handover.DownstreamFirstFromNew";
    private final String bufferingEndMessageType = "cloudsoft.dmn1.mediation.management.handover.DownstreamLastFromOld";
    private final String bufferingAbortedMessageType = "cloudsoft.dmn1.mediation.management.handover.Aborted";
    /**
     * The control payload property and the data message header share the key handover.uid, so the
     * id in control messages must equal the one stamped on buffered traffic.
     */
    private final String bufferIdProperty = "handover.uid";
    private final String segmentIdProperty = "handover.segment";
    private final String bufferIdHeader = "handover.uid";
    
    /**
     * Buffered messages reach this processor only when onBufferingComplete replays them.
     */
    private final MessageProcessor wrappedMessageProcessor;

    /**
     * May be null; every use below is guarded.
     */
    private final EventRecorder recorder;

    // the buffers
    private final MessageBufferingSupport bufferingSupport;

    // the node to which this has been bound
    private BasicNode node;

    // correlates migrationId -> segment
    private final Map<String,String> migrationIdToSegment = new HashMap<String,String>();
    
    /**
     * The label names this instance's buffers in log output.
     */
    public BufferHandoverControlProcessor(String label, @NonNull MessageProcessor wrappedMessageProcessor, EventRecorder recorder) {
        this.wrappedMessageProcessor = wrappedMessageProcessor;
        this.recorder = recorder;
        this.bufferingSupport = new MessageBufferingSupport(label);
    }

    public void preAttach(@NonNull Node node) {
        // Unchecked cast, so attaching to a node that is not a BasicNode throws ClassCastException
        // here.
        this.node = (BasicNode) node;
    }

    @Override
    public void postDetach(@NonNull Node node) {
    }
    
    @Override
    public boolean acceptsMessage(@NonNull Message message) {
        String type = Dmn1MessageFactory.INSTANCE.getType(message);
        if (bufferingStartMessageType.equals(type)) {
            return true;
        } else if (bufferingEndMessageType.equals(type)) {
            return true;
        } else if (bufferingAbortedMessageType.equals(type)) {
            return true;
        } else {
            return false;
        }
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void processMessage(@NonNull Message message) {
        try {
            String type = Dmn1MessageFactory.INSTANCE.getType(message);
            
            // Parses the payload through the node bound in preAttach, so preAttach must already
            // have run.
            PropertiesContext props = node.getProperties().instantiateProperties(message.getPayload());
            String bufferId = props.getProperty(bufferIdProperty);
            String segment = props.getProperty(segmentIdProperty);
            // Stored before the start or stop call because either call may run onBufferingComplete
            // at once, and that callback removes this entry to get the segment for the monitor
            // message; for an abort the key is the recovery id.
            migrationIdToSegment.put(bufferId, segment);
            
            if (bufferingStartMessageType.equals(type)) {
                // If the end marker already arrived, this call completes the buffer straight away
                // with an empty list.
                bufferingSupport.startBuffering(bufferId, this);
                if (recorder != null) recorder.markTransition(MARK_TRANSITION_LPP_BEGIN+" "+bufferId+" "+segment, Level.FINE, bufferId);
            } else if (bufferingEndMessageType.equals(type)) {
                // If the start marker came first, the held messages are released through
                // onBufferingComplete before this call returns.
                bufferingSupport.stopBuffering(bufferId, this);
                if (recorder != null) recorder.markTransition(MARK_TRANSITION_LPP_END+" "+bufferId+" "+segment, Level.FINE, bufferId);
            } else if (bufferingAbortedMessageType.equals(type)) {
                // The failed id comes from its own property, while the recovery id reuses
                // handover.uid and so equals bufferId above.
                String failedBufferId = props.getProperty("handover.faileduid");
                String recoveryId = props.getProperty("handover.uid");
                bufferingSupport.abortBuffering(failedBufferId, recoveryId, this);
                if (recorder != null) recorder.markTransition(MARK_TRANSITION_LPP_ABORT+" "+failedBufferId+" "+segment, Level.FINE, failedBufferId);
            }
        } catch (Exception e) {
            node.error(e);
        }
    }
    
    @Override
    public void onBufferingComplete(String migrationId, List<Message> messages) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Handover-buffer complete: bufferId="+migrationId+"; numMsgs="+messages.size() + (LOG.isLoggable(Level.FINEST) ? "; msgs="+messages : ""));
        }
        // Replays in the order the messages were buffered, so the wrapped processor has them all
        // before the monitor is told the handover is done.
        for (Message m : messages) {
            wrappedMessageProcessor.processMessage(m);
        }
        // May be null if no control message recorded a segment for this id.
        String segment = migrationIdToSegment.remove(migrationId);
        // Reports completion to the monitor, using the migration id as the transition id.
        node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverDownstreamComplete(new BasicControlMessageFactory.TransitionId(migrationId), segment, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
    }

    @Override
    public void onBufferingAborted(String bufferId, List<Message> messages) {
        // Only logs: the held messages are not replayed, and later messages carrying the failed id
        // are dropped by bufferIfNecessary.
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Handover-buffer aborted: bufferId="+bufferId+"; numMsgs="+messages.size() + (LOG.isLoggable(Level.FINEST) ? "; msgs="+messages : ""));
        }
        // TODO reset Datacentre-wide. 
        // Routers and endpoints need to wipe their state (the new/old segment references), and send msgs to new LPP to ask it to cleanup
    }
    
    public boolean bufferIfNecessary(Message msg) {
        // True means the message was held or dropped and the caller must not process it; false
        // means process it as usual, which is what happens to a message without the header.
        return bufferingSupport.bufferIfNecessary(msg, msg.getHeader(bufferIdHeader));
    }
    
    public Collection<String> getActiveBufferIds() {
        return bufferingSupport.getActiveBufferIds();
    }
}
