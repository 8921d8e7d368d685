/*
 * Test provisioner in which tests queue ControllableResourceHandle objects per location with
 * expectCreateCall. Each createNodeAt call takes the oldest queued handle for that location, runs
 * its onCreation and returns it. waitForAllCreateCalls blocks until every queued handle is used or
 * the timeout passes. Releases and node-down notices are only recorded in lists that tests can
 * read. The active-location queries throw WorkInProgressException.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.util.exception.WorkInProgressException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Provides provisioning services based on dummy locations, and tests can then communicate 
 * expectations about what underlying resources are expected to be created.
 */
class ControllableResourceProvisioner implements ResourceProvisioner {

    /**
     * Locations are keyed by id. If two locations share an id, the later one replaces the earlier
     * value.
     */
    private final Map<String, MontereyLocation> locations = new LinkedHashMap<String, MontereyLocation>();

    /**
     * Holds a first-in, first-out queue of handles per location. A location's key is removed when
     * its queue empties, so an empty map means every expected creation has happened. The map's
     * monitor guards the queues and is also what waitForAllCreateCalls waits on.
     */
    private final Map<MontereyLocation, List<ControllableResourceHandle>> expectedCreateCalls = new ConcurrentHashMap<MontereyLocation, List<ControllableResourceHandle>>();
    
    private final List<ResourceHandle> expectedReleaseHandles = new CopyOnWriteArrayList<ResourceHandle>();
    private final List<ResourceHandle> expectedNodeDownHandles = new CopyOnWriteArrayList<ResourceHandle>();
    
    public ControllableResourceProvisioner(Collection<MontereyLocation> theLocations) {
        for (MontereyLocation loc : theLocations) {
            locations.put(loc.getId(), loc);
        }
    }
    
    /**
     * Handles are appended in argument order for each location. For example, expectCreateCall(a,
     * b), both at location L, gives L -> [a, b], and a is returned by the first create at L.
     */
    void expectCreateCall(ControllableResourceHandle... newHandles) {
        synchronized (expectedCreateCalls) {
            for (ControllableResourceHandle newHandle : newHandles) {
                List<ControllableResourceHandle> handles = expectedCreateCalls.get(newHandle.getMontereyLocation());
                if (handles == null) {
                    handles = new ArrayList<ControllableResourceHandle>();
                    expectedCreateCalls.put(newHandle.getMontereyLocation(), handles);
                }
                handles.add(newHandle);
            }
        }
    }
    
    /**
     * The timeout is in milliseconds, and 0 means wait until notified with no limit. With 500,
     * each wake-up recomputes the time remaining. The loop stops when the map is empty or the
     * remaining time is not positive, and the result reports whether all creates happened. Looping
     * also guards against spurious wake-ups.
     */
    public boolean waitForAllCreateCalls(int timeout) throws InterruptedException {
        final long endtime = System.currentTimeMillis() + timeout;
        long timeToWait = timeout;
        synchronized (expectedCreateCalls) {
            while (!expectedCreateCalls.isEmpty() && (timeout == 0 || timeToWait > 0)) {
                expectedCreateCalls.wait(timeToWait);
                timeToWait = (timeout == 0) ? 0 : endtime-System.currentTimeMillis();
            }
            return expectedCreateCalls.isEmpty();
        }
    }

    /**
     * A handle must be queued for the location. If none is, get returns null and the remove call
     * throws NullPointerException. Waiters are notified before onCreation, but onCreation and its
     * callback still run while the lock is held.
     */
    private ResourceHandle createNodeAt(MontereyLocation location, String creationId, PropertiesContext nodeProperties) {
        synchronized (expectedCreateCalls) {
            List<ControllableResourceHandle> handles = expectedCreateCalls.get(location);
            ControllableResourceHandle handle = handles.remove(0);
            if (handles.isEmpty()) {
                expectedCreateCalls.remove(location);
            }
            expectedCreateCalls.notifyAll();
            handle.onCreation(creationId);
            return handle;
        }
    }
    
    @Override
    public ResourceHandle createNodeAt(CloudProviderAccountAndLocationId accountAndLocationId, String creationId, PropertiesContext nodeProperties) {
        String locationId = accountAndLocationId.getLocationId();
        // An unknown location id yields a null location, which matches no queue.
        MontereyLocation location = locations.get(locationId);
        return createNodeAt(location, creationId, nodeProperties);
    }

    @Override
    public void onNodeDown(ResourceHandle handle) {
        expectedNodeDownHandles.add(handle);
    }
    
    public List<ResourceHandle> getNodeDownHandles() {
        // A read-only live view: node-down notices recorded later still appear through a list
        // already returned.
        return Collections.unmodifiableList(expectedNodeDownHandles);
    }

    @Override
    public boolean releaseNode(ResourceHandle handle) {
        expectedReleaseHandles.add(handle);
        // Always reports success and only records the handle.
        return true;
    }
    
    public List<ResourceHandle> getReleasedNodeHandles() {
        return Collections.unmodifiableList(expectedReleaseHandles);
    }

    @Override
    public Collection<MontereyActiveLocation> getActiveLocations() {
        throw new WorkInProgressException();
    }

    @Override
    public MontereyActiveLocation getActiveLocation(String locationId) {
        throw new WorkInProgressException();
    }

}
