// The project's small stand-in for the Zest graph library (only what the project calls).
package org.eclipse.zest.core.viewers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphItem;

/** A JFace viewer over a graph control; its selection is the graph's selected items. */
public class GraphViewer extends AbstractZoomableViewer {

    private Graph graph;
    private Object input;

    public GraphViewer(Composite composite, int style) {
        graph = new Graph(composite, style);
    }

    public void setControl(Graph graph) {
        this.graph = graph;
    }

    public Graph getGraphControl() {
        return graph;
    }

    @Override
    public Control getControl() {
        return graph;
    }

    public void applyLayout() {
        graph.applyLayout();
    }

    @Override
    public Object getInput() {
        return input;
    }

    @Override
    public void setInput(Object input) {
        Object old = this.input;
        this.input = input;
        inputChanged(input, old);
    }

    @Override
    public ISelection getSelection() {
        // The selection holds the graph items themselves, whereas the Zest viewer gives the model
        // elements behind them.
        return new StructuredSelection(graph.getSelection());
    }

    @Override
    public void setSelection(ISelection selection, boolean reveal) {
        List<GraphItem> items = new ArrayList<GraphItem>();
        if (selection instanceof IStructuredSelection)
            for (Object o : ((IStructuredSelection) selection).toList())
                if (o instanceof GraphItem) items.add((GraphItem) o);
        graph.setSelection(items.toArray(new GraphItem[0]));
    }

    @Override
    public void refresh() {
        graph.redraw();
    }
}
