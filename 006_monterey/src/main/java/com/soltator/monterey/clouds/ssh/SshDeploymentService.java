/*
 * Starts and stops a management node on a machine leased from a machine registry backed by a
 * spreadsheet, driving the machine over SSH and scp. newNetwork leases a machine and copies the
 * web users, logging and web configs (plus the keystore for https) into the node's conf directory.
 * It then runs the start script and polls the web API until it answers, returning a memento that
 * holds the network summary and the machine. shutdownNetwork takes that memento, runs the kill
 * script and releases the lease. Each call builds its own SshAccountConfig and registry proxy from
 * the account properties, and leases are keyed by the USER environment variable of this process.
 */
package com.soltator.monterey.clouds.ssh;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.MontereyNetworkSummaryImpl;
import com.soltator.monterey.clouds.NetworkId;
import com.soltator.monterey.clouds.basic.DeploymentUtils;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.machineregistry.MachineRegistry;
import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.monterey.machineregistry.googledoc.MachineRegistryInGoogleSpreadsheet;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeWrappedException;
import com.soltator.util.googledoc.GoogleCredentials;
import com.soltator.util.io.FileUtils;
import com.soltator.util.proc.ProcessExecutionFailureException;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.server.WebConfig;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SshDeploymentService implements DeploymentService {

	private static final Logger LOG = Loggers.getLogger(SshDeploymentService.class);

	/**
	 * Sixty thousand milliseconds, so the new node's web API gets one minute to become reachable
	 * before creation fails.
	 */
	private static final int TIMEOUT_FOR_NEW_NETWORK = 60 * 1000;
	
	public SshDeploymentService() {
	}
	
	@Override
	public boolean hasSpareCapacity() {
		// Always true; neither the registry nor the account is consulted.
		return true;
	}

	public ProvisioningConfigDto getProvisioningConfig(CloudAccount account) {
		// Reads the provider properties from the account memento, whereas the other methods use
		// getCloudAccountProperties.
		SshAccountConfig accountConf = new SshAccountConfig(account.getCloudAccountMemento().getProviderProperties());
		return new ProvisioningConfigDto(accountConf.generateResourceProvisionerConf());
	}

	public void shutdownNetwork(CloudNetworkCustomMemento rawMemento, CloudAccount primaryAccount) throws IOException {
		LOG.info("Shutting down monterey network "+rawMemento.getNetworkSummary());

		SshAccountConfig accountConf = new SshAccountConfig(primaryAccount.getCloudAccountProperties());
		// The key text is written to an owner-only temp file because SshableMachine takes a key
		// file path, not key text. setSshKeyFile matters because shutdownManagementNodeProcess
		// reads the path back from the config.
		if (accountConf.getSshKey() != null) {
			File tempDir = FileUtils.makeTempDirOnDisk("sshDeploymentService");
			FileUtils.chmod0700(tempDir);
			File keyfile = FileUtils.createFile(new File(tempDir, "id"), accountConf.getSshKey().getBytes());
			FileUtils.chmod0600(keyfile);
			accountConf.setSshKeyFile(keyfile);
		}
		// The cast holds only for mementos built by newNetwork; any other memento type throws
		// ClassCastException here.
		SshCustomNetworkMemento memento = (SshCustomNetworkMemento) rawMemento;
		// This must be the same user that requested the machine in newNetwork for the release to
		// match the lease.
		String username = System.getenv("USER");

		MontereyMachine machine = memento.getMachine();
		
		// The kill runs before the release so the machine is not handed out with the node still
		// running. The kill step logs script and I/O failures instead of throwing, so the release
		// still goes ahead after them.
		shutdownManagementNodeProcess(accountConf, machine, memento.getNetworkSummary().getNetworkId());
		
		MachineRegistry machineRegistry = newMachineRegistryProxy(accountConf);
		machineRegistry.releaseMachine(username, machine);
	}

	public CloudNetworkCustomMemento newNetwork(MontereyLocation primaryLocation, CloudAccount primaryAccount, CloudEnvironment cloudEnvironment) throws IOException {
		SshAccountConfig accountConf = new SshAccountConfig(primaryAccount.getCloudAccountProperties());
		MachineRegistry machineRegistry = newMachineRegistryProxy(accountConf);
		
		List<UserCredentialsConfig> webUsersCredentials = cloudEnvironment.getCloudEnvironmentMemento().getWebCredentials();
		// The encrypted users file is built before a machine is leased and is copied to the node
		// further down.
		File webUsersConfFile = DeploymentUtils.toEncryptedWebUsersConfFile(webUsersCredentials);
		CredentialsConfig webApiAdminCredentials = DeploymentUtils.findWebApiAdminCredential(webUsersCredentials);
		
		String username = System.getenv("USER");
		NetworkId networkId = NetworkId.Factory.newId();
		LOG.info("Creating new monterey network "+networkId);

		// Only failures inside the try block below release this lease again.
		MontereyMachine machine = machineRegistry.requestPublicMachine(username);
		String sshUsername = accountConf.getSshUsername();
		String sshKeyFile = null;
		if (accountConf.getSshKey() != null) {
			try {
				File tempDir = FileUtils.makeTempDirOnDisk("sshDeploymentService");
				FileUtils.chmod0700(tempDir);
				File keyfile = FileUtils.createFile(new File(tempDir, "id"), accountConf.getSshKey().getBytes());
				FileUtils.chmod0600(keyfile);
				accountConf.setSshKeyFile(keyfile);
			} catch (IOException e) {
				// Wraps the IOException as unchecked, so the caller sees a runtime failure instead
				// of the declared IOException.
				throw ExceptionUtils.throwRuntime(e);
			}
			// A null sshKeyFile tells SshableMachine to use no explicit key.
			sshKeyFile = accountConf.getSshKeyFile().getPath();
		}
		// ACCEPT_NEW lets a first connection to a freshly leased host go through without a
		// pre-registered host key.
		SshableMachine.HostKeyChecking hostKeyChecking = SshableMachine.HostKeyChecking.ACCEPT_NEW;
		SshableMachine sshableMachine = new SshableMachine(machine.getSshAddress(), sshUsername, sshKeyFile, hostKeyChecking, machine.getSshPort());

		WebConfig web = new WebConfig(true, accountConf.getMontereyWebApiPort(), accountConf.getMontereyWebApiProtocol(), null);
		// This is the remote path where the keystore copy below places it, not the local keystore
		// path.
		web.setSslKeystore(machine.getManagementNodeHomeDir()+"/"+"conf/keystore");
		web.setSslKeystorePassword(accountConf.getMontereyWebApiSslKeystorePassword());
		web.setSslKeyPassword(accountConf.getMontereyWebApiSslKeyPassword());
		File webConf = DeploymentUtils.toWebConfFile(web);
		
		try {
			sshableMachine.executeScp(webUsersConfFile.getPath(), machine.getManagementNodeHomeDir()+"/"+"conf/web-users.conf");
			
			if (accountConf.getLoggingFileOverride() != null) {
				// The same override file is installed under two names so that both logging
				// configurations on the node pick it up.
				sshableMachine.executeScp(accountConf.getLoggingFileOverride().getPath(), machine.getManagementNodeHomeDir()+"/"+"conf/customized-network-node-logging.properties");				
				sshableMachine.executeScp(accountConf.getLoggingFileOverride().getPath(), machine.getManagementNodeHomeDir()+"/"+"conf/logging.properties");				
			}

			sshableMachine.executeScp(webConf.getPath(), machine.getManagementNodeHomeDir()+"/"+"conf/web.conf");
			
			// The keystore is copied only for https, and the protocol must be non-null or equals
			// throws. For http, the keystore settings in web.conf point at a file that is never
			// copied.
			if (accountConf.getMontereyWebApiProtocol().equals("https")) {
				sshableMachine.executeScp(accountConf.getMontereyWebApiSslKeystore().getPath(), machine.getManagementNodeHomeDir()+"/"+"conf/keystore");
			}
			
			// The network id is passed both as -networkId and as -key. The kill script is later
			// called with the same -key, which ties it to this process.
			sshableMachine.executeSshAndLog(Arrays.asList(machine.getManagementNodeHomeDir()+"/"+"scripts/osgi-management-node-start.sh", 
					"-address", sshableMachine.getSshAddress(), 
					"-port", Integer.toString(accountConf.getMontereyNodePort()), 
					"-networkId", networkId.getId(), "-key", networkId.getId(),
					"-webConfig", machine.getManagementNodeHomeDir()+"/"+"conf/web.conf"));
			
			URL managementUrl = new URL(accountConf.getMontereyWebApiProtocol()+"://"+machine.getSshAddress()+":"+accountConf.getMontereyWebApiPort());
			MontereyNetworkSummaryImpl impl = new MontereyNetworkSummaryImpl(networkId, managementUrl, webApiAdminCredentials);
			// The pinger uses the local keystore path when one is configured, unlike web.conf,
			// which names the remote copy.
			PingWebProxy pingWebProxy = new PingWebProxy(managementUrl.toString(), webApiAdminCredentials, (accountConf.getMontereyWebApiSslKeystore() != null ? accountConf.getMontereyWebApiSslKeystore().getPath() : null), accountConf.getMontereyWebApiSslKeystorePassword());
			boolean reachable = pingWebProxy.waitForReachable(TIMEOUT_FOR_NEW_NETWORK);
			// Throwing here, still inside the try, sends an unreachable node through the same
			// cleanup as any other failure.
			if (!reachable) throw new IllegalStateException("Management plane not reachable via web-api within "+TimeUtils.makeTimeString(TIMEOUT_FOR_NEW_NETWORK)+": url="+managementUrl);
			
			LOG.info("Created new monterey network: "+impl);

			return new SshCustomNetworkMemento((MontereyNetworkSummary) impl, machine);
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Error creating monterey network", e);
			// With DEBUG on, the failed node keeps running and the machine stays leased, so it can
			// be inspected.
			if (CloudsoftSystemProperties.DEBUG.isEnabled()) {
				LOG.log(Level.WARNING, "Error creating monterey network; leaving failed instance "+sshableMachine, e);
			} else {
				LOG.log(Level.WARNING, "Error creating monterey network; terminating failed instance "+sshableMachine, e);

				try {
					shutdownManagementNodeProcess(accountConf, machine, networkId);
				} catch (ProcessExecutionFailureException e2) {
					LOG.log(Level.WARNING, "Error cleaning up monterey network after failure to start: machine="+machine, e2);
				} finally {
					// The finally block releases the lease even when the kill attempt throws.
					machineRegistry.releaseMachine(username, machine);
				}
			}
			// Every failure reaches the caller wrapped with the location id, whether or not
			// cleanup ran.
			throw new RuntimeWrappedException("Error creating monterey network in "+primaryLocation.getId(), e);
		}
	}

	private MachineRegistry newMachineRegistryProxy(SshAccountConfig conf) {
		// A new proxy is built on each call from the account's registry credentials; it holds no
		// state across calls.
		GoogleCredentials gCredentials = new GoogleCredentials(conf.getMachineRegistryUsername(), conf.getMachineRegistryPassword());
		String spreadsheetName = conf.getMachineRegistrySpreadsheetName();
		String worksheetName = conf.getMachineRegistryWorksheetName();
		return new MachineRegistryInGoogleSpreadsheet(gCredentials, spreadsheetName, worksheetName);
	}

	// Kills the node process; does not cleanup other resources (e.g. does not release machine)
	private void shutdownManagementNodeProcess(SshAccountConfig accountConf, MontereyMachine machine, NetworkId networkId) {
		String sshUsername = accountConf.getSshUsername();
		// This is non-null only if setSshKeyFile was called on this same config earlier, as
		// newNetwork and shutdownNetwork do when a key is present.
		String sshKeyFile = (accountConf.getSshKeyFile() != null ? accountConf.getSshKeyFile().getPath() : null);
		SshableMachine.HostKeyChecking hostKeyChecking = SshableMachine.HostKeyChecking.ACCEPT_NEW;
		SshableMachine sshableMachine = new SshableMachine(machine.getSshAddress(), sshUsername, sshKeyFile, hostKeyChecking, machine.getSshPort());

		String killScript = machine.getManagementNodeHomeDir()+"/"+"scripts/management-node-kill.sh";
		
		try {
			// this.toString() names the service instance, not the machine being cleaned up.
			LOG.info("Releasing management node on " + this.toString());
			sshableMachine.executeSshAndLog(Arrays.asList(killScript, "-key", networkId.getId()));
		} catch (IllegalStateException e) {
			// if the process is already killed, ignore the error!
			if (e.toString().contains("No such process")) {
				LOG.info("Management node process not running; termination is a no-op: networkId="+networkId+"; machine="+machine);
			} else {
				LOG.log(Level.WARNING, "Error termining monterey management node process: networkId="+networkId+"; machine="+machine, e);
			}
		} catch (ProcessExecutionFailureException e) {
			LOG.log(Level.WARNING, "Error termining monterey management node process: networkId="+networkId+"; machine="+machine, e);
		} catch (IOException e) {
			LOG.log(Level.WARNING, "Error termining monterey management node process: networkId="+networkId+"; machine="+machine, e);
		}
	}
}
