/*
 * Routes LPP traffic at the hub between this node's own components and remote satellites, using
 * two shared maps: satellite id to address, and address to batcher. Satellite control messages
 * (hello, abort, goodbye, request and error) enter through the from-satellite processor, which
 * dispatches them to a private handler that registers or removes satellites, forwards mediation
 * requests and reports errors. Responses, broadcasts and management messages enter through the
 * to-satellite handler, which sends each one at once or hands it to that address's batcher. A
 * batcher flushes on its own scheduler thread as one composite message, and any failed send
 * removes the satellite and its batcher.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The message-handling layer of an LPP node at the hub.
 */
public class HubLppBackend {

    private static final Logger LOG = Loggers.getLogger(HubLppBackend.class);
    
    /**
     * Written by hello, abort, goodbye and failed sends, and read when routing outward; batcher
     * scheduler threads also remove entries through removeSatellite, so the map is concurrent.
     */
    private final Map<String, NodeId> satelliteAddresses = new ConcurrentHashMap<String, NodeId>();
    
    /**
     * Keyed by address, not id; only a satellite whose hello carried both throttle and dropStale
     * has a batcher, and every other satellite is sent to directly.
     */
    private final Map<NodeId, MessageBatcher> batchers = new ConcurrentHashMap<NodeId, MessageBatcher>();
    
    private final Node node;
    
    private final AbstractLppNodeProcessor.LppComms lppComms;
    private final AbstractLppNodeProcessor.LppRttReporter rttReporter;
    private final LppMessageStatisticRecorder messageStats;

    /**
     * Both are built once in the constructor; the from-satellite processor creates and owns the
     * private handler that does the work for incoming messages.
     */
    final LppHubToSatMessageHandler toSatMessageHandler;
    final LppHubFromSatMessageProcessor fromSatMessageProcessor;
    
    public HubLppBackend(Node node, AbstractLppNodeProcessor.LppComms lppComms,
            AbstractLppNodeProcessor.LppRttReporter rttReporter, LppMessageStatisticRecorder messageStats) {
        this.node = node;
        this.lppComms = lppComms;
        this.rttReporter = rttReporter;
        this.messageStats = messageStats;
        this.fromSatMessageProcessor = new LppHubFromSatMessageProcessor();
        this.toSatMessageHandler = new LppHubToSatMessageHandler();
    }
    
    /**
     * Gets the handler for messages heading towards a satellite.
     * 
     * These messages are provided by a component in this node (i.e. they don't come from one
     * of the satellites).
     */
    public AbstractLppNodeProcessor.LppRawMessageHandler getToSatelliteMessageHandler() {
        return toSatMessageHandler;
    }

    /**
     * Gets the processor for messages coming from a satellite. 
     */
    public MessageProcessor getFromSatelliteMessageProcessor() {
        return fromSatMessageProcessor;
    }
    
    public void dispose() {
        // Each batcher's scheduler is stopped with shutdownNow; the registry and batcher maps keep
        // their entries.
        for(MessageBatcher b : batchers.values()) {
            b.dispose();
        }
    }
    
    public Collection<NodeId> getKnownSatellites() {
    	// The addresses are copied into a set, so callers cannot change the registry, and two ids
    	// registered at one address appear once.
    	return new LinkedHashSet<NodeId>(satelliteAddresses.values());
    }
    
    private class LppHubFromSatMessageHandler {
        public void processRequestMessage(Message msg) {
            msg.getEnvelope().removeAll("requestReceiptId");
            
            String userRef = msg.getHeader("UserReference");
            
            // Only a request carrying rttRequired registers its user reference with the RTT
            // reporter, so the matching response can later be timed by gotReply in
            // processResponseMessage.
            if (msg.getHeader("rttRequired") != null) {
                rttReporter.expectReply(userRef);
            }
            
            lppComms.forwardMediationRequest(msg, userRef);
        }

