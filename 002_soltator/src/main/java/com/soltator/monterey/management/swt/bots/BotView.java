/*
 * An Eclipse view for editing and applying a bot script, shown as graph, table and script-text
 * tabs over a shared BotSetConfiguration taken from the current control session. createPartControl
 * builds the widgets through populateViewContents and registers for control-plane and application
 * changes, which tear the widgets down and build them again. Bot and segment events and filter
 * changes all lead to refresh, which updates the buttons and script text on the UI thread and
 * hands the heavier graph and table redraw to a background thread. The Load and Apply menus append
 * or replace script text and, for Apply, push the result to the session in a background Job.
 */
package com.soltator.monterey.management.swt.bots;

import com.soltator.monterey.bot.BotSetup;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.management.swt.ManagementConsoleExtensionInterfaces;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.management.swt.OpenSpecificPreferenceAction;
import com.soltator.monterey.management.swt.filters.CdmNodeFilter;
import com.soltator.monterey.management.swt.filters.Filter;
import com.soltator.monterey.management.swt.filters.FilterableViewPart;
import com.soltator.monterey.management.swt.filters.ViewFilterManager;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.bot.BotChangeListener;
import com.soltator.monterey.network.bot.BotScriptHelpers;
import com.soltator.monterey.network.bot.BotSetConfiguration;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.util.CloudsoftColor;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.soltator.utils.eclipse.swt.NewDuplicateViewInstanceAction;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;

/**
 * Bot setup view for controlling bots in the application.
 * 
 * The bot script is shown as graphs, as a table and as editable text;
 * changes to it can be recalculated, reverted or applied.
 */
