/*
 * Holds the provider id string that selects the no-op provisioner.
 */
package com.soltator.monterey.provisioning.noop;

public interface NoopCloudProvider {

    public final static String PROVIDER_ID = "noop-provisioner";
    
}
