/*
 * Extends the unified extension type with access to the PDE plug-in model and to the plug-in base
 * that declares an extension.
 */
package com.soltator.monterey.studio.extensions;

import com.soltator.monterey.management.api.CloudsoftUnifiedExtension;

import org.eclipse.pde.core.plugin.IPluginBase;
import org.eclipse.pde.core.plugin.ISharedPluginModel;

public interface CloudsoftPdeExtension extends CloudsoftUnifiedExtension {
    public IPluginBase getPluginBase();

    public ISharedPluginModel getModel();
}
