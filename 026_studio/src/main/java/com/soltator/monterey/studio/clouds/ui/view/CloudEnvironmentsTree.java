/*
 * Shows cloud environments as top-level rows and their networks as child rows in a three-column
 * tree (name, management URL, status), with a context menu whose actions depend on the selected
 * element. The tree registers with both the environments and networks executives as a change
 * listener. Each burst of change notifications queues one UI-thread repopulate, which resets the
 * viewer input and restores the expansion state kept in expandedElements. Refresh, launch,
 * shutdown and remove work is wrapped in Eclipse Jobs, and confirmations are asked on the display
 * thread through DisplayHelpers.executeSyncDisplay. dispose releases both listeners and both
 * images.
 */
package com.soltator.monterey.studio.clouds.ui.view;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.CloudNetwork;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.studio.clouds.CloudChangeListener;
import com.soltator.monterey.studio.clouds.CloudEnvironmentsExecutiveImpl;
import com.soltator.monterey.studio.clouds.CloudNetworksExecutiveImpl;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers;
import com.soltator.monterey.studio.clouds.ui.wizards.CloudEnvironmentWizard;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.text.NaturalOrderComparator;
import com.soltator.utils.eclipse.swt.DisplayHelpers;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ResourceTransfer;

public class CloudEnvironmentsTree extends Composite implements CloudChangeListener {

    private static final Logger LOG = Loggers.getLogger(CloudEnvironmentsTree.class);
    
    public static final String ID = "com.soltator.monterey.studio.clouds.ui.view.CloudEnvironmentsTree";

    /**
     * Placeholder returned as the only top-level element when no environments exist; the name
     * column shows it through toString, and it has no children and no context-menu actions.
     */
    private static final String NONE = "(no cloud environments yet)";

    /**
     * Orders the provider's top-level set; see ItemComparator for how elements of different types
     * are placed.
     */
    private static final ItemComparator itemComparator = new ItemComparator();

    private static final String pluginId = "com.soltator.monterey.studio";

    private Tree tree;

    private TreeViewer viewer;

    /**
     * Elements the user currently has expanded, kept in step by the tree listener and seeded by
     * expandAll; repopulate re-applies them because resetting the input rebuilds the items
     * collapsed.
     */
    private Set<Object> expandedElements = new HashSet<Object>();

    private CloudsView cloudsView;

    /**
     * Both images load the same icon resource. Both images are disposed in dispose.
     */
    private final Image cloudEnvImage = new Image(Display.getDefault(), getClass().getClassLoader() .getResourceAsStream("/icons/clouds_view.png"));

    private final Image cloudNetworkImage = new Image(Display.getDefault(), getClass().getClassLoader() .getResourceAsStream("/icons/clouds_view.png"));

    /**
     * The listeners are registered only after populateViewContents has created the tree and
     * viewer, which the runnable queued by repopulate relies on.
     */
    public CloudEnvironmentsTree(Composite parent, CloudsView cloudsView) {
        super(parent, SWT.NONE);
        this.cloudsView = cloudsView;
        
        populateViewContents(parent);
        // Both listeners registered below are removed in dispose.
        CloudEnvironmentsExecutiveImpl.getInstance().addListener(this);
        CloudNetworksExecutiveImpl.getInstance().addListener(this);
    }

