package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;

/**
 * Helpers shared by the policy code and the console's policy views.
 */
public class PolicyUtil {

    /**
     * This class only has static helpers and is never instantiated.
     */
    private PolicyUtil() {}

    /**
     * The domain under which nodes record their target throughputs for the policies (see
     * NodeRecord.getThroughputForDomain): the deployed application's name, or null when no
     * application is deployed.
     */
    public static String DOMAIN_IDENTIFIER_FOR_POLICIES(MontereyDeploymentDescriptor descriptor) {
        // No descriptor gives a null domain rather than an exception, so callers must handle null.
        return (descriptor == null) ? null : descriptor.getName();
    }
}
