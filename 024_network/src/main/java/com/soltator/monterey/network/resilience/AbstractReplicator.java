/*
 * Sends resilience event records from this node to its current replica nodes and reports the
 * outcome through a Callback. Every send builds a Message and hands it to a ReplicationTracker
 * made by the factory chosen from the replication mode. The sync tracker waits for per-replicant
 * acks matched by ReplicationAckFilter, while the async one sends and reports success at once.
 * Each started tracker stays in activeTrackers until its wrapper callback removes it, so
 * changeReplicaSet can retarget it. changeReplicaSet swaps the shared replicaSet, sends a full
 * batch from newEntireBackup, and tells the monitor the new set.
 */
package com.soltator.monterey.network.resilience;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.javalang.ReflectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractReplicator {

    private static final Logger LOG = Loggers.getLogger(AbstractReplicator.class);

    private final BasicNode node;
    /**
     * Added to, removed from and copied by different methods with no other lock, hence the
     * synchronized wrapper; iterate over a copy, as changeReplicaSet does.
     */
    private final Collection<ReplicationTracker> activeTrackers = Collections.synchronizedSet(new LinkedHashSet<ReplicationTracker>());
    /**
     * Volatile so getReplicants sees the latest set. It starts empty, so a sync replicate sent
     * before any set is given expects zero acks and completes at once.
     */
    private volatile Collection<NodeId> replicaSet = Collections.emptyList();
    
    /**
     * Fixed in the constructor; it decides whether trackers wait for acks or report success
     * straight after sending.
     */
    private final ReplicationTrackerFactory trackerFactory;
    
    protected AbstractReplicator(BasicNode node) {
        this(node, ResilienceReplicationMode.SYNC);
    }
    
    /**
     * Any mode other than SYNC or ASYNC throws IllegalStateException, and a null mode fails in the
     * switch with NullPointerException.
     */
    protected AbstractReplicator(BasicNode node, ResilienceReplicationMode mode) {
        this.node = node;
        
        switch(mode) {
        case SYNC: this.trackerFactory = new SyncReplicationTrackerFactory(); break;
        case ASYNC: this.trackerFactory = new AsyncReplicationTrackerFactory(); break;
        default: 
            throw new IllegalStateException("Unhandled replication mode: "+mode);
        }
    }
    
    /**
     * Supplies the init records that changeReplicaSet batches and sends to replicants each time
     * the set changes.
     */
    protected abstract List<? extends ResilienceEventRecord.ResilienceInitRecord> newEntireBackup();
    
    /**
     * Returns the field itself, which is whatever collection was last passed to changeReplicaSet,
     * not a copy.
     */
    public Collection<NodeId> getReplicants(){
        return replicaSet;
    }
    
    /**
     * Like the replicate methods, this must run on the node's replication thread; the assert
     * checks that only when assertions are enabled.
     */
    public void initReplicants(ResilienceEventRecord.ResilienceInitRecord record, Callback callback) {
        assert node.isReplicationThread();
        replicateToAll(Dmn1MessageFactory.INSTANCE.newReplicateEventMessage(record), record.toString(), callback);
    }
    
    public void replicate(ResilienceEventRecord record, Callback callback) {
        assert node.isReplicationThread();
        replicateToAll(Dmn1MessageFactory.INSTANCE.newReplicateEventMessage(record), record.toString(), callback);
    }
    
    public void replicate(ResilienceEventRecords.EventBatchRecord<? extends ResilienceEventRecord> batch, Callback callback) {
        assert node.isReplicationThread();
        replicateToAll(Dmn1MessageFactory.INSTANCE.newReplicateEventBatchMessage(batch), batch.toString(), callback);
    }

    public void changeReplicaSet(Dmn1MessageFactory.BackupAddressesRecord record, boolean forceResend, Callback callback){
        // The record derives the new set from the current one, which is read here before the other
        // overload replaces it.
        changeReplicaSet(record.getNewAddressSet(replicaSet), forceResend, callback);
    }

    /**
     * Replaces replicaSet before building any tracker, so the backup tracker and every later send
     * use the new set.
     */
    public void changeReplicaSet(Collection<NodeId> newReplicaSet, boolean forceResend, Callback callback){
        assert node.isReplicationThread();

        Collection<NodeId> oldReplicaSet = replicaSet;
        
        replicaSet = newReplicaSet;

        // With forceResend the backup goes to every node in the new set; otherwise the recipients
        // are whatever CollectionsUtils.findExtras returns for the new set against the old one.
        Collection<NodeId> toSendToNow = (forceResend) ? newReplicaSet : CollectionsUtils.findExtras(newReplicaSet, oldReplicaSet);

        // One batch holding every record from newEntireBackup, with this node's address as its
        // source.
        ResilienceEventRecords.EventBatchRecord<? extends ResilienceEventRecord.ResilienceInitRecord> batch = new ResilienceEventRecords.EventBatchRecord<>(
                node.getAddress(),
                newEntireBackup());
        Message msg = Dmn1MessageFactory.INSTANCE.newReplicateEventBatchMessage(batch);
        String description = batch.toString();

        // Point any in-progress trackers at the new set of replicants.
        Collection<ReplicationTracker> activeTrackersCopy = new LinkedHashSet<ReplicationTracker>(activeTrackers);
        // The copy is taken before the backup tracker is added, so only trackers older than this
        // change are retargeted and later credited. A sync tracker may finish right here: sent to
        // A, B and C with A acked, then reset to {A}, one ack meets the new minimum of one.
        for (final ReplicationTracker tracker : activeTrackersCopy) {
            tracker.resetReplicants(replicaSet);
        }

        // Lets the wrapper, built before the tracker exists, reach it; it is set before run
        // because the async tracker calls back inside run.
        AtomicReference<ReplicationTracker> ref = new AtomicReference<ReplicationTracker>();
        Callback wrapper = new Callback() {
            public void onSuccess() {
                for (ReplicationTracker tracker : activeTrackersCopy) {
                    // A replicant that acknowledged the full backup is counted as done for every
                    // earlier tracker, so those trackers stop waiting for their own ack from it.
                    // In ASYNC mode the sets are empty and these hooks do nothing.
                    tracker.autoDoneReplicants(ref.get().getCompletedReplicants());
                }
                activeTrackers.remove(ref.get());
                callback.onSuccess();
            }
            public void onFailure(Throwable error) {
                for (ReplicationTracker tracker : activeTrackersCopy) {
                    // The older trackers also take the backup's failures as theirs, so their count
                    // of settled replicants can still reach the expected total.
                    tracker.autoDoneReplicants(ref.get().getCompletedReplicants());
                    tracker.autoFailedReplicants(ref.get().getFailedReplicants());
                }
                activeTrackers.remove(ref.get());
                callback.onFailure(error);
            }
        };
        // The backup goes to toSendToNow, not the whole replicaSet; a sync tracker expects as many
        // acks as toSendToNow holds, so an empty set finishes at once.
        ReplicationTracker tracker = trackerFactory.newInstance(msg, description, toSendToNow, wrapper);
        ref.set(tracker);
        // This tracker's own wrapper removes it from activeTrackers once it completes, as the
        // trackers made in replicateToAll do.
        activeTrackers.add(tracker);
        tracker.run();

        // Reports the new set to the MONITOR destination as soon as the backup send has started,
        // without waiting for its acks.
        node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newBackupsChangedStatusMessage(node.getAddress(), replicaSet), NodeCommunications.ControlDestination.MONITOR);
    }

    /**
     * Sends to replicaSet as it stands now; the tracker keeps that collection until a later
     * changeReplicaSet resets it. This method does not assert the replication thread itself.
     */
    public void replicateToAll(Message msg, String description, Callback callback){
        AtomicReference<ReplicationTracker> ref = new AtomicReference<ReplicationTracker>();
        Callback wrapper = new Callback(){
            public void onSuccess() {
                activeTrackers.remove(ref.get());
                callback.onSuccess();
            }
            public void onFailure(Throwable cause) {
                activeTrackers.remove(ref.get());
                callback.onFailure(cause);
            }
            // Tracker logs print the callback at FINEST, so this shows the caller's callback
            // rather than the wrapper.
            @Override
            public String toString() {
                return callback.toString();
            }
        };
        
        ReplicationTracker tracker = trackerFactory.newInstance(msg, description, replicaSet, wrapper);
        ref.set(tracker);
        activeTrackers.add(tracker);
        tracker.run();
    }
    
    /**
     * Per-send state. The reset and auto methods let changeReplicaSet retarget or credit a send
     * already under way; the getters expose what has been settled so far.
     */
    private interface ReplicationTracker {
        void run();
        void resetReplicants(Collection<NodeId> replicants);
        void autoFailedReplicants(Collection<NodeId> replicants);
        void autoDoneReplicants(Collection<NodeId> replicants);
        Collection<NodeId> getFailedReplicants();
        Collection<NodeId> getCompletedReplicants();
    }

    private interface ReplicationTrackerFactory {
        ReplicationTracker newInstance(Message msg, String description, Collection<NodeId> replicants, Callback callback);
    }

    private class AsyncReplicationTrackerFactory implements ReplicationTrackerFactory {
        public ReplicationTracker newInstance(Message msg, String description, Collection<NodeId> replicants, Callback callback) {
            return new AsyncReplicationTracker(msg, description, replicants, callback);
        }
    }

    private class SyncReplicationTrackerFactory implements ReplicationTrackerFactory {
        public ReplicationTracker newInstance(Message msg, String description, Collection<NodeId> replicants, Callback callback) {
            return new SyncReplicationTracker(msg, description, replicants, callback);
        }
    }

    /**
     * Sends without waiting for acks: errors are only logged and success is reported right after
     * the loop, so there is no state for changeReplicaSet to adjust.
     */
    private class AsyncReplicationTracker implements ReplicationTracker {
        private final Message msg;
        private final String description;
        private final Collection<NodeId> replicants;
        private final Callback callback;
        
        AsyncReplicationTracker(Message msg, String description, Collection<NodeId> replicants, Callback callback) {
            this.msg = msg;
            this.description = description;
            this.replicants = replicants;
            this.callback = callback;
        }

        public void run() {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Replicator async sending "+description
                        +": "
                        +"master="+node.getAddress()
                        +(LOG.isLoggable(Level.FINEST)?"; replicants="+replicants:"")
                        );
            }

            // A CommsException for one replicant is logged and the loop carries on with the rest.
            for (NodeId replicant : replicants) {
                try {
                    node.getCommunications().sendMessage(msg, replicant);
                } catch (CommsException e) {
                    LOG.log(Level.WARNING, "Error sending "+description
                            +": "
                            +"master="+node.getAddress()
                            +"; replica="+replicant, e);
                }
            }
            
            // Auto-success
            callback.onSuccess();
        }

        public void resetReplicants(Collection<NodeId> replicants) {
            // no-op
        }

        public void autoDoneReplicants(Collection<NodeId> replicants) {
            // no-op
        }

        public void autoFailedReplicants(Collection<NodeId> replicants) {
            // no-op
        }

        public Collection<NodeId> getCompletedReplicants() {
            return Collections.emptySet();
        }

        public Collection<NodeId> getFailedReplicants() {
            return Collections.emptySet();
        }
    }
    
    /**
     * Counts acks and failures per replicant and calls back once their total reaches
     * minReplicants. notifiedCallback is both the lock around the two sets and target fields and
     * the once-only flag for the callback.
     */
    private class SyncReplicationTracker implements ReplicationTracker {
        private final Message msg;
        private final String description;
        /**
         * A random id written into the message header; an ack must carry the same id for
         * ReplicationAckFilter to accept it.
         */
        private final String correlationId;
        private final Callback callback;
        private final Collection<NodeId> completedReplicants = new LinkedHashSet<NodeId>();
        private final Collection<NodeId> failedReplicants = new LinkedHashSet<NodeId>();
        private final AtomicBoolean notifiedCallback = new AtomicBoolean();

        private Collection<NodeId> replicants;
        /**
         * Acks plus failures needed before the callback fires; it starts as the replicant count
         * and changes with resetReplicants.
         */
        private int minReplicants;

        SyncReplicationTracker(Message msg, String description, Collection<NodeId> replicants, Callback callback) {
            this.msg = msg;
            this.description = description;
            this.replicants = replicants;
            this.minReplicants = replicants.size();
            this.callback = callback;
            this.correlationId = StringUtils.makeRandomId(8);
            // The header goes onto the Message object itself, so the same msg carries this id to
            // every replicant.
            this.msg.addHeader("correlationId", correlationId);
        }
        
        public void run() {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Replicator sync sending "+description
                        +": "
                        +"master="+node.getAddress()
                        +"; replicaCount="+minReplicants
                        +"; correlationId="+correlationId
                        +"; msg="+msg
                        +(LOG.isLoggable(Level.FINEST)?"; callback="+callback+"; replicants="+replicants:"")
                        );
            }
            
            // Each replicant gets its own filter, so an ack is tied to both this send and the node
            // it was sent to. A send that throws counts that replicant as failed at once.
            for (final NodeId replicant : replicants) {
                try {
                    ReplicationAckFilter responseFilter = new ReplicationAckFilter(correlationId, replicant);
                    node.getCommunications().sendMessageExpectingResponse(msg, replicant, responseFilter, new CallbackWithResult<Message>(){
                        public void onSuccess(Message result) {
                            doneReplicant(replicant);
                        }
                        public void onFailure(Throwable error) {
                            failedReplicant(replicant);
                        }
                        @Override public String toString() {
                            return "replication-ack("+description+"; "+correlationId+")";
                        }
                    });
                } catch (CommsException e) {
                    LOG.log(Level.WARNING, "Error sending "+description
                            +": "
                            +"master="+node.getAddress()
                            +"; replica="+replicant, e);
                    failedReplicant(replicant);
                }
            }

            // Needed for an empty list, where no reply can arrive: zero settled meets a minimum of
            // zero, so the callback fires here. Replies that came back during the loop can also
            // finish it here.
            checkIfDone();
        }

        public Collection<NodeId> getCompletedReplicants() {
            return completedReplicants;
        }

        public Collection<NodeId> getFailedReplicants() {
            return failedReplicants;
        }

        /**
         * Swaps the target list and count but sends nothing to newly added nodes; acks and
         * failures already recorded still count.
         */
        public void resetReplicants(Collection<NodeId> replicants) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("Replicator reset-replicants "+description
                        +": "
                        +"master="+node.getAddress()
                        +"; correlationId="+correlationId
                        +"; replicants="+replicants
                        );
            }
            
            // checkIfDone is called after leaving the block because it may run the callback, which
            // must not run while the lock is held.
            synchronized(notifiedCallback) {
                this.replicants = replicants;
                this.minReplicants = replicants.size();
            }
            checkIfDone();
        }

        public void autoDoneReplicants(Collection<NodeId> replicants) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("Replicator receipt-auto-success "+description
                        +": "
                        +"master="+node.getAddress()
                        +"; correlationId="+correlationId
                        +"; replicants="+replicants
                        );
            }
            
            synchronized(notifiedCallback) {
                completedReplicants.addAll(replicants);
            }
            checkIfDone();
        }

        public void autoFailedReplicants(Collection<NodeId> replicants) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Replicator receipt-auto-failed "+description
                        +": "
                        +"master="+node.getAddress()
                        +"; correlationId="+correlationId
                        +"; replicants="+replicants
                        );
            }

            synchronized(notifiedCallback) {
                failedReplicants.addAll(replicants);
            }
            checkIfDone();
        }

        private void doneReplicant(NodeId replicant) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("Replicator receipt-success "+description
                        +": "
                        +"master="+node.getAddress()
                        +"; correlationId="+correlationId
                        +"; replicant="+replicant
                        );
            }
            
            synchronized(notifiedCallback) {
                completedReplicants.add(replicant);
            }
            checkIfDone();
        }

        private void failedReplicant(NodeId replicant) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Replicator receipt-failed "+description
                        +": "
                        +"master="+node.getAddress()
                        +"; correlationId="+correlationId
                        +"; replicant="+replicant
                        );
            }

            synchronized(notifiedCallback) {
                failedReplicants.add(replicant);
            }
            checkIfDone();
        }

        private void checkIfDone() {
            // compareAndSet lets only the first caller that sees the count reached run the
            // callback, even if several threads get here together.
            assert !Thread.holdsLock(notifiedCallback) : "Must not hold lock when calling alien-callback code";
            
            // Once every replicant has responded (or failed), notify the callback exactly once
            if (completedReplicants.size()+failedReplicants.size() >= minReplicants && notifiedCallback.compareAndSet(false, true)) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("Replicator completed "+description+": "+
                            "master="+node.getAddress()
                            +"; correlationId="+correlationId+"; "
                            +"; minReplicants="+minReplicants
                            +"; completed-count="+completedReplicants.size()
                            +"; failed-count="+failedReplicants.size()
                            +(LOG.isLoggable(Level.FINEST)?"; completed="+completedReplicants+"; failed="+failedReplicants:""));
                }
                // Example: three replicants with two acks and one failure give 2 + 1, which meets
                // 3, so the callback runs. Since 2 is below 3 a warning is logged, and success is
                // reported in both branches.
                if (completedReplicants.size() >= minReplicants) {
                    callback.onSuccess();
                } else {
                    LOG.warning("Insufficient successful replicant-acknowledgements: node="+node.getAddress()+"; "+description+"; "
                            +"expected-count="+minReplicants
                            +"; completed-count="+completedReplicants.size()
                            +"; failed-count="+failedReplicants.size()
                            +"; failed-replciants="+failedReplicants);
                    callback.onSuccess();
                }
            }
        }
    }

    /**
     * Matches a reply to one sync send: type resilience.backup.eventack, the same correlationId
     * header, and a nodeId header naming the replicant it was sent to.
     */
    private class ReplicationAckFilter implements Filter<Message> {
        private final String correlationId;
        private final NodeId expectedNode;
        
        ReplicationAckFilter(String correlationId, NodeId expectedNode) {
            this.correlationId = correlationId;
            this.expectedNode = expectedNode;
        }
        public boolean accept(Message val) {
            if (Dmn1MessageFactory.INSTANCE.isType("resilience.backup.eventack", val)) {
                if (correlationId.equals(val.getHeader("correlationId"))) {
                    if (matchesNode(val)){
                        return true ;
                    }
                }
            }
            return false;
        }
        /**
         * The nodeId header is rebuilt into a NodeId through the node's properties; if that fails
         * the reply is logged and rejected, so the replicant's ack stays outstanding.
         */
        private boolean matchesNode(Message val) {
            String actualNodeStr = val.getHeader("nodeId");
            try {
                NodeId actualNode = (NodeId) node.getProperties().instantiate(actualNodeStr);
                return expectedNode.equals(actualNode);
            } catch (ReflectionUtils.ReflectionNotFoundException e) {
                LOG.log(Level.WARNING, "Failed to get node id for correlation: "+actualNodeStr, e);
                return false;
            }
        }
    }
}
