/*
 * Pairs a runtime-registry extension with its PDE plug-in model counterpart for one identity. The
 * runtime side goes to the JavaCoreExtensionAdapter superclass. The PDE side is wrapped in a
 * PdeExtensionAdapter, and the model accessors delegate to that wrapper. Either side may be
 * absent, but not both.
 */
package com.soltator.monterey.studio.extensions;

import com.soltator.monterey.management.api.CloudsoftUnifiedExtension;
import com.soltator.monterey.management.api.JavaCoreExtensionAdapter;

import java.util.Objects;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.pde.core.plugin.IPluginBase;
import org.eclipse.pde.core.plugin.IPluginExtension;
import org.eclipse.pde.core.plugin.ISharedPluginModel;

public class CombinedJavaPdeExtensionAdapter extends JavaCoreExtensionAdapter implements CloudsoftPdeExtension, CloudsoftUnifiedExtension.HasPde {
    /**
     * Null when the object was built without a PDE extension, which is why both accessors below
     * check it before delegating.
     */
    private PdeExtensionAdapter iPluginExtension;

    public CombinedJavaPdeExtensionAdapter(IExtension iExtension, IPluginExtension pluginExtension) {
        super(iExtension);
        if (iExtension == null && pluginExtension == null) {
            throw new IllegalArgumentException("Cannot create a unified extension with two null extensions ");
        }
        // Identities are compared with Objects.equals, so a null PDE ID and a null runtime ID
        // count as equal. A PDE extension "foo" in plug-in "a.b" matches runtime ID "a.b.foo".
        if (iExtension != null && pluginExtension != null && !Objects.equals(PdeExtensionAdapter.getIPluginUniqueID(pluginExtension), iExtension.getUniqueIdentifier())) {
            throw new IllegalArgumentException("Cannot create a unified extension with two different extensions "
                    + PdeExtensionAdapter.getIPluginUniqueID(pluginExtension) + ", " + iExtension.getUniqueIdentifier());
        }

        // PdeExtensionAdapter rejects null, so it is only created when pluginExtension is given,
        // since the check above allows a null pluginExtension with a non-null iExtension.
        this.iPluginExtension = pluginExtension != null ? new PdeExtensionAdapter(pluginExtension) : null;
    }

    @Override
    public ISharedPluginModel getModel() {
        return iPluginExtension != null ? iPluginExtension.getModel() : null;
    }

    @Override
    public IPluginBase getPluginBase() {
        return iPluginExtension != null ? iPluginExtension.getPluginBase() : null;
    }
}
