/*
 * Provisions a single cloud VM through jclouds to host a Monterey management node, and later
 * destroys it to shut the network down. newNetwork builds a Template from the account config,
 * creates one node in a group named after a fresh network id, and waits for SSH. It then copies an
 * optional keystore and runs a composed start-up script, and finally polls the web API before
 * returning a memento that holds the host, region and instance id. shutdownNetwork reads that
 * memento back to destroy the instance. Subclasses can hook into template building, the run-app
 * script, hostname retrieval and image matching through the protected methods.
 */
package com.soltator.monterey.jclouds.deploymentservice;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.MontereyNetworkSummaryImpl;
import com.soltator.monterey.clouds.NetworkId;
import com.soltator.monterey.clouds.basic.DeploymentUtils;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.jclouds.JCloudsUtils;
import com.soltator.monterey.jclouds.StartupException;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.server.WebConfig;
import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jclouds.compute.ComputeService;
import org.jclouds.compute.RunNodesException;
import org.jclouds.compute.RunScriptOnNodesException;
import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.Template;
import org.jclouds.compute.domain.TemplateBuilder;
import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.scriptbuilder.domain.Statement;
import org.jclouds.scriptbuilder.domain.Statements;

public class JCloudsDeploymentService implements DeploymentService {
	
	private static final Logger LOG = Loggers.getLogger(JCloudsDeploymentService.class);
	
	/**
	 * Passed both to SshableMachine.waitForSshable and to TimeUtils.makeTimeString for the error
	 * text, so the wait and the message always report the same span.
	 */
	private final static int START_SSHABLE_TIMEOUT = 600*1000;
	/**
	 * Wait bound for the web API reachability poll in isManagementNodeRechable.
	 */
	private final static int START_MANAGEMENT_NODE_TIMEOUT = 60*1000;
	
	/**
	 * When true, every failure path in newNetwork that knows the node destroys it before the error
	 * propagates.
	 */
	private static final boolean CLEANUP_ON_FAILURE = true;
	
	@Override
	public ProvisioningConfigDto getProvisioningConfig(CloudAccount account) {
		// The account memento's provider properties are the only input; the result wraps the
		// resource-provisioner config generated from them.
		JCloudsAccountConfig accountConf = new JCloudsAccountConfig(account.getCloudAccountMemento().getProviderProperties());
		return new ProvisioningConfigDto(accountConf.generateResourceProvisionerConf());
	}

	@Override
	public boolean hasSpareCapacity() {
		// Always true; no capacity lookup is made.
		return true;
	}
	
	@Override
	public void shutdownNetwork(CloudNetworkCustomMemento rawMemento, CloudAccount primaryAccount) throws IOException {
		LOG.info("Shutting down monterey network "+rawMemento);

		// Throws ClassCastException unless the memento was produced by this service's newNetwork.
		JCloudsCustomNetworkMemento memento = (JCloudsCustomNetworkMemento)rawMemento;
		JCloudsAccountConfig conf = new JCloudsAccountConfig(primaryAccount.getCloudAccountMemento().getProviderProperties());
		ComputeService computeService = null;
		try {
			// The compute service is built per call, so its context is closed in the finally block
			// whether or not the destroy calls succeed.
			computeService = JCloudsUtils.buildComputeService(conf.getCloudConfig());
			computeService.destroyNode(memento.instanceId);
			computeService.destroyNodesMatching(JCloudsUtils.predicateMatchingById(memento.instanceId));
		} finally {
			if (computeService != null) {
				computeService.getContext().close();
			}
		}
	}

