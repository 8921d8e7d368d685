/*
 * Runs a deploy or undeploy from the command line against a management node's web endpoint, with
 * no UI. A caller can use doArgsImplyHeadlessOperation to choose this path and then call
 * runHeadless, which returns an exit code. runHeadless parses the arguments into a
 * DeploymentDetails and sends it to deploy or undeploy. Both build a DeploymentWebProxy from the
 * parsed URL and credentials, with a Gson serializer over the plug-in's OSGi class loading. Any
 * failure is caught, printed, logged and turned into the failure code.
 */
package com.soltator.monterey.management.swt;

import com.soltator.monterey.network.control.deployment.DescriptorLoader;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.app.IApplication;
import org.osgi.framework.BundleContext;

public class HeadlessDeployer {
    private static final Logger LOG = Loggers.getLogger(HeadlessDeployer.class);
    
    private static final int SUCCESS = IApplication.EXIT_OK;
    /**
     * Any failure, from bad arguments to a remote error, maps to this single code.
     */
    private static final int FAIL = 1;

    private enum HeadlessOperation {
        DEPLOY {
            public @Override String getLabel() {
                return "deploy";
            }
        }, 
        UNDEPLOY {
            public @Override String getLabel() {
                return "undeploy";
            }
        };
        
        public abstract String getLabel();
    }
    
    /**
     * Parses arguments of the form key=value plus one operation flag. Undeploy needs only the
     * connection keys; its descriptor and bundle fields stay null.
     */
    private static class DeploymentDetails {
        private static final String DEPLOY_ARG = "-deploy";
        private static final String UNDEPLOY_ARG = "-undeploy";
        private static final String APPLICATION_ARG = "application";
        private static final String URL_ARG = "management.url";
        private static final String USERNAME_ARG = "management.user";
        private static final String PASSWORD_ARG = "management.password";
        private static final String BUNDLES_ARG = "bundles";

        private static final String USAGE = "Usage: (-deploy | -undeploy) "
                + APPLICATION_ARG+"=<path> "
                + BUNDLES_ARG+"=<comma-separated-paths> "
                + URL_ARG+"=<url> " 
                + USERNAME_ARG+"=<url> " 
                + PASSWORD_ARG+"=<password>"
            ;
        
        private static final Collection<String> REQUIRED_DEPLOY_ARGS = Arrays.asList(
                APPLICATION_ARG, URL_ARG, USERNAME_ARG, PASSWORD_ARG
            );
        
        private static final Collection<String> REQUIRED_UNDEPLOY_ARGS = Arrays.asList(
                URL_ARG, USERNAME_ARG, PASSWORD_ARG
            );
        
        private static final Collection<String> OPTIONAL_DEPLOY_ARGS = Arrays.asList(BUNDLES_ARG);
        
        private final HeadlessOperation op;
        private final String descriptorPath;
        private final String controlPlaneUrl;
        private final String controlPlaneUsername;
        private final String controlPlanePassword;
        private final String bundlePaths;
        
        public DeploymentDetails(String[] argsArray) {
            List<String> args = new ArrayList<String>(Arrays.asList(argsArray));

            // Deploy is tested first. If both flags are given, "-undeploy" stays in the list, has
            // no '=', and is rejected below as an invalid argument.
            if (args.remove(DEPLOY_ARG)) {
                op = HeadlessOperation.DEPLOY;
            } else if (args.remove(UNDEPLOY_ARG)) {
                op = HeadlessOperation.UNDEPLOY;
            } else {
                throw new IllegalArgumentException("Operation does not match "+DEPLOY_ARG+" or "+UNDEPLOY_ARG);
            }
            
            Collection<String> expectedArgs = (op == HeadlessOperation.DEPLOY) ? REQUIRED_DEPLOY_ARGS : REQUIRED_UNDEPLOY_ARGS;
            Collection<String> optionalArgs = (op == HeadlessOperation.DEPLOY) ? OPTIONAL_DEPLOY_ARGS : Collections.<String>emptyList();
            
            Map<String, String> argsMap = new LinkedHashMap<String, String>();
            for (String arg : args) {
                CollectionsUtils.Pair<String, String> pair = parseArg(arg);
                // For example, "=x" gives an empty key and "application" alone gives a null value;
                // both are rejected with the usage text.
                if (pair.key.length() == 0) {
                    throw new IllegalArgumentException("Invalid argument. "+USAGE);
                } else if (pair.val == null) {
                    throw new IllegalArgumentException("Invalid argument. "+USAGE);
                } else if (!expectedArgs.contains(pair.key) && !optionalArgs.contains(pair.key)) {
                    throw new IllegalArgumentException("Unexpected argument. "+USAGE);
                }
                // A repeated key keeps its last value. The LinkedHashMap keeps the order in which
                // keys were first given.
                argsMap.put(pair.key, pair.val);
            }

            if (!argsMap.keySet().containsAll(expectedArgs)) {
                // Lists the required keys that are absent. For example, undeploy with only
                // management.url reports user and password.
                Collection<String> missing = CollectionsUtils.findExtras(expectedArgs, argsMap.keySet());
                throw new IllegalArgumentException("Missing arguments: " + missing);
            }
            
            descriptorPath = argsMap.get(APPLICATION_ARG);
            controlPlaneUrl = argsMap.get(URL_ARG);
            controlPlaneUsername = argsMap.get(USERNAME_ARG);
            controlPlanePassword = argsMap.get(PASSWORD_ARG);
            bundlePaths = argsMap.get(BUNDLES_ARG);
        }
        
