package com.soltator.monterey.amazon.checks;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.Instance;

/**
 * A check on an EC2 instance, whose state sub-classes re-read through the client in refreshState.
 */
public abstract class AmazonInstanceCheck implements Check<Instance> {

    private final AmazonEC2 client;
    /**
     * Volatile because refreshState may replace the instance on one thread while getEndState reads
     * it on another.
     */
    private volatile Instance instance;

    public AmazonInstanceCheck(AmazonEC2 client, Instance instance) {
        this.client = client;
        this.instance = instance;
    }

    protected AmazonEC2 getClient() {
        return client;
    }

    protected Instance getInstance() {
        return instance;
    }

    protected void setInstance(Instance instance) {
        this.instance = instance;
    }

    protected String getInstanceId() {
        return instance.getInstanceId();
    }

    @Override
    public Instance getEndState() {
        // Returns the constructor's instance until refreshState replaces it through setInstance.
        return instance;
    }
}
