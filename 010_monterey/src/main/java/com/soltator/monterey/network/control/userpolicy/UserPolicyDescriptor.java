package com.soltator.monterey.network.control.userpolicy;

import com.soltator.monterey.network.control.userpolicy.api.UserPolicyFactory;

/**
 * Describes a user policy that can be created: its name and its default configuration (which
 * refers back to the factory that makes it). Sent to clients, so it holds plain values only.
 */
public class UserPolicyDescriptor {

    private final String name;
    private final UserPolicyConfig config;

    public UserPolicyDescriptor(UserPolicyFactory factory) {
        this.name = factory.getName();
        // The factory's class name is the reference, matching the class-name service it is
        // registered under.
        this.config = new UserPolicyConfig(factory.getDefaultConfiguration(), factory.getClass().getName());
    }

    public String getName() {
        return name;
    }

    /** The default configuration, to pass to the policy manager's create. */
    public UserPolicyConfig getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return "UserPolicyDescriptor["+name+"]";
    }
}
