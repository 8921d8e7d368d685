/*
 * Shows a checkbox tree of cloud accounts, each expandable to the locations it provides, and
 * records which locations the user has ticked. selectedLocations is the only selection state: the
 * check-state provider derives every box from it, and the check listener turns clicks into
 * additions or removals there, after which onChange schedules a refresh. The tree also listens to
 * the account and environment executives and rebuilds its input when they change, restoring the
 * remembered expansion. Listeners are added at construction and removed in dispose.
 */
package com.soltator.monterey.studio.clouds.ui.wizards;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.studio.clouds.CloudAccountsExecutiveImpl;
import com.soltator.monterey.studio.clouds.CloudChangeListener;
import com.soltator.monterey.studio.clouds.CloudEnvironmentsExecutiveImpl;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.text.NaturalOrderComparator;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;

public class EnvironmentLocationTree extends Composite implements CloudChangeListener {

	private static final Logger LOG = Loggers.getLogger(EnvironmentLocationTree.class);
	
	/**
	 * Placeholder row when no accounts exist; it has no children, is never checked and is labelled
	 * through toString.
	 */
	private static final String NONE = "(no cloud accounts yet)";

	private static final ItemComparator itemComparator = new ItemComparator();
	
	private final CloudEnvironmentsExecutiveImpl environmentsExecutive;
	private final CloudAccountsExecutiveImpl accountsExecutive;

	private final MontereyLocationRegistry locationRegistry;
	private Tree tree;
	private CheckboxTreeViewer viewer;
	// holds the visual expansion state for accounts
	private Set<Object> expandedElements = new HashSet<Object>();

	/**
	 * Tracks the selected locations.
	 */
	private final Set<CloudProviderAccountAndLocationId> selectedLocations;
	
	public EnvironmentLocationTree(Composite parent, CloudEnvironmentMemento cloudEnvironmentMemento) {
		super(parent, SWT.NONE);

		environmentsExecutive = CloudEnvironmentsExecutiveImpl.getInstance();
		accountsExecutive = CloudAccountsExecutiveImpl.getInstance();
		
		// The location registry is loaded as a service through the bundle manager and is used only
		// to turn location ids into display names.
		ClassLoadingContext classLoadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
		BundleManager bundleManager = new BundleManager(classLoadingContext);
		locationRegistry = bundleManager.loadService(MontereyLocationRegistry.class, MontereyLocationRegistry.class.getName(), null,null);

		this.selectedLocations = new LinkedHashSet<CloudProviderAccountAndLocationId>();

		// Saved selections are kept only if their account still exists and still provides that
		// location; others are logged and dropped, so the set never starts with stale entries.
		for (CloudProviderAccountAndLocationId accLoc : cloudEnvironmentMemento.getSelectedLocations()) {
			CloudAccount account = accountsExecutive.getAccount(accLoc.getAccountId());
			if (account != null && account.getProvidedLocations().contains(accLoc)) {
				selectedLocations.add(accLoc);
			} else {
				LOG.warning("Ignoring previous selection of unknown location: " + accLoc);
			}
		}

		populateViewContents(parent);

		// Registered after the viewer exists, since onChange repopulates through it; dispose
		// removes both registrations.
		environmentsExecutive.addListener(this);
		accountsExecutive.addListener(this);
	}

	public void addCheckStateListener(ICheckStateListener listener) {
		viewer.addCheckStateListener(listener);
	}
	
