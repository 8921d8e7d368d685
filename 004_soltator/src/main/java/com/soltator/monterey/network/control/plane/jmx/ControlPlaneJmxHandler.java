/*
 * Exposes the control plane's policy management, network state and error history over JMX as three
 * managed objects, passing JSON strings in and out. A Gson instance built from the supplied
 * class-loading context is shared by all inner manager classes. After construction,
 * registerManagers must be called to create and register the managers with the JMX server. Most
 * operations decode their JSON arguments, call the policy manager, network info or management
 * node, and encode the result through one of the two convertResultToJson helpers. The precomputed
 * Type fields tell Gson the declared types to use, including the element types of generic
 * collections.
 */
package com.soltator.monterey.network.control.plane.jmx;

import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.Dmn1Topology;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.GsonSerializer.LppMasterRecord;
import com.soltator.monterey.network.control.plane.GsonSerializer.NodeBackupsRecord;
import com.soltator.monterey.network.control.plane.GsonSerializer.UsersAtNodeSummary;
import com.soltator.monterey.network.control.plane.ManagementNode;
import com.soltator.monterey.network.control.plane.jmx.api.ControlPlaneJmx.NetworkInfoManager;
import com.soltator.monterey.network.control.plane.jmx.api.ControlPlaneJmx.PingManager;
import com.soltator.monterey.network.control.plane.jmx.api.ControlPlaneJmx.PolicyManager;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.DmnPolicyManager.PolicyConfiguration;
import com.soltator.monterey.network.control.policy.DmnPolicyManager.PolicyId;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.userpolicy.UserPolicyDescriptor;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo.ControlSideErrorReport;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo.ErrorSeverity;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo.NodeQueueEvent;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.jmx.DefaultManagedObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;

public class ControlPlaneJmxHandler {

    private static final Logger LOG = Loggers.getLogger(ControlPlaneJmxHandler.class);
    /**
     * Built once in the constructor and used only to obtain the Gson instance below; every JSON
     * read and write in the inner classes goes through that same Gson.
     */
    private final GsonSerializer gsonSerializer;
    private final Gson gson;
    
    private final Type dmn1NodeType = Dmn1NodeType.class;

    /**
     * An anonymous TypeToken subclass keeps the full generic type Collection<NodeId> at runtime,
     * which a plain class literal would lose to erasure; workrateForNodes uses it to decode a JSON
     * array into NodeId elements rather than generic maps.
     */
    private final Type nodeCollectionType = new TypeToken<Collection<NodeId>>(){}.getType();
    
    private final Type usersType = new TypeToken<Collection<UsersAtNodeSummary>>(){}.getType();
    
    private final Type nodeType = NodeId.class;
    
    private final Type topologyType = Dmn1Topology.class;

    private final Type policyIdType = PolicyId.class;
    
    private final Type policyConfigType = PolicyConfiguration.class;
    
    /**
     * Passed when encoding policy summaries so Gson serializes each element as a PolicySummary,
     * the declared element type.
     */
    private final Type policySummaryCollectionType = new TypeToken<List<PolicySummary>>(){}.getType();
    
    private final Type policiesAvailableCollectionType = new TypeToken<List<UserPolicyDescriptor>>(){}.getType();
    
    private final Type activeLocationsCollectionType = new TypeToken<Collection<MontereyActiveLocation>>(){}.getType();
    
    private final Type errorReportListType = new TypeToken<List<ControlSideErrorReport>>(){}.getType();
    
    private final Type nodeQueueEventListType = new TypeToken<List<NodeQueueEvent>>(){}.getType();

    private final ControlPlaneJmxServer jmxServer;
    private final Dmn1NetworkInfo networkInfo;
    private final ManagementNode managementNode;
    private final DmnPolicyManager policyManager;

    /**
     * Only stores references and builds the Gson; nothing is exposed over JMX until
     * registerManagers runs.
     */
    public ControlPlaneJmxHandler(ControlPlaneJmxServer jmxServer, Dmn1NetworkInfo netInfo, DmnPolicyManager policyManager, 
                ManagementNode managementNode, NodeCommunications comms, ClassLoadingContext loader) {
        this.jmxServer = jmxServer;
        this.networkInfo = netInfo;
        this.policyManager = policyManager;
        this.managementNode = managementNode;
        this.gsonSerializer = new GsonSerializer(loader);
        this.gson = gsonSerializer.getGson();
    }
    
