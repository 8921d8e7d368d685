/*
 * Draws a stacked bar chart of per-node work rates: each accepted node is one x-axis category, and
 * each work segment is one bar series whose y array has one slot per category. Listener callbacks
 * only record node ids in the queue maps and ask `updateAsync` to run. `updateDisplay` later
 * drains the removal queue, relabels the axis, then rebuilds each queued node's column from the
 * node's last known workrate report, and finally sets the y range and redraws. The index positions
 * in `axisValues` are shared by every series array and by the keys of `axisGeographies`, so
 * insertions and removals must shift all of them together. Subclasses decide which report items
 * count, their segment and value, and the watermarks; `ChartViewPart` hosts one chart in a view
 * and passes filter changes to it.
 */
package com.soltator.monterey.management.swt.workrate;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeActivityModel;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.api.MontereyLocationKeysExperimental;
import com.soltator.monterey.management.swt.ManagementConsoleActivator;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.management.swt.filters.CdmNodeFilter;
import com.soltator.monterey.management.swt.filters.Filter;
import com.soltator.monterey.management.swt.filters.FilterableViewPart;
import com.soltator.monterey.management.swt.policy.PolicyListView;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.network.control.deployment.LocationConstraintFactory;
import com.soltator.monterey.network.control.policy.BasicWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.swt.graph.RollingRangeComputer;
import com.soltator.swt.graph.RoundingRangeComputer;
import com.soltator.util.CloudsoftColor;
import com.soltator.util.Loggers;
import com.soltator.util.text.NaturalOrderComparator;
import com.soltator.utils.eclipse.swt.DisplayHelpers;
import com.soltator.utils.eclipse.swt.NewDuplicateViewInstanceAction;
import com.soltator.utils.eclipse.swt.chart.CleanRangeComputer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.swtchart.IAxis;
import org.swtchart.IBarSeries;
import org.swtchart.ISeries;
import org.swtchart.ISeriesSet;
import org.swtchart.LineStyle;
import org.swtchart.Range;
import org.swtchart.ext.InteractiveChart;

/**
 * Chart that shows machines (on the x-axis) and the number of messages processed over
 * the last update interval (on the y-axis). <br/>
 * Each machine can have several work items; they are displayed as different coloured bars within
 * this bar. The colour is determined by the colour registry.
 * 
 */
