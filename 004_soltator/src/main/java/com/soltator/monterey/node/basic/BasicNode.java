/*
 * Runs a messaging node. A reader thread takes each message from the node's communications and
 * unpacks composite messages. It queues each one on one of two prioritised workers, main or
 * replication, chosen by its headers. The worker then runs handleMessage, which gives the message
 * to the first accepting processor in an ordered registry and sends any requested delivery
 * receipt. A second registry of unqueued processors is reached through a filter and consumer
 * registered with the raw communications, so those messages skip the worker queues. startThread
 * may be called once; shutdown or kill then detaches processors, stops the threads, publishes an
 * offline message and disposes the communications. Control processors handle shutdown, kill,
 * revert, diagnostics dumps, dynamic processor loading and queue-length monitoring; the queue
 * monitor can switch on emergency dropping of ordinary messages.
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

public class BasicNode extends AbstractNode implements WorkrateContributor {

	private static final Logger LOG = Loggers.getLogger(BasicNode.class);

	/**
	 * Default minimum gap for the throttled diagnostics dumps, in milliseconds: 10*60*1000 =
	 * 600000.
	 */
	private static final long MIN_TIME_BETWEEN_DUMPS = 10*60*1000; // 10 minutes
	/**
	 * Milliseconds each node thread is given to finish in a normal shutdown; kill passes -1
	 * instead, so nothing is waited for.
	 */
	private static final long NODE_THREAD_SHUTDOWN_TIMEOUT = 10*1000;
	/**
	 * Period in milliseconds of the health monitor thread, which only exists when the memory
	 * threshold system property is set.
	 */
	private static final int HEALTH_MONITOR_PERIOD = 1000;
	
	/**
	 * Created in start(); null before that, which shutdownThreads and awaitTermination test for.
	 */
	private MessageReader messageReader;

	/**
	 * Takes control messages at high priority and ordinary messages at medium priority; null
	 * before start(), so the isXxxThread checks and workrate methods depend on start having run.
	 */
	private PrioritisedWorker mainWorker;
	
	/**
	 * Takes messages carrying the replicationMessage header, plus tasks passed to
	 * executeInResilienceThreadHighPriority.
	 */
	private PrioritisedWorker replicationWorker;
	
	private Thread healthMonitor;
	
    /**
     * Searched in order by handleMessage, and the first processor that accepts a message wins, so
     * insertion order is precedence. Copy-on-write lets dispatch iterate a snapshot while
     * processors are added or removed on other threads, for example by NODE_ADD_PROCESSOR or a
     * revert.
     */
    private final List<MessageProcessor> processorRegistry = new CopyOnWriteArrayList<MessageProcessor>();
    
    /**
     * Processors consulted by the unqueued filter and consumer rather than by handleMessage; they
     * never run on a worker thread.
     */
    private final List<MessageProcessor> unqueuedProcessorRegistry = new CopyOnWriteArrayList<MessageProcessor>();

    /**
     * start() refuses a second call once this is true; it is set only after all three threads have
     * started.
     */
    private final AtomicBoolean toldToStart = new AtomicBoolean(false);

    /**
     * Read with toldToKill by isDisposed, which ends the reader loop and decides whether
     * shutdown-time errors are ignored.
     */
    private final AtomicBoolean toldToShutdown = new AtomicBoolean(false);

    private final AtomicBoolean toldToKill = new AtomicBoolean(false);
    
    /**
     * Each listener gets onStarted at the end of start() and onStopped at the end of onShutdown.
     */
    private final Collection<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<LifecycleListener>();
    
    /**
     * Set by the queue monitor when the queue passes spike_error with drop enabled, and cleared
     * when it falls to spike_cleared. While true, handleMessage shows droppable messages only to
     * ControlMessageProcessor instances, and onUnhandledMessage reports nothing.
     */
    private boolean emergencyDropNonControl = false;

    /**
     * Built at the end of the constructor; MessageReader.start locks and waits on its isOnline
     * array, so it must exist before start().
     */
    private NodeLifecyclePublisher lifecyclePublisher;
    
    /**
     * Assigned in addDefaultProcessors and reassigned each time it runs; stays null if default
     * processors were never added, which dumpNodeDiagnostics checks.
     */
    private WorkrateProcessor workrateProcessor;
    
    /**
     * Starts at 0, so the first throttled node dump always finds a gap far above any normal
     * minimum and goes ahead.
     */
    private volatile long lastNodeDumpTime;
    
    /**
     * Consulted on every handled message so that messages for a superseded transition are ignored
     * before any processor sees them.
     */
    private final SupersededTransitionsRecorder supersededTransitionsRecorder = new SupersededTransitionsRecorder();
    
    /** Publishes the node's online/offline messages and notifies waiters on {@code isOnline}
     * when the state changes; starting the message reader waits for the online notification.
     * */
    private static class NodeLifecyclePublisher {
        private final NodeCommunications comms;
        private final NodeId nodeId;
        private final PropertiesContext props;

        /**
         * The one-element array serves as both the flag and the monitor. MessageReader.start
         * synchronizes and waits on this same object, so it must never be replaced, only its
         * element written.
         */
        private boolean[] isOnline = new boolean[] { false };

        public NodeLifecyclePublisher(NodeId nodeId, NodeCommunications comms, PropertiesContext props) {
            this.comms = comms;
            this.nodeId = nodeId;
            this.props = props;
        }

        /**
         * Runs on the reader thread before it reads any message. It sends the online message to
         * the monitor, then wakes MessageReader.start.
         */
        public void onNodeOnline() {
            sendSafely(BasicControlMessageFactory.INSTANCE.newOnlineMessage(nodeId, props));
            setOnlineStateAndNotify(true);
        }

        /**
         * Called by onShutdown after the node threads are stopped and before the communications
         * are disposed, so the communications can still send it.
         */
        public void onNodeStopping() {
            sendSafely(BasicControlMessageFactory.INSTANCE.newOfflineMessage(nodeId));
            setOnlineStateAndNotify(false);
        }

        /**
         * The write and notifyAll happen under the same lock that MessageReader.start holds while
         * it checks and waits. After its wait returns, that method therefore reads the value
         * current at the time.
         */
        private void setOnlineStateAndNotify(boolean newValue) {
            synchronized(isOnline) {
                isOnline[0] = newValue;
                isOnline.notifyAll();
            }
        }

        /**
         * Exceptions never escape: an interruption only restores the thread's interrupt flag, and
         * any other Exception is logged as a warning. A failed send therefore cannot abort startup
         * or shutdown.
         */
        private void sendSafely(Message msg) {
            try {
                comms.sendControlMessage(msg, NodeCommunications.ControlDestination.MONITOR);
            } catch (RuntimeInterruptedException e) {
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
	 * Owns the one thread that reads messages from the communications; it only queues work, so
	 * message handling always runs on a worker thread.
	 */
	private class MessageReader implements Runnable {
        private final Thread thread;
        
        MessageReader() {
            this.thread = CloudsoftThreadFactory.createThread(getAddress().toString() + "-message-reader", this, false);
        }
        
        /**
         * The thread starts while this method holds the isOnline lock, and wait releases the lock.
         * onNodeOnline can only notify once the wait has begun, so the notification cannot be
         * missed. The wait lasts at most 2000 ms; a timeout is only logged, and the reader keeps
         * running.
         */
        MessageReader start() {
            synchronized(lifecyclePublisher.isOnline) {
                thread.start();
                try {
                    lifecyclePublisher.isOnline.wait(2000);
                    if (!lifecyclePublisher.isOnline[0]) {
                        LOG.warning("node "+ getAddress()+" did not emit online notification within 2s (may continue to run in background)");
                    }
                } catch (InterruptedException e) {
                    // let thread continue execution
                    LOG.fine("node "+ getAddress() +" online notification interrupted: "+e);
                }
            }
            return this;
        }
        
        /**
         * Interrupts the thread to break it out of waiting, then waits up to timeout. A thread
         * still alive after that is logged with its stack trace, and shutdown carries on.
         */
        void shutdown(long timeout) throws InterruptedException {
            thread.interrupt();
            if (!awaitTermination(timeout)) {
                LOG.warning("Node " + getAddress() + " failed to shutdown message-reader within " + TimeUtils.makeTimeString(timeout) + 
                        "; continuing; "+Arrays.toString(thread.getStackTrace()));
            }
        }

        boolean awaitTermination(long timeout) throws InterruptedException {
            // A negative timeout skips the join, so kill's -1 only tests liveness. A timeout of 0
            // would make Thread.join wait forever.
            if (timeout >= 0) thread.join(timeout);
            return !thread.isAlive();
        }

        @Override
        public void run() {
            Throwable problem = null;
            try {
                // Wait for message and then dispatch it
                lifecyclePublisher.onNodeOnline();
                while (!isDisposed()) {
                    if (LOG.isLoggable(Level.FINEST)) LOG.finest("Dispatch waiting for message: node="+getAddress());
                    Message msg = getCommunications().nextMessage();
                    // A composite's payload is instantiated as a list, and each child goes through
                    // onMessage in list order. The composite itself is never handed to a
                    // processor.
                    if (BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.CompositeMessage", msg)) {
                        List<Message> children = (List<Message>)getProperties().instantiate(msg.getPayload());
                        for (Message m : children) { 
                            onMessage(m); 
                        }
                    } else {
                        onMessage(msg);
                    }
                }
            } catch (Exception e) {
                // The interrupt flag is restored first. Expected shutdown errors (interrupts, IO,
                // rejected or cancelled tasks, including wrapped ones) are swallowed only when the
                // node is already disposed. The same errors while running are kept and rethrown.
                if (e instanceof RuntimeInterruptedException) Thread.currentThread().interrupt();
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                if (isDisposed() && isValidErrorDuringShutdown(e)) {
                    // ignore so that we treat it like normal being asked to shutdown
                } else {
                    problem = e;
                }
            }
            
            // The error is logged as severe and rethrown, ending the reader thread, so no further
            // messages are read for this node.
            if (problem != null) {
                LOG.log(Level.SEVERE, "Node aborting runtime dispatch loop at "+this+" due to error (rethrowing)", problem);
                ExceptionUtils.throwRuntime(problem);
            }
        }

        private void onMessage(final Message msg) {
            // Set below, before the task is queued, so the worker always reads the final value
            // when it runs handleMessage.
            final AtomicBoolean droppable = new AtomicBoolean();
            final Runnable msgWork = new Runnable() {
                public void run() {
                    if (!handleMessage(msg, droppable.get())) {
                        onUnhandledMessage(msg);
                    }
                };
                
                public String toString() {
                    return "execute msg="+msg;
                }
            };
            // Replication is checked first. A message with both headers goes to the replication
            // worker at medium priority and counts as not droppable.
            final boolean isReplicationMessage = msg.getHeader("replicationMessage") != null;
            final boolean isControlMessage = msg.getHeader("controlMessage") != null;
            
            // Only messages with neither header are droppable, so emergency dropping can never
            // discard control or replication traffic.
            droppable.set(!isReplicationMessage && !isControlMessage);

            if (isReplicationMessage) {
                replicationWorker.onPriorityMedWork(msgWork);
            } else if (isControlMessage) {
                // Control messages go to the main worker's high-priority queue and are taken ahead
                // of ordinary messages already waiting there.
                mainWorker.onPriorityHighWork(msgWork);
            } else {
                mainWorker.onPriorityMedWork(msgWork);
            }
        }
	}
    
    /**
     * True only on the main worker's thread while that worker reports its current task as high
     * priority. Calling it before start throws NullPointerException, because mainWorker is still
     * null.
     */
    public boolean isControlThread() {
        return mainWorker.isCurrentThread() && mainWorker.isCurrentHighPriority();
    }
    
    /**
     * True for any task on the main worker's thread, whether control or data; it is the same test
     * as isMainThread.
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
     * Queues the task ahead of the replication worker's medium-priority replication messages; it
     * can be used only after start().
     */
    public Future<Object> executeInResilienceThreadHighPriority(Runnable task) {
        return replicationWorker.onPriorityHighWork(task);
    }
	
    /**
     * Delegates with a new BundleManager built from the properties' class-loading context.
     */
    public BasicNode(PropertiesContext props, Communications comms, boolean addDefaultProcessors, 
                MessageProcessor ... processors) {
        this(props, comms, addDefaultProcessors, new BundleManager(props.getClassloadingContext()), processors);
    }

	/**
	 * Processors passed in are registered before the defaults, so they take precedence over any
	 * default that accepts the same message. The health monitor may be started here, before
	 * start().
	 */
	public BasicNode(PropertiesContext props, Communications comms, boolean addDefaultProcessors, BundleManager bundleManager, 
	        MessageProcessor ... processors) {
		super(props, comms);
		
		this.bundleManager = bundleManager;
		
		// Registered before any processor exists. The filter and consumer read the copy-on-write
		// list on every message, so processors added later are seen.
		registerUnqeuedMessageConsumer();
		
		for (MessageProcessor proc : processors) {
            addProcessor(proc);
		}
		if (addDefaultProcessors) {
			addDefaultProcessors();
		}

        // log
		if (LOG.isLoggable(Level.INFO)) LOG.info("Instantiating new node " + this+" with comms "+comms+" and properties: "+Iterables.toString(getProperties()));

        // add default listeners
        addErrorHandler(new NodeErrorHandlers.ReportingNodeErrorHandler());
        addErrorHandler(new NodeErrorHandlers.MonitoringNodeErrorHandler());
        
        // add health monitoring if required
        if (CloudsoftSystemProperties.MAX_MEM_HEALTH_THRESHOLD.isNonEmpty()) {
            // The property value is parsed as a fraction of maximum memory, e.g. 0.9; a
            // non-numeric value makes the constructor throw NumberFormatException.
            startHealthMonitorRequired(Double.parseDouble(CloudsoftSystemProperties.MAX_MEM_HEALTH_THRESHOLD.getValue()));
        }
        
        // Needs the node address and communications from the superclass, so it is built last;
        // start() must not run before this.
        this.lifecyclePublisher = new NodeLifecyclePublisher(getAddress(), getCommunications(), getProperties());        
	}

    /** Handles messages which bypass queuing/priorities/etc. */
    private void registerUnqeuedMessageConsumer() {
        // Accepts a message when any unqueued processor currently accepts it.
        Filter<Message> filter = new Filter<Message>() {
            public boolean accept(Message msg) {
                for (MessageProcessor p : unqueuedProcessorRegistry) {
                    if (p.acceptsMessage(msg)) {
                        return true;
                    }
                }
                return false;
            }
        };
        
        // Scans the list again, because it may have changed since the filter ran, and gives the
        // message to the first processor that accepts it. If none accepts now, only a warning is
        // logged. Runtime failures are logged rather than rethrown, except interruption, which
        // propagates to the caller.
        Consumer<Message> consumer = new Consumer<Message>() {
            public void consume(Message msg) {
                try {
                    for (MessageProcessor p : unqueuedProcessorRegistry) {
                        if (p.acceptsMessage(msg)) {
                            if (LOG.isLoggable(Level.FINER)) {
                                LOG.finer("node "+getAddress()+" consuming unqueued message '"+msg+"' at "+p);
                            }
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
    
    private final BundleManager bundleManager;
    
    public BundleManager getBundleManager() { return bundleManager; }
    
    /**
     * Allows subclasses to remove or add different default processors. 
     */
    public void addDefaultProcessors() {
        // The order here sets precedence among the defaults. Health checks go to the unqueued
        // list, so they are answered without waiting behind queued messages.
        addProcessor(new AddProcessorProcessor());
        addUnqueuedProcessor(new HealthCheckProcessor());
        addProcessor(new ShutdownProcessor());
        addProcessor(new KillProcessor());
        addProcessor(new DumpDiagnosticsProcessor());
        addProcessor(new RevertProcessor());
        addProcessor(new MachineLoadReporter());
        // Reassigned on every call, including after a revert, so dumpNodeDiagnostics reports from
        // the newest instance.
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
	
	public void dumpDiagnosticsIfNotDoneRecently(Logger log, Level level) {
	    // Uses the 600000 ms default gap.
	    dumpDiagnosticsIfNotDoneRecently(log, level, MIN_TIME_BETWEEN_DUMPS);
	}
	
	/**
	 * The node part is throttled by lastNodeDumpTime here. The JVM part is passed the same minimum
	 * gap and throttled inside ResourceUsageUtils.
	 */
	public void dumpDiagnosticsIfNotDoneRecently(Logger log, Level level, long minTimeBetweenDumps) {
	    dumpNodeDiagnosticsIfNotDoneRecently(log, level, minTimeBetweenDumps);
	    ResourceUsageUtils.dumpJvmDiagnosticsIfNotDoneRecently(log, level, minTimeBetweenDumps);
	}
	
	public void dumpDiagnostics(Logger log, Level level) {
        dumpNodeDiagnostics(log, level);
        ResourceUsageUtils.dumpJvmDiagnostics(log, level);
    }
	
    public void dumpNodeDiagnosticsIfNotDoneRecently(Logger log, Level level, long minTimeBetweenDumps) {
	    // The comparison is strict. With the last dump at 1000000 ms, now 1300000 and a minimum of
	    // 600000, the gap of 300000 is not greater, so the dump is skipped and logged at FINE; a
	    // gap of exactly 600000 is skipped too.
	    if (System.currentTimeMillis() - lastNodeDumpTime > minTimeBetweenDumps) {
            dumpNodeDiagnostics(log, level);
	    } else {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Not dumping node diagnostics because done previously "+TimeUtils.makeTimeString(System.currentTimeMillis() - lastNodeDumpTime)+" ago");
            }
	    }
	}
	
    public void dumpNodeDiagnostics(Logger log, Level level) {
        LOG.log(level, "Dumping node diagnostics to: "+log.getName());
        // Stamped before writing, so a dump that throws part way still counts toward the throttle.
        lastNodeDumpTime = System.currentTimeMillis();
        
        // Only the workrate report is written to the given log, and nothing is written when
        // default processors were never added.
        if (workrateProcessor != null) {
            WorkrateReport workrateReport = workrateProcessor.peekWorkrateReport();
            log.log(level, workrateReport.toString());
        }
	}
    
	public void addProcessor(@NonNull MessageProcessor proc) {
	    // preAttach runs even when the processor is already registered, so adding it twice calls
	    // preAttach twice but registers it once, as contains compares with equals.
	    if (proc instanceof NodeAttachable) ((NodeAttachable)proc).preAttach(this);
	    if (!processorRegistry.contains(proc)) {
	        processorRegistry.add(proc);
	    }
	}
	
	public void removeProcessor(MessageProcessor proc) {
	    // postDetach is called only when something was actually removed, so removing an unknown
	    // processor has no side effects.
	    if (processorRegistry.remove(proc)) {
	        if (LOG.isLoggable(Level.FINE)) LOG.fine("node "+this+" removed node processor "+proc);
	        if (proc instanceof NodeAttachable) ((NodeAttachable)proc).postDetach(this);
	    }
	}
	
	public void addUnqueuedProcessor(@NonNull MessageProcessor proc) {
        // Same rules as addProcessor: preAttach runs on every call, and an equal processor is
        // listed only once.
        if (proc instanceof NodeAttachable) ((NodeAttachable)proc).preAttach(this);
        if (!unqueuedProcessorRegistry.contains(proc)) {
            unqueuedProcessorRegistry.add(proc);
        }
    }
    
    public void removeUnqueuedProcessor(@NonNull MessageProcessor proc) {
        if (unqueuedProcessorRegistry.remove(proc)) {
            if (proc instanceof NodeAttachable) ((NodeAttachable)proc).postDetach(this);
        }
    }
    
    public Collection<MessageProcessor> getMessageProcessors() {
        // A read-only view of the live list, so later additions and removals show through it.
        return Collections.unmodifiableList(processorRegistry);
    }
    
    /**
     * Synchronized, so two concurrent calls cannot both pass the toldToStart check; the second
     * throws IllegalStateException.
     */
    public synchronized BasicNode startThread() {
        return start();
    }
    
    private BasicNode start() {
        if (toldToStart.get()) {
            throw new IllegalStateException("Cannot start multiple times: node="+getAddress());
        }
        // Both workers are started before the reader, so the reader always has somewhere to queue
        // its first message. If a start throws, toldToStart stays false.
        replicationWorker = new PrioritisedWorker(getAmalgamatedErrorHandler(), getAddress()+"-replication").start();
        mainWorker = new PrioritisedWorker(getAmalgamatedErrorHandler(), getAddress()+"-main").start();
        messageReader = new MessageReader().start();
        toldToStart.set(true);
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onStarted();
        }
        return this;
    }

    private boolean isValidErrorDuringShutdown(Throwable e) {
        if (e instanceof InterruptedException) return true;
        if (e instanceof RuntimeInterruptedException) return true;
        if (e instanceof IOException) return true;
        if (e instanceof RejectedExecutionException) return true;
        if (e instanceof CancellationException) return true; // e.g. if a queued task was cancelled
        // Unwraps recursively, so an interruption or IO error wrapped at any depth is still
        // treated as normal during shutdown.
        if (e instanceof RuntimeWrappedException) return isValidErrorDuringShutdown(((RuntimeWrappedException)e).getTargetException());
        return false;
    }

	/**
	 * Dispatch a single message to the first registered processor that accepts it.
	 * @return true if a processor handled the message, or if it was ignored as belonging to a superseded transition.
	 */
	protected boolean handleMessage(Message msg, boolean droppable) {
	    if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("node "+getAddress()+" attempting to handle message: node="+getAddress()+"; msg="+msg);
        }
	    
		// When present, a delivery receipt is sent to the manager from the finally block, whatever
		// the outcome.
		String receiptId = msg.getHeader("requestReceiptId");
		
		String transitionId = msg.getHeader("transitionId");
		
		String supersededTransitionId = msg.getHeader("supersededTransitionId");
		
		Throwable errorProcessingMessage = null;
		
		boolean unprocessedMessage = true;
		
		// The record is made before the check below, so this message's own transitionId is tested
		// against the updated record.
		if (supersededTransitionId != null) {
		    supersededTransitionsRecorder.recordSuperseded(transitionId, supersededTransitionId);
		}
		
		if (supersededTransitionsRecorder.isSuperseded(transitionId)) {
		    LOG.info("Ignoring message relating to superseded transition "+transitionId+"; message="+msg);
		    // A superseded message returns before the try, so no processor sees it, no receipt is
		    // sent even if one was requested, and the caller treats it as handled.
		    return true;
		}

		try {
			for (MessageProcessor p : processorRegistry) {
			    // With emergencyDropNonControl true and a droppable message, every processor that
			    // is not a ControlMessageProcessor is skipped. If no control processor accepts the
			    // message, the warning below is logged and false is returned.
			    if (emergencyDropNonControl && droppable) {
			        if (p instanceof MessageProcessor.ControlMessageProcessor) {
			            // let system control messages in
			        } else {
		                continue; // dropping
			        }
			    }
			    if (p.acceptsMessage(msg)) {
			        if (LOG.isLoggable(Level.FINER)) {
			            LOG.finer("node "+getAddress()+" dispatch loop processing '"+msg+"' at "+p);
			        }
			        // Cleared before processMessage runs. A processor that throws therefore
			        // produces an error receipt carrying its exception rather than an unprocessed
			        // one, and the method still returns true.
			        unprocessedMessage = false;
				    p.processMessage(msg);
				    return true;
				}
			}
			LOG.warning("Node did NOT process message: node="+getAddress()+(emergencyDropNonControl ? "; emergencyDrop" : "")+"; msg="+msg+(LOG.isLoggable(Level.FINER) ? "; processors="+processorRegistry : ""));
        } catch (RuntimeInterruptedException e) {
            // interrupted while processing (e.g. during shutdown): rethrow without reporting an error
            throw e;
        } catch (Throwable t) {
            // A checked InterruptedException leaves as RuntimeInterruptedException; the finally
            // block still runs first.
            if (t instanceof InterruptedException) throw new RuntimeInterruptedException((InterruptedException)t);
            error("Error when handling message " + msg + ": " + t, t);
            errorProcessingMessage = t;
		} finally {
		    if (receiptId != null) {
		        if (LOG.isLoggable(Level.FINE)) {
		            LOG.fine("node dispatch loop sending delivery receipt: receipt="+receiptId+"; node="+getAddress()+"; "
                            +(unprocessedMessage ? "unprocessed" : "success="+(errorProcessingMessage == null))+"; msg="+msg);
                }
		        try {
		            Message deliveryReciptMsg;
		            // Example outcomes: no accepting processor gives an error receipt naming the
		            // message type; a processor exception gives an error receipt carrying that
		            // throwable; otherwise a plain receipt is sent.
		            if (unprocessedMessage) {
		                String msgType = BasicControlMessageFactory.INSTANCE.getType(msg);
		                deliveryReciptMsg = BasicControlMessageFactory.INSTANCE.newDeliveryReceiptError(receiptId, new KnownRuntimeException("Unprocessed message "+msgType));
		            } else if (errorProcessingMessage != null) {
		                deliveryReciptMsg = BasicControlMessageFactory.INSTANCE.newDeliveryReceiptError(receiptId, errorProcessingMessage);
		            } else {
    		            deliveryReciptMsg = BasicControlMessageFactory.INSTANCE.newDeliveryReceipt(receiptId);
		            }
                    // Only CommsException is caught here; any other exception from sending leaves
                    // handleMessage.
                    getCommunications().sendControlMessage(deliveryReciptMsg, NodeCommunications.ControlDestination.MANAGER);
                } catch (CommsException e) {
                    Loggers.ERRORS.log(Level.WARNING, "Error sending receipt to manager: receipt="+receiptId+"; sender="+getAddress(), e);
                }
		    }
		}
		// False only when no processor accepted the message, in which case the worker task calls
		// onUnhandledMessage.
		return !unprocessedMessage;
	}

	long totalProcessingTime = 0;
	
	long numProcessed = 0;

	protected void onUnhandledMessage(Message msg) {
	    // Returns at once during emergency dropping, so dropped messages are neither logged nor
	    // reported as errors.
	    if (emergencyDropNonControl) return;
	    
	    if (LOG.isLoggable(Level.INFO)) {
    	    StringBuilder sb = new StringBuilder();
    	    sb.append("This node (" + this + ") dispatch doesn't handle '" + msg + "', sending error. Message Headers are:\n");
    	    MessageEnvelope envelope = msg.getEnvelope();
    	    
    	    // Every envelope header is written as a key=value line, so the log shows why no
    	    // processor accepted the message.
    	    for (Iterator<KeyValuePair<String, String>> iterator = envelope.iterator(); iterator.hasNext();) {
    	        KeyValuePair<String, String> next = iterator.next();
                sb.append("  -- " + next.getKey() + "=" + next.getValue()+"\n");
            }
    	    LOG.log(Level.INFO, sb.toString());
	    }

		error("No handler for message: " + msg);
	}

	/**
	 * Handles NODE_REVERT by resetting the processor registry to the defaults.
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
	 * Detaches each registered processor and clears the list, so processors passed to the
	 * constructor or added by NODE_ADD_PROCESSOR are gone afterwards. The unqueued list is left as
	 * it is. handleMessage's loop walks a snapshot of the copy-on-write list, so clearing it while
	 * that loop runs is permitted.
	 */
	private void onRevert(String transitionId) {
	    LOG.info("node "+this+" reverting");
	    
	    // detach and remove all processors
	    for (MessageProcessor p : processorRegistry) {
            if (p instanceof NodeAttachable) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("node "+this+" reverting: detaching "+p);
                ((NodeAttachable)p).postDetach(this);
            }
        }
        processorRegistry.clear();
        
        // add default processors
        addDefaultProcessors();
	}
	
	protected void onShutdown(BasicControlMessageFactory.TransitionId transitionId) {
	    onShutdown(transitionId, NODE_THREAD_SHUTDOWN_TIMEOUT);
	}
	
	/**
	 * A thread that was never created counts as terminated. The && short-circuits, so the first
	 * thread still alive returns false without waiting on the rest; the worst case is three times
	 * the timeout.
	 */
	public boolean awaitTermination(long timeout) throws InterruptedException {
	    // each thread is given the full timeout, rather than the amount remaining
	    return (messageReader == null || messageReader.awaitTermination(timeout)) 
	            && (mainWorker == null || mainWorker.awaitTermination(timeout))
	            && (replicationWorker == null || replicationWorker.awaitTermination(timeout));
	}
	
	protected void onShutdown(BasicControlMessageFactory.TransitionId transitionId, long nodeThreadShutdownTimeout) {
        // Set first, so isDisposed is already true when the threads are interrupted and the reader
        // treats its shutdown errors as normal.
        toldToShutdown.set(true);
	    
        // detach all processors
        for (MessageProcessor p : processorRegistry) {
            if (p instanceof NodeAttachable) {
                // Each detach has its own catch, so one failing processor does not stop the others
                // from being detached or the shutdown from finishing.
                try {
                    ((NodeAttachable)p).postDetach(this);
                } catch (RuntimeInterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    LOG.log(Level.WARNING, "Continuing shutdown after problem detaching message-processor "+p, e);
                }
            }
        }
        
        // detach all error-handlers
        for (NodeErrorHandler errorHandler : getErrorHandlers()) {
            if (errorHandler instanceof NodeAttachable) {
                // Error handlers are detached with the same rule as processors: a failure is
                // logged, and an interruption only restores the flag.
                try {
                    ((NodeAttachable)errorHandler).postDetach(this);
                } catch (RuntimeInterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    LOG.log(Level.WARNING, "Continuing shutdown after problem detaching error-handler "+errorHandler, e);
                }
            }
        }
        
        // stop the health monitor
        stopHealthMonitor();
        
        // stop the node threads
        shutdownThreads(nodeThreadShutdownTimeout);
        
        // publish offline notification
        lifecyclePublisher.onNodeStopping();
        
        // stop incoming messages, and trash state
        getCommunications().dispose();
        
        // Listeners are told only after the communications are disposed, so onStopped sees a node
        // that can no longer receive.
        for (LifecycleListener listener : lifecycleListeners) {listener.onStopped();}
	}
	
	public void kill() {
	    // Disposes the communications before stopping the threads, so the reader is cut off from
	    // new messages at once. Threads are interrupted with -1, meaning no waiting, and
	    // onShutdown then repeats the thread stop and dispose with -1, also running detaches, the
	    // offline message and listeners.
	    LOG.info("Killing node "+getAddress());
        toldToKill.set(true);
	    getCommunications().dispose();
	    
	    // stop the node threads without waiting
        shutdownThreads(-1);
        
        onShutdown(BasicControlMessageFactory.NULL_TRANSITION_ID, -1);
	}
	
    /**
     * The reader is stopped first, so no new work is queued while the workers stop. Each thread
     * has its own try, so an interruption while waiting for one still lets the others be told to
     * stop; the interrupt flag is restored rather than thrown.
     */
    private void shutdownThreads(long nodeThreadShutdownTimeout) {
        if (messageReader != null) {
            try {
                messageReader.shutdown(nodeThreadShutdownTimeout);
            } catch (RuntimeInterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (mainWorker != null) {
            try {
                mainWorker.shutdown(nodeThreadShutdownTimeout);
            } catch (RuntimeInterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (replicationWorker != null) {
            try {
                replicationWorker.shutdown(nodeThreadShutdownTimeout);
            } catch (RuntimeInterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

	/**
	 * Handles NODE_SHUTDOWN on a separate thread. This processor runs on a worker thread, and
	 * onShutdown waits for the worker threads to end, so running it inline would leave the worker
	 * waiting on its own termination.
	 */
	private class ShutdownProcessor extends ControlMessageProcessorForType {

		public ShutdownProcessor() {
			super("NODE_SHUTDOWN");
		}
		
		@Override
		public void processMessage(final Message msg) {
            LOG.warning("Received shutdown request; shutting down node "+getAddress());
		    CloudsoftThreadFactory.createThread(getAddress() + "-shutdown", new Runnable() {
		        @Override
                public void run() {
		            BasicControlMessageFactory.TransitionId transitionId = new BasicControlMessageFactory.TransitionId(msg.getHeader("transitionId"));
		            onShutdown(transitionId);
		        }
		    }, true);
		}
	}

	/**
	 * Runs kill inline; kill passes -1 timeouts, so it never waits for the worker thread it is
	 * running on.
	 */
	private class KillProcessor extends ControlMessageProcessorForType {

		public KillProcessor() {
			super("node.kill");
		}
		
		@Override
		public void processMessage(final Message msg) {
            LOG.warning("Received kill request; killing node "+getAddress());
		    kill();
		}
	}

	private class DumpDiagnosticsProcessor extends ControlMessageProcessorForType {

		public DumpDiagnosticsProcessor() {
			super("NODE_DUMP_DIAGNOSTICS");
		}
		
		@Override
		public void processMessage(Message msg) {
		    LOG.warning("Received dump-diagnostics request; dumping diagnostics for node "+getAddress());
			// Unthrottled: every request writes both node and JVM diagnostics to the diagnostics
			// logger.
			dumpDiagnostics(Loggers.DIAGNOSTICS, Level.INFO);
		}
	}

	/**
	 * Reads the class name from the payload's "processor:" property, instantiates it and appends
	 * it, so it is consulted after every processor already registered. A missing property only
	 * logs a warning; a class that is not a MessageProcessor throws ClassCastException into
	 * handleMessage, which sends an error receipt.
	 */
	private class AddProcessorProcessor extends ControlMessageProcessorForType {

		public AddProcessorProcessor() {
			super("NODE_ADD_PROCESSOR");
		}

		@Override
		public void processMessage(Message msg) {
			try {
				PropertiesContext props = getProperties().instantiateProperties(msg.getPayload());
				
				String processorClazz = props.getProperty("processor:");
				if (processorClazz == null) {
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
				error("Couldn't read propreties payload (" + msg + "): " + e, e);
			} catch (ClassNotFoundException e) {
			    error("Couldn't instantiate propreties payload (" + msg + "): " + e, e);
            }
		}
	}

	/**
	 * Registered as an unqueued processor by the defaults; it replies to the manager only when the
	 * request carries a correlationId.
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
	 * Watches the worker queue lengths on its own scheduled thread once configured by a
	 * node.queue.monitoring message, and raises warning, error or cleared events to the monitor.
	 */
	private class NodeQueueMonitoringProcessor extends ControlMessageProcessorForType implements NodeAttachable {
		
		ScheduledExecutorService nodeQueueMonitorExecutor = null;
		int spikeWarning = 0;
		int spikeError = 0;
		int spikeClear = 0;
		
		int period = 0;
		boolean dropOnSpikeError = false;

		/**
		 * 0 is normal, 1 is warning and 2 is error; only the scheduled task changes it.
		 */
		int lastState = 0;

		public NodeQueueMonitoringProcessor() {
			super("node.queue.monitoring");
		}

		@Override
		public synchronized void processMessage(Message msg) {
		    if (detached) {
	            LOG.warning("not setting period because node "+ getAddress() +" has been shut down");
		        return;
		    }
		    
			try {
				PropertiesContext props = getProperties().instantiateProperties(msg.getPayload());
				// Milliseconds between checks. A value of 0 or less only stops any existing
				// monitor; a missing value throws NumberFormatException from parseInt.
				period = Integer.parseInt(props.getProperty("period"));
				
				// Any running executor is shut down before a new one is built, so at most one
				// monitor task exists.
				if (nodeQueueMonitorExecutor != null) {
				    if (LOG.isLoggable(Level.FINE)) {
				        LOG.log(Level.FINE, "On configuring queue-monitor, shutting down old node-queue-monitor executor at node "+getAddress());
				    }
					nodeQueueMonitorExecutor.shutdownNow();
					nodeQueueMonitorExecutor = null;
				}
				
				if (period > 0) {
					spikeWarning = Integer.parseInt(props.getProperty("spike_warning"));
					spikeError = Integer.parseInt(props.getProperty("spike_error"));
					spikeClear = Integer.parseInt(props.getProperty("spike_cleared"));
					dropOnSpikeError = Boolean.parseBoolean(props.getProperty("drop"));
					nodeQueueMonitorExecutor =  Executors.newSingleThreadScheduledExecutor(CloudsoftThreadFactory.newThreadFactory("node-queue-monitor-for-"+getAddress()));
					nodeQueueMonitorExecutor.scheduleAtFixedRate(new Runnable() {
						@Override
						public void run() {
                            try {
        						// Counts every queue of both workers, so replication backlog also
        						// counts toward the thresholds.
        						int thisQueueLength = mainWorker.getCombinedQueueLength() + replicationWorker.getCombinedQueueLength();
        
        						if (lastState > 0) {
        						    LOG.info("node "+getAddress()+" queue in "+(emergencyDropNonControl ? "error (DROPPING)" : "warning")+" state, queue size now "+thisQueueLength);
        						}
        
                                    // could be the queue is long but is actually clear, let's try GC
        						if (thisQueueLength <= spikeClear && lastState >= 1) {
        						    LOG.info("node "+getAddress()+" queue appears cleared, queue size now "+thisQueueLength+"; forcing garbage collection ("+ResourceUsageUtils.getMemoryUsageString()+") and recomputing queue length to be sure");
        						    System.gc();
        						    System.gc();
        						    
        						    // After the GC the length is read from the communications'
        						    // incoming queue instead of the workers, and this value
        						    // decides the threshold checks below.
        						    thisQueueLength = getCommunications().getIncomingQueueLength();
        						    LOG.info("node "+getAddress()+" queue size now "+thisQueueLength+" after GC ("+ResourceUsageUtils.getMemoryUsageString()+")");
        						}
        						
        						// Example with spike_cleared 100, spike_warning 1000 and
        						// spike_error 5000: 1200 from state 0 goes to 1 with one WARNING
        						// event; 6000 goes to 2, and with drop on enables emergency
        						// dropping; 80 returns to 0 and disables it. Values from 101 to
        						// 999 leave the state unchanged, and 3000 in state 2 stays at 2.
        						if (thisQueueLength <= spikeClear) {
        							if (lastState >= 1) {
                                        lastState = 0;
                                        LOG.warning("node "+getAddress()+" queue cleared, queue size now "+thisQueueLength);
        								sendToMonitor(BasicControlMessageFactory.NodeQueue.newEventMessage("INFO", BasicNode.this.getAddress(), "Node queue seems healthy again."));
                                        emergencyDropNonControl = false;
        							}
        						} else if (thisQueueLength >= spikeWarning) {
        							if (thisQueueLength < spikeError) {
        								if (lastState == 0) {
        								    lastState = 1;
        								    LOG.warning("node "+getAddress()+" queue long (warning), queue size "+thisQueueLength);
        									sendToMonitor(BasicControlMessageFactory.NodeQueue.newEventMessage("WARNING", BasicNode.this.getAddress(), "Node queue is long and growing."));
        								}
        							} else if (lastState < 2) {
        							    lastState = 2;
        								if (dropOnSpikeError) {
        								    LOG.severe("node "+getAddress()+" queue too long (error), NOW DROPPING, queue size "+thisQueueLength);
        									emergencyDropNonControl = true;
        									sendToMonitor(BasicControlMessageFactory.NodeQueue.newEventMessage("ERROR", BasicNode.this.getAddress(), "Node queue is too long. Messages will likely be dropped."));
        								} else {
        								    LOG.severe("node "+getAddress()+" queue too long (error), MAY FAIL, queue size "+thisQueueLength);
        									sendToMonitor(BasicControlMessageFactory.NodeQueue.newEventMessage("ERROR", BasicNode.this.getAddress(), "Node queue is too long. Node may die."));
        								}
        							}
        						}
                            } catch (Throwable t) {
                                // rethrowing stops further scheduled runs of this task
        		                LOG.log(Level.WARNING, "Error during node-queue-monitor at "+BasicNode.this.getAddress(), t);
                                throw ExceptionUtils.throwRuntime(t);
                            }
						}
					}, period, period, TimeUnit.MILLISECONDS);
				}
			} catch (IOException e) {
				error("Couldn't read propreties payload (" + msg + "): " + e, e);
			} catch (ClassNotFoundException e) {
			    error("Couldn't instantiate propreties payload (" + msg + "): " + e, e);
            }
		}
		
		/**
		 * Failures while the node is disposed are only logged at FINE. While running they are
		 * rethrown, which in the scheduled task ends all later checks.
		 */
		public void sendToMonitor(Message msg) {
            try {
                getCommunications().sendControlMessage(msg, NodeCommunications.ControlDestination.MONITOR);
            } catch (RuntimeInterruptedException e) {
                Thread.currentThread().interrupt();
                throw e;
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    ExceptionUtils.throwRuntime(e);
                }
                if (isDisposed()) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, "Failed to send message to montior: sender="+getAddress()+"; msg="+msg, e);
                    }
                } else {
                    ExceptionUtils.throwRuntime(e);
                }
            }
		}
		
		/** 
		 * Set on detach; the monitor executor is shut down so it stops with the node.
		 */
		boolean detached = false;
		@Override
		public void preAttach(Node node) {}
		@Override
		public synchronized void postDetach(Node node) {
		    detached = true;
            if (nodeQueueMonitorExecutor != null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "On detach, shutting down node-queue-monitor executor at node "+node.getAddress());
                }
                nodeQueueMonitorExecutor.shutdownNow();
                nodeQueueMonitorExecutor = null;
            } else {
                if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "On detach, no node-queue-monitor executor at node "+node.getAddress());            
            }
		}
	}

	public boolean isStarted() {
		return toldToStart.get();
	}

	public boolean isDisposed() {
		return toldToShutdown.get() || toldToKill.get();
	}

	public void shutdown() {
	    onShutdown(BasicControlMessageFactory.NULL_TRANSITION_ID);
	}
	
    @Override
    public boolean isRunning() {
        // True only after start() and before shutdown or kill begins.
        return isStarted() && !isDisposed();
    }
	
	private void startHealthMonitorRequired(final double memFractionLimit) {
	    startHealthMonitor(HEALTH_MONITOR_PERIOD, memFractionLimit);
	}
	
	private void stopHealthMonitor() {
	    // Interrupts the thread and forgets it without waiting for it to end.
	    if (healthMonitor != null) {
	        healthMonitor.interrupt();
	        healthMonitor = null;
	    }
	}
	    
	private void startHealthMonitor(long periodMillis, final double memFractionLimit) {
        // Started only when the RESOURCE_USAGE logger records WARNING and no monitor exists yet.
        // Each second it compares used memory with the limit, e.g. 0.93 against 0.9, and requests
        // a dump; the 10-minute throttle then keeps the dumps that follow from repeating every
        // second.
        if (Loggers.RESOURCE_USAGE.isLoggable(Level.WARNING) && healthMonitor == null) {
            healthMonitor = CloudsoftThreadFactory.createThreadRunningPeriodically("health monitor", new Runnable() {
                @Override
                public void run() {
                    try {
                        double fractionUsedOfMax = ResourceUsageUtils.getFractionUsedOfMax();
                        if (fractionUsedOfMax > memFractionLimit) {
                            dumpDiagnosticsIfNotDoneRecently(Loggers.RESOURCE_USAGE, Level.INFO);
                        }
                    } catch (RuntimeInterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }, (int)periodMillis, false, false);
            healthMonitor.setDaemon(true);
            healthMonitor.start();
        }
	}

	@Override
    public void contributeWorkrateItems(WorkrateReport report) {
	    if (getCommunications() != null) {
	        getCommunications().contributeWorkrateItems(report);
        }
        for (MessageProcessor messageProcessor : getMessageProcessors()) {
            if (messageProcessor instanceof WorkrateContributor) {
                ((WorkrateContributor)messageProcessor).contributeWorkrateItems(report);
            }
        }
        
        WorkrateItem item = makeCapacityWorkrateItem(true);
        if (item != null) report.addItem(item);
    }

    @Override
    public Collection<WorkrateItem> peekWorkrateItems() {
        LinkedList<WorkrateItem> items = new LinkedList<WorkrateItem>();
        if (getCommunications() != null) {
            items.addAll(getCommunications().peekWorkrateItems());
        }
        for (MessageProcessor messageProcessor : getMessageProcessors()) {
            if (messageProcessor instanceof WorkrateContributor) {
                items.addAll(((WorkrateContributor)messageProcessor).peekWorkrateItems());
            }
        }
        
        WorkrateItem item = makeCapacityWorkrateItem(false);
        if (item != null) items.add(item);
        
        return items;
    }
    
    /**
     * Combines the main worker's high queue, its medium and low queues together, the replication
     * worker's combined queue and both idle times. Before start the workers are null; the
     * NullPointerException is caught, logged as severe and null returned, and callers skip a null
     * item.
     */
    private WorkrateItem makeCapacityWorkrateItem(boolean reset) {
        WorkrateItem item=null;
        try {
            item = new BasicNodeCapacityItem(
                    mainWorker.getPriorityHighQueueLength(), 
                    mainWorker.getPriorityMedQueueLength() + mainWorker.getPriorityLowQueueLength(), 
                    replicationWorker.getCombinedQueueLength(), 
                    mainWorker.getIdleTime(reset), 
                    replicationWorker.getIdleTime(reset));
        } catch (RuntimeInterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (Throwable t) {
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                throw new RuntimeInterruptedException((InterruptedException)t);
            }
            LOG.log(Level.SEVERE, "exception trying to make workrate item at "+this+", ignoring: "+t, t);
        }
        return item;
    }
}
