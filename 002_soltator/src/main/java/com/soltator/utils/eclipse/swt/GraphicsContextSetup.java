package com.soltator.utils.eclipse.swt;

import org.eclipse.swt.graphics.GC;

/** Sets up a GC before something is painted with it, and puts it back afterwards. */
public interface GraphicsContextSetup {

    void setupGc(GC gc);

    /**
     * Called after painting with the same GC, to undo what setupGc changed.
     */
    void restoreGc(GC gc);
}
