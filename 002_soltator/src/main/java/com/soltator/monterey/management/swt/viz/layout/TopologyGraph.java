/*
 * Shows a live topology of core nodes as a Zest graph. It mirrors the tool's node records into its
 * own maps of TopologyNode and TopologyEdge, keyed by node id and by ordered node pair, and hands
 * the node collection to the current layout strategy. reload compares the filtered node set with
 * the map, removing stale nodes with their edges and adding new ones, whose flow edges come from
 * the session's topology info. Handover and switchover calls add or remove edges to animate
 * transitions. Mouse moves pick the node under the cursor for a tooltip, and load reports for that
 * node schedule a repaint that refreshes the tooltip text.
 */
package com.soltator.monterey.management.swt.viz.layout;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.management.swt.CloudsoftColorRegistry;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.management.swt.filters.ViewFilterManager;
import com.soltator.monterey.management.swt.widgets.UpdateableToolTip;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.utils.eclipse.swt.DisplayAsync;
import com.soltator.utils.eclipse.swt.DisplayHelpers;
import com.soltator.utils.eclipse.swt.zest.AnimationSupport;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;

public class TopologyGraph extends Graph {

    private static final Logger LOG = Loggers.getLoggerForClass();

    private final CloudsoftColorRegistry colorRegistry;
    private final ManagementConsoleGui tool;
    private final AnimationSupport animationSupport;
    /**
     * Starts as the automatic layout; setNodeLayout replaces it and carries over the old layout's
     * lastNodes entries.
     */
    private CdmNodeLayout layout = new CdmNodeLayout.CdmAutoLayout();
    /**
     * Set by applyLayoutDeferred so repeated requests collapse into one delayed run, and cleared
     * by every applyLayout, so a direct layout makes a pending deferred run return without work.
     */
    private AtomicBoolean layoutPending = new AtomicBoolean(false);
    
    private UpdateableToolTip tooltip;
    /**
     * Node under the cursor as found by the last mouse move, or null when there is none; read by
     * the paint listener and by onUpdatedDataFrom.
     */
    private TopologyNode hoverNode;
    
