package com.soltator.utils.eclipse.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A label whose text wraps at the width its parent gives it, instead of asking for the width of the
 * whole text on one line.
 */
public class WrappedLabel extends Composite {

    private final Label label;

    public WrappedLabel(Composite parent, int style) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        // SWT.WRAP is always added to the caller's style; without it the label would not wrap.
        label = new Label(this, style | SWT.WRAP);
    }

    public void setText(String text) {
        label.setText(text);
        // The parent and all its descendants are laid out again, because new text can change this
        // label's height and so move its siblings.
        getParent().layout(true, true);
    }

    public String getText() {
        return label.getText();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        if (wHint == SWT.DEFAULT) {
            // without a width to wrap at, take the width the parent has to offer
            int available = getParent().getClientArea().width;
            // A zero width leaves the hint at SWT.DEFAULT, and the label then asks for the width
            // of its text on one line.
            if (available > 0) wHint = available;
        }
        return label.computeSize(wHint, hHint, changed);
    }
}
