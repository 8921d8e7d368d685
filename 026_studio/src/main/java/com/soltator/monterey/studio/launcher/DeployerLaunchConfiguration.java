/*
 * Launches an Eclipse application with JVM and program arguments built from the launch
 * configuration. getVMArguments starts from the superclass arguments and adds system properties
 * for the experimental flag, application descriptor, bundle paths, control plane, and the remote
 * control plane URL and username. It then writes the password to a temporary argument file and
 * adds macOS options and a default heap limit. getProgramArguments appends an OSGi console port.
 */
package com.soltator.monterey.studio.launcher;

import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.control.controltool.CdmPreferenceConstants;
import com.soltator.util.PlatformUtils;
import com.soltator.util.logging.LoggingUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.pde.launching.EclipseApplicationLaunchConfiguration;

@SuppressWarnings("restriction")
public class DeployerLaunchConfiguration extends EclipseApplicationLaunchConfiguration {
    private static final Logger LOG = LoggingUtils.getLoggerForClass();

    /**
     * Passed as the value after -console in getProgramArguments.
     */
    private static final int OSGI_CONSOLE_PORT = 8021;

    /**
     * Used as -Xmx712M only when no -Xmx is already among the VM arguments.
     */
    private static final String MAXIMUM_JAVA_HEAP_SIZE = "712M";

    @Override
    public String[] getVMArguments(ILaunchConfiguration configuration) throws CoreException {
        // Copied into a LinkedList because the list from Arrays.asList is fixed-size, and the add
        // calls below would throw UnsupportedOperationException.
        List<String> vmArguments = new LinkedList<String>(Arrays.asList(super.getVMArguments(configuration)));
        if (CloudsoftSystemProperties.EXPERIMENTAL.isEnabled()) {
            vmArguments.add("-D" + CloudsoftSystemProperties.EXPERIMENTAL.getPropertyName() + "=true");
        }
        
        // A missing attribute still adds the property, with nothing after the equals sign.
        vmArguments.add("-D" + CloudsoftSystemProperties.APP_DESCRIPTOR.getPropertyName() + "=" + configuration.getAttribute(DeployerLaunchTabGroup.APP_DESCRIPTOR_TO_RUN, ""));
        vmArguments.add("-D" + CloudsoftSystemProperties.APP_BUNDLE_PATHS.getPropertyName() + "=" + configuration.getAttribute(DeployerLaunchTabGroup.APP_BUNDLE_PATHS_TO_DEPLOY, ""));
        vmArguments.add("-D" + CloudsoftSystemProperties.CONTROL_PLANE.getPropertyName() + "=" + configuration.getAttribute(DeployerLaunchTabGroup.CONTROL_PLANE_TO_RUN, ""));
        vmArguments.add("-D" + CdmPreferenceConstants.REMOTE_CONTROL_PLANE_URL + "=" + configuration.getAttribute(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_URL, ""));
        vmArguments.add("-D" + CdmPreferenceConstants.REMOTE_CONTROL_PLANE_USERNAME + "=" + configuration.getAttribute(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_USERNAME, ""));
        // The password goes in an argument file that only this user can read (the launched JVM
        // expands "@file"), so it is not on the launched process's command line.
        String password = configuration.getAttribute(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_PASSWORD, "");
        try {
            Path argFile = Files.createTempFile("deployer", ".args");
            // The file is deleted when this JVM exits, not when the launched one does.
            argFile.toFile().deleteOnExit();
            // Backslashes are doubled before quotes are escaped, so the backslashes added for
            // quotes are not doubled again. For example, the value a"b\c is written as a\"b\\c
            // inside the quoted argument.
            Files.write(argFile, ("\"-D" + CdmPreferenceConstants.REMOTE_CONTROL_PLANE_PASSWORD + "=" + password.replace("\\", "\\\\").replace("\"", "\\\"") + "\"").getBytes("UTF-8"));
            vmArguments.add("@" + argFile);
        } catch (IOException e) {
            // A write failure aborts the launch as a CoreException with the IOException as its
            // cause.
            throw new CoreException(new Status(IStatus.ERROR, "com.soltator.monterey.studio", "Unable to write the launch's argument file", e));
        }
        
        // Debug
        LOG.finer("sun.arch.data.model: "+System.getProperty("sun.arch.data.model"));
        
        if (PlatformUtils.isMac()) {
            LOG.finer("Running on MacOS");
            // Adds -d32 on macOS when this JVM reports a 32-bit data model.
            if (System.getProperty("sun.arch.data.model").equals("32")) {
                vmArguments.add("-d32");
            }
        }
        
        // Mac-specific JVM options
        if (PlatformUtils.isMac()) {
            // SWT on macOS needs its display on the process's first thread, which
            // -XstartOnFirstThread provides.
            vmArguments.add("-XstartOnFirstThread");
            vmArguments.add("-Xdock:name=Monterey Management Console");
            vmArguments.add("-Dorg.eclipse.swt.internal.carbon.smallFonts");
        }
        
        // The default is added only when the user has set no value, so a user-supplied -Xmx takes
        // priority. (No MaxPermSize: the JVM has no permanent generation since Java 8.)
        if (!isArgumentSet(vmArguments, "-Xmx")) vmArguments.add("-Xmx"+MAXIMUM_JAVA_HEAP_SIZE);
        return vmArguments.toArray(new String[vmArguments.size()]);
    }

    /**
     * Matches by prefix, so "-Xmx1g" counts as setting "-Xmx"; the scan ends at the first match.
     */
    private boolean isArgumentSet(List<String> arguments, String argumentName) {
        for (String arg : arguments) {
            if (arg.startsWith(argumentName)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public String[] getProgramArguments(ILaunchConfiguration configuration) throws CoreException {
        // Example: superclass arguments ["-os", "linux"] become ["-os", "linux", "-console",
        // "8021"].
        String[] args = super.getProgramArguments(configuration);
        String[] result = new String[args.length+2];
        System.arraycopy(args, 0, result, 0, args.length);
        result[args.length] = "-console";
        result[args.length+1] = Integer.toString(OSGI_CONSOLE_PORT);
        return result;
    }
}
