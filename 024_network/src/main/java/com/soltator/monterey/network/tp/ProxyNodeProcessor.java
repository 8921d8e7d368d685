/*
 * Makes a node act as a TP. On attach it registers router, broadcast, recipient-update and
 * router-switchover processors on the node and tells the monitor the node gained TP status; on
 * detach it reports the loss. The inner processors share one concurrent map from downstream LPP
 * source ids to node addresses. The update processor writes that map from control messages, while
 * direct routing, broadcasting, switchover and describe replies read it. preAttach must run before
 * any message is processed, because it sets the node reference that every inner class uses.
 */
package com.soltator.monterey.network.tp;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.BasicRecorder;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.proc.ThreadStack;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Itself handles only describe requests; the processors it registers in preAttach do the routing
 * and topology work.
 */
public class ProxyNodeProcessor implements MessageProcessor.ControlMessageProcessor, NodeAttachable {
    
    private final static Logger LOG = Loggers.getLogger(ProxyNodeProcessor.class);
    
    /**
     * Must match the single branch in processMessage, since any other accepted type would reach
     * the IllegalStateException there.
     */
    private static final Collection<String> ACCEPTED_TYPES = Arrays.asList(new String[]{ "cloudsoft.dmn1.describe"});

    /**
     * Update handlers write this map while send paths iterate it, so it is a ConcurrentHashMap;
     * its iterators tolerate concurrent change instead of throwing.
     */
    private final Map<SourceId, NodeId> downstreamLppAddresses = new ConcurrentHashMap<SourceId, NodeId>();
    
    private BasicNode node;
    private BroadcastProcessor broadcastProcessor;
    private ProxyUpdateProcessor updateProcessor;
    private BasicRecorder recorder;

    public static final String MARK_TRANSITION_TP_BEGIN = "TRANSITION TP HELLO ";
    public static final String MARK_TRANSITION_TP_END = "TRANSITION TP GOODBYE ";

    @Override
    public String toString() {
        return ThreadStack.getSimpleClassName(getClass())+"["+"@"+node+"]";
    }

    @Override
    public boolean acceptsMessage(Message msg) {
        return ACCEPTED_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
    }

