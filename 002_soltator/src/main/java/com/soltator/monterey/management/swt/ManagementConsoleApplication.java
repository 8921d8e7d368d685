package com.soltator.monterey.management.swt;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The console's application: a headless deploy or undeploy when the arguments ask for one,
 * otherwise the workbench.
 */
public class ManagementConsoleApplication implements IApplication {

    public Object start(IApplicationContext context) {
        String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        // The headless path returns here, before any display or workbench is created.
        if (HeadlessDeployer.doArgsImplyHeadlessOperation(args)) {
            return HeadlessDeployer.runHeadless(args);
        }
        
        Display display = PlatformUI.createDisplay();
        try {
            int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
            // Only a workbench restart request maps to EXIT_RESTART; every other return code ends
            // normally.
            return (returnCode == PlatformUI.RETURN_RESTART) ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
        } finally {
            // In finally, so the display is released even when the workbench throws.
            display.dispose();
        }
    }

    public void stop() {
        // There is nothing to close if start went headless or the workbench has already gone.
        if (!PlatformUI.isWorkbenchRunning()) return;
        final IWorkbench workbench = PlatformUI.getWorkbench();
        final Display display = workbench.getDisplay();
        display.syncExec(new Runnable() {
            public void run() {
                // Covers the display being disposed before this queued close runs.
                if (!display.isDisposed()) workbench.close();
            }
        });
    }
}
