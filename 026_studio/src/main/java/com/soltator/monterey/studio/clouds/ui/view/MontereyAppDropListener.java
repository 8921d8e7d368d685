/*
 * Accepts drops of workspace resources or files onto a cloud environment node in a tree viewer and
 * turns them into a deployment. drop forces the operation to copy and rejects events that offer
 * neither transfer type; validateDrop accepts only a cloud environment directly under the cursor;
 * performDrop builds a DeploymentAction from the dropped data, asks the user to confirm it in a
 * dialog and starts the deployment asynchronously. Failures go to an error dialog or the log
 * instead of being thrown.
 */
package com.soltator.monterey.studio.clouds.ui.view;

import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.util.Loggers;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ResourceTransfer;

public class MontereyAppDropListener extends ViewerDropAdapter {
    
    private static final Logger LOG = Loggers.getLogger(MontereyAppDropListener.class);

    public MontereyAppDropListener(TreeViewer viewer) {
        super(viewer);
    }

    /**
     * These transfer singletons are used only to test whether a drop offers a supported data type.
     */
    private final ResourceTransfer resourceTransfer = ResourceTransfer.getInstance();
    private final FileTransfer fileTransfer = FileTransfer.getInstance();

    /** Overridden to always treat the drop as a COPY operation, rejecting it if no supported transfer type is offered */
    @Override
    public void drop(DropTargetEvent event) {
        // Move and link requests are all turned into copy, so a drop never asks the source to
        // remove the dragged items.
        if (event.detail != DND.DROP_COPY) {
            event.detail = DND.DROP_COPY;
        }

        // If no offered type is supported, the detail becomes DROP_NONE and the superclass is
        // never asked to perform the drop.
        if (isValid(event)) {
            super.drop(event);
        } else {
            event.detail = DND.DROP_NONE;
        }
    }

    /** Allow drop if the set of drop types contains a resource transfer or a file transfer. */
    private boolean isValid(DropTargetEvent event) {
        // Returns true at the first data type that either transfer supports; an empty dataTypes
        // array yields false.
        for (int i = 0; i < event.dataTypes.length; i++) {
            if (resourceTransfer.isSupportedType(event.dataTypes[i])
                    || fileTransfer.isSupportedType(event.dataTypes[i])) {
                return true;
            }
        }
        return false;
    }

    public boolean validateDrop(Object target, int operation, TransferData transferType) {
        // A non-null target is only accepted when the cursor is directly on it, not before or
        // after it. A null target passes this check but fails the instanceof test below, so a drop
        // on empty space is refused.
        if (target != null && getCurrentLocation() != ViewerDropAdapter.LOCATION_ON) {
            return false;
        }
        return (target instanceof CloudEnvironment);
    }

    /**
     * Deploy the dropped projects or files to the target cloud environment.
     */
    public boolean performDrop(Object dropObject) {
        try {
            // Find the target environment
            CloudEnvironment env = (CloudEnvironment) getCurrentTarget();
            if (env == null) {
                LOG.warning("Drag-and-drop deployment: no target cloud environment found");
                return false;
            }
            
            // Convert to a deployment action
            DeploymentAction action;
            // A structured selection or an array of file names is converted using the
            // environment's currently selected locations and accounts; any other data is logged
            // and refused.
            if (dropObject instanceof IStructuredSelection) {
                action = DeploymentAction.fromDragAndDrop((IStructuredSelection)dropObject, env.getSelectedLocationsAndAccounts());
            } else if (dropObject instanceof String[]) {
                action = DeploymentAction.fromListOfFilenames((String[])dropObject, env.getSelectedLocationsAndAccounts());
            } else {
                LOG.warning("Drag-and-drop deployment: invalid drop type: type="+(dropObject != null ? dropObject.getClass() : null)+"; object="+dropObject);
                return false;
            }
            
            // Open the dialog and deploy if confirmed
            LOG.info("Drag-and-drop deployment: action="+action+"; projects="+action.getLiveProjects()+"; jars="+action.getLiveExternalJars());
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            ApplicationDeploymentDialog deployDialog = new ApplicationDeploymentDialog(shell, action);
            int response = deployDialog.open();
            // The deployment runs only if the user presses OK, but cancelling still returns true,
            // so the drop counts as handled.
            if (response == Dialog.OK) {
                action.executeAsync(env);
            }
            return true;
            
        } catch (IllegalArgumentException e) {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            Shell shell = window != null ? window.getShell() : null;
            MessageDialog.openError(shell, "Drag-and-drop Error", e.getMessage());
            return false;
        } catch (RuntimeInterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error handling drag-and-drop deployment", e);
            return false;
        }
    }
}
