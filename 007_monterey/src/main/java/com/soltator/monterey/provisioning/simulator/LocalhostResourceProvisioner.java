/*
 * Simulates cloud provisioning by running each requested node as a BasicNode thread in the current
 * process, while tracking per-location usage the way a real provider would. The constructor builds
 * one active location per given location, starting at usage "0" with unbounded spare capacity, and
 * registers itself with the coordinator as its node creator. createNodeAt hands requests to the
 * coordinator. createNode takes a handle from getResourceHandle, starts the node and raises that
 * location's CURRENT_USAGE. releaseNode and onNodeDown lower it. That usage metadata is the state
 * shared across these calls, and each update locks the active location it changes.
 */
package com.soltator.monterey.provisioning.simulator;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.MessageProcessor;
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

public class LocalhostResourceProvisioner implements ResourceProvisioner, NodeCreator {

    private static final Logger LOG = Loggers.getLogger(LocalhostResourceProvisioner.class);
    
    private final CloudAccountDto account;
    private final Collection<MontereyLocation> locations;
    private final Map<String, MontereyActiveLocationImpl> activeLocations;
    private final CommunicationsFactory commsFactory;
    protected final ClassLoadingContext classLoadingContext;
    private final BundleManager bundleManager;
    /**
     * Weak keys let a node drop out of getNodes once nothing else references it, and the values
     * are always null. The synchronized wrapper guards the put in createNode against the key copy
     * in getNodes.
     */
    private final Map<BasicNode, Object> nodes = Collections.synchronizedMap(new WeakHashMap<BasicNode, Object>());
    private final NodeCreationCoordinator nodeCreationCoordinator;
    
    public LocalhostResourceProvisioner(CloudAccountDto account, Collection<MontereyLocation> locations, CommunicationsFactory commsFactory,
            ClassLoadingContext classLoadingContext, BundleManager bundleManager, NodeCreationCoordinator nodeCreationCoordinator) {
        // Only these two arguments are checked here, but a null account or locations still fails
        // below when they are dereferenced.
        if (classLoadingContext == null || nodeCreationCoordinator == null) {
            throw new NullPointerException("Must not be null: classLoadingContext="+classLoadingContext+"; nodeCreationCoordinator="+nodeCreationCoordinator);
        }
        this.account = account;
        this.locations = locations;
        this.commsFactory = commsFactory;
        this.classLoadingContext = classLoadingContext;
        this.bundleManager = bundleManager;
        
        // Insertion order follows the given locations, so getActiveLocations returns them in that
        // order; a repeated location id replaces the earlier entry.
        this.activeLocations = new LinkedHashMap<String, MontereyActiveLocationImpl>(locations.size());
        for (MontereyLocation location : locations) {
            ImmutableMap<String,String> activeLocationMetadata = ImmutableMap.of(
                    "CURRENT_USAGE", "0",
                    "SPARE_CAPACITY", ""+ResourceCapacity.UNBOUNDED.getCapacity());
            MontereyActiveLocationImpl activeLocation = new MontereyActiveLocationImpl(location, account.getAccount(), activeLocationMetadata);
            activeLocations.put(location.getId(), activeLocation);
        }
        
        this.nodeCreationCoordinator = nodeCreationCoordinator;
        
        nodeCreationCoordinator.setCreator(this);
    }

    public Collection<MontereyActiveLocation> getActiveLocations() {
        return Collections.<MontereyActiveLocation>unmodifiableCollection(activeLocations.values());
    }
    
    @Override
    public MontereyActiveLocationImpl getActiveLocation(String locationId) {
        return activeLocations.get(locationId);
    }

    public boolean releaseNode(ResourceHandle handle) {
        // A null handle also fails instanceof, so it gets this exception with type null rather
        // than a NullPointerException.
        if (handle instanceof LocalhostResourceHandle == false) {
            throw new IllegalArgumentException("Passed resource handle is not an LocalhostResourceHandle: handle="+handle+"; type="+(handle != null ? handle.getClass() : null));
        }

        LOG.info("Released node: "+handle);
        
        // A handle released twice decrements twice; the clamp in changeLocationUsageCount keeps
        // the count from going below zero.
        changeLocationUsageCount(((LocalhostResourceHandle) handle).getMontereyLocation(), -1);

        return true;
    }
    
    public void onNodeDown(ResourceHandle handle) {
        releaseNode(handle);
    }

