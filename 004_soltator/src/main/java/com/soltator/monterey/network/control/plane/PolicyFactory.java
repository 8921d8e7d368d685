/*
 * Builds policy runners for node-pool elasticity, watermark scaling and geography placement, using
 * shared network views, an activity model, an event dispatcher, plumbers and one provisioning
 * actor. Seven creators follow the same chain: a filtered activity sub-group, an adjusting actor
 * wrapping a plumbing actor, a logging actor, a pool source, a legacy policy, and finally
 * newPolicyRunnerWithListeners. That last step registers the runner with the dispatcher on start,
 * and on dispose removes the registrations, the sub-group and the actor. Node-pool elasticity
 * runners instead switch a location on and off in the shared provisioning actor. User policies get
 * a LegacyPolicyHelper that exposes these building blocks and runs network actions under the
 * plumber's mutex.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.deployment.LocationConstraintFactory;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.network.control.policy.AbstractPolicyRunner;
import com.soltator.monterey.network.control.policy.AdjustingRecommendationActor;
import com.soltator.monterey.network.control.policy.AggregatePolicyRunner;
import com.soltator.monterey.network.control.policy.BasicWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.InterGeographyCostPolicy;
import com.soltator.monterey.network.control.policy.InterGeographyLatencyPolicy;
import com.soltator.monterey.network.control.policy.LegacyPolicy;
import com.soltator.monterey.network.control.policy.LegacyPolicySourceAndActor;
import com.soltator.monterey.network.control.policy.LoggingRecommendationActor;
import com.soltator.monterey.network.control.policy.NodePoolElasticityParameters;
import com.soltator.monterey.network.control.policy.PlumbingRecommendationActor;
import com.soltator.monterey.network.control.policy.PolicyNodePoolSourceLegacyAbstract;
import com.soltator.monterey.network.control.policy.PolicyRunner;
import com.soltator.monterey.network.control.policy.ProvisioningRecommendationActor;
import com.soltator.monterey.network.control.policy.RecommendationActor;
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
 * Handles the low level plumbing for creating policies.
 */
class PolicyFactory {

    private static final Logger LOG = Loggers.getLogger(PolicyFactory.class);

    /**
     * Period handed to SinglePolicyRunner for every runner built in newPolicyRunnerWithListeners,
     * including the inter-geography and user-policy runners.
     */
    public static final long ELASTICITY_POLICY_PERIOD = 100l;
    public static final long INTER_GEOGRAPHY_POLICY_PERIOD = 1000l;

    private final LegacyDmn1NetworkInfo legacyNetworkInfo;
    private final Dmn1NetworkInfo networkInfo;
    private final NodeGroupActivityModelSet.WithSubGroups activityModel;
    private final CdmControlClientAspects.CdmEventDispatcher controller;
    private final LegacyDmn1Plumber legacyPlumber;
    private final CdmControlClientAspects.NodeListProvider activitySource;
    /**
     * Volatile and not final, so a helper reading it through getClock on another thread sees the
     * latest reference; InterGeographyCostPolicy instead receives whatever reference the field
     * holds when that policy is created.
     */
    private volatile CdmClock clock;
    private final ManagementNodePlumber rawPlumber;
    private final Dmn1PlumberInternalAsync plumber;
    private final Dmn1ProvisionerInternalAsync provisioner;

    /**
     * One instance per factory, shared by every node-pool elasticity runner and by every
     * PlumbingRecommendationActor made in newAdjustingRecommendationActor, so location activations
     * and plumbing recommendations from all runners meet in this one object.
     */
    private final ProvisioningRecommendationActor provisioningActor;

    public PolicyFactory(NodeGroupActivityModelSet.WithSubGroups activityModel,
            CdmControlClientAspects.CdmEventDispatcher controller,
            LegacyDmn1Plumber legacyPlumber, 
            CdmControlClientAspects.NodeListProvider nodeListProvider,
            LegacyDmn1NetworkInfo legacyNetworkInfo,
            Dmn1NetworkInfo networkInfo,
            CdmClock clock,
            ManagementNodePlumber rawPlumber,
            Dmn1PlumberInternalAsync plumber,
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
        
        // Built from the same provisioner, plumber, dispatcher, node list provider and network
        // info as the factory, and created here in the constructor because every create method
        // relies on it.
        this.provisioningActor = new ProvisioningRecommendationActor(provisioner, legacyPlumber, controller, nodeListProvider, networkInfo);
    }