    /**
     * The order matters: the field is set first because the processors read it, and TP status is
     * announced only after every processor and the recorder are in place.
     */
    public void preAttach(@NonNull Node node) {
        this.node = (BasicNode)node;

        ((BasicNode)node).addProcessor(new RouterProcessor());
        ((BasicNode)node).addProcessor(broadcastProcessor = new BroadcastProcessor());
        ((BasicNode)node).addProcessor(updateProcessor = new ProxyUpdateProcessor());
        ((BasicNode)node).addProcessor(new RouterSwitchoverProcessor());
        // The recorder registers its own processors on the same node, next to the four added
        // above.
        recorder = new BasicRecorder();
        recorder.addProcessors((BasicNode)node);
        
        node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newNodeTypeGainedStatusMessage(Dmn1NodeType.TP, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
    }
    
    @Override
    public void postDetach(@NonNull Node node) {
        // Uses the node passed in rather than the field, sending the matching lost-status message
        // for the gained-status message sent in preAttach.
        node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newNodeTypeLostStatusMessage(Dmn1NodeType.TP, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
    }
    
    @Override
    public void processMessage(@NonNull Message message) {
        String type = BasicControlMessageFactory.INSTANCE.getType(message);

        if ("cloudsoft.dmn1.describe".equals(type)) {
            // The reply carries this node's address together with the live routing map, so it
            // reflects every update applied so far.
            Message msg = Dmn1MessageFactory.INSTANCE.newDescribeResponseMessage(new Dmn1MessageFactory.TpDescription(this.node.getAddress(), downstreamLppAddresses));
            this.node.getCommunications().sendControlMessage(msg, NodeCommunications.ControlDestination.MONITOR);
        } else {
            throw new IllegalStateException("Unexpected message at TP: node="+node.getAddress()+"; type="+type+"; msg="+message);
        }
    }
    
    public BroadcastProcessor getBroadcastProcessor() {
        return broadcastProcessor;
    }
    
    public ProxyUpdateProcessor getUpdateProcessor() {
        return updateProcessor;
    }
    
    /**
     * Sends the same message to each LPP address in the map; an empty map sends nothing. A send
     * failure to one LPP is logged and the loop moves on, so one unreachable LPP does not block
     * the rest.
     */
    private void sendBroadcast(Message msg) {
        for (NodeId recipientAddress : downstreamLppAddresses.values()) {
            if (recipientAddress == null) continue;
            
            try {
                node.getCommunications().sendMessage(msg, recipientAddress);
            } catch (CommsException e) {
                LOG.log(Level.WARNING, "Error sending broadcast: tp="+node.getAddress()+"; lpp="+recipientAddress+"; msg="+msg, e);
            }
        }
    }
    
    /**
     * Unlike comms failures, which are only logged, an unknown destination throws
     * IllegalArgumentException. For example, a response for an LPP already dropped by a removal
     * delta fails here and the map is listed in the message.
     */
    private void sendDirect(Message msg, SourceId destination) {
        NodeId destinationAddress = downstreamLppAddresses.get(destination);
        if (destinationAddress != null) {
            try {
                node.getCommunications().sendMessage(msg, destinationAddress);
            } catch (CommsException e) {
                LOG.log(Level.WARNING, "Error sending direct message: tp="+node.getAddress()+"; lpp="+destinationAddress+"; msg="+msg, e);
            }
        } else {
            throw new IllegalArgumentException("Unroutable message for unknown LPP: tp="+node.getAddress()+"; destination="+destination+"; validDestinations="+downstreamLppAddresses+"; msg="+msg);
        }
    }
    
    /**
     * Routes mediation responses and resilience master messages, each of which targets exactly one
     * LPP named in its DestinationAddress header.
     */
    public class RouterProcessor implements MessageProcessor {
        private final Collection<String> acceptedRoutableTypes = Arrays.asList(new String[] {
                "cloudsoft.dmn1.mediation.Response",
                "resilience.master.ack", "resilience.master.askForMissedMessages", 
                "resilience.master.missedMessages"
        });
        
        @Override
        public boolean acceptsMessage(Message msg) {
            return acceptedRoutableTypes.contains(Dmn1MessageFactory.INSTANCE.getType(msg));
        }
        
        @Override
        public void processMessage(@NonNull Message message) {
            try {
                // The header holds a string form that the node properties turn back into a
                // SourceId. A missing or ill-typed header, or an unknown destination from
                // sendDirect, ends in the catch, which rethrows through
                // ExceptionUtils.throwRuntime rather than calling node.error as the control
                // processors do.
                SourceId destination = (SourceId) node.getProperties().instantiate(message.getHeader("DestinationAddress"));

                sendDirect(message, destination);
                
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }
    
    /**
     * Forwards accepted messages unchanged to every LPP currently in the map, including the two
     * handover markers.
     */
    public class BroadcastProcessor implements MessageProcessor {
        @Override
        public void processMessage(@NonNull Message message) {
            sendBroadcast(message);
        }
        
        @Override
        public boolean acceptsMessage(Message msg) {
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            if ("cloudsoft.dmn1.mediation.Broadcast".equals(type)) {
                return true;
            }
            if ("cloudsoft.dmn1.mediation.management.handover.DownstreamFirstFromNew".equals(type)) {
                return true;
            }
            if ("cloudsoft.dmn1.mediation.management.handover.DownstreamLastFromOld".equals(type)) {
                return true;
            }
            return false;
        }
    }
    
    public class ProxyUpdateProcessor implements MessageProcessor.ControlMessageProcessor {
        private final Collection<String> expectedTypes = new HashSet<String>(Arrays.asList(new String[] {
                "cloudsoft.dmn1.proxy.SetDownstreamRecipients", 
                "cloudsoft.dmn1.proxy.DownstreamRecipientsAdditionalDelta",
                "cloudsoft.dmn1.proxy.DownstreamRecipientsRemovalDelta"
        }));
        
        @Override
        public boolean acceptsMessage(Message msg) {
            return expectedTypes.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
        }
        
        @Override
        public void processMessage(@NonNull Message message) {
            // Each payload is parsed before the map is touched, so a parse failure leaves the map
            // unchanged. The failure goes to node.error instead of propagating. acceptsMessage
            // ensures only the three listed types reach the branches below.
            try {
                String type = BasicControlMessageFactory.INSTANCE.getType(message);
                // A full replacement of the table. For example, with the map {A->n1, B->n2} and a
                // payload of {B->n3, C->n4}, putAll gives {A->n1, B->n3, C->n4}, then retainAll
                // leaves {B->n3, C->n4}.
                if ("cloudsoft.dmn1.proxy.SetDownstreamRecipients".equals(type)) {
                    PropertiesContext properties = node.getProperties().instantiateProperties(message.getPayload());
                    Map<SourceId,NodeId> lpps = propertiesToRoutingTableDelta(properties);
                    // The table is replaced in two steps, putAll then dropping stale keys, so a
                    // concurrent broadcast or direct send may briefly still see an LPP that is
                    // being removed.
                    downstreamLppAddresses.putAll(lpps);
                    downstreamLppAddresses.keySet().retainAll(lpps.keySet());
                    if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) DmnLoggers.DMN_TOPOLOGY.fine("Downstream recipients addresses for TP "+node.getAddress()+" are now:"+lpps);

                } else if ("cloudsoft.dmn1.proxy.DownstreamRecipientsAdditionalDelta".equals(type)) {
                    PropertiesContext properties = node.getProperties().instantiateProperties(message.getPayload());
                    Map<SourceId,NodeId> lpps = propertiesToRoutingTableDelta(properties);
                    // Adds new LPPs and overwrites the address of any LPP already present.
                    downstreamLppAddresses.putAll(lpps);
                    if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) DmnLoggers.DMN_TOPOLOGY.fine("Downstream recipients addresses for TP "+node.getAddress()+", added "+lpps);

                } else if ("cloudsoft.dmn1.proxy.DownstreamRecipientsRemovalDelta".equals(type)) {
                    PropertiesContext properties = node.getProperties().instantiateProperties(message.getPayload());
                    Map<SourceId,NodeId> lpps = propertiesToRoutingTableDelta(properties);
                    // Only the payload's keys matter here; its address values are parsed but
                    // ignored when removing.
                    downstreamLppAddresses.keySet().removeAll(lpps.keySet());
                    if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) DmnLoggers.DMN_TOPOLOGY.fine("Downstream recipients addresses for TP "+node.getAddress()+", removed "+lpps);
                }
            } catch (Exception e) {
                node.error(e);
            }
        }
        
        // Entries keyed "lpp:<sourceId>" map an LPP source id to its node address; other entries are ignored
        private Map<SourceId,NodeId> propertiesToRoutingTableDelta(PropertiesContext properties) throws ReflectionUtils.ReflectionNotFoundException {
            // LinkedHashMap keeps payload order, which the topology log lines then show.
            Map<SourceId,NodeId> routingTableDelta = new LinkedHashMap<SourceId,NodeId>();
            for (KeyValuePair<String,String> entry : properties) {
                String key = entry.getKey();
                if (key.startsWith("lpp:")) {
                    // The prefix is stripped before instantiation, so a key "lpp:abc" yields the
                    // SourceId built from "abc", and the entry value yields the NodeId.
                    SourceId lppId = (SourceId) node.getProperties().instantiate(key.substring("lpp:".length()));
                    NodeId nodeId = (NodeId) node.getProperties().instantiate(entry.getValue());
                    routingTableDelta.put(lppId, nodeId);
                }
            }
            return routingTableDelta;
        }
    }

    /**
     * Announces a route change to downstream LPPs. HelloRouter and GoodbyeRouter control messages
     * carry the new route in the routeId property.
     */
    public class RouterSwitchoverProcessor implements MessageProcessor.ControlMessageProcessor {
        @Override
        public boolean acceptsMessage(Message msg) {
            String type = BasicControlMessageFactory.INSTANCE.getType(msg);
            if ("cloudsoft.dmn1.GoodbyeRouter".equals(type)) return true;
            if ("cloudsoft.dmn1.HelloRouter".equals(type)) return true;
            return false;
        }
        
        @Override
        public void processMessage(@NonNull Message message) {
            String type = BasicControlMessageFactory.INSTANCE.getType(message);
            try {
                PropertiesContext props = node.getProperties().instantiateProperties(message.getPayload());
                // The same routeId string serves both as the transition id and as the route id in
                // the messages built below. Only one of the two type checks can match a given
                // message.
                String newRouteId = props.getProperty("routeId");
                if ("cloudsoft.dmn1.GoodbyeRouter".equals(type)) {
                    onGoodbye(newRouteId);
                }
                if ("cloudsoft.dmn1.HelloRouter".equals(type)) {
                    onHello(newRouteId);
                }
            } catch (Exception e) {
                node.error(e);
            }
        }
        
        /**
         * Tells every LPP that the first traffic over the new route is starting.
         */
        private void onHello(String newRouteId) {
            sendBroadcast(Dmn1MessageFactory.INSTANCE.newRouterSwitchoverFirstViaNewMessage(new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId));
        }
        
        /**
         * The monitor is told first that downstream is unstable, with the addresses of the LPPs in
         * the map at that moment. Only then is the last-via-old marker broadcast to those same
         * LPPs.
         */
        private void onGoodbye(String newRouteId) {
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newRouterSwitchoverDownstreamUnstableMessage(new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId, downstreamLppAddresses.values()), 
                    NodeCommunications.ControlDestination.MONITOR);
            sendBroadcast(Dmn1MessageFactory.INSTANCE.newRouterSwitchoverLastViaOldMessage(new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId));
        }
    }
}
