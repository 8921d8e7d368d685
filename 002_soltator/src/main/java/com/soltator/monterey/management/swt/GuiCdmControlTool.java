/*
 * Acts as the console's control tool. It takes callbacks from the control session (node changes,
 * errors, segment handovers, rollouts and node queue events) and passes them on to registered
 * listeners, the normal logger and the Eclipse error log view. Any UI work is handed to the
 * display thread through DisplayAsync. One shared instance exists: setPlugin must run once before
 * getInstance, and the constructor queues the session's initialization on the display thread.
 * Queue problems reported by nodes are kept in a shared set that opens and closes a countdown
 * dialog, which can switch bots off. shutdown saves the segment colours and sets a flag, after
 * which errors are only logged.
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

public class GuiCdmControlTool extends AbstractCdmControlTool {
    
    private static final Logger LOG = Loggers.getLogger(GuiCdmControlTool.class);
    
    /**
     * Set while a delayed retry to open the error log view is queued. It is static, so it covers
     * all instances and allows at most one pending retry at a time.
     */
    private static final AtomicBoolean ERROR_LOG_TRYING_TO_OPEN = new AtomicBoolean(false);
    
    /**
     * Used only as the plugin id in the status returned by the bot-disabling job; error statuses
     * use a different id string.
     */
    private static final String pluginId = "com.soltator.monterey.management.tool.swt";

    /**
     * Volatile because callbacks may arrive on other threads. Once shutdown sets it,
     * onWarningOrError only logs and no longer touches the error view.
     */
    private volatile boolean isShuttingDown = false;

    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop is running;
     * each loop iterates a snapshot taken when it started.
     */
    private final List<CdmControlClientAspects.NodeLifecycleChangeListener> nodeLifecycleChangeListeners = new CopyOnWriteArrayList<CdmControlClientAspects.NodeLifecycleChangeListener>();
    private final List<CdmControlClientAspects.RolloutListener> rolloutListeners = new CopyOnWriteArrayList<CdmControlClientAspects.RolloutListener>();
    private final CloudsoftColorRegistry colorRegistry = new CloudsoftColorRegistry();

    /**
     * Holds nodes whose latest queue event was not INFO. It is guarded by synchronizing on the set
     * itself and keeps insertion order.
     */
    private final Set<NodeId> nodesWithQueueProblems = new LinkedHashSet<NodeId>();
    
    /**
     * One filter object is returned to every caller of getGlobalNodeFilter.
     */
    private final Filter<NodeRecord> globalFilter = CdmNodeFilter.forGeographies();
    
    private final CdmControlToolActivator controlToolActivatorPlugin;

    /**
     * Read and written only inside display-thread runnables. It is null when no warning dialog is
     * open, and the dialog's own close resets it.
     */
    private CountdownMessageDialog stopBotsDialog;
    private final ClassLoadingContext classLoaderContext;

    // Single shared instance, created lazily once the plugin has been supplied via setPlugin.
    
    private static final Object MUTEX = new Object();
    private static GuiCdmControlTool INSTANCE = null;
    /**
     * Both values are written once by setPlugin and read by getInstance on a possibly different
     * thread, hence volatile.
     */
    private static volatile String SESSION_NAME = null;
    private static volatile CdmControlToolActivator PLUGIN = null;
    
    /**
     * Throws IllegalAccessError until setPlugin has run. Creation happens under MUTEX, so
     * concurrent first calls build a single tool, and later calls return it until clearInstance.
     */
    public static GuiCdmControlTool getInstance() {
        if (PLUGIN == null) {
            throw new IllegalAccessError("plugin not yet supplied; cannot get instance");
        }
        synchronized(MUTEX) {
            if (INSTANCE == null) {
                INSTANCE = new GuiCdmControlTool(SESSION_NAME, PLUGIN);
            }
        }
        return INSTANCE;
    }
    
    /**
     * Package-private and allowed only once: a second call throws even with identical arguments.
     * The values are used by the first getInstance call.
     */
    static void setPlugin(String newSessionName, CdmControlToolActivator newPlugin) {
        if (PLUGIN != null) {
            throw new IllegalAccessError("setPlugin called multiple times");
        }
        SESSION_NAME = newSessionName;
        PLUGIN = newPlugin;
    }

   
    public CdmControlToolActivator getPlugin() {
        return controlToolActivatorPlugin;
    }
    
    /**
     * Only drops the reference. PLUGIN stays set, so the next getInstance builds a new tool with
     * the same session name and plugin.
     */
    public static void clearInstance() {
        INSTANCE = null;
    }

    private GuiCdmControlTool(String sessionName, final CdmControlToolActivator plugin) {
        // The session object is handed to the superclass here, but it is initialized later on the
        // display thread. The tool can therefore be reached before its session is initialized.
        super(sessionName, new ExtensionPointDmnControlClientSession(plugin.getPreferenceStore())); 
        this.classLoaderContext = new OsgiClassLoadingContextFromBundle(CdmControlToolActivator.getBundleContext(), plugin.getClass().getClassLoader());
        
        assert INSTANCE == null : "only single instance recommended";
        this.controlToolActivatorPlugin = plugin;
        IPreferenceStore prefs = plugin.getPreferenceStore();
        // Colours are restored from this preference key, and shutdown writes them back under the
        // same key.
        colorRegistry.setSegmentColoursFromString(prefs.getString("cdm.prefs.gui.segments"));
        
        DisplayAsync.runInDisplayThread(new Runnable() {
            @Override public void run() {
                try {
                    // Failures are caught and logged rather than thrown, because this runs
                    // asynchronously and no caller could receive them.
                    session.initialize(sessionName, GuiCdmControlTool.this);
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

    /**
     * Returns a new list in getAllNodes order, holding only the nodes the filter accepts; an empty
     * source gives an empty list.
     */
    public List<NodeRecord> getFilteredNodes(Filter<NodeRecord> filter) {
        List<NodeRecord> allNodes = getAllNodes();
        List<NodeRecord> nodes = new ArrayList<NodeRecord>(allNodes.size());
        for (NodeRecord nr : allNodes) {
            if (filter.accepts(nr)) {
                nodes.add(nr);
            }
        }
        return nodes;
    }
    
    /**
     * Notifies all node lifecycle listeners that the nodes have changed.
     */
    public void onNodesChanged() {
        // Iterates the copy-on-write snapshot, so a listener that removes itself during
        // onNodesChanged does not disturb the loop.
        for (Iterator<CdmControlClientAspects.NodeLifecycleChangeListener> nlci = nodeLifecycleChangeListeners.iterator(); nlci.hasNext() ; ) {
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
     * The dialog status is built with getSeverity(Level.WARNING), which is IStatus.WARNING, and
     * carries the details as its message. The logger and error view get ERROR severity with the
     * summary. The dialog opens later on the display thread, so this method returns before it
     * appears.
     */
    public void onError(final String summary, final String details, final Throwable cause) {
        final Status status = new Status(
                getSeverity(Level.WARNING), // severity
                "com.soltator.monterey.management", // plugin id
                details, cause);
        DisplayAsync.runInDisplayThread(new Runnable() {
            @Override public void run() {
                ErrorDialog.openError(GuiCdmControlTool.this.getWorkbenchWindow().getShell(), "Error", summary + " (see Error log for details)", status);
            }
        });
        
        // also log to normal logs
        onWarningOrError(IStatus.ERROR, summary, cause);
    }
    
    public void onNodeError(final String summary, final Throwable cause) {
        onWarningOrError(IStatus.ERROR, summary, cause);
    }

    public void onNodeWarning(final String summary, final Throwable cause) {
        onWarningOrError(IStatus.WARNING, summary, cause);
    }

    /**
     * Example: severity IStatus.WARNING, summary null, and a cause wrapping an exception with
     * message "timeout" give level WARNING, label "warning" and an error view entry of "timeout".
     * The logger line concatenates the raw summary, so it shows "null" there.
     */
    public void onWarningOrError(int severity, String summary, Throwable cause) {
        Level logLevel = getLogLevel(severity);
        String severityLabel = getSeverityLabel(severity);
        // The cause is unwrapped only to find a fallback message; the original cause is what gets
        // logged and attached to the status.
        Throwable unwrappedCause = (cause != null) ? ExceptionUtils.unwrapThrowable(cause) : null;
        
        // Use the given summary, falling back to the unwrapped cause's message.
        String summaryForLog;
        if (summary != null) {
            summaryForLog = summary;
        } else {
            summaryForLog = unwrappedCause != null ? unwrappedCause.getMessage() : "";
        }
        
        // During shutdown nothing reaches the error view. The summary is logged at INFO, and the
        // cause with its trace only when FINE is enabled.
        if (isShuttingDown) {
            LOG.log(Level.INFO, "Management console received "+severityLabel+" during shutdown: "+summary);
            if (cause != null && LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Management console received "+severityLabel+" during shutdown details: "+summary, cause);
            }
            return;
        }
        
        LOG.log(logLevel, "Management console received "+severityLabel+": "+summary, cause);
        
        showInErrorLog(severity, summaryForLog, cause, false);
    }
    
    /**
     * Any other severity, for example IStatus.OK or IStatus.CANCEL, maps to SEVERE.
     */
    Level getLogLevel(int severity) {
        switch (severity) {
            case IStatus.INFO:
                return Level.INFO;
            case IStatus.WARNING:
                return Level.WARNING;
            case IStatus.ERROR:
                return Level.SEVERE;
            default:
                return Level.SEVERE;
        }
    }
    
    /**
     * Any level other than these three, including null or FINE, maps to IStatus.ERROR.
     */
    int getSeverity(Level level) {
        if (Level.SEVERE.equals(level))
            return IStatus.ERROR;
        
        if (Level.WARNING.equals(level))
            return IStatus.WARNING;
        
        if (Level.INFO.equals(level))
            return IStatus.INFO;
        
        return IStatus.ERROR;
    }
    
    /**
     * Unknown values stay visible in the label; for example, 8 gives "unknown-severity(8)".
     */
    String getSeverityLabel(int severity) {
        switch (severity) {
            case IStatus.INFO:
                return "info";
            case IStatus.WARNING:
                return "warning";
            case IStatus.ERROR:
                return "error";
            default:
                return "unknown-severity("+severity+")";
        }
    }
    
    /**
     * The status is built on the calling thread, while logging it and opening the view happen
     * later on the display thread. When silent is false and the view can't be shown, the cause's
     * trace goes to the normal logger; when silent is true, nothing extra is logged.
     */
    public void showInErrorLog(final int severity, final String summary, final Throwable cause, final boolean silent) {
        final Status status = new Status(severity, "com.soltator.monterey.management", summary, cause);
        
        DisplayAsync.runInDisplayThread(new Runnable() {
            @Override 
            public void run() {
                String internalErrorDetails = null;
                Throwable internalErrorTrace = null;
                boolean errorShown = false;
                
                try {
                    // The entry is written to the platform log before the view is opened, so it is
                    // recorded even if the view never appears.
                    controlToolActivatorPlugin.getLog().log(status);
                    errorShown = openErrorLogWithRetry(silent);
                } catch (Exception e) {
                    internalErrorDetails = "unexpected error adding to log";
                    internalErrorTrace = e;
                }
                // When logging threw, errorShown is still false, so the details become this
                // message in that case too; the caught exception is logged separately just below.
                if (!errorShown) {
                    internalErrorDetails = "unable to show error view";
                }
                
                if (internalErrorDetails != null && !silent) {
                    if (internalErrorTrace != null) {
                        LOG.log(Level.SEVERE, "Management console couldn't update log view: "+internalErrorTrace, internalErrorTrace);
                    }
                    LOG.log(Level.SEVERE, "Trace for error follows ("+internalErrorDetails+")", cause);
                }
            }
        });
    }
    
    /**
     * Tries to open the error log. 
     * However, it is possible that the view has not been added, or the workbench window
     * has not yet been created.
     * 
     * Therefore, if that fails, retry once asynchronously after a delay.
     * 
     * @return whether the error log was opened
     */
    private boolean openErrorLogWithRetry(final boolean silent) {
        // The returned value reflects only this first attempt; the outcome of the delayed retry is
        // not reported to the caller.
        boolean success = openErrorLog(silent);
        
        // Only one delayed retry is pending at a time: the flag is set when the retry is scheduled
        // and cleared when it runs, so repeated failures while one is queued add no further
        // retries. The retry tries once, so a view that can't be opened isn't tried every 300 ms.
        if (!success && ERROR_LOG_TRYING_TO_OPEN.compareAndSet(false, true)) {
            DisplayAsync.runInDisplayThreadWithDelay(new Runnable() {
                @Override public void run() {
                    // Clears the flag before retrying, so a later failure can schedule a retry
                    // of its own. The flag is only ever set together with a scheduled retry, so it
                    // is expected to be true here.
                    boolean isRetry = ERROR_LOG_TRYING_TO_OPEN.compareAndSet(true, false);
                    assert isRetry;
                    
                    openErrorLog(silent);
                }
            }, 300);
        }

        return success;
    }
    
    /**
     * Any exception from the workbench lookup or from showView is swallowed and gives false. This
     * includes a window with no active page and no pages, where the index below throws.
     */
    private boolean openErrorLog(boolean silent) {
        try {
            IWorkbenchWindow w = controlToolActivatorPlugin.getWorkbench().getActiveWorkbenchWindow();
            if (w == null) {
                // fall back to the first workbench window
                IWorkbenchWindow[] ww = controlToolActivatorPlugin.getWorkbench().getWorkbenchWindows();
                // Only this case writes a log line; the other failures return false quietly.
                if (ww == null || ww.length == 0) {
                    if (!silent)
                        LOG.log(Level.SEVERE, "Error opening errorLog (cannot be displayed because window not available)");
                    return false;
                } else {
                    w = ww[0];
                }
            }
            IWorkbenchPage page = w.getActivePage();
            if (page == null) {
                // fall back to the first page
                page = w.getPages()[0];
            }
            // The id is the PDE runtime Error Log view, which holds the entries written through
            // the plugin's log.
            page.showView("org.eclipse.pde.runtime.LogView");
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    
    /**
     * Each call returns a new global model set, named by the given string.
     */
    protected NodeGroupActivityModelSet.WithSubGroupsAndNetworkInfo createNodeGroupActivityModel() {
        return new CdmGlobalNodeGroupActivityModelSet("MontereyControlTool");
    }
    
    public CloudsoftColorRegistry getColorRegistry() {
        return colorRegistry;
    }
    
    @Override
    public void onHandoverStart(String migrationId, String segmentName, NodeId oldMediator,
            NodeId newMediator) {
        // The superclass runs first. Then the segment record is pointed at the new mediator before
        // onSegmentChangeMediator is called and a history line is added.
        super.onHandoverStart(migrationId, segmentName, oldMediator, newMediator);
        BasicSegmentRecord sr = (BasicSegmentRecord) getSegmentRecord(segmentName);
        if (sr == null) {
            LOG.warning("unknown segment '"+segmentName+"' migrating");
        } else {
            sr.setNode(newMediator);
            onSegmentChangeMediator(sr);
            NodeRecord oldRecord = lookup(oldMediator);
            NodeRecord newRecord = lookup(newMediator);
            // A node id with no record shows as "null", for example "Migrating from null to n2(id1
            // to id2)", while the raw ids are still included.
            String oldName = (oldRecord == null) ? "null" : oldRecord.getName();
            String newName = (newRecord == null) ? "null" : newRecord.getName();
            sr.addHistory("Migrating from "+oldName+" to "+newName+"("+oldMediator+" to "+newMediator+")");
        }
    }

    public void addRolloutListener(CdmControlClientAspects.RolloutListener l) {
        rolloutListeners.add(l);
    }
    
    public void removeRolloutListener(CdmControlClientAspects.RolloutListener l) {
        rolloutListeners.remove(l);
    }
    
    public void onRolloutCompleted() {
        // The for-each loop iterates a snapshot of the copy-on-write list, so changes made during
        // callbacks don't affect this round.
        for (CdmControlClientAspects.RolloutListener l : rolloutListeners) {
            l.onRolloutCompleted();
        }
    }
    
    /**
     * Returns the active workbench window, or else the first open one.
     * @return the window, or <code>null</code> if there is none
     */
    public IWorkbenchWindow getWorkbenchWindow() {
         final IWorkbench wb = PlatformUI.getWorkbench();
         if (wb == null) return null;
         // getActiveWorkbenchWindow returns null when called off the UI thread or when no window
         // is active, hence the fallback to the first window.
         IWorkbenchWindow result = wb.getActiveWorkbenchWindow();
         if (result != null) {
            return result;
         }
         // fall back to the first workbench window
         IWorkbenchWindow[] workbenchWindows = wb.getWorkbenchWindows();
         if (workbenchWindows.length == 0) {
            return null;
         }
         result = workbenchWindows[0];
         return result;
    }
    
    /**
     * Converts a state location relative path to an absolute (OS) one.
     */
    public String getStoreFilePath(String path) {
        // Example: "layout.xml" becomes the plugin's state location with "layout.xml" appended, in
        // the platform's own separator form.
        return getPlugin().getStateLocation().append(path).toOSString();
    }

    public void shutdown() {
        LOG.info("Shutting down management console");
        
        // Order matters here. The colours are read before the registry is disposed, and the flag
        // is set before the session is released, so errors raised while releasing are only logged
        // at INFO.
        getPlugin().getPreferenceStore().setValue("cdm.prefs.gui.segments", colorRegistry.getSegmentColorsAsString());
        colorRegistry.dispose();
        isShuttingDown = true;
        getSession().release();
    }

    /**
     * May be called from any thread. The set is changed under its lock, and the dialog field is
     * touched only in display-thread runnables. Those runnables check the set again, because it
     * can change between scheduling and running.
     */
    public void onNodeQueueEvent(String level, final NodeId node, String text) {
        LOG.warning("Node "+node+" reported "+level+": "+text);

        // Any level other than "INFO" or "WARNING", including null, is treated as an error. This
        // is silent, so a failure to show the log view is not logged again. A node with no record
        // is shown by its id.
        NodeRecord nodeRecord = lookup(node);
        String nodeName = (nodeRecord == null) ? String.valueOf(node) : nodeRecord.getName();
        // Any level other than "INFO" or "WARNING", including null, maps to ERROR.
        showInErrorLog(("INFO".equals(level) ? IStatus.INFO : ("WARNING".equals(level) ? IStatus.WARNING : IStatus.ERROR)), 
                "Node queue at "+nodeName+": "+text, null, true);

        // don't annoy user with multiple messages (but worth annoying infinitely until things are back to normal)
        synchronized(nodesWithQueueProblems) {
            // An INFO event clears only this node's problem, and the dialog closes only once no
            // node is left. For example, with n1 and n2 flagged, INFO from n1 keeps the dialog
            // open and a later INFO from n2 closes it.
            if ("INFO".equals(level)) {
                nodesWithQueueProblems.remove(node);
                DisplayAsync.runInDisplayThread(new Runnable() {
                    @Override public void run() {
                        if (stopBotsDialog == null) {
                            return;
                        }
                        synchronized(nodesWithQueueProblems) {
                            if (!nodesWithQueueProblems.isEmpty()) {
                                return;
                            }
                        }
                        
                        stopBotsDialog.close();
                        stopBotsDialog = null;
                    }
                });
            } else {
                // A repeated problem from the same node leaves the set unchanged. It can still
                // reopen the dialog after the user closed it, as long as bots are active.
                nodesWithQueueProblems.add(node);
                if (hasActiveBots()) {
                    DisplayAsync.runInDisplayThread(new Runnable() {
                        @Override public void run() {
                            synchronized(nodesWithQueueProblems) {
                                if (nodesWithQueueProblems.isEmpty()) {
                                    return;
                                }
                            }
                            // The check of the set and of the dialog field both run on the display
                            // thread, so two queued runnables can't open two dialogs.
                            if (stopBotsDialog != null) {
                                return;
                            }

                            stopBotsDialog = new CountdownMessageDialog(
                                    getWorkbenchWindow().getShell(),  
                                    0,
                                    SWT.APPLICATION_MODAL,
                                    "Monterey Network Error",
                                    "Some parts of the Monterey network are over-capacity. It is strongly advised that the "
                                        +"network be expanded or balanced, or that client activity be cut back or turned off.",
                                        CountdownMessageDialog.getIconForWarning(),
                                    4,
                                    5,
                                    new Runnable() {
                                        @Override public void run() {
                                            // The countdown's action turns the bots off. This
                                            // applies when the user presses the default button or
                                            // when the countdown ends.
                                            disableBots();
                                        }
                                    },
                                    false) {
                                protected String getDefaultButtonLabel() {
                                    return "&Turn Off Bots Now";
                                }
                                protected String getTextForTimeLeft(long millisLeft, String timeLeftString) {
                                    return "Bots will be turned off automatically in "+timeLeftString+".";
                                }
                                @Override
                                public boolean close() {
                                    // The field is cleared on every close path, whether user,
                                    // countdown or INFO event, so no later code holds a closed
                                    // dialog.
                                    stopBotsDialog = null; // so don't try to close twice when onNodeQueueEvent with level=INFO
                                    return super.close();
                                }
                            };
                            stopBotsDialog.open();
                        }
                    });
                }
            }
        }
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public boolean hasActiveBots() {
        if (!(getSession() instanceof AbstractDmnControlClientSession)) {
            return false;
        }

        BotSetConfiguration<Object,Object> config = ((AbstractDmnControlClientSession)getSession()).getBotSetConfiguration();
        if (config == null) {
            return false;
        }
        
        for (String bot : (Set<String>)config.getBots()) {
            BotBehaviour<Object, Object> behaviour = config.getBotBehaviourApplied(bot);
            if (behaviour != null && behaviour.getPeakRateMsgsPerSec() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as the job is scheduled, not once the bots are off; the script work
     * runs in a background Eclipse job.
     */
    public boolean disableBots() {
        if (!(getSession() instanceof AbstractDmnControlClientSession)) {
            return false;
        }
        
        final BotSetConfiguration<Object,Object> config = ((AbstractDmnControlClientSession)getSession()).getBotSetConfiguration();
        if (config == null) {
            return false;
        }
        
        LOG.info("disabling bots");
        Job job = new Job("Disabling bots") {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            protected IStatus run(IProgressMonitor monitor) {
                // A rule setting every bot's mean to zero is appended to the current script. If
                // recomputing fails, the candidate becomes that rule alone and is applied anyway,
                // so both branches end by applying a script.
                boolean success = config.appendToScriptAndRecompute("\nbot \"*\" { mean=0; }\n");
                if (success) {
                    BotScriptHelpers.applyScriptCandidate(getSession(), config);
                } else {
                    config.setScriptCandidate("bot \"*\" { mean=0; }\n", null);
                    BotScriptHelpers.applyScriptCandidate(getSession(), config);
                }
                monitor.done();
                // The job reports OK in both branches; whether the apply succeeded is not
                // reflected in the status.
                return new Status(Status.OK, pluginId, "Disabling bots");
            }
        };
        job.schedule();
        
        return true;
    }
    
    @Override
    public void addPropertiesForSlaveNode(PropertiesContext pc) {
        super.addPropertiesForSlaveNode(pc);
        
        String latency = controlToolActivatorPlugin.getPreferenceStore().getString("cdm.prefs.latency");
        
        if (latency != null && latency.length() > 0) {
            pc.getProperties().add("cdm.node.location.latencies", latency);
        }
    }
    
    public boolean hasValidSession() {
        // Returns false when there is no session, or when the session reports itself invalid.
        if (getSession() != null && getSession().isValid()) {
            return true;
        }
        return false;
    }
    
    /**
     * Static, so views can show this label without the tool instance; the caller lays out the
     * returned label.
     */
    public static Label addNoControlPlaneOrApplicationLabelTo(Composite parent) {
        Label errorLabel = new Label(parent, SWT.CENTER);
        errorLabel.setText("View unavailable.  Control plane is not connected.\n\n" +
        	"Please configure a control plane and/or application and wait for connection\n" +
        	"(a restart may be necessary).");
        return errorLabel;
    }
    
    @Override
    public void onApplicationChanged() {
        super.onApplicationChanged();
        // Retitling runs only after the superclass has handled the application change.
        MontereyDescribeAppCommand.retitle(this);
    }
}
