/*
 * Places topology nodes on a canvas of a given size. applyLayout clears the per-type groups, sorts
 * each node with a record into one of five maps keyed by name, and hides the rest. It then runs
 * the subclass's doLayout, which scales node size and spacing to the canvas and places each group
 * as a column, arc, row or vee through putAt. The names laid out are kept in lastNodes, so that on
 * the next pass nodes seen before are moved with moveToLocation while unseen ones are set in place
 * with setLocation. applyLayoutIncrementally adds a single node to the current groups and lays out
 * again, and CdmAutoLayout passes every call to a wheel or cubic variant chosen by how many core
 * nodes there are.
 */
package com.soltator.monterey.management.swt.viz.layout;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.util.Loggers;
import com.soltator.util.MathsUtils;
import com.soltator.util.text.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;

public abstract class CdmNodeLayout {

    private static final Logger LOG = Loggers.getLogger(CdmNodeLayout.class);

    /**
     * Kept from the last applyLayout so that applyNodeScale can tell the graph's edges about a new
     * scale.
     */
    private TopologyGraph graph;

    /**
     * Names of all nodes with a record passed to the previous applyLayout; isNew treats a name
     * missing from it as new.
     */
    public Map<String,TopologyNode> lastNodes = new LinkedHashMap<String,TopologyNode>();
    
    /**
     * size is the canvas size for the current pass; the wheel and cubic doLayout raise its x and y
     * to at least 200 in place, which changes the Point the caller passed in.
     */
    protected Point lastSize, size;
    
    /**
     * Starts at -1 so the first applyNodeScale differs by more than 0.03 from any non-negative
     * factor and always notifies the edges.
     */
    protected double lastScaleF = -1;

    protected List<TopologyNode> allNodes = new ArrayList<TopologyNode>();

    /**
     * Type groups are keyed by node name and ordered by NaturalOrderComparator, so placement order
     * follows the names; a second node with the same name replaces the first.
     */
    protected Map<String, TopologyNode> lppNodes = new TreeMap<String, TopologyNode>(new NaturalOrderComparator());

    protected Map<String, TopologyNode> mrNodes = new TreeMap<String, TopologyNode>(new NaturalOrderComparator());

    protected Map<String, TopologyNode> mNodes = new TreeMap<String, TopologyNode>(new NaturalOrderComparator());

    protected Map<String, TopologyNode> tpNodes = new TreeMap<String, TopologyNode>(new NaturalOrderComparator());

    /**
     * Nodes added through applyLayoutIncrementally that have not yet been placed; isNew reports
     * them as new even if their name is in lastNodes.
     */
    protected Map<String, TopologyNode> newNodes = new TreeMap<String, TopologyNode>(new NaturalOrderComparator());

    protected Map<String, TopologyNode> jmsBrokerNodes = new TreeMap<String, TopologyNode>(new NaturalOrderComparator());
    
    /**
     * nodeWidth and nodeHeight are the scaled sizes used for placement; applyNodeScale recomputes
     * them from the defaults on each pass.
     */
    protected int defaultNodeWidth = 60, defaultNodeHeight = 20, nodeWidth = defaultNodeWidth, nodeHeight = defaultNodeHeight;
    
    /**
     * interNodeSpacing is recomputed by applyNodeScale as at most 35% of the scaled node height;
     * margin stays fixed.
     */
    protected double defaultInterNodeSpacing = 10, margin = 20, interNodeSpacing = 10;

