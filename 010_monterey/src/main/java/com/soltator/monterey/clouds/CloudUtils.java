/*
 * Locates pluggable services through a BundleManager built on the default class-loading context. A
 * deployment-service factory is chosen by matching its component name to the provider id, while
 * the location registry is fetched without any filter.
 */
package com.soltator.monterey.clouds;

import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.util.Loggers;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;

import java.util.logging.Logger;

public class CloudUtils {

    private static final Logger LOG = Loggers.getLogger(CloudUtils.class);

    public static DeploymentServiceFactory loadDeploymentServiceFactory(String factoryId) {
        ClassLoadingContext classloadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        BundleManager bundleManager = new BundleManager(classloadingContext);

        try {
            // Uses OSGi LDAP filter syntax, e.g. id "foo" becomes "(component.name=foo)".
            String filter = "(component.name=" + factoryId + ")";
            return (DeploymentServiceFactory) bundleManager.loadService(
                    DeploymentServiceFactory.class,
                    DeploymentServiceFactory.class.getName(),
                    filter,
                    factoryId);
        } catch (RuntimeException e) {
            // A runtime failure is logged and reported as null. CloudEnvironmentImpl and
            // CloudNetworkImpl turn that null into an IllegalStateException.
            LOG.warning("Failed to load deployment-service with id "+factoryId);
            return null;
        }
    }

    public static MontereyLocationRegistry loadLocationRegistry() {
        ClassLoadingContext classLoadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        BundleManager bundleManager = new BundleManager(classLoadingContext);

        // No filter and no catch here, so a lookup failure reaches the caller as an exception.
        return (MontereyLocationRegistry) bundleManager.loadService(
                MontereyLocationRegistry.class,
                MontereyLocationRegistry.class.getName(),
                null,
                null);
    }
}
