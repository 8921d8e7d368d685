/*
 * Turns control-client events into changes on a TopologyGraph: node rollout, revert and release
 * add or remove nodes with their edges, handovers and switchovers add and end transition edges,
 * and a completed rollout redraws and re-lays out the graph. Each change is wrapped in a Runnable
 * and queued, and the queue is drained on the SWT display thread in batches. An atomic flag
 * ensures that only one drain runner is waiting in asyncExec at a time. The constructor queues an
 * initial redraw. Provisioning, load and workrate reports do nothing, and superseded transitions
 * throw.
 */
package com.soltator.monterey.management.swt.viz.layout;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

public class ListenerForTopologyLayoutGraph implements CdmControlClientAspects.NodeLifecycleListener,
        CdmControlClientAspects.NodeLoadListener, CdmControlClientAspects.HandoverListener,
        CdmControlClientAspects.SwitchoverListener, CdmControlClientAspects.RolloutListener {

    private static final Logger LOG = Loggers.getLogger(ListenerForTopologyLayoutGraph.class);

    /**
     * Limits how long one asyncExec runner holds the display thread; leftovers go to a fresh
     * runner, so 40 queued tasks run as 15, 15 and 10.
     */
    private static final int MAX_DISPLAY_TASKS_PER_BATCH = 15;

    private TopologyGraph graph;

    /**
     * Filled by listener callbacks and polled only by the runner on the display thread, hence a
     * concurrent queue.
     */
    private Queue<Runnable> displayTasks = new ConcurrentLinkedQueue<Runnable>();

    /**
     * True from the moment a runner is posted to asyncExec until that runner finishes its batch.
     */
    private AtomicBoolean displayRunnerQueued = new AtomicBoolean(false);

    public ListenerForTopologyLayoutGraph(TopologyGraph graph) {
        this.graph = graph;
        refresh();
    }

    /**
     * A null task only makes sure a runner is scheduled; the compareAndSet lets exactly one caller
     * post the runner while the flag is false.
     */
    protected void addDisplayTask(Runnable r) {
        if (r != null)
            displayTasks.add(r);
        if (displayRunnerQueued.compareAndSet(false, true))
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    if (graph.isDisposed()) {
                        // everything will be removed, don't add
                        LOG.fine("skipping runnables for topology graph update, graph has been disposed");
                        return;
                    }
                    // Stops at the batch cap or an empty queue, whichever comes first.
                    for (int i = 0; !displayTasks.isEmpty() && i < MAX_DISPLAY_TASKS_PER_BATCH; i++) {
                        Runnable nextTask = displayTasks.poll();
                        // Each task is guarded on its own, so one failure is logged and the rest
                        // of the batch still runs.
                        try {
                            nextTask.run();
                        } catch (Exception e) {
                            LOG.log(Level.WARNING, "Error running layout display task " + nextTask + ": " + e, e);
                        }
                    }
                    // queue another
                    displayRunnerQueued.set(false);
                    // The flag is cleared before this check: a task added after the loop, while
                    // the flag was still true, posted no runner, and this check picks it up.
                    if (!displayTasks.isEmpty())
                        addDisplayTask(null);
                }
            });
    }

    public void refresh() {
        addDisplayTask(new Runnable() {
            public void run() {
                graph.redraw();
            }
        });
    }

    public void onNodeProvisioned(NodeRecord machine) {
    }

    /**
     * A released node is handled like a reverted one: it is removed along with its edges.
     */
    public void onNodeReleased(NodeRecord machine) {
        onNodeReverted(machine);
    }

    public void onRolloutCompleted() {
        addDisplayTask(new Runnable() {
            public void run() {
                graph.redraw();
                graph.applyLayoutDeferred();
            }
        });
    }

    public void onNodeReverted(final NodeRecord machine) {
        addDisplayTask(new Runnable() {
            public void run() {
                graph.removeWithEdges(machine.getAddress());
            }
        });

    }

    public void onNodeRolledOut(final NodeRecord machine) {
        // Only core CDM nodes are drawn; the check is repeated inside the task because the node
        // may stop being core before the display thread runs it.
        if (!Dmn1NodeTypes.isCoreCdm(machine)) {
            return;
        }
        // Random id that ties the log lines of one rollout event together.
        final String id = StringUtils.makeRandomId(6);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("LAYOUT-GRAPH listener onNodeRolledOut " + machine + " " + id);
        }
        addDisplayTask(new Runnable() {
            public void run() {
                if (!Dmn1NodeTypes.isCoreCdm(machine)) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.fine("LAYOUT-GRAPH listener onNodeRolledOut " + machine + " " + id + ", abandoning, as is no longer core");
                    }
                    return;
                }
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("LAYOUT-GRAPH listener onNodeRolledOut " + machine + " " + id + ", now adding");
                }
                graph.addWithEdges(machine);
            }
        });
    }

    public void onMachineLoadReport(MachineLoadReport report) {

    }

    public void onWorkrateReport(WorkrateReport report) {

    }

    public void onHandoverStart(final String transitionId, final String segmentName, final NodeId oldMediator, final NodeId newMediator) {
        addDisplayTask(new Runnable() {
            public void run() {
                graph.newHandoverEdge(transitionId, segmentName, oldMediator, newMediator);
            }
        });
    }

    /**
     * Shared end path for both completed and failed handovers.
     */
    protected void onHandoverEnd(final String transitionId) {
        addDisplayTask(new Runnable() {
            public void run() {
                graph.endHandover(transitionId);
            }
        });
    }

    public void onHandoverComplete(String transitionId) {
        onHandoverEnd(transitionId);
    }

    public void onHandoverFailure(String transitionId, String reason) {
        onHandoverEnd(transitionId);
    }

    /**
     * Superseded handovers are not supported and throw.
     */
    public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
        throw new UnsupportedOperationException();
    }

    public void onSwitchoverStart(final String transitionId, final NodeId nodeBeingReRouted, final NodeId oldRouter, final NodeId newRouter) {
        addDisplayTask(new Runnable() {
            public void run() {
                graph.newSwitchoverEdge(transitionId, nodeBeingReRouted, oldRouter, newRouter);
                graph.redraw();
            }
        });
    }

    protected void onSwitchoverEnd(final String transitionId) {
        addDisplayTask(new Runnable() {
            public void run() {
                graph.endSwitchover(transitionId);
                graph.redraw();
            }
        });
    }

    public void onSwitchoverComplete(String transitionId) {
        onSwitchoverEnd(transitionId);
    }

    public void onSwitchoverFailure(String transitionId, String reason) {
        onSwitchoverEnd(transitionId);
    }

    public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
        throw new UnsupportedOperationException();
    }
}
