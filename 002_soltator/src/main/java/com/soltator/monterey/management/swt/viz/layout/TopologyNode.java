/*
 * Shows one node, built from a NodeRecord, in a Zest topology graph: the record's address becomes
 * the key and its name the label. The node draws itself as a GraphLabel and restyles that label,
 * and the fisheye copy when one is shown, on each model update. Hover text is built on demand from
 * the latest workrate and machine-load reports held by the console's activity info. Edges are kept
 * in a map keyed by the node at the other end. Moves and resizes can be animated over 500 ms
 * through the graph's AnimationSupport, and a direct setLocation or setSize cancels any running
 * animation of the same kind.
 */
package com.soltator.monterey.management.swt.viz.layout;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicNodeCapacityItem;
import com.soltator.monterey.control.workrate.basic.BasicTotalMessageWorkrateItem;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.utils.eclipse.swt.zest.AnimationSupport;
import com.soltator.utils.eclipse.swt.zest.GraphLabel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Image;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.core.widgets.IContainer;

public class TopologyNode extends GraphNode {
    private static final Logger LOG = Loggers.getLogger(TopologyNode.class);

    private NodeId key;
    private TopologyGraph topologyGraph;
    private NodeRecord nodeRecord;
    private String displayName;
    /**
     * At most one edge per target node: adding a second edge for the same target replaces the
     * first (see addEdge).
     */
    private Map<TopologyNode,TopologyEdge> edges = new ConcurrentHashMap<TopologyNode, TopologyEdge>();
    private long creationTime;
    /**
     * initModel sets this to -1.
     */
    private long removalTime;
    private IFigure figure;

    /**
     * Hold the running move and resize animations so a later move, resize, direct set or dispose
     * can cancel them first; null when none is running.
     */
    private AnimationSupport.Animatable mover = null;
    private AnimationSupport.Animatable scaler;
    /**
     * True while super.fishEye last returned a non-null figure; updateFigureForModel then rebuilds
     * that fisheye figure.
     */
    private boolean isFisheyeEnabled;
    private IFigure fishEyeFigure;

    /**
     * Passes style 0 to GraphNode. topologyGraph, displayName and the times carry no field
     * initializer, so values that initModel assigns, even during the superclass constructor, are
     * not reset after it returns.
     */
    private TopologyNode(TopologyGraph graph, NodeId key, String displayName) {
        super(graph, 0, displayName);
        this.key = key;
    }

    /**
     * nodeRecord is assigned only after the delegated constructor returns, so it is still null
     * during superclass construction.
     */
    public TopologyNode(TopologyGraph graph, NodeRecord nr) {
        this(graph, nr.getAddress(), nr.getName());
        this.nodeRecord = nr;
    }
    
    public NodeRecord getNodeRecord() {
        return nodeRecord;
    }
    
    /**
     * The parent must be a TopologyGraph, or the cast throws ClassCastException.
     */
    protected void initModel(IContainer parent, String text, Image image) {
        this.topologyGraph = (TopologyGraph) parent;
        this.displayName = text;
        this.creationTime = System.currentTimeMillis();
        this.removalTime = -1;
        super.initModel(parent, text, image);
    }

    public NodeId getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * Replaces the superclass figure with a GraphLabel, and getFigure returns that label; style
     * bit 8 blanks its text.
     */
    protected IFigure createFigureForModel() {
        figure = super.createFigureForModel();
        
        boolean cacheLabel = cacheLabel();
        GraphLabel label = new GraphLabel(getText(), getImage(), cacheLabel);
        label.setFont(getFont());
        // style 8: hide node text
        if (checkStyle(8)) {
            label.setText("");
        }
        // updateFigureForModel resets the text only when style 8 is off, so the blank text set
        // above is kept.
        updateFigureForModel(label);
        figure = label;
        return figure;
    }
    
    /**
     * Returns a new empty Label on each call; the visible content comes from getTooltipText.
     */
    public IFigure getTooltip() {
        return new Label("");
    }
    
