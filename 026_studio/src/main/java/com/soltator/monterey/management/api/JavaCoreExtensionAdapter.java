package com.soltator.monterey.management.api;

import java.util.HashMap;
import java.util.Map;

import javax.naming.OperationNotSupportedException;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

/** An extension as the running platform's extension registry knows it. */
public class JavaCoreExtensionAdapter implements CloudsoftUnifiedExtension {

    private final IExtension iExtension;

    public JavaCoreExtensionAdapter(IExtension iExtension) {
        this.iExtension = iExtension;
    }

    @Override
    public String getUID() {
        return iExtension.getUniqueIdentifier();
    }

    @Override
    public Object getModel() throws OperationNotSupportedException {
        // Always throws: an extension known only to the running registry has no PDE model.
        throw new OperationNotSupportedException("Extension " + getUID() + " of the running platform has no plug-in model");
    }

    @Override
    public IConfigurationElement[] getConfigurationElements() throws UnsupportedOperationException {
        return iExtension.getConfigurationElements();
    }

    /** the running platform's extensions of that extension point, by unique id */
    public static Map<String, IExtension> getExtensions(String extensionPoint) {
        Map<String, IExtension> result = new HashMap<String, IExtension>();
        // An unknown extension point gives null here, so the method returns an empty map rather
        // than failing.
        IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(extensionPoint);
        if (point != null) {
            for (IExtension ext : point.getExtensions()) {
                // Keyed by unique id; if two extensions share an id, the later one replaces the
                // earlier.
                result.put(ext.getUniqueIdentifier(), ext);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getUID() + "]";
    }
}
