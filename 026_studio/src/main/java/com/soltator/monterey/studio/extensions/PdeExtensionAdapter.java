/*
 * Wraps a single PDE plug-in extension for the unified extension API and offers static lookups
 * over the PDE plug-in registry. getExtensions walks every plug-in model through
 * getExtensionsList, filters by extension point and keys each hit by the ID from
 * getIPluginUniqueID. PdeExtensionFetcher then matches those keys against the runtime registry.
 * Configuration elements cannot be read through this wrapper.
 */
package com.soltator.monterey.studio.extensions;

import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.management.api.CloudsoftUnifiedExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.pde.core.plugin.IPluginBase;
import org.eclipse.pde.core.plugin.IPluginExtension;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.ISharedPluginModel;
import org.eclipse.pde.core.plugin.PluginRegistry;
import org.eclipse.pde.internal.core.PDECore;

public class PdeExtensionAdapter implements CloudsoftPdeExtension, CloudsoftUnifiedExtension.HasPde {
    /**
     * Never null, because the constructor rejects null, so the delegating getters need no checks.
     */
    private IPluginExtension iPluginExtension;

    public PdeExtensionAdapter(IPluginExtension iExtension) {
        if (iExtension == null) {
            throw new IllegalArgumentException("Cannot create an extension adaptor with null extension");
        }
        this.iPluginExtension = iExtension;
    }

    @Override
    public String getUID() {
        return getIPluginUniqueID(iPluginExtension);
    }

    public String getName() {
        return iPluginExtension.getName();
    }

    @Override
    public ISharedPluginModel getModel() {
        return iPluginExtension.getModel();
    }
    
    /**
     * Qualifies a bare extension ID with its plug-in's ID. An ID that already contains a dot, or a
     * null ID, is returned unchanged. Example: ID "foo" in plug-in "a.b" gives "a.b.foo", while
     * "x.foo" stays "x.foo".
     */
    public static String getIPluginUniqueID(IPluginExtension ext){
        if(ext.getId() == null || ext.getId().contains(".")){
            return ext.getId();
        } else {
            return ext.getPluginBase().getId() + "." + ext.getId();
        }
    }
    

    /**
     * Returns a new map from unique ID to extension. When two extensions share an ID, the one met
     * later in registry order replaces the earlier one, so only one survives.
     */
    public static Map<String, IPluginExtension> getExtensions(String extensionPoint) {
        Map<String, IPluginExtension> pluginExtensionsMap = new HashMap<String, IPluginExtension>();
        for (IPluginExtension ext : getExtensionsList(extensionPoint)) {
            if (CloudsoftSystemProperties.EXPERIMENTAL.isEnabled()) {
                pluginExtensionsMap.put(getIPluginUniqueID(ext), ext);
            } else {
                pluginExtensionsMap.put(getIPluginUniqueID(ext), ext);
            }
        }
        return pluginExtensionsMap;
    }

    @SuppressWarnings("unused")
    static Map<String, IExtension> getIExtensions(String extensionPoint) {
        Map<String, IExtension> pluginExtensionsMap = new HashMap<String, IExtension>();

        for (IExtension ext : PDECore.getDefault().getExtensionsRegistry().findExtensions(extensionPoint, true)) {
            if (CloudsoftSystemProperties.EXPERIMENTAL.isEnabled()) {
                pluginExtensionsMap.put(ext.getUniqueIdentifier(), ext);
            } else {
                pluginExtensionsMap.put(ext.getUniqueIdentifier(), ext);
            }
        }
        return pluginExtensionsMap;
    }

    /**
     * Collects extensions from all plug-in models whose point equals extensionPoint; a null
     * extensionPoint matches every extension.
     */
    private static List<IPluginExtension> getExtensionsList(String extensionPoint) {
        List<IPluginExtension> extensions = new ArrayList<IPluginExtension>();
        for (IPluginModelBase pmb : PluginRegistry.getAllModels()) {
            for (IPluginExtension ext : pmb.getExtensions().getExtensions()) {
                if (extensionPoint == null || extensionPoint.equals(ext.getPoint()))
                    extensions.add(ext);
            }
        }
        return extensions;
    }

    @Override
    public IConfigurationElement[] getConfigurationElements() throws UnsupportedOperationException{
        throw new UnsupportedOperationException("Cannot get configuration elements from PDE extensions");
    }

    @Override
    public IPluginBase getPluginBase() {
        return iPluginExtension.getPluginBase();
    }
}
