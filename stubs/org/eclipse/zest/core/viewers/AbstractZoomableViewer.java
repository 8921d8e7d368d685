// The project's small stand-in for the Zest graph library (only what the project calls).
package org.eclipse.zest.core.viewers;

import org.eclipse.jface.viewers.Viewer;

/** A viewer that a zoom contribution can act on. */
public abstract class AbstractZoomableViewer extends Viewer {
}
