package com.soltator.monterey.network.control.plane.jmx.api;

/**
 * Provides a JMX interface to the control plane that can be connected to using standard JMX clients.
 */
public interface ControlPlaneJmx {

    /**
     * For managing the ControlPlane's ping machinery.
     */
    public interface PingManager {
        /**
         * Sends a ping and returns a summary of the result.
         */
        String ping();
    }

    /**
     * Operations on control-plane policies; instances are addressed by the policy id strings these
     * methods take.
     */
    public interface PolicyManager {
        String getExtantPolicies();
        String getAvailableUserPolicies();
        String instantiate(String policyTypeName);
        void dispose(String policyId);
        void suspend(String policyId);
        void resume(String policyId);
        /**
         * The new configuration arrives as a serialized blueprint string, so any JMX client can
         * supply it without custom classes.
         */
        void updateConfiguration(String policyId, String blueprintSerialized);
    }

    /**
     * For querying the state of the Monterey application.
     */
    public interface NetworkInfoManager {

        /**
         * Every query returns a String so that standard JMX clients can display results without
         * the application's classes on their classpath.
         */
        String getMostRecentNodeQueueEvent();
        String getSegmentSummaries();
        String getSegmentAllocations();
        String getTopology();
        String getAllNodes();
        String getNodeSummaries();
        String getBackups();
        String getLppMasters();
        String getUsers();
        String getLocations();
        String getAllMachineLoads();
        String getAllWorkrates();

        /**
         * Returns the error messages from nodes.
         * 
         * @param maxResults The maximum number of results.
         * @param nodeIdRegex Regex selecting the nodes to report on.
         */
        String errors(int maxResults, String nodeIdRegex);
        
        /**
         * Returns the error messages from the given node.
         */
        String mostRecentError(String nodeId);
        
        /**
         * Returns at most maxResults of the queued node events.
         */
        String nodeQueueEvents(int maxResults);
        
        /**
         * Returns the details of the given segment.
         */
        String segmentSummary(String segmentId);
        
        /**
         * @return Returns the allocation of a given segment.
         */
        String segmentAllocation(String segmentId);
        
        /**
         * Returns the segments at the given node.
         */
        String segmentsAtNode(String nodeId);
        
        /**
         * Returns a list of all known nodes of the given type
         */
        String allNodesOfType(String nodeType);
        
        /**
         * Returns a summary of the given node.
         */
        String nodeSummary(String nodeId);

        /**
         * Returns the backups for the given node.
         */
        String backupsOfNode(String nodeId);

        /**
         * Returns the load on the given machine
         */
        String machineLoad(String machineId);

        /**
         * Returns the workrate of the given component
         */
        String workrate(String path);

        /**
         * Takes a node id and returns workrate information for the nodes it selects.
         */
        String workrateForNodes(String nodeId);

    }
}
