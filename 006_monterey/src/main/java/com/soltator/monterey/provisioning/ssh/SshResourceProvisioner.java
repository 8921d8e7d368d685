/*
 * Provisions network nodes onto pre-existing machines that are leased from a machine registry
 * stored in a Google spreadsheet and driven over SSH. The constructor reads the account
 * properties, builds one active location per configured location, and writes any SSH key and
 * truststore to private temp files so SSH machines can reference them by path. It then registers
 * itself as the creator on the node creation coordinator. The coordinator obtains a handle from
 * getResourceHandle, then createMachine leases a registry machine and records it on the handle,
 * and createNode starts the node process on it. Releasing kills the process where possible and
 * returns the machine to the registry.
 */
package com.soltator.monterey.provisioning.ssh;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.ssh.SshAccountConfig;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.location.api.CloudAccountId;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.machineregistry.MachineRegistry;
import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.monterey.machineregistry.googledoc.MachineRegistryInGoogleSpreadsheet;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.NodeCreator;
import com.soltator.monterey.provisioning.ResourceCapacity;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.api.NodeProvisioningListener;
import com.soltator.monterey.provisioning.basic.Machine;
import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.Loggers;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.exception.WorkInProgressException;
import com.soltator.util.googledoc.GoogleCredentials;
import com.soltator.util.io.FileUtils;
import com.soltator.util.osgi.BundleManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

/**
 * Acts both as the provisioner the network asks for nodes and as the creator the coordinator calls
 * back into.
 */
public class SshResourceProvisioner implements ResourceProvisioner, NodeCreator {

    private static final Logger LOG = Loggers.getLogger(SshResourceProvisioner.class);

    private final SshAccountConfig conf;
    /**
     * Fixed name under which every machine is leased from and returned to the registry, so
     * requests and releases must agree on it.
     */
    private final String username;
    /**
     * Path of the temp copy of the SSH private key, or null when the account config carries no
     * key.
     */
    private final String sshKeyFile;
    /**
     * Path of the decoded truststore temp file, or null when the config holds no keystore data.
     */
    private final String truststore;
    private final CloudAccountId cloudAccountId;
    private final MachineRegistry machineRegistryProxy;
    /**
     * Keyed by location id in the order the locations were supplied; the lookup used to validate
     * ids in handles.
     */
    private final Map<String, MontereyLocation> locations;
    /**
     * Same keys as the locations map, each wrapping its location with the account id and usage
     * metadata.
     */
    private final Map<String, MontereyActiveLocationImpl> activeLocations;
    private final BundleManager bundleManager;
    private final NodeCreationCoordinator nodeCreationCoordinator;

