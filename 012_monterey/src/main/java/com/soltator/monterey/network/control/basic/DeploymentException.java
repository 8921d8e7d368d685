package com.soltator.monterey.network.control.basic;

/**
 * Deploying an application or cloud-environment to a management node failed (e.g. the node
 * refused it).
 */
public class DeploymentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so deployment code need not declare it; the two-argument form keeps the
     * underlying failure as the cause.
     */
    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
