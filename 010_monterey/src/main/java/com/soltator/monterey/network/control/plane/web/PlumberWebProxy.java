/*
 * Client-side proxy that turns each plumber operation into an HTTP POST to a fixed /root/... path,
 * JSON-encoding every argument with the shared Gson into a named string parameter. Most operations
 * get a TaskId back and wrap it, through the inherited newFuture, newVoidFuture or newDoneFuture
 * helpers, into a DmnFuture whose result type comes from one of the Type fields.
 * registerExternalSatelliteLpp, waitForAllTransitionsComplete, dumpDiagnostics and
 * getControlNodeId instead return the decoded reply straight away. Single-item overloads delegate
 * to their collection forms, and the typed node-creation methods all funnel into rollout.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlumberWebProxy extends AbstractWebProxy implements Dmn1PlumberInternalAsync {

    /**
     * Plain class literals are enough for replies with no generic parameters; the generic replies
     * below need TypeToken instead.
     */
    private final Type nodeIdType = NodeId.class;
    private final Type taskIdType = TaskId.class;
    private final Type booleanType = Boolean.class;
    
    /**
     * The anonymous TypeToken subclass keeps the List<NodeId> element type at runtime, so Gson can
     * decode a JSON array into NodeId objects rather than raw maps; a class literal would lose it.
     */
    private final Type nodeIdCollectionType = new TypeToken<List<NodeId>>(){}.getType();
    private final Type mapStringToNodeIdType = new TypeToken<Map<String,NodeId>>(){}.getType();
    
    private final Type inetSocketAddressType = InetSocketAddress.class;

    /**
     * Converts the URL to its string form so both constructors end in the same base constructor.
     */
    public PlumberWebProxy(URL url, Gson gson, CredentialsConfig config) {
        this(url.toString(), gson, config);
    }
    
    public PlumberWebProxy(String url, Gson gson, CredentialsConfig config) {
        super(url, gson, config);
    }
    
	@Override
    public DmnFuture<Object> addSegments(Collection<SegmentSummary> segments) {
        // With no segments, no request is sent: a done future is built around a locally generated
        // TaskId with a null result.
        if (segments.isEmpty()) {
            return newDoneFuture(TaskId.Factory.newId(), null);
        }
		// LinkedHashMap keeps the parameters in insertion order, the same order they were put in.
		Map<String,String> parameters = new LinkedHashMap<>();
		parameters.put("segments", gson.toJson(segments));
		// The server reply is decoded as a TaskId, which the returned future is tied to.
		TaskId id = util.post("/root/controller/addSegments", parameters, taskIdType);
		// No result Type is passed, unlike the newFuture calls that decode a NodeId collection or
		// map.
		return newVoidFuture(id);
	}
	
    @Override
    public DmnFuture<Collection<NodeId>> newLpp(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        // Each typed creator differs only in the Dmn1NodeType it hands to rollout.
        return rollout(Dmn1NodeType.LPP, count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newLppBackup(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rollout(Dmn1NodeType.LPP_BACKUP, count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newM(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rollout(Dmn1NodeType.M, count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newMr(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rollout(Dmn1NodeType.MR, count, accountAndLocationId);
    }

    public DmnFuture<Collection<NodeId>> newSatelliteLpp(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        // Requests nodes of type SATELLITE_BOT.
        return rollout(Dmn1NodeType.SATELLITE_BOT, count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newTp(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rollout(Dmn1NodeType.TP, count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Object> registerExternalLpp(NodeId node, String iso3166Code, String creationUid) {
		Map<String,String> parameters = new LinkedHashMap<>();
		parameters.put("node", gson.toJson(node));
		// The ISO 3166 code is sent as raw text, while creationUid is JSON-encoded, so a string
		// creationUid arrives wrapped in quotes.
		parameters.put("location", iso3166Code);
        parameters.put("creationUid", gson.toJson(creationUid));
		TaskId id = util.post("/root/externalClient/registerExternalLpp", parameters, taskIdType);
		return newFuture(id, nodeIdCollectionType);
    }

    @Override
    public InetSocketAddress registerExternalSatelliteLpp(String iso3166Code, String creationUid) {
        Map<String,String> parameters = new LinkedHashMap<>();
        parameters.put("location", iso3166Code);
        parameters.put("creationUid", gson.toJson(creationUid));
        return util.post("/root/externalClient/registerExternalSatelliteLpp", parameters, inetSocketAddressType);
    }

    @Override
    public DmnFuture<Object> unregisterExternalLpp(NodeId node) {
		Map<String,String> parameters = new LinkedHashMap<>();
		parameters.put("node", gson.toJson(node));
		TaskId id = util.post("/root/externalClient/unregisterExternalLpp", parameters, taskIdType);
		return newFuture(id, nodeIdCollectionType);
    }
    
    /**
     * Shared by every typed creator. For example, count 3 with type LPP posts count as "3" and,
     * with Gson's default enum handling, type as "\"LPP\""; the returned future is typed as a list
     * of NodeId.
     */
    private DmnFuture<Collection<NodeId>> rollout(Dmn1NodeType type, int count, CloudProviderAccountAndLocationId accountAndLocationId) {
		Map<String,String> parameters = new LinkedHashMap<>();
		parameters.put("count", gson.toJson(count));
		parameters.put("type", gson.toJson(type));
        parameters.put("location", gson.toJson(accountAndLocationId.getLocationId()));
		TaskId id = util.post("/root/controller/rollout", parameters, taskIdType);
		return newFuture(id, nodeIdCollectionType);
    }

    @Override
    public DmnFuture<Object> offload(NodeId remoteLpp) {
        // Wrapping the single node in a singleton set lets one request shape serve both overloads;
        // "nodes" becomes a one-element JSON array.
        return offload(Collections.singleton(remoteLpp));
    }

    @Override
    public DmnFuture<Object> offload(Collection<NodeId> remoteLpps) {
		Map<String,String> parameters = new LinkedHashMap<>();
		parameters.put("nodes", gson.toJson(remoteLpps));
		TaskId id = util.post("/root/controller/offload", parameters, taskIdType);
		return newVoidFuture(id);
    }
    
    @Override
    public DmnFuture<Object> revert(NodeId remoteLpp) {
        return revert(Collections.singleton(remoteLpp));
    }

    @Override
    public DmnFuture<Object> revert(Collection<NodeId> remoteLpps) {
		Map<String,String> parameters = new LinkedHashMap<>();
		parameters.put("nodes", gson.toJson(remoteLpps));
		TaskId id = util.post("/root/controller/revert", parameters, taskIdType);
		return newVoidFuture(id);
    }

    @Override
    public DmnFuture<Object> release(NodeId node) {
        return release(Collections.singleton(node));
    }

    @Override
    public DmnFuture<Object> release(Collection<NodeId> node) {
		Map<String,String> parameters = new LinkedHashMap<>();
		parameters.put("nodes", gson.toJson(node));
		TaskId id = util.post("/root/controller/release", parameters, taskIdType);
		return newVoidFuture(id);
    }

    @Override
    public DmnFuture<Object> migrateSegment(String segment, NodeId newMediator) {
        // Delegates with a singleton collection, like the other single-item overloads.
        return migrateSegments(Collections.singleton(segment), newMediator);
    }
    
    @Override
    public DmnFuture<Object> migrateSegments(Collection<String> segments, NodeId newMediator) {
        // Both migrateSegments overloads post to the same path; this one names a target node, the
        // other sends location and account.
        Map<String,String> parameters = new LinkedHashMap<>();
        parameters.put("segments", gson.toJson(segments));
        parameters.put("node", gson.toJson(newMediator));
        TaskId id = util.post("/root/controller/migrateSegment", parameters, taskIdType);
      return newVoidFuture(id);
    }

    @Override
    public DmnFuture<Map<String, NodeId>> migrateSegments(Collection<String> segments, 
    		CloudProviderAccountAndLocationId accountAndLocationId) {

        Map<String,String> parameters = new LinkedHashMap<>();
        parameters.put("segments", gson.toJson(segments));
        parameters.put("location", gson.toJson(accountAndLocationId.getLocationId()));
        parameters.put("account", gson.toJson(accountAndLocationId.getAccountId()));
		TaskId id = util.post("/root/controller/migrateSegment", parameters, taskIdType);
		// The reply future decodes to a map from String to NodeId.
		return newFuture(id, mapStringToNodeIdType);
    }
    
    @Override
    public DmnFuture<Object> routerSwitchover(NodeId remoteLppTp, NodeId satelliteLppTp) {
        // Delegates with a singleton collection of nodes.
        return routerSwitchover(Collections.singleton(remoteLppTp), satelliteLppTp);
    }

    @Override
    public DmnFuture<Object> routerSwitchover(Collection<NodeId> remoteLppsTp, NodeId satelliteLppTp) {
        Map<String,String> parameters = new LinkedHashMap<>();
        parameters.put("nodes", gson.toJson(remoteLppsTp));
        parameters.put("router", gson.toJson(satelliteLppTp));
        TaskId id = util.post("/root/controller/switchoverRouter", parameters, taskIdType);
        return newVoidFuture(id);
    }

    @Override
    public DmnFuture<Object> setWorkrateReporting(long periodMillis) {
        // An immutable singleton map is enough when there is only one parameter.
        Map<String,String> parameters = Collections.singletonMap("period", gson.toJson(periodMillis));
        TaskId id = util.post("/root/controller/setWorkrateReporting", parameters, taskIdType);
        return newVoidFuture(id);
    }
    
    // -----------------------------------------------------
    // Internal API
    // -----------------------------------------------------
    
    @Override
    public DmnFuture<Collection<NodeId>> rolloutNodes(NodesRolloutConfiguration config) {
        // The whole configuration object goes as one JSON parameter.
        Map<String,String> parameters = Collections.singletonMap("config", gson.toJson(config));
        TaskId id = util.post("/root/internalController/rolloutNodes", parameters, taskIdType);
      return newFuture(id, nodeIdCollectionType);
    }
    
    @Override
    public DmnFuture<Collection<NodeId>> releaseAllNodes() {
        // Both public variants share the private method and differ only in the gracefully flag.
        return releaseAllNodes(false);
    }
 
    @Override
    public DmnFuture<Collection<NodeId>> releaseAllNodesGracefully() {
        return releaseAllNodes(true);
    }
    private DmnFuture<Collection<NodeId>> releaseAllNodes(boolean gracefully) {
      Map<String,String> parameters = new LinkedHashMap<>();
      // The flag is sent as JSON, "true" or "false", to the shutdownAllNodes path.
      parameters.put("gracefully", gson.toJson(gracefully));
      TaskId id = util.post("/root/internalController/shutdownAllNodes", parameters, taskIdType);
      return newFuture(id, nodeIdCollectionType);
    }

    @Override
    public DmnFuture<Object> kill(Collection<NodeId> lpps) {
      Map<String,String> parameters = new LinkedHashMap<>();
      parameters.put("nodes", gson.toJson(lpps));
      TaskId id = util.post("/root/internalController/killNodes", parameters, taskIdType);
      return newVoidFuture(id);
    }
    
    @Override
    public boolean waitForAllTransitionsComplete(long timeoutMillis) {
        Map<String,String> parameters = Collections.singletonMap("timeout", gson.toJson(timeoutMillis));
        // Blocks for the round trip; the Boolean reply is auto-unboxed to boolean on return.
        return util.post("/root/internalController/waitForAllTransitionsComplete", parameters, booleanType);
    }

    @Override
    public void dumpDiagnostics() {
        // The cast picks the post overload that takes a Type.
        util.post("/root/internalController/dumpDiagnostics", (Type)null);
    }
    
    @Override
    public DmnFuture<Object> setSegmentLocationConstraint(String segment, LocationConstraint newConstraint) {
        Map<String,String> parameters = new LinkedHashMap<>();
        // Posts to the same path as setSegmentLocationConstraints; the two calls differ only in
        // parameter names ("segment" and "constraint" here, "constraints" there).
        parameters.put("segment", gson.toJson(segment));
        parameters.put("constraint", gson.toJson(newConstraint));
        TaskId id = util.post("/root/internalController/setSegmentLocationConstraint", parameters, taskIdType);
        return newVoidFuture(id);    }
    
    @Override
    public DmnFuture<Object> setSegmentLocationConstraints(Map<String, LocationConstraint> newConstraints) {
        Map<String,String> parameters = new LinkedHashMap<>();
        parameters.put("constraints", gson.toJson(newConstraints));
        TaskId id = util.post("/root/internalController/setSegmentLocationConstraint", parameters, taskIdType);
        return newVoidFuture(id);
    }

    @Deprecated
    public NodeId getControlNodeId() {
        // The decoded reply is cast to NodeId.
        return (NodeId) util.post("/root/internalController/controlNode", nodeIdType);
    }

    @Override
    public DmnFuture<?> findFuture(TaskId task) {
        throw new UnsupportedOperationException();
    }
}