    public synchronized void applyLayout(Point size, TopologyGraph graph, Collection<TopologyNode> values) {
        lastSize = this.size;
        this.size = size;
        this.graph = graph;
        // reset clears newNodes and the groups but not lastNodes, so during doLayout a node counts
        // as new only if the previous pass did not contain it.
        reset();
        // allNodes also holds nodes that end up hidden, and its size feeds the base scale factor.
        allNodes.addAll(values);
        for (TopologyNode n : values) {
            NodeRecord nr = n.getNodeRecord();
            if (nr == null) {
                n.setVisible(false);
                continue;
            }
            if (Dmn1NodeTypes.isLpp(nr)) lppNodes.put(nr.getName(), n);
            else if (Dmn1NodeTypes.isMediator(nr)) mNodes.put(nr.getName(), n);
            else if (Dmn1NodeTypes.isMRouter(nr)) mrNodes.put(nr.getName(), n);
            else if (Dmn1NodeTypes.isTProxy(nr)) tpNodes.put(nr.getName(), n);
            else if (Dmn1NodeTypes.isJmsBroker(nr)) jmsBrokerNodes.put(nr.getName(), n);
            else n.setVisible(false);
        }
        doLayout();
        // lastNodes is replaced only after doLayout, because placement must still compare against
        // the previous pass.
        lastNodes.clear();
        for (TopologyNode n : values) if (n.getNodeRecord()!=null) lastNodes.put(n.getNodeRecord().getName(), n);
    }
    
    protected abstract void doLayout();

    public synchronized void applyLayoutIncrementally(TopologyNode n) {
        NodeRecord nr = n.getNodeRecord();
        if (nr == null) {
            n.setVisible(false);
            return;
        }
        // Same type sort as applyLayout, but the node is appended to the current groups without
        // clearing them; an unknown type is hidden and does not trigger a layout.
        if (Dmn1NodeTypes.isLpp(nr)) lppNodes.put(nr.getName(), n);
        else if (Dmn1NodeTypes.isMediator(nr)) mNodes.put(nr.getName(), n);
        else if (Dmn1NodeTypes.isMRouter(nr)) mrNodes.put(nr.getName(), n);
        else if (Dmn1NodeTypes.isTProxy(nr)) tpNodes.put(nr.getName(), n);
        else if (Dmn1NodeTypes.isJmsBroker(nr)) jmsBrokerNodes.put(nr.getName(), n);
        else {
            n.setVisible(false);
            return;
        }
        // Only typed nodes reach allNodes here, and lastNodes is left unchanged until the next
        // full applyLayout.
        allNodes.add(n);
        newNodes.put(nr.getName(), n);
        doLayout();
    }

    /**
     * A name listed in newNodes wins over lastNodes; a name in neither map is also new.
     */
    protected boolean isNew(NodeRecord nr) {
        if (newNodes.containsKey(nr.getName())) return true;
        if (lastNodes.containsKey(nr.getName())) return false;
        return true;
    }

    /**
     * Changes of under 1.5 pixels on both axes are ignored, which leaves the node where it is. A
     * new node jumps straight to the target and leaves newNodes, so its later placements use
     * moveToLocation.
     */
    protected void putAt(TopologyNode n, double x, double y) {
        n.setVisible(true);
        if (Math.abs(n.getLocation().x-x)<1.5 && Math.abs(n.getLocation().y-y)<1.5)
            return;
        if (isNew(n.getNodeRecord())) {
            n.setLocation(x, y);
            newNodes.remove(n.getNodeRecord().getName());
        } else {
            n.moveToLocation(x, y);
        }
    }
    
    /**
     * Clears the per-pass groups only; lastNodes survives so the next pass can tell known nodes
     * from new ones.
     */
    protected void reset() {
        allNodes.clear();
        lppNodes.clear();
        mrNodes.clear();
        mNodes.clear();
        tpNodes.clear();
        newNodes.clear();
        jmsBrokerNodes.clear();
    }
    
    /**
     * yStart : top of the column if yAlignment has SWT.TOP set, bottom if it has SWT.BOTTOM set, otherwise the centre
     * yInterNodeMax : max spacing between nodes
     * yMarginExtra : space at ends to centre or lengthen the column
     */
    protected void putInColumn(Collection<TopologyNode> nodes, double x, double yStart, double yInterNodeMax, double yMarginExtra, int yAlignment) {
        // With a zero arc angle, r is 0 and every node gets x equal to xCenter, which equals x, so
        // the nodes form a straight column.
        putInColumnWithArc(nodes, x, 0, 0, false, yStart, yInterNodeMax, yMarginExtra, yAlignment, false);
    }
    
