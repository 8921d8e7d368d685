/*
 * Moves data segments toward the locations whose configured time-of-day price is currently lowest.
 * Cost schedules are parsed from preference strings into CostFunction objects made of hour-range
 * TimeSlices. InterGeographyCostParameters carries those schedules, with a set of excluded
 * locations, into the policy. After start, a single checker thread rebuilds a map from cost to the
 * active, non-excluded locations that host a mediator; only when that map changes or a recheck is
 * flagged does it take the shared policy mutex and walk the segment allocations in runWithLock,
 * handing each movable segment not already in the cheapest usable cost group to the least-loaded
 * qualifying mediator there. The expected order is construct, start, optionally suspend and start
 * again, and finally dispose, while updateConfiguration may be called at any time and forces the
 * next tick to act.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.plane.OptimalNodeUtil;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.javalang.StringConstructible;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.google.common.collect.ImmutableSet;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Optimises the placement of data-segments across locations, to minimize cost. See {@link CostFunction} for the means used to compute-cost. A
 * rules-check is done every 100 milliseconds.
 * 
 */
public class InterGeographyCostPolicy implements LegacyPolicy {

    /**
     * Used for warnings about unknown locations in preferences and for skipped migrations; policy
     * decisions otherwise go to DmnLoggers.POLICY.
     */
    private static final Logger LOG = Loggers.getLogger(InterGeographyCostPolicy.class);

    /**
     * Period in milliseconds of the fixed-rate task scheduled in start, which begins with no
     * initial delay.
     */
    private static final int COST_CHECK_PERIOD = 100;
    /**
     * Display name used only in the log line written by loadFromPreferences; instances log with
     * the name passed to the constructor.
     */
    public static final String NAME = "Follow the Moon (Inter-Geography Cost Optimization)";

    /**
     * Source of node records: queried per location to find mediators when costs are computed, and
     * per node to get the records passed to moveSegment.
     */
    private final CdmControlClientAspects.NodeListProvider activitySource;
    private final LegacyPolicySourceAndActor<String> policySource;
    private final RecommendationActor actor;
    private final String name;
    private final Dmn1NetworkInfo networkInfo;
    private final OptimalNodeUtil policyUtil;
    private final ScheduledExecutorService checker;
    private final Costs costs;
    /**
     * Replaced as a whole, never mutated, by the constructor and updateConfiguration, and read
     * from the checker thread; locations in it never become targets and their segments are not
     * moved away.
     */
    private volatile Collection<CloudProviderAccountAndLocationId> ignoredLocations;
    /**
     * Handle of the task scheduled by start; cancelled and cleared by suspend.
     */
    private volatile ScheduledFuture<?> checkerFuture;
    /**
     * Last cost grouping seen by the checker, ascending by cost. It starts empty, so the first
     * tick acts only if some location qualifies; a tick whose fresh grouping equals this one does
     * nothing unless requiresRecheck is set.
     */
    private volatile Map<Double, Set<CloudProviderAccountAndLocationId>> locationsByCost = Collections.emptyMap();
    /**
     * Forces the next tick to run the migration pass even when the grouping is unchanged; set by
     * updateConfiguration and by an unmovable segment, cleared at the start of runWithLock.
     */
    private volatile boolean requiresRecheck;

    /**
     * Defines a cost-function, which is a lame fuction mapping {@link TimeSlice}s to cost. E.g.
     * 
     * <pre>
     * 8-18h @ 0.00, 18-8h @ 0.00
     * </pre>
     * 
     * If imported into an object graph, use {@link #getConstructionString()} to create a string that can be parsed when exported.
     */
    public static final class CostFunction implements StringConstructible {
        public static final CostFunction ZERO_COST_FUNCTION = new CostFunction("8-18h @ 0.00, 18-8h @ 0.00");
        /**
         * Default schedule given to any location absent from the cost preferences: 0.12 from 08:00
         * to 18:00 local time and 0.06 otherwise.
         */
        public static final CostFunction ACTIVE_COST_FUNCTION = new CostFunction("8-18h @ 0.12, 18-8h @ 0.06");

