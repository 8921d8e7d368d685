/*
 * Runs control-plane transitions and coordinates recovery when transitions fail or nodes go down.
 * Normal and compound requests enter through TransitionManager and go to TransitionExecutor. The
 * executor starts them on a thread pool, or queues them while a recovery phase is under way.
 * Node-down and failure notifications put the executor into recovery, where doRecovery starts one
 * recovery transition at a time; listeners attached to each started transition call back into it
 * to pick the next step. All recovery state is guarded by one mutex, which is also the monitor
 * that waiters block on until no transition is active. Per-node and per-transition maps record
 * which nodes each running transition affects; a daemon thread scans running transitions oldest
 * first against the configured timeout.
 */
package com.soltator.monterey.network.control.plane;

import static com.soltator.monterey.network.basic.DmnLoggers.TRANSITIONS_AT_CONTROL;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.plane.CompoundTransition.CompoundTransitionListener;
import com.soltator.monterey.network.control.plane.Transition.EventHandleResult;
import com.soltator.monterey.network.control.plane.Transition.TransitionListener;
import com.soltator.monterey.network.control.plane.TransitionDescriptors.NodeFailureRecoveryDescriptor;
import com.soltator.monterey.network.control.resilience.api.DisasterListener;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory.TransitionId;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.TimeUtils;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransitionManager {

    private static final Logger LOG = Loggers.getLogger(TransitionManager.class);

    /**
     * Maps each node to the IDs of running transitions that affect it. An entry is removed as soon
     * as its set empties, so a present key means at least one such transition. The LinkedHashSet
     * values are not thread-safe, so every read or write of them synchronizes on this map.
     */
    private final Map<NodeId, Set<TransitionId>> activeTransitionsAffectingAddress = new ConcurrentHashMap<NodeId, Set<TransitionId>>();

    /**
     * Holds the copy of affected nodes taken when each transition started. The completion listener
     * removes it to learn which per-node entries it must clear.
     */
    private final Map<TransitionId, Collection<NodeId>> activeTransitionsAffectedAddresses = new ConcurrentHashMap<TransitionId, Collection<NodeId>>();

    /**
     * Holds transitions in the order they were started. The timeout scan assumes this is also
     * creation order, so it can stop at the first transition that is still within the timeout.
     */
    private final Queue<Transition> activeTransitionsOrderByAge = new ConcurrentLinkedQueue<Transition>();
    
    /**
     * Compound transitions are added here when started and removed on success or unrecoverable
     * failure. Unlike plain transitions, no per-node bookkeeping is kept for them.
     */
    private final Queue<CompoundTransition> activeCompoundTransitionsOrderByAge = new ConcurrentLinkedQueue<CompoundTransition>();

    /**
     * Maps a segment name to the ID of the transition currently migrating it. The note methods
     * below keep it in step with the migration's progress.
     */
    private final Map<String, String> activeSegmentMigrations = new ConcurrentHashMap<String, String>();

    private final ManagementNodeConfig.TransitionConfig config;

    private final ManagementNodeExpectedTopology canonicalTopology;

    private final NetworkRecovery networkRecovery;

    private final DisasterListener disasterListener;
    
    private final NodeDownDetector nodeDownDetector;

    private final ProblemDetector problemDetector;

    private final TransitionExecutor transitionExecutor;
    
    private final TransactionManager transactionManager;

    /**
     * Guards the executor's recovery state and pending queues. It is also the monitor that
     * waitForAllTransitionsComplete and the blockage manager wait on and that is notified once
     * nothing is active.
     */
    private final Object mutex = new Object();
    
    /**
     * Cleared by release. Once it is false, new normal and compound requests are logged and
     * dropped.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Lets the transaction manager hold back new transactions while any transition, queue or
     * recovery phase is active. A wait can end by notification or by timeout, so callers must test
     * canStartNewTransaction again.
     */
    private final TransactionManager.BlockageManager blockageManager = new TransactionManager.BlockageManager() {
        @Override
        public boolean canStartNewTransaction() {
            return !hasActiveTransitions();
        }
        
        @Override
        public String getBlockageDescription() {
            return "transitions="+allTransitionsToString();
        }
        
        @Override
        public void waitForMaybeNotBlocked(long timeout) throws InterruptedException {
            synchronized (mutex) {
                // The activity test is made while holding the mutex, and completion notifications
                // also take the mutex. A wake-up that comes after this test therefore cannot slip
                // in before the wait begins.
                if (hasActiveTransitions()) {
                    mutex.wait(timeout);
                }
            }
        }
    };
    
    public TransitionManager(ManagementNodeExpectedTopology canonicalTopology, NodeDownDetector nodeDownDetector, NetworkRecovery networkRecovery, DisasterListener disasterListener, ManagementNodeConfig.TransitionConfig config) {
        this.canonicalTopology = canonicalTopology;
        this.nodeDownDetector = nodeDownDetector;
        this.networkRecovery = networkRecovery;
        this.disasterListener = disasterListener;
        this.config = config;

        // The transaction manager receives this manager's blockage manager, which ties transaction
        // start-up to transition activity.
        this.problemDetector = new ProblemDetector();
        this.transitionExecutor = new TransitionExecutor();
        this.transactionManager = new TransactionManager(blockageManager);
    }

    public void release() {
        // The flag is cleared first so requests arriving during shutdown are refused. The detector
        // thread is stopped next, then the pool is interrupted, then the transaction manager is
        // released.
        running.set(false);
        problemDetector.release();
        transitionExecutor.release();
        transactionManager.release();
    }

    public TransactionManager.BlockageManager getBlockageManager() {
        return blockageManager;
    }
    
    void runTransactionWithLockOnScope(String name, String description, LegacyDmn1NetworkInfo.MutexScope scopeToLock, Runnable task) {
        // Only delegates; the scope locking itself is done by the transaction manager built in the
        // constructor.
        transactionManager.runTransactionWithLockOnScope(name, description, scopeToLock, task);
    }

    /*
     * Notification interface for controller to inform transition manager of a transition,
     * that it can monitor and generate recovery-plans on failures
     */
    
    void executeTransition(Transition transition) {
    	// Starts the transition at once, or queues it until the current recovery phase ends.
    	transitionExecutor.executeNormalTransition(transition);
    }

    public void executeCompoundTransition(CompoundTransition compoundTransition) {
    	// Compound transitions follow the same run-or-queue rule as plain ones, but recovery never
    	// inspects or supersedes them.
    	transitionExecutor.executeNormalCompoundTransition(compoundTransition);
    }

    private void notifyMutexOnTransitionComplete() {
        // Called from every completion path of both plain and compound transitions.
        if (LOG.isLoggable(Level.FINER))
            LOG.finer("notifyMutexOnTransitionComplete: hasActive=" + hasActiveTransitions());
        // Waiters are woken only when the manager has become idle; they still recheck the state
        // after waking.
        if (!hasActiveTransitions()) {
            synchronized (mutex) {
                mutex.notifyAll();
            }
        }
    }

    /**
     * Returns true if there are any transitions active,
     * including normal, compound, transition-recovery or network-recovery transitions.
     */
    boolean hasActiveTransitions() {
        // The recovering flag counts as activity on its own, so queued requests and failed nodes
        // awaiting recovery keep this true.
        return transitionExecutor.hasActiveTransitions();
    }

    /**
     * Waits for all active transitions to complete, including normal and recovery transitions.
     *
     * Assumes new transitions are not being accepted; if any are, then will just keep waiting
     * until they have all been executed as well (transitions taken from pending when recovering).
     */
    boolean waitForAllTransitionsComplete(long timeout) {
        // Waits are capped at LOG_PERIOD so a progress message can be logged about every ten
        // seconds. For a 25000 ms timeout the waits run 10000, then about 10000, then about 5000
        // ms.
        final long LOG_PERIOD = 10000;
        final long startTime = System.currentTimeMillis();

        long nextLogTime = startTime + LOG_PERIOD;
        long timeRemaining = timeout;
        // A remaining time of exactly zero is replaced by LOG_PERIOD, because Object.wait(0) would
        // block until notified rather than return at once.
        long waitTime = ((timeRemaining <= LOG_PERIOD) && (timeRemaining != 0)) ? timeRemaining : LOG_PERIOD;

        synchronized (mutex) {
            // The loop exits when nothing is active or when TimeUtils reports no time left. Each
            // pass rechecks after a wake-up, whether it was a notification or a timeout.
            while (hasActiveTransitions() && (timeRemaining >= 0)) {
                try {
                    if (LOG.isLoggable(Level.FINE))
                        LOG.fine("waitForAllTransitionsComplete: active=" + allTransitionsToString());
                    mutex.wait(waitTime);

                    long now = System.currentTimeMillis();
                    if (now > nextLogTime) {
                        LOG.info("Still waiting after " + TimeUtils.makeTimeString((now - startTime))
                        		+ " for all transitions to complete: "
                        		+ "active="+allTransitionsToString());
                        nextLogTime = now + LOG_PERIOD;
                    }

                } catch (InterruptedException e) {
                    // Interruption of the waiting thread is turned into an unchecked exception
                    // instead of a false result.
                    throw ExceptionUtils.throwRuntime(e);
                }

                timeRemaining = TimeUtils.timeRemaining(startTime, timeout);
                waitTime = (timeRemaining <= LOG_PERIOD) && (timeRemaining != 0) ? timeRemaining : LOG_PERIOD;
            }

            // The final answer is taken while still holding the mutex, so it agrees with the last
            // loop test.
            if (!hasActiveTransitions()) {
                if (LOG.isLoggable(Level.FINER))
                    LOG.finer("Wait complete after " + TimeUtils.makeTimeString(timeout) + ": no active transitions");
                return true;
            } else {
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("Incomplete after waiting " + TimeUtils.makeTimeString(timeout) + ": active=" + allTransitionsToString());
                return false;
            }
        }
    }

    /**
     * The address must currently have an entry, since the set is read without a null check.
     * Returns true only when uid was the last transition on the address. Example: node N holds
     * {t1, t2}; clearing t1 leaves {t2} and returns false; clearing t2 removes N and returns true.
     */
    private boolean clearTransitionAffectingAddress(TransitionId uid, NodeId address) {
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("clearTransitionAffectingAddress: uid=" + uid + "; address=" + address);
        
        synchronized (activeTransitionsAffectingAddress) {
            Set<TransitionId> transitionsHere = activeTransitionsAffectingAddress.get(address);
            transitionsHere.remove(uid);
            if (transitionsHere.isEmpty()) {
                activeTransitionsAffectingAddress.remove(address);
                return true;
            }
            return false;
        }
    }

    /**
     * Null nodes are skipped, and adding an ID that is already present leaves the set unchanged.
     */
    private void addTransitionAffectingAddresses(TransitionId uid, Collection<NodeId> nodes) {
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("addTransitionAffectingAddress: uid=" + uid + "; nodes=" + nodes);

        synchronized (activeTransitionsAffectingAddress) {
            for (NodeId node : nodes) {
                if (node == null)
                    continue;
                // The empty set is created lazily here and removed again in
                // clearTransitionAffectingAddress. This keeps the key-presence test in
                // hasActiveTransition exact.
                Set<TransitionId> transitionsHere = activeTransitionsAffectingAddress.get(node);
                if (transitionsHere == null) {
                    transitionsHere = new LinkedHashSet<TransitionId>();
                    activeTransitionsAffectingAddress.put(node, transitionsHere);
                }
                transitionsHere.add(uid);
            }
        }
    }

    public boolean hasActiveTransition(NodeId item) {
        // Reads without the lock, relying on the rule that empty sets are never left in the map.
        return activeTransitionsAffectingAddress.containsKey(item);
    }

    public Collection<TransitionId> getActiveTransitionsAffectingAddress(NodeId address) {
        synchronized (activeTransitionsAffectingAddress) {
            Set<TransitionId> set = activeTransitionsAffectingAddress.get(address);
            if (set == null) return Collections.emptySet();
            // A copy is returned so callers can iterate over it while transitions start and finish
            // on other threads.
            return CollectionsUtils.unmodifiableCopy(set);
        }
    }

    public boolean hasActiveSegmentMigration(String segmentName) {
        return activeSegmentMigrations.containsKey(segmentName);
    }

    public void noteSegmentMigrationStarting(String segment, String transitionId) {
        // Overwrites any ID already recorded for the segment.
        activeSegmentMigrations.put(segment, transitionId);
    }

    public void noteSegmentMigrationComplete(String segment, String transitionId) {
        // A mismatched ID is only logged; the entry is removed either way.
        if (!transitionId.equals(activeSegmentMigrations.get(segment))) {
            LOG.warning("Transition id mismatch on segment-migration complete: segment=" + segment
                    + "; transitionId=" + transitionId + "; expected=" + activeSegmentMigrations.get(segment));
        }
        activeSegmentMigrations.remove(segment);
    }

    public void noteSegmentMigrationSuperseded(String segment, String transitionId, String recoveryTransitionId) {
        if (!transitionId.equals(activeSegmentMigrations.get(segment))) {
            LOG.warning("Transition id mismatch on segment-migration failed: segment=" + segment
                    + "; transitionId=" + transitionId + "; recoveryTransitionId=" + recoveryTransitionId + "; expected=" + activeSegmentMigrations.get(segment));
        }
        // The segment stays marked as migrating, now under the recovery transition's ID, so the
        // later completion or failure note for that recovery matches.
        activeSegmentMigrations.put(segment, recoveryTransitionId);
    }

    public void noteSegmentMigrationFailed(String segment, String transitionId) {
        if (!transitionId.equals(activeSegmentMigrations.get(segment))) {
            LOG.warning("Transition id mismatch on segment-migration failed: segment=" + segment
                    + "; transitionId=" + transitionId + "; expected=" + activeSegmentMigrations.get(segment));
        }
        // As with completion, a mismatch is logged and the segment is freed regardless.
        activeSegmentMigrations.remove(segment);
    }

    public void dumpDiagnostics(Logger log, Level level) {
        // Writes one multi-line snapshot of the transition state, affected-node maps and segment
        // migrations through this class's logger at info level.
        LOG.info(
                "Transitions: " + allTransitionsToString() + "\n" +
                "Active transitions affecting addresses: " + activeTransitionsAffectingAddress + "\n" +
                "Addresses affected by transitions: " + activeTransitionsAffectedAddresses+ "\n" +
                "Active segment migrations: " + activeSegmentMigrations
        );
    }

    private String allTransitionsToString() {
        return transitionExecutor.allTransitionsToString();
    }

    void onNodeDown(NodeId node) {
        // Node-down is routed through the detector to the executor, which begins recovery.
        problemDetector.onNodeDown(node);
    }

    
    // *******************************************************************************************
    
    /**
     * Periodically checks the active transitions, oldest first, against the configured
     * transition timeout, and passes on failure and node-down notifications.
     */
    private class ProblemDetector {

        /**
         * Daemon thread that repeatedly scans activeTransitionsOrderByAge for transitions older
         * than config.transitionTimeout.
         */
        private final Thread transitionTimeoutDetectorThread;

        /**
         * Set by release before the thread is interrupted. This lets the thread tell an expected
         * shutdown apart from any other interrupt.
         */
        private AtomicBoolean isDisposed = new AtomicBoolean(false);
        
        /**
         * Stack of the thread that built this detector. It is printed if the detector thread is
         * interrupted without having been released, to show where it came from.
         */
        private StackTraceElement[] stackTraceElements;
        
        ProblemDetector() {
            this.stackTraceElements = Thread.getAllStackTraces().get(Thread.currentThread());

            transitionTimeoutDetectorThread = CloudsoftThreadFactory.createThread(
                    "transition-timeout-detector",
                    new Runnable() {
                        public void run() {
                            try {
                                if (isDisposed.get())
                                    return;

                                // The first scan comes one full timeout after the thread begins;
                                // after that, scans are spaced by transitionTimeoutCheckPeriod.
                                Thread.sleep(config.transitionTimeout);

                                while (!isDisposed.get()) {
                                    // go over all active transitions and check for timeouts
                                    long now = System.currentTimeMillis();

                                    // Scanning stops at the first transition still within the
                                    // timeout, because the queue is in age order. Example: timeout
                                    // 60000, now 100000, transitions created at 20000, 30000 and
                                    // 50000. The first two are 80000 and 70000 old and are
                                    // handled; the third is 50000 old, so the loop breaks.
                                    if (activeTransitionsOrderByAge.peek() != null) {
                                        for (Transition transition : activeTransitionsOrderByAge) {
                                            if (now - transition.getCreateTimeMs() > config.transitionTimeout) {
                                                onTransitionTimeout(transition);
                                            } else {
                                                break;
                                            }
                                        }
                                    }

                                    // Checked again after the scan so a release that happens
                                    // mid-scan ends the thread without another sleep.
                                    if (isDisposed.get())
                                        return;

                                    Thread.sleep(config.transitionTimeoutCheckPeriod);
                                }
                            } catch (InterruptedException e) {
                                // An interrupt is the normal way release stops this thread. Only
                                // an interrupt that arrives while not disposed is logged, along
                                // with the creator's stack.
                                if (!isDisposed.get()) {
                                    LOG.warning("Transition timeout detector interupted, but not disposed, from " + StringUtils.join(stackTraceElements, ","));
                                }
                            }
                        }
                    },
                    true);
            LOG.finest("Created ProblemDetector thread "+transitionTimeoutDetectorThread.getName());
        }

        public void onTransitionFailed(Transition transition, Throwable cause) {
            // Failure goes straight to the executor, which may first treat it as a node-down and
            // then enters recovery.
            transitionExecutor.onTransitionFailed(transition, cause);
        }

        void release() {
            LOG.finer("Releasing ProblemDetector thread "+transitionTimeoutDetectorThread.getName());
            // The disposed flag is set before the interrupt, so the thread's catch block sees the
            // shutdown as expected. The join is bounded to ten seconds.
            isDisposed.set(true);
            transitionTimeoutDetectorThread.interrupt();
            try {
                transitionTimeoutDetectorThread.join(10*1000);
            } catch (InterruptedException e) {
                LOG.warning("ProblemDetector Interrupted while waiting for transition timeout detector thread to exit");
            }
            if (transitionTimeoutDetectorThread.isAlive())
                LOG.warning("ProblemDetector thread "+transitionTimeoutDetectorThread.getName()+" still alive after interrupt");
        }

        void onNodeDown(NodeId node) {
            // Called from TransitionManager.onNodeDown.
            transitionExecutor.onNodeDown(node);
        }

        private void onTransitionTimeout(Transition transition) {
            // Invoked by the scan thread for each transition found past the timeout.
            transitionExecutor.onTransitionTimeout(transition);
        }
    }
    
    
    /**
     * Responsible for executing transitions and for superseding them if they fail or if other
     * nodes they require go down.
     * 
     * When there are transition failures, node-down notifications etc., we enter a recovery
     * phase and execute recovery-transitions one at a time. Any normal-transitions requested
     * while recovering are put in a pending-queue, and are only executed after the recovery-phase
     * is complete.
     */
    private class TransitionExecutor {
        
        /**
         * Set by any node-down or failure notification. It is cleared only in doRecovery, once
         * nothing needs fixing. While it is set, normal and compound requests are queued rather
         * than started.
         */
        private final AtomicBoolean isRecovering = new AtomicBoolean(false);
        
        /**
         * The network-recovery transition currently running for activeNetworkRecoveryFailedNode.
         * At most one is active at a time.
         */
        private volatile Transition activeNetworkRecoveryTransition; // clear this before isRecovering!
        /**
         * Also used by onNodeDown to ignore a repeat notification for the node whose recovery is
         * already running.
         */
        private volatile NodeId activeNetworkRecoveryFailedNode; // clear this before isRecovering!
        /**
         * The recovery transition that replaced a failed normal transition. At most one runs at a
         * time, and only when no network recovery is active or pending.
         */
        private volatile Transition activeTransitionRecoveryTransition; // clear this before isRecovering!
        
        /**
         * Normal transitions that are currently running. Success removes one; a failed one stays
         * here until doNextRequiredTransitionRecoveryTransition finds it through needsFixing and
         * removes it.
         */
        private final Collection<Transition> activeNormalTransitions = new ConcurrentLinkedQueue<Transition>();
        
        private final Collection<CompoundTransition> activeNormalCompoundTransitions = new ConcurrentLinkedQueue<CompoundTransition>();
        
        /** All failed-node notifications are queued until recovery initiated */
        private final Queue<NodeId> pendingFailedNodesRequiringRecovery = new ConcurrentLinkedQueue<NodeId>();
        
        /** All normal transition requests are queued until recovery is complete */
        private final Queue<Transition> pendingNormalTransitions = new ConcurrentLinkedQueue<Transition>();
        
        private final Queue<CompoundTransition> pendingNormalCompoundTransitions = new ConcurrentLinkedQueue<CompoundTransition>();

        /**
         * Counts fix attempts along a chain of superseding transitions. The count is moved to each
         * replacement's ID, and the whole map is cleared on every accepted node-down. Example with
         * maxNumFixingAttempts 3: t1 leads to t2 with count 1, t2 to t3 with count 2, t3 to t4
         * with count 3; superseding t4 then finds 3 and gives up.
         */
        private final Map<TransitionId, Integer> transitionFixAttemptCounts = new ConcurrentHashMap<TransitionId, Integer>();
        
        /** Executes all transitions (both normal and recovery-transitions) asynchronously. */
        private final AsyncExecutor executor = new AsyncExecutor();
        
        public TransitionExecutor() {
        }
        
        public void release() {
            // shutdownNow interrupts the pool threads running transitions and discards any not yet
            // started.
            executor.release();
        }

        /*
         * Normal transitions for running after recovery. If we are recovering then they will be queued
         * until this phase is complete, otherwise they will be started immediately.
         */
        
        public void executeNormalTransition(Transition transition) {
            // Holding the mutex makes the recovering check and the enqueue atomic with respect to
            // doRecovery. doRecovery drains the queues under the same lock, so no request is left
            // stranded.
            synchronized (mutex) {
                if (!running.get()) {
                    LOG.info("Transition manager no longer running; ignoring transition "+transition.getDescriptor());
                    return;
                }
                if (isRecovering.get()) {
                    pendingNormalTransitions.add(transition);
                    
                } else {
                    executeNormalTransitionNow(transition);
                }
            }
        }

        public void executeNormalCompoundTransition(CompoundTransition compoundTransition) {
            // Same rule as executeNormalTransition, for compound transitions.
            synchronized (mutex) {
                if (!running.get()) {
                    LOG.info("Transition manager no longer running; ignoring compound transition "+compoundTransition);
                    return;
                }
                if (isRecovering.get()) {
                    pendingNormalCompoundTransitions.add(compoundTransition);
                    
                } else {
                    executeNormalCompoundTransitionNow(compoundTransition);
                }
            }
        }
        
        /*
         * Handle failure events.
         */
        
        /**
         * Requires recovery from the failed node; queues it unless already handling this node.
         * 
         * Notifies all active and pending transitions of the node-down, so that they can
         * supersede themselves, and then continues the recovery.
         */
        public void onNodeDown(NodeId node) {
            final Collection<Transition> transitionsToNotify;
            synchronized (mutex) {
                // The topology is told about the node-down before the duplicate and unknown-node
                // checks, so it hears of every notification.
                canonicalTopology.preNodeDown(node);
                // Drops a repeat for a node that is already queued or whose network recovery is
                // running.
                if (pendingFailedNodesRequiringRecovery.contains(node) || node.equals(activeNetworkRecoveryFailedNode)) {
                    LOG.info("Notified of node-down, but already handling node-down for "+node);
                    return;
                }
                if (!canonicalTopology.contains(node)) {
                    LOG.warning("Notified of node-down for unknown node "+node);
                    return;
                }
                
                // The node is queued under the mutex together with the flag. This way
                // hasActiveTransitions never sees a queued node while not recovering.
                isRecovering.set(true);
                pendingFailedNodesRequiringRecovery.add(node);
                // A snapshot of transitions to notify, taken under the lock. Transitions started
                // after this point are not told about this node.
                transitionsToNotify = allTransitions();
                // A new node failure resets every fix-attempt count. The limit therefore only
                // counts consecutive failures that come with no node going down.
                transitionFixAttemptCounts.clear();
            }

            // Notifications are made after the synchronized block, so other threads can use the
            // manager meanwhile. If this method was entered from onPotentialFailedNode, though,
            // the caller still holds the re-entrant mutex.
            for (Transition activeTransition : transitionsToNotify) {
                EventHandleResult result = activeTransition.onNodeDown(Collections.singleton(node));
                if (result != EventHandleResult.OK) {
                    LOG.info("Transition "+activeTransition.getDescriptor()+" affected by node-down of "+node);
                }
            }

            // The state is rechecked under the lock, because another thread may have finished the
            // recovery phase while transitions were being notified.
            synchronized (mutex) {
                if (!isRecovering.get()) {
                    // not recovering, so confirm no pending failures!
                    assert pendingFailedNodesRequiringRecovery.isEmpty() : ""+pendingFailedNodesRequiringRecovery;
                } else {
                    doRecovery();
                }
            }
        }
        
        public void onTransitionFailed(Transition transition, Throwable cause) {
            synchronized (mutex) {
                // Wrapped exceptions are unwrapped to find a CommsException that may point at a
                // remote node failure.
                Throwable potentialNodeRemoteNodeFailure = (cause != null) ? ExceptionUtils.unwrapThrowable(cause) : null;
                if (potentialNodeRemoteNodeFailure instanceof CommsException && ((CommsException) potentialNodeRemoteNodeFailure).couldBeNodeRemoteNodeFailure()) {
                    // The failure could be due to the remote node having failed; so check whether it is down
                    NodeId potentialFailedNode = ((CommsException)potentialNodeRemoteNodeFailure).getRemoteNode();
                    // A confirmed dead node is queued first, so its network recovery is started
                    // ahead of any superseding of the failed transition.
                    onPotentialFailedNode(potentialFailedNode);
                }

                // Recovery is entered for every failure, whether or not a node was found to be
                // down. If a recovery transition is already running and needs no fixing, this
                // doRecovery call makes no change.
                isRecovering.set(true);
                doRecovery();
            }
        }

        private void onPotentialFailedNode(NodeId node) {
            // Must be called with the mutex held; the nested onNodeDown re-enters the same
            // monitor.
            assert Thread.holdsLock(mutex);
            
            if (nodeDownDetector.isDown(node)) {
                onNodeDown(node);
            }
        }
        
        private void onTransitionTimeout(Transition transition) {
            // timeouts are currently ignored
        }
        
        /*
         * Helpers to perform the current recovery-transition (network or transition).
         */
        
        private void executeNetworkRecoveryTransitionNow(NodeId failedNode, Transition transition) {
            // Preconditions: the mutex is held and the recovering flag is set. A successful
            // network recovery clears its slot and continues recovery before the standard cleanup
            // runs; a failed one comes back through onTransitionFailed and is superseded.
            assert Thread.holdsLock(mutex) : "Lock not held when preparing to execute network-recovery transition "+transition.getDescriptor();
            assert isRecovering.get() : "Recovering flag not set when preparing to execute network-recovery transition "+transition.getDescriptor();
            transition.addTransitionListenerAtStart(new VanillaTransitionListener(transition) {
                @Override
                public void onSuccess(Transition t) {
                    onNetworkRecoveryTransitionComplete(transition);
                    super.onSuccess(t);
                }
            });

            // The slots are filled before the transition is submitted. Its completion callback
            // compares against them, and because that callback needs the mutex held here, it can
            // only run after this method returns.
            activeNetworkRecoveryFailedNode = failedNode;
            activeNetworkRecoveryTransition = transition;
            executor.startTransition(transition);
        }
        
        private void executeTransitionRecoveryTransitionNow(Transition transition) {
            // A successful transition-recovery transition frees its slot and calls doRecovery,
            // which then looks for the next failing normal transition.
            assert Thread.holdsLock(mutex) : "Lock not held when preparing to execute network-recovery transition "+transition.getDescriptor();
            assert isRecovering.get() : "Recovering flag not set when preparing to execute network-recovery transition "+transition.getDescriptor();
            transition.addTransitionListenerAtStart(new VanillaTransitionListener(transition) {
                @Override
                public void onSuccess(Transition t) {
                    onTransitionRecoveryTransitionComplete(transition);
                    super.onSuccess(t);
                }
            });
            
            activeTransitionRecoveryTransition = transition;
            executor.startTransition(transition);
        }
        
        private void executeNormalTransitionNow(Transition transition) {
            assert Thread.holdsLock(mutex) : "Lock not held when preparing to execute normal transition "+transition.getDescriptor();
            assert !isRecovering.get() : "Recovering flag set when preparing to execute normal transition "+transition.getDescriptor();
            // Only success removes the transition from the active list. After a failure it is left
            // there so recovery can find it.
            transition.addTransitionListenerAtStart(new VanillaTransitionListener(transition) {
                @Override
                public void onSuccess(Transition t) {
                    activeNormalTransitions.remove(t);
                    super.onSuccess(t);
                }
            });
            activeNormalTransitions.add(transition);
            executor.startTransition(transition);
        }

        private void executeNormalCompoundTransitionNow(CompoundTransition compoundTransition) {
            assert Thread.holdsLock(mutex) : "Lock not held when preparing to execute normal compound transition "+compoundTransition;
            assert !isRecovering.get() : "Recovering flag set when preparing to execute normal compound transition "+compoundTransition;
            // A compound transition is dropped from the active list on success or unrecoverable
            // failure. Recovery never selects it, and node-down notifications are not sent to it.
            compoundTransition.addTransitionListenerAtStart(new VanillaCompoundTransitionListener(compoundTransition) {
                @Override
                public void onSuccess(CompoundTransition t) {
                    activeNormalCompoundTransitions.remove(t);
                    super.onSuccess(t);
                }
                @Override
                public void onUnrecoverableFailure(CompoundTransition t, Throwable e) {
                    activeNormalCompoundTransitions.remove(t);
                    super.onUnrecoverableFailure(t, e);
                }
            });
            activeNormalCompoundTransitions.add(compoundTransition);
            executor.startCompoundTransition(compoundTransition);
        }
        
        private void onNetworkRecoveryTransitionComplete(Transition transition) {
            synchronized (mutex) {
                // The identity check ignores completions from transitions that no longer occupy
                // the slot. An example is one that was superseded but still finished.
                if (transition == activeNetworkRecoveryTransition) {
                    assert isRecovering.get() : "Recovering flag not set when notified of execute network-recovery transition complete "+transition.getDescriptor();
                    activeNetworkRecoveryFailedNode = null;
                    activeNetworkRecoveryTransition = null;
                    doRecovery();
                }
            }
        }
        
        private void onTransitionRecoveryTransitionComplete(Transition transition) {
            synchronized (mutex) {
                // Same identity rule as for network recovery; a match frees the slot and continues
                // recovery.
                if (transition == activeTransitionRecoveryTransition) {
                    assert isRecovering.get() : "Recovering flag not set when notified of execute network-recovery transition complete "+transition.getDescriptor();
                    activeTransitionRecoveryTransition = null;
                    doRecovery();
                }
            }
        }
        
        /*
         * Logic to perform/request the requisite recovery-transition.
         */
        
        /**
         * Continues the recovery process; must be called holding the mutex while recovering.
         * Executes the appropriate next transition for recovery depending on our current state:
         * 
         * 1. If a network-recovery transition is active and needs fixing, supersede it.
         * 
         * 2. Otherwise, if there are any failed-nodes requiring recovery, execute the network-recovery
         *    transition for the next one.
         * 
         * 3. Otherwise, if a transition-recovery transition is active and needs fixing, supersede it.
         * 
         * 4. Otherwise, supersede the next active or pending normal-transition that needs fixing.
         * 
         * 5. If none needs fixing, we have finished recovering. Execute all queued normal-transitions.
         */
        private void doRecovery() {
            // Each call starts at most one new recovery transition. When a step gives up, it
            // recurses to try the next, so the stack grows by one frame per item abandoned in a
            // row.
            assert Thread.holdsLock(mutex) : "Lock not held when preparing to do recovery";
            assert isRecovering.get() : "Recovering flag not set when preparing to do recover";

            if (!running.get()) {
                LOG.info("Transition manager no longer running; aborting recovery");
            }

            if (activeNetworkRecoveryTransition != null) {
                // We're currently executing a transition for node failure - continue that until successful
                // and re-supersede if the failure occurs again!
                if (activeNetworkRecoveryTransition.needsFixing()) {
                    Transition recoveryTransition = supersede(activeNetworkRecoveryTransition);
                    if (recoveryTransition != null) {
                        // The replacement takes over the same failed node.
                        executeNetworkRecoveryTransitionNow(activeNetworkRecoveryFailedNode, recoveryTransition);
                    } else {
                        // supersede returned null, so the node is reported as unrecoverable. This
                        // cast expects every network-recovery transition to carry a
                        // NodeFailureRecoveryDescriptor.
                        NodeFailureRecoveryDescriptor descriptor = (NodeFailureRecoveryDescriptor) activeNetworkRecoveryTransition.getDescriptor();
                        disasterListener.onUnrecoverableNodeDown(descriptor.getNode(), descriptor.getType(), null);
                        activeNetworkRecoveryFailedNode = null;
                        activeNetworkRecoveryTransition = null;
                        doRecovery();
                    }
                }
            } else if (pendingFailedNodesRequiringRecovery.size() > 0) {
                // First recover from any (new) failed nodes
                NodeId failedNode = pendingFailedNodesRequiringRecovery.remove();

                // A node dropped from the topology after it was queued is skipped.
                if (!canonicalTopology.contains(failedNode)) {
                    LOG.info("Pending failed-node "+failedNode+" is unknown; ignoring and continuing");
                    doRecovery();
                } else {
                    Dmn1NodeType failedNodeType = canonicalTopology.getType(failedNode);

                    if (LOG.isLoggable(Level.FINE))
                        LOG.fine("Handing next pending failed-node " + failedNode);
                    Transition nodeDownRecoveryTransition;
                    try {
                        // Any exception except RuntimeInterruptedException is reported to the
                        // disaster listener, and recovery moves on. A checked InterruptedException
                        // additionally restores the thread's interrupt status.
                        nodeDownRecoveryTransition = networkRecovery.newFailureRecoveryTransition(failedNode);

                    } catch (RuntimeInterruptedException e) {
                        throw e;

                    } catch (Exception e) {
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        LOG.log(Level.SEVERE, "Cannot recover from node-down " + failedNode, e);
                        disasterListener.onUnrecoverableNodeDown(failedNode, failedNodeType, e);
                        doRecovery();
                        return;
                    }

                    executeNetworkRecoveryTransitionNow(failedNode, nodeDownRecoveryTransition);
                }
                
            } else if (activeTransitionRecoveryTransition != null) {
                // A transition-recovery transition is active - supersede it if need be
                if (activeTransitionRecoveryTransition.needsFixing()) {
                    Transition recoveryTransition = supersede(activeTransitionRecoveryTransition);
                    if (recoveryTransition != null) {
                        activeTransitionRecoveryTransition = recoveryTransition;
                        executeTransitionRecoveryTransitionNow(recoveryTransition);
                    } else {
                        // supersede returned null; the recovery transition is reported, its slot
                        // is freed, and recovery continues with the next failing normal
                        // transition.
                        disasterListener.onUnrecoverableTransition(activeTransitionRecoveryTransition.getDescriptor(), null);
                        activeTransitionRecoveryTransition = null;
                        doRecovery();
                    }
                }
            } else {
                // If no pending failed-node for network-recovery and no active transition-recovery,
                // then either we can move to recovery-complete, or we must start superseding the next failed transition.
                boolean allfixed = doNextRequiredTransitionRecoveryTransition();
                if (allfixed) {
                    // No failing transitions; leave recovery and execute the queued transitions
                    assert activeNetworkRecoveryTransition == null : "doNextRequiredTransitionRecoveryTransition reported all-fixed when active network-recovery transition: "+activeNetworkRecoveryTransition;
                    assert activeTransitionRecoveryTransition == null : "doNextRequiredTransitionRecoveryTransition reported all-fixed when active transition-recovery transition: "+activeTransitionRecoveryTransition;
                    assert activeNetworkRecoveryFailedNode == null : "doNextRequiredTransitionRecoveryTransition reported all-fixed when active network-recovery failed-node: "+activeNetworkRecoveryFailedNode;
                    if (LOG.isLoggable(Level.FINE))
                        LOG.fine("Recovery complete; executing queued transitions "+pendingNormalTransitions);
                    
                    // Cleared before starting queued work, since executeNormalTransitionNow
                    // asserts that the flag is not set.
                    isRecovering.set(false);
                    
                    // The queues are drained under the mutex, so no request can be queued between
                    // the loop and clear(). Plain transitions are started before compound ones,
                    // each in arrival order.
                    for (Transition pendingTransition : pendingNormalTransitions) { 
                        executeNormalTransitionNow(pendingTransition);
                    }
                    pendingNormalTransitions.clear();
                    
                    for (CompoundTransition pendingCompoundTransition : pendingNormalCompoundTransitions) { 
                        executeNormalCompoundTransitionNow(pendingCompoundTransition);
                    }
                    pendingNormalCompoundTransitions.clear();
                    
                } else {
                    // The logic here requires us to always have a recovery transition active, if the above didn't report otherwise
                    assert !isRecovering.get() || activeTransitionRecoveryTransition != null : "isRecovering="+isRecovering+", doNextRequiredTransitionRecoveryTransition reported not all-fixed, but no active transition-recovery transition";
                }
            }
        }
        
        /**
         * Executes the next required transition-recovery transition, by selecting 
         * the first failing normal-transition, or pending normal transition, and requesting it's recovery.
         * 
         * @return true if there are no more failing transitions.
         */
        private boolean doNextRequiredTransitionRecoveryTransition() {
            // Requires an idle recovery state: mutex held, flag set, and both recovery slots
            // empty.
            assert Thread.holdsLock(mutex) : "Lock not held when preparing to execute pending transition-recovery transitions";
            assert isRecovering.get() : "Recovering flag not set when preparint go execute pending transition-recovery transitions";
            assert activeNetworkRecoveryTransition == null : "Active network-recovery transition when preparing to do next required transition-recovery transition: "+activeNetworkRecoveryTransition;
            assert activeNetworkRecoveryFailedNode == null : "Active network-recovery failed-node when preparing to do next required transition-recovery transition: "+activeNetworkRecoveryFailedNode;
            assert activeTransitionRecoveryTransition == null : "Active transition-recovery transition when preparing to do next required transition-recovery transition: "+activeTransitionRecoveryTransition;

            // Running transitions are checked before queued ones. The first one that needs fixing
            // is removed from both collections and replaced, so it is never both running and
            // queued.
            for (Transition transition : CollectionsUtils.<Transition>union(activeNormalTransitions, pendingNormalTransitions)) {
                if (transition.needsFixing()) {
                    Transition recoveryTransition = supersede(transition);
                    pendingNormalTransitions.remove(transition);
                    activeNormalTransitions.remove(transition);
                    if (recoveryTransition!=null) {
                        executeTransitionRecoveryTransitionNow(recoveryTransition);
                    } else {
                        // The transition could not be superseded. After reporting it, doRecovery
                        // recurses to look for the next failing transition and may end recovery
                        // from inside that nested call.
                        disasterListener.onUnrecoverableTransition(transition.getDescriptor(), null);
                        doRecovery();
                    }
                    // False is returned in both cases. After the recursive branch the recovery
                    // phase may already be over, which is why doRecovery's assertion also accepts
                    // a cleared flag.
                    return false;
                }
            }
            return true;
        }

        public Transition supersede(Transition transition) {
            // Returns the replacement transition, or null after calling cannotRecover and
            // reporting to the disaster listener.
            Integer previousFixAttempts = transitionFixAttemptCounts.get(transition.getId());
            // The limit counts replacements already made along this chain. Once it is reached, no
            // further transition is generated.
            if (previousFixAttempts != null && previousFixAttempts >= config.maxNumFixingAttempts) {
                // We've failed at least maxNumFixingAttempts times to fix the failures that could not be labelled
                // node-down failures, so clearly something else is wrong!
                LOG.severe("Detected unrecoverable transition failure, "+previousFixAttempts+" consecutive failures unrelated to node-down: "+transition);
                transition.cannotRecover("Failed "+previousFixAttempts+" times, unrelated to node-down");
                disasterListener.onUnrecoverableTransition(transition.getDescriptor(), null);
                return null;
            }

            int newFixAttempts = previousFixAttempts != null ? previousFixAttempts + 1 : 1;

            Transition fixingTransition;
            try {
                fixingTransition = transition.supersede(canonicalTopology);

            } catch (RuntimeInterruptedException e) {
                throw e;

            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Failed to generate fixing-transition for " + transition, e);
                transition.cannotRecover("Failed to generate fixing-transition");
                disasterListener.onUnrecoverableTransition(transition.getDescriptor(), e);
                return null;
            }

            // The count moves from the old ID to the replacement's ID so the next failure in the
            // chain continues from it.
            transitionFixAttemptCounts.remove(transition.getId());
            transitionFixAttemptCounts.put(fixingTransition.getId(), newFixAttempts);
            return fixingTransition;
        }

        /**
         * Returns the active recovery-transitions and the active and pending normal-transitions.
         */
        private Collection<Transition> allTransitions() {
            // Compound transitions and queued failed nodes are left out. The mutex makes this a
            // consistent snapshot across the slots and queues.
            assert Thread.holdsLock(mutex) : "Lock not held when retrieving allTransitions";
            Collection<Transition> result = new ArrayList<Transition>();
            if (activeNetworkRecoveryTransition != null) {
                result.add(activeNetworkRecoveryTransition);
            }
            if (activeTransitionRecoveryTransition != null) {
                result.add(activeTransitionRecoveryTransition);
            }
            result.addAll(activeNormalTransitions);
            result.addAll(pendingNormalTransitions);
            return result;
        }
        
        public String allTransitionsToString() {
            StringBuilder str = new StringBuilder();
            // Reads everything under the mutex so the parts describe one moment. It feeds log
            // messages and the blockage description.
            synchronized (mutex) {
                if (isRecovering.get()) {
                    str.append("recovering;");
                }
                if (activeNetworkRecoveryTransition != null) {
                    str.append("network-recovery: "+activeNetworkRecoveryTransition+";");
                }
                if (pendingFailedNodesRequiringRecovery.size() > 0) {
                    str.append("nodes-needing-recovery: "+pendingFailedNodesRequiringRecovery+";");
                }
                if (activeTransitionRecoveryTransition != null) {
                    str.append("transition-recovery: "+activeTransitionRecoveryTransition+";");
                }
                if (activeNormalTransitions.size() > 0) {
                    str.append("active-normal: "+activeNormalTransitions+";");
                }
                if (pendingNormalTransitions.size() > 0) {
                    str.append("pending-normal: "+pendingNormalTransitions+";");
                }
                if (activeNormalCompoundTransitions.size() > 0) {
                    str.append("active-normal-compound: "+activeNormalCompoundTransitions+";");
                }
                if (pendingNormalCompoundTransitions.size() > 0) {
                    str.append("pending-normal-compound: "+pendingNormalCompoundTransitions+";");
                }
            }
            return str.toString();
        }
        
        public boolean hasActiveTransitions() {
            synchronized (mutex) {
                // The assertions express the invariant, checked only with assertions enabled, that
                // recovery slots and every pending queue are non-empty only while recovering.
                assert activeNetworkRecoveryTransition == null || isRecovering.get();
                assert pendingFailedNodesRequiringRecovery.size() <= 0 || isRecovering.get();
                assert activeTransitionRecoveryTransition == null || isRecovering.get();
                assert pendingNormalTransitions.size() <= 0 || isRecovering.get();
                assert pendingNormalCompoundTransitions.size() <= 0 || isRecovering.get();
                // Outside recovery, only running plain or compound transitions keep the manager
                // active.
                return (isRecovering.get() || (activeNormalTransitions.size() > 0) || (activeNormalCompoundTransitions.size() > 0));
            }
        }
        
        private class AsyncExecutor {
        	
        	
            /**
             * The cached pool gives each concurrently running transition its own thread and reuses
             * threads that have gone idle.
             */
            private final ExecutorService executor = Executors.newCachedThreadPool();
            
            public void release() {
                executor.shutdownNow();
            }
            
            public void startTransition(final Transition transition) {
                // Affected nodes are copied into an insertion-ordered set, so repeats collapse and
                // cleanup later uses exactly the nodes recorded here.
                final Collection<NodeId> affectedNodes = new LinkedHashSet<NodeId>(transition.getAffectedNodes());
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("transition starting: "+transition+"; affecting="+affectedNodes); 
                
                // Bookkeeping is recorded before submission, so a transition that finishes at once
                // still finds its entries to clear.
                activeTransitionsOrderByAge.add(transition);
                activeTransitionsAffectedAddresses.put(transition.getId(), affectedNodes);
                addTransitionAffectingAddresses(transition.getId(), affectedNodes);
                
                executor.execute(new Runnable() {
                    public void run() {
                        try {
                            transition.start(canonicalTopology);
                        } catch (RuntimeInterruptedException e) {
                            // An interrupt is only recorded on the pool thread and then swallowed.
                            Thread.currentThread().interrupt(); // and then ignore
                        } catch (Exception e) {
                            LOG.log(Level.WARNING, "Error executing transition "+transition.getDescriptor(), e);
                            // Other exceptions are logged and rethrown, ending this task on its
                            // pool thread.
                            throw ExceptionUtils.throwRuntime(e);
                        }
                    }
                });
            }
            
            public void startCompoundTransition(final CompoundTransition compoundTransition) {
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("compound transition starting: "+compoundTransition); 
                
                // Compound transitions get only age-order tracking, with no per-node entries.
                activeCompoundTransitionsOrderByAge.add(compoundTransition);
                
                executor.execute(new Runnable() {
                    public void run() {
                        try {
                            compoundTransition.start(canonicalTopology);
                        } catch (RuntimeInterruptedException e) {
                            Thread.currentThread().interrupt(); // and then ignore
                        } catch (Exception e) {
                            LOG.log(Level.WARNING, "Error executing transition "+compoundTransition, e);
                            throw ExceptionUtils.throwRuntime(e);
                        }
                    }
                });
            }
            
        }
        
        /**
         * Base listener given to every started plain transition. Each callback checks that it
         * belongs to its own transition and frees that transition's bookkeeping. The subclasses in
         * the execute methods add their recovery steps before calling up to these.
         */
        private class VanillaTransitionListener implements TransitionListener {
            private final Transition transition;
            
            public VanillaTransitionListener(Transition transition) {
                this.transition = transition;
            }
            
            public void onBegin(Transition t) {
                assert transition.equals(t) : "transition="+t+"; expected="+transition;
            }
            public void onSuccess(Transition t) {
                assert transition.equals(t) : "transition="+t+"; expected="+transition;
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("transition completed: "+t+"; affecting="+activeTransitionsAffectedAddresses.get(t.getId()));
                
                removeAffectedAddressesOnDone(t);
            }

            public void onFailure(Transition t, Throwable e) {
                assert transition.equals(t) : "transition="+t+"; expected="+transition;
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("transition failed: "+t+"; affecting="+activeTransitionsAffectedAddresses.get(t.getId()));
                
                // Recovery is triggered before the transition's node entries are cleared. During
                // the recovery step the failed transition is therefore still listed against the
                // nodes it affects.
                problemDetector.onTransitionFailed(t, e);
                removeAffectedAddressesOnDone(t);
            }
            
            public void onSuperseded(Transition t, Transition recoveryTransition, String description) {
                assert transition.equals(t) : "transition="+t+"; expected="+transition;
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("transition superseded: "+t+"; affecting="+activeTransitionsAffectedAddresses.get(t.getId())); 

                // Only the old transition is cleaned up; its replacement registers its own entries
                // when started.
                removeAffectedAddressesOnDone(t);
            }

            public void onUnrecoverableFailure(Transition t, Throwable e) {
                assert transition.equals(t) : "transition="+t+"; expected="+transition;
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("transition failed and unrecoverable: "+t+"; affecting="+activeTransitionsAffectedAddresses.get(t.getId())); 
            
                removeAffectedAddressesOnDone(t);
            }
            
            private void removeAffectedAddressesOnDone(Transition t) {
                Collection<NodeId> newlyClearedNodes = new ArrayList<NodeId>();

                synchronized (mutex) {
                    // Tested with the mutex held. A subclass callback has already taken a
                    // succeeded normal transition off its list or finished recovery, so if this
                    // was the last work, the topology's failed-node record is cleared.
                    if (!hasActiveTransitions()) {
                        canonicalTopology.clearFailedNodes();
                    }

                    TransitionId uid = t.getId();
                    Collection<NodeId> nodesAffected = activeTransitionsAffectedAddresses.remove(uid);

                    if (nodesAffected != null) {
                        for (NodeId node : nodesAffected) {
                            if (node == null)
                                continue;
                            // Each affected node drops this transition's ID; nodes that end up
                            // with none left are logged at fine level.
                            boolean allclear = clearTransitionAffectingAddress(uid, node);
                            if (allclear) {
                                if (TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE))
                                    TRANSITIONS_AT_CONTROL.fine("all transitions done that were affecting node " + node + "; last transition was (" + transition + ")");
                                newlyClearedNodes.add(node);
                            }
                        }
                    }
                }

                // remove from activeTransitionsOrderByAge after the affected addresses have been cleared
                activeTransitionsOrderByAge.remove(t);
                
                // If this completion made the manager idle, threads waiting on the mutex are
                // woken.
                notifyMutexOnTransitionComplete();
            }
        }
        
        /**
         * Cleanup for compound transitions: drop from the age queue and wake waiters if the
         * manager is now idle.
         */
        private class VanillaCompoundTransitionListener implements CompoundTransitionListener {
            private final CompoundTransition compoundTransition;
            
            public VanillaCompoundTransitionListener(CompoundTransition compoundTransition) {
                this.compoundTransition = compoundTransition;
            }
            
            public void onBegin(CompoundTransition t) {
                assert compoundTransition.equals(t) : "compound transition="+t+"; expected="+compoundTransition;
            }
           
            public void onSuccess(CompoundTransition t) {
                assert compoundTransition.equals(t) : "compound transition="+t+"; expected="+compoundTransition;
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("compound transition completed: "+t);

                // The subclass in executeNormalCompoundTransitionNow has already removed it from
                // the active compound list, so the idle check that follows can see the manager as
                // idle.
                activeCompoundTransitionsOrderByAge.remove(t);
                notifyMutexOnTransitionComplete();
            }

            public void onUnrecoverableFailure(CompoundTransition t, Throwable e) {
                assert compoundTransition.equals(t) : "compound transition="+t+"; expected="+compoundTransition;
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("compound transition failed: "+t);

                // Unrecoverable failure gets the same cleanup as success; no recovery is started
                // for compound transitions.
                activeCompoundTransitionsOrderByAge.remove(t);
                notifyMutexOnTransitionComplete();
            }
        }
    }
}
