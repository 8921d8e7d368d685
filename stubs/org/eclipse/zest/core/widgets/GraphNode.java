// The project's small stand-in for the Zest graph library (only what the project calls).
package org.eclipse.zest.core.widgets;

import java.util.ArrayList;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * A labelled box at a location on the graph. A negative size means the figure's preferred size.
 * Dragging the node with the mouse moves it.
 */
public class GraphNode extends GraphItem {

    /** style bits */
    public static final int NODES_CACHE_LABEL = 1 << 2, NODES_HIDE_TEXT = 1 << 3;

    public static final int HIGHLIGHT_NONE = 0, HIGHLIGHT_ON = 1;

    protected int highlighted = HIGHLIGHT_NONE;

    private final int nodeStyle;
    private Graph graph;
    private IFigure nodeFigure, fishEyeFigure, tooltip;
    private Point location = new Point();
    private Dimension size = new Dimension(-1, -1);
    private boolean visible = true;
    private Font font;
    private Color foregroundColor, backgroundColor, highlightColor, borderColor, borderHighlightColor;
    private int borderWidth = 1;
    private Point dragOffset = new Point();

    public GraphNode(IContainer graphModel, int style, String text) {
        super(graphModel.getGraph(), style);
        nodeStyle = style;
        initModel(graphModel, text, null);
        nodeFigure = createFigureForModel();
        nodeFigure.setToolTip(getTooltip());
        graph.addNode(this);
        refreshLocation();
        ((org.eclipse.draw2d.Figure) nodeFigure).addMouseMotionListener(new MouseMotionListener() {
            public void mouseMoved(MouseEvent me) {
                dragOffset = new Point(me.x - location.x, me.y - location.y);
            }

            public void mouseDragged(MouseEvent me) {
                setLocation(me.x - dragOffset.x, me.y - dragOffset.y);
            }
        });
    }

    protected void initModel(IContainer parent, String text, Image image) {
        graph = parent.getGraph();
        setText(text);
        setImage(image);
        foregroundColor = getDisplay().getSystemColor(org.eclipse.swt.SWT.COLOR_BLACK);
        backgroundColor = new Color(216, 228, 248);
        highlightColor = new Color(255, 255, 128);
        borderColor = new Color(160, 160, 160);
        borderHighlightColor = new Color(0, 0, 255);
    }

    /** a label filled with the node's colours */
    protected IFigure createFigureForModel() {
        Label label = new Label(getText(), getImage());
        label.setOpaque(true);
        updateFigureForModel(label);
        return label;
    }

    protected void updateFigureForModel(IFigure currentFigure) {
        if (!(currentFigure instanceof Label)) return;
        Label label = (Label) currentFigure;
        label.setText(checkStyle(NODES_HIDE_TEXT) ? "" : getText());
        label.setIcon(getImage());
        label.setForegroundColor(getForegroundColor());
        // Border colour and width are kept on the node but never drawn here, unlike Zest, whose
        // node figures paint a border in those colours.
        label.setBackgroundColor(highlighted == HIGHLIGHT_ON ? getHighlightColor() : getBackgroundColor());
        label.setFont(getFont());
        refreshLocation();
    }

    /** shows (or removes) a copy of the node half as large again, above all other figures */
    protected IFigure fishEye(boolean enable, boolean animate) {
        // The animate flag is ignored in this stub, and the copy appears at once; Zest can animate
        // the enlargement.
        if (fishEyeFigure != null && fishEyeFigure.getParent() != null)
            fishEyeFigure.getParent().remove(fishEyeFigure);
        fishEyeFigure = null;
        if (!enable) return null;
        Label label = new Label(getText(), getImage());
        label.setOpaque(true);
        label.setForegroundColor(getForegroundColor());
        label.setBackgroundColor(getBackgroundColor());
        label.setFont(getFont());
        Rectangle b = nodeFigure.getBounds();
        label.setBounds(new Rectangle(b.x - b.width / 4, b.y - b.height / 4, b.width * 3 / 2, b.height * 3 / 2));
        graph.fishEyeLayer.add(label);
        fishEyeFigure = label;
        return label;
    }

    /** moves the figure to the node's location and size */
    protected void refreshLocation() {
        if (nodeFigure == null) return;
        nodeFigure.setBounds(new Rectangle(location, getSize()));
        for (GraphConnection c : graph.getConnections())
            if (c.getSource() == this || c.getDestination() == this) c.nodeMoved();
    }

    IFigure getNodeFigure() {
        return nodeFigure;
    }

    public Graph getGraphModel() {
        return graph;
    }

    protected boolean checkStyle(int styleToCheck) {
        return (nodeStyle & styleToCheck) != 0;
    }

    protected boolean cacheLabel() {
        return checkStyle(NODES_CACHE_LABEL);
    }

    public Point getLocation() {
        return new Point(location);
    }

    public void setLocation(double x, double y) {
        location = new Point(x, y);
        refreshLocation();
    }

    public Dimension getSize() {
        if (size.width < 0 || size.height < 0)
            return (nodeFigure instanceof Label) ? ((Label) nodeFigure).getPreferredSize() : new Dimension();
        return new Dimension(size);
    }

    public void setSize(double width, double height) {
        size = new Dimension((int) Math.round(width), (int) Math.round(height));
        refreshLocation();
    }

    public boolean isVisible() {
        return visible;
    }

    /** hides the node with its connections */
    public void setVisible(boolean visible) {
        this.visible = visible;
        nodeFigure.setVisible(visible);
        for (GraphConnection c : graph.getConnections())
            c.figure().setVisible(c.getSource().isVisible() && c.getDestination().isVisible());
    }

    public IFigure getTooltip() {
        return tooltip;
    }

    public void setTooltip(IFigure tooltip) {
        this.tooltip = tooltip;
        if (nodeFigure != null) nodeFigure.setToolTip(tooltip);
    }

    public Font getFont() {
        return (font != null) ? font : graph.getFont();
    }

    public Color getForegroundColor() {
        return foregroundColor;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public Color getBorderHighlightColor() {
        return borderHighlightColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void highlight() {
        if (highlighted == HIGHLIGHT_ON) return;
        highlighted = HIGHLIGHT_ON;
        updateFigureForModel(nodeFigure);
    }

    public void unhighlight() {
        if (highlighted == HIGHLIGHT_NONE) return;
        highlighted = HIGHLIGHT_NONE;
        updateFigureForModel(nodeFigure);
    }

    /** also disposes the node's connections */
    @Override
    public void dispose() {
        if (isDisposed()) return;
        for (GraphConnection c : new ArrayList<GraphConnection>(graph.getConnections()))
            if (c.getSource() == this || c.getDestination() == this) c.dispose();
        fishEye(false, false);
        graph.removeNode(this);
        super.dispose();
    }
}
