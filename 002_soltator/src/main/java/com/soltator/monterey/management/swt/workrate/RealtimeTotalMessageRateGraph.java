/*
 * Plots the total received and sent message rates summed over nodes as two live series. Each
 * workrate report that carries a TotalMessageWorkrate item becomes a received rate and a sent
 * rate, stored in two SummationHelpers under the report's source node. Removing a node drops it
 * from both helpers, and each data-point update plots both totals at the given date. The nested
 * ViewPart hosts the graph in a filterable view with a geography filter and a filter menu.
 */
package com.soltator.monterey.management.swt.workrate;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.TotalMessageWorkrateItem;
import com.soltator.monterey.management.swt.filters.CdmNodeFilter;
import com.soltator.monterey.management.swt.filters.Filter;
import com.soltator.monterey.management.swt.filters.FilterableViewPartWithMemory;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;

import java.util.Date;
import java.util.logging.Logger;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class RealtimeTotalMessageRateGraph extends AbstractRealtimeMessageRateGraph {
    
    private static final Logger LOG = Loggers.getLogger(RealtimeTotalMessageRateGraph.class);
    private static final String RECEIVED_SERIES = "received";
    private static final String SENT_SERIES = "sent";
    
    private final SummationHelper<NodeId> receivedMessageSum = new SummationHelper<NodeId>();
    private final SummationHelper<NodeId> sentMessageSum = new SummationHelper<NodeId>();
    
    public RealtimeTotalMessageRateGraph(Composite parent, Filter<NodeRecord> filter) {
        super(parent, filter);
    }

    /**
     * The two series names must match the names passed to addDataPoint in updateDataPoints.
     */
    @Override
    protected void createSeries() {
        Display display = Display.getDefault();
        initialiseSeries(RECEIVED_SERIES, display.getSystemColor(SWT.COLOR_DARK_GREEN));
        initialiseSeries(SENT_SERIES, display.getSystemColor(SWT.COLOR_DARK_BLUE));
    }

    @Override
    protected boolean processUpdatedWorkrate(WorkrateReport report) {

        // A report without this item adds nothing and returns false.
        TotalMessageWorkrateItem tmwi = (TotalMessageWorkrateItem) report.getWorkrateItem("TotalMessageWorkrate");
        if (tmwi != null) {
            long duration = report.getReportPeriodDuration();
            NodeId node = report.getSourceNodeAddress();
            
            // The rate is count × 1000 / duration in floating point, e.g. 50 messages over a
            // duration of 2000 gives 25.0; a zero duration yields Infinity or NaN rather than an
            // exception.
            double receiveRate = (tmwi.getReceivedMessageCount() * 1000.0) / duration;
            receivedMessageSum.add(node, receiveRate);
            double sendRate = (tmwi.getSentMessageCount() * 1000.0) / duration;
            sentMessageSum.add(node, sendRate);
            
            return true;
        }
        return false;
    }

    @Override
    protected boolean processRemoval(NodeId node, final Date date) {
        // Membership is read before removal, so the result says whether the node had contributed;
        // only the received helper is checked, but the node is removed from both.
        boolean result = receivedMessageSum.contains(node);
        receivedMessageSum.remove(node);
        sentMessageSum.remove(node);
        return result;
    }

    @Override
    protected void updateDataPoints(Date d) {
        // Each call adds one point per series, at the same date.
        addDataPoint(RECEIVED_SERIES, d, receivedMessageSum.get());
        addDataPoint(SENT_SERIES, d, sentMessageSum.get());
    }

    public static class ViewPart extends FilterableViewPartWithMemory {
        public static final String ID = "com.soltator.monterey.management.nodes.totalMessagesGraphView";
        
        @Override
        protected Filter<NodeRecord> createLocalFilter() {
            return CdmNodeFilter.forGeographies();
        }

        @Override
        public void createPartControl(Composite parent) {
            // The superclass builds the part first, and then the filter menu is appended to the
            // view's pull-down menu.
            super.createPartControl(parent);
            IMenuManager parentMenu = getViewSite().getActionBars().getMenuManager();
            parentMenu.add(getFilterMenu(parentMenu));
        }

        @Override
        protected Control createControl(Composite parent, Filter<NodeRecord> filter) {
            // The superclass receives this graph as the view's control, built with the filter it
            // passes in.
            return new RealtimeTotalMessageRateGraph(parent, filter);
        }
    }
}
