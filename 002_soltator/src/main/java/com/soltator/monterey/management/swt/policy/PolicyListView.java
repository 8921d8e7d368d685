/*
 * An Eclipse view that lists the control plane's policies in a sortable table and lets the user
 * add, suspend, resume and remove them through the view menu and the table's context menu.
 * Policy-change callbacks pass the current policies to refreshInDisplayThread, which merges them
 * into allPolicies and the table on the SWT display thread. Control-plane or application changes
 * dispose the widgets and rebuild them from scratch. Both menus are rebuilt each time they are
 * about to show, so their actions always reflect the latest allPolicies, selection and active
 * locations. Every add action fills in a DmnPolicyManager configuration object and passes it to
 * create.
 */
package com.soltator.monterey.management.swt.policy;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.management.swt.OpenSpecificPreferenceAction;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.network.control.deployment.LocationConstraintFactory;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.policy.BasicWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.InterGeographyCostPolicy;
import com.soltator.monterey.network.control.policy.InterGeographyLatencyPolicy;
import com.soltator.monterey.network.control.policy.NodePoolElasticityParameters;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.policy.PolicyUtil;
import com.soltator.monterey.network.control.policy.SimplifiedWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.userpolicy.UserPolicyDescriptor;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.CloudsoftColor;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.condition.Condition;
import com.soltator.utils.eclipse.swt.MenuUtils;
import com.soltator.utils.eclipse.swt.SortableTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;

/**
 * Registers itself with ManagementConsoleGui for all three change kinds in createPartControl and
 * unregisters in dispose; an application change is handled exactly like a control-plane change.
 */
public class PolicyListView extends ViewPart implements CdmControlClientAspects.ApplicationChangeListener, CdmControlClientAspects.ControlPlaneChangeListener, CdmControlClientAspects.PoliciesChangeListener {

	private static final Logger LOG = Loggers.getLogger(PolicyListView.class);

	public static String ID = "com.soltator.monterey.management.policy.policyListView";
	
	/**
	 * Placeholder row added when there are no policies; the label provider shows it as "(no
	 * policies)" with no image, and the selection listener ignores it.
	 */
	private static final Object NONE = new Object();
	
	/**
	 * A session may implement this to supply the watermark scaling factor read in
	 * getWatermarkConfig; sessions that do not implement it get a factor of 1.
	 */
	public static interface HasPolicyWatermarkScalingFactorPreference {
		String getPreference(String name);
	}
	
	/**
	 * Casts on every call, so it assumes the tool's manager is always a DmnPolicyManager.
	 */
	private DmnPolicyManager getPolicyManager() {
		return (DmnPolicyManager) tool.getPolicyManager();
	}
	
	private ManagementConsoleGui tool;
	
	private Composite parent;
	
	private SortableTable table;
	
	/**
	 * Written only by the display-thread refresh and by onControlPlaneChanged, but read while the
	 * menus are built and in existingGeoPolicy, hence the copy-on-write list.
	 */
	private final List<PolicySummary> allPolicies = new CopyOnWriteArrayList<PolicySummary>();
	/**
	 * Refilled from the policy manager each time makeAddMenu builds the Custom Policies submenu.
	 */
	private final List<UserPolicyDescriptor> allKvPolicies = new CopyOnWriteArrayList<UserPolicyDescriptor>();
	
	/**
	 * Replaced with a new set on each selection change; menu actions keep whichever set existed
	 * when the table menu was built.
	 */
	private Set<PolicySummary> selectedPolicies = new LinkedHashSet<PolicySummary>();
	
	private Menu tableMenu;
	
	/**
	 * True while the table holds only the NONE row, so repeated empty updates do nothing and the
	 * first non-empty update clears the placeholder first.
	 */
	private boolean wasEmpty = false;
	
	/**
	 * Set while a refresh runnable is queued on the display thread and not yet started.
	 */
	private final AtomicBoolean refreshDisplayQueued = new AtomicBoolean(false);
	
	/**
	 * Latest policy collection handed to refreshInDisplayThread; the queued runnable reads
	 * whatever value is here when it runs.
	 */
	private volatile Collection<PolicySummary> pendingPolicies;
	
	public PolicyListView() {}
	
	/**
	 * tool must be assigned before populateViewContents, which reads it at once; the listeners are
	 * registered even when no session exists, so a later control-plane change can build the table.
	 */
	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		this.tool = ManagementConsoleGui.getInstance();
		populateViewContents(parent);
		