    /**
     * Builds the tree and viewer, wires expansion tracking, drop support, double-click and
     * columns, then sets the input and expands everything; the context menu must exist before the
     * user can right-click, and the input must be set before expandAll has items to expand.
     */
    private void populateViewContents(Composite parent) {
        setLayout(new GridLayout(1, false));

        tree = new Tree(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        tree.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        viewer = new TreeViewer(tree);

        viewer.setContentProvider(new CloudEnvironmentsTreeProvider());
        // Mirrors the user's expand and collapse actions into expandedElements so the state
        // survives the next setInput.
        viewer.addTreeListener(new ITreeViewerListener() {
            public void treeExpanded(TreeExpansionEvent event) {
                expandedElements.add(event.getElement());
            }
            
            public void treeCollapsed(TreeExpansionEvent event) {
                expandedElements.remove(event.getElement());
            }
        });

        // Drops of local selections, workspace resources or files are accepted as copy, move or
        // default and handed to MontereyAppDropListener.
        int ops = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT;
        Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer(), ResourceTransfer.getInstance(), FileTransfer.getInstance() };
        viewer.addDropSupport(ops, transfers, new MontereyAppDropListener(viewer));

        // Double-clicking a network runs the same action as the "Launch management console" menu
        // item; double-clicking an environment or the placeholder does nothing.
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                if (event.getSelection() instanceof  IStructuredSelection) {
                    IStructuredSelection struct = (IStructuredSelection) event.getSelection();
                    if (struct.getFirstElement() instanceof CloudNetwork) {
                        CloudNetwork cloudNetwork = (CloudNetwork) struct.getFirstElement();
                        Action launchAction = launchManagementConsoleAction(cloudNetwork);
                        launchAction.run();
                    }
                }
            }
        });
        
        // Tooltip support is switched on for all columns, but the name column's getToolTipText
        // returns null, so it shows none.
        ColumnViewerToolTipSupport.enableFor(viewer);
        
        ColumnLabelProvider nameProvider = new ColumnLabelProvider() {
            public String getText(Object element) {
                if (element instanceof CloudEnvironment) {
                    return ((CloudEnvironment) element).getDisplayName();
                } else if (element instanceof CloudNetwork) {
                    return ((CloudNetwork) element).getDisplayName();
                } else {
                    // Reached for the NONE placeholder string.
                    return element.toString();
                }
            }
            
            public Image getImage(Object element) {
                if (element instanceof CloudEnvironment) {
                    return cloudEnvImage;
                } else if (element instanceof CloudNetwork) {
                    return cloudNetworkImage;
                } else {
                    return null;
                }
            }
            
            public String getToolTipText(Object element) {
                return null;
            }
        };

        // Only network rows have a management URL; environments and the placeholder get null and
        // show an empty cell.
        ColumnLabelProvider urlProvider = new ColumnLabelProvider() {
            public String getText(Object element) {
                if (element instanceof CloudNetwork) {
                    return ((CloudNetwork) element).getNetworkSummary().getManagementUrl().toString();
                } else {
                    return null;
                }
            }
        };
        
        // The status text is the network's cached value, so it changes on screen only after a
        // refresh and a repopulate.
        ColumnLabelProvider statusProvider = new ColumnLabelProvider() {
            public String getText(Object element) {
                if (element instanceof CloudNetwork) {
                    return ((CloudNetwork) element).getCachedStatus();
                } else {
                    return null;
                }
            }
        };
        
        // Each label provider is tied to the column created with it, so the order here fixes which
        // text appears under which header.
        addColumn("Environment", SWT.LEFT, 250, nameProvider);
        addColumn("Management URL", SWT.LEFT, 170, urlProvider);
        addColumn("Status", SWT.LEFT, 250, statusProvider);

        setupContextMenu();
        // The input value is ignored by the content provider, which reads environments from the
        // executive on every call; any non-null value works.
        viewer.setInput("ignored");
        
        expandAll();
    }

    /**
     * Expands every node, then records every environment as expanded so later repopulates restore
     * the fully expanded view; networks have no children, so only environments need recording.
     */
    private void expandAll() {
        viewer.expandAll();
        expandedElements.addAll(CloudEnvironmentsExecutiveImpl.getInstance().getEnvironments().values());
    }
    
    private TreeViewerColumn addColumn(String name, int style, int width, CellLabelProvider labelProvider) {
        TreeViewerColumn col = new TreeViewerColumn(viewer, style);
        col.getColumn().setText(name);
        col.getColumn().setWidth(width);
        col.setLabelProvider(labelProvider);
        return col;
    }
    
    /**
     * With removeAllWhenShown the menu is emptied and rebuilt on every show, so each action is
     * created fresh and bound to the element selected at that moment.
     */
    private void setupContextMenu() {
        MenuManager mgr = new MenuManager();
        mgr.setRemoveAllWhenShown(true);
        mgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();

                // With nothing selected, the menu offers the view-level actions owned by
                // CloudsView.
                if (selection.isEmpty()) {
                    manager.add(cloudsView.newCloudEnvironment);
                    manager.add(cloudsView.manageAccounts);
                } else {
                    // The tree is single-selection, so the first element is the whole selection;
                    // selecting the placeholder leaves the menu empty.
                    Object element = selection.getFirstElement();
                    if (element instanceof CloudEnvironment) {
                        CloudEnvironment env = (CloudEnvironment) element;
                        manager.add(refreshAction(env));
                        manager.add(editConfigAction(env));
                        manager.add(new Separator());
                        manager.add(newNetworkWithAppAction(env));
                        manager.add(new Separator());
                        Action deleteCloudEnvironmentAction = deleteCloudEnvironmentAction(env);
                        // Delete is shown for every environment but enabled only when it has no
                        // networks left.
                        deleteCloudEnvironmentAction.setEnabled(env.getNetworks().isEmpty());
                        manager.add(deleteCloudEnvironmentAction);
                    } else if (element instanceof CloudNetwork) {
                        CloudNetwork network = (CloudNetwork) element;
                        manager.add(refreshAction(network));
                        manager.add(copyUrlAction(network));
                        manager.add(new Separator());
                        manager.add(launchManagementConsoleAction(network));
                        manager.add(new Separator());
                        manager.add(shutdownNetworkAction(network));
                        manager.add(removeNetworkfromCloudsViewAction(network));
                    }
                }
            }
        });

        viewer.getControl().setMenu(mgr.createContextMenu(viewer.getControl()));
    }

    /**
     * Listeners are removed before the images are freed, so later change notifications do not
     * reach this disposed tree.
     */
    @Override
    public void dispose() {
        CloudEnvironmentsExecutiveImpl.getInstance().removeListener(this);
        CloudNetworksExecutiveImpl.getInstance().removeListener(this);
        cloudEnvImage.dispose();
        cloudNetworkImage.dispose();
        super.dispose();
    }

    @Override
    public boolean setFocus() {
        return tree.setFocus();
    }

    /**
     * Reports the state of the inner tree; before the tree is assigned it reports not disposed.
     */
    @Override
    public boolean isDisposed() {
        return tree == null ? false : tree.isDisposed();
    }

    @Override
    public void onChange() {
        repopulate();
    }

    /**
     * Coalesces change notifications: compareAndSet lets only the first caller while the flag is
     * false queue an asyncExec, so ten quick changes cause one refresh, not ten.
     */
    private AtomicBoolean repopulateDisplayQueued = new AtomicBoolean(false);
    private void repopulate() {
        if (isDisposed()) {
            return;
        }
        if (repopulateDisplayQueued.compareAndSet(false, true)) {
            // onChange may run on any thread, so viewer work is posted to the default display's UI
            // thread.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    // Cleared before refreshing, so a change arriving while this refresh runs
                    // queues another pass instead of being lost.
                    repopulateDisplayQueued.set(false);
                    // The widget may have been disposed between queueing and running.
                    if (tree == null || tree.isDisposed()) {
                        return;
                    }
                    viewer.setInput("ignored");
                    // setInput rebuilds the items collapsed; the saved set puts back what the user
                    // had open.
                    viewer.setExpandedElements(expandedElements.toArray());
                }});
        }
    }

    /**
     * getElements rebuilds the top-level list from the executive each time, sorted by
     * itemComparator; children come straight from each environment's network collection in that
     * collection's order.
     */
    private class CloudEnvironmentsTreeProvider implements ITreeContentProvider {

        /**
         * Reused and cleared on each getElements call; being a TreeSet with itemComparator, any
         * two elements the comparator rates 0, such as two accounts or two locations with equal
         * display names, are kept only once.
         */
        Set<Object> topLevelElements = new TreeSet<Object>(itemComparator);

        public CloudEnvironmentsTreeProvider() {
        }

        @Override
        public Object[] getElements(Object inputElement) {
            topLevelElements.clear();
            topLevelElements.addAll(CloudEnvironmentsExecutiveImpl.getInstance().getEnvironments().values());

            // An empty environment map yields the single NONE row instead of an empty tree.
            return topLevelElements.isEmpty() ? new Object[] { NONE } : topLevelElements.toArray();
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        @Override
        public boolean hasChildren(Object element) {
            // Matches getChildren, so an environment without networks shows no expand arrow.
            if (element instanceof CloudEnvironment) {
                return !((CloudEnvironment) element).getNetworks().isEmpty();
            } else {
                return false;
            }
        }

        @Override
        public Object[] getChildren(Object element) {
            if (element instanceof CloudEnvironment) {
                return ((CloudEnvironment) element).getNetworks().toArray();
            } else {
                return new Object[0];
            }
        }

        @Override
        public Object getParent(Object element) {
            // Lets the viewer find a network's environment row; top-level rows have no parent.
            if (element instanceof CloudNetwork) {
                return ((CloudNetwork) element).getCloudEnvironment();
            }
            return null;
        }
        
    }

    /**
     * Two accounts, or two locations, are ordered by display name with NaturalOrderComparator; a
     * location against any non-location returns -1 so the location sorts first; every other
     * pairing returns 1.
     */
    private static class ItemComparator implements Comparator<Object> {
        private static final NaturalOrderComparator noc = new NaturalOrderComparator();

        @Override
        public int compare(Object first, Object second) {
            if (first instanceof CloudAccount && second instanceof CloudAccount) {
                return noc.compare(((CloudAccount) first).getDisplayName(), ((CloudAccount) second).getDisplayName());
            } else if (first instanceof MontereyLocation && second instanceof MontereyLocation) {
                return noc.compare(((MontereyLocation) first).getDisplayName(), ((MontereyLocation) second).getDisplayName());
            } else if (first instanceof MontereyLocation) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Opens the environment wizard in edit mode on the environment's memento; the dialog result is
     * not checked here.
     */
    private Action editConfigAction(final CloudEnvironment env) {
        return new Action("Edit") {
            @Override
            public void run() {
                CloudEnvironmentWizard wizard = CloudEnvironmentWizard.editWizard(env.getCloudEnvironmentMemento());
                WizardDialog dialog = new WizardDialog(getShell(), wizard);
                dialog.create();
                dialog.open();
            }
        };
    }

    /**
     * Runs the environment refresh in a background Job, off the UI thread; when refresh returns,
     * the job reports OK, and an exception from it goes to the Job framework.
     */
    private Action refreshAction(final CloudEnvironment env) {
        return new Action("Refresh") {
            @Override
            public void run() {
                Job job = new Job("Refreshing cloud-environment " + env.getDisplayName()) {
                    protected IStatus run(IProgressMonitor monitor) {
                        env.refresh();
                        monitor.done();
                        return new Status(IStatus.OK, pluginId, "Refreshed cloud environment "+env.getDisplayName());
                    }
                };
                job.schedule();
            }
        };
    }

    /**
     * An invalid environment still shows the menu item, but as a disabled action with the same
     * label.
     */
    private Action newNetworkWithAppAction(final CloudEnvironment env) {
    	if (!env.isValid().getValue()) return newDisabledAction("Deploy application...");
    	return new Action("Deploy application...") {
    		@Override
    		public void run() {
    			// The deployment starts from the environment's selected locations and accounts;
    			// the dialog fills in the rest, and nothing is deployed unless the user presses
    			// OK.
    			DeploymentAction action = DeploymentAction.newEmptyAction(env.getSelectedLocationsAndAccounts());
    			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    			ApplicationDeploymentDialog deployDialog = new ApplicationDeploymentDialog(shell, action);

    			int choice = deployDialog.open();
    			if (choice != Window.OK)
    				return;
    			action.executeAsync(env);
    		}
    	};
    }

    /**
     * Asks for confirmation on the display thread and blocks for the answer; a null answer, when
     * the shell is gone, counts as no; only a yes removes the environment from the executive.
     */
    private Action deleteCloudEnvironmentAction(final CloudEnvironment env) {
        return new Action("Delete") {
          @Override
            public void run() {
                try {
                    Boolean confirmed = DisplayHelpers.executeSyncDisplay(new Callable<Boolean>(){
                        public Boolean call() throws Exception {
                            if (getShell() == null || getShell().isDisposed()) {
                                return null;
                            }
                            return MessageDialog.openQuestion(
                                    getShell(),
                                    "Delete Cloud Environment",
                                    "Are you sure you want to permanently delete cloud environment '"+env.getDisplayName()+"'?");
                        }});
                    if (confirmed == null || !confirmed) {
                        return;
                    }
                } catch (Exception e) {
                    // Any failure while asking is rethrown unchecked, so the environment is not
                    // removed.
                    throw ExceptionUtils.throwRuntime(e);
                }
                
                CloudEnvironmentsExecutiveImpl.getInstance().removeEnvironment(env);
            }
        };
    }

    /**
     * The launch runs inside a Job; a CoreException is printed and turned into an ERROR status
     * carrying its message.
     */
    private Action launchManagementConsoleAction(final CloudNetwork network) {
        return SwtHelpers.makeAction("Launch management console", new Job("Launching management console") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    ManagementConsoleLauncher.launchConsole(network);
                    return Status.OK_STATUS;
                } catch (CoreException e) {
                    e.printStackTrace();
                    return new Status(Status.ERROR, pluginId, e.getMessage());
                }
            }
        });
    }

    /**
     * Confirmation is asked synchronously on the display thread from inside the Job; only an
     * explicit yes shuts the network down, a no or a vanished shell still returns OK, and an
     * IOException is logged with the network summary and returned as an ERROR status.
     */
    private Action shutdownNetworkAction(final CloudNetwork network) {
        return SwtHelpers.makeAction("Shutdown network", new Job("Shutting down network") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    Boolean confirmed;
                    try {
                        confirmed = DisplayHelpers.executeSyncDisplay(new Callable<Boolean>(){
                            public Boolean call() throws Exception {
                                if (getShell() == null || getShell().isDisposed())
                                    return null;
                                return MessageDialog.openQuestion(
                                        getShell(),
                                        "Shutdown Network",
                                        "Are you sure you want to shutdown network '"+network.getDisplayName()+"'?");
                            }});
                    } catch (Exception e) {
                        throw ExceptionUtils.throwRuntime(e);
                    }
                    if (confirmed != null && confirmed) {
                        network.shutdownNetwork();
                    }
                    return Status.OK_STATUS;
                } catch (IOException e) {
                    String error = "Could not shutdown network " + network.getNetworkSummary();
                    LOG.log(Level.WARNING, error, e);
                    return new Status(Status.ERROR, pluginId, error);
                }
            }
        });
    }

    /**
     * After a yes, discards the network from the list; as the dialog says, a running network is
     * not shut down by this.
     */
    private Action removeNetworkfromCloudsViewAction(final CloudNetwork network) {
        return SwtHelpers.makeAction("Remove from list", new Job("Removing network from list") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                Boolean confirmed;
                try {
                    confirmed = DisplayHelpers.executeSyncDisplay(new Callable<Boolean>(){
                        public Boolean call() throws Exception {
                            if (getShell() == null || getShell().isDisposed())
                                return null;
                            return MessageDialog.openQuestion(
                                    getShell(),
                                    "Remove Network from List",
                                    "Are you sure you want to remove the network \""+network.getDisplayName()+"\" from the Clouds view? If the network is running, it will not be shutdown.");
                        }});
                } catch (Exception e) {
                    throw ExceptionUtils.throwRuntime(e);
                }
                if (confirmed != null && confirmed) {
                    network.discardNetwork();
                }
                return Status.OK_STATUS;
            }
        });
    }

    /**
     * Same pattern as the environment refresh: network.refresh runs in a background Job and
     * reports OK when it returns.
     */
    private Action refreshAction(final CloudNetwork network) {
        return new Action("Refresh") {
            @Override
            public void run() {
                Job job = new Job("Refreshing network "+network.getDisplayName()) {
                    protected IStatus run(IProgressMonitor monitor) {
                        network.refresh();
                        monitor.done();
                        return new Status(IStatus.OK, pluginId, "Refreshed network "+network.getDisplayName());
                    }
                };
                job.schedule();
            }
        };
    }

    /**
     * Runs on the UI thread when chosen from the menu, so the current thread's display owns the
     * clipboard; the URL is copied as plain text.
     */
    private Action copyUrlAction(final CloudNetwork network) {
        return new Action("Copy URL") {
            @Override
            public void run() {
                Clipboard cb = new Clipboard(Display.findDisplay(Thread.currentThread()));
                TextTransfer textTransfer = TextTransfer.getInstance();
                cb.setContents(new Object[]{network.getNetworkSummary().getManagementUrl().toString()}, new Transfer[]{textTransfer});
            }
        };
    }

    /**
     * Action is abstract in JFace, so an empty anonymous subclass is needed; the result only shows
     * a greyed-out label.
     */
    private Action newDisabledAction(String text) {
        Action result = new Action(text) {};
        result.setEnabled(false);
        return result;
    }
}