        private static final String HOUR_REGEX = "\\d{1,2}";
        private static final String SPACE_REGEX = "\\s*";
        private static final String COST_REGEX = "\\d+(.\\d+)?";
        private static final String SLICE_REGEX = HOUR_REGEX + "-" + HOUR_REGEX + "h" + SPACE_REGEX + "@" + SPACE_REGEX + COST_REGEX;
        /**
         * The whole string must match, so leading or trailing whitespace is rejected; spaces are
         * allowed only around each @ and after each comma.
         */
        private static final String REGEX = SLICE_REGEX + "(," + SPACE_REGEX + SLICE_REGEX + ")*";

        /**
         * Parses each comma-separated slice by the positions of '-', 'h' and '@'; e.g. " 18-8h @
         * 0.06" yields from 18, to 8, cost 0.06, the trims removing the space left after the
         * comma.
         */
        private static List<TimeSlice> toTimeSlices(String costFunction) {
            if (!costFunction.matches(REGEX)) {
                throw new IllegalArgumentException("Cost function cost not match expected format (" + REGEX + "): " + costFunction);
            }
            String[] slices = costFunction.split(",");
            ArrayList<TimeSlice> result = new ArrayList<TimeSlice>();
            for (String slice : slices) {
                int fromHour = Integer.parseInt(slice.substring(0, slice.indexOf("-")).trim());
                int toHour = Integer.parseInt(slice.substring(slice.indexOf("-") + 1, slice.indexOf("h")).trim());
                double cost = Double.parseDouble(slice.substring(slice.indexOf("@") + 1).trim());
                result.add(new TimeSlice(fromHour, toHour, cost));
            }
            return result;
        }

        /**
         * Slices in the order given, which toString keeps and getCost scans; REGEX requires at
         * least one.
         */
        private final List<TimeSlice> timeSlices;

        /**
         * Syntax of example is: "8-18h @ 0.12, 18-8h @ 0.06".
         */
        public CostFunction(String costFunction) {
            this(toTimeSlices(costFunction));
        }

        /**
         * All 24 hours must be covered by the given time slices and there must be no overlaps.
         */
        CostFunction(List<TimeSlice> theTimeSlices) {
            // Only the copy is kept, while the sort below reorders the argument list, so the
            // overlap check walks slices by start hour whatever order they were written in.
            timeSlices = new ArrayList<TimeSlice>(theTimeSlices);
            Collections.sort(theTimeSlices);

            // check for overlaps
            if (timeSlices.size() != 1) {
                for (int i = 0; i < timeSlices.size(); i++) {
                    if (theTimeSlices.get(i).overlaps(theTimeSlices.get((i + 1) % theTimeSlices.size()))) {
                        throw new IllegalArgumentException("Time slice " + i + " overlaps: " + theTimeSlices);
                    }
                }
            }

            // check for gaps
            for (int i = 0; i < 24; i++) {
                boolean contains = false;
                for (TimeSlice timeSlice : timeSlices) {
                    contains = contains || timeSlice.contains(i);
                }
                if (!contains) {
                    throw new IllegalArgumentException("Time slice does not contain hour " + i + ": " + theTimeSlices);
                }
            }
        }

        /**
         * Returns the same text as toString, which the string constructor accepts, so the function
         * can be rebuilt from it.
         */
        public String getConstructionString() {
            return toString();
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            for (TimeSlice slice : timeSlices) {
                if (result.length() > 0)
                    result.append(", ");
                result.append(slice.toString());
            }
            return result.toString();
        }

        /**
         * Takes the UTC time of day in millis, shifts it by the location's offset, wraps to one
         * day, converts to whole hours and returns the cost of the first slice containing that
         * hour. E.g. 14:30 UTC at offset -8 gives 06:30, an hour of 6 or 7, which lies in 18-8h
         * under the default schedule and costs 0.06.
         */
        public double getCost(long utcTime, double timeZoneOffsetHours) {
            @SuppressWarnings("deprecation")
            long millis = TimeUtils.getTimeOfDayFromUtc(utcTime);
            // Fractional offsets such as 5.5 hours keep their minutes because the multiplication
            // happens before the cast.
            long timeZoneOffsetMillis = (long) (timeZoneOffsetHours * 60 * 60 * 1000);
            // Java's % keeps the sign, so a negative sum such as 02:00 UTC at offset -5 stays at
            // -3 hours here and is wrapped below.
            long millisAdjusted = (millis + timeZoneOffsetMillis) % (24 * 60 * 60 * 1000);
            // Adding 24 before the final modulo maps the rounded hour into 0 to 23, e.g. -3
            // becomes 21 and 24 becomes 0.
            @SuppressWarnings("deprecation")
            int hoursAdjusted = (int) TimeUtils.roundFromMillis(millisAdjusted, 60 * 60 * 1000);
            // just to be safe
            int hoursRounded = (hoursAdjusted + 24) % 24;

            for (TimeSlice timeSlice : timeSlices) {
                if (timeSlice.contains(hoursRounded)) {
                    return timeSlice.cost;
                }
            }
            // Reached only if no slice covers the computed hour; the constructor's gap check
            // covers hours 0 to 23.
            throw new IllegalStateException("No time slice contains " + hoursAdjusted + "h: " + timeSlices);
        }

