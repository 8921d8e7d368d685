/*
 * Builds a context menu of node operations for a management console and turns each choice into a
 * background Eclipse job that acts on nodes through the session's plumber and bot plumber.
 * populateMenu creates the fixed menu skeleton once. A menu-shown listener then reads the current
 * selection from the NodeManager, sorts it into selection sets held in fields, and enables,
 * relabels or rebuilds items from those sets and from the network state. Item handlers read those
 * fields at click time. Each scheduling path logs the manual change, wraps the work in a user Job
 * and turns any exception into an ERROR status.
 */
package com.soltator.monterey.management.swt.nodes.menu;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.management.swt.EclipseProgressMonitorAdaptor;
import com.soltator.monterey.management.swt.ManagementConsoleActivator;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.management.swt.NodeNameComparator;
import com.soltator.monterey.management.swt.PropertySelectionDialog;
import com.soltator.monterey.management.swt.filters.ViewFilterManager;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.network.control.basic.MenuActionUtils;
import com.soltator.monterey.network.control.legacy.Dmn1MenuContexts;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.collections.ArrayUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.logging.LoggingUtils;
import com.soltator.utils.eclipse.swt.MenuUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;

/**
 * Keeps the menu icons, the two shared submenu managers and the selection sets between showings;
 * one instance can populate several menus, and all of them then share these fields.
 */
public class NodeMenuFactory {

	public static final Logger LOG = LoggingUtils.getLoggerForClass();

	/**
	 * Supplies the nodes the menu works on: getSelectedNodes is read each time the menu opens, the
	 * TP, MR and JMS broker lists feed the retarget submenus, and selectAll backs the Select All
	 * item.
	 */
	public interface NodeManager {
		public Iterable<NodeRecord> getTpNodes();
		public Iterable<NodeRecord> getMrNodes();
		public Iterable<NodeRecord> getJmsBrokerNodes();
		public Iterable<NodeRecord> getSelectedNodes();
		public void selectAll();
	}

	/**
	 * When the NodeManager passed in also implements this, Expand All and Collapse All items are
	 * added, and their enabled state follows hasExpandableElements and hasCollapsibleElements on
	 * every showing.
	 */
	public interface HierarchicalNodeManager extends NodeManager {

		public boolean hasCollapsibleElements();
		public boolean hasExpandableElements();

		public void expandAll();
		public void collapseAll();
	}

	/**
	 * Console singleton captured at construction; its session is looked up again on each use
	 * rather than stored here.
	 */
	private ManagementConsoleGui tool;

	/**
	 * Shared by every menu this factory populates; on each showing their contents are refreshed
	 * and copied into the SWT cascade items.
	 */
	private ProvisioningMenu provisionMenu;
	private QuickSetupMenu quickSetupMenu;

	/**
	 * Created once in the constructor and set on the matching items of every populated menu.
	 */
	private Image provisioningMenuIcon;

	private Image quickSetupMenuIcon;

	private Image expandAllMenuIcon;

	private Image collapseAllMenuIcon;

	/**
	 * These sets are replaced, not cleared, on each showing, so a job that already received a set
	 * keeps working on that earlier set. They start empty, so the guarded handlers do nothing
	 * before the first showing.
	 */
	private Set<NodeRecord> selectedAllNodes = new LinkedHashSet<NodeRecord>();
	private Set<NodeRecord> selectedActiveNodes = new LinkedHashSet<NodeRecord>();
	private Set<NodeRecord> selectedLpp = new LinkedHashSet<NodeRecord>();
	private Set<NodeRecord> selectedM = new LinkedHashSet<NodeRecord>();
	private Set<NodeRecord> selectedSpare = new LinkedHashSet<NodeRecord>();

	private NodeManager nodeManager;

	/**
	 * Uses no filter manager, the default location provider and no custom provisioning actor.
	 */
	public NodeMenuFactory(NodeManager selectionManager) {
		this(selectionManager, null);
	}
	
	/**
	 * Falls back to SimpleLocationProvider and no custom provisioning actor.
	 */
	public NodeMenuFactory(NodeManager selectionManager, ViewFilterManager filterManager) {
		this(selectionManager, filterManager, new SimpleLocationProvider(), null);
	}

	/**
	 * Creates a factory with a custom {@link LocationProvider}.
	 * 
	 * @param selectionManager
	 * @param filterManager
	 * @param locationProvider
	 * @param customProvisioningActor
	 */
	public NodeMenuFactory(NodeManager selectionManager, ViewFilterManager filterManager, LocationProvider locationProvider, Dmn1MenuContexts.CustomProvisioningActor customProvisioningActor) {
		this.tool = ManagementConsoleGui.getInstance();
		this.nodeManager = selectionManager;
		// Each submenu gets its own fresh MenuManager; the filter manager and location provider
		// are handed on to both.
		this.provisionMenu = new ProvisioningMenu(new MenuManager(), filterManager, locationProvider, customProvisioningActor);
		this.quickSetupMenu = new QuickSetupMenu(new MenuManager(), filterManager, locationProvider);
		this.provisioningMenuIcon = this.provisionMenu.getImageDescriptor().createImage();
		this.quickSetupMenuIcon = this.quickSetupMenu.getImageDescriptor().createImage();
		// The expand and collapse images are created on the device of the quick-setup icon, so all
		// four images share one device.
		Device device = this.quickSetupMenuIcon.getDevice();
		this.expandAllMenuIcon = new Image(device, ManagementConsoleActivator.getResourceAsStream("/icons/expand_all.gif"));
		this.collapseAllMenuIcon = new Image(device, ManagementConsoleActivator.getResourceAsStream("/icons/collapse_all.png"));
	}

	/**
	 * SWT makes a menu built on a MenuItem a drop-down of that item; it is filled before being
	 * attached.
	 */
	public void createMenu(final MenuItem parent) {
		Menu menu = new Menu(parent);
		
		populateMenu(menu);
		
		parent.setMenu(menu);
	}
	
	/**
	 * SWT makes a menu built on a Control a pop-up; once filled it becomes the control's context
	 * menu.
	 */
	public void createMenu(final Control parent) {
		Menu menu = new Menu(parent);
		
		populateMenu(menu);
		
		parent.setMenu(menu);
	}

