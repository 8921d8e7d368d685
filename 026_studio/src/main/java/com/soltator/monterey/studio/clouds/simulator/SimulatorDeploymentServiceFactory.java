/*
 * Supplies the simulator deployment service through the generic factory interface, building a
 * fresh SimulatorDeploymentService on each call.
 */
package com.soltator.monterey.studio.clouds.simulator;

import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.DeploymentServiceFactory;

public class SimulatorDeploymentServiceFactory implements DeploymentServiceFactory {

    @Override
    public DeploymentService newDeploymentService() {
        return new SimulatorDeploymentService();
    }
    
}