        /**
         * One hour range with a price; a to-hour at or before the from-hour wraps past midnight,
         * so 18-8 covers 18:00 to 08:00.
         */
        private static final class TimeSlice implements Comparable<TimeSlice> {
            final int fromHour;
            final int toHour;
            final double cost;

            TimeSlice(int fromHour, int toHour, double cost) {
                this.fromHour = fromHour;
                this.toHour = toHour;
                this.cost = cost;
                // Fields are set before the check so the exception message can print them; hours
                // must be 0 to 24 and the cost must not be negative.
                if (fromHour < 0 || fromHour > 24 || toHour < 0 || toHour > 24 || cost < 0) {
                    throw new IllegalArgumentException("Invalid time slide: " + toString());
                }
            }

            /** true if hour is within, a strict subset of the range */
            boolean contains(int hour) {
                if (hour < 0 || hour > 24) {
                    throw new IllegalArgumentException("Hour " + hour + " is out of range (expect 0 to 24)");
                }
                return (fromHour <= hour && toHour > hour) || (fromHour <= hour && toHour <= fromHour && toHour < hour)
                        || (fromHour >= hour && toHour <= fromHour && toHour > hour);
            }

            /** if two time slices overlap or not */
            boolean overlaps(TimeSlice other) {
                for (int i = 0; i <= 23; i++) {
                    if (contains(i) && other.contains(i)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public int compareTo(TimeSlice other) {
                // Orders only by start hour; slices with the same start compare equal.
                return fromHour - other.fromHour;
            }

            @Override
            public String toString() {
                // Output such as 8-18h @ 0.12 matches REGEX, so it parses back through the string
                // constructor.
                return fromHour + "-" + toHour + "h @ " + currencyFormatterNoSymbol.format(cost);
            }
        }
    }

    /**
     * This formatter uses a fixed locale without grouping, and its output feeds getConstructionString and the
     * preference string.
     */
    private static NumberFormat currencyFormatterNoSymbol = NumberFormat.getNumberInstance(Locale.US);

    static {
        // Exactly two decimals, so 0.1 prints as 0.10 and costs with more places are rounded when
        // printed, losing precision in a print-and-parse round trip.
        currencyFormatterNoSymbol.setMinimumFractionDigits(2);
        currencyFormatterNoSymbol.setMaximumFractionDigits(2);
        // With grouping, 1234.5 would print as 1,234.50 and the comma would then be read as a
        // slice separator.
        currencyFormatterNoSymbol.setGroupingUsed(false);
    }

    /**
     * Bundles the per-location cost functions with the excluded locations; the sorted map needs
     * location ids that compare with each other.
     */
    public static class InterGeographyCostParameters {
        private Map<CloudProviderAccountAndLocationId, CostFunction> costFunctions = new TreeMap<CloudProviderAccountAndLocationId, CostFunction>();
        private Set<CloudProviderAccountAndLocationId> ignoredLocations = Collections.emptySet();

        /**
         * Reads schedules from cdm.prefs.geoCost and exclusions from cdm.policy.intergeo.excluded,
         * resolving ids against the given locations; every given location ends up with a schedule,
         * and a malformed schedule throws IllegalArgumentException.
         */
        public static InterGeographyCostParameters loadFromPreferences(Collection<MontereyActiveLocation> locations, InterGeographyLatencyPolicy.HasInterGeographyParameterPreferences prefProvider) {
            String costsStr = prefProvider.getPreference("cdm.prefs.geoCost");
            String ignoredLocsStr = prefProvider.getPreference("cdm.policy.intergeo.excluded");
            Map<CloudProviderAccountAndLocationId, InterGeographyCostPolicy.CostFunction> costFunctions = costFunctionsFromPreferenceString(locations, costsStr);
            List<CloudProviderAccountAndLocationId> ignoredLocations = ignoredGeographiesFromPreferenceString(locations, ignoredLocsStr);

            if (DmnLoggers.POLICY.isLoggable(Level.FINE)) DmnLoggers.POLICY.fine("POLICY " + NAME
                    + " loaded parameters from preferences: costs=" + costFunctions + "; ignored=" + ignoredLocations
                    + "; costStr=" + costsStr + "; ignoredStr=" + ignoredLocsStr);
            return new InterGeographyCostParameters(costFunctions, ignoredLocations);
        }

        private static List<CloudProviderAccountAndLocationId> ignoredGeographiesFromPreferenceString(Collection<MontereyActiveLocation> locations, String prefs) {
            List<CloudProviderAccountAndLocationId> result = new ArrayList<CloudProviderAccountAndLocationId>();
            // A null or blank preference yields no exclusions; ids are trimmed, an unknown id is
            // logged and dropped, and duplicates are removed later by the constructor's set copy.
            String[] locationStrs = prefs != null && prefs.trim().length() > 0 ? prefs.split(",") : new String[0];
            for (String locationId : locationStrs) {
                MontereyActiveLocation location = LocationUtils.findLocationById(locations, locationId.trim());
                if (location != null) {
                    CloudProviderAccountAndLocationId accountAndLocationId = LocationUtils.toAccountAndLocationId(location);
                    result.add(accountAndLocationId);
                } else {
                    LOG.warning("Unknown ignored location: not including " + locationId);
                }
            }
            return result;
        }

        /**
         * Creates a map from location name to {@link CostFunction}. Takes input of one string in the form: "aws-us-west-1=8-18h @ 0.12, 18-8h @
         * 0.06; azure-us-central-1=8-18h @ 0.22, 18-8h @ 0.16"
         */
        public static Map<CloudProviderAccountAndLocationId, CostFunction> costFunctionsFromPreferenceString(Collection<MontereyActiveLocation> locations, String prefString) {
            Map<CloudProviderAccountAndLocationId, CostFunction> result = new TreeMap<CloudProviderAccountAndLocationId, CostFunction>();

            if (prefString == null) {
                prefString = "";
            }
            // Entries are separated by ';' and split from their schedule at the first '='. An
            // empty entry is skipped and one without '=' is dropped silently; the schedule text is
            // not trimmed, so a space after '=' makes CostFunction reject it and the exception
            // ends the whole parse.
            for (String setting : prefString.split(";")) {
                if (setting.length() == 0) {
                    continue;
                }
                String[] bits = setting.split("=", 2);
                if (bits.length == 2) {
                    MontereyActiveLocation location = LocationUtils.findLocationById(locations, bits[0].trim());
                    if (location != null) {
                        CloudProviderAccountAndLocationId accountAndLocationId = LocationUtils.toAccountAndLocationId(location);
                        CostFunction cf = new CostFunction(bits[1]);
                        // A later entry for the same location replaces an earlier one.
                        result.put(accountAndLocationId, cf);
                    } else {
                        LOG.warning("Cost function ignored for unknown location " + bits[0] + ", read from cost preferences");
                    }
                }
            }

            // We want to balance over all locations avaliable
            // So if a location is missing from the preferences, default to 0.12/0.06 in 8-18/18-8 hr slices
            for (MontereyActiveLocation location : locations) {
                // Each given location lacking an entry gets ACTIVE_COST_FUNCTION, so the result
                // holds a key for every location; entries for unknown ids were already dropped
                // above.
                CloudProviderAccountAndLocationId accountAndLocationId = LocationUtils.toAccountAndLocationId(location);
                if (!result.containsKey(accountAndLocationId)) {
                    result.put(accountAndLocationId, CostFunction.ACTIVE_COST_FUNCTION);
                }
            }

            return result;
        }

        /**
         * Produces a preferences string set to given geographies and cost function from the given argument
         */
        public static String costFunctionsToPreferenceString(Map<CloudProviderAccountAndLocationId, CostFunction> costFunctions) {
            // Writes id=schedule for each entry, each followed by ';'; the trailing ';' yields no
            // extra entry when the string is split again.
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<CloudProviderAccountAndLocationId, CostFunction> g : costFunctions.entrySet()) {
                sb.append(g.getKey().getLocationId());
                sb.append("=");
                sb.append(g.getValue().toString());
                sb.append(";");
            }
            return sb.toString();
        }

        /**
         * Leaves the empty cost map and empty ignored set set up on the fields.
         */
        private InterGeographyCostParameters() {
        }

        public InterGeographyCostParameters(Map<CloudProviderAccountAndLocationId, CostFunction> costFunctions, Collection<CloudProviderAccountAndLocationId> ignoredLocations) {
            // The cost map is kept by reference, so addCostForGeo writes into the caller's map and
            // a policy built from these parameters reads that same map; the ignored locations are
            // copied into an immutable set.
            this.costFunctions = costFunctions;
            this.ignoredLocations = ImmutableSet.copyOf(ignoredLocations);
        }

        public Map<CloudProviderAccountAndLocationId, CostFunction> getCostFunctions() {
            return costFunctions;
        }

        public Set<CloudProviderAccountAndLocationId> getIgnoredLocations() {
            return ignoredLocations;
        }

        /**
         * Replaces any schedule already held for that location.
         */
        public void addCostForGeo(MontereyActiveLocation location, CostFunction c) {
            costFunctions.put(LocationUtils.toAccountAndLocationId(location), c);
        }

        /**
         * Null when the location has no schedule.
         */
        public CostFunction getCostForGeo(MontereyActiveLocation location) {
            return costFunctions.get(LocationUtils.toAccountAndLocationId(location));
        }

        @Override
        public String toString() {
            // The preference string, followed by ignored=... only when exclusions exist.
            return costFunctionsToPreferenceString(costFunctions) + (ignoredLocations.isEmpty() ? "" : "ignored=" + ignoredLocations);
        }
    }

