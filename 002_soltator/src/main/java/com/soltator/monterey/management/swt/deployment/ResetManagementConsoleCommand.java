/*
 * Handles the console reset command. When the session says a reset would be destructive, it asks
 * for confirmation first; otherwise it resets at once.
 */
package com.soltator.monterey.management.swt.deployment;

import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.utils.eclipse.jface.dialog.ConfirmDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;

public class ResetManagementConsoleCommand extends AbstractHandler implements IHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        boolean approved;
        if (ManagementConsoleGui.getInstance().getSession().isResetDestructive()) {
            ConfirmDialog dialog = new ConfirmDialog("Reset Management Console",
                    "Resetting the management console will affect your network. Are you sure you want to reset the management console?", "Reset");
            approved = dialog.open();
        } else {
            // A reset the session reports as non-destructive needs no confirmation.
            approved = true;
        }
        if (approved) {
            // Runs only when approved, either by the user or because no confirmation was needed.
            ManagementConsoleGui.getInstance().getSession().reset();
        }
        return null;
    }

}
