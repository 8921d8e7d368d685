/*
 * Tests disposal in the SWT management console: a filterable view and a topology view disposed
 * before the global node filter changes, two realtime graphs disposed before a node rollout, and a
 * graph whose X axis is replaced before its range changes. Each test uses anonymous subclasses
 * that record their callbacks in a list and asserts the list stays empty. One console instance,
 * set up once with a preference store in memory, is shared by all tests, while each test gets its
 * own Shell.
 */
package com.soltator.monterey.management.swt;

import static org.junit.Assert.assertEquals;

import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.management.swt.filters.CdmNodeFilter;
import com.soltator.monterey.management.swt.filters.Filter;
import com.soltator.monterey.management.swt.filters.FilterableViewPart;
import com.soltator.monterey.management.swt.viz.layout.TopologyLayoutGraphView;
import com.soltator.monterey.management.swt.workrate.RealtimeCpuResourceGraph;
import com.soltator.monterey.management.swt.workrate.RealtimeTotalMessageRateGraph;
import com.soltator.swt.graph.GraphAxisX;
import com.soltator.swt.graph.GraphWithAxes;
import com.soltator.swt.graph.MutableRange;
import com.soltator.swt.graph.line.FormulaGraph;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** Console views and graphs let go of what they listen to once disposed (needs a display, e.g. Xvfb). */
public class ConsoleDisposeTest {

    /**
     * Static, as it is made once in startTool and used by every test.
     */
    private static ManagementConsoleGui tool;
    /**
     * Made per test instance and disposed after each test.
     */
    private final Shell shell = new Shell(Display.getDefault());

    @BeforeClass
    public static void startTool() {
        // Without an X display, every test in the class is skipped rather than failing.
        Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
        ManagementConsoleGui.setPlugin("test", new ManagementConsoleActivator() {
            // A preference store with no backing file, so the console's preferences stay in
            // memory.
            private final IPreferenceStore store = new PreferenceStore();
            @Override public IPreferenceStore getPreferenceStore() { return store; }
        });
        tool = ManagementConsoleGui.getInstance();
    }

    @After
    public void closeShell() {
        shell.dispose();
    }

    @Test
    public void closedViewHearsNoLaterGlobalFilterChange() {
        final List<Filter<NodeRecord>> heard = new ArrayList<Filter<NodeRecord>>();
        FilterableViewPart view = new FilterableViewPart() {
            @Override protected Filter<NodeRecord> createLocalFilter() { return CdmNodeFilter.forGeographies(); }
            @Override public void createPartControl(Composite parent) { }
            @Override public void setFocus() { }
            @Override public void filterChanged(Filter<NodeRecord> filter) { heard.add(filter); }
        };
        view.dispose();
        // The view is disposed without ever having created its controls.
        new TopologyLayoutGraphView().dispose(); // closed while it showed no session, so without a graph
        Filter<NodeRecord> global = tool.getGlobalNodeFilter();
        // Toggled twice, so two change events fire and the filter ends in the state it started in.
        global.setActive(!global.isActive());
        global.setActive(!global.isActive());
        // Neither change reached the disposed view.
        assertEquals(0, heard.size());
    }

    @Test
    public void disposedGraphsHearNoLaterRollout() {
        final List<NodeRecord> heard = new ArrayList<NodeRecord>();
        new RealtimeCpuResourceGraph(shell) {
            @Override public synchronized void onNodeRolledOut(NodeRecord machine) { heard.add(machine); }
        }.dispose();
        new RealtimeTotalMessageRateGraph(shell, null) {
            @Override public void onNodeRolledOut(NodeRecord machine) { heard.add(machine); }
        }.dispose();
        // The rollout is sent through the console after both graphs are disposed; a graph still
        // registered would add the record.
        tool.onNodeRolledOut(new NodeRecord("c1", "node1", new BasicNodeId(new SocketAddress("127.0.0.1", 1)), null));
        assertEquals(0, heard.size());
    }

    @Test
    public void replacedAxisIsNotRedrawnOnALaterRangeChange() {
        GraphWithAxes graphWithAxes = new GraphWithAxes(shell, SWT.NONE, true, false, false);
        FormulaGraph graph = new FormulaGraph(graphWithAxes, SWT.NONE);
        graphWithAxes.setGraph(graph);
        // Replaces the X axis that GraphWithAxes already had.
        graphWithAxes.setAxisX(new GraphAxisX(graphWithAxes, SWT.NONE));
        // No assert: the test passes if changing the range does not throw.
        graph.setRangeX(new MutableRange(0, 10)); // threw: the replaced axis was disposed
    }
}
