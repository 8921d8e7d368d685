/*
 * An SWT graph region that plots Formula curves across its width, with the x range set from
 * outside and the y range built from the formulas' declared bounds. drawGraph merges those bounds,
 * optionally passes them through a RollingRangeComputer, notifies y listeners on change, then
 * draws each formula between the drawBehind and drawInFront hooks. The scalers built in drawGraph
 * map pixel columns to x values and y values to pixel rows. The formula list and listener lists
 * are CopyOnWriteArrayLists, so iteration walks a snapshot while entries are added or removed.
 */
package com.soltator.swt.graph.line;

import com.soltator.swt.graph.AbstractGraphRegion;
import com.soltator.swt.graph.MutableRange;
import com.soltator.swt.graph.Range;
import com.soltator.swt.graph.RangeScaler;
import com.soltator.swt.graph.RollingRangeComputer;
import com.soltator.util.CloudsoftColor;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.utils.eclipse.swt.GraphicsContextSetup;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.Composite;

public class FormulaGraph extends AbstractGraphRegion implements AbstractGraphRegion.WithRangeX, AbstractGraphRegion.WithRangeY {

	public FormulaGraph(Composite parent, int style) {
		super(parent, style);
	}
	
	/**
	 * Optional; when set, the merged formula bounds pass through it on each draw before being used
	 * as the y range.
	 */
	@Nullable
	RollingRangeComputer roller = null;
	public void setRollingRangeComputer(@Nullable RollingRangeComputer roller) {
		this.roller = roller;
	}
	public RollingRangeComputer getRollingRangeComputer() {
		return roller;
	}
	
	/**
	 * Wraps the formula with the caller's y bounds, which then drive the y axis.
	 */
	public void addFormula(Formula f, double min, double max) {
		addFormula(new FormulaWithKnownBoundsAdded(f, min, max), (GraphicsContextSetup)null);
	}
	
	/**
	 * Each entry pairs a formula with its optional gcSetup.
	 */
	List<KeyValuePair<FormulaWithKnownBounds,GraphicsContextSetup>> formulas = new CopyOnWriteArrayList<KeyValuePair<FormulaWithKnownBounds,GraphicsContextSetup>>();
	
	/** gcSetup is optional; if given it is applied before the formula is painted, and restored after */
	public void addFormula(FormulaWithKnownBounds f, GraphicsContextSetup gcSetup) {
		formulas.add(new KeyValuePair<FormulaWithKnownBounds, GraphicsContextSetup>(f, gcSetup));
		markDirty();
	}
	
	/**
	 * Matches either the stored wrapper or the formula inside a FormulaWithKnownBoundsAdded, so a
	 * formula added with explicit bounds can be removed by passing the original; every match is
	 * removed and counted.
	 */
	public int removeFormula(Formula f) {
		int numRemoved = 0;
		Iterator<KeyValuePair<FormulaWithKnownBounds,GraphicsContextSetup>> fi = formulas.iterator();
		while (fi.hasNext()) {
			KeyValuePair<FormulaWithKnownBounds,GraphicsContextSetup> kv = fi.next();
			FormulaWithKnownBounds fx = kv.getKey();
			if (fx.equals(f) || (fx instanceof FormulaWithKnownBoundsAdded && ((FormulaWithKnownBoundsAdded)fx).getFormula().equals(f))) {
				numRemoved++;
				formulas.remove(kv);
			}
		}
		if (numRemoved > 0) markDirty();
		return numRemoved;
	}
	
	public List<? extends Map.Entry<FormulaWithKnownBounds,GraphicsContextSetup>> getFormulas() {
		return formulas;
	}
	
