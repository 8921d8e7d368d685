/*
 * Extends Formula with declared y bounds that set a graph's scale.
 */
package com.soltator.swt.graph.line;

public interface FormulaWithKnownBounds extends Formula {

	public double getMin();
	public double getMax();
	
}
