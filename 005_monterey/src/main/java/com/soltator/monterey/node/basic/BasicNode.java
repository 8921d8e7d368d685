/*
 * Runs a message-driven node. A reader thread pulls each message from the node's communications
 * and unpacks composite messages. It routes every message by header to one of two prioritised
 * workers, and those workers call handleMessage. handleMessage tries the registered processors in
 * order, skips superseded transitions and sends delivery receipts. Unqueued processors skip the
 * worker queues entirely through a filter and consumer installed on the raw communications. The
 * threads share the processor registries, the start, shutdown and kill flags, and an
 * emergency-drop flag that the queue monitor sets and dispatch reads. A node is constructed,
 * started once with startThread, then ended by shutdown or kill.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.MessageEnvelope;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicNodeCapacityItem;
import com.soltator.monterey.control.workrate.basic.MachineLoadReporter;
import com.soltator.monterey.control.workrate.basic.WorkrateProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeErrorHandler;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.condition.Consumer;
import com.soltator.util.condition.Filter;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.KnownRuntimeException;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.exception.RuntimeWrappedException;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.soltator.util.proc.ResourceUsageUtils;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * BasicNode is a convenience Node implementation that uses a dispatch loop to consume messages being received via the
 * Node's Communications.
 */
public class BasicNode extends AbstractNode implements WorkrateContributor {

    private static final Logger LOG = Loggers.getLogger(BasicNode.class);

    /**
     * Ten minutes (600000 ms), the default minimum gap between throttled diagnostic dumps.
     */
    private static final long MIN_TIME_BETWEEN_DUMPS = 10 * 60 * 1000L;
    /**
     * Ten seconds, the join timeout each node thread gets during a normal shutdown; kill passes -1
     * instead, which skips joining.
     */
    private static final long NODE_THREAD_SHUTDOWN_TIMEOUT = 10 * 1000l;
    /**
     * Interval in milliseconds at which the optional health monitor compares memory use with its
     * limit.
     */
    private static final int HEALTH_MONITOR_PERIOD = 1000; // milliseconds

    /**
     * The reader and both workers are assigned only in start(), so they are null until startThread
     * runs; shutdownThreads and awaitTermination check for null before using them.
     */
    private MessageReader messageReader;
    private PrioritisedWorker mainWorker;
    private PrioritisedWorker replicationWorker;
    private Thread healthMonitor;

    /**
     * Processors tried in registration order by handleMessage. Copy-on-write lets a worker iterate
     * a snapshot while other threads add, remove or clear entries, as onRevert does from inside
     * dispatch.
     */
    private final List<MessageProcessor> processorRegistry = new CopyOnWriteArrayList<MessageProcessor>();
    /**
     * Processors consulted by the filter and consumer registered in the constructor; messages they
     * accept never reach the worker queues.
     */
    private final List<MessageProcessor> unqueuedProcessorRegistry = new CopyOnWriteArrayList<MessageProcessor>();
    /**
     * Set at the end of start() and used to reject a second start.
     */
    private final AtomicBoolean toldToStart = new AtomicBoolean(false);
    /**
     * Either this flag or toldToKill makes isDisposed true, which ends the reader loop and lets
     * expected interruption errors be ignored.
     */
    private final AtomicBoolean toldToShutdown = new AtomicBoolean(false);
    private final AtomicBoolean toldToKill = new AtomicBoolean(false);
    private final Collection<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<LifecycleListener>();
    /**
     * Set and cleared by the queue-monitor task. While true, handleMessage routes droppable
     * messages only to control processors, and onUnhandledMessage stays silent.
     */
    private boolean emergencyDropNonControl = false;
    private NodeLifecyclePublisher lifecyclePublisher;
    private WorkrateProcessor workrateProcessor;
    /**
     * Starts at zero, so the first throttled node dump always runs because the current time minus
     * zero exceeds any normal gap.
     */
    private volatile long lastNodeDumpTime;

    /**
     * Remembers which transitions were superseded so that handleMessage can discard later messages
     * that belong to them.
     */
    private final SupersededTransitionsRecorder supersededTransitionsRecorder = new SupersededTransitionsRecorder();

	private final BundleManager bundleManager;

    /**
     * Announces node online and offline state to the monitor destination. It also flips a flag
     * that MessageReader.start waits on.
     */
    private static class NodeLifecyclePublisher {
        private final NodeCommunications comms;
        private final NodeId nodeId;
        private final PropertiesContext props;
        /**
         * A one-element array that holds the flag and also serves as the lock and wait/notify
         * monitor shared with MessageReader.start.
         */
        private boolean[] isOnline = new boolean[] { false };

        public NodeLifecyclePublisher(NodeId nodeId, NodeCommunications comms, PropertiesContext props) {
            this.comms = comms;
            this.nodeId = nodeId;
            this.props = props;
        }

        /**
         * Sends the online message first, then sets the flag. sendSafely swallows send failures,
         * so the flag is set and waiters are woken even if the send failed.
         */
        public void onNodeOnline() {
            sendSafely(BasicControlMessageFactory.INSTANCE.newOnlineMessage(nodeId, props));
            setOnlineStateAndNotify(true);
        }

        /**
         * Called during shutdown after the node threads have stopped; it clears the flag that
         * start() checks.
         */
        public void onNodeStopping() {
            sendSafely(BasicControlMessageFactory.INSTANCE.newOfflineMessage(nodeId));
            setOnlineStateAndNotify(false);
        }

        /**
         * Changes the flag under the array's monitor and wakes any thread blocked in
         * MessageReader.start.
         */
        private void setOnlineStateAndNotify(boolean newValue) {
            synchronized (isOnline) {
                isOnline[0] = newValue;
                isOnline.notifyAll();
            }
        }

