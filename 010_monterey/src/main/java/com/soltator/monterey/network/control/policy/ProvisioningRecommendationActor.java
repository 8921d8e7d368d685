/*
 * Turns requests for more nodes into one-node provisioning calls at an active location, and
 * releases excess spare nodes a location has held too long. The outer class keeps one per-location
 * actor for each activated location and starts or stops a single-thread scheduler as the first
 * location is added or the last is removed. Every 500 ms that scheduler, holding the outer lock,
 * drops finished provisioning records and releases at most one spare per location. A
 * node-lifecycle listener records, per location, the last provisioning or rollout and when spares
 * appeared, which yields the inactivity period that gates each release. Releases run on the same
 * executor inside the plumber's mutex, and a per-location atomic flag stops them overlapping.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProvisioningRecommendationActor {
    
    private static final Logger LOG = Loggers.getLogger(ProvisioningRecommendationActor.class);

    /**
     * Used as both the initial delay and the period, in milliseconds, of the scheduled trim task.
     */
    private static final int CHECK_PERIOD = 500;
    
    private final Dmn1ProvisionerInternalAsync provisioner;
    private final LegacyDmn1Plumber legacyPlumber;
    private final Dmn1NetworkInfo networkInfo;
    
    /**
     * Built and registered with the dispatcher in the constructor, so activity times are recorded
     * even before any location is activated.
     */
    private LocationActivityTracker locationActivityTracker;
    
    /**
     * Guarded by this object's monitor; the LinkedHashMap keeps activation order, which is the
     * order the trim task visits locations.
     */
    private final Map<MontereyLocation,LocationProvisioningRecommendationActor> locations = new LinkedHashMap<MontereyLocation, LocationProvisioningRecommendationActor>();
    /**
     * Non-null only while at least one location is active: created by start and shut down and
     * cleared by stop.
     */
    private ScheduledExecutorService executor;
    
    public ProvisioningRecommendationActor(
            final Dmn1ProvisionerInternalAsync provisioner, 
            final LegacyDmn1Plumber legacyPlumber,
            final CdmControlClientAspects.CdmEventDispatcher eventDispatcher, 
            final CdmControlClientAspects.NodeListProvider nodeListProvider, 
            final Dmn1NetworkInfo networkInfo) {
        
        this.provisioner = provisioner;
        this.legacyPlumber = legacyPlumber;
        this.networkInfo = networkInfo;
        
        this.locationActivityTracker = new LocationActivityTracker(networkInfo);
        eventDispatcher.addNodeLifecycleListener(locationActivityTracker);
    }

    /**
     * The scheduler starts only on the move from no locations to one; activating a location that
     * is already present replaces its actor, discarding its pending records and its last release
     * time.
     */
    public synchronized void activateLocation(final MontereyLocation location, final NodePoolElasticityParameters config) {
        if (locations.isEmpty()) {
            start();
        }
        locations.put(location, new LocationProvisioningRecommendationActor(location, config));
    }
    
    /**
     * Removing a location that is not present still calls stop when the map is empty, which does
     * nothing once the executor is null.
     */
    public synchronized void deactivateLocation(final MontereyLocation location) {
        locations.remove(location);
        if (locations.isEmpty()) {
            stop();
        }
    }
        
    /**
     * Only the first matching location, in the order findLocations returns, that also has an
     * activated actor receives the request; if none has one, the request is dropped without any
     * log.
     */
    public synchronized void requestMoreNodes(final NodeType targetType, final int numRequired, final LocationConstraint locationConstraint) {
        Collection<MontereyActiveLocation> locations = findLocations(locationConstraint);
        
        for (MontereyActiveLocation location : locations) {
            LocationProvisioningRecommendationActor locationActor = getLocationActor(location);
            if (locationActor != null) {
                locationActor.requestMoreNodes(targetType, numRequired, location);
                break;
            }
        }
    }
    
    private Collection<MontereyActiveLocation> findLocations(LocationConstraint locationConstraint) {
        return LocationUtils.findLocationsMatchingConstraint(networkInfo.getActiveLocations(), locationConstraint);
    }
    
    private void start() {
        executor = Executors.newSingleThreadScheduledExecutor();
        // The task runs under the outer lock so it cannot interleave with activate, deactivate or
        // requestMoreNodes changing the map or a pending set.
        executor.scheduleAtFixedRate(new Runnable() {
            @Override public void run() {
                synchronized (ProvisioningRecommendationActor.this) {
                    for (LocationProvisioningRecommendationActor locationActor : locations.values()) {
                        locationActor.trimPendingProvisionings();
                        locationActor.trimSpares();
                    }
                }
            }
        }, CHECK_PERIOD, CHECK_PERIOD, TimeUnit.MILLISECONDS);
    }
    
    private void stop() {
        if (executor != null) {
            // shutdown does not block; the periodic trim stops, and the field is cleared so a
            // later activation creates a fresh executor.
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Linear scan because the map is keyed by MontereyLocation while callers hold a
     * MontereyActiveLocation; matching compares against its getLocation().
     */
    private LocationProvisioningRecommendationActor getLocationActor(MontereyActiveLocation location) {
        for (Map.Entry<MontereyLocation, LocationProvisioningRecommendationActor> entry : locations.entrySet()) {
            if (entry.getKey().equals(location.getLocation())) {
                return entry.getValue();
            }
        }
        return null;
    }
    
    /**
     * Per-location state; an inner class so it can use the outer provisioner, plumber, network
     * info, tracker and executor.
     */
    private class LocationProvisioningRecommendationActor {
        private final MontereyLocation location;
        /**
         * PendingProvisionRecord does not override equals, so each record is distinct and one
         * request for N nodes adds N entries.
         */
        private final Collection<PendingProvisionRecord> pendingProvisionings = new HashSet<PendingProvisionRecord>();
        private final NodePoolElasticityParameters config;
        /**
         * Zero means no release yet, so on the first check timeSinceLastRelease is the full epoch
         * time and the rate limit passes.
         */
        private long lastReleaseTime = 0;
        /**
         * Set just before a release is queued and cleared when it finishes, so only one release
         * per location is outstanding.
         */
        private AtomicBoolean releasing = new AtomicBoolean(false);
        
        LocationProvisioningRecommendationActor(MontereyLocation location, NodePoolElasticityParameters config) {
            this.location = location;
            this.config = config;
        }

        /**
         * Only the shortfall is requested: with numRequired 3 and 1 matching provisioning still
         * running, two more calls are made.
         */
        void requestMoreNodes(NodeType targetType, int numRequired, MontereyActiveLocation desiredLocation) {
    
            int numPending = getPendingCount(targetType, location);
            int additionalRequired = Math.max(0, numRequired - numPending);
     
            LOG.info("Provisioning request: additionalRequired="+additionalRequired+"; numRequired="+numRequired+"; targetType="+targetType+"; location="+location+"; numPending="+numPending);
            for (int i = 0; i < additionalRequired; i++) {
                // One node per call, so each new node gets its own future and record, and each is
                // counted separately until done.
                DmnFuture<Collection<NodeId>> future = provisioner.createNodesAt(1, desiredLocation);
                pendingProvisionings.add(new PendingProvisionRecord(desiredLocation.getLocation(), targetType, future));
            }
        }
        
        /**
         * Drops every finished record, successful or failed; removal goes through the iterator to
         * avoid ConcurrentModificationException.
         */
        private void trimPendingProvisionings() {
            for (Iterator<PendingProvisionRecord> iter = pendingProvisionings.iterator(); iter.hasNext(); ) {
                PendingProvisionRecord record = iter.next();
                if (record.future.isDone()) {
                    iter.remove();
                }
            }
        }
    
        /**
         * Releases hot-spare VMs that are in excess.
         */
        private void trimSpares() {
            if (releasing.get()) {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("Provisioning trimSpares: no-op because a release is already in progress");
                return;
            }
            
            // Iterates a fresh list of this location's spares; the loop ends at the first spare
            // that passes the checks.
            for (final NodeSummary node : getSpares()) {
                MontereyLocation location = node.getMontereyLocation();
                long inactivityPeriod = locationActivityTracker.getInactivityTime(location);
                long timeSinceLastRelease = System.currentTimeMillis()-lastReleaseTime;
                // For example, releaseRatePerSec 0.5 gives 2000 ms between releases; a rate of 0
                // gives Infinity, which the cast turns into Long.MAX_VALUE, so no release happens.
                long minPeriodBetweenReleasesMillis = (long) ((1.0/config.releaseRatePerSec) * 1000.0);
                
                // A release needs spares above minHotSpares, a long enough quiet period and the
                // rate gap; getInactivityTime returns 0 until both timestamps exist, so with a
                // positive minimum nothing is released before that. With minHotSpares 2 and 3
                // spares, one is released.
                if ((getSpareCount(location) > config.minHotSpares) &&
                        (inactivityPeriod >= config.minInactivityPeriodMillis) &&
                        (timeSinceLastRelease >= minPeriodBetweenReleasesMillis)) {
                    LOG.info("Provisioning release: node="+node+"; location="+location+"; inactivityPeriod="+TimeUtils.makeTimeString(inactivityPeriod)+"; timeSinceLastTrim="+TimeUtils.makeTimeString(timeSinceLastRelease));
                    releasing.set(true);
                    // The release is queued on the same single-thread executor, so it runs after
                    // the current trim pass rather than inline under the outer lock.
                    if (executor != null && !executor.isShutdown()) {
                        executor.execute(new Runnable() {
                            @Override public void run() {
                                legacyPlumber.runWithMutex("provisioning-actor-release-nodes", new Runnable() {
                                    @Override public void run() {
                                        try {
                                            // Set before the shutdown call, so the rate limit
                                            // counts from the start of the release even if
                                            // shutdown throws.
                                            lastReleaseTime = System.currentTimeMillis();
                                            legacyPlumber.shutdown(node.getNodeId());
                                        } finally {
                                            // Cleared in finally, so a throwing shutdown does not
                                            // block later releases for this location.
                                            releasing.set(false);
                                        }
                                    }
                                }, false);
                            }
                        });
                    }
                    // Stops after one release, giving at most one per location per tick.
                    break;
                }
            }
        }
    
        /**
         * Also checks isDone, because finished records stay in the set until the next trim pass.
         */
        private int getPendingCount(NodeType targetType, MontereyLocation location) {
            int result = 0;
            for (PendingProvisionRecord record : pendingProvisionings) {
                if (location.equals(record.location) && record.nodeType.equals(targetType) && !record.future.isDone()) {
                    result++;
                }
            }
            return result;
        }
        
        /**
         * Reads the network info on every call, so each spare in the loop is checked against the
         * current count rather than a snapshot.
         */
        private int getSpareCount(MontereyLocation location) {
            int result = 0;
            for (NodeSummary node : networkInfo.getNodeSummaries().values()) {
                if ((node.getType() == Dmn1NodeType.SPARE) && (location.equals(node.getMontereyLocation()))) {
                    result++;
                }
            }
            return result;
        }
        
        private Collection<NodeSummary> getSpares() {
            Collection<NodeSummary> result = new ArrayList<NodeSummary>();
            for (NodeSummary node : networkInfo.getNodeSummaries().values()) {
                if ((node.getType() == Dmn1NodeType.SPARE) && (location.equals(node.getMontereyLocation()))) {
                    result.add(node);
                }
            }
            return result;
        }
    }

    /**
     * Identity equality is kept on purpose so that separate one-node requests never collapse in
     * the HashSet.
     */
    private static class PendingProvisionRecord {
        final MontereyLocation location;
        final NodeType nodeType;
        final DmnFuture<?> future;
        
        public PendingProvisionRecord(MontereyLocation location, NodeType nodeType, DmnFuture<?> future) {
            this.location = location;
            this.nodeType = nodeType;
            this.future = future;
        }
    }
    
    /**
     * All public methods are synchronized because lifecycle callbacks and getInactivityTime,
     * called from the scheduler thread, share both maps.
     */
    static class LocationActivityTracker implements CdmControlClientAspects.NodeLifecycleListener {
        /**
         * Latest provisioning or rollout time per location.
         */
        private final Map<MontereyLocation,Long> activityTimes = new HashMap<MontereyLocation,Long>();
        /**
         * Time spares were first seen at a location since it last had none; cleared when its last
         * spare goes.
         */
        private final Map<MontereyLocation,Long> spareNodeTimes = new HashMap<MontereyLocation,Long>();
        private final Dmn1NetworkInfo networkInfo;
        
        public LocationActivityTracker(Dmn1NetworkInfo networkInfo) {
            this.networkInfo = networkInfo;
            // Seeds the spare clock with construction time for every location that already holds a
            // spare; several spares at one location just overwrite it.
            for (NodeId node : networkInfo.getAllSpares()) {
                spareNodeTimes.put(networkInfo.getNodeSummary(node).getMontereyLocation(), System.currentTimeMillis());
            }
        }
        
        /**
         * Takes the later of the spare time and the activity time and returns milliseconds since
         * then, or 0 if either is missing. Example: spares seen at 1000, last activity at 4000,
         * now 10000 gives 6000.
         */
        synchronized long getInactivityTime(MontereyLocation location) {
            long spareNodeTime = 0;
            for (Map.Entry<MontereyLocation,Long> entry : spareNodeTimes.entrySet()) {
                if (location.equals(entry.getKey())) {
                    spareNodeTime = Math.max(spareNodeTime, entry.getValue());
                }
            }

            long activityTime = 0;
            for (Map.Entry<MontereyLocation,Long> entry : activityTimes.entrySet()) {
                if (location.equals(entry.getKey())) {
                    activityTime = Math.max(activityTime, entry.getValue());
                }
            }
            
            long result = (spareNodeTime == 0) || (activityTime == 0) ? 0 : System.currentTimeMillis() - Math.max(spareNodeTime,activityTime);
            if (LOG.isLoggable(Level.FINER)) LOG.finer("LocationActivityTracker.getInactivityTime("+location+"): result="+result+"; spareNodeTime="+(spareNodeTime == 0 ? "0" : TimeUtils.makeDateString(spareNodeTime))+"; activityTime="+(activityTime == 0 ? "0" : TimeUtils.makeDateString(activityTime)));
            return result;
        }
        
        @Override
        public synchronized void onNodeProvisioned(NodeRecord machine) {
            MontereyLocation location = machine.getMontereyLocation();
            activityTimes.put(location, System.currentTimeMillis());
            if (LOG.isLoggable(Level.FINER)) LOG.finer("LocationActivityTracker.provisioned("+machine.getNodeId()+"): location="+location+"; activityTime="+getActivityTimeAsStringSafely(location));
            // Provisioning counts as activity, and starts the spare clock only when none is
            // running and a spare now exists.
            if (!spareNodeTimes.containsKey(location) && hasSpare(location)) {
                spareNodeTimes.put(location, System.currentTimeMillis());
            }
        }
        
        @Override
        public synchronized void onNodeRolledOut(NodeRecord machine) {
            MontereyLocation location = machine.getMontereyLocation();
            activityTimes.put(location, System.currentTimeMillis());
            if (LOG.isLoggable(Level.FINER)) LOG.finer("LocationActivityTracker.rolledOut("+machine.getNodeId()+"): location="+location+"; activityTime="+getActivityTimeAsStringSafely(location));
            // A rollout counts as activity; if it used the last spare, the spare clock is cleared
            // so the next spare starts a fresh one.
            if (!hasSpare(location)) {
                spareNodeTimes.remove(location);
            }
        }
        
        @Override
        public synchronized void onNodeReverted(NodeRecord machine) {
            MontereyLocation location = machine.getMontereyLocation();
            // A revert is not activity; it only starts the spare clock if a spare has appeared and
            // none was running.
            if (!spareNodeTimes.containsKey(location) && hasSpare(location)) {
                spareNodeTimes.put(location, System.currentTimeMillis());
                if (LOG.isLoggable(Level.FINER)) LOG.finer("LocationActivityTracker.reverted("+machine.getNodeId()+"): location="+location+"; activityTime="+getActivityTimeAsStringSafely(location));
            } else {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("LocationActivityTracker.reverted("+machine.getNodeId()+"): location="+location+"; activityTime unchanged="+getActivityTimeAsStringSafely(location));
            }
        }
        
        @Override
        public synchronized void onNodeReleased(NodeRecord machine) {
            MontereyLocation location = machine.getMontereyLocation();
            // Releasing the last spare clears the spare clock, which leaves getInactivityTime at 0
            // for that location until spares return.
            if (!hasSpare(location)) {
                spareNodeTimes.remove(location);
                if (LOG.isLoggable(Level.FINER)) LOG.finer("LocationActivityTracker.released("+machine.getNodeId()+"): location="+location+"; activityTime="+getActivityTimeAsStringSafely(location));
            } else {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("LocationActivityTracker.released("+machine.getNodeId()+"): location="+location+"; activityTime unchanged="+getActivityTimeAsStringSafely(location));
            }
        }
        
        private boolean hasSpare(MontereyLocation location) {
            for (NodeSummary node : networkInfo.getNodeSummaries().values()) {
                if ((node.getType() == Dmn1NodeType.SPARE) && (location.equals(node.getMontereyLocation()))) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Only used for log text; missing times print as a placeholder.
         */
        private String getActivityTimeAsStringSafely(MontereyLocation location) {
            Long time = activityTimes.get(location);
            return time != null ? TimeUtils.makeDateString(time) : "<unknown>";
        }
    }
}
