/*
 * Supplies the LPP-segment hooks for a workrate stacked bar chart. It picks segment LPP items out
 * of workrate items, uses each item's sent-request count as its message count, keys bars by the
 * item's segment, and limits the chart to LPP nodes. The nested view part creates this chart for a
 * workbench view.
 */
package com.soltator.monterey.management.swt.workrate;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.lpp.SegmentLppWorkrateItem;

import org.eclipse.swt.widgets.Composite;

public class LppSegmentWorkrateBarGraph extends AbstractWorkrateStackedBarChart<SegmentLppWorkrateItem> {

    public static final String ID = "com.soltator.monterey.management.nodes.lppSegmentBarGraphView";
    /**
     * Creates a new chart in the composite it is given.
     */
    public static class ViewPart extends AbstractWorkrateStackedBarChart.ChartViewPart<LppSegmentWorkrateBarGraph> {
        public LppSegmentWorkrateBarGraph getChart(Composite parent) {
            return new LppSegmentWorkrateBarGraph(parent);
        }
    }
    
    public LppSegmentWorkrateBarGraph(Composite parent) {
        super(parent);
    }

    /**
     * Returns the item cast to the segment type when it is one, and null for any other item type.
     */
    @Override SegmentLppWorkrateItem isMyWorkrateItem(WorkrateItem wi) {
        if (wi instanceof SegmentLppWorkrateItem)
            return ((SegmentLppWorkrateItem) wi);
        return null;
    }

    @Override
    protected double getMessageCount(SegmentLppWorkrateItem wi) {
        return wi.getSentRequestCount();
    }

    @Override
    protected String getSegment(SegmentLppWorkrateItem wi) {
        return wi.getSegment();
    }

    @Override
    protected boolean acceptsNodeType(NodeRecord node) {
        return Dmn1NodeTypes.isLpp(node);
    }

    @Override
    void updateWatermarks() {
    }

}
