/*
 * Merges runtime-registry and PDE extensions for one extension point into a single list of unified
 * wrappers. Both registries are read into maps keyed by extension ID. A key present in both yields
 * one combined adapter, a runtime-only key yields a JavaCoreExtensionAdapter, and a PDE-only key
 * yields a PdeExtensionAdapter. Runtime-keyed entries come first.
 */
package com.soltator.monterey.studio.extensions;

import com.soltator.monterey.management.api.CloudsoftUnifiedExtension;
import com.soltator.monterey.management.api.ExtensionFetcher;
import com.soltator.monterey.management.api.JavaCoreExtensionAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.pde.core.plugin.IPluginExtension;

public class PdeExtensionFetcher extends ExtensionFetcher{

    public List<CloudsoftUnifiedExtension> getExtensions(String extensionPoint) {
        List<CloudsoftUnifiedExtension> unifiedExtensions = new ArrayList<CloudsoftUnifiedExtension>();
        Map<String, IExtension> coreMap = JavaCoreExtensionAdapter.getExtensions(extensionPoint);
        Map<String, IPluginExtension> pdeMap = PdeExtensionAdapter.getExtensions(extensionPoint);
        for(Map.Entry<String, IExtension> entry : coreMap.entrySet()){
            if(pdeMap.containsKey(entry.getKey())){
                unifiedExtensions.add(new CombinedJavaPdeExtensionAdapter(entry.getValue(),pdeMap.get(entry.getKey())));
            } else {
                unifiedExtensions.add(new JavaCoreExtensionAdapter(entry.getValue()));
            }
        }
        // Skips keys the first pass already wrapped, so no ID appears twice. pdeMap is a HashMap,
        // so the order of PDE-only entries is not fixed.
        for(Map.Entry<String,IPluginExtension> entry : pdeMap.entrySet()){
            if(!(coreMap.containsKey(entry.getKey()))){
                unifiedExtensions.add(new PdeExtensionAdapter(entry.getValue()));
            }
        }
        return unifiedExtensions;
    }
}
