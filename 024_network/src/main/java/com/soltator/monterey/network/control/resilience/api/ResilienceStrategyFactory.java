package com.soltator.monterey.network.control.resilience.api;

import com.soltator.monterey.network.control.plane.ExpectedNetworkTopology;
import com.soltator.monterey.network.deployment.ResilienceConfig;

/**
 * Makes the resilience strategy of a deployment; exported as a service, named by the
 * deployment's resilience configuration.
 */
public interface ResilienceStrategyFactory {

    /**
     * The strategy may base its picks on the expected topology and on the deployment's resilience
     * settings given here.
     */
    public ResilienceStrategy newInstance(ExpectedNetworkTopology canonicalTopology, ResilienceConfig config);
}
