/*
 * Provisions network nodes on EC2 instances for a fixed set of locations, serving both as the
 * resource provisioner and as the node creator registered with the coordinator. The constructor
 * matches each EC2 region visible to the credentials against the configured locations and builds a
 * per-region client state holding the image, image version and keypair. It also writes the
 * per-region ssh keys and an optional truststore to temp files. createNodeAt hands work to the
 * coordinator; the creator-side methods are getResourceHandle, then createMachine, which launches
 * an instance, waits for ssh and counts usage, then createNode, which needs that machine.
 * releaseNode and onNodeDown both go through doRelease, which terminates the instance and lowers
 * the location's usage count only when termination is confirmed.
 */
package com.soltator.monterey.amazon;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeKeyPairsRequest;
import com.amazonaws.services.ec2.model.DescribeKeyPairsResult;
import com.amazonaws.services.ec2.model.DescribeRegionsResult;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.amazonaws.services.ec2.model.KeyPairInfo;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesResult;
import com.soltator.monterey.amazon.checks.MachineIsReachableCheck;
import com.soltator.monterey.amazon.checks.PollingCheck;
import com.soltator.monterey.amazon.deploymentservice.AmazonAccountConfig;
import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.location.api.CloudAccountId;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.NodeCreator;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.api.NodeProvisioningListener;
import com.soltator.monterey.provisioning.basic.Machine;
import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.io.FileUtils;
import com.soltator.util.logging.LoggingUtils;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.versioning.VersionNumberRange;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.osgi.framework.Version;

public class AmazonResourceProvisioner implements ResourceProvisioner, NodeCreator {

    static final Logger LOG = LoggingUtils.getLogger(AmazonResourceProvisioner.class);

    private final AWSCredentials credentials;
    private final AmazonAccountConfig conf;
    private final CloudAccountId cloudAccountId;
    private final String networkId;
    private final Map<String, MontereyLocation> locations;
    /**
     * Keyed by location id; each entry's metadata holds CURRENT_USAGE as a decimal string, kept in
     * step with launches and terminations by changeLocationUsageCount.
     */
    private final Map<String, MontereyActiveLocationImpl> activeLocations;
    /**
     * Holds only locations whose region both had a provider-id match and ssh key text in config;
     * NULL_CLIENT_STATE marks a matched region that is unusable, and no entry means no region
     * matched at all.
     */
    private final Map<MontereyLocation, AwsClientState> clientStateByLocation = new ConcurrentHashMap<MontereyLocation, AwsClientState>();
    /**
     * Region name to the on-disk private key file written by the constructor; createMachine passes
     * its path to each Machine.
     */
    private final Map<String, File> sshKeyFilesForRegions;
    /**
     * Path of the decoded truststore temp file, or null when no keystore data is configured.
     */
    private final String truststore;
    private final BundleManager bundleManager;
    private final NodeCreationCoordinator nodeCreationCoordinator;

