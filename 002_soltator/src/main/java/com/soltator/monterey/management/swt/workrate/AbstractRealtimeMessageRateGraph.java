/*
 * Message-rate chart that tracks which nodes it accepts and queues their workrate reports and
 * removals until the next chart update. Console callbacks only record entries and call
 * updateAsync. The state lives in concurrent maps, so callbacks and the drain in needsUpdating can
 * touch it at the same time. needsUpdating processes removals first, then reports, passing each to
 * a subclass hook, and says whether anything changed. Listeners are registered in the constructor
 * and removed when the widget is disposed.
 */
package com.soltator.monterey.management.swt.workrate;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.basic.BasicNodeTypes;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeActivityModel;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.management.swt.filters.Filter;
import com.soltator.monterey.node.api.NodeId;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractRealtimeMessageRateGraph extends AbstractRealtimeLineGraph implements CdmControlClientAspects.NodeLoadListener, CdmControlClientAspects.NodeLifecycleListener {

    protected static String X_AXIS_TITLE = "time";
    protected static String Y_AXIS_TITLE = "msgs/sec";

    protected final Filter<NodeRecord> filter;

    public AbstractRealtimeMessageRateGraph(Composite parent, Filter<NodeRecord> filter) {
        super(parent);
        this.filter = filter;
        ManagementConsoleGui.getInstance().addLoadListener(this);
        ManagementConsoleGui.getInstance().addNodeLifecycleListener(this);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                ManagementConsoleGui.getInstance().removeLoadListener(AbstractRealtimeMessageRateGraph.this);
                ManagementConsoleGui.getInstance().removeNodeLifecycleListener(AbstractRealtimeMessageRateGraph.this);
            }
        });
        // Existing non-spare nodes are seeded through onNodeRolledOut, so reports from nodes
        // already running are accepted without waiting for a lifecycle event. The filter still
        // applies.
        for (NodeRecord nr : ManagementConsoleGui.getInstance().getAllNodes()) {
            if (! BasicNodeTypes.isSpare(nr)) {
                onNodeRolledOut(nr);
            }
        }
}

    @Override
    protected String getYAxisTitle() {
        return "msgs/sec";
    }

    protected Map<NodeId, WorkrateReport> queuedReports = new ConcurrentHashMap<NodeId, WorkrateReport>();
    protected Map<NodeId, NodeRecord> nodesRemoved = new ConcurrentHashMap<NodeId,NodeRecord>();
    
    public void onWorkrateReport(WorkrateReport report) {
        // Reports from nodes not yet known are dropped before the activity model is consulted.
        if (!knowsAddress(report.getSourceNodeAddress())) return;
        
        //use the node's workrate report as held by the network activity model, rather than the raw report
        NodeActivityModel activity = ManagementConsoleGui.getInstance().getNetworkActivityModelSet().getGroupBehaviourRecentRolled().getActivity(report.getSourceNodeAddress());
        // Nothing is queued if the model has no activity for the node, or no workrate yet.
        if (activity==null) return;
        WorkrateReport wr = activity.getNodeWorkrate();
        if (wr==null) return;
        // The map is keyed by node, so a newer report replaces an unprocessed older one and only
        // the latest per node reaches the next drain.
        queuedReports.put(wr.getSourceNodeAddress(), wr);
        updateAsync();
    }
    
    @Override
    protected boolean needsUpdating() {
        boolean didSomething = false;
        // Each entry is removed while iterating, which the concurrent map's iterator allows. An
        // entry added during the drain may be missed, and then stays for the next pass.
        Iterator<NodeId> nri = nodesRemoved.keySet().iterator();
        Date d = new Date();
        while (nri.hasNext()) {
            NodeId nr = nri.next();
            nri.remove();
            // The non-short-circuit |= makes every hook run even after an earlier one returned
            // true.
            didSomething |= processRemoval(nr, d);
        }
        Iterator<WorkrateReport> qri = queuedReports.values().iterator();
        while (qri.hasNext()) {
            WorkrateReport report = qri.next();
            qri.remove();
            didSomething |= processUpdatedWorkrate(report);
        }
        return didSomething;
    }
    
    protected abstract boolean processUpdatedWorkrate(WorkrateReport report);

    protected abstract boolean processRemoval(NodeId address, Date now);

    /**
     * Only key presence is used, through knowsAddress. The stored records are not read here.
     */
    Map<NodeId, Object> knownAddresses = new ConcurrentHashMap<NodeId, Object>();
    
    public void onNodeProvisioned(NodeRecord machine) { }

    /**
     * A released node is handled exactly like a reverted one.
     */
    public void onNodeReleased(NodeRecord machine) {
        onNodeReverted(machine);
    }

    public void onNodeRolledOut(NodeRecord machine) {
        if (!accepts(machine)) return;
        // Rolling a node out again cancels a pending removal for it, so the next drain does not
        // remove a node that is active again.
        nodesRemoved.remove(machine.getAddress());
        knownAddresses.put(machine.getAddress(), machine);
    }

    public void onNodeReverted(NodeRecord machine) {
        // Forgetting the address first means later reports from the node are dropped. Any report
        // already queued for it is discarded before the removal is queued.
        knownAddresses.remove(machine.getAddress());
        queuedReports.remove(machine.getAddress());
        nodesRemoved.put(machine.getAddress(), machine);
        updateAsync();
    }
    
    public boolean knowsAddress(NodeId address) {
        return knownAddresses.containsKey(address);
    }

    public void onMachineLoadReport(MachineLoadReport report) { }
    
    protected boolean accepts(NodeRecord node) {
        // A null filter accepts every node.
        if (filter==null) return true;
        if (!filter.accepts(node)) return false;
        return true;
    }
    
}
