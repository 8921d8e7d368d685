package com.soltator.monterey.management.api;

import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

/** Looks up extension points; by default in the running platform's extension registry. */
public class ExtensionFetcher {

    /**
     * Shared default instance. The lookup method is not final, so a subclass can answer from
     * somewhere other than the platform registry.
     */
    public static final ExtensionFetcher FETCHER = new ExtensionFetcher();

    /** the extension point with the given id, or null if it is not declared */
    public IExtensionPoint getExtensionPoint(String extensionPointId) {
        return Platform.getExtensionRegistry().getExtensionPoint(extensionPointId);
    }
}
