/*
 * Handles the undeploy command. It shows an error box when there is no control-plane connection or
 * the session reports a reason not to undeploy. Otherwise it asks for confirmation before telling
 * the session to undeploy the current application.
 */
package com.soltator.monterey.management.swt.deployment;

import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.utils.eclipse.jface.dialog.ConfirmDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class MontereyUndeployCommand extends AbstractHandler implements IHandler {
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ControlPlaneClientApi controlPlane = ManagementConsoleGui.getInstance().getSession().getControlPlaneAccessor();
        if (controlPlane == null) {
            displayError("Cannot undeploy", "Not connected to management plane; cannot undeploy");
        } else {
            // A non-null string blocks undeploying and is shown as the error message.
            String reasonCannot = ManagementConsoleGui.getInstance().getSession().getReasonCannotUndeployApplication();
            if (reasonCannot != null) {
                displayError("Cannot undeploy", reasonCannot);
            } else {
                ConfirmDialog dialog = new ConfirmDialog("Undeploy Application", "Are you sure you want to undeploy the current application?", "Undeploy");
                // Undeploying proceeds only when open returns true; any other outcome leaves the
                // deployment untouched.
                boolean isConfirmed = dialog.open();
                if (isConfirmed) {
                    ManagementConsoleGui.getInstance().getSession().undeployApplication();
                }
            }
        }
        
        return null;
    }

    private void displayError(String title, String message) {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // Falls back to a null parent shell when no workbench window is active.
        Shell shell = window != null ? window.getShell() : null;
        MessageDialog.openError(shell, title, message);
    }
}
