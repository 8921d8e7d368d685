/*
 * Returns a new SimulatorDeploymentService on every call, so services handed out share no state.
 */
package com.soltator.monterey.studio.clouds.simulator.launcher;

import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.DeploymentServiceFactory;

public class SimulatorDeploymentServiceFactory implements DeploymentServiceFactory {

	@Override
	public DeploymentService newDeploymentService() {
		return new SimulatorDeploymentService();
	}
}
