/*
 * Builds the policy runners that scale and place the mediator, M_ROUTER and T_PROXY node pools,
 * and adapts user-supplied policies to the same runner interface. Each watermark and geography
 * method follows one recipe. It adds an activity-model subgroup filtered by node type and
 * location, then wraps a plumbing actor in an adjusting actor and then a logging actor. It pairs a
 * pool policy source with a policy and hands the result to newPolicyRunnerWithListeners. That
 * method registers controller listeners on start and undoes everything on dispose. The node-pool
 * elasticity runner instead only activates or deactivates a location on the single provisioning
 * actor that this factory creates and every plumbing actor shares.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.CdmEventDispatcher;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.NodeListProvider;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.deployment.LocationConstraintFactory;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.network.control.plane.OptimalNodeUtilImpls.OptimalNodeUsingLegacyInfo;
import com.soltator.monterey.network.control.policy.AbstractPolicyRunner;
import com.soltator.monterey.network.control.policy.AdjustingRecommendationActor;
import com.soltator.monterey.network.control.policy.AggregatePolicyRunner;
import com.soltator.monterey.network.control.policy.BasicWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.policy.DmnPolicyManager.NodePoolElasticityPolicyConfiguration;
import com.soltator.monterey.network.control.policy.DmnPolicyManager.PolicyConfiguration;
import com.soltator.monterey.network.control.policy.InterGeographyCostPolicy;
import com.soltator.monterey.network.control.policy.InterGeographyCostPolicy.InterGeographyCostParameters;
import com.soltator.monterey.network.control.policy.InterGeographyLatencyPolicy;
import com.soltator.monterey.network.control.policy.InterGeographyLatencyPolicy.InterGeographyLatencyParameters;
import com.soltator.monterey.network.control.policy.LegacyPolicy;
import com.soltator.monterey.network.control.policy.LegacyPolicySourceAndActor;
import com.soltator.monterey.network.control.policy.LoggingRecommendationActor;
import com.soltator.monterey.network.control.policy.NodePoolElasticityParameters;
import com.soltator.monterey.network.control.policy.PlumbingRecommendationActor;
import com.soltator.monterey.network.control.policy.PolicyNodePoolSourceLegacyAbstract.MRouterPoolPolicySource;
import com.soltator.monterey.network.control.policy.PolicyNodePoolSourceLegacyAbstract.MediatorPoolPolicySourceAndActor;
import com.soltator.monterey.network.control.policy.PolicyNodePoolSourceLegacyAbstract.TProxyPoolPolicySource;
import com.soltator.monterey.network.control.policy.PolicyRunner.DelegatingPolicyRunner;
import com.soltator.monterey.network.control.policy.PolicyRunner.PolicyRunnerQueueable;
import com.soltator.monterey.network.control.policy.ProvisioningRecommendationActor;
import com.soltator.monterey.network.control.policy.RecommendationActor;
import com.soltator.monterey.network.control.policy.RecommendationActor.WithCallback;
import com.soltator.monterey.network.control.policy.SimplifiedWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.policy.SinglePolicyRunner;
import com.soltator.monterey.network.control.policy.WatermarkAndFollowerElasticityPolicy;
import com.soltator.monterey.network.control.policy.WatermarkElasticityPolicy;
import com.soltator.monterey.network.control.userpolicy.UserPolicyConfig;
import com.soltator.monterey.network.control.userpolicy.api.NetworkAction;
import com.soltator.monterey.network.control.userpolicy.api.UserPolicy;
import com.soltator.monterey.network.control.userpolicy.api.UserPolicyFactory;
import com.soltator.monterey.network.control.userpolicy.api.UserPolicyHelper;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.Loggers;
import com.soltator.util.condition.Filter;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Holds the shared collaborators once, so each factory method needs only a name, a location and a
 * configuration.
 */
class PolicyFactory {

    private static final Logger LOG = Loggers.getLogger(PolicyFactory.class);

    /**
     * Passed as the period to each SinglePolicyRunner built in newPolicyRunnerWithListeners, so
     * every runner made here uses the same period.
     */
    public static final long ELASTICITY_POLICY_PERIOD = 100;

    public static final long INTER_GEOGRAPHY_POLICY_PERIOD = 1000;

