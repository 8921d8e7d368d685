/*
 * Gives a node lossless resilience for its lightweight LPP, acting as master for its own LPP and
 * as replica for other nodes' LPPs. On the master side, dataplane and application calls are handed
 * to the node's resilience thread at high priority, and the calling thread blocks on a callback
 * until the LppLosslessResilienceMaster reports the step done. On the replica side,
 * ReplicantProcessor applies incoming replication records to one LppLosslessResilienceBackup per
 * LPP id in lppBackups. Promotion turns one backup into the master, clears every backup and
 * replays that LPP's partly processed inbound messages. Shared state is lppMaster, which stays
 * null until initAsMaster or a promotion, lppBackups, and router/routeId, which onRouterChanged
 * sets before any mediation send can reach a router.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.lpp.DelegatingLppNodeProcessor;
import com.soltator.monterey.network.resilience.AbstractReplicator;
import com.soltator.monterey.network.resilience.AbstractResilienceMasterProcessor;
import com.soltator.monterey.network.resilience.AbstractResilienceReplicantLppProcessor;
import com.soltator.monterey.network.resilience.MissedMessagesRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.network.resilience.checkpoint.BasicLppStateBackup;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeMessageWriter;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.StringUtils;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Callbacks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resilience processor for lossless LPPs.
 * 
 * Acts as the master for this node's own LPP (replicating its events to the replicants),
 * and also holds backups of other LPPs, one of which can be promoted to master.
 */
public class LosslessResilienceLppProcessor implements ResilienceProcessor.LppResilienceProcessor {
	
	/**
	 * Snapshot returned by getDescription: backups holds the replicator's current replicants,
	 * unackedOutbounds holds the master's unacked outbound descriptors (empty when not master),
	 * and replicatedLpps holds the LPP ids this node backs up.
	 */
	public static class LosslessResilienceLppDescription implements ResilienceProcessor.ResilienceDescription {
		private static final long serialVersionUID = -71575517029157815L;
		
		public final Collection<NodeId> backups;
		public final Collection<MessageDescriptor> unackedOutbounds;
		public final Collection<SourceId> replicatedLpps;
		
		LosslessResilienceLppDescription(Collection<NodeId> backups, Collection<MessageDescriptor> unackedOutbounds, final Collection<SourceId> replicatedLpps) {
			this.backups = CollectionsUtils.unmodifiableCopy(backups);
			this.unackedOutbounds = CollectionsUtils.unmodifiableCopy(unackedOutbounds);
			this.replicatedLpps = CollectionsUtils.unmodifiableCopy(replicatedLpps);
		}
	}
	
	/**
	 * Replicator whose full-backup record is built from the current lppMaster, so lppMaster must
	 * be set whenever a full backup is requested.
	 */
	private class Replicator extends AbstractReplicator {
		protected Replicator(BasicNode node, ResilienceReplicationMode replicationMode) {
			super(node, replicationMode);
		}
		
		@Override
		protected List<? extends ResilienceEventRecord.ResilienceInitRecord> newEntireBackup() {
			// One init record, because this processor masters at most one LPP at a time.
			return Collections.singletonList(lppMaster.newEntireBackup());
		}
	}
	
	/**
	 * Handles master-role control traffic for this node and forwards most of it to lppMaster.
	 */
	private class MasterProcessor extends AbstractResilienceMasterProcessor {
		MasterProcessor() {
			super(node);
		}
		
