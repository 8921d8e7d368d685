/*
 * Acts as the local handle for one deployed network, described by a fixed memento. It talks to the
 * network's management node over web proxies, using the summary's management URL and admin
 * credentials. A ping gives the status, the deployment descriptor gives the app name, the node
 * list decides whether the network is active, and the deployment proxy pushes environments and
 * applications. Status and app name are cached in memory, change only in refresh, and trigger a
 * networks-executive notification when they differ. Shutting down or killing goes through the
 * provider's deployment service and then removes the network from the executive; discarding only
 * removes it.
 */
package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.mementos.CloudNetworkMemento;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.Loggers;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.HttpServerException;
import com.soltator.util.web.InvalidCredentialsException;
import com.soltator.util.web.UrlUnreachableException;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.logging.Logger;

public class CloudNetworkImpl implements CloudNetwork {

    private static final Logger LOG = Loggers.getLogger(CloudNetworkImpl.class);

    private final CloudNetworkMemento memento;
	private final CloudNetworksExecutive cloudNetworksExecutive;
	private final CloudEnvironmentsExecutive cloudEnvironmentsExecutive;
    private final CloudAccountsExecutive cloudAccountsExecutive;
	
    // XXX Should these transient fields be seriialised into the memento?
    // What if manager is not contactable for a whie, or MNS crashes/restarts?
    // TODO I don't think they should always be serialised, but when appropriate then
    // have them set here.
    private String status;
    /**
     * Both cached fields are null until the first refresh and are not part of the memento, so they
     * are lost with this object.
     */
    private String appName;

    private final ClassLoadingContext classloadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    /**
     * Shared by fetchAppName; the other remote calls build their own serializer.
     */
    private final GsonSerializer gsonSerializer = new GsonSerializer(classloadingContext);

    public CloudNetworkImpl(CloudNetworkMemento memento, CloudNetworksExecutive cloudNetworksExecutive, CloudEnvironmentsExecutive cloudEnvironmentsExecutive, CloudAccountsExecutive cloudAccountsExecutive) {
        this.memento = memento;
        this.cloudNetworksExecutive = cloudNetworksExecutive;
        this.cloudEnvironmentsExecutive = cloudEnvironmentsExecutive;
        this.cloudAccountsExecutive = cloudAccountsExecutive;
    }
    
    @Override
    public NetworkId getId() {
        return memento.getNetworkSummary().getNetworkId();
    }

    @Override
    public String getDisplayName() {
    	// An app name that is null or empty shows as "(no app deployed)" after the id.
    	return this.getId()+" - "+(appName != null && !appName.equals("") ? appName : "(no app deployed)");
    }

    @Override
    public MontereyNetworkSummary getNetworkSummary() {
        return memento.getNetworkSummary();
    }
    
    @Override
	public void refresh() {
    	String newStatus = fetchSatus();
    	String newAppName = fetchAppName();
    	// Null-safe comparison of both fields: null to a value, or a value to a different value,
    	// counts as a change. The status text ends with a fetch timestamp, so refreshes at
    	// different formatted times normally differ.
    	boolean changed = (status != null ? !status.equals(newStatus) : newStatus != null) || 
    			(appName != null ? !appName.equals(newAppName) : newAppName != null);
    	this.status = newStatus;
    	this.appName = newAppName;
    	if (changed) cloudNetworksExecutive.notifyOfChange();
	}

    @Override
	public String getCachedStatus() {
		return status;
	}

    @Override
	public boolean getCachedIsReachable() {
		// startsWith is needed because the cached text has " (at …)" appended after the status
		// word.
		return status != null && status.startsWith(MontereyNetworkSummaryImpl.STATUS.UP.displayText());
	}

	@Override
    public void killNetwork() throws IOException {
        // Killing skips the active-node check that shutdownNetwork makes.
        doShutdownNetwork(false);
    }

    @Override
    public void shutdownNetwork() throws IOException {
        // Asks the management node for its node list first; any node at all blocks shutdown, and
        // that remote call can itself fail.
        if (isNetworkActive()) {
            throw new IllegalStateException("Network "+getNetworkSummary()+" is active so cannot be shutdown");
        }

        doShutdownNetwork(true);
    }

    private void doShutdownNetwork(boolean graceful) throws IOException {
        LOG.info((graceful ? "Shutting down" : "Killing")+" network: network="+getNetworkSummary()+"; cloudEnvironment="+memento.getCloudEnvironmentId());

        // The provider is checked before anything changes, so a missing factory leaves the network
        // registered.
        DeploymentServiceFactory factory = CloudUtils.loadDeploymentServiceFactory(memento.getProviderId());
        if (factory == null)  {
            throw new IllegalStateException("Cloud-provider-specific service cannot be found for '"+memento.getProviderId()+"'");
        }
        DeploymentService deploymentService = factory.newDeploymentService();
        
        CloudAccount primaryAccount = cloudAccountsExecutive.getAccounts().get(memento.getPrimaryAccountId());
        deploymentService.shutdownNetwork(memento.getCustomMemento(), primaryAccount);
        // Removal happens only after the provider call returns; if shutdown throws, the network
        // stays in the executive.
        cloudNetworksExecutive.removeNetwork(this);
    }

