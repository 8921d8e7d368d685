/*
 * Keeps the server-side registry of running control-plane policies. create turns a configuration
 * object into a policy runner through the injected PolicyFactory, choosing the factory method by
 * the configuration's runtime class, then registers the runner under a fresh PolicyId and starts
 * it. Three structures share state and must stay in step: the runner map, the summary map and the
 * aggregate runner's children, and create and dispose change them only while holding the runner
 * map's lock. suspend, resume, updateConfiguration and dispose look a runner up by id and throw
 * IllegalArgumentException for an unknown id. User policy factories are found as OSGi services
 * through a tracker opened in the constructor.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.policy.AggregatePolicyRunner;
import com.soltator.monterey.network.control.policy.BasicWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.InterGeographyCostPolicy;
import com.soltator.monterey.network.control.policy.InterGeographyLatencyPolicy;
import com.soltator.monterey.network.control.policy.NodePoolElasticityParameters;
import com.soltator.monterey.network.control.policy.PolicyRunner;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.userpolicy.UserPolicyConfig;
import com.soltator.monterey.network.control.userpolicy.UserPolicyDescriptor;
import com.soltator.monterey.network.control.userpolicy.api.UserPolicyFactory;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class PolicyManagerServerSideImpl implements DmnPolicyManager {

    private static final Logger LOG = Loggers.getLogger(PolicyManagerServerSideImpl.class);

    /** list of extant policies */
    private final Map<PolicyId, PolicySummary> extantPolicySummaries = Collections.synchronizedMap(new LinkedHashMap<PolicyId, PolicySummary>());
    /** list of extant policies */
    private final Map<PolicyId, PolicyRunner> extantPolicyRunners = Collections.synchronizedMap(new LinkedHashMap<PolicyId, PolicyRunner>());

    /**
     * Its children should be exactly the runners in extantPolicyRunners, which getExtantPolicies
     * asserts, so any add or remove must update both under the extantPolicyRunners lock.
     */
    private final AggregatePolicyRunner aggregateRunner = new AggregatePolicyRunner("All Policies");

    /**
     * Builds the concrete runners for create; each add helper below delegates to it.
     */
    private final PolicyFactory factory;

    /**
     * Tracks every registered UserPolicyFactory service so getAvailableUserPolicies can list them;
     * opened once in the constructor.
     */
    private final ServiceTracker userPolicyServiceTracker;
    /**
     * Kept so addKeyValuePolicy can open a short-lived tracker for one specific factory class
     * name.
     */
    private final BundleContext bundleContext;

    public PolicyManagerServerSideImpl(PolicyFactory factory, BundleContext bundleContext) {
        this.factory = factory;
        this.bundleContext = bundleContext;
        // With a null customizer the tracker uses default tracking, and it reports services only
        // after open has been called.
        userPolicyServiceTracker = new ServiceTracker(
                bundleContext, UserPolicyFactory.class.getName(), null);
        userPolicyServiceTracker.open();
    }

    /**
     * Loops over the snapshot list from getExtantPolicies, so dispose can remove map entries
     * without disturbing the iteration.
     */
    @Override
    public void disposeAll() {
        for (PolicySummary p : getExtantPolicies()) {
            dispose(p.getId());
        }
    }

    /**
     * Builds a new descriptor per tracked factory on every call, and returns an empty list when
     * nothing is tracked.
     */
    @Override
    public List<UserPolicyDescriptor> getAvailableUserPolicies() {
        List<UserPolicyDescriptor> result = new ArrayList<UserPolicyDescriptor>();
        // ServiceTracker.getServices returns null, not an empty array, when no service is tracked,
        // hence the null check.
        Object[] services = userPolicyServiceTracker.getServices();
        if (services != null) {
            for (Object service : services) {
                UserPolicyFactory factory = (UserPolicyFactory) service;
                UserPolicyDescriptor descriptor = new UserPolicyDescriptor(factory);
                result.add(descriptor);
            }
        }
        return result;
    }

    /**
     * Unregisters under the lock, throwing IllegalArgumentException for an unknown id, including
     * one already disposed, and then shuts the runner down after the lock is released.
     */
    @Override
    public void dispose(PolicyId policy) {
        PolicyRunner policyRunner;

        synchronized (extantPolicyRunners) {
            if (!extantPolicyRunners.containsKey(policy)) {
                throw new IllegalArgumentException("Policy "+policy+" is unknown in the top-level policy list");
            }
            policyRunner = extantPolicyRunners.remove(policy);
            PolicySummary policySummary = extantPolicySummaries.remove(policy);
            aggregateRunner.getChildren().remove(policyRunner);
            LOG.info("POLICY removing "+policy+", "+policySummary);
        }
        // Suspends before disposing, and the isDisposed check skips a runner that was already
        // disposed some other way.
        if (!policyRunner.isDisposed()) {
            policyRunner.setSuspended(true);
            policyRunner.dispose();
        }
    }

    /**
     * Returns an unmodifiable copy in creation order, because the backing map is a LinkedHashMap;
     * the assertion runs only when assertions are enabled.
     */
    @Override
    public List<PolicySummary> getExtantPolicies() {
        assert doPoliciesMatchThoseInAggregateRunner() : "aggregatePolicies="+aggregateRunner.getChildren()+"; cache="+extantPolicySummaries.values();
        return Collections.unmodifiableList(new ArrayList<PolicySummary>(extantPolicySummaries.values()));
    }

    /**
     * The log line prints the summary or "unknown", and it is written even when getPolicyRunner
     * then throws for an unknown id; suspend and updateConfiguration follow the same pattern.
     */
    @Override
    public void resume(PolicyId policy) {
        LOG.info("POLICY resuming "+policy+", "+
                (extantPolicySummaries.containsKey(policy) ? extantPolicySummaries.get(policy) : "unknown"));
        getPolicyRunner(policy).setSuspended(false);
    }

    @Override
    public void suspend(PolicyId policy) {
        LOG.info("POLICY suspending "+policy+", "+
                (extantPolicySummaries.containsKey(policy) ? extantPolicySummaries.get(policy) : "unknown"));
        getPolicyRunner(policy).setSuspended(true);
    }

    @Override
    public void updateConfiguration(DmnPolicyManager.PolicyId policy, DmnPolicyManager.PolicyConfiguration conf) {
        LOG.info("POLICY updating configuration "+policy+", "+
                (extantPolicySummaries.containsKey(policy) ? extantPolicySummaries.get(policy) : "unknown"));
        getPolicyRunner(policy).updateConfiguration(conf);
    }

    /**
     * Checks the configuration classes with instanceof in a fixed order. For example, a
     * NodePoolElasticityPolicyConfiguration reaches addNodePoolElasticityPolicy with its location
     * and params. An unrecognised class throws IllegalArgumentException, and a failure in a helper
     * propagates before anything is registered.
     */
    @Override
    public PolicyId create(PolicyConfiguration uncastConf) {
        if (uncastConf == null)
            throw new NullPointerException("Policy configuration must not be null when creating a new policy instance");
        PolicyRunner.PolicyRunnerQueueable policyRunner;
        if (uncastConf instanceof WatermarkElasticityPolicyAllConfiguration) {
            WatermarkElasticityPolicyAllConfiguration conf = (WatermarkElasticityPolicyAllConfiguration)uncastConf;
            policyRunner = addAllGroupsWatermarkPolicy(conf.nameSuffix, conf.locationAbbr, conf.locationConstraint, conf.basicConfiguration);
        } else if (uncastConf instanceof WatermarkElasticityPolicySpecificConfiguration) {
            WatermarkElasticityPolicySpecificConfiguration conf = (WatermarkElasticityPolicySpecificConfiguration)uncastConf;
            policyRunner = addWatermarkPolicy(conf.nameSuffix, conf.locationAbbr, conf.locationConstraint, conf.nodeType, conf.basicConfiguration);
        } else if (uncastConf instanceof InterGeographyPolicyConfiguration) {
            InterGeographyPolicyConfiguration conf = (InterGeographyPolicyConfiguration)uncastConf;
            policyRunner = addInterGeographyLatencyPolicy(conf.params, conf.basicConfiguration);
        } else if (uncastConf instanceof LowestCostGeographyPolicyConfiguration) {
            LowestCostGeographyPolicyConfiguration conf = (LowestCostGeographyPolicyConfiguration)uncastConf;
            policyRunner = addInterGeographyCostPolicy(conf.params, conf.basicConfiguration);
        } else if (uncastConf instanceof WatermarkElasticityPolicyNonFollowerSpecificConfiguration) {
            WatermarkElasticityPolicyNonFollowerSpecificConfiguration conf = (WatermarkElasticityPolicyNonFollowerSpecificConfiguration)uncastConf;
            policyRunner = addWatermarkPolicyNonFollower(conf.nameSuffix, conf.locationAbbr, conf.locationConstraint, conf.nodeType, conf.basicConfiguration);
        } else if (uncastConf instanceof NodePoolElasticityPolicyConfiguration) {
            NodePoolElasticityPolicyConfiguration conf = (NodePoolElasticityPolicyConfiguration)uncastConf;
            policyRunner = addNodePoolElasticityPolicy(conf.location, conf.params);
        } else if (uncastConf instanceof UserPolicyConfig){
            UserPolicyConfig conf = (UserPolicyConfig)uncastConf;
            policyRunner = addKeyValuePolicy(conf);
        } else {
            throw new IllegalArgumentException("Unknown policy configuration type: "+uncastConf.getClass()+"; "+uncastConf);
        }

        assert policyRunner != null;
        // The summary generates the new PolicyId, so the id exists only once the runner has been
        // built.
        PolicySummary policySummary = new PolicySummaryImpl(policyRunner);
        PolicyId policyId = policySummary.getId();

        // All three structures are updated together under the lock. The runner is unsuspended and
        // started only afterwards, so a running policy is always already listed and can be
        // disposed.
        synchronized (extantPolicyRunners) {
            extantPolicyRunners.put(policyId, policyRunner);
            extantPolicySummaries.put(policyId, policySummary);
            aggregateRunner.add(policyRunner);
            LOG.info("POLICY adding "+policyId+", "+policySummary+", now have "+
                    extantPolicySummaries.size()+" policies");
        }
        policyRunner.setSuspended(false);
        policyRunner.start();

        return policyId;
    }

    /**
     * Compares as sets, so order and duplicates are ignored, and holds the lock so a create or
     * dispose in progress is never seen half done.
     */
    private boolean doPoliciesMatchThoseInAggregateRunner() {
        synchronized (extantPolicyRunners) {
            Collection<? extends PolicyRunner.PolicyRunnerQueueable> policiesOfAggregate = aggregateRunner.getChildren();
            Collection<? extends PolicyRunner> policiesOfCache = extantPolicyRunners.values();
            return new HashSet<PolicyRunner>(policiesOfCache).equals(new HashSet<PolicyRunner.PolicyRunnerQueueable>(policiesOfAggregate));
        }
    }

    /**
     * A view that forwards suspension, disposal, status and name to the live runner, so each call
     * reflects the runner's current state; only the id is fixed, generated once in the
     * constructor.
     */
    private static class PolicySummaryImpl extends AbstractPolicySummary {

        private final PolicyRunner policyRunner;
        private final PolicyId id;

        public PolicySummaryImpl(PolicyRunner policyRunner) {
            this.policyRunner = policyRunner;
            this.id = PolicyId.newInstance();
        }

        @Override
        public boolean isSuspended() {
            return policyRunner.isSuspended();
        }

		public boolean isDisposed() {
            return policyRunner.isDisposed();
        }

        @Override
        public String getStatus() {
            return policyRunner.getStatus();
        }
        @Override
        public String getName() {
            return policyRunner.getName();
        }

        @Override
        public PolicyId getId() {
            return id;
        }

        @Override
        public String toString() {
            return "Policy "+getName()+" "+id+"("+getStatus()+")";
        }
    }

    /**
     * Holding the lock across containsKey and get keeps the check and the lookup consistent
     * against a concurrent dispose.
     */
    private PolicyRunner getPolicyRunner(PolicyId policy) {
        synchronized (extantPolicyRunners) {
            if (!extantPolicyRunners.containsKey(policy)) {
                throw new IllegalArgumentException("Unknown policy "+policy);
            }
            return extantPolicyRunners.get(policy);
        }
    }

    /**
     * On any factory exception, logs it at SEVERE and rethrows it through
     * ExceptionUtils.throwRuntime; the latency, cost, watermark and node-pool helpers below use
     * the same pattern.
     */
    private PolicyRunner.PolicyRunnerQueueable addAllGroupsWatermarkPolicy(String nameSuffix, String locationAbbr, LocationConstraint locationConstraint, BasicWatermarkPolicyConfiguration config) {
        try {
            return factory.createBasicWatermarkPolicy("Watermark Elasticity"+nameSuffix, locationAbbr, locationConstraint, config);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Unable to create Watermark Elasticity policy (rethrowing): "+e, e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    // Looks up the user policy factory service named by the configuration and creates the policy from it
    private PolicyRunner.PolicyRunnerQueueable addKeyValuePolicy(UserPolicyConfig conf) {
        // The configuration names the service class. The tracker stays open only long enough to
        // fetch one matching service and is closed before the factory is asked to build the
        // policy.
        String factoryClass = conf.getFactoryReference();
        ServiceTracker serviceTracker = new ServiceTracker(this.bundleContext, factoryClass, null);
        serviceTracker.open();

        UserPolicyFactory policyFactory = (UserPolicyFactory) serviceTracker.getService();
        serviceTracker.close();

        return factory.createUserPolicy(policyFactory, conf);
    }

    /**
     * The policy name is a fixed string, so two such policies can be told apart only by their
     * PolicyId.
     */
    private PolicyRunner.PolicyRunnerQueueable addInterGeographyLatencyPolicy(InterGeographyLatencyPolicy.InterGeographyLatencyParameters params, BasicWatermarkPolicyConfiguration config) {
        try {
            return factory.createInterGeographyLatencyPolicy("Follow the Sun (Inter-Geography Latency Optimization)", params, config);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Unable to create policy (rethrowing): "+e, e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    private PolicyRunner.PolicyRunnerQueueable addInterGeographyCostPolicy(InterGeographyCostPolicy.InterGeographyCostParameters params, BasicWatermarkPolicyConfiguration config) {
        try {
            return factory.createLowestCostGeographyPolicy("Follow the Moon (Inter-Geography Cost Optimization)", params, config);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Unable to create policy (rethrowing): "+e, e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Chooses the factory method by node type: MEDIATOR gets the default mediator policy, while
     * M_ROUTER and T_PROXY get follower policies. Any other type throws IllegalArgumentException,
     * which the catch logs and rethrows like a factory failure. For example, suffix " (east)" with
     * T_PROXY gives "Watermark Elasticity, " plus T_PROXY's string form plus " nodes (east)".
     */
    private PolicyRunner.PolicyRunnerQueueable addWatermarkPolicy(String nameSuffix, String locationAbbr, LocationConstraint locationConstraint, NodeType nodeType, BasicWatermarkPolicyConfiguration config) {
        try {
            if (nodeType.equals(Dmn1NodeTypes.MEDIATOR)) {
                return factory.createDefaultMediatorPolicy("Watermark Elasticity, "+ nodeType +" nodes"+nameSuffix, locationAbbr, locationConstraint, config);
            } else if (nodeType.equals(Dmn1NodeTypes.M_ROUTER)) {
                return factory.createFollowerMrPolicy("Watermark Elasticity, "+ nodeType +" nodes"+nameSuffix, locationAbbr, locationConstraint, config);
            } else if (nodeType.equals(Dmn1NodeTypes.T_PROXY)) {
                return factory.createFollowerTpPolicy("Watermark Elasticity, "+ nodeType +" nodes"+nameSuffix, locationAbbr, locationConstraint, config);
            } else {
                throw new IllegalArgumentException("Cannot create Watermark Elasticity policy for node type "+nodeType);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Unable to create policy (rethrowing): "+e, e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Only M_ROUTER and T_PROXY are accepted; MEDIATOR and every other type end in
     * IllegalArgumentException.
     */
    private PolicyRunner.PolicyRunnerQueueable addWatermarkPolicyNonFollower(String nameSuffix, String locationAbbr, LocationConstraint locationConstraint, NodeType nodeType, BasicWatermarkPolicyConfiguration config) {
        try {
            if (nodeType.equals(Dmn1NodeTypes.M_ROUTER)) {
                return factory.createNonFollowerMrPolicy("Watermark Elasticity (Non-Follower) , "+ nodeType +" nodes"+nameSuffix, locationAbbr, locationConstraint, config);
            } else if (nodeType.equals(Dmn1NodeTypes.T_PROXY)) {
                return factory.createNonFollowerTpPolicy("Watermark Elasticity (Non-Follower) , "+ nodeType +" nodes"+nameSuffix, locationAbbr, locationConstraint, config);
            } else {
                throw new IllegalArgumentException("Cannot create Watermark Elasticity (Non-Follower)  policy for node type "+nodeType);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Unable to create policy (rethrowing): "+e, e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * The location's string form is embedded in the policy name, for example "Node pool elasticity
     * (" + location + ")".
     */
    private PolicyRunner.PolicyRunnerQueueable addNodePoolElasticityPolicy(MontereyActiveLocation location, NodePoolElasticityParameters params) {
        try {
            return factory.createNodePoolElasticityPolicy("Node pool elasticity ("+location+")", location, params);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Unable to create policy (rethrowing): "+e, e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
