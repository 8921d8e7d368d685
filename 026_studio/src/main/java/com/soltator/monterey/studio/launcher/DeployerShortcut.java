/*
 * Registers a launch shortcut whose two launch entry points log the selection or editor, and the
 * mode, at info level. Its nested adapter factory declares ILaunchable and returns the adaptable
 * object itself for any requested type.
 */
package com.soltator.monterey.studio.launcher;

import com.soltator.util.logging.LoggingUtils;

import java.util.logging.Logger;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.debug.ui.actions.ILaunchable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;

public class DeployerShortcut implements ILaunchShortcut, ILaunchable {
    private static final Logger LOG = LoggingUtils.getLoggerForClass();
    
    public static class Adaptor implements IAdapterFactory {
        public Object getAdapter(Object adaptableObject, Class adapterType) {
            return adaptableObject;
        }

        public Class<?>[] getAdapterList() {
            // Advertises ILaunchable as the only adapter type this factory offers.
            return new Class[] { ILaunchable.class };
        }
    }
    
    public void launch(ISelection selection, String mode) {
        LOG.info("Launching "+selection+" as "+mode);
    }

    public void launch(IEditorPart editor, String mode) {
        LOG.info("Launching "+editor+" as "+mode);
    }
}
