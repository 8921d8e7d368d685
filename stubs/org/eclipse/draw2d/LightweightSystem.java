// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Canvas;

/** Paints a tree of figures on a canvas and feeds the canvas' mouse events to a dispatcher. */
public class LightweightSystem {

    private final Canvas canvas;
    private final Figure root = new Figure() {
        @Override
        public void repaint() {
            if (!canvas.isDisposed()) canvas.redraw();
        }

        @Override
        protected boolean containsPoint(int x, int y) {
            return true;
        }
    };
    private SWTEventDispatcher dispatcher;

    public LightweightSystem(Canvas canvas) {
        this.canvas = canvas;
        setEventDispatcher(new SWTEventDispatcher());
        canvas.addPaintListener(e -> {
            e.gc.setAntialias(SWT.ON);
            e.gc.setTextAntialias(SWT.ON);
            root.paint(e.gc);
        });
        canvas.addMouseMoveListener(e -> dispatcher.dispatchMouseMoved(e));
        // Mouse up, double click and key events are not passed on, unlike Draw2d, which dispatches
        // them too.
        canvas.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                dispatcher.dispatchMousePressed(e);
            }
        });
        canvas.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseHover(MouseEvent e) {
                dispatcher.dispatchMouseHover(e);
            }

            @Override
            public void mouseExit(MouseEvent e) {
                dispatcher.dispatchMouseExited(e);
            }
        });
    }

    public IFigure getRootFigure() {
        return root;
    }

    public void setEventDispatcher(SWTEventDispatcher dispatcher) {
        dispatcher.setup(canvas, root);
        this.dispatcher = dispatcher;
    }
}
