package com.soltator.monterey.clouds;

/**
 * Holds the cloud environments, by id.
 */
public interface CloudEnvironmentsExecutive {

    /**
     * Looks up by the value of the environment's getId.
     */
    public CloudEnvironment getEnvironment(String envId);

    /** Tells listeners that an environment has changed. */
    public void notifyOfChange();
}
