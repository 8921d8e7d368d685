package com.soltator.utils.eclipse.swt.zest;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * A graph node's figure: icon and text on a rounded box filled with the background colour and
 * outlined with the border colour. With caching, the box is drawn once into an image, which is
 * reused until the label changes.
 */
public class GraphLabel extends Label {

    private final boolean cacheLabel;
    private Color borderColor;
    private int borderWidth = 1;
    /**
     * Image of the box at the size of the bounds when it was drawn; owned here and disposed in
     * repaint.
     */
    private Image cache;

    public GraphLabel(String text, Image icon, boolean cacheLabel) {
        super(text, icon);
        this.cacheLabel = cacheLabel;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
        repaint();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        repaint();
    }

    /** every change comes through here, so the cached image is dropped */
    @Override
    public void repaint() {
        if (cache != null) {
            cache.dispose();
            cache = null;
        }
        super.repaint();
    }

    @Override
    protected void paintFigure(GC gc) {
        Rectangle b = getBounds();
        // With empty bounds nothing is drawn and no zero-size image is made.
        if (b.width <= 0 || b.height <= 0) return;
        if (!cacheLabel) {
            paintBox(gc, b);
            return;
        }
        if (cache == null) {
            // The box is drawn into the image at the origin, and the image is then placed at the
            // figure's position.
            cache = new Image(Display.getCurrent(), b.width, b.height);
            GC imageGc = new GC(cache);
            // Copies the antialias setting so cached drawing looks like direct drawing.
            imageGc.setAntialias(gc.getAntialias());
            paintBox(imageGc, new Rectangle(0, 0, b.width, b.height));
            imageGc.dispose();
        }
        gc.drawImage(cache, b.x, b.y);
    }

    private void paintBox(GC gc, Rectangle r) {
        gc.setAlpha(255);
        if (getBackgroundColor() != null) {
            gc.setBackground(getBackgroundColor());
            // One less than width and height keeps the right and bottom edges inside the
            // rectangle.
            gc.fillRoundRectangle(r.x, r.y, r.width - 1, r.height - 1, 8, 8);
        }
        if (borderWidth > 0 && borderColor != null) {
            gc.setLineWidth(borderWidth);
            gc.setForeground(borderColor);
            // Half the line width inset keeps a thick border inside the box, e.g. width 3 gives
            // inset 1 and a rectangle 2 pixels smaller each way.
            int inset = borderWidth / 2;
            gc.drawRoundRectangle(r.x + inset, r.y + inset, r.width - 1 - 2 * inset, r.height - 1 - 2 * inset, 8, 8);
        }
        paintLabel(gc, r);
    }
}
