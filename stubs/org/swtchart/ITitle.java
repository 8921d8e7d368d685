// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart;

import org.eclipse.swt.graphics.Color;

/** The title of a chart or an axis. */
public interface ITitle {

    void setText(String text);

    String getText();

    void setForeground(Color color);

    Color getForeground();

    void setVisible(boolean visible);

    boolean isVisible();
}
