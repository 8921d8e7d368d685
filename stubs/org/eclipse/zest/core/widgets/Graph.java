// The project's small stand-in for the Zest graph library (only what the project calls).
package org.eclipse.zest.core.widgets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Canvas;

/**
 * A canvas showing nodes and the connections between them. The caller places the nodes; clicking a
 * node selects it (with Ctrl/Command it is added to or removed from the selection), and selected
 * nodes are highlighted. Connections are painted under the nodes.
 */
public class Graph extends Canvas implements IContainer {

    protected List<GraphConnection> connections = new ArrayList<GraphConnection>();
    private final List<GraphNode> graphNodes = new ArrayList<GraphNode>();
    private final List<GraphItem> selection = new ArrayList<GraphItem>();
    private final LightweightSystem lightweightSystem;
    final Figure connectionLayer = new Figure(), nodeLayer = new Figure(), fishEyeLayer = new Figure();

    public Graph(Composite parent, int style) {
        super(parent, style | SWT.DOUBLE_BUFFERED);
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        lightweightSystem = new LightweightSystem(this);
        IFigure root = lightweightSystem.getRootFigure();
        root.add(connectionLayer);
        root.add(nodeLayer);
        root.add(fishEyeLayer);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                if (e.button == 1) selectAt(e.x, e.y, (e.stateMask & SWT.MOD1) != 0);
            }
        });
    }

    public Graph getGraph() {
        return this;
    }

    public List<GraphNode> getNodes() {
        return graphNodes;
    }

    public List<GraphConnection> getConnections() {
        return connections;
    }

    public LightweightSystem getLightweightSystem() {
        return lightweightSystem;
    }

    /** the selected items, in selection order */
    public List<GraphItem> getSelection() {
        return selection;
    }

    public void setSelection(GraphItem[] items) {
        for (GraphItem item : new ArrayList<GraphItem>(selection))
            if (!item.isDisposed()) item.unhighlight();
        selection.clear();
        selection.addAll(Arrays.asList(items));
        for (GraphItem item : selection)
            item.highlight();
        Event event = new Event();
        event.item = items.length > 0 ? items[0] : null;
        notifyListeners(SWT.Selection, event);
    }

    public void selectAll() {
        setSelection(graphNodes.toArray(new GraphItem[0]));
    }

    /** nodes are placed by the caller, so laying out just repaints */
    public void applyLayout() {
        redraw();
    }

    private void selectAt(int x, int y, boolean toggle) {
        GraphNode hit = null;
        IFigure f = lightweightSystem.getRootFigure().findFigureAt(x, y);
        for (; f != null && hit == null; f = f.getParent())
            for (GraphNode n : graphNodes)
                if (n.getNodeFigure() == f) hit = n;
        List<GraphItem> items = new ArrayList<GraphItem>();
        if (toggle) items.addAll(selection);
        if (hit != null && !items.remove(hit)) items.add(hit);
        if (hit == null && toggle) return;
        setSelection(items.toArray(new GraphItem[0]));
    }

    void addNode(GraphNode node) {
        graphNodes.add(node);
        nodeLayer.add(node.getNodeFigure());
    }

    void removeNode(GraphNode node) {
        graphNodes.remove(node);
        selection.remove(node);
        if (node.getNodeFigure().getParent() != null) node.getNodeFigure().getParent().remove(node.getNodeFigure());
    }

    void addConnection(GraphConnection connection) {
        connections.add(connection);
        connectionLayer.add(connection.figure());
    }

    void removeConnection(GraphConnection connection) {
        connections.remove(connection);
        selection.remove(connection);
        connectionLayer.remove(connection.figure());
    }
}
