/*
 * Supplies a stacked bar chart of mediator workrate split by segment. The base chart passes each
 * workrate item through isMyWorkrateItem and keeps only SegmentWorkrateItems from nodes that
 * acceptsNodeType admits. It plots their received-request counts under their segment names. The
 * chart's high and low lines come from the node-level marks of the shared watermark configuration.
 */
package com.soltator.monterey.management.swt.workrate;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.policy.BasicWatermarkPolicyConfiguration;
import com.soltator.monterey.network.m.MediationWorkrateItem;

import org.eclipse.swt.widgets.Composite;

public class MediatorSegmentWorkrateBarGraph extends AbstractWorkrateStackedBarChart<MediationWorkrateItem.SegmentWorkrateItem> {
    public static final String ID = "com.soltator.monterey.management.nodes.mediatorSegmentBarGraphView";

    public static class ViewPart extends AbstractWorkrateStackedBarChart.ChartViewPart<MediatorSegmentWorkrateBarGraph> {
        @Override
        public MediatorSegmentWorkrateBarGraph getChart(Composite parent) {
            return new MediatorSegmentWorkrateBarGraph(parent);
        }
    }
    
    public MediatorSegmentWorkrateBarGraph(Composite parent) {
        super(parent);
    }
    
    @Override
    MediationWorkrateItem.SegmentWorkrateItem isMyWorkrateItem(WorkrateItem wi) {
        if (wi instanceof MediationWorkrateItem.SegmentWorkrateItem) {
            return (MediationWorkrateItem.SegmentWorkrateItem)wi;
        }
        return null;
    }

    @Override
    protected double getMessageCount(MediationWorkrateItem.SegmentWorkrateItem wi) {
        return wi.getReceivedRequestCount();
    }

    @Override
    protected String getSegment(MediationWorkrateItem.SegmentWorkrateItem wi) {
        return wi.getSegmentName();
    }
    
    @Override
    protected boolean acceptsNodeType(NodeRecord node) {
        return Dmn1NodeTypes.isMediator(node);
    }

    @Override
    void updateWatermarks() {
        BasicWatermarkPolicyConfiguration wm = getWaterMarks();
        setHighMark(wm.mNodeHighWaterMark);
        setLowMark(wm.mNodeLowWaterMark);
    }
}
