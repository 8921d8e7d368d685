// The project's small stand-in for the Zest graph library (only what the project calls).
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchorBase;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/** A straight line from the border of one node to the border of another. */
public class GraphConnection extends GraphItem {

    /** style bits */
    public static final int CONNECTIONS_DIRECTED = 1 << 1, CONNECTIONS_SOLID = 1 << 2, CONNECTIONS_DASH = 1 << 3,
            CONNECTIONS_DOT = 1 << 4, CONNECTIONS_DASH_DOT = 1 << 5;

    private final Graph graph;
    private final GraphNode source, destination;
    private final PolylineConnection connectionFigure = new PolylineConnection();
    private Color lineColor = new Color(192, 192, 192);
    private final Color highlightColor = new Color(0, 0, 255);
    private final NodeAnchor sourceAnchor;
    private final NodeAnchor destinationAnchor;
    private boolean highlighted;

    public GraphConnection(Graph graphModel, int style, GraphNode source, GraphNode destination) {
        super(graphModel, style);
        this.graph = graphModel;
        this.source = source;
        this.destination = destination;
        this.sourceAnchor = new NodeAnchor(source);
        this.destinationAnchor = new NodeAnchor(destination);
        connectionFigure.setSourceAnchor(sourceAnchor);
        connectionFigure.setTargetAnchor(destinationAnchor);
        connectionFigure.setForegroundColor(lineColor);
        setConnectionStyle(style);
        connectionFigure.setVisible(source.isVisible() && destination.isVisible());
        graph.addConnection(this);
    }

    PolylineConnection figure() {
        return connectionFigure;
    }

    /**
     * tells the end nodes' anchors' listeners that an end node moved; the figure may have been
     * given other anchors that follow these (e.g. a point part-way along the line)
     */
    void nodeMoved() {
        sourceAnchor.moved();
        destinationAnchor.moved();
    }

    public Graph getGraphModel() {
        return graph;
    }

    public GraphNode getSource() {
        return source;
    }

    public GraphNode getDestination() {
        return destination;
    }

    public Connection getConnectionFigure() {
        return connectionFigure;
    }

    /** line style from the style bits; directed connections get an arrow head */
    public void setConnectionStyle(int style) {
        int lineStyle = SWT.LINE_SOLID;
        if ((style & CONNECTIONS_DASH) != 0) lineStyle = SWT.LINE_DASH;
        if ((style & CONNECTIONS_DOT) != 0) lineStyle = SWT.LINE_DOT;
        if ((style & CONNECTIONS_DASH_DOT) != 0) lineStyle = SWT.LINE_DASHDOT;
        connectionFigure.setLineStyle(lineStyle);
        connectionFigure.setTargetDecoration((style & CONNECTIONS_DIRECTED) != 0 ? new PolygonDecoration() : null);
    }

    public void setLineColor(Color color) {
        lineColor = color;
        if (!highlighted) connectionFigure.setForegroundColor(color);
    }

    public void setLineWidth(int width) {
        connectionFigure.setLineWidth(width);
    }

    public void highlight() {
        highlighted = true;
        connectionFigure.setForegroundColor(highlightColor);
    }

    public void unhighlight() {
        highlighted = false;
        connectionFigure.setForegroundColor(lineColor);
    }

    @Override
    public void dispose() {
        if (isDisposed()) return;
        graph.removeConnection(this);
        super.dispose();
    }

    /** attaches to where the line towards the reference point leaves the node's box */
    private static class NodeAnchor extends ConnectionAnchorBase {

        private final GraphNode node;

        NodeAnchor(GraphNode node) {
            this.node = node;
        }

        void moved() {
            fireAnchorMoved();
        }

        public IFigure getOwner() {
            return node.getNodeFigure();
        }

        public Point getReferencePoint() {
            return node.getNodeFigure().getBounds().getCenter();
        }

        public Point getLocation(Point reference) {
            Rectangle r = node.getNodeFigure().getBounds();
            Point c = r.getCenter();
            double dx = reference.x - c.x, dy = reference.y - c.y;
            if (dx == 0 && dy == 0) return c;
            double scale = 0.5 / Math.max(Math.abs(dx) / Math.max(r.width, 1), Math.abs(dy) / Math.max(r.height, 1));
            return new Point(c.x + dx * scale, c.y + dy * scale);
        }
    }
}
