package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;

/**
 * A policy as a {@link SinglePolicyRunner} runs it: the runner calls {@link #checkAndApplyOn}
 * periodically with the nodes that changed since the last run, and the policy acts through its
 * data provider.
 */
public interface LegacyPolicy {

    /**
     * The runner uses this as its own name, so it also names the policy's thread and appears in
     * every runner log line.
     */
    public String getName();

    public void start();

    /**
     * A runner resumes a suspended policy by calling start again.
     */
    public void suspend();

    public void dispose();

    /** checks the given nodes (and the pool as a whole) and applies whatever changes the policy recommends */
    public void checkAndApplyOn(Collection<NodeId> dirtyNodes);

    /** the source (and actor) this policy reads the pool from; null when it has none */
    public LegacyPolicySourceAndActor<?> getDataProvider();

    /** reloads the configuration from the policy's source */
    public void updateConfiguration();

    /** sets the configuration directly */
    public void updateConfiguration(DmnPolicyManager.PolicyConfiguration config);
}
