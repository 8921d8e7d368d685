package com.soltator.utils.eclipse.common;

import org.eclipse.core.resources.IProject;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.PluginRegistry;

/** Looks up OSGi bundle descriptions in the PDE plug-in registry (workspace and target). */
public class EclipseOsgiHelpers {

    /** the description of the bundle with that symbolic name, or null if the registry has none */
    public static BundleDescription findBundleDescription(String symbolicName) {
        // The registry covers plug-ins in the workspace and in the target; a name it does not know
        // gives a null model, and so a null result rather than an exception.
        IPluginModelBase model = PluginRegistry.findModel(symbolicName);
        return (model != null) ? model.getBundleDescription() : null;
    }

    /** the description of the bundle that the workspace project builds, or null if it is not a plug-in project */
    public static BundleDescription findBundleDescription(IProject project) {
        // A project that is not a plug-in project has no model, so this returns null too.
        IPluginModelBase model = PluginRegistry.findModel(project);
        return (model != null) ? model.getBundleDescription() : null;
    }
}