        private CollectionsUtils.Pair<String, String> parseArg(String arg) {
            // Splits at the first '=' only, so values may contain '='. For example,
            // "management.password=a=b" gives the key "management.password" and the value "a=b".
            int index = arg.indexOf('=');
            if (index < 0) {
                return new CollectionsUtils.Pair<String, String>(arg, null);
            } else {
                return new CollectionsUtils.Pair<String, String>(arg.substring(0, index), arg.substring(index+1));
            }
        }
        
        Collection<File> getBundleFiles() {
            // A null or blank value gives an empty list, so deploying without bundles is allowed.
            if (bundlePaths == null || bundlePaths.trim().length() == 0) {
                return Collections.emptyList();
            } else {
                Collection<File> result = new ArrayList<File>();
                // Entries are not trimmed. For example, "a.jar,b.jar" gives two Files, but "a.jar,
                // b.jar" gives a second path starting with a space.
                for (String bundle : bundlePaths.split(",")) {
                    result.add(new File(bundle));
                }
                return result;
            }
        }
        
        /**
         * The password is left out, since this string is printed to stdout. For undeploy the
         * application shows as null.
         */
        public @Override String toString() {
            return APPLICATION_ARG+"="+descriptorPath+"; " 
                    + ((bundlePaths != null) ? (BUNDLES_ARG+"="+bundlePaths+"; ") : "")
                    + URL_ARG+"="+controlPlaneUrl+"; " 
                    + USERNAME_ARG+"="+controlPlaneUsername;
        }
    }
    
    public static boolean doArgsImplyHeadlessOperation(String[] argsArray) {
        List<String> args = Arrays.asList(argsArray);
        // Matches only the exact flag strings; something like "--deploy" does not trigger headless
        // mode.
        if (args.contains(DeploymentDetails.DEPLOY_ARG) || args.contains(DeploymentDetails.UNDEPLOY_ARG)) {
            return true;
        } else {
            return false;
        }
    }

    public static int runHeadless(String[] args) {
        try {
            DeploymentDetails deploymentDetails = new DeploymentDetails(args);
            System.out.println("Attempting headless "+deploymentDetails.op.getLabel()+": "+deploymentDetails);

            // The default branch cannot be reached with the two current constants; it only catches
            // a constant added without a case here.
            switch (deploymentDetails.op) {
            case DEPLOY:
                deploy(deploymentDetails);
                break;
            case UNDEPLOY:
                undeploy(deploymentDetails);
                break;
            default:
                throw new IllegalStateException("Unknown operation: "+deploymentDetails.op);
            }
            
            System.out.println("Successful headless "+deploymentDetails.op.getLabel());
            return SUCCESS;

        } catch (Throwable e) {
            Throwable unwrapped = ExceptionUtils.unwrapThrowable(e);
            System.err.println("Headless operation failed: "+unwrapped);
            LOG.log(Level.SEVERE, "Headless operation failed: "+unwrapped, e);
            return FAIL;
        }
    }

    private static void deploy(DeploymentDetails deploymentDetails) throws IOException {
        // The descriptor and bundles are loaded before any connection is made, so a bad path fails
        // without touching the management node.
        MontereyDeploymentDescriptor descriptor = DescriptorLoader.loadDescriptor(deploymentDetails.descriptorPath);
        BundleSet bundles = BundleSet.fromFiles(deploymentDetails.getBundleFiles());
        System.out.println("Loaded deployment descriptor: "+descriptor);
        if (!bundles.isEmpty()) {
            System.out.println("Loaded bundles: "+bundles.getBundleIds()); 
        }

        DeploymentWebProxy deployer = newDeploymentWebProxy(deploymentDetails);
        boolean success = deployer.deployApplication(descriptor, bundles);
        
        // A false result is only reported, not raised, so runHeadless still returns SUCCESS in
        // this case.
        if (!success) {
            System.out.println("Deployment completed, but encountered errors - see management node's log for details");
        }
    }

    private static void undeploy(DeploymentDetails deploymentDetails) {
        DeploymentWebProxy deployer = newDeploymentWebProxy(deploymentDetails);
        deployer.undeployApplication();
    }
    
    private static DeploymentWebProxy newDeploymentWebProxy(DeploymentDetails deploymentDetails) {
        // Needs the activator's bundle context to be available, so this works only once the
        // plug-in is active in OSGi.
        BundleContext bundleContext = ManagementConsoleActivator.getBundleContext();
        ClassLoadingContext classloadingContext = new OsgiClassLoadingContextFromBundle(bundleContext,
                ManagementConsoleActivator.class.getClassLoader());
        GsonSerializer gsonSerializer = new GsonSerializer(classloadingContext);
        
        // Authenticates with the parsed user and password, the realm "monterey-management", and
        // the method constant shared with the control-plane web API.
        CredentialsConfig credentialsConfig = new CredentialsConfig(deploymentDetails.controlPlaneUsername, deploymentDetails.controlPlanePassword, 
                "monterey-management", ControlPlaneWebConstants.HTTP_AUTH.METHOD);
        
        return new DeploymentWebProxy(deploymentDetails.controlPlaneUrl, gsonSerializer.getGson(), credentialsConfig);
    }
}