	@Override
	public CloudNetworkCustomMemento newNetwork(MontereyLocation primaryLocation, CloudAccount primaryAccount, CloudEnvironment cloudEnvironment) throws IOException {
		JCloudsAccountConfig conf = new JCloudsAccountConfig(primaryAccount.getCloudAccountMemento().getProviderProperties());
		List<UserCredentialsConfig> webUsersCredentials = cloudEnvironment.getCloudEnvironmentMemento().getWebCredentials();
		CredentialsConfig webApiAdminCredentials = DeploymentUtils.findWebApiAdminCredential(webUsersCredentials);
		
		JCloudsCustomNetworkMemento result = null;

		NetworkId networkId = NetworkId.Factory.newId();
		LOG.info("Creating new monterey network "+networkId);
		
		ComputeService computeService = null;
		
		// Built outside the try, so if building fails there is no context to close and no node to
		// clean up.
		computeService = JCloudsUtils.buildComputeService(conf.getCloudConfig());
		try {
			NodeMetadata node = null;
			// Assigned in each catch that falls through; the success path returns from inside the
			// try, so the code after it runs only after a caught failure.
			Exception lastException;
			try {
				// Provision VM in geography
				LOG.info("Creating VM for management-node in "+primaryLocation.getProviderLocationId()+", for " +
						"network "+networkId+" (using "+conf.getCloudConfig().getProvider()+")");

				Template template = buildTemplate(computeService, conf, primaryLocation.getProviderLocationId());
				// Requests exactly one node, grouped under the lowercased network id.
				Set<? extends NodeMetadata> nodes = computeService.createNodesInGroup(networkId.getId().toLowerCase(), 1, template);
				
				// Returns null for an empty set, which the next check turns into a
				// StartupException. Guava throws IllegalArgumentException for more than one
				// element, and that lands in the RuntimeException handler with node still null, so
				// nothing is destroyed.
				node = (NodeMetadata) Iterables.getOnlyElement(nodes, null);
				if (node == null) {
					throw new StartupException("No nodes returned by jclouds create-nodes");
				}
				String vmHostname = JCloudsUtils.getFirstReachableAddress(node);
				String region = node.getLocation().getId();
				String instanceId = node.getId();
				URL managementUrl = new URL(conf.getMontereyWebApiProtocol()+"://"+vmHostname+":"+conf.getMontereyWebApiPort());
				
				LOG.info("Started VM; waiting for it to be sshable by root@"+vmHostname);
				SshableMachine sshableMachine = new SshableMachine(vmHostname, "root", conf.getSshPrivateKeyFile(), SshableMachine.HostKeyChecking.NO, conf.getSshPort());
				if (!sshableMachine.waitForSshable(START_SSHABLE_TIMEOUT)) {
					throw new StartupException("SSH failed for root@"+vmHostname+" after waiting "+TimeUtils.makeTimeString(START_SSHABLE_TIMEOUT));
				}
				
				// The destination path matches the keystore path written into web.conf by
				// createStatementToAddWebConfig, so both must change together.
				if (conf.getMontereyWebApiSslKeystore() != null) {
					try {
						sshableMachine.copyToHost(conf.getMontereyWebApiSslKeystore().getPath(), "/home/monterey/monterey-management-node/conf/keystore");
					} catch (IOException ie) {
						LOG.log(Level.INFO, "Failed to start copy keystore to VM", ie);
						throw new StartupException("Failed to copy keystore to VM "+vmHostname);
					}
				}
				
				// Start the management-node on the VM
				ExecResponse scriptResult = JCloudsUtils.runScriptOnNode(
						computeService,
						node, 
						buildRunAppStatement(node, conf, webUsersCredentials, networkId), 
						"start-monterey-management-node");
				// Any other non-zero code raises StartupException, which goes to the catch below
				// that destroys the node.
				if (scriptResult.getExitStatus() != 0) {
					if (scriptResult.getExitStatus() == 1) {
						// Exit code 1 is a known quirk of the run-app script; ignore it and rely on the reachability check below.
						LOG.fine("Workaround for known exitcode==1 problem in run-app script, ignoring " +
								"error: exitCode="+scriptResult.getExitStatus()+"; machine=["+node+"]; " +
										"stderr="+scriptResult.getError()+"; stdout="+scriptResult.getOutput());
					} else {
						throw new StartupException("Problem executing run-app script: exitCode="+scriptResult.getExitStatus()+"; machine=["+node+"]; stderr="+scriptResult.getError()+"; stdout="+scriptResult.getOutput());
					}
				}
				// Needed because the start command runs in the background, so the script's exit
				// status does not show that the management node came up.
				if (!isManagementNodeRechable(managementUrl.toString(), webApiAdminCredentials, vmHostname, conf)) {
					throw new StartupException("SSH failed for root@"+vmHostname+" after waiting "+TimeUtils.makeTimeString(START_SSHABLE_TIMEOUT));
				}
				
				MontereyNetworkSummary networkSummary = new MontereyNetworkSummaryImpl(
						networkId, 
						managementUrl, 
						webApiAdminCredentials);
				// The instance id stored here is what shutdownNetwork later destroys.
				return new JCloudsCustomNetworkMemento(vmHostname, region, instanceId, networkSummary);
				
			} catch (RunNodesException e) {
				// A partially created node is taken from the exception's error map so the cleanup
				// after the try can destroy it; only the first key is used.
				if (e.getNodeErrors().size() > 0) {
					node = Iterables.get(e.getNodeErrors().keySet(), 0);
				}
				LOG.log(Level.INFO, "Failed to start VM with management-node", e);
				lastException = e;
			} catch (RunScriptOnNodesException e) {
				if (e.getNodeErrors().size() > 0) {
					node = Iterables.get(e.getNodeErrors().keySet(), 0);
				}
				LOG.log(Level.INFO, "Failed to start VM with management-node", e);
				lastException = e;
			} catch (StartupException e) {
				LOG.log(Level.INFO, "Failed to start VM with management-node", e);
				lastException = e;
			} catch (IOException e) {
				LOG.log(Level.INFO, "Failed to start VM with management-node", e);
				if (CLEANUP_ON_FAILURE && node != null) {
					LOG.warning("destroying unsuccessful node: "+node);
					computeService.destroyNode(node.getId());
				}
				throw e;
			} catch (RuntimeException e) {
				LOG.log(Level.INFO, "Failed to start VM with management-node", e);
				if (CLEANUP_ON_FAILURE && node != null) {
					LOG.warning("destroying unsuccessful node: "+node);
					computeService.destroyNode(node.getId());
				}
				throw e;
			}
			
			if (CLEANUP_ON_FAILURE && node != null) {
				LOG.warning("destroying unsuccessful node: "+node);
				computeService.destroyNode(node.getId());
			}
			// Reached only after RunNodesException, RunScriptOnNodesException or StartupException
			// has been logged and recorded.
			throw ExceptionUtils.throwRuntime(lastException);
		} finally {
			if (computeService != null) {
				// A failure while closing is logged and swallowed so it cannot replace the
				// exception or result already in flight.
				try {
					computeService.getContext().close();
				} catch (Exception e) {
					LOG.log(Level.INFO, "Problem closing compute-service; continuing...", e);
				}
			}
		}
	}