		@Override
		protected void doUpdateReplicaSet(Dmn1MessageFactory.BackupAddressesRecord backupsRecord, String correlationId, boolean forceResend) {
			assert node.isReplicationThread();
			if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp master received update-replica-set: master="+node.getAddress()+"; "+backupsRecord+"; forceResend="+forceResend);

			// With a NOOP callback, the manager response below goes out as soon as
			// changeReplicaSet returns, not once the new replicas hold the backup.
			Callback onAllReplicated = Callback.NOOP;
			replicator.changeReplicaSet(backupsRecord, forceResend, onAllReplicated);
			// Always reports success to the manager, tagged with the caller's correlationId so the
			// manager can match the reply to its request.
			node.getCommunications().sendControlMessage(
					Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), true), 
					NodeCommunications.ControlDestination.MANAGER);
		}

		@Override
		protected void doOnAck(MessageDescriptor messageDescriptor) {
			if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp master received request-ack: master="+node.getAddress()+"; "+messageDescriptor);
			// An ack that arrives before this node is master is dropped and logged, not queued for
			// a later promotion.
			if (lppMaster == null) {
				LOG.info("Resilience-lpp received request-ack when not master (promoting soon?): node="+node.getAddress()+"; "+messageDescriptor);
				return;
			}
			
			lppMaster.onAck(messageDescriptor);
		}

		@Override
		protected void doOnNodeDown(NodeId failedNode, Dmn1NodeType nodeType) {
			// Only manager-role node types (MR, M) or the JMS broker affect the LPP's unacked
			// traffic; other failures are only logged. A node that is not master has nothing to pass on.
			if (nodeType == Dmn1NodeType.MR || nodeType == Dmn1NodeType.M || nodeType == Dmn1NodeType.JMS_BROKER) {
				LOG.info("Resilience-lpp master notified of significant node-down: master="+node.getAddress()+"; failedNode="+failedNode+"; type="+nodeType);
				if (lppMaster != null) lppMaster.onNodeDown(failedNode, nodeType);
			} else {
				if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp master notified of irrelevant node-down: master="+node.getAddress()+"; failedNode="+failedNode+"; type="+nodeType);
			}
		}

		@Override
		protected void doOnMissedMessages(MissedMessagesRecord missedMsgs) {
			if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp master received missing-messages: master="+node.getAddress()+"; "+missedMsgs);
			// Unlike doOnAck, lppMaster is used here without a null check, so this node must
			// already be master.
			lppMaster.onMissingMessages(missedMsgs.source, missedMsgs.sinceSequenceNumber, missedMsgs.lastSequenceNumber, missedMsgs.missedMessages);
		}

		@Override
		protected void doOnMissedMessagesWrongNode(MissedMessagesRecord missedMsgs) {
			if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp master received missing-messages-wrong-node: master="+node.getAddress()+"; "+missedMsgs);
			// Also needs lppMaster to be set; only the source id of the record is passed on.
			lppMaster.onMissingMessagesWrongNode(missedMsgs.source);
		}

		@Override
		protected void doOnAskForMissedMessages(SourceId toLpp, SourceId requester, SequenceNumber since) {
			if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp master received ask-for-missed-messages: master="+node.getAddress()+"; requester="+requester+"; from="+toLpp+"; sinceSeqNum="+since);

			// Only the master of the named LPP answers; any other node, including a non-master,
			// tells the mediator via the current router and routeId that the request reached the
			// wrong node.
			if (lppMaster != null && lppMaster.sourceId.equals(toLpp)) {
				lppMaster.onAskForMissedMessages(requester, since);
			} else {
				LOG.warning("Resilience-lpp received ask-for-missing-messages for unmastered lpp: node="+node.getAddress()+"; lppId="+toLpp+"; thisLpp="+(lppMaster != null ? lppMaster.sourceId : "not-master"));
				nodeMessageWriter.sendMessage(
						Dmn1MessageFactory.INSTANCE.newMissedMessagesWrongNodeToMediator(toLpp, requester, routeId),
						router);
			}
		}

		@Override
		protected boolean doIsSegmentMaster(String segmentId) {
			// Segment mastership has no meaning for an LPP processor, so any call fails.
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Applies replicated lossless LPP events to the matching backup in lppBackups and handles
	 * creating, discarding and promoting those backups.
	 */
	private class ReplicantProcessor extends AbstractResilienceReplicantLppProcessor {
		ReplicantProcessor() {
			super(node);
		}
		
		@Override
		protected void doHandleReplicationEvent(ResilienceEventRecord rawRecord) {
			// The four lossless record types each go to one store or discard helper; any other
			// record type is left to the superclass.
			if (rawRecord instanceof LosslessLppEventRecords.InboundPreProcessedRecord) {
				final LosslessLppEventRecords.InboundPreProcessedRecord record = (LosslessLppEventRecords.InboundPreProcessedRecord) rawRecord;
				storePreInbound(record.lppId, record.master, record.descriptor, record.msg);
			} else if (rawRecord instanceof LosslessLppEventRecords.InboundProcessedRecord) {
				final LosslessLppEventRecords.InboundProcessedRecord record = (LosslessLppEventRecords.InboundProcessedRecord) rawRecord;
				storePostInbound(record.lppId, record.master, record.descriptor, record.msg);
			} else if (rawRecord instanceof LosslessLppEventRecords.OutboundSentRecord) {
				final LosslessLppEventRecords.OutboundSentRecord record = (LosslessLppEventRecords.OutboundSentRecord) rawRecord;
				storeOutboundMessage(record.lppId, record.master, record.descriptor, record.msg);
			} else if (rawRecord instanceof LosslessLppEventRecords.AckRecord) {
				final LosslessLppEventRecords.AckRecord record = (LosslessLppEventRecords.AckRecord) rawRecord;
				discardOutboundMessage(record.lppId, record.master, record.descriptor);
			} else {
				super.doHandleReplicationEvent(rawRecord);
			}
		}
	
		@Override
		protected void doPromoteBackup(SourceId lppId, NodeId expectedMaster) {
			// Promotion requires that this node is not yet a master and holds a backup for lppId;
			// either failure throws IllegalStateException before any state changes.
			if (lppMaster != null) throw new IllegalStateException("Failed to promote lpp as already a master: this.master="+node.getAddress()+"; this.sourceId="+lppMaster.sourceId+"; backup.lppId="+lppId+"; backup.oldMaster="+expectedMaster);
			if (!lppBackups.containsKey(lppId)) throw new IllegalStateException("Failed to promote lpp as no backup available: sourceId="+lppId+"; oldMaster="+expectedMaster+"; replica="+node.getAddress());
			
			final LppLosslessResilienceBackup backup = lppBackups.get(lppId);
			
			// Captured from the backup's inbound trackers before the master is built, to be
			// replayed by onRecovery below.
			final List<Message> partlyProcessedMsgs = backup.getPartlyProcessedInboundMsgs();
			
			Callback onAllReplicated = Callback.NOOP;
			lppMaster = new LppLosslessResilienceMaster(LosslessResilienceLppProcessor.this, node, lppNodeProcessor, backup, onAllReplicated, newStateBackup());
			// After promotion this node keeps no backups of any LPP, including ones for other
			// LPPs; it now acts only as master.
			lppBackups.clear();
			
			if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator replica promoting backup: sourceId="+backup.sourceId+"; replica="+node.getAddress()+"; oldMaster="+backup.expectedMaster+"; seqNum="+backup.sequenceNumberTracker+"; partlyProcssedMsgs="+partlyProcessedMsgs);
			// The application is promoted with a copy of the latest state made through the node's
			// classloading context, and only afterwards are the partly processed messages passed
			// to onRecovery.
			lppNodeProcessor.promote(copy(lppMaster.getLatestState()), backup.expectedMaster, lppMaster.sourceId);
			lppMaster.onRecovery(partlyProcessedMsgs);
		}

		@Override
		protected void doCreateBackup(ResilienceEventRecords.LppBackupInitialisationRecord rawRecord) {
			if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica received init-backup: replica="+node.getAddress()+"; "+rawRecord);

			// Only the lossless init record carries the trackers and stores a backup needs; any
			// other type, or null, is rejected and the error names the class or says null.
			if (!(rawRecord instanceof LosslessLppBackupInitialisationRecord)) {
				throw new IllegalArgumentException("Unexected type for initialise segment backup: replica="+node.getAddress()+"; type="+(rawRecord != null ? rawRecord.getClass().getCanonicalName() : "null")+"; "+rawRecord);
			}
			final LosslessLppBackupInitialisationRecord record = (LosslessLppBackupInitialisationRecord) rawRecord;
			// A second init for the same LPP is logged and then replaces the existing backup.
			if (lppBackups.containsKey(record.lppId)) {
				LOG.warning("Resilience-lpp replica already has backup of lpp: replica="+node.getAddress()+"; "+record);
			}
			
			lppBackups.put(record.lppId, new LppLosslessResilienceBackup(record));
		}
		
		@Override
		protected void doDiscardBackup(SourceId lppId, NodeId expectedMaster) {
			// Unknown ids are only logged at info; a backup is removed only when the requesting
			// master matches its expectedMaster, otherwise node.error is raised and the backup is
			// kept.
			if (!lppBackups.containsKey(lppId)) {
				LOG.info("Resilience-lpp replica received discard for unknown segment: replica="+node.getAddress()+"; lppId="+lppId+"; expectedMaster="+expectedMaster);
			} else if (expectedMaster.equals(lppBackups.get(lppId).expectedMaster)) {
				if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp replica received discard lpp-backup: lppId="+lppId+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster);
				lppBackups.remove(lppId);
			} else {
				node.error("LPP backup has unexpected master: lppId="+lppId+"; master="+lppBackups.get(lppId).expectedMaster+"; expected="+expectedMaster);
			}
		}

		
		/**
		 * Each store or discard helper forwards to the backup for lppId and logs a warning and
		 * drops the event when no such backup exists.
		 */
		private void storePreInbound(SourceId lppId, NodeId master, MessageDescriptor descriptor, Message msg) {
			if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica received pre-inbound: replica="+node.getAddress()+"; "+descriptor);
			if (lppBackups.containsKey(lppId)) {
				lppBackups.get(lppId).storePreInbound(master, descriptor, msg);
			} else {
				LOG.warning("Resilience-lpp replica received pre-request for unknown master: replica="+node.getAddress()+"; "+descriptor);
			}
		}
		
		private void storePostInbound(SourceId lppId, NodeId master, MessageDescriptor descriptor, Message msg) {
			if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica received post-inbound: replica="+node.getAddress()+"; "+descriptor);
			if (lppBackups.containsKey(lppId)) {
				lppBackups.get(lppId).storePostInbound(master, descriptor, msg);
			} else {
				LOG.warning("Resilience-lpp replica received post-request for unknown master: replica="+node.getAddress()+"; "+descriptor);
			}
		}
		
		private void storeOutboundMessage(SourceId lppId, NodeId master, MessageDescriptor descriptor, Message msg) {
			if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica received outbound: replica="+node.getAddress()+"; "+descriptor);
			if (lppBackups.containsKey(lppId)) {
				lppBackups.get(lppId).storeOutbound(master, descriptor, msg);
			} else {
				LOG.warning("Resilience-lpp replica received outbound for unknown master: replica="+node.getAddress()+"; "+descriptor);
			}
		}
		
		private void discardOutboundMessage(SourceId lppId, NodeId master, MessageDescriptor descriptor) {
			if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica received discard-outbound: replica="+node.getAddress()+"; "+descriptor);
			if (lppBackups.containsKey(lppId)) {
				lppBackups.get(lppId).discardOutbound(master, descriptor);
			} else {
				LOG.warning("Resilience-lpp replica received discard-outbound for unknown master: replica="+node.getAddress()+"; "+descriptor);
			}
		}
		
		@Override
		protected void doStoreDelta(NodeId from, SourceId lppId, StateBackup.StateDelta delta) {
			if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica received state-delta: replica="+node.getAddress()+"; master="+from);
			if (lppBackups.containsKey(lppId)) {
				lppBackups.get(lppId).storeStateDelta(from, delta);
			} else {
				LOG.warning("Resilience-lpp replica received state-delta: replica="+node.getAddress()+"; master="+from);
			}
		}

		@Override
		protected void doStoreCheckpoint(NodeId from, SourceId lppId, Serializable state) {
			if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica received state-checkpoint: replica="+node.getAddress()+"; master="+from);
			if (lppBackups.containsKey(lppId)) {
				lppBackups.get(lppId).storeStateCheckpoint(from, state);
			} else {
				LOG.warning("Resilience-lpp replica received state-checkpoint: replica="+node.getAddress()+"; master="+from);
			}
		}

		@Override
		protected Collection<SourceId> findLppBackupsFromMaster(final NodeId master) {
			Collection<SourceId> result = new ArrayList<SourceId>();
			for (LppLosslessResilienceBackup backup : lppBackups.values()) {
				if (master.equals(backup.expectedMaster)) result.add(backup.sourceId);
			}
			
			assert result.size() <= 1 : "master="+master+"; lppIds="+result+"; lppBackups="+lppBackups;
			return result;
		}
	}

	/**
	 * Replica-side copy of one LPP's resilience state, taken from its init record and then updated
	 * by the master's replicated events, ready to be turned into a master on promotion.
	 */
	class LppLosslessResilienceBackup {
		final SourceId sourceId;
		final InboundMessageTracker receivedPrivates;
		final InboundMessageTracker receivedBroadcasts;
		final MessageStore unackedOutbounds;
		final SequenceNumberGenerator.MostRecentSequenceNumberTracker sequenceNumberTracker;
		final MissedMessagesTracker missedPrivatesTracker;
		final LppStateBackup stateBackup;
		
		/**
		 * Events whose sender differs from this node are dropped by the store methods.
		 */
		private volatile NodeId expectedMaster;
		
		LppLosslessResilienceBackup(final LosslessLppBackupInitialisationRecord record) {
			this.sourceId = record.lppId;
			this.expectedMaster = record.master;
			
			this.receivedPrivates = record.receivedPrivates;
			this.receivedBroadcasts = record.receivedBroadcasts;
			this.missedPrivatesTracker = record.missedMessagesTracker;
			this.unackedOutbounds = record.unackedOutbounds;
			// Seeded with the master's most recently used sequence number at init; storeOutbound
			// advances it with each replicated outbound message.
			this.sequenceNumberTracker = new SequenceNumberGenerator.MostRecentSequenceNumberTracker(record.mostRecentUsedSequenceNumber);
			// Uses the application's backup type when it provides one; starts from the init state,
			// and later deltas and checkpoints apply on top of it.
			this.stateBackup = newStateBackup();
			stateBackup.initialize(record.state);
			
			// Tags the trackers' logging with this replica's address so their log lines can be
			// told apart from the master's.
			receivedPrivates.setIdForLogging("replica "+node.getAddress());
			receivedBroadcasts.setIdForLogging("replica "+node.getAddress());
			missedPrivatesTracker.setIdForLogging("replica "+node.getAddress());
		}
		
		void storePreInbound(NodeId from, MessageDescriptor descriptor, Message msg) {
			// Pre-inbound events from any node but the expected master are logged and ignored.
			if (!from.equals(expectedMaster)) {
				LOG.warning("Resilience-lpp replica discarding pre-inbound from unexpected master: lppId="+sourceId+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; from="+from+"; "+descriptor);
				return;
			}

			// Private and broadcast messages are tracked apart; any other mediation type is a hard
			// failure.
			if (descriptor.type == MessageDescriptor.MediationMessageType.PRIVATE) {
				receivedPrivates.preProcess(descriptor, msg);
			} else if (descriptor.type == MessageDescriptor.MediationMessageType.BROADCAST) {
				receivedBroadcasts.preProcess(descriptor, msg);
			} else {
				throw new IllegalStateException("Unexpected message type: replica="+node.getAddress()+"; master="+from+"; lppId="+sourceId+"; "+descriptor);
			}
		}
		
		void storePostInbound(NodeId from, MessageDescriptor descriptor, Message msg) {
			if (!from.equals(expectedMaster)) {
				LOG.warning("Resilience-lpp replica discarding post-inbound from unexpected master: lppId="+sourceId+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; from="+from+"; "+descriptor);
				return;
			}

			if (descriptor.type == MessageDescriptor.MediationMessageType.PRIVATE) {
				// Marking post-processing needs only the descriptor; msg is not passed to the
				// tracker.
				receivedPrivates.postProcess(descriptor);
			} else if (descriptor.type == MessageDescriptor.MediationMessageType.BROADCAST) {
				receivedBroadcasts.postProcess(descriptor);
			} else {
				throw new IllegalStateException("Unexpected message type: replica="+node.getAddress()+"; master="+from+"; lppId="+sourceId+"; "+descriptor);
			}
		}
		
		void storeOutbound(NodeId from, MessageDescriptor descriptor, Message msg) {
			if (!from.equals(expectedMaster)) {
				LOG.warning("Resilience-lpp replica discarding pre-inbound from unexpected master: lppId="+sourceId+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; from="+from+"; "+descriptor);
				return;
			}

			// The sequence tracker is updated before the message is added to the unacked store.
			sequenceNumberTracker.onOutboundMessage(descriptor);
			unackedOutbounds.addMessage(descriptor, msg);
		}
		
		void discardOutbound(NodeId from, MessageDescriptor descriptor) {
			// Acks are applied to the unacked store without checking the sender against
			// expectedMaster.
			unackedOutbounds.onAck(descriptor);
		}
		
		void storeStateDelta(NodeId from, StateBackup.StateDelta delta) {
			if (!from.equals(expectedMaster)) {
				LOG.warning("Resilience-lpp replica discarding state-delta from unexpected master: lppId="+sourceId+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; from="+from);
				return;
			}
			stateBackup.onDelta(delta);
		}
		
		void storeStateCheckpoint(NodeId from, Serializable state) {
			if (!from.equals(expectedMaster)) {
				LOG.warning("Resilience-lpp replica discarding state-checkpoint from unexpected master: lppId="+sourceId+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; from="+from);
				return;
			}
			stateBackup.onCheckpoint(state);
		}
		
		List<Message> getPartlyProcessedInboundMsgs() {
			// Union of the private and broadcast messages the trackers report as partly processed,
			// used as the replay list on promotion.
			return CollectionsUtils.union(
					receivedPrivates.getPartlyProcessed(), 
					receivedBroadcasts.getPartlyProcessed());
		}
	}
	
	private static final Logger LOG = DmnLoggers.RESILIENCE;
	
	private final BasicNode node;
	private final DelegatingLppNodeProcessor lppNodeProcessor;
	private final LppClientGatewayFactory appFactory;
	private final NodeMessageWriter nodeMessageWriter;
	private final Replicator replicator;
	private final MasterProcessor masterProcessor;
	private final ReplicantProcessor replicantProcessor;

	/**
	 * Null until initAsMaster or doPromoteBackup sets it; most master-side paths use it as the
	 * mark of this node being master.
	 */
	private LppLosslessResilienceMaster lppMaster;

	/**
	 * Backups of other nodes' LPPs keyed by LPP id; cleared in full on promotion.
	 */
	private final Map<SourceId, LppLosslessResilienceBackup> lppBackups = new HashMap<SourceId, LppLosslessResilienceBackup>();
	
	private final ResilienceProcessor.LppResilienceProcessor.LppContextHandler contextHandler;
	
	/**
	 * Written by onRouterChanged and read when sending mediation requests and wrong-node notices;
	 * null until the first router change.
	 */
	private volatile NodeId router;
	
	private volatile String routeId;
	
	/**
	 * Builds the replicator and both role processors from the init record, then registers the
	 * processors with the node; a null record throws NullPointerException.
	 */
	public LosslessResilienceLppProcessor(ResilienceProcessor.LppResilienceProcessorInitializationRecord record) {
		if (record == null) throw new NullPointerException("Record must not be null");
		
		this.node = (BasicNode) record.getNode();
		this.lppNodeProcessor = record.getLppNodeProcessor();
		this.appFactory = record.getAppFactory();
		
		this.nodeMessageWriter = node.getCommunications();
		this.replicator = new Replicator(node, record.getReplicationMode());
		this.masterProcessor = new MasterProcessor();
		this.replicantProcessor = new ReplicantProcessor();
		// Application-facing handler: each replicating call runs its work on the resilience thread
		// at high priority and blocks the caller on a callback until the master succeeds, fails,
		// or the future is cancelled.
		this.contextHandler = new ResilienceProcessor.LppResilienceProcessor.LppContextHandler() {
			@Override
			public void sendMediationRequest(final Message msg, final String segment) {
				// Only a master LPP may send mediation requests; the check runs on the calling
				// thread before any handoff.
				if (lppMaster == null) throw new IllegalStateException("Attempt to send mediation request by non-master LPP: node="+node.getAddress()+"; segment="+segment);

				// Eight-character random id that only ties the log lines of one send together.
				final String randomString = StringUtils.makeRandomId(8);
				final Callbacks.Blocking callback = new Callbacks.Blocking("send: segment="+segment+"; lpp="+node.getAddress()+"; random="+randomString);
				
				Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
					@Override
					public void run() {
						try {
							LOG.fine("executing pre-send-mediation: segment="+segment+"; lpp="+node.getAddress()+"; random="+randomString);
							lppMaster.preSendMediationRequest(msg, segment, callback);
							LOG.fine("finished executing pre-send-mediation: segment="+segment+"; lpp="+node.getAddress()+"; random="+randomString);
						} catch (Exception e) {
							LOG.log(Level.WARNING, "exception executing pre-send-mediation: segment="+segment+"; lpp="+node.getAddress()+"; random="+randomString);
							callback.onFailure(e);
							throw ExceptionUtils.throwRuntime(e);
						}
					}
				});
				
				// The caller waits here until the master has stored and replicated the request, so
				// the network send below happens only after that.
				callback.waitForeverForSuccessOrFutureCancelled(future);
				
				try {
					// A send failure is only logged; the request was already stored and
					// replicated, and the log message says it is re-sent on recovery.
					nodeMessageWriter.sendMessage(msg, router);
				} catch (CommsException e) {
					LOG.log(Level.WARNING, "Error sending mediation-request; message is stored and replicated, and will be re-sent on recovery", e);
				}
			}
			
			@Override
			public void checkpoint(final Serializable state) {
				// The copy is taken on the calling thread before the handoff, so later changes the
				// application makes to its state object do not reach the replicated value.
				final Serializable stateCopy = copy(state);
				
				final Callbacks.Blocking callback = new Callbacks.Blocking("checkpoint: lpp="+node.getAddress());
				Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
					@Override public void run() {
						try {
							lppMaster.stateCheckpoint(stateCopy, callback);
						} catch (Exception e) {
							callback.onFailure(e);
							throw ExceptionUtils.throwRuntime(e);
						}
					}
				});
				callback.waitForeverForSuccessOrFutureCancelled(future);
			}
			
			@Override
			public void replicateDelta(final StateBackup.StateDelta delta) {
				// Copied before the handoff for the same reason as the checkpoint state.
				final StateBackup.StateDelta deltaCopy = copy(delta);
				
				final Callbacks.Blocking callback = new Callbacks.Blocking("delta: lpp="+node.getAddress());
				Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
					@Override public void run() {
						try {
							lppMaster.stateDelta(deltaCopy, callback);
						} catch (Exception e) {
							callback.onFailure(e);
							throw ExceptionUtils.throwRuntime(e);
						}
					}
				});
				callback.waitForeverForSuccessOrFutureCancelled(future);
			}
			
			@Override
			public boolean isCurrentPotentialDuplicate() {
				// Answered directly on the caller's thread without a handoff, and it requires
				// lppMaster to be set.
				return lppMaster.isCurrentPotentialDuplicate();
			}
		};
		
		// Registering with the node is what lets master-role and replica-role control messages
		// reach the two processors.
		node.addProcessor(masterProcessor);
		node.addProcessor(replicantProcessor);
	}
	
	@Override
	public void release() {
		// no-op
	}
	
	@Override
	public void initAsMaster(SourceId lppId) {
		// A new master starts with no state and a NOOP callback, so it does not wait for replicas
		// to receive its initial backup.
		Serializable initialState = null;
		Callback onAllReplicated = Callback.NOOP;
		
		lppMaster = new LppLosslessResilienceMaster(this, node, lppNodeProcessor, initialState, lppId, onAllReplicated, newStateBackup());
	}
	
	@Override
	public ResilienceProcessor.ResilienceDescription getDescription() {
		// A non-master reports no unacked outbounds; backups and replicated LPP ids are reported
		// either way.
		Collection<MessageDescriptor> unacked = (lppMaster != null) ? lppMaster.unackedOutbounds.allMessageDescriptors() : Collections.<MessageDescriptor>emptyList();
		return new LosslessResilienceLppDescription(replicator.getReplicants(), unacked, lppBackups.keySet());
	}

	@Override
	public boolean preProcessMessage(final Message msg) {
		// Runs on the dataplane thread and accepts only mediation responses and broadcasts;
		// anything else is an IllegalStateException.
		assert node.isDataplaneThread();
		
		if (!isMediationResponse(msg) && !isMediationBroadcast(msg)) {
			throw new IllegalStateException("Unexpected message: lpp="+node.getAddress()+"; type="+Dmn1MessageFactory.INSTANCE.getType(msg)+"; msg="+msg);
		}
		
		// The descriptor is built with fromMediationResponse for both responses and broadcasts.
		final MessageDescriptor descriptor = MessageDescriptor.fromMediationResponse(msg);

		final Callbacks.BlockingWithResult<Boolean> callback = new Callbacks.BlockingWithResult<Boolean>("pre-process: lpp="+node.getAddress());
		// The master's pre-processing runs on the resilience thread; the boolean it passes to the
		// callback is returned to the dataplane caller.
		Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
			@Override
			public void run() {
				try {
					lppMaster.preProcessMessage(callback, msg, descriptor);
				} catch (Exception e) {
					callback.onFailure(e);
					throw ExceptionUtils.throwRuntime(e);
				}
			}
			@Override
			public String toString() {
				return "resilience-pre-process-msg="+msg;
			}
		});
		
		// Blocks until the master reports a result, fails, or the future is cancelled.
		return callback.waitForeverForSuccessOrFutureCancelled(future);
	}
	
	@Override
	public void postProcessMessage(final Message msg) {
		// Same checks and handoff as preProcessMessage, but the caller only waits for completion
		// and gets no result.
		assert node.isDataplaneThread();
		
		if (!isMediationResponse(msg) && !isMediationBroadcast(msg)) {
			throw new IllegalStateException("Unexpected message: lpp="+node.getAddress()+"; type="+Dmn1MessageFactory.INSTANCE.getType(msg)+"; msg="+msg);
		}
		
		final MessageDescriptor descriptor = MessageDescriptor.fromMediationResponse(msg);

		final Callbacks.Blocking callback = new Callbacks.Blocking("post-message: lpp="+node.getAddress());
		Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
			@Override
			public void run() {
				try {
					lppMaster.postProcessMessage(callback, msg, descriptor);
				} catch (Exception e) {
					callback.onFailure(e);
					throw ExceptionUtils.throwRuntime(e);
				}
			}
			@Override
			public String toString() {
				return "resilience-post-process-msg="+msg;
			}
		});
		
		callback.waitForeverForSuccessOrFutureCancelled(future);
	}
	
	@Override
	public void onProcessMessageError(final Message msg, Throwable t) {
	}

	@Override
	public void onRouterChanged(NodeId routerNodeId, String routeId) {
		// Router and route id are set together, and both are read later without locking.
		this.router = routerNodeId;
		this.routeId = routeId;
	}
	
	public NodeId getRouter() {
		return router;
	}
	
	public String getRouteId() {
		return routeId;
	}
	
	@Override
	public void onOldRouterFailed() {
		// Only a master has outbound traffic through the old router to act on.
		if (lppMaster != null) lppMaster.onOldRouterFailed();
	}

	@Override
	public ResilienceProcessor.LppResilienceProcessor.LppContextHandler getLppContextHandler() {
		return contextHandler;
	}

	/**
	 * These delegate to the replicator; the master is built with this processor as its owner,
	 * which gives it a route to them.
	 */
	public void initReplicants(ResilienceEventRecord.ResilienceInitRecord record, Callback onReplicated) {
		replicator.initReplicants(record, onReplicated);
	}

	public void replicate(ResilienceEventRecord record, Callback onReplicated) {
		replicator.replicate(record, onReplicated);
	}
	
	public void replicate(ResilienceEventRecords.EventBatchRecord<? extends ResilienceEventRecord> record, Callback onReplicated) {
		replicator.replicate(record, onReplicated);
	}

	/**
	 * Matches on the fixed message type names used by the mediation protocol.
	 */
	private static boolean isMediationResponse(Message msg) {
		return BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Response", msg);
	}
	
	private static boolean isMediationBroadcast(Message msg) {
		return BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Broadcast", msg);
	}
	
	private LppStateBackup newStateBackup() {
		// Uses the app's own state-backup if it provides one, else falls back to BasicLppStateBackup
		LppStateBackup result = appFactory.newClientGatewayBackup();
		return (result != null) ? result : new BasicLppStateBackup();
	}
	
	@SuppressWarnings("unchecked")
	private <T> T copy(T orig) {
		return (T) node.getProperties().getClassloadingContext().copy(orig);
	}
}