    /**
     * Builds multi-line text such as "name at addr:", then "workrate for last 5s:", "received 2s
     * ago, timestamped ...", the counts line and the processing line. Each report section is
     * skipped when its report is null.
     */
    public synchronized String getTooltipText() {
        // The cast needs the console's activity info to be a Dmn1ActivityInfo; nodeRecord must be
        // non-null here.
        Dmn1ActivityInfo activityInfo = (Dmn1ActivityInfo) ManagementConsoleGui.getInstance().getActivityInfo();
        WorkrateReport lastWorkrate = activityInfo.getWorkrateReport(nodeRecord.getAddress());
        MachineLoadReport lastLoad = activityInfo.getMachineLoadReport(nodeRecord.getAddress());
        
        StringBuilder tooltipText = new StringBuilder(displayName);
        tooltipText.append(new StringBuilder(" at ").append(nodeRecord.getAddress().toString()).append(":"));
        
        if (lastWorkrate != null) {
            tooltipText.append(new StringBuilder("\n   workrate for last ").append(TimeUtils.makeTimeString(lastWorkrate.getReportPeriodDuration())).append(":"));
            // A receipt time of zero or less drops the "received ... ago" phrase and keeps only
            // the indentation before "timestamped".
            if (lastWorkrate.getReportReceiptTime() > 0) {
                long howLongAgoReceived = System.currentTimeMillis() - lastWorkrate.getReportReceiptTime();
                tooltipText.append(new StringBuilder("\n      received ").append(TimeUtils.makeTimeString(howLongAgoReceived)).append(" ago, "));
            } else {
                tooltipText.append("\n      ");
            }
            tooltipText.append(new StringBuilder("timestamped ").append(TimeUtils.makeDateString(lastWorkrate.getReportTime())));
            
            // Two passes over the items so that message counts always come before capacity lines,
            // whatever order the report yields them in.
            for(WorkrateItem wi : lastWorkrate) {
                if (wi instanceof BasicTotalMessageWorkrateItem) {
                    BasicTotalMessageWorkrateItem totalMessageItem = (BasicTotalMessageWorkrateItem) wi;
                    BigDecimal outRaw = BigDecimal.valueOf(totalMessageItem.getSentMessageCount());
                    // Only values with a fractional scale are rounded to one place: 12.345 becomes
                    // 12.3, while a scale-0 value such as 7 prints as 7.
                    BigDecimal out = (outRaw.scale() > 0) ? outRaw.setScale(1, RoundingMode.HALF_UP) : outRaw;
                    BigDecimal inRaw = BigDecimal.valueOf(totalMessageItem.getReceivedMessageCount());
                    BigDecimal in = (inRaw.scale() > 0) ? inRaw.setScale(1, RoundingMode.HALF_UP) : inRaw;
                    tooltipText.append(new StringBuilder("\n      ").append(out).append(" out, ").append(in).append(" in"));
                }
            }
            
            for(WorkrateItem wi : lastWorkrate) {
                if (wi instanceof BasicNodeCapacityItem) {
                    BasicNodeCapacityItem capacityItem = (BasicNodeCapacityItem) wi;
                    int q = capacityItem.getAggregatedQueueLength();
                    // The queue count joins the counts line and appears only when positive.
                    if (q > 0) {
                        tooltipText.append(new StringBuilder(", ").append(q).append(" queued"));
                    }
                    double normalisedProcessingTime = capacityItem.getNormalisedProcessingTime(lastWorkrate.getReportPeriodDuration());
                    // Ties go to "main": equal idle times label main processing as the larger
                    // share.
                    String highestProcessing = capacityItem.getMainMessageIdleTime() <= capacityItem.getReplicationIdleTime() ? "main" : "replication";
                    // The int cast truncates, so a normalised time of 0.876 shows as 87%.
                    tooltipText.append(new StringBuilder("\n      Processing Time: ").append((int)(100.0 * normalisedProcessingTime)).append("% (").append(highestProcessing).append(")"));
                    
                    // Debug mode adds the raw idle times and the report period.
                    if (CloudsoftSystemProperties.DEBUG.isEnabled()) {
                        tooltipText.append(new StringBuilder("\n      Main processing Time: ").append(capacityItem.getMainMessageIdleTime()).append("s"));
                        tooltipText.append(new StringBuilder("\n      Replication processing Time: ").append(capacityItem.getReplicationIdleTime()).append("s"));
                        tooltipText.append(new StringBuilder("\n      Duration: ").append(lastWorkrate.getReportPeriodDuration()).append("s"));
                    }
                }
            }
        }
        
        if (lastLoad != null) {
            if (lastLoad.getReportReceiptTime() > 0) {
                long howLongAgoReceived = System.currentTimeMillis() - lastLoad.getReportReceiptTime();
                tooltipText.append(new StringBuilder("\n   machine load as of received ").append(TimeUtils.makeTimeString(howLongAgoReceived)).append(" ago:"));
            } else {
                tooltipText.append("\n   machine load:");
            }
            // Adjusted Java CPU share, truncated to a whole percent the same way.
            tooltipText.append(new StringBuilder("\n      CPU timing indicates ").append((int)(100.0 * lastLoad.getLoadData().getJavaCpuTimePercentageAdjusted())).append("%"));
            
            if (CloudsoftSystemProperties.DEBUG.isEnabled()) {
                tooltipText.append(new StringBuilder("\n      CPU results based on report: ").append(lastLoad.getLoadData().toString()));
            }
                
            double osLoad = lastLoad.getLoadData().getOsLoadDampedAverage();
            // A negative OS load is logged at FINER and left out; the OS load line, when present,
            // is the only one that ends with a newline.
            if (osLoad < 0) {
                // negative load is not shown on the tooltip
                LOG.finer(new StringBuilder("ignoring reported OS load of ").append(osLoad).toString());
            } else {
                tooltipText.append(new StringBuilder("\n      OS load reported as ").append((int)(100.0 * osLoad)).append("%\n"));
            }
        } 
        
        return tooltipText.toString();
    }

