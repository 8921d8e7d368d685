// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.GC;

/** A straight line between two anchors, with an optional arrow head at the target. */
public class PolylineConnection extends Polyline implements Connection {

    private ConnectionAnchor sourceAnchor, targetAnchor;
    private PolygonDecoration targetDecoration;

    public ConnectionAnchor getSourceAnchor() {
        return sourceAnchor;
    }

    public ConnectionAnchor getTargetAnchor() {
        return targetAnchor;
    }

    public void setSourceAnchor(ConnectionAnchor anchor) {
        sourceAnchor = anchor;
        revalidate();
    }

    public void setTargetAnchor(ConnectionAnchor anchor) {
        targetAnchor = anchor;
        revalidate();
    }

    public void setTargetDecoration(PolygonDecoration decoration) {
        if (targetDecoration != null) targetDecoration.setParent(null);
        targetDecoration = decoration;
        if (decoration != null) decoration.setParent(this);
        repaint();
    }

    /** recomputes the end points from the anchors, each aiming at the other's reference point */
    protected void updateEndpoints() {
        if (sourceAnchor == null || targetAnchor == null) return;
        setEndpoints(sourceAnchor.getLocation(targetAnchor.getReferencePoint()),
                targetAnchor.getLocation(sourceAnchor.getReferencePoint()));
    }

    @Override
    public void paint(GC gc) {
        // Endpoints follow the anchors only when painted or hit-tested. Draw2d instead uses anchor
        // listeners and a router.
        updateEndpoints();
        super.paint(gc);
    }

    @Override
    protected void paintFigure(GC gc) {
        if (sourceAnchor == null || targetAnchor == null) return;
        super.paintFigure(gc);
        if (targetDecoration != null && targetDecoration.isVisible())
            targetDecoration.paintAt(gc, new Point(start), new Point(end));
    }

    @Override
    public IFigure findFigureAt(int x, int y) {
        updateEndpoints();
        return super.findFigureAt(x, y);
    }
}