public abstract class AbstractWorkrateStackedBarChart<W> extends InteractiveChart implements CdmControlClientAspects.NodeLoadListener,
		CdmControlClientAspects.NodeLifecycleListener {

	/**
	 * Hosts one chart in a workbench view, creating it through the subclass's `getChart` and
	 * forwarding focus, filter changes and disposal to it.
	 */
	public static abstract class ChartViewPart<T extends AbstractWorkrateStackedBarChart<?>> extends FilterableViewPart {

		T connBar;

		/** This is a callback that will be invoked automatically */
		public void createPartControl(Composite parent) {
			parent.setLayout(new FillLayout());
			// The chart is built before the menu is filled, so `connBar` is set by the time any
			// menu action can run.
			connBar = getChart( parent );

				// Adds an action that opens another instance of this view, plus the filter menu
				// inherited from `FilterableViewPart`.
				IMenuManager mm = getViewSite().getActionBars().getMenuManager();
				mm.add(new NewDuplicateViewInstanceAction(this));
				mm.add(getFilterMenu(mm));
		}

		/**
		 * Passing the focus request to the viewer's control.
		 */
		public void setFocus() {
			connBar.getPlotArea().setFocus();
		}

		/** This is a callback that will allow us to create the viewer and initialize it. */
		abstract T getChart(Composite parent);

		@Override
		public void dispose() {
			// The listeners are removed before the chart is disposed, so no load report or node
			// event reaches a disposed chart.
			super.dispose();
			ManagementConsoleGui.getInstance().removeLoadListener( connBar );
			ManagementConsoleGui.getInstance().removeNodeLifecycleListener( connBar );
			connBar.dispose();
		}
		
		@Override
		protected Filter<NodeRecord> createLocalFilter() {
			// Views of this kind filter nodes by geography.
			return CdmNodeFilter.forGeographies();
		}
		
		@Override
		public void filterChanged(Filter<NodeRecord> filter) {
			super.filterChanged(filter);
			// The chart keeps its own copy of the filter and re-checks every node against it.
			connBar.filterChanged( filter);
		}
	}

	/** sort as numbers */
	protected final static NaturalOrderComparator NATURAL_ORDER_COMPARATOR = new NaturalOrderComparator();
	
	protected static final Logger LOG = Loggers.getLoggerForClass();

	/**
	 * Stays null until the first `filterChanged`; while it is null, `acceptsGeography` passes
	 * every node.
	 */
	protected Filter<NodeRecord> filter;

	/**
	 * A negative mark, the starting value, means that line is not painted.
	 */
	protected double highMark = -1d;
	protected double lowMark = -1d;
	protected Color highColor;
	protected Color lowColor;

	// total msg rate for each category
	// using ConcurrentHashMap, because r/w fields can be accessed during cleanup thread,
	// and we care about visibility of r/w to the main thread
	protected ConcurrentHashMap<NodeId, Double> categoryTotals = new ConcurrentHashMap<NodeId, Double>();

	// The active segments (of workrate items) of each machine.
	// Segments that have zero messages are ignored by this class (and so can be considered as
	// unused).
	protected ConcurrentHashMap<NodeId, Set<String>> activeSegmentsAt = new ConcurrentHashMap<NodeId, Set<String>>();

	// have to be accessed outside thread, even if locked, so we have something sortable
	// should be a key-concordant list, the actual values pulled and accessed in main thread
	protected ArrayList<String> axisValues = new ArrayList<String>();

	/**
	 * Maps each node on the axis to its category label, which `checkRemovalOf` uses to find the
	 * node's index.
	 */
	protected ConcurrentHashMap<NodeId, String> addressToName = new ConcurrentHashMap<NodeId, String>();

	// should be synchronized list, keyed to machine names
	protected ConcurrentHashMap<NodeId, Object> queuedNodesToUpdate = new ConcurrentHashMap<NodeId, Object>();
	/**
	 * Nodes waiting for `updateDisplay` to take them off the chart; a later roll-out of the same
	 * node cancels the entry.
	 */
	protected ConcurrentHashMap<NodeId, NodeRecord> queuedNodesToRemove = new ConcurrentHashMap<NodeId, NodeRecord>();
	/**
	 * Nodes currently accepted by the filter; `updateAtNode` ignores any node not in this map.
	 */
	protected Map<NodeId, Object> knownAddresses = new ConcurrentHashMap<NodeId, Object>();

	// -- use our hand-rolled class to clean it up, now that variance is all too obvious

	private CleanRangeComputer rangeComputer;

	/**
	 * Caches one icon image per location id, so each icon is loaded at most once for the life of
	 * the chart.
	 */
	static class GeographyIconRegistry {
		protected ImageRegistry imageRegistry = new ImageRegistry();

		public Image getImageForGeography(MontereyActiveLocation value) {
			// The first request for a location loads the image and stores it; later requests
			// return the stored one.
			Image ret = imageRegistry.get(value.getLocation().getId());
			if (ret==null) {
				ret = getImageForGeographyFromDisk(value);
				imageRegistry.put( value.getLocation().getId(), ret );
			}
			return ret;
		}
			
		private Image getImageForGeographyFromDisk(MontereyActiveLocation value) {
			// A location with neither an icon path nor an ISO code (the null location of a node that
			// named none) has no icon to look for, and gets the fallback image below.
			MontereyLocation location = value.getLocation();
			boolean hasIcon = location.get(MontereyLocationKeysExperimental.MONTEREY_ICON_PATH) != null || LocationUtils.getIsoCountryCode(location) != null;
			InputStream is = hasIcon ? ManagementConsoleActivator.getResourceAsStream(LocationUtils.getLocationIconPath(value)) : null;
			// No stream (no icon path or resource not found) falls back to a shared workbench
			// image.
			if (is!=null) 
				return new Image( PlatformUI.getWorkbench().getDisplay(), is );

			return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_ELCL_STOP_DISABLED");
		}

		public void dispose() {
			// Disposes the images held in the JFace registry along with it.
			imageRegistry.dispose();
		}
	}


	@Override
	public void dispose() {
		// Icons are released before the chart widget itself is disposed.
		iconRegistry.dispose();
		super.dispose();
	}

	// --- ugly indirection enables up to go back and forth through this axis
	protected Map<Integer,MontereyActiveLocation> axisGeographies = new TreeMap<Integer, MontereyActiveLocation>();
	protected GeographyIconRegistry iconRegistry = new GeographyIconRegistry();
	
	/**
	 * Sets up axes, colours and the paint listener, and registers for load and lifecycle events.
	 */
	public AbstractWorkrateStackedBarChart(Composite parent) {
		super(parent, SWT.DOUBLE_BUFFERED);

		getTitle().setVisible(false);
		
		getSeriesSet().setIgnoreValuesAbsolutelyLessThan( 1d/10000 );
		getSeriesSet().setUseBigDecimal( false );
		RoundingRangeComputer inner = new RoundingRangeComputer();
		inner.setRangeRequiredToIncludeMin( 0 );
		inner.setDeltaRequiredAboveRelative( 0.1 );
		inner.setDeltaRequiredAboveAbsolute( 9 );
		inner.setDeltaRequiredAboveAbsoluteIfEmpty( 1 );
		inner.setRoundNicely( true );
		// The y-axis range from `computeEssentialYRange` passes through these computers in
		// `updateDisplay` before it is applied.
		rangeComputer = new CleanRangeComputer( new RollingRangeComputer( 10, inner) );
		
		Display display = Display.getDefault();

		Color foregroundColor = ManagementConsoleGui.getInstance().getColorRegistry().getSwtColor(display, CloudsoftColor.rgb(96, 96, 96));
		getTitle().setForeground(foregroundColor);
		getTitle().setVisible(false);

		final IAxis xAxis = getAxisSet().getXAxes()[0];
		xAxis.getGrid().setStyle(LineStyle.SOLID);
		xAxis.getGrid().setForeground(ManagementConsoleGui.getInstance().getColorRegistry().getSwtColor(display, CloudsoftColor.rgb(240, 240, 240)));
		
		IAxis yAxis = getAxisSet().getYAxes()[0];
		yAxis.getGrid().setStyle(LineStyle.NONE);
		xAxis.getTitle().setText("nodes");
		xAxis.getTitle().setForeground(foregroundColor);
		xAxis.getTick().setForeground(foregroundColor);
		// X positions are category indexes whose labels come from `axisValues` in
		// `updateAxisIfNecessary`.
		xAxis.enableCategory(true);
		yAxis.getTitle().setText("msg/sec");
		yAxis.getTitle().setForeground(foregroundColor);
		yAxis.getTick().setForeground(foregroundColor);

		getLegend().setVisible(false);
		
		// Nodes that already exist are replayed through `onNodeRolledOut`, so they become known
		// without waiting for a lifecycle event; `filter` is still null here, so only the node
		// type decides.
		ManagementConsoleGui.getInstance().addLoadListener(AbstractWorkrateStackedBarChart.this);
		ManagementConsoleGui.getInstance().addNodeLifecycleListener(AbstractWorkrateStackedBarChart.this);
		for (NodeRecord nr : ManagementConsoleGui.getInstance().getAllNodes()) {
			onNodeRolledOut(nr);
		}
		
		// Colours used by the paint listener for the high and low watermark lines.
		highColor = ManagementConsoleGui.getInstance().getColorRegistry().getSwtColor(getDisplay(), CloudsoftColor.rgb(32, 128, 16));
		lowColor = ManagementConsoleGui.getInstance().getColorRegistry().getSwtColor(getDisplay(), CloudsoftColor.BLUE);
		
		getPlotArea().addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				IAxis yaxis = getAxisSet().getYAxes()[0];
				Rectangle bounds = getPlotArea().getBounds();
				
				// draw geographies
				// -- draw colored regions 
				// -- draw lines
				IAxis xaxis = getAxisSet().getXAxes()[0];
				Color geoDividerColor = ManagementConsoleGui.getInstance().getColorRegistry().getSwtColor(e.display, CloudsoftColor.rgb(96, 96, 96));
				Color geoTextColor = e.display.getSystemColor( SWT.COLOR_BLACK );
				
				// The pixel width of one category, and the left edge of category 0. For example,
				// centres at x=40 and x=100 give `gap` 60 and `start` 10, so a geography starting
				// at index 2 gets its divider at 130.
				final int gap = xaxis.getPixelCoordinate(1) - xaxis.getPixelCoordinate(0);
				int start = (int) (xaxis.getPixelCoordinate(0) - gap/2d);

				for (Entry<Integer, MontereyActiveLocation> entry: axisGeographies.entrySet()) {
					int tick = 0;
					int i = entry.getKey();
					// Index 0 draws no divider; its label sits at the plot's left edge (`tick` 0).
					if (i>0) {
						tick = start + gap*i;
						e.gc.setForeground(geoDividerColor);
						e.gc.drawLine(tick, e.y, tick, bounds.height);
					}
					Image image = iconRegistry.getImageForGeography(entry.getValue());
					// Icon at a 3-pixel inset with a frame one pixel around it, then the
					// location's display name just to the right of the icon.
					e.gc.drawImage(image, tick+3, 3);
					e.gc.setForeground(geoDividerColor);
					e.gc.drawRectangle(tick+2, 2, image.getBounds().width+1, image.getBounds().height+1);
					e.gc.setForeground(geoTextColor);
					e.gc.drawText(entry.getValue().getLocation().getDisplayName(), tick+5+image.getBounds().width, 1);
				}
				
				// draw high and low marks for the chart
				if (highMark >= 0) {
					// A mark is painted only when it has been set to a non-negative value and its
					// pixel row falls inside the plot area.
					int pixelCoordinate = yaxis.getPixelCoordinate(highMark);
					//could also take plot area
					if (pixelCoordinate >= bounds.y && pixelCoordinate <= bounds.height) {
						e.gc.setForeground(highColor);
						e.gc.setLineStyle(SWT.LINE_DASHDOT);
						e.gc.setAlpha(64);
						e.gc.setLineWidth(2);
						// The y is shifted by the event's origin so the line sits at the mark's
						// height within the repainted area.
						e.gc.drawLine(e.x, pixelCoordinate - e.y, e.width, pixelCoordinate - e.y);
					}
				}
				if (lowMark >= 0) {
					int pixelCoordinate = yaxis.getPixelCoordinate(lowMark);
					if (pixelCoordinate >= bounds.y && pixelCoordinate <= bounds.height) {
						e.gc.setForeground(lowColor);
						e.gc.setLineWidth(2);
						e.gc.setAlpha(64);
						e.gc.setLineStyle(SWT.LINE_DASHDOT);
						e.gc.drawLine(e.x, pixelCoordinate - e.y, e.width, pixelCoordinate - e.y);
					}
				}
			}
		});			
	}

	/**
	 * Only the node id is queued; repeated reports from one node before the next `updateDisplay`
	 * collapse into one map key, and the report data itself is read later in `updateAtNode`.
	 */
	public void onWorkrateReport(WorkrateReport report) {
		queuedNodesToUpdate.put(report.getSourceNodeAddress(), "");
		updateAsync();
	}
		
	/**
	 * Deletes a node's category: drops its totals and label, removes its slot from every bar
	 * series, and shifts the geography markers. Returns false and changes no series when the node
	 * was never on the axis.
	 */
	private boolean checkRemovalOf(NodeRecord nodeRecord) {
		NodeId nodeId = nodeRecord.getAddress();
		
		Set<String> oldActive = activeSegmentsAt.remove(nodeId);
		if (oldActive==null) {
			// e.g. onNodeReverted then onNodeRolledOut
			return false;
		}
		categoryTotals.remove( nodeId );
		String name = addressToName.get( nodeId );
			
		// The label is looked up before `addressToName` is cleared, since the label is the only
		// way to find the index.
		int index = axisValues.indexOf(name);
		if (index == -1) {
			LOG.warning("removal of "+name+" from segment workrate graph, but not in axis");
			return false;
		}

		addressToName.remove( nodeId );
		LOG.info("removal of "+name+" from segment workrate graph");
		
		// The index is removed from `axisValues` first, so `axisValues.size()` below is already
		// the new count.
		axisValues.remove(index);
		
		ISeriesSet seriesSet = getSeriesSet();
		for (ISeries s : seriesSet.getSeries()){
			if (s instanceof IBarSeries) {
				double[] oldSeries = s.getYSeries();
				// Copies every slot except `index`; for example, [a0,a1,a2,a3] with index 1
				// becomes [a0,a2,a3].
				double[] newSeries = new double[oldSeries.length-1];
				System.arraycopy(oldSeries, 0, newSeries, 0, index);
				System.arraycopy(oldSeries, index+1, newSeries, index, newSeries.length-index);
				s.setYSeries(newSeries);
				reconfigureForStacked((IBarSeries)s);
			}
		}		

		// Markers before or at the removed index keep their key and later ones move down by one.
		// With four categories, markers {0:X, 2:Y} and index 2 removed, the new size is 3 and both
		// keys stay, so Y now marks the category that slid into slot 2.
		Map<Integer,MontereyActiveLocation> newAxisGeographies = new TreeMap<Integer, MontereyActiveLocation>();
		for (Entry<Integer, MontereyActiveLocation> e : axisGeographies.entrySet()) {
			if (e.getKey() <= index && e.getKey() < axisValues.size())
				newAxisGeographies.put(e.getKey(), e.getValue());
			else if (e.getKey() > index && e.getKey() <= axisValues.size())
				newAxisGeographies.put(e.getKey()-1, e.getValue());
		}
		axisGeographies = newAxisGeographies;
		 

		// Forces the next `updateAxisIfNecessary` to push the shortened label list to the axis.
		xDirty.set(true);
		return true;
	}

	/**
	 * Wraps `updateDisplay` for `DisplayHelpers`, which is given the runnable and the value 300;
	 * listener methods reach it through `updateAsync()`.
	 */
	DisplayHelpers.ReRunnableDisplayTask updateAsync = new DisplayHelpers.ReRunnableDisplayTask(new Runnable() {
		@Override
		public void run() {
			updateDisplay();
		}
	}, 300);

	public void updateAsync() {
		updateAsync.refresh();
	}
	
	/**
	 * Set whenever `axisValues` changes, and cleared once the labels have been pushed to the
	 * x-axis.
	 */
	protected AtomicBoolean xDirty = new AtomicBoolean(true);
	/**
	 * Must run on the display thread because it changes widgets. Removals are applied before
	 * updates, so the indexes that `updateAtNode` looks up reflect the shortened axis.
	 */
	public void updateDisplay() {
		if (isDisposed()) return;
		
		// The queue is swapped for a new map before draining, so events arriving during the loop
		// go into the next run instead of being lost.
		ConcurrentHashMap<NodeId, NodeRecord> queuedRemovals = queuedNodesToRemove;
		queuedNodesToRemove = new ConcurrentHashMap<NodeId, NodeRecord>();
		for (NodeRecord nodeRecord : queuedRemovals.values()) {
			checkRemovalOf(nodeRecord);
		}
		
		// Applies any axis changes left by the removals before new columns are added.
		updateAxisIfNecessary();
		
		ConcurrentHashMap<NodeId, Object> queuedUpdates = queuedNodesToUpdate;
		queuedNodesToUpdate = new ConcurrentHashMap<NodeId, Object>();
		for (NodeId nodeId : queuedUpdates.keySet()) {
			updateAtNode(nodeId);
		}		
		// The range covers the smallest to the largest node total; it is null when no node has a
		// total.
		Range range = rangeComputer.computeCleanRange( computeEssentialYRange() );
		
		Range oldRange = getAxisSet().getYAxes()[0].getRange();
		// The axis range is set only when it actually changes.
		if (oldRange==null || oldRange.lower!=range.lower || oldRange.upper!=range.upper) {
			getAxisSet().getYAxes()[0].setRange(range);
		}
		getSeriesSet().forceRecompute();
		// Runs before the redraw, so mark values it sets are painted in that same redraw.
		updateWatermarks();
		redraw();
	}

	protected void updateAxisIfNecessary() {
		// `getAndSet` clears the flag in the same step, so each change relabels the axis once.
		if (xDirty.getAndSet(false)) {
			ISeriesSet seriesSet = getSeriesSet();
			for (ISeries s : seriesSet.getSeries()) {
				double[] existingSeries = s.getYSeries();
				// Shorter series are padded with zeros at the end, so every array has one slot per
				// category.
				if (existingSeries!=null && existingSeries.length<axisValues.size()) {
					double[] newSeries = new double[axisValues.size()];
					System.arraycopy(existingSeries, 0, newSeries, 0, existingSeries.length);
					s.setYSeries(newSeries);
					reconfigureForStacked((IBarSeries)s);
				}
			}

			// An empty label list is not pushed to the axis; the previous categories stay shown.
			if (!axisValues.isEmpty()) {
				final IAxis xAxis = getAxisSet().getXAxes()[0];
				xAxis.setCategorySeries(axisValues.toArray(new String[0]));
				xAxis.adjustRange();
			}
		}
	}
	
	/**
	 * Machine load reports do nothing here; only workrate reports queue node updates.
	 */
	@Override
	public void onMachineLoadReport(MachineLoadReport report) {
	}

	@Override
	public void onNodeReverted(NodeRecord machine) {
		// Forgets the node at once, so queued or future updates for it are ignored, and leaves the
		// axis change to the next `updateDisplay`.
		knownAddresses.remove( machine.getAddress() );
		queuedNodesToUpdate.remove(machine.getAddress());
		queuedNodesToRemove.put(machine.getAddress(), machine);
		updateAsync();
	}

	@Override
	public void onNodeRolledOut(NodeRecord machine) {
		// A node the filter rejects is ignored. An accepted node cancels any pending removal and
		// becomes known, but gets no column until a workrate report for it is processed.
		if (!accepts(machine)) return;
		queuedNodesToRemove.remove( machine.getAddress() );
		knownAddresses.put(machine.getAddress(), machine);
	}

	@Override
	public void onNodeProvisioned(NodeRecord machine) {
	}

	@Override
	public void onNodeReleased(NodeRecord machine) {
		// A released node is handled the same way as a reverted one.
		onNodeReverted(machine);
	}

	public Range computeEssentialYRange() {
		// Starts with min above max so that an empty `categoryTotals` leaves min > max and returns
		// null. Totals {3, 7} give Range(3, 7).
		double max = Double.MIN_VALUE;
		double min = Double.MAX_VALUE;
		for (double total : categoryTotals.values()) {
			if (total > max)
				max = total;
			if (total < min)
				min = total;
		}
		if (min > max)
			return null;
		return new Range(min, max);
	}

	public void filterChanged(Filter<NodeRecord> filter) {
		this.filter = filter;
		// Rejected nodes are queued for removal. Accepted nodes not yet known are added, and nodes
		// already known are left as they are.
		for (NodeRecord nr : ManagementConsoleGui.getInstance().getAllNodes()) {
			if (!accepts(nr))
				onNodeReverted( nr );
			else if (!knownAddresses.containsKey(nr.getAddress()))
				onNodeRolledOut(nr);
		}
	}
	
	/**
	 * Whether this is a relavant type of node for this filter
	 */
	protected abstract boolean acceptsNodeType(NodeRecord nodeRecord);

	protected boolean accepts(NodeRecord node) {
		// A node needs both the subclass's type check and the geography filter.
		if (acceptsNodeType(node) && acceptsGeography( node )) return true;
		return false;
	}
	
	protected boolean acceptsGeography(NodeRecord node) {
		if (filter!=null && !filter.accepts(node)) return false;
		return true;
	}

	// geography of each machine, by machine name, used for sorting the axis
	ConcurrentHashMap<String,MontereyActiveLocation> geogCache = new ConcurrentHashMap<String, MontereyActiveLocation>();
	/**
	 * Inserts `machineName` into `axisValues` in sorted order, updates the geography markers, and
	 * returns the new index. The caller must then insert a slot at that index in every series.
	 */
	protected int insertMachine(NodeId nodeId, String machineName) {
		MontereyActiveLocation geography = ManagementConsoleGui.getInstance().lookup( nodeId ).getMontereyActiveLocation();

		Map<Integer,MontereyActiveLocation> newAxisGeographies = new TreeMap<Integer, MontereyActiveLocation>();
		
		// Cached before the scan, because `compareMachineName` reads the geography of both names
		// from `geogCache`.
		geogCache.put(machineName,geography);
		int i=0;
		// Stops at the first name that sorts after the new one, so a name equal in order goes
		// after the existing ones.
		for (i=0; i<axisValues.size(); i++) {
			String string = axisValues.get(i);
			if (compareMachineName(string, machineName) > 0)
				break;
		}
		axisValues.add(i, machineName);

		for (Entry<Integer, MontereyActiveLocation> e : axisGeographies.entrySet()) {
			// Markers after the insertion point move up by one. A marker exactly at it also moves
			// when its geography differs, so the new machine starts its own group before it. With
			// {0:X, 2:Y}, inserting a Z machine at 2 gives {0:X, 2:Z, 3:Y}.
			if (i < e.getKey() || (i == e.getKey() && !geography.equals(e.getValue())))
				newAxisGeographies.put(e.getKey()+1, e.getValue());
			else
				newAxisGeographies.put(e.getKey(), e.getValue());
		}
		// A geography already on the axis gets no second marker.
		if (!axisGeographies.containsValue(geography))
			newAxisGeographies.put(i, geography);
		axisGeographies = newAxisGeographies;

		return i;
	}

	protected int compareMachineName(String machine1name, String machine2name) {
		// Orders by time-zone offset (hours, truncated to int) shifted by 11 and wrapped to 0–23:
		// offset -11 gives 0 and sorts first, 0 gives 11, and +9 gives 20. Equal hours fall back
		// to natural order of the names, so "n2" sorts before "n10".
		int hour1 = (int) (LocationUtils.getTimeZoneOffsetHours( geogCache.get(machine1name) ) + 24 + 11) % 24; 
		int hour2 = (int) (LocationUtils.getTimeZoneOffsetHours( geogCache.get(machine2name) ) + 24 + 11) % 24;
		if (hour1<hour2) return -1;
		if (hour1>hour2) return 1;
		return NATURAL_ORDER_COMPARATOR.compare( machine1name, machine2name );
	}

	/**
	 * Return a colour for this segment.
	 */
	protected Color getColourForSegment(String segment, Display display) {
		return ManagementConsoleGui.getInstance().getColorRegistry().getSwtColorForSegment(display, segment);
	}

	public void setLowMark(double lowMark) {
		this.lowMark = lowMark;
	}

	public void setHighMark(double highMark) {
		this.highMark = highMark;
	}

	/**
	 * Sets the stacking layout and gives the series its segment's colour from the colour registry.
	 */
	protected void reconfigureForStacked(IBarSeries s, String segment) {
		reconfigureForStacked( s );
		Color c = getColourForSegment(segment, getDisplay());
		s.setBarColor(c);
	}

	protected void reconfigureForStacked(IBarSeries s) {
		// Applied again after every change to a series' y array, together with stacking on axis 0
		// and a bar padding of 20.
		s.setXAxisId(0);
		s.setBarPadding(20);
		s.enableStack(true);  //for outer bars
	}

	/** brings the number of elements in the series into line with the axisValues */
	protected void extendAllSeriesIfNewMachine(NodeId nodeId, String machineName) {
		// Adds a category for a name not yet on the axis, and sets up its label, a zero total and
		// an empty segment set. An existing name changes nothing.
		ISeriesSet seriesSet = getSeriesSet();
		if (!axisValues.contains(machineName)) {
			int newIndex = insertMachine(nodeId, machineName);
			addressToName.put(nodeId, machineName);
			categoryTotals.put(nodeId, (double)0);
			activeSegmentsAt.put(nodeId, new LinkedHashSet<String>());
			
			for (ISeries s : seriesSet.getSeries()) {
				if (s instanceof IBarSeries) {
					double[] oldSeries = s.getYSeries();
					double[] newSeries = new double[oldSeries.length+1];
					// Opens a zero slot at `newIndex`; for example, [a,b,c] with `newIndex` 1
					// becomes [a,0,b,c].
					System.arraycopy(oldSeries, 0, newSeries, 0, newIndex);
					System.arraycopy(oldSeries, newIndex, newSeries, newIndex+1, newSeries.length-newIndex-1);
					s.setYSeries(newSeries);
					reconfigureForStacked((IBarSeries)s);
				}
			}

			xDirty.set(true);
			// The labels are pushed at once, so the axis matches the series before `updateAtNode`
			// writes into the new slot.
			updateAxisIfNecessary();
		}
	}

	/**
	 * Zeroes one category's slot in every bar series; `index` must be within the series length.
	 */
	protected void clearPointsForIndex(int index) {
		ISeriesSet seriesSet = getSeriesSet();
		for (ISeries s : seriesSet.getSeries()) {
			if (s instanceof IBarSeries) {
				double[] series = s.getYSeries();
				series[index] = 0;
				s.setYSeries(series);
				reconfigureForStacked((IBarSeries)s);
			}
		}
	}

	/** processes the workrate report available at the given node */
	public void updateAtNode(NodeId nodeId) {
		// Rebuilds one node's column from its last known workrate report. It returns without
		// change when the node is unknown, has no record or activity, or has no report.
		if (!knownAddresses.containsKey(nodeId)) return;
		
		NodeRecord nodeRecord = ManagementConsoleGui.getInstance().lookup(nodeId);
		if (nodeRecord==null) return;
		
		String machineName = nodeRecord.getName();
		NodeActivityModel nodeActivity = ManagementConsoleGui.getInstance().getNetworkActivityModelSet()
				.getGroupBehaviourLastKnown().getActivity(nodeId);
		if (nodeActivity == null)
			return;
		
		WorkrateReport report = nodeActivity.getNodeWorkrate();
		if (report == null)
			return;
		
		// Only items the subclass recognises, via a non-null `isMyWorkrateItem`, contribute to the
		// column.
		ArrayList<W> updates = new ArrayList<W>();
		for (WorkrateItem workrateItem : report) {
			W item = isMyWorkrateItem(workrateItem);
			if (item!=null)
				updates.add(item);
		}
		
		ISeriesSet seriesSet = getSeriesSet();
		
		// Ensures the node has a category before its index is looked up; all existing series
		// arrays are extended here.
		extendAllSeriesIfNewMachine(nodeId, machineName);
		final int indexOfNodeInAxis = axisValues.indexOf(machineName);
		
		double cTotal = 0d;
		Set<String> currentActiveSegments = activeSegmentsAt.get(nodeId);
		// A copy of last update's segments; each segment reported now is struck from it, so
		// whatever remains was not reported this time.
		Set<String> oldActiveSegments = new LinkedHashSet<String>();
		if (currentActiveSegments!=null)
			oldActiveSegments.addAll(currentActiveSegments);
		else {
			currentActiveSegments = new LinkedHashSet<String>();
			activeSegmentsAt.put(nodeId, currentActiveSegments);
		}
		
		for (W item : updates) {
			String segment = getSegment(item);
			// Converts the item's value to a per-second rate over the report period in
			// milliseconds; for example, 150 over a 3000 ms period gives 50. The node's total is
			// the sum of these rates.
			double rate = getMessageCount(item) * 1000d / report.getReportPeriodDuration();
			cTotal += rate;
			if (!oldActiveSegments.remove(segment)) {
				currentActiveSegments.add(segment);  // only != oldActiveSegments if new
			}
			IBarSeries barSeries = (IBarSeries) seriesSet.getSeries(segment);
			double[] series = (double[])null;
			// A segment seen for the first time gets a new series with its colour and a zero array
			// sized to the current axis. Existing series are edited in place through the uncopied
			// array.
			if (barSeries == null) {
				barSeries = (IBarSeries) seriesSet.createSeries(ISeries.SeriesType.BAR, segment);
				reconfigureForStacked(barSeries, segment);
			} else
				series = barSeries.getYSeriesUncopied();
			boolean changedSeries = series==null;
			
			if (changedSeries) {
				barSeries.setYSeries(new double[axisValues.size()]);
				series = barSeries.getYSeriesUncopied();
			}

			// Changes smaller than 0.001 are not written, which saves reconfiguring the series.
			if (Math.abs(series[indexOfNodeInAxis]-rate) > 0.001d) {
				series[indexOfNodeInAxis] = rate;
				changedSeries = true;
			}
			
			if (changedSeries)
				reconfigureForStacked(barSeries, segment);
		}

		categoryTotals.put(nodeId, cTotal);
		// points whose segments were not reported in this update should be cleared
		for (String s : oldActiveSegments) {
			// Segments absent from this report have their slot for this node set to zero, but they
			// stay in the node's active set.
			IBarSeries barSeries = (IBarSeries) seriesSet.getSeries(s);
			if (barSeries==null) continue;
			double series[] = barSeries.getYSeriesUncopied();
			series[indexOfNodeInAxis] = 0;
		}
	}

	/**
	 * Finds the one with LocationConstraint.ANYWHERE.
	 */
	public BasicWatermarkPolicyConfiguration getWaterMarks() {
		// Looks up the watermark policy configuration for the ANYWHERE location constraint, using
		// the console's current session.
		return PolicyListView.getWatermarkConfig(LocationConstraintFactory.ANYWHERE, (AbstractDmnControlClientSession)ManagementConsoleGui.getInstance().getSession(), ManagementConsoleGui.getInstance());
	}

	/**
	 * Called near the end of every `updateDisplay`; the marks it sets through `setHighMark` and
	 * `setLowMark` are read by the paint listener.
	 */
	abstract void updateWatermarks();
	
	/** if it is something we care about, cast and return; otherwise return null */
	abstract W isMyWorkrateItem(WorkrateItem item);
	
	/** either the message throughput rate, or the head-of-line breach time, in millis */
	protected abstract double getMessageCount(W item);
	
	/** the type of message or head-of-line used */
	protected abstract String getSegment(W item);

}