    private final LegacyDmn1NetworkInfo legacyNetworkInfo;
    private final Dmn1NetworkInfo networkInfo;
    /**
     * Parent model that every policy subgroup is added to; the optimal-node utility in the
     * geography policies also reads it whole, not the per-policy subgroup.
     */
    private final NodeGroupActivityModelSet.WithSubGroups activityModel;
    private final CdmEventDispatcher controller;
    private final LegacyDmn1Plumber legacyPlumber;
    /**
     * Supplies the node list to policy sources and actors; dispose removes a policy's subgroup
     * through this provider's network activity model set.
     */
    private final com.soltator.monterey.control.controltool.CdmControlClientAspects.NodeListProvider activitySource;
    /**
     * Returned live by LegacyPolicyHelper.getClock and passed to the lowest-cost policy.
     */
    private volatile CdmClock clock;

    /**
     * These three are used together only to build a LegacyNetworkHandle for each user-policy
     * action in runAction.
     */
    private final ManagementNodePlumber rawPlumber;
    private final Dmn1PlumberInternalAsync plumber;
    private final Dmn1ProvisionerInternalAsync provisioner;

    /**
     * Created once in the constructor and shared by the elasticity runners and by every
     * PlumbingRecommendationActor this factory builds, so all of them act on one set of activated
     * locations.
     */
    private final ProvisioningRecommendationActor provisioningActor;

    public PolicyFactory(NodeGroupActivityModelSet.WithSubGroups activityModel, CdmEventDispatcher controller,
            LegacyDmn1Plumber legacyPlumber, NodeListProvider nodeListProvider,
            LegacyDmn1NetworkInfo legacyNetworkInfo, Dmn1NetworkInfo networkInfo, CdmClock clock,
            ManagementNodePlumber rawPlumber, Dmn1PlumberInternalAsync plumber,
            Dmn1ProvisionerInternalAsync provisioner) {
        this.activityModel = activityModel;
        this.controller = controller;
        this.legacyPlumber = legacyPlumber;
        this.activitySource = nodeListProvider;
        this.legacyNetworkInfo = legacyNetworkInfo;
        this.networkInfo = networkInfo;
        this.clock = clock;

        this.rawPlumber = rawPlumber; 
        this.plumber = plumber;
        this.provisioner = provisioner;

        // Built after all fields are set, from the same provisioner, plumber, controller, node
        // list and network info that the other policies use.
        this.provisioningActor = new ProvisioningRecommendationActor(provisioner, legacyPlumber, controller,
                nodeListProvider, networkInfo);
    }

    /**
     * Returns a runner that does no periodic work and ignores every event. Its whole effect is to
     * switch the location on or off in the shared provisioning actor, using the parameters held in
     * paramsRef. The name is only reported by getName.
     */
    public PolicyRunnerQueueable createNodePoolElasticityPolicy(String name,
            final MontereyActiveLocation location, final NodePoolElasticityParameters params) {
        PolicyRunnerQueueable result = new PolicyRunnerQueueable() {
            private final AtomicBoolean suspended = new AtomicBoolean(false);
            private final AtomicBoolean disposed = new AtomicBoolean(false);
            // Holds the current parameters so that a later updateConfiguration changes what every
            // subsequent activation passes to the provisioning actor.
            private final AtomicReference<NodePoolElasticityParameters> paramsRef = new AtomicReference<NodePoolElasticityParameters>(
                    params);

            @Override
            public void start() {
                // Activates the location with whatever parameters paramsRef holds at this moment.
                provisioningActor.activateLocation(location.getLocation(), paramsRef.get());
            }

            @Override
            public boolean isDisposed() {
                return disposed.get();
            }

            @Override
            public void dispose() {
                // The actor is told to deactivate before the flag flips, so isDisposed reports
                // true only after the location has been released.
                provisioningActor.deactivateLocation(location.getLocation());
                disposed.set(true);
            }

            @Override
            public boolean isSuspended() {
                return suspended.get();
            }

            @Override
            public void setSuspended(boolean newVal) {
                // Suspending deactivates the location and resuming reactivates it with the latest
                // parameters. The flag is stored only after the actor call, so if that call
                // throws, the reported state is unchanged.
                if (newVal) {
                    provisioningActor.deactivateLocation(location.getLocation());
                } else {
                    provisioningActor.activateLocation(location.getLocation(), paramsRef.get());
                }
                suspended.set(newVal);
            }

            @Override
            public String getStatus() {
                // Disposed takes precedence: a runner that was suspended and then disposed reports
                // "disposed", not "suspended".
                return isDisposed() ? "disposed" : (isSuspended() ? "suspended" : "active");
            }

            @Override
            public String getName() {
                return name;
            }

            // Node, load, handover and switchover callbacks are deliberately empty; this runner
            // acts only through the activate and deactivate calls above.
            public void onNodeProvisioned(NodeRecord machine) {
            }

            public void onNodeRolledOut(NodeRecord machine) {
            }

            public void onNodeReverted(NodeRecord machine) {
            }

            public void onNodeReleased(NodeRecord machine) {
            }

            public void onWorkrateReport(WorkrateReport report) {
            }

            public void onMachineLoadReport(MachineLoadReport report) {
            }

            public void onHandoverStart(String transitionId, String segmentName, NodeId oldMediator,
                    NodeId newMediator) {
            }

            public void onHandoverComplete(String transitionId) {
            }

            public void onHandoverFailure(String transitionId, String reason) {
            }

            public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segmentName,
                    NodeId oldMediator, NodeId newMediator) {
            }

            public void onSwitchoverStart(String transitionId, NodeId nodeBeingReRouted, NodeId oldRouter,
                    NodeId newRouter) {
            }

            public void onSwitchoverComplete(String transitionId) {
            }

            public void onSwitchoverFailure(String transitionId, String reason) {
            }

            public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted,
                    NodeId oldRouter, NodeId newRouter) {
            }

