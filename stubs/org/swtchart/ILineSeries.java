// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart;

import org.eclipse.swt.graphics.Color;

/** A series drawn as a line through its points, optionally with the area below it filled. */
public interface ILineSeries extends ISeries {

    enum PlotSymbolType {
        NONE, CIRCLE
    }

    void setSymbolType(PlotSymbolType type);

    void setLineColor(Color color);

    Color getLineColor();

    void enableArea(boolean enabled);
}
