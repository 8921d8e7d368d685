/*
 * Draws a world map in an Eclipse view with one translucent circle per node location, sized and
 * coloured from that location's activity statistics. It also draws a draggable day/night shadow
 * tied to the session's demo clock, and arrows for segment handovers between mediators in
 * different locations. Node lifecycle and load callbacks feed getGeographyStats and
 * updateIndicatorsAsync, which rebuild StatusIndicator entries on the display thread; handover
 * callbacks add and remove MigrationArrow entries on the display thread too. The paint listener
 * fits the canvas to the map's aspect ratio, then draws the image, the shadow, the indicators and
 * the arrows in that order, while a background thread asks for a redraw every 100 ms. Clicking an
 * indicator sets the global node-location filter, and the view menu changes the demo clock's rate.
 */
package com.soltator.monterey.management.swt.nodes;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.management.swt.ManagementConsoleActivator;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.management.swt.OpenSpecificPreferenceAction;
import com.soltator.monterey.management.swt.filters.NodeLocationFilter;
import com.soltator.monterey.management.swt.filters.ViewFilterManager;
import com.soltator.monterey.management.swt.viz.layout.TopologyEdge;
import com.soltator.monterey.management.swt.widgets.UpdateableToolTip;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.policy.PolicyUtil;
import com.soltator.monterey.network.control.policy.SimplifiedWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.CloudsoftColor;
import com.soltator.util.Loggers;
import com.soltator.util.condition.Filter;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.soltator.utils.eclipse.swt.DisplayHelpers;
import com.soltator.utils.eclipse.swt.zest.AnimationSupport;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ViewPart;

/**
 * The callbacks draw nothing themselves: they record statistics or schedule work through
 * DisplayHelpers, and superseded handovers are ignored. The indicator, arrow and migration maps
 * are changed only inside methods or blocks that synchronize on this view, while painting reads
 * them without a lock.
 */