    private MontereyLocation pickLeafLocation(String locationId) {
        // FIXME How to pick leaf (if not given directly, e.g. "aws" without specifying "aws/east") should be propertly thought through (e.g. round robin?)!
        
        for (MontereyLocation location : locations) {
            // Only an exact id match succeeds, so an id absent from the constructor's locations
            // throws.
            if (location.getId().equals(locationId)) {
                return location;
            }
        }
        
        throw new IllegalArgumentException("Unknown location "+locationId);
    }

    Communications newComms(PropertiesContext props) {
        // The simulator factory passes a null commsFactory, so its provisioners always take the
        // properties-based fallback built from classLoadingContext.
        if (commsFactory != null) {
            return commsFactory.newComms(props);
        } else {
            return new CommunicationsFactory.PropertiesCommsFactory(classLoadingContext).newComms(props);
        }
    }
    
    public Collection<BasicNode> getNodes() {
        // Returns a snapshot copy, so callers can iterate without holding the map's lock while
        // nodes are added.
        return new ArrayList<BasicNode>(nodes.keySet());
    }
    
    private void changeLocationUsageCount(MontereyLocation location, int change) {
        MontereyActiveLocationImpl activeLocation = getActiveLocation(location.getId());
        // Handles whose location was not given to the constructor are logged and otherwise
        // ignored, leaving every count unchanged.
        if (activeLocation == null) {
            LOG.warning("Resource provisioner encountered unknown location: location="+location.getId());
            return;
        }
        
        // Locking the active location makes the read, add and write one step, so a concurrent
        // create and release cannot lose an update.
        synchronized (activeLocation) {
            String oldUsage = (String) activeLocation.getMetaData().get("CURRENT_USAGE");
            // Missing usage counts as 0, and a non-numeric value throws NumberFormatException. For
            // example, "2" with change -1 gives 1, while "0" with -1 gives -1, which is clamped
            // back to 0 below.
            int newUsage = (oldUsage != null ? Integer.parseInt(oldUsage) : 0) + change;
            
            if (newUsage < 0) {
                LOG.warning("Resource provisioner has invalid usage count: location="+location.getId()+"; oldUsage="+oldUsage+"; newUsage="+newUsage+"; defaulting to zero");
                newUsage = 0;
            }
            
            activeLocation.getMutableMetaData().put("CURRENT_USAGE", ""+newUsage);
        }
    }

    @Override
    public LocalhostResourceHandle getResourceHandle(CloudProviderAccountAndLocationId accountAndLocationId, String creationId) {
        String locationId = accountAndLocationId.getLocationId();
        MontereyLocation location = pickLeafLocation(locationId);
        // Nothing is reserved here; the handle only pairs the creation id with the matched
        // location.
        return new LocalhostResourceHandle(creationId, location);
    }

    public Machine createMachine(ResourceHandle handle) {
        return null;
    }
    
    public void createNode(ResourceHandle handle, Machine machine, PropertiesContext nodeProperties) {
        MontereyLocation location = handle.getMontereyLocation();
        
        // Wraps the caller's properties in a new context, so the additions below are made on the
        // new context rather than directly on nodeProperties.
        PropertiesContext props = new PropertiesContext(nodeProperties, classLoadingContext);
        props.getProperties().add("cdm.node.location", location.getId());
        props.getProperties().add("cdm.node.account", account.getAccount().getId());
        props.getProperties().add("cdm.node.creation.uid", handle.getCreationId());
        props.getProperties().add("comms.preferredHostname", "localhost");
        
        Communications comms = newComms(props);
        
        BasicNode node = new BasicNode(props, comms, true, bundleManager, new MessageProcessor[0]);
        // The thread is started before the node is recorded and counted, so a constructor or
        // startup failure leaves usage untouched.
        node.startThread();
        nodes.put(node, null);
        changeLocationUsageCount(location, 1);
        
        LOG.info("Created node: address="+node.getAddress()+"; location="+location+"; creationId="+handle.getCreationId());
    }

    public ResourceHandle createNodeAt(CloudProviderAccountAndLocationId accountAndLocationId, String creationId, PropertiesContext nodeProperties) {
        // Listeners are loaded fresh on every call, so services registered since the last request
        // are included. The coordinator's createAsync supplies the returned handle.
        List<NodeProvisioningListener> listeners = bundleManager.loadServices(NodeProvisioningListener.class.getName(), null);
        return nodeCreationCoordinator.createAsync(accountAndLocationId, creationId, nodeProperties, listeners);
    }
}
