/*
 * Lazily created singleton control tool behind the Eclipse management console. The activator must
 * call `setPlugin` before `getInstance`; construction creates a preference-driven session,
 * restores segment colours and queues session initialization on the display thread. Node-lifecycle
 * and rollout callbacks are fanned out to registered listeners. Warnings and errors go to
 * java.util.logging and to the Eclipse Error Log view, with one delayed retry if the view cannot
 * open. Node queue events track overloaded nodes and can raise a countdown dialog that turns bots
 * off. `shutdown` saves colours, switches error reporting to quiet logging and releases the
 * session.
 */
package com.soltator.monterey.management.swt;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.basic.AbstractCdmControlTool;
import com.soltator.monterey.control.basic.BasicSegmentRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.management.swt.deployment.MontereyDescribeAppCommand;
import com.soltator.monterey.management.swt.filters.CdmNodeFilter;
import com.soltator.monterey.management.swt.filters.Filter;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.bot.BotScriptHelpers;
import com.soltator.monterey.network.bot.BotSetConfiguration;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.network.control.stats.CdmGlobalNodeGroupActivityModelSet;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;
import com.soltator.utils.eclipse.swt.CountdownMessageDialog;
import com.soltator.utils.eclipse.swt.DisplayAsync;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ManagementConsoleGui extends AbstractCdmControlTool {
    private static final Logger LOG = Loggers.getLogger(ManagementConsoleGui.class);
    /**
     * Static, so it is shared by all instances; it is true only while a delayed retry of opening
     * the Error Log view is queued and not yet run.
     */
    private static final AtomicBoolean ERROR_LOG_TRYING_TO_OPEN = new AtomicBoolean(false);
    private static final String pluginId = "com.soltator.monterey.management.tool.swt";
    /**
     * Guards the check-and-create of `INSTANCE` in `getInstance`.
     */
    private static final Object MUTEX = new Object();

    private static ManagementConsoleGui INSTANCE;
    /**
     * Volatile because `setPlugin` writes these on the activator's thread while `getInstance` may
     * read them from any thread.
     */
    private static volatile String SESSION_NAME;
    private static volatile ManagementConsoleActivator PLUGIN;

    /**
     * Throws until `setPlugin` has run, then builds one instance under `MUTEX`. After
     * `clearInstance`, the next call builds a fresh instance with the same session name and
     * plug-in.
     */
    public static ManagementConsoleGui getInstance() {
        if (PLUGIN == null) throw new IllegalAccessError("plugin not yet supplied; cannot get instance");
        synchronized (MUTEX) {
            if (INSTANCE == null) { 
                INSTANCE = new ManagementConsoleGui(SESSION_NAME, PLUGIN);
            }                
        }
        return INSTANCE;
    }
    
    static void setPlugin(String newSessionName, ManagementConsoleActivator newPlugin) {
        // `PLUGIN` is never reset in this class, not even by `clearInstance`, so every call after
        // the first throws.
        if (PLUGIN!=null) throw new IllegalAccessError("setPlugin called multiple times");
        SESSION_NAME = newSessionName;
        PLUGIN = newPlugin;
    }

    public ManagementConsoleActivator getPlugin() {
        return controlToolActivatorPlugin;
    }

    public static void clearInstance() {
        // Only nulls the reference; the old instance is not shut down here and no lock on `MUTEX`
        // is taken.
        INSTANCE = null;
    }

    /**
     * Set by `shutdown`; volatile so error callbacks on other threads see it. Once true,
     * `onWarningOrError` only logs and never touches the Error Log view.
     */
    private volatile boolean isShuttingDown = false;

    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop runs; each
     * loop sees a snapshot.
     */
    private final List<CdmControlClientAspects.NodeLifecycleChangeListener> nodeLifecycleChangeListeners = new CopyOnWriteArrayList<CdmControlClientAspects.NodeLifecycleChangeListener>();

    private final List<CdmControlClientAspects.RolloutListener> rolloutListeners = new CopyOnWriteArrayList<CdmControlClientAspects.RolloutListener>();

    private final CloudsoftColorRegistry colorRegistry = new CloudsoftColorRegistry();

    /**
     * Nodes whose latest queue event was not INFO; duplicates collapse. All access synchronizes on
     * this set because queue events and display-thread runnables both touch it.
     */
    private final Set<NodeId> nodesWithQueueProblems = new LinkedHashSet<NodeId>();

    private final Filter<NodeRecord> globalFilter = CdmNodeFilter.forGeographies();

    private final ManagementConsoleActivator controlToolActivatorPlugin;

    /**
     * Read and written only on the display thread; it is `null` whenever no stop-bots dialog is
     * open.
     */
    private CountdownMessageDialog stopBotsDialog;

    private final ClassLoadingContext classLoaderContext;

    private ManagementConsoleGui(final String sessionName, ManagementConsoleActivator plugin) {
        // The session is built from the plug-in's preference store before any other field is set
        // here.
        super(sessionName, new ExtensionPointDmnControlClientSession(plugin.getPreferenceStore()));
        // Relies on the activator having stored its bundle context first.
        classLoaderContext = new OsgiClassLoadingContextFromBundle(ManagementConsoleActivator.getBundleContext(), plugin.getClass().getClassLoader());
        assert INSTANCE==null : "only single instance recommended";
        this.controlToolActivatorPlugin = plugin;
        IPreferenceStore prefs = plugin.getPreferenceStore();
        // Segment colours are restored from the same preference key that `shutdown` writes back.
        colorRegistry.setSegmentColoursFromString(prefs.getString("cdm.prefs.gui.segments"));       
        
        // session is initialized on the display thread
        DisplayAsync.runInDisplayThread(new Runnable() {
            @Override
            public void run() {
                try {
                    session.initialize(sessionName, ManagementConsoleGui.this);
                } catch (Throwable e) {
                    LOG.log(Level.SEVERE, "Error instantiating session: "+ExceptionUtils.unwrapThrowable(e), e);
                }
            }
        });
    }

    public ClassLoadingContext getClassLoaderContext() {
        return classLoaderContext;
    }

    public Filter<NodeRecord> getGlobalNodeFilter() {
        return globalFilter;
    }

    public List<NodeRecord> getFilteredNodes(Filter<NodeRecord> filter) {
        // Returns a new list in the order of `getAllNodes`, sized for the full list; an empty node
        // list gives an empty result.
        List<NodeRecord> allNodes = getAllNodes();
        List<NodeRecord> nodes = new ArrayList<NodeRecord>(allNodes.size());
        for (NodeRecord nr : allNodes) {
            if (filter.accepts(nr)) {
                nodes.add(nr);
            }
        }
        return nodes;
    }

    public void onNodesChanged() {
        // Walks a snapshot of the listeners; an exception from one listener stops the rest and
        // propagates to the caller.
        Iterator<CdmControlClientAspects.NodeLifecycleChangeListener> nlci = nodeLifecycleChangeListeners.iterator();
        while (nlci.hasNext()) {
            CdmControlClientAspects.NodeLifecycleChangeListener nlcl = nlci.next();
			nlcl.onNodesChanged();
        } 
    }

    public void addNodeLifecycleChangeListener(CdmControlClientAspects.NodeLifecycleChangeListener nlcListener) {
        nodeLifecycleChangeListeners.add(nlcListener);
    }

    public void removeNodeLifecycleChangeListener(CdmControlClientAspects.NodeLifecycleChangeListener nlcListener) {
        nodeLifecycleChangeListeners.remove(nlcListener);
    }

    /**
     * Does two things. It queues a modal dialog whose status carries WARNING severity
     * (`getSeverity(Level.WARNING)`) and the details, and it records an ERROR entry carrying the
     * summary through `onWarningOrError`.
     */
    public void onError(final String summary, final String details, final Throwable cause) {
        final Status status = new Status(getSeverity(Level.WARNING), ManagementConsoleActivator.PLUGIN_ID, details, cause);
        DisplayAsync.runInDisplayThread(new Runnable() {
            @Override
            public void run() {
                ErrorDialog.openError(getWorkbenchWindow().getShell(), "Error", summary+" (see Error log for details)", status);
            }});
        onWarningOrError(IStatus.ERROR, summary, cause);
    }

    public void onNodeError(final String summary, final Throwable cause) {
        onWarningOrError(IStatus.ERROR, summary, cause);
    }


    public void onNodeWarning(String summary, Throwable cause) {
        onWarningOrError(IStatus.WARNING, summary, cause);
    }

    /**
     * The Error Log entry falls back to the unwrapped cause's message when `summary` is null, and
     * to "" when both are null. The java.util.logging lines always use the raw summary.
     */
    public void onWarningOrError(int severity, final String summary, final Throwable cause) {
        Level logLevel = getLogLevel(severity);
        String severityLabel = getSeverityLabel(severity);
        Throwable unwrappedCause = (cause != null) ? ExceptionUtils.unwrapThrowable(cause) : null;
        String summaryForLog;
        if (summary != null) {
            summaryForLog = summary;
        } else if (unwrappedCause != null) {
            summaryForLog = unwrappedCause.getMessage();
        } else {
            summaryForLog = "";
        }
        
        // During shutdown only an INFO line is written, plus a FINE line with the stack trace when
        // FINE is enabled; nothing is shown in the view.
        if (isShuttingDown) {
            LOG.log(Level.INFO, "Management console received "+severityLabel+" during shutdown: "+summary);
            if (cause != null && LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Management console received "+severityLabel+" during shutdown details: "+summary, cause);
            }
        } else {
            LOG.log(logLevel, "Management console received "+severityLabel+": "+summary, cause);
            showInErrorLog(severity, summaryForLog, cause, false);
        }
    }

    /**
     * Severities outside INFO, WARNING and ERROR, such as `IStatus.OK` or `CANCEL`, are logged at
     * SEVERE.
     */
    Level getLogLevel(int severity) {
        switch (severity) {
            case IStatus.INFO: return Level.INFO;
            case IStatus.WARNING: return Level.WARNING;
            case IStatus.ERROR: return Level.SEVERE;
            default: return Level.SEVERE;
        }
    }

    /**
     * The reverse mapping; any other level, for example FINE, becomes `IStatus.ERROR`.
     */
    int getSeverity(Level level) {
        if (Level.SEVERE.equals(level)) return IStatus.ERROR;
        if (Level.WARNING.equals(level)) return IStatus.WARNING;
        if (Level.INFO.equals(level)) return IStatus.INFO;
        // TODO Support other levels
        return IStatus.ERROR;
    }

    String getSeverityLabel(int severity) {
        switch (severity) {
            case IStatus.INFO: return "info";
            case IStatus.WARNING: return "warning";
            case IStatus.ERROR: return "error";
            // For example, severity 8 gives "unknown-severity(8)".
            default: return "unknown-severity("+severity+")";
        }
    }
    
    /**
     * The status is built on the caller's thread, while writing to the plug-in log and opening the
     * view happen later on the display thread. `silent` suppresses every java.util.logging report
     * of a failure to show the entry.
     */
    public void showInErrorLog(final int severity, final String summary, final Throwable cause, final boolean silent) {
        final Status status = new Status(severity, ManagementConsoleActivator.PLUGIN_ID, summary, cause);
        DisplayAsync.runInDisplayThread(new Runnable() {
            @Override
            public void run() {
                String internalErrorDetails = null;
                Throwable internalErrorTrace = null;
                boolean errorShown = false;

                try {
                    controlToolActivatorPlugin.getLog().log(status);
                    // If writing to the log throws, the view is not attempted.
                    errorShown = openErrorLogWithRetry(silent);
                } catch (Exception e) {
                    internalErrorDetails = "unexpected error adding to log";
                    internalErrorTrace = e;
                }
                
                if (!errorShown) {
                    // Whenever the view was not shown, this message replaces the earlier one; any
                    // exception caught above is still logged separately.
                    internalErrorDetails = "unable to show error view";
                }

                if (internalErrorDetails != null && !silent) {
                    if (internalErrorTrace != null) {
                        LOG.log(Level.SEVERE, "Management console couldn't update log view: "+internalErrorTrace, internalErrorTrace);
                    }
                    // Logs the original cause, which may be null, so its trace is not lost when
                    // the view is unavailable.
                    LOG.log(Level.SEVERE, "Trace for error follows ("+internalErrorDetails+")", cause);
                }
            }});
    }

    /**
     * When opening fails, one retry is queued 300 ms later; the flag keeps at most one retry
     * pending across all instances. The retry tries once.
     */
    private boolean openErrorLogWithRetry(final boolean silent) {
        // Returns the first attempt's result only; the outcome of the queued retry is never
        // reported.
        boolean success = openErrorLog(silent);
        if (!success) {
            // Only the caller that flips the flag from false to true queues the retry. Failures
            // while a retry is already pending just return false.
            boolean ok = ERROR_LOG_TRYING_TO_OPEN.compareAndSet(false, true);
            if (ok) {
                DisplayAsync.runInDisplayThreadWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        // Resets the flag before retrying so a later failure may schedule a
                        // retry of its own.
                        boolean isRetry = ERROR_LOG_TRYING_TO_OPEN.compareAndSet(true, false);
                        // Only the scheduling path sets the flag to true, so it should still be
                        // true when this runs.
                        assert isRetry;
                        openErrorLog(silent);
                    }}, 300);
            }
        }
        return success;
    }
    
    private boolean openErrorLog(boolean silent) {
        // Prefers the active window, then the first window; prefers the active page, then the
        // first page. Any exception, including an empty page array, yields false.
        try {
            IWorkbenchWindow w = controlToolActivatorPlugin.getWorkbench().getActiveWorkbenchWindow();
            if (w==null) {
                IWorkbenchWindow[] ww = controlToolActivatorPlugin.getWorkbench().getWorkbenchWindows();
                if (ww==null || ww.length==0) {
                    if (!silent) LOG.log(Level.SEVERE, "Error opening errorLog (cannot be displayed because window not available)");
                    return false;
                }
                w = ww[0];
            }
            IWorkbenchPage page = w.getActivePage();
            if (page==null) page = w.getPages()[0];
            // Opens the Eclipse PDE log view by its view id.
            page.showView("org.eclipse.pde.runtime.LogView");
            return true;
        } catch (Exception e) {
            // ignore (trace will be logged in calling method if appropriate)
            return false;
        }
    }

    protected NodeGroupActivityModelSet.WithSubGroupsAndNetworkInfo createNodeGroupActivityModel() {
        // Supplies the activity model set, given a fixed name, that the superclass uses.
        return new CdmGlobalNodeGroupActivityModelSet("MontereyControlTool");
    }

    public CloudsoftColorRegistry getColorRegistry() {
        return colorRegistry;
    }

    @Override
    public void onHandoverStart(String migrationId, String segmentName, NodeId oldMediator, NodeId newMediator) {
        // The superclass is updated first; this method then refreshes the segment record.
        super.onHandoverStart(migrationId, segmentName, oldMediator, newMediator);
        BasicSegmentRecord sr = (BasicSegmentRecord)getSegmentRecord(segmentName);
        // An unknown segment only produces a warning; no record is changed.
        if (sr==null) {
            LOG.warning("unknown segment '"+segmentName+"' migrating");
        } else {
            // Points the segment at the new mediator before listeners are told of the change.
            sr.setNode(newMediator);
            onSegmentChangeMediator(sr);
            NodeRecord oldRecord = lookup(oldMediator);
            NodeRecord newRecord = lookup(newMediator);
            String oldName = (oldRecord == null) ? "null" : oldRecord.getName();
            String newName = (newRecord == null) ? "null" : newRecord.getName();
            // Unknown nodes appear as "null"; for nodes named A and B the entry reads "Migrating
            // from A to B(idA to idB)".
            sr.addHistory("Migrating from "+oldName+" to "+newName + "("+oldMediator+" to "+newMediator+")");
        }
    }

    public void addRolloutListener(CdmControlClientAspects.RolloutListener l) {
        rolloutListeners.add(l);
    }

    public void removeRolloutListener(CdmControlClientAspects.RolloutListener l) {
        rolloutListeners.remove(l);
    }

    public void onRolloutCompleted() {
    	// Iterates a snapshot; an exception from a listener stops the remaining listeners.
    	for (CdmControlClientAspects.RolloutListener l : rolloutListeners) {
    		l.onRolloutCompleted();
    	}
    }
    
    /**
     * Returns `null` when there is no workbench or no window; otherwise the active window, falling
     * back to the first.
     */
    public IWorkbenchWindow getWorkbenchWindow() {
        IWorkbench wb = PlatformUI.getWorkbench();
        if (wb == null) return null;
        IWorkbenchWindow result = wb.getActiveWorkbenchWindow();
        if (result != null) return result;
        IWorkbenchWindow[] workbenchWindows = wb.getWorkbenchWindows();
        if (workbenchWindows.length == 0) return null;
        result = workbenchWindows[0];
        return result;
    }
    
    public String getStoreFilePath(String path) {
        // Appends `path` to the plug-in's state location and returns it with OS-specific
        // separators.
        return getPlugin().getStateLocation().append(path).toOSString();
    }

    public void shutdown() {
        LOG.info("Shutting down management console");
        // Colours are saved before the registry is disposed, because saving reads the live
        // registry.
        getPlugin().getPreferenceStore().setValue("cdm.prefs.gui.segments", colorRegistry.getSegmentColorsAsString());
        colorRegistry.dispose();
        // Set before the session is released, so errors raised while releasing are only logged
        // quietly.
        isShuttingDown = true;
        getSession().release();
    }

    public void onNodeQueueEvent(final String level, final NodeId node, final String text) {
        LOG.warning("Node "+node+" reported "+level+": "+text);
        // A node with no record makes lookup(node) return null; its id is shown instead of a name.
        NodeRecord nodeRecord = lookup(node);
        String nodeName = (nodeRecord == null) ? String.valueOf(node) : nodeRecord.getName();
        // "INFO" maps to INFO and "WARNING" to WARNING; anything else, including null or
        // lower-case values, maps to ERROR. The entry is silent, so failures to show it are not
        // logged.
        showInErrorLog(("INFO".equals(level) ? IStatus.INFO : "WARNING".equals(level) ? IStatus.WARNING : IStatus.ERROR), 
                "Node queue at "+nodeName+": "+text, null, true);
        synchronized (nodesWithQueueProblems) {
            // An INFO event clears the node's problem. A queued close then runs only if no other
            // node still has a problem.
            if ("INFO".equals(level)) {
                nodesWithQueueProblems.remove(node);
                DisplayAsync.runInDisplayThread(new Runnable() {
                    @Override
                    public void run() {
                        if (stopBotsDialog == null) return;
                        //check again - other nodes might have since gone to error
                        synchronized (nodesWithQueueProblems) {
                            if (!nodesWithQueueProblems.isEmpty()) return;
                        }
                        stopBotsDialog.close();
                        stopBotsDialog = null;
                    }});
            } else {
                // Any non-INFO level marks the node. A dialog is queued only while some bot has a
                // positive peak rate.
                nodesWithQueueProblems.add(node);
                if (hasActiveBots()) {
                    DisplayAsync.runInDisplayThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (nodesWithQueueProblems) {
                                // Re-checked on the display thread because an INFO event may have
                                // cleared every problem before this runs.
                                if (nodesWithQueueProblems.isEmpty()) return;
                            }
                            // Keeps at most one stop-bots dialog open.
                            if (stopBotsDialog != null) return;
                            // The runnable passed in calls `disableBots`; the overrides below set
                            // the default button label and the time-left text.
                            stopBotsDialog = new CountdownMessageDialog(
                                    getWorkbenchWindow().getShell(),
                                    0,
                                    SWT.APPLICATION_MODAL,
                                    "Monterey Network Error", 
                                    "Some parts of the Monterey network are over-capacity. " +
                                    "It is strongly advised that the network be expanded or balanced, or that client activity be cut back or turned off.",
                                    CountdownMessageDialog.getIconForWarning(),
                                    4,
                                    5 /* seconds */,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            disableBots();
                                        }}, 
                                    false) {

                                    protected String getDefaultButtonLabel() {
                                        return "&Turn Off Bots Now";
                                    }

                                    protected String getTextForTimeLeft(long millisLeft, String timeLeftString) {
                                        return "Bots will be turned off automatically in "+timeLeftString+".";
                                    }
                                    @Override
                                    public boolean close() {
                                        stopBotsDialog = null;
                                        return super.close();
                                    }
                                };
                                stopBotsDialog.open();
                        }});
                }
            }
        }
    }

    public boolean hasActiveBots() {
        // True only for an `AbstractDmnControlClientSession` with a bot configuration in which at
        // least one bot's applied behaviour has a peak rate above zero.
        if (!(getSession() instanceof AbstractDmnControlClientSession)) return false;
        BotSetConfiguration<Object, Object> config = ((AbstractDmnControlClientSession)getSession()).getBotSetConfiguration();
        if (config==null) return false;
        for (String bot : config.getBots()) {
            BotBehaviour<Object,Object> behaviour = config.getBotBehaviourApplied(bot);
            if (behaviour!=null && behaviour.getPeakRateMsgsPerSec()>0D)
                return true;
        }
        return false;
    }

    /**
     * Returns true as soon as the job is scheduled, before bots have actually stopped. It returns
     * false, without scheduling anything, when there is no such session or configuration.
     */
    public boolean disableBots() {
        if (!(getSession() instanceof AbstractDmnControlClientSession)) return false;
        final BotSetConfiguration<Object, Object> config = ((AbstractDmnControlClientSession)getSession()).getBotSetConfiguration();
        if (config==null) return false;
        LOG.info("disabling bots");
        Job job = new Job("Disabling bots") {
            protected IStatus run(IProgressMonitor monitor) {
                // Appends a rule that sets `mean=0` for every bot. If appending and recomputing
                // fails, the candidate script is replaced by that rule alone. Either way the
                // candidate is then applied.
                if (config.appendToScriptAndRecompute("\nbot \"*\" { mean=0; }\n")) {
                    BotScriptHelpers.applyScriptCandidate(getSession(), config);
                } else {
                    config.setScriptCandidate("bot \"*\" { mean=0; }\n", null /* no-listener or errors */);
                    BotScriptHelpers.applyScriptCandidate(getSession(), config);
                }
                monitor.done();
                // The job always reports OK; the outcome of applying the script is not checked
                // here.
                return new Status(IStatus.OK, pluginId, "Disabling bots");
            }
        };
        job.schedule();
        return true;
    }

    @Override
    public void addPropertiesForSlaveNode(PropertiesContext pc) {
        super.addPropertiesForSlaveNode(pc);
        // `IPreferenceStore.getString` returns "" for an unset key, so the property is added only
        // when a latency has been configured.
        String latency = controlToolActivatorPlugin.getPreferenceStore().getString("cdm.prefs.latency");
        if (latency!=null && latency.length()>0)
            pc.getProperties().add("cdm.node.location.latencies", latency);
    }

    public boolean hasValidSession() {
        // False when there is no session, as well as when the session reports itself invalid.
        if (getSession()!=null && getSession().isValid())
            return true;
        return false;
    }

    public static Label addNoControlPlaneOrApplicationLabelTo(Composite parent) {
        // The label is created in `parent`; the caller lays it out and owns its disposal.
        Label errorLabel = new Label(parent, SWT.CENTER);
        errorLabel.setText("View unavailable.  Control plane is not connected.\n\n" +
                           "Please configure a control plane and/or application and wait for connection\n" +
                           "(a restart may be necessary).");
        return errorLabel;
    }

    @Override
    public void onApplicationChanged() {
        // The superclass state is updated before the title is recomputed from it.
        super.onApplicationChanged();
        MontereyDescribeAppCommand.retitle(this);
    }

}
