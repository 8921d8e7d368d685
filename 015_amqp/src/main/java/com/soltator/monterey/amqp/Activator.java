/*
 * Registers one AMQP pub/sub communications factory with the OSGi framework when the bundle
 * starts. The factory gets a class-loading context built from this bundle. The bundle context is
 * also kept in a static field for getBundleContext.
 */
package com.soltator.monterey.amqp;

import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    private static BundleContext context;

    public void start(BundleContext context) throws Exception {
        Activator.context = context;
    
        // The one factory is registered under both the generic CommunicationsFactory name and its
        // own class name, so a lookup by either finds it.
        context.registerService(new String[] {
                CommunicationsFactory.class.getName(),
                LocalhostAmqpRabbitControlFactories.AmqpRabbitPubSubQueueCommsFactory.class.getName() },
            new LocalhostAmqpRabbitControlFactories.AmqpRabbitPubSubQueueCommsFactory(new OsgiClassLoadingContextFromBundle(context, getClass().getClassLoader())),
            null);
    }

    public void stop(BundleContext context) throws Exception {
        // From stop until the next start, getBundleContext returns null.
        Activator.context = null;
    }

    public static BundleContext getBundleContext() {
        return context;
    }

}
