/*
 * Reports errors either as a modal error dialog or as an entry in the plugin log, which is then
 * shown in the workbench error log view. addToErrorLog builds a summary and passes it to
 * showInErrorLog. showInErrorLog logs a Status and opens the view on the display thread through
 * DisplayAsync. If the view cannot be opened, openErrorLogWithRetry schedules one delayed retry,
 * guarded by a shared AtomicBoolean. The failure and the original cause are also written to the
 * java.util.logging logger.
 */
package com.soltator.monterey.studio.clouds.ui;

import com.soltator.monterey.studio.MontereyStudioPlugin;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.utils.eclipse.swt.DisplayAsync;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class SwtUtils {

    private static final Logger LOG = Loggers.getLogger(SwtUtils.class);
    
    /**
     * True while a delayed retry to open the log view is pending; shared by all callers.
     */
    private static final AtomicBoolean ERROR_LOG_TRYING_TO_OPEN = new AtomicBoolean(false);

	/**
	 * Opens an error dialog.
	 * 
	 * @see MessageDialog#openError(Shell, String, String)
	 */
	public static void displayErrorDialog(String title, String message) {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Prefers the active workbench window's shell; with no active window, it uses the current
		// display's active shell.
		Shell shell = (window!=null) ? window.getShell() : Display.getCurrent().getActiveShell();
		MessageDialog.openError(shell, title, message);
	}

    public static void addToErrorLog(int severity, String summary, Throwable cause) {
        // Throwable could be a wrapped exception; more useful to display inner most exception
        Throwable unwrappedCause = (cause != null) ? ExceptionUtils.unwrapThrowable(cause) : null;
        
        // Say in detail what happened
        String summaryForLog;
        // A given summary wins. Otherwise the innermost cause's message is used, or "" when there
        // is no cause. Only the summary uses the unwrapped cause; the Status keeps the original
        // one.
        if (summary != null) {
            summaryForLog = summary;
        } else {
            summaryForLog = (unwrappedCause != null) ? unwrappedCause.getMessage() : "";
        }
        
        // Passes silent as false, so any failure to show the view is reported through LOG.
        showInErrorLog(severity, summaryForLog, cause, false);
    }
    
    private static void showInErrorLog(final int severity, final String summary, final Throwable cause, final boolean silent) {
        // The Status carries the severity, summary and original cause under the fixed plugin ID
        // string.
        final Status status = new Status(severity, "com.soltator.monterey.management", summary, cause);

        DisplayAsync.runInDisplayThread(new Runnable() {
            public void run() {
                String internalErrorDetails = null;
                Throwable internalErrorTrace = null;
                boolean errorShown = false;
                try {
                    MontereyStudioPlugin.PLUGIN.getLog().log(status);
                    errorShown = openErrorLogWithRetry(silent);
                } catch (Exception e) {
                    internalErrorDetails = "unexpected error adding to log";
                    internalErrorTrace = e;
                }

                // This also holds after an exception, because errorShown is still false. The
                // details message is then replaced but the trace is kept, so both the internal
                // exception and the original cause are logged.
                if (!errorShown) {
                    internalErrorDetails = "unable to show error view"; 
                }
                
                if (internalErrorDetails != null && !silent) {
                    // report the internal failure through the logger, since the log view couldn't show it
                    if (internalErrorTrace != null) {
                        LOG.log(Level.SEVERE, "Management console couldn't update log view: "+internalErrorTrace, internalErrorTrace);
                    }
                    // If couldn't load the error-log view, then log the original exception.
                    LOG.log(Level.SEVERE, "Trace for error follows ("+internalErrorDetails+")", cause);
                }
            }
        });
    }
    
    private static boolean openErrorLogWithRetry(final boolean silent) {
        // Returns the result of this first attempt; the delayed retry's outcome is not reported
        // back.
        boolean success = openErrorLog(silent);
        
        if (!success) {
            // Only the caller that flips the flag from false to true schedules a retry; others
            // rely on it. The retry clears the flag and tries once, so a later failure can
            // schedule a retry of its own.
            if (ERROR_LOG_TRYING_TO_OPEN.compareAndSet(false, true)) {
                // The retry runs on the display thread after a delay of 300.
                DisplayAsync.runInDisplayThreadWithDelay(new Runnable() {
                    public void run() {
                        boolean isRetry = ERROR_LOG_TRYING_TO_OPEN.compareAndSet(true, false);
                        assert isRetry;
                        
                        openErrorLog(silent);
                    }
                }, 300);
            }
        }
        
        return success;
    }
    
    private static boolean openErrorLog(boolean silent) {
        try {
            // With no active window the first open window is used; when there are none, the method
            // returns false.
            IWorkbenchWindow window = MontereyStudioPlugin.PLUGIN.getWorkbench().getActiveWorkbenchWindow();
            if (window == null) {
                IWorkbenchWindow[] windows = MontereyStudioPlugin.PLUGIN.getWorkbench().getWorkbenchWindows();
                if (windows == null || windows.length == 0) {
                    if (!silent) {
                        LOG.log(Level.SEVERE, "Error opening errorLog (cannot be displayed because window not available)");
                    }
                    return false;
                } else {
                    window = windows[0];
                }
            }
            IWorkbenchPage page = window.getActivePage();
            if (page == null) {
                // With no active page the window's first page is used. If the window has no pages,
                // the index error is caught below and the method returns false.
                page = window.getPages()[0];
            }
            // Any exception while finding or showing the view makes the method return false.
            page.showView("org.eclipse.pde.runtime.LogView");
            return true;
        } catch (Exception e) {
            // the caller reports the failure to show the view
            return false;
        }
    }
}
