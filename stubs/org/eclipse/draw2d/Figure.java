// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;

/** Base figure: bounds, colours, font, tooltip and children painted after it. */
public class Figure implements IFigure {

    private IFigure parent;
    private final List<IFigure> children = new ArrayList<IFigure>();
    private final List<MouseMotionListener> motionListeners = new ArrayList<MouseMotionListener>();
    private Rectangle bounds = new Rectangle();
    private boolean visible = true;
    private boolean opaque;
    private Color foregroundColor, backgroundColor;
    private Font font;
    private IFigure toolTip;

    public void add(IFigure figure) {
        // A figure that already has a parent stays in that parent's children as well, unlike
        // Draw2d, which removes it there first.
        children.add(figure);
        figure.setParent(this);
        repaint();
    }

    public void remove(IFigure figure) {
        if (children.remove(figure)) {
            figure.setParent(null);
            repaint();
        }
    }

    public List<IFigure> getChildren() {
        return children;
    }

    public IFigure getParent() {
        return parent;
    }

    public void setParent(IFigure parent) {
        this.parent = parent;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public void setBounds(Rectangle bounds) {
        this.bounds = new Rectangle(bounds);
        repaint();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        repaint();
    }

    /** an opaque figure fills its bounds with its background colour */
    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
        repaint();
    }

    /** own colour, else the parent's */
    public Color getForegroundColor() {
        if (foregroundColor == null && parent instanceof Figure) return ((Figure) parent).getForegroundColor();
        return foregroundColor;
    }

    public void setForegroundColor(Color color) {
        foregroundColor = color;
        repaint();
    }

    public Color getBackgroundColor() {
        if (backgroundColor == null && parent instanceof Figure) return ((Figure) parent).getBackgroundColor();
        return backgroundColor;
    }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
        repaint();
    }

    public Font getFont() {
        if (font == null && parent instanceof Figure) return ((Figure) parent).getFont();
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
        repaint();
    }

    public IFigure getToolTip() {
        return toolTip;
    }

    public void setToolTip(IFigure toolTip) {
        this.toolTip = toolTip;
    }

    /**
     * Only repaints, with no layout, unlike Draw2d, where revalidate queues the figure for layout.
     */
    public void revalidate() {
        repaint();
    }

    /** passed up to the root figure, which redraws its canvas */
    public void repaint() {
        if (parent != null) parent.repaint();
    }

    public void paint(GC gc) {
        if (!visible) return;
        int alpha = gc.getAlpha(), lineWidth = gc.getLineWidth(), lineStyle = gc.getLineStyle();
        int lineCap = gc.getLineCap(), lineJoin = gc.getLineJoin();
        paintFigure(gc);
        gc.setAlpha(alpha);
        gc.setLineWidth(lineWidth);
        gc.setLineStyle(lineStyle);
        gc.setLineCap(lineCap);
        gc.setLineJoin(lineJoin);
        // Children paint unclipped, unlike Draw2d, which clips each child to its bounds.
        for (IFigure child : new ArrayList<IFigure>(children))
            child.paint(gc);
    }

    /** paints this figure alone: a plain figure only fills its background when opaque */
    protected void paintFigure(GC gc) {
        if (opaque && getBackgroundColor() != null) {
            gc.setBackground(getBackgroundColor());
            gc.fillRectangle(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    protected boolean containsPoint(int x, int y) {
        return bounds.contains(x, y);
    }

    public IFigure findFigureAt(int x, int y) {
        if (!visible) return null;
        // Children are searched even outside this figure's bounds, unlike Draw2d, which returns
        // null first.
        for (int i = children.size() - 1; i >= 0; i--) {
            IFigure found = children.get(i).findFigureAt(x, y);
            if (found != null) return found;
        }
        return containsPoint(x, y) ? this : null;
    }

    public void addMouseMotionListener(MouseMotionListener listener) {
        motionListeners.add(listener);
    }

    public void removeMouseMotionListener(MouseMotionListener listener) {
        motionListeners.remove(listener);
    }

    public void handleMouseMoved(MouseEvent event) {
        for (MouseMotionListener l : new ArrayList<MouseMotionListener>(motionListeners))
            l.mouseMoved(event);
    }

    public void handleMouseDragged(MouseEvent event) {
        for (MouseMotionListener l : new ArrayList<MouseMotionListener>(motionListeners))
            l.mouseDragged(event);
    }
}
