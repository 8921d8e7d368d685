/*
 * Shows nodes as a Zest graph in an Eclipse view and rebuilds the whole view whenever the
 * console's control plane or application changes. createPartControl registers for those changes
 * and calls populateViewContents. That method either shows a placeholder when there is no valid
 * session, or builds a TopologyGraph inside a GraphViewer, hooks a watcher to five kinds of tool
 * events, applies the filter and builds the view and context menus. clearViewContents removes that
 * watcher and every child control before each rebuild, and dispose removes whatever listeners
 * remain. Menu queries for nodes scan the graph through findNodes.
 */
package com.soltator.monterey.management.swt.viz.layout;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.management.swt.OpenSpecificPreferenceAction;
import com.soltator.monterey.management.swt.filters.CdmNodeFilter;
import com.soltator.monterey.management.swt.filters.Filter;
import com.soltator.monterey.management.swt.filters.FilterableViewPart;
import com.soltator.monterey.management.swt.nodes.menu.NodeMenuFactory;
import com.soltator.monterey.management.swt.nodes.menu.ProvisioningMenu;
import com.soltator.monterey.management.swt.nodes.menu.QuickSetupMenu;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.util.MachinePredicates;
import com.soltator.util.Loggers;
import com.soltator.util.predicate.Predicate;
import com.soltator.utils.eclipse.swt.NewDuplicateViewInstanceAction;
import com.soltator.utils.eclipse.swt.zest.WorkaroundToolTipHelper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.draw2d.SWTEventDispatcher;
import org.eclipse.draw2d.ToolTipHelper;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.zest.core.viewers.AbstractZoomableViewer;
import org.eclipse.zest.core.viewers.GraphViewer;
import org.eclipse.zest.core.viewers.IZoomableWorkbenchPart;

/**
 * As an IZoomableWorkbenchPart, zoom contributions get the GraphViewer from getZoomableViewer.
 */
public class TopologyLayoutGraphView extends FilterableViewPart implements CdmControlClientAspects.ApplicationChangeListener, CdmControlClientAspects.ControlPlaneChangeListener, IZoomableWorkbenchPart {

   static Logger LOG = Loggers.getLogger(TopologyLayoutGraphView.class);

   public TopologyLayoutGraphView() {
      super();
   }

   public static final String ID_VIEW = "com.soltator.monterey.management.layout.topologyLayoutView";

   private Composite parent;
   private ManagementConsoleGui tool;

   /**
    * Null until a session has been seen; it is reset to null after removal so the listeners are
    * never removed twice.
    */
   private ListenerForTopologyLayoutGraph watcher = null;
   private TopologyGraph graph;
   private GraphViewer viewer;

   /**
    * Set to true by the first populate that has a session and never reset, so later code must
    * still check whether the viewer's control is disposed.
    */
   private boolean gotControlPlane = false;

   @Override
   protected Filter<NodeRecord> createLocalFilter() {
      return CdmNodeFilter.forGeographies();
   }

   @Override
   public void filterChanged(Filter<NodeRecord> filter) {
      super.filterChanged(filter);
      // Hands the whole filter manager to the graph; populateViewContents calls this only after
      // the graph exists.
      graph.setFilter(filterManager);
   }

   @Override
   public void createPartControl(Composite parent) {
      this.parent = parent;
      tool = ManagementConsoleGui.getInstance();
      tool.addControlPlaneChangeListener(this);
      tool.addApplicationChangeListener(this);
      populateViewContents(parent);
   }

   @Override
   public void onApplicationChanged() {
      // An application change is handled exactly like a control plane change, with a full rebuild.
      onControlPlaneChanged();
   }

   @Override
   public void onControlPlaneChanged() {
      // Clearing first drops the old watcher before a new one is registered; layout() is needed
      // because new children were added to a parent that was already laid out.
      clearViewContents(parent);
      populateViewContents(parent);
      parent.layout();
   }

   private void clearViewContents(Composite parent) {
      if (watcher != null) {
         tool.removeNodeLifecycleListener(watcher);
         tool.removeLoadListener(watcher);
         tool.removeHandoverListener(watcher);
         tool.removeSwitchoverListener(watcher);
         tool.removeRolloutListener(watcher);
         watcher = null;
      }
      // Disposing every child removes either the placeholder label or the graph from the previous
      // build.
      for (Control c : parent.getChildren()) {
         c.dispose();
      }
   }

