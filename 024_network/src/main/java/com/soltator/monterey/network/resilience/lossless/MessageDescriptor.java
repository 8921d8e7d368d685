/*
 * Captures the identity of a mediation message for lossless delivery, read from the resilience
 * headers that the annotate methods write onto a message (source, destination, sequence number,
 * route) plus its MediationSegment header. Requests become REQUEST descriptors, responses become
 * PRIVATE and broadcasts become BROADCAST, while fromAck rebuilds a descriptor from an ack
 * payload. Descriptors compare equal on type, source, sequence number and segment. A message sent
 * over a different route, or read again later, therefore matches its earlier descriptor, so
 * descriptors can key the maps and lookups of the stores and trackers.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.exception.ExceptionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MessageDescriptor implements Serializable {

    private static final long serialVersionUID = -2388299629085411212L;

    /**
     * Kind of message a descriptor was read from; only BROADCAST may lack a destination.
     */
    enum MediationMessageType {
        REQUEST,
        PRIVATE,
        BROADCAST;
    }
    
    public static MessageDescriptor fromMediationRequest(Message msg) {
        // The assertion only runs with assertions enabled; otherwise a message of another type is
        // read the same way, and any missing header fails in the constructor with a
        // NullPointerException.
        assert Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Request", msg) : "unexpected type: type="+Dmn1MessageFactory.INSTANCE.getType(msg)+"; msg="+msg;
        String source = msg.getHeader("resilience.source");
        String destination = msg.getHeader("resilience.destination");
        String seqNum = msg.getHeader("resilience.seq");
        String route = msg.getHeader("resilience.route");
        String segment = msg.getHeader("MediationSegment");
        return new MessageDescriptor(MediationMessageType.REQUEST, source, destination, route, seqNum, segment);
    }
    
    public static MessageDescriptor fromMediationResponse(Message msg) {
        assert Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Response", msg) || Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Broadcast", msg) : "unexpected type: type="+Dmn1MessageFactory.INSTANCE.getType(msg)+"; msg="+msg;
        // A Response maps to PRIVATE; anything else that passed the check above (a Broadcast) maps
        // to BROADCAST, the one type allowed to have no destination header.
        MessageDescriptor.MediationMessageType type = Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Response", msg) ? MediationMessageType.PRIVATE : MediationMessageType.BROADCAST;
        
        String source = msg.getHeader("resilience.source");
        String destination = msg.getHeader("resilience.destination");
        String seqNum = msg.getHeader("resilience.seq");
        String route = msg.getHeader("resilience.route");
        String segment = msg.getHeader("MediationSegment");
        return new MessageDescriptor(type, source, destination, route, seqNum, segment);
    }
    
    public static List<MessageDescriptor> fromMediationResponses(List<Message> msgs) {
        // Keeps input order; one unreadable message makes the whole call throw, with no partial
        // result.
        List<MessageDescriptor> result = new ArrayList<MessageDescriptor>();
        for (Message msg : msgs) {
            result.add(fromMediationResponse(msg));
        }
        return result;
    }

    public static List<MessageDescriptor> fromMediationRequests(List<Message> msgs) {
        List<MessageDescriptor> result = new ArrayList<MessageDescriptor>();
        for (Message msg : msgs) {
            result.add(fromMediationRequest(msg));
        }
        return result;
    }
    
    public static MessageDescriptor fromAck(Message msg) {
        try {
            // PropertiesContext rebuilds the ack payload into an object that is then cast, so a
            // payload holding anything other than a MessageDescriptor fails with
            // ClassCastException; every failure is rethrown unchecked through ExceptionUtils.
            return (MessageDescriptor) new PropertiesContext().instantiate(msg.getPayload());
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    public static MessageDescriptor annotateRequest(Message msg, SourceId source, String segment, SequenceNumber seqNum, String routeId) {
        // Headers are written before being read back, so the returned descriptor reflects exactly
        // what the message now carries; the segment string doubles as the destination, and the
        // MediationSegment header must already be present.
        msg.addHeader("resilience.source", source.getConstructionString());
        msg.addHeader("resilience.destination", segment);
        msg.addHeader("resilience.seq", seqNum.getConstructionString());
        msg.addHeader("resilience.route", routeId);
        
        return fromMediationRequest(msg);
    }
    
    public static MessageDescriptor annotateResponse(Message msg, SourceId source, SourceId destination, SequenceNumber seqNum, String routeId) {
        msg.addHeader("resilience.source", source.getConstructionString());
        // A null destination leaves the header unset, which only a Broadcast message accepts; for
        // a Response the read-back fails with NullPointerException.
        if (destination != null) msg.addHeader("resilience.destination", destination.getConstructionString());
        msg.addHeader("resilience.seq", seqNum.getConstructionString());
        msg.addHeader("resilience.route", routeId);
        
        return fromMediationResponse(msg);
    }
    
    public final SourceId source;
    public final SourceId destination;
    public final String route;
    public final SequenceNumber sequenceNumber;
    public final String segment;
    public final MediationMessageType type;

    /**
     * Takes raw header strings and parses source and destination into SourceId and seqNum into
     * SequenceNumber, so a non-numeric seqNum fails here with IllegalArgumentException.
     */
    private MessageDescriptor(MediationMessageType type, String source, String destination, String route, String seqNum, String segment) {
        // Route is required even though equality ignores it.
        if (type == null || source == null || (type != MediationMessageType.BROADCAST && destination == null) || route == null || seqNum == null || segment == null) {
            throw new NullPointerException("Must not be null: type="+type+"; source="+source+"; destination="+destination+"; route="+route+"; seqNum="+seqNum+"; segment="+segment);
        }
        
        this.type = type;
        this.source = new SourceId(source);
        this.destination = (destination != null) ? new SourceId(destination) : null;
        this.route = route;
        this.sequenceNumber = new SequenceNumber(seqNum);
        this.segment = segment;
    }
    
    public boolean matchesRequest(Message msg) {
        // The message is read as a request, so this only ever matches a REQUEST descriptor with
        // the same source, sequence number and segment.
        MessageDescriptor other = fromMediationRequest(msg);
        return this.equals(other);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MessageDescriptor == false) return false;
        MessageDescriptor other = (MessageDescriptor) obj;
        
        // Destination and route are left out of equality, so two descriptors that differ only
        // there are equal.
        return equalsIgnoringRoute(other);
    }
    
    @Override
    public int hashCode() {
        // Built from a subset of the fields that equals compares, so equal descriptors always
        // share a hash code.
        return sequenceNumber.hashCode() ^ source.hashCode();
    }
    
    @Override
    public String toString() {
        return "(segment="+segment+"; type="+type+"; source="+source+"; destination="+destination+"; seq="+sequenceNumber+"; route="+route+")";
    }
    
    public boolean equalsIgnoringRoute(MessageDescriptor other) {
        if (type.equals(other.type) && source.equals(other.source) && sequenceNumber.equals(other.sequenceNumber) && segment.equals(other.segment)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Linear scan using the same test as equals, for lists where no hashing is available, such as
     * the replay queue.
     */
    public static boolean containsMsgIgnoringRoute(Collection<MessageDescriptor> msgs, MessageDescriptor descriptor) {
        for (MessageDescriptor contender : msgs) {
            if (descriptor.equalsIgnoringRoute(contender)) {
                return true;
            }
        }
        return false;
    }
}