		tool.addControlPlaneChangeListener(this);
		tool.addApplicationChangeListener(this);
		tool.addPoliciesChangeListener(this);
	}
	
	/**
	 * Without a valid session only a label is added, and table, tableMenu and both menus stay
	 * unbuilt; isDisposed then reports true, so policy refreshes are skipped until the view is
	 * rebuilt.
	 */
	private void populateViewContents(Composite parent) {
		if (!tool.hasValidSession()) {
			ManagementConsoleGui.addNoControlPlaneOrApplicationLabelTo(parent);
			return;
		}
		
		table = new SortableTable(parent);
		
		table.addColumn("Policy", 200, SWT.LEFT, new SortableTable.AbstractLabelProvider() {
			@Override
			public String getText(Object element) {
				if (!(element instanceof PolicySummary)) return "(no policies)";
				return ((PolicySummary)element).getName();
			}
			@Override
			public Image getImage(Object element) {
				if (!(element instanceof PolicySummary)) return null;
				// A 12-pixel swab: red for a suspended policy, green otherwise.
				return tool.getColorRegistry().getSwtSwab(getDisplay(), (((PolicySummary)element).isSuspended()) ? CloudsoftColor.RED : CloudsoftColor.GREEN, 12);
			}
		});
		
		// Rebuilds the selection from the table widget each time it changes, keeping only real
		// policies, so the table menu acts on exactly the highlighted rows.
		table.getTable().addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Set<PolicySummary> newSelection = new LinkedHashSet<PolicySummary>();
				for (TableItem ti : table.getTable().getSelection()) {
					Object element = table.getRowForTableItem(ti);
					if (element instanceof PolicySummary) newSelection.add((PolicySummary) element);
				}
				selectedPolicies = newSelection;
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		IMenuManager mm = getViewSite().getActionBars().getMenuManager();
		// Filled once now and again in menuAboutToShow, so Suspend/Resume/Remove All reflect the
		// policies present when the menu opens.
		updateToolbarMenu();
		mm.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				updateToolbarMenu();
			}});

		// Rebuilt in menuShown so its Suspend/Resume/Remove entries match the current selection.
		tableMenu = new Menu(table.getTable());
		tableMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuShown(MenuEvent e) {
				updateTableMenu();
			}
			@Override
			public void menuHidden(MenuEvent e) {
			}});
		table.getTable().setMenu(tableMenu);
		updateTableMenu();
		
		SortableTable.addTableColumnsAutomaticOptimalWidthsControlListener(table.getTable(), false);
	}
	
	/**
	 * Disposes every child of the parent, including the no-session label, so populateViewContents
	 * starts from an empty composite.
	 */
	private void clearViewContents(Composite parent) {
		for (Control c : parent.getChildren()) {
			c.dispose();
		}
	}
	
	/**
	 * Also true when table is null, which happens when populateViewContents found no valid
	 * session.
	 */
	private boolean isDisposed() {
		if (table != null && !table.getTable().isDisposed()) 
			return false;
		return true;
	}
	
	@Override
	public void dispose() {
		// Unregisters first so no callback reaches this view after its widgets are gone.
		tool.removeControlPlaneChangeListener(this);
		tool.removeApplicationChangeListener(this);
		tool.removePoliciesChangeListener(this);
		super.dispose();
	}
	
	/**
	 * May be called from any thread; widget work happens only inside the runnable passed to
	 * asyncExec.
	 */
	private void refreshInDisplayThread(final Collection<PolicySummary> extantPolicies) {
		if (isDisposed()) return;

		// Coalesces bursts of policy-change callbacks into at most one pending display-thread
		// task. Only the first caller in a burst schedules the runnable; later callers only
		// replace the pending collection, so the task uses the newest one.
		pendingPolicies = extantPolicies;
		if (refreshDisplayQueued.compareAndSet(false, true)) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					// Cleared before pendingPolicies is read, so a callback arriving during this
					// run queues a fresh runnable instead of being dropped.
					refreshDisplayQueued.set(false);
					final Collection<PolicySummary> extantPolicies = pendingPolicies;
					
					// Checked again because the view may close between scheduling and running.
					if (isDisposed()) {
						return; // view may have been closed while command was executing
	
					} else {
						// An empty policy set drops all state and shows the single NONE row; if
						// the placeholder is already showing nothing changes.
						if (extantPolicies.isEmpty()) {
							if (wasEmpty) return;
							allPolicies.clear();
							selectedPolicies.clear();
							wasEmpty = true;
							table.clear();
							table.addRow(NONE);
							return;
						}
						// Leaving the empty state: removes the NONE row before real policies are
						// added.
						if (wasEmpty) {
							wasEmpty = false;
							table.clear();
						}
						
						// Diff by set difference, e.g. allPolicies {A,B} and extant {B,C} give
						// removed {A} and added {C}, so only A's row is removed and only C's row
						// is added.
						Set<PolicySummary> removedPolicies = new LinkedHashSet<PolicySummary>(allPolicies);
						Set<PolicySummary> addedPolicies = new LinkedHashSet<PolicySummary>(extantPolicies);
						addedPolicies.removeAll(allPolicies);
						removedPolicies.removeAll(extantPolicies);
						
						// allPolicies takes the new collection's order, which the assertion below
						// checks.
						allPolicies.clear();
						allPolicies.addAll(extantPolicies);
						
						if (!removedPolicies.isEmpty() || !addedPolicies.isEmpty()) {
							table.removeRows(removedPolicies);
							table.addRows(addedPolicies);
	
							assert allPolicies.equals(new ArrayList<PolicySummary>(extantPolicies)) : "all="+allPolicies+"; extant="+extantPolicies;
						}					
						// Called even when no rows were added or removed, so changed names or
						// suspended states of existing rows are redrawn.
						table.markRefreshNeeded();
					}
				}
			});
		}
	}
	
	/**
	 * Clears and rebuilds the view's pull-down menu: the Add submenu, actions for all policies if
	 * any exist, then the policy preferences page.
	 */
	private void updateToolbarMenu() {
		IMenuManager mm = getViewSite().getActionBars().getMenuManager();
		mm.removeAll();
		mm.add(makeAddMenu());
		addPauseResumeRemoveMenuItems(mm, allPolicies, "All", true);
		mm.add(new Separator());
		mm.add(OpenSpecificPreferenceAction.CDM_POLICY_PREFERENCES);
	}
	
	/**
	 * Builds into a temporary MenuManager and copies it into the SWT context menu; the separator
	 * is added only when policy actions were added above the Add submenu.
	 */
	private void updateTableMenu() {
		MenuManager tableMM = new MenuManager("Table");
		if (addPauseResumeRemoveMenuItems(tableMM, selectedPolicies, "Selected", false))
			tableMM.add(new Separator());
		tableMM.add(makeAddMenu());
		
		// Old items are disposed first, otherwise each show would append a second copy of every
		// entry.
		for (MenuItem mi : tableMenu.getItems()) {
			mi.dispose();
		}
		MenuUtils.buildSwtMenuFromMenuManager(tableMM, tableMenu);
	}
	
	/**
	 * Returns an empty set when there is no session or no network info, which leaves the
	 * location-based submenus empty.
	 */
	private Collection<MontereyActiveLocation> getActiveLocations() {
		ControlClientSession session = tool.getSession();
		LegacyDmn1NetworkInfo networkInfo = session != null ? (LegacyDmn1NetworkInfo) session.getNetworkInfo() : null;
		return networkInfo != null ? networkInfo.getActiveLocations() : Collections.<MontereyActiveLocation>emptySet();
	}
	
	/**
	 * Builds a new Add menu on each call; the location lists and the geo-policy check are taken
	 * now, while the session preferences for node pool elasticity are read only when an action
	 * runs.
	 */
	private IMenuManager makeAddMenu() {
		
		MenuManager add = new MenuManager("&Add"); 
			MenuManager lbs = new MenuManager("&Watermark Elasticity");
			add.add(lbs);
				// Creates one all-node-type watermark policy per active location, named with ", "
				// plus the location abbreviation and limited to that location.
				lbs.add(new Action("&Regionally") { public void run() {
					for (MontereyActiveLocation location : getActiveLocations()) {
						String locationAbbr = location.getLocation().getAbbr();
						addAllGroupsWatermarkPolicy(", "+locationAbbr, locationAbbr, LocationConstraintFactory.inLocation(location));
					}
				}});
				lbs.add(new Action("&Globally") { public void run() {
					addAllGroupsWatermarkPolicy(", global", "*", LocationConstraintFactory.ANYWHERE);
				}});
				MenuManager lbsCustom = new MenuManager("&Custom");
				lbs.add(lbsCustom);
				lbs.add(new Separator());
				lbs.add(new Action("&About...") { public void run() {
					MessageDialog.openInformation(getSite().getShell(), 
							"Watermark Elasticity Policy",
							"The Watermark Elasticity policy uses watermarks for nodes, with tighter watermarks for the average across the pool (typically with some headroom), to make decisions about load balancing, growing, and shrinking."); 
				}});
					// The Custom submenu gets a Globally entry, then, when locations exist, a
					// Regionally entry covering every location, a separator and one entry per
					// location.
					addNodeTypeCommandsForGeography(lbsCustom, "&Globally", 
							Collections.singleton(new NodeTypeCommandForGeography("globally", "*", LocationConstraintFactory.ANYWHERE)));
					Collection<MontereyActiveLocation> locations = getActiveLocations();
					if (!locations.isEmpty()) {
						Collection<NodeTypeCommandForGeography> regionallySubCmds = new ArrayList<NodeTypeCommandForGeography>();
						for (MontereyActiveLocation location : locations) {
							regionallySubCmds.add(new NodeTypeCommandForGeography("in "+location.getLocation().getDisplayName(), location.getLocation().getAbbr(), LocationConstraintFactory.inLocation(location)));
						}
						addNodeTypeCommandsForGeography(lbsCustom, "&Regionally", regionallySubCmds);
						lbsCustom.add(new Separator());
						for (MontereyActiveLocation location : locations) {
							addNodeTypeCommandsForGeography(lbsCustom, location.getLocation().getAbbr(), 
									Collections.singleton(new NodeTypeCommandForGeography("in "+location.getLocation().getDisplayName(), location.getLocation().getAbbr(), LocationConstraintFactory.inLocation(location))));
						}					
					}
				
			MenuManager ig = new MenuManager("Inter-&Geography");
			add.add(ig);
		Action actionLatency = new Action("Follow the &Sun") { public void run() {
			addInterGeographyLatencyPolicy();
		}};
			ig.add(actionLatency);
		Action actionCost = new Action("Follow the &Moon") { public void run() {
			addInterGeographyCostPolicy();
		}};
			ig.add(actionCost);
		// Disables both geo actions when either geo policy exists; the add methods repeat this
		// check in case the menu was built before one appeared.
		if (existingGeoPolicy()) {
			actionCost.setEnabled(false);
			actionLatency.setEnabled(false);
		}
			ig.add(new Separator());
			ig.add(new Action("&About...") { public void run() {
				MessageDialog.openInformation(getSite().getShell(), 
						"Inter-Geography Policies",
						"Inter-geography policies migrate segments between regions either to reduce latency between the segment service and the majority of its users, or to reduce cost by shifting utilization to those resources that are cheapest at different times."); 
				
			}});
			
			MenuManager provisScaling = new MenuManager("Node &Pool Elasticity"); 
			add.add(provisScaling);
				provisScaling.add(new Action("&Regionally") { public void run() {
					for (MontereyActiveLocation location : getActiveLocations()) {
						// Preferences are read when the action runs; a session that does not
						// implement the preference interface is passed as null to fromPreferences.
						NodePoolElasticityParameters params = NodePoolElasticityParameters.fromPreferences(tool.getSession() instanceof NodePoolElasticityParameters.HasPolicyNodePoolElasticityPreference ? (NodePoolElasticityParameters.HasPolicyNodePoolElasticityPreference)tool.getSession() : null);
						addNodePoolElasticityPolicy(", "+location.getLocation().getAbbr(), location, params);
					}
				}});
				final MenuManager provisScalingCustom = new MenuManager("&Custom"); 
				provisScaling.add(provisScalingCustom);
				// One custom entry per active location, labelled with its abbreviation.
				for (final MontereyActiveLocation location : getActiveLocations()) {
					provisScalingCustom.add(new Action(location.getLocation().getAbbr()) { public void run() {
						NodePoolElasticityParameters params = NodePoolElasticityParameters.fromPreferences(tool.getSession() instanceof NodePoolElasticityParameters.HasPolicyNodePoolElasticityPreference ? (NodePoolElasticityParameters.HasPolicyNodePoolElasticityPreference)tool.getSession() : null);
						addNodePoolElasticityPolicy(", "+location.getLocation().getAbbr(), location, params);
					}});
				}
			
			// The manager's available user policies at build time; each entry creates a policy
			// from that descriptor's config.
			allKvPolicies.clear();
			allKvPolicies.addAll(getPolicyManager().getAvailableUserPolicies());
			
			add.add(new Separator());
			MenuManager customPolicies = new MenuManager("Custom Policies"); 
			add.add(customPolicies);
			for (final UserPolicyDescriptor kvPolicy : allKvPolicies) {
				customPolicies.add(new Action(kvPolicy.getName()) { public void run() {
					getPolicyManager().create(kvPolicy.getConfig());
				}});
			}

		return add;
	}
	
	/**
	 * Adds a submenu whose actions loop over every subCmd, so the same action covers one location
	 * or all of them; "All Node Types" creates M, MR and TP policies per location.
	 */
	protected void addNodeTypeCommandsForGeography(MenuManager parent, String name, final Collection<NodeTypeCommandForGeography> subCmds) {
		MenuManager mm = new MenuManager(name);
		parent.add(mm);
		
		mm.add(new Action("&All Node Types") { public void run() {
			for (NodeTypeCommandForGeography subCmd : subCmds) {
				addWatermarkPolicyM(subCmd.displayName, subCmd.locationAbbr, subCmd.locationConstraint);
				addWatermarkPolicyMr(subCmd.displayName, subCmd.locationAbbr, subCmd.locationConstraint);
				addWatermarkPolicyTp(subCmd.displayName, subCmd.locationAbbr, subCmd.locationConstraint);
			}
		}});
		mm.add(new Separator());
		mm.add(new Action("&M Nodes") { public void run() {
			for (NodeTypeCommandForGeography subCmd : subCmds) {
				addWatermarkPolicyM(subCmd.displayName, subCmd.locationAbbr, subCmd.locationConstraint);
			}
		}});
		mm.add(new Action("M&R Nodes") { public void run() {
			for (NodeTypeCommandForGeography subCmd : subCmds) {
				addWatermarkPolicyMr(subCmd.displayName, subCmd.locationAbbr, subCmd.locationConstraint);
			}
		}});
		mm.add(new Action("&TP Nodes") { public void run() {
			for (NodeTypeCommandForGeography subCmd : subCmds) {
				addWatermarkPolicyTp(subCmd.displayName, subCmd.locationAbbr, subCmd.locationConstraint);
			}
		}});

		mm.add(new Separator());
		MenuManager nonFollowing = new MenuManager("Non-Following");
		mm.add(nonFollowing);
		
		// Under Non-Following, "All Node Types" uses the standard policy for M nodes and the
		// non-follower variant only for MR and TP nodes.
		nonFollowing.add(new Action("&All Node Types") { public void run() {
			for (NodeTypeCommandForGeography subCmd : subCmds) {
				addWatermarkPolicyM(subCmd.displayName, subCmd.locationAbbr, subCmd.locationConstraint);
				addWatermarkPolicyNonFollowerMr(subCmd.displayName, subCmd.locationAbbr, subCmd.locationConstraint);
				addWatermarkPolicyNonFollowerTp(subCmd.displayName, subCmd.locationAbbr, subCmd.locationConstraint);
			}
		}});
		nonFollowing.add(new Separator());
		nonFollowing.add(new Action("M&R Nodes") { public void run() {
			for (NodeTypeCommandForGeography subCmd : subCmds) {
				addWatermarkPolicyNonFollowerMr(subCmd.displayName, subCmd.locationAbbr, subCmd.locationConstraint);
			}
		}});
		nonFollowing.add(new Action("&TP Nodes") { public void run() {
			for (NodeTypeCommandForGeography subCmd : subCmds) {
				addWatermarkPolicyNonFollowerTp(subCmd.displayName, subCmd.locationAbbr, subCmd.locationConstraint);
			}
		}});
		nonFollowing.add(new Separator());
		nonFollowing.add(new Action("&About...") { public void run() {
			MessageDialog.openInformation(getSite().getShell(), 
					"Non-Follower Policy",
					"The 'Non-Follower' policy is the simplest load-balancing and scaling policy, using watermarks, without any regard to the size of the group giving inputs. It applies well for mediator nodes and is the default there. However at the MR and TP nodes, at extension which limits the size of the pool to the number of the inputs (called the 'Follower' policy) is usually preferred, because e.g. if there are 16 M nodes, there is no point in having 17 TPs (one will always be unusued)."); 
		}});
	}
	
	/**
	 * Returns whether any entries were added, so callers can place separators; nothing is added
	 * when the collection is empty.
	 */
	private boolean addPauseResumeRemoveMenuItems(IMenuManager mm, final Collection<PolicySummary> relevantPolicies, String groupType, boolean precedeBySeparatorIfNonEmpty) {
		if (!relevantPolicies.isEmpty()) {
			if (precedeBySeparatorIfNonEmpty)
				mm.add(new Separator());

			// Counts split the collection so Suspend appears only if some policy is active and
			// Resume only if some is suspended; a mixed selection gets both.
			int numActive = 0;
			int numSuspended = 0; 
			for (PolicySummary pr : relevantPolicies) {
				if (pr.isSuspended()) {
					numSuspended++;
				} else {
					numActive++;
				}
			}

			// The group word appears only for more than one matching policy: with groupType
			// "Selected", one active policy gives "&Suspend" and three give "&Suspend Selected".
			if (numActive > 0) 
				mm.add(new Action("&Suspend"+((numActive > 1)?" "+groupType:"")) { public void run() {
					suspendPolicies(relevantPolicies);
				}});

			if (numSuspended > 0) 
				mm.add(new Action("&Resume"+((numSuspended > 1)?" "+groupType:"")) { public void run() {
					resumePolicies(relevantPolicies);
				}});

			mm.add(new Separator());
			// Remove ignores suspension state and acts on the whole collection, using its full
			// size for the label.
			mm.add(new Action("Remo&ve"+((relevantPolicies.size() > 1)?" "+groupType:"")) { public void run() {
				disposePolicies(relevantPolicies);
			}});

			return true;
		}
		return false;
	}
	
	/**
	 * Issues one dispose call per policy by id; the table updates later, through the
	 * policies-changed callback.
	 */
	protected void disposePolicies(Collection<PolicySummary> relevantPolicies) {
		for (PolicySummary p : relevantPolicies) {
			getPolicyManager().dispose(p.getId());
		}
	}
	
	protected void suspendPolicies(Collection<PolicySummary> relevantPolicies) {
		for (PolicySummary p : relevantPolicies) {
			getPolicyManager().suspend(p.getId());
		}
	}
	
	protected void resumePolicies(Collection<PolicySummary> relevantPolicies) {
		for (PolicySummary p : relevantPolicies) {
			getPolicyManager().resume(p.getId());
		}
	}
	
	protected Display getDisplay() {
		return getSite().getShell().getDisplay();
	}
	
	@Override
	public void setFocus() {
	}

	/**
	 * Builds the configuration from its public fields and passes it straight to the policy
	 * manager.
	 */
	private void addNodePoolElasticityPolicy(final String nameSuffix, final MontereyActiveLocation location, final NodePoolElasticityParameters params) {
		DmnPolicyManager.NodePoolElasticityPolicyConfiguration policyConfiguration = new DmnPolicyManager.NodePoolElasticityPolicyConfiguration();
		policyConfiguration.nameSuffix = nameSuffix;
		policyConfiguration.location=location;
		policyConfiguration.params = params;
		getPolicyManager().create(policyConfiguration);
	}
	
	/**
	 * Watermark settings come from the nodes that the location constraint accepts, scaled by the
	 * session's factor.
	 */
	private void addAllGroupsWatermarkPolicy(String nameSuffix, String locationAbbr, LocationConstraint locationConstraint) {
		DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration policyConfiguration = new DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration();
		policyConfiguration.nameSuffix = nameSuffix; 
		policyConfiguration.locationAbbr = locationAbbr;
		policyConfiguration.locationConstraint = locationConstraint;
		policyConfiguration.basicConfiguration=getWatermarkConfig(locationConstraint);
		getPolicyManager().create(policyConfiguration);
	}

	/**
	 * Casts the current session, so it assumes the tool's session is an
	 * AbstractDmnControlClientSession.
	 */
	private BasicWatermarkPolicyConfiguration getWatermarkConfig(LocationConstraint locationConstraint) {
		AbstractDmnControlClientSession session = (AbstractDmnControlClientSession) tool.getSession();
		return getWatermarkConfig(locationConstraint, session, tool);
	}

	/**
	 * Derives watermarks from the matching nodes and the deployment's policy domain identifier,
	 * then scales all twelve M, MR and TP node and pool marks by the session's scaling-factor
	 * preference.
	 */
	public static BasicWatermarkPolicyConfiguration getWatermarkConfig(LocationConstraint locationConstraint, 
			AbstractDmnControlClientSession session, ManagementConsoleGui tool) {
		BasicWatermarkPolicyConfiguration cfg = SimplifiedWatermarkPolicyConfiguration.newConfigurationFrom(
				getMatchingNodes(locationConstraint, tool), 
				PolicyUtil.DOMAIN_IDENTIFIER_FOR_POLICIES(session.getDeploymentDescriptor()))
		        .toBasicConfiguration();
		
		// Any failure to read or parse the preference, including a session without the preference
		// interface, which makes parseDouble receive null, logs a warning and falls back to a
		// factor of 1.
		double scaleFactor;
		try {
			scaleFactor = Double.parseDouble(tool.getSession() instanceof HasPolicyWatermarkScalingFactorPreference ? ((HasPolicyWatermarkScalingFactorPreference)tool.getSession()).getPreference("cdm.policy.watermark.scalingFactor") : null);
		} catch (Exception e) {
			LOG.log(Level.WARNING, "unable to parse scale factor: "+e, e);
			scaleFactor = 1;
		}
		// Factors within 1e-5 of 1 leave the config untouched; with a factor of 1.5 a node high
		// watermark of 100 becomes 150.
		if (Math.abs(scaleFactor-1) > 1e-5) {
			cfg.mNodeHighWaterMark *= scaleFactor;
			cfg.mPoolHighWaterMark *= scaleFactor;
			cfg.mPoolLowWaterMark *= scaleFactor;
			cfg.mNodeLowWaterMark *= scaleFactor;
			cfg.mrNodeHighWaterMark *= scaleFactor;
			cfg.mrPoolHighWaterMark *= scaleFactor;
			cfg.mrPoolLowWaterMark *= scaleFactor;
			cfg.mrNodeLowWaterMark *= scaleFactor;
			cfg.tpNodeHighWaterMark *= scaleFactor;
			cfg.tpPoolHighWaterMark *= scaleFactor;
			cfg.tpPoolLowWaterMark *= scaleFactor;
			cfg.tpNodeLowWaterMark *= scaleFactor;
		}
		return cfg;
	}
	
	/**
	 * Latency policy using watermarks from nodes at every location; it does nothing if either geo
	 * policy already exists.
	 */
	private void addInterGeographyLatencyPolicy() {
		if (existingGeoPolicy()) return;
		AbstractDmnControlClientSession session = (AbstractDmnControlClientSession) tool.getSession();
		DmnPolicyManager.InterGeographyPolicyConfiguration policyConfiguration = new DmnPolicyManager.InterGeographyPolicyConfiguration();
		
		policyConfiguration.params = InterGeographyLatencyPolicy.InterGeographyLatencyParameters.fromPreferences(tool.getSession() instanceof InterGeographyLatencyPolicy.HasInterGeographyParameterPreferences ? (InterGeographyLatencyPolicy.HasInterGeographyParameterPreferences)tool.getSession() : null);
		policyConfiguration.basicConfiguration = 
				SimplifiedWatermarkPolicyConfiguration.newConfigurationFrom(
						getMatchingNodes(LocationConstraintFactory.ANYWHERE, tool), 
						PolicyUtil.DOMAIN_IDENTIFIER_FOR_POLICIES(session.getDeploymentDescriptor()))
				.toBasicConfiguration();
		getPolicyManager().create(policyConfiguration);
	}
	
	/**
	 * Recognises the geo policies only by these exact names, so a name change on the manager side
	 * would let a second geo policy be created.
	 */
	private boolean existingGeoPolicy() {
		for (PolicySummary p : allPolicies) {
			if (p.getName().equals("Follow the Moon (Inter-Geography Cost Optimization)") ||
					p.getName().equals("Follow the Sun (Inter-Geography Latency Optimization)")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same shape as the latency variant, but its cost parameters are loaded for the current active
	 * locations.
	 */
	private void addInterGeographyCostPolicy() {
		if (existingGeoPolicy()) return;
		AbstractDmnControlClientSession session = (AbstractDmnControlClientSession) tool.getSession();
		InterGeographyLatencyPolicy.HasInterGeographyParameterPreferences prefProvider = tool.getSession() instanceof InterGeographyLatencyPolicy.HasInterGeographyParameterPreferences ? (InterGeographyLatencyPolicy.HasInterGeographyParameterPreferences)tool.getSession() : null;
		DmnPolicyManager.LowestCostGeographyPolicyConfiguration policyConfiguration = new DmnPolicyManager.LowestCostGeographyPolicyConfiguration();
		
		policyConfiguration.params = InterGeographyCostPolicy.InterGeographyCostParameters.loadFromPreferences(getActiveLocations(), prefProvider);
		policyConfiguration.basicConfiguration = 
				SimplifiedWatermarkPolicyConfiguration.newConfigurationFrom(
						getMatchingNodes(LocationConstraintFactory.ANYWHERE, tool), 
						PolicyUtil.DOMAIN_IDENTIFIER_FOR_POLICIES(session.getDeploymentDescriptor()))
				.toBasicConfiguration();
		getPolicyManager().create(policyConfiguration);
	}

	/**
	 * Shared by the M, MR and TP helpers below; only the node type differs among them.
	 */
	private void addWatermarkPolicy(final String nameSuffix, final String locationAbbr, final LocationConstraint locationConstraint, final NodeType nodeType) {
		DmnPolicyManager.WatermarkElasticityPolicySpecificConfiguration policyConfiguration = new DmnPolicyManager.WatermarkElasticityPolicySpecificConfiguration();
		policyConfiguration.nodeType = nodeType;
		policyConfiguration.nameSuffix = nameSuffix;
		policyConfiguration.locationAbbr = locationAbbr;
		policyConfiguration.locationConstraint = locationConstraint;
		policyConfiguration.basicConfiguration = getWatermarkConfig(locationConstraint);
		getPolicyManager().create(policyConfiguration);
	}

	private void addWatermarkPolicyM(final String nameSuffix, final String locationAbbr, final LocationConstraint locationConstraint) {
		addWatermarkPolicy(nameSuffix, locationAbbr, locationConstraint, Dmn1NodeTypes.MEDIATOR);
	}

	private void addWatermarkPolicyMr(final String nameSuffix, final String locationAbbr, final LocationConstraint locationConstraint) {
		addWatermarkPolicy(nameSuffix, locationAbbr, locationConstraint, Dmn1NodeTypes.M_ROUTER);
	}

	private void addWatermarkPolicyTp(final String nameSuffix, final String locationAbbr, final LocationConstraint locationConstraint) {
		addWatermarkPolicy(nameSuffix, locationAbbr, locationConstraint, Dmn1NodeTypes.T_PROXY);
	}

	/**
	 * Like addWatermarkPolicy but with the non-follower configuration class.
	 */
	private void addWatermarkPolicyNonFollower(final String nameSuffix, final String locationAbbr, final LocationConstraint locationConstraint, final NodeType nodeType) {
		DmnPolicyManager.WatermarkElasticityPolicyNonFollowerSpecificConfiguration policyConfiguration = new DmnPolicyManager.WatermarkElasticityPolicyNonFollowerSpecificConfiguration();
		policyConfiguration.nodeType = nodeType;
		policyConfiguration.nameSuffix = nameSuffix;
		policyConfiguration.locationAbbr = locationAbbr;
		policyConfiguration.locationConstraint = locationConstraint;
		policyConfiguration.basicConfiguration = getWatermarkConfig(locationConstraint);
		getPolicyManager().create(policyConfiguration);
	}

	private void addWatermarkPolicyNonFollowerMr(final String nameSuffix, final String locationAbbr, final LocationConstraint locationConstraint) {
		addWatermarkPolicyNonFollower(nameSuffix, locationAbbr, locationConstraint, Dmn1NodeTypes.M_ROUTER);
	}

	private void addWatermarkPolicyNonFollowerTp(final String nameSuffix, final String locationAbbr, final LocationConstraint locationConstraint) {
		addWatermarkPolicyNonFollower(nameSuffix, locationAbbr, locationConstraint, Dmn1NodeTypes.T_PROXY);
	}

	/**
	 * Immutable triple of a policy name suffix, a location abbreviation ("*" for global) and a
	 * constraint, used by one Custom submenu entry.
	 */
	private static class NodeTypeCommandForGeography {
		final String displayName;
		final String locationAbbr;
		final LocationConstraint locationConstraint;

		NodeTypeCommandForGeography(String displayName, String locationStr, LocationConstraint locationConstraint) {
			this.displayName = displayName;
			this.locationAbbr = locationStr;
			this.locationConstraint = locationConstraint;
		}
	}
	
	/**
	 * Filters every node the tool knows about, keeping those whose location the constraint
	 * accepts.
	 */
	private static List<NodeRecord> getMatchingNodes(final LocationConstraint locationConstraint, final ManagementConsoleGui tool) {
		return CollectionsUtils.filter(tool.getAllNodes(), new Condition.ParametrisedCondition<NodeRecord>() {
			@Override
			public Boolean evaluate(NodeRecord item) {
				return locationConstraint.accepts(item.getMontereyLocation() );
			}});
	}

	@Override
	public void onApplicationChanged() {
		onControlPlaneChanged();
	}

	/**
	 * Discards all widgets and cached state and rebuilds for the new session; the layout call
	 * makes the new widgets appear.
	 */
	@Override
	public void onControlPlaneChanged() {
		clearViewContents(parent);
		allPolicies.clear();
		selectedPolicies = new LinkedHashSet<PolicySummary>();
		wasEmpty = false;
		populateViewContents(parent);
		parent.layout();
	}

	/**
	 * Passes only the map's values; the table is updated on the display thread.
	 */
	@Override
	public void onPoliciesChanged(Map policies) {
		refreshInDisplayThread(policies.values());
	}
}
