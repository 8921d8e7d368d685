/*
 * Handles the deploy command. It checks that a control-plane connection exists and that the
 * session allows deployment, and shows the reason in an error box if either check fails. Otherwise
 * it opens ApplicationSelectionDialog. After OK, it passes the chosen descriptor path and
 * BundleSet to the session, which resets its application accessor with them.
 */
package com.soltator.monterey.management.swt.deployment;

import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.util.Loggers;
import com.soltator.util.osgi.BundleSet;

import java.util.logging.Logger;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class MontereyDeployCommand extends AbstractHandler implements IHandler {
    private static final Logger LOG = Loggers.getLogger(MontereyDeployCommand.class);

    public Object execute(ExecutionEvent event) throws ExecutionException {
        ControlPlaneClientApi controlPlane = ManagementConsoleGui.getInstance().getSession().getControlPlaneAccessor();
        if (controlPlane == null) {
            displayError("Cannot deploy", "Not connected to management plane; cannot deploy");
        } else {
            // A non-null string blocks deployment and is also the message shown to the user.
            String reasonCannot = ManagementConsoleGui.getInstance().getSession().getReasonCannotDeployApplication();
            if (reasonCannot != null) {
                displayError("Cannot deploy", reasonCannot);
            } else {
                // The no-argument constructor means the bundle list starts empty and the
                // descriptor is entered as a path.
                ApplicationSelectionDialog dialog = new ApplicationSelectionDialog();
                int open = dialog.open();
                if (open == Dialog.OK) {
                    String appDescriptor = dialog.getDescriptorPath();
                    BundleSet bundleSet = dialog.getBundles();
                    // Guards the hand-off: a null set is logged and nothing is sent to the
                    // session.
                    if (bundleSet == null) {
                        LOG.warning("No bundles set; aborting deployment");
                    } else {
                        ManagementConsoleGui.getInstance().getSession().resetApplicationAccessor(appDescriptor, bundleSet);
                    }
                }
            }
        }
        
        return null;
    }

    private void displayError(String title, String message) {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // With no active workbench window, the error box gets a null parent shell.
        Shell shell = window != null ? window.getShell() : null;
        MessageDialog.openError(shell, title, message);
    }

}