            @Override
            public void updateConfiguration(PolicyConfiguration config) {
                // The cast throws ClassCastException for any configuration that is not a
                // NodePoolElasticityPolicyConfiguration, and in that case paramsRef is left
                // unchanged.
                paramsRef.set(((NodePoolElasticityPolicyConfiguration)config).params);

                // When active, the location is deactivated and reactivated so the new parameters
                // take effect at once. When suspended, they are only stored and are applied by the
                // next setSuspended(false).
                if (!isSuspended()) {
                    // redeploy changed
                    provisioningActor.deactivateLocation(location.getLocation());
                    provisioningActor.activateLocation(location.getLocation(), paramsRef.get());
                }
            }

            // The no-argument update and the queue methods do nothing, because this runner keeps
            // no per-node state to refresh.
            public void updateConfiguration() {
            }

            public void queueUpdatePoolOnly() { }

            public void queueUpdate(NodeId nodeId) { }

            public void queueUpdateAllNodes() { }
        };
        return result;
    }

    /**
     * Groups three runners under the given name: a default mediator policy plus non-follower
     * M_ROUTER and T_PROXY policies. All three share the location and configuration. Each is
     * passed a null name, so it falls back to its own default name.
     */
    public AbstractPolicyRunner createWatermarkPolicyNonFollower(String name, String locationAbbr, LocationConstraint locationConstraint,
            BasicWatermarkPolicyConfiguration config) {
        AggregatePolicyRunner result = new AggregatePolicyRunner(name);

        result.add(createDefaultMediatorPolicy(null, locationAbbr, locationConstraint, config));
        result.add(createNonFollowerMrPolicy(null, locationAbbr, locationConstraint, config));
        result.add(createNonFollowerTpPolicy(null, locationAbbr, locationConstraint, config));

        return result;
    }

    /**
     * Converts the simplified configuration to a basic one and delegates to the overload below, so
     * both entry points build identical runners.
     */
    public PolicyRunnerQueueable createBasicWatermarkPolicy(String name, String locationAbbr, LocationConstraint locationConstraint, SimplifiedWatermarkPolicyConfiguration simplifiedConfig) {

        BasicWatermarkPolicyConfiguration basicConfig = simplifiedConfig.toBasicConfiguration();
        return createBasicWatermarkPolicy(name, locationAbbr, locationConstraint, basicConfig);
    }
    
    /**
     * Same grouping as createWatermarkPolicyNonFollower, but the router and proxy parts use
     * WatermarkAndFollowerElasticityPolicy instead of the plain watermark policy.
     */
    public PolicyRunnerQueueable createBasicWatermarkPolicy(String name, String locationAbbr, LocationConstraint locationConstraint,
            BasicWatermarkPolicyConfiguration config) {
        AggregatePolicyRunner result = new AggregatePolicyRunner(name);
        result.add(createDefaultMediatorPolicy(null, locationAbbr, locationConstraint, config));
        result.add(createFollowerMrPolicy(null, locationAbbr, locationConstraint, config));
        result.add(createFollowerTpPolicy(null, locationAbbr, locationConstraint, config));

        return result;
    }

    /**
     * Builds one mediator policy spanning all locations (ANYWHERE) that moves mediators between
     * geographies according to the latency parameters. nodeConfig configures the mediator pool
     * source.
     */
    public PolicyRunnerQueueable createInterGeographyLatencyPolicy(String name, 
            InterGeographyLatencyParameters parameters,
            BasicWatermarkPolicyConfiguration nodeConfig) {
        // A null name falls back to a fixed default, so passing null is allowed.
        if (name == null) name = "Inter-Geography Policy";

        NodeGroupActivityModelSet activity = newActivityModelGroup(Dmn1NodeTypes.MEDIATOR, LocationConstraintFactory.ANYWHERE);
        AdjustingRecommendationActor adjustingActor = newAdjustingRecommendationActor(Dmn1NodeTypes.MEDIATOR, LocationConstraintFactory.ANYWHERE, activity);
        // The policy and its source get the logging wrapper, while the runner receives the bare
        // adjusting actor so that dispose can release it.
        RecommendationActor actorForPolicy = new LoggingRecommendationActor(adjustingActor);

        LegacyPolicySourceAndActor<String> policySource = 
                new MediatorPoolPolicySourceAndActor("IG", "", activitySource, 
                        activity.getGroupBehaviourPredicted(), 
                        actorForPolicy, networkInfo, legacyNetworkInfo,
                        nodeConfig);

        // Built over the full activity model rather than the per-policy subgroup, so node choices
        // can consider the whole network.
        OptimalNodeUtil policyUtil = new OptimalNodeUsingLegacyInfo(legacyNetworkInfo, activityModel, activitySource);
        LegacyPolicy policy = new InterGeographyLatencyPolicy(name, activitySource, 
                networkInfo, legacyNetworkInfo, policySource, actorForPolicy, policyUtil, parameters);

        return newPolicyRunnerWithListeners(policy, adjustingActor, activity);
    }

    /**
     * Same construction as the latency policy, but it builds InterGeographyCostPolicy, which also
     * receives the clock and no legacy network info.
     */
    public PolicyRunnerQueueable createLowestCostGeographyPolicy(String name, 
            InterGeographyCostParameters parameters,
            BasicWatermarkPolicyConfiguration nodeConfig) {

        if (name == null) name = "Lowest-Cost-Geography Policy";

        NodeGroupActivityModelSet activity = newActivityModelGroup(Dmn1NodeTypes.MEDIATOR, LocationConstraintFactory.ANYWHERE);
        AdjustingRecommendationActor adjustingActor = newAdjustingRecommendationActor(Dmn1NodeTypes.MEDIATOR, LocationConstraintFactory.ANYWHERE, activity);
        RecommendationActor actorForPolicy = new LoggingRecommendationActor(adjustingActor);

        LegacyPolicySourceAndActor<String> policySource = 
                new MediatorPoolPolicySourceAndActor("LowestCostGeography", "", activitySource, 
                        activity.getGroupBehaviourPredicted(), 
                        actorForPolicy, networkInfo, legacyNetworkInfo,
                        nodeConfig);

        OptimalNodeUtil policyUtil = new OptimalNodeUsingLegacyInfo(legacyNetworkInfo, activityModel, activitySource);
        // Unlike the latency policy, this one is given the factory's clock together with the cost
        // parameters.
        LegacyPolicy policy = new InterGeographyCostPolicy(name, activitySource, networkInfo, policySource, 
                actorForPolicy, policyUtil, clock, parameters);

        return newPolicyRunnerWithListeners(policy, adjustingActor, activity);
    }   

    /**
     * Watermark scaling for mediators within the location constraint. locationAbbr is handed to
     * the mediator pool source, and a null name becomes "Watermark-Mediators-Everywhere".
     */
    public PolicyRunnerQueueable createDefaultMediatorPolicy(String name, String locationAbbr, LocationConstraint locationConstraint,
            BasicWatermarkPolicyConfiguration config) {
        if (name == null) name = "Watermark-Mediators-Everywhere";

        // The subgroup accepts only mediator records whose location passes the constraint, and the
        // policy source reads its predicted group behaviour from it.
        NodeGroupActivityModelSet activity = newActivityModelGroup(Dmn1NodeTypes.MEDIATOR, locationConstraint);
        AdjustingRecommendationActor adjustingActor = newAdjustingRecommendationActor(Dmn1NodeTypes.MEDIATOR, locationConstraint, activity);
        RecommendationActor actorForPolicy = new LoggingRecommendationActor(adjustingActor);

        LegacyPolicySourceAndActor<String> policySource = 
                new MediatorPoolPolicySourceAndActor(locationAbbr, 
                        activitySource, activity.getGroupBehaviourPredicted(), 
                        actorForPolicy, networkInfo, legacyNetworkInfo, config);

        LegacyPolicy policy = new WatermarkElasticityPolicy(name, policySource);

        return newPolicyRunnerWithListeners(policy, adjustingActor, activity);
    }

    /**
     * Watermark scaling for M_ROUTER nodes without the follower behaviour. The pool source is
     * keyed by NodeId, whereas the mediator source is keyed by String.
     */
    public PolicyRunnerQueueable createNonFollowerMrPolicy(String name, String locationAbbr, LocationConstraint locationConstraint,
            BasicWatermarkPolicyConfiguration config) {
        if (name == null) name = "Load-Balance-and-Scale-Watermark-MR-NonFollower";

        NodeGroupActivityModelSet activity = newActivityModelGroup(Dmn1NodeTypes.M_ROUTER, locationConstraint);
        AdjustingRecommendationActor adjustingActor = newAdjustingRecommendationActor(Dmn1NodeTypes.M_ROUTER, locationConstraint, activity);
        RecommendationActor actorForPolicy = new LoggingRecommendationActor(adjustingActor);

        LegacyPolicySourceAndActor<NodeId> policySource = 
                new MRouterPoolPolicySource(locationAbbr, 
                        activitySource, activity.getGroupBehaviourPredicted(), 
                        actorForPolicy, legacyNetworkInfo, config);

        LegacyPolicy policy = new WatermarkElasticityPolicy(name, policySource);

        return newPolicyRunnerWithListeners(policy, adjustingActor, activity);
    }

    /**
     * Watermark scaling for T_PROXY nodes without the follower behaviour, built the same way as
     * the M_ROUTER variant but with TProxyPoolPolicySource.
     */
    public PolicyRunnerQueueable createNonFollowerTpPolicy(String name, String locationAbbr, LocationConstraint locationConstraint,
            BasicWatermarkPolicyConfiguration config) {
        if (name == null) name = "Load-Balance-and-Scale-Watermark-TP-NonFollower";

        NodeGroupActivityModelSet activity = newActivityModelGroup(Dmn1NodeTypes.T_PROXY, locationConstraint);
        AdjustingRecommendationActor adjustingActor = newAdjustingRecommendationActor(Dmn1NodeTypes.T_PROXY, locationConstraint, activity);
        RecommendationActor actorForPolicy = new LoggingRecommendationActor(adjustingActor);

        LegacyPolicySourceAndActor<NodeId> policySource = 
                new TProxyPoolPolicySource(locationAbbr, 
                        activitySource, activity.getGroupBehaviourPredicted(), 
                        actorForPolicy, legacyNetworkInfo, config);

        LegacyPolicy policy = new WatermarkElasticityPolicy("Watermark-TP-Everywhere", policySource);

        return newPolicyRunnerWithListeners(policy, adjustingActor, activity);
    }

    /**
     * Same M_ROUTER setup as the non-follower variant; only the policy class differs.
     */
    public PolicyRunnerQueueable createFollowerMrPolicy(String name, String locationAbbr, LocationConstraint locationConstraint,
            BasicWatermarkPolicyConfiguration config) {
        if (name == null) name = "Load-Balance-and-Scale-Watermark-MR-Follower";

        NodeGroupActivityModelSet activity = newActivityModelGroup(Dmn1NodeTypes.M_ROUTER, locationConstraint);
        AdjustingRecommendationActor adjustingActor = newAdjustingRecommendationActor(Dmn1NodeTypes.M_ROUTER, locationConstraint, activity);
        RecommendationActor actorForPolicy = new LoggingRecommendationActor(adjustingActor);

        LegacyPolicySourceAndActor<NodeId> policySource = 
                new MRouterPoolPolicySource(locationAbbr, 
                        activitySource, activity.getGroupBehaviourPredicted(), 
                        actorForPolicy, legacyNetworkInfo, config);

        LegacyPolicy policy = new WatermarkAndFollowerElasticityPolicy(name, policySource);

        return newPolicyRunnerWithListeners(policy, adjustingActor, activity);
    }

    /**
     * Same T_PROXY setup as the non-follower variant, wrapped in
     * WatermarkAndFollowerElasticityPolicy.
     */
    public PolicyRunnerQueueable createFollowerTpPolicy(String name, String locationAbbr, LocationConstraint locationConstraint,
            BasicWatermarkPolicyConfiguration config) {
        if (name == null) name = "Load-Balance-and-Scale-Watermark-TP-Follower";

        NodeGroupActivityModelSet activity = newActivityModelGroup(Dmn1NodeTypes.T_PROXY, locationConstraint);
        AdjustingRecommendationActor adjustingActor = newAdjustingRecommendationActor(Dmn1NodeTypes.T_PROXY, locationConstraint, activity);
        RecommendationActor actorForPolicy = new LoggingRecommendationActor(adjustingActor);

        LegacyPolicySourceAndActor<NodeId> policySource = 
                new TProxyPoolPolicySource(locationAbbr, 
                        activitySource, activity.getGroupBehaviourPredicted(), 
                        actorForPolicy, legacyNetworkInfo, config);

        LegacyPolicy policy = new WatermarkAndFollowerElasticityPolicy(name, policySource);

        return newPolicyRunnerWithListeners(policy, adjustingActor, activity);
    }

    /**
     * Wraps a policy in a SinglePolicyRunner whose listener registration is switched off, so this
     * delegate can tie registration to start and removal to dispose. The activity subgroup and
     * adjusting actor may be null, as user policies pass.
     */
    private PolicyRunnerQueueable newPolicyRunnerWithListeners(final LegacyPolicy policy,
            final AdjustingRecommendationActor adjustingActor, final NodeGroupActivityModelSet activity) {
        final SinglePolicyRunner policyRunner = new SinglePolicyRunner(policy, ELASTICITY_POLICY_PERIOD, /*addListenersAutomatically*/ false);
        return new DelegatingPolicyRunner(policyRunner) {
            @Override
            public void start() {
                // All four listener kinds are added before the delegate starts, so the runner
                // receives events from the moment its policy begins running.
                controller.addNodeLifecycleListener(policyRunner);
                controller.addLoadListener(policyRunner);
                controller.addHandoverListener(policyRunner);
                controller.addSwitchoverListener(policyRunner);
                super.start();
            }
            @Override
            public void dispose() {
                // The finally block makes super.dispose run even if a cleanup step throws. Any
                // cleanup steps after the one that throws are skipped.
                try {
                    // The null checks let user-policy runners, which have no subgroup or actor of
                    // their own, skip these two steps.
                    if (activity != null) activitySource.getNetworkActivityModelSet().removeSubGroup(activity);
                    if (adjustingActor != null) adjustingActor.release();
                    controller.removeNodeLifecycleListener(policyRunner);
                    controller.removeLoadListener(policyRunner);
                    controller.removeHandoverListener(policyRunner);
                    controller.removeSwitchoverListener(policyRunner);
                } finally {
                    super.dispose();
                }
            }
        };
    }

    /**
     * The subgroup name carries only the node type, not the location. Two policies for the same
     * type therefore add subgroups with the same name, told apart only by their filters.
     */
    private NodeGroupActivityModelSet newActivityModelGroup(NodeType nodeType, LocationConstraint locationConstraint) {
        Filter<NodeRecord> filter = newFilter(nodeType, locationConstraint);
        return activityModel.addSubGroup("Policy-"+nodeType, filter);
    }

    /**
     * A record is accepted only when its location passes the constraint and its node type equals
     * the requested one. A record with a null node type is rejected rather than causing an
     * exception, because the call is made on nodeType.
     */
    private Filter<NodeRecord> newFilter(final NodeType nodeType, final LocationConstraint locationConstraint) {
        return new Filter<NodeRecord>() {
            @Override
            public boolean accept(NodeRecord nr) {
                return locationConstraint.accepts(nr.getMontereyLocation()) && nodeType.equals(nr.getNodeType());
            }
        };
    }

    /**
     * The PlumbingRecommendationActor does the actual plumbing and provisioning, through the
     * shared provisioning actor, within the location constraint. The AdjustingRecommendationActor
     * binds it to the given subgroup and to the controller. nodeType is accepted but not used in
     * this method.
     */
    private AdjustingRecommendationActor newAdjustingRecommendationActor(
            NodeType nodeType, 
            final LocationConstraint locationConstraint, 
            NodeGroupActivityModelSet activitySubGroup
            ) {
        WithCallback actorWhoDoesWork = 
                new PlumbingRecommendationActor(legacyPlumber, provisioningActor, legacyNetworkInfo,
                        activitySource, locationConstraint, false);

        return new AdjustingRecommendationActor(actorWhoDoesWork, activitySubGroup, controller);
    }
    
    /**
     * The user factory receives the configuration's key-values and a fresh helper. The resulting
     * user policy is adapted to LegacyPolicy, and its runner gets null for the subgroup and actor,
     * so dispose does only listener removal and the delegate's own disposal.
     */
    public PolicyRunnerQueueable createUserPolicy(UserPolicyFactory factory, UserPolicyConfig conf) {
        LegacyPolicy policy = makeLegacyPolicy( factory.newPolicy( conf.getKeyValues(), new LegacyPolicyHelper()) );
        return newPolicyRunnerWithListeners(policy, null, null);
    }
    
    /**
     * Forwards start, suspend, dispose and getName to the user policy. Dirty-node checks and
     * configuration updates are dropped, and getDataProvider returns null.
     */
    private static LegacyPolicy makeLegacyPolicy(final UserPolicy userPolicy) {
        return new LegacyPolicy() {
            public void dispose() {
                userPolicy.dispose();
            }
            public void start() {
                userPolicy.start();
            }
            public void suspend() {
                userPolicy.suspend();
            }

            public void checkAndApplyOn(Collection<NodeId> dirtyNodes) {
            }
            public LegacyPolicySourceAndActor<?> getDataProvider() {
                return null;
            }
            public String getName() {
                return userPolicy.getName();
            }
            public void updateConfiguration(PolicyConfiguration config) {
            }
            public void updateConfiguration() {
            }
        };
    }
    
    /**
     * Gives user policies the same building blocks the built-in policies use. Because it is an
     * inner class, each helper reads the enclosing factory's fields directly.
     */
    public class LegacyPolicyHelper implements UserPolicyHelper {
        public NodeGroupActivityModelSet newActivityModelGroup(NodeType nodeType, LocationConstraint locationConstraint) {
            // Subgroups created here are added to the factory's activity model exactly as the
            // built-in policies' subgroups are.
            return PolicyFactory.this.newActivityModelGroup(nodeType, locationConstraint);
        }
        
        public AdjustingRecommendationActor newAdjustingRecommendationActor(NodeType nodeType, 
                LocationConstraint locationConstraint, NodeGroupActivityModelSet activitySubGroup) {
            return PolicyFactory.this.newAdjustingRecommendationActor(nodeType, locationConstraint, activitySubGroup);
        }

        NodeListProvider getActivitySource() {
            return activitySource;
        }

        NodeGroupActivityModelSet getActivityModel() {
            return activityModel;
        }

        LegacyDmn1NetworkInfo getLegacyNetworkInfo() {
            return legacyNetworkInfo;
        }

        /**
         * Reads the volatile field on every call, so it returns the factory's current clock rather
         * than a copy taken when the helper was made.
         */
        @Override
        public CdmClock getClock() {
            return clock;
        }

        public Dmn1NetworkInfo getNetworkInfo() {
            return networkInfo;
        }

        /**
         * Runs the action under the legacy plumber's mutex, labelled "Policy Mutator", so it is
         * serialised with other work that holds that mutex.
         */
        public void runAction(final NetworkAction mutator) {
            legacyPlumber.runWithMutex("Policy Mutator", new Runnable() {
                public void run() {
                    // A fresh handle over the raw plumber, async plumber and provisioner is built
                    // for each action and disposed once mutator.run returns, so no handle outlives
                    // its action.
                    LegacyNetworkHandle helper = new LegacyNetworkHandle(rawPlumber, plumber, provisioner);
                    mutator.run(helper);
                    helper.dispose();
                }
            });
        }

    }

}