    public void setTooltip(IFigure tooltip) {
        super.setTooltip(tooltip);
    }
    
    /**
     * Records the figure returned by the superclass; null means fisheye is off.
     */
    protected IFigure fishEye(boolean enable, boolean animate) {
        fishEyeFigure = super.fishEye(enable, animate);
        isFisheyeEnabled = (fishEyeFigure != null);
        return fishEyeFigure;
    }
    
    /**
     * Builds a new label that mirrors the current text, icon, colours and font; unlike
     * updateFigureForModel it sets no border.
     */
    private IFigure createFishEyeFigure() {
        boolean cacheLabel = cacheLabel();
        GraphLabel label = new GraphLabel(getText(), getImage(), cacheLabel);
        if (!checkStyle(8)) {
            label.setText(getText());
        }
        label.setIcon(getImage());
        // The background uses the highlight colour when highlighted is 1; the foreground is the
        // same either way.
        if (highlighted == 1) {
            label.setForegroundColor(getForegroundColor());
            label.setBackgroundColor(getHighlightColor());
        } else {
            label.setForegroundColor(getForegroundColor());
            label.setBackgroundColor(getBackgroundColor());
        }
        label.setFont(getFont());
        return label;
    }
    
    /**
     * Calls on a disposed node are ignored instead of being passed to GraphNode.
     */
    public void unhighlight() {
        if (isDisposed()) return;
        super.unhighlight();
    }
    
    public void highlight() {
        if (isDisposed()) return;
        super.highlight();
    }
    
    /**
     * Ignores a null figure and any figure that is not a GraphLabel.
     */
    protected void updateFigureForModel(IFigure currentFigure) {
        if (currentFigure == null)
            return;

        if (!(currentFigure instanceof GraphLabel))
            return;

        GraphLabel figure = (GraphLabel) currentFigure;

        if (!checkStyle(8)) {
            figure.setText(getText());
        }
        figure.setIcon(getImage());
        if (highlighted == 1) {
            figure.setForegroundColor(getForegroundColor());
            figure.setBackgroundColor(getHighlightColor());
            figure.setBorderColor(getBorderHighlightColor());
        } else {
            figure.setForegroundColor(getForegroundColor());
            figure.setBackgroundColor(getBackgroundColor());
            figure.setBorderColor(getBorderColor());
        }

        figure.setBorderWidth(getBorderWidth());
        figure.setFont(getFont());

        // Location is refreshed after styling, because font and text changes can alter the label's
        // size.
        refreshLocation();

        // The field is updated only when the graph reports that the swap succeeded, so the next
        // swap refers to the figure actually on screen.
        if (isFisheyeEnabled) {
            IFigure newFisheyeFigure = createFishEyeFigure();
            if (topologyGraph.replaceFishFigure(fishEyeFigure, newFisheyeFigure)) {
                fishEyeFigure = newFisheyeFigure;
            }   
        }
    }
    
