// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart.internal;

import org.eclipse.swt.graphics.Color;
import org.swtchart.ITitle;

/** Title text, colour and visibility; the chart draws it. */
public class Title implements ITitle {

    private String text;
    private Color foreground;
    private boolean visible = true;

    public Title(String text) {
        this.text = text;
    }

    public void setText(String text) {
        // SWTChart restores the default text on null.
        this.text = (text == null) ? "" : text;
    }

    public String getText() {
        return text;
    }

    public void setForeground(Color color) {
        foreground = color;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** whether it takes up room: visible with some text */
    public boolean isShown() {
        return visible && !text.isEmpty();
    }
}