    /**
     * producing an arc:
     * xBase is the base (left or centre) x coord,
     * xChordPerpLen is the length of the perp to the chord connecting the lowest node to the highest node,
     *      from the chord to the arc; its sign gives the direction in which the arc bulges
     * xBaseIsEdge is true if xBase is the extreme point (left or right) of the overall arc, or false for the centre of the arc
     * 
     * arcLenRads of 0 makes a straight column; larger values curve the nodes along an arc
     * trueCircle tries to make a true circle if the radius matches what is asked,
     * but otherwise squishes the circle down
     */
    protected void putInColumnWithArc(Collection<TopologyNode> nodes, double xBase, double xChordPerpLen, double arcLenRads, boolean xBaseIsEdge, double yStart, double yInterNodeMax, double yMarginExtra, int yAlignment, boolean trueCircle) {
        if (nodes.isEmpty()) return;
        assert yInterNodeMax>=0 && yMarginExtra>=0;
        
        // Gap that would spread the nodes over the height left after the margins, capped at
        // yInterNodeMax. Example: size.y 400, margin 20, yMarginExtra 0, five nodes of height 20
        // give (400-40-100)/4 = 65, which a cap of 30 lowers to 30.
        double yInterNode = (size.y-2*(margin+yMarginExtra)-nodes.size()*nodeHeight)/(nodes.size()-1);
        double arcStartCoord = margin+yMarginExtra;
        double arcSubtendedChordLength = size.y-2*(margin+yMarginExtra)-nodeHeight;
        if (yInterNode > yInterNodeMax) 
            yInterNode = yInterNodeMax;
        else if (yInterNode < this.interNodeSpacing) {
            // When the gap is below interNodeSpacing, yMarginExtra is dropped and the gap is
            // worked out again. If it is still too small it falls to max(0.2*nodeHeight, 1), and
            // the arc's chord shrinks to the column's real span, centred vertically.
            yInterNode = (size.y-2*margin-nodes.size()*nodeHeight)/(nodes.size()-1);
            if (yInterNode > this.interNodeSpacing) yInterNode = this.interNodeSpacing;
            else yInterNode = Math.max(0.2 * nodeHeight, 1);
            arcSubtendedChordLength = (nodeHeight+yInterNode)*(nodes.size()-1);
            arcStartCoord = (size.y-arcSubtendedChordLength)/2;
        }
        // yAlignment bit SWT.TOP means yStart is the column's top and bit SWT.BOTTOM means its
        // bottom. Any other value, such as SWT.CENTER, centres the column on yStart.
        double y0 = (yAlignment&SWT.TOP)==SWT.TOP ? yStart :
            (yAlignment&SWT.BOTTOM)==SWT.BOTTOM ? yStart - (nodes.size()*nodeHeight+(nodes.size()-1)*yInterNode) :
            yStart - (nodes.size()*nodeHeight+(nodes.size()-1)*yInterNode)*0.5;
            
        // Step between the tops of consecutive nodes.
        double yDelta = nodeHeight+yInterNode;
        assert arcLenRads>=0 && arcLenRads<=Math.PI;
        
        double r;
        double arcUnitCircleHalfHeight;

        // The chord runs from arcStartCoord over arcSubtendedChordLength. r comes from the sagitta
        // formula s = r(1 - cos(a/2)), so its sign follows xChordPerpLen. Example: s = -40 with a
        // = PI/3 gives r = -40/(1 - 0.866), about -298.6.
        arcUnitCircleHalfHeight = Math.sin(arcLenRads/2);
        r = arcLenRads<0.001 ? 0 : xChordPerpLen / (1 - Math.cos(arcLenRads/2));
        if (trueCircle) {
            // r2 is the radius for which the chord subtends exactly arcLenRads (c = 2 r2
            // sin(a/2)), with the sign of r.
            double r2 = arcLenRads<0.001 ? 0 : (r<0 ? -1 : 1) * arcSubtendedChordLength / (2*Math.sin(arcLenRads/2));
            // If the sagitta radius is the smaller one, r is kept and only the half-height used to
            // map chord positions to angles is recomputed from the chord and sagitta. Otherwise r
            // becomes r2 so that the nodes lie on a true circle.
            if (Math.abs(r)>0.0001 && Math.abs(r)<Math.abs(r2)) {
                double arcLenRadsRevised = Math.PI/2 - Math.atan( (arcSubtendedChordLength/2) / Math.abs(xChordPerpLen));
                arcUnitCircleHalfHeight = Math.sin(arcLenRadsRevised/2);
            } else {
                r = r2;
            }
        }
        
        // A point at the middle of the chord maps to theta PI/2 and sin 1, so it lands exactly at
        // xBase.
        double xCenter = xBase-r;
        
        // Both shifts move the centre so that a chosen node lands on xBase: the first node (at y0)
        // for an edge base, or the node at index size/2 for an even count. In each case x = xBase
        // - r + r(1 - sin t) + r sin t, which is xBase.
        if (xBaseIsEdge) {
            // move centre of circle to get correct edge start
            double theta = computeThetaOfPointOnArc(y0-arcStartCoord, arcSubtendedChordLength, arcUnitCircleHalfHeight); 
            xCenter += r * (1-Math.sin(theta)); 
            
        } else if (nodes.size()%2==0) {
            // even nodes placed always at middle of an arc
            double theta = computeThetaOfPointOnArc(y0 + yDelta*(nodes.size()/2) - arcStartCoord, arcSubtendedChordLength, arcUnitCircleHalfHeight); 
            xCenter += r * (1-Math.sin(theta)); 
        }
        
        int i=0;
        // Nodes are evenly spaced in y from y0, and each x lies on the circle at the angle for
        // that node's position along the chord.
        for (TopologyNode n : nodes) {
            double yi = y0 + yDelta*i;
            double theta = computeThetaOfPointOnArc(yi-arcStartCoord, arcSubtendedChordLength, arcUnitCircleHalfHeight); 
            double xi = xCenter + r * Math.sin(theta);
            putAt(n, xi, yi);
            i++;
        }
    }

