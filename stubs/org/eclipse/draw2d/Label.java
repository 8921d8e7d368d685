// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/** An optional icon followed by text, centred in the bounds. */
public class Label extends Figure {

    private static final int GAP = 3;

    private String text = "";
    private Image icon;

    public Label() {
    }

    public Label(String text) {
        setText(text);
    }

    public Label(String text, Image icon) {
        setText(text);
        setIcon(icon);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = (text == null) ? "" : text;
        repaint();
    }

    public Image getIcon() {
        return icon;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
        repaint();
    }

    /** size of icon and text, measured with the label's font */
    public Dimension getPreferredSize() {
        GC gc = new GC(Display.getCurrent());
        try {
            Font f = getFont();
            if (f != null) gc.setFont(f);
            org.eclipse.swt.graphics.Point extent = gc.textExtent(text);
            int w = extent.x, h = extent.y;
            if (icon != null) {
                w += icon.getBounds().width + (text.isEmpty() ? 0 : GAP);
                h = Math.max(h, icon.getBounds().height);
            }
            return new Dimension(w + 2 * GAP, h + 2 * GAP);
        } finally {
            gc.dispose();
        }
    }

    @Override
    protected void paintFigure(GC gc) {
        super.paintFigure(gc);
        paintLabel(gc, getBounds());
    }

    /** draws icon and text centred in the given area */
    protected void paintLabel(GC gc, Rectangle r) {
        Font f = getFont();
        if (f != null) gc.setFont(f);
        if (getForegroundColor() != null) gc.setForeground(getForegroundColor());
        org.eclipse.swt.graphics.Point extent = gc.textExtent(text);
        int iconWidth = (icon == null) ? 0 : icon.getBounds().width + (text.isEmpty() ? 0 : GAP);
        int x = r.x + (r.width - iconWidth - extent.x) / 2;
        if (icon != null) {
            gc.drawImage(icon, x, r.y + (r.height - icon.getBounds().height) / 2);
            x += iconWidth;
        }
        // Text wider than the area is drawn whole, unlike Draw2d's Label, which cuts it and adds
        // an ellipsis.
        gc.drawText(text, x, r.y + (r.height - extent.y) / 2, true);
    }
}
