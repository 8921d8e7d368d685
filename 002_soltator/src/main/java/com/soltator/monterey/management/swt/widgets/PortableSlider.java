/*
 * Wraps an SWT Scale, forwarding listeners, bounds, layout data, range and increment settings
 * unchanged. Only the selection is translated: when isInverted is set, values are mirrored against
 * the current maximum in both directions. Code that needs the widget itself, for example for
 * layout or focus, gets the underlying Scale from getControl.
 */
package com.soltator.monterey.management.swt.widgets;

import com.soltator.util.PlatformUtils;

import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Scale;

/** Delegates most operations to an internal delegate {@link Scale}
 * but inverts the meaning of its selection values when on Windows
 * so the GUI has the same dragging meaning on all platforms.
 *
 */
public class PortableSlider {
    
    Scale delegate;
    
    public PortableSlider(Composite parent, int style) {
        delegate = new Scale(parent, style);
    }

    /**
     * Evaluated once when the class loads, so every instance uses the same direction.
     */
    static final boolean isInverted = PlatformUtils.isWindows();
    
    public void addMouseListener(MouseListener listener) {
        delegate.addMouseListener(listener);
    }

    public void addMouseMoveListener(MouseMoveListener listener) {
        delegate.addMouseMoveListener(listener);
    }

    public void addMouseTrackListener(MouseTrackListener listener) {
        delegate.addMouseTrackListener(listener);
    }

    /**
     * Listeners receive events from the Scale. Inside them, read the value through this wrapper's
     * getSelection so the inversion is applied.
     */
    public void addSelectionListener(SelectionListener listener) {
        delegate.addSelectionListener(listener);
    }

    public Rectangle getBounds() {
        return delegate.getBounds();
    }

    public int getMaximum() {
        return delegate.getMaximum();
    }

    public int getSelection() {
        if (isInverted) {
            // With maximum 100 and the Scale at 30 this returns 70. The mapping is its own
            // inverse: setSelection(70) stores 30, which reads back as 70.
            return getMaximum() - delegate.getSelection();
        } else { 
            return delegate.getSelection();
        }
    }

    public void setIncrement(int increment) {
        delegate.setIncrement(increment);
    }

    public void setLayoutData(GridData sliderGD) {
        delegate.setLayoutData(sliderGD);
    }

    public void setMaximum(int maximum) {
        delegate.setMaximum(maximum);
    }

    /**
     * The mirror uses the maximum at the time of the call, so set the maximum before the selection
     * or the stored value is mirrored against the old one.
     */
    public void setSelection(int selection) {
        if (isInverted) {
            delegate.setSelection(getMaximum() - selection);
        } else {
            delegate.setSelection(selection);
        }
    }

    public void setPageIncrement(int pageIncrement) {
        delegate.setPageIncrement(pageIncrement);
    }

    public void setMinimum(int minimum) {
        delegate.setMinimum(minimum);
    }
    
    /**
     * The returned Scale reports raw, uninverted selection values.
     */
    public Control getControl() {
        return delegate;
    }
}
