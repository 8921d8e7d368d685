/*
 * Simulates resource provisioning on the local machine: each requested node is a BasicNode started
 * inside this process, not on a remote host. The constructor builds one active location per
 * configured location, each starting with CURRENT_USAGE "0" and SPARE_CAPACITY set to the
 * unbounded capacity, then registers itself as the creator with the NodeCreationCoordinator.
 * createNodeAt passes requests to that coordinator together with the listeners found by the bundle
 * manager. createNode raises a location's CURRENT_USAGE by one, and releaseNode, also reached
 * through onNodeDown, lowers it by one. Created nodes are tracked weakly so they can still be
 * garbage collected.
 */
package com.soltator.monterey.provisioning.simulator;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.NodeCreator;
import com.soltator.monterey.provisioning.ResourceCapacity;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.api.NodeProvisioningListener;
import com.soltator.monterey.provisioning.basic.Machine;
import com.soltator.util.Loggers;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

/**
 * Provides resource of type "localhost".
 * 
 */
public class LocalhostResourceProvisioner implements ResourceProvisioner, NodeCreator {

    private static final Logger LOG = Loggers.getLogger(LocalhostResourceProvisioner.class);

    private final CloudAccountDto account;
    private final Collection<MontereyLocation> locations;
    /**
     * Keyed by location id and insertion-ordered, so getActiveLocations returns locations in the
     * order the constructor received them.
     */
    private final Map<String, MontereyActiveLocationImpl> activeLocations;
    private final CommunicationsFactory commsFactory;
    protected final ClassLoadingContext classLoadingContext;
    private final BundleManager bundleManager;
    /** Weak, so nodes can be free'd by GC */
    private final Map<BasicNode, ?> nodes = Collections.synchronizedMap(new WeakHashMap<BasicNode, Object>());
    private final NodeCreationCoordinator nodeCreationCoordinator;

    public LocalhostResourceProvisioner(CloudAccountDto account, Collection<MontereyLocation> locations,
            CommunicationsFactory commsFactory, ClassLoadingContext classLoadingContext, BundleManager bundleManager,
            NodeCreationCoordinator nodeCreationCoordinator) {
        // Only these two arguments are checked here; a null commsFactory is handled later by
        // newComms, while a null locations fails at locations.size().
        if (classLoadingContext == null || nodeCreationCoordinator == null) {
            throw new NullPointerException("Must not be null: classLoadingContext=" + classLoadingContext + "; nodeCreationCoordinator=" + nodeCreationCoordinator);
        }
        
        this.account = account;
        this.locations = locations;
        this.commsFactory = commsFactory;
        this.classLoadingContext = classLoadingContext;
        this.bundleManager = bundleManager;
        activeLocations = new LinkedHashMap<String, MontereyActiveLocationImpl>(locations.size());
        for (MontereyLocation location : locations) {
            // Only CURRENT_USAGE is changed after construction, by changeLocationUsageCount;
            // SPARE_CAPACITY keeps this initial value.
            ImmutableMap<String, String> activeLocationMetadata = ImmutableMap.of(
                    "CURRENT_USAGE", "0",
                    "SPARE_CAPACITY",
                    "" + ResourceCapacity.UNBOUNDED.getCapacity());
            MontereyActiveLocationImpl activeLocation = new MontereyActiveLocationImpl(location, account
                    .getAccount(), activeLocationMetadata);
            activeLocations.put(location.getId(), activeLocation);
        }

        this.nodeCreationCoordinator = nodeCreationCoordinator;
        // Registration comes last, after every field is set, because the coordinator receives a
        // reference to this object.
        nodeCreationCoordinator.setCreator(this);
    }

    @Override
    public Collection<MontereyActiveLocation> getActiveLocations() {
        // Read-only view backed by the map, so callers see later CURRENT_USAGE changes in the
        // returned locations' metadata.
        return Collections.unmodifiableCollection(activeLocations.values());
    }

    @Override
    public MontereyActiveLocationImpl getActiveLocation(String locationId) {
        // Returns null for an unknown id; changeLocationUsageCount relies on that to log a warning
        // instead of failing.
        return activeLocations.get(locationId);
    }

    @Override
    public boolean releaseNode(ResourceHandle handle) {
        // A null handle also fails this check, so it throws IllegalArgumentException rather than
        // NullPointerException.
        if (!(handle instanceof LocalhostResourceHandle)) {
            throw new IllegalArgumentException(
                    "Passed resource handle is not an LocalhostResourceHandle: handle=" + handle + "; type=" + (handle != null ? handle.getClass() : null));
        } else {
            LOG.info("Released node: " + handle);
            changeLocationUsageCount(((LocalhostResourceHandle) handle).getMontereyLocation(), -1);
            return true;
        }
    }