   private void populateViewContents(Composite parent) {
      // Without a valid session only a placeholder label is shown, gotControlPlane stays false,
      // and graph and viewer stay unset, so dispose skips the watcher removal and setFocus its work.
      if (!tool.hasValidSession()) {
         ManagementConsoleGui.addNoControlPlaneOrApplicationLabelTo(parent);
         return;
      }
      
      this.gotControlPlane = true;
      
      // FillLayout makes the single graph control fill the view.
      parent.setLayout(new FillLayout());

      graph = new TopologyGraph(parent, tool);
      
      viewer = new GraphViewer(parent, SWT.NONE);
      // The GraphViewer's own control is disposed and replaced by the TopologyGraph, so viewer
      // refresh, layout and zoom act on that graph.
      viewer.getControl().dispose();
      viewer.setControl(graph);
      
      // The replacement dispatcher sends each mouse move to the current target figure, or to the
      // root figure when there is none; it sends a drag instead of a move while any button is
      // held.
      viewer.getGraphControl().getLightweightSystem().setEventDispatcher(new SWTEventDispatcher() {
         private ToolTipHelper toolTipHelper;
         
         @Override
         public void dispatchMouseMoved(MouseEvent me) {
            super.dispatchMouseMoved(me);
            // A null current event means the superclass had nothing to dispatch, so no handler is
            // called.
            if (getCurrentEvent() == null)
               return;
            if (getMouseTarget() == null)
               setMouseTarget(getRoot());

            if ((me.stateMask & SWT.BUTTON_MASK) != 0) // Is any mouse button pressed
               getMouseTarget().handleMouseDragged(getCurrentEvent());
            else
               getMouseTarget().handleMouseMoved(getCurrentEvent());
         }
         
         
         @Override
         protected ToolTipHelper getToolTipHelper() {
            // Created lazily on first use and then reused for this control.
            if (toolTipHelper == null) {
               toolTipHelper = new WorkaroundToolTipHelper(control);
            }
            return toolTipHelper;
         }
      });
      graph.addPaintListener(new PaintListener() {
         @Override
         public void paintControl(PaintEvent e) {}
      });
      graph.addMouseMoveListener(new MouseMoveListener() {
         @Override
         public void mouseMove(MouseEvent e) {
            if (e == null) return;
            // Example: with Ctrl or Command held, mod1 is false and the cursor becomes a
            // crosshair; on release it is set back to null, which is the default cursor.
            boolean mod1 = (e.stateMask & SWT.MOD1) == 0; // true when Ctrl/Command is not held
            // Checked after the event test because a move can arrive while the graph is being torn
            // down.
            if (graph == null || graph.isDisposed()) return;
            graph.setCursor(mod1 ? null : graph.getDisplay().getSystemCursor(SWT.CURSOR_CROSS));
         }
      });

      // Add watcher for things that change the topology (e.g. a node can be selected as a
      // mrouter, which it wasn't before!).
      watcher = new ListenerForTopologyLayoutGraph(graph);
      // Each rebuild registers a new watcher on the tool; the one registered before is removed
      // when the view contents are cleared.
      if (watcher != null) {
         // The same watcher is added to five listener kinds; clearViewContents and dispose remove
         // it from exactly these five.
         tool.addNodeLifecycleListener(watcher);
         tool.addLoadListener(watcher);
         tool.addHandoverListener(watcher);
         tool.addSwitchoverListener(watcher);
         tool.addRolloutListener(watcher);
      }

      // Applies the current filter to the new graph before the first refresh, so the first layout
      // already uses it.
      filterChanged(filterManager);

      // Refresh runs first so that the layout covers the current nodes.
      viewer.refresh();
      viewer.applyLayout();
      
      setupViewMenu();
      setupContextMenu();
   }

   private void setupViewMenu() {
      IMenuManager mm = getViewSite().getActionBars().getMenuManager();
      // Clearing first stops repeated rebuilds from adding the entries again.
      mm.removeAll();

      mm.add(new NewDuplicateViewInstanceAction(this));
      mm.add(getFilterMenu(mm));
      mm.add(new ProvisioningMenu(mm, filterManager));
      mm.add(new QuickSetupMenu(mm, filterManager));
      mm.add(new Separator());
      mm.add(OpenSpecificPreferenceAction.CDM_PREFERENCES);
   }
   
