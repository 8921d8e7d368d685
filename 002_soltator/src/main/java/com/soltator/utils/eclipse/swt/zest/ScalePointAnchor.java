/*
 * Places a draw2d connection anchor at a set fraction of the way between two other anchors by
 * linear interpolation of their locations and reference points. Movement of either end anchor, or
 * a change of fraction, is re-broadcast to this anchor's own listeners, so connections using it
 * update.
 */
package com.soltator.utils.eclipse.swt.zest;

import org.eclipse.draw2d.AnchorListener;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.ConnectionAnchorBase;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;

public class ScalePointAnchor extends ConnectionAnchorBase {

    public ScalePointAnchor(ConnectionAnchor start, ConnectionAnchor end, double percentageCompleted) {
        this.start = start;
        this.end = end;
        this.percentageCompleted = percentageCompleted;
        // With the broadcaster on both ends, a move of either one notifies this anchor's
        // listeners.
        start.addAnchorListener(broadcaster);
        end.addAnchorListener(broadcaster);
    }

    public ConnectionAnchor getStart() {
        return start;
    }

    public ConnectionAnchor getEnd() {
        return end;
    }

    AnchorListener broadcaster = new AnchorListener() {
        public void anchorMoved(ConnectionAnchor anchor) {
            fireAnchorMoved();
        }
    };
    final ConnectionAnchor start, end;
    double percentageCompleted;

    public void setPercentageCompleted(double percentageCompleted) {
        this.percentageCompleted = percentageCompleted;
        // Firing here makes attached connections recompute their route with the new position.
        fireAnchorMoved();
    }

    @Override
    public Point getLocation(Point reference) {
        Point p1 = start.getLocation(reference);
        Point p2 = end.getLocation(reference);
        // Fraction 0.25 between (0,0) and (100,40) gives (25,10); the double coordinates go to
        // Point's double-argument constructor.
        Point result = new Point(
                p1.x * (1 - percentageCompleted) + p2.x * percentageCompleted,
                p1.y * (1 - percentageCompleted) + p2.y * percentageCompleted
                );
        return result;
    }

    @Override
    public IFigure getOwner() {
        // The owner always comes from the start anchor, whatever the fraction.
        return start.getOwner();
    }

    @Override
    public Point getReferencePoint() {
        Point p1 = start.getReferencePoint();
        Point p2 = end.getReferencePoint();
        return new Point(
                p1.x * (1 - percentageCompleted) + p2.x * percentageCompleted,
                p1.y * (1 - percentageCompleted) + p2.y * percentageCompleted
                );
    }
}
