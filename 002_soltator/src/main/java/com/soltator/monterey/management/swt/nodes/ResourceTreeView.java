/*
 * Shows an Eclipse view with a multi-column tree: active locations are the branches, and the node
 * records placed at each location are the leaves. createPartControl builds the widgets through
 * populateViewContents and subscribes to control-plane and application changes. Either of those
 * events tears the widgets down and rebuilds them, while location-tree, node-lifecycle and
 * switchover events only call repopulate. repopulate merges bursts of requests into one UI-thread
 * task. That task re-sorts nodes into the mrNodes, tpNodes and jmsNodes sets read by the context
 * menu, reloads the viewer input and restores expansion from expandedElements. The content and
 * label providers query the current session each time they are asked, rather than holding a copy
 * of the tree.
 */
package com.soltator.monterey.management.swt.nodes;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationTreeAdapter;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.management.swt.OpenSpecificPreferenceAction;
import com.soltator.monterey.management.swt.nodes.menu.LocationProvider;
import com.soltator.monterey.management.swt.nodes.menu.NodeMenuFactory;
import com.soltator.monterey.management.swt.nodes.menu.ProvisioningMenu;
import com.soltator.monterey.management.swt.nodes.menu.QuickSetupMenu;
import com.soltator.monterey.network.control.legacy.Dmn1MenuContexts;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.text.NaturalOrderComparator;
import com.soltator.utils.eclipse.swt.DisplayHelpers;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.ViewPart;

/**
 * The control-plane and application listeners stay registered for the view's whole life. The
 * location-tree, node-lifecycle and switchover listeners exist only while a tree is built;
 * clearViewContents and dispose remove them.
 */
