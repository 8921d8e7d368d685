/*
 * Implements the deployment service for a simulator that runs the whole Monterey management plane
 * inside the current JVM. newNetwork reads the account's provider properties into a
 * SimulatorAccountConfig and writes the environment's web users to an encrypted config file. It
 * then starts an EmbeddedSimulatorNetwork on the configured port and hostname and pings the
 * resulting web API with the admin credentials. It returns a memento holding both the network
 * summary and the running network object. shutdownNetwork takes that same memento back and stops
 * the network it carries, so the two calls are paired through the memento. Any failure after start
 * stops the simulator before the error propagates.
 */
package com.soltator.monterey.clouds.simulator;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.MontereyNetworkSummaryImpl;
import com.soltator.monterey.clouds.NetworkId;
import com.soltator.monterey.clouds.basic.DeploymentUtils;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.plane.ManagementNode;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.node.basic.NoopBundleContext;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EmbeddedSimulatorDeploymentService implements DeploymentService {

    private static final Logger LOG = Loggers.getLogger(EmbeddedSimulatorDeploymentService.class);
    
    /**
     * Capacity is reported as always available, because the simulator runs in-process and
     * allocates no external machines.
     */
    @Override
    public boolean hasSpareCapacity() {
        return true;
    }
    
    @Override
    public ProvisioningConfigDto getProvisioningConfig(CloudAccount account) {
        // Provider properties are parsed again on each call, so the DTO reflects the account's
        // current memento rather than a cached copy.
        SimulatorAccountConfig accountConf = new SimulatorAccountConfig(account.getCloudAccountMemento().getProviderProperties());
        return new ProvisioningConfigDto(accountConf.generateResourceProvisionerConf());
    }

    @Override
    public CloudNetworkCustomMemento newNetwork(MontereyLocation primaryLocation, CloudAccount primaryAccount, CloudEnvironment cloudEnvironment) throws IOException {
        SimulatorAccountConfig accountConf = new SimulatorAccountConfig(primaryAccount.getCloudAccountMemento().getProviderProperties());
        List<UserCredentialsConfig> webUsersCredentials = cloudEnvironment.getCloudEnvironmentMemento().getWebCredentials();
        File webUsersConfFile = DeploymentUtils.toEncryptedWebUsersConfFile(webUsersCredentials);
        CredentialsConfig webApiAdminCredentials = DeploymentUtils.findWebApiAdminCredential(webUsersCredentials);
        // Each call mints a fresh network id; it goes only into the summary and the log, not into
        // the embedded network itself.
        NetworkId networkId = NetworkId.Factory.newId();

        LOG.info("Creating new monterey network "+networkId);
        int preferredWebApiPort = accountConf.getMontereyWebApiPort();
        String preferredHostname = accountConf.getPreferredHostname();
        EmbeddedSimulatorNetwork embeddedSimulatorNetwork = new EmbeddedSimulatorNetwork(new NoopBundleContext(), webUsersConfFile, preferredWebApiPort, preferredHostname);
        
        // start already stops whatever it built and rethrows if it fails, so no cleanup is needed
        // before entering the try below.
        ManagementNode managementNode = embeddedSimulatorNetwork.start();

        // Everything from here on is covered by the catch of Throwable, which stops the embedded
        // network so its node threads and web API do not keep running after newNetwork fails.
        try {
            URL managementUrl = managementNode.getWebApiUrl();
            MontereyNetworkSummaryImpl impl = new MontereyNetworkSummaryImpl(networkId, managementUrl, webApiAdminCredentials);

            // Confirm that web-api is contactable
            PingWebProxy pingWebProxy = new PingWebProxy(
                    managementUrl.toString(), 
                    webApiAdminCredentials, 
                    (accountConf.getMontereyWebApiSslKeystore() != null) ? accountConf.getMontereyWebApiSslKeystore().getPath() : null,
                    accountConf.getMontereyWebApiSslKeystorePassword());
            // The keystore path is passed only when a keystore is configured, and null otherwise.
            // A failed ping stops the simulator and raises IllegalStateException with the URL,
            // which the catch below also receives and rethrows.
            if (!pingWebProxy.ping()) {
                try {
                    embeddedSimulatorNetwork.stop();
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Error stopping simluator, after failed to contact management node's web-api", e);
                }
                throw new IllegalStateException("Simulator's management plane not reachable via web-api: url="+managementUrl);
            }
            
            // The memento keeps a live reference to the network so that shutdownNetwork can stop
            // it later.
            SimulatorCustomNetworkMemento networkState = new SimulatorCustomNetworkMemento(impl, embeddedSimulatorNetwork);
            LOG.info("Created new monterey network: " + impl);
            return networkState;
        } catch (Throwable e) {
            try {
                embeddedSimulatorNetwork.stop();
            } catch (Exception e2) {
                LOG.log(Level.WARNING, "Error stopping simluator, after failed to contact management node's web-api", e2);
            }
            // Writing throw in front of the helper call lets the compiler treat this path as
            // ending, so no return is needed after the catch.
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    @Override
    public void shutdownNetwork(CloudNetworkCustomMemento rawMemento, CloudAccount primaryAccount) throws IOException {
        LOG.info("Shutting down monterey network "+rawMemento.getNetworkSummary());
        // The cast expects a memento produced by newNetwork here; any other
        // CloudNetworkCustomMemento type fails with ClassCastException before anything is stopped.
        SimulatorCustomNetworkMemento memento = (SimulatorCustomNetworkMemento) rawMemento;
        // A memento whose network reference is null is only logged, and nothing is stopped.
        if (memento.getEmbeddedSimulatorNetwork() != null) {
            memento.getEmbeddedSimulatorNetwork().stop();
        }
    }
}
