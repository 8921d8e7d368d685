/*
 * Plots live request, response and broadcast message rates across the mediator nodes that the
 * view's geography filter admits. The base graph hands each workrate report to
 * processUpdatedWorkrate, which converts the report's mediator totals to per-second rates and
 * stores them under the source node. processRemoval drops a node's three entries together, and
 * updateDataPoints plots what each helper yields.
 */
package com.soltator.monterey.management.swt.workrate;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.management.swt.filters.CdmNodeFilter;
import com.soltator.monterey.management.swt.filters.Filter;
import com.soltator.monterey.management.swt.filters.FilterableViewPartWithMemory;
import com.soltator.monterey.network.m.MediationWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;

import java.util.Date;
import java.util.logging.Logger;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class RealtimeMediationMessageRateGraph extends AbstractRealtimeMessageRateGraph {
    private static final String REQUESTS_SERIES = "requests";
    private static final String RESPONSES_SERIES = "responses";
    private static final String BROADCASTS_SERIES = "broadcasts";
    private static final Logger LOG = Loggers.getLogger(RealtimeMediationMessageRateGraph.class);
    
    private final SummationHelper<NodeId> requestMessageSum = new SummationHelper<NodeId>();
    private final SummationHelper<NodeId> responseMessageSum = new SummationHelper<NodeId>();
    private final SummationHelper<NodeId> broadcastMessageSum = new SummationHelper<NodeId>();

    public RealtimeMediationMessageRateGraph(Composite parent, Filter<NodeRecord> filter) {
        super(parent, filter);
    }

    @Override
    protected void createSeries() {
        Display display = Display.getDefault();
        initialiseSeries(REQUESTS_SERIES, display.getSystemColor(SWT.COLOR_DARK_GREEN));
        initialiseSeries(RESPONSES_SERIES, display.getSystemColor(SWT.COLOR_DARK_BLUE));
        initialiseSeries(BROADCASTS_SERIES, display.getSystemColor(SWT.COLOR_BLUE));
    }

    @Override
    protected boolean processUpdatedWorkrate(WorkrateReport report) {
        // Reports without a MediatorTotalWorkrate item yield false, telling the base class that
        // nothing was recorded.
        MediationWorkrateItem.MediatorTotalWorkrateItem mwi = (MediationWorkrateItem.MediatorTotalWorkrateItem) report.getWorkrateItem("MediatorTotalWorkrate");
        if (mwi != null) {
            long duration = report.getReportPeriodDuration();
            NodeId node = report.getSourceNodeAddress();
            // Counts are scaled to a rate per second, taking the period in milliseconds. For
            // example, 500 requests over a 2000 ms report give 500 × 1000 / 2000 = 250 per second.
            // A zero duration produces an infinite or NaN rate under double division.
            requestMessageSum.add(node, mwi.getReceivedRequestCount() * 1000.0 / duration);
            responseMessageSum.add(node, mwi.getSentResponseCount() * 1000.0 / duration);
            broadcastMessageSum.add(node, mwi.getSentBroadcastCount() * 1000.0 / duration);
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    protected boolean processRemoval(NodeId node, Date date) {
        // Presence is read before removal, so the result says whether the node had contributed.
        // The three helpers are always added to and removed from together, so checking one stands
        // for all three.
        boolean result = requestMessageSum.contains(node);
        requestMessageSum.remove(node);
        responseMessageSum.remove(node);
        broadcastMessageSum.remove(node);
        return result;
    }

    @Override
    protected void updateDataPoints(Date d) {
        addDataPoint(REQUESTS_SERIES, d, requestMessageSum.get());
        addDataPoint(RESPONSES_SERIES, d, responseMessageSum.get());
        addDataPoint(BROADCASTS_SERIES, d, broadcastMessageSum.get());
    }

    
    public static class ViewPart extends FilterableViewPartWithMemory {
        public static final String ID = "com.soltator.monterey.management.nodes.mediationRequestsGraphView";

        @Override
        protected Filter<NodeRecord> createLocalFilter() {
            return CdmNodeFilter.forGeographies();
        }
        
        @Override
        public void createPartControl(Composite parent) {
            super.createPartControl(parent);
            
            IMenuManager parentMenu = getViewSite().getActionBars().getMenuManager();
            // Adds the filter menu to the view menu so the geography filter can be changed.
            parentMenu.add(getFilterMenu(parentMenu));
        }

        @Override
        protected Control createControl(Composite parent, Filter<NodeRecord> filter) {
            return new RealtimeMediationMessageRateGraph(parent, filter);
        }
    }
}