        /**
         * A repeated hello overwrites the address for that id. It also replaces any batcher for
         * the same address and disposes the old one, stopping its scheduler. A hello
         * without throttle and dropStale leaves any existing batcher in place.
         */
        public void processHelloMessage(Message msg) {
            String id;
            NodeId address;
            PropertiesContext properties;
            try {
                // A payload that cannot be parsed, or whose address key does not yield a NodeId,
                // ends the method after reporting the error, and the registry stays unchanged.
                properties = node.getProperties().instantiateProperties(msg.getPayload());
                
                address = (NodeId) properties.instantiateFromKey("address");
            
            } catch (Exception e) {
                String logMessage = "cannot read satellite's hello properties for "+msg+": "+e;
                NodeLoggers.MESSAGES.severe(logMessage);
                node.error(logMessage, e);
                return;
            }
            
            // The id must be present, because ConcurrentHashMap rejects a null key; that exception
            // reaches the catch in processMessage.
            id = properties.getProperty("id");
            satelliteAddresses.put(id, address);
            
            String throttleS = properties.getProperty("throttle");
            String dropStaleS = properties.getProperty("dropStale");
            if (throttleS != null && dropStaleS != null) {
                // Throttle is the flush period in milliseconds. For example, throttle 500 with
                // dropStale true gives a batcher that flushes every 500 ms and keeps only the
                // latest broadcast per segment. A non-numeric throttle throws here after the
                // address is already registered.
                int throttlePeriod = Integer.parseInt(throttleS);
                boolean dropStale = Boolean.parseBoolean(dropStaleS);
                MessageBatcher oldBatcher = batchers.put(address, new MessageBatcher(id, address, throttlePeriod, dropStale));
                if (oldBatcher != null) {
                    oldBatcher.dispose();
                }
            }
            LOG.info("Hub LPP "+this+" now knows of satellite '"+id+"' at "+satelliteAddresses);
        }

        public void processAbortMessage(Message msg) {
            NodeId address;
            try {
                PropertiesContext properties = node.getProperties().instantiateProperties(msg.getPayload());
                
                address = (NodeId) properties.instantiateFromKey("address");
                
            } catch (Exception e) {
                String logMessage = "cannot read satellite's abort properties for "+msg+": "+e;
                NodeLoggers.MESSAGES.severe(logMessage);
                node.error(logMessage, e);
                return;
            }

            // This is a reverse lookup by address, since only the address is read from an abort
            // payload; if two ids share one address, the first found in iteration order is
            // removed.
            String id = null;
            for (Map.Entry<String, NodeId> entry : satelliteAddresses.entrySet()) {
                if (entry.getValue().equals(address)) {
                    id = entry.getKey();
                    break;
                }
            }
            
            // an unknown address leaves id null, which the map cannot look up
            NodeId oldNodeId = (id == null) ? null : satelliteAddresses.remove(id);
            // An unknown address leaves both id and oldNodeId null and takes the warning branch.
            // Only the registry entry is removed here; any batcher for the address stays in the
            // batcher map.
            if (address.equals(oldNodeId)) {
                LOG.info("Hub LPP "+this+" saying aborting hello from satellite '"+id+"' at "+address);
            } else {
                LOG.warning("Hub LPP "+this+" saying goodbye to satellite '"+id+"' at known "+oldNodeId+", claims it was at "+address);
            }
            
        }
        
        public void processErrorMessage(Message msg) throws Exception {
            // The payload must deserialize to an ErrorReport; otherwise instantiate or the cast
            // throws out of this method to processMessage, which reports it.
            BasicControlMessageFactory.ErrorReport report = (BasicControlMessageFactory.ErrorReport) node.getProperties().instantiate(msg.getPayload());

            // No sender is looked up, so the text includes the whole registry of known satellites.
            String errorMessage = "Hub LPP "+node+" received error from satellite "+satelliteAddresses+": "+report.summary;
            node.error(
                    errorMessage,
                    report.error);
            
        }
        
        public void processGoodbyeMessage(Message msg) {
            NodeId address;
            PropertiesContext properties;
            try {
                properties = node.getProperties().instantiateProperties(msg.getPayload());
                
                address = (NodeId) properties.instantiateFromKey("address");
            
            } catch (Exception e) {
                String logMessage = "cannot read satellite's goodbye properties for "+msg+": "+e;
                NodeLoggers.MESSAGES.severe(logMessage);
                node.error(logMessage, e);
                return;
            }

            // Unlike abort, goodbye removes by the id in the payload and then compares the stored
            // address with the claimed one. The entry is removed even on a mismatch, and batchers
            // are left in place.
            String id = properties.getProperty("id");
            NodeId oldNodeId = satelliteAddresses.remove(id);
            if (address.equals(oldNodeId)) {
                LOG.info("Hub LPP "+this+" saying goodbye to satellite '"+id+"' at "+address);
            } else {
                LOG.warning("Hub LPP "+this+" saying goodbye to satellite '"+id+"' at known "+oldNodeId+", claims it was at "+address);
            }
        }
    }
    
    /**
     * Receives messages from elsewhere in the node and forwards them over the link to the relevant
     * satellites, either directly or through a satellite's message batcher.
     */
    private class LppHubToSatMessageHandler implements AbstractLppNodeProcessor.LppRawMessageHandler {
        