    public TopologyGraph(Composite parent, ManagementConsoleGui tool) {
        super(parent, SWT.NONE);
        this.tool = tool;
        this.colorRegistry = tool.getColorRegistry();
        this.animationSupport = new AnimationSupport(getDisplay());
        
        // The tooltip stays hidden until a mouse move lands inside some node's rectangle.
        tooltip = new UpdateableToolTip(this);
        tooltip.setVisible(false);
        
        addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                // The layout depends on getSize(), so every resize lays the graph out again at
                // once.
                applyLayout();
            }
        });
        
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                // Refresh the tooltip text of the hovered node on every repaint.
                if (hoverNode != null) {
                    tooltip.setMessage(hoverNode.getTooltipText());
                }
            }
        });

        addMouseMoveListener(new MouseMoveListener() {
            public void mouseMove(MouseEvent e) {
                tooltip.setRelativeXY(e.x, e.y);
                // Determine our Tooltip display state
                boolean found = false;
                // Hit test against each node's location and size; the first match in the map's
                // iteration order wins. For example, a node at (10,20) of size 40x30 contains
                // cursor (49,49) but not (50,20).
                for (TopologyNode node : getTopologyNodes()) {
                    Rectangle r = new Rectangle(node.getLocation(), node.getSize());
                    if (r.contains(e.x, e.y)) {
                        tooltip.setMessage(node.getTooltipText());
                        tooltip.setVisible(true);
                        hoverNode = node;
                        found = true;
                        break;
                    }
                }
                // Clearing hoverNode also stops load reports from triggering redraws once the
                // cursor leaves all nodes.
                if (!found) {
                    tooltip.setVisible(false);
                    hoverNode = null;
                }
            }
        });
        
        addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
            /**
             * Hides the tooltip on any mouse click.
             */
            public void mouseDown(MouseEvent event) {
                tooltip.setVisible(false);
            }
        });
        
        // Both report types are reduced to their source address and handled the same way.
        getTool().addLoadListener(new CdmControlClientAspects.NodeLoadListener() {
            @Override
            public void onWorkrateReport(WorkrateReport report) {
                onUpdatedDataFrom(report.getSourceNodeAddress());
            }
            
            @Override
            public void onMachineLoadReport(MachineLoadReport report) {
                onUpdatedDataFrom(report.getSourceNodeAddress());
            }
        });

        // Lays out the empty graph, then does a full reload, which adds every accepted node and
        // lays out again.
        applyLayout();
        reload(true);
    }
    
    /**
     * Called whenever we get updated workrate or machine-load info for a node.
     * If we're currently hovering over that node, then refresh the tooltip details.
     */
    protected void onUpdatedDataFrom(NodeId sourceNodeAddress) {
        // Only reports from the hovered node matter; the redraw fires the paint listener, which
        // rereads that node's tooltip text.
        if (hoverNode != null && hoverNode.getNodeRecord().getAddress().equals(sourceNodeAddress)) {
            redrawTask.refresh();
        }
    }
    
    /**
     * Runs redraw on the display thread and skips it if the widget was disposed before the task
     * ran.
     */
    private final DisplayHelpers.ReRunnableDisplayTask redrawTask = new DisplayHelpers.ReRunnableDisplayTask(new Runnable() {
        @Override
        public void run() {
            if (isDisposed()) return;
            redraw();
        }
    }, 300);

    public ManagementConsoleGui getTool() {
        return tool;
    }

    public CdmNodeLayout getNodeLayout() {
        return layout;
    }

    /**
     * Empties the new layout's lastNodes and fills it with the current layout's entries, then lays
     * out immediately with the new strategy.
     */
    public void setNodeLayout(CdmNodeLayout layout) {
        if (this.layout != null) {
            layout.lastNodes.clear();
            layout.lastNodes.putAll(this.layout.lastNodes);
        }
        this.layout = layout;
        applyLayout();
    }

    /**
     * With clearFirst the graph is emptied, so every accepted node is added again; without it only
     * the differences are applied.
     */
    public void reload(boolean clearFirst) {
        if (clearFirst)
            clear();
        Set<NodeId> currentNodes = new LinkedHashSet<NodeId>();
        for (NodeRecord nr : tool.getAllNodes()) {
            if (!filterAccepts(nr))
                continue;
            currentNodes.add(nr.getAddress());
        }
        // Example: map holds {A,B} and the accepted set is {B,C}; A is removed with its edges, C
        // is added, and B is left alone.
        Set<NodeId> oldNodes = new LinkedHashSet<NodeId>(nodes.keySet());
        oldNodes.removeAll(currentNodes);
        for (NodeId o : oldNodes) {
            removeWithEdges(o);
        }
        Set<NodeId> newNodes = new LinkedHashSet<NodeId>(currentNodes);
        newNodes.removeAll(nodes.keySet());

        if (LOG.isLoggable(Level.FINER))
            LOG.finer("LAYOUT-GRAPH reload(" + clearFirst + "): newNodes=" + newNodes
                    + "; oldNodes=" + oldNodes + "; currentNodes=" + currentNodes);

        // Each added node only gets edges to nodes already in the map, so an edge between two new
        // nodes is made when the second of them is added. The LinkedHashSet keeps the tool's
        // order.
        for (NodeId o : newNodes) {
            addWithEdges(tool.lookup(o));
        }
        // One layout pass after all removals and additions.
        applyLayout();
    }

    public AnimationSupport getAnimationSupport() {
        return animationSupport;
    }

    /**
     * Clears the pending flag before laying out, so a deferred run scheduled earlier does not
     * repeat the work. The elapsed time is logged at FINE.
     */
    public void applyLayout() {
        long startTime = System.currentTimeMillis();
        layoutPending.set(false);
        layout.applyLayout(getSize(), this, nodes.values());
        LOG.fine("LAYOUT applied layout in " + (System.currentTimeMillis() - startTime) + " millis");
    }
    
    public void applyLayoutDeferred() {
        // Only the caller that flips the flag from false to true schedules a run; later calls
        // while it is pending share that single run after the 100 delay. The run checks the flag
        // and disposal again because either may have changed in the meantime.
        if (layoutPending.compareAndSet(false, true)) {
            DisplayAsync.runInDisplayThreadWithDelay(new Runnable() {
                @Override
                public void run() {
                    if (!layoutPending.get() || isDisposed()) return;
                    applyLayout();
                }
            }, 100);
        }
    }
    
    CloudsoftColorRegistry getColorRegistry() {
        return colorRegistry;
    }

    /**
     * A record must be a core node type, and then pass the view filter if one is set; with a null
     * filter every core node is accepted.
     */
    protected boolean filterAccepts(NodeRecord nr) {
        if (!(Dmn1NodeTypes.isCoreCdm(nr)))
            return false;
        if (filter != null && !filter.accepts(nr))
            return false;
        return true;
    }
    
    /**
     * Reloads without clearing, so only nodes whose acceptance changed are removed or added.
     */
    public void setFilter(ViewFilterManager filterManager) {
        filter = filterManager;
        reload(false);
    }
    
    /**
     * checkWidget requires the widget's own thread. Our maps and active handovers are emptied
     * before the Zest items are disposed.
     */
    public void clear() {
        checkWidget();
        activeHandovers.clear();
        nodes.clear();
        edges.clear();
        while (nodes.size() > 0) {
            GraphNode node = nodes.values().iterator().next();
            if (node != null && !node.isDisposed()) {
                node.dispose();
            }
        }
        while (connections.size() > 0) {
            GraphConnection connection = (GraphConnection) connections.get(0);                                
            if (connection != null && !connection.isDisposed()) {
                connection.dispose();
            }
        }
        // Disposes whatever the Zest graph still lists, taking the first entry on each pass until
        // none remain.
        while(!getNodes().isEmpty()) {
            ((GraphNode) getNodes().get(0)).dispose();
        }
        while(!getConnections().isEmpty()) {
            ((GraphConnection) getConnections().get(0)).dispose();     
        }
    }

    /**
     * Our own node and edge records, keyed by node id and by node pair. 
     */
    Map<NodeId, TopologyNode> nodes = new ConcurrentHashMap<NodeId,TopologyNode>();
    /**
     * Keys are ordered (source, destination) pairs, so A to B and B to A are distinct keys;
     * containsEdge checks both.
     */
    Map<KeyValuePair<TopologyNode,TopologyNode>, TopologyEdge> edges = new ConcurrentHashMap<KeyValuePair<TopologyNode,TopologyNode>, TopologyEdge>();

    public Collection<TopologyNode> getTopologyNodes() {
        return nodes.values();
    }
    
    public Collection<TopologyEdge> getTopologyEdges() {
        return edges.values();
    }
    
    /**
     * Registers the node under its id and asks the layout to place just this node. The assertion
     * expects the id to be new, which addWithEdges checks before calling.
     */
    TopologyNode addNode(TopologyNode n) {
        TopologyNode old = nodes.put(n.getKey(), n);
        layout.applyLayoutIncrementally(n);
        assert old == null : "old="+null+"; node="+n;
        return n;
    }
    
    int count = 0;
    /**
     * Null means no view filter beyond the core-type check.
     */
    protected ViewFilterManager filter;

    public GraphConnection newFlowEdge(TopologyNode src, TopologyNode dest, boolean isFromRouter, boolean animate) {
        return addEdge(new TopologyEdge.FlowEdge(this, src, dest, isFromRouter, animate));
    }
    
    /**
     * Registers the edge under its key and records it on both endpoints, each keyed by the other
     * end, so removeEdge can undo all three. A duplicate key replaces the map entry and trips the
     * assertion when assertions are on.
     */
    public GraphConnection addEdge(TopologyEdge edge) {
        TopologyEdge old = edges.put(edge.getKey(), edge);
        
        edge.getSource().addEdge(edge.getDestination(), edge);
        edge.getDestination().addEdge(edge.getSource(), edge);
        
        assert old == null : "old="+null+"; edge="+edge;
        return edge;
    }

    /**
     * Ignores direction: true if an edge exists either way between the two nodes.
     */
    public boolean containsEdge(TopologyNode n1, TopologyNode n2) {
        if (edges.containsKey(new KeyValuePair<TopologyNode, TopologyNode>(n1, n2)))
            return true;
        if (edges.containsKey(new KeyValuePair<TopologyNode, TopologyNode>(n2, n1)))
            return true;
        return false;
    }
    
    /**
     * Unlike containsEdge, this checks only the exact ordered key given.
     */
    public void removeEdgeIfPresent(KeyValuePair<TopologyNode, TopologyNode> key) {
        if (edges.containsKey(key))
            removeEdge(key);
    }

    /**
     * Callers must pass a key that is present; removeEdgeIfPresent covers the other case. The edge
     * is taken off both endpoints before being disposed, and both endpoints must return the same
     * edge.
     */
    public void removeEdge(KeyValuePair<TopologyNode, TopologyNode> key) {
        TopologyEdge edge = edges.remove(key);
        assert edge != null : "edge="+edge+"; key="+key;

        TopologyEdge e1 = edge.getSource().removeEdge(edge.getDestination());
        TopologyEdge e2 = edge.getDestination().removeEdge(edge.getSource());
        edge.dispose();

        assert edge == e1 && edge == e2 : "edge="+edge+"; e1="+e1+"; e2="+e2+"; key="+key;
    }

    // Topology contruction from NodeRecords and via animations
    
    public void addWithEdges(NodeRecord nr) {
        // Returns early for filtered-out records and for ids already shown, so calling it twice
        // does not duplicate a node.
        if (!filterAccepts(nr))
            return;
        
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("LAYOUT-GRAPH adding node "+nr);
        if (nodes.containsKey(nr.getAddress())) {
            LOG.fine("LAYOUT-GRAPH adding node "+nr+" cancelled, already had it");
            return;
        }

        TopologyNode newNode = addNode(new TopologyNode(this, nr));
        addEdges(newNode);
    }

    public void addEdges(TopologyNode n) {
        // Edges come only from this session type's topology info; other sessions show nodes
        // without edges.
        if (!(tool.getSession() instanceof AbstractDmnControlClientSession))
            return;
        if (n.getNodeRecord() == null)
            return;
            
        AbstractDmnControlClientSession session = (AbstractDmnControlClientSession) tool.getSession();
        NodeId nodeId = n.getKey();
        NodeRecord nr = n.getNodeRecord();
        // Targets give edges from n outward, and inputs give edges into n.
        Collection<NodeId> targets = session.getTopologyInfo().getTargetsOf(nodeId);
        Collection<NodeId> inputs = session.getTopologyInfo().getInputsTo(nodeId);
        boolean isRouter = Dmn1NodeTypes.isAnyRouter(nr);
        
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("LAYOUT-GRAPH adding edges for node "+nodeId+": " +
                    "router="+isRouter+"; inputs="+inputs+"; targets="+targets);
        
        for (NodeId target : targets) {
            NodeRecord tn = tool.lookup(target);
            // An edge is drawn only when the other end is a core node, passes the filter and
            // already has a TopologyNode in the map.
            if (tn != null && Dmn1NodeTypes.isCoreCdm(tn) && filterAccepts(tn)) {
                TopologyNode ttn = nodes.get(tn.getAddress());
                if (ttn != null) {
                    if (LOG.isLoggable(Level.FINE))
                        LOG.fine("LAYOUT-GRAPH adding edge "+nr+" to "+tn);
                    
                    // For outgoing edges the router flag is n's own router status.
                    newFlowEdge(n, ttn, isRouter, true);
                } else {
                    if (LOG.isLoggable(Level.FINE))
                        LOG.fine("LAYOUT-GRAPH not adding edge "+nr+" to "+tn+", because no topology node for target");
                }
            } else {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("LAYOUT-GRAPH not adding edge "+nr+" to "+
                            ((tn != null) ? tn+" because of target's type" : target+", because no node record for target"));
                }            
            }
        }
        
        for (NodeId input : inputs) {
            NodeRecord tn = tool.lookup(input);
            if (tn != null && Dmn1NodeTypes.isCoreCdm(tn) && filterAccepts(tn)) {
                TopologyNode ttn = nodes.get(tn.getAddress());
                if (ttn != null) {
                    if (LOG.isLoggable(Level.FINE))
                        LOG.fine("LAYOUT-GRAPH adding edge "+nr+" from "+tn);
                    // For incoming edges the flag is inverted. For example, a non-router n with
                    // input R gets FlowEdge(R, n, true), and a router n gets false.
                    newFlowEdge(ttn, n, !isRouter, true);
                } else {
                    if (LOG.isLoggable(Level.FINE))
                        LOG.fine("LAYOUT-GRAPH not adding edge "+nr+" from "+tn+", because no topology node for input");
                }
            }
        }
    }
    
    public void removeWithEdges(NodeRecord machine) {
        removeWithEdges(machine.getAddress());
    }
    
    /**
     * Unknown ids are ignored. Edges are removed before the node itself is disposed.
     */
    public void removeWithEdges(NodeId address) {
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("LAYOUT-GRAPH removing node "+address);
        TopologyNode node = nodes.remove(address);
        if (node == null)
            return;
        removeEdges(node);
        node.dispose();
    }

    /**
     * Each edge is removed from the map and from both of its endpoints.
     */
    public void removeEdges(TopologyNode node) {
        for (TopologyEdge e : node.getEdges()) {
            removeEdge(e.getKey());
        }
    }
    
    // Animations.
    
    Map<String,TopologyEdge.HandoverEdge> activeHandovers = new ConcurrentHashMap<String,TopologyEdge.HandoverEdge>();
    
    /**
     * Both mediators must be shown. An existing edge in either direction is reused, and a
     * HandoverEdge is created only when none exists. If the existing edge is a flow edge, the
     * handover is not drawn and not recorded.
     */
    public void newHandoverEdge(final String transitionId, final String segmentName, final NodeId oldMediator, final NodeId newMediator) {
        TopologyNode m1 = (oldMediator != null) ? nodes.get(oldMediator) : null;
        TopologyNode m2 = (newMediator != null) ? nodes.get(newMediator) : null;
        
        if (m1 == null || m2 == null) // not showing either
            return;
        
        
        TopologyEdge he = edges.get(new KeyValuePair<TopologyNode, TopologyNode>(m1, m2));
        if (he == null) {
            he = edges.get(new KeyValuePair<TopologyNode, TopologyNode>(m2, m1));
        }
        if (he == null) {
            LOG.fine("LAYOUT adding handover edge from "+m1.getDisplayName()+" to "+m2.getDisplayName()+", for "+segmentName);
            he = new TopologyEdge.HandoverEdge(this, m1, m2);
            addEdge(he);
        }
        if (!(he instanceof TopologyEdge.HandoverEdge)) {
            LOG.fine("LAYOUT tried to add handover edge from "+oldMediator+" to "+newMediator+" for "+segmentName+", but already had non-handover edge "+he);
            return;
        }
        // The transition id maps to its edge so endHandover can find the segment later.
        activeHandovers.put(transitionId, (TopologyEdge.HandoverEdge)he);
        ((TopologyEdge.HandoverEdge)he).addSegment(transitionId, segmentName);
    }
    
    /**
     * Forgets the transition, and if its edge still exists and is not disposed, removes that
     * segment gradually.
     */
    public void endHandover(String transitionId) {
        TopologyEdge.HandoverEdge he = activeHandovers.remove(transitionId);
        if (he == null || he.isDisposed())
            return;
        he.removeSegmentGradually(transitionId);
    }
    
    /**
     * Moves n's edge from the old router to the new one. Only the (n, router) direction is
     * checked. A router that isn't shown skips its half, and if n isn't shown nothing happens.
     */
    public void newSwitchoverEdge(String transitionId, NodeId nodeBeingReRoutedAddress,
            NodeId oldRouter, NodeId newRouter) {
        TopologyNode n = nodes.get(nodeBeingReRoutedAddress);
        TopologyNode r1 = nodes.get(oldRouter);
        TopologyNode r2 = nodes.get(newRouter);
        if (n == null)
            return;
        
        if (r1 != null) {
            if (!edges.containsKey(new KeyValuePair<TopologyNode,TopologyNode>(n, r1))) {
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("switchover from edge "+n.getNodeRecord().getName()+"-"+r1.getNodeRecord().getName()+", it wasn't known, ignoring");
            } else {
                removeEdge(new KeyValuePair<TopologyNode, TopologyNode> (n, r1));
            }
        }
        if (r2 != null) {
            if (edges.containsKey(new KeyValuePair<TopologyNode,TopologyNode>(n, r2))) {
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("switchover to new edge "+n.getNodeRecord().getName()+"-"+r2.getNodeRecord().getName()+" already known, ignoring");
            } else {
                // The new edge is created with both the router flag and the animate flag false.
                newFlowEdge(n, r2, false, false);
            }
        }
    }

    public void endSwitchover(String transitionId) {
        // nothing to do
    }

    /**
     * Swaps a figure within the same parent layer, giving the new figure the old one's bounds. It
     * returns false and changes nothing when the old figure has no parent. The new figure is
     * appended last, so draw2d paints it above its siblings.
     */
    public boolean replaceFishFigure(IFigure oldFigure, IFigure newFigure) {
        IFigure fishEyeLayer = oldFigure.getParent();
        if (fishEyeLayer != null) {
            Rectangle bounds = oldFigure.getBounds();
            newFigure.setBounds(bounds);
            
            fishEyeLayer.remove(oldFigure);
            fishEyeLayer.add(newFigure);
            return true;
        } else
            return false;
    }

}
