/*
 * An Eclipse view that totals the running cost of nodes spread across active cloud locations and
 * shows it beside the savings against a baseline comparison topology. createPartControl builds the
 * widgets, and each application or control-plane change tears them down and rebuilds them through
 * populateViewContents. That method sets the demo clock, builds a per-location GeographyCost map,
 * resets the counters and makes a refresh thread. Each refresh tick re-counts nodes per location,
 * multiplies each location's hourly price by its node count and the elapsed hours, and adds the
 * result to running totals. The comparison total uses the same prices with a baseline node count
 * split by per-location ratios, taken from an even spread or from a snapshot. The view menu
 * switches suspend, resume, reset, scaling, topography and node filter, and these mostly change
 * fields that the next refresh reads.
 */
package com.soltator.monterey.management.swt;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.management.swt.filters.CompositeFilter;
import com.soltator.monterey.management.swt.filters.Filter;
import com.soltator.monterey.management.swt.filters.InverseFilter;
import com.soltator.monterey.management.swt.filters.NodeLocationFilter;
import com.soltator.monterey.management.swt.filters.NodeTypeFilter;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.policy.InterGeographyCostPolicy;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.TimeUtils;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.soltator.utils.eclipse.swt.ControlHelpers;
import com.soltator.utils.eclipse.swt.DisplayHelpers;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class CostEvaluationView extends ViewPart implements CdmControlClientAspects.ApplicationChangeListener, CdmControlClientAspects.ControlPlaneChangeListener {

    static final Logger LOG = Loggers.getLogger(CostEvaluationView.class);
    
    public final static String ID = "com.soltator.monterey.management.nodes.costEvaluationView";

    private Composite parent;
    private ManagementConsoleGui tool;
    private boolean gotControlPlane = false;
    private boolean disposed = false;
    private boolean running = true;
    /**
     * One entry per active location, in the iteration order of getActiveLocations; initNodeCounts
     * replaces the whole map, and refresh, syncNodeCounts and takeSnapshotOrRatioSnapshot all walk
     * it.
     */
    private Map<CloudProviderAccountAndLocationId, GeographyCost> geographyCosts = new LinkedHashMap<CloudProviderAccountAndLocationId, GeographyCost>();
    /**
     * Running totals in currency units, accumulated across refresh ticks; initNodeCounts zeroes
     * both.
     */
    private double currentTotalCost = 0;
    private double currentComparisonTotalCost = 0;
    /**
     * Baseline node count the comparison cost is computed from; syncNodeCounts moves it according
     * to currentScaling, and takeSnapshotOrRatioSnapshot(true) sets it to the sum of the
     * per-location counts.
     */
    private int totalNodeCountForComparison;
    private CdmClock clock;
    /**
     * lastDemo and lastLocal hold the demo and local times of the previous tick, while
     * lastResetDemo is the demo time of the last reset and gives the total elapsed demo time.
     */
    private long lastDemo;
    private long lastResetDemo;
    private long lastLocal;

    /**
     * ALL_MACHINES inverts the spare-type filter; CDM_CORE and CROSS_STREAM below each hold the
     * filter before them plus one more inverted type filter.
     */
    private static final Filter<NodeRecord> ALL_MACHINES = new InverseFilter<NodeRecord>(new NodeTypeFilter(Dmn1NodeTypes.SPARE, true));
    private static final Filter<NodeRecord> MEDIATOR_ONLY = new NodeTypeFilter(Dmn1NodeTypes.MEDIATOR, false);
    private final static CompositeFilter<NodeRecord> CDM_CORE = new CompositeFilter<NodeRecord>();
    private final static CompositeFilter<NodeRecord> CROSS_STREAM = new CompositeFilter<NodeRecord>();
    static {
        CDM_CORE.addChild(ALL_MACHINES);
        CDM_CORE.addChild(new InverseFilter<NodeRecord>(new NodeTypeFilter(Dmn1NodeTypes.SATELLITE_BOT, true)));

        CROSS_STREAM.addChild(CDM_CORE);
        CROSS_STREAM.addChild(new InverseFilter<NodeRecord>(new NodeTypeFilter(Dmn1NodeTypes.LPP, true)));
    }
    /**
     * Only ever set to one of the four static filters, which lets the menu listener mark the
     * current mode by equals.
     */
    private Filter<NodeRecord> activeFilter = CROSS_STREAM;
    
    private Scale currentScaling = Scale.OUT;
    private Topography currentTopo = Topography.EVEN;
    
    /**
     * The currency format always shows two decimals, so 3.5 prints as 3.50; the plain format shows
     * up to two decimals and drops trailing zeros, so a node delta of -1.0 prints as -1.
     */
    private final NumberFormat currencyFormatterNoSymbol = new DecimalFormat("#.##");
    private final NumberFormat doubleFormatterNice = new DecimalFormat("#.##");
    private String currencySymbol = "";
    private Label labelCost;
    private Label labelSavings;
    private Text textCost;
    private Text textSavings;
    /**
     * Text built by takeSnapshotOrRatioSnapshot for the savings tooltip, such as 4:2 followed by
     * the location ids in brackets.
     */
    private String ratioString = "";
    
    private Thread refreshThread;

	Action updateOnReset;
	/**
	 * Remembers the Update on Reset choice, so that unchecking Evenly Distributed can pick between
	 * the two snapshot topographies.
	 */
	private boolean updateOnResetChecked = true;


    public CostEvaluationView() {
        doubleFormatterNice.setMinimumFractionDigits(0);
        currencyFormatterNoSymbol.setMinimumFractionDigits(2);
        currencyFormatterNoSymbol.setMaximumFractionDigits(2);
        currencySymbol = "$";
    }
    
    public void createPartControl(Composite parent) {
        this.parent = parent;
        tool = ManagementConsoleGui.getInstance();
        populateViewContents(parent);
        // Listeners are registered only after parent and tool are set, which onControlPlaneChanged
        // relies on.
        tool.addControlPlaneChangeListener(this);
        tool.addApplicationChangeListener(this);
    }

    public void onApplicationChanged() {
    	// An application change is handled exactly like a control-plane change, with a full
    	// rebuild.
    	onControlPlaneChanged();
    }

    
    public void onControlPlaneChanged() {
    	// The old refresh loop ends when interrupted, either at its loop check or when sleep
    	// throws, so it does not keep refreshing widgets that are disposed just below.
    	if (refreshThread != null) {
    		refreshThread.interrupt();
    	}
        clearViewContents(parent);
        populateViewContents(parent);
        // layout is needed because the rebuilt children were added after the parent was last laid
        // out.
        parent.layout();
	}

    /**
     * Dispose of all content of the parent view.
     */

    private void clearViewContents(Composite parent) {
        for (Control c : parent.getChildren()) {
            c.dispose();
        }
    }
    
    /**
     * Builds the view for a valid session, or shows a placeholder label when there is none.
     * 
     * @param parent the parent control
     */
    private void populateViewContents(Composite parent) {
    	if (!tool.hasValidSession()) {
    		ManagementConsoleGui.addNoControlPlaneOrApplicationLabelTo(parent);
    		return;
    	}
    	// Order matters here: makeView must come first because initNodeCounts writes to textCost
    	// and textSavings, and clock must be set before reset because resetTimers reads it.
    	gotControlPlane = true;
    	clock = tool.getSession().getCurrentDemoClock();
    	makeView(parent);
    	// Sets the default filter before the map is rebuilt, so the new per-location filters wrap
    	// CROSS_STREAM.
    	setFilter(CROSS_STREAM);
    	initNodeCounts();
		syncNodeCounts();
		reset();
    	makeRefreshThread();
    }
    
    /**
     * Returns the font only if the platform delivered the named face; a missing face gives a font
     * whose data carries a different name, and null lets the caller fall back.
     */
    private Font getFont(Display display, String fontName, int height, int flags) {
    	Font resultFont = new Font(display, fontName, height, flags);
    	if (resultFont.getFontData() == null || resultFont.getFontData().length == 0){
    		return null;
    	}
    	if (fontName.equalsIgnoreCase(resultFont.getFontData()[0].getName())){
    		return resultFont;
    	} else return null;
    }

    private void makeView(Composite parent) {
    	Display d = Display.getCurrent();
		Color green = d.getSystemColor(SWT.COLOR_DARK_GREEN);
    	Color black = d.getSystemColor(SWT.COLOR_BLACK);
    	Color white = d.getSystemColor(SWT.COLOR_WHITE);
    	Color lightGray = d.getSystemColor(SWT.COLOR_GRAY);
    	
    	// Falls back first to a fixed-width font of the same height and then to the system font.
    	Font fixedFont = getFont(d, "Digital-7", 36, SWT.NONE);
		if (fixedFont == null) {
			fixedFont = ControlHelpers.getFixedWidthFont(d, 36);
		}
		if (fixedFont == null) {
			fixedFont = d.getSystemFont();
		}

    	Composite containerC = new Composite(parent, SWT.NONE);
		containerC.setLayout(new GridLayout(1, false));
		containerC.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The bordered two-column grid is centred inside a filling outer composite, so the cost
		// and savings boxes stay in the middle of the view as it resizes.
		Composite container = new Composite(containerC, SWT.BORDER);
		container.setLayout(new GridLayout(2, false));
		container.setBackground(white);
		container
				.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
						true, true));

		labelCost = new Label(container, SWT.NONE);
		labelCost.setText("Cost:");
		labelCost.setToolTipText("This number shows how much the indicated infrastructure costs, according to the currently configured pricing model.");
		labelCost.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));

		textCost = new Text(container, SWT.RIGHT | SWT.BORDER);
		textCost.setFont(fixedFont);
    	textCost.setBackground(black);
    	textCost.setForeground(lightGray);
		textCost.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));
		// Both boxes are read-only displays, written only by refresh and initNodeCounts.
		textCost.setEditable(false);

		labelSavings = new Label(container, SWT.NONE);
		labelSavings.setText("Savings:");
		labelSavings.setToolTipText("This number shows how much is saved against a configured baseline configuration.");
		labelSavings.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false, 1, 1));

		textSavings = new Text(container, SWT.RIGHT | SWT.BORDER);
		textSavings.setForeground(green);
		textSavings.setBackground(black);
		textSavings.setFont(fixedFont);
		textSavings.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false, 1, 1));
		textSavings.setEditable(false);

		setupViewMenu();
    }

    private void setupViewMenu() {
        IMenuManager mm = getViewSite().getActionBars().getMenuManager();

        // The menu manager belongs to the view site rather than to the rebuilt widgets, so old
        // actions are removed first to avoid duplicate entries after each rebuild.
        mm.removeAll();

        final Action resume = new Action("&Resume") {
            @Override
            public void run() {
                resume();
            }
        };
        final Action suspend = new Action("&Suspend") {
            @Override
            public void run() {
               suspend();
            }
        };

        Action resetAction = new Action("Reset") {
            @Override
            public void run() {
                reset();
            }
        };

        mm.add(resetAction);
        mm.add(new Separator());
        mm.add(resume);
        mm.add(suspend);
        mm.add(new Separator());

        IMenuManager mode = new MenuManager("&Comparison Mode");
        mm.add(mode);
        
        final Action noScaling = new Action("No Scaling") {
            @Override
            public void run() {
                // The scaling actions only set the field; syncNodeCounts applies it on the next
                // tick.
                currentScaling = Scale.NONE;
            }
        };
        final Action scaleOut = new Action("Scale Out Only") {
            @Override
            public void run() {
                currentScaling = Scale.OUT;
            }
        };
        final Action scaleOutAndBack = new Action("Scale Out and Back") {
            @Override
            public void run() {
                currentScaling = Scale.FULL;
            }
        };
        
        mode.add(noScaling);
        mode.add(scaleOut);
        mode.add(scaleOutAndBack);
        mode.add(new Separator());
        
        final Action even = new Action("Evenly Distributed", IAction.AS_CHECK_BOX) {
            @Override
            public void run() {
                // Checked means an even spread; unchecked picks one of the snapshot modes from the
                // remembered Update on Reset choice.
                currentTopo = isChecked() ? Topography.EVEN : (updateOnResetChecked ? Topography.SNAPSHOT_UPDATE : Topography.SNAPSHOT_MANUAL);
            }
        };
        mode.add(even);

        MenuManager snapshot = new MenuManager("&Snapshot");
        mode.add(snapshot);
        
        updateOnReset = new Action("Update on Reset") {
        	@Override
            public void run() {
        		updateOnResetChecked = isChecked();
        		// In SNAPSHOT_UPDATE a reset retakes the ratios; in SNAPSHOT_MANUAL the current
        		// ratios are kept until Update Now.
        		currentTopo = updateOnResetChecked ? Topography.SNAPSHOT_UPDATE : Topography.SNAPSHOT_MANUAL;
        	}
        };
        
        final Action updateNow = new Action("Update Now") {
        	@Override
            public void run() {
        		// Passing true sets the baseline node count to the current per-location sum before
        		// the ratios are recomputed.
        		takeSnapshotOrRatioSnapshot(true);
        	}
        };
        
        snapshot.add(updateOnReset);
        snapshot.add(updateNow);
        
        mode.add(new Separator());
        
        final Action modeM = new Action("&Mediators Only") {
        	@Override
            public void run() {
        		// setFilter rebuilds each location's filter, so counts switch to the new node set
        		// on the next refresh without a reset.
        		setFilter(MEDIATOR_ONLY);
        	}
        };
        final Action modeCross = new Action("Cross-&Stream Only") {
        	@Override
            public void run() {
        		setFilter(CROSS_STREAM);
        	}
        };
        final Action modeCore = new Action("Monterey &Core") {
        	@Override
            public void run() {
        		setFilter(CDM_CORE);
        	}
        };
        final Action modeAll = new Action("Monterey and &Bots") {
        	@Override
            public void run() {
        		setFilter(ALL_MACHINES);
        	}
        };

        mode.add(modeM);
        mode.add(modeCross);
        mode.add(modeCore);
        mode.add(modeAll);
        
        
        // The actions hold no state of their own, so their checked and enabled flags are
        // recomputed from the fields each time the menu opens.
        mm.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                
                resume.setChecked(running);
                suspend.setChecked(!running);
                resume.setEnabled(!running);
                suspend.setEnabled(running);
                
                noScaling.setChecked(Scale.NONE.equals(currentScaling));
                scaleOut.setChecked(Scale.OUT.equals(currentScaling));
                scaleOutAndBack.setChecked(Scale.FULL.equals(currentScaling));
                
                even.setChecked(Topography.EVEN.equals(currentTopo));
                
                // Snapshot controls apply only outside EVEN mode, so they are disabled there.
                updateOnReset.setEnabled(!Topography.EVEN.equals(currentTopo));
                updateNow.setEnabled(!Topography.EVEN.equals(currentTopo));
                
                updateOnReset.setChecked(Topography.SNAPSHOT_UPDATE.equals(currentTopo));
                
                modeM.setChecked(MEDIATOR_ONLY.equals(activeFilter));
                modeCross.setChecked(CROSS_STREAM.equals(activeFilter));
                modeCore.setChecked(CDM_CORE.equals(activeFilter));
                modeAll.setChecked(ALL_MACHINES.equals(activeFilter));
            }
        });
        		
    }
    
    private void makeRefreshThread() {
    	// The loop below never calls refresh directly; it asks this task, which wraps refresh, to
    	// run again.
    	final DisplayHelpers.ReRunnableDisplayTask task = new DisplayHelpers.ReRunnableDisplayTask(new Runnable() { @Override public void run() { refresh(); }});
    	    	
    	refreshThread = CloudsoftThreadFactory.createThread("cost-refresher", new Runnable() {
    		public void run() {
    			while (!Thread.currentThread().isInterrupted()) {
    				// Disposal of the view ends the loop even without an interrupt.
    				if (isDisposed()) return;
    				
    				task.refresh();
    				
    				try { 
    					// One tick every 500 ms; refresh derives elapsed time from clock readings,
    					// not from this interval.
    					Thread.sleep(500); 
					} catch (InterruptedException e) {
						return;
					}
        		}
    		}
    	}, true);
    	
    }

    public void dispose() {
    	// Setting the flag first makes both refresh and the refresh loop stop at their next check.
    	disposed = true;
    	// Both listeners registered in createPartControl are removed here.
    	tool.removeControlPlaneChangeListener(this);
    	tool.removeApplicationChangeListener(this);
    	super.dispose();
    }
   
    public void refresh() {

    	// While suspended nothing accumulates; resume moves the time baselines forward so the
    	// paused gap is not counted.
    	if (isDisposed() || !running) return;
    	
    	// update quantities
    	syncNodeCounts();
    	
    	long nowLocal = System.currentTimeMillis();
    	long nowDemo = clock.getTimeUtc(nowLocal);

    	long elapsedMillisDemoTotal = nowDemo - lastResetDemo;
    	
    	// Local elapsed time scaled by the demo clock rate: at rate 60 a 500 ms tick counts as
    	// 30000 ms, or about 0.0083 hours below.
    	long elapsedMillisSinceLastLocal = (long)(clock.getRate() * (nowLocal - lastLocal));
    	elapsedMillisLocalTotal += elapsedMillisSinceLastLocal;
    	
    	String elapsedTime = TimeUtils.makeTimeString(elapsedMillisLocalTotal);
    	// The accumulated figure is shown, and the demo clock's own total is added as a note only
    	// when the two drift more than 50 ms apart.
    	if (Math.abs(elapsedMillisDemoTotal - elapsedMillisLocalTotal) > 50) {
    	    elapsedTime += "\n(demo clock shows " + TimeUtils.makeTimeString(elapsedMillisDemoTotal) + " elapsed)";
    	}
    	
    	long elapsedMillisSinceLastDemo = nowDemo - lastDemo;
    	
    	// A gap of more than 20 ms between demo and scaled local time in one tick is only logged;
    	// cost still uses the scaled local time.
    	if (Math.abs(elapsedMillisSinceLastDemo - elapsedMillisSinceLastLocal) > 20) {
    	    LOG.info("Cost evaluation view detected major clock shift, assuming " + TimeUtils.makeTimeString(elapsedMillisSinceLastLocal) + 
    	            " elapsed, though demo clock reports " + TimeUtils.makeTimeString(elapsedMillisSinceLastDemo));
    	}
    	
    	double hoursElapsed = elapsedMillisSinceLastLocal * 1.0 / (60*60*1000);
		
		StringBuilder costText = new StringBuilder("Based on:\n");
		StringBuilder comparisonText = new StringBuilder();

		boolean tooltipChange = false;
		int count = 0;
		double currentCostPerHour = 0;
		double currentComparisonCostPerHour = 0;

		// In EVEN mode the ratios are recomputed every tick, so the comparison follows the
		// currently occupied locations.
		if (Topography.EVEN.equals(currentTopo)) {
			takeSnapshotOrRatioSnapshot(false);
		}

		for (Map.Entry<CloudProviderAccountAndLocationId, GeographyCost> entry : geographyCosts.entrySet()) {
			count++;
			CloudProviderAccountAndLocationId accountAndLocationId = entry.getKey();
			MontereyActiveLocation location = LocationUtils.findLocationById(getActiveLocations(), accountAndLocationId);
			GeographyCost geoCost = entry.getValue();
			
			// A location that has left the active set since the map was built is skipped.
			if (geoCost.costSetting != null && location != null) {
	            
	            // The cost function is evaluated at demo time with the location's time-zone
	            // offset, so the price can follow local time of day.
	            double cost = geoCost.costSetting.getCost(nowDemo, LocationUtils.getTimeZoneOffsetHours(location.getLocation()));
				
				// tooltipChange decides whether the tooltips are rebuilt at the end of this tick;
				// it is set from each location's previous cost and node count.
				tooltipChange = tooltipChange || (Math.abs(geoCost.lastCost - cost) < 0.005) || (geoCost.lastNodeCount != geoCost.nodeCount);

				geoCost.lastCost = cost;
	            geoCost.lastNodeCount = geoCost.nodeCount;
	            
				costText.append("\t" + geoCost.nodeCount + " nodes in " + location.getLocation().getDisplayName() + 
		        		" at " + currencySymbol + currencyFormatterNoSymbol.format(cost) + "/hr\n");

				// Worked case: two locations at 1.00 and 0.50 per hour with 3 and 1 nodes give
				// 3.50 per hour; with a baseline of 4 nodes and even ratios of 0.5, the comparison
				// is 1.00*4*0.5 + 0.50*4*0.5 = 3.00 per hour.
				currentCostPerHour += cost * geoCost.nodeCount;
				currentTotalCost += cost * hoursElapsed * geoCost.nodeCount;

				currentComparisonCostPerHour += cost * totalNodeCountForComparison * geoCost.ratio;
				currentComparisonTotalCost += cost * hoursElapsed * totalNodeCountForComparison * geoCost.ratio;

				// Difference from the location's baseline share; in the case above this is 3-2 =
				// +1 and 1-2 = -1, each listed with its location.
				double geoNodeCountDelta = geoCost.nodeCount - totalNodeCountForComparison * geoCost.ratio;
				if (Math.abs(geoNodeCountDelta) > 0.0001 ) {
					comparisonText.append("\t" + (geoNodeCountDelta > 0 ? "+" : "")
							+ doubleFormatterNice.format(geoNodeCountDelta) + " nodes in "
							+ location.getLocation().getDisplayName()
							+ " at " + currencySymbol
							+ currencyFormatterNoSymbol.format(cost) + "/hr\n");
				}
			}
		}
		
		// count includes entries skipped above, so this message appears only when the map is
		// empty.
		if (count == 0) {
			costText.append("\t(no nodes allocated yet)");
			comparisonText.append("\t(no nodes allocated yet)\n");
		} else if (comparisonText.length() == 0) {
			comparisonText.append("\t(no cost difference compared with baseline topology)\n");
		}
		
		costText.insert(0, 
				"Total cost: " + currencySymbol + currencyFormatterNoSymbol.format(currentTotalCost) + "\n" +
				"Running for: " + elapsedTime + "\n" +
				"\n" +
				"Current operating cost: " + currencySymbol + currencyFormatterNoSymbol.format(currentCostPerHour) + " / hour" + "\n" +
				"\n");
		
		// Only the displayed savings is clamped at zero; both totals keep their values, so later
		// ticks can recover a negative gap.
		double savingsCost = currentComparisonTotalCost - currentTotalCost;
		savingsCost = savingsCost < 0 ? 0 : savingsCost;
		
		// These become the baselines for the next tick's elapsed-time calculation.
		lastDemo = nowDemo;
		lastLocal = nowLocal;

		// Both amounts go through StringUtils padding with width 7 for the fixed-width display.
		textCost.setText(" " + currencySymbol + StringUtils.makePaddedString(currencyFormatterNoSymbol.format(currentTotalCost),7," ",""));
		textSavings.setText(" " + currencySymbol + StringUtils.makePaddedString(currencyFormatterNoSymbol.format(savingsCost),7," ",""));
		
		if (tooltipChange) {
		
			String savings = "Total cost for comparison: " + currencySymbol + currencyFormatterNoSymbol.format(currentComparisonTotalCost) + "\n" +
				"Running for: " + elapsedTime + "\n" +
				"\n" +
				"Follow-the-Moon currently saving: " + currencySymbol + currencyFormatterNoSymbol.format(currentComparisonCostPerHour - currentCostPerHour) + "/hr" + 
				" (" + (currentComparisonCostPerHour > 0.00001 ? StringUtils.makeRealString(100 * (currentComparisonCostPerHour - currentCostPerHour) / currentComparisonCostPerHour, 3, 2, 0) : "? ") + "%)" +
				"\n\n" +
				"Based on:\n" + comparisonText +
				"\n" + 
				"Comparison topology inferred from " + totalNodeCountForComparison + " nodes with geography usage ratio " + ratioString;
			
			// Tooltips keep their previous text on ticks where tooltipChange stays false.
			textCost.setToolTipText(costText.toString().trim());
			textSavings.setToolTipText(savings);
		}
    }

    public void setFocus() {
    }
    
    public boolean isDisposed() {
    	return disposed;
    }
    
    /**
     * Per-location state: filter counts the nodes there, costSetting prices them, ratio is the
     * location's share of the baseline, and the last values feed the tooltip check.
     */
    private class GeographyCost {
       int nodeCount = 0;
       int lastNodeCount = 0;
       CompositeFilter<NodeRecord> filter;
       InterGeographyCostPolicy.CostFunction costSetting;
       double lastCost = 0;
       double ratio = 0;
       @Override
        public String toString() {
            return "nodes="+nodeCount+"; cost="+lastCost+"; ratio="+ratio;
        }
    }

    /**
     * Recounts every location through its filter, then moves the baseline by scaling mode: NONE
     * leaves it, FULL always takes the new total, and OUT falls through to FULL only when the
     * total has not shrunk.
     */
    private synchronized void syncNodeCounts() {
    	for (GeographyCost gc : geographyCosts.values()) {
            gc.nodeCount = tool.getFilteredNodes(gc.filter).size();
    	}
		int newTotalNodeCount = tool.getFilteredNodes(activeFilter).size();
		switch (currentScaling) {
		case OUT:
			// Example for OUT: a baseline of 10 with 8 nodes now stays 10, while 12 nodes now
			// raise it to 12.
			if (newTotalNodeCount < totalNodeCountForComparison) break;
		case FULL:
			totalNodeCountForComparison = newTotalNodeCount;
			break;
		}
    }
    
    private enum Scale {NONE, OUT, FULL} 
    
    private enum Topography {
        /** 
         * Keep comparison numbers up to date and evenly distributed across active regions.
         */
        EVEN, 
        /** 
         * Take snapshot of active regions and node counts and keep these for comparison.
         */
        SNAPSHOT_UPDATE, 
        /** 
         * Take snapshot of active regions and node counts and use these comparisons only 
         * until the snapshot is regenerated manually.
         */
        SNAPSHOT_MANUAL
    }
    
    
    private Collection<MontereyActiveLocation> getActiveLocations() {
        ControlClientSession session = tool.getSession();
        // With no session or no network info this returns an empty set, which leaves the cost map
        // empty.
        LegacyDmn1NetworkInfo networkInfo = (LegacyDmn1NetworkInfo) (session != null ? session.getNetworkInfo() : null);
        return networkInfo != null ? networkInfo.getActiveLocations() : Collections.<MontereyActiveLocation>emptySet(); 
    }   
    
    private void initNodeCounts() {
    	Collection<MontereyActiveLocation> locations = getActiveLocations();
        Map<CloudProviderAccountAndLocationId, GeographyCost> previousCosts = geographyCosts;
        geographyCosts = new LinkedHashMap<CloudProviderAccountAndLocationId, GeographyCost>();
        // Prices come from the geoCost preference string, keyed by location; a location absent
        // from it gets a null costSetting and refresh skips it.
        Map<CloudProviderAccountAndLocationId, InterGeographyCostPolicy.CostFunction> costSettings = InterGeographyCostPolicy.InterGeographyCostParameters
                .costFunctionsFromPreferenceString(locations, ManagementConsoleActivator.getDefault().getPreferenceStore()
                        .getString("cdm.prefs.geoCost"));
        
        for (MontereyActiveLocation location : locations) {
            GeographyCost gc = new GeographyCost();
            CloudProviderAccountAndLocationId accountAndLocationId = LocationUtils.toAccountAndLocationId(location);
            gc.costSetting = costSettings.get(accountAndLocationId);
            
            // Each location filter combines the active node-type filter with a location filter;
            // updateGeoFilters rebuilds these when the type filter changes.
            CompositeFilter<NodeRecord> compFilter = new CompositeFilter<NodeRecord>();
            compFilter.addChild(activeFilter);
            compFilter.addChild(new NodeLocationFilter(location));
        	gc.filter = compFilter;
            GeographyCost previous = previousCosts.get(accountAndLocationId);
            // Only SNAPSHOT_MANUAL keeps the previous ratio, since the other modes recompute
            // ratios on reset; a location new to the map starts at 0 there and adds nothing to the
            // comparison.
            gc.ratio = (currentTopo != Topography.SNAPSHOT_MANUAL) ? 1.0 : (previous != null ? previous.ratio : 0.0);
            
            geographyCosts.put(accountAndLocationId, gc);
        }
        
        // EVEN restarts the baseline count at zero, so under OUT or FULL the next syncNodeCounts
        // sets it from the current total.
        if (currentTopo == Topography.EVEN) {
        	totalNodeCountForComparison = 0;
		}
        
		currentTotalCost = 0;
		currentComparisonTotalCost = 0;
		
		// Writes the text boxes, so this must run only after makeView has created them.
		textCost.setText(" " + currencySymbol + StringUtils.makePaddedString(currencyFormatterNoSymbol.format(0),7," ",""));
		textSavings.setText(" " + currencySymbol + StringUtils.makePaddedString(currencyFormatterNoSymbol.format(0),7," ",""));
		textCost.setToolTipText("(cost evaluation not yet running)");
		textSavings.setToolTipText("(cost evaluation not yet running)");
    }
    
    /**
     * The composite filters keep the activeFilter they were built with, so they must be rebuilt
     * whenever activeFilter changes.
     */
    private void updateGeoFilters() {
    	for (Map.Entry<CloudProviderAccountAndLocationId, GeographyCost> entry : geographyCosts.entrySet()) {
            CompositeFilter<NodeRecord> compFilter = new CompositeFilter<NodeRecord>();
            compFilter.addChild(activeFilter);
            compFilter.addChild(new NodeLocationFilter(LocationUtils.findLocationById(getActiveLocations(), entry.getKey())));
        	entry.getValue().filter = compFilter;
    	}
    
    }

    /**
     * Suspend running of cost evaluation process. Preserve all counters and proportions.
     */


	private void suspend() {
		// The boxes are greyed out while suspended and re-enabled by resume.
		running = false;
		textCost.setEnabled(running);
		textSavings.setEnabled(running);
	}
    
    /**
     * Resume the cost evaluation process. Preserve all counters and proportions.
     */

	private void resume() {
		running = true;
		// Moving both baselines to now keeps the suspended interval out of the next elapsed
		// calculation.
		lastDemo = clock.getTimeUtc();
		lastLocal = System.currentTimeMillis();
		textCost.setEnabled(running);
		textSavings.setEnabled(running);
	}

    /**
     * Reset counters and proportions and resume cost evaluation process.
     */
    private void reset() {
        // The map and totals are rebuilt first, then the timers, and only then are ratios taken,
        // since ratios depend on fresh counts in the new map.
        initNodeCounts();
        resetTimers();
        // In SNAPSHOT_MANUAL the ratios carried over by initNodeCounts are kept, so the baseline
        // split changes only through Update Now.
        if (currentTopo != Topography.SNAPSHOT_MANUAL) {
        	takeSnapshotOrRatioSnapshot(false);
        }
        running = true;
    }

    /** 
     * Take snapshot of nodes running in locations. Update snapshot proportions.
     */

	private void takeSnapshotOrRatioSnapshot(boolean snapshot) {
        
		// Counts are refreshed first because the ratios are derived from them.
		syncNodeCounts();
		
		int areaCount = 0;
		ratioString = "";
		String ratioAppend = "";
		
		// true makes the current sum the baseline; false keeps the count that syncNodeCounts
		// maintains.
		if (snapshot) {
			totalNodeCountForComparison = 0;
			for (GeographyCost gc : geographyCosts.values()) {
				totalNodeCountForComparison += gc.nodeCount;
			}
		}
		
        for (Map.Entry<CloudProviderAccountAndLocationId, GeographyCost> entry : geographyCosts.entrySet()) {
            GeographyCost gc = entry.getValue();
            if (gc.nodeCount == 0) {
            	gc.ratio = 0.0;
            	continue;
            }
            areaCount++;
        	// Example: counts 4, 2 and 0 with a baseline of 6 give ratios 4/6, 2/6 and 0; a zero
        	// baseline falls back to 1.0 for each occupied location.
        	gc.ratio = (totalNodeCountForComparison > 0 ? (gc.nodeCount * 1.0 / totalNodeCountForComparison) : 1.0);
        	if (ratioString.length() > 0) { 
        		ratioString += ":"; ratioAppend += ":";
        	}
        	// EVEN lists each occupied location as 1 and snapshot modes list its node count,
        	// giving 1:1 or 4:2 for the example.
        	ratioString += Topography.EVEN.equals(currentTopo) ? "1" : gc.nodeCount;
        	ratioAppend += entry.getKey().getLocationId();
        }
        if (areaCount > 1) {
        	ratioString += " ["+ratioAppend+"]";
        	for (GeographyCost gc : geographyCosts.values()) {
        		// In EVEN mode occupied locations get equal shares, so two occupied locations get
        		// 0.5 each whatever their counts.
        		if (gc.ratio > 0 && Topography.EVEN.equals(currentTopo)) gc.ratio = 1.0 / areaCount;
        	}
        } else if (areaCount == 1) {
        	// A single occupied location is reported as its full share instead of as a ratio.
        	ratioString = "100% in " + ratioAppend;
        }
    }
    
    private void resetTimers() {
		// After this, the first refresh tick measures elapsed time from now.
		lastDemo = clock.getTimeUtc();
        lastResetDemo = lastDemo;
        lastLocal = System.currentTimeMillis();
        elapsedMillisLocalTotal = 0;
        // This calls initNodeCounts again, which also clears the totals and rebuilds
        // geographyCosts. The map is rebuilt from the active locations, so entries are not
        // duplicated.
        initNodeCounts();
    }

    /**
     * Accumulated rate-scaled local milliseconds since the last reset, shown as Running for.
     */
    long elapsedMillisLocalTotal = 0;

    private void setFilter(Filter<NodeRecord> filter) {
        // activeFilter is also what syncNodeCounts counts to get the new total for the baseline.
        activeFilter = filter;
        updateGeoFilters();
    }

}
