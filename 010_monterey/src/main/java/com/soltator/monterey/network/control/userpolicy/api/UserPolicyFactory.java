package com.soltator.monterey.network.control.userpolicy.api;

import com.soltator.util.collections.KeyValuePairList;

/**
 * Makes a user-written policy. Registered as an OSGi service (under UserPolicyFactory and under
 * its own class name), so the control plane can list it and create policies from it.
 */
public interface UserPolicyFactory {

    /** The name shown to users. */
    public String getName();

    /** The settings a new policy gets unless the user changes them. */
    public KeyValuePairList<String, String> getDefaultConfiguration();

    /**
     * config is the settings chosen, starting from getDefaultConfiguration; helper is the policy's
     * only access to the control plane.
     */
    public UserPolicy newPolicy(KeyValuePairList<String, String> config, UserPolicyHelper helper);
}
