/*
 * Detects unreachable nodes by sending correlated health-check messages and timing the replies,
 * then tells the listener once per node. A single-threaded scheduled executor polls every tracked
 * node each pollPeriod ms, starting at construction, and also runs expedited checks from
 * reportSuspect. isDown is the blocking path: it sends a check and waits up to
 * maxAcceptableResponseTime for a reply. Three maps are shared between callers, the executor and
 * reply callbacks, and compound updates to them are guarded by the trackedNodes monitor. release
 * stops all polling.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.TimeUtils;
import com.soltator.util.condition.Filter;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodeDownDetectorImpl implements NodeDownDetector {

	private static final Logger LOG = Loggers.getLogger(NodeDownDetector.class);
	
	public static class NodeDownDetectorConfig {
		/**
		 * Milliseconds between scheduled polls; must be greater than 0.
		 */
		public final int pollPeriod;
		/**
		 * Longest silence in milliseconds after an unanswered send before a node counts as down;
		 * must be greater than 0.
		 */
		public final int maxAcceptableResponseTime;
		
		public NodeDownDetectorConfig(int pollPeriod, int maxAcceptableResponseTime) {
			this.pollPeriod = pollPeriod;
			this.maxAcceptableResponseTime = maxAcceptableResponseTime;
			
			if (pollPeriod <= 0) throw new IllegalArgumentException("Invalid node-down poll period: "+pollPeriod);
			if (maxAcceptableResponseTime <= 0) throw new IllegalArgumentException("Invalid node-down max acceptable response time: "+maxAcceptableResponseTime);
		}
	}

	private final NodeCommunications comms;
	private final NodeDownListener listener;

	private final NodeDownDetectorConfig conf;
	private final ScheduledExecutorService executor;
	
	private final AtomicBoolean released = new AtomicBoolean(false);
	
	private final Map<NodeId, NodeStatusTracker> trackedNodes = new ConcurrentHashMap<NodeId, NodeStatusTracker>();
	/**
	 * Trackers created by isDown for nodes not yet added; addNode moves them into trackedNodes so
	 * an in-flight check keeps its correlation id and timings.
	 */
	private final Map<NodeId, NodeStatusTracker> tempTrackedNodes = new ConcurrentHashMap<NodeId, NodeStatusTracker>();
	
	/**
	 * Node to the epoch-millisecond time until which errors for it are neither checked nor
	 * reported.
	 */
	private final Map<NodeId, Long> ignoredNodes = new ConcurrentHashMap<NodeId, Long>();
	

	NodeDownDetectorImpl(NodeCommunications comms, NodeDownListener listener, NodeDownDetectorConfig conf) {
		this.comms = comms;
		this.listener = listener;
		this.conf = conf;
		// A single thread means scheduled polls and queued suspect checks never overlap each
		// other.
		this.executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override public Thread newThread(Runnable r) {
				return CloudsoftThreadFactory.getInstance().newThread("node-down-detector", r, false);
			}});

		// Polling starts with no initial delay. Rethrowing an unexpected error ends this periodic
		// schedule, so no later polls run; an interrupt instead returns normally after restoring
		// the flag.
		executor.scheduleAtFixedRate(new Runnable() {
			@Override public void run() {
				try {
					checkNodes();
				} catch (RuntimeInterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (Throwable e) {
					LOG.log(Level.WARNING, "Error checking/handling node-down", e);
					throw ExceptionUtils.throwRuntime(e);
				}
			}
		}, 0, conf.pollPeriod, TimeUnit.MILLISECONDS);
	}

	@Override
	public void release() {
		// compareAndSet makes release run once; shutdownNow also drops queued suspect checks.
		if (released.compareAndSet(false, true)) {
			executor.shutdownNow();
		}
	}

	@Override
	public boolean isDown(NodeId node) {
		NodeStatusTracker tracker;
		// Only the lookup and temp insertion are locked; the blocking wait in tracker.isDown runs
		// outside the lock. A repeated call for an untracked node replaces the previous temp
		// tracker.
		synchronized (trackedNodes) {
			tracker = trackedNodes.get(node);
			if (tracker == null) {
				tracker = new NodeStatusTracker(node);
				tempTrackedNodes.put(node, tracker);
			}
		}
		return tracker.isDown();
	}
	
	private boolean isIgnored(NodeId node) {
		Long untilTime = ignoredNodes.get(node);
		if (untilTime == null) {
			return false;
		}
		
		// Still inside the ignore window, so no locking is needed.
		if (untilTime > System.currentTimeMillis()) {
			return true;
		} else {
			// Expired; remove it from the map if it hasn't changed.
			// Synchronize to guard against concurrent (unlikely) changes
			boolean ignored;
			// The re-read catches an ignoreNodeFor extension made after the first read. Example:
			// ignored until 6000, checked at 7000, the entry is removed and false returned.
			synchronized (trackedNodes) {
				Long syncedUntilTime = ignoredNodes.get(node);
				if (syncedUntilTime != null && syncedUntilTime < System.currentTimeMillis()) {
					ignoredNodes.remove(node);
				}
				ignored = (syncedUntilTime != null && syncedUntilTime > System.currentTimeMillis());
			}
			return ignored;
		}
	}
	
	@Override
	public void addNode(NodeId node) {
		synchronized (trackedNodes) {
			NodeStatusTracker tracker = tempTrackedNodes.remove(node);
			if (tracker == null) {
				// With no temp tracker, an already tracked node gets a fresh tracker with new
				// correlation id and cleared timings.
				tracker = new NodeStatusTracker(node);
			}
			trackedNodes.put(node, tracker);
		}
	}
	
	@Override
	public void removeNode(NodeId node) {
		synchronized (trackedNodes) {
			// Once untracked, a later error for this node is only logged and never reported.
			trackedNodes.remove(node);
			ignoredNodes.remove(node);
		}
	}
	
	@Override
	public void ignoreNodeFor(NodeId node, long time, TimeUnit units) {
		synchronized (trackedNodes) {
			Long currentUntilTime = ignoredNodes.get(node);
			long newUntilTime = System.currentTimeMillis()+units.toMillis(time);
			
			// ensure that we max-extend the "ignore" period.
			long untilTime = (currentUntilTime != null) ? Math.max(currentUntilTime, newUntilTime) : newUntilTime;
			ignoredNodes.put(node, untilTime);
		}
	}
	
	@Override
	public void reportSuspect(NodeId node) {
		if (released.get()) {
			if (LOG.isLoggable(Level.FINE)) LOG.fine("Report submitted of suspect node after released, ignoring: "+node);
			return;
		}
		
		if (LOG.isLoggable(Level.FINE)) LOG.fine("Report submitted of suspect node: "+node);

		// Queued onto the detector thread so the expedited check runs serially with scheduled
		// polls.
		executor.execute(new Runnable() {
			@Override public void run() {
				NodeStatusTracker tracker = trackedNodes.get(node);
				// Released is rechecked because release may happen after the task was queued;
				// untracked nodes are skipped.
				if (released.get() || tracker == null || isIgnored(node)) {
					if (LOG.isLoggable(Level.FINER)) LOG.finer("Ignoring report submitted of suspect node: "+node+"; released="+released+"; nodes="+trackedNodes);
					return;
				}
				
				if (isIgnored(node)) {
					if (LOG.isLoggable(Level.FINER)) LOG.finer("Ignoring report submitted of (ignored) suspect node: "+node);
					return;
				}
				
				try {
					LOG.info("Expediting check of suspect node: "+node);
					// Either sends an extra health check or, if silence already exceeds the limit,
					// raises the error at once.
					tracker.check();
				} catch (RuntimeInterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (Throwable e) {
					LOG.log(Level.WARNING, "Error checking/handling node-down of suspect "+node, e);
					throw ExceptionUtils.throwRuntime(e);
				}
			}});		
	}
	
	private void checkNodes() {
		// The concurrent map's iterator tolerates nodes being added or removed during the loop.
		for (NodeStatusTracker tracker : trackedNodes.values()) {
			if (tracker == null) {
				continue;
			}
			
			if (isIgnored(tracker.target)) {
				continue;
			}
			
			tracker.check();
		}
	}
	
	/**
	 * Tracks one node. The correlation id ties health-check responses to this tracker. The errored
	 * flag is latched; the node is reported down at most once, and only while tracked and not ignored.
	 */
	private class NodeStatusTracker {
		
		private final NodeId target;
		private final String correlationId = StringUtils.makeRandomId(8);
		private final Object signal = new Object();
		/**
		 * -1 means no reply has ever been received.
		 */
		private long lastReceiptTime = -1;
		/**
		 * -1 means nothing sent yet; otherwise the time of the first send after the latest reply,
		 * which silence is measured from.
		 */
		private long firstSendSinceLastReceiptTime = -1;
		
		private final AtomicBoolean errored = new AtomicBoolean();
		private final AtomicBoolean reported = new AtomicBoolean();
		
		private final Filter<Message> responseFilter = new Filter<Message>() {
			@Override public boolean accept(Message val) {
				// Only replies carrying this tracker's correlation id count, so replies meant for
				// a replaced tracker are ignored.
				return Dmn1MessageFactory.INSTANCE.isType("HEALTH_CHECK_RESPONSE", val) 
						&& correlationId.equals(val.getHeader("correlationId"));
			}};
		private final CallbackWithResult<Message> callback = new CallbackWithResult<Message>() {
			@Override public void onSuccess(Message result) {
				// Recording the receipt resets silence to 0 and wakes any isDown waiter.
				lastReceiptTime = System.currentTimeMillis();
				if (LOG.isLoggable(Level.FINEST)) LOG.finest("Node-status tracker received ack from "+target+" at "+lastReceiptTime);
				synchronized (signal) {
					signal.notifyAll();
				}
			}
			@Override public void onFailure(Throwable error) {
				onError(error);
			}};
			
		NodeStatusTracker(NodeId target) {
			this.target = target;
		}
		
		boolean isDown() {
			// The snapshot lets the wait below stop as soon as any reply arrives after this call.
			long previousReceiptTime = lastReceiptTime;
			check();
			
			long endtime = System.currentTimeMillis()+conf.maxAcceptableResponseTime;
			long remaining = conf.maxAcceptableResponseTime;
			
			synchronized (signal) {
				// remaining stays above 0 here, since wait(0) would block with no timeout.
				while (!errored.get() && previousReceiptTime == lastReceiptTime && remaining > 0) {
					try {
						LOG.fine("Checking if node "+target+" is down; waiting for response for "+TimeUtils.makeTimeString(remaining));
						signal.wait(remaining);
					} catch (InterruptedException e) {
						throw ExceptionUtils.throwRuntime(e);
					}
					remaining = endtime - System.currentTimeMillis();
				}
			}

			long silenceTime = getSilenceTime();
			// errored is latched, so once set this tracker reports down on every call. Example:
			// limit 60000, unanswered send at t=0, checked at t=60000 gives silence 60000, which
			// is down.
			boolean result = errored.get() || silenceTime >= conf.maxAcceptableResponseTime;

			if (LOG.isLoggable(Level.FINER)) LOG
					.finer(
							"NodeDownDetector.isDown=="+result
								+": target=" + target 
								+ "; errored=" + errored 
								+ "; silenceTime=" + silenceTime 
								+ "; maxAcceptableResponseTime=" + conf.maxAcceptableResponseTime);
			
			return result;
		}
		
		void check() {
			long silenceTime = getSilenceTime();
			// Uses greater-than while isDown uses greater-or-equal, so at exactly the limit a poll
			// still sends.
			if (silenceTime > conf.maxAcceptableResponseTime) {
				onError(new IOException("No health-check-response received in "+TimeUtils.makeTimeString(silenceTime)+" from "+target));
				return;
			}

			if (LOG.isLoggable(Level.FINEST)) LOG.finest(""
					+ "Node-down-detector checking "+target+"; "
					+ "lastReceipt="+(lastReceiptTime >= 0 ? TimeUtils.makeDateString(lastReceiptTime) : "never")
					+ "; firstSendSinceLastReceipt="+(firstSendSinceLastReceiptTime >= 0 ? TimeUtils.makeDateString(firstSendSinceLastReceiptTime) : "never")
					+ "; silience="+TimeUtils.makeTimeString(silenceTime));
						
			try {
				Message msg = BasicControlMessageFactory.INSTANCE.newHealthCheckMessage(correlationId);
				comms.sendMessageExpectingResponse(msg, target, responseFilter, callback);
				// Both start at -1, so the first send sets the time. Example: reply at 5000, send
				// at 6000 sets 6000; a send at 7000 leaves it, so silence counts from 6000.
				if (firstSendSinceLastReceiptTime <= lastReceiptTime) {
					firstSendSinceLastReceiptTime = System.currentTimeMillis(); 
				}
			} catch (RuntimeInterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				onError(e);
			}
		}
		
		private void onError(Throwable e) {
			// Set before waking waiters so isDown's loop sees the error and exits.
			errored.set(true);
			{
				synchronized (signal) {
					signal.notifyAll();
				}
				if (!released.get()) {
					if (!trackedNodes.containsKey(target)) {
						if (LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "Node-down detector has detected error for no-longer-tracked node "+target, e);
					} else if (isIgnored(target)) {
						if (LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "Node-down detector has detected error for ignored node "+target, e);
					} else if (reported.compareAndSet(false, true)) {
						LOG.log(Level.WARNING, "Node-down detector has detected error for node "+target+": "+e, e);
						// Removing the node stops further polling of it before the listener runs.
						trackedNodes.remove(target);
						listener.onNodeDown(target, ""+e);
					}
				}
			}
		}
		
		private long getSilenceTime() {
			long silenceTime;
			if (firstSendSinceLastReceiptTime < 0) {
				silenceTime = 0;
			} else if (lastReceiptTime >= firstSendSinceLastReceiptTime) {
				silenceTime = 0;
			} else {
				silenceTime = System.currentTimeMillis() - firstSendSinceLastReceiptTime;
			}
			return silenceTime;
		}
	}
}
