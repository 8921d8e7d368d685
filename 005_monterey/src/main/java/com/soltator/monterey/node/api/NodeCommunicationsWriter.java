/*
 * Turns node ids into transport addresses and writes a message to each one through the supplied
 * MessageWriter. Virtual ids are resolved through the node's properties, so a node with properties
 * must be present before virtual ids can be used. Any other id must be a BasicNodeId.
 */
package com.soltator.monterey.node.api;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.MessageWriter;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.util.Loggers;

import java.util.logging.Logger;

/**
 * Entry point for outbound communications at a node.
 */
public class NodeCommunicationsWriter implements NodeMessageWriter {
	private static final Logger LOG = Loggers.getLoggerForClass();
	
	protected final Node node;
	protected final MessageWriter writer;

	public NodeCommunicationsWriter(MessageWriter writer, Node node) {
		this.writer = writer;
		this.node = node;
	}

	@Override
	public void sendMessage(Message message, NodeId destinationNode) {
		Address[] destination = resolve(destinationNode);

		// An empty resolution is only logged; the loop then sends nothing and the call returns
		// normally.
		if (destination.length <= 0) {
			LOG.warning("No valid addresses from "+destinationNode+", skipping sending message "+message+" from "+node.getAddress());
		}
		
		for (Address address: destination) {
			writer.sendMessage(message, address);
		}
	}

	protected Address[] resolve(NodeId destination) {
		// A virtual id can map to several addresses read from the properties. For example, one
		// that resolves to two addresses makes sendMessage write twice.
		if (destination instanceof VirtualNodeId) {
			PropertiesContext properties = getProperties();
			if (properties == null) {
				throw new IllegalStateException("Properties not available in "+this+"; cannot resolve "+destination);
			}
			return ((VirtualNodeId)destination).resolveFrom(properties);
		} else {
			// Non-virtual ids are cast to BasicNodeId, so any other NodeId implementation fails
			// here with ClassCastException.
			return new Address[] { ((BasicNodeId)destination).toAddress() };
		}
	}
	
	protected PropertiesContext getProperties() {
		// With no node there are no properties, which makes resolve throw for virtual ids.
		if (node == null) return null;
		return node.getProperties();
	}
}
