package com.soltator.monterey.network.control.wipapi;

/**
 * Identifies a location of a cloud provider under one account (a null account id meaning any
 * account); see {@link CloudProviderAccountAndLocationIdImpl}.
 */
public interface CloudProviderAccountAndLocationId {

    /**
     * May be null, which matches any account of the provider.
     */
    public String getAccountId();

    public String getLocationId();
}
