/*
 * Holds back upstream messages for one route while traffic switches from an old router to a new
 * one, and replays them once the switchover settles. processMessage turns three control message
 * types into start, stop and abort calls on a MessageBufferingSupport keyed by the routeId payload
 * property. Data messages are checked through bufferIfNecessary using the routeId header. When
 * both markers are in, onBufferingComplete passes the held messages to the wrapped processor and
 * sends a downstream-stable message to the monitor.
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
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A wrapper for MessageProcessors to buffer upstream messages during router-switchover
 */
public class BufferSwitchoverControlProcessor implements MessageProcessor.ControlMessageProcessor, MessageBufferingSupport.BufferingCompleteCallback, NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(BufferSwitchoverControlProcessor.class);

    /**
     * First-via-new opens buffering for a route and last-via-old closes it; the two may arrive in
     * either order.
     */
    private final String bufferingStartMessageType = "cloudsoft.dmn1.FirstViaNew";
    private final String bufferingEndMessageType = "cloudsoft.dmn1.LastViaOld";
    private final String bufferingAbortedMessageType = "cloudsoft.dmn1.RouterSwitchoverAborted";
    /**
     * Header and payload property share the name routeId, so control messages and data traffic
     * must carry the same route id for a buffer hit.
     */
    private final String bufferIdHeader = "routeId";
    
    private final String bufferIdProperty = "routeId";
    
    private final MessageProcessor wrappedMessageProcessor;

    private final EventRecorder recorder;

    // the buffers
    private final MessageBufferingSupport bufferingSupport;

    // the node to which this has been bound
    private BasicNode node;

    /**
     * label appears in the buffering log lines; recorder may be null.
     */
    public BufferSwitchoverControlProcessor(String label, @NonNull MessageProcessor wrappedMessageProcessor, EventRecorder recorder) {
        this.wrappedMessageProcessor = wrappedMessageProcessor;
        this.recorder = recorder;
        this.bufferingSupport = new MessageBufferingSupport(label);
    }

    public void preAttach(@NonNull Node node) {
        // Only a BasicNode is bound, and processMessage and onBufferingComplete both use the bound
        // node.
        if (node instanceof BasicNode) this.node = (BasicNode) node;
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
    
    @Override
    public void processMessage(@NonNull Message message) {
        try {
            String type = Dmn1MessageFactory.INSTANCE.getType(message);
            
            // Properties are parsed through the node bound in preAttach.
            PropertiesContext props = node.getProperties().instantiateProperties(message.getPayload());
            String bufferId = props.getProperty(bufferIdProperty);
            
            if (bufferingStartMessageType.equals(type)) {
                // Completes at once with an empty list when the last-via-old marker came first.
                bufferingSupport.startBuffering(bufferId, this);
                if (recorder != null) recorder.markTransition("TRANSITION BEGIN BUFFERING", Level.FINE, bufferId);
            } else if (bufferingEndMessageType.equals(type)) {
                // When first-via-new came first, onBufferingComplete runs inside this call.
                bufferingSupport.stopBuffering(bufferId, this);
                if (recorder != null) recorder.markTransition("TRANSITION END BUFFERING", Level.FINE, bufferId);
            } else if (bufferingAbortedMessageType.equals(type)) {
                // The aborted route comes from failedRouteId; routeId names the recovery route,
                // which the buffering support uses only in its log output.
                String failedBufferId = props.getProperty("failedRouteId");
                String recoveryId = props.getProperty("routeId");
                bufferingSupport.abortBuffering(failedBufferId, recoveryId, this);
                if (recorder != null) recorder.markTransition("TRANSITION END BUFFERING", Level.FINE, failedBufferId);
            }
        } catch (Exception e) {
            node.error(e);
        }
    }
    
    /**
     * Processes all messages that have been buffered, then tells the monitor that the downstream is stable.
     */
    @Override
    public void onBufferingComplete(String bufferId, List<Message> messages) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Switchover-buffer complete: bufferId="+bufferId+"; numMsgs="+messages.size() + (LOG.isLoggable(Level.FINEST) ? "; msgs="+messages : ""));
        }
        // Replays in buffering order before announcing stability, so the monitor hears only after
        // the wrapped processor has had every held message.
        for (Message m : messages) {
            wrappedMessageProcessor.processMessage(m);
        }
        // The route id serves as both the transition id and the route named in the message.
        node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newRouterSwitchoverDownstreamStableMessage(new BasicControlMessageFactory.TransitionId(bufferId), bufferId, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
    }

    @Override
    public void onBufferingAborted(String bufferId, List<Message> messages) {
        // Only logs: held messages are dropped, and later messages for the failed route are
        // discarded by bufferIfNecessary.
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Switchover-buffer aborted: bufferId="+bufferId+"; numMsgs="+messages.size() + (LOG.isLoggable(Level.FINEST) ? "; msgs="+messages : ""));
        }
    }
    
    public boolean bufferIfNecessary(Message msg) {
        // Returns true when the message was held or discarded; false, including when the routeId
        // header is missing, means the caller processes it normally.
        return bufferingSupport.bufferIfNecessary(msg, msg.getHeader(bufferIdHeader));
    }
    
    public Collection<String> getActiveBufferIds() {
        return bufferingSupport.getActiveBufferIds();
    }
}