    /**
     * Creates one instance of each inner manager and registers it under the names "policy", "ping"
     * and "networkInfo". A JMException from any registration is passed to
     * ExceptionUtils.throwRuntime with a message, and registrations that already succeeded stay in
     * place.
     */
    public void registerManagers() {
        PolicyManager jmxPolicyManager = new JmxPolicyManager();
        PingManager jmxPingManager = new JmxPingManager();
        NetworkInfoManager jmxNetworkInfoManager = new JmxNetworkInfoManager();
        
        try {
            jmxServer.registerObject(new DefaultManagedObject<>(jmxPolicyManager, PolicyManager.class, "policy"));
            jmxServer.registerObject(new DefaultManagedObject<>(jmxPingManager, PingManager.class, "ping"));
            jmxServer.registerObject(new DefaultManagedObject<>(jmxNetworkInfoManager, NetworkInfoManager.class, "networkInfo"));
        } catch (JMException jme) {
            ExceptionUtils.throwRuntime("Error registering JMX managed objects", jme);
        }
        // The guard skips String.format when FINE logging is off; the count comes from the server
        // and so covers every object registered with it, not just these three.
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(String.format("Registered %d JMX managed objects", jmxServer.getManagedObjectCount()));
        }
    }
    
    
    /**
     * Returns "ok at " followed by the current Date's toString, so a caller can check the JMX
     * server responds without touching network or policy state.
     */
    private class JmxPingManager implements PingManager {
        @Override
        public String ping() {
            return "ok at "+new Date();
        }
    }
    
    /**
     * Inner class, so it reaches the outer DmnPolicyManager field named policyManager; the
     * interface it implements is the JMX PolicyManager, a different type with the same simple
     * name.
     */
    private class JmxPolicyManager implements PolicyManager {
        
        @Override
        public String getExtantPolicies() {
            return convertResultToJson(policyManager.getExtantPolicies(), policySummaryCollectionType);
        }
        
        @Override
        public String getAvailableUserPolicies() {
            return convertResultToJson(policyManager.getAvailableUserPolicies(), policiesAvailableCollectionType);
        }

        @Override
        public String instantiate(String policyConfiguration) {
            // The JSON must match how the shared Gson maps PolicyConfiguration; malformed input
            // makes Gson throw JsonSyntaxException, which goes back to the JMX caller.
            PolicyConfiguration conf = (PolicyConfiguration) gson.fromJson(policyConfiguration, policyConfigType);
            // The new PolicyId is encoded with the same declared type used to decode ids, so the
            // returned string can be passed back unchanged to dispose, suspend, resume or
            // updateConfiguration.
            return convertResultToJson(policyManager.create(conf), policyIdType);
        }

        @Override
        public void dispose(String policyId) {
            PolicyId policy = (PolicyId) gson.fromJson(policyId, policyIdType);
            policyManager.dispose(policy);
        }

        @Override
        public void suspend(String policyId) {
            PolicyId policy = (PolicyId) gson.fromJson(policyId, policyIdType);
            policyManager.suspend(policy);
        }
        
        @Override
        public void resume(String policyId) {
            PolicyId policy = (PolicyId) gson.fromJson(policyId, policyIdType);
            policyManager.resume(policy);
        }
        
        @Override
        public void updateConfiguration(String policyId, String policyConfiguration) {
            // Both arguments are decoded before anything is handed to the policy manager, so a
            // parse failure in either one means updateConfiguration is never called.
            PolicyId policy = (PolicyId) gson.fromJson(policyId, policyIdType);
            PolicyConfiguration conf = (PolicyConfiguration) gson.fromJson(policyConfiguration, policyConfigType);
            policyManager.updateConfiguration(policy, conf);
        }
    }

    /**
     * Read-only queries over network info, the activity model and the management node's error
     * info, each returned as a JSON string.
     */
    private class JmxNetworkInfoManager implements NetworkInfoManager {

        @Override
        public String getMostRecentNodeQueueEvent() {
            // Fetches the queue events since 0 and returns the last element of that list; an empty
            // list gives null, which Gson writes as the JSON text null.
            List<NodeQueueEvent> results = managementNode.getErrorInfo().getNodeQueueEvents(0);
            NodeQueueEvent result = results.isEmpty() ? null : results.get(results.size()-1);
            return convertResultToJson(result);
        }
        
        @Override
        public String getSegmentSummaries() {
            // Only the map's values are sent, and with no declared type Gson works from the
            // runtime class of the collection.
            return convertResultToJson(networkInfo.getSegmentSummaries().values());
        }

        @Override
        public String getSegmentAllocations() {
            return convertResultToJson(networkInfo.getSegmentAllocations());
        }

        @Override
        public String getTopology() {
            return convertResultToJson(networkInfo.getTopology(), topologyType);
        }

        @Override
        public String getAllNodes() {
            return convertResultToJson(networkInfo.getAllNodes());
        }

        @Override
        public String getNodeSummaries() {
            return convertResultToJson(networkInfo.getNodeSummaries().values());
        }

        @Override
        public String getBackups() {
            // The map is turned into a list of NodeBackupsRecord, one per entry. The JSON then
            // carries each NodeId as a record field instead of depending on how Gson would turn
            // NodeId keys into property names.
            Map<NodeId, Collection<NodeId>> rawResult = networkInfo.getBackups();
            List<NodeBackupsRecord> result = new ArrayList<NodeBackupsRecord>(rawResult.size());
            for (Map.Entry<NodeId, Collection<NodeId>> entry : rawResult.entrySet()) {
                result.add(new NodeBackupsRecord(entry.getKey(), entry.getValue()));
            }
            return convertResultToJson(result);
        }

        @Override
        public String getLppMasters() {
            // Same flattening as getBackups: each node-to-source entry becomes one
            // LppMasterRecord.
            Map<NodeId,SourceId> rawResult = networkInfo.getLppMasters();
            List<LppMasterRecord> result = new ArrayList<LppMasterRecord>(rawResult.size());
            for (Map.Entry<NodeId,SourceId> entry : rawResult.entrySet()) {
                result.add(new LppMasterRecord(entry.getKey(), entry.getValue()));
            }
            return convertResultToJson(result);
        }

        @Override
        public String getUsers() {
            // Each node's map of user name to Boolean becomes one UsersAtNodeSummary, encoded with
            // the declared collection type usersType.
            Map<NodeId, Map<String, Boolean>> allUsers = networkInfo.getAllUsers();
            List<UsersAtNodeSummary> result = new ArrayList<UsersAtNodeSummary>();
            for (Map.Entry<NodeId, Map<String, Boolean>> entry : allUsers.entrySet()) {
                result.add(new UsersAtNodeSummary(entry.getKey(), entry.getValue()));
            }
            return convertResultToJson(result, usersType);
        }

        @Override
        public String getLocations() {
            final Collection<MontereyActiveLocation> locations = networkInfo.getActiveLocations();
            return convertResultToJson(locations, activeLocationsCollectionType);
        }
        
        @Override
        public String getAllMachineLoads() {
            Collection<MachineLoadReport> reports = networkInfo.getActivityModel().getAllMachineLoadReports().values();
            return convertResultToJson(reports);
        }
        

        @Override
        public String getAllWorkrates() {
            Collection<WorkrateReport> reports = networkInfo.getActivityModel().getAllWorkrateReports().values();
            return convertResultToJson(reports);
        }

        @Override
        public String errors(int since, String severityStr) {
            // A null severity defaults to ERROR; otherwise the text must exactly match an
            // ErrorSeverity constant name (for example "WARNING"), and any other text makes
            // valueOf throw IllegalArgumentException.
            ErrorSeverity severity = (severityStr != null ? ErrorSeverity.valueOf(severityStr) : ErrorSeverity.ERROR);
            List<ControlSideErrorReport> results = errors(since, severity);
            return convertResultToJson(results, errorReportListType);
        }

        @Override
        public String mostRecentError(String severityStr) {
            ErrorSeverity severity = (severityStr != null ? ErrorSeverity.valueOf(severityStr) : ErrorSeverity.ERROR);
            // Reads everything since 0 and returns the last report, or the JSON text null when
            // there is none.
            List<ControlSideErrorReport> results = errors(0, severity);
            return convertResultToJson(results.isEmpty() ? null : results.get(results.size()-1));
        }

        @Override
        public String nodeQueueEvents(int since) {
            return convertResultToJson(managementNode.getErrorInfo().getNodeQueueEvents(since), nodeQueueEventListType);
        }

        @Override
        public String segmentSummary(String segment) {
            return convertResultToJson(networkInfo.getSegmentSummary(segment));
        }

        @Override
        public String segmentAllocation(String segment) {
            return convertResultToJson(networkInfo.getSegmentAllocation(segment));
        }

        @Override
        public String segmentsAtNode(String nodeId) {
            // The node id arrives as JSON for a NodeId, not as a bare name, and is decoded with
            // the same Gson that writes NodeIds in other results.
            NodeId node = (NodeId) gson.fromJson(nodeId, nodeType);
            return convertResultToJson(networkInfo.getSegmentsAtNode(node));
        }

        @Override
        public String allNodesOfType(String typeStr) {
            // The type argument is JSON for a Dmn1NodeType, so an enum constant would normally be
            // sent as a quoted string.
            Dmn1NodeType type = (Dmn1NodeType) gson.fromJson(typeStr, dmn1NodeType);
            return convertResultToJson(networkInfo.getAllOfType(type));
        }

        @Override
        public String nodeSummary(String nodeStr) {
            NodeId node = (NodeId) gson.fromJson(nodeStr, nodeType);
            return convertResultToJson(networkInfo.getNodeSummary(node));
        }

        @Override
        public String backupsOfNode(String nodeStr) {
            NodeId node = (NodeId) gson.fromJson(nodeStr, nodeType);
            return convertResultToJson(networkInfo.getBackupsOf(node));
        }

        @Override
        public String machineLoad(String nodeStr) {
            NodeId node = (NodeId) gson.fromJson(nodeStr, nodeType);
            MachineLoadReport report = networkInfo.getActivityModel().getMachineLoadReport(node);
            return convertResultToJson(report);
        }

        @Override
        public String workrate(String nodeStr) {
            NodeId node = (NodeId) gson.fromJson(nodeStr, nodeType);
            WorkrateReport report = networkInfo.getActivityModel().getWorkrateReport(node);
            return convertResultToJson(report);
        }
        
        @Override
        public String workrateForNodes(final String nodesStr) {
            // The JSON array is decoded as a collection of NodeId. The loop below keeps a report
            // only if its source node address equals one of these ids. For example, asking for two
            // nodes when reports exist for three returns the two matching reports.
            final Collection<NodeId> nodes = (Collection<NodeId>) gson.fromJson(nodesStr, nodeCollectionType);
            // Every report in the activity model is scanned, so the cost grows with the number of
            // nodes reporting, not with the number requested.
            Collection<WorkrateReport> reports = networkInfo.getActivityModel().getAllWorkrateReports().values();
            Collection<WorkrateReport> filteredReports = new ArrayList<WorkrateReport>();
            
            for (final WorkrateReport report : reports) {
                if (nodes.contains(report.getSourceNodeAddress())) {
                    filteredReports.add(report);
                }
            }
            
            return convertResultToJson(filteredReports);
        }

        /**
         * Shared by errors(int, String) and mostRecentError: ERROR reads getErrors, WARNING reads
         * getWarnings, and any other severity throws IllegalStateException.
         */
        private List<ControlSideErrorReport> errors(int since, ErrorSeverity severity) {
            List<ControlSideErrorReport> results;
            if (severity == ErrorSeverity.ERROR) {
                results = managementNode.getErrorInfo().getErrors(since);
            } else if (severity == ErrorSeverity.WARNING) {
                results = managementNode.getErrorInfo().getWarnings(since);
            } else {
                throw new IllegalStateException("Unknown severity-type "+severity);
            }
            return results;
        }
        
    }
    
    /**
     * With no declared type, Gson uses the value's runtime class; a null value gives the JSON text
     * null.
     */
    private String convertResultToJson(Object val) {
        final String json = gson.toJson(val);
        return json;
    }
    
    /**
     * Used where generic collection element types or a specific declared type must drive
     * serialization.
     */
    private String convertResultToJson(Object val, Type type) {
        // without an explicit type, fall back to the value's runtime class
        if ( null == type && null != val ) type = val.getClass(); 
        final String json = gson.toJson(val, type);
        return json;
    }
}