    /**
     * The returned runner runs no periodic policy; its whole effect is activating or deactivating
     * the location's node pool in provisioningActor, so the queue and event callbacks further down
     * do nothing.
     */
    public PolicyRunner.PolicyRunnerQueueable createNodePoolElasticityPolicy(final String name, final MontereyActiveLocation location, final NodePoolElasticityParameters params) {
        PolicyRunner.PolicyRunnerQueueable result = new PolicyRunner.PolicyRunnerQueueable() {
            private final AtomicBoolean suspended = new AtomicBoolean(false);
            private final AtomicBoolean disposed = new AtomicBoolean(false);
            // Holds the current parameters so that start, resume and reconfiguration all activate
            // with the values most recently set by updateConfiguration, not the ones originally
            // passed in.
            private final AtomicReference<NodePoolElasticityParameters> paramsRef = new AtomicReference<NodePoolElasticityParameters>(params);
            
            @Override
            public void start() {
                // Activates with the current parameters without looking at the suspended flag.
                provisioningActor.activateLocation(location.getLocation(), paramsRef.get());
            }
            @Override
            public boolean isDisposed() {
                return disposed.get();
            }
            @Override
            public void dispose() {
                // The location is deactivated first, and only then is the runner marked disposed.
                provisioningActor.deactivateLocation(location.getLocation());
                disposed.set(true);
            }
            @Override
            public boolean isSuspended() {
                return suspended.get();
            }
            @Override
            public void setSuspended(boolean newVal) {
                // Suspending deactivates the location and resuming re-activates it with the latest
                // parameters; the flag is updated only after the actor call returns, so a throwing
                // actor leaves the old state reported.
                if (newVal) provisioningActor.deactivateLocation(location.getLocation());
                else provisioningActor.activateLocation(location.getLocation(), paramsRef.get());
                suspended.set(newVal);
            }
            @Override
            public String getStatus() {
                // Disposed takes precedence: a runner that is both disposed and suspended reports
                // "disposed".
                return isDisposed() ? "disposed" : isSuspended() ? "suspended" : "active";
            }
            @Override
            public String getName() {
                return name;
            }
            @Override
            public void updateConfiguration(DmnPolicyManager.PolicyConfiguration config) {
                // The config must be a NodePoolElasticityPolicyConfiguration; any other type
                // throws ClassCastException before paramsRef changes.
                paramsRef.set(((DmnPolicyManager.NodePoolElasticityPolicyConfiguration)config).params);
                // While active, the location is deactivated and re-activated so the new parameters
                // take effect at once; while suspended they are only stored and applied on the
                // next resume.
                if (!isSuspended()) {
                    provisioningActor.deactivateLocation(location.getLocation());
                    provisioningActor.activateLocation(location.getLocation(), paramsRef.get());
                }
            }

            // The remaining callbacks are deliberately empty because this runner reacts only to
            // lifecycle and configuration calls, never to node, load, handover or switchover
            // events.
            @Override public void updateConfiguration() {}
            @Override public void queueUpdatePoolOnly() {}
            @Override public void queueUpdate(NodeId nodeId) {}
            @Override public void queueUpdateAllNodes() {}
            @Override public void onNodeProvisioned(NodeRecord machine) {}
            @Override public void onNodeRolledOut(NodeRecord machine) {}
            @Override public void onNodeReverted(NodeRecord machine) {}
            @Override public void onNodeReleased(NodeRecord machine) {}
            @Override public void onWorkrateReport(WorkrateReport report) {}
            @Override public void onMachineLoadReport(MachineLoadReport report) {}
            @Override public void onHandoverStart(String transitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {}
            @Override public void onHandoverComplete(String transitionId) {}
            @Override public void onHandoverFailure(String transitionId, String reason) {}
            @Override public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {}
            @Override public void onSwitchoverStart(String transitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {}
            @Override public void onSwitchoverComplete(String transitionId) {}
            @Override public void onSwitchoverFailure(String transitionId, String reason) {}
            @Override public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {}
        };
        return result;
    }
    
    /**
     * Aggregates three runners under the given name: mediators, M_ROUTER pools and T_PROXY pools,
     * all using plain watermark policies; each child gets a null name and so falls back to its own
     * default name.
     */
    public AbstractPolicyRunner createWatermarkPolicyNonFollower(String name, String locationAbbr, LocationConstraint locationConstraint, BasicWatermarkPolicyConfiguration config) {
        AggregatePolicyRunner result = new AggregatePolicyRunner(name);
        result.add(createDefaultMediatorPolicy(null, locationAbbr, locationConstraint, config));
        result.add(createNonFollowerMrPolicy(null, locationAbbr, locationConstraint, config));
        result.add(createNonFollowerTpPolicy(null, locationAbbr, locationConstraint, config));
        return result;
    }
    
    public PolicyRunner.PolicyRunnerQueueable createBasicWatermarkPolicy(String name, String locationAbbr, LocationConstraint locationConstraint, SimplifiedWatermarkPolicyConfiguration simplifiedConfig) {
        // Converts the simplified form to a full configuration and delegates to the overload
        // below, so both entry points build identical runners.
        BasicWatermarkPolicyConfiguration basicConfig = simplifiedConfig.toBasicConfiguration();
        return createBasicWatermarkPolicy(name, locationAbbr, locationConstraint, basicConfig);
    }

    /**
     * Same three pools as createWatermarkPolicyNonFollower, but the M_ROUTER and T_PROXY children
     * use WatermarkAndFollowerElasticityPolicy; the mediator child is still a plain watermark
     * policy.
     */
    public PolicyRunner.PolicyRunnerQueueable createBasicWatermarkPolicy(String name, String locationAbbr, LocationConstraint locationConstraint, BasicWatermarkPolicyConfiguration basicConfig) {
        AggregatePolicyRunner result = new AggregatePolicyRunner(name);
        result.add(createDefaultMediatorPolicy(null, locationAbbr, locationConstraint, basicConfig));
        result.add(createFollowerMrPolicy(null, locationAbbr, locationConstraint, basicConfig));
        result.add(createFollowerTpPolicy(null, locationAbbr, locationConstraint, basicConfig));
        return result;
    }
    
    public PolicyRunner.PolicyRunnerQueueable createInterGeographyLatencyPolicy(String name, InterGeographyLatencyPolicy.InterGeographyLatencyParameters parameters, BasicWatermarkPolicyConfiguration nodeConfig) {
        if (name==null) name = "Inter-Geography Policy";
        // The ANYWHERE constraint makes this sub-group cover mediators in every location, which
        // lets the policy compare geographies.
        NodeGroupActivityModelSet activity = newActivityModelGroup(Dmn1NodeTypes.MEDIATOR, LocationConstraintFactory.ANYWHERE);
        AdjustingRecommendationActor adjustingActor = newAdjustingRecommendationActor(Dmn1NodeTypes.MEDIATOR, LocationConstraintFactory.ANYWHERE, activity);
        // The policy talks to the logging wrapper, while the runner keeps the unwrapped adjusting
        // actor so that dispose can release it.
        RecommendationActor actorForPolicy = new LoggingRecommendationActor(adjustingActor);

        // The pool source reads predicted group behaviour from this policy's own sub-group and
        // sends its recommendations through the same logging actor the policy uses.
        LegacyPolicySourceAndActor<String> policySource = new PolicyNodePoolSourceLegacyAbstract.MediatorPoolPolicySourceAndActor("IG", "", activitySource, activity.getGroupBehaviourPredicted(), actorForPolicy, networkInfo, legacyNetworkInfo, nodeConfig);
        // Unlike the pool source, the optimal-node helper works over the factory's whole activity
        // model rather than the mediator sub-group.
        OptimalNodeUtil policyUtil = new OptimalNodeUtilImpls.OptimalNodeUsingLegacyInfo(legacyNetworkInfo, activityModel, activitySource);
        LegacyPolicy policy = new InterGeographyLatencyPolicy(name, activitySource, networkInfo, legacyNetworkInfo, policySource, actorForPolicy, policyUtil, parameters);
        
        return newPolicyRunnerWithListeners(policy, adjustingActor, activity);
    }

    public PolicyRunner.PolicyRunnerQueueable createLowestCostGeographyPolicy(String name, InterGeographyCostPolicy.InterGeographyCostParameters parameters, BasicWatermarkPolicyConfiguration nodeConfig) {
        // Same wiring as the latency policy; only the default name, the source label and the
        // policy class differ, and here the policy also takes the clock but not legacyNetworkInfo.
        if (name==null) name = "Lowest-Cost-Geography Policy";
        NodeGroupActivityModelSet activity = newActivityModelGroup(Dmn1NodeTypes.MEDIATOR, LocationConstraintFactory.ANYWHERE);
        AdjustingRecommendationActor adjustingActor = newAdjustingRecommendationActor(Dmn1NodeTypes.MEDIATOR, LocationConstraintFactory.ANYWHERE, activity);
        RecommendationActor actorForPolicy = new LoggingRecommendationActor(adjustingActor);

        LegacyPolicySourceAndActor<String> policySource = new PolicyNodePoolSourceLegacyAbstract.MediatorPoolPolicySourceAndActor("LowestCostGeography", "", activitySource, activity.getGroupBehaviourPredicted(), actorForPolicy, networkInfo, legacyNetworkInfo, nodeConfig);
        OptimalNodeUtil policyUtil = new OptimalNodeUtilImpls.OptimalNodeUsingLegacyInfo(legacyNetworkInfo, activityModel, activitySource);
        // Receives the clock reference the field holds at this moment.
        LegacyPolicy policy = new InterGeographyCostPolicy(name, activitySource, networkInfo, policySource, actorForPolicy, policyUtil, clock, parameters);
        
        return newPolicyRunnerWithListeners(policy, adjustingActor, activity);
    }

    public PolicyRunner.PolicyRunnerQueueable createDefaultMediatorPolicy(String name, String locationAbbr, LocationConstraint locationConstraint, BasicWatermarkPolicyConfiguration config) {
        // Default name, used when the call comes from an aggregate with null.
        if (name==null) name = "Watermark-Mediators-Everywhere";
        // Limits the sub-group to mediators that the caller's location constraint accepts, so each
        // location gets its own model.
        NodeGroupActivityModelSet activity = newActivityModelGroup(Dmn1NodeTypes.MEDIATOR, locationConstraint);
        AdjustingRecommendationActor adjustingActor = newAdjustingRecommendationActor(Dmn1NodeTypes.MEDIATOR, locationConstraint, activity);
        RecommendationActor actorForPolicy = new LoggingRecommendationActor(adjustingActor);

        // This source overload takes only the location abbreviation, unlike the inter-geography
        // calls, which pass a label plus an empty string.
        LegacyPolicySourceAndActor<String> policySource = new PolicyNodePoolSourceLegacyAbstract.MediatorPoolPolicySourceAndActor(locationAbbr, activitySource, activity.getGroupBehaviourPredicted(), actorForPolicy, networkInfo, legacyNetworkInfo, config);
        LegacyPolicy policy = new WatermarkElasticityPolicy<String>(name, policySource);
        
        return newPolicyRunnerWithListeners(policy, adjustingActor, activity);
    }

    public PolicyRunner.PolicyRunnerQueueable createNonFollowerMrPolicy(String name, String locationAbbr, LocationConstraint locationConstraint, BasicWatermarkPolicyConfiguration config) {
        if (name==null) name = "Load-Balance-and-Scale-Watermark-MR-NonFollower";
        // Same chain as the mediator policy but for M_ROUTER nodes; the pool source is keyed by
        // NodeId rather than String and is not given networkInfo.
        NodeGroupActivityModelSet activity = newActivityModelGroup(Dmn1NodeTypes.M_ROUTER, locationConstraint);
        AdjustingRecommendationActor adjustingActor = newAdjustingRecommendationActor(Dmn1NodeTypes.M_ROUTER, locationConstraint, activity);
        RecommendationActor actorForPolicy = new LoggingRecommendationActor(adjustingActor);

        LegacyPolicySourceAndActor<NodeId> policySource = new PolicyNodePoolSourceLegacyAbstract.MRouterPoolPolicySource(locationAbbr, activitySource, activity.getGroupBehaviourPredicted(), actorForPolicy, legacyNetworkInfo, config);
        LegacyPolicy policy = new WatermarkElasticityPolicy<NodeId>(name, policySource);
        
        return newPolicyRunnerWithListeners(policy, adjustingActor, activity);
    }

    public PolicyRunner.PolicyRunnerQueueable createNonFollowerTpPolicy(String name, String locationAbbr, LocationConstraint locationConstraint, BasicWatermarkPolicyConfiguration config) {
        if (name==null) name = "Load-Balance-and-Scale-Watermark-TP-NonFollower";
        // T_PROXY counterpart of createNonFollowerMrPolicy, with an identical chain apart from the
        // node type and the source class.
        NodeGroupActivityModelSet activity = newActivityModelGroup(Dmn1NodeTypes.T_PROXY, locationConstraint);
        AdjustingRecommendationActor adjustingActor = newAdjustingRecommendationActor(Dmn1NodeTypes.T_PROXY, locationConstraint, activity);
        RecommendationActor actorForPolicy = new LoggingRecommendationActor(adjustingActor);

        LegacyPolicySourceAndActor<NodeId> policySource = new PolicyNodePoolSourceLegacyAbstract.TProxyPoolPolicySource(locationAbbr, activitySource, activity.getGroupBehaviourPredicted(), actorForPolicy, legacyNetworkInfo, config);
        LegacyPolicy policy = new WatermarkElasticityPolicy<NodeId>(name, policySource);
        
        return newPolicyRunnerWithListeners(policy, adjustingActor, activity);
    }

    public PolicyRunner.PolicyRunnerQueueable createFollowerMrPolicy(String name, String locationAbbr, LocationConstraint locationConstraint, BasicWatermarkPolicyConfiguration config) {
        // Differs from createNonFollowerMrPolicy only in its default name and in using
        // WatermarkAndFollowerElasticityPolicy.
        if (name==null) name = "Load-Balance-and-Scale-Watermark-MR-Follower";
        NodeGroupActivityModelSet activity = newActivityModelGroup(Dmn1NodeTypes.M_ROUTER, locationConstraint);
        AdjustingRecommendationActor adjustingActor = newAdjustingRecommendationActor(Dmn1NodeTypes.M_ROUTER, locationConstraint, activity);
        RecommendationActor actorForPolicy = new LoggingRecommendationActor(adjustingActor);

        LegacyPolicySourceAndActor<NodeId> policySource = new PolicyNodePoolSourceLegacyAbstract.MRouterPoolPolicySource(locationAbbr, activitySource, activity.getGroupBehaviourPredicted(), actorForPolicy, legacyNetworkInfo, config);
        LegacyPolicy policy = new WatermarkAndFollowerElasticityPolicy<NodeId>(name, policySource);
        
        return newPolicyRunnerWithListeners(policy, adjustingActor, activity);
    }
    
    public PolicyRunner.PolicyRunnerQueueable createFollowerTpPolicy(String name, String locationAbbr, LocationConstraint locationConstraint, BasicWatermarkPolicyConfiguration config) {
        // Differs from createNonFollowerTpPolicy only in its default name and in using
        // WatermarkAndFollowerElasticityPolicy.
        if (name==null) name = "Load-Balance-and-Scale-Watermark-TP-Follower";
        NodeGroupActivityModelSet activity = newActivityModelGroup(Dmn1NodeTypes.T_PROXY, locationConstraint);
        AdjustingRecommendationActor adjustingActor = newAdjustingRecommendationActor(Dmn1NodeTypes.T_PROXY, locationConstraint, activity);
        RecommendationActor actorForPolicy = new LoggingRecommendationActor(adjustingActor);

        LegacyPolicySourceAndActor<NodeId> policySource = new PolicyNodePoolSourceLegacyAbstract.TProxyPoolPolicySource(locationAbbr, activitySource, activity.getGroupBehaviourPredicted(), actorForPolicy, legacyNetworkInfo, config);
        LegacyPolicy policy = new WatermarkAndFollowerElasticityPolicy<NodeId>(name, policySource);
        
        return newPolicyRunnerWithListeners(policy, adjustingActor, activity);
    }
    
    /**
     * Wraps a SinglePolicyRunner so that dispatcher registration is tied to start and dispose;
     * adjustingActor and activity may be null, as createUserPolicy passes.
     */
    private PolicyRunner.PolicyRunnerQueueable newPolicyRunnerWithListeners(final LegacyPolicy policy, final AdjustingRecommendationActor adjustingActor, final NodeGroupActivityModelSet activity) {
        final SinglePolicyRunner policyRunner = new SinglePolicyRunner(policy, ELASTICITY_POLICY_PERIOD, false);
        PolicyRunner.PolicyRunnerQueueable result = new PolicyRunner.DelegatingPolicyRunner(policyRunner) {
            @Override
            public void start() {
                // Listeners are registered before the delegate starts, so the runner receives
                // node, load, handover and switchover events from its first cycle.
                controller.addNodeLifecycleListener(policyRunner);
                controller.addLoadListener(policyRunner);
                controller.addHandoverListener(policyRunner);
                controller.addSwitchoverListener(policyRunner);
                super.start();
            }
            @Override
            public void dispose() {
                // The finally block makes sure the delegate is disposed even if releasing
                // resources or removing listeners throws; a throw partway through still skips the
                // remaining steps in the try block.
                try {
                    // The sub-group is removed from the node list provider's network activity set,
                    // not from the activityModel field it was added to; the null checks cover
                    // user-policy runners, which own neither a sub-group nor an actor.
                    if (activity!=null) activitySource.getNetworkActivityModelSet().removeSubGroup(activity);
                    if (adjustingActor!=null) adjustingActor.release();
                    controller.removeNodeLifecycleListener(policyRunner);
                    controller.removeLoadListener(policyRunner);
                    controller.removeHandoverListener(policyRunner);
                    controller.removeSwitchoverListener(policyRunner);
                } finally {
                    super.dispose();
                }
            }
        };
        return result;
    }

    private NodeGroupActivityModelSet newActivityModelGroup(NodeType nodeType, LocationConstraint locationConstraint) {
        Filter<NodeRecord> filter = newFilter(nodeType, locationConstraint);
        // The sub-group name depends only on the node type, so for example every mediator policy's
        // group is named "Policy-" followed by the MEDIATOR type's string form, whatever its
        // location.
        return activityModel.addSubGroup("Policy-"+nodeType, filter);
    }
    
    private Filter<NodeRecord> newFilter(final NodeType nodeType, final LocationConstraint locationConstraint) {
        Filter<NodeRecord> filter = new Filter<NodeRecord>() {
            @Override
            public boolean accept(NodeRecord nr) {
                // Both tests must pass, and the location is checked first; for example, a T_PROXY
                // node in a location the constraint rejects is refused without the type being
                // compared.
                return locationConstraint.accepts(nr.getMontereyLocation()) && nodeType.equals(nr.getNodeType());
            }
        };
        return filter;
    }
    
    private AdjustingRecommendationActor newAdjustingRecommendationActor(NodeType nodeType, LocationConstraint locationConstraint, NodeGroupActivityModelSet activitySubGroup) {
        // A fresh plumbing actor is built for each policy, limited to the given location
        // constraint, but it shares the factory's single provisioningActor.
        RecommendationActor.WithCallback actorWhoDoesWork = new PlumbingRecommendationActor(legacyPlumber, provisioningActor, legacyNetworkInfo, activitySource, locationConstraint, false);
        // Wraps the worker with the policy's sub-group and the dispatcher; each policy gets its
        // own adjusting actor, which its runner releases on dispose.
        return new AdjustingRecommendationActor(actorWhoDoesWork, activitySubGroup, controller);
    }
    
    public PolicyRunner.PolicyRunnerQueueable createUserPolicy(UserPolicyFactory factory, UserPolicyConfig conf) {
        // The user factory gets the config's key-values and a fresh helper; the runner owns no
        // sub-group or actor, so anything the policy builds through the helper is for the user
        // policy itself to release.
        LegacyPolicy policy = makeLegacyPolicy(factory.newPolicy(conf.getKeyValues(), new LegacyPolicyHelper()));
        return newPolicyRunnerWithListeners(policy, null, null);
    }
    
    /**
     * Adapts a UserPolicy to LegacyPolicy: the periodic checkAndApplyOn does nothing, so the user
     * policy acts only through its own start, suspend and dispose; there is no data provider, and
     * configuration updates are ignored.
     */
    private static LegacyPolicy makeLegacyPolicy(final UserPolicy userPolicy) {
        return new LegacyPolicy() {
            @Override
            public void checkAndApplyOn(Collection<NodeId> dirtyNodes) {
            }

            @Override
            public void dispose() {
                userPolicy.dispose();
            }

            @Override
            public LegacyPolicySourceAndActor<?> getDataProvider() {
                return null;
            }

            @Override
            public String getName() {
                return userPolicy.getName();
            }

            @Override
            public void start() {
                userPolicy.start();
            }

            @Override
            public void suspend() {
                userPolicy.suspend();
            }

            @Override
            public void updateConfiguration() {
            }

            @Override
            public void updateConfiguration(DmnPolicyManager.PolicyConfiguration config) {
            }
        };
    }
    
    /**
     * An inner class rather than a static one, so each helper is bound to its factory and reads
     * that factory's current fields.
     */
    public class LegacyPolicyHelper implements UserPolicyHelper {
        public NodeGroupActivityModelSet newActivityModelGroup(NodeType nodeType, LocationConstraint locationConstraint) {
            // Delegates to the factory, so sub-groups created by user policies are added to the
            // same shared activityModel as the built-in ones.
            return PolicyFactory.this.newActivityModelGroup(nodeType, locationConstraint);
        }
        
        public AdjustingRecommendationActor newAdjustingRecommendationActor(NodeType nodeType, LocationConstraint locationConstraint, NodeGroupActivityModelSet activitySubGroup) {
            return PolicyFactory.this.newAdjustingRecommendationActor(nodeType, locationConstraint, activitySubGroup);
        }

        /**
         * Package-private accessors, outside the UserPolicyHelper methods marked as overrides, so
         * only code in this package can reach them.
         */
        CdmControlClientAspects.NodeListProvider getActivitySource() {
            return PolicyFactory.this.activitySource;
        }

        NodeGroupActivityModelSet getActivityModel() {
            return PolicyFactory.this.activityModel;
        }

        LegacyDmn1NetworkInfo getLegacyNetworkInfo() {
            return PolicyFactory.this.legacyNetworkInfo;
        }
        
        @Override
        public CdmClock getClock() {
            // Reads the volatile field on each call, so callers get the clock reference current at
            // that moment.
            return PolicyFactory.this.clock;
        }

        @Override
        public Dmn1NetworkInfo getNetworkInfo() {
            return PolicyFactory.this.networkInfo;
        }
        
        @Override
        public void runAction(final NetworkAction mutator) {
            // The mutator runs while the legacy plumber's mutex is held, so policy actions are
            // serialised with other work under that mutex; each action gets a new
            // LegacyNetworkHandle, which is disposed after run returns normally.
            PolicyFactory.this.legacyPlumber.runWithMutex("Policy Mutator", new Runnable() {
                @Override
                public void run() {
                    LegacyNetworkHandle helper = new LegacyNetworkHandle(PolicyFactory.this.rawPlumber, PolicyFactory.this.plumber, PolicyFactory.this.provisioner);
                    mutator.run(helper);
                    helper.dispose();
                }});
        }
    }
}
