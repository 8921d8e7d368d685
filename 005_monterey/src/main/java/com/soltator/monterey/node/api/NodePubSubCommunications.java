/*
 * Adds topic subscription and publishing on a PubSubCommunications, resolving router node ids to
 * addresses before each call. Control messages are routed per address: broker addresses get a
 * publish on the destination's topic, and other addresses get a direct write. The casts of comms
 * to PubSubCommunications hold because the only constructor accepts that type.
 */
package com.soltator.monterey.node.api;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.BrokerAddress;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.PubSubCommunications;
import com.soltator.util.Loggers;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodePubSubCommunications extends NodeCommunications {

    private static final Logger LOG = Loggers.getLogger(NodePubSubCommunications.class);
    
    public NodePubSubCommunications(PubSubCommunications comms, Node node) {
        super(comms, node);
    }
    
    public void addSubscriptions(Collection<String> topics, Collection<NodeId> upstreamRouters) {
        // A LinkedHashSet drops duplicate addresses while keeping first-seen order. If routers A
        // and B both resolve to address X, X is subscribed once.
        Collection<Address> addresses = new LinkedHashSet<Address>();
        for (NodeId node : upstreamRouters) {
            addresses.addAll(Arrays.asList(resolve(node)));
        }
        
        // The guard avoids building the log string unless FINE is enabled.
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Adding subscription: topics="+topics+"; routers="+upstreamRouters+"; addresses="+addresses);
        }
        ((PubSubCommunications)comms).addSubscriptions(topics, addresses);
    }
    
    public void removeSubscriptions(Collection<String> topics, Collection<NodeId> upstreamRouters) {
        // The address set is built the same way as in addSubscriptions, so the same routers give
        // the same deduplicated addresses to remove.
        Collection<Address> addresses = new LinkedHashSet<Address>();
        for (NodeId node : upstreamRouters) {
            addresses.addAll(Arrays.asList(resolve(node)));
        }
        
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Removing subscription: topics="+topics+"; routers="+upstreamRouters+"; addresses="+addresses);
        }
        ((PubSubCommunications)comms).removeSubscriptions(topics, addresses);
    }
    
    public void publish(String topic, NodeId router, Message msg) {
        Address[] addresses = resolve(router);

        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("Publishing: topic="+topic+"; router="+router+"; addresses="+Arrays.toString(addresses)+"; msg="+msg);
        }
        
        // There is no deduplication here: each resolved address gets its own publish, and an empty
        // resolution publishes nothing without a warning.
        for (Address address : addresses) {
            ((PubSubCommunications)comms).publish(topic, address, msg);
        }
    }
    
    @Override
    public void sendControlMessage(Message msg, ControlDestination destination) {
        Address[] addresses = resolve(destination.getNodeId());

        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("Sending control message: destination="+destination.getNodeId()+"; addresses="+Arrays.toString(addresses)+"; msg="+msg);
        }
        
        for (Address address : addresses) {
            // If MANAGER resolves to a broker address, the message is published on
            // "monterey.manager". A plain address gets it through writer, which is the same comms
            // object.
            if (address instanceof BrokerAddress) {
                ((PubSubCommunications)comms).publish(destination.getTopic(), address, msg);
            } else {
                writer.sendMessage(msg, address);
            }
        }
    }
}