public class BotView extends FilterableViewPart implements
        CdmControlClientAspects.ApplicationChangeListener, 
        CdmControlClientAspects.ControlPlaneChangeListener,
        CdmControlClientAspects.SegmentChangeListener,
        BotChangeListener {

    /**
     * Used for the SEVERE messages logged when a preset replaces the script and the configuration
     * throws.
     */
    private static final Logger LOG = Loggers.getLogger(BotView.class);
    
    public static final String ID = "com.soltator.monterey.management.bots.botView";
    
    /**
     * Plugin identifier reported in the status returned by the apply Job.
     */
    private static final String pluginId = "com.soltator.monterey.management.tool.swt";

    /**
     * Set in createPartControl from the GUI singleton; until then getBotSetConfiguration returns
     * null.
     */
    private ManagementConsoleGui tool;

    private Composite parent;

    /**
     * Non-null only after a full populateViewContents; isDisposed treats null or a disposed folder
     * as a view with nothing to refresh.
     */
    private TabFolder tabFolder;
    private BotControlGraphsComposite graphComposite;
    private BotControlTableComposite tableComposite;
    private BotControlScriptComposite scriptComposite;
    
    /**
     * Holds the error icon and the unapplied-changes text; resetButtons shows it only while the
     * configuration is dirty.
     */
    private Composite warningBar;
    private Button recalcButton;
    private Button revertButton;
	private Button applyButton;

	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
	}

	/**
	 * Returns null before createPartControl has set the tool, and also when the session is not an
	 * AbstractDmnControlClientSession, since only that session type carries a bot set
	 * configuration.
	 */
	BotSetConfiguration<?,?> getBotSetConfiguration() {
		if (tool==null) return null;
		
		if (tool.getSession() instanceof AbstractDmnControlClientSession)
			return ((AbstractDmnControlClientSession)tool.getSession()).getBotSetConfiguration();
		return null;
    }
	
	public ManagementConsoleGui getTool() {
		return tool;
	}
	
    /**
     * The parent is kept so that onControlPlaneChanged can clear it and populate it again. These
     * two listeners are added here and not in populateViewContents, so they stay registered across
     * rebuilds.
     */
    public void createPartControl(Composite parent) {
    	this.parent = parent;
        
        tool = ManagementConsoleGui.getInstance();
        
        populateViewContents(parent);
        
        tool.addControlPlaneChangeListener(this);
        tool.addApplicationChangeListener(this);
   }

    /**
     * Builds one of three layouts: a plain label when there is no valid session, a notice with a
     * Refresh button when the session has no bot configuration, or the full tabbed editor with its
     * button bar and listeners.
     */
    private void populateViewContents(Composite parent) {
    	if (!tool.hasValidSession()) {
    		ManagementConsoleGui.addNoControlPlaneOrApplicationLabelTo(parent);
    		return;
    	}
    	
    	GridLayout layoutP = new GridLayout(1, false);
        layoutP.marginWidth = 5; layoutP.marginHeight = 3;
        layoutP.horizontalSpacing = 5; layoutP.verticalSpacing = 2;
        parent.setLayout(layoutP);
        
        // Sessions other than AbstractDmnControlClientSession have no bot set configuration, so
        // only a notice and a Refresh button are shown; Refresh clears the view and
        // populates it again.
        if (getBotSetConfiguration() == null) {
			Composite c = new Composite(parent, SWT.NONE);
			c.setLayout(new GridLayout(1, true));
			Label l = new Label(parent, SWT.NONE);
			l.setText("This view is only valid for Monterey application instances.");
			l.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
					false));
			Button b = new Button(parent, SWT.PUSH);
			b.setText("Refresh");
			b.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
					false));
			b.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					clearViewContents(parent);
					populateViewContents(parent);
					parent.layout();
				}
			});
			return;
		}

		// All three composites receive this view, and the tab folder becomes the control each of
		// them creates.
		tabFolder = new TabFolder(parent, SWT.TOP);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		TabItem ti;

		ti = new TabItem(tabFolder, SWT.NONE);
		ti.setText("Graphs");
		graphComposite = new BotControlGraphsComposite(this);
		ti.setControl(graphComposite.createControl(tabFolder));

		ti = new TabItem(tabFolder, SWT.NONE);
		ti.setText("Table");
		tableComposite = new BotControlTableComposite(this);
		ti.setControl(tableComposite.createControl(tabFolder));

		ti = new TabItem(tabFolder, SWT.NONE);
		ti.setText("Script");
		scriptComposite = new BotControlScriptComposite(this);
		ti.setControl(scriptComposite.createControl(tabFolder));
		
        // menu is built here on init, and rebuilt each time it is about to show
        updateMenu();

		// Four columns: the stretching warning bar on the left, then Recalculate, Revert and Apply
		// on the right.
		Composite buttonBar = new Composite(parent, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true,
				false));
		GridLayout gl = new GridLayout(4, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		buttonBar.setLayout(gl);

		warningBar = new Composite(buttonBar, SWT.NONE);
		warningBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));
		gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		warningBar.setLayout(gl);
		// Hidden until resetButtons finds unapplied changes.
		warningBar.setVisible(false);

		Label unappliedChangesWarningImage = new Label(warningBar, SWT.NONE);
		unappliedChangesWarningImage.setImage(Display.getCurrent()
				.getSystemImage(SWT.ICON_ERROR));
		unappliedChangesWarningImage.setLayoutData(new GridData(SWT.RIGHT,
				SWT.CENTER, false, false));
		Label unappliedChangesWarningLabel = new Label(warningBar, SWT.NONE);
		unappliedChangesWarningLabel.setText("There are unapplied changes!");
		unappliedChangesWarningLabel.setLayoutData(new GridData(SWT.RIGHT,
				SWT.CENTER, false, false));

		recalcButton = new Button(buttonBar, SWT.PUSH);
		recalcButton.setText("Re&calculate");
		recalcButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false));
        // Saves graph widget state, marks the configuration dirty, then passes the current
        // candidate text back to setScriptCandidate with a null proposer token, so the existing
        // script goes through the configuration again without any text change.
        recalcButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                saveWidgetsState();
                getBotSetConfiguration().markDirty();
                getBotSetConfiguration().setScriptCandidate(
                        getBotSetConfiguration().getScriptCandidate(), null);
            }
        });
        
		revertButton = new Button(buttonBar, SWT.PUSH);
		revertButton.setText("&Revert");
		revertButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false));
		revertButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getBotSetConfiguration().revert();
			}
		});
        
		applyButton = new Button(buttonBar, SWT.PUSH);
		applyButton.setText("&Apply");
		applyButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false));
		// Widget state is saved before applying, so edits still held in the graph widgets are part
		// of what is sent.
		applyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				saveWidgetsState();
				applyScriptCandidate();
			}
		});

		// Registered only on the full path, since the other layouts have no configuration or
		// composites for bot and segment events to update.
		getBotSetConfiguration().addListener(this);

		tool.addSegmentChangeListener(this);

        // the menu has a dynamic aspect (load presets)
        IMenuManager mm = getViewSite().getActionBars().getMenuManager();
        // Rebuilding just before the menu opens keeps the preset menus current, because their
        // scripts are built from the rate and clock values at that moment.
        mm.addMenuListener(new IMenuListener() {
            @Override
            public void menuAboutToShow(IMenuManager manager) {
                updateMenu();
            }
        });
        
		// First refresh, once every composite, button and listener exists.
		refresh(null);
    }
    
    /**
     * Disposing every child also disposes the tab folder, so isDisposed reports true until a later
     * populate builds a new one.
     */
    private void clearViewContents(Composite parent) {
    	for (Control c : parent.getChildren()) {
    		c.dispose();
    	}
    }
    
    /**
     * Built on the first updateMenu call and kept, so the duplicate-view action and filter menu
     * are created once and the same items are added again after each removeAll.
     */
    IMenuManager constantMenuItems = null;
    public void updateMenu() {
        // called several times: once at start, and then redundantly whenever the menu is constructed
        IMenuManager mm = getViewSite().getActionBars().getMenuManager();
        // Clearing first means each call yields exactly one copy of every section, however often
        // the menu is rebuilt.
        mm.removeAll();

        // the standard items (for changing the filter, duplicating the view, etc)
        if (constantMenuItems==null) {
            // do initialisation first time
            constantMenuItems = new MenuManager();
            constantMenuItems.add(new NewDuplicateViewInstanceAction(this));
            constantMenuItems.add(getFilterMenu(mm));
        }
        for (IContributionItem constantItem : constantMenuItems.getItems()) {
            // add each time to the updated system menu manager
            mm.add(constantItem);
        }

        // the dynamic section for loading presets
        mm.add(newPresetsMenu(mm, "&Load", false));
        mm.add(newPresetsMenu(mm, "&Apply", true));

        // allow the bot setup to add some additional items
        if (tool.getSession() instanceof BotSetup.HasBotSetup) {
            BotSetup botSetup = ((BotSetup.HasBotSetup)tool.getSession()).getBotSetup();
            if (botSetup instanceof ManagementConsoleExtensionInterfaces.BotViewToolbarMenuCustomiser)
                ((ManagementConsoleExtensionInterfaces.BotViewToolbarMenuCustomiser)botSetup).updateBotViewToolbarMenu(this, mm);
        }
        
        // and the configuration option
        mm.add(new Separator());
        mm.add(OpenSpecificPreferenceAction.CDM_PREFERENCES);
	}
    
    /**
     * Only the graph composite has widget state to save; the Recalculate and Apply handlers call
     * this before they touch the configuration.
     */
    public void saveWidgetsState() {
        graphComposite.saveWidgetsState();
    }

    /**
     * Demo clock rate from the session. The preset scripts multiply their sine periods by it, so
     * that sinusoidal presets scale with the demo clock rate.
     */
    protected double getClockRate() {
        return tool.getSession().getCurrentDemoClock().getRate();
    }
    
    /**
     * Every action either appends a bot block with appendToScriptAndRecompute, applying only when
     * that returns true and apply is set, or replaces the whole candidate with setScriptCandidate.
     */
    protected IContributionItem newPresetsMenu(IMenuManager mm, String name, final boolean apply) {
        MenuManager result = new MenuManager(name);
        result.add(new Action("&Off") {
            public void run() {
                // The appended block sets the mean of every bot to zero; if the recompute reports
                // failure, nothing is applied.
                if (getBotSetConfiguration().appendToScriptAndRecompute(
                        "\nbot \"*\" { mean=0; }\n") && apply) {
                    applyScriptCandidate();
                    // TODO would like some feedback
                }
            }
        });
        result.add(new Separator());
        result.add(new Action("&Constant") {
            public void run() {
                // The notional maximum rate becomes a constant mean for every bot, with each
                // segment weighted 1.
                String m = StringUtils.makeRealString(computeNotionalMaxBotRate(), 5,2,0);
                try {
                    // Replaces the candidate rather than appending to it; a RuntimeException from
                    // the configuration is logged and the apply step is skipped.
                    getBotSetConfiguration().setScriptCandidate(
                        "bot \"*\" {\n"+
                        "  mean="+m+"; variance=constant;\n" +
                        "  segment \"*\" { weight=1; variance=constant; }\n"+
                        "}\n", null);
                    if (apply) applyScriptCandidate();
                    // TODO would like some feedback
                } catch (RuntimeException e) {
                    LOG.log(Level.SEVERE, "Invalid modification (script updated but not applied): "+e, e);
                }
            }
        });
        result.add(new Action("&Trading Day") {
            public void run() {
                resetTradingDay(apply);
                // TODO would like some feedback
            }
        });
        result.add(new Action("Si&nusoidal") {
            public void run() {
                // The mean is half the notional maximum. Bot periods are drawn between 45 and 90
                // seconds and segment periods between 1 and 3 minutes, each multiplied by the
                // clock rate and cut to a long: at rate 2 the bot range is RANDOM[FIXED](90,180)s.
                String m = StringUtils.makeRealString(computeNotionalMaxBotRate()/2, 5,2,0);
                getBotSetConfiguration().setScriptCandidate(
                    "\nbot \"*\" {\n"+
                    "  mean="+m+"; variance=sin(period=RANDOM[FIXED]("+((long)(45*getClockRate()))+","+((long)(90*getClockRate()))+")s,amplitude=0.9);\n" +
                    "  segment \"*\" { weight=RANDOM[SEGMENTS](0,1); variance=sin(period=RANDOM[SEGMENTS]("+((long)(1*getClockRate()))+","+((long)(3*getClockRate()))+")m,amplitude=0.9); }\n"+
                    "}\n", null);
                if (apply) applyScriptCandidate();
                // TODO would like some feedback
            }
        });
        result.add(new Separator());
        MenuManager rate = new MenuManager("&Rate");
        result.add(rate);
        rate.add(new Action("&Steady") {
            public void run() {
                setSteady(1, true, apply);
            }
        });
        rate.add(new Action("&Slow") {
            public void run() {
                setSteady(0.5, true, apply);
            }
        });
        rate.add(new Action("Rando&m") {
            public void run() {
                // Peaks are drawn between a quarter and twice the notional maximum rate: a rate of
                // 100 gives bounds of 25 and 200 before formatting. Segment weights are random as
                // well.
                double rate = computeNotionalMaxBotRate();
                String m1 = StringUtils.makeRealString(rate/4, 5,2,0);
                String m2 = StringUtils.makeRealString(rate*2, 5,2,0);
                if (getBotSetConfiguration().appendToScriptAndRecompute(
                        "\nbot \"*\" {\n"+
                        "  peak=RANDOM("+m1+","+m2+");\n" +
                        "  segment \"*\" { weight=RANDOM[SEGMENTS](0,1); }\n"+
                        "}\n") && apply) {
                    applyScriptCandidate();
                    // TODO would like some feedback
                }
            }
        });
        MenuManager segments = new MenuManager("&Segments");
        result.add(segments);
        // Every segment weight becomes 1 for all bots; the bot means are left as they are.
        segments.add(new Action("&Balanced") {
            public void run() {
                if (getBotSetConfiguration().appendToScriptAndRecompute(
                        "\nbot \"*\" {\n" +
                        "  segment \"*\" { weight=1; }\n"+
                        "}\n") && apply) {
                    applyScriptCandidate();
                    // TODO would like some feedback
                }
            }
        });
        segments.add(new Action("&Random") {
            public void run() {
                if (getBotSetConfiguration().appendToScriptAndRecompute(
                        "\nbot \"*\" {\n" +
                        "  segment \"*\" { weight=RANDOM[SEGMENTS](0,1); }\n"+
                        "}\n") && apply) {
                    applyScriptCandidate();
                    // TODO would like some feedback
                }
            }
            public String getToolTipText() {
                return "Sets all segments to have random activity, but all bots will follow the same distribution.";
            }
        });
        segments.add(new Action("&Very Random") {
            public void run() {
                if (getBotSetConfiguration().appendToScriptAndRecompute(
                        "\nbot \"*\" {\n" +
                        "  segment \"*\" { weight=RANDOM(0,1); }\n"+
                        "}\n") && apply) {
                    applyScriptCandidate();
                    // TODO would like some feedback
                }
            }
            public String getToolTipText() {
                return "Sets all segments to have random activity, with the random parameter different across bots.";
            }
        });
        // Segment periods are drawn between 30 and 180 seconds, multiplied by the clock rate; for
        // example a rate of 0.5 gives RANDOM[SEGMENTS](15,90)s.
        segments.add(new Action("&Sinusoidal") {
            public void run() {
                if (getBotSetConfiguration().appendToScriptAndRecompute(
                        "\nbot \"*\" {\n"+
                        "  segment \"*\" { variance=sin(period=RANDOM[SEGMENTS]("+((long)(30*getClockRate()))+","+((long)(180*getClockRate()))+")s,amplitude=0.9); }\n"+
                        "}\n") && apply) {
                    applyScriptCandidate();
                    // TODO would like some feedback
                }
            }
        });
        MenuManager botsMenu = new MenuManager("&Bots");
        result.add(botsMenu);
        // Unlike the Rate submenu, these pass includeSegments as false, so segment weights are
        // kept as they are.
        botsMenu.add(new Action("&Steady") {
            public void run() {
                setSteady(1, false, apply);
            }
        });
        botsMenu.add(new Action("&Slow") {
            public void run() {
                setSteady(0.5, false, apply);
            }
        });
        botsMenu.add(new Action("&Off") {
            public void run() {
                setSteady(0, false, apply);
            }
        });
        botsMenu.add(new Action("Rando&m") {
            @Override
            public void run() {
                double rate = computeNotionalMaxBotRate();
                String m1 = StringUtils.makeRealString(rate/4, 5,2,0);
                String m2 = StringUtils.makeRealString(rate*2, 5,2,0);
                if (getBotSetConfiguration().appendToScriptAndRecompute(
                        "\nbot \"*\" {\n"+
                        "  peak=RANDOM("+m1+","+m2+");\n" +
                        "}\n") && apply) {
                    applyScriptCandidate();
                    // TODO would like some feedback
                }
            }
        });
        
        return result;
    }
    
    /**
     * Appends a mean equal to the notional mean rate times scale, cut to an int: a mean rate of
     * 150 at scale 0.5 appends mean=75, and scale 0 turns bots off. With includeSegments, every
     * segment weight is also set to 1.
     */
    protected void setSteady(double scale, boolean includeSegments, boolean apply) {
        double rate = computeNotionalMeanBotRate();
        rate *= scale;
        if (getBotSetConfiguration().appendToScriptAndRecompute(
                "\nbot \"*\" {\n"+
                "  mean="+((int)rate)+";\n" +
                (includeSegments?"  segment \"*\" { weight=1; }\n":"")+
                "}\n") && apply) {
            applyScriptCandidate();
            // TODO would like some feedback
        }
    }

    /**
     * Divides the notional maximum by the average peak-to-mean ratio of the configured bots: a
     * maximum of 300 and a ratio of 2 gives 150. A ratio of zero or below leaves the maximum
     * unchanged.
     */
    private double computeNotionalMeanBotRate() {
        double rate = computeNotionalMaxBotRate();
        // BotAggregate is an inner class of the graph composite, so it is created through the
        // existing graphComposite instance.
        BotControlGraphsComposite.BotAggregate botAggregate = graphComposite.new BotAggregate(getBotSetConfiguration().getBotConfigurations());
        double meanRatioPeakToMean = botAggregate.getMeanRatioPeakToMean();
        if (meanRatioPeakToMean>0)
            rate /= meanRatioPeakToMean;
        return rate;
    }

    public double computeNotionalMaxBotRate() {
        // The cast assumes an AbstractDmnControlClientSession, the same type
        // getBotSetConfiguration requires for a non-null configuration.
        return BotScriptHelpers.computeNotionalMaxBotRate((AbstractDmnControlClientSession) getTool().getSession(), getBotSetConfiguration());
    }

    /**
     * Runs in an Eclipse Job so that sending the configuration to the session does not block the
     * UI thread; the method returns as soon as the job is scheduled.
     */
    public void applyScriptCandidate() {
        Job job = new Job("Configuring bots") {
            protected IStatus run(IProgressMonitor monitor) {
                BotScriptHelpers.applyScriptCandidate(tool.getSession(), getBotSetConfiguration());
                monitor.done();
                return new Status(IStatus.OK, pluginId, "Configuring bots");
            }
        };
        job.schedule();
    }

    public void resetTradingDay(boolean apply) {
        // Like the Constant preset, this replaces the whole candidate, here with the helper's
        // trading-day script built around the notional maximum rate.
        String m = StringUtils.makeRealString(computeNotionalMaxBotRate(), 5,2,0);
        try {
            getBotSetConfiguration().setScriptCandidate(BotScriptHelpers.getTradingDayScript(m), null);
            if (apply) applyScriptCandidate();
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Invalid modification (script updated but not applied): "+e, e);
        }
    }

    /**
     * The configuration is looked up again here and may be null, in which case no bot listener was
     * registered on it.
     */
    public void dispose() {
        BotSetConfiguration<?,?> botSetConfiguration = getBotSetConfiguration();
        if (botSetConfiguration != null)
            botSetConfiguration.removeListener(this);
        tool.removeSegmentChangeListener(this);
        tool.removeControlPlaneChangeListener(this);
        tool.removeApplicationChangeListener(this);
        super.dispose();
    }

    /**
     * Set while a background graph and table refresh is pending, so that a burst of refresh calls
     * starts one thread instead of one per call.
     */
    AtomicBoolean refreshHighTouchNeeded = new AtomicBoolean(false);
    /**
     * The button update must run on the UI thread, so it is queued with asyncExec; the script text
     * refresh carries the proposer token so its composite can tell its own edits apart.
     */
    public void refresh(Object proposerToken) {
        if (isDisposed())
            return;
        
        getSite().getWorkbenchWindow().getShell().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                resetButtons();
            }});

        scriptComposite.refreshDisplayAsync(proposerToken);
        
        // Only the caller that moves the flag from false to true starts the thread; later calls
        // see it already set and rely on that pending refresh.
        if (refreshHighTouchNeeded.compareAndSet(false, true)) {
            CloudsoftThreadFactory.createThread("refresh", new Runnable() {
                @Override
                public void run() {
                    refreshDisplayAsyncHighTouch();
                }}, true);
        }
    }
    
    /**
     * The flag is cleared before the composites are redrawn, so a change that arrives during this
     * redraw starts a new refresh rather than being lost.
     */
    protected void refreshDisplayAsyncHighTouch() {
        if (isDisposed()) return;

        refreshHighTouchNeeded.set(false);
        graphComposite.refreshDisplayAsync();
        tableComposite.refreshDisplayAsync();
    }

    public void setFocus() {
        if (tabFolder!=null) tabFolder.setFocus();
    }

    /**
     * True both when the editor was never built (no session or no configuration) and after
     * clearViewContents has disposed the tab folder.
     */
    public boolean isDisposed() {
        if (tabFolder==null) return true;
        return tabFolder.isDisposed();
    }

    @Override
    public void onSegmentsAdded(SegmentRecord[] segments) {
        refresh(null);
    }

    @Override
    public void onSegmentChanged(SegmentRecord segment) {
        refresh(null);
    }

	@Override
	protected Filter<NodeRecord> createLocalFilter() {
		return CdmNodeFilter.forGeographies();
	}

	public ViewFilterManager getFilterManager() {
		return filterManager;
	}

	@Override
	public void filterChanged(Filter<NodeRecord> filter) {
		super.filterChanged(filter);
		this.refresh(null);
	}

    @Override
    public void onSegmentChangeColour(SegmentRecord segment) {
        refresh(null);
    }

    @Override
    public void onSegmentChangeMediator(SegmentRecord segment) {
        // no-op
    }

    /**
     * When no script has been applied yet, the configuration is reverted on each new bot before
     * the refresh.
     */
    @Override
    public void onAdded(String botName) {
		if (getBotSetConfiguration().getScriptApplied() == null)
			getBotSetConfiguration().revert();
        refresh(null);
    }

    @Override
    public void onBehaviourChangeProposed(Object proposerToken) {
        refresh(proposerToken);
        if (!scriptComposite.equals(proposerToken))
    		scriptComposite.setText(getBotSetConfiguration().getScriptCandidate());
    }
    
    /**
     * May run after the view has been rebuilt or closed, since it is queued with asyncExec, so it
     * checks each widget for disposal before touching it.
     */
    public void resetButtons() {
        if (isDisposed())
            return;
        
    	// Keeps the buttons active state insync with the data
    	if (warningBar.isDisposed() ||
    			recalcButton.isDisposed() ||
    			revertButton.isDisposed() ||
    			applyButton.isDisposed())
    		return;
    	
    	// With a valid script and at least one bot, Recalculate is always enabled, Revert only
    	// while the configuration is not reverted, and Apply and the warning only while it is
    	// dirty. Otherwise all three buttons are disabled and the warning is hidden.
    	if (scriptComposite.valid && !getBotSetConfiguration().getBots().isEmpty()) {
			warningBar.setVisible(getBotSetConfiguration().isDirty());
			recalcButton.setEnabled(true);
			revertButton.setEnabled(!getBotSetConfiguration().isReverted());
			applyButton.setEnabled(getBotSetConfiguration().isDirty());
    	} else {
			warningBar.setVisible(false);
			recalcButton.setEnabled(false);
			revertButton.setEnabled(false);
			applyButton.setEnabled(false);
    	}
    }

    @Override
    public void onBehaviourChangeApplied() {
        refresh(null);
    }

    @Override
    public void onRemoved(String botName) {
        refresh(null);
    }

	public Display getDisplay() {
		return getSite().getWorkbenchWindow().getShell().getDisplay();
	}

	/**
	 * Mixes the colours of every segment tagged with the group. Saturation and brightness are
	 * averaged over every matching segment, but hue is taken only from colours whose saturation
	 * and brightness are both above 0.001.
	 */
	public CloudsoftColor getColourForGroup(String group) {
		int count = 0;
		double hMin = 360, hMax = 0, hMin180=180, hMax540=360+180;
		double sat = 0, bri = 0;
		CloudsoftColor firstColour = null;
		for (SegmentRecord sr: tool.getAllSegmentRecords().values()) {
			if (!sr.getTags().contains(group)) continue;
			count++;
			if (firstColour==null)
				firstColour = tool.getColorRegistry().getCloudsoftColorForSegment(sr.getUid());
			CloudsoftColor c = tool.getColorRegistry().getCloudsoftColorForSegment(sr.getUid());
			// Near-grey colours give no hue, because their hue value is not meaningful, though
			// their saturation and brightness still count in the averages.
			if (c.getHSV()[1]>0.001 && c.getHSV()[2]>0.001) {
				// accumulate hue, averaging it only if they are very close
				// but handle wrap-around too (eg make red 181-360 rather than 180)
				hMin = Math.min(hMin, c.getHSV()[0]);
				hMax = Math.max(hMax, c.getHSV()[0]);
				// Hues below 180 raise hMax540 after having 360 added, and hues above 180 raise
				// hMin180; the second branch below uses these shifted bounds for groups whose hues
				// straddle 0.
				if (c.getHSV()[0]<180) hMax540 = Math.max(hMax540, 360+c.getHSV()[0]); 
				if (c.getHSV()[0]>180) hMin180 = Math.max(hMin180, c.getHSV()[0]);
			}
			sat += c.getHSV()[1];
			bri += c.getHSV()[2];
		}
		double hue = -1;
		// A spread under 90 degrees gives the midpoint: hues 10 and 30 give 20. Otherwise the
		// shifted bounds are tried, and a midpoint above 360 is brought back under 360.
		if (hMax >= hMin && hMax-hMin < 90) hue = (hMax+hMin)/2;
		else if (hMax540 >= hMin180 && hMax540-hMin180 < 90) {
			hue = (hMax540+hMin180)/2;
			if (hue > 360) hue -= 360;
		}
		// A mixed colour is used only for two or more segments, a hue that was found, and an
		// average saturation of at least 0.001. Otherwise the first segment's colour is returned,
		// or a random grey when no segment carries the tag.
		if (count>1 && hue>=0 && sat>=0.001*count)
			return CloudsoftColor.hsb((float)(hue/360), (float)(sat/count), (float)(bri/count));
		return firstColour != null ? firstColour : CloudsoftColor.hsb(0, 0, (float) Math.random());
	}


	/**
	 * The candidate script and behaviour map are captured before the append, so a failed recompute
	 * can be put back to them.
	 */
	public boolean checkAndAppendToScript(final String suffix, boolean warn) {
		String oldScript = getBotSetConfiguration().getScriptCandidate();
		Map<String,BotBehaviour> oldBehaviour = (Map) getBotSetConfiguration().getBotBehaviourCandidateMap();
		boolean success = getBotSetConfiguration().appendToScriptAndRecompute(suffix);
		if (!success) {
			boolean leaveInScript = false;
			if (warn) {
				MessageDialog.openError(getSite().getShell(),
						"Invalid Value", "This value causes an invalid script.");
				// TODO could go into debug mode, where we leave in the script, and let the user
				// pretty print, then press escape to return to the (reverted) value
			}
			// The rejected suffix is logged whether or not the dialog was shown, then the
			// candidate is set back to the captured script and behaviour.
			LOG.info("Invalid script addition, for reference, is: "+suffix);
			if (!leaveInScript)
				((BotSetConfiguration) getBotSetConfiguration()).setScriptCandidateToPrevious(oldScript,oldBehaviour,true);
		}
		return success;
				
	}

	/** returns (double) number parsed form the string, if valid, or null if not, popping up a warning if warn is true */
	public Double checkDouble(String num, boolean warn) {
		// A null or malformed string throws here, is caught, and ends with the null result below.
		try {
			return Double.parseDouble(num);
		} catch (Exception e) {
			// ignore error, then objected to below
		}
		if (warn)
			MessageDialog.openError(getSite().getShell(), "Invalid Value",
					"You must enter a real number, optionally preceded by '+=', '-=', '*=', '/=', or '='.");
		return null;
	}
	
	@Override
	public void onApplicationChanged() {
		// An application change is handled exactly like a control-plane change.
		onControlPlaneChanged();
	}
	
	@Override
	public void onControlPlaneChanged() {
		// Rebuilds every widget in place, because the new session may differ in validity or in
		// having a bot configuration, and each case needs a different layout.
		clearViewContents(parent);
		populateViewContents(parent);
		parent.layout();

	}
}
