/*
 * Plots three live area series for the nodes a filter admits: machines known, machines rolled out,
 * and the CPU load that rolled-out machines report. Lifecycle and load callbacks from
 * ManagementConsoleGui update two address sets and a per-node load helper while holding the
 * graph's lock, then request an asynchronous redraw. updateDataPoints reads the same state under
 * that lock to append one point per series. The nested view part adds a Data menu of check-box
 * actions that show or hide each series on both the global and the filtered graph.
 */
package com.soltator.monterey.management.swt.workrate;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.basic.BasicNodeTypes;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.management.swt.filters.CdmNodeFilter;
import com.soltator.monterey.management.swt.filters.Filter;
import com.soltator.monterey.management.swt.filters.FilterableViewPartWithMemory;
import com.soltator.monterey.management.swt.filters.ViewFilterMenu;
import com.soltator.monterey.node.api.NodeId;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Displays a graph of:
 *  - machines available in the geography
 *  - machines rolled-out
 *  - machines utilised
 */
public class RealtimeCpuResourceGraph extends AbstractRealtimeLineGraph implements CdmControlClientAspects.NodeLoadListener, CdmControlClientAspects.NodeLifecycleListener {
    /**
     * These names key both the chart series and the toggle actions, so createSeries and ViewPart
     * must use the same strings.
     */
    public final static String AVAILABLE_MACHINES_SERIES = "available";
    public final static String ACTIVE_MACHINES_SERIES = "rolled-out";
    public final static String UTILISED_CPU_SERIES = "utilised";

    /**
     * A null filter accepts every node. Because it is fixed at construction, it decides which
     * provisioning and roll-out callbacks the graph records.
     */
    private final Filter<NodeRecord> filter;
    
    public static class ViewPart extends FilterableViewPartWithMemory {
        public static final String ID = "com.soltator.monterey.management.nodes.cpuResourceGraphView";

        /**
         * Kept so that createControl can copy each action's current check state onto a newly built
         * graph.
         */
        private final List<ToggleSeriesAction> toggleSeriesActions = new LinkedList<ToggleSeriesAction>();
        
        @Override
        public void createPartControl(Composite parent) {
            super.createPartControl(parent);

            ToggleSeriesAction availableAction = new ToggleSeriesAction("Available", AVAILABLE_MACHINES_SERIES);
            ToggleSeriesAction rolledoutAction = new ToggleSeriesAction("Rolled-out", ACTIVE_MACHINES_SERIES);
            ToggleSeriesAction utilisedAction = new ToggleSeriesAction("Utilised", UTILISED_CPU_SERIES);

            toggleSeriesActions.add(availableAction);
            toggleSeriesActions.add(rolledoutAction);
            toggleSeriesActions.add(utilisedAction);

            IMenuManager parentMenu = getViewSite().getActionBars().getMenuManager();
            // Groups the three toggles under a Data submenu of the view menu. Each toggle starts
            // checked.
            MenuManager mm = new MenuManager("Data", ImageDescriptor.createFromFile(ViewFilterMenu.class, "/icons/chart.gif"), null);
            mm.add(availableAction);
            mm.add(rolledoutAction);
            mm.add(utilisedAction);
            parentMenu.add(mm);
        }

        @Override
        protected Control createControl(Composite parent, Filter<NodeRecord> filter) {
            RealtimeCpuResourceGraph graph = new RealtimeCpuResourceGraph(parent, filter);
            // Applies the menu state to a new graph so that a hidden series stays hidden in it.
            // Until the actions are added, the list is empty and nothing changes.
            for (ToggleSeriesAction a : toggleSeriesActions) {
                graph.setSeriesVisibility(a.series, a.isChecked());
            }
            return graph;
        }
        
        @Override
        protected Filter<NodeRecord> createLocalFilter() {
            return CdmNodeFilter.forGeographiesAndTypes();
        }
        
        protected class ToggleSeriesAction extends Action {
            public final String series;
            
            public ToggleSeriesAction(String label, String series) {
                super(label, IAction.AS_CHECK_BOX);
                setChecked(true);
                this.series = series;
            }
            
            /**
             * Updates the unfiltered graph unconditionally and the filtered graph only when it
             * exists, using the same check state for both.
             */
            public void run() {
                ((RealtimeCpuResourceGraph)getGlobalControl()).setSeriesVisibility(series, isChecked());
                RealtimeCpuResourceGraph filteredGraph = (RealtimeCpuResourceGraph)getFilteredControl();
                if (filteredGraph != null) {
                    filteredGraph.setSeriesVisibility(series, isChecked());
                }
            }
        }
    }
    
    private final Set<NodeId> allMachineAddresses = new HashSet<NodeId>();
    private final Set<NodeId> activeMachineAddresses = new HashSet<NodeId>();
    /**
     * Holds the latest adjusted Java CPU percentage for each rolled-out machine. Entries are
     * dropped when a machine is reverted or released.
     */
    private final SummationHelper<NodeId> activeMachineLoads = new SummationHelper<NodeId>();
    