    public IFigure getFigure() {
        return figure;
    }

    public long getCreationTime() {
        return creationTime;
    }
    
    public long getRemovalTime() {
        return removalTime;
    }

    public Collection<TopologyEdge> getEdges() {
        return edges.values();
    }
    
    public void addEdge(TopologyNode target, TopologyEdge edge) {
        // put returns the previous edge for this target, which is then dropped from the map and
        // only logged.
        TopologyEdge old = edges.put(target, edge);
        if (old != null) {
            LOG.fine(new StringBuilder("Added edge ").append(edge).append(" replaces previous edge ").append(old).toString());
        }
    }
    
    public TopologyEdge removeEdge(TopologyNode target) {
        // Returns the removed edge, or null if none was mapped to this target.
        return edges.remove(target);
    }
    
    /**
     * Animations are cancelled before disposal so they stop updating a disposed node; mover or
     * scaler may be null here.
     */
    public void dispose() {
        topologyGraph.getAnimationSupport().cancelAnimation(mover);
        topologyGraph.getAnimationSupport().cancelAnimation(scaler);
        super.dispose();
    }
    
    /**
     * Cancels any running move, records the start point and eases toward (x, y) over 500 ms. For
     * example, from (0,0) to (100,50), an eased fraction of 0.5 places the node at (50,25).
     */
    public void moveToLocation(final double x, final double y) {
        if (mover != null) {
            topologyGraph.getAnimationSupport().cancelAnimation(mover);
            mover = null;
        }
        
        final Point startLocation = new Point(getLocation());
        
        mover = new AnimationSupport.Animatable() {
            public void updateAnimation(double percentCompleted) {
                percentCompleted = AnimationSupport.sigmoidal01(percentCompleted);
                // Calls GraphNode.setLocation directly because this class's override would cancel
                // this very animation.
                TopologyNode.super.setLocation(
                        (x*percentCompleted)+(startLocation.x*(1-percentCompleted)),
                        (y*percentCompleted)+(startLocation.y*(1-percentCompleted)));
            }
        };
        
        topologyGraph.getAnimationSupport().startAnimation(mover, 500);
    }

    @Override
    public void setLocation(double x, double y) {
        // A direct set cancels a running move; otherwise the animation's next step would overwrite
        // the new position.
        if (mover != null) {
            topologyGraph.getAnimationSupport().cancelAnimation(mover);
            mover = null;
        }
        super.setLocation(x, y);
    }
    
    @Override
    public void setSize(double width, double height) {
        // A direct set cancels a running resize for the same reason.
        if (scaler != null) {
            topologyGraph.getAnimationSupport().cancelAnimation(scaler);
            scaler = null;
        }
        super.setSize(width, height);
    }
    
    /**
     * Cancels any running resize and eases from the current size to the new one over 500 ms; 40x20
     * to 80x40 passes 60x30 at an eased fraction of 0.5.
     */
    public void changeSize(final double newWidth, final double newHeight) {
        if (scaler != null) {
            topologyGraph.getAnimationSupport().cancelAnimation(scaler);
            scaler = null;
        }
        final Dimension startSize = new Dimension(getSize());
        scaler = new AnimationSupport.Animatable() {
            public void updateAnimation(double percentCompleted) {
                percentCompleted = AnimationSupport.sigmoidal01(percentCompleted);
                // Calls GraphNode.setSize directly because the setSize override would cancel this
                // animation.
                TopologyNode.super.setSize(
                        (newWidth*percentCompleted)+(startSize.width*(1-percentCompleted)),
                        (newHeight*percentCompleted)+(startSize.height*(1-percentCompleted)));
            }
        };
        
        topologyGraph.getAnimationSupport().startAnimation(scaler, 500);
    }
}