public class ResourceTreeView extends ViewPart implements CdmControlClientAspects.ApplicationChangeListener,
        CdmControlClientAspects.ControlPlaneChangeListener, CdmControlClientAspects.LocationTreeChangeListener,
        CdmControlClientAspects.NodeLifecycleChangeListener, CdmControlClientAspects.SwitchoverListener {

    public static final String ID = "com.soltator.monterey.management.nodes.resourceTreeView";
    /**
     * Single placeholder row that getElements returns when there are no top-level locations;
     * hasChildren treats it as a leaf, and the name column shows it through toString.
     */
    private static final String NONE = "(no resources yet)";
    /**
     * Shared sort order for top-level elements and for each location's children; ItemComparator
     * decides how nodes and sub-locations interleave.
     */
    private static final ItemComparator itemComparator = new ItemComparator();

    /**
     * Kept so that control-plane and application changes can dispose and rebuild the children of
     * the same composite.
     */
    private Composite parent;
    private Tree tree;
    private TreeViewer viewer;
    /**
     * Elements currently expanded, kept up to date by the tree listener and by expandAll and
     * collapseAll. repopulate reapplies the set after each input reload, and the context menu
     * reads it through hasExpandableElements and hasCollapsibleElements.
     */
    private Set<Object> expandedElements = new HashSet<Object>();
    private ManagementConsoleGui tool;
    /**
     * Becomes true the first time a tree is built and is never reset, so setFocus and isDisposed
     * use it to know that tree is non-null. After a later rebuild without a session, tree still
     * refers to the disposed widget, so isDisposed keeps reporting true.
     */
    private boolean gotControlPlane = false;
    /**
     * Created once in createPartControl, before any menu is built, and shared by the view menu's
     * ProvisioningMenu and the context menu's NodeMenuFactory.
     */
    private Dmn1MenuContexts.CustomProvisioningActor customProvisioningActor;

    /**
     * Nodes grouped by type on each repopulate. TreeNodeManager hands these same sets to the
     * context menu, so they reflect the most recent completed pass. The three type tests are
     * independent, so one node can appear in more than one set.
     */
    private Set<NodeRecord> mrNodes = new HashSet<NodeRecord>();
    private Set<NodeRecord> tpNodes = new HashSet<NodeRecord>();
    private Set<NodeRecord> jmsNodes = new HashSet<NodeRecord>();

    @Override
    public void createPartControl(Composite parent) {
        // Stored first because the provisioning callback and every later rebuild use this
        // composite.
        this.parent = parent;

        // The progress monitor is not used. The dialog is opened from a runnable handed to
        // DisplayHelpers.executeDisplay, and it receives the provisioner, the provisioner's
        // default locations and every location of the current tree.
        customProvisioningActor = new Dmn1MenuContexts.CustomProvisioningActor() {
            @Override
            public void performCustomProvisioning(final Dmn1ProvisionerInternalAsync provisioner,
                    final Collection<MontereyActiveLocation> defaultLocations,
                    ControlClientSession.CdmProgressMonitor monitor) {
                DisplayHelpers.executeDisplay(new Runnable() {
                    @Override
                    public void run() {
                        // The location tree is fetched when the runnable runs, not when the actor
                        // is created, so it reflects the session at that moment.
                        Collection<MontereyActiveLocation> locations = getCurrentLocationTree().getAllLocations();
                        ProvisionCustomDialog dialog = new ProvisionCustomDialog(parent.getShell(),
                                getCurrentLocationTree(), locations, defaultLocations, provisioner);
                        dialog.open();
                    }
                });
            }
        };

        // Must be assigned before populateViewContents, which asks it for a valid session.
        tool = ManagementConsoleGui.getInstance();
        populateViewContents(parent);
        tool.addControlPlaneChangeListener(this);
        tool.addApplicationChangeListener(this);
    }

    private void clearViewContents(Composite parent) {
        // Removes the three listeners that populateViewContents adds, so each rebuild registers
        // them once instead of stacking duplicates.
        tool.removeLocationTreeChangeListener(this);
        tool.removeNodeLifecycleChangeListener(this);
        tool.removeSwitchoverListener(this);
        // Disposes every child of the composite, so both the tree and the no-session placeholder
        // label are removed, whichever one was showing.
        for (Control c : parent.getChildren()) {
            c.dispose();
        }
    }

    /**
     * Without a valid session only a placeholder label is shown and gotControlPlane stays as it
     * was. The listeners added when a tree is built are removed when the view contents are cleared.
     */
    private void populateViewContents(Composite parent) {
        if (!tool.hasValidSession()) {
            ManagementConsoleGui.addNoControlPlaneOrApplicationLabelTo(parent);
            return;
        }

        gotControlPlane = true;
        // SWT.MULTI allows several rows to be selected, and getSelectedNodes and
        // getProvisioningLocations read all of them.
        tree = new Tree(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);

        viewer = new TreeViewer(tree);
        viewer.setContentProvider(new ResourceContentProvider());
        // Mirrors manual expanding and collapsing into expandedElements so that repopulate can
        // restore the same state after reloading the input.
        viewer.addTreeListener(new ITreeViewerListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                expandedElements.add(event.getElement());
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                expandedElements.remove(event.getElement());
            }
        });

        // Needed for the getToolTipText overrides in the label providers to show anything.
        ColumnViewerToolTipSupport.enableFor(viewer);

        ColumnLabelProvider nameProvider = new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Locations show their display name, nodes show their name, and anything else,
                // such as the NONE placeholder, shows its toString.
                if (element instanceof MontereyActiveLocation) {
                    return ((MontereyActiveLocation) element).getLocation().getDisplayName();
                } else if (element instanceof NodeRecord) {
                    return ((NodeRecord) element).getName();
                } else {
                    return element.toString();
                }
            }

            @Override
            public Image getImage(Object element) {
                if (element instanceof NodeRecord) {
                    return NodeViewHelper.getNodeImage((NodeRecord) element);
                }
                return null;
            }

            @Override
            public String getToolTipText(Object element) {
                if (element instanceof MontereyActiveLocation) {
                    // The tree is fetched only to confirm that network info is available; without
                    // it, no tooltip is shown.
                    MontereyActiveLocationTreeAdapter locationTree = getCurrentLocationTree();
                    if (locationTree == null)
                        return null;
                    Map<String, Object> metadata = ((MontereyActiveLocation) element).getMetaData();
                    // Both metadata values are cast to String. A missing key is concatenated as
                    // the text null, giving for example "Allocated: \tnull".
                    String spareCapacity = (String) metadata.get("SPARE_CAPACITY");
                    String currentUsage = (String) metadata.get("CURRENT_USAGE");
                    String fmt = "Allocated: \t" + currentUsage + "\nUnallocated: \t" + spareCapacity;
                    return fmt;
                }
                return null;
            }
        };
        ColumnLabelProvider locationIdProvider = new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof MontereyActiveLocation) {
                    MontereyActiveLocation location = (MontereyActiveLocation) element;
                    return location.getLocation().getId();
                }
                return null;
            }

            @Override
            public Image getImage(Object element) {
                return null;
            }

            @Override
            public String getToolTipText(Object element) {
                return null;
            }
        };
        ColumnLabelProvider accountProvider = new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof MontereyActiveLocation) {
                    return ((MontereyActiveLocation) element).getAccount().getDisplayName();
                }
                return null;
            }

            @Override
            public Image getImage(Object element) {
                return null;
            }

            @Override
            public String getToolTipText(Object element) {
                return null;
            }
        };
        ColumnLabelProvider addressProvider = new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof NodeRecord) {
                    NodeRecord nodeRecord = (NodeRecord) element;
                    return nodeRecord.getAddress().toString();
                }
                return null;
            }
        };
        ColumnLabelProvider statusProvider = new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof NodeRecord) {
                    NodeRecord nodeRecord = (NodeRecord) element;
                    return nodeRecord.getNodeType().toString();
                }
                return null;
            }
        };
        ColumnLabelProvider downstreamProvider = new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof NodeRecord) {
                    NodeRecord nodeRecord = (NodeRecord) element;
                    // Asks the session's network info for the router this node targets and maps
                    // that id back to a record through tool.lookup. The cell stays empty when
                    // there is no target router or no record for it; otherwise it shows the
                    // router's name as rendered by nameProvider.
                    NodeId downstream = tool.getSession().getNetworkInfo().getTargetRouter(nodeRecord.getAddress());
                    NodeRecord downstreamRecord = downstream != null ? tool.lookup(downstream) : null;
                    return (downstreamRecord != null) ? nameProvider.getText(downstreamRecord) : null;
                }
                return null;
            }
        };
        ColumnLabelProvider backupsProvider = new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof NodeRecord) {
                    NodeId node = ((NodeRecord) element).getAddress();
                    LegacyDmn1NetworkInfo networkInfo = getNetworkInfo();
                    // Without a session the backup collection is empty, so the cell shows an empty
                    // string rather than null.
                    Collection<NodeId> backups = (networkInfo != null) ? networkInfo.getBackupsOf(node)
                            : Collections.<NodeId> emptySet();
                    StringBuilder result = new StringBuilder();
                    for (NodeId backup : backups) {
                        NodeRecord backupRecord = tool.lookup(backup);
                        // A backup with no known record still appears, as "<unknown " followed by
                        // its id's toString and ">".
                        String backupStr = (backupRecord != null) ? nameProvider.getText(backupRecord)
                                : "<unknown " + backup.toString() + ">";
                        result.append(backupStr + ", ");
                    }
                    // Example: backups A and B build "A, B, ", and removing the last two
                    // characters leaves "A, B". With no backups the builder is empty and nothing
                    // is removed.
                    if (result.length() > 0) {
                        result.delete(result.length() - 2, result.length()); // chop off trailing ", "
                    }
                    return result.toString();
                } else {
                    return null;
                }
            }
        };
        ColumnLabelProvider isExternalProvider = new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof NodeRecord) {
                    // Shown as the text "true" or "false".
                    return Boolean.toString(((NodeRecord) element).isExternal());
                } else {
                    return null;
                }
            }
        };

        // Columns appear on screen in the order added here; the first column, Name, carries the
        // tree's expand controls.
        addColumn("Name", SWT.LEFT, 170, nameProvider);
        addColumn("Location id", SWT.LEFT, 120, locationIdProvider);
        addColumn("Account", SWT.LEFT, 80, accountProvider);
        addColumn("Address", SWT.LEFT, 150, addressProvider);
        addColumn("Status", SWT.LEFT, 70, statusProvider);
        addColumn("Downstream", SWT.LEFT, 80, downstreamProvider);
        addColumn("Backups", SWT.LEFT, 80, backupsProvider);
        addColumn("External", SWT.LEFT, 60, isExternalProvider);

        // These three listeners are removed again by clearViewContents on a rebuild and by
        // dispose.
        tool.addLocationTreeChangeListener(this);
        tool.addNodeLifecycleChangeListener(this);
        tool.addSwitchoverListener(this);

        setupViewMenu();
        setupContextMenu();

        // The input value is never read, because getElements builds the roots from the current
        // location tree. repopulate sets the same value again to force a full reload.
        viewer.setInput("ignored");
        // The tree starts fully expanded, and every location-tree node is recorded in
        // expandedElements.
        expandAll();
    }

    /**
     * Returns null when there is no session; otherwise casts the session's network info to the
     * legacy type, which callers need for getBackupsOf and getActiveLocations.
     */
    private LegacyDmn1NetworkInfo getNetworkInfo() {
        ControlClientSession session = tool.getSession();
        return (LegacyDmn1NetworkInfo) ((session != null) ? session.getNetworkInfo() : null);
    }

    /**
     * Builds a new adapter over the active locations on every call, so callers see the current
     * set. Returns null when tool reports no CDM network info.
     */
    private MontereyActiveLocationTreeAdapter getCurrentLocationTree() {
        LegacyCdmNetworkInfo networkInfo = tool.getCdmNetworkInfo();
        return (networkInfo == null) ? null : new MontereyActiveLocationTreeAdapter(getNetworkInfo()
                .getActiveLocations());
    }

    /**
     * Appends one column to viewer with a header text, a pixel width and a label provider.
     */
    private TreeViewerColumn addColumn(String name, int style, int width, CellLabelProvider labelProvider) {
        TreeViewerColumn col = new TreeViewerColumn(viewer, style);
        col.getColumn().setText(name);
        col.getColumn().setWidth(width);
        col.setLabelProvider(labelProvider);
        return col;
    }

    private void setupViewMenu() {
        // removeAll comes first because this runs on every rebuild, and the view's menu manager
        // keeps its earlier entries.
        IMenuManager mm = getViewSite().getActionBars().getMenuManager();
        mm.removeAll();
        mm.add(new ProvisioningMenu(mm, null, customProvisioningActor));
        mm.add(new QuickSetupMenu(mm, null));
        mm.add(new Separator());
        mm.add(OpenSpecificPreferenceAction.CDM_PREFERENCES);
    }

    private void setupContextMenu() {
        // The context menu is attached to the tree that was just created; since every rebuild
        // makes a new tree, the menu is rebuilt with it.
        NodeMenuFactory.NodeManager nodeManager = new TreeNodeManager();
        LocationProvider locationProvider = new TreeLocationProvider();
        NodeMenuFactory factory = new NodeMenuFactory(nodeManager, null, locationProvider, customProvisioningActor);
        factory.createMenu(tree);
    }

    @Override
    public void dispose() {
        // Removes all five listeners, including the three that clearViewContents may already have
        // removed, so teardown is complete whichever state the view is in.
        tool.removeControlPlaneChangeListener(this);
        tool.removeApplicationChangeListener(this);
        tool.removeLocationTreeChangeListener(this);
        tool.removeNodeLifecycleChangeListener(this);
        tool.removeSwitchoverListener(this);
        super.dispose();
    }

    @Override
    public void setFocus() {
        // gotControlPlane guards against tree never having been created.
        if (gotControlPlane && !tree.isDisposed()) {
            tree.setFocus();
        }
    }

    /**
     * Reports true while no tree has ever been built, so repopulate and the deferred expandAll do
     * nothing in that state.
     */
    public boolean isDisposed() {
        if (gotControlPlane) {
            return tree.isDisposed();
        } else {
            return true;
        }
    }

    /**
     * An application change is handled exactly like a control-plane change: a full teardown and
     * rebuild.
     */
    @Override
    public void onApplicationChanged() {
        onControlPlaneChanged();
    }

    @Override
    public void onControlPlaneChanged() {
        // Rebuilds the widgets and lays out the parent so the new tree or label is sized. It then
        // clears expandedElements, because the elements in it belonged to the discarded tree.
        clearViewContents(parent);
        populateViewContents(parent);
        parent.layout();

        expandedElements.clear();
        repopulate();

        // Display runs async tasks in the order they are posted, so this runs after the queued
        // repopulate has reloaded the input with the just-cleared expansion set and left the tree
        // collapsed. The session and disposal are checked again because either can change before
        // this runs.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (tool.hasValidSession() && !isDisposed()) {
                    expandAll();
                }
            }
        });
    }

    @Override
    public void onLocationTreeChanged() {
        // Drops expanded entries that are no longer among the location tree's nodes. When the tree
        // is unavailable, the set is left as it is.
        MontereyActiveLocationTreeAdapter currentLocationTree = getCurrentLocationTree();
        if (currentLocationTree != null)
            expandedElements.retainAll(currentLocationTree.getAllNodes());
        repopulate();
    }

    @Override
    public void onNodesChanged() {
        repopulate();
    }

    /**
     * True while a repopulate task is waiting on the display queue. Further requests in that
     * window are dropped, because the pending task reads the latest state when it runs.
     */
    private AtomicBoolean repopulateDisplayQueued = new AtomicBoolean(false);

    private void repopulate() {
        // Does nothing when no tree has been built or the tree is disposed.
        if (this.isDisposed())
            return;

        if (repopulateDisplayQueued.compareAndSet(false, true)) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    // Cleared at the start of the task, not the end, so a change that arrives
                    // while the task runs queues another pass instead of being lost.
                    repopulateDisplayQueued.set(false);

                    mrNodes.clear();
                    tpNodes.clear();
                    jmsNodes.clear();
                    // The node sets are rebuilt before the tree check below, so the context menu's
                    // sets stay current even if the tree is gone.
                    for (NodeRecord node : tool.getAllNodes()) {
                        if (Dmn1NodeTypes.isMRouter(node))
                            mrNodes.add(node);
                        if (Dmn1NodeTypes.isTProxy(node))
                            tpNodes.add(node);
                        if (Dmn1NodeTypes.isJmsBroker(node))
                            jmsNodes.add(node);
                    }

                    // The tree can be disposed between queuing and running, for example when the
                    // view closes.
                    if (tree == null || tree.isDisposed())
                        return;
                    viewer.setInput("ignored");
                    // Restores expansion after reloading the input, using the elements recorded
                    // before the reload.
                    viewer.setExpandedElements(expandedElements.toArray());
                }
            });
        }
    }

    /**
     * Scans every node and keeps those whose location equals this location's underlying location.
     * Nodes at child locations are not included, so each location lists only its own nodes. The
     * content provider calls this once per location.
     */
    private Collection<NodeRecord> getNodesAt(MontereyActiveLocation location) {
        Set<NodeRecord> nodes = new HashSet<NodeRecord>();
        for (NodeRecord node : tool.getAllNodes()) {
            if (location.getLocation().equals(node.getMontereyLocation())) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Collects the active location of every node that has a location and returns true if any of
     * them is not in expandedElements; locations that hold no nodes are ignored. Example: nodes at
     * L1 and L2 with only L1 expanded gives true.
     */
    private boolean hasExpandableElements() {
        MontereyActiveLocationTreeAdapter currentLocationTree = getCurrentLocationTree();
        if (currentLocationTree == null)
            return false;
        Set<MontereyActiveLocation> locations = new HashSet<MontereyActiveLocation>();
        for (NodeRecord node : tool.getAllNodes()) {
            MontereyLocation location = node.getMontereyLocation();
            if (location != null) {
                MontereyActiveLocation activeLocation = currentLocationTree.findByLocation(location);
                locations.add(activeLocation);
            }
        }
        locations.removeAll(expandedElements);
        return !locations.isEmpty();
    }

    private boolean hasCollapsibleElements() {
        return !expandedElements.isEmpty();
    }

    /**
     * Expands the viewer, then records every location-tree node as expanded so the state survives
     * the next repopulate.
     */
    private void expandAll() {
        viewer.expandAll();
        if (getCurrentLocationTree() != null) {
            expandedElements.addAll(getCurrentLocationTree().getAllNodes());
        }
    }

    /**
     * The record is cleared as well; otherwise the next repopulate would expand everything again.
     */
    private void collapseAll() {
        viewer.collapseAll();
        expandedElements.clear();
    }

    /**
     * Lets the context menu read node sets, selection and expansion state from this view; each
     * method delegates to the enclosing view's fields or methods.
     */
    private class TreeNodeManager implements NodeMenuFactory.HierarchicalNodeManager {
        @Override
        public Iterable<NodeRecord> getMrNodes() {
            return mrNodes;
        }

        @Override
        public Iterable<NodeRecord> getTpNodes() {
            return tpNodes;
        }

        @Override
        public Iterable<NodeRecord> getJmsBrokerNodes() {
            return jmsNodes;
        }

        @Override
        public Iterable<NodeRecord> getSelectedNodes() {
            // LinkedHashSet keeps selection order and drops duplicates when a node is selected
            // both directly and through its location.
            Set<NodeRecord> nodes = new LinkedHashSet<NodeRecord>();
            for (TreeItem item : tree.getSelection()) {
                Object data = item.getData();
                if (data instanceof NodeRecord)
                    nodes.add((NodeRecord) data);
                // A selected location contributes only the nodes placed directly at it, through
                // getNodesAt.
                if (data instanceof MontereyActiveLocation)
                    nodes.addAll(getNodesAt((MontereyActiveLocation) data));
            }
            return nodes;
        }

        @Override
        public void selectAll() {
            tree.selectAll();
        }

        @Override
        public boolean hasExpandableElements() {
            return ResourceTreeView.this.hasExpandableElements();
        }

        @Override
        public boolean hasCollapsibleElements() {
            return ResourceTreeView.this.hasCollapsibleElements();
        }

        @Override
        public void expandAll() {
            ResourceTreeView.this.expandAll();
        }

        @Override
        public void collapseAll() {
            ResourceTreeView.this.collapseAll();
        }
    }

    /**
     * Supplies the selected locations as provisioning targets; selected node rows are ignored.
     */
    private class TreeLocationProvider implements LocationProvider {
        @Override
        public Collection<MontereyActiveLocation> getProvisioningLocations() {
            Set<MontereyActiveLocation> locations = new LinkedHashSet<MontereyActiveLocation>();
            for (TreeItem item : tree.getSelection()) {
                Object data = item.getData();
                if (data instanceof MontereyActiveLocation)
                    locations.add((MontereyActiveLocation) data);
            }
            return locations;
        }
    }

    /**
     * Roots are the children of the location tree's root. A location's children are its
     * sub-locations plus its own nodes, and a String element other than NONE is passed to the
     * location tree as it is.
     */
    private class ResourceContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object inputElement) {
            MontereyActiveLocationTreeAdapter locationTree = getCurrentLocationTree();
            // A TreeSet built on itemComparator both sorts and drops any elements the comparator
            // reports as equal, such as two nodes with the same name.
            Set<Object> topLevelElements = new TreeSet<Object>(itemComparator);
            if (locationTree != null) {
                Object root = locationTree.getRoot();
                topLevelElements.addAll(locationTree.getChildrenOf(root));
            }
            // An empty tree shows the single NONE row instead of nothing.
            return topLevelElements.isEmpty() ? new Object[] { NONE } : topLevelElements.toArray();
        }

        @Override
        public boolean hasChildren(Object element) {
            MontereyActiveLocationTreeAdapter locationTree = getCurrentLocationTree();
            if (NONE.equals(element)) {
                return false;
            } else if (element instanceof MontereyActiveLocation) {
                MontereyActiveLocation location = (MontereyActiveLocation) element;
                // A location can expand if it has sub-locations or nodes placed at it.
                if (locationTree.getChildrenOf(location).isEmpty() && getNodesAt(location).isEmpty()) {
                    return false;
                } else {
                    return true;
                }
            } else if (element instanceof String) {
                return !locationTree.getChildrenOf(element).isEmpty();
            } else {
                return false;
            }
        }

        @Override
        public Object[] getChildren(Object element) {
            MontereyActiveLocationTreeAdapter locationTree = getCurrentLocationTree();
            if (element instanceof MontereyActiveLocation) {
                MontereyActiveLocation location = (MontereyActiveLocation) element;
                Set<Object> children = new TreeSet<Object>(itemComparator);
                children.addAll(locationTree.getChildrenOf(location));
                children.addAll(getNodesAt(location));
                return children.toArray();
            } else if (element instanceof String) {
                // Children of a String element are returned in the location tree's own order,
                // unlike a location's sorted children.
                return locationTree.getChildrenOf(element).toArray();
            } else {
                return new Object[0];
            }
        }

        @Override
        public Object getParent(Object element) {
            // A node's parent is the active location found for its location, matching where
            // getChildren places it.
            if (element instanceof MontereyActiveLocation) {
                MontereyActiveLocation location = (MontereyActiveLocation) element;
                return getCurrentLocationTree().getParentOf(location);
            } else if (element instanceof NodeRecord) {
                NodeRecord nodeRecord = (NodeRecord) element;
                return getCurrentLocationTree().findByLocation(nodeRecord.getMontereyLocation());
            } else {
                return null;
            }
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        @Override
        public void dispose() {
        }
    }

    /**
     * Two nodes compare by name through NaturalOrderComparator, and two locations by display name
     * in plain String order. In a mixed pair the node sorts first: compare(node, location) gives
     * -1 and compare(location, node) gives 1, so under a location its nodes are listed before its
     * sub-locations.
     */
    private static class ItemComparator implements Comparator<Object> {
        private static final NaturalOrderComparator noc = new NaturalOrderComparator();

        @Override
        public int compare(Object first, Object second) {
            if (first instanceof NodeRecord && second instanceof NodeRecord) {
                return noc.compare(((NodeRecord) first).getName(), ((NodeRecord) second).getName());
            } else if (first instanceof MontereyActiveLocation && second instanceof MontereyActiveLocation) {
                MontereyLocation firstLocation = ((MontereyActiveLocation) first).getLocation();
                MontereyLocation secondLocation = ((MontereyActiveLocation) second).getLocation();
                return firstLocation.getDisplayName().compareTo(secondLocation.getDisplayName());
            } else {
                return (first instanceof NodeRecord) ? -1 : 1;
            }
        }
    }

    /**
     * Runs when a switchover completes. The Downstream column depends on each node's target
     * router, so the refresh picks up the new routing.
     */
    public void onSwitchoverChange() {
        repopulate();
    }

    /**
     * Only completion refreshes the view; start, failure and superseded events leave it unchanged.
     */
    @Override
    public void onSwitchoverStart(String transitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
        // no-op
    }

    @Override
    public void onSwitchoverComplete(String transitionId) {
        onSwitchoverChange();
    }

    @Override
    public void onSwitchoverFailure(String transitionId, String reason) {
        // no-op
    }

    @Override
    public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
        // no-op
    }
}
