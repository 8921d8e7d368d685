/*
 * Provisions cluster nodes in the background and lets callers wait on one future per batch until
 * every node in it has either appeared or failed. createNodesAt gives each batch a random
 * creation-id prefix and registers a future with NodeTracker and the task tracker. On a pool
 * thread it then asks the ResourceProvisioner for one node per numbered creation id and waits on
 * each handle. Node-added, node-down and node-removed notifications arrive separately and go
 * through NodeTracker. NodeTracker links creation ids, resource handles and NodeIds in whichever
 * order they arrive, passes downs and removals on to the ResourceProvisioner, and counts successes
 * and failures into each matching future.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.TimeUtils;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManagementNodeProvisionerAsyncImpl implements Dmn1ProvisionerInternalAsync, ManagementNodeProvisioner {

    private static final Logger LOG = Loggers.getLogger(ManagementNodeProvisionerAsyncImpl.class);
    
    private final ResourceProvisioner resourceProvisioner;
    private final StringKeyValuePairList defaultNodeProperties;
    private final NodeTracker nodeTracker;
    private final Dmn1FutureTracker taskTracker;
    private final ManagementNode.ErrorStorer errorStorer;
    /**
     * A cached pool lets several createNodesAt batches provision at the same time; release() shuts
     * it down.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool(CloudsoftThreadFactory.newThreadFactory("provisioner"));
    
    public ManagementNodeProvisionerAsyncImpl(ResourceProvisioner resourceProvisioner, StringKeyValuePairList defaultNodeProperties, ManagementNode.ErrorStorer errorStorer) {
        this.resourceProvisioner = resourceProvisioner;
        this.defaultNodeProperties = defaultNodeProperties;
        this.errorStorer = errorStorer;
        // NodeTracker uses the same ResourceProvisioner, so down and removal events reach the
        // handles that this provisioner created.
        this.nodeTracker = new NodeTracker(resourceProvisioner);
        this.taskTracker = new Dmn1FutureTracker();
    }

    @Override
    public void release() {
        // shutdownNow interrupts batch threads that are still waiting on handles. An interrupted
        // batch stops waiting on its remaining handles without counting them as failures.
        threadPool.shutdownNow();
    }
    
    /**
     * Convenience overload that passes a new default PropertiesContext.
     */
    public DmnFuture<Collection<NodeId>> createNodesAt(final int numNodes, MontereyActiveLocation location) {
        return createNodesAt(numNodes, location, new PropertiesContext());
    }
    

    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(final int numNodes, MontereyActiveLocation location, final PropertiesContext props) {
        // The location is turned into the account and location pair that the ResourceProvisioner
        // takes.
        final CloudProviderAccountAndLocationId accountAndLocationId = LocationUtils.toAccountAndLocationId(location);
        return createNodesAt(numNodes, accountAndLocationId, props);
    }
    
    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(final int numNodes, final CloudProviderAccountAndLocationId accountAndLocationId) {
        return createNodesAt(numNodes, accountAndLocationId, new PropertiesContext());
    }
    
    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(final int numNodes, final CloudProviderAccountAndLocationId accountAndLocationId, final PropertiesContext props) {
        // If the prefix is P and numNodes is 3, the nodes get creation ids P_0, P_1 and P_2. The
        // batch future claims any added node or failure whose creation id starts with P.
        final String creationIdPrefix = StringUtils.makeRandomId(8);
        
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Provisioner creating nodes: "+
                "num="+numNodes+"; "+
                "location="+accountAndLocationId.getLocationId()+"; "+
                "account="+accountAndLocationId.getAccountId()+"; "+
                "creationIdPrefix="+creationIdPrefix);
        
        // The future exists before any request is sent, so a node-added event that arrives early
        // on another thread is still counted.
        final DmnFuture<Collection<NodeId>> future = nodeTracker.newFuture(numNodes, creationIdPrefix);
        // Registering with taskTracker lets findFuture look the batch up by its TaskId.
        taskTracker.addTask(future);
        
        // The method returns at once; all provider calls and waiting run on the pool thread, so
        // failures surface only through the future and errorStorer.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Builds a new PropertiesContext from props and merges defaultNodeProperties into
                // it with replaceAll. Every node request in this batch gets the same settings.
                PropertiesContext propsCopy = new PropertiesContext(props);
                propsCopy.getProperties().replaceAll(defaultNodeProperties);
                
                Collection<ResourceHandle> handles = new ArrayList<ResourceHandle>(numNodes);
                
                for (int i = 0; i < numNodes; i++) {
                    String creationId = creationIdPrefix+"_"+i; // this is what must be returned to us by the nodeAdded() call
                    try {
                        ResourceHandle handle = resourceProvisioner.createNodeAt(accountAndLocationId, creationId, propsCopy);
                        if (LOG.isLoggable(Level.FINE)) LOG.fine("Provisioner creating node: "+
                                "location="+accountAndLocationId.getLocationId()+"; "+
                                "account="+accountAndLocationId.getAccountId()+"; "+
                                "creationId="+creationId+"; "+
                                "resourceHandle="+handle);
                        // The handle is registered as soon as it exists, so a node-added event
                        // already received for this creation id is matched right away.
                        nodeTracker.onNodeRequested(creationId, handle);
                        handles.add(handle);
                    } catch (Exception e) {
                        // A failed request is logged, stored for error reporting and counted as
                        // one failure on the owning future, so the future can still complete. The
                        // loop then goes on to the next index.
                        String message = "Failed to provision node: "+
                                "location="+accountAndLocationId.getLocationId()+"; "+
                                "account="+accountAndLocationId.getAccountId()+"; "+
                                "creationId="+creationId;
                        LOG.log(Level.SEVERE, message, e);
                        errorStorer.addError(new BasicControlMessageFactory.ErrorReport(message, e));
                        nodeTracker.onNodeRequestFailed(creationId);
                    }
                }
                
                // Waits on each requested handle in turn with no practical timeout. A handle
                // ending in ExecutionException counts as a failure, while a success is counted
                // only when the node itself reports through onNodeAdded.
                for (ResourceHandle handle : handles) {
                    try {
                        handle.waitForDone(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                    } catch (RuntimeInterruptedException e) {
                        // An interrupt, for example from release(), ends this task; the handles
                        // still unvisited are neither awaited nor counted.
                        throw e;
                    } catch (InterruptedException e) {
                        // run() cannot declare the checked InterruptedException, so it is rethrown
                        // unchecked.
                        throw ExceptionUtils.throwRuntime(e);
                    } catch (ExecutionException e) {
                        String message = "Failed to provision node: "+
                                "location="+accountAndLocationId.getLocationId()+"; "+
                                "account="+accountAndLocationId.getAccountId()+"; "+
                                "creationId="+handle.getCreationId();
                        LOG.log(Level.SEVERE, message, e);
                        errorStorer.addError(new BasicControlMessageFactory.ErrorReport(message, e));
                        nodeTracker.onNodeRequestFailed(handle.getCreationId());
                    }
                }
            }
        });

        return future;
    }

    @Override
    public void onNodeDown(NodeId nodeId) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Provisioner notified of onNodeDown: "+nodeId);
        // NodeTracker tells the ResourceProvisioner about the matching handle, or buffers the
        // event when the node's handle has not arrived yet.
        nodeTracker.onNodeDown(nodeId);
    }
    
    @Override
    public void onNodeRemoved(NodeId nodeId) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Provisioner notified of onNodeRemoved: "+nodeId);
        nodeTracker.onNodeRemoved(nodeId);
    }
    
    @Override
    public void onNodeAdded(NodeSummary nodeSummary) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Provisioner notified of onNodeAdded: "+nodeSummary);
        // The creation uid reported by the node ties it to its handle and to the batch whose
        // prefix it carries.
        nodeTracker.onNodeAdded(nodeSummary.getCreationUid(), nodeSummary.getNodeId());
    }

    @Override
    public DmnFuture<?> findFuture(TaskId id) {
        return taskTracker.findTask(id);
    }
    
    public boolean isWaitingForNewNodes() {
        // True while any batch future is neither done nor cancelled.
        return nodeTracker.isWaitingForNewNodes();
    }
    
    /**
     * Correlates events that can arrive in any order: a handle obtained for a creation id, a node
     * added with that creation id, and a node going down or being removed by NodeId. Map updates
     * happen under mutex, while futures are notified outside it.
     */
    private static class NodeTracker {
        
        /**
         * LinkedBlockingQueue allows safe iteration without the mutex. Futures are added here but
         * never removed, so isWaitingForNewNodes scans every batch ever created.
         */
        private final Collection<DmnFutureNodeTracker> futures = new LinkedBlockingQueue<ManagementNodeProvisionerAsyncImpl.NodeTracker.DmnFutureNodeTracker>();
        /**
         * Holds nodes whose handle and added event have both arrived; an entry leaves on down or
         * removal.
         */
        private final Map<NodeId, ResourceHandle> nodeToHandle = new HashMap<NodeId, ResourceHandle>();
        /**
         * Holds handles whose node has not yet announced itself, keyed by creation id.
         */
        private final Map<String, ResourceHandle> pendingCreationRequests = new HashMap<String, ResourceHandle>();
        /**
         * Down and removal events for nodes already seen as added whose handle has not arrived
         * yet; onNodeRequested replays them.
         */
        private final Collection<NodeId> uncorrelatedNodeDowns = new HashSet<NodeId>();
        private final Collection<NodeId> uncorrelatedNodeRemoveds = new HashSet<NodeId>();
        /**
         * Node-added events that arrived before their handle, keyed by creation id.
         */
        private final Map<String, NodeId> uncorrelatedNodeAddeds = new HashMap<String, NodeId>();
        
        private final Object mutex = new Object();
        
        private final ResourceProvisioner resourceProvisioner;
        
        NodeTracker(ResourceProvisioner resourceProvisioner) {
            this.resourceProvisioner = resourceProvisioner;
        }
        
        DmnFuture<Collection<NodeId>> newFuture(int numNodes, String creationIdPrefix) {
            DmnFutureNodeTracker future = new DmnFutureNodeTracker(numNodes, creationIdPrefix);
            futures.add(future);
            return future;
        }
        
        /**
         * Every future is told, but each one filters by its own prefix, so only the owning batch
         * counts the failure.
         */
        public void onNodeRequestFailed(String creationId) {
            for (DmnFutureNodeTracker future : futures) {
                future.onNodeAddFailed(creationId);
            }
        }
        
        /**
         * Either completes a match begun by an earlier onNodeAdded, or parks the handle for
         * onNodeAdded to find.
         */
        void onNodeRequested(String creationId, ResourceHandle handle) {
            synchronized (mutex) {
                if (uncorrelatedNodeAddeds.containsKey(creationId)) {
                    NodeId node = uncorrelatedNodeAddeds.remove(creationId);
                    nodeToHandle.put(node, handle);
                    // Replays a buffered down: the new mapping is dropped again and the provider
                    // is told using this handle.
                    if (uncorrelatedNodeDowns.contains(node)) {
                        uncorrelatedNodeDowns.remove(node);
                        nodeToHandle.remove(node);
                        resourceProvisioner.onNodeDown(handle);
                    }
                    // Replays a buffered removal. A node that was both down and removed gets both
                    // calls, down first.
                    if (uncorrelatedNodeRemoveds.contains(node)) {
                        uncorrelatedNodeRemoveds.remove(node);
                        nodeToHandle.remove(node);
                        resourceProvisioner.releaseNode(handle);
                    }
                } else {
                    pendingCreationRequests.put(creationId, handle);
                }
            }
        }
        
        /**
         * Counterpart of onNodeRequested. A null creation id returns here, so no future counts
         * that node.
         */
        void onNodeAdded(String creationId, NodeId node) {
            if (creationId == null) {
                LOG.info("Provisioner notified of node added with no creation-id; cannot match resource-manager-handle so ignoring: node="+node);
                return;
            }
            
            synchronized (mutex) {
                ResourceHandle handle = pendingCreationRequests.remove(creationId);
                if (handle != null) {
                    nodeToHandle.put(node, handle);
                } else {
                    LOG.warning("Notified of node-added before received corresponding resource-handle: creationId="+creationId+"; node="+node);
                    uncorrelatedNodeAddeds.put(creationId, node);
                }
            }
            // Futures are told whether or not a handle was matched, so a batch can complete while
            // a handle is still pending.
            for (DmnFutureNodeTracker future : futures) {
                future.onNodeAdded(creationId, node);
            }
        }
        
        /**
         * For a known node the handle leaves both maps and the provider is told. For a node seen
         * as added but without a handle, the event is buffered. Any other node is ignored.
         */
        void onNodeDown(NodeId node) {
            synchronized (mutex) {
                ResourceHandle handle = nodeToHandle.remove(node);
                if (handle != null) {
                    pendingCreationRequests.remove(handle.getCreationId());
                    resourceProvisioner.onNodeDown(handle);
                } else {
                    if (uncorrelatedNodeAddeds.containsValue(node)) {
                        uncorrelatedNodeDowns.add(node);
                    } else {
                        LOG.info("Provisioner notified of node-down with no matching resource-manager-handle so ignoring: node="+node);
                    }
                }
            }
        }
        
        /**
         * Same path as onNodeDown, but the provider is asked to release the handle.
         */
        void onNodeRemoved(NodeId node) {
            synchronized (mutex) {
                ResourceHandle handle = nodeToHandle.remove(node);
                if (handle != null) {
                    pendingCreationRequests.remove(handle.getCreationId());
                    resourceProvisioner.releaseNode(handle);
                } else {
                    if (uncorrelatedNodeAddeds.containsValue(node)) {
                        uncorrelatedNodeRemoveds.add(node);
                    } else {
                        LOG.info("Provisioner notified of node-removed with no matching resource-manager-handle so ignoring: node="+node);
                    }
                }
            }
        }
        
        public boolean isWaitingForNewNodes() {
            for (DmnFutureNodeTracker future : futures) {
                if (!future.isDone() && !future.isCancelled()) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * One batch's future: it is done once added nodes plus failures reach the expected count,
         * and it cannot be cancelled.
         */
        private static class DmnFutureNodeTracker implements DmnFuture<Collection<NodeId>> {
            
            private final TaskId taskId;
            private final int numNodesExpected;
            private final String creationIdPrefix;
            /**
             * Synchronized because notifier threads add to it while waiting callers read its size.
             */
            private final Collection<NodeId> nodes = Collections.synchronizedList(new ArrayList<NodeId>());
            /**
             * The latch only wakes waiters; isDone is recomputed from the counts, and the latch is
             * released once they reach the target.
             */
            private final CountDownLatch latch = new CountDownLatch(1);
            private final AtomicInteger failures = new AtomicInteger();
            
            public DmnFutureNodeTracker(int numNodes, String creationIdPrefix) {
                this.numNodesExpected = numNodes;
                this.creationIdPrefix = creationIdPrefix;
                this.taskId = TaskId.Factory.newId();
                
                if (LOG.isLoggable(Level.FINER)) LOG.finer("DmnFutureNodeTacker("+taskId+") created; expecting "+numNodes+" node(s)");
                // If numNodes is zero or negative, the future is done immediately and get()
                // returns an empty collection.
                if (numNodesExpected <= 0) {
                    latch.countDown();
                }
            }
            
            void onNodeAdded(String creationId, NodeId node) {
                if (creationId.startsWith(creationIdPrefix)) {
                    if (LOG.isLoggable(Level.FINER)) LOG.finer("DmnFutureNodeTacker("+taskId+") notified of nodeAdded("+creationId+"); nodes="+nodes.size()+"; failures="+failures);
                    nodes.add(node);
                    if (isDone()) {
                        latch.countDown();
                    }
                }
            }

            void onNodeAddFailed(String creationId) {
                if (creationId.startsWith(creationIdPrefix)) {
                    if (LOG.isLoggable(Level.FINER)) LOG.finer("DmnFutureNodeTacker("+taskId+") notified of nodeAddFailed("+creationId+"); nodes="+nodes.size()+"; failures="+failures);
                    failures.incrementAndGet();
                    if (isDone()) {
                        latch.countDown();
                    }
                }
            }

            @Override
            public TaskId getTaskId() {
                return taskId;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                // With 3 expected, 2 added nodes and 1 failure make this true. Using >= keeps it
                // true if more prefix matches arrive.
                return nodes.size() + failures.get() >= numNodesExpected; 
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false; // don't support cancelling
            }
            
            @Override
            public Collection<NodeId> get() throws InterruptedException, ExecutionException {
                try {
                    // A Long.MAX_VALUE millisecond timeout means waiting indefinitely in 10-second
                    // slices.
                    return get(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    throw new IllegalStateException(e); // should not be possible
                }
            }
            
            @Override
            public Collection<NodeId> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                long startTime = System.currentTimeMillis();
                // The TimeoutException message reports the counts so far and the time elapsed
                // since the call.
                waitForDone(timeout, unit);
                if (!isDone()) {
                    throw new TimeoutException(
                        "Timeout waiting for "+numNodesExpected+" nodes "+
                            "(got "+nodes.size()+
                            (failures.get() > 0 ? " and "+failures+" failure"+(failures.get() != 1 ? "s" : "") : "")+
                            ") "+
                            "with creation-id prefix "+creationIdPrefix+" "+
                            "after "+TimeUtils.makeTimeString(System.currentTimeMillis() - startTime));
                }
                
                // Returns the live synchronized list. Any failure fails the whole get: with 3
                // expected, 2 nodes and 1 failure, it throws "Provisioning failed for 1 node" and
                // names the 2 successes.
                if (failures.get() == 0) {
                    return nodes;
                }
                throw new ExecutionException(new IllegalStateException("Provisioning failed for "+failures+" node"+(failures.get() != 1 ? "s" : "")+"; "+
                        (nodes.size() > 0 ? "successfully provisioned "+nodes.size()+" "+nodes.toString() : "; none successful")));
            }
            
            @Override
            public boolean waitForDone(long timeout, TimeUnit unit) throws InterruptedException {
                // interval between INFO progress messages whilst nodes are not yet provisioned
                final long LOG_PERIOD = 10*1000;
                long startTime = System.currentTimeMillis();
                long nextLogTime = startTime + LOG_PERIOD;
                long timeRemaining = unit.toMillis(timeout);
                // Each wait lasts at most LOG_PERIOD: a 25-second timeout waits 10 s, 10 s, then 5
                // s. A zero timeout skips the loop and returns isDone at once.
                long waitTime = (timeRemaining <= LOG_PERIOD && timeRemaining != 0) ? timeRemaining : LOG_PERIOD;
                while (!isDone() && timeRemaining > 0) {
                    // The await result is ignored; the loop re-checks isDone after both a latch
                    // release and an expired slice.
                    latch.await(waitTime, TimeUnit.MILLISECONDS);
                    long now = System.currentTimeMillis();
                    // Logs progress at INFO at most once per LOG_PERIOD while the batch is
                    // incomplete.
                    if (!isDone() && now > nextLogTime) {
                        LOG.info(
                                "Still waiting for "+numNodesExpected+" nodes "+
                                    "(got "+nodes.size()+
                                    (failures.get() > 0 ? " and "+failures+" failure"+(failures.get() != 1 ? "s" : "") : "")+
                                    ") "+
                                    "with creation-id prefix "+creationIdPrefix+"; "+
                                    "task="+taskId);
                        nextLogTime = now + LOG_PERIOD;
                    }
                    timeRemaining = TimeUtils.timeRemaining(startTime, unit.toMillis(timeout));
                    waitTime = (timeRemaining <= LOG_PERIOD && timeRemaining != 0) ? timeRemaining : LOG_PERIOD;
                }
                return isDone();
            }
        }
    }
}