   private void setupContextMenu() {
      // A new menu is attached to each new graph because the previous graph was disposed.
      Menu m = new Menu(graph);
      graph.setMenu(m);

      MenuItem miMachines = new MenuItem(m, SWT.CASCADE);
      miMachines.setText("Nodes");
      // The Nodes submenu gets its node lists from GraphNodeManager and is limited by the same
      // filter manager as the view.
      NodeMenuFactory.NodeManager nodeManager = new GraphNodeManager(graph);
      NodeMenuFactory factory = new NodeMenuFactory(nodeManager, filterManager);
      factory.createMenu(miMachines);

      MenuItem miLayout = new MenuItem(m, SWT.CASCADE);
      miLayout.setText("Layout");
      Menu mLayout = new Menu(miLayout);
      miLayout.setMenu(mLayout);
      // Each layout is a radio item; the one whose class matches the graph's current layout starts
      // checked.
      addLayoutItem(mLayout, "Auto", graph, new CdmNodeLayout.CdmAutoLayout());
      addLayoutItem(mLayout, "Cubic", graph, new CdmNodeLayout.CdmCubicLayout());
      addLayoutItem(mLayout, "Wheel", graph, new CdmNodeLayout.CdmWheelLayout());
      new MenuItem(mLayout, SWT.SEPARATOR);

      MenuItem miReload = new MenuItem(mLayout, SWT.PUSH);
      miReload.setText("Reload");
      miReload.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            // Reload calls graph.reload(true) and leaves the chosen layout unchanged.
            graph.reload(true);
         }
      });
   }

   /**
    * Selection compares classes, so a new instance still matches the graph's current layout;
    * choosing an item sets that same layout instance again and reapplies the layout.
    */
   private static void addLayoutItem(Menu parent, String label, final TopologyGraph graph, final CdmNodeLayout layout) {
      final MenuItem mi = new MenuItem(parent, SWT.RADIO);
      mi.setText(label);
      mi.setSelection(layout.getClass().equals(graph.getNodeLayout().getClass()));
      mi.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            graph.setNodeLayout(layout);
            graph.applyLayout();
         }
      });
   }

   @Override
   public void dispose() {
      // tool is null if createPartControl never ran.
      if (tool != null) {
         tool.removeControlPlaneChangeListener(this);
         tool.removeApplicationChangeListener(this);
      }
      // Watcher removal and filter disposal happen only once a session was seen; the super call,
      // which disposes the filter too, happens also for a view closed while showing the placeholder.
      if (gotControlPlane) {
         if (tool != null) {
            if (watcher != null) {
               tool.removeNodeLifecycleListener(watcher);
               tool.removeLoadListener(watcher);
               tool.removeHandoverListener(watcher);
               tool.removeSwitchoverListener(watcher);
               tool.removeRolloutListener(watcher);
            }
            // tool is cleared only in this branch, after its listeners are removed.
            tool = null;
         }
         filterManager.dispose();
      }
      super.dispose();
   }

   @Override
   public void setFocus() {
      // gotControlPlane ensures viewer is set; the isDisposed check covers a rebuild that ended on
      // the placeholder.
      if (gotControlPlane && !viewer.getControl().isDisposed()) {
         viewer.getControl().setFocus();
      }
   }

   @Override
   public AbstractZoomableViewer getZoomableViewer() {
      // Returns null until a session has produced a viewer.
      return viewer;
   }
   
   /**
    * Keeps the records of TopologyNodes that have a non-null record matching p; LinkedHashSet
    * keeps graph order and drops duplicate records.
    */
   private Collection<NodeRecord> findNodes(Predicate<NodeRecord> p) {
      Set<NodeRecord> nodes = new LinkedHashSet<NodeRecord>();
      for (Object o : graph.getNodes()) {
         if (o instanceof TopologyNode) {
            TopologyNode tn = (TopologyNode) o;
            NodeRecord nodeRecord = tn.getNodeRecord();
            if (nodeRecord != null && p.test(nodeRecord)) {
               nodes.add(nodeRecord);
            }
         }
      }
      return nodes;
   }
   
   /**
    * Holds the graph passed to it for selection work, while node-type queries go through findNodes
    * on the view's current graph field; a rebuild sets both to the same graph.
    */
   private class GraphNodeManager implements NodeMenuFactory.NodeManager {

      private final TopologyGraph graph;
      
      public GraphNodeManager(TopologyGraph graph) {
         this.graph = graph;
      }
      
      @Override
      public Iterable<NodeRecord> getMrNodes() {
         // The raw cast passes the StatusIs predicate to findNodes, which returns nodes whose
         // status is M_ROUTER.
         return findNodes((Predicate) new MachinePredicates.StatusIs(Dmn1NodeTypes.M_ROUTER));
      }
      
      @Override
      public Iterable<NodeRecord> getTpNodes() {
         // Same scan with T_PROXY status.
         return findNodes((Predicate) new MachinePredicates.StatusIs(Dmn1NodeTypes.T_PROXY));
      }
      
      @Override
      public Iterable<NodeRecord> getJmsBrokerNodes() {
         // Same scan with JMS_BROKER status.
         return findNodes((Predicate) new MachinePredicates.StatusIs(Dmn1NodeTypes.JMS_BROKER));
      }
      
      @Override
      public Iterable<NodeRecord> getSelectedNodes() {
         // Builds the list from the graph's current selection with the same TopologyNode and
         // null-record rules as findNodes.
         Set<NodeRecord> nodes = new LinkedHashSet<NodeRecord>();
         for (Object o : graph.getSelection()) {
            if (o instanceof TopologyNode) {
               TopologyNode tn = (TopologyNode) o;
               NodeRecord nodeRecord = tn.getNodeRecord();
               if (nodeRecord != null) {
                  nodes.add(nodeRecord);
               }
            }
         }
         return nodes;
      }

      @Override
      public void selectAll() {
         graph.selectAll();
      }
      
   }
}