	private void populateViewContents(Composite parent) {
		setLayout(new GridLayout(1, false));

		tree = new Tree(this, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.CHECK | SWT.BORDER);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer = new CheckboxTreeViewer(tree);

		// Check state comes from this provider rather than from the widget, so each refresh
		// redraws every box from selectedLocations.
		viewer.setCheckStateProvider(new ProvisionerMontereyLocationTreeCheckStateProvider());
		viewer.setContentProvider(new ProvisionerMontereyLocationTreeContentProvider());
		viewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent e) {
				Object element = e.getElement();
				boolean checked = e.getChecked();

				if (element instanceof CloudAccount) {
					CloudAccount account = (CloudAccount) element;
					// Checking an account adds all its locations; the early return skips a refresh
					// when all are already selected. An account with no locations counts as
					// selected here, so checking it changes nothing.
					if (checked) {
						if (isSelected(account)) return;
						setSelected(account, true);
					} else {
						// Unchecking removes every location of a fully or partly selected account;
						// an account with nothing selected is left alone.
						if (isSelected(account) || isPartlySelected(account))
							setSelected(account, false);
						else
							return;
					}
				} else if (element instanceof CloudProviderAccountAndLocationId) {
					CloudProviderAccountAndLocationId location = (CloudProviderAccountAndLocationId) element;
					// A location toggles one entry, again skipping the refresh when the set
					// already matches the new state.
					if (isSelected(location) == checked) return;
					setSelected(location, checked);
				}
			}
		});

		// Expansion is tracked here so that repopulate can restore it with setExpandedElements
		// after resetting the input.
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


		ColumnViewerToolTipSupport.enableFor(viewer);
		
		ColumnLabelProvider nameProvider = new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof CloudAccount) {
					return ((CloudAccount) element).getDisplayName();
				} else if (element instanceof CloudProviderAccountAndLocationId) {
					// Locations are named through the registry; an id it does not know is shown as
					// a readable notice.
					String locationId = ((CloudProviderAccountAndLocationId)element).getLocationId();
					MontereyLocation location = locationRegistry.getLocation(locationId);
					if (location != null) {
						return location.getDisplayName();
					} else {
						return "Location ID: " + locationId + " is unknown";						
					}
				} else {
					return element.toString();
				}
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
		
		ColumnLabelProvider providerProvider = new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof CloudAccount) {
					return ((CloudAccount) element).getProviderId();
				} else {
					return "";
				}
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

		// The first column shows account or location names; the second shows the provider id for
		// accounts and stays blank for locations.
		addColumn("Account", SWT.LEFT, 170, nameProvider);
		addColumn("Integration/API", SWT.LEFT, 170, providerProvider);

		setupContextMenu();

		// The input value is a dummy: the content provider ignores it and reads accounts from the
		// executive on each call.
		viewer.setInput("ignored");
	}

	private TreeViewerColumn addColumn(String name, int style, int width, CellLabelProvider labelProvider) {
		TreeViewerColumn col = new TreeViewerColumn(viewer, style);
		col.getColumn().setText(name);
		col.getColumn().setWidth(width);
		col.setLabelProvider(labelProvider);
		return col;
	}

	private void setupContextMenu() {
	}

	@Override
	public void dispose() {
		environmentsExecutive.removeListener(EnvironmentLocationTree.this);
		accountsExecutive.removeListener(EnvironmentLocationTree.this);
		super.dispose();
	}

	@Override
	public boolean setFocus() {
		return tree.setFocus();
	}

	@Override
	public void onChange() {
		repopulate();
	}

	AtomicBoolean repopulateDisplayQueued = new AtomicBoolean(false);

	/**
	 * The refresh is posted to the display thread with asyncExec, and the flag keeps at most one
	 * refresh queued. The flag is cleared when the refresh starts, so a change arriving during it
	 * queues another.
	 */
	private void repopulate() {

		if (isDisposed()) return;

		if (repopulateDisplayQueued.compareAndSet(false, true)) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					repopulateDisplayQueued.set(false);
					// The composite may be disposed between queueing and running, so the tree is
					// checked again here.
					if (tree == null || tree.isDisposed()) return;
					viewer.setInput("ignored");
					viewer.setExpandedElements(expandedElements.toArray());					
				}
			});
		}
	}

	/**
	 * Returns the live set, not a copy, so callers see later clicks and can change it directly.
	 */
	public Set<CloudProviderAccountAndLocationId> getSelectedLocations() {
		return selectedLocations;
	}
	
	private boolean isEmpty(CloudAccount account) {
		if (account.getProvidedLocations().size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * containsAll on an empty collection is true, so an account with no locations counts as
	 * selected; the check-state methods test isEmpty first for that reason.
	 */
	private boolean isSelected(CloudAccount account) {
		return selectedLocations.containsAll(account.getProvidedLocations());
	}

	private boolean isSelected(CloudProviderAccountAndLocationId location) {
		return selectedLocations.contains(location);
	}

	/**
	 * True when at least one of the account's locations is selected, including when all are.
	 */
	private boolean isPartlySelected(CloudAccount account) {
		if (CollectionsUtils.intersection(selectedLocations, account.getProvidedLocations(), new Collection[0]).size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns whether the set changed; onChange refreshes the tree so the account's checked and
	 * gray state follows.
	 */
	private boolean setSelected(CloudAccount account, boolean select) {
		boolean returnValue;
		if (select) {
			returnValue = selectedLocations.addAll(account.getProvidedLocations());
		} else {
			returnValue = selectedLocations.removeAll(account.getProvidedLocations());
		}
		onChange();
		return returnValue;
	}

	private boolean setSelected(CloudProviderAccountAndLocationId location, boolean select) {
		boolean returnValue;
		if (select) {
			returnValue = selectedLocations.add(location);
		} else {
			returnValue = selectedLocations.remove(location);
		}
		onChange();
		return returnValue;
	}
	
	private class ProvisionerMontereyLocationTreeContentProvider implements ITreeContentProvider {
		/**
		 * Cleared and refilled on each getElements call, ordered by ItemComparator.
		 */
		Set<Object> topLevelElements = new TreeSet<Object>(itemComparator);

		@Override
		public Object[] getElements(Object inputElement) {
			topLevelElements.clear();

			Collection<CloudAccount> accounts = accountsExecutive.getAccounts().values();
			for (CloudAccount account : accounts) {
				topLevelElements.add(account);
			}

			// With no accounts the NONE string is the single row, so the tree always shows
			// something.
			return topLevelElements.isEmpty() ? new Object[] { NONE } : topLevelElements.toArray();
		}

		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof CloudAccount) {
				return !((CloudAccount) element).getProvidedLocations().isEmpty();
			} else {
				return false;
			}
		}

		@Override
		public Object[] getChildren(Object element) {
			if (element instanceof CloudAccount) {
				return ((CloudAccount) element).getProvidedLocations().toArray();
			} else {
				return new Object[] {};
			}
		}

		@Override
		public Object getParent(Object element) {
			// A location's parent is found by looking its account id up in the executive, so it is
			// null once that account is gone.
			if (element instanceof CloudProviderAccountAndLocationId) {
				CloudProviderAccountAndLocationId location = (CloudProviderAccountAndLocationId) element;
				return CloudAccountsExecutiveImpl.getInstance().getAccount(location.getAccountId());
			} else if (element instanceof CloudAccount) {
				return null;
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

	private class ProvisionerMontereyLocationTreeCheckStateProvider implements ICheckStateProvider {

		/**
		 * An account is grayed only when some but not all of its locations are selected. Example:
		 * with locations A and B and only A selected it is grayed and checked, both selected gives
		 * checked and not grayed, and none gives neither.
		 */
		@Override
		public boolean isGrayed(Object element) {
			if (element instanceof CloudAccount) {
				CloudAccount account = (CloudAccount) element;
				if (isEmpty(account)) return false;
				if (isSelected(account)) return false;
				return isPartlySelected(account);
			} else {
				return false;
			}
		}

		@Override
		public boolean isChecked(Object element) {
			if (element instanceof CloudProviderAccountAndLocationId) {
				return (isSelected((CloudProviderAccountAndLocationId) element));
			} else if (element instanceof CloudAccount) {
				CloudAccount account = (CloudAccount) element;
				if (isEmpty(account)) return false;
				if (isSelected(account)) return true;
				return isPartlySelected(account);
			} else {
				return false;
			}
		}
	}

	/**
	 * Accounts are ordered by natural-order comparison of their ids, so "acct2" sorts before
	 * "acct10". Locations compare by their accounts' ids, so two locations of one account compare
	 * equal, and mixed pairs put a location first.
	 */
	private static class ItemComparator implements Comparator<Object> {
		private static final NaturalOrderComparator noc = new NaturalOrderComparator();

		@Override
		public int compare(Object first, Object second) {
			if ((first instanceof CloudAccount) && (second instanceof CloudAccount)) {
				return noc.compare(((CloudAccount)first).getId(), ((CloudAccount)second).getId());
			}
			
			if ((first instanceof CloudProviderAccountAndLocationId) && (second instanceof CloudProviderAccountAndLocationId)) {
				String firstAccountId = ((CloudProviderAccountAndLocationId) first).getAccountId();
				String secondAccountId = ((CloudProviderAccountAndLocationId) second).getAccountId();
				// Both account ids must resolve in the executive, since each getAccount result is
				// dereferenced directly.
				return noc.compare(CloudAccountsExecutiveImpl.getInstance().getAccount(firstAccountId).getId(), 
						CloudAccountsExecutiveImpl.getInstance().getAccount(secondAccountId).getId());
			}
			
			/**
			 * Mixed types: locations are sorted before other elements.
			 */
			return (first instanceof CloudProviderAccountAndLocationId) ? -1 : 1;
		}
	}

}
