/*
 * Receives backup-event control messages on a node and keeps the latest checkpointed state of each
 * segment in memory for later lookup. preAttach must run before processMessage, since processing
 * uses the node to deserialize payloads and to report errors. acceptsMessage filters by
 * control-message type. processMessage decodes the payload into a resilience record, stores
 * state-checkpoint records keyed by segment name, and reports any other record or message type to
 * the node as an error.
 */
package com.soltator.monterey.network.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.resilience.ResilienceEventRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckpointMessageProcessor implements MessageProcessor, NodeAttachable {

	private static final Logger LOG = Loggers.getLogger(CheckpointMessageProcessor.class);

	private static final List<String> ACCEPTED_MESSAGE_TYPES = Arrays.asList(new String[] {"resilience.backup.event"});

	/**
	 * Maps segment name to the last state received for it; a later checkpoint for the same segment
	 * replaces the earlier one. It is a plain HashMap with no locking.
	 */
	private final Map<String, Serializable> states = new HashMap<String, Serializable>();
	private Node node;
	
	public void preAttach(Node node) {
		this.node = node;
	}

	@Override
	public void postDetach(Node node) {
		// no-op
	}
	
	@Override
	public boolean acceptsMessage(Message msg) {
		return ACCEPTED_MESSAGE_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
	}

	@Override
	public void processMessage(Message msg) {
		try {
			String type = BasicControlMessageFactory.INSTANCE.getType(msg);
				
			if ("resilience.backup.event".equals(type)) {
				ResilienceEventRecord rawRecord = (ResilienceEventRecord)node.getProperties().instantiate(msg.getPayload());
				if (rawRecord instanceof ResilienceEventRecords.StateCheckpointRecord) {
					ResilienceEventRecords.StateCheckpointRecord record = (ResilienceEventRecords.StateCheckpointRecord) rawRecord;
					states.put(record.getSegment(), record.getState());
					if (LOG.isLoggable(Level.FINE))
						LOG.fine("CheckpoinMessageProcessor (at "+node.getAddress()+") got: segment["+record.getSegment()+"] from "+record.getMaster());
				} else {
					node.error("Unknown replication event type: record="+rawRecord);
				}
				
			} else {
				node.error("Unknown message type "+type+" ("+msg+") at "+node.getAddress());
			}
		} catch (Exception e) {
			// Any failure, including a payload that is not a ResilienceEventRecord, is reported to
			// the node instead of being thrown to the caller.
			node.error(e);
		}
	}
	
	/**
	 * Returns null for a segment that has no checkpoint yet.
	 */
	public Serializable getState(String segmentName) {
		return states.get(segmentName);
	}
}