    /**
     * Example: a position at the chord's end gives 1. With half-height sin(PI/6) = 0.5, acos(0.5)
     * = PI/3, so the node sits at xCenter + 0.866r. A half-height under 0.01 always gives PI/2,
     * which is a straight line.
     */
    private double computeThetaOfPointOnArc(double coordAlongChord, double arcSubtendedChordLength, double arcUnitCircleHalfHeight) {
        // coord along chord runs from 0 to chord length; map that to -1 to 1
        double yina = 2*(coordAlongChord/arcSubtendedChordLength) - 1;
        // compute x value on a unit circle
        double yinc = arcUnitCircleHalfHeight < 0.01 ? 0 : (yina) * arcUnitCircleHalfHeight;
        // and the angle
        double theta = Math.acos( yinc );
        return theta;
    }
    
    /**
     * Example: three nodes of width 60, gap 10, centred on 300: total width 200, so x0 is 200 and
     * the nodes go at 200, 270 and 340, all at yBase.
     */
    protected void putInRow(Collection<TopologyNode> nodes, double xStart, double xInterNode, int xAlignment, double yBase) {
        if (nodes.isEmpty()) return;
        // Alignment bit SWT.LEFT anchors the row's left end at xStart and bit SWT.RIGHT anchors its
        // right end. Any other value centres the row on xStart.
        double x0 = (xAlignment&SWT.LEFT)==SWT.LEFT ? xStart :
            (xAlignment&SWT.RIGHT)==SWT.RIGHT ? xStart - (nodes.size()*nodeWidth+(nodes.size()-1)*xInterNode) :
            xStart - (nodes.size()*nodeWidth+(nodes.size()-1)*xInterNode)*0.5;
        double xDelta = nodeWidth+xInterNode;
        int i=0;
        for (TopologyNode n : nodes) {
            putAt(n, x0 + xDelta*i, yBase);
            i++;
        }
    }
    
    
    protected void putInVeeHoriz(Collection<TopologyNode> nodes, double xStart, double xDelta, int xAlignment, double yVertex, double yDelta) {
        if (nodes.isEmpty()) return;
        // Width used only for centring: the diagonal steps plus the horizontal gap put in at the
        // middle.
        double totalWidth = (xDelta*(nodes.size()-1));
        if (nodes.size()>1) {
            if (nodes.size()%2==0) totalWidth += nodeWidth+interNodeSpacing-xDelta; else totalWidth += nodeWidth+interNodeSpacing-2*xDelta;
        }
        double x0 = (xAlignment&SWT.LEFT)==SWT.LEFT ? xStart :
            (xAlignment&SWT.RIGHT)==SWT.RIGHT ? xStart - (nodeWidth+(nodes.size()-1)*xDelta) :
            xStart - nodeWidth/2 - totalWidth/2;
        int i=0;
        double xi = x0;
        double yi = yVertex;
        // Nodes step diagonally by (xDelta, yDelta) from yVertex, and y turns back at the middle.
        // For four nodes, nodes 2 and 3 share a height and are nodeWidth+interNodeSpacing apart.
        // For five, the middle node sits at the far point, halfway across that gap, and the first
        // and last nodes both end on yVertex.
        for (TopologyNode n : nodes) {
            putAt(n, xi, yi);
            yi+=yDelta;
            xi+=xDelta;
            i++;
            if (2*i==nodes.size()-1) {
                xi += nodeWidth/2-xDelta + (interNodeSpacing/2);
                yDelta = -yDelta;
            } else if (2*i==nodes.size()) {
                xi += nodeWidth-xDelta+interNodeSpacing;
                yi -= yDelta;
                yDelta = -yDelta;
            } else if (2*i==nodes.size()+1) {
                xi += nodeWidth/2-xDelta + (interNodeSpacing/2);
            }
        }
    }
    
    
    /**
     * Vertical counterpart without a gap: y steps evenly and x steps by xDelta, turning back at
     * the middle. Four nodes get x of v, v+d, v+d, v, and three get v, v+d, v. SWT.TOP anchors the
     * top at yStart.
     */
    protected void putInVeeVert(Collection<TopologyNode> nodes, double xVertex, double xDelta, double yStart, double yDelta, int yAlignment ) {
        if (nodes.isEmpty()) return;
        double totalHeight = (yDelta*(nodes.size()-1));
        double y0 = (yAlignment&SWT.TOP)==SWT.TOP ? yStart :
            (yAlignment&SWT.RIGHT)==SWT.RIGHT ? yStart - (nodeHeight+(nodes.size()-1)*yDelta) :
            yStart - nodeHeight/2 - totalHeight/2;
        int i=0;
        double yi = y0;
        double xi = xVertex;
        for (TopologyNode n : nodes) {
            putAt(n, xi, yi);
            xi+=xDelta;
            yi+=yDelta;
            i++;
            if (2*i==nodes.size()-1) {
                xDelta = -xDelta;
            } else if (2*i==nodes.size()) {
                xi -= xDelta;
                xDelta = -xDelta;
            }
        }
    }
    
