/*
 * Holds one node's workrate snapshot: when it was taken, how long a period it covers, which node
 * sent it, and named workrate items kept in insertion order. Items are keyed by name, so adding an
 * item whose name is already present replaces the earlier item. The receipt time starts at -1 and
 * changes only when a receiver calls setReportReceiptTime.
 */
package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.TimeUtils;
import com.soltator.util.annotation.NonNull;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BasicWorkrateReport implements WorkrateReport {

    private static final long serialVersionUID = 1469455897470709988L;

    private final long reportTime;
    private final long reportingPeriodDuration;
    private final NodeId sourceNodeAddress;
    /**
     * LinkedHashMap keeps the order in which names were first added, and iteration and toString
     * follow it. A later item with an existing name overwrites the value but keeps the original
     * position.
     */
    private final Map<String, WorkrateItem> items = new LinkedHashMap<String, WorkrateItem>();
    /**
     * -1 means the report has not been stamped yet; the receiving side sets it.
     */
    private long reportReceiptTime = -1;

    public BasicWorkrateReport(long reportTime, long reportingPeriodDuration, @NonNull NodeId sourceNodeAddress) {
        this.reportTime = reportTime;
        this.reportingPeriodDuration = reportingPeriodDuration;
        this.sourceNodeAddress = sourceNodeAddress;
    }
    
    public void addItem(@NonNull WorkrateItem item) {
        items.put(item.getName(), item);
    }
    
    public void addItems(@NonNull Collection<? extends WorkrateItem> vals) {
        for (WorkrateItem item : vals) {
            items.put(item.getName(), item);
        }
    }
    
    public long getReportTime() {
        return reportTime;
    }

    public long getReportPeriodDuration() {
        return reportingPeriodDuration;
    }

    public NodeId getSourceNodeAddress() {
        return sourceNodeAddress;
    }
    
    public Collection<WorkrateItem> getWorkrateItems() {
        // Read-only view backed by the map, so items added later through addItem show through it.
        return Collections.unmodifiableCollection(items.values());
    }
        
    @Override
    @NonNull
    public Iterator<WorkrateItem> iterator() {
        // Unlike getWorkrateItems, this iterator comes straight from the map's values, so calling
        // its remove deletes items from the report.
        return items.values().iterator();
    }
    
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(getClass().getSimpleName());
        // The identity hash tells apart two report instances that otherwise print the same.
        buf.append("["+System.identityHashCode(this)+"]");
        
        buf.append(" from "+sourceNodeAddress);
        buf.append(" at "+TimeUtils.makeDateString(reportTime));
        buf.append(" for "+TimeUtils.makeTimeString(reportingPeriodDuration));
        for (WorkrateItem item : items.values()) {
            buf.append("\n"+"    "+item);
        }
        
        return buf.toString();
    }

    @Override
    public WorkrateItem getWorkrateItem(String name) {
        // Returns null when no item has this name.
        return items.get(name);
    }

    public void setReportReceiptTime(long currentTimeMillis) {
        reportReceiptTime = currentTimeMillis;
    }
    
    public long getReportReceiptTime() {
        return reportReceiptTime;
    }
}
