/*
 * Draws the X axis under a graph as a row of ticks with labels. When the graph implements
 * WithRangeX, the axis registers a range listener; each range change rebuilds the two automatic
 * ticks at the left and right ends. Those ticks are labelled by interpolating the last range read.
 * Callers can also add manual ticks, which are drawn before the automatic ones. Each paint records
 * the height that the ticks and labels needed, and computeSize then uses that height.
 */
package com.soltator.swt.graph;

import com.soltator.monterey.management.swt.CloudsoftColorRegistry;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.util.CloudsoftColor;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/** 
 * Draws X axis for a graph;
 * automatically follows the X range if the graph implements
 * {@link AbstractGraphRegion.WithRangeX}; additional ticks can be added,
 * and the text for coordinates can be changed by overriding
 * {@link #getTextForCoordinate(double)}
 */
public class GraphAxisX extends Canvas {
		
    /**
     * Stays null until setGraph is called; until then there are no automatic ticks.
     */
    @Nullable("if no graph")
    AbstractGraphRegion graph;

	public GraphAxisX(Composite parent, int style) {
		super(parent, style);
		colorRegistry = ManagementConsoleGui.getInstance().getColorRegistry();
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				repaint(e);
			}
		});
		// Detaching on dispose stops the graph from calling updateTicks and redraw on a disposed
		// axis.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (graph instanceof AbstractGraphRegion.WithRangeX)
					((AbstractGraphRegion.WithRangeX)graph).removeRangeChangeListenerX(rangeChangeListener);
			}
		});
	}

	/**
	 * Starts at 20 before the first paint; after that it holds the height the last paint needed.
	 */
	int lastMaxHeight = 20;
	
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// A default hint, or one taller than the last painted height, becomes that height, e.g. a
		// hint of 100 with lastMaxHeight 23 gives 23; smaller hints are kept.
		if (hHint > lastMaxHeight || hHint==SWT.DEFAULT) hHint = lastMaxHeight;
		return super.computeSize(wHint, hHint, changed);
	}
    
    /**
     * The range argument is ignored, because updateTicks reads the range again from the graph.
     */
    private final AbstractGraphRegion.RangeChangeListener rangeChangeListener = new AbstractGraphRegion.RangeChangeListener() {
		@Override
		public void onRangeChange(Range rangeX) {
			updateTicks();
		}
    };

    public void setGraph(AbstractGraphRegion graph) {
        // The axis follows only its current graph, so it stops listening to the one it replaces.
        if (this.graph instanceof AbstractGraphRegion.WithRangeX)
            ((AbstractGraphRegion.WithRangeX)this.graph).removeRangeChangeListenerX(rangeChangeListener);
        this.graph = graph;
        if (graph instanceof AbstractGraphRegion.WithRangeX) {
            ((AbstractGraphRegion.WithRangeX)graph).addRangeChangeListenerX(rangeChangeListener);
        }
        updateTicks();
        redraw();
    }
	
	public AbstractGraphRegion getGraph() {
	    return graph;
	}
	
	/**
	 * The percentage is really a fraction: drawTick multiplies it by width − 1, so 0 is the left
	 * edge, 1 the right edge and 0.5 the middle.
	 */
	public static class Tick {
		// percentage across axis
		double percentage;
		String label;
		/** SWT.LEFT, SWT.RIGHT or SWT.CENTER */
		int alignment;
		
		public Tick(double percentageFromOrigin, String label, int alignment) {
			this.percentage = percentageFromOrigin;
			this.label = label;
			this.alignment = alignment;
		}
		/**
		 * The line length also sets where the label starts, 3 pixels below the tick line.
		 */
		int lineWidth = 1;
		int lineLength = 5;
	}

	protected CloudsoftColorRegistry colorRegistry = null;
	/**
	 * Automatic ticks are rebuilt by updateTicks; manual ticks use a copy-on-write list, so a
	 * paint iterates over a snapshot even if callers add ticks meanwhile.
	 */
	List<Tick> automaticTicks = new ArrayList<GraphAxisX.Tick>(); 
	List<Tick> manualTicks = new CopyOnWriteArrayList<GraphAxisX.Tick>();

	/** list of ticks set by callers; it is only read by this code */
	public List<Tick> getManualTicks() { return manualTicks; }
	
	/**
	 * Stays null until a graph with an X range is set; until then unlabelled ticks show empty
	 * text.
	 */
	private Range lastRangeX;
	
	public void updateTicks() {
		if (getGraph() instanceof AbstractGraphRegion.WithRangeX) {
			lastRangeX = ((AbstractGraphRegion.WithRangeX)getGraph()).getRangeX();
			automaticTicks.clear();
			automaticTicks.add(new Tick(0, null, SWT.LEFT));
			automaticTicks.add(new Tick(1, null, SWT.RIGHT));
		}
		redraw();
	}
	
	public String getTextForCoordinate(double coord) {
		return StringUtils.makeRealString(coord, 8, 2, 0);
	}

	/**
	 * lastMaxHeight is reset so that it reflects only the ticks drawn in this pass.
	 */
	protected void repaint(PaintEvent e) {
		setupGc(e.gc);
		// paint
		lastMaxHeight = 0;
		for (Tick t : manualTicks) {
			drawTick(e.gc, t);
		}
		for (Tick t : automaticTicks) {
			drawTick(e.gc, t);
		}
	}

	private void setupGc(GC gc) {
		gc.setForeground(colorRegistry.getSwtColor(gc.getDevice(), CloudsoftColor.rgb(96, 96, 96)));
		gc.setAlpha(255);
		gc.setFont(getFont());
		gc.setLineWidth(1);
		gc.setLineStyle(SWT.LINE_SOLID);
	}

	protected void drawTick(GC gc, Tick t) {
		// e.g. a width of 201 with percentage 1 gives x = 200, the last pixel column.
		double x = t.percentage * (getSize().x-1);
		gc.setLineWidth(t.lineWidth);
		gc.drawLine((int)x, 0, (int)x, t.lineLength);
		String text = t.label;
		// A null label is interpolated from the range, e.g. a range of 0 to 60 at 0.5 gives 30.
		if (text==null) {
			if (lastRangeX!=null)
				text = getTextForCoordinate( lastRangeX.getMin() * (1-t.percentage) +  lastRangeX.getMax() * t.percentage );
			else
				text = "";
		}
		Point extents = gc.textExtent(text, SWT.DRAW_TRANSPARENT | SWT.DRAW_DELIMITER | SWT.DRAW_TAB);
		// Right-aligned text ends 2 pixels left of the tick, e.g. tick 200 and text width 30 give
		// 168; centred text is centred on the tick; any other alignment starts 2 pixels right of
		// it.
		if ((t.alignment & SWT.RIGHT)!=0) x -= (2+extents.x);
		else if ((t.alignment & SWT.CENTER)!=0) x -= extents.x/2;
		else x += 2;
		gc.drawText(text, (int)x, t.lineLength+3, SWT.DRAW_TRANSPARENT | SWT.DRAW_DELIMITER | SWT.DRAW_TAB);
		// The height needed is line length + 3 + text height + 2, e.g. 5 + 3 + 13 + 2 = 23.
		if (lastMaxHeight < t.lineLength+3+extents.y+2) lastMaxHeight = t.lineLength+3+extents.y+2;
	}

	/**
	 * No redraw is triggered, so the tick appears at the next paint.
	 */
	public void addManualTick(Tick tick) {
		getManualTicks().add(tick);
	}
}