        @Override
        public void init(PropertiesContext props, Serializable stateToResume) {}
        
        @Override
        public void detach() {
        }

        public void processResponseMessage(Message msg) {
            String userRef = msg.getHeader("UserReference");
            // The reply is reported before routing, so it is timed even when it is then dropped.
            rttReporter.gotReply(msg, userRef);
            
            // The satellite id is the text after the last hyphen of the user reference; for
            // example 'req-17-satA' routes to satA. A reference with no hyphen, or an id that is
            // not registered, drops the message.
            String satelliteId = getSatelliteId(userRef);
            NodeId satelliteAddress = (satelliteId == null) ? null : satelliteAddresses.get(satelliteId);
            if (satelliteAddress != null) {
                sendOrStoreMessage(msg, satelliteId, satelliteAddress, false);
                
            } else {
                LOG.fine("Dropped message at hub: "+msg);
            }
        }

        public void processBroadcastMessage(Message msg) {
            // Every registered satellite gets the same Message object; on a dropStale batcher it
            // replaces any unsent older broadcast of the same segment.
            for(Map.Entry<String, NodeId> satellite : satelliteAddresses.entrySet()) {
                sendOrStoreMessage(msg, satellite.getKey(), satellite.getValue(), true);
            }
            // The count is recorded once per broadcast, however many satellites there are,
            // including none.
            messageStats.incrementReceivedBroadcastCount(msg.getHeader("MediationSegment"));
        }
        
        public void processManagementMessage(Message msg) {
            msg.getEnvelope().removeAll("requestReceiptId");
            // Management messages are passed with isBroadcast false, so batchers queue every one
            // of them instead of collapsing by segment.
            for (Map.Entry<String, NodeId> satellite : satelliteAddresses.entrySet()) {
                sendOrStoreMessage(msg, satellite.getKey(), satellite.getValue(), false);
            }
        }
       
        private void sendOrStoreMessage(Message msg, String satelliteId, NodeId satelliteAddress, boolean isBroadcast) {
            // A satellite without a batcher is sent to synchronously on the caller's thread, and a
            // failure there removes it.
            MessageBatcher batcher = batchers.get(satelliteAddress);
            if (batcher == null) {
                forwardToSatellite(msg, satelliteId, satelliteAddress);
            } else {
                batcher.storeMessage(msg, isBroadcast);
            }
        }
    }
    
    private class LppHubFromSatMessageProcessor implements MessageProcessor {
        private final LppHubFromSatMessageHandler handler;
        
        private LppHubFromSatMessageProcessor() {
            this.handler = new LppHubFromSatMessageHandler();
        }
        
        @Override
        public boolean acceptsMessage(Message msg) {
            BasicControlMessageFactory factory = BasicControlMessageFactory.INSTANCE;
            // This must list the same types as the dispatch chain in processMessage; a type
            // accepted here but not dispatched there would be consumed with no effect.
            return factory.isType("cloudsoft.dmn1.lpp.control.SatelliteHello", msg) || factory.isType("cloudsoft.dmn1.lpp.control.SatelliteAbort", msg) 
                    || factory.isType("cloudsoft.dmn1.lpp.control.SatelliteGoodbye", msg)
                    || factory.isType("cloudsoft.dmn1.mediation.Request", msg) || factory.isType("ERROR", msg);
        }
        
        @Override
        public void processMessage(Message msg) {
            BasicControlMessageFactory mf = BasicControlMessageFactory.INSTANCE;
            // Receipt ids are stripped from every accepted message before dispatch.
            msg.getEnvelope().removeAll("requestReceiptId");
            try {
            if (mf.isType("cloudsoft.dmn1.lpp.control.SatelliteHello", msg))
                handler.processHelloMessage(msg);
            else if (mf.isType("cloudsoft.dmn1.lpp.control.SatelliteAbort", msg))
                handler.processAbortMessage(msg);
            else if (mf.isType("cloudsoft.dmn1.lpp.control.SatelliteGoodbye", msg))
                handler.processGoodbyeMessage(msg);
            else if (mf.isType("cloudsoft.dmn1.mediation.Request", msg))
                handler.processRequestMessage(msg);
            else if (mf.isType("ERROR", msg)) {
                handler.processErrorMessage(msg);
            }
            } catch (Exception e) {
                // Any exception from a handler, such as a failed error-report deserialization, is
                // reported to the node instead of reaching the caller; only its text is passed on,
                // not the exception object.
                node.error("Failed to process mesage "+msg+" at hub LPP "+this+": "+e);
            }
        }
    }
    
