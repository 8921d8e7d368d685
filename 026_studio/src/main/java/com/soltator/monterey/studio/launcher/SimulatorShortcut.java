/*
 * Launch shortcut whose launch methods only log the selection or editor together with the mode.
 * Its configuration lookups return empty arrays and its launchable-resource lookups return null,
 * so no configuration or resource is ever offered. The nested Adaptor declares ILaunchable as its
 * only adapter type and hands the adaptable object back unchanged.
 */
package com.soltator.monterey.studio.launcher;

import com.soltator.util.logging.LoggingUtils;

import java.util.logging.Logger;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.debug.ui.ILaunchShortcut2;
import org.eclipse.debug.ui.actions.ILaunchable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;

public class SimulatorShortcut implements ILaunchShortcut, ILaunchable, ILaunchShortcut2 {
    
    public static class Adaptor implements IAdapterFactory {
        /**
         * Ignores adapterType and returns the same object it was given.
         */
        public Object getAdapter (Object adaptableObject, Class adapterType) {
            return adaptableObject;
        }
        public Class<?>[] getAdapterList () {
            return new Class[] { ILaunchable.class };
        }
    }
    
    
    
    private static final Logger LOG = LoggingUtils.getLoggerForClass();
    
    public void launch(ISelection selection, String mode) {
    	LOG.info("Launching "+selection+" as "+mode);
    }

    public void launch(IEditorPart editor, String mode) {
    	LOG.info("Launching "+editor+" as "+mode);
    }

    public ILaunchConfiguration[] getLaunchConfigurations(ISelection selection) {
    	LOG.info("Get configs for "+selection);
    	// A zero-length array rather than null tells the caller that no existing configuration
    	// matches.
    	return new ILaunchConfiguration[0];
    }

    public ILaunchConfiguration[] getLaunchConfigurations(IEditorPart editorpart) {
    	LOG.info("Get configs for ep "+editorpart);
    	return new ILaunchConfiguration[0];
    }

    public IResource getLaunchableResource(ISelection selection) {
    	LOG.info("Get res for "+selection);
    	// Null means no resource is associated with the selection.
    	return null;
    }

    public IResource getLaunchableResource(IEditorPart editorpart) {
    	LOG.info("Get res for ep "+editorpart);
    	return null;
    }
    
    
}
