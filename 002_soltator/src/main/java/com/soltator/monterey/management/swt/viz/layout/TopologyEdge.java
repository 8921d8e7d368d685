/*
 * Zest graph connections between TopologyNodes for the topology view, each keyed by its ordered
 * pair of end nodes. FlowEdge draws a single arrow whose color, width and alpha depend on whether
 * it starts at a router, and it can grow from source to target over 150 ms. HandoverEdge keeps its
 * own connection invisible and hangs one colored child arrow per in-progress handover on it,
 * stacked by width from getHandoverArrowWidth. Segments are added, faded out over 800 ms and
 * removed, and the edge asks the graph to remove it once the last segment is gone.
 */
package com.soltator.monterey.management.swt.viz.layout;

import com.soltator.util.CloudsoftColor;
import com.soltator.util.Loggers;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.utils.eclipse.swt.zest.AnimationSupport;
import com.soltator.utils.eclipse.swt.zest.ScalePointAnchor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.Shape;
import org.eclipse.swt.SWT;
import org.eclipse.zest.core.widgets.GraphConnection;

public abstract class TopologyEdge extends GraphConnection {

    private static final Logger LOG = Loggers.getLogger(TopologyEdge.class);

    /**
     * Ordered (source, destination) pair, so A→B and B→A give different keys; the graph removes
     * edges by this key.
     */
    final KeyValuePair<TopologyNode,TopologyNode> key;

    public TopologyEdge(TopologyGraph topologyGraph, TopologyNode n1, TopologyNode n2) {
        super(topologyGraph, 0, n1, n2);
        this.key = new KeyValuePair<TopologyNode, TopologyNode>(n1, n2);
    }

    public KeyValuePair<TopologyNode, TopologyNode> getKey() {
        return key;
    }

    public TopologyGraph getGraphModel() {
        return (TopologyGraph)super.getGraphModel();
    }
    
    public TopologyNode getSource() {
        return (TopologyNode)super.getSource();
    }

    public TopologyNode getDestination() {
        return (TopologyNode)super.getDestination();
    }

    /**
     * Called with the node scale factor; by default nothing is rescaled.
     */
    public void onGraphNodeScaleChanged(double scaleF) {
        // override me!
    }
    
    @SuppressWarnings("unchecked")
    public static class FlowEdge extends TopologyEdge {

        private AnimationSupport.Animatable creatingAnimation;

        /**
         * SWT alpha for the line and arrow head: 48 for flows from a router, 144 otherwise.
         */
        int idealAlpha;
        
        private final PolygonDecoration endDecoration;
        
        public FlowEdge(TopologyGraph topologyGraph, TopologyNode n1, TopologyNode n2, boolean isFromRouter, boolean animate) {
            super(topologyGraph, n1, n2);
            setConnectionStyle(4);
            setLineColor(isFromRouter ? 
                        topologyGraph.getColorRegistry().getSwtColor(getDisplay(), CloudsoftColor.GRAY) : 
                        topologyGraph.getColorRegistry().getSwtColor(getDisplay(), CloudsoftColor.rgb(128, 128, 144)) );
            // Router flows are thinner as well as fainter.
            setLineWidth(isFromRouter ? 2 : 3);
            idealAlpha = isFromRouter ? 48 : 144;
            
            ((Shape) getConnectionFigure()).setAlpha(idealAlpha);
            ((Shape) getConnectionFigure()).setLineCap(SWT.CAP_ROUND);

            endDecoration = new PolygonDecoration();
            // At scale 1.0 the arrow head is 7 long by 3 wide, and it grows linearly with the node
            // scale.
            setEndDecorationScale(1.0);
            endDecoration.setAlpha(idealAlpha);
            ((PolylineConnection) getConnectionFigure()).setTargetDecoration(endDecoration);

            if (animate) {
                // When animated, the target anchor starts at 0% of the way from source to target,
                // and each animation step moves it further along.
                final ScalePointAnchor slidingAnchor = new ScalePointAnchor(getConnectionFigure().getSourceAnchor(), getConnectionFigure().getTargetAnchor(), 0.0);
                getConnectionFigure().setTargetAnchor(slidingAnchor);
                creatingAnimation = new AnimationSupport.Animatable() {
                    @Override
                    public void updateAnimation(double percentCompleted) {
                        Connection f = getConnectionFigure();
                        // Near the end of the animation the anchor's end anchor is swapped back
                        // in, so afterwards the line tracks the target node directly.
                        if (percentCompleted >= 0.9999)
                            f.setTargetAnchor(slidingAnchor.getEnd());
                        else
                            slidingAnchor.setPercentageCompleted(percentCompleted);
                        f.revalidate();
                    }
                };
                topologyGraph.getAnimationSupport().startAnimation(creatingAnimation, 150);
            }
        }

