/*
 * Collects the settings for initialising a group of nodes through chainable with* methods over
 * public fields: the node list, how many nodes take each role, hub LPP use, the LPP and M
 * processor classes and the workrate reporting period. Role counts start at -1 to mark them unset.
 * assertValid checks that the shape has been set and fits within the node list, and the processor
 * classes stay null until withCdmProcessors is called.
 */
package com.soltator.monterey.network.control.legacy;

import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.MediationSegmentService;
import com.soltator.monterey.node.api.NodeId;

import java.util.ArrayList;
import java.util.List;

public class NodeGroupInitialisationConfiguration {
    public List<NodeId> nodes = null;
    public int numLpp = -1;
    public int numMr = -1;
    public int numM = -1;
    public int numTp = -1;
    public int numLppBackups = -1;
    public boolean useHubLpps = false;
    public Class<? extends LppClientGateway> lppClazz;
    public Class<? extends MediationSegmentService> mClazz;
    public long workrateReportingPeriod = 500;

    public static NodeGroupInitialisationConfiguration newInstance(List<NodeId> nodeAddresses) {
        NodeGroupInitialisationConfiguration nc = new NodeGroupInitialisationConfiguration();
        nc.withNodes(nodeAddresses);
        return nc;
    }

    /**
     * Appends to the existing list rather than replacing it, creating the list on first use, so
     * repeated calls accumulate and duplicates are kept.
     */
    public NodeGroupInitialisationConfiguration withNodes(List<NodeId> nodeAddresses) {
        if (nodes == null)
            nodes = new ArrayList<NodeId>();
        nodes.addAll(nodeAddresses);
        return this;
    }

    public NodeGroupInitialisationConfiguration withHubLpps(boolean useHubLpps) {
        this.useHubLpps = useHubLpps;
        return this;
    }
    
    public NodeGroupInitialisationConfiguration withShape(int numLpp, int numMr, int numM, int numTp) {
        // The four-count form sets numLppBackups to 0, overriding any earlier withLppBackups call.
        return withShape(numLpp, numMr, numM, numTp, 0);
    }

    public NodeGroupInitialisationConfiguration withShape(int numLpp, int numMr, int numM, int numTp, int numLppBackups) {
        this.numLpp = numLpp;
        this.numMr = numMr;
        this.numM = numM;
        this.numTp = numTp;
        this.numLppBackups = numLppBackups;
        return this;
    }
    
    public NodeGroupInitialisationConfiguration withLppBackups(int numLppBackups) {
        this.numLppBackups = numLppBackups;
        return this;
    }

    public NodeGroupInitialisationConfiguration withCdmProcessors(Class<? extends LppClientGateway> lppClazz, Class<? extends MediationSegmentService> mClazz) {
        this.lppClazz = lppClazz;
        this.mClazz = mClazz;
        return this;
    }
    
    public NodeGroupInitialisationConfiguration withReporting(long period) {
        this.workrateReportingPeriod = period;
        return this;
    }
    
    public void assertValid() {
        // numLppBackups is in neither the check nor the sum; for example a shape of 2+1+2+1=6
        // passes with six or more nodes and fails with five.
        boolean valid = nodes!=null && numLpp >= 0 && numMr >= 0 && numM >= 0 && numTp >= 0
                        && numLpp+numMr+numM+numTp <= nodes.size();
        if (!valid) {
            throw new IllegalArgumentException("The NodeGroupInitConfig has not been fully initialised: rollout="+numLpp+"+"+numMr+"+"+numM+"+"+numTp+"; "+
                            "numNodes="+(nodes==null ? "null" : String.valueOf(nodes.size()))+"; nodes="+nodes);
        }
    }
    
    public int getWorkrateReportingPeriodVariance() {
        return getWorkrateReportingPeriodVariance(workrateReportingPeriod);
    }
    
    public static int getWorkrateReportingPeriodVariance(long workrateReportingPeriod) {
        // The default period of 500 gives 100; anything below 500, such as 499, gives 0.
        if (workrateReportingPeriod < 500) {
            return 0;
        } else {
            return 100;
        }
    }
}
