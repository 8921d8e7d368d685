package com.soltator.monterey.network.control.userpolicy;

import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.util.collections.KeyValuePairList;

/**
 * Configuration of a user policy: the key-value settings for the policy, and the reference (the
 * service name) of the UserPolicyFactory that makes it.
 */
public class UserPolicyConfig implements DmnPolicyManager.PolicyConfiguration {

    private final KeyValuePairList<String, String> keyValues;
    private final String factoryReference;

    /**
     * factoryReference names the factory service; UserPolicyDescriptor passes the factory's class
     * name here.
     */
    public UserPolicyConfig(KeyValuePairList<String, String> keyValues, String factoryReference) {
        this.keyValues = keyValues;
        this.factoryReference = factoryReference;
    }

    public KeyValuePairList<String, String> getKeyValues() {
        return keyValues;
    }

    public String getFactoryReference() {
        return factoryReference;
    }

    @Override
    public String toString() {
        // e.g. prints the factory reference followed by the key-value settings.
        return "UserPolicyConfig["+factoryReference+": "+keyValues+"]";
    }
}
