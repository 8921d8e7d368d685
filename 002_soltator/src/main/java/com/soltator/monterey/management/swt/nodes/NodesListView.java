/*
 * Shows the nodes that pass the view's filter as a sortable table, one row per node keyed by its
 * address string, with descriptive columns and per-node load and message-rate columns.
 * populateViewContents builds the table, the column menus, the context menu and a background
 * thread that calls refresh every 500 ms; without a valid session it shows only a label.
 * Control-plane and application changes tear the contents down and rebuild them, while node
 * lifecycle and filter changes only call refresh. refresh also records the router, proxy and JMS
 * broker nodes it saw, which TableNodeManager hands to the menus.
 */
package com.soltator.monterey.management.swt.nodes;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.basic.BasicNodeTypes;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.control.workrate.basic.NodeCapacityItem;
import com.soltator.monterey.control.workrate.basic.TotalMessageWorkrateItem;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.management.swt.OpenSpecificPreferenceAction;
import com.soltator.monterey.management.swt.filters.CdmNodeFilter;
import com.soltator.monterey.management.swt.filters.Filter;
import com.soltator.monterey.management.swt.filters.FilterableViewPart;
import com.soltator.monterey.management.swt.nodes.menu.NodeMenuFactory;
import com.soltator.monterey.management.swt.nodes.menu.ProvisioningMenu;
import com.soltator.monterey.management.swt.nodes.menu.QuickSetupMenu;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.collections.ArrayUtils;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.soltator.utils.eclipse.swt.ColumnSet;
import com.soltator.utils.eclipse.swt.DisplayHelpers;
import com.soltator.utils.eclipse.swt.NewDuplicateViewInstanceAction;
import com.soltator.utils.eclipse.swt.SortableTable;
import com.soltator.utils.eclipse.swt.ToggleColumnVisibility;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableItem;

