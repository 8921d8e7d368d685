package com.soltator.monterey.management.api;

import javax.naming.OperationNotSupportedException;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * One extension of an extension point, whether it comes from the running platform's registry, from
 * a plug-in project in the workspace (PDE), or from both.
 */
public interface CloudsoftUnifiedExtension {

    /** marks extensions backed by a PDE plug-in model */
    public interface HasPde {
    }

    /** the extension's unique id, qualified with its plug-in id */
    public String getUID();

    /** the plug-in model the extension is declared in; only extensions with a PDE side have one */
    public Object getModel() throws OperationNotSupportedException;

    /** the extension's configuration elements; only extensions known to the running registry have them */
    public IConfigurationElement[] getConfigurationElements() throws UnsupportedOperationException;
}
