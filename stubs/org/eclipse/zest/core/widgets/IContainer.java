// The project's small stand-in for the Zest graph library (only what the project calls).
package org.eclipse.zest.core.widgets;

/** Something that holds graph nodes: here only the graph itself. */
public interface IContainer {

    Graph getGraph();

    void applyLayout();
}
