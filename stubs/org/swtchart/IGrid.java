// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart;

import org.eclipse.swt.graphics.Color;

/** The grid lines drawn across the plot at an axis' ticks. */
public interface IGrid {

    void setStyle(LineStyle style);

    LineStyle getStyle();

    void setForeground(Color color);

    Color getForeground();
}