    /**
     * Example: a factor of 0.5 gives 30x10 nodes and spacing min(10, 3.5) = 3.5. Nodes that are
     * new or have no record are resized at once with setSize; known nodes go through changeSize.
     */
    protected void applyNodeScale() {
        double scaleF = computeNodeScaleFactor();
        nodeWidth = (int) Math.rint(defaultNodeWidth * scaleF);
        nodeHeight = (int) Math.rint(defaultNodeHeight * scaleF);
        interNodeSpacing = Math.min(defaultInterNodeSpacing, nodeHeight * 0.35);
        for (TopologyNode n : allNodes) {
            if (n.getSize().equals(nodeWidth, nodeHeight)) continue;
            if (n.getNodeRecord() == null || isNew(n.getNodeRecord())) n.setSize(nodeWidth, nodeHeight);
            else n.changeSize(nodeWidth, nodeHeight);
        }
        // Edges are notified only when the factor moves by more than 0.03 since the last call.
        if (Math.abs(lastScaleF-scaleF)>0.03) {
            // notify edges when the scale has changed noticeably
            for (TopologyEdge e : graph.getTopologyEdges()) e.onGraphNodeScaleChanged(scaleF);
        }
        lastScaleF = scaleF;
    }
    
    /**
     * Example: a 800x600 canvas gives w = min(1200*2.83/20, 60) = 60 and h = min(900/20, 20) = 20,
     * so the factor is 1. A 200x200 canvas gives w 21.2 and h 15, so the factor is min(0.354,
     * 0.75) = 0.354.
     */
    protected double computeNodeScaleFactor() {
        // scale as if there were at least 20 nodes
        int numNodes = allNodes.size();
        if (numNodes<20) numNodes = 20;
        double w = Math.min(size.x*1.5*Math.max(1,Math.sqrt(size.x/100.0)) / numNodes, defaultNodeWidth);
        double h = Math.min(size.y*1.5 / numNodes, defaultNodeHeight);
        return Math.min( w/defaultNodeWidth, h/defaultNodeHeight );
    }