        public void dispose() {
            // Stops the growing animation so it no longer updates this connection after disposal.
            getGraphModel().getAnimationSupport().cancelAnimation(creatingAnimation);
            super.dispose();
        }

        private void setEndDecorationScale(double scaleF) {
            endDecoration.setScale(7 * scaleF, 3 * scaleF);
        }

        public void onGraphNodeScaleChanged(double scaleF) {
            setEndDecorationScale(scaleF);
        }
    }

    /**
     * Drawing state for one handover's arrow; alpha runs from 0 to 1 and maps to SWT alpha 0..128,
     * so 0.5 becomes 64.
     */
    public static class HandoverSegmentArrowPart {
        String transitionId, segment;
        boolean isInitialised = false;
        // used if multiple handovers to the same place
        boolean isLeaving = false;
        double alpha = 1.0;
        private PolylineConnection arrow;
        private PolygonDecoration endDeco;
        
        public HandoverSegmentArrowPart(String transitionId, String segment) {
            this.transitionId = transitionId; this.segment = segment;
        }
        public void setArrow(PolylineConnection arrow) {
            this.arrow = arrow;
        }
        public void setAlpha(double newAlpha) {
            this.alpha = newAlpha;
            updateAlpha();
        }
        public void updateAlpha() {
            // Arrow and decoration stay null until updateChildren builds them, so setting alpha
            // earlier only stores the value.
            if (arrow!=null) arrow.setAlpha((int)(128*alpha));
            if (endDeco!=null) endDeco.setAlpha((int)(128*alpha));
        }
        public void setEndDeco(PolygonDecoration endDecoration) {
            this.endDeco = endDecoration;
        }
    }
    
    @SuppressWarnings("unchecked")
    // TODO when multiple in flight, would be good to make it so we retain orig target 
    // (and if longer path then include the intermediate targets so ensure correct image)
    public static class HandoverEdge extends TopologyEdge {

        /**
         * Keyed by transition id; insertion order sets each segment's stack position and therefore
         * its width.
         */
        Map<String,HandoverSegmentArrowPart> segmentsMovingHere;
        int idealAlpha;

        Connection parentFigure;
        List<Connection> handoverArrows;
        /**
         * Rebuilds the child arrows whenever the underlying figure changes; the collections are
         * created lazily because this can run before they are assigned.
         */
        public Connection getConnectionFigure() {
            Connection newParentFigure = super.getConnectionFigure();
            if (newParentFigure==parentFigure) return parentFigure;
            LOG.fine("connection changed");
            parentFigure = newParentFigure;
            if (handoverArrows==null)
                handoverArrows = new ArrayList<Connection>();
            handoverArrows.clear();
            updateChildren();
            return parentFigure;
        }
        
        public void updateChildren() {
            if (handoverArrows==null)
                handoverArrows = new ArrayList<Connection>();
            if (segmentsMovingHere==null)
                segmentsMovingHere = new LinkedHashMap<String, HandoverSegmentArrowPart>();
            // Old arrows are detached from the parent figure before new ones are built, so none
            // are left behind.
            while (!handoverArrows.isEmpty()) {
                parentFigure.remove(handoverArrows.remove(0));
            }
            
            ArrayList<HandoverSegmentArrowPart> parts = 
                    new ArrayList<HandoverSegmentArrowPart>(segmentsMovingHere.values());
            // Iterates newest to oldest, so the widest arrow is added first and the narrower ones
            // paint on top of it; with three segments, widths 20, 14 and 8 are added in that
            // order.
            for (int i=parts.size()-1; i>=0; i--) {
                HandoverSegmentArrowPart p = parts.get(i);
                int width = getHandoverArrowWidth(i);
                addArrow(p, width, p.segment, getGraphModel().getTool().getColorRegistry().getCloudsoftColorForSegment(p.segment),
                    (int)(128*p.alpha));
            }
        }