    public InterGeographyCostPolicy(String name, CdmControlClientAspects.NodeListProvider activitySource, Dmn1NetworkInfo networkInfo, LegacyPolicySourceAndActor<String> policySource, RecommendationActor actor, OptimalNodeUtil policyUtil,
            CdmClock clock, InterGeographyCostParameters parameters) {
        // Only prepares state and the executor; nothing is checked until start. Costs receives the
        // parameters' cost map itself, so later changes to that map reach the policy.
        this.name = name;
        this.activitySource = activitySource;
        this.networkInfo = networkInfo;
        this.policySource = policySource;
        this.actor = actor;
        this.policyUtil = policyUtil;
        this.costs = new Costs(clock, parameters.costFunctions);
        // A null ignored set in the parameters becomes an empty set.
        this.ignoredLocations = parameters.ignoredLocations != null ? CollectionsUtils.unmodifiableCopy(parameters.ignoredLocations) : Collections.<CloudProviderAccountAndLocationId> emptySet();

        if (DmnLoggers.POLICY.isLoggable(Level.INFO)) DmnLoggers.POLICY.info("POLICY " + name + " created: costs=" + costs.costFunctions + "; ignored=" + ignoredLocations);

        // One thread runs every tick and every migration pass, so passes never overlap each other
        // and a long pass holds up later ticks.
        this.checker = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                String name = "LowestCostGeographyPolicy-checker";
                return CloudsoftThreadFactory.getInstance().newThread(name, r, false);
            }
        });
    }

    @Override
    public void start() {
        if (DmnLoggers.POLICY.isLoggable(Level.INFO)) DmnLoggers.POLICY.info("POLICY " + name + " starting");
        // Each call schedules a new fixed-rate task and overwrites checkerFuture, so only the
        // latest task can be cancelled by suspend.
        checkerFuture = checker.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    // Rebuilt every tick from the currently active locations; the pass runs only
                    // when this grouping differs from the stored one or a recheck is pending.
                    final Map<Double, Set<CloudProviderAccountAndLocationId>> newCheapest = costs.computeByCost(networkInfo.getActiveLocations());
                    if (requiresRecheck || !locationsByCost.equals(newCheapest)) {
                        // Stored before the pass so runWithLock reads this grouping and the next
                        // tick compares against it.
                        InterGeographyCostPolicy.this.locationsByCost = newCheapest;
                        getLockThenRun();
                    }
                } catch (RuntimeInterruptedException e) {
                    DmnLoggers.POLICY.log(Level.INFO, "Lowest-cost-geography policy interrupted", e);
                    // Re-asserts interruption on the checker thread after logging; the task itself
                    // keeps its schedule.
                    Thread.currentThread().interrupt();
                } catch (Throwable t) {
                    DmnLoggers.POLICY.log(Level.WARNING, "Error in lowest-cost-geography policy", t);
                    // Rethrowing makes the executor suppress all later runs of this task, so after
                    // any other failure the policy stays idle until start is called again.
                    throw ExceptionUtils.throwRuntime(t);
                }
            }
        }, 0, COST_CHECK_PERIOD, TimeUnit.MILLISECONDS);
    }

    @Override
    public void suspend() {
        if (DmnLoggers.POLICY.isLoggable(Level.INFO)) DmnLoggers.POLICY.info("POLICY " + name + " suspending");
        if (checkerFuture != null) {
            // Cancels with interruption of a pass in progress; the executor stays alive, so start
            // can schedule again.
            checkerFuture.cancel(true);
            checkerFuture = null;
        }
    }

    @Override
    public void dispose() {
        if (DmnLoggers.POLICY.isLoggable(Level.INFO)) DmnLoggers.POLICY.info("POLICY " + name + " disposing");
        // Stops the executor for good, interrupting any running pass; the executor rejects the
        // task a later start would schedule.
        checker.shutdownNow();
    }

    @Override
    public void updateConfiguration(DmnPolicyManager.PolicyConfiguration config) {
        if (!(config instanceof DmnPolicyManager.LowestCostGeographyPolicyConfiguration)) {
            throw new IllegalArgumentException("Unexpected policy configuration: " + config);
        }
        InterGeographyCostParameters params = ((DmnPolicyManager.LowestCostGeographyPolicyConfiguration) config).params;
        
        if (DmnLoggers.POLICY.isLoggable(Level.INFO)) DmnLoggers.POLICY.info("POLICY " + name + " updating configuration: costs=" + params.costFunctions + "; ignored=" + params.ignoredLocations+"; oldCosts="+costs.costFunctions+"; oldIgnored="+ignoredLocations);
        
        costs.updateCostFunctions(params.costFunctions);
        ignoredLocations = params.ignoredLocations != null ? CollectionsUtils.unmodifiableCopy(params.ignoredLocations) : Collections.<CloudProviderAccountAndLocationId> emptySet();
        requiresRecheck = true;
    }

    @Override
    public void updateConfiguration() {
        //ignored
    }

    /**
     * Dirty-node notifications play no part; segments are reconsidered only by the periodic task.
     */
    @Override
    public void checkAndApplyOn(Collection<NodeId> dirtyNodes) {
        //ignored
    }

    @Override
    public LegacyPolicySourceAndActor<String> getDataProvider() {
        return policySource;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Holds the schedules and the clock and turns them into the cost grouping; it also reads the
     * policy's ignoredLocations and activitySource.
     */
    private class Costs {
        private final CdmClock clock;
        private volatile Map<CloudProviderAccountAndLocationId, CostFunction> costFunctions;

        Costs(CdmClock clock, Map<CloudProviderAccountAndLocationId, CostFunction> costFunctions) {
            this.clock = clock;
            this.costFunctions = costFunctions;
        }

        /**
         * Swapped as a whole; the volatile field lets the checker thread see the new map on its
         * next tick.
         */
        public void updateCostFunctions(Map<CloudProviderAccountAndLocationId, CostFunction> costFunctions) {
            this.costFunctions = costFunctions;
        }

        /**
         * Evaluates each schedule in its location's local time, skipping schedules for locations
         * not currently active. A location joins the group for its cost only if it hosts a
         * mediator and is not excluded. E.g. A at 0.06, B at 0.12 and C at 0.06 give {0.06=[A, C],
         * 0.12=[B]}, ascending by cost, with equal-cost locations in schedule-map order.
         */
        private Map<Double, Set<CloudProviderAccountAndLocationId>> computeByCost(Collection<MontereyActiveLocation> activeLocations) {
            Map<Double, Set<CloudProviderAccountAndLocationId>> result = new TreeMap<Double, Set<CloudProviderAccountAndLocationId>>();
            Map<MontereyActiveLocation, String> costsForLogging = new LinkedHashMap<MontereyActiveLocation, String>();
            // Read once so all locations are priced at the same instant.
            long utcTime = clock.getTimeUtc();

            for (Map.Entry<CloudProviderAccountAndLocationId, CostFunction> entry : costFunctions.entrySet()) {
                CloudProviderAccountAndLocationId accountAndLocationId = entry.getKey();
                MontereyActiveLocation location = LocationUtils.findLocationById(activeLocations, accountAndLocationId);
                if (location == null) {
                    continue;
                }
                CostFunction func = entry.getValue();
                double cost = func.getCost(utcTime, LocationUtils.getTimeZoneOffsetHours(location.getLocation()));
                boolean hasMediators = hasMediators(location);
                boolean isIgnored = LocationUtils.containsLocation(ignoredLocations, accountAndLocationId);

                if (DmnLoggers.POLICY.isLoggable(Level.FINEST)) {
                    costsForLogging.put(location, "cost=" + cost + ",hasMediators=" + hasMediators + ",ignored=" + isIgnored);
                }

                // Locations failing either test are left out of every group, and an empty result
                // makes runWithLock do nothing.
                if (hasMediators && !isIgnored) {
                    Set<CloudProviderAccountAndLocationId> areasWithThisCost = result.get(cost);
                    if (areasWithThisCost == null) {
                        areasWithThisCost = new LinkedHashSet<CloudProviderAccountAndLocationId>();
                        result.put(cost, areasWithThisCost);
                    }
                    areasWithThisCost.add(accountAndLocationId);
                }
            }

            if (DmnLoggers.POLICY.isLoggable(Level.FINEST)) {
                DmnLoggers.POLICY.finest("policy " + name + " found locations sorted by cost " + result + ": " + TimeUtils.makeDateString(utcTime) + "; " + costsForLogging);
            }
            return result;
        }

        /**
         * True as soon as one node in the location is a mediator; a location with no nodes gives
         * false.
         */
        private boolean hasMediators(MontereyActiveLocation location) {
            List<NodeRecord> nodes = activitySource.getNodesInLocation(location);
            for (NodeRecord node : nodes) {
                if (Dmn1NodeTypes.isMediator(node)) {
                    return true;
                }
            }
            return false;
        }
    }
    /**
     * Requests that we run this policy in a controlled manner. Ensures that we do not overlap any other policies:
     * will wait for other ongoing policies to have the same data source to terminate, and will do so on all nodes.
     */
    private void getLockThenRun() {
        if (DmnLoggers.POLICY.isLoggable(Level.FINEST)) {
            DmnLoggers.POLICY.finest("policy " + name + " waiting on synch lock");
        }
        // take a global lock on mediators, to wait for the other policies
        AbstractCommonElasticityPolicy.runWithMutex(getDataProvider().getAbbr(), "all nodes", getDataProvider(), new Runnable() {
            @Override
            public void run() {
                runWithLock();
            }
        });
    }
    
    private void runWithLock() {
        // Works on one snapshot of the grouping stored by the tick.
        Map<Double, Set<CloudProviderAccountAndLocationId>> locsByCost = locationsByCost;
        // Cleared before the pass so a segment that cannot move now, or a configuration update
        // arriving meanwhile, can raise it again for the next tick.
        requiresRecheck = false;

        // Empty when no active, non-excluded location with a mediator has a schedule.
        if (locsByCost.isEmpty()) {
            if (DmnLoggers.POLICY.isLoggable(Level.FINE)) DmnLoggers.POLICY.fine("POLICY " + name + " could not determine cheapest location");
            return;
        }
        Map<String, NodeId> oldAllocations = networkInfo.getSegmentAllocations();
        Map<NodeId, NodeSummary> nodeSummaries = networkInfo.getNodeSummaries();

        for (Map.Entry<String, NodeId> entry : oldAllocations.entrySet()) {
            String segment = entry.getKey();
            NodeId oldMediator = entry.getValue();
            // Null when the current mediator has no node summary.
            CloudProviderAccountAndLocationId oldAccountAndLocationId = nodeSummaries.containsKey(oldMediator) ? nodeSummaries.get(oldMediator).getMontereyLocationAndAccountId(): null;

            // Segments sitting in an excluded location stay where they are, so excluded locations
            // neither gain nor lose segments through this policy.
            if (LocationUtils.containsLocation(ignoredLocations, oldAccountAndLocationId)) {
                if (DmnLoggers.POLICY.isLoggable(Level.FINER)) DmnLoggers.POLICY.finest("POLICY " + name + " ignoring " + segment + " in "+oldMediator+"@"+oldAccountAndLocationId+", because location is in ignored-set");
                continue;
            } 
            if (!getDataProvider().isItemMoveable(segment)) {
                // may already be in one of the desired locations, but cannot move it (e.g. we might have
                // already started moving it).
                if (LOG.isLoggable(Level.FINE)) LOG.fine("POLICY " + name + " skipping migration of " + segment + ", it is not moveable from "+oldMediator+"@"+oldAccountAndLocationId);
                // Forces another pass on the next tick so the segment is retried even if costs do
                // not change.
                requiresRecheck = true;
                continue;
            }
            
            // The current mediator's record, needed by moveSegment.
            NodeRecord oldMediatorRecord = activitySource.lookup(oldMediator);
            
            // Groups are visited from cheapest up. The segment stays put once a group containing
            // its current location is reached; otherwise it goes to the first group with a
            // qualifying mediator. E.g. if the cheapest group has no mediator meeting the
            // segment's constraint and the segment already sits in the second group, it is left
            // there.
            for (Set<CloudProviderAccountAndLocationId> cheapestLocs : locsByCost.values()) {
                if (cheapestLocs.contains(oldAccountAndLocationId)) {
                    if (DmnLoggers.POLICY.isLoggable(Level.FINEST)) DmnLoggers.POLICY.finest("POLICY " + name + " detected " + segment+" should be in "+cheapestLocs+", and it already is at "+oldMediator+"@"+oldAccountAndLocationId);
                    break;
                }
                // Candidates are mediators meeting the segment's location constraint, then
                // narrowed to this group's locations.
                LocationConstraint c = networkInfo.getSegmentSummary(segment).getLocationConstraint();
                Collection<NodeSummary> candidates = policyUtil.getFilteredNodeSummaries(Dmn1NodeType.M, c, null, null, null);
                Collection<NodeId> candidatesInGeo = LocationUtils.filterNodesByLocations(cheapestLocs, candidates);

                if (candidatesInGeo.isEmpty()) {
                    if (DmnLoggers.POLICY.isLoggable(Level.FINER)) DmnLoggers.POLICY.finest("POLICY " + name + " detected " + segment + " should be in " + cheapestLocs + ", but no mediators there satisfying constraints; " +
                                                                                            "trying next cheapest set of locations");
                    // This could happen (e.g. if want to run in azure but can't because no mediator there)
                    continue;
                }

                // TODO Unclear whether would be better to do findClosestMediator (if feature implemented)
                NodeId newMediator = policyUtil.findLeastLoadedMediator(candidatesInGeo);
                // Record of the least-loaded candidate chosen above, passed to moveSegment as the
                // target.
                NodeRecord newMediatorRecord = activitySource.lookup(newMediator);
                try {
                    if (DmnLoggers.POLICY.isLoggable(Level.INFO)) DmnLoggers.POLICY.info("POLICY " + name + " detected " + segment+" should be in "+newMediator+"@"+cheapestLocs+", moving from "+oldMediator+"@"+oldAccountAndLocationId);
                    // At most one move is issued per segment per pass; the break ends the search
                    // through cost groups.
                    actor.moveSegment(segment, oldMediatorRecord, newMediatorRecord);
                    break;

                } catch (RuntimeInterruptedException e) {
                    // Interruption is not handled here; it leaves the pass and the remaining
                    // segments are not visited.
                    throw e;

                } catch (Exception e) {
                    // Any other failure is logged and ends the search for this segment without
                    // raising requiresRecheck, so the segment is reconsidered only when some later
                    // pass is triggered.
                    DmnLoggers.POLICY.log(Level.WARNING, "POLICY " + name + " detected " + segment+" should be in "+newMediator+"@"+cheapestLocs+", but can't move it from "+oldMediator+"@"+oldAccountAndLocationId+": "+e, e);
                    // try another mediator?
                    // TODO allow policy move to be undone, and record segments moved already (to avoid infinite loop)
                    break;
                }
            }
        }

    }

}
