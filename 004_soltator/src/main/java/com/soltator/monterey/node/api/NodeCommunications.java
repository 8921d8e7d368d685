/*
 * Wraps a Communications instance for use on an application node, adding sends addressed by node
 * id and by fixed manager and monitor control destinations. The static factory picks the pub-sub
 * subclass when the supplied comms supports pub-sub, and this plain class otherwise. The same
 * comms object is handed to the superclass writer and kept here, so both share one transport. Most
 * methods pass straight through to it, and workrate calls return data only when the comms is
 * itself a WorkrateContributor.
 */
package com.soltator.monterey.node.api;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.PubSubCommunications;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.CallbackWithResult;

import java.util.Collection;
import java.util.Collections;

/**
 * Instances of classes on an actual application node will use this class.
 * 
 */
public class NodeCommunications extends NodeCommunicationsWriter implements WorkrateContributor {

    /**
     * Control-plane destinations (manager or monitor) that a node can send to.
     */
    public enum ControlDestination {
        MANAGER {
            @Override
            public NodeId getNodeId() {
                return BasicControlMessageFactory.MANAGER_RAW_NODEID;
            }

            @Override
            public String getTopic() {
                return "monterey.manager";
            }
        },
        MONITOR {
            @Override
            public NodeId getNodeId() {
                return BasicControlMessageFactory.MONITOR_RAW_NODEID;
            }

            @Override
            public String getTopic() {
                return "monterey.monitor";
            }
        };
        /**
         * Each constant supplies a node id, which sendControlMessage uses for routing, and a topic
         * name, which this class does not read itself.
         */
        public abstract NodeId getNodeId();
        public abstract String getTopic();
    }

    /**
     * The runtime type of comms decides the subclass: a PubSubCommunications yields
     * NodePubSubCommunications, and anything else yields this class.
     */
    public static NodeCommunications newInstance(Communications comms, Node node) {
        if (comms instanceof PubSubCommunications) {
            return new NodePubSubCommunications((PubSubCommunications)comms, node);
        } else {
            return new NodeCommunications(comms, node);
        }
    }

    /**
     * Kept alongside the superclass copy so this class can reach comms-only operations such as
     * nextMessage, dispose and the counters.
     */
    protected final Communications comms;
    
    public NodeCommunications(Communications comms, Node node) {
        super(comms, node);
        this.comms = comms;
    }

    public void sendControlMessage(Message message, ControlDestination destinationNode) {
        // Routes through the inherited sendMessage using the destination's fixed raw node id, so
        // the target depends only on the enum constant.
        sendMessage(message, destinationNode.getNodeId());
    }
    
    public void sendMessageExpectingResponse(Message msg, NodeId destNode, Filter<Message> responseFilter, 
            CallbackWithResult<Message> callback) {
        // A node id can resolve to several addresses, and the same message, filter and callback
        // are sent once to each; if the array is empty, nothing is sent and the callback is never
        // registered.
        Address[] destination = resolve(destNode);
        for (Address a : destination) {
            comms.sendMessageExpectingResponse(msg, a, responseFilter, callback);
        }
    }
    
    public Message nextMessage() {
        return comms.nextMessage();
    }

    /**
     * Disposes the underlying communications.
     */
    public void dispose() {
        comms.dispose();
    }

    @Override
    public void contributeWorkrateItems(WorkrateReport report) {
        // A comms that is not a WorkrateContributor leaves the report untouched.
        if (comms instanceof WorkrateContributor) {
            ((WorkrateContributor) comms).contributeWorkrateItems(report);
        }
    }

    @Override
    public Collection<WorkrateItem> peekWorkrateItems() {
        // Gives an empty set rather than null when the comms has no workrate items to offer.
        return (comms instanceof WorkrateContributor) ? 
                ((WorkrateContributor)comms).peekWorkrateItems() :
                    Collections.<WorkrateItem>emptySet();
    }
    
    public Communications.MessageCounts peekMessageCounts() {
        return comms.peekMessageCounts();
    }
    
    public int getIncomingQueueLength() {
        return comms.getIncomingQueueLength();
    }

}