        protected PolylineConnection addArrow(HandoverSegmentArrowPart part, int width, String tooltip, CloudsoftColor color, int alpha) {
            PolylineConnection a = new PolylineConnection();
            // Shares the parent's anchors so the arrow follows the edge when nodes move.
            a.setSourceAnchor( parentFigure.getSourceAnchor() );
            a.setTargetAnchor( parentFigure.getTargetAnchor() );
            a.setForegroundColor( getGraphModel().getColorRegistry().getSwtColor(getDisplay(), color) );
            a.setToolTip(new Label(tooltip) );
            a.setLineWidth(width);
            a.setAlpha(alpha);
            a.setLineCap(SWT.CAP_ROUND);
            a.setLineJoin(SWT.JOIN_ROUND);
            parentFigure.add(a);
            PolygonDecoration endDecoration = new PolygonDecoration();
            endDecoration.setAlpha(alpha);
            // Head size depends on the arrow's own width, not on the node scale.
            setEndDecorationScale(endDecoration, width, 1.0);
            a.setTargetDecoration(endDecoration);
            handoverArrows.add(a);
            part.setArrow(a);
            part.setEndDeco(endDecoration);
            return a;
        }
        
        public HandoverEdge(TopologyGraph topologyGraph, TopologyNode n1, TopologyNode n2) {
            super(topologyGraph, n1, n2);
            setConnectionStyle(4);
            setLineWidth(1);
            // The parent connection is fully transparent; only the child arrows are visible.
            idealAlpha = 0;
            ((Shape) getConnectionFigure()).setAlpha(idealAlpha);
        }

        private void setEndDecorationScale(PolygonDecoration endDecoration, double lw, double scaleF) {
            double halfLineWidth = lw/2;
            // Head length is 30, and its width is 15 plus half the line width, so a 20-wide arrow
            // gets a 30 by 25 head.
            endDecoration.setScale(30 * scaleF, 15 + (halfLineWidth * scaleF));
        }

        public void onGraphNodeScaleChanged(double scaleF) {
            // rely on auto resizing
        }

        public void addSegment(String transitionId, String segmentName) {
            HandoverSegmentArrowPart part = new HandoverSegmentArrowPart(transitionId, segmentName);
            // Reusing a transition id replaces its part, and every arrow is rebuilt.
            segmentsMovingHere.put(transitionId, part);
            updateChildren();
        }

        public void removeSegmentNow(String transitionId) {
            segmentsMovingHere.remove(transitionId);
            // Once the last segment is removed, the whole edge is dropped from the graph by its
            // key.
            if (!segmentsMovingHere.isEmpty())
                updateChildren();
            else
                getGraphModel().removeEdgeIfPresent(getKey());
        }

        /**
         * Fades the segment's arrow with sigmoidal easing over 800 ms, then removes it. The
         * animation cancels itself if the edge is disposed or the segment has already gone, for
         * example after removeSegmentNow.
         */
        public void removeSegmentGradually(final String transitionId) {
            getGraphModel().getAnimationSupport().startAnimation(
                new AnimationSupport.Animatable() {
                    public void updateAnimation(double percentCompleted) {
                        if (isDisposed()) {
                            // cancel
                            getGraphModel().getAnimationSupport().cancelAnimation(this);
                            return;
                        }
                        // Treated as finished slightly before 1.0, so removal happens even if the
                        // final step does not reach exactly 1.
                        if (percentCompleted > 0.999) {
                            removeSegmentNow(transitionId);
                        } else {
                            final HandoverSegmentArrowPart part = segmentsMovingHere.get(transitionId);
                            if (part == null) {
                                getGraphModel().getAnimationSupport().cancelAnimation(this);
                                return;
                            }
                            
                            part.setAlpha(1-AnimationSupport.sigmoidal01(percentCompleted));
                        }
                    }
                }, 
                800);
        }
        
    }

    /**
     * Widths grow with stack position: 0 to 8, 1 to 14, 2 to 20, 3 to 8 give 10+5i (25 to 50), 9
     * to 19 give 50+2(i-8) (52 to 72), and anything beyond stays 72. Each arrow is therefore wider
     * than the one stacked before it, up to position 19.
     */
    public static int getHandoverArrowWidth(int i) {
        // TODO this logic ensures we can represent up to 20 (ish) simultaneous segments
        int width = 72;
        if (i==0) width = 8;
        else if (i==1) width = 14;
        else if (i==2) width = 20;
        else if (i<=8) width = 10 + (i*5);
        else if (i<=19) width = 50 + ((i-8)*2);
        return width;
    }

}
