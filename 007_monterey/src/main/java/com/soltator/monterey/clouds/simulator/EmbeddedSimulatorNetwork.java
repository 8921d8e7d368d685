/*
 * Builds and runs a single-process Monterey management plane. It consists of a BasicNode on socket
 * communications that acts as the control node, and a ManagementNode with the web API on and JMX
 * off. The constructor only stores settings; start creates both nodes, records them in fields and
 * returns the ManagementNode. stop later reads those same fields to shut them down. If start fails
 * partway, it calls stop on whatever was already assigned and rethrows as a runtime exception.
 */
package com.soltator.monterey.clouds.simulator;

import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.network.control.basic.LocalhostBundleManagingDeploymentListener;
import com.soltator.monterey.network.control.plane.ManagementNode;
import com.soltator.monterey.network.control.plane.ManagementNodeBuilder;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class EmbeddedSimulatorNetwork {

    private static final Logger LOG = Loggers.getLogger(EmbeddedSimulatorNetwork.class);

    private final BundleContext bundleContext;
    private final File webUsersConfFile;
    private final int preferredWebApiPort;
    private final String preferredHostname;
    /**
     * Null until start assigns it, and still null if construction fails before that point.
     */
    private BasicNode basicNode;
    private ManagementNode managementNode;
    
    public EmbeddedSimulatorNetwork(BundleContext bundleContext, File webUsersConfFile, int preferredWebApiPort, String preferredHostname) {
        this.bundleContext = bundleContext;
        this.webUsersConfFile = webUsersConfFile;
        this.preferredWebApiPort = preferredWebApiPort;
        this.preferredHostname = preferredHostname;
    }
    
    public ManagementNode start() throws IOException {
        LOG.info("Creating new simulator network");

        ClassLoadingContext classLoadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        ClassLoadingContext toothlessClassLoadingContext = ClassLoadingContext.Defaults.getToothlessClassLoadingContext();
        // Two bundle managers are built. The authoritative one backs the deployment listener given
        // to the ManagementNode, and the toothless one is given to the BasicNode.
        BundleManager authoritativeBundleManager = new BundleManager(classLoadingContext);
        BundleManager toothlessBundleManager = new BundleManager(toothlessClassLoadingContext);
        LocalhostBundleManagingDeploymentListener localhostBundleManagingDeploymentListener = new LocalhostBundleManagingDeploymentListener(authoritativeBundleManager);
        
        try {
            // Initialize basic node with socket comms
            PropertiesContext props = new PropertiesContext();
            // The same PropertiesContext configures both the socket communications and the
            // BasicNode built from them.
            Communications comms = new CommunicationsFactory.SocketCommsFactory().newComms(props);
                                    
            // Creates a BasicNode on the management plane - the monterey internal network plane!
            basicNode = new BasicNode(props, comms, true, toothlessBundleManager, new MessageProcessor[0]);
            
            // Starts a ManagementNode on the management plane - the monterey internal network plane!
            managementNode = new ManagementNodeBuilder()
                    .bundleContext(bundleContext)
                    .useJmx(false)
                    .useWebApi(true)
                    .webApiPort(preferredWebApiPort)
                    .webApiAddress(preferredHostname)
                    .webUsersFile(webUsersConfFile)
                    .controlNode(basicNode)
                    .deploymentListener(localhostBundleManagingDeploymentListener)
                    .build();
            
            // Makes the BasicNode active
            basicNode.startThread();
        
            // Returned only after the BasicNode thread has been started.
            return managementNode;
            
        } catch (Throwable e) {
            // A failure at any step, including an Error, triggers cleanup of the partly built
            // nodes. A failure during that cleanup is logged so that the original exception is the
            // one rethrown.
            try {
                stop();
            } catch (Exception e2) {
                LOG.log(Level.WARNING, "Error stopping simluator, after failure during start", e2);
            }
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    /**
     * The ManagementNode is shut down before the BasicNode it uses as control node. The null
     * checks let stop run after a partial start, or before start, without a NullPointerException.
     */
    public void stop() {
        if (managementNode != null) managementNode.shutdown();
        if (basicNode != null) basicNode.shutdown();
    }
}