	/**
	 * Which image attribute the configured image pattern is matched against.
	 */
	protected JCloudsAccountConfig.ImagePatternType getImagePatternType() {
		// The default matches against the image name; a subclass may return DESCRIPTION, and any
		// other value makes buildTemplate throw IllegalStateException.
		return JCloudsAccountConfig.ImagePatternType.NAME;
	}
	
	/**
	 * Applies each hardware, image and location criterion only when it is set: minRam must be
	 * above zero and strings must be non-null and non-empty, so unset fields leave the choice to
	 * jclouds.
	 */
	private Template buildTemplate(ComputeService computeService, JCloudsAccountConfig conf, String locationId) throws IOException {
		TemplateBuilder templateBuilder = computeService.templateBuilder();
		
		if (conf.getCloudConfig().getMinRam() > 0) {
			templateBuilder.minRam(conf.getCloudConfig().getMinRam());
		}
		if (conf.getCloudConfig().getHardwareId() != null && conf.getCloudConfig().getHardwareId().length() > 0) {
			templateBuilder.hardwareId(conf.getCloudConfig().getHardwareId());
		}
		if (conf.getCloudConfig().getImageId() != null && conf.getCloudConfig().getImageId().length() > 0) {
			templateBuilder.imageId(conf.getCloudConfig().getImageId());
		}
		if (conf.getCloudConfig().getImagePattern() != null && conf.getCloudConfig().getImagePattern().length() > 0) {
			switch (getImagePatternType()) {
			case NAME:
				templateBuilder.imageNameMatches(conf.getCloudConfig().getImagePattern());
				break;
			case DESCRIPTION:
				templateBuilder.imageDescriptionMatches(conf.getCloudConfig().getImagePattern());
				break;
			default:
				throw new IllegalStateException("Unhandled imagePatternType: "+getImagePatternType());
			}
		}
		if (conf.getCloudConfig().getImageVersionPattern() != null && conf.getCloudConfig().getImageVersionPattern().length() > 0) {
			templateBuilder.imageVersionMatches(conf.getCloudConfig().getImageVersionPattern());
		}
		if (locationId != null && locationId.length() > 0) {
			templateBuilder.locationId(locationId);
		}
		Template template = templateBuilder.build();

        // Options are set on the built template, so they apply to the node that createNodesInGroup
        // starts.
        TemplateOptions options = template.getOptions();
        // Opens the SSH, web API, node and hub LPP ports; these must match the ports the start
        // script uses and the ones opened in iptables.
        options.inboundPorts(conf.getSshPort(), conf.getMontereyWebApiPort(), conf.getMontereyNodePort(), conf.getMontereyHubLppPort());
        options.authorizePublicKey(Files.toString(conf.getSshPublicKeyFile(), Charsets.UTF_8));
        // Overriding the login key lets jclouds run the start-up and run-app scripts with the same
        // private key that SshableMachine uses.
        options.overrideLoginPrivateKey(Files.toString(conf.getSshPrivateKeyFile(), Charsets.UTF_8));
        
        customizeTemplate(templateBuilder, options, conf);

        // Runs at node creation to set up the monty user with the public key; no extra statements
        // are passed.
        Statement setupUserStatement = JCloudsUtils.setupUserAndExecuteStatements("monty", conf.getSshPublicKeyFile(), Collections.<Statement>emptyList());
        options.runScript(setupUserStatement);
		
		return template;
	}

