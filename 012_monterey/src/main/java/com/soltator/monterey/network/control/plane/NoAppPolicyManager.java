package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.userpolicy.UserPolicyDescriptor;

import java.util.Collections;
import java.util.List;

/**
 * Policy manager used while no application is deployed: there are no policies, none can be
 * created, and there are none to dispose.
 */
class NoAppPolicyManager implements DmnPolicyManager {

    @Override
    public List<PolicySummary> getExtantPolicies() {
        // Empty, never null, so callers can iterate without a check.
        return Collections.emptyList();
    }

    @Override
    public List<UserPolicyDescriptor> getAvailableUserPolicies() {
        return Collections.emptyList();
    }

    /**
     * IllegalStateException here, but IllegalArgumentException in the id-taking methods below,
     * since no id can name a policy when none exists.
     */
    @Override
    public PolicyId create(PolicyConfiguration configuration) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void updateConfiguration(PolicyId id, PolicyConfiguration configuration) {
        throw new IllegalArgumentException("Unknown policy "+id+"; no application deployed");
    }

    @Override
    public void dispose(PolicyId id) {
        throw new IllegalArgumentException("Unknown policy "+id+"; no application deployed");
    }

    @Override
    public void suspend(PolicyId id) {
        throw new IllegalArgumentException("Unknown policy "+id+"; no application deployed");
    }

    @Override
    public void resume(PolicyId id) {
        throw new IllegalArgumentException("Unknown policy "+id+"; no application deployed");
    }

    /**
     * Succeeds as a no-op, unlike dispose(id), so tearing down with no application does not fail.
     */
    @Override
    public void disposeAll() {
        // no policies
    }
}
