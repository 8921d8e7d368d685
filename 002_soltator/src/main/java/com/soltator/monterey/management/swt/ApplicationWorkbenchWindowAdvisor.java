/*
 * Configures the application window and links each way of closing it to ManagementConsoleGui
 * shutdown. The constructor stores the advisor in a static INSTANCE so that retitleWindow can
 * change the title from any class. preWindowOpen sizes the window from the current display and
 * turns off the cool bar and perspective bar. Closing the shell, receiving an event on
 * QUIT_LISTENER, or closing a window while at most one window remains all call shutdown.
 */
package com.soltator.monterey.management.swt;

import com.soltator.util.Loggers;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {
    private static final Logger LOG = Loggers.getLogger(ApplicationWorkbenchWindowAdvisor.class);
    /**
     * This holds the most recently built advisor. It stays null until one is built, and while it
     * is null retitleWindow does nothing.
     */
    private static ApplicationWorkbenchWindowAdvisor INSTANCE;

    public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
        INSTANCE = this;
    }

    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new ApplicationActionBarAdvisor(configurer);
    }

    public void preWindowOpen() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        // These are the fallback sizes, kept when the display cannot be read.
        int w = 1024;
        int h = 768;
        try {
            w = Display.getCurrent().getBounds().width;
            h = Display.getCurrent().getBounds().height;
            // The width is capped at 1200 pixels. For example, a 1920-pixel display gives 1200 and
            // a 1024-pixel display keeps 1024. The height is then reset to 768 whatever the
            // display height is.
            if (w >= 1200) {
                w = 1200;
            }
            h = 768; // TODO scale based on height
        } catch (Exception e) {
            LOG.warning("no display when determining window size for app");
        }
        configurer.setInitialSize(new Point(w, h));
        configurer.setShowStatusLine(true);
        configurer.setShowProgressIndicator(true);
        configurer.setShowCoolBar(false);
        configurer.setShowPerspectiveBar(false);
        configurer.setTitle("Monterey Management Console");
    }

    public static boolean isMac() {
        // Only an exact match on "Mac OS X" returns true; any other os.name value returns false.
        if (System.getProperty("os.name").equals("Mac OS X")) {
            return true;
        } else {
            return false;
        }
    }

    public void postWindowOpen() {
        super.postWindowOpen();

        // The listener is added to the workbench, so it receives events for every workbench
        // window, not only this one.
        getWindowConfigurer().getWindow().getWorkbench().addWindowListener(new IWindowListener() {

            public void windowOpened(IWorkbenchWindow window) {

            }

            public void windowDeactivated(IWorkbenchWindow window) {

            }

            public void windowClosed(IWorkbenchWindow window) {
                // The window count is read when any window closes. Shutdown runs once the count is
                // 1 or less.
                int numberOfWindows = getWindowConfigurer().getWindow().getWorkbench().getWorkbenchWindows().length;
                if (numberOfWindows <= 1) {
                    LOG.info("last window closing, shutting down all nodes");
                    ManagementConsoleGui.getInstance().shutdown();
                }
            }

            public void windowActivated(IWorkbenchWindow window) {

            }
        });
    }

    /**
     * Quit application menu listener
     */
    public static QuitListener QUIT_LISTENER = new QuitListener();

    /**
     * Shuts the console down on any SWT event it receives. Its constructor is private, so other
     * classes use the shared QUIT_LISTENER.
     */
    public static class QuitListener implements Listener {
        private QuitListener() {

        }

        public void handleEvent(Event event) {
            LOG.info("menu quit, closing application window");
            ManagementConsoleGui.getInstance().shutdown();
        }
    }

    /**
     * Handle cross (X) in shell or window closing
     */
    public boolean preWindowShellClose() {
        LOG.log(Level.INFO, "shell close, closing application window");
        ManagementConsoleGui.getInstance().shutdown();
        // Returning true lets the shell close go ahead after shutdown has been started.
        return true;
    }

    public static void retitleWindow(String suffix) {
        if (INSTANCE != null) {
            IWorkbenchWindowConfigurer configurer = INSTANCE.getWindowConfigurer();
            // An empty suffix gives the bare title. For example, the suffix "prod" gives "Monterey
            // Management Console - prod".
            configurer.setTitle("Monterey Management Console" + ("".equals(suffix) ? "" : " - " + suffix));
        }
    }
}