    /**
     * {@link CdmNodeLayout} which places the mediators around the edge.
     *
     */
    public static class CdmWheelLayout extends CdmNodeLayout {
        /**
         * Width allows for six columns at 75% fill. Height allows for the tallest group column,
         * with one extra slot for the mr and m groups, at 50% fill. Example: 600x400 with seven
         * mediators gives h = 360/7*0.5 = 25.7, capped at 20.
         */
        @Override
        protected double computeNodeScaleFactor() {
            int numNodes = allNodes.size();
            if (numNodes<20) numNodes = 20;
            double w = Math.min( (size.x-2*margin) / 6 * 0.75, defaultNodeWidth);
            double maxColHeight = MathsUtils.max(new double[] {lppNodes.size(), mrNodes.size()+1, mNodes.size()+1, tpNodes.size()});
            double h = MathsUtils.min(new Double[] {(size.y-2*margin) / maxColHeight * 0.5, (double) defaultNodeHeight});
            return Math.min( w/defaultNodeWidth, h/defaultNodeHeight );
        }

        @Override
        protected void doLayout() {
            if (size.x < 200) size.x = 200;
            if (size.y < 200) size.y = 200;
            applyNodeScale();
            double xMrCenter = margin+(size.x-2*margin)/2;
            double xTpCenter = margin+(size.x-2*margin)/3;
            double xJmsCenter = size.x*0.45;
            double xLppRightMostLeftX = Math.max(margin, Math.min(margin+2*nodeWidth, xMrCenter-nodeWidth));
            double xMLeftMost = Math.max(margin+2.0*(size.x-2*margin)/3-nodeWidth/2, xMrCenter+nodeWidth);
            double xM = size.x-nodeWidth-margin;
            
            // The lpp arc has a negative sagitta, so its middle sits at margin and its ends bend
            // right, bulging left. The mediator arc's positive sagitta puts its middle at xM and
            // bulges it right. mr nodes hang from y 10 at the centre, tp nodes rise from
            // size.y-10, and jms brokers are centred vertically at 45% of the width.
            putInColumnWithArc(lppNodes.values(), margin, -(xLppRightMostLeftX-margin), Math.PI/3, false, size.y/2, 1.5*nodeHeight, size.y/5, SWT.CENTER,  true);
            putInColumn(mrNodes.values(), xMrCenter-nodeWidth/2, 10, interNodeSpacing, 0, SWT.TOP);
            putInColumnWithArc(mNodes.values(), xM, xM-xMLeftMost, 2*Math.PI/3,  false, size.y/2, 2.5*nodeHeight, size.y/12, SWT.CENTER, true);
            putInColumn(tpNodes.values(), xTpCenter-nodeWidth/2, size.y-10, interNodeSpacing, 0, SWT.BOTTOM);
            putInColumn(jmsBrokerNodes.values(), xJmsCenter-nodeWidth/2, size.y/2, interNodeSpacing*2, 0, SWT.CENTER);
        }
    }
    
