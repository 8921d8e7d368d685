// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart;

import org.eclipse.swt.graphics.Color;

/** The tick labels of an axis. */
public interface IAxisTick {

    void setForeground(Color color);

    Color getForeground();
}
