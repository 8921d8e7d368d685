/*
 * Serializable carrier pairing a node's address with one machine load sample; MachineLoadReporter
 * builds it and sends it to the monitor. The receiver records arrival through
 * setReportReceiptTime, and the receipt time reads -1 until then.
 */
package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.proc.MachineLoadData;

import java.io.Serializable;

public class MachineLoadReport implements Serializable {

    private static final long serialVersionUID = 3924922910171231332L;
    
    private NodeId sourceNodeAddress;
    private MachineLoadData loadData;
    private long reportReceiptTime = -1;

    /**
     * Leaves the address and load data null; nothing in this class sets them afterwards.
     */
    public MachineLoadReport() {
    }
    
    public MachineLoadReport(NodeId sourceNodeAddress, MachineLoadData loadData) {
        this.sourceNodeAddress = sourceNodeAddress;
        this.loadData = loadData;
    }
    
    public NodeId getSourceNodeAddress() {
        return sourceNodeAddress;
    }
    
    public MachineLoadData getLoadData() {
        return loadData;
    }

    public void setReportReceiptTime(long currentTimeMillis) {
        reportReceiptTime = currentTimeMillis;
    }
    
    public long getReportReceiptTime() {
        return reportReceiptTime;
    }
    
    @Override
    public String toString() {
        // Dereferences both fields, so it throws NullPointerException on an instance made with the
        // no-argument constructor.
        return "Machine load report for "+getSourceNodeAddress().toString()+"\n" + getLoadData().toString();
    }
}