	@Override
	protected void drawGraph(GC gc) {
		// With no formulas nothing is drawn, and lastRangeY and the y listeners are left
		// untouched.
		if (formulas.isEmpty()) return;
		
		gc.setForeground(colorRegistry.getSwtColor(gc.getDevice(), CloudsoftColor.rgb(0, 0, 0)));
		gc.setLineStyle(SWT.LINE_SOLID);
		
		// The y range is the union of declared bounds, not of sampled values: [0,5] and [-2,3]
		// merge to [-2,5].
		MutableRange yMinMax = null;
		for (KeyValuePair<FormulaWithKnownBounds,GraphicsContextSetup> f : formulas) {
			if (yMinMax==null) yMinMax = new MutableRange(f.getKey().getMin(), f.getKey().getMax());
			else {
				if (f.getKey().getMin() < yMinMax.getMin()) {
					yMinMax.min = f.getKey().getMin();
				}
				if (f.getKey().getMax() > yMinMax.getMax()) {
					yMinMax.max = f.getKey().getMax();
				}
			}
		}
		if (roller!=null) yMinMax = new MutableRange(roller.update(yMinMax));
		
		// Listeners fire only when the range differs from the previous draw by equals, so repaints
		// with the same range stay quiet.
		if (lastRangeY==null || !lastRangeY.equals(yMinMax)) {
			for (RangeChangeListener l : rangeChangeListenersY) l.onRangeChange(yMinMax);
		}
		
		lastRangeY = yMinMax;
		
		// xScaler maps pixel columns 0..width onto rangeX; yScaler maps the y range onto rows from
		// the height down to 0, so larger y values are drawn higher.
		RangeScaler xScaler = new RangeScaler(new MutableRange(0,getSize().x), getRangeX(), false);
		RangeScaler yScaler = new RangeScaler(yMinMax, new MutableRange(getSize().y, 0), false);
		
		drawBehind(gc, xScaler, yScaler);
		
		for (KeyValuePair<? extends Formula,GraphicsContextSetup> f : formulas) {
			drawFormula(gc, xScaler, yScaler, f);
		}

		drawInFront(gc, xScaler, yScaler);
	}
	
	protected void drawBehind(GC gc, RangeScaler xScaler, RangeScaler yScaler) {
		// hook for subclasses
	}
	
	protected void drawInFront(GC gc, RangeScaler xScaler, RangeScaler yScaler) {
		// hook for subclasses
	}
	
	/**
	 * Samples getY once per pixel column from 0 to the width inclusive and joins the points, so
	 * detail narrower than a pixel is lost.
	 */
	protected void drawFormula(GC gc, RangeScaler xScaler, RangeScaler yScaler, KeyValuePair<? extends Formula,GraphicsContextSetup> f) {
		final Path path = new Path(gc.getDevice());
		try {
			path.moveTo(0, (float)yScaler.scale(f.getKey().getY(xScaler.scale(0))));
			for (int x = 1; x <= getSize().x; x++) {
				path.lineTo(x, (float)yScaler.scale(f.getKey().getY(xScaler.scale(x))));
			}
			// The setup is applied only around drawPath and restored straight after, so one
			// formula's style does not carry into the next; the Path is disposed in finally
			// because it holds native resources.
			if (f.getValue()!=null) f.getValue().setupGc(gc);
			gc.drawPath(path);
			if (f.getValue()!=null) f.getValue().restoreGc(gc);
		} finally {
			path.dispose();
		}
	}

	@Override
	protected void decorateGraph(GC gc) {
	}
	
	/**
	 * d is a fraction of the width: 0.5 on a 400-pixel graph draws at column 200.
	 */
	protected void drawVertLine(GC gc, double d) {
		gc.drawLine((int)(d * getSize().x), 0, (int)(d * getSize().x), getSize().y);
	}
	
	/** {@inheritDoc} */
	@Override
	public Range getRangeX() {
		return rangeX;
	}
	
	/** {@inheritDoc} */
	@Override
	public Range getRangeY() {
		// Before the first draw there is no lastRangeY, so the roller's rounder, if present,
		// builds a range from [0,0]; otherwise [0,0] itself is returned.
		if (lastRangeY!=null) return lastRangeY;
		if (roller!=null && roller.getRounder()!=null) {
			return roller.getRounder().apply(new MutableRange(0d, 0d));
		}
		return new MutableRange(0d, 0d);
	}
	
	Range lastRangeY = null;
	
	Range rangeX = new MutableRange(0d, 0d);
	/**
	 * Stores a new MutableRange built from the argument, but passes the argument itself to the x
	 * listeners.
	 */
	public void setRangeX(Range rangeX) {
		this.rangeX = new MutableRange(rangeX);
		for (RangeChangeListener l : rangeChangeListenersX) l.onRangeChange(rangeX);
	}
	
	/**
	 * X listeners fire from setRangeX, y listeners only from drawGraph.
	 */
	List<RangeChangeListener> rangeChangeListenersX = new CopyOnWriteArrayList<RangeChangeListener>();
	List<RangeChangeListener> rangeChangeListenersY = new CopyOnWriteArrayList<RangeChangeListener>();
	
	@Override
	public void addRangeChangeListenerX(RangeChangeListener l) {
		rangeChangeListenersX.add(l);
	}
	
	@Override
	public void removeRangeChangeListenerX(RangeChangeListener l) {
		rangeChangeListenersX.remove(l);
	}
	
	@Override
	public void addRangeChangeListenerY(RangeChangeListener l) {
		rangeChangeListenersY.add(l);
	}

}
