/*
 * Deploys and tears down a network on EC2 using a single management-node instance. newNetwork
 * launches that instance from the selected image and waits for SSH. It then copies the web-user,
 * web and optional logging and keystore files, starts the node in the background, and waits for
 * the web API before returning a memento holding the DNS name, region and instance id.
 * shutdownNetwork reads that memento to terminate the same instance. Each call rebuilds an
 * AmazonAccountConfig from the account's provider properties and an EC2 client bound to the
 * region's endpoint.
 */
package com.soltator.monterey.amazon.deploymentservice;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Tag;
import com.soltator.monterey.amazon.AwsUtils;
import com.soltator.monterey.amazon.checks.MachineIsReachableCheck;
import com.soltator.monterey.amazon.checks.PollingCheck;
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
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.Loggers;
import com.soltator.util.exception.RuntimeWrappedException;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.server.WebConfig;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class AmazonDeploymentService implements DeploymentService {

	private static final Logger LOG = Loggers.getLogger(AmazonDeploymentService.class);
	
	/**
	 * Five minutes in milliseconds (5*60*1000 = 300000), the limit for the management web API to
	 * answer pings.
	 */
	private static final int MANAGEMENT_NODE_START_TIMEOUT = 5*60*1000;

	/**
	 * findRegion is queried through the client before its endpoint is set, so the lookup goes to
	 * the client's default endpoint; the client is then repointed at the region found.
	 */
	private AmazonEC2Client newEc2Client(String regionName, AWSCredentials awsCredentials) {
		AmazonEC2Client result = new AmazonEC2Client(awsCredentials);
		Region regionForManagementNode = AwsUtils.findRegion(result, regionName);
		result.setEndpoint(regionForManagementNode.getEndpoint());
		return result;
	}
	
	/**
	 * Always reports capacity; this service sets no limit of its own.
	 */
	public boolean hasSpareCapacity() {
		return true;
	}
	
	public ProvisioningConfigDto getProvisioningConfig(CloudAccount account) {
		AmazonAccountConfig accountConf = new AmazonAccountConfig(account.getCloudAccountMemento().getProviderProperties());
		return new ProvisioningConfigDto(accountConf.generateResourceProvisionerConf());
	}

	public CloudNetworkCustomMemento newNetwork(MontereyLocation primaryLocation, CloudAccount primaryAccount, CloudEnvironment cloudEnvironment) {
		String regionName = primaryLocation.getProviderLocationId();

		AmazonAccountConfig conf = new AmazonAccountConfig(primaryAccount.getCloudAccountMemento().getProviderProperties());
		AmazonEC2Client ec2Client = newEc2Client(regionName, conf.getAwsCredentials());
		List<UserCredentialsConfig> webUsersCredentials = cloudEnvironment.getCloudEnvironmentMemento().getWebCredentials();
		File webUsersConfFile = DeploymentUtils.toEncryptedWebUsersConfFile(webUsersCredentials);
		
		CredentialsConfig webApiAdminCredentials = DeploymentUtils.findWebApiAdminCredential(webUsersCredentials);
		
		// The same id is passed as the node's network id and as its key, and goes into the
		// instance tags.
		NetworkId networkId = NetworkId.Factory.newId();
		
		Region region = AwsUtils.findRegion(ec2Client, primaryLocation.getProviderLocationId());
		// The owner may be null when the account left MONTEREY_IMAGE_OWNER blank; a null result
		// stops the deployment before any instance is launched.
		Image image = AwsUtils.findDesiredImage(ec2Client, region, conf.getMontereyImageName(), conf.getMontereyImageVersion(), conf.getMontereyImageOwner());
		if (image == null) {
			throw new IllegalStateException("Image not found in region "+region+" with name '"+conf.getMontereyImageName()+"', version "+conf.getMontereyImageVersion().toFullString());
		}

		// Shell export lines that are later appended to root's .bash_profile, so the start script
		// sourced from it sees the AWS credentials.
		String userData = 
				"export AWS_ACCESS_KEY_ID="+conf.getAwsCredentials().getAWSAccessKeyId()+"\n"+
				"export AWS_SECRET_ACCESS_KEY="+conf.getAwsCredentials().getAWSSecretKey()+"\n";
		List<Tag> tags = AwsUtils.createTags(networkId.getId(), AwsUtils.NodeType.MANAGEMENT_NODE, AwsUtils.getVersion(image));
		
		// The key pair comes from the region's SSH_KEY_FILE entry; user data is Base64-encoded as
		// the EC2 API expects.
		Instance instance = AwsUtils.runInstance(ec2Client, image.getImageId(), conf.getKeypairsForRegions().get(regionName), conf.getInstanceType(), new String(Base64.encodeBase64(userData.getBytes())), tags, conf.getSecurityGroup());

		// Everything after the launch sits inside this try so that any failure reaches the cleanup
		// that can terminate the instance.
		try {
			// Wait for it to be fully started (especially ssh daemon)
			File sshFile = conf.getSshKeyFilesForRegions().get(primaryLocation.getProviderLocationId());
			// Logs in as root with the region's key file and no host-key check.
			SshableMachine sshableInstance = new SshableMachine(instance.getPublicDnsName(), "root", sshFile, SshableMachine.HostKeyChecking.NO, conf.getSshPort());
			// Polls every 5 seconds for up to 600 seconds, i.e. at most about 120 attempts, before
			// the ten-minute failure below.
			PollingCheck sshCheck = new PollingCheck(new MachineIsReachableCheck(sshableInstance), TimeUnit.SECONDS.toMillis(600), TimeUnit.SECONDS.toMillis(5));
			
			if (!sshCheck.startPolling()) {
				throw new IllegalStateException("Instance not reachable over SSH within 10mins: machine="+sshableInstance+"; instanceId="+instance.getInstanceId());
			}

			// Ensure user-data is in .bash_profile
			sshableInstance.executeSshAndLog(Arrays.asList(new String[] { "curl http://169.254.169.254/latest/user-data >> /root/.bash_profile" }));
			
			sshableInstance.executeScp(webUsersConfFile.getPath(), "/home/monterey/monterey-management-node/conf/web-users.conf");
			// The keystore path set here is the remote location the keystore is copied to further
			// down, only when the protocol is https.
			WebConfig web = new WebConfig(true, conf.getMontereyWebApiPort(), conf.getMontereyWebApiProtocol(), null);
			web.setSslKeystore("/home/monterey/monterey-management-node/conf/keystore");
			web.setSslKeystorePassword(conf.getMontereyWebApiSslKeystorePassword());
			web.setSslKeyPassword(conf.getMontereyWebApiSslKeyPassword());
			
			File webConf = DeploymentUtils.toWebConfFile(web);
			// The one override file is installed under both logging file names on the node.
			if (conf.getLoggingFileOverride() != null) {
				sshableInstance.executeScp(conf.getLoggingFileOverride().getPath(), "/home/monterey/monterey-management-node/conf/logging.properties");
				sshableInstance.executeScp(conf.getLoggingFileOverride().getPath(), "/home/monterey/monterey-management-node/conf/customized-network-node-logging.properties");
			}
			sshableInstance.executeScp(webConf.getPath(), "/home/monterey/monterey-management-node/conf/web.conf");
			if (conf.getMontereyWebApiProtocol().equals("https")) {
				sshableInstance.executeScp(conf.getMontereyWebApiSslKeystore().getPath(), "/home/monterey/monterey-management-node/conf/keystore");
			}
			// Start the management node in the background
			sshableInstance.executeSshAndLog(Arrays.asList(new String[] {
					"source /root/.bash_profile;"+
					"/home/monterey/monterey-management-node/scripts/osgi-management-node-start.sh "+ 
						"-address "+instance.getPublicDnsName()+" "+
						"-port "+conf.getMontereyNodePort()+" "+
						"-networkId "+networkId.getId()+" "+
						"-key "+networkId.getId()+" "+
						"-webConfig "+"/home/monterey/monterey-management-node/conf/web.conf"+
						" >"+"/home/monterey/monterey-management-node/log/remote-launch.log"+" &"
			}));
			
			URL managementUrl = new URL(conf.getMontereyWebApiProtocol()+"://"+instance.getPublicDnsName()+":"+conf.getMontereyWebApiPort());
			MontereyNetworkSummary networkSummary = new MontereyNetworkSummaryImpl(networkId, managementUrl, webApiAdminCredentials);

			// Built before the ping, but returned only once the web API has answered.
			AmazonCustomNetworkMemento memento = new AmazonCustomNetworkMemento(networkSummary, instance.getPublicDnsName(), region.getRegionName(), instance.getInstanceId());
			
			// Ensure the management plane is reachable
			PingWebProxy pingProxy = new PingWebProxy(
					networkSummary.getManagementUrl().toString(), 
					networkSummary.getWebApiAdminCredentials(), 
					(conf.getMontereyWebApiSslKeystore() != null ? conf.getMontereyWebApiSslKeystore().getPath() : null),
					conf.getMontereyWebApiSslKeystorePassword());
			// Waits up to MANAGEMENT_NODE_START_TIMEOUT; the background start command above
			// returns at once, so this is the only proof the node came up.
			boolean reachable = pingProxy.waitForReachable(MANAGEMENT_NODE_START_TIMEOUT);
			if (!reachable) {
				throw new IllegalStateException("Management plane not reachable via web-api within 5mins: url="+networkSummary.getManagementUrl());
			}
			
			LOG.info("Created new monterey network: "+networkSummary);
			
			return memento;
			
		} catch (Exception e) {
			// With debug enabled, the failed instance is kept running for inspection; otherwise it
			// is terminated. Either way the error is rethrown wrapped.
			if (CloudsoftSystemProperties.DEBUG.isEnabled()) {
				LOG.log(Level.WARNING, "Error creating monterey network; leaving failed instance "+instance.getInstanceId()+" "+instance.getPublicDnsName()+" in state "+instance.getState(), e);
			} else {
				LOG.log(Level.WARNING, "Error creating monterey network; terminating failed instance "+instance.getInstanceId()+" "+instance.getPublicDnsName()+" in state "+instance.getState(), e);
				AwsUtils.terminateInstance(ec2Client, instance);
			}
			throw new RuntimeWrappedException("Error creating monterey network in "+primaryLocation.getId(), e);
		}
	}
	
	/**
	 * The memento must be the AmazonCustomNetworkMemento made by newNetwork, since its region and
	 * instance id select the client endpoint and the instance to terminate.
	 */
	public void shutdownNetwork(CloudNetworkCustomMemento rawMemento, CloudAccount primaryAccount) throws IOException {
		LOG.info("Shutting down monterey network "+rawMemento.getNetworkSummary().getNetworkId());
		AmazonCustomNetworkMemento memento = (AmazonCustomNetworkMemento)rawMemento;
		AmazonAccountConfig conf = new AmazonAccountConfig(primaryAccount.getCloudAccountMemento().getProviderProperties());
		AmazonEC2Client ec2Client = newEc2Client(memento.region, conf.getAwsCredentials());
		
		AwsUtils.terminateInstance(ec2Client, memento.instanceId);
	}
}