    public RealtimeCpuResourceGraph(Composite parent) {
        this(parent, null);
    }
    
    public RealtimeCpuResourceGraph(Composite parent, Filter<NodeRecord> filter) {
        super(parent);
        this.filter = filter;
        // The dispose listener undoes these registrations, so a disposed graph stops receiving
        // callbacks.
        ManagementConsoleGui.getInstance().addLoadListener(this);
        ManagementConsoleGui.getInstance().addNodeLifecycleListener(this);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                ManagementConsoleGui.getInstance().removeLoadListener(RealtimeCpuResourceGraph.this);
                ManagementConsoleGui.getInstance().removeNodeLifecycleListener(RealtimeCpuResourceGraph.this);
            }
        });

        // initialise the maps with the current state of the world
        for (NodeRecord nr : ManagementConsoleGui.getInstance().getAllNodes()) {
            // Every existing node counts as available, and each non-spare node also counts as
            // rolled out. The graph therefore starts from the current state rather than from empty
            // sets.
            onNodeProvisioned(nr);
            // FIXME: should we track only spare machines that are active?
            if (!BasicNodeTypes.isSpare(nr)) {
                onNodeRolledOut(nr);
            }
        }
    }
    
    private boolean accepts(NodeRecord node) {
        // Provisioning and roll-out ignore nodes the filter rejects. The removal callbacks skip
        // this check, which changes nothing because removing an address that was never added
        // leaves the sets as they were.
        if (filter != null && !filter.accepts(node)) return false;
        return true;
    }
    
    public void setSeriesVisibility(String series, boolean visible) {
        getSeries(series).setVisible(visible);
        // Requests a redraw so the visibility change shows without waiting for new data.
        updateAsync();
    }

    @Override
    protected void createSeries() {
        Display display = Display.getDefault();
        initialiseSeries(AVAILABLE_MACHINES_SERIES, display.getSystemColor(SWT.COLOR_GRAY));
        initialiseSeries(ACTIVE_MACHINES_SERIES, display.getSystemColor (SWT.COLOR_GREEN));
        initialiseSeries(UTILISED_CPU_SERIES, display.getSystemColor(SWT.COLOR_BLUE));
    }

    
    @Override
    protected void initialiseSeries(String name, Color color) {
        super.initialiseSeries(name, color);
        // Fills the area under each line.
        getSeries(name).enableArea(true);
    }
    
    @Override
    protected String getYAxisTitle() {
        return "CPU";
    }
    
    public synchronized void onNodeProvisioned(NodeRecord machine) { // implements NodeLifecycleListener
        if (!accepts(machine)) return;
        allMachineAddresses.add(machine.getAddress());
        updateAsync();
    }

    public synchronized void onNodeRolledOut(NodeRecord machine) { // implements NodeLifecycleListener
        if (!accepts(machine)) return;
        activeMachineAddresses.add(machine.getAddress());
        // A rolled-out machine is also added to the available set, and release removes it from
        // both sets. The rolled-out addresses therefore always stay a subset of the available
        // ones.
        allMachineAddresses.add(machine.getAddress());
        updateAsync();
    }

    public synchronized void onNodeReverted(NodeRecord machine) { // implements NodeLifecycleListener
        // Reverting keeps the machine in the available count. It drops the machine from rolled-out
        // and discards its last load, so it no longer adds to utilised CPU.
        activeMachineAddresses.remove(machine.getAddress());
        activeMachineLoads.remove(machine.getAddress());
        updateAsync();
    }

    public synchronized void onNodeReleased(NodeRecord machine) { // implements NodeLifecycleListener
        allMachineAddresses.remove(machine.getAddress());
        activeMachineAddresses.remove(machine.getAddress());
        activeMachineLoads.remove(machine.getAddress());
        updateAsync();
    }
    
    /**
     * Workrate reports carry nothing this graph plots, so they are ignored.
     */
    public void onWorkrateReport(WorkrateReport report) { } // implements NodeLoadListener
    
    public synchronized void onMachineLoadReport(MachineLoadReport report) { // implements NodeLoadListener
        NodeId address = report.getSourceNodeAddress();
        // Loads from machines that are not currently rolled out are dropped. This includes
        // machines the filter rejected, because those never enter the active set.
        if (!activeMachineAddresses.contains(address)) return;
        activeMachineLoads.add(address, report.getLoadData().getJavaCpuTimePercentageAdjusted());
        updateAsync();
    }

    @Override
    protected boolean needsUpdating() {
        // Always true, so the base class is never told to skip a point even when no callback
        // arrived.
        return true;
    }

    @Override
    protected synchronized void updateDataPoints(Date d) {
        addDataPoint(AVAILABLE_MACHINES_SERIES, d, allMachineAddresses.size());
        addDataPoint(ACTIVE_MACHINES_SERIES, d, activeMachineAddresses.size());
        addDataPoint(UTILISED_CPU_SERIES, d, activeMachineLoads.get());
    }
}
