package com.soltator.monterey.network.control.policy;

/**
 * What a client sees of one policy of the policy manager: its id (to address it), name and
 * status, and whether it is suspended or disposed.
 */
public interface PolicySummary {

    public DmnPolicyManager.PolicyId getId();

    public String getName();

    /** A human-readable status. */
    public String getStatus();

    /**
     * A runner does nothing while the policy is either suspended or disposed.
     */
    public boolean isSuspended();

    public boolean isDisposed();
}
