/*
 * Wraps a Communications object for a node. Sending resolves node ids to addresses through the
 * inherited NodeCommunicationsWriter logic. Receiving, disposal, queue length, message counts and
 * workrate reporting go straight to the wrapped comms. The newInstance factory picks the pub-sub
 * subclass when comms supports publish/subscribe, so callers need it to get topic-based routing.
 * The same comms object is both the writer handed to the superclass and the field kept here.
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
 * Overall entry point for inbound and outbound communications at a node.
 * 
 * One can synchronously get the next message with {@link #nextMessage()}.
 */
public class NodeCommunications extends NodeCommunicationsWriter implements WorkrateContributor {
	
	/**
	 * The two fixed control endpoints; each gives the node id used for direct delivery and the
	 * topic used when delivery goes through a broker in the pub-sub subclass.
	 */
	public static enum ControlDestination {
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
		
		public abstract NodeId getNodeId();
		
		public abstract String getTopic();
	}
	
	/**
	 * Chooses by the runtime type of comms: a PubSubCommunications yields a
	 * NodePubSubCommunications, anything else a plain NodeCommunications.
	 */
	public static NodeCommunications newInstance(Communications comms, Node node) {
		if (comms instanceof PubSubCommunications) {
			return new NodePubSubCommunications((PubSubCommunications)comms, node);
		} else {
			return new NodeCommunications(comms, node);
		}
	}
	
	protected final Communications comms;

	public NodeCommunications(Communications comms, Node node) {
		// comms is passed up as the MessageWriter, so inherited sendMessage writes through this
		// same object.
		super(comms, node);
		this.comms = comms;
	}

	/**
	 * Here the destination's topic is ignored and the message is sent by node id like any other.
	 */
	public void sendControlMessage(Message message, ControlDestination destinationNode) {
		sendMessage(message, destinationNode.getNodeId());
	}
	
	/**
	 * @param destNode A virtual node id is resolved at this point; it goes to every address that represents it.
	 */
	public void sendMessageExpectingResponse(Message msg, NodeId destNode, Filter<Message> responseFilter, CallbackWithResult<Message> callback) {
		// Unlike sendMessage, an empty resolution is not logged; nothing is sent. Each resolved
		// address gets its own request with the same callback.
		Address[] destination = resolve(destNode);
		for (Address address: destination) {
			comms.sendMessageExpectingResponse(msg, address, responseFilter, callback);
		}
	}
	
	public Message nextMessage() {
		return comms.nextMessage();
	}

	public void dispose() {
		comms.dispose();
	}
	
	@Override
	public void contributeWorkrateItems(WorkrateReport report) {
		// The report is only filled when the wrapped comms also contributes workrate items;
		// otherwise it is left unchanged.
		if (comms instanceof WorkrateContributor) {
			((WorkrateContributor)comms).contributeWorkrateItems(report);
		}
	}

	@Override
	public Collection<WorkrateItem> peekWorkrateItems() {
		if (comms instanceof WorkrateContributor) {
			return ((WorkrateContributor)comms).peekWorkrateItems();
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Return a snapshot of the message counts of the underlying communications.
	 */
	public Communications.MessageCounts peekMessageCounts() {
		return comms.peekMessageCounts();
	}
	
	/**
	 * Obtain the length of the incoming message queue.
	 */
	public int getIncomingQueueLength() {
		return comms.getIncomingQueueLength();
	}

}