	/**
	 * Waits for the management-node's web API to become reachable.
	 */
	private boolean isManagementNodeRechable(String managementUrl, CredentialsConfig webApiAdminCredentials, String vmHostname, JCloudsAccountConfig conf) {
		// The keystore path is null when none is configured, and the keystore password is passed
		// either way.
		PingWebProxy pinger = new PingWebProxy(managementUrl.toString(), webApiAdminCredentials, conf.getMontereyWebApiSslKeystore() != null ? conf.getMontereyWebApiSslKeystore().getPath() : null, conf.getMontereyWebApiSslKeystorePassword());
		return pinger.waitForReachable(START_MANAGEMENT_NODE_TIMEOUT);
	}
	
	/**
	 * Allows a sub-class to include a custom statement in the {@link #buildRunAppStatement(NodeMetadata, JCloudsAccountConfig, Collection, NetworkId)}.
	 * The default implementation does nothing.
	 */
	protected Statement customStatementInRunApp(JCloudsAccountConfig conf) {
		return Statements.newStatementList();
	}
	
	/**
	 * Allows a sub-class to customize the templateBuilder/templateOptions prior to the template being built.
	 * The default implementation does nothing.
	 */
	protected void customizeTemplate(TemplateBuilder templateBuilder, TemplateOptions options, JCloudsAccountConfig conf) {
	}
	
	/**
	 * Allows to sub-class to define ${PUBLIC_HOSTNAME} in the run-app script.
	 */
	protected String customScriptSnippetForHostnameRetrieval(NodeMetadata node) {
		return JCloudsUtils.getNodeAddress(node);
	}
	
	public Statement buildRunAppStatement(NodeMetadata node, JCloudsAccountConfig conf, Collection<UserCredentialsConfig> webUsersCredentials, NetworkId networkId) throws IOException {
		// Shared by the assignment and the $-reference in the start command, so the two always
		// name the same shell variable.
		String PUBLIC_HOSTNAME_VAR = "PUBLIC_HOSTNAME";
		String hostnameCmd = PUBLIC_HOSTNAME_VAR+"="+customScriptSnippetForHostnameRetrieval(node);
		// The network id is used for both -networkId and -key; for id abc the command carries
		// "-networkId abc -key abc". The trailing & backgrounds the start with output to
		// remote-launch.log, so the script returns before the node is up.
		String startCmd = ". /etc/profile; " +
				"/home/monterey/monterey-management-node/scripts/osgi-management-node-start.sh " +
				"-address $"+PUBLIC_HOSTNAME_VAR+" " +
				"-port "+conf.getMontereyNodePort()+" " +
				"-networkId "+networkId.getId()+" " +
				"-key "+networkId.getId()+" " +
				"-webConfig "+"/home/monterey/monterey-management-node/conf/web.conf" +
				" " +
				">/home/monterey/monterey-management-node/log/remote-launch.log &";
		// Order matters: config files and web.conf are written and ports opened before the
		// hostname is set and the start command, which reads web.conf, runs last.
		return Statements.newStatementList(
				updateBundles(),
				createStatementToAddWebUsersConfFile(webUsersCredentials),
				createStatementToAddLoggingOverrideConfFile(conf.getLoggingFileOverride()),
				customStatementInRunApp(conf),
				createStatementToAddWebConfig(conf),
				JCloudsUtils.authorizePortInIpTables(conf.getMontereyWebApiPort()),
				JCloudsUtils.authorizePortInIpTables(conf.getMontereyNodePort()),
				JCloudsUtils.authorizePortInIpTables(conf.getMontereyHubLppPort()),
				Statements.exec(hostnameCmd),
				Statements.exec(startCmd));
	}
	