    private String getSatelliteId(String userRef) {
        // For example, 'a-b-sat1' gives 'sat1', while 'sat1' with no hyphen gives null.
        int i = userRef.lastIndexOf('-');
        return (i == -1) ? null : userRef.substring(i + 1);
    }

    /**
     * A failed send drops the satellite and its batcher, so later messages to it are dropped until
     * it says hello again. The batcher's scheduler is shut down when the batcher is removed.
     */
    private void forwardToSatellite(Message msg, String satelliteName, NodeId satelliteAddress) {
        try {
            // This runs either on the thread that delivered the message or on a batcher's
            // scheduler thread during a flush.
            lppComms.forwardToSatellite(msg, satelliteAddress);
        } catch (CommsException e) {
            LOG.log(
                    Level.SEVERE, 
                    "Can't send message ("+msg+") to address '"+satelliteAddress+"', removing from satellite list",
                    e);
            // When the failure comes from a batcher flush, this disposes the same batcher whose
            // thread is running, and shutdownNow cancels its later runs.
            removeSatellite(satelliteName);
        }
    }

    /**
     * The remove returns null when the name is unknown, and then no batcher is removed.
     */
    private void removeSatellite(String satelliteName) {
        NodeId id = satelliteAddresses.remove(satelliteName);
        MessageBatcher batcher = (id == null) ? null : batchers.remove(id);
        if (batcher != null) {
            batcher.dispose();
        }
    }
    
    
    private class MessageBatcher {
        private final NodeId satelliteAddress;
        /**
         * Guarded by synchronizing on this list itself, because storeMessage runs on caller
         * threads while sendStoredMessages runs on the scheduler thread; the field is never
         * reassigned.
         */
        private List<Message> messages = new LinkedList<Message>();
        private final ScheduledExecutorService scheduler;
        /**
         * Holds the latest broadcast per MediationSegment header. A broadcast with no segment
         * header cannot be stored here, because the concurrent map rejects null keys.
         */
        private final Map<String, Message> nonDroppedBroadcasts = new ConcurrentHashMap<String, Message>();
        private final boolean dropOldBroadcasts;
        private String satelliteId;

        public MessageBatcher(String satelliteId, NodeId satelliteAddress, int updatePeriod, boolean dropOldBroadcasts) {
            this.satelliteId = satelliteId;
            this.satelliteAddress = satelliteAddress;
            this.dropOldBroadcasts = dropOldBroadcasts;
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // With a fixed delay, each flush starts updatePeriod ms after the previous one ends,
            // and the first runs one period after creation. A period of zero or less makes
            // scheduleWithFixedDelay throw, so hello handling fails after the address is
            // registered.
            scheduler.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    sendStoredMessages();
                }
            }, updatePeriod, updatePeriod, TimeUnit.MILLISECONDS);
        }
        
        public void storeMessage(Message message, boolean isBroadcast) {
            String segment = message.getHeader("MediationSegment");
            synchronized(messages) {
                // Only broadcasts on a dropStale batcher are collapsed by segment; everything else
                // queues in arrival order.
                if (isBroadcast && dropOldBroadcasts) {
                        nonDroppedBroadcasts.put(segment, message);
                } else {
                    messages.add(message);                
                }
            }
        }
        
        private void sendStoredMessages() {
            List<Message> messagesOut = new LinkedList<Message>();
            int broadcastCount;
            synchronized(messages) {
                // A period with nothing stored sends nothing, so no empty composite message goes
                // out.
                if (messages.isEmpty() && nonDroppedBroadcasts.isEmpty())
                    return;
                broadcastCount = nonDroppedBroadcasts.size();
                // Queued messages go first, then the surviving broadcasts in map order, so
                // broadcasts do not keep their arrival order relative to the queue.
                messagesOut.addAll(messages);
                messagesOut.addAll(nonDroppedBroadcasts.values());
                nonDroppedBroadcasts.clear();
                messages.clear();
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("sending batch of "+(messagesOut.size()-broadcastCount)+" stored messages and "+broadcastCount+" broadcasts from "+node.getAddress()+" to "+satelliteAddress);
            }

            // The whole batch goes as one composite message; if that send fails, the batch is lost
            // and the satellite is removed.
            Message message = Dmn1MessageFactory.INSTANCE.newCompositeMessage(messagesOut);
            forwardToSatellite(message, satelliteId, satelliteAddress);
            
            messagesOut.clear();
        }
        
        public void dispose() {
            // This interrupts a flush in progress and cancels later ones; messages still stored
            // are never sent.
            scheduler.shutdownNow();
        }
    }

}
