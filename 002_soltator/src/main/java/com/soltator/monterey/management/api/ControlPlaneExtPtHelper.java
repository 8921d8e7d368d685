package com.soltator.monterey.management.api;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;

/** Reads the elements of com.soltator.monterey.controlplane extensions. */
public class ControlPlaneExtPtHelper {

    /** attribute marking a control plane as experimental (value "true") */
    public static final String EXPERIMENTAL_ATTRIBUTE = "experimental";

    /** whether the extension's control plane is marked experimental, and so offered only in experimental mode */
    public static boolean isExperimental(IExtension extension) {
        // Boolean.parseBoolean gives false for a missing attribute or any value other than "true"
        // in any case, so a single element marked true is enough.
        for (IConfigurationElement element : extension.getConfigurationElements())
            if (Boolean.parseBoolean(element.getAttribute(EXPERIMENTAL_ATTRIBUTE))) return true;
        return false;
    }
}
