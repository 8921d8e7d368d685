/*
 * Decodes resilience-master control messages and hands each to the abstract hook a subclass
 * implements. acceptsMessage admits only the listed type names. processMessage picks a branch by
 * type, rebuilds the payload through the node's properties, and passes the result on. Only the
 * isMaster branch replies, sending its answer to the manager. Any exception from decoding or from
 * a hook is reported to node.error and thrown again unchecked.
 */
package com.soltator.monterey.network.resilience;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.resilience.lossless.MessageDescriptor;
import com.soltator.monterey.network.resilience.lossless.SequenceNumber;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.exception.ExceptionUtils;

import java.util.Arrays;
import java.util.List;

public abstract class AbstractResilienceMasterProcessor implements MessageProcessor.ControlMessageProcessor {

    /**
     * acceptsMessage checks against this list, so a new branch in processMessage also needs its
     * name added here.
     */
    private static final List<String> ACCEPTED_MESSAGE_TYPES = Arrays.asList(
            "resilience.master.addressList", "resilience.master.addressList.forced", "resilience.master.nodeDownNotifiaction",
            "resilience.master.ack", "resilience.master.missedMessages", "resilience.master.missedMessagesWrongNode",
            "resilience.master.askForMissedMessages",
            "resilience.master.isMaster");
    
    private final Node node;
    
    protected AbstractResilienceMasterProcessor(Node node) {
        // Fails fast on null, since every branch reads the node's properties or communications.
        if (node == null) throw new NullPointerException("Node must not be null");
        this.node = node;
    }

    /**
     * Request that the resilience manager updates the set of backup nodes (in order of priority)
     * to be as provided. 
     */
    protected abstract void doUpdateReplicaSet(Dmn1MessageFactory.BackupAddressesRecord backup, String correlationId, boolean forceResend);

    protected abstract void doOnNodeDown(NodeId node, Dmn1NodeType nodeType);

    protected abstract void doOnAck(MessageDescriptor msgDescriptor);

    protected abstract void doOnMissedMessages(MissedMessagesRecord missedMessagesRecord);

    protected abstract void doOnMissedMessagesWrongNode(MissedMessagesRecord missedMessagesRecord);

    protected abstract void doOnAskForMissedMessages(SourceId from, SourceId senderId, SequenceNumber sinceSeqNum);

    protected abstract boolean doIsSegmentMaster(String mediationSegment);

    public boolean acceptsMessage(Message msg) {
        // Matches the exact type string that the control message factory reads from the message.
        return ACCEPTED_MESSAGE_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
    }

    public void processMessage(Message msg) {
        try {
            String type = BasicControlMessageFactory.INSTANCE.getType(msg);
            // The plain and forced address-list messages decode the same payload and differ only
            // in the forceResend flag; the correlationId header is passed on as it is.
            if ("resilience.master.addressList".equals(type)) {
                Dmn1MessageFactory.BackupAddressesRecord backup = (Dmn1MessageFactory.BackupAddressesRecord) node.getProperties().instantiate(msg.getPayload());
                doUpdateReplicaSet(backup, msg.getHeader("correlationId"), false);

            } else if ("resilience.master.addressList.forced".equals(type)) {
                Dmn1MessageFactory.BackupAddressesRecord backup = (Dmn1MessageFactory.BackupAddressesRecord) node.getProperties().instantiate(msg.getPayload());
                doUpdateReplicaSet(backup, msg.getHeader("correlationId"), true);

            } else if ("resilience.master.nodeDownNotifiaction".equals(type)) {
                // The payload is a properties set: downNode is rebuilt into a NodeId, and
                // node.Type must be the exact name of a Dmn1NodeType constant, or valueOf throws
                // and the catch below handles it.
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                NodeId failedNode = (NodeId) props.instantiateFromKey("downNode");
                Dmn1NodeType nodeType = Dmn1NodeType.valueOf(props.getProperty("node.Type"));
                doOnNodeDown(failedNode, nodeType);

            } else if ("resilience.master.ack".equals(type)) {
                MessageDescriptor descriptor = MessageDescriptor.fromAck(msg);
                doOnAck(descriptor);

            } else if ("resilience.master.missedMessages".equals(type)) {
                MissedMessagesRecord missedMessages = (MissedMessagesRecord) node.getProperties().instantiate(msg.getPayload());
                doOnMissedMessages(missedMessages);

            } else if ("resilience.master.missedMessagesWrongNode".equals(type)) {
                MissedMessagesRecord wrongNode = (MissedMessagesRecord) node.getProperties().instantiate(msg.getPayload());
                doOnMissedMessagesWrongNode(wrongNode);

            } else if ("resilience.master.askForMissedMessages".equals(type)) {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                // The requester key becomes senderId, and the hook takes from before senderId,
                // which is not the order they are read in.
                SourceId senderId = (SourceId) props.instantiateFromKey("requester");
                SourceId from = (SourceId) props.instantiateFromKey("from");
                SequenceNumber sinceSeqNum = (SequenceNumber) props.instantiateFromKey("sinceSeqNum");
                doOnAskForMissedMessages(from, senderId, sinceSeqNum);

            } else if ("resilience.master.isMaster".equals(type)) {
                // Both headers are echoed in the response so the manager can match it to its
                // question; the answer itself comes from the subclass.
                String mediationSegmentId = msg.getHeader("MediationSegment");
                String correlationId = msg.getHeader("correlationId");
                boolean result = doIsSegmentMaster(mediationSegmentId);
                node.getCommunications().sendControlMessage(
                        Dmn1MessageFactory.INSTANCE.newIsSegmentMasterResponse(mediationSegmentId, correlationId, node.getAddress(), result), 
                        NodeCommunications.ControlDestination.MANAGER);
                
            } else {
                // Reached only if a listed type has no branch or acceptsMessage was bypassed; it
                // is reported as an error, not thrown.
                node.error("Resilience-master received unknown message type "+type+" ("+msg+")");
            }
        } catch (Exception e) {
            // The error is reported to the node first and then rethrown unchecked through
            // ExceptionUtils.throwRuntime, so the caller still sees the failure.
            node.error(e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