    public AmazonResourceProvisioner(CloudAccountDto accountDetails, Collection<MontereyLocation> locationsList, Properties props, String networkId, BundleManager bundleManager, NodeCreationCoordinator nodeCreationCoordinator) {
        this.bundleManager = bundleManager;
        // bundleManager is stored before this check, and nodeCreationCoordinator is not checked
        // here, so a null coordinator fails with a NullPointerException at setCreator.
        if (accountDetails==null || locationsList==null || props==null || networkId==null)
            throw new IllegalArgumentException("Must not be null: account="+accountDetails+"; locationsList="+locationsList+((props!=null) ? "" : "; props=null")+"; networkId="+networkId);
        
        conf = new AmazonAccountConfig(props);
        credentials = conf.getAwsCredentials();
        this.networkId = networkId;
        this.cloudAccountId = accountDetails.getAccount();
        
        locations = new LinkedHashMap<String, MontereyLocation>(locationsList.size());
        activeLocations = new LinkedHashMap<String, MontereyActiveLocationImpl>(locationsList.size());
        for (MontereyLocation location : locationsList) {
            locations.put(location.getId(), location);
            Map<String, String> metadata = new LinkedHashMap<String, String>();
            // Every location starts at usage 0 with spare capacity set to 2147483647, and nothing
            // in this class changes SPARE_CAPACITY afterwards.
            metadata.put("CURRENT_USAGE", "0");
            metadata.put("SPARE_CAPACITY", String.valueOf(Integer.MAX_VALUE));
            MontereyActiveLocationImpl activeLocation = new MontereyActiveLocationImpl(location, accountDetails.getAccount(), metadata);
            activeLocations.put(location.getId(), activeLocation);
        }
        
        // Registers this object as the coordinator's creator before the region client states, key
        // files or truststore exist.
        nodeCreationCoordinator.setCreator(this);
        this.nodeCreationCoordinator = nodeCreationCoordinator;

        // Which amazon-regions do we have access to?
        AmazonEC2Client client = new AmazonEC2Client(credentials);
        // Uses a client on its default endpoint only to list regions; each usable region gets its
        // own client with that region's endpoint in newRegionAwsClientState.
        DescribeRegionsResult regionsResult = client.describeRegions();
        for (Region amazonRegion : regionsResult.getRegions()) {
            String regionName = amazonRegion.getRegionName();
            MontereyLocation location = findLocationByProviderLocationId(regionName);
            if (location==null) {
                LOG.info("AWS region '"+regionName+"' not in locations list; skipping");
                continue;
            }
            // A region without ssh key text gets no map entry, so createMachine and doRelease
            // later reject its location as having no amazon-region.
            if (conf.getSshKeysForRegions().get(regionName)==null) {
                LOG.warning("AWS region '"+regionName+"' has missing ssh-key file; skipping");
                continue;
            }
            AwsClientState regionAwsClientState = newRegionAwsClientState(amazonRegion);
            // Storing the sentinel instead of skipping keeps the location out of the warning loop
            // below, while still making createMachine and doRelease reject it with a "no
            // corresponding usable amazon-region" error.
            if (regionAwsClientState == null) {
                regionAwsClientState = AwsClientState.NULL_CLIENT_STATE;
            }
            clientStateByLocation.put(location, regionAwsClientState);
        }
        // Logs the locations that findExtras reports when all configured locations are compared
        // with those given a client state.
        for (MontereyLocation location : CollectionsUtils.findExtras(locations.values(), clientStateByLocation.keySet())) {
            LOG.warning("No AWS region found matching location: locationId="+location.getId()+"; providerLocationId="+location.getProviderLocationId()+"; provider="+location.getProvider());
        }
        
        sshKeyFilesForRegions = new HashMap<String, File>();
        try {
            // Key files go into a 0700 temp directory and are each set to 0600, named "id-" plus
            // the region name; ssh clients such as OpenSSH refuse private keys readable by other
            // users.
            File tempDir = FileUtils.makeTempDirOnDisk("amazonResourceProvisioner.");
            FileUtils.chmod0700(tempDir);
            for (Map.Entry<String, String> entry : conf.getSshKeysForRegions().entrySet()) {
                // Key text is converted with the platform default charset.
                File keyfile = FileUtils.createFile(new File(tempDir, "id-"+entry.getKey()), entry.getValue().getBytes());
                FileUtils.chmod0600(keyfile);
                sshKeyFilesForRegions.put(entry.getKey(), keyfile);
            }
        } catch (IOException e) {
            // Any IO failure aborts construction, since the provisioner cannot reach machines
            // without the key files.
            throw ExceptionUtils.throwRuntime(e);
        }
        
        if (conf.getMontereyWebApiSslKeystoreData() != null) {
            try {
                // The keystore data is Base64 text; the decoded bytes are written once and the
                // same path is reused for every Machine.
                File tempTruststore = FileUtils.makeTempFileOnDisk("truststore", Base64.decodeBase64(conf.getMontereyWebApiSslKeystoreData().getBytes()));
                FileUtils.chmod0600(tempTruststore);
                truststore = tempTruststore.getPath();
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        } else {
            truststore = null;
        }
    }

    /**
     * Linear scan in insertion order, so if two locations share a provider location id the first
     * one wins; regionName must be non-null.
     */
    private MontereyLocation findLocationByProviderLocationId(String regionName) {
        for (MontereyLocation location : locations.values()) {
            if (regionName.equals(location.getProviderLocationId())) {
                return location;
            }
        }
        return null;
    }

    /**
     * Returns null when the region has no configured keypair name or no matching image; a keypair
     * missing from the region itself is only logged and a state is still returned.
     */
    private AwsClientState newRegionAwsClientState(Region amazonRegion) {
        String regionName = amazonRegion.getRegionName();
        AmazonEC2Client clientForRegion = new AmazonEC2Client(credentials);
        clientForRegion.setEndpoint(amazonRegion.getEndpoint());
        
        // The image search uses the region-specific client, so the endpoint must be set first or
        // the lookup would hit the default region.
        Image image = AwsUtils.findDesiredImage(clientForRegion, amazonRegion, conf.getMontereyImageName(), conf.getMontereyImageVersion(), conf.getMontereyImageOwner());
        String imageId = ((image != null) ? image.getImageId() : null);
        String keyName = conf.getKeypairsForRegions().get(regionName);
        
        if (keyName == null) {
            LOG.warning("AWS region '"+regionName+"' not listed in account configuration; skipping");
            return null;
        }
        if (imageId == null) {
            LOG.warning("AWS region '"+regionName+"' does not contain Monterey AMI '"+conf.getMontereyImageName()+"'"+
                        (conf.getMontereyImageVersion().equals(VersionNumberRange.DEFAULT)?"":(" version "+conf.getMontereyImageVersion().toFullString()))+
                        "; skipping");
            return null;
        }
        if (!hasKeypairId(clientForRegion, keyName)) {
            LOG.warning("AWS region '"+regionName+"' does not contain Monterey keypair '"+keyName+"'; skipping");
        }
        return new AwsClientState(clientForRegion, imageId, AwsUtils.getVersion(image), keyName);
    }
    
    /**
     * Sends an empty request, so every keypair in the region is listed, and compares names exactly
     * and case-sensitively.
     */
    private boolean hasKeypairId(AmazonEC2Client clientForRegion, String desiredKeyName) {
        // Note all keynames listed. If the number grows we may need to use next-token.
        DescribeKeyPairsResult describeKeypairs = clientForRegion.describeKeyPairs(new DescribeKeyPairsRequest());
        for (KeyPairInfo keypair : describeKeypairs.getKeyPairs()) {
            String contender = keypair.getKeyName();
            if (desiredKeyName.equals(contender) && contender.equals(desiredKeyName)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public Collection<MontereyActiveLocation> getActiveLocations() {
        // An unmodifiable view over the live map values, so usage changes made later through the
        // metadata are visible to callers.
        return Collections.<MontereyActiveLocation>unmodifiableCollection(activeLocations.values());
    }

    @Override
    public MontereyActiveLocationImpl getActiveLocation(String locationId) {
        return activeLocations.get(locationId);
    }
    
    /**
     * Throws instead of returning null for ids not given to the constructor.
     */
    private MontereyLocation findLocation(String locationId) {
        MontereyLocation result = locations.get(locationId);
        if (result != null) {
            return result;
        } else {
            throw new IllegalArgumentException("Unknown location "+locationId);
        }
    }
    
    @Override
    public final boolean releaseNode(ResourceHandle handle) {
        return doRelease(handle, true);
    }

    /**
     * Returns true only when EC2 reports the instance as shutting-down or terminated; every false
     * return leaves the usage count unchanged, while bad handles and unusable locations throw.
     */
    private boolean doRelease(ResourceHandle handle, boolean graceful) {
        if (!(handle instanceof AmazonResourceHandle)) {
            throw new IllegalArgumentException("Passed resource handle is not an AmazonResourceHandle: handle="+handle+"; type="+(handle != null ? handle.getClass() : null));
        }
        AmazonResourceHandle amazonHandle = (AmazonResourceHandle) handle;

        // The graceful path first asks the machine to stop the node process for this creation id;
        // any runtime failure there is logged and ignored so the VM is still terminated, but an
        // interrupt propagates and skips termination.
        if (graceful) {
            LOG.info("Releasing node, first attempting to kill network-node process: creationId="+amazonHandle.getCreationId()+"; instance="+amazonHandle.getInstanceId()+"; machine="+amazonHandle.getMachine());
            String creationId = amazonHandle.getCreationId();
            try {
                amazonHandle.getMachine().release(creationId);
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (RuntimeException e) {
                // Ignore, but logging
                LOG.log(Level.INFO, "Failed to kill network-node process; continuing with release of "+amazonHandle, e);
            }
            LOG.info("Releasing Node, terminating VM: "+amazonHandle);
        } else {
            LOG.info("Releasing node ungracefully, terminating VM: creationId="+amazonHandle.getCreationId()+"; instance="+amazonHandle.getInstanceId()+"; machine="+amazonHandle.getMachine());
        }
        
        // Two error kinds: no entry means no region ever matched, while the sentinel means the
        // region matched but had no image or keypair configuration.
        AwsClientState clientState = clientStateByLocation.get(amazonHandle.getMontereyLocation());
        if (clientState == null) {
            throw new IllegalArgumentException("Invalid location, because unknown amazon-region: location="+amazonHandle.getMontereyLocation());
        } else if (clientState == AwsClientState.NULL_CLIENT_STATE) {
            throw new IllegalArgumentException("Invalid location, because no corresponding usable amazon-region : location="+amazonHandle.getMontereyLocation());
        }
        TerminateInstancesResult result = clientState.client.terminateInstances(
                new TerminateInstancesRequest().withInstanceIds(new String[] {amazonHandle.getInstanceId()} ));

        // An empty list of state changes is treated as failure rather than assumed success.
        if (result.getTerminatingInstances().size() < 1) {
            LOG.log(Level.WARNING, "Instance (instanceid="+amazonHandle.getInstanceId()+") instructed to terminate, but no terminating instance state changes returned"); 
            return false;
        }
        
        InstanceStateChange instanceStateChange = null;
        // The variable is reset to null after each non-matching change, so null after the loop
        // means the instance was not among the results, even when the list had other entries.
        for (Iterator<InstanceStateChange> iterator = result.getTerminatingInstances().iterator(); iterator.hasNext();) {
            instanceStateChange = iterator.next();
            if (instanceStateChange.getInstanceId().equals(amazonHandle.getInstanceId()))
                break;
            instanceStateChange = null;
        }

        if (instanceStateChange == null) {
            LOG.log(Level.WARNING, "Instance (instanceid="+amazonHandle.getInstanceId()+") instructed to terminate, but not found amongst the "+result.getTerminatingInstances().size()+" terminating instance state changes returned");
            return false;
        } else {
            InstanceState currentState = instanceStateChange.getCurrentState();
            // For example, a change from running to shutting-down counts as success, while a
            // current state of running or stopping returns false.
            if (currentState.getName().equals("shutting-down") || currentState.getName().equals("terminated")) {
                LOG.log(Level.INFO, "Instance (instanceid="+amazonHandle.getInstanceId()+") now "+currentState.getName());
            } else {
                LOG.log(Level.WARNING, "Instance (instanceid="+amazonHandle.getInstanceId()+") instructed to terminate, but is "+currentState.getName()+" (from "+instanceStateChange.getPreviousState().getName()+")");
                return false;
            }
        }
        
        // Decremented only after termination is confirmed, balancing the increment made in
        // createMachine.
        changeLocationUsageCount(((AmazonResourceHandle)handle).getMontereyLocation(), -1);
        return true;
    }

    @Override
    public final void onNodeDown(ResourceHandle handle) {
        doRelease(handle, false);
    }

    @Override
    public Machine createMachine(ResourceHandle handle) {
        AmazonResourceHandle amazonHandle = (AmazonResourceHandle) handle;

        // Choose a particular AWS region
        MontereyLocation location = handle.getMontereyLocation();
        String locationId = location.getProviderLocationId();

        if (!clientStateByLocation.containsKey(location)) {
            throw new IllegalArgumentException("Invalid location, because no amazon-region found: id="+locationId+"; regionName="+location.getProviderLocationId());
        } else if (clientStateByLocation.get(location) == AwsClientState.NULL_CLIENT_STATE) {
            throw new IllegalArgumentException("Invalid location, because no corresponding usable amazon-region : id="+locationId+"; regionName="+location.getProviderLocationId());
        }
        String regionName = location.getProviderLocationId();
        AwsClientState clientState = clientStateByLocation.get(location);

        // Tags record the network id, the network-node type and the image version found for this
        // region.
        List<Tag> tags = AwsUtils.createTags(networkId, AwsUtils.NodeType.NETWORK_NODE, clientState.versionNumber);
        
        Instance instance = AwsUtils.runInstance(clientState.client, clientState.imageId, clientState.keypairId, conf.getInstanceType(), null, tags, conf.getSecurityGroup());
        String instanceId = instance.getInstanceId();        
        LOG.info("Instance "+instanceId+" is now running, starting Monterey node");

        // The machine connects as root to the instance's public DNS name with the region's key
        // file and host key checking off; the truststore is passed only when a keystore is
        // configured.
        Machine machine = new Machine(
                location,
                cloudAccountId,
                instance.getPublicDnsName(),
                "root",
                sshKeyFilesForRegions.get(regionName).getPath(),
                ((conf.getMontereyWebApiSslKeystore() != null) ? truststore : null),
                SshableMachine.HostKeyChecking.NO,
                conf.getSshPort(),
                "/home/monterey/monterey-network-node", 1);

        // Fills in the instance id and machine on the handle; doRelease needs both, so this must
        // happen before any release of the handle.
        amazonHandle.finishInitialisation(instanceId, machine);

        // Counted before the reachability check so that the ungraceful release on failure, which
        // decrements, leaves the count where it started.
        changeLocationUsageCount(location, 1);
        
        // Polls every 5 seconds for up to 300 seconds; if ssh never answers, the instance is
        // terminated and the caller gets an IllegalStateException.
        PollingCheck pollingCheck = new PollingCheck(new MachineIsReachableCheck(machine), TimeUnit.SECONDS.toMillis(300), TimeUnit.SECONDS.toMillis(5));
        if (!pollingCheck.startPolling()) {
            String msg = "Machine "+machine+" failed to be reachable over ssh within 5mins. Releasing";
            LOG.warning(msg);
            doRelease(handle, false);
            throw new IllegalStateException(msg);
        }

        // An empty override string is treated like no override.
        if (conf.getLoggingFileOverride() != null && conf.getLoggingFileOverride().length() > 0) {
            machine.copyFileToHostAndLog(conf.getLoggingFileOverride(), "/home/monterey/monterey-network-node/conf/logging.properties");
        }
        
        return machine;
    }

    @Override
    public void createNode(ResourceHandle handle, Machine machine, PropertiesContext nodeProperties) {
        PropertiesContext newNodeProperties = new PropertiesContext(nodeProperties);

        StringKeyValuePair hostnameProperty = new StringKeyValuePair("comms.preferredHostname", machine.getSshAddress());
        SocketAddress address = new SocketAddress(new InetSocketAddress(machine.getSshAddress(), conf.getMontereyNodePort()));
        StringKeyValuePair preferredNetworkNodeSocketAddress = new StringKeyValuePair("networkNode.preferredSocketAddress", address.getConstructionString());
        StringKeyValuePair lppHubListenerPort = new StringKeyValuePair("cdm.node.lpp.hubListenerPort", ""+conf.getMontereyHubLppPort());
        
        machine.createNode(handle.getCreationId(), newNodeProperties, new StringKeyValuePair[]{hostnameProperty, preferredNetworkNodeSocketAddress, lppHubListenerPort});
    }

    @Override
    public AmazonResourceHandle getResourceHandle(CloudProviderAccountAndLocationId accountAndLocationId, String creationId) {
        String locationId = accountAndLocationId.getLocationId();
        MontereyLocation location = findLocation(locationId);
        if (location == null) {
            throw new IllegalArgumentException("Unknown location: id="+locationId);
        }
        return new AmazonResourceHandle(creationId, location);
    }
    
    @Override
    public ResourceHandle createNodeAt(CloudProviderAccountAndLocationId accountAndLocationId, String creationId, PropertiesContext nodeProperties) {
        // Listeners are loaded from the bundle manager on each call, so services registered after
        // construction are included.
        List<NodeProvisioningListener> listeners = bundleManager.loadServices(NodeProvisioningListener.class.getName(), null);
        return nodeCreationCoordinator.createAsync(accountAndLocationId, creationId, nodeProperties, listeners);
    }
    
    /**
     * Synchronizes on the active location so that concurrent launches and releases do not lose
     * updates to the shared string counter. For example, "0" with a change of -1 gives -1, which
     * is logged and stored as "0"; a missing value is read as 0, and a non-numeric value makes
     * Integer.parseInt throw.
     */
    private void changeLocationUsageCount(MontereyLocation location, int change) {
        MontereyActiveLocationImpl activeLocation = getActiveLocation(location.getId());
        if (activeLocation == null) {
            LOG.warning("Resource provisioner encountered unknown location: location="+location.getId());
            return;
        } else {
            synchronized (activeLocation) {
                String oldUsage = (String) activeLocation.getMetaData().get("CURRENT_USAGE");
                int newUsage = (oldUsage != null ? Integer.parseInt(oldUsage) : 0) + change; 
                if (newUsage < 0) {
                    LOG.warning("Resource provisioner has invalid usage count: location="+location.getId()+"; oldUsage="+oldUsage+"; newUsage="+newUsage+"; defaulting to zero");
                    newUsage = 0;
                }
                activeLocation.getMutableMetaData().put("CURRENT_USAGE", ""+newUsage);
            }
        }
    }
    
    /**
     * Immutable per-region bundle of the EC2 client and the launch parameters; NULL_CLIENT_STATE
     * is a sentinel compared by identity, and all its fields are null.
     */
    private static final class AwsClientState {
        static final AwsClientState NULL_CLIENT_STATE = new AwsClientState(null, null, null, null);
        
        public final AmazonEC2 client;
        public final String imageId;
        /**
         * Version read from the chosen image by AwsUtils.getVersion, used only for instance tags.
         */
        public final Version versionNumber;
        public final String keypairId;
        
        public AwsClientState(AmazonEC2 client, String imageId, Version versionNumber, String keypairId) {
            this.client = client;
            this.imageId = imageId;
            this.versionNumber = versionNumber;
            this.keypairId = keypairId;
        }
        
    }
}