    public SshResourceProvisioner(CloudAccountDto accountDto, Collection<MontereyLocation> locationsList, Properties props, String networkId, BundleManager bundleManager, NodeCreationCoordinator nodeCreationCoordinator) {
        
        this.bundleManager = bundleManager;
        this.conf = new SshAccountConfig(props);
        
        final GoogleCredentials gCredentials = new GoogleCredentials(conf.getMachineRegistryUsername(), conf.getMachineRegistryPassword());
        final String spreadsheetName = conf.getMachineRegistrySpreadsheetName();
        final String worksheetName = conf.getMachineRegistryWorksheetName();
        
        this.machineRegistryProxy = new MachineRegistryInGoogleSpreadsheet(gCredentials, spreadsheetName, worksheetName);
        this.username = "anonymousFromManagementNode";
        this.cloudAccountId = accountDto.getAccount();
        
        this.locations = new LinkedHashMap<>(locationsList.size());
        this.activeLocations = new LinkedHashMap<>(locationsList.size());

        for (MontereyLocation location : locationsList) {
            this.locations.put(location.getId(), location);
            // Each location starts with zero usage and spare capacity taken from getCapacity.
            Map<String, String> metadata = new LinkedHashMap<>();
            metadata.put("CURRENT_USAGE", Integer.toString(0));
            metadata.put("SPARE_CAPACITY", getCapacity(location).toString());
            MontereyActiveLocationImpl activeLocation = new MontereyActiveLocationImpl(location, cloudAccountId, metadata);
            this.activeLocations.put(location.getId(), activeLocation);
        }
        
        // The key exists only as a config string, so it is written to disk for SSH to read as a
        // key file.
        if (conf.getSshKey()!= null) {
            File tempDir;
            try {
                tempDir = FileUtils.makeTempDirOnDisk("sshResourceProvisioner");
                // The directory is made owner-only before the key is written into it, so the key
                // is never readable by others, even briefly.
                FileUtils.chmod0700(tempDir);
                File keyfile = FileUtils.createFile(new File(tempDir, "sshid"), conf.getSshKey().getBytes());
                FileUtils.chmod0600(keyfile);
                conf.setSshKeyFile(keyfile);
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
            // Read back from the config, where the line above stored the file, so this field and
            // the config hold the same path.
            this.sshKeyFile = conf.getSshKeyFile().getPath();
        } else {
            this.sshKeyFile = null;
        }
        
        if (conf.getMontereyWebApiSslKeystoreData() != null) {
            try {
                // The keystore data is Base64 text and is decoded to raw bytes before it is
                // written out.
                File tempTruststore = FileUtils.makeTempFileOnDisk("truststore", Base64.decodeBase64(conf.getMontereyWebApiSslKeystoreData().getBytes()));
                FileUtils.chmod0600(tempTruststore);
                this.truststore = tempTruststore.getPath();
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        } else {
            this.truststore = null;
        }

        // Hands this instance to the coordinator so later createAsync calls come back to
        // createMachine and createNode here.
        nodeCreationCoordinator.setCreator(this);
        this.nodeCreationCoordinator = nodeCreationCoordinator;
    }

    /**
     * Ignores the location and reports unbounded capacity for every location.
     */
    private ResourceCapacity getCapacity(MontereyLocation location) {
        return ResourceCapacity.UNBOUNDED;
    }

    public SshResourceProvisioner(File machinesConf) {
        throw new WorkInProgressException();
    }

    /**
     * Read-only view over the live map, so callers see the same location objects but cannot add or
     * remove any.
     */
    public Collection<MontereyActiveLocation> getActiveLocations() {
        return Collections.unmodifiableCollection(activeLocations.values());
    }

    @Override
    public MontereyActiveLocationImpl getActiveLocation(String locationId) {
        return activeLocations.get(locationId);
    }

    /**
     * Used when a node has died or failed to start; the boolean result of the release is
     * discarded.
     */
    public void onNodeDown(ResourceHandle handle) {
        doRelease(handle, false);
    }

    public boolean releaseNode(ResourceHandle handle) {
        return doRelease(handle, true);
    }

    /**
     * Kills the node's process on its machine, then returns the machine to the registry. The kill
     * is best effort: any runtime failure is logged and release continues, so a machine whose
     * process cannot be reached still goes back to the registry.
     */
    private boolean doRelease(ResourceHandle rawHandle, boolean graceful) {
        // Only handles made by this provisioner carry the registry machine needed for release, so
        // any other type, including null, is rejected before any work.
        if (!(rawHandle instanceof MachineResourceHandle)) {
            throw new IllegalArgumentException("Passed resource handle is not for a ssh-resource-provisioner: handle=" + rawHandle + "; type=" + (rawHandle != null ? rawHandle.getClass() : null));
        }
        
        MachineResourceHandle handle = (MachineResourceHandle) rawHandle;
        LOG.info("Releasing node, first attempting to kill network-node process: " + handle);
        String creationId = handle.getCreationId();
        
        try {
            Machine machine = newMachine(handle.getMontereyLocation(), cloudAccountId, handle.getMachine());
            machine.release(creationId);
        } catch (RuntimeInterruptedException e) {
            throw e;
        } catch (RuntimeException e) {
            LOG.log(Level.INFO, "Failed to kill network-node process; continuing with release of "+handle, e);
        }
        // Runs after the kill attempt whether or not that attempt succeeded.
        machineRegistryProxy.releaseMachine(username, handle.getMachine());
        
        return true; // FIXME Has this been successful? What about machine having gone away already?
    }

    /**
     * Builds an SSH-driven machine from the registry entry's address, port and node home
     * directory, using the account's SSH user and key file and accepting host keys it has not seen
     * before.
     */
    private Machine newMachine(MontereyLocation location, CloudAccountId accountId, MontereyMachine rawMachine) {
        Machine result = new Machine(
                location, 
                accountId, 
                rawMachine.getSshAddress(), 
                conf.getSshUsername(), 
                sshKeyFile, 
                (conf.getMontereyWebApiSslKeystore() != null) ? truststore : null,
                SshableMachine.HostKeyChecking.ACCEPT_NEW, 
                rawMachine.getSshPort(), 
                rawMachine.getNetworkNodeHomeDir(), 
                1
        );
        return result;
    }

    /**
     * Throws for an unknown id instead of returning null.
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
    public MachineResourceHandle getResourceHandle(CloudProviderAccountAndLocationId accountAndLocationId, String creationId) {
        String locationId = accountAndLocationId.getLocationId();
        MontereyLocation location = findLocation(locationId);
        if (location == null) {
            throw new IllegalArgumentException("Unknown location: id="+locationId);
        }
        return new MachineResourceHandle(creationId, location);
    }

    /**
     * Leases any free machine from the registry and stores it on the handle, which is what later
     * lets doRelease return that same machine.
     */
    public Machine createMachine(ResourceHandle handle) {
        MontereyLocation location = handle.getMontereyLocation();
        
        MontereyMachine montereyMachine = machineRegistryProxy.requestAnyMachine(username);
        Machine machine = newMachine(location, cloudAccountId, montereyMachine);

        if (!(handle instanceof MachineResourceHandle)) {
            throw new IllegalArgumentException("Passed resource handle is not for a ssh-resource-provisioner: handle=" + handle + "; type=" + (handle != null ? handle.getClass() : null));
        }
        MachineResourceHandle machineResourceHandle = (MachineResourceHandle) handle;
        machineResourceHandle.setMontereyMachine(montereyMachine);
        
        return machine;
    }

    /**
     * Starts the node process on the leased machine, passing extra properties that tie the node's
     * advertised host and ports to the machine's SSH address and the configured ports.
     */
    public void createNode(ResourceHandle handle, Machine machine, PropertiesContext nodeProperties) {
        MontereyLocation location = handle.getMontereyLocation();
        LOG.info("Creating node: requested-location=" + location + "; creationId=" + handle.getCreationId() + "; machine=" + machine);

        try {
            // Copy so the caller's properties are not modified
            PropertiesContext newNodeProperties = new PropertiesContext(nodeProperties);
            
            // FIXME Should we just allow the node to pick the value - currently done by passing a property.
            StringKeyValuePair hostnameProperty = new StringKeyValuePair("comms.preferredHostname", machine.getSshAddress());
            
            // The node's preferred socket address combines the machine's SSH host with the
            // configured node port. A node port of 9000, for example, yields an address on that
            // host at port 9000.
            SocketAddress address = new SocketAddress(new InetSocketAddress(machine.getSshAddress(), conf.getMontereyNodePort()));
            StringKeyValuePair preferredNetworkNodeSocketAddress = new StringKeyValuePair("networkNode.preferredSocketAddress", address.getConstructionString());
            
            // The port is turned into a string, so a configured hub port of 1234 becomes the
            // property value "1234".
            StringKeyValuePair lppHubListenerPort = new StringKeyValuePair("cdm.node.lpp.hubListenerPort", ""+conf.getMontereyHubLppPort());

            machine.createNode(handle.getCreationId(), newNodeProperties, new StringKeyValuePair[] {hostnameProperty, preferredNetworkNodeSocketAddress, lppHubListenerPort});
            
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Error starting node(" + nodeProperties + ") at: " + location, e);
            // A failed start releases the node, killing any partial process and returning the
            // machine, before the error is rethrown to the caller.
            onNodeDown(handle);
            throw e;
        }
    }
    
    /**
     * Looks up the current provisioning listeners from the bundle manager on each call, then
     * passes them to the coordinator, which creates the node asynchronously and returns a handle
     * without waiting for the node to start.
     */
    public ResourceHandle createNodeAt(CloudProviderAccountAndLocationId accountAndLocationId, String creationId, PropertiesContext nodeProperties) {
        List<NodeProvisioningListener> listeners = bundleManager.loadServices(NodeProvisioningListener.class.getName(), null);
        return nodeCreationCoordinator.createAsync(accountAndLocationId, creationId, nodeProperties, listeners);
    }
}