        /**
         * Never throws. An interruption only restores the thread's interrupt status, and any other
         * failure is logged as a warning with the message type and node id.
         */
        private void sendSafely(Message msg) {
            try {
                comms.sendControlMessage(msg, NodeCommunications.ControlDestination.MONITOR);
            } catch (RuntimeInterruptedException e) {
                // We're finishing at the best of times.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                } else {
                    LOG.log(Level.WARNING, "Error sending "+BasicControlMessageFactory.INSTANCE.getType(msg)+" message from node "+nodeId, e);
                }
            }
        }
    }

    /**
     * Thread that reads messages from the node's communications and hands them to the main or replication worker.
     */
    private class MessageReader implements Runnable {

        /**
         * Dedicated thread named after the node address plus "-message-reader", created here but
         * started only by start().
         */
        private final Thread thread;

        private MessageReader() {
            thread = CloudsoftThreadFactory.createThread(getAddress().toString() + "-message-reader", this, false);
        }

        /**
         * Holds the isOnline monitor before starting the thread, so the reader's notifyAll cannot
         * run until wait() releases the lock and the notification cannot be missed. It waits at
         * most 2000 ms; on timeout it only warns and returns, leaving the reader running.
         */
        MessageReader start() {
            synchronized (lifecyclePublisher.isOnline) {
                thread.start();

                try {
                    lifecyclePublisher.isOnline.wait(2000);
                    if (!lifecyclePublisher.isOnline[0]) {
                        LOG.warning("node " + getAddress() + " did not emit online notification within 2s (may continue to run in background)");
                    }
                } catch (InterruptedException e) {
                    LOG.fine("node " + getAddress() + " online notification interrupted: " + e);
                }
            }

            return this;
        }

        /**
         * Interrupts the reader, then joins it for up to the timeout. If the thread is still alive
         * it logs its stack trace and carries on.
         */
        void shutdown(long timeoutMillis) throws InterruptedException {
            thread.interrupt();

            if (!awaitTermination(timeoutMillis)) {
                LOG.warning("Node " + getAddress() + " failed to shutdown message-reader within " + TimeUtils.makeTimeString(timeoutMillis) + "; continuing; " + Arrays.toString(thread.getStackTrace()));
            }
        }

        /**
         * A negative timeout skips the join and only reports whether the thread is alive. A
         * timeout of zero makes Thread.join wait with no limit.
         */
        boolean awaitTermination(long timeoutMillis) throws InterruptedException {
            if (timeoutMillis >= 0)
                thread.join(timeoutMillis);
            return !thread.isAlive();
        }

        @Override
        public void run() {
            // Publishes the online notification from this thread, then keeps dispatching until the
            // node is disposed. Any exception ends the loop.
            Throwable problem = null;
            try {
                lifecyclePublisher.onNodeOnline();

                while (!isDisposed()) {
                    if (LOG.isLoggable(Level.FINEST))
                        LOG.finest("Dispatch waiting for message: node=" + getAddress());
					Message msg = getCommunications().nextMessage();

                    // A composite message carries a payload that the properties context turns into
                    // a list of child messages. Each child is routed separately and in list order,
                    // so its own headers decide its worker and priority.
                    if (BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.CompositeMessage", msg)) {
                        // Unpack the composite and process its children in order.
						@SuppressWarnings("unchecked")
                        List<Message> children = (List<Message>) getProperties().instantiate(msg.getPayload());
                        for (Message m : children) {
                            onMessage(m);
                        }
                    } else {
                        onMessage(msg);
                    }
                }
            } catch (Exception e) {
                // Restores the interrupt status whether the interruption arrived wrapped or
                // checked.
                if (e instanceof RuntimeInterruptedException) {
                    Thread.currentThread().interrupt();
                }
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // Keeps the error unless the node is disposed and the error is an expected
                // teardown kind. For example, the InterruptedException raised by
                // messageReader.shutdown after toldToShutdown is set leaves problem null, and the
                // thread exits quietly.
                if (!isDisposed() || !isValidErrorDuringShutdown(e)) {
                    problem = e;
                }
            }

            if (problem != null) {
                LOG.log(Level.SEVERE, "Node aborting runtime dispatch loop at " + this + " due to error (rethrowing)", problem);
                // A kept error is logged as severe and rethrown unchecked, which ends the reader
                // thread.
                ExceptionUtils.throwRuntime(problem);
            }
        }

        /**
         * Wraps the message in a task that falls back to onUnhandledMessage. A message with a
         * replication header goes to the replication worker at medium priority and wins if both
         * headers are set. A control header sends it to the main worker at high priority, and
         * anything else goes to the main worker at medium priority.
         */
        private void onMessage(final Message msg) {
            final AtomicBoolean droppable = new AtomicBoolean();
            final Runnable msgWork = new Runnable() {
                @Override public void run() {
                    if (!handleMessage(msg, droppable.get())) {
                        onUnhandledMessage(msg);
                    }
                }
                @Override public String toString() {
                    return "execute msg="+msg;
                }
            };
            boolean isReplicationMessage = msg.getHeader("replicationMessage") != null;
            boolean isControlMessage = msg.getHeader("controlMessage") != null;
            // Only messages with neither header may be dropped under emergency drop. The flag is
            // set before the task is queued, so the task always reads the final value.
            droppable.set(!isReplicationMessage && !isControlMessage);
            if (isReplicationMessage) {
                replicationWorker.onPriorityMedWork(msgWork);
            } else if (isControlMessage) {
                mainWorker.onPriorityHighWork(msgWork);
            } else {
                mainWorker.onPriorityMedWork(msgWork);
            }
        }
    }

    /**
     * True only while the main worker runs a high-priority task, which onMessage uses for
     * control-header messages.
     */
    public boolean isControlThread() {
        if (mainWorker.isCurrentThread() && mainWorker.isCurrentHighPriority()) return true;
        return false;
    }
    
    /**
     * Dataplane and main work share the single main worker thread, so this and isMainThread give
     * the same answer.
     */
    public boolean isDataplaneThread() {
        return mainWorker.isCurrentThread();
    }
    
    public boolean isMainThread() {
        return mainWorker.isCurrentThread();
    }
    
    public boolean isReplicationThread() {
        return replicationWorker.isCurrentThread();
    }
    
    /**
     * Queues the task on the replication worker at high priority and returns that worker's Future
     * for it.
     */
    public Future<Object> executeInResilienceThreadHighPriority(Runnable task) {
        return replicationWorker.onPriorityHighWork(task);
    }

    /**
     * Builds a BundleManager from the properties' classloading context, then delegates to the full
     * constructor.
     */
    public BasicNode(PropertiesContext props, Communications comms, boolean addDefaultProcessors, MessageProcessor... processors) {
    	this(props, comms, addDefaultProcessors, new BundleManager(props.getClassloadingContext()), processors);
    }
    
    /**
     * Sets the node up without starting any thread. It installs the unqueued consumer, adds the
     * given processors and the defaults, logs the properties, adds two error handlers, optionally
     * starts the health monitor and finally creates the lifecycle publisher. startThread must
     * follow.
     */
    public BasicNode(PropertiesContext props, Communications comms, boolean addDefaultProcessors, BundleManager bundleManager, MessageProcessor... processors) {
        super(props, comms);
        this.bundleManager = bundleManager;
        
        registerUnqeuedMessageConsumer();
        
        for (MessageProcessor proc: processors)
            addProcessor(proc);
        
        if (addDefaultProcessors)
            addDefaultProcessors();
        
        if (LOG.isLoggable(Level.INFO)) {
            String propsDescription = Iterables.toString(getProperties());
            String truststorePassword = getProperties().getProperty("javax.net.ssl.trustStorePassword");
            if (truststorePassword != null && truststorePassword.length() > 0) {
                // Every occurrence of a non-empty trust-store password in the logged properties
                // text is replaced by asterisks.
                propsDescription = propsDescription.replace(truststorePassword, "********");
            }
            LOG.info("Instantiating new node "+this+" with comms "+comms+" and properties: "+propsDescription);
        }
        
        // add default error handler
        addErrorHandler(new NodeErrorHandlers.ReportingNodeErrorHandler());

        addErrorHandler(new NodeErrorHandlers.MonitoringNodeErrorHandler());
        
        // The health monitor runs only when this system property is set. Its value is parsed as a
        // fraction of maximum memory, and a non-numeric value makes the constructor throw
        // NumberFormatException.
        if (CloudsoftSystemProperties.MAX_MEM_HEALTH_THRESHOLD.isNonEmpty()) {
            startHealthMonitorRequired(Double.parseDouble(CloudsoftSystemProperties.MAX_MEM_HEALTH_THRESHOLD.getValue()));
        }

        // Created last. MessageReader.start and run use it, so it must exist before startThread.
        lifecyclePublisher = new NodeLifecyclePublisher(getAddress(), getCommunications(), getProperties());
    }

    /**
     * The filter accepts a message if any unqueued processor accepts it. The consumer then asks
     * each processor again and hands the message to the first that accepts. If the registry
     * changes between the two checks, the consumer only logs a warning. Runtime failures are
     * logged and swallowed, except interruption, which is rethrown.
     */
    private void registerUnqeuedMessageConsumer() {
        // Messages accepted by an unqueued processor are consumed directly, bypassing the worker queues.
        Filter<Message> filter = new Filter<Message>() {
            @Override public boolean accept(Message msg) {
                for (MessageProcessor p : unqueuedProcessorRegistry) {
                    if (p.acceptsMessage(msg)) {
                        return true;
                    }
                }
                return false;
            }
        };
        Consumer<Message> consumer = new Consumer<Message>() {
            @Override public void consume(Message msg) {
                try {
                    for (MessageProcessor p : unqueuedProcessorRegistry) {
                        if (p.acceptsMessage(msg)) {
                            if (LOG.isLoggable(Level.FINER))
                                LOG.finer("node "+getAddress()+" consuming unqueued message '"+msg+"' at "+p);
                            p.processMessage(msg);
                            return;
                        }
                    }
                    LOG.warning("Node accepted unqueued message '"+msg+"', but did not handle it, at "+getAddress());
                } catch (RuntimeInterruptedException e) {
                    throw e;
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "Problem processing message '"+msg+"' at node "+getAddress(), e);
                }
            }
        };
        getRawCommunications().addUnqueuedMessageConsumer(filter, consumer);
    }

	public BundleManager getBundleManager() {
		return bundleManager;
	}
	
    /**
     * HealthCheckProcessor is the only default added as unqueued, so health-check replies skip the
     * worker queues even when those are backed up. The WorkrateProcessor is also stored in a field
     * for dumpNodeDiagnostics. onRevert calls this method again to restore the defaults.
     */
    public void addDefaultProcessors() {
        // node-lifecycle processors
        addProcessor(new AddProcessorProcessor());
        addUnqueuedProcessor(new HealthCheckProcessor());
        addProcessor(new ShutdownProcessor());
        addProcessor(new KillProcessor());
        addProcessor(new DumpDiagnosticsProcessor());
        addProcessor(new RevertProcessor());
                
        // diagnostic processors
        addProcessor(new MachineLoadReporter());
        addProcessor(workrateProcessor = new WorkrateProcessor());
        addProcessor(new BundleUpdateProcessor(getProperties().getClassloadingContext()));
        addProcessor(new NodeQueueMonitoringProcessor());
    }
    
    public void addLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }
    
    public void removeLifecyleListener(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }
    
    /**
     * Uses the ten-minute default gap for both the node dump and the JVM dump.
     */
    public void dumpDiagnosticsIfNotDoneRecently(Logger log, Level level) {
        dumpDiagnosticsIfNotDoneRecently(log, level, MIN_TIME_BETWEEN_DUMPS);
    }
    
    /**
     * The node dump and the JVM dump are throttled separately, each against the same minimum gap.
     */
    public void dumpDiagnosticsIfNotDoneRecently(Logger log, Level level, long minTimeBetweenDumps) {
        dumpNodeDiagnosticsIfNotDoneRecently(log, level, minTimeBetweenDumps);
        ResourceUsageUtils.dumpJvmDiagnosticsIfNotDoneRecently(log, level, minTimeBetweenDumps);
    }
    
    public void dumpDiagnostics(Logger log, Level level) {
        dumpNodeDiagnostics(log, level);
        ResourceUsageUtils.dumpJvmDiagnostics(log, level);
    }
    
    /**
     * Dumps only when strictly more than the gap has passed. With a 600000 ms gap and the last
     * dump at 1000000, a call at 1500000 (500000 elapsed) is skipped, while one at 1700000 (700000
     * elapsed) dumps.
     */
    public void dumpNodeDiagnosticsIfNotDoneRecently(Logger log, Level level, long minTimeBetweenDumps) {
        if (System.currentTimeMillis()-lastNodeDumpTime > minTimeBetweenDumps) {
            dumpNodeDiagnostics(log, level);
        } else {
            if (LOG.isLoggable(Level.FINE))
                LOG.fine("Not dumping node diagnostics because done previously "+
                        TimeUtils.makeTimeString(System.currentTimeMillis()-lastNodeDumpTime)+" ago");
        }
    }

    /**
     * The header goes to this class's logger and the report to the given log. The timestamp is
     * updated before the report is built, so a failing report still counts for throttling.
     */
    public void dumpNodeDiagnostics(Logger log, Level level) {
        LOG.log(level, "Dumping node diagnostics to: "+log.getName());

        lastNodeDumpTime = System.currentTimeMillis();
        // Null when addDefaultProcessors was never called; then only the header line is logged.
        if (workrateProcessor != null) {
            // get current snapshot
            WorkrateReport workrateReport = workrateProcessor.peekWorkrateReport();
            log.log(level, workrateReport.toString());
        }
    }
    
    /**
     * preAttach runs even if an equal processor is already registered, and the processor is added
     * only when contains (by equals) finds no match. Registry order follows first addition.
     */
    public void addProcessor(@NonNull MessageProcessor proc) {
        if (proc instanceof NodeAttachable) {
            ((NodeAttachable) proc).preAttach(this);
        }
        if (!processorRegistry.contains(proc))
            processorRegistry.add(proc);
    }
    /**
     * postDetach runs only if the processor was actually present and removed.
     */
    public void removeProcessor(MessageProcessor proc) {
        if (processorRegistry.remove(proc)) {
            if (LOG.isLoggable(Level.FINE))
                LOG.fine("node "+this+" removed node processor "+proc);
            if (proc instanceof NodeAttachable) {
                ((NodeAttachable)proc).postDetach(this);
            }
        }
    }

    /**
     * Same attach-then-add-if-absent rule as addProcessor, applied to the unqueued registry.
     */
    public void addUnqueuedProcessor(@NonNull MessageProcessor proc) {
        if (proc instanceof NodeAttachable) {
            ((NodeAttachable) proc).preAttach(this);
        }
        if (!unqueuedProcessorRegistry.contains(proc))
            unqueuedProcessorRegistry.add(proc);
    }

    /**
     * Detaches only a processor that was actually present.
     */
    public void removeUnqueuedProcessor(@NonNull MessageProcessor proc) {
        if (unqueuedProcessorRegistry.remove(proc)) {
            if (proc instanceof NodeAttachable) {
                ((NodeAttachable)proc).postDetach(this);
            }
        }
    }

    /**
     * A read-only view backed by the live registry, so later additions and removals show through.
     */
    public Collection<MessageProcessor> getMessageProcessors() {
        return Collections.unmodifiableList(processorRegistry);
    }

    /**
     * Synchronised so concurrent callers run one after another; the second reaches start() after
     * toldToStart is set and throws IllegalStateException.
     */
    public synchronized BasicNode startThread() {
        return start();
    }

    /**
     * Both workers are created before the reader because the reader routes to both from its first
     * message. The flag is set only after the reader's start, which may block for up to 2 s
     * waiting for the online notification. Listeners are told afterwards.
     */
    private BasicNode start() {
        if (toldToStart.get())
            throw new IllegalStateException("Cannot start multiple times: node="+getAddress());
        
        replicationWorker = new PrioritisedWorker(getAmalgamatedErrorHandler(), getAddress()+"-replication").start();
        mainWorker = new PrioritisedWorker(getAmalgamatedErrorHandler(), getAddress()+"-main").start();
        messageReader = new MessageReader().start();
        toldToStart.set(true);
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onStarted();
        }
        return this;        
    }

    /**
     * Treats interruption, I/O, rejected execution and cancellation as expected during teardown,
     * and unwraps RuntimeWrappedException recursively. For example, a wrapped IOException counts
     * as expected, while a wrapped IllegalStateException does not.
     */
    private boolean isValidErrorDuringShutdown(Throwable e) {
        if (e instanceof InterruptedException) return true;
        if (e instanceof RuntimeInterruptedException) return true;
        if (e instanceof IOException) return true;
        if (e instanceof RejectedExecutionException) return true;
        if (e instanceof CancellationException) return true;
        if (e instanceof RuntimeWrappedException) return isValidErrorDuringShutdown(((RuntimeWrappedException)e).getTargetException());
        return false;
    }

    /**
     * Gives each message processor a chance to consume the message (in order of registration) until one of them says
     * they can handle it.
     * 
     * @return true if one of the message processors had accepted the message, or the message was ignored as belonging
     *         to a superseded transition
     */
    protected boolean handleMessage(final Message msg, final boolean droppable) {
        // Runs on whichever worker the reader chose.
        if (LOG.isLoggable(Level.FINER))
            LOG.finer("node "+getAddress()+" attempting to handle message: node="+getAddress()+"; msg="+msg);

        final String receiptId = msg.getHeader("requestReceiptId");
        final String transitionId = msg.getHeader("transitionId");
        final String supersededTransitionId = msg.getHeader("supersededTransitionId");

        Throwable errorProcessingMessage = null;
        boolean unprocessedMessage = true;
        
        // Any supersession named by this message is recorded before its own transitionId is
        // checked, so it applies to this message and later ones.
        if (supersededTransitionId != null) {
            supersededTransitionsRecorder.recordSuperseded(transitionId, supersededTransitionId);
        }
        if (supersededTransitionsRecorder.isSuperseded(transitionId)) {
            // ignore messages of superseded transitions
            LOG.info("Ignoring message relating to superseded transition "+transitionId+"; message="+msg);
            // Returning before the try block means a superseded message sends no delivery receipt,
            // even if it asked for one.
            return true;
        }
        
        try {
            for (MessageProcessor p : processorRegistry) {
                // Under emergency drop, droppable messages skip every non-control processor. Such
                // a message then ends unprocessed, and onUnhandledMessage returns early in that
                // mode.
                if (emergencyDropNonControl && droppable && !(p instanceof MessageProcessor.ControlMessageProcessor)) continue;
                if (p.acceptsMessage(msg)) {
                    if (LOG.isLoggable(Level.FINER)) 
                        LOG.finer("node "+getAddress()+" dispatch loop processing '"+msg+"' at "+p);
                    // Cleared before processing, so a processor that throws produces an error
                    // receipt rather than an "unprocessed" one.
                    unprocessedMessage = false;
                    p.processMessage(msg);
                    // The finally block still runs after this return, so the success receipt is
                    // sent.
                    return true;
                }
            }
            LOG.warning("Node did NOT process message: node="+getAddress()+
                    (emergencyDropNonControl ? "; emergencyDrop" : "") +
                    "; msg="+msg +
                    (LOG.isLoggable(Level.FINER) ? "; processors="+processorRegistry : ""));
            // No processor accepted the message; the finally block sends an "Unprocessed message"
            // error receipt naming only the message type.
            return false;
        } catch (RuntimeInterruptedException e) {
            throw e;
        } catch (Throwable t) {
            // Errors are caught as well. A checked InterruptedException is rethrown unchecked, and
            // any other failure is reported through error() and recorded for the receipt.
            if (t instanceof InterruptedException) throw new RuntimeInterruptedException((InterruptedException) t);
            error("Error when handling message " + msg + ": "+t, t);
            errorProcessingMessage = t;
        } finally {
            // Picks one of three receipts: unprocessed error, processing error, or plain success.
            // All go to the manager. A CommsException is logged, while other send failures
            // propagate out of the finally block.
            if (receiptId != null) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("node dispatch loop sending delivery receipt: receipt="+receiptId+"; node="+getAddress()+"; "+(unprocessedMessage ? "unprocessed" : "success=" + (errorProcessingMessage == null))+"; msg="+msg);
                try {
                    Message deliveryReciptMsg;
                    if (unprocessedMessage) {
                        // Send a failure receipt naming only the message type
                        String msgType = BasicControlMessageFactory.INSTANCE.getType(msg);
                        deliveryReciptMsg = BasicControlMessageFactory.INSTANCE.newDeliveryReceiptError(receiptId, new KnownRuntimeException("Unprocessed message "+msgType));
                    } else if (errorProcessingMessage != null) {
                        deliveryReciptMsg = BasicControlMessageFactory.INSTANCE.newDeliveryReceiptError(receiptId, errorProcessingMessage);
                    } else {
                        deliveryReciptMsg = BasicControlMessageFactory.INSTANCE.newDeliveryReceipt(receiptId);
                    }
                    
                    // Send to the manager location
                    getCommunications().sendControlMessage(deliveryReciptMsg, NodeCommunications.ControlDestination.MANAGER);
                    
                } catch (CommsException e) {
                    Loggers.ERRORS.log(Level.WARNING, "Error sending receipt to manager: receipt="+receiptId+"; sender="+getAddress(), e);
                }
            }
        }
        // Reached only after a processor threw a non-interrupt failure. unprocessedMessage is
        // false here, so the message counts as handled and no unhandled error follows.
        return !unprocessedMessage;
    }

    long totalProcessingTime = 0;
    long numProcessed = 0;
    
    /**
     * Silent during emergency drop. Otherwise, at INFO level, it logs every envelope header before
     * reporting the missing handler through error().
     */
    protected void onUnhandledMessage(Message msg) {
        if (emergencyDropNonControl) return;
        if (LOG.isLoggable(Level.INFO)) {
            StringBuilder sb = new StringBuilder();
            sb.append("This node ("+this+") dispatch doesn't handle '"+msg+"', sending error. Message Headers are:\n");
            
            MessageEnvelope envelope = msg.getEnvelope();
            Iterator<KeyValuePair<String, String>> iterator = envelope.iterator();
            while(iterator.hasNext()) {
                KeyValuePair<String, String> next = iterator.next();
                sb.append("  -- "+next.getKey()+"="+next.getValue()+"\n");
            }
            
            LOG.log(Level.INFO, sb.toString());
        }
        error("No handler for message: " + msg);
    }

    /**
     * Handles NODE_REVERT messages by resetting the queued processors to the defaults.
     */
    private class RevertProcessor extends ControlMessageProcessorForType {
        public RevertProcessor() {
            super("NODE_REVERT");
        }

        @Override
        public void processMessage(Message msg) {
    		String transitionId = msg.getHeader("transitionId");
            onRevert(transitionId);
        }
    }

    /**
     * Detaches every attachable queued processor, clears the registry and re-adds the defaults, so
     * processors given at construction or added by NODE_ADD_PROCESSOR are dropped. This runs
     * inside dispatch; the copy-on-write list keeps the current iteration on its snapshot. Only
     * the queued registry is cleared.
     */
    private void onRevert(String transitionId) {
    	LOG.info("node "+this+" reverting");
        for (MessageProcessor p: processorRegistry) {
            if (p instanceof NodeAttachable) {
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("node "+this+" reverting: detaching "+p);
                ((NodeAttachable)p).postDetach(this);
            }
        }
        processorRegistry.clear();
        addDefaultProcessors();
    }

    /**
     * Uses the ten-second per-thread join timeout.
     */
    protected void onShutdown(BasicControlMessageFactory.TransitionId transitionId) {
    	onShutdown(transitionId, NODE_THREAD_SHUTDOWN_TIMEOUT);
    }
    
    /**
     * Checks the reader, then the main worker, then the replication worker. Each gets the full
     * timeout, so the worst case is about three timeouts. A thread that was never created counts
     * as terminated.
     */
    public boolean awaitTermination(long timeout) throws InterruptedException {
        if ((messageReader != null && !messageReader.awaitTermination(timeout))
                || (mainWorker != null && !mainWorker.awaitTermination(timeout))
                || (replicationWorker != null && !replicationWorker.awaitTermination(timeout))) {
        	return false;
        } else {
        	return true;
        }
    }
    
    /**
     * Sets the shutdown flag first, so the reader loop stops and teardown interruptions are not
     * treated as errors. It then detaches processors and error handlers, where each failure is
     * logged and skipped. After that it stops the health monitor and the threads, sends the
     * offline message, disposes the communications and notifies the listeners.
     */
    protected void onShutdown(BasicControlMessageFactory.TransitionId transitionId, long nodeThreadShutdownTimeout) {
        toldToShutdown.set(true);
        for (MessageProcessor p : processorRegistry ) {
            if (p instanceof NodeAttachable) {
                try {
                    ((NodeAttachable)p).postDetach(this);
                } catch (RuntimeInterruptedException e) {
                    // We're finishing at the best of times.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                    LOG.log(Level.WARNING, "Continuing shutdown after problem detaching message-processor "+p, e);
                }
            }
        }
        for (NodeErrorHandler errorHandler : getErrorHandlers()) {
            if (errorHandler instanceof NodeAttachable) {
                try {
                    ((NodeAttachable)errorHandler).postDetach(this);
                } catch (RuntimeInterruptedException e) {
                    // We're finishing at the best of times.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                    LOG.log(Level.WARNING, "Continuing shutdown after problem detaching error-handler "+errorHandler, e);
                }
            }
        }

        stopHealthMonitor();

        shutdownThreads(nodeThreadShutdownTimeout);

        // The offline message is sent after the threads stop but before the communications are
        // disposed; sendSafely logs any send failure.
        lifecyclePublisher.onNodeStopping();
        
        getCommunications().dispose();

        for (LifecycleListener listener : lifecycleListeners) {
            listener.onStopped();
        }
    }

    /**
     * Disposes the communications first, then interrupts the threads without waiting (-1). It
     * finishes with onShutdown, also at -1, which interrupts again and runs the detach, offline
     * and listener steps.
     */
    public void kill() {
        LOG.info("Killing node "+getAddress());
        
        toldToKill.set(true);
        getCommunications().dispose();
        shutdownThreads(-1L);
        onShutdown(BasicControlMessageFactory.NULL_TRANSITION_ID, -1L);
    }

    /**
     * Stops the reader, then the main worker, then the replication worker. An interruption is only
     * recorded in the thread's status, so the remaining threads are still stopped.
     */
    private void shutdownThreads(long nodeThreadShutdownTimeout) {
        if (messageReader != null) {
            try {
                messageReader.shutdown(nodeThreadShutdownTimeout);
            } catch (RuntimeInterruptedException e) {
                // We're finishing at the best of times.
                Thread.currentThread().interrupt();
            } catch (InterruptedException e) {
                // We're finishing at the best of times.
                Thread.currentThread().interrupt();
            }                
        }
        if (mainWorker != null) {
            try {
                mainWorker.shutdown(nodeThreadShutdownTimeout);
            } catch (RuntimeInterruptedException e) {
                // We're finishing at the best of times.
                Thread.currentThread().interrupt();
            } catch (InterruptedException e) {
                // We're finishing at the best of times.
                Thread.currentThread().interrupt();
            }                
        }
        if (replicationWorker != null) {
            try {
                replicationWorker.shutdown(nodeThreadShutdownTimeout);
            } catch (RuntimeInterruptedException e) {
                // We're finishing at the best of times.
                Thread.currentThread().interrupt();
            } catch (InterruptedException e) {
                // We're finishing at the best of times.
                Thread.currentThread().interrupt();
            }                
        }
    }

    /**
     * Shutdown runs on a separate thread because it joins the main worker, which is the thread
     * running this processor. Joining the current thread would just block until the timeout.
     */
    private class ShutdownProcessor extends ControlMessageProcessorForType {
        public ShutdownProcessor() {
            super("NODE_SHUTDOWN");
        }

        @Override
        public void processMessage(final Message msg) {
            LOG.warning("Received shutdown request; shutting down node "+getAddress());
            
            CloudsoftThreadFactory.createThread(getAddress()+"-shutdown", new Runnable() {
                @Override public void run() {
                    // Wraps the message's transitionId header in a TransitionId for onShutdown.
                    BasicControlMessageFactory.TransitionId transitionId = new BasicControlMessageFactory.TransitionId(msg.getHeader("transitionId"));
                    onShutdown(transitionId);
                }
            }, true);
        }
    }

    /**
     * Runs kill directly on the worker thread. kill passes -1 timeouts and never joins, so it does
     * not wait on its own thread.
     */
    private class KillProcessor extends ControlMessageProcessorForType {
        public KillProcessor() {
            super("node.kill");
        }

        @Override
        public void processMessage(final Message msg) {
            LOG.warning("Received kill request; killing node "+BasicNode.this.getAddress());
            BasicNode.this.kill();
        }
    }

    /**
     * Writes node and JVM diagnostics to the diagnostics logger at INFO. This path skips the
     * throttle.
     */
    private class DumpDiagnosticsProcessor extends ControlMessageProcessorForType {
        public DumpDiagnosticsProcessor() {
            super("NODE_DUMP_DIAGNOSTICS");
        }

        @Override
        public void processMessage(final Message msg) {
            LOG.warning("Received dump-diagnostics request; dumping diagnostics of node "+getAddress());
            BasicNode.this.dumpDiagnostics(Loggers.DIAGNOSTICS, Level.INFO);
        }
    }

    /**
     * Reads the payload as properties and takes the class name from the "processor:" key. It
     * creates the processor through the properties context and adds it to the queued registry.
     * Failures go through error(), and processors added this way are removed by a later revert.
     */
    private class AddProcessorProcessor extends ControlMessageProcessorForType {
        public AddProcessorProcessor() {
            super("NODE_ADD_PROCESSOR");
        }
        
        @Override
        public void processMessage(Message msg) {
            String processorClazz;
            try {
                PropertiesContext props = getProperties().instantiateProperties(msg.getPayload());
                processorClazz = props.getProperty("processor:");
                
                if (processorClazz==null) {
                    NodeLoggers.MESSAGES.warning("Ignoring null message-processor class: node="+getAddress()+"; msg="+msg);
                    return;
                }
                
                try {
                    MessageProcessor p = (MessageProcessor) getProperties().instantiate(processorClazz);
                    addProcessor(p);
                } catch (ReflectionUtils.ReflectionNotFoundException e) {
                    error("Failed to instantiate message processor '"+processorClazz+"': "+e, e);
                }
                
            } catch (IOException e) {
                error("Couldn't read propreties payload ("+msg+"): "+e, e);
            } catch (ClassNotFoundException e) {
                error("Couldn't instantiate propreties payload ("+msg+"): "+e, e);
            }
        }
    }

    /**
     * Runs as an unqueued processor. It replies to the manager only when a correlationId header is
     * present; otherwise the message is consumed with no reply.
     */
    private class HealthCheckProcessor extends ControlMessageProcessorForType {
        public HealthCheckProcessor() {
            super("HEALTH_CHECK");
        }

        @Override
        public void processMessage(Message msg) {
            String correlationId = msg.getHeader("correlationId");
            if (correlationId != null) {
                Message resp = BasicControlMessageFactory.INSTANCE.newHealthCheckResponseMessage(correlationId);
                getCommunications().sendControlMessage(resp, NodeCommunications.ControlDestination.MANAGER);
            }
        }
    }

    /**
     * Watches the combined worker queue length on a scheduled thread and moves between normal,
     * warning and error states. Entering the error state can turn on emergency dropping.
     */
    private class NodeQueueMonitoringProcessor extends ControlMessageProcessorForType implements NodeAttachable {
        ScheduledExecutorService nodeQueueMonitorExecutor = null;
        /**
         * Thresholds are queue lengths; period is in milliseconds.
         */
        int spikeWarning = 0, spikeError = 0, spikeClear = 0, period = 0;
        boolean dropOnSpikeError = false;
        /**
         * 0 is normal, 1 is warning, 2 is error.
         */
        int lastState = 0;
        /**
         * Once detached, further configuration messages are refused.
         */
        boolean detached = false;
        
        public NodeQueueMonitoringProcessor() {
            super("node.queue.monitoring");
        }
        
        @Override
        public synchronized void processMessage(Message msg) {
            if (detached) {
                LOG.warning("not setting period because node "+getAddress()+" has been shut down");
                return;
            }
            try {
                PropertiesContext props = getProperties().instantiateProperties(msg.getPayload());
                // A period of zero or less stops any existing monitor and starts no new one.
                // Missing or non-numeric values throw NumberFormatException, which reaches
                // handleMessage as a processing error.
                period = Integer.parseInt(props.getProperty("period"));
                
                if (nodeQueueMonitorExecutor != null) {
                    if (LOG.isLoggable(Level.FINE)) 
                        LOG.log(Level.FINE, "On configuring queue-monitor, shutting down old node-queue-monitor executor at node "+getAddress());
                    // Reconfiguring replaces the old executor, so the schedule restarts with the
                    // new settings.
                    nodeQueueMonitorExecutor.shutdownNow();
                    nodeQueueMonitorExecutor = null;
                }

                if (period > 0) {
                    spikeWarning = Integer.parseInt(props.getProperty("spike_warning"));
                    spikeError = Integer.parseInt(props.getProperty("spike_error"));
                    spikeClear = Integer.parseInt(props.getProperty("spike_cleared"));
                    dropOnSpikeError = Boolean.parseBoolean(props.getProperty("drop"));

                    nodeQueueMonitorExecutor = Executors.newSingleThreadScheduledExecutor(CloudsoftThreadFactory.newThreadFactory("node-queue-monitor-for-" + getAddress()));
                    // Fixed-rate schedule whose first run comes one period after configuration.
                    nodeQueueMonitorExecutor.scheduleAtFixedRate(new Runnable() {
                        @Override public void run() {
                            try {
                                int thisQueueLength = mainWorker.getCombinedQueueLength()+replicationWorker.getCombinedQueueLength();
                                
                                if (lastState > 0)
                                    LOG.info("node " + getAddress() + " queue in " + (emergencyDropNonControl ? "error (DROPPING)" : "warning") + " state, queue size now " + thisQueueLength);
                                
                                // After a warning or error, a length at or below the clear
                                // threshold triggers two garbage collections. The length is then
                                // measured again from the communications' incoming queue, not the
                                // workers.
                                if (thisQueueLength <= spikeClear && lastState >= 1) {
                                    LOG.info("node " + getAddress() + " queue appears cleared, queue size now " + thisQueueLength + "; forcing garbage collection (" + ResourceUsageUtils.getMemoryUsageString() + ") and recomputing queue length to be sure");
                                    System.gc(); System.gc();
                                    thisQueueLength = getCommunications().getIncomingQueueLength();
                                    LOG.info("node " + getAddress() + " queue size now " + thisQueueLength + " after GC (" + ResourceUsageUtils.getMemoryUsageString() + ")");
                                }
                                
                                // Example with warning 100, error 500, clear 20 and drop on. 150
                                // from state 0 gives state 1 and a WARNING event, and 600 gives
                                // state 2 and starts dropping. 300 in state 2 changes nothing, so
                                // dropping continues. 10 returns to state 0, sends INFO and stops
                                // dropping. Lengths from 21 to 99 never change state.
                                if (thisQueueLength <= spikeClear) {
                                    if (lastState >= 1) {
                                        lastState = 0;
                                        LOG.warning("node " + getAddress() + " queue cleared, queue size now " + thisQueueLength);
                                        sendToMonitor(BasicControlMessageFactory.NodeQueue.newEventMessage("INFO", getAddress(), "Node queue seems healthy again."));
                                        emergencyDropNonControl = false;
                                    }
                                } else if (thisQueueLength >= spikeWarning) {
                                    if (thisQueueLength < spikeError) {
                                        if (lastState == 0) {
                                            lastState = 1;
                                            LOG.warning("node " + getAddress() + " queue long (warning), queue size " + thisQueueLength);
                                            sendToMonitor(BasicControlMessageFactory.NodeQueue.newEventMessage("WARNING", getAddress(), "Node queue is long and growing."));
                                        }
                                    } else {
                                        if (lastState < 2) {
                                            lastState = 2;
                                            // Dropping is switched on only when the "drop"
                                            // property was true.
                                            if (dropOnSpikeError) {
                                                LOG.severe("node " + getAddress() + " queue too long (error), NOW DROPPING, queue size " + thisQueueLength);
                                                emergencyDropNonControl = true;
                                                sendToMonitor(BasicControlMessageFactory.NodeQueue.newEventMessage("ERROR", getAddress(), "Node queue is too long. Messages will likely be dropped."));
                                            } else {
                                                LOG.severe("node " + getAddress() + " queue too long (error), MAY FAIL, queue size " + thisQueueLength);
                                                sendToMonitor(BasicControlMessageFactory.NodeQueue.newEventMessage("ERROR", getAddress(), "Node queue is too long. Node may die."));
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                // Logs and rethrows. A ScheduledExecutorService suppresses later
                                // runs of a periodic task that throws, so monitoring stops until
                                // it is reconfigured.
                                LOG.log(Level.WARNING, "Error during node-queue-monitor at "+getAddress(), t);
                                ExceptionUtils.throwRuntime(t);
                            }
                        }}, period, period, TimeUnit.MILLISECONDS);
                }
            } catch (IOException e) {
                error("Couldn't read propreties payload ("+msg+"): "+e, e);
            } catch (ClassNotFoundException e) {
                error("Couldn't instantiate propreties payload ("+msg+"): "+e, e);
            }
        }
        
        /**
         * Interruptions are rethrown. Other failures are logged at fine level once the node is
         * disposed, and rethrown otherwise.
         */
        public void sendToMonitor(Message msg) {
            try {
                getCommunications().sendControlMessage(msg, NodeCommunications.ControlDestination.MONITOR);
            } catch (RuntimeInterruptedException e) {
                // We're finishing at the best of times.
                Thread.currentThread().interrupt();
                throw e;
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    ExceptionUtils.throwRuntime(e);
                }
                if (isDisposed()) {
                    if (LOG.isLoggable(Level.FINE)) 
                        LOG.log(Level.FINE, "Failed to send message to montior: sender="+getAddress()+"; msg="+msg, e);
                } else {
                    ExceptionUtils.throwRuntime(e);
                }
            }
        }
        
        @Override
        public void preAttach(Node node) {
        }

        /**
         * shutdownNow stops the executor and interrupts a running check. The processor is also
         * marked detached so later configuration is refused.
         */
        @Override
        public synchronized void postDetach(Node node) {
            detached = true;
            if (nodeQueueMonitorExecutor != null) {
                if (LOG.isLoggable(Level.FINE)) 
                    LOG.log(Level.FINE, "On detach, shutting down node-queue-monitor executor at node "+node.getAddress());
                nodeQueueMonitorExecutor.shutdownNow();
                nodeQueueMonitorExecutor = null;
            } else {
                if (LOG.isLoggable(Level.FINE)) 
                    LOG.log(Level.FINE, "On detach, no node-queue-monitor executor at node "+node.getAddress());
            }
        }
    }

    public boolean isStarted() {
        return toldToStart.get();
    }

    /**
     * True after either shutdown or kill; nothing resets it.
     */
    public boolean isDisposed() {
        if (toldToShutdown.get() || toldToKill.get()) return true;
        return false;
    }

    public void shutdown() {
        onShutdown(BasicControlMessageFactory.NULL_TRANSITION_ID);
    }
    
    @Override
    public boolean isRunning() {
        // Running means started and not yet disposed.
        if (isStarted() && !isDisposed()) return true;
        return false;
    }

    /**
     * Uses the fixed one-second check period.
     */
    private void startHealthMonitorRequired(final double memFractionLimit) {
        startHealthMonitor(HEALTH_MONITOR_PERIOD, memFractionLimit);
    }

    private void stopHealthMonitor() {
        if (healthMonitor != null) {
            healthMonitor.interrupt();
            healthMonitor = null;
        }
    }
    
    /**
     * Starts only when the resource-usage logger is enabled at WARNING and no monitor exists.
     * Example: with limit 0.9 and 95% of maximum memory in use, each check calls the throttled
     * dump, so diagnostics appear at most once per ten minutes.
     */
    private void startHealthMonitor(long periodMillis, final double memFractionLimit) {
        if (Loggers.RESOURCE_USAGE.isLoggable(Level.WARNING)
                && healthMonitor == null) {
            healthMonitor = CloudsoftThreadFactory.createThreadRunningPeriodically("health monitor", new Runnable() {
                @Override public void run() {
                    try {
                        if (ResourceUsageUtils.getFractionUsedOfMax() > memFractionLimit) {
                            dumpDiagnosticsIfNotDoneRecently(Loggers.RESOURCE_USAGE, Level.INFO);
                        }
                    } catch (RuntimeInterruptedException e) {
                        // We're finishing at the best of times.
                        Thread.currentThread().interrupt();
                    }
                }
            }, (int) periodMillis, false, false);
            // Daemon status is set before start, as Thread requires, so this thread does not keep
            // the JVM alive.
            healthMonitor.setDaemon(true);
            healthMonitor.start();
        }
    }

    /**
     * Collects items from the communications, then from each processor that contributes workrate,
     * then adds the node capacity item with idle times reset.
     */
    @Override
    public void contributeWorkrateItems(WorkrateReport report) {
        if (getCommunications() != null) {
            getCommunications().contributeWorkrateItems(report);
        }
        for (MessageProcessor messageProcessor : getMessageProcessors()) {
            if (messageProcessor instanceof WorkrateContributor) {
                ((WorkrateContributor) messageProcessor).contributeWorkrateItems(report);
            }
        }
        WorkrateItem item = makeCapacityWorkrateItem(true);
        if (item != null) {
            report.addItem(item);
        }
    }
    
    @Override
    public Collection<WorkrateItem> peekWorkrateItems() {
        LinkedList<WorkrateItem> items = new LinkedList<WorkrateItem>();
        if (getCommunications() != null) {
            items.addAll(getCommunications().peekWorkrateItems());
        }
        for (MessageProcessor messageProcessor : getMessageProcessors()) {
            if (messageProcessor instanceof WorkrateContributor) {
                items.addAll(((WorkrateContributor) messageProcessor).peekWorkrateItems());
            }
        }
        WorkrateItem item = makeCapacityWorkrateItem(false);
        if (item != null) {
            items.add(item);
        }
        return items;
    }

    /**
     * Builds the capacity item from the main high-priority queue, the main medium plus low queues,
     * the replication queue and both idle times. Before start the workers are null, so the failure
     * is logged and null is returned, which callers skip. Interruptions are rethrown.
     */
    private WorkrateItem makeCapacityWorkrateItem(boolean reset) {
        WorkrateItem item = null;
        try {
            item = new BasicNodeCapacityItem(
                    mainWorker.getPriorityHighQueueLength(), 
                    mainWorker.getPriorityMedQueueLength() + mainWorker.getPriorityLowQueueLength(), 
                    replicationWorker.getCombinedQueueLength(), 
                    mainWorker.getIdleTime(reset), 
                    replicationWorker.getIdleTime(reset));
        } catch (RuntimeInterruptedException e) {
            // We're finishing at the best of times.
            Thread.currentThread().interrupt();
            throw e;
        } catch (Throwable t) {
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                throw new RuntimeInterruptedException((InterruptedException) t);
            }
            LOG.log(Level.SEVERE, "exception trying to make workrate item at "+this+", ignoring: "+t, t);
        }
        return item;
    }
}
