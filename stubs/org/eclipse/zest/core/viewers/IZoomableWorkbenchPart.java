// The project's small stand-in for the Zest graph library (only what the project calls).
package org.eclipse.zest.core.viewers;

/** A workbench part whose viewer can be zoomed. */
public interface IZoomableWorkbenchPart {

    AbstractZoomableViewer getZoomableViewer();
}
