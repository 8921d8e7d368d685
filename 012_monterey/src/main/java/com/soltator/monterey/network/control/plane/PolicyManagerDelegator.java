package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.userpolicy.UserPolicyDescriptor;

import java.util.List;

/**
 * Passes every call to its current delegate, which the management node swaps on deploy and
 * undeploy; callers keep this object and so always reach the current policy manager.
 */
class PolicyManagerDelegator implements DmnPolicyManager {

    /**
     * Volatile so a delegate swapped on one thread is used by the next call on any other.
     */
    private volatile DmnPolicyManager delegate;

    PolicyManagerDelegator(DmnPolicyManager delegate) {
        this.delegate = delegate;
    }

    /**
     * Calls already inside the old delegate finish there; a policy id from the old manager then
     * goes to the new one, which decides whether it knows it.
     */
    void setDelegate(DmnPolicyManager delegate) {
        this.delegate = delegate;
    }

    @Override
    public List<PolicySummary> getExtantPolicies() {
        return delegate.getExtantPolicies();
    }

    @Override
    public List<UserPolicyDescriptor> getAvailableUserPolicies() {
        return delegate.getAvailableUserPolicies();
    }

    @Override
    public PolicyId create(PolicyConfiguration configuration) {
        return delegate.create(configuration);
    }

    @Override
    public void updateConfiguration(PolicyId id, PolicyConfiguration configuration) {
        delegate.updateConfiguration(id, configuration);
    }

    @Override
    public void dispose(PolicyId id) {
        delegate.dispose(id);
    }

    @Override
    public void suspend(PolicyId id) {
        delegate.suspend(id);
    }

    @Override
    public void resume(PolicyId id) {
        delegate.resume(id);
    }

    @Override
    public void disposeAll() {
        delegate.disposeAll();
    }
}