public class NodesListView extends FilterableViewPart implements CdmControlClientAspects.ApplicationChangeListener,
	CdmControlClientAspects.ControlPlaneChangeListener, CdmControlClientAspects.NodeLifecycleChangeListener {

	public static final String ID = "com.soltator.monterey.management.nodes.nodeListView";

	/**
	 * Placeholder row shown when the filtered node list is empty; getColumnText recognises it by
	 * identity, not by equality.
	 */
	public static final Object NONE = new SortableTable.NonModifiableRow() {
	};

	/**
	 * Column indices, assigned in populateViewContents in the order the columns are added;
	 * getColumnText and the column menus compare against them.
	 */
	private int nameColumn, locationColumn, geographyColumn, statusColumn, lastChangeColumn, addressColumn,
		downstreamColumn, creationIdColumn;

	private int actualCpuColumn, actualInRateColumn, actualOutRateColumn, actualQueueColumn,
		actualBytesWrittenColumn, secondAddressColumn, processingTimeColumn;

	private Composite parent;

	private ManagementConsoleGui tool;

	private SortableTable table;

	/**
	 * Node sets from the last refresh, cleared and refilled in place so that TableNodeManager
	 * keeps returning the same live objects.
	 */
	private Set<NodeRecord> oldTpNodes = new LinkedHashSet<NodeRecord>();
	private Set<NodeRecord> oldMrNodes = new LinkedHashSet<NodeRecord>();
	private Set<NodeRecord> oldJmsBrokerNodes = new LinkedHashSet<NodeRecord>();
	/**
	 * Row keys currently in the table; also the lock that serialises refresh between the display
	 * thread and other callers.
	 */
	private Set<String> oldKeys = new LinkedHashSet<String>();

	/**
	 * Set only by populateViewContents; while false, isDisposed reports true and setFocus does
	 * nothing, since no table exists.
	 */
	private boolean gotControlPlane = false;

	@Override
	protected Filter<NodeRecord> createLocalFilter() {
		return CdmNodeFilter.forGeographiesAndTypes();
	}

	@Override
	public void filterChanged(Filter<NodeRecord> filter) {
		// The filter is updated first so that refresh reads the new filter through filterManager.
		super.filterChanged(filter);
		refresh();
	}

	public void createPartControl(Composite parent) {
		// Kept so that onControlPlaneChanged can clear and rebuild the same composite.
		this.parent = parent;

		tool = ManagementConsoleGui.getInstance();

		populateViewContents(parent);

		// These two listeners are registered once per view; the node lifecycle listener is instead
		// added on each successful population.
		tool.addControlPlaneChangeListener(this);
		tool.addApplicationChangeListener(this);
	}

	private void clearViewContents(Composite parent) {
		// populateViewContents adds this listener again when a session exists, so it is removed
		// here before rebuilding.
		tool.removeNodeLifecycleChangeListener(this);
		for (final Control c : parent.getChildren()) {
			c.dispose();
		}
	}

	@SuppressWarnings("serial")
	private void populateViewContents(Composite parent) {
		// Without a valid session, only a label is shown. The table, the refresher thread and the
		// menus are not created, and gotControlPlane is set to false.
		if (!tool.hasValidSession()) {
			gotControlPlane = false;
			ManagementConsoleGui.addNoControlPlaneOrApplicationLabelTo(parent);
			return;
		}

		gotControlPlane = true;

		table = new SortableTable(parent) {
			@Override
			public String getColumnText(Object element, int columnIndex) {
				// The placeholder row shows its text in the first column only.
				if (element == NONE) {
					if (columnIndex == 0) {
						return "(no nodes yet)";
					} else {
						return "";
					}
				}
				if (element instanceof NodeRecord) {
					NodeRecord n = (NodeRecord) element;

					if (columnIndex == nameColumn) {
						return n.getName();
					} else if (columnIndex == locationColumn) {
						return n.getMontereyLocation().getDisplayName();
					} else if (columnIndex == geographyColumn) {
						return LocationUtils.getDisplayableIsoCountryCodes(n.getMontereyLocation());
					} else if (columnIndex == statusColumn) {
						// A node with no type is shown as spare.
						return n.getNodeType() == null ? BasicNodeTypes.SPARE.toString() : n.getNodeType().toString();
					} else if (columnIndex == lastChangeColumn) {
						return n.getHistory();
					} else if (columnIndex == creationIdColumn) {
						return n.getCreationId() != null ? n.getCreationId() : "";
					} else if (columnIndex == addressColumn || columnIndex == secondAddressColumn) {
						// Both address columns show the same text, so the user can choose which
						// side of the table it appears on.
						return n.getAddress().toString();
					} else if (columnIndex == downstreamColumn) {
						// Finds the router that the network info gives as target for this node's
						// address, then shows that router's node name; either lookup failing gives
						// an empty cell.
						NodeId downstream = tool.getSession().getNetworkInfo().getTargetRouter(n.getAddress());
						NodeRecord downstreamRecord = (downstream != null) ? tool.lookup(downstream) : null;
						if (downstreamRecord == null) {
							return "";
						} else {
							return downstreamRecord.getName();
						}

					} else {
						// Every remaining column is a live activity column, read from the latest
						// activity info on each paint.
						Dmn1ActivityInfo activityInfo = getActivity();

						if (columnIndex == actualCpuColumn) {
							MachineLoadReport load = activityInfo.getMachineLoadReport(n.getNodeId());
							if (load == null) {
								return "-";
							} else {
								// Formats the fraction as a percentage with one decimal, so 0.123
								// becomes "12.3%".
								return MessageFormat.format("{0,number,0.0%}", 
										load.getLoadData().getJavaCpuTimePercentageAdjusted());
							}
						}

						WorkrateReport wr = activityInfo.getWorkrateReport(n.getNodeId());
						NodeCapacityItem capacityItem = (NodeCapacityItem) (wr == null ? null : wr.getWorkrateItem("NodeCapacityItem"));
						TotalMessageWorkrateItem msgs = (TotalMessageWorkrateItem) (wr == null ? null
								: wr.getWorkrateItem("TotalMessageWorkrate"));

						// Without a total-message item every remaining column shows "-", including
						// queue and processing even when a capacity item exists.
						if (msgs == null) {
							return "-";
						} else if (columnIndex == actualInRateColumn) {
							// Count times 1000 divided by the report period length: 600 messages
							// over a period of 2000 gives 300.0, shown as "300".
							return formatDouble((msgs.getReceivedMessageCount() * 1000.0) / wr.getReportPeriodDuration());
						} else if (columnIndex == actualOutRateColumn) {
							return formatDouble((msgs.getSentMessageCount() * 1000.0) / wr.getReportPeriodDuration());
						} else if (columnIndex == actualBytesWrittenColumn) {
							// Same per-second scaling, then divided by 1024: 2,048,000 bytes over
							// 1000 gives 2000.
							return formatDouble((msgs.getBytesWritten() * 1000.0) / wr.getReportPeriodDuration() / 1024);
						} else if (columnIndex == actualQueueColumn) {
							return capacityItem == null ? "-" : ""+capacityItem.getIncomingDataplaneQueueLength();
						} else if (columnIndex == processingTimeColumn) {
							return capacityItem == null ? "-" : MessageFormat.format("{0,number,0.0%}", capacityItem.getNormalisedProcessingTime(wr.getReportPeriodDuration()));
						}
					}
				}
				// Any column not matched above falls back to the base table's text.
				return super.getColumnText(element, columnIndex);
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				// Only the name column carries the node icon.
				if (element instanceof NodeRecord && columnIndex == nameColumn) {
					return NodeViewHelper.getNodeImage((NodeRecord)element);
				}
				return null;
			}
		};

		// Tracks the index of each column as it is added, so each index field matches its column's
		// position.
		int currentColumn = 0;

		table.addColumn("Node Name", 120, SWT.LEFT);
		nameColumn = currentColumn++;

		// Details range, inclusive at both ends: it spans Location through Creation Id and feeds
		// the Details toggle.
		int detailsStart = table.getTable().getColumnCount();

		table.addColumn("Location", 110, SWT.LEFT);
		locationColumn = currentColumn++;
		table.addColumn("Geography", 110, SWT.LEFT);
		geographyColumn = currentColumn++;
		table.addColumn("Status", 100, SWT.LEFT);
		statusColumn = currentColumn++;

		table.addColumn("Last Change", 100, SWT.LEFT);
		lastChangeColumn = currentColumn++;

		table.addColumn("Address", 150, SWT.LEFT);
		addressColumn = currentColumn++;

		table.addColumn("Downstream", 150, SWT.LEFT);
		downstreamColumn = currentColumn++;

		table.addColumn("Creation Id", 100, SWT.LEFT);
		creationIdColumn = currentColumn++;

		int detailsEnd = table.getTable().getColumnCount() - 1;

		int actualStart = table.getTable().getColumnCount();

		table.addColumn("Actual CPU (Java)", 90, SWT.RIGHT);
		actualCpuColumn = currentColumn++;
		table.addColumn("In (msgs/sec)", 50, SWT.RIGHT);
		actualInRateColumn = currentColumn++;
		table.addColumn("Out (msgs/sec)", 50, SWT.RIGHT);
		actualOutRateColumn = currentColumn++;
		table.addColumn("Out (kb/sec)", 50, SWT.RIGHT);
		actualBytesWrittenColumn = currentColumn++;
		table.addColumn("Queue (inbound)", 50, SWT.RIGHT);
		actualQueueColumn = currentColumn++;
		table.addColumn("Processing (%)", 50, SWT.RIGHT);
		processingTimeColumn = currentColumn++;

		// Position of the right-hand address column, used by the "Address at Right" toggle.
		int secondAddress = table.getTable().getColumnCount();

		table.addColumn("Address", 150, SWT.LEFT);
		secondAddressColumn = currentColumn++;

		// Background thread that periodically refreshes the table on the display thread
		final SortableTable ownTable = table;
		// One thread per population; after a rebuild the old thread sees its own table disposed
		// and ends, while the new population starts a fresh one.
		CloudsoftThreadFactory.createThread("node-list-refresher", new Runnable() {@SuppressWarnings("synthetic-access")
			DisplayHelpers.ReRunnableDisplayTask task = new DisplayHelpers.ReRunnableDisplayTask(new Runnable() {
				public void run() {
					refresh();
				}
			});

			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					// isDisposed() is also true before a control plane exists, so without a
					// session the loop exits at once. It also exits once its own table is gone.
					if (isDisposed() || ownTable.getViewer().getControl().isDisposed()) {
						return;
					}
					// The display task runs refresh on the display thread rather than on this one.
					task.refresh();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// stop;
						return;
					}
				}
			}

		}, true);

		tool.addNodeLifecycleChangeListener(this);

		setupViewMenu(detailsStart, detailsEnd, actualStart, secondAddress);

		setupContextMenu();
	}

	private void setupViewMenu(int detailsStart, int detailsEnd, int actualStart, int secondAddress) {
		MenuManager mColumns = new MenuManager("Columns", ImageDescriptor.createFromFile(getClass(),
				"/icons/column.gif"), null);

		// Each set names the columns it shows; menuAboutToShow ticks whichever set matches the
		// columns currently visible.
		final ColumnSet allColumns = new ColumnSet("All", table.getTable(), new int[] { nameColumn, locationColumn,
				geographyColumn, statusColumn, lastChangeColumn, addressColumn, downstreamColumn, creationIdColumn,
				actualCpuColumn, actualInRateColumn, actualOutRateColumn, actualBytesWrittenColumn, actualQueueColumn,
				processingTimeColumn, secondAddressColumn });
		final ColumnSet summaryColumns = new ColumnSet("Summary", table.getTable(), new int[] { nameColumn,
				locationColumn, geographyColumn, statusColumn, addressColumn });
		final ColumnSet performanceColumns = new ColumnSet("Performance", table.getTable(), new int[] { nameColumn,
				locationColumn, geographyColumn, statusColumn, actualCpuColumn, actualInRateColumn, actualOutRateColumn,
				actualQueueColumn, processingTimeColumn, secondAddressColumn });

		mColumns.add(allColumns);
		mColumns.add(summaryColumns);
		mColumns.add(performanceColumns);

		mColumns.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				allColumns.setChecked(allColumns.isCurrent());
				summaryColumns.setChecked(summaryColumns.isCurrent());
				performanceColumns.setChecked(performanceColumns.isCurrent());
			}
		});

		mColumns.add(new Separator());

		// Length is detailsEnd + 1 - detailsStart because detailsEnd is the last details column,
		// not one past it.
		mColumns.add(new ToggleColumnVisibility("Details", true, table.getTable(), ArrayUtils.newIntArray(detailsStart,
				detailsEnd + 1 - detailsStart)));

		MenuManager workrateMenu = new MenuManager("Workrate");

		// Covers four columns from actualStart: CPU, In, Out (msgs/sec) and Out (kb/sec).
		final ToggleColumnVisibility actualAction = new ToggleColumnVisibility("Actual", true, table.getTable(), ArrayUtils
				.newIntArray(actualStart, 4));

		workrateMenu.add(new Separator());
		workrateMenu.add(actualAction);
		mColumns.add(workrateMenu);
		mColumns.add(new ToggleColumnVisibility("Address at Right", false, table.getTable(), secondAddress));

		IMenuManager mm = getViewSite().getActionBars().getMenuManager();
		// The view menu is rebuilt on every population, so old entries are cleared first to avoid
		// duplicates.
		mm.removeAll();
		mm.add(new NewDuplicateViewInstanceAction(this));
		mm.add(getFilterMenu(mm));
		mm.add(mColumns);
		mm.add(new Separator());
		mm.add(new ProvisioningMenu(mm, filterManager));
		mm.add(new QuickSetupMenu(mm, filterManager));
		mm.add(new Separator());
		mm.add(OpenSpecificPreferenceAction.CDM_PREFERENCES);
	}

	private void setupContextMenu() {
		NodeMenuFactory.NodeManager nodeManager = new TableNodeManager(table);
		NodeMenuFactory factory = new NodeMenuFactory(nodeManager, filterManager);
		factory.createMenu(table.getTable());
	}

	private Dmn1ActivityInfo getActivity() {
		// Cast to the network-specific type, which provides the per-node load and workrate reports
		// read by getColumnText.
		return (Dmn1ActivityInfo) tool.getActivityInfo();
	}

	@Override
	public void dispose() {
		// All three listeners are removed here, because clearViewContents removes only the
		// lifecycle one.
		tool.removeNodeLifecycleChangeListener(this);
		tool.removeControlPlaneChangeListener(this);
		tool.removeApplicationChangeListener(this);
		super.dispose();
	}

	public void onApplicationChanged() {
		// An application change is handled like a control-plane change, with a full rebuild.
		onControlPlaneChanged();
	}

	public void onControlPlaneChanged() {
		// Disposes the old table, which also ends its refresher thread, then builds new contents
		// for the current session and lays them out again.
		clearViewContents(parent);
		populateViewContents(parent);
		parent.layout();
	}

	public void refresh() {
		// The disposed check comes first, because without a control plane there is no table to
		// query; refresh also skips while a cell is being edited.
		if (!isDisposed() && !table.isCellEditorActive()) {
			synchronized (oldKeys) { // only allow one thread to run refresh at
										// once
				List<?> nodes = tool.getFilteredNodes(filterManager);

				List<String> keys = new ArrayList<String>();

				Set<NodeRecord> tpNodes = new LinkedHashSet<NodeRecord>();
				Set<NodeRecord> mrNodes = new LinkedHashSet<NodeRecord>();
				Set<NodeRecord> jmsBrokerNodes = new LinkedHashSet<NodeRecord>();

				// A node can land in more than one of the three sets if it matches more than one
				// type test.
				for (Object nro : nodes) {
					NodeRecord nr = (NodeRecord) nro;
					keys.add(nr.getAddress().toString());

					if (Dmn1NodeTypes.isMRouter(nr)) {
						mrNodes.add(nr);
					}
					if (Dmn1NodeTypes.isTProxy(nr)) {
						tpNodes.add(nr);
					}
					if (Dmn1NodeTypes.isJmsBroker(nr)) {
						jmsBrokerNodes.add(nr);
					}					
				}

				// An empty list is replaced by the placeholder row under the key "(none)", so the
				// table never appears blank.
				if (nodes.isEmpty()) {
					nodes = Collections.singletonList(NONE);
					keys.add("(none)");
				}

				// Leaves only the stale keys to remove: with old keys {A, B} and new keys {B, C},
				// only row A is removed, and setRows then writes B and C. When nodes reappear,
				// "(none)" is stale and its row goes.
				oldKeys.removeAll(keys);
				for (String key : oldKeys) {
					table.removeRowByKey(key);
				}
				oldKeys.clear();
				oldKeys.addAll(keys);

				table.setRows(keys, nodes);

				oldTpNodes.clear();
				oldMrNodes.clear();
				oldJmsBrokerNodes.clear();
				oldTpNodes.addAll(tpNodes);
				oldMrNodes.addAll(mrNodes);
				oldJmsBrokerNodes.addAll(jmsBrokerNodes);
			}
		}
	}

	public void setFocus() {
		if (gotControlPlane) {
			// Skipped without a control plane, since no table exists then.
			table.getViewer().getControl().setFocus();
		}
	}

	public boolean isDisposed() {
		if (gotControlPlane) {
			return table.getViewer().getControl().isDisposed();
		} else {
			// No table exists, so the view counts as disposed; this makes the refresher loop and
			// refresh do nothing.
			return true;
		}
	}

	public void onNodesChanged() {
		if (!isDisposed()) {
			refresh();
		}
	}

	/**
	 * Gives the node menus the node sets from the last refresh and the current table selection.
	 */
	public class TableNodeManager implements NodeMenuFactory.NodeManager {
		private final SortableTable table;

		public TableNodeManager(SortableTable table) {
			this.table = table;
		}

		public Iterable<NodeRecord> getMrNodes() {
			// Returns the live set, not a copy, so callers see whatever the latest refresh has
			// stored.
			return oldMrNodes;
		}

		public Iterable<NodeRecord> getTpNodes() {
			return oldTpNodes;
		}

		public Iterable<NodeRecord> getJmsBrokerNodes() {
			return oldJmsBrokerNodes;
		}

		public Iterable<NodeRecord> getSelectedNodes() {
			Set<NodeRecord> nodes = new LinkedHashSet<NodeRecord>();
			for (TableItem sel : table.getTable().getSelection()) {
				Object row = table.getRowForTableItem(sel);
				// The placeholder row is not a NodeRecord, so it is never part of the selection.
				if (row instanceof NodeRecord) {
					nodes.add((NodeRecord) row);
				}
			}
			return nodes;
		}

		public void selectAll() {
			table.getTable().selectAll();
		}
	}
	
	/**
	 * Rounds by magnitude (the sign is ignored when testing): 12.6 gives "13", 3.14159 gives
	 * "3.1", 0.456 gives "0.46", 0.0123 gives "0.012". Anything below 0.01 is shown unrounded, for
	 * example "0.005".
	 */
	private static String formatDouble(double d) {
		if (Math.abs(d) >= 10.0) {
			return ""+Math.round(d);
		} else if (Math.abs(d) >= 1.0) {
			return ""+(Math.round(d*10)/10.0); // give 1dp
		} else if (Math.abs(d) >= 0.1) {
			return ""+(Math.round(d*100)/100.0); // give 2dp
		} else if (Math.abs(d) >= 0.01) {
			return ""+(Math.round(d*1000)/1000.0); // give 3dp
		} else {
			return ""+d;
		}
	}
}