	/**
	 * Creates the items that never change and registers a menuShown listener that recomputes the
	 * selection sets and every item state each time the menu opens, so the menu reflects the
	 * selection at opening rather than at creation.
	 */
	public void populateMenu(Menu menu) {
		
		// Roll-out children are rebuilt on each showing from the spare part of the selection.
		MenuItem miRollout = new MenuItem(menu, SWT.CASCADE);
			Menu mRollout = new Menu(miRollout);
			miRollout.setMenu(mRollout);
			miRollout.setText("Roll-out");

		MenuItem miChange = new MenuItem(menu, SWT.CASCADE);
			Menu mChange = new Menu(miChange);
			miChange.setMenu(mChange);
			miChange.setText("Modify");

				// Placeholder label; the show handler rewrites it with the count of active nodes.
				MenuItem miChangeOverview = new MenuItem(mChange, SWT.NONE);
					miChangeOverview.setText("Nothing Selected");
					miChangeOverview.setEnabled(false);
				new MenuItem(mChange, SWT.SEPARATOR);
				MenuItem miRevert = new MenuItem(mChange, SWT.CASCADE);
					// The handler reads the field when clicked, so it uses the active set from the
					// latest showing.
					miRevert.addSelectionListener(new SelectionAdapter() {
						@Override public void widgetSelected(SelectionEvent e) {
							if (selectedActiveNodes.isEmpty()) return;
							scheduleRevertNodes(selectedActiveNodes);
						}
					});
					miRevert.setText("Revert");
				MenuItem miOffload = new MenuItem(mChange, SWT.CASCADE);
					miOffload.addSelectionListener(new SelectionAdapter() {
						@Override public void widgetSelected(SelectionEvent e) {
							if (selectedActiveNodes.isEmpty()) return;
							scheduleOffloadNodes(selectedActiveNodes);
						}
					});
					miOffload.setText("Offload");
				// Both retarget submenus start empty; their radio items are created by the show
				// handler.
				MenuItem miChangeMTarget = new MenuItem(mChange, SWT.CASCADE);
					Menu mChangeMTarget = new Menu(miChangeMTarget);
					miChangeMTarget.setMenu(mChangeMTarget);
				MenuItem miChangeLppTarget = new MenuItem(mChange, SWT.CASCADE);
					Menu mChangeLppTarget = new Menu(miChangeLppTarget);
					miChangeLppTarget.setMenu(mChangeLppTarget);
		
		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem miProvision = new MenuItem(menu, SWT.CASCADE);
			miProvision.setText(provisionMenu.getMenuText());
			miProvision.setImage(this.provisioningMenuIcon);

		MenuItem miQuickSetup = new MenuItem(menu, SWT.CASCADE);
			miQuickSetup.setText(quickSetupMenu.getMenuText());
			miQuickSetup.setImage(this.quickSetupMenuIcon);

		// Kill exists only if one of these three properties is enabled when the menu is populated,
		// and it acts on every selected node, spare or active.
		if (CloudsoftSystemProperties.ENABLE_MANUAL_KILL.isEnabled() || 
				CloudsoftSystemProperties.DEBUG.isEnabled() ||
				CloudsoftSystemProperties.EXPERIMENTAL.isEnabled()) {
			new MenuItem(menu, SWT.SEPARATOR);
			MenuItem miKill = new MenuItem(menu, SWT.CASCADE);
				miKill.addSelectionListener(new SelectionAdapter() {
					@Override public void widgetSelected(SelectionEvent e) {
						if (selectedAllNodes.isEmpty()) return;
						scheduleKillNodes(selectedAllNodes);
					}
				});
				miKill.setText("Kill");
		}
				
		new MenuItem(menu, SWT.SEPARATOR);
		
		MenuItem miSelectAll = new MenuItem(menu, SWT.CASCADE);
		miSelectAll.setText("Select All");
		miSelectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				nodeManager.selectAll();
			}
		});

		// The expand and collapse items exist only for a HierarchicalNodeManager; otherwise both
		// references stay null, and each later use is guarded by the same flag.
		boolean hierarchical = (nodeManager instanceof NodeMenuFactory.HierarchicalNodeManager);
		final MenuItem miExpandAll = hierarchical ? new MenuItem(menu, SWT.CASCADE) : null;
		final MenuItem miCollapseAll = hierarchical ? new MenuItem(menu, SWT.CASCADE) : null;
		if (hierarchical) {
			final HierarchicalNodeManager hnm = (HierarchicalNodeManager) nodeManager;
			
			miExpandAll.setText("Expand All");
			miExpandAll.setImage(this.expandAllMenuIcon);
			miExpandAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					hnm.expandAll();
				}
			});
			
			miCollapseAll.setText("Collapse All");
			miCollapseAll.setImage(this.collapseAllMenuIcon);
			miCollapseAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					hnm.collapseAll();
				}
			});

		}

		// Appended to the Modify submenu after the items above, so Release appears last there,
		// behind a separator.
		new MenuItem(mChange, SWT.SEPARATOR);
		MenuItem miRelease = new MenuItem(mChange, SWT.CASCADE);
			miRelease.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The spare and active sets split the selection between them, so each node is
					// released by exactly one of the up to two jobs scheduled here.
					if (!selectedSpare.isEmpty())
						scheduleReleaseMachines(selectedSpare);
					if (!selectedActiveNodes.isEmpty())
						scheduleReleaseMachines(selectedActiveNodes);
				}
			});
			miRelease.setText("Release");
				

		// The provisioning and quick-setup managers are refreshed first and then rendered into
		// their cascade items, before the selection is analysed.
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				provisionMenu.updateMenuContents();
				quickSetupMenu.updateMenuContents();
				MenuUtils.buildSwtMenuFromMenuManager(provisionMenu, miProvision);
				MenuUtils.buildSwtMenuFromMenuManager(quickSetupMenu, miQuickSetup);

				// Each selected node goes into exactly one of spare or active; the M, LPP,
				// satellite LPP and external checks are made independently of that split.
				Set<NodeRecord> activeNodes = new LinkedHashSet<NodeRecord>();
				Set<NodeRecord> allNodes = new LinkedHashSet<NodeRecord>();
				Set<NodeRecord> mNodes = new LinkedHashSet<NodeRecord>();
				Set<NodeRecord> lppNodes = new LinkedHashSet<NodeRecord>();
				Set<NodeRecord> botNodes = new LinkedHashSet<NodeRecord>();
				Set<NodeRecord> spareNodes = new LinkedHashSet<NodeRecord>();
				Set<NodeRecord> externalNodes = new LinkedHashSet<NodeRecord>();
				for (NodeRecord node: nodeManager.getSelectedNodes()) {
					allNodes.add(node);
					if (Dmn1NodeTypes.isSpare(node)) spareNodes.add(node);
					else activeNodes.add(node);

					if (Dmn1NodeTypes.isMediator(node)) mNodes.add(node);
					if (Dmn1NodeTypes.isLpp(node)) lppNodes.add(node);
					if (Dmn1NodeTypes.isSatelliteLpp(node)) botNodes.add(node);
					if (node.isExternal()) externalNodes.add(node);
				}
				// The fields are pointed at the new sets rather than filled in place, so sets
				// handed to earlier jobs are left alone.
				selectedAllNodes = allNodes;
				selectedActiveNodes = activeNodes;
				selectedLpp = lppNodes;
				selectedM = mNodes;
				selectedSpare = spareNodes;
				
				// Modify and Release only need a non-empty selection.
				boolean canChange = selectedAllNodes.size() > 0;
				boolean canRelease = selectedAllNodes.size() > 0;
				
				// Revert is enabled only when at least one active node is selected and no selected
				// node is external.
				boolean canRevert = (selectedActiveNodes.size() > 0) && externalNodes.isEmpty() && (selectedActiveNodes.size() != externalNodes.size());  
				// Offload also needs no external node and is disabled when the active count equals
				// the LPP plus satellite LPP count: 3 active nodes with 1 LPP and 0 satellite LPPs
				// give 3 != 1 and enable it, while 2 active nodes that are both plain LPPs give 2
				// == 2 and disable it.
				boolean canOffload = (selectedActiveNodes.size() > 0) && externalNodes.isEmpty() && (selectedActiveNodes.size() != (selectedLpp.size()+botNodes.size()));

				miChange.setEnabled(canChange);
				miRelease.setEnabled(canRelease);
				miRevert.setEnabled(canRevert);
				miOffload.setEnabled(canOffload);

				// Produces labels such as "1 Active Node" or "3 Active Nodes".
				if (selectedActiveNodes.isEmpty())
					miChangeOverview.setText("Nothing Selected");
				else
					miChangeOverview.setText(selectedActiveNodes.size()+" Active Node"+(selectedActiveNodes.size()!=1 ? "s" : ""));
				
				// Router candidates are re-read on every showing; isJms is true as soon as one JMS
				// broker node is listed.
				Iterable<NodeRecord> mrNodes = nodeManager.getMrNodes();
				Iterable<NodeRecord> tpNodes = nodeManager.getTpNodes();
				Iterable<NodeRecord> jmsBrokerNodes = nodeManager.getJmsBrokerNodes();
				boolean isJms = jmsBrokerNodes.iterator().hasNext();
				ControlClientSession session = tool.getSession();

				if (!selectedM.isEmpty()) {
					miChangeMTarget.setEnabled(true);
					if (selectedM.size() > 1)
						miChangeMTarget.setText("Retarget "+selectedM.size()+" M Nodes");
					else
						miChangeMTarget.setText("Retarget M Node");
					// The first selected M node's target router becomes the reference, and
					// tickDownstream stays true only if every other selected M node targets the
					// same router. Two nodes both on router A tick A; one on A and one on B tick
					// nothing.
					boolean tickDownstream = false;
					NodeId downstream = null;
					for (NodeRecord nr: selectedM) {
						if (downstream == null) {
							downstream = session.getNetworkInfo().getTargetRouter(nr.getAddress());
							tickDownstream = true;
							continue;
						}
						// if any of the downstreams differ, we'll not select any of them
						if (!downstream.equals(session.getNetworkInfo().getTargetRouter(nr.getAddress()))) {
							tickDownstream = false;
							break;
						}
					}
					
					// TreeSet with NodeNameComparator sorts the TP and JMS broker candidates by
					// that comparator, and records it treats as equal appear once.
					Set<NodeRecord> downstreamNodes = new TreeSet<NodeRecord>(NodeNameComparator.INSTANCE);
					for (NodeRecord nr: tpNodes) {
						downstreamNodes.add(nr);
					}
					for (NodeRecord nr: jmsBrokerNodes) {
						downstreamNodes.add(nr);
					}
					

					// Old radio items are disposed first; otherwise each showing would add another
					// copy of every candidate.
					clearMenuChildren(mChangeMTarget);

					// With a JMS broker present the candidates are still listed, but disabled
					// under a "Not Permitted" label.
					if (isJms) {
						MenuItem label = new MenuItem(mChangeMTarget, SWT.NONE);
						label.setEnabled(false);
						label.setText("Not Permitted");
						new MenuItem(mChangeMTarget, SWT.SEPARATOR);
					}

					for (final NodeRecord nr: downstreamNodes) {
						MenuItem miChangeTo = new MenuItem(mChangeMTarget, SWT.RADIO);
						miChangeTo.setEnabled(!isJms);
						miChangeTo.setText(nr.getName());
						if (tickDownstream&&downstream.equals(nr.getAddress())) miChangeTo.setSelection(true);
						// Each radio captures its router; the handler retargets whatever M set is
						// current when it is clicked.
						miChangeTo.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								if (selectedM.isEmpty()) return;
								scheduleChangeDownstreamForNodes(selectedM, nr);
							}
						});
					}
				} else {
					miChangeMTarget.setText("Retarget M Nodes");
					miChangeMTarget.setEnabled(false);
				}
				// Same scheme as for M nodes, except that the candidates are MR and JMS broker
				// nodes.
				if (!selectedLpp.isEmpty()) {
					miChangeLppTarget.setEnabled(true);
					if (selectedLpp.size() > 1)
						miChangeLppTarget.setText("Retarget "+selectedLpp.size()+" LPP Nodes");
					else
						miChangeLppTarget.setText("Retarget LPP Node");

					boolean tickDownstream = false;
					NodeId downstream = null;
					for (NodeRecord nr: selectedLpp) {
						if (downstream == null) {
							downstream = session.getNetworkInfo().getTargetRouter(nr.getAddress());
							tickDownstream = true;
							continue;
						}
						// if any of the downstreams differ, we'll not select any of them
						if (!downstream.equals(session.getNetworkInfo().getTargetRouter(nr.getAddress()))) {
							tickDownstream = false;
							break;
						}
					}
					
					Set<NodeRecord> downstreamNodes = new TreeSet<NodeRecord>(NodeNameComparator.INSTANCE);
					for (NodeRecord nr: mrNodes) {
						downstreamNodes.add(nr);
					}
					for (NodeRecord nr: jmsBrokerNodes) {
						downstreamNodes.add(nr);
					}
					
					clearMenuChildren(mChangeLppTarget);

					if (isJms) {
						MenuItem label = new MenuItem(mChangeLppTarget, SWT.NONE);
						label.setEnabled(false);
						label.setText("Not Permitted");
						new MenuItem(mChangeLppTarget, SWT.SEPARATOR);
					}

					for (final NodeRecord nr: downstreamNodes) {
						MenuItem miChangeTo = new MenuItem(mChangeLppTarget, SWT.RADIO);
						miChangeTo.setEnabled(!isJms);
						miChangeTo.setText(nr.getName());
						if (tickDownstream&&downstream.equals(nr.getAddress())) miChangeTo.setSelection(true);
						miChangeTo.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								if (selectedLpp.isEmpty()) return;
								scheduleChangeDownstreamForNodes(selectedLpp, nr);
							}
						});
					}
				} else {
					miChangeLppTarget.setText("Retarget LPP Nodes");
					miChangeLppTarget.setEnabled(false);
				}
				
				// With no spares Roll-out is only disabled; its children are cleared and rebuilt
				// only in the enabled branch.
				if (selectedSpare.isEmpty()) {
					miRollout.setEnabled(false);
				} else {
					clearMenuChildren(mRollout);
					miRollout.setEnabled(true);

					// Rollout options depend on the whole network, not on the selection: the
					// network info lists existing nodes by type, and the deployment descriptor
					// decides whether internal LPPs are allowed. The cast throws
					// ClassCastException for any other session type.
					LegacyCdmNetworkInfo netInfo = ManagementConsoleGui.getInstance().getCdmNetworkInfo();
					MontereyDeploymentDescriptor descriptor = ((AbstractDmnControlClientSession)session).getDeploymentDescriptor();
					boolean allowsInternalLpps = descriptor.getExternalLppsMode().allowsInternalLpps();
					// MR and TP rollout is offered only when the network has no JMS broker.
					boolean canRolloutMRs = netInfo.getNodesOfType(Dmn1NodeTypes.JMS_BROKER).isEmpty();
					boolean canRolloutTPs = netInfo.getNodesOfType(Dmn1NodeTypes.JMS_BROKER).isEmpty();
					// M rollout needs an existing T_PROXY or JMS broker.
					boolean canRolloutMs = !netInfo.getNodesOfType(Dmn1NodeTypes.T_PROXY).isEmpty() || !netInfo.getNodesOfType(Dmn1NodeTypes.JMS_BROKER).isEmpty();
					// Java binds && before ||, so LPPs are offered when internal LPPs are allowed
					// and an M_ROUTER exists, or whenever a JMS broker exists.
					boolean canRolloutLPPs = allowsInternalLpps && !netInfo.getNodesOfType(Dmn1NodeTypes.M_ROUTER).isEmpty() || !netInfo.getNodesOfType(Dmn1NodeTypes.JMS_BROKER).isEmpty();
					
					boolean canRolloutLppBackups = canRolloutLPPs;
					// Bots need a session using hub LPPs and at least one LPP already in the
					// network.
					boolean canRolloutSatelliteBots = getSession().getUsesHubLpps() && !netInfo.getNodesOfType(Dmn1NodeTypes.LPP).isEmpty();

					MenuItem title = new MenuItem(mRollout, SWT.NONE);
					title.setText(selectedSpare.size()+" Spare Node"+(selectedSpare.size()!=1 ? "s" : ""));
					title.setEnabled(false);
					new MenuItem(mRollout, SWT.SEPARATOR);

					// A single spare gets one item per role, and each item rolls out that node
					// with a one-node shape.
					if (selectedSpare.size() == 1) {
						MenuItem miRolloutSingleLPP = new MenuItem(mRollout, SWT.NONE);
						MenuItem miRolloutSingleMR = new MenuItem(mRollout, SWT.NONE);
						MenuItem miRolloutSingleM = new MenuItem(mRollout, SWT.NONE);
						MenuItem miRolloutSingleTP = new MenuItem(mRollout, SWT.NONE);
						new MenuItem(mRollout, SWT.SEPARATOR);
						MenuItem miRolloutSingleBot = new MenuItem(mRollout, SWT.NONE);
						new MenuItem(mRollout, SWT.SEPARATOR);
						
						MenuItem miRolloutSingleLppBackup = new MenuItem(mRollout, SWT.NONE);

						miRolloutSingleLPP.setText("LPP");
						miRolloutSingleMR.setText("MR");
						miRolloutSingleM.setText("M");
						miRolloutSingleTP.setText("TP");
						miRolloutSingleBot.setText("Bot");
						
						miRolloutSingleLppBackup.setText("LPP Backup");
						
						miRolloutSingleBot.setEnabled(canRolloutSatelliteBots);
						miRolloutSingleLPP.setEnabled(canRolloutLPPs);
						miRolloutSingleMR.setEnabled(canRolloutMRs);
						miRolloutSingleM.setEnabled(canRolloutMs);
						miRolloutSingleTP.setEnabled(canRolloutTPs);
						miRolloutSingleLppBackup.setEnabled(canRolloutLppBackups);

						miRolloutSingleLPP.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
									DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL Rolling out single LPP");
								}
								// The shape order is LPP, MR, M, TP, so 1, 0, 0, 0 makes the spare
								// an LPP.
								scheduleRolloutNodes(selectedSpare, 1, 0, 0, 0);
							}
						});
						
						miRolloutSingleMR.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
									DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL Rolling out single MR");
								}
								scheduleRolloutNodes(selectedSpare, 0, 1, 0, 0);
							}
						});
						
						miRolloutSingleM.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
									DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL Rolling out single M");
								}
								scheduleRolloutNodes(selectedSpare, 0, 0, 1, 0);
							}
						});

						miRolloutSingleTP.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
									DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL Rolling out single TP");
								}
								scheduleRolloutNodes(selectedSpare, 0, 0, 0, 1);
							}
						});

						miRolloutSingleBot.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
									DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL Rolling out single Bot");
								}
								// Through scheduleRolloutBots the bot count equals the spare
								// count, here 1.
								scheduleRolloutBots(selectedSpare);
							}
						});
						
						miRolloutSingleLppBackup.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
									DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL Rolling out single Bot");
								}
								// Every spare in the set becomes an LPP backup through its own
								// job.
								scheduleRolloutLppBackups(selectedSpare);
							}
						});
					} else {
						miRollout.setEnabled(true);

						// For several spares the counts are computed twice, without bots and with
						// bots if hub LPPs are used; nodeCountsNoBots always has four entries,
						// nodeCountsWithBots has five only when useHubLpps is true.
						boolean useHubLpps = session.getUsesHubLpps();
						
						final int[] nodeCountsNoBots = getRolloutCounts(selectedSpare.size(), allowsInternalLpps, false);
						final int[] nodeCountsWithBots = getRolloutCounts(selectedSpare.size(), allowsInternalLpps, useHubLpps);

						MenuItem miRolloutCustom = new MenuItem(mRollout, SWT.NONE);
						MenuItem miRolloutCubic = new MenuItem(mRollout, SWT.NONE);
						MenuItem miRolloutMax = new MenuItem(mRollout, SWT.NONE);
						new MenuItem(mRollout, SWT.SEPARATOR);
						MenuItem miRolloutCubicBots = new MenuItem(mRollout, SWT.NONE);
						MenuItem miRolloutMaxBots = new MenuItem(mRollout, SWT.NONE);
						new MenuItem(mRollout, SWT.SEPARATOR);
						MenuItem miRolloutBots = new MenuItem(mRollout, SWT.NONE);
						
						// Cubic means two of each role, with the LPPs dropped when internal LPPs
						// are not allowed; it therefore needs 8 spares, or 6 without LPPs, and the
						// bot variant needs 2 more.
						final int cubicLppCount = allowsInternalLpps ? 2 : 0;

						miRolloutCustom.setText("Custom...");
						// Reads "Cubic (2-2-2-2)" with internal LPPs and "Cubic (0-2-2-2)"
						// without.
						miRolloutCubic.setText("Cubic ("+cubicLppCount+"-2-2-2)");
						miRolloutCubic.setEnabled(selectedSpare.size() >= 6 + cubicLppCount);
						// For 10 spares with internal LPPs and no hub LPPs, getRolloutCounts gives
						// [2, 2, 3, 3], so the label reads "Max (2-2-3-3)".
						miRolloutMax.setText("Max ("+join(nodeCountsNoBots, "-")+")");

						miRolloutCubicBots.setText("Cubic ("+cubicLppCount+"-2-2-2) with 2 Bots");
						miRolloutCubicBots.setEnabled(getSession().getUsesHubLpps() && selectedSpare.size() >= 8 + cubicLppCount);
						miRolloutMaxBots.setText("Max ("+join(ArrayUtils.subArray(nodeCountsWithBots, 0, 4), "-")+") with Bots");
						miRolloutMaxBots.setEnabled(getSession().getUsesHubLpps());

						miRolloutBots.setText("Bots");
						miRolloutBots.setEnabled(canRolloutSatelliteBots);

						// The custom dialog is prefilled with the computed maximums. LPP and
						// LPP-backup keys are added only when internal LPPs are allowed, the bot
						// key only with hub LPPs, and performOk reads back only the keys that were
						// added.
						miRolloutCustom.addSelectionListener(new SelectionAdapter() {
							private final String LPP_COUNT = "lppCount";
							private final String MR_COUNT = "mrCount";
							private final String M_COUNT = "mCount";
							private final String TP_COUNT = "tpCount";
							private final String BOT_COUNT = "botCount";
							private final String LPP_BACKUPS_COUNT = "lppBackupsCount";
							@Override
							public void widgetSelected(SelectionEvent e) {
								Map<String, String> properties = new LinkedHashMap<String, String>();
								
								// Index 4 is read only when useHubLpps is true, which is exactly
								// when this array has five entries.
								int[] nodeCountsToUse = (useHubLpps ? nodeCountsWithBots : nodeCountsNoBots);

								if (allowsInternalLpps) {
									properties.put(LPP_COUNT, ""+nodeCountsToUse[0]);
								}
								properties.put(MR_COUNT, ""+nodeCountsToUse[1]);
								properties.put(M_COUNT, ""+nodeCountsToUse[2]);
								properties.put(TP_COUNT, ""+nodeCountsToUse[3]);
								if (useHubLpps) {
									properties.put(BOT_COUNT, ""+nodeCountsToUse[4]);
								}
								if (allowsInternalLpps) {
									// LPP backups default to 0 and are only rolled out if the user
									// enters a count.
									properties.put(LPP_BACKUPS_COUNT, ""+0);
								}
								
								new PropertySelectionDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), properties, 
								new PropertySelectionDialog.PropertySelectionAction() {
									@Override
									public void performOk(Map<String, String> properties) {
										int lpp, mr, m, tp, bot, lppBackups;
										// trim lets surrounding spaces through; any other
										// non-numeric entry logs a warning and cancels the whole
										// rollout.
										try {
											lpp = (allowsInternalLpps ? Integer.parseInt(properties.get(LPP_COUNT).trim()) : 0);
											mr = Integer.parseInt(properties.get(MR_COUNT).trim());
											m = Integer.parseInt(properties.get(M_COUNT).trim());
											tp = Integer.parseInt(properties.get(TP_COUNT).trim());
											bot = (useHubLpps ? Integer.parseInt(properties.get(BOT_COUNT).trim()) : 0);
											lppBackups = (allowsInternalLpps ? Integer.parseInt(properties.get(LPP_BACKUPS_COUNT).trim()) : 0);
										} catch (NumberFormatException e) {
											LOG.warning("Dialog error, couldn't parse input; "+e.getMessage());
											return;
										}
										if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
											DmnLoggers.MANUAL_CHANGES.info("MANUAL Rolling out custom, "
														+lpp+"xLPP, "
														+mr+"xMR, "
														+m+"xM, "
														+tp+"xTP, "
														+bot+"xBot");
										}

										// The spare set used is the one current when OK is
										// pressed, not when the dialog was opened.
										scheduleRolloutNodesAndBotsAndLppBackups(selectedSpare, lpp, mr, m, tp, bot, lppBackups);
									}
								}).open();
							}
						});
						miRolloutCubic.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
									DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL Rolling out "+cubicLppCount+"xLPP, 2xMR, 2xM, 2xTP");
								}
								// Goes through scheduleRolloutNodes, so the bot count is 0.
								scheduleRolloutNodes(selectedSpare, cubicLppCount, 2, 2, 2);
							}
						});
						miRolloutMax.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
									DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL Rolling out maximum, "
											+ nodeCountsNoBots[0]+"xLPP, "
											+ nodeCountsNoBots[1]+"xMR, "
											+ nodeCountsNoBots[2]+"xM, "
											+ nodeCountsNoBots[3]+"xTP");
								}
								// Rolls out the no-bot maximum shown in the item label.
								scheduleRolloutNodes(selectedSpare, nodeCountsNoBots[0], nodeCountsNoBots[1], nodeCountsNoBots[2], nodeCountsNoBots[3]);
							}
						});
						miRolloutCubicBots.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
									DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL Rolling out "+cubicLppCount+"xLPP, 2xMR, 2xM, 2xTP, 2xBOT");
								}
								// Two bots follow the cubic shape and take the spares after the
								// first 6 + cubicLppCount.
								scheduleRolloutNodesAndBots(selectedSpare, cubicLppCount, 2, 2, 2, 2);
							}
						});
						miRolloutMaxBots.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
									DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL Rolling out maximum, "
										+ nodeCountsWithBots[0]+"xLPP, "
										+ nodeCountsWithBots[1]+"xMR, "
										+ nodeCountsWithBots[2]+"xM, "
										+ nodeCountsWithBots[3]+"xTP, "
										+ nodeCountsWithBots[4]+"xBOT.");
								}
								// All five counts come from the hub-LPP array, which has five
								// entries because this item is only enabled with hub LPPs.
								scheduleRolloutNodesAndBots(selectedSpare, nodeCountsWithBots[0], nodeCountsWithBots[1], nodeCountsWithBots[2], nodeCountsWithBots[3], nodeCountsWithBots[4]);
							}
						});

						miRolloutBots.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
									DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL Rolling out "+selectedSpare.size()+" bots.");
								}
								// Every selected spare becomes a bot.
								scheduleRolloutBots(selectedSpare);
							}
						});
					}
				}
				
				if (hierarchical) {
					final HierarchicalNodeManager hnm = (HierarchicalNodeManager) nodeManager;
					// Re-evaluated on every showing, so the items track the tree's current
					// expansion state.
					miExpandAll.setEnabled(hnm.hasExpandableElements());
					miCollapseAll.setEnabled(hnm.hasCollapsibleElements());
				}
			}
		});
	}
	
	/**
	 * Joins the values with the separator: [2, 2, 3, 3] with "-" gives "2-2-3-3", and an empty
	 * array gives "".
	 */
	private static String join(int[] array, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) sb.append(separator);
			sb.append(array[i]);
		}
		return sb.toString();
	}
	
	/**
	 * Disposes every item so the submenu can be rebuilt from scratch.
	 */
	private static void clearMenuChildren(Menu menuParent) {
		for (MenuItem oldItem: menuParent.getItems()) {
			oldItem.dispose();
		}
	}

	/**
	 * Re-fetched on each call; the cast throws ClassCastException for any other session type.
	 */
	private AbstractDmnControlClientSession getSession() {
		return (AbstractDmnControlClientSession) tool.getSession();
	}

	private Dmn1BotPlumberInternalAsync getBotPlumber() {
		return getSession().getBotPlumber();
	}

	private Dmn1PlumberInternalAsync getPlumber() {
		return getSession().getPlumber();
	}

	/**
	 * Bot activity on the nodes is stopped before they are offloaded. The job reports one unit of
	 * work and returns CANCEL_STATUS only if cancellation was requested by the time both calls
	 * return.
	 */
	private void scheduleOffloadNodes(final Set<NodeRecord> nodesToOffload) {
		final String jobTitle = "Offloading "+nodesToOffload;
		
		if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
			DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL "+jobTitle);
		}

		Job job = new Job(jobTitle) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					ControlClientSession.CdmProgressMonitor progressMonitor = new EclipseProgressMonitorAdaptor(monitor);
					progressMonitor.beginTask(jobTitle, 1);
					
					getBotPlumber().stopBotActivity(NodeRecord.asNodeIdList(nodesToOffload));
					getPlumber().offload(NodeRecord.asNodeIdList(nodesToOffload));
					
					progressMonitor.worked(1);
					return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
				} catch (Exception e) {
					// Failures are logged and returned as an ERROR status, so the job framework
					// reports them instead of the exception escaping run.
					LOG.log(Level.SEVERE, "gui command failed: "+e, e);
					return new Status(Status.ERROR, "com.soltator.monterey.management", "Command failed: "+ExceptionUtils.unwrapThrowable(e), e);
				}
			}
		};
		// setUser marks the job as user-initiated, so Eclipse shows its progress to the user;
		// schedule returns at once and run executes later on a worker thread.
		job.setUser(true);
		job.schedule();
	}
	
	/** Releases the given nodes in a background job. */
	private void scheduleReleaseMachines(final Set<NodeRecord> nodesToRelease) {
		// The work goes through revertAndShutdownNodesImpl, which restarts the progress task sized
		// by node count before making a single release call.
		final String jobTitle = "Releasing "+nodesToRelease;

		if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
			DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL "+jobTitle);
		}

		Job job = new Job(jobTitle) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					ControlClientSession.CdmProgressMonitor progressMonitor = new EclipseProgressMonitorAdaptor(monitor);
					progressMonitor.beginTask(jobTitle, 1);
					
					revertAndShutdownNodesImpl(nodesToRelease, progressMonitor);
					
					progressMonitor.worked(1);
					return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
				} catch (Exception e) {
					LOG.log(Level.SEVERE, "gui command failed: "+e, e);
					return new Status(Status.ERROR, "com.soltator.monterey.management", "Command failed: "+ExceptionUtils.unwrapThrowable(e), e);
				}
			}
		};
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Nodes are switched one at a time; an exception on one node skips the rest and fails the job.
	 */
	private void scheduleChangeDownstreamForNodes(final Set<NodeRecord> selectedNodes, final NodeRecord newRouter) {
		final String jobTitle = "Switching Router for "+selectedNodes+" to "+newRouter;

		if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
			DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL "+jobTitle);
		}

		Job job = new Job(jobTitle) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					ControlClientSession.CdmProgressMonitor progressMonitor = new EclipseProgressMonitorAdaptor(monitor);
					progressMonitor.beginTask(jobTitle, 1);

					for (NodeRecord nr: selectedNodes) {
						LOG.info("Moving "+nr.getName()+" to "+newRouter.getName());
						NodeId address = newRouter.getAddress();
						getPlumber().routerSwitchover(nr.getAddress(), address);
					}

					progressMonitor.worked(1);
					return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
				} catch (Exception e) {
					LOG.log(Level.SEVERE, "gui command failed: "+e, e);
					return new Status(Status.ERROR, "com.soltator.monterey.management", "Command failed: "+ExceptionUtils.unwrapThrowable(e), e);
				}
			}
		};
		job.setUser(true);
		job.schedule();
	}

	/**
	 * revertNodesImpl stops bot activity and then reverts, doing nothing for an empty set.
	 */
	private void scheduleRevertNodes(final Set<NodeRecord> nodesToRevert) {
		final String jobTitle = "Reverting "+nodesToRevert;
		
		if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
			DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL "+jobTitle);
		}

		Job job = new Job(jobTitle) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					ControlClientSession.CdmProgressMonitor progressMonitor = new EclipseProgressMonitorAdaptor(monitor);
					progressMonitor.beginTask(jobTitle, 1);
					
					revertNodesImpl(nodesToRevert);
					
					progressMonitor.worked(1);
					return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
				} catch (Exception e) {
					LOG.log(Level.SEVERE, "gui command failed: "+e, e);
					return new Status(Status.ERROR, "com.soltator.monterey.management", "Command failed: "+ExceptionUtils.unwrapThrowable(e), e);
				}
			}
		};
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Kills every given node through the plumber; the set may include spare nodes.
	 */
	private void scheduleKillNodes(final Set<NodeRecord> nodesToRevert) {
		final String jobTitle = "Killing "+nodesToRevert;
		
		if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
			DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL "+jobTitle);
		}

		Job job = new Job(jobTitle) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					ControlClientSession.CdmProgressMonitor progressMonitor = new EclipseProgressMonitorAdaptor(monitor);
					progressMonitor.beginTask(jobTitle, 1);
					
					killNodesImpl(nodesToRevert);
					
					progressMonitor.worked(1);
					return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
				} catch (Exception e) {
					LOG.log(Level.SEVERE, "gui command failed: "+e, e);
					return new Status(Status.ERROR, "com.soltator.monterey.management", "Command failed: "+ExceptionUtils.unwrapThrowable(e), e);
				}
			}
		};
		job.setUser(true);
		job.schedule();
	}

	/**
	 * An empty collection makes no plumber call.
	 */
	private void killNodesImpl(Collection<NodeRecord> nodes) {
		if (nodes.isEmpty()) return;
		getPlumber().kill(NodeRecord.asNodeIdList(nodes));
	}

	/**
	 * Nodes-only rollout; the bot count is fixed at 0.
	 */
	private void scheduleRolloutNodes(final Set<NodeRecord> nodesToUse, final int lppCount, final int mrCount, final int mCount, final int tpCount) {
		scheduleRolloutNodesAndBots(nodesToUse, lppCount, mrCount, mCount, tpCount, 0);
	}

	/**
	 * Every given node becomes a bot, because the bot count is the set size.
	 */
	private void scheduleRolloutBots(final Set<NodeRecord> nodesToUse) {
		scheduleRolloutNodesAndBots(nodesToUse, 0, 0, 0, 0, nodesToUse.size());
	}

	/**
	 * Adds no LPP backups.
	 */
	private void scheduleRolloutNodesAndBots(final Collection<NodeRecord> nodeRecordsToUse, final int lppCount, final int mrCount, final int mCount, final int tpCount, final int botCount) {
		scheduleRolloutNodesAndBotsAndLppBackups(nodeRecordsToUse, lppCount, mrCount, mCount, tpCount, botCount, 0);
	}

	/**
	 * Builds the title from the non-zero parts only: 8 DMN nodes (2+2+2+2) and 2 bots give
	 * "Rolling out 8 nodes (2+2+2+2) and 2 bots", while 0 nodes and 3 bots give "Rolling out 3
	 * bots".
	 */
	private void scheduleRolloutNodesAndBotsAndLppBackups(final Collection<NodeRecord> nodeRecordsToUse, final int lppCount, final int mrCount, final int mCount, final int tpCount, final int botCount, final int lppBackupCount) {
		final int dmnNodeCount = lppCount + mrCount + mCount + tpCount;
		String dmnNodesJobTitle = "Rolling out "+dmnNodeCount+" node"+((dmnNodeCount > 1) ? "s" : "")+" ("+lppCount+"+"+mrCount+"+"+mCount+"+"+tpCount+")"; 
		String botsJobTitle = "Rolling out "+botCount+" bot"+((botCount > 1) ? "s" : "");
		String lppBackupsJobTitle = "Rolling out "+lppBackupCount+" LPP backup"+((lppBackupCount > 1) ? "s" : "");
		final String jobTitle = (dmnNodeCount > 0 ? dmnNodesJobTitle : "") +
								(botCount > 0 ? ((dmnNodeCount > 0 ? " and " : "") + botsJobTitle) : "") +
								(lppBackupCount > 0 ? ((dmnNodeCount + botCount > 0 ? " and " : "") + lppBackupsJobTitle ) : "");
		
		// Node order follows the collection's iteration order, which for the LinkedHashSet
		// selections is the order the manager reported them.
		final List<NodeId> allNodesToUse = new ArrayList<NodeId>();
		
		for (NodeRecord nodeRecord : nodeRecordsToUse) {
			allNodesToUse.add(nodeRecord.getNodeId());
		}

		// the spare nodes are split, in order, into DMN nodes, then bots, then LPP backups
		final int dmnNodesUpperIndex = Math.min(nodeRecordsToUse.size(), dmnNodeCount);
		// Every bound is capped at the spare count: with 9 spares, 8 DMN nodes and 2 bots the
		// bounds are 8, 9 and 9, so the DMN part gets 8 nodes, the bots get 1 and the backups get
		// none.
		final int botsNodesUpperIndex = Math.min(nodeRecordsToUse.size(), dmnNodesUpperIndex+botCount);
		final int lppBackupsNodesUpperIndex = Math.min(nodeRecordsToUse.size(), dmnNodesUpperIndex+botCount+lppBackupCount);
		// subList views over a local list that is not changed afterwards, so they stay valid
		// inside the job.
		final List<NodeId> nodesToUseForDmn = allNodesToUse.subList(0, dmnNodesUpperIndex);
		final List<NodeId> nodesToUseForBots = allNodesToUse.subList(dmnNodesUpperIndex, botsNodesUpperIndex);
		final List<NodeId> nodesToUseForLppBackups= allNodesToUse.subList(botsNodesUpperIndex, lppBackupsNodesUpperIndex);

		if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
			DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL "+jobTitle);
		}

		Job job = new Job(jobTitle) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					ControlClientSession.CdmProgressMonitor progressMonitor = new EclipseProgressMonitorAdaptor(monitor);
					// Total work is the sum of all requested counts, and each phase reports its
					// own count when it finishes.
					progressMonitor.beginTask(jobTitle, dmnNodeCount+botCount+lppBackupCount);
					
					
					// Phases run in the order DMN nodes, bots, LPP backups, and each one is
					// skipped once cancellation has been requested.
					if (dmnNodeCount > 0 && !monitor.isCanceled()) {
						rolloutNodesImpl(nodesToUseForDmn, lppCount, mrCount, mCount, tpCount, monitor);
						progressMonitor.worked(dmnNodeCount);
					}
					
					if (botCount > 0 && !monitor.isCanceled()) {
						rolloutBotsImpl(nodesToUseForBots);
						progressMonitor.worked(botCount);
					}
					
					if (lppBackupCount > 0 && !monitor.isCanceled()) {
						rolloutLppBackupsImpl(nodesToUseForLppBackups, monitor);
						progressMonitor.worked(lppBackupCount);
					}
					return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
				} catch (Exception e) {
					LOG.log(Level.SEVERE, "gui command failed: "+e, e);
					return new Status(Status.ERROR, "com.soltator.monterey.management", "Command failed: "+ExceptionUtils.unwrapThrowable(e), e);
				}
			}
		};
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Unlike the combined path, this job reports a single unit of work for all backups.
	 */
	private void scheduleRolloutLppBackups(final Set<NodeRecord> nodeRecordsToUse) {
		final String jobTitle = "Rolling out "+nodeRecordsToUse.size()+" backup-lpps";

		if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO)) {
			DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL "+jobTitle);
		}

		final List<NodeId> nodesToUse = new ArrayList<NodeId>();
		
		for (NodeRecord nodeRecord : nodeRecordsToUse) {
			nodesToUse.add(nodeRecord.getNodeId());
		}
		
		Job job = new Job(jobTitle) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					ControlClientSession.CdmProgressMonitor progressMonitor = new EclipseProgressMonitorAdaptor(monitor);
					progressMonitor.beginTask(jobTitle, 1);
					
					rolloutLppBackupsImpl(nodesToUse, monitor);
					
					progressMonitor.worked(1);
					return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
				} catch (Exception e) {
					LOG.log(Level.SEVERE, "gui command failed: "+e, e);
					return new Status(Status.ERROR, "com.soltator.monterey.management", "Command failed: "+ExceptionUtils.unwrapThrowable(e), e);
				}
			}
		};
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Stops bot activity before reverting; an empty set is a no-op.
	 */
	private void revertNodesImpl(Set<NodeRecord> nodes) {
		if (nodes.isEmpty()) return;
		getBotPlumber().stopBotActivity(NodeRecord.asNodeIdList(nodes));
		
		getPlumber().revert(NodeRecord.asNodeIdList(nodes));
	}
	
	/**
	 * Resets the monitor's task to the node count and then releases all nodes in one plumber call;
	 * an empty set does nothing.
	 */
	private void revertAndShutdownNodesImpl(Set<NodeRecord> nodes, ControlClientSession.CdmProgressMonitor progressMonitor) {
		if (nodes.isEmpty()) return;
		progressMonitor.beginTask("Releasing nodes", nodes.size());

		getPlumber().release(NodeRecord.asNodeIdList(nodes));
	}

	/**
	 * Blocks the job thread until the rollout future succeeds or the monitor is cancelled;
	 * failures are rethrown through ExceptionUtils.throwRuntime and reach the job's catch, which
	 * turns them into an ERROR status.
	 */
	private void rolloutNodesImpl(List<NodeId> nodesToUse, int lppCount, int mrCount, int mCount, int tpCount, IProgressMonitor monitor) {
		DmnFuture<?> future = getPlumber().rolloutNodes(new NodesRolloutConfiguration.Builder()
		.nodesToUse(nodesToUse)
		.shape(lppCount, mrCount, mCount, tpCount)
		.lppBackups(0)
		.workrateReporting(getSession().getWorkrateReportPeriod())
		.build());

		try {
			MenuActionUtils.waitForSuccessOrCancelled(future, new EclipseProgressMonitorAdaptor(monitor));
		} catch (Exception e) {
			throw ExceptionUtils.throwRuntime(e);
		}
	}
	
	/**
	 * Sets no role shape: every node in the list becomes an LPP backup, and the call waits on the
	 * future as rolloutNodesImpl does.
	 */
	private void rolloutLppBackupsImpl(List<NodeId> nodesToUse, IProgressMonitor monitor) {
		DmnFuture<?> future = getPlumber().rolloutNodes(new NodesRolloutConfiguration.Builder()
		.nodesToUse(nodesToUse)
		.lppBackups(nodesToUse.size())
		.workrateReporting(getSession().getWorkrateReportPeriod())
		.build());

		try {
			MenuActionUtils.waitForSuccessOrCancelled(future, new EclipseProgressMonitorAdaptor(monitor));
		} catch (Exception e) {
			throw ExceptionUtils.throwRuntime(e);
		}
	}
	
	/**
	 * The bot plumber gets the whole list and the session's workrate period; no future is awaited
	 * here.
	 */
	private void rolloutBotsImpl(List<NodeId> nodesToUse) {
		long workrateReportingPeriod = getSession().getWorkrateReportPeriod();

		getBotPlumber().newBot(nodesToUse, workrateReportingPeriod);
	}
	
	private int[] getRolloutCounts(int numSpareNodes, boolean allowInternalLpps, boolean usesHubLpps) {
		// Split the spare nodes evenly across the roles, then hand out the remainder
		int divisor = 3 + (allowInternalLpps ? 1 : 0) + (usesHubLpps ? 1 : 0);
		// With 10 spares, internal LPPs and no hub LPPs the divisor is 4, the quotient 2 and the
		// remainder 2.
		int quotient = numSpareNodes/divisor;
		int remainder = numSpareNodes%divisor;  
		int lppCount = (allowInternalLpps ? quotient : 0);
		int mrCount = quotient;
		int mCount = quotient;
		int tpCount = quotient;
		int botCount = (usesHubLpps ? quotient : 0);

		if (quotient == 0) {
			// Fewer nodes than roles to be assigned
			if (remainder > 0) tpCount++;
			// For 2 spares with divisor 4 the remainder 2 adds one TP and one M, giving [0, 0, 1,
			// 1].
			if (remainder > 1) mCount++;
			if (remainder > 2) mrCount++;
			if (remainder > 3) { assert allowInternalLpps && usesHubLpps : "numSpareNodes="+numSpareNodes+"; allowInternalLpps="+allowInternalLpps+"; usesHubLpps="+usesHubLpps; lppCount++; }
		} else {
			// Extras go to M, then TP, then LPP (or MR when internal LPPs are not allowed): 10
			// spares with divisor 4 give [2, 2, 3, 3], and 12 spares with divisor 5 give [2, 2, 3,
			// 3, 2].
			if (remainder > 0) mCount++;
			if (remainder > 1) tpCount++;
			if (remainder > 2) { if (allowInternalLpps) lppCount++; else mrCount++; }
			if (remainder > 3) { assert allowInternalLpps && usesHubLpps : "numSpareNodes="+numSpareNodes+"; allowInternalLpps="+allowInternalLpps+"; usesHubLpps="+usesHubLpps; mrCount++; }
		}

		// The array has five entries only with hub LPPs, and callers index the bot count only in
		// that case.
		if (usesHubLpps) {
			return new int[] { lppCount, mrCount, mCount, tpCount, botCount };
		} else {
			return new int[] { lppCount, mrCount, mCount, tpCount };
		}
	}
}