	protected Statement createStatementToAddWebConfig(JCloudsAccountConfig conf) throws IOException {
		// The SSL keystore path is fixed to where newNetwork copies the keystore, even when no
		// keystore was copied.
		WebConfig web = new WebConfig(true, conf.getMontereyWebApiPort(), conf.getMontereyWebApiProtocol(), null);
		web.setSslKeystore("/home/monterey/monterey-management-node/conf/keystore");
		web.setSslKeystorePassword(conf.getMontereyWebApiSslKeystorePassword());
		web.setSslKeyPassword(conf.getMontereyWebApiSslKeyPassword());
		File webConf = DeploymentUtils.toWebConfFile(web);
		// The generated local file's lines are appended to the remote web.conf, not written over
		// it.
		return Statements.appendFile("/home/monterey/monterey-management-node/conf/web.conf", Files.readLines(webConf, Charsets.UTF_8));
	}
	
	protected Statement updateBundles() {
		List<String> bundles = Collections.<String>emptyList();
		List<Statement> statements = new ArrayList<Statement>();
		for (String bundle : bundles) {
			String url = "http://releng1.example/downloads/skunk/"+bundle;
			String targetPath = "/home/monterey/monterey-management-node/osgi/plugins/"+bundle;
			statements.add(Statements.exec("curl "+url+" -o "+targetPath));
		}
		return Statements.newStatementList(statements.toArray(new Statement[0]));
	}
	
	/**
	 * When the helper returns null, the list stays empty and the remote web-users.conf is left as
	 * it is.
	 */
	protected Statement createStatementToAddWebUsersConfFile(Collection<UserCredentialsConfig> webApiCredentials) throws IOException {
		File webUsersConfFile = DeploymentUtils.toEncryptedWebUsersConfFile(webApiCredentials);
		List<Statement> statements = Lists.newArrayList();
		if (webUsersConfFile != null) {
			// The existing file is removed first because appendFile would otherwise add the new
			// users after the old content.
			statements.add(Statements.exec("rm /home/monterey/monterey-management-node/conf/web-users.conf"));
			statements.add(Statements.appendFile("/home/monterey/monterey-management-node/conf/web-users.conf", Files.readLines(webUsersConfFile, Charsets.UTF_8)));
		}
		return Statements.newStatementList(statements.toArray(new Statement[0]));
	}
	
	protected Statement createStatementToAddLoggingOverrideConfFile(File loggingFileOverrideName) throws IOException {
		// A null from the helper yields an empty statement list, so no logging files are touched.
		File loggingFileOverride = DeploymentUtils.toValidLoggingFileOrNull(loggingFileOverrideName);
		List<Statement> statements = Lists.newArrayList();
		if (loggingFileOverride != null) {
			// The same override content is appended to both the customized network-node logging
			// file and the management node's own logging.properties.
			statements.add(Statements.appendFile("/home/monterey/monterey-management-node/conf/customized-network-node-logging.properties", Files.readLines(loggingFileOverride, Charsets.UTF_8)));
			statements.add(Statements.appendFile("/home/monterey/monterey-management-node/conf/logging.properties", Files.readLines(loggingFileOverride, Charsets.UTF_8)));
		}
		return Statements.newStatementList(statements.toArray(new Statement[0]));
	}
}
