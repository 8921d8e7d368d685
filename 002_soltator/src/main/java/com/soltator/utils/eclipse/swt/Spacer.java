package com.soltator.utils.eclipse.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * An empty composite that takes up room in a layout; in a grid layout it fills its cell and grabs
 * the spare room in the directions asked for.
 */
public class Spacer extends Composite {

    private final SizeComputer sizeComputer = new SizeComputer(0, 0);

    /**
     * Layout data is set only when the parent already has a GridLayout, so give the parent its
     * layout before creating the spacer; otherwise the grab flags have no effect.
     */
    public Spacer(Composite parent, boolean grabHorizontal, boolean grabVertical) {
        super(parent, SWT.NONE);
        if (parent.getLayout() instanceof GridLayout)
            setLayoutData(new GridData(SWT.FILL, SWT.FILL, grabHorizontal, grabVertical));
    }

    public Spacer withMinX(int minX) {
        sizeComputer.withMinX(minX);
        return this;
    }

    public Spacer withMinY(int minY) {
        sizeComputer.withMinY(minY);
        return this;
    }

    public Spacer withIdealSize(int x, int y) {
        sizeComputer.withIdealSize(x, y);
        return this;
    }

    /**
     * The size comes from the size computer set up by the with-methods; the changed flag is not
     * used.
     */
    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return sizeComputer.computeSize(wHint, hHint);
    }
}