public class GeographyView extends ViewPart implements CdmControlClientAspects.NodeLoadListener,
		CdmControlClientAspects.NodeLifecycleListener, CdmControlClientAspects.HandoverListener {

	public static final String ID = "com.soltator.monterey.management.nodes.geographyView";
	
	static final Logger LOG = Loggers.getLogger(GeographyView.class);
	
	/** Milliseconds in one day */  
	static final long MILLIS_IN_DAY = 24l*60*60*1000;
	/** Milliseconds in one (non-leap) year */ 
	static final long MILLIS_IN_YEAR = MILLIS_IN_DAY*365;


	/**
	 * Its bounds are reset inside the paint listener to keep the map image's aspect ratio, and
	 * they define the pixel space that normalised location coordinates are scaled into. Its
	 * disposal is what isDisposed reports, which stops the refresh thread and any pending display
	 * work.
	 */
	private Canvas mapCanvas;
	/**
	 * Holds one circle per location that has a summariser and normalised coordinates;
	 * updateIndicators_display creates them lazily and recalculateGeometry moves them after a
	 * resize.
	 */
	private final Map<MontereyActiveLocation,StatusIndicator> indicators = new HashMap<MontereyActiveLocation,StatusIndicator>();
	/**
	 * Maps a migration id to the source/destination pair of its arrow, so removeHandover_display
	 * can find the arrow from the id alone.
	 */
	private final Map<String,GeographyPair> migrations = new HashMap<String,GeographyPair>();
	/**
	 * Holds one arrow per distinct location pair; concurrent migrations between the same two
	 * locations share an arrow and are drawn as stacked stripes.
	 */
	private final Map<GeographyPair,MigrationArrow> arrows = new HashMap<GeographyPair,MigrationArrow>();
	private SunShadow shadow = null;
	/**
	 * Chooses each indicator's colour and diameter from a location summary; createPartControl
	 * installs a NodeTargetWorkrateBasedColourProvider with a queue limit of 40.
	 */
	private GeographyDrawingFormatProvider geoDrawingProvider;
	/**
	 * Maps each location to the summariser for the nodes in it; getGeographyStats only ever adds
	 * entries, and these keys decide which indicators updateIndicators_display refreshes.
	 */
	private final Map<MontereyActiveLocation,Dmn1ActivityInfo.NodeGroupActivitySummariser> statsByGeography = new ConcurrentHashMap<MontereyActiveLocation,Dmn1ActivityInfo.NodeGroupActivitySummariser>();
	private Thread refreshThread;
	/**
	 * clicked, clickedX and clickedY tell a click from a drag: a press counts as a click only if
	 * the pointer stays within 5 pixels of the press on both axes until release.
	 */
	private boolean clicked;
	private int clickedX;
	private int clickedY;
	private ManagementConsoleGui tool;
	/**
	 * Fills the view; the canvas is centred inside it, with empty margins on whichever axis has
	 * spare room.
	 */
	private Composite composite;
	private Image mapImage;
	/**
	 * isIncludedInStats returns this for satellite LPP nodes, so with false they are left out of
	 * every location's summariser.
	 */
	private final boolean includeLppNodes = false;
	/**
	 * Drives the fade-out that MigrationArrow.removeSegmentFade starts.
	 */
	private AnimationSupport animation;
	private UpdateableToolTip toolTip;
	/**
	 * mouse_y and mouse_x hold the last pointer position; each paint tests it against the
	 * indicators, so the tooltip follows the periodic redraw rather than the mouse events
	 * themselves.
	 */
	private int mouse_y;
	private int mouse_x;


	@Override
	public void createPartControl(Composite parent) {
		// The steps run in this order: create helpers and the colour provider, register as a
		// listener, build the widgets and their listeners, seed statistics for nodes already
		// known, schedule the first indicator update, start the refresh thread, and build the view
		// menu.
		tool = ManagementConsoleGui.getInstance();

		//initialize animation utilities
		animation=new AnimationSupport(parent.getDisplay());

		//initialize geoDrawingProvider
		geoDrawingProvider = new NodeTargetWorkrateBasedColourProvider(parent.getDisplay(), tool.getSession(), 40);
		
		//register for updates
		ManagementConsoleGui.getInstance().addNodeLifecycleListener(this);
		ManagementConsoleGui.getInstance().addLoadListener(this);
		ManagementConsoleGui.getInstance().addHandoverListener(this);
		
		// Load a map image from file
		InputStream is = ManagementConsoleActivator.getResourceAsStream("/icons/world-map.jpg");
		// The image is owned by this view and released in dispose.
		mapImage = new Image(parent.getDisplay(), is);
		
		// The composite handles white space around the map;  the canvas will fit around the map
		composite = new Composite(parent, 0);
		composite.setLayout(new FillLayout());
		// Double buffering avoids flicker on the frequent redraws, and NO_BACKGROUND skips
		// clearing because the scaled map image covers the whole canvas.
		mapCanvas = new Canvas(composite, SWT.DOUBLE_BUFFERED
				| SWT.NO_BACKGROUND);
		toolTip = new UpdateableToolTip(mapCanvas);
		// boxColor fills the shadow and outlines the map; selection fills and outlines the shadow
		// while it is being dragged.
		final Color boxColor = tool.getColorRegistry().getSwtColor(parent.getDisplay(), CloudsoftColor.rgb(0xa, 0xa, 0xa));
		final Color selection = tool.getColorRegistry().getSwtColor(parent.getDisplay(), CloudsoftColor.rgb(0xa, 0x14, 0x50));
		// An alpha of 35 out of 255 keeps the shadow translucent over the map.
		shadow = new SunShadow(boxColor, 35, selection);

		// paint event; redraws map on canvas
		mapCanvas.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				Rectangle imageBounds = mapImage.getBounds();
				// Compared with the composite's ratio to decide whether the canvas is limited by
				// height or by width.
				double imageRatio = (double) imageBounds.width/imageBounds.height;

				Rectangle compBounds = composite.getBounds();
				double compRatio = (double) compBounds.width/compBounds.height;
				
				//scales the map to the required size, at same time as preserving aspect ratio
				if (compRatio>=imageRatio) {
					// The composite is relatively wider than the map, so height limits the canvas.
					// For a 2000x1000 map in a 900x300 composite, the ratios are 2 and 3, so the
					// canvas becomes 600x300 at x=150.
					int canvasHeight = compBounds.height;
					int canvasWidth = (int) (canvasHeight*imageRatio);
					int canvasX = (compBounds.width - canvasWidth)/2;
					mapCanvas.setBounds(canvasX,0,canvasWidth,canvasHeight);
				} else {
					// The composite is relatively taller, so width limits the canvas. For a
					// 2000x1000 map in a 600x600 composite, the canvas becomes 600x300 at y=150.
					int canvasWidth = compBounds.width;
					int canvasHeight = (int) (canvasWidth/imageRatio);
					int canvasY = (compBounds.height - canvasHeight)/2;
					mapCanvas.setBounds(0,canvasY,canvasWidth,canvasHeight);
				}
				//gets canvas bounds
				Rectangle canvasBounds = mapCanvas.getBounds();

				//draws image
				e.gc.drawImage(mapImage, 0, 0, imageBounds.width, imageBounds.height, 0, 0, canvasBounds.width, canvasBounds.height);
				
				//draws the shadow
				if (shadow != null)
					shadow.paint(e.gc, canvasBounds);

				//outlines the map
				e.gc.setLineStyle(SWT.LINE_SOLID);
				e.gc.setLineWidth(1);
				e.gc.setForeground(boxColor);
				e.gc.drawRectangle(0, 0, canvasBounds.width - 1, canvasBounds.height -1);
				//draws status indicators on map
				for (StatusIndicator indicator : indicators.values()) {
					// Indicators are painted before the arrows, so arrows stay visible on top of
					// the circles.
					indicator.paint(e.gc);
				}

				//draws arrow migration indicators on map
				try {
					// If the arrows map changes during this loop and a
					// ConcurrentModificationException is thrown, the remaining arrows are skipped
					// for this frame and drawn by the next periodic redraw.
					for (MigrationArrow arrow : arrows.values()) {
						arrow.paint(e.gc);
					}
				} catch (ConcurrentModificationException e1) {
					// just keep going
				}
				
				// Check if need to display a tooltip
				StatusIndicator indicator = getIndicatorForLocation(mouse_x, mouse_y);
				// The tooltip is updated on every paint from the last known pointer position, so
				// its numbers refresh while the pointer rests over a circle.
				if (indicator != null) {
					toolTip.setMessage(indicator.getTooltipText());
					toolTip.setRelativeXY(mouse_x, mouse_y);
					toolTip.setVisible(true);
				} else {
					toolTip.setVisible(false);
				}
			}
		});

		// control listener; recalculates the geometry if mapCanvas is resized
		mapCanvas.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				// setBounds in the paint listener also fires this resize, so indicator and arrow
				// positions follow every rescale of the canvas.
				recalculateGeometry();
			}
		});
		// Mouse motion; updates the shadow position, if mouse down
		mapCanvas.addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent e) {
				if (e==null) return;		// paranoia
				// mod1 is true when MOD1 is not held; holding MOD1 shows a crosshair, which
				// matches the coordinate-logging listener below.
				boolean mod1 = (e.stateMask & SWT.MOD1) == 0;
				if (mapCanvas == null || mapCanvas.isDisposed())
					return;
				mapCanvas.setCursor(mod1 ? null : mapCanvas.getDisplay().getSystemCursor(SWT.CURSOR_CROSS));
				mouse_x = e.x;
				mouse_y = e.y;
				// Forwarded on every move so the shadow can follow a drag that is in progress.
				if (shadow != null) shadow.mouseMove(e);

				// Moving 5 or more pixels on either axis turns the pending press into a drag, so
				// the release will not select a location.
				if ((Math.abs(clickedX - e.x) >= 5) || (Math.abs(clickedY - e.y) >= 5)) {
					clicked = false;
				}

			}
		});
		//mouse entering and leaving composites.
		mapCanvas.addMouseTrackListener(new MouseTrackListener() {

			@Override
			public void mouseHover(MouseEvent e) {
			}

			@Override
			public void mouseExit(MouseEvent e) {
				// Guards against events that arrive after dispose has released the tooltip.
				if (toolTip == null || toolTip.isDisposed()) return;
				toolTip.setVisible(false);
			}

			@Override
			public void mouseEnter(MouseEvent e) {
			}
		});

		// Mouse down/up listeners; selects the management geography view
		clicked = false;
		mapCanvas.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Only the first press records the origin; clicked stays true until release or
				// until the pointer moves 5 pixels away.
				if (!clicked) {
					clickedX = e.x;
					clickedY = e.y;
					clicked = true;
				}
				
				// Every press also arms the shadow, so a drag that starts anywhere on the map
				// moves it.
				if (shadow != null) shadow.mouseDown(e);
			}

			public void mouseUp(MouseEvent e) {
				if (clicked) {
					clicked = false;
					// A press at (100,100) released at (104,97) differs by 4 and 3, so it selects;
					// a release at (105,100) does not.
					if ((Math.abs(clickedX - e.x) < 5) && (Math.abs(clickedY - e.y) < 5)) {
						selectGeography(e.x, e.y);
					}
				}
				
				// If a paint ran between press and release, the shadow is in drag mode and this
				// release sets the clock time from the shadow position.
				if (shadow != null) shadow.mouseUp(e);
			}

		});

		// Logs the pixel and normalised co-ordinates of a left click made with MOD1 held
		mapCanvas.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Button 1 with MOD1 only; the cursor shows a crosshair in that state.
				if (e.button == 1 && (e.stateMask & SWT.MOD1) != 0) {
					Rectangle bounds = mapCanvas.getBounds();
					// Normalised values are fractions of the canvas size, the same form that
					// getPixelCoordinates scales back. A click at (300,150) on a 600x300 canvas
					// logs [0.5,0.5].
					double normalisedX = (double) e.x / (double) bounds.width;
					double normalisedY = (double) e.y / (double) bounds.height;
					LOG.info(MessageFormat.format("Geography view mouse click, pixel co-ordinates: [{0},{1}]  " +
							"Normalised co-ordinates: [{2,number,#.####},{3,number,#.####}]", 
							e.x, e.y, normalisedX, normalisedY));
				}
			}
		});

		// Create the stats for the nodes that are already known
		synchronized(this) {
			for (NodeRecord nodeRecord : ManagementConsoleGui.getInstance().getAllNodes()) {
				// With createIfNeeded set, the first node in each location creates that location's
				// summariser, and later nodes in the same location reuse it.
				getGeographyStats(nodeRecord.getAddress(), true);
			}
		}
		
		// Start an asynchronous task to display the initial statuses.
		updateIndicatorsAsync();

		// Thread that requests a redraw of the map every 100ms until the view is disposed.
		refreshThread = CloudsoftThreadFactory.createThread("geography-view-refresher", new Runnable() {
			// The refresh thread never touches widgets; it refreshes this display task, which
			// returns without drawing once the canvas is disposed.
			DisplayHelpers.ReRunnableDisplayTask task = new DisplayHelpers.ReRunnableDisplayTask(new Runnable() {
				public void run() {
					if (isDisposed()) return;
					mapCanvas.redraw();
				}
			});
			
			public void run() {
				// The loop ends on an interrupt flag, an interrupt during sleep, or disposal of
				// the canvas.
				while (!Thread.currentThread().isInterrupted()) {
					if (isDisposed()) {
						return;
					}
					task.refresh();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, true);

		
		// Sets up the time shifting menu in the view
		IMenuManager mm = getViewSite().getActionBars().getMenuManager();
		// Items in this submenu set the demo clock rate, that is, how much real time one demo day
		// takes.
		MenuManager oneDayIs = new MenuManager("&One Day in");
		mm.add(oneDayIs);
		mm.add(new Separator());
		mm.add(OpenSpecificPreferenceAction.CDM_PREFERENCES);
		
		//add the increasing times which have ratios which are integral, so they divide evenly in a day
		addClockRateAction(oneDayIs, "45 Seconds", 24.0 * 80.0);
		// 12 x 60 = 720, and 86,400 / 720 = 120 seconds.
		addClockRateAction(oneDayIs, "2 Minutes", 12.0 * 60.0);
		// 24 x 12 = 288, and 86,400 / 288 = 300 seconds.
		addClockRateAction(oneDayIs, "5 Minutes", 24.0 * 12.0);
		oneDayIs.add(new Separator());
		// A rate of 1 runs the demo clock at real speed.
		addClockRateAction(oneDayIs, "24 Hours", 1.0);
		//add a reset to Now and Normal Rate
		oneDayIs.add(new Action("Reset") {
			public void run() {
				setClockTimeAndRate(System.currentTimeMillis(), 1);
			}
		});
	}

	/**
	 * Creates a new action which sets and remembers a particular clock rate
	 * @param menu The menu in which this action appears
	 * @param actionName The name of the action
	 * @param rate The clock rate to set when the action is selected.
	 */
	public void addClockRateAction(MenuManager menu, String actionName, final double rate) {
		// Each call adds its own listener to the submenu, so every rate item re-checks itself
		// against the live clock rate before the menu shows. The 0.0001 tolerance allows for
		// floating-point differences, for example 1920.00001 still checks the 45 Seconds item.
		final ClockRateAction action = new ClockRateAction(actionName, rate);
		menu.add(action);
		menu.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				action.setChecked(Math.abs(rate - getClockRate()) < 0.0001);
			}
		});
	}
	
	/** A clock rate setting action, which can indicate if it is the current setting */
	public class ClockRateAction extends Action {

		/**
		 * Rate passed to setClockRate when the item is chosen.
		 */
		private final double rate;
		
		public ClockRateAction(String name, double rate) {
			super(name);
			this.rate = rate;
		}

		public void run() {
			setClockRate(rate);
		}
		
	}

	/** Sets the current time for the new clock, without altering the rate */
	public void setClockTime(final long time) {
		// The previous clock text is read only when INFO logging is enabled, because only the log
		// message uses it; syncClock is called on the session after the local change.
		String previousTime = null;
		if (DmnLoggers.BOT_CLOCK.isLoggable(Level.INFO))
			previousTime = tool.getSession().getCurrentDemoClock().toString();
		tool.getSession().getCurrentDemoClock().setTimeUtc(time);
		if (DmnLoggers.BOT_CLOCK.isLoggable(Level.INFO))
			DmnLoggers.BOT_CLOCK.info("LOCAL CLOCK time set to " + tool.getSession().getCurrentDemoClock() + " from " + previousTime);
		tool.getSession().syncClock();
	}
	
	/** Sets the current time and the rate of the clock */
	protected void setClockTimeAndRate(final long time, final double rate) {
		String previousTime = null;
		if (DmnLoggers.BOT_CLOCK.isLoggable(Level.INFO))
			previousTime = tool.getSession().getCurrentDemoClock().toString();
		// The rate is applied before the time is set; Reset uses this with the system time and a
		// rate of 1.
		tool.getSession().getCurrentDemoClock().setRate(rate);
		tool.getSession().getCurrentDemoClock().setTimeUtc(time);
		if (DmnLoggers.BOT_CLOCK.isLoggable(Level.INFO))
			DmnLoggers.BOT_CLOCK.info("LOCAL CLOCK time and rate set to " + tool.getSession().getCurrentDemoClock() + " from " + previousTime);
		tool.getSession().syncClock();
	}

	/** Gets the current clock rate */
	protected double getClockRate() {
		return tool.getSession().getCurrentDemoClock().getRate();
	}

	/** Sets the current clock rate */
	protected void setClockRate(double rate) {
		// Changes only the rate and leaves the current demo time where it is; ClockRateAction uses
		// it.
		String previousTime = null;
		if (DmnLoggers.BOT_CLOCK.isLoggable(Level.INFO))
			previousTime = tool.getSession().getCurrentDemoClock().toString();
		tool.getSession().getCurrentDemoClock().setRate(rate);
		if (DmnLoggers.BOT_CLOCK.isLoggable(Level.INFO))
			DmnLoggers.BOT_CLOCK.info("LOCAL CLOCK rate set to " + tool.getSession().getCurrentDemoClock() + " from " + previousTime);
		tool.getSession().syncClock();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.ViewPart#dispose()
	 */
	@Override
	public void dispose() {
		//unregister from updates
		ManagementConsoleGui.getInstance().removeNodeLifecycleListener(this);
		// Unregistering first stops further callbacks from scheduling work; the refresh thread and
		// display tasks stop through isDisposed once the canvas reports itself disposed.
		ManagementConsoleGui.getInstance().removeLoadListener(this);
		ManagementConsoleGui.getInstance().removeHandoverListener(this);
		mapImage.dispose();
		toolTip.dispose();
		super.dispose();
	}

	//--------------------------------------------------------------------------

	@Override
	public synchronized void onNodeProvisioned(NodeRecord node) {
		// Creates the location's summariser if this is the first node seen there, then schedules
		// an indicator refresh.
		getGeographyStats(node.getAddress(), true);
		updateIndicatorsAsync();
	}

	@Override
	public void onNodeRolledOut(NodeRecord node) {
		// A rolled-out node may be in a location with no summariser yet, so one is created if
		// needed.
		getGeographyStats(node.getAddress(), true);
		updateIndicatorsAsync();
	}

	@Override
	public void onNodeReverted(NodeRecord node) {
		// Membership is decided by each summariser's filter, so a reverted or released node needs
		// only a refresh; its location's summariser stays in place.
		updateIndicatorsAsync();
	}

	@Override
	public void onNodeReleased(NodeRecord node) {
		updateIndicatorsAsync();
	}

	@Override
	public void onMachineLoadReport(MachineLoadReport report) {
		// Load and workrate reports change the summarised figures, so both only schedule an
		// indicator refresh.
		updateIndicatorsAsync();
	}

	@Override
	public void onWorkrateReport(WorkrateReport report) {
		updateIndicatorsAsync();
	}

	@Override
	public void onHandoverStart(final String migrationId, final String segmentName, final NodeId oldMediator, final NodeId newMediator) {
		// Arrow state is changed only on the display thread, inside the synchronized handler.
		DisplayHelpers.executeDisplay(new Runnable() {
			public void run() {
				addHandover_display(migrationId, segmentName, oldMediator, newMediator);
			}
		});
	}

	@Override
	public void onHandoverComplete(final String migrationId) {
		DisplayHelpers.executeDisplay(new Runnable() {
			public void run() {
				removeHandover_display(migrationId);
			}
		});
	}

	@Override
	public void onHandoverFailure(final String migrationId, final String reason) {
		// A failed handover is handled like a completed one, so its arrow segment still fades and
		// can be removed.
		onHandoverComplete(migrationId);
	}

	/**
	 * Superseded transitions change no arrows here.
	 */
	@Override
	public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
	}

	//--------------------------------------------------------------------------

	public void setFocus() {
	}

	//--------------------------------------------------------------------------

	private boolean selectGeography(int x, int y) {
		// Selection works through the global node filter; if no location filter is installed,
		// clicks change nothing.
		NodeLocationFilter globalGeoFilter = ViewFilterManager.getFilter(
				ManagementConsoleGui.getInstance().getGlobalNodeFilter(), NodeLocationFilter.class);

		if (globalGeoFilter == null) {
			LOG.warning("Could not find global node-geography filter; geography selection has no effect");
			return false;
		}

		MontereyActiveLocation selectedLocation = null; 
		// The first indicator containing the point wins (in map iteration order when circles
		// overlap), and every indicator is set active only if it is that one, so at most one
		// circle is highlighted.
		for (Map.Entry<MontereyActiveLocation, StatusIndicator> entry : indicators.entrySet()) {
			MontereyActiveLocation location = entry.getKey();
			StatusIndicator indicator = entry.getValue();

			if (selectedLocation == null && indicator.containsPoint(x, y)) {
				selectedLocation = location;
			}

			indicator.setActive(location == selectedLocation);
		}
		// The filter is deactivated before its location is cleared and given its location before
		// being activated, so this code never leaves it active with a null location.
		if (selectedLocation == null) {
			globalGeoFilter.setActive(false);
			globalGeoFilter.setLocation(null);
			return false;
		} else {
			globalGeoFilter.setLocation(selectedLocation);
			globalGeoFilter.setActive(true);
			return true;
		}
		
	}

	//--------------------------------------------------------------------------

	private Dmn1ActivityInfo.NodeGroupActivitySummariser getGeographyStats(final NodeId nodeId, boolean createIfNeeded) {
		// Looks up the node's location, then returns the existing summariser for it or, when
		// asked, creates and stores one.
		final MontereyActiveLocation nodeLocation = getNodeLocation(nodeId);

		// The check and the insert run under one lock, so two callers for the same location create
		// only one summariser.
		synchronized (statsByGeography) {
			Dmn1ActivityInfo.NodeGroupActivitySummariser geo = statsByGeography.get(nodeLocation);
			if (geo == null && createIfNeeded) {
				Dmn1ActivityInfo activityInfo = (Dmn1ActivityInfo) ManagementConsoleGui.getInstance().getActivityInfo();
				// The summariser is named after the location's display name; its filter admits
				// nodes in this location that isIncludedInStats accepts, and admits none once the
				// view is disposed.
				geo = activityInfo.getGroupSummariser("GeographyView:"+nodeLocation.getLocation().getDisplayName(), new Filter<NodeRecord>() {
					public boolean accept(NodeRecord node) {
						if (isDisposed()) return false;
						if (LocationUtils.containsNode(nodeLocation, node) && isIncludedInStats(node)) {
							return true;
						} else {
							return false;
						}
					}
				});
				statsByGeography.put(nodeLocation, geo);				
			}
			return geo;
		}
	}

	/**
	 * Returns null when there is no session or the node is not in the session's cache.
	 */
	private MontereyActiveLocation getNodeLocation(NodeId nodeId) {
		ControlClientSession session = tool.getSession();
		NodeRecord nodeRecord = (session != null) ? session.getCachedNodeInfo().get(nodeId) : null;
		return (nodeRecord != null) ? nodeRecord.getMontereyActiveLocation() : null;
	}

	private Collection<NodeRecord> getNodesInLocation(MontereyActiveLocation location) {
		Collection<NodeRecord> nodeRecords = tool.getAllNodes();
		// Returns an empty set when no node list is available, so the type counts come out as
		// zeros.
		return (nodeRecords != null) ? LocationUtils.filterNodeRecordsByLocation(location, nodeRecords) : Collections.<NodeRecord>emptySet();
	}

	private boolean isIncludedInStats(NodeRecord node) {
		// The satellite LPP check comes first, so such nodes follow includeLppNodes before the
		// spare and LPP rules apply.
		if (Dmn1NodeTypes.isSatelliteLpp(node)) return includeLppNodes;
		if (Dmn1NodeTypes.isSpare(node)) return false;
		if (Dmn1NodeTypes.isLpp(node)) return false;
		return true;
	}

	//--------------------------------------------------------------------------

	private StatusIndicator getIndicatorForLocation(int x, int y) {
		// Returns the first circle that contains the point, or null; the paint listener uses it
		// for the tooltip.
		for (StatusIndicator i : indicators.values()) {
			if (i.containsPoint(x, y)) {
				return i;
			}
		}
		return null;
	}

	//--------------------------------------------------------------------------
	/** Updates indicators, using async, so that it doesn't matter what thread is invoked from */  
	private final DisplayHelpers.ReRunnableDisplayTask updateIndicators = new DisplayHelpers.ReRunnableDisplayTask(
			new Runnable() {public void run() {updateIndicators_display();}});	
	/**
	 * Safe to call from any thread; the indicator work itself runs in updateIndicators_display on
	 * the display thread.
	 */
	private void updateIndicatorsAsync() {
		updateIndicators.refresh();
	}
	/** Redraws the map, using async, so that it doesn't matter what thread is invoked from */  
	private final DisplayHelpers.ReRunnableDisplayTask redrawMap = new DisplayHelpers.ReRunnableDisplayTask(
			new Runnable() {public void run() {if (mapCanvas.isDisposed()) return; mapCanvas.redraw();}});	
	/**
	 * Used by the arrow remover thread, which must not call redraw directly.
	 */
	private void redrawMapAsync() {
		redrawMap.refresh();
	}

	private Point getPixelCoordinates(double[] normalisedXY) {
		Rectangle bounds = mapCanvas.getBounds();
		// Coordinates are truncated to whole pixels: (0.25, 0.5) on a 600x300 canvas gives (150,
		// 150).
		return new Point((int)(bounds.width * normalisedXY[0]), (int)(bounds.height * normalisedXY[1]));
	}

	/**
	 * Called on resize; it re-derives every circle centre and arrow endpoint from normalised
	 * coordinates, because pixel positions depend on the current canvas size.
	 */
	private synchronized void recalculateGeometry() {
		for (Map.Entry<MontereyActiveLocation,StatusIndicator> entry : indicators.entrySet()) {
			MontereyActiveLocation location = entry.getKey();
			Point centre = getPixelCoordinates(location.getLocation().getMontereyNormalisedCoordinates());
			StatusIndicator indicator = indicators.get(location);
			if (indicator == null) {
				indicators.put(location, indicator = new StatusIndicator(centre));
			} else {
				indicator.setCentre(centre);
			}
		}

		for (Map.Entry<GeographyPair,MigrationArrow> entry : arrows.entrySet()) {
			GeographyPair pair = entry.getKey();
			MigrationArrow arrow = entry.getValue();
			Point from = getPixelCoordinates(pair.getSource().getLocation().getMontereyNormalisedCoordinates());
			Point to = getPixelCoordinates(pair.getDestination().getLocation().getMontereyNormalisedCoordinates());
			arrow.setEndpoints(from, to);
		}
	}

	private boolean isDisposed() {
		// Returns false before the canvas exists as well as while it is live.
		if (mapCanvas != null && mapCanvas.isDisposed()) return true;
		return false;
	}

	/**
	 * For each location with a summariser, counts node types, asks the format provider for a
	 * colour and diameter, builds the tooltip text, and updates or creates that location's circle.
	 */
	protected synchronized void updateIndicators_display() {
		if (isDisposed())
			return;

		for (Map.Entry<MontereyActiveLocation,Dmn1ActivityInfo.NodeGroupActivitySummariser> entry : statsByGeography.entrySet()) {
			MontereyActiveLocation location = entry.getKey();
			Dmn1ActivityInfo.NodeGroupActivitySummariser groupStats = entry.getValue();
			// The node list is read again for the type counts, while the summariser supplies the
			// load figures.
			Collection<NodeRecord> nodes = getNodesInLocation(location);

			int lppCount = 0;
			int mrCount = 0;
			int mCount = 0;
			int tpCount = 0;
			int botCount=0;
			for (NodeRecord node : nodes) {
				// Each node is counted once, in the first matching type in this order; nodes
				// matching none of these types are not counted.
				if (Dmn1NodeTypes.isMediator(node)) {
					mCount++;
				} else if (Dmn1NodeTypes.isSatelliteLpp(node)) {
					botCount++;
				} else if (Dmn1NodeTypes.isTProxy(node)) {
					tpCount++;
				} else if (Dmn1NodeTypes.isMRouter(node)) {
					mrCount++;
				} else if (Dmn1NodeTypes.isLpp(node)) {
					lppCount++;
				}
			}
			Color colour = geoDrawingProvider.getColour(groupStats);
			int diameter = geoDrawingProvider.getDiameter(groupStats);

			// With 1 LPP, 2 routers, 3 mediators, 1 proxy and 2 satellites, the second line reads
			// "On a 1-2-3-1 with 2 bots".
			String tooltipText = 
				location.getLocation().getDisplayName()+"\n"
				+groupStats.getNodeCount()+" nodes reporting (excluding lpps)\nOn a "+lppCount+"-"+mrCount+"-"+mCount+"-"+tpCount+
				((botCount>0) ? " with "+botCount+" bots " : "")+"\n"+
				MessageFormat.format("\nmean cpu load: {0,number,#.#%}", groupStats.getAveageMachineLoad())+
				MessageFormat.format("\nmean msgs/sec: {0,number,#.#}", groupStats.getAverageMsgsPerSecInbound())+
				MessageFormat.format("\nmax msg backlog: {0,number,#}", groupStats.getMaxCommsQueueLength());

			// A location without normalised coordinates gets no circle and logs the warning again
			// on every pass.
			StatusIndicator indicator = indicators.get(location);
			if (indicator == null) {
				double[] coords = location.getLocation().getMontereyNormalisedCoordinates();
				if (coords == null) 
				{
					LOG.warning("location does not define normalised coordinates; cannot be displayed ("+location+")");
					continue;
				}
				
				Point centre = getPixelCoordinates(coords);
				indicators.put(location, indicator = new StatusIndicator(centre));
			}
			indicator.update(diameter, colour, tooltipText);
		}
		// A redraw is requested once after all circles are updated.
		mapCanvas.redraw();
	}

	//==========================================================================

	/** Provides visual formatting for each node group */
	public static abstract class GeographyDrawingFormatProvider {
		/**
		 * Used to fetch system colours, which the display owns, so providers never dispose them.
		 */
		protected Display display;

		public GeographyDrawingFormatProvider(Display display) {
			super();
			this.display = display;
		}

		public abstract Color getColour(Dmn1ActivityInfo.NodeGroupActivitySummariser geo);

		/** By default the diameter is scaled by the square root of the number of nodes */ 
		public int getDiameter(Dmn1ActivityInfo.NodeGroupActivitySummariser stats) {
			// Area grows with node count: 0 nodes gives 5 pixels, 4 nodes gives 5 + 2 x 15 = 35,
			// and 9 nodes gives 50.
			return 5 + (int)(Math.sqrt(stats.getNodeCount()) * 15);
		}
	}

	//--------------------------------------------------------------------------

	/** Geography drawing format provider, based on machine load reports */
	public static class MachineLoadBasedColourProvider extends GeographyDrawingFormatProvider {
		public MachineLoadBasedColourProvider(Display display) {
			super(display);
		}

		@Override
		public Color getColour (Dmn1ActivityInfo.NodeGroupActivitySummariser geo) {
			// Average load is a fraction: exactly 0 is grey, 0.5 is dark blue, 0.85 is dark green,
			// and 0.98 or more is dark red.
			double aggregateLoad = geo.getAveageMachineLoad();
			if (aggregateLoad == 0) {
				return display.getSystemColor(SWT.COLOR_DARK_GRAY);
			} else if (aggregateLoad < 0.8) {
				return display.getSystemColor(SWT.COLOR_DARK_BLUE);
			} else if (aggregateLoad < 0.98) {
				return display.getSystemColor(SWT.COLOR_DARK_GREEN);
			} else {
				return display.getSystemColor(SWT.COLOR_DARK_RED);
			}
		}
	}

	//--------------------------------------------------------------------------

	/** Geography drawing format  provider, based on a workrate "traffic light" */
	public static class WorkrateBasedColourProvider extends GeographyDrawingFormatProvider {
		/**
		 * Both watermarks are in inbound messages per second, compared against the group's
		 * average.
		 */
		private final double lowTargetWatermark;
		private final double highTargetWatermark;
		private final double maxQueueLength;

		public WorkrateBasedColourProvider(Display display, double lowTargetWatermark, double highTargetWatermark, double maxQueueLength) {
			super(display);
			this.lowTargetWatermark = lowTargetWatermark;
			this.highTargetWatermark = highTargetWatermark;
			this.maxQueueLength = maxQueueLength;
		}

		@Override
		public Color getColour (Dmn1ActivityInfo.NodeGroupActivitySummariser geo) {

			double queueLength = geo.getMaxCommsQueueLength();
			// A backlog above the limit marks the group red, whatever its message rate.
			if (queueLength > maxQueueLength) {
				return display.getSystemColor(SWT.COLOR_DARK_RED);
			}

			double mps = geo.getAverageMsgsPerSecInbound();
			// Only an exactly zero rate counts as idle.
			if (mps == 0) {
				return display.getSystemColor(SWT.COLOR_DARK_GRAY);
			} else if (mps < lowTargetWatermark) {
				return display.getSystemColor(SWT.COLOR_DARK_BLUE);
			} else if (mps < highTargetWatermark) {
				return display.getSystemColor(SWT.COLOR_DARK_GREEN);
			} else {
				return display.getSystemColor(SWT.COLOR_GREEN);
			}
		}
	}

	/** Colouring is based not on the values configured in the simplified policy,
	 *  but instead on the actual average number of messages, the max queue length
	 *  of the node group, and the average target number of messages read from the
	 *  nodes in the group, and the variance on that target.
	 */ 
	public static class NodeTargetWorkrateBasedColourProvider extends GeographyDrawingFormatProvider {
		
		private final double maxQueueLength;
		private final ControlClientSession session;

		public NodeTargetWorkrateBasedColourProvider(Display display, ControlClientSession cdmScriptSession, int maxQueueLength) {
			super(display);
			session = cdmScriptSession;
			this.maxQueueLength = maxQueueLength;
		}

		@Override
		public Color getColour(Dmn1ActivityInfo.NodeGroupActivitySummariser geo) {
			// Used unless the session can supply a deployment descriptor to derive the domain
			// from.
			String domainIdForPolicy = "DEFAULT";
			Collection<NodeId> nodes = geo.getNodes();
			Collection<NodeRecord> nodeRecords = new ArrayList<NodeRecord>();
			Map<NodeId, NodeRecord> cachedNodeRecords = ManagementConsoleGui.getInstance().getSession().getCachedNodeInfo();
			// Nodes missing from the session cache are left out of the target computation.
			for (NodeId node: nodes){
				NodeRecord nodeRecord = cachedNodeRecords.get(node);
				if (nodeRecord != null){ 
					nodeRecords.add(nodeRecord);
				 }
			}
			if (session instanceof AbstractDmnControlClientSession){						
				domainIdForPolicy = PolicyUtil.DOMAIN_IDENTIFIER_FOR_POLICIES(((AbstractDmnControlClientSession)session).getDeploymentDescriptor());														
			}
			
			// Index 0 is the mean target rate and index 1 its relative variance; both come from
			// the group's own node records.
			double[] targetAndVariance = SimplifiedWatermarkPolicyConfiguration.computeOverallMeanAndVariance(nodeRecords, domainIdForPolicy);
			
			double queueLength = geo.getMaxCommsQueueLength();
			// This backlog check comes before any rate band; with the limit of 40 from
			// createPartControl, a queue of 41 is dark red.
			if (queueLength > maxQueueLength) {
				return display.getSystemColor(SWT.COLOR_DARK_RED);
			}

			double mps = geo.getAverageMsgsPerSecInbound();
			// the dark gray is reserved for "looks idle"
			if (mps < 0.01) {
				return display.getSystemColor(SWT.COLOR_DARK_GRAY);
			} else
				// Dark blue is well below the target
			if (mps < (targetAndVariance[0] * (1.0 - 2*targetAndVariance[1]))) {
				return display.getSystemColor(SWT.COLOR_DARK_BLUE);
			}  else
				// Dark green is around the target
			if (mps < (targetAndVariance[0] * (1.0 + targetAndVariance[1]))) {
				return display.getSystemColor(SWT.COLOR_DARK_GREEN);
			} 
				// green is somewhat above the target
				else if (mps < targetAndVariance[0] * (1.0 + 2*targetAndVariance[1])) {
				return display.getSystemColor(SWT.COLOR_GREEN);
				// but red is critically loaded
			}
			return display.getSystemColor(SWT.COLOR_RED);
		}

	}

	//==========================================================================

	private synchronized void addHandover_display(String migrationId, String segmentName, NodeId oldMediator, NodeId newMediator) {
		// Handovers are drawn only when both mediators are known, sit in different locations and
		// have map coordinates; otherwise the method returns without drawing.
		if (isDisposed()) return;

		if (oldMediator == null || newMediator == null) {
			return;
		}

		MontereyActiveLocation sourceLocation = getNodeLocation(oldMediator);
		MontereyActiveLocation destinationLocation = getNodeLocation(newMediator);
		// The comparison is by reference, so two nodes reporting the same location object get no
		// arrow; two null locations also return here, with no log.
		if (sourceLocation == destinationLocation) return;
		if (sourceLocation == null || destinationLocation == null) {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Cannot display handover of "+segmentName+" from "+oldMediator+" to "+newMediator+
						" as location info not found; node may have shutdown?");
			}
			return;
		}

		if (sourceLocation.getLocation().getMontereyNormalisedCoordinates() == null) {
			LOG.warning("Cannot display handover of "+segmentName+" from "+oldMediator+" to "+newMediator+
					" as source location '"+sourceLocation+"' has no coordinate information");
			return;
		}
		if (destinationLocation.getLocation().getMontereyNormalisedCoordinates() == null) {
			LOG.warning("Cannot display handover of "+segmentName+" from "+oldMediator+" to "+newMediator+
					" as destination location '"+destinationLocation+"' has no coordinate information");
			return;
		}
		
		// GeographyPair equality decides whether this migration joins an existing arrow or creates
		// a new one.
		GeographyPair geographies = new GeographyPair(sourceLocation, destinationLocation);
		MigrationArrow arrow = arrows.get(geographies);
		if (arrow == null) {
			arrows.put(geographies, arrow = createArrow(sourceLocation, destinationLocation));
		}
		// An unknown segment name adds no stripe, but the migration id is still recorded so its
		// completion is handled.
		arrow.addSegment(migrationId, segmentName);

		migrations.put(migrationId, geographies);
		mapCanvas.redraw();
	}

	private synchronized void removeHandover_display(String migrationId) {
		if (isDisposed()) return;

		// An id that was never recorded, for example a handover that was skipped above, ends here
		// with no effect.
		final GeographyPair geographies = migrations.remove(migrationId);
		if (geographies == null) 
			return;

		final MigrationArrow arrow = arrows.get(geographies);
		if (arrow == null) 
			return;

		//remove segment
		arrow.removeSegmentFade(migrationId);
		// Waits 2 seconds, longer than the 500 ms fade, then under the view lock removes the arrow
		// only if it has no segments left, so a migration started meanwhile on the same pair keeps
		// the arrow.
		CloudsoftThreadFactory.createThread("AsyncArrowRemover", 
				new Runnable() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {}
				synchronized(GeographyView.this) {
					if (arrow.isEmpty()) arrows.remove(geographies);
					redrawMapAsync();
				}
			}
		}, true);
	}

	private MigrationArrow createArrow(MontereyActiveLocation source, MontereyActiveLocation destination) {
		// Callers have already checked that both locations have normalised coordinates.
		Point startPoint = getPixelCoordinates(source.getLocation().getMontereyNormalisedCoordinates());
		Point endPoint = getPixelCoordinates(destination.getLocation().getMontereyNormalisedCoordinates());
		return new MigrationArrow(startPoint, endPoint);
	}

	//==========================================================================

	private static class GeographyPair {
		/**
		 * Map key for arrows, ordered from source to destination, so A to B and B to A get
		 * separate arrows.
		 */
		private final MontereyActiveLocation source;
		private final MontereyActiveLocation destination;

		public GeographyPair(MontereyActiveLocation source, MontereyActiveLocation destination) {
			super();
			this.source = source;
			this.destination = destination;
		}

		public MontereyActiveLocation getSource() {
			return source;
		}

		public MontereyActiveLocation getDestination() {
			return destination;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Null locations hash as 0, so a pair with a missing side can still be hashed.
			result = prime * result + ((destination == null) ? 0 : destination.hashCode());
			result = prime * result + ((source == null) ? 0 : source.hashCode());
			return result;
		}

		/**
		 * A GeographyPair is equal iff both its source and destination locations match.
		 */
		@Override
		public boolean equals(Object other) {
			// Locations are compared with LocationUtils.matchesLocation rather than equals.
			if (other instanceof GeographyPair && 
					LocationUtils.matchesLocation(source, ((GeographyPair)other).source) && 
					LocationUtils.matchesLocation(destination, ((GeographyPair)other).destination)) {
				return true;
			} else {
				return false;
			}
		}		
	}

	//==========================================================================

	/**
	 * A translucent sun shadow that is drawn on the canvas
	 */
	public class SunShadow {
		/**
		 * Applied to the shadow fill on every paint; 35 in this view.
		 */
		private final int alpha;
		private final Color fillcolor;
		/**
		 * Rebuilt on every paint; the previous path is disposed first to release its native
		 * resource.
		 */
		private Path path;
		//indicates if the user is currently dragging it
		private boolean dragging = false;
		//indicates the coordinates of the mouse cursor
		private int mx = 0, my = 0;
		//indicates if the canvas is currently clicked
		private boolean clicked = false;
		//indicates the current horizontal offset
		float hOffset = 0.0f;
		//the colour of the sun shadow during dragging
		private final Color selection;
		//canvas size
		int width, height;

		/**
		 * Creates a sun shadow with a fill colour, alpha and selection colour.
		 * @param color
		 * @param alpha
		 * @param selection
		 */
		SunShadow(Color color, int alpha, Color selection) {
			this.fillcolor = color;
			this.selection = selection;
			this.alpha = alpha;
		}

		public void mouseUp(MouseEvent e) {
			clicked = false;
			// dragging becomes true only in paint, so a release with no paint since the press
			// leaves the clock unchanged.
			if (dragging) {
				dragging = false;		
				// Read the current clock, keep its day, and set the time in
				// the day from the shadow position.
				CdmClock clock=ManagementConsoleGui.getInstance().getSession().getCurrentDemoClock();
				final long oldTime = clock.getTimeUtc();
				// Keeps the UTC day of the current demo time and replaces the time of day with the
				// shadow's fraction of the width. With width 800 and hOffset 200, the new time is
				// a quarter day, 6 hours, after the start of that day.
				setClockTime((long) (oldTime - oldTime%MILLIS_IN_DAY
						+ hOffset/width * MILLIS_IN_DAY));
			}
		}

		/**
		 * mx and my are updated only while dragging, so each move adds just the distance since the
		 * previous move.
		 */
		public void mouseMove(MouseEvent e) {
			if (e==null) return;		// paranoia
			if (clicked && dragging) {
				// Dragging right lowers the offset; the loops wrap it back into 0 to width. With
				// width 800, an offset of 10 and a move 30 pixels right, the offset goes to -20
				// and then wraps to 780.
				hOffset += (mx - e.x);
				while (hOffset < 0) hOffset += width;
				while (hOffset > width) hOffset -= width;
				mx = e.x;
				my = e.y;
			}
		}

		public void mouseDown(MouseEvent e) {
			// Only the first press records the start position; paint turns the press into a drag.
			if (!clicked) {
				clicked = true;
				mx = e.x;
				my = e.y;
			}
		}
		/**
		 * Returns the path built by the last paint, or null before the first paint.
		 */
		public Path getPath() {
			return path;
		}

		public void paint(GC gc, Rectangle canvasBounds) {
			// Stored for the mouse handlers, which wrap and convert the offset using the last
			// painted width.
			width = canvasBounds.width;
			height = canvasBounds.height;

			//if it is not dragging
			if (!dragging) {
				//if the canvas is clicked
				if (clicked) {
					//set dragging to true
					dragging = true;
				} else {
					//...otherwise get the time within the day
					long millisSinceLocalEpoch = ManagementConsoleGui.getInstance().getSession().getCurrentDemoClock().getTimeUtc() % MILLIS_IN_DAY;
					//then calculate the horizontal offset
					hOffset = (1f * millisSinceLocalEpoch / MILLIS_IN_DAY) * width;
				}
			}
			
			// The season comes from the real system calendar, not the demo clock; only the
			// horizontal position follows demo time.
			final GregorianCalendar cal = new GregorianCalendar();
			// Calendar months count from 0, so 11 is December; t is measured from 21 December of
			// the previous year and can exceed a year in late December.
			long millisSinceWinterSolstice = cal.getTimeInMillis() - new GregorianCalendar(cal.get(Calendar.YEAR) - 1, 11, 21).getTimeInMillis();
			// Shifting t by a quarter year makes this true for t within a quarter year either side
			// of the solstice, that is from t=0 up to a quarter year and from three quarters of a
			// year onwards.
			boolean isWinter = (millisSinceWinterSolstice + MILLIS_IN_YEAR/4) % MILLIS_IN_YEAR  < MILLIS_IN_YEAR / 2;
			//vertical offset of the shadow edge, following the season
			final float vOffset = (float) (0.2 * Math.cos( Math.PI + 2 * Math.PI * millisSinceWinterSolstice / MILLIS_IN_YEAR) * height);
			// Outside the winter half the shadow is drawn from the other side, so its horizontal
			// phase is moved by half the width and wrapped back into the canvas.
			float rhOffset = hOffset;
			if (!isWinter) {
				rhOffset += 0.5f * width;
				if (rhOffset > width) {
					rhOffset -= width;
				}
			}
					
			if (path != null) path.dispose();
			path = new Path(gc.getDevice());
			// The outline starts at -rhOffset and spans two widths, so for any offset between 0
			// and width it covers the whole canvas.
			path.moveTo(-rhOffset, vOffset);		//left
			
			//these control the scalloped edge
			float w = 0.25f + 0.15f * (float) Math.pow(1 - Math.abs(5*vOffset/height), 3);
			float h = 0.0f;
			
			// Each dip reaches 1.2 heights below vOffset, deeper than the canvas.
			final float rHeight = height * 1.2f;
			// Each pair of cubics draws one period, down from vOffset to the dip at the half-width
			// and back up; two pairs cover both copies of the width.
			path.cubicTo(width*(w+0f *1f)-rhOffset, vOffset+rHeight*(0f *1f+h), width*(0.5f-w)-rhOffset, vOffset+rHeight*(1f-h), width*0.5f-rhOffset, vOffset+rHeight);
			path.cubicTo(width*(w+0.5f *1f)-rhOffset, vOffset+rHeight*(1f-h), width*(1f-w)-rhOffset, vOffset+rHeight*(0f *1f+h), width*1f-rhOffset, vOffset);
			path.cubicTo(width*(w+1f *1f)-rhOffset, vOffset+rHeight*(0f *1f+h), width*(1.5f-w)-rhOffset, vOffset+rHeight*(1f-h), width*1.5f-rhOffset, vOffset+rHeight);
			path.cubicTo(width*(w+1.5f *1f)-rhOffset, vOffset+rHeight*(1f-h), width*(2f-w)-rhOffset, vOffset+rHeight*(0f *1f+h), width*2f-rhOffset, vOffset);
			// The shape is closed along the top edge in the winter half and along twice the height
			// otherwise, which decides which side of the curve is filled.
			path.lineTo(width*2-rhOffset, isWinter ? 0 : height*2);		//right
			path.lineTo(-rhOffset, isWinter ? 0 : height*2);		//bottom		
			path.lineTo(-rhOffset, vOffset);		//left
			path.close();
			
			gc.setBackground(fillcolor);
			gc.setAntialias(SWT.ON);
			// The alpha stays set on the GC after this method returns.
			gc.setAlpha(alpha);

			// While dragging, the shadow is filled and outlined in the selection colour with a
			// dotted 3-pixel line.
			if (dragging) {
				gc.setLineStyle(SWT.LINE_DOT);
				gc.setForeground(selection);
				gc.setLineWidth(3);
				gc.drawPath(path);
				gc.setBackground(selection);
				gc.fillPath(path);
			} else {
				gc.setBackground(fillcolor);	
				gc.fillPath(path);
			}
		}
	}

	//==========================================================================

	// Represents a single location in the map
	private class StatusIndicator {

		/**
		 * Pixel centre, derived from normalised coordinates and reset by recalculateGeometry.
		 */
		private Point centre;
		/**
		 * Top-left of the bounding square used to draw the circle; it is recomputed whenever the
		 * centre or diameter changes.
		 */
		private Point topLeft;
		/**
		 * Zero until the first update, so a new indicator contains only points exactly at its
		 * centre.
		 */
		private int diameter;
		private Color colour;
		private String tooltipText;
		private boolean isActive;

		public StatusIndicator(Point centre) {
			this.centre = centre;
		}

		/**
		 * Uses the current diameter, so the circle stays centred after a resize.
		 */
		public void setCentre(Point centre) {
			this.centre = centre;
			this.topLeft = new Point(centre.x - diameter/2, centre.y - diameter/2);
		}

		public void update(int diameter, Color colour, String tooltipText) {
			// The top-left is recomputed only when the size changes; a move goes through setCentre
			// instead.
			if (diameter != this.diameter) {
				this.topLeft = new Point(centre.x - diameter/2, centre.y - diameter/2);
				this.diameter = diameter;
			}

			this.colour = colour;
			this.tooltipText = tooltipText;
		}

		public boolean containsPoint(int x, int y) {
			int xDiff = centre.x - x;
			int yDiff = centre.y - y;
			int distanceSquared = (xDiff*xDiff) + (yDiff*yDiff);
			// The circle test uses integer arithmetic: with diameter 35 the limit is 1225/4 = 306,
			// so a point 17 pixels away (289) is inside and one 18 pixels away (324) is outside.
			if (distanceSquared <= diameter*diameter/4) {
				return true;
			} else {
				return false;
			}
		}

		public String getTooltipText() {
			return tooltipText;
		}

		public void setActive(boolean isActive) {
			this.isActive = isActive;
		}

		/**
		 * The fill is drawn at alpha 64 under an outline at 128, or a 4-pixel outline at 192 when
		 * the circle is the selected location.
		 */
		public void paint(GC gc) {
			gc.setBackground(colour);
			gc.setForeground(colour);
			gc.setAntialias(SWT.ON);

			gc.setAlpha(64);
			gc.fillOval(topLeft.x, topLeft.y, diameter, diameter);

			gc.setLineWidth(isActive ? 4 : 1);
			gc.setLineStyle(SWT.LINE_SOLID);
			gc.setAlpha(isActive ? 192 : 128);

			gc.drawOval(topLeft.x, topLeft.y, diameter, diameter);
		}
	}

	/**
	 * A set of stacked arrows between two pixel points, one stripe per active migration on that
	 * location pair.
	 */
	protected class MigrationArrow {
		private Point from;
		private Point to;
		/**
		 * Arrowhead length in pixels along the line, the same for every stripe.
		 */
		private final int headLength = 30;

		public MigrationArrow(Point from, Point to) {
			this.from = from;
			this.to = to;
		}

		/**
		 * Keyed by migration id, while segmentFades is keyed by segment display name.
		 */
		Map<String,SegmentRecord> segments = new ConcurrentHashMap<String,SegmentRecord>();
		//maps segment names to fade 
		Map<String,Double> segmentFades = new ConcurrentHashMap<String,Double>();

		/**
		 * Animates the stripe over 500 ms, then removes it; an id with no stripe returns at once.
		 */
		public void removeSegmentFade(final String migrationId) {
			final SegmentRecord s = segments.get(migrationId);
			if (s == null) return;
			animation.startAnimation(new AnimationSupport.Animatable() {
				public void updateAnimation(double percentCompleted) {
					// The animation progress is stored as the fade value that paint multiplies
					// into the alpha; from 0.999 on, the fade entry and the segment are removed.
					if (percentCompleted < 0.999)
						segmentFades.put(s.getDisplayName(), percentCompleted);
					else {
						segmentFades.remove(s.getDisplayName());
						removeSegmentNow(migrationId);
					}
				}				
			},500);
		}

		public void removeSegmentNow(String migrationId) {
			segments.remove(migrationId);
		}

		public boolean isEmpty() {
			return segments.isEmpty();
		}

		/**
		 * The segment is looked up by name; unknown names add nothing.
		 */
		public void addSegment(String migrationId, String segmentName) {
			SegmentRecord sr = ManagementConsoleGui.getInstance().getSegmentRecord(segmentName);
			if (sr == null) return;
			segments.put(migrationId, sr);
		}

		public void setEndpoints(Point from, Point to) {
			this.from = from;
			this.to = to;
		}

		/**
		 * Returns the seven-point arrow outline. From (0,0) to (100,0) with width 10: stem
		 * half-width 5, head half-width 17.5, head base at x=70, so the points are (100,0),
		 * (70,-17), (70,-5), (0,-5), (0,5), (70,5), (70,17).
		 */
		private int[]recalculate(int arrowWidth)  {
			double sw = arrowWidth * 0.5;
			
			double lineLength = 0;

			double hw = sw * 2 + 7.5;

			int xDiff = to.x - from.x;
			int yDiff = to.y - from.y;
			lineLength += Math.sqrt(xDiff*xDiff + yDiff*yDiff);

			// The head base lies headLength pixels back from the tip along the line.
			double headBaseMidX = to.x - (xDiff * (headLength / lineLength));
			double headBaseMidY = to.y - (yDiff * (headLength / lineLength));

			//the vectors from the arrow head base midpoint 
			//to it's two corners need to be normal to the vector
			//representing the line
			double headDiffX = yDiff * (hw / lineLength);
			// Swapping the line's x and y components gives a perpendicular; the signs below put
			// the right side at y minus and the left side at y plus.
			double headDiffY = xDiff * (hw / lineLength);

			double stemDiffX = yDiff * (sw / lineLength);
			double stemDiffY = xDiff * (sw / lineLength);

			double headRightCornerX = headBaseMidX + headDiffX;
			double headRightCornerY = headBaseMidY - headDiffY;

			double headLeftCornerX = headBaseMidX - headDiffX;
			double headLeftCornerY = headBaseMidY + headDiffY;

			double headRightShoulderX = headBaseMidX + stemDiffX;
			double headRightShoulderY = headBaseMidY - stemDiffY;

			double headLeftShoulderX = headBaseMidX - stemDiffX;
			double headLeftShoulderY = headBaseMidY + stemDiffY;

			double baseRightCornerX = from.x + stemDiffX;
			double baseRightCornerY = from.y - stemDiffY;

			double baseLeftCornerX = from.x - stemDiffX;
			double baseLeftCornerY = from.y + stemDiffY;

			// The layout is tip (0-1), right head corner (2-3), right shoulder (4-5), right base
			// (6-7), left base (8-9), left shoulder (10-11) and left head corner (12-13); paint
			// relies on these indices.
			int[] outlineCoords = new int[] {
					(int)to.x, (int)to.y,
					(int)headRightCornerX, (int)headRightCornerY,
					(int)headRightShoulderX, (int)headRightShoulderY,
					(int)baseRightCornerX, (int)baseRightCornerY,
					(int)baseLeftCornerX, (int)baseLeftCornerY,
					(int)headLeftShoulderX, (int)headLeftShoulderY,
					(int)headLeftCornerX, (int)headLeftCornerY	
			};

			return  outlineCoords;
		}

		//returns the arrow width for the given segment index
		private int calcArrowWidth(int index) {
			// Index 0 is the innermost stripe; each following index asks TopologyEdge for the next
			// width.
			return TopologyEdge.getHandoverArrowWidth(index);
		}

		/**
		 * Segments are drawn from the inner stripe outwards, and each new arrow fills only the
		 * band between its outline and the previous one, so every stripe keeps its own segment
		 * colour.
		 */
		public void paint(GC gc) {
			try
			{
				int[] last = (int[])null;
				int points[] = (int[])null;
				int lastArrowWidth = -1;

				int i = 0;

				int oldLineWidth = gc.getLineWidth();
				gc.setLineWidth(1);

				int lastLineWidth = 0;
				for (SegmentRecord sr : segments.values()) {
					int thisArrowWidth = calcArrowWidth(i++);
					// When two consecutive widths are equal, no further stripes are drawn and the
					// last drawn arrow is outlined in black at 3 pixels instead.
					if (thisArrowWidth == lastArrowWidth) {
						//if the widths stop growing, stop filling and outline
						//the last arrow with a thicker black line
						gc.setForeground(ManagementConsoleGui.getInstance().getColorRegistry().getSwtColor(gc.getDevice(), CloudsoftColor.BLACK));
						lastLineWidth = 3;
						break;
					}
					Color colour = ManagementConsoleGui.getInstance().getColorRegistry().getSwtColorForSegment(gc.getDevice(), sr.getUid());

					points = recalculate(thisArrowWidth);

					gc.setForeground(colour);
					gc.setBackground(colour);

					//fade the fill if this segment is being removed
					Double fade = segmentFades.get(sr.getDisplayName());
					// Segments that are not fading are drawn at full alpha, 192.
					if (fade == null) fade = 1.0;
					gc.setAlpha((int)(fade * 192));

					// The first stripe is filled whole; each later one is filled as two bands.
					if (last == null) {
						gc.fillPolygon(points);
					} else {
						//fill two half arrows
						int[] halfPoints = new int[points.length];
						//the tip and right side of the new arrow are the first eight values
						System.arraycopy(points, 0, halfPoints, 0, 8);
						//closed by the right side of the previous arrow, in reverse
						System.arraycopy(last, 6, halfPoints, 8, 2);
						System.arraycopy(last, 4, halfPoints, 10, 2);
						System.arraycopy(last, 2, halfPoints, 12, 2);
						// The first band runs from the new tip down the new right side to its base
						// and back up the previous right side; the second reuses the tip, runs
						// down the new left side and back up the previous left side.
						gc.fillPolygon(halfPoints);
						//the left side of the new arrow
						System.arraycopy(points, 8, halfPoints, 2, 6);
						//closed by the left side of the previous arrow, in reverse
						System.arraycopy(last, 12, halfPoints, 8, 2);
						System.arraycopy(last, 10, halfPoints, 10, 2);
						System.arraycopy(last, 8, halfPoints, 12, 2);
						gc.fillPolygon(halfPoints);

					}
					last = points;
					lastArrowWidth = thisArrowWidth;
				}
				// Runs only after the loop stopped on a repeated width.
				if (lastLineWidth > 0 && points != null) {
					gc.setLineWidth(lastLineWidth);
					gc.drawPolygon(points);
				}

				//restore the old line width
				gc.setLineWidth(oldLineWidth);
			}
			//if anything unexpected happens, log it and continue
			catch (Exception e) {
				// Any failure is logged and this arrow is abandoned for the frame, so other arrows
				// and later redraws still draw.
				LOG.log(Level.SEVERE, "GeographyView, paint problem: "+e, e);
			}
		}
	}
}
