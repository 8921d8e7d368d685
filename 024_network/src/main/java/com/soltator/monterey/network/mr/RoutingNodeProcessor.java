/*
 * Turns a node into a router that forwards each segment-tagged message to the mediator node
 * recorded for that segment, and keeps that routing table up to date from control messages.
 * preAttach registers the inner processors and a recorder on the node, then announces the router
 * type to the monitor, and postDetach announces that the type is lost. Bulk updates and removals
 * rewrite routingTable. A handover RouterUpdate points a segment at its new mediator and records
 * the handover uid in activeHandoversBySegment until a CrossStreamComplete or Aborted message
 * clears it. While that record exists, routed messages for the segment are stamped with this
 * router's address. Hello and Goodbye switchover messages broadcast marker messages to every
 * distinct node in the table.
 */
package com.soltator.monterey.network.mr;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.monterey.comms.basic.UndeliverableMessageException;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.BasicRecorder;
import com.soltator.monterey.node.basic.ControlMessageProcessorForType;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.proc.ThreadStack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles only describe requests itself; all routing and table maintenance is done by the inner
 * processors that preAttach registers, which share the node, routingTable and
 * activeHandoversBySegment fields.
 */
public class RoutingNodeProcessor implements MessageProcessor, NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(RoutingNodeProcessor.class);

    public static final String MARK_TRANSITION_MR_BEGIN = "TRANSITION MR HELLO ";
    public static final String MARK_TRANSITION_MR_END = "TRANSITION MR GOODBYE ";

    /**
     * Set once in preAttach; every inner processor and helper reads it, so nothing here works
     * before attachment.
     */
    private BasicNode node;

    /**
     * Maps from segment-name/tag to node id.
     */
    private final Map<String, NodeId> routingTable = new ConcurrentHashMap<>();

    /**
     * Record of the on going mediator hand-overs.
     * 
     * Keys are "segment names"; values are handover uids.
     * 
     * NOTE: records the handover once the mr's routing table is updated, and until a cross-stream-complete
     * or aborted call comes through.
     */
    private final Map<String, String> activeHandoversBySegment = new ConcurrentHashMap<>();

    /**
     * Assigned in preAttach and exposed through getUpdateProcessor, so it is null until the
     * processor is attached.
     */
    private RouterUpdateProcessor updateProcessor;
    
    /**
     * Created in preAttach and given the chance to add its own processors to the node.
     */
    private BasicRecorder recorder;

    @Override
    public String toString() {
        // Before preAttach the node is null, so this prints "[@null]".
        return ThreadStack.getSimpleClassName(this.getClass())+"[@"+node+"]";
    }

    /**
     * The cast requires a BasicNode and throws ClassCastException for any other Node
     * implementation.
     */
    public void preAttach(@NonNull Node node) {
        this.node = (BasicNode) node;

        // Registers the processors first, so they are in place before the monitor learns that this
        // node is a router.
        this.node.addProcessor(updateProcessor = new RouterUpdateProcessor());
        this.node.addProcessor(new RoutingProcessor());
        this.node.addProcessor(new SegmentHandoverRouterUpdateProcessor());
        this.node.addProcessor(new SegmentHandoverCrossStreamCompleteProcessor());
        this.node.addProcessor(new SegmentHandoverAbortedProcessor());
        this.node.addProcessor(new RouterSwitchoverProcessor());
        
        recorder = new BasicRecorder();
        recorder.addProcessors((BasicNode)node);

        // Tells the monitor this node has gained the router role, giving the node's address.
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newNodeTypeGainedStatusMessage(Dmn1NodeType.MR, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
    }
    
    @Override
    public void postDetach(@NonNull Node node) {
        // Counterpart of the announcement in preAttach; only the status message is sent here.
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newNodeTypeLostStatusMessage(Dmn1NodeType.MR, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
    }

    @Override
    public boolean acceptsMessage(@NonNull Message msg) {
        // Only describe requests reach processMessage through this filter.
        return BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.describe", msg);
    }

    @Override
    public void processMessage(@NonNull Message msg) {
        String type = BasicControlMessageFactory.INSTANCE.getType(msg);
        if ("cloudsoft.dmn1.describe".equals(type)) {
            // The handover map goes through unmodifiableCopy before it is put into the description
            // sent to the monitor.
            Message resp = Dmn1MessageFactory.INSTANCE.newDescribeResponseMessage(new Dmn1MessageFactory.MrDescription(node.getAddress(), routingTable, CollectionsUtils.unmodifiableCopy(activeHandoversBySegment)));
            node.getCommunications().sendControlMessage(resp, NodeCommunications.ControlDestination.MONITOR);
        } else {
            // Reached only if processMessage is called directly with a type that acceptsMessage
            // would reject.
            throw new IllegalStateException("Unexpected message at MR: node="+node.getAddress()+"; type="+type+"; msg="+msg);
        }
    }

    /**
     * Returns null if called before preAttach.
     */
    public RouterUpdateProcessor getUpdateProcessor() {
        return updateProcessor;
    }
    
    /**
     * Sends one copy of msg to each distinct node in the routing table. For example, a node that
     * mediates three segments gets one copy. A failed send is logged, without its exception, and
     * the loop goes on to the remaining destinations.
     */
    private void sendBroadcast(Message msg) {
        // The HashSet removes duplicate node ids and also snapshots the values, so later table
        // changes do not affect this loop.
        Set<NodeId> mNodeAddresses = new HashSet<>(routingTable.values());
        for (NodeId address : mNodeAddresses)
            try {
                node.getCommunications().sendMessage(msg, address);
            }
            catch (CommsException e)
            {
                DmnLoggers.DMN_TOPOLOGY.log(Level.WARNING, "Error sending broadcast: MR="+node.getAddress()+"; destination="+address+"; type="+Dmn1MessageFactory.INSTANCE.getType(msg)+"; msg="+msg);
            }
    }

    /**
     * Forwards msg to the mediator mapped to segment. A failed send is only logged. A segment with
     * no entry makes the message get reported to node.error as undeliverable and then dropped.
     * segment must not be null, because ConcurrentHashMap.get rejects null keys.
     */
    private void sendDirect(Message msg, String segment)
    {
        NodeId onwardDestination = routingTable.get(segment);
        
        if (onwardDestination != null)
        {
            // messages routed while a handover of their segment is active are marked with this router's address
            if (activeHandoversBySegment.get(segment) != null)
            {
                // The header value is the node address turned into a string by JarUrlUtils.
                msg.addHeader("mediation.routed.by", JarUrlUtils.toStringUsingDefaultClassloadingContext(node.getAddress()));
            }
            
            try {
                // The send is wrapped so that a CommsException never escapes to the caller; it is
                // logged with its cause.
                node.getCommunications().sendMessage(msg, onwardDestination);
            }
            catch (CommsException e)
            {
                LOG.log(Level.WARNING, "Error routing message: MR="+
                        node.getAddress()+
                        "; segment="+segment+
                        "; destination="+onwardDestination+
                        "; message="+msg, e);
            }
        }
        else
        {
            // Serialises the message so the undeliverable report can carry it. If writing fails,
            // the report still goes out with whatever bytes were written, possibly none.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                new BasicMessageSerialisation().writeMessage(msg, out);
            }
            catch (IOException e) {
                LOG.log(Level.WARNING, "unable to serialise message when reporting undeliverable; not including original message "+msg, e);
            }
            
            String logMessage = "Dropping un-routable message as no entry in routing table: MR="+node.getAddress()+"; segment="+segment+"; message="+msg;
            // The message is reported and then dropped; nothing is thrown back to the caller.
            node.error(logMessage,
                    new UndeliverableMessageException(logMessage, out.toByteArray(), null));
        }
    }

    /**
     * Routes every message that carries a segment tag, data or otherwise, through sendDirect.
     */
    private class RoutingProcessor implements MessageProcessor {
        @Override
        public boolean acceptsMessage(@NonNull Message msg) {
            String segmentTag = Dmn1MessageFactory.getTagOfMessage(msg);
            // Same as returning segmentTag != null.
            if (segmentTag!=null) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void processMessage(@NonNull Message msg) {
            // The tag is read again here; acceptsMessage has already ensured it is not null, so
            // the table lookup in sendDirect is safe.
            sendDirect(msg, Dmn1MessageFactory.getTagOfMessage(msg));
        }
    }

    /**
     * Applies bulk routing-table changes. Update and RouterUpdateRecovery both merge a delta with
     * putAll: they overwrite the listed segments and leave the others alone. They differ only in
     * that recovery logs the superseded transition id. UpdateRemoval deletes the listed segment
     * names. Any failure is logged, reported to node.error and rethrown.
     */
    public class RouterUpdateProcessor implements MessageProcessor.ControlMessageProcessor {
        private final List<String> acceptedMessageTypes = Arrays.asList(
                "cloudsoft.dmn1.router.Update", 
                "cloudsoft.dmn1.router.UpdateRemoval",
                "cloudsoft.dmn1.RouterUpdateRecovery");
        
        @Override
        public boolean acceptsMessage(Message msg) {
            // A type outside this list is never offered to processMessage through this check.
            return acceptedMessageTypes.contains(Dmn1MessageFactory.INSTANCE.getType(msg));
        }

        @Override
        public void processMessage(Message msg) {
            // Checked only when assertions are enabled.
            assert node.isControlThread();
            
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            PropertiesContext properties = null;
            try {
                String transitionId = msg.getHeader("transitionId");
                // Parses the payload into properties; if this throws, properties stays null and
                // the error message says "no properties".
                properties = node.getProperties().instantiateProperties(msg.getPayload());
    
                if ("cloudsoft.dmn1.router.Update".equals(type)) {
                    // For example, the pair "segment:orders" gives a delta entry "orders" with the
                    // instantiated NodeId; keys without the prefix are ignored.
                    Map<String, NodeId> routingTableDelta = propertiesToRoutingTableDelta(properties);
                            
                    if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE))
                    DmnLoggers.DMN_TOPOLOGY.fine("updating routing table: node="+node+"; transtion="+transitionId+"; delta="+routingTableDelta);
                    
                    // putAll on a ConcurrentHashMap is not atomic as a whole, so a message routed
                    // at the same moment may see only part of the delta.
                    routingTable.putAll(routingTableDelta);
                } else if ("cloudsoft.dmn1.router.UpdateRemoval".equals(type)) {
                    // Every segmentName value is removed. Names missing from the table are
                    // ignored, and an empty collection changes nothing.
                    Collection<String> segments = properties.getProperties().getAll("segmentName");
    
                    if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE))
                    DmnLoggers.DMN_TOPOLOGY.fine("updating routing table to remove segments: node="+node+"; transtion="+transitionId+"; segments="+segments);
                    
                    // Removing through the keySet view removes the whole mapping for each name.
                    routingTable.keySet().removeAll(segments);
                } else if ("cloudsoft.dmn1.RouterUpdateRecovery".equals(type)) {
                    String supersededTransitionId = msg.getHeader("supersededTransitionId");
    
                    Map<String, NodeId> routingTableDelta = propertiesToRoutingTableDelta(properties);
                    
                    if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE))
                    DmnLoggers.DMN_TOPOLOGY.fine("updating routing table: node="+node+"; transition="+transitionId+"; failedTransition="+supersededTransitionId+"; delta="+routingTableDelta);
                    
                    routingTable.putAll(routingTableDelta);
                } else {
                    // Reachable only when processMessage is called with a type that acceptsMessage
                    // would reject.
                    node.error("Unknown message type "+type+" for router-update ("+msg+")");
                }
            } catch (Exception e) {
                String logMessage = "error procssing router-update "+type+": "+(properties!=null ? properties.toString() : "no properties")+"("+msg+")";
                NodeLoggers.MESSAGES.log(Level.WARNING, logMessage, e);
                node.error(logMessage, e);
                // Rethrown as unchecked so the caller sees the failure as well as the node's error
                // report.
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }

    /**
     * Builds a segment-to-node map from every property whose key has the "segment:" prefix. The
     * LinkedHashMap keeps property order, and if a segment repeats, the last value wins. A value
     * that cannot be instantiated throws, and one that is not a NodeId fails the cast.
     */
    private Map<String,NodeId> propertiesToRoutingTableDelta(PropertiesContext properties) throws ReflectionUtils.ReflectionNotFoundException {
        Map<String,NodeId> routingTableDelta = new LinkedHashMap<>();
        for (KeyValuePair<String, String> entry : properties) {
            String key = entry.getKey();
            if (key.startsWith("segment:")) {
                // Takes the part after the eight-character prefix, for example "segment:orders"
                // becomes "orders".
                String segment = key.substring("segment:".length());
                NodeId nodeId = (NodeId) node.getProperties().instantiate(entry.getValue());
                routingTableDelta.put(segment, nodeId);
            }
        }
        return routingTableDelta;
    }
    
    /**
     * Starts a segment handover. It points the segment at the new mediator, records the handover
     * uid as active, and forwards the same message to the old mediator. From then on, sendDirect
     * stamps messages for that segment with the routed-by header until the record is cleared.
     */
    public class SegmentHandoverRouterUpdateProcessor extends ControlMessageProcessorForType {
        
        public SegmentHandoverRouterUpdateProcessor() {
            super("cloudsoft.dmn1.mediation.management.handover.RouterUpdate");
        }

        @Override
        public void processMessage(Message msg) {
            try {
                PropertiesContext properties = node.getProperties().instantiateProperties(msg.getPayload());
                
                String segment = properties.getProperty("handover.segment");
                String uid = properties.getProperty("handover.uid");
                NodeId mr = (NodeId) properties.instantiateFromKey("handover.mr");
                NodeId mOld = (NodeId) properties.instantiateFromKey("handover.m.old");
                NodeId mNew = (NodeId) properties.instantiateFromKey("handover.m.new");
                
                if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINER))
                DmnLoggers.TRANSITIONS.finer("updating router "+mr+" on handover "+uid+", segment "+segment+" from "+mOld+" to "+mNew);
                
                // Checked only with assertions enabled; without them, a message meant for another
                // router still updates this one's table.
                assert node.getAddress().equals(mr);
                
                // put returns the previous mediator, which is then compared with the old mediator
                // named in the message.
                NodeId mOldHere = routingTable.put(segment, mNew);
                
                // If there was no previous entry, or the entry already named the new mediator, the
                // mismatch is only logged at fine level; otherwise the previous entry must equal
                // the old mediator, which is checked only with assertions enabled.
                if (mOldHere==null || mOldHere.equals(mNew))
                    DmnLoggers.TRANSITIONS.fine("anomaly when updating router "+mr+" on handover "+uid+", segment "+segment+" from "+mOld+" to "+mNew+", router thought old mediator was "+mOldHere);
                else assert mOld.equals(mOldHere) : "router had "+mOldHere+" as dest for "+segment+", but handover message specified old as "+mOld;
                
                // A second handover for the same segment replaces the earlier uid; only the
                // assertion below flags that.
                String oldUid = activeHandoversBySegment.put(segment, uid);
                
                assert oldUid==null: "new handover "+uid+" received at "+node.getAddress()+" while old handover "+oldUid+" seemed active";
                
                // The table and handover record are changed before this send, so if the send
                // fails, the exception below is thrown with the router already pointing at the new
                // mediator.
                node.getCommunications().sendMessage(msg, mOld);
            } catch (Exception e) {
                // Unlike the CrossStreamComplete and Aborted processors, a failure here is thrown
                // rather than only reported.
                throw ExceptionUtils.throwRuntime("Cannot process router update "+msg, e);
            }
        }
    }

    /**
     * Ends a handover by removing the record for its segment; the routing table is left as the
     * handover set it.
     */
    public class SegmentHandoverCrossStreamCompleteProcessor extends ControlMessageProcessorForType {
        public SegmentHandoverCrossStreamCompleteProcessor() {
            super("cloudsoft.dmn1.mediation.management.handover.CrossStreamComplete");
        }

        @Override
        public void processMessage(Message msg) {
            assert node.isControlThread();
            try {
                PropertiesContext properties = node.getProperties().instantiateProperties(msg.getPayload());
                String uid = properties.getProperty("handover.uid");
                String segment = properties.getProperty("handover.segment");
                
                if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINER))
                DmnLoggers.TRANSITIONS.finer("MR at "+node.getAddress()+" told cross stream complete for handover "+uid);
                
                // The record is removed before the uid is compared, so a mismatched uid still
                // clears it when assertions are disabled.
                String oldUid = activeHandoversBySegment.remove(segment);
                
                // Finding no record is logged as a policy conflict at info level and is not
                // treated as an error.
                if (oldUid == null)
                    DmnLoggers.POLICY_CONFLICT_AT_NODE.info("no handover known at "+node.getAddress()+" when told "+uid+" was ending");
                else assert uid.equals(oldUid) : "ending handover "+uid+" received at "+node.getAddress()+" but seemed "+oldUid+" was active";
            } catch (Exception e) {
                // Errors are reported to the node and not rethrown.
                node.error("Cannot process router update "+msg+": "+e, e);
            }
        }
    }

    /**
     * Handles router switchover. HelloRouter broadcasts a first-via-new marker. GoodbyeRouter
     * first tells the monitor that the downstream is unstable and then broadcasts a last-via-old
     * marker. The routeId property is used both as the transition id and as the route id.
     */
    public class RouterSwitchoverProcessor implements MessageProcessor.ControlMessageProcessor {
        @Override
        public boolean acceptsMessage(Message msg) {
            String type = BasicControlMessageFactory.INSTANCE.getType(msg);
            return ("cloudsoft.dmn1.GoodbyeRouter".equals(type) || "cloudsoft.dmn1.HelloRouter".equals(type));
        }
        @Override
        public void processMessage(@NonNull Message msg) {
            try {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                String newRouteId = props.getProperty("routeId");
                
                String type = BasicControlMessageFactory.INSTANCE.getType(msg);
                if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE))
                DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION router forwarding "+type+" for new route "+newRouteId);
                
                if ("cloudsoft.dmn1.GoodbyeRouter".equals(type)) {
                    onGoodbye(newRouteId);
                } else if ("cloudsoft.dmn1.HelloRouter".equals(type)) {
                    onHello(newRouteId);
                } else {
                    // Unreachable through acceptsMessage, and caught below like any other failure.
                    throw new IllegalStateException("Unexpected message at MR: node="+node.getAddress()+"; type="+type+"; msg="+msg);
                }
            }
            catch (Exception e) {
                // Failures are passed to node.error only; the message is not retried.
                node.error(e);
            }
        }
        private void onHello(String newRouteId) {
            sendBroadcast(Dmn1MessageFactory.INSTANCE.newRouterSwitchoverFirstViaNewMessage(new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId));
        }
        private void onGoodbye(String newRouteId) {
            // Sends the monitor notice before the broadcast. The routing-table values given to it
            // may repeat a node that mediates several segments, whereas sendBroadcast sends only
            // one copy to each node.
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newRouterSwitchoverDownstreamUnstableMessage(
                        new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId, routingTable.values()), NodeCommunications.ControlDestination.MONITOR);
            sendBroadcast(Dmn1MessageFactory.INSTANCE.newRouterSwitchoverLastViaOldMessage(new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId));
        }
    }
    
    /**
     * Clears the active-handover record for a segment after an aborted handover, leaving the
     * routing table pointing at the new mediator named in the message. The failed and recovery ids
     * are used only in assertion and log text.
     */
    private class SegmentHandoverAbortedProcessor extends ControlMessageProcessorForType {
        public SegmentHandoverAbortedProcessor() {
            super("cloudsoft.dmn1.mediation.management.handover.Aborted");
        }
        @Override
        public void processMessage(Message msg) {
            assert node.isControlThread();
            try {
                PropertiesContext properties = node.getProperties().instantiateProperties(msg.getPayload());
                String recoveryHandoverId = properties.getProperty("handover.uid");
                String failedHandoverId = properties.getProperty("handover.faileduid");
                String segment = properties.getProperty("handover.segment");
                NodeId mediator = (NodeId) properties.instantiateFromKey("handover.m.new");
                
                // Checked only with assertions enabled; it expects the table to already map the
                // segment to the new mediator.
                assert mediator.equals(routingTable.get(segment)) :
                    "mr="+node.getAddress()+"; segment="+segment+"; expectedMediator="+mediator+"; currentMediator="+routingTable.get(segment)+"; failedHandoverId="+failedHandoverId+"; recoveryHandoverId="+recoveryHandoverId;
                
                if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE))
                DmnLoggers.TRANSITIONS.fine("MR aborting active handover: mr="+node.getAddress()+"; segment="+segment+"; expectedMediator="+mediator+"; currentMediator="+routingTable.get(segment)+"; failedHandoverId="+failedHandoverId+"; recoveryHandoverId="+recoveryHandoverId);
                
                // Removes the record by segment alone, whatever uid it holds.
                activeHandoversBySegment.remove(segment);
            } catch (Exception e) {
                node.error("Cannot process router update "+msg+": "+e, e);
            }
        }
    }
}