    @Override
    public void onNodeDown(ResourceHandle handle) {
        // A node going down is handled exactly like a release, lowering its location's usage count
        // by one.
        releaseNode(handle);
    }

    @SuppressWarnings("deprecation")
    private MontereyLocation pickLeafLocation(String locationId) {
        for (MontereyLocation location : locations) {
            if (location.getId().equals(locationId)) {
                return location;
            }
        }
        throw new IllegalArgumentException("Unknown location " + locationId);
    }

    Communications newComms(PropertiesContext props) {
        // Without a configured factory, a properties-based factory using this provisioner's class
        // loading context builds the comms.
        if (commsFactory != null) {
            return commsFactory.newComms(props);
        } else {
            return new CommunicationsFactory.PropertiesCommsFactory(classLoadingContext).newComms(props);
        }
    }

    public Collection<BasicNode> getNodes() {
        // Copies the keys so callers can iterate without holding the synchronized map's lock;
        // nodes already collected are absent.
        return new ArrayList<BasicNode>(nodes.keySet());
    }

    private void changeLocationUsageCount(MontereyLocation location, int change) {
        MontereyActiveLocationImpl activeLocation = getActiveLocation(location.getId());
        if (activeLocation == null) {
            LOG.warning("Resource provisioner encountered unknown location: location=" + location.getId());
        } else {
            // Locking the active location makes the read-modify-write atomic against concurrent
            // createNode and releaseNode calls. For example, "3" with change -1 becomes "2"; "0"
            // with -1 gives -1, which is logged and stored as "0".
            synchronized (activeLocation) {
                String oldUsage = activeLocation.getMetaData().get("CURRENT_USAGE");
                // A missing CURRENT_USAGE entry counts as zero.
                int newUsage = (oldUsage != null ? Integer.parseInt(oldUsage) : 0) + change;
                if (newUsage < 0) {
                    LOG.warning("Resource provisioner has invalid usage count: location=" + location.getId() + "; oldUsage=" + oldUsage + "; newUsage=" + newUsage
                            + "; defaulting to zero");
                    newUsage = 0;
                }
                activeLocation.getMutableMetaData().put("CURRENT_USAGE", "" + newUsage);
            }
        }
    }

    @Override
    public LocalhostResourceHandle getResourceHandle(CloudProviderAccountAndLocationId accountAndLocationId, String creationId) {
        
        String locationId = accountAndLocationId.getLocationId();
        
        MontereyLocation location = pickLeafLocation(locationId);
        // The handle records only the creation id and location; nothing is reserved here, and
        // usage is counted only once createNode runs.
        return new LocalhostResourceHandle(creationId, location);
    }
    
    @Override
    public Machine createMachine(ResourceHandle resourceHandle) {
        // Localhost has no separate machine to create; createNode ignores its machine argument.
        return null;
    }
    
    @Override
    public void createNode(ResourceHandle handle, Machine machine, PropertiesContext nodeProperties) {
        MontereyLocation location = handle.getMontereyLocation();
        
        // The caller's properties are wrapped, then the location id, account id, creation id and
        // fixed localhost host names are added for this node.
        PropertiesContext props = new PropertiesContext(nodeProperties, classLoadingContext);
        props.getProperties().add("cdm.node.location", location.getId());
        props.getProperties().add("cdm.node.account", account.getAccount().getId());
        props.getProperties().add("cdm.node.creation.uid", handle.getCreationId());

        props.getProperties().add("cdm.node.machine", "localhost");
        props.getProperties().add("comms.preferredHostname", "localhost");
        
        Communications comms = newComms(props);
        // The node's thread is started before it is recorded and counted, so a constructor or
        // start failure leaves the usage count unchanged.
        BasicNode node = new BasicNode(props, comms, true, bundleManager);
        node.startThread();
        // The value is unused; the weak map serves as a set of live nodes.
        nodes.put(node, null);

        changeLocationUsageCount(location, 1);
        
        LOG.info("Created node: "+
                "address="+node.getAddress() +
                "; location="+location +
                "; creationId="+handle.getCreationId());
    }

    @Override
    public ResourceHandle createNodeAt(CloudProviderAccountAndLocationId accountAndLocationId, String creationId, final PropertiesContext nodeProperties) {
        // Listeners are looked up again on every call, so services registered with the bundle
        // manager after construction are included.
        List<NodeProvisioningListener> listeners = bundleManager.loadServices(NodeProvisioningListener.class.getName(), null);
        // Creation is asynchronous: the returned handle may exist before the node has been started
        // or counted.
        return nodeCreationCoordinator.createAsync(accountAndLocationId, creationId, nodeProperties, listeners);
    }

}
