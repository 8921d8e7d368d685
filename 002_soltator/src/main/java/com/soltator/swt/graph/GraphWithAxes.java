package com.soltator.swt.graph;

import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.util.CloudsoftColor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * A graph region, optionally with X and Y axes
 * and optionally with an associated key, laid out
 * together as a single composite widget.
 * The X axis follows the range of the graph where the graph supports it.
 */
public class GraphWithAxes extends Composite {

    /*
     * Uses a grid layout; the arrangement is as follows
     * (axisY and padLL only with a Y axis, key and padLR only with a key,
     * padLC in place of axisX if there is no X axis):
     * 
     *   | axisY    | graph    | key   |
     *   | padLL    | axisX    | padLR |
     */
    
    private GraphAxisX axisX;
    private Composite axisY;
    private Composite key;
    
    private Composite padLL;
    private Composite padLC;
    private Composite padLR;

    /** created for an empty GraphWithAxes */
    public GraphWithAxes(Composite parent, int style, boolean withAxisX, boolean withAxisY, boolean withKey) {
        super(parent, style);
        // Only the X axis layout is functional; with assertions on, Y axis or key requests fail.
        assert !withAxisY && !withKey : "y-axis and key not yet supported";
        
        // One column for the graph plus one each for a Y axis and a key; rows are always two.
        int cols = 1;
        if (withAxisY) cols++;
        if (withKey) cols++;
        GridLayout layout = new GridLayout(cols, false);
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        // super is called because this class's setLayout always throws.
        super.setLayout(layout);

        if (withAxisX) { 
            axisX = new GraphAxisX(this, 0);
            axisX.setForeground(ManagementConsoleGui.getInstance().getColorRegistry().getSwtColor(parent.getDisplay(), CloudsoftColor.rgb(96, 96, 96)));
            GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
            axisX.setLayoutData(gd);
        }

        if (withAxisY) {
            axisY = new Composite(this, 0);
            GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
            axisY.setLayoutData(gd);
        }

        if (withKey) {
            key = new Composite(this, 0);
        }

        if (withAxisY) {  
            padLL = new Composite(this, 0);
        }

        if (!withAxisX) {
            padLC = new Composite(this, 0);
        }

        if (withKey) {
            padLR = new Composite(this, 0);
        }
        
        layout();
    }

    public void setAxisX(GraphAxisX axisX) {
        // The existing X axis is disposed and replaced, so the graph must have been built with
        // one.
        assert this.axisX != null : "graph must be created with an X-axis for it to be overridden"; 
        this.axisX.dispose();
        this.axisX = axisX;
        this.children = null;
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        axisX.setLayoutData(gd);
        // The new axis must be told the graph so it registers for range changes and computes
        // ticks.
        axisX.setGraph(graph);
        layout(true);
    }

    @Override
    public void setLayout(Layout layout) {
        throw new UnsupportedOperationException("graph uses its own layout");
    }
    
    AbstractGraphRegion graph = null;

    public void setGraph(AbstractGraphRegion graph) {
        this.graph = graph;
        graph.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        if (axisX!=null) {
            axisX.setGraph(graph);
        }
        
        // Cached child order is cleared so it is rebuilt including the new graph.
        this.children = null;
        layout(true, true);
        redraw();
    }

    private Control[] children = null;
    
    @Override
    public Control[] getChildren() {
        // Until a graph is set, the first AbstractGraphRegion child is adopted as the graph and no
        // children are reported, keeping the layout from placing a partial grid.
        if (graph==null) {
            for (Control child: super.getChildren()) {
                if (child instanceof AbstractGraphRegion) {
                    setGraph((AbstractGraphRegion)child);
                    break;
                }
            }
            return new Control[0];
        } else {
            // return composite controls in expected order, including graph
            if (children == null) {
                // Two rows per column, filled row by row in the order of the grid diagram so
                // GridLayout places each in its cell.
                children = new Control[getLayout().numColumns*2];
                int i = 0;
                if (axisY != null) children[i++] = axisY;
                children[i++] = graph;
                if (key != null) children[i++] = key;
                if (axisY != null) children[i++] = padLL;
                if (axisX != null) children[i++] = axisX;
                else children[i++] = padLC;
                if (key != null) children[i++] = padLR;
            }
            // return a copy so that callers cannot alter the cached order
            Control[] result = new Control[children.length];
            System.arraycopy(children, 0, result, 0, children.length);
            return result;
        }
    }

    @Override
    public GridLayout getLayout() {
        return (GridLayout) super.getLayout();
    }

}