    /**
     * {@link CdmNodeLayout} which places the mediators as two cubics; appropriate for 8 core nodes.
     *
     */
    public static class CdmCubicLayout extends CdmNodeLayout {
        /**
         * lpp halves form the left and right columns. mr halves form vertical vees either side of
         * the centre at size.x/5, mediator halves form horizontal vees above and below the middle,
         * tp halves form the top and bottom rows, and jms brokers form a row through the middle.
         */
        @Override
        protected void doLayout() {
            if (size.x < 200) size.x = 200;
            if (size.y < 200) size.y = 200;
            applyNodeScale();
            putInColumn(firstHalf(lppNodes.values()), margin, size.y/2, 3*nodeHeight, 2*size.y/3, SWT.CENTER);
            putInColumn(secondHalf(lppNodes.values()), size.x-margin-nodeWidth, size.y/2, 3*nodeHeight, 2*size.y/3, SWT.CENTER);
            putInVeeVert(firstHalf(mrNodes.values()), (size.x/2)-size.x/5-(nodeWidth/2), nodeHeight+interNodeSpacing, size.y/2, (nodeHeight+interNodeSpacing), SWT.CENTER);
            putInVeeVert(secondHalf(mrNodes.values()), (size.x/2)+size.x/5-(nodeWidth/2), -(nodeHeight+interNodeSpacing), size.y/2, (nodeHeight+interNodeSpacing), SWT.CENTER);
            putInVeeHoriz(firstHalf(mNodes.values()), size.x/2, (nodeHeight+interNodeSpacing), SWT.CENTER, (size.y/2)-size.y/5-(nodeHeight/2), nodeHeight+interNodeSpacing);
            putInVeeHoriz(secondHalf(mNodes.values()), size.x/2, (nodeHeight+interNodeSpacing), SWT.CENTER, (size.y/2)+size.y/5-(nodeHeight/2), -(nodeHeight+interNodeSpacing));
            putInRow(firstHalf(tpNodes.values()), size.x/2, interNodeSpacing, SWT.CENTER, margin);
            putInRow(secondHalf(tpNodes.values()), size.x/2, interNodeSpacing, SWT.CENTER, size.y-margin-nodeHeight);
            putInRow(jmsBrokerNodes.values(), size.x/2, interNodeSpacing, SWT.CENTER, size.y/2);
        }
        
        /**
         * Both halves are sublists of a fresh copy of the collection; the first gets the extra
         * element for an odd count, so five items split 3 and 2.
         */
        public static <T> List<T> firstHalf(Collection<T> l) {
            return new ArrayList<T>(l).subList(0, (l.size()+1)/2);
        }
        public static <T> List<T> secondHalf(Collection<T> l) {
            return new ArrayList<T>(l).subList((l.size()+1)/2, l.size());
        }
    }

    /**
     * Each variant keeps its own groups and lastNodes, so after a switch, nodes the chosen variant
     * did not see last time are placed as new.
     */
    public static class CdmAutoLayout extends CdmNodeLayout {
        CdmWheelLayout wheel = new CdmWheelLayout();
        CdmCubicLayout cubic = new CdmCubicLayout();
        CdmNodeLayout preferred = wheel;
        
        @Override
        public synchronized void applyLayout(Point size, TopologyGraph graph, Collection<TopologyNode> values) {
            int numDmn = 0;
            for (TopologyNode n : values) {
                if (n.getNodeRecord() != null && Dmn1NodeTypes.isCoreCdm(n.getNodeRecord())) numDmn++;
            }
            // The cubic variant is used for exactly eight core nodes and the wheel for any other
            // count; incremental layouts reuse whichever was picked last, which is the wheel
            // before the first applyLayout.
            if (numDmn == 8) preferred = cubic; else preferred = wheel;
            preferred.applyLayout(size, graph, values);
        }

        @Override
        protected double computeNodeScaleFactor() {
            return preferred.computeNodeScaleFactor();
        }
        @Override
        public synchronized void applyLayoutIncrementally(TopologyNode n) {
            preferred.applyLayoutIncrementally(n);
        }

        @Override
        protected void doLayout() {
            preferred.doLayout();
        }

    }


}
