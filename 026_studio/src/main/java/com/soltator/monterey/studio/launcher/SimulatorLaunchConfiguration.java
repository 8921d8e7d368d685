/*
 * Builds the JVM arguments for a simulator launch by starting from the deployer configuration's
 * arguments and adding system properties. The experimental flag is put first when it is enabled.
 * The control-plane property is always set to the localhost web control plane. A preferred web API
 * port and hostname are added only when their launch attributes are not blank.
 */
package com.soltator.monterey.studio.launcher;

import com.soltator.monterey.control.basic.CloudsoftSystemProperties;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class SimulatorLaunchConfiguration extends DeployerLaunchConfiguration {
    @Override
    public String[] getVMArguments(ILaunchConfiguration configuration) throws CoreException {
        // Copied into a LinkedList because the array-backed list from Arrays.asList cannot grow,
        // and items must be inserted at the front.
        List<String> result = new LinkedList<String>(Arrays.asList(super.getVMArguments(configuration)));

        if (CloudsoftSystemProperties.EXPERIMENTAL.isEnabled()) {
            // Index 0 places this property before every inherited argument.
            result.add(0, "-D"+CloudsoftSystemProperties.EXPERIMENTAL.getPropertyName()+"=true");
        }
        result.add("-D"+CloudsoftSystemProperties.CONTROL_PLANE.getPropertyName()+"="+"com.soltator.monterey.controlplane.localhost.web");

        // A missing attribute reads as empty. Blank or whitespace-only values are skipped, and a
        // value such as " 8080 " is passed trimmed as "=8080".
        if (configuration.getAttribute("com.soltator.monterey.studio.launchConfiguration.preferredWebApiPort", "").trim().length() > 0) {
            result.add("-D"+CloudsoftSystemProperties.PREFERRED_WEB_API_PORT.getPropertyName()+"="+configuration.getAttribute("com.soltator.monterey.studio.launchConfiguration.preferredWebApiPort", "").trim());
        }
        if (configuration.getAttribute("com.soltator.monterey.studio.launchConfiguration.preferredHostname", "").trim().length() > 0) {
            result.add("-D"+CloudsoftSystemProperties.HOSTNAME.getPropertyName()+"="+configuration.getAttribute("com.soltator.monterey.studio.launchConfiguration.preferredHostname", "").trim());
        }

        return result.toArray(new String[result.size()]);
    }
}
