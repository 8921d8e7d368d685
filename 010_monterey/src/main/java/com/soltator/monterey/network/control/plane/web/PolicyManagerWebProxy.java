package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.userpolicy.UserPolicyDescriptor;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-side proxy for the policy manager, over the /root/policy routes of the web API.
 * Configurations are sent as the PolicyConfiguration type, so that their class goes with them.
 */
public class PolicyManagerWebProxy extends AbstractWebProxy implements DmnPolicyManager {

    private final Type policyIdType = DmnPolicyManager.PolicyId.class;
    private final Type policyConfigType = DmnPolicyManager.PolicyConfiguration.class;
    /**
     * Captured through TypeTokens because list element types are erased at run time, and Gson
     * needs them to build the elements.
     */
    private final Type policySummaryListType = new TypeToken<List<PolicySummary>>(){}.getType();
    private final Type policiesAvailableListType = new TypeToken<List<UserPolicyDescriptor>>(){}.getType();

    public PolicyManagerWebProxy(URL url, Gson gson, CredentialsConfig config) {
        this(url.toString(), gson, config);
    }

    public PolicyManagerWebProxy(String url, Gson gson, CredentialsConfig config) {
        super(url, gson, config);
    }

    @Override
    public List<PolicySummary> getExtantPolicies() {
        return util.query("/root/policy/extantPolicies", policySummaryListType);
    }

    @Override
    public List<UserPolicyDescriptor> getAvailableUserPolicies() {
        return util.query("/root/policy/availablePolicies", policiesAvailableListType);
    }

    @Override
    public PolicyId create(PolicyConfiguration configuration) {
        // Encoded under the declared PolicyConfiguration type rather than the object's runtime
        // class, as the class comment requires; updateConfiguration does the same.
        Map<String,String> parameters = Collections.singletonMap("config", gson.toJson(configuration, policyConfigType));
        return util.post("/root/policy/instantiate", parameters, policyIdType);
    }

    @Override
    public void updateConfiguration(PolicyId id, PolicyConfiguration configuration) {
        Map<String,String> parameters = new LinkedHashMap<>();
        // The id and the new configuration go together in one request.
        parameters.put("id", gson.toJson(id, policyIdType));
        parameters.put("config", gson.toJson(configuration, policyConfigType));
        util.post("/root/policy/updateConfiguration", parameters, (Type)null);
    }

    @Override
    public void dispose(PolicyId id) {
        postForPolicy("/root/policy/dispose", id);
    }

    @Override
    public void suspend(PolicyId id) {
        postForPolicy("/root/policy/suspend", id);
    }

    @Override
    public void resume(PolicyId id) {
        postForPolicy("/root/policy/resume", id);
    }

    /**
     * The web API has no route for this, so each policy not yet disposed is disposed in turn.
     */
    @Override
    public void disposeAll() {
        // The list is fetched once, so a policy created during the loop is not disposed. Each
        // disposal is a separate request: if one throws, the loop stops, and the policies already
        // handled stay disposed.
        for (PolicySummary policy : getExtantPolicies()) {
            // Policies already disposed are skipped, so no request is sent for them.
            if (!policy.isDisposed()) {
                dispose(policy.getId());
            }
        }
    }

    /**
     * Shared by dispose, suspend and resume: a single id parameter, and the reply is not used.
     */
    private void postForPolicy(String resource, PolicyId id) {
        Map<String,String> parameters = Collections.singletonMap("id", gson.toJson(id, policyIdType));
        util.post(resource, parameters, (Type)null);
    }
}