    @Override
    public void discardNetwork() {
        LOG.info("Discarding network: network="+getNetworkSummary()+"; cloudEnvironment="+memento.getCloudEnvironmentId());
        // Only forgets the network locally; no provider or management-node call is made.
        cloudNetworksExecutive.removeNetwork(this);
    }

    @Override
    public void deployCloudEnvironment(CloudEnvironmentDto cloudEnvironmentDto) {
        if (cloudEnvironmentDto == null) {
            throw new NullPointerException("Cannot deploy cloud-environment, because DTO not available: network="+getNetworkSummary()+"; environment="+memento.getCloudEnvironmentId());
        }

        LOG.info("Deploying cloud-environment to "+getNetworkSummary()+": "+cloudEnvironmentDto);
        DeploymentWebProxy deployer = newDeploymentWebProxy(getNetworkSummary());
        deployer.deployCloudEnvironment(cloudEnvironmentDto);
    }

    @Override
    public boolean deployApplication(MontereyDeploymentDescriptor descriptor, BundleSet bundles) {
        LOG.info("Deploying application to "+getNetworkSummary()+": descriptor="+descriptor+"; bundles="+bundles.getBundleIds());
        DeploymentWebProxy deployer = newDeploymentWebProxy(getNetworkSummary());
        boolean result = deployer.deployApplication(descriptor, bundles);
		// Re-polling after the deploy lets the cached app name reflect the newly deployed
		// descriptor, and notifies the executive if it changed.
		refresh();
        return result;
    }

    private DeploymentWebProxy newDeploymentWebProxy(MontereyNetworkSummary networkSummary) {
        // 300*1000 gives 300000, passed to the proxy as the timeout for deploy calls.
        final int DEPLOY_TIMEOUT = 300*1000;
        URL webApiUrl = this.getNetworkSummary().getManagementUrl();
        CredentialsConfig credentials = this.getNetworkSummary().getWebApiAdminCredentials();
        ClassLoadingContext classLoadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        GsonSerializer gsonSerializer = new GsonSerializer(classLoadingContext);

        return new DeploymentWebProxy(webApiUrl, gsonSerializer.getGson(), credentials, DEPLOY_TIMEOUT);
    }

    private String fetchAppName() {
    	// Empty is the fallback when the node is unreachable, rejects the credentials, returns a
    	// server error, or has no descriptor; other exceptions propagate to refresh.
    	String result = "";

    	try {
    		MontereyNetworkSummary networkSummary = getNetworkSummary();
    		DeploymentWebProxy deploymentWebProxy = new DeploymentWebProxy(networkSummary.getManagementUrl().toString(), gsonSerializer.getGson(),
    				networkSummary.getWebApiAdminCredentials());
   			MontereyDeploymentDescriptor deploymentDescriptor = deploymentWebProxy.getApplicationDeploymentDescriptor();
   			if (deploymentDescriptor != null)
   				result = deploymentDescriptor.getName();
       	} catch (UrlUnreachableException e) {
       		// ignore
       	} catch (InvalidCredentialsException e) {
       		// ignore
       	} catch (HttpServerException e) {
       		// ignore
    	}
    	return result;
    }
    private String fetchSatus() {
    	// The result is a status word plus " (at <formatted now>)". A false ping or an unreachable
    	// URL gives DOWN, rejected credentials give INVALID_CREDENTIALS, and a server error gives
    	// SERVER_ERROR.
    	String timeStamp = " (at "+DateFormat.getDateTimeInstance().format(System.currentTimeMillis())+")";

    	try {
            MontereyNetworkSummary networkSummary = getNetworkSummary();
            PingWebProxy pingWebProxy = new PingWebProxy(networkSummary.getManagementUrl().toString(), networkSummary.getWebApiAdminCredentials());
            return (pingWebProxy.ping() ? MontereyNetworkSummaryImpl.STATUS.UP.displayText() : MontereyNetworkSummaryImpl.STATUS.DOWN.displayText())+timeStamp;
        } catch (UrlUnreachableException e) {
            return MontereyNetworkSummaryImpl.STATUS.DOWN.displayText()+timeStamp;
        } catch (InvalidCredentialsException e) {
            return MontereyNetworkSummaryImpl.STATUS.INVALID_CREDENTIALS.displayText()+timeStamp;
        } catch (HttpServerException e)  {
            return MontereyNetworkSummaryImpl.STATUS.SERVER_ERROR.displayText()+timeStamp;
        }
    }
    
    private boolean isNetworkActive() {
        MontereyNetworkSummary networkSummary = getNetworkSummary();
        GsonSerializer gsonSerializer = new GsonSerializer(classloadingContext);
        Gson gson = gsonSerializer.getGson();
        Dmn1NetworkInfoWebProxy webProxy = new Dmn1NetworkInfoWebProxy(networkSummary.getManagementUrl().toString(), gson, networkSummary.getWebApiAdminCredentials());
        // The network counts as active when the management node reports at least one node.
        return webProxy.getAllNodes().size() > 0;
    }

    @Override
    public CloudEnvironment getCloudEnvironment() {
        String envId = memento.getCloudEnvironmentId();
        // A memento without an environment id yields null instead of an executive lookup.
        return (envId != null) ? cloudEnvironmentsExecutive.getEnvironment(envId) : null;
    }
}
