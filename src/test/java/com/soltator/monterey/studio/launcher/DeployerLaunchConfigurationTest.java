/*
 * Builds the JVM arguments of a deployer launch from a mocked configuration and checks that no
 * argument contains the password text. It then starts a real JVM with those arguments and checks
 * that the password system property still arrives intact, quotes included.
 */
package com.soltator.monterey.studio.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.soltator.monterey.control.controltool.CdmPreferenceConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.junit.Test;

/**
 * The JVM arguments of a deployer launch, as the launched JVM reads them.
 */
public class DeployerLaunchConfigurationTest {

    @Test
    public void passesThePasswordOffTheCommandLine() throws Exception {
        ILaunchConfiguration configuration = mock(ILaunchConfiguration.class);
        // Every attribute read returns the default passed in, so all settings except the password
        // keep their defaults.
        when(configuration.getAttribute(anyString(), anyString())).thenAnswer(i -> i.getArgument(1));
        when(configuration.getAttribute(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_PASSWORD, "")).thenReturn("my \"secret\"");

        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String arg : new DeployerLaunchConfiguration().getVMArguments(configuration)) {
            assertFalse(arg, arg.contains("secret"));
            command.add(arg);
        }
        // The JVM prints its system properties on standard error and exits after -version, so no
        // main class is needed; redirectErrorStream merges that output into the stream the test
        // reads.
        command.add("-XshowSettings:properties");
        command.add("-version");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        process.waitFor();
        // The property must arrive with its embedded quotes intact, even though no argument on the
        // command line carried the password.
        assertTrue(output, output.contains(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_PASSWORD + " = my \"secret\""));
    }
}
