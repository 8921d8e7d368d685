/*
 * Draws an SWT pie chart on a double-buffered canvas from the keys, values and colours that a
 * PieChartProvider supplies, and lets the user pin a wedge or drag its edges to rescale it. The
 * mouse listeners only record the cursor position and press state and then request a redraw. The
 * paint listener does the real work: it hit-tests each wedge against the stored cursor, decides
 * the active wedge, the pinned wedge and whether a resize handle is under the cursor, and updates
 * the tooltip and cursor. The next mouse-down reads the handle flags that the last paint set, and
 * mouse-up turns a drag into a scale factor that is sent back to the provider.
 */
package com.soltator.monterey.management.swt.bots;

import com.soltator.monterey.management.swt.CloudsoftColorRegistry;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.management.swt.widgets.UpdateableToolTip;
import com.soltator.util.CloudsoftColor;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;

import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class PieWidget {

	private final Canvas canvas;

	/**
	 * Last cursor position, used by every hit test in the paint; set to -1 when the mouse leaves
	 * the canvas.
	 */
	private int x, y;
	/**
	 * Set by the paint when the cursor is over the left or right resize handle of the active
	 * wedge; mouse-down reads them to decide whether a drag is a resize.
	 */
	private boolean left = false;
	private boolean right = false;
	/**
	 * Key of the wedge under the cursor, or the wedge being resized; lastActive holds the paint's
	 * previous value so the hooks fire only on a change.
	 */
	private String active = null;
	private String lastActive = null;
	private final Object[] activeLock=new Object[0];
	/**
	 * Fraction of a full turn where the first wedge starts, measured clockwise from twelve
	 * o'clock; always 0 here.
	 */
	private final float offset;

	private final CloudsoftColorRegistry colorRegistry;

	private float activeStart;
	private float activePercent;
	private Color activeColour;

	protected boolean enableTooltip;
	private PieChartProvider provider;

	protected String pinned;
	protected Color pinnedColour;
	protected float pinnedStart;
	protected float pinnedPercent;
	protected boolean resizing;
	/**
	 * Both are fractions of a full turn, from getPolarPercentageFromCanvasCenter, taken at
	 * mouse-down and at the latest move.
	 */
	protected double clickPolar;
	protected double mousePolar;
	protected float activePercentOriginal;
	protected float activeStartOriginal;
	protected boolean rightHandleClick;
	protected boolean leftHandleClick;
	protected boolean mouseInChartArea;
	private UpdateableToolTip toolTip;
	
	private static final Logger LOG = Loggers.getLoggerForClass();

	void redraw() { canvas.redraw(); }
	public void dispose() { canvas.dispose(); }
	public void setLayoutData(Object layoutData) { canvas.setLayoutData(layoutData); }
	public void setProvider(PieChartProvider chartProvider) { this.provider = chartProvider; }

	// value the active wedge would have if the rest of the chart kept its total
	private double getResizedValue() {
		// Solves for the value that makes the active key take activePercent of a new total while
		// the other keys keep their sum: total 100, value 20, activePercent 0.4 gives 80 / 0.6 *
		// 0.4 = 53.33, which is 40% of 133.33.
		return (getTotalForChart() - getValueForKey(active)) / (1 - activePercent) * activePercent;
	}


	PieWidget(Composite parent, final PieChartProvider chartProvider) {

		this.provider = chartProvider;
		canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED);
		switchToGenericTooltip();

		canvas.addMouseTrackListener(new MouseTrackListener() {
			public void mouseHover(final MouseEvent e) {}

			public void mouseExit(final MouseEvent e) {
				// The inactive hook fires only if a wedge was active, and all drag and handle
				// state is dropped so that a press released elsewhere does not resize.
				if (active != null) onInactive();
				active=null;
				resizing=false;
				left = false;
				right = false;
				x=-1; y=-1;
				enableTooltip = false;
				switchToGenericTooltip();
				canvas.setCursor( null );
				redraw();
			}
			public void mouseEnter(final MouseEvent e) {	}
		});

		canvas.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(final MouseEvent e) {
				mouseInChartArea = isInsideCanvas(e.x, e.y);
				// During a drag only the angle is updated, so active stays fixed. Otherwise active
				// is cleared and the next paint finds the wedge again by hit-testing the new
				// position.
				if (resizing && active != null) {
					mousePolar = getPolarPercentageFromCanvasCenter(e.x, e.y);
				} else {
					active=null;
					enableTooltip = true;
				}
				x=e.x; y=e.y;				
				redraw();
			}
		});

		canvas.addMouseListener(new MouseListener() {
			private int click_x, click_y;
			public void mouseDoubleClick(final MouseEvent e) {}

			public void mouseDown(final MouseEvent e) {
				click_x = e.x;
				click_y = e.y;
				clickPolar = getPolarPercentageFromCanvasCenter(e.x, e.y);
				mousePolar = clickPolar;
				// left and right come from the last paint, so a drag starts only when the press
				// lands on a handle of the active wedge.
				resizing = left | right;
				leftHandleClick = left;
				rightHandleClick = right;
				redraw();
			}

			public void mouseUp(final MouseEvent e) {
				// Moving less than 3 pixels on both axes counts as a click: clicking the pinned
				// wedge again unpins it, and any other click asks the provider to pin the wedge
				// under the cursor, keeping the pin only if the provider returns true.
				if (Math.abs (click_x - e.x) < 3 && Math.abs(click_y - e.y)<3){
					synchronized (activeLock){
						if (pinned==active){
							pinned = null;
							provider.setPinnedKey(pinned);
						} else {
							boolean success = provider.setPinnedKey(active);
							pinned=success?active:null;
						}
					}

				} else if (resizing && active != null) {
					LOG.info("resizing: " + active);
					// The ratio of the resized value to the current one is sent as a scale factor,
					// e.g. 53.33 / 20 = 2.67, and the resized wedge is then pinned.
					double scale = getResizedValue() / getValueForKey(active);
					scaleValueForKey(active, scale);
					boolean success = provider.setPinnedKey(active);
					pinned=success?active:null;
				}
				left = false;
				right = false;
				resizing = false;
				redraw();
			}
		});

		this.colorRegistry = ManagementConsoleGui.getInstance().getColorRegistry();
		this.offset = 0f;
		
		canvas.addPaintListener(new PaintListener() {

			@SuppressWarnings("cast")
			public void paintControl(final PaintEvent e) {
				if (PieWidget.this.canvas.isDisposed()) return;
				synchronized (activeLock) {
					if (resizing && active!=null) {
						// active resize
						if (!mouseInChartArea) {
							activeStart=activeStartOriginal;
							activePercent=activePercentOriginal;
						} else if (leftHandleClick) {
							activeStart = (float) (activeStartOriginal - (clickPolar-mousePolar));
							activePercent = (float) (activePercentOriginal + (clickPolar-mousePolar));
						} else if (rightHandleClick) {
							activeStart = activeStartOriginal;
							// The right handle keeps the start and changes only the size: a drag
							// from 0.3 to 0.35 turns size 0.1 into 0.15.
							activePercent = (float) (activePercentOriginal - (clickPolar-mousePolar));
						}
						// Wraps both values into [0, 1) so that drags across twelve o'clock or
						// past a full turn still give a valid arc.
						activePercent = translateToUnitSegment(activePercent);
						activeStart  = translateToUnitSegment(activeStart);
					} else {
						active = null;
					}
					if (pinned!=null){
						// Sentinel values. If the pinned key is not met in the loop below,
						// pinnedColour stays null and no pinned highlight is drawn.
						pinnedColour=null;
						pinnedStart=-1;
						pinnedPercent=-1;
					}
					float coffset = PieWidget.this.offset;
					double total = getTotalForChart();
					// With a zero total the fractions below would divide by zero, so nothing is
					// painted.
					if (Double.compare(total, 0)==0) return;
					Set<String> sortedKeys = getSortedKeys();
					if (sortedKeys.isEmpty()) return;
					
					Rectangle bounds = PieWidget.this.canvas.getBounds();

					int pos_x = bounds.width / 2;
					int pos_y = bounds.height / 2;

					// A 200x100 canvas gives centre (100, 50) and radius 50 * 0.95 - 10 = 37, and
					// computeOuterRadius gives 48. Canvases too small for a positive radius are
					// left blank.
					final int radius = (int) ( Math.min(pos_x, pos_y) * 0.95 - 10 );
					if (radius<=0) return;
					
					final int outer = computeOuterRadius(radius);
					
					// Wedges are laid clockwise from the offset in the provider's key order, each
					// taking value / total of the turn, and coffset holds the running start.
					for (String key : sortedKeys){
			
						double percent = getValueForKey(key)/total;
						Color swtColor = getColorForKey(key);
						
						boolean isActive = paintPiece(e.gc, swtColor, pos_x, pos_y, radius, coffset, (float) percent, key);
						// The pinned wedge is drawn at the outer radius, so the hit test uses that
						// larger path to catch the cursor over its protruding rim.
						if (!isActive && key.equals(pinned)){
							// don't paint, just detect if mouse over
							Path pinnedPiece = getPiecePath(pos_x, pos_y, outer, coffset, (float) percent );
							isActive=pinnedPiece.contains(x, y, e.gc , false);
							pinnedPiece.dispose();
						}
						// While resizing, the active wedge's geometry comes from the drag code
						// above and is not overwritten by the plain layout.
						if (isActive && !resizing){
							active=key;
							activeColour = swtColor;
							activeStart = coffset;
							activeStartOriginal = coffset;
							activePercentOriginal = (float)percent;
							activePercent = (float)percent;
						} else {
							if (key.equals(pinned)){
								pinnedColour =  swtColor;
								pinnedStart = coffset;
								pinnedPercent = (float)percent;
							}
						}
						coffset += percent;
					}
					// draw ring
					e.gc.setForeground(colorRegistry.getSwtColor(e.gc.getDevice(), CloudsoftColor.WHITE));
					e.gc.setLineWidth(2);
					e.gc.setLineStyle(SWT.LINE_SOLID);
					e.gc.setAlpha(128);
					e.gc.drawOval(pos_x-radius, pos_y-radius, radius*2 , radius*2);

					e.gc.setForeground(colorRegistry.getSwtColor(e.gc.getDevice(), CloudsoftColor.rgb(64, 64, 64)));
					e.gc.setLineStyle(SWT.LINE_SOLID);
					e.gc.setAlpha(255);
					e.gc.drawOval(pos_x-radius-2, pos_y-radius-2, radius*2 + 4 , radius*2 + 4);
					
					if (active!=null){
						paintHighlightedPiece(e.gc, activeColour, pos_x, pos_y, outer, activeStart, activePercent, active, 2);

						// resize handles at both edges of the active wedge
						float handleSize = Math.min(activePercent/2.9f, 0.05f);
						Path leftPath = getPiecePath(pos_x, pos_y, outer, activeStart, handleSize);
						Path rightPath = getPiecePath(pos_x, pos_y, outer, activeStart+activePercent-handleSize, handleSize);
						left = leftPath != null && leftPath.contains(x, y, e.gc, false);
						right = rightPath != null && rightPath.contains(x, y, e.gc, false);
						if (leftPath != null) leftPath.dispose();
						if (rightPath != null) rightPath.dispose();
						if (!left && !right){
							PieWidget.this.canvas.setCursor( null );
						} else {
							PieWidget.this.canvas.setCursor(PieWidget.this.canvas.getDisplay().getSystemCursor(SWT.CURSOR_SIZEALL));
						}


						if (enableTooltip){
							if (resizing){
								// While resizing, the tooltip shows the current and the dragged
								// share; otherwise -1 asks getToolTip for the plain form.
								toolTip.setMessage(getToolTip(active, getValueForKey(active), activePercent*total, getTotalForChart()));
							} else {
								toolTip.setMessage(getToolTip(active, getValueForKey(active), -1, getTotalForChart()));						
							}
							switchToSpecificTooltip();	            
						} else {
							switchToGenericTooltip();
						}

					} else {
						assert active==null;
						switchToGenericTooltip();
						PieWidget.this.canvas.setCursor( null );
						left = false;
						right = false;
					}
					// The pinned highlight is skipped during a resize, so only the wedge being
					// dragged is emphasised.
					if (!resizing && pinned!=null && pinnedColour!=null){
						paintHighlightedPiece(e.gc, pinnedColour, pos_x, pos_y, outer, pinnedStart, pinnedPercent , pinned, 2);
					}
				}
				// The hooks run outside the lock, after the active key for this paint is final.
				if (active!=null && !active.equals(lastActive)){
					onNewActive(active);
				} else {
					if (active==null && lastActive!=null){
						onInactive();
					}
				}
				lastActive=active;
			}

			/**
			 * Returns the radius used for highlighted wedges, which extend beyond the pie itself.
			 */
			@SuppressWarnings("cast")
			private int computeOuterRadius(final int radius) {
				return (int) (radius*1.03 + 10);
			}
		});


		toolTip = new UpdateableToolTip(canvas);	  
	}

	/**
	 * Called from the constructor before toolTip exists, so the null check is needed there.
	 */
	private void switchToGenericTooltip() {
		if (toolTip!=null && !toolTip.isDisposed()) toolTip.setVisible(false);
		canvas.setToolTipText(getToolTipWhenNoWedgeActive());
	}

	private void switchToSpecificTooltip() {
		canvas.setToolTipText(null);
		if (toolTip!=null && !toolTip.isDisposed()) {
			toolTip.setRelativeXY(x, y);
			toolTip.setVisible(true);
		}
	}
	
	public boolean isResizing() {
		return this.resizing;
	}

	/**
	 * A negative resizedValue means no resize is in progress. Otherwise the message says whether
	 * the drag raises or lowers the key's share, with percentages of total printed to two
	 * decimals.
	 */
	protected String getToolTip(final String active, final double value, double resizedValue, final double total) {
		if (resizedValue<0){
			return active +": "+ StringUtils.makeRealString(value*100.0/total, 6, 2, 0) + "%";
		} else 	if (resizedValue==value){
			return active +": resizing, no change at " + StringUtils.makeRealString(value*100.0/total, 6, 2, 0) + "%";				
		} else 	if (resizedValue<value){
			return active +": decreasing, from "+ StringUtils.makeRealString(value*100.0/total, 6, 2, 0) + "%" + " to " + StringUtils.makeRealString(resizedValue*100.0/total, 6, 2, 0) + "%";
		} else {
			return active +": increasing, from "+ StringUtils.makeRealString(value*100.0/total, 6, 2, 0) + "%" + " to " + StringUtils.makeRealString(resizedValue*100.0/total, 6, 2, 0) + "%";
		}		
	}

	/**
	 * Returns null here, which leaves the canvas without a plain tooltip; a subclass may override
	 * it.
	 */
	protected String getToolTipWhenNoWedgeActive() {
		return null;
	}

	protected void onInactive() {}
	protected void onNewActive(final String active) {}

	protected boolean isInsideCanvas(final int x, final int y) {
		return canvas.getBounds().contains(x, y);
	}

	protected void scaleValueForKey(final String key, final double scale) {
		provider.scaleValueForKey(key, scale);
	}

	@SuppressWarnings("cast")
	private double getPolarPercentageFromCanvasCenter(final int x, final int y) {
		final Rectangle bounds =canvas.getBounds();
		// Takes atan2 with y flipped to get the angle north of east, then turns it into a
		// clockwise angle from twelve o'clock as a fraction of a turn: right of centre gives 0.25,
		// below gives 0.5 and left gives 0.75, which matches how wedges are laid out.
		double radiansNorthOfEast = Math.atan2((double)(bounds.height/2-y), (double)(x-bounds.width/2));
		double radiansEastOfNorth = Math.PI/2-radiansNorthOfEast;
		while (radiansEastOfNorth<0) radiansEastOfNorth += Math.PI*2;
		final double result = radiansEastOfNorth/Math.PI/2d;
		return result;
	}	

	protected Color getColorForKey(final String key) {
		return provider.getColorForKey(key);
	}
	protected double getValueForKey(final String key){
		return provider.getValueForKey(key);
	}
	protected Set<String> getSortedKeys(){
		return provider.getSortedKeys();
	}
	protected double getTotalForChart(){
		return provider.getTotalForChart();
	}
	
	/**
	 * Paints a wedge of the pie chart: pos_x, pos_y are the center of the chart;
	 * radius is the radius of the chart; start is the start position of the wedge; percent is the size of the wedge.
	 * Start is a value in the range (0..1).
	 * Returns whether the mouse position lies inside the wedge.
	 */
	public boolean paintPiece(final GC gc, final Color color, final int pos_x, final int pos_y, final int radius, final float start, final float percent, final String id) {

		// Fills the wedge and hit-tests the stored cursor against the same path; an empty wedge
		// yields no path and counts as not under the cursor.
		gc.setBackground(color);

		Path path = getPiecePath(pos_x, pos_y, radius, start, percent);
		if (path==null) return false;
		gc.fillPath(path);
		boolean inside = path.contains(PieWidget.this.x, PieWidget.this.y, gc, false);
		path.dispose();
		return inside;
	}

	public boolean paintHighlightedPiece(final GC gc, final Color color, final int pos_x, final int pos_y, final int radius, float start, float percent, final String id, final int lineWidth) {
		// Wedges under 1% are widened to 1% around their centre so the highlight stays visible:
		// start 0.5 and size 0.004 become start 0.497 and size 0.01.
		if (percent <0.01){
			start = (float) (start -  ( 0.01 - percent )/2d);
			percent = 0.01f;
		}
		Path path = getPiecePath(pos_x, pos_y, radius, start, percent);
		if (path==null) return false;
		gc.setBackground(color);
		gc.fillPath(path);

		if (lineWidth>0){
			gc.setLineStyle(SWT.LINE_SOLID);
			gc.setLineWidth(lineWidth);
			// The outline colour comes from the activeColour field, with its brightness moved by
			// 0.5 the other way: 0.3 becomes 0.8 and 0.7 becomes 0.2.
			CloudsoftColor newColour = CloudsoftColorRegistry.toCloudsoftColor(activeColour);
			newColour = CloudsoftColor.hsb(newColour.getHSB()[0], newColour.getHSB()[1], newColour.getHSB()[2]<0.5?newColour.getHSB()[2]+0.5f:newColour.getHSB()[2]-0.5f);
			Color modColor = colorRegistry.getSwtColor(gc.getDevice(), newColour);
			gc.setForeground(modColor);
			gc.drawPath(path);
		}
		path.dispose();
		return false;
	}

	/**
	 * Returns the path to draw a wedge of the pie chart: pos_x, pos_y are the center of the chart;
	 * radius is the radius of the chart; start is the start position of the wedge; percent is the size of the wedge.
	 * Start is a value in the range (0..1).
	 * Returns null if the wedge is empty.
	 */
	@SuppressWarnings("cast")
	private Path getPiecePath(final int pos_x, final int pos_y, final int radius, final float start, float percent) {
		float deg = start * 360;
		float rad = (float) (start * 2 * Math.PI);
		// The sweep is taken before wrapping, so an exact 1 is still a full circle in degrees, and
		// an exact 1 is not wrapped so the check below accepts it.
		float deg_n = percent * 360;
		if (percent != 1f) percent = translateToUnitSegment(percent);
		if (percent <=0){


			return null;
		}
		Path path = new Path(canvas.getDisplay());

		path.moveTo( pos_x, pos_y);
		// The edge point uses sine for x and minus cosine for y, so 0 is twelve o'clock and angles
		// grow clockwise. SWT arcs count degrees anticlockwise from three o'clock, so the arc
		// starts at 90 - deg and sweeps by -deg_n, which is clockwise: start 0.25 gives arc angle
		// 0, the right-hand edge point.
		path.lineTo((float)(pos_x + radius*Math.sin(rad) ) , (float)(pos_y - radius*Math.cos(rad) ));
		path.addArc(pos_x-radius, pos_y-radius, radius*2, radius*2, -deg + 90, -deg_n);
		path.lineTo( pos_x, pos_y);
		path.close();

		return path;
	}

	private static float translateToUnitSegment(float percent){
		// Examples: 1.25 becomes 0.25 and -0.1 becomes 0.9, while an exact 1 becomes 0.
		if (percent>=0 && percent<1) return percent;
		// wrap into [0, 1)
		percent = percent%1f;
		if (percent<0) percent = percent+1f;
		assert percent>=0f && percent<1f;
		return percent;
	}
	public Canvas getCanvas() {
		return canvas;
	}

	/**
	 * Supplies the chart data and takes the user's edits. getTotalForChart is divided by to get
	 * each key's share, setPinnedKey may refuse a pin by returning false, and scaleValueForKey
	 * receives the factor from a finished resize drag.
	 */
	interface PieChartProvider{
		
		double getTotalForChart();

		Set<String> getSortedKeys();

		double getValueForKey(String key);

		Color getColorForKey(String key);
		
		boolean setPinnedKey(String key);

		void scaleValueForKey(String key, double scale);
	};
}
