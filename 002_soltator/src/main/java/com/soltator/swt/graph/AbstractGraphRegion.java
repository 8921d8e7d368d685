package com.soltator.swt.graph;

import com.soltator.monterey.management.swt.CloudsoftColorRegistry;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.util.CloudsoftColor;
import com.soltator.util.annotation.NonNull;
import com.soltator.utils.eclipse.swt.SizeComputer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Abstract graphic element: draws its bounds, then the graph
 * (implemented by sub-classes), then any decoration.
 */
public abstract class AbstractGraphRegion extends Canvas {
    public AbstractGraphRegion(Composite parent, int style) {
        super(parent, style);
        // The colour registry must be set before any paint, since drawBounds reads it.
        colorRegistry = ManagementConsoleGui.getInstance().getColorRegistry();
        addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                repaint(e);
            }
        });
    }
    
    /**
     * notified when the range displayed by a graph changes,
     * e.g. so that an axis can update its ticks
     */
    public static interface RangeChangeListener {
        public void onRangeChange(Range range);
    }
    public static interface WithRangeX {
        public Range getRangeX();
        public void addRangeChangeListenerX(RangeChangeListener l);
        public void removeRangeChangeListenerX(RangeChangeListener l);
    }
    public static interface WithRangeY {
        public Range getRangeY();
        public void addRangeChangeListenerY(RangeChangeListener l);
    }



    SizeComputer sizeComputer = new SizeComputer(100.0, 50.0).withMinX(10).withMinY(8);

    public void setSizeComputer(@NonNull SizeComputer sizeComputer) { this.sizeComputer = sizeComputer; }

	protected CloudsoftColorRegistry colorRegistry = null;

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return sizeComputer.computeSize(wHint, hHint);
	}

	/**
	 * Order matters: the border is drawn first, then the subclass graph, then decoration on top.
	 */
	protected void repaint(PaintEvent e) {
		drawBounds(e.gc);
		drawGraph(e.gc);
		decorateGraph(e.gc);
	}

	protected void drawBounds(GC gc) {
		gc.setForeground(colorRegistry.getSwtColor(gc.getDevice(), CloudsoftColor.rgb(96, 96, 96)));
		gc.setLineStyle(SWT.LINE_SOLID);
		// One pixel is subtracted because drawRectangle spans width+1 pixels; e.g. a 100-wide
		// canvas draws from x 0 to 99.
		gc.drawRectangle(0, 0, getSize().x-1, getSize().y-1);
	}

	/**
	 * Main graph-drawing implementation
	 */
	protected abstract void drawGraph(GC gc);

	/** optional method called after the generic graph-drawing implementation */ 
	protected void decorateGraph(GC gc) {
	}
    
    
    

    AtomicBoolean redrawPending = new AtomicBoolean(false);

    /** 
     * Schedules a non-blocking repaint of this graph on the display thread;
     * if a repaint is already scheduled, that one will perform the update,
     * so this can be called often and from other threads
     */
    public void markDirty() {
        // Only the caller that flips false to true schedules a redraw, so bursts of calls coalesce
        // into one asyncExec.
        if (redrawPending.compareAndSet(false, true)) {
            getParent().getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    // The widget may be disposed between scheduling and running; redraw on a
                    // disposed widget would throw.
                    if (isDisposed()) return;
                    // The flag is cleared before redrawing so a markDirty during this repaint
                    // schedules another one instead of being lost.
                    redrawPending.set(false);
                    redraw();
                }
            });
        }
    }
}
