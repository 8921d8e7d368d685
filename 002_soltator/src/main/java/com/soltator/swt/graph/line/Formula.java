/*
 * Defines a curve as a function giving one y value per x.
 */
package com.soltator.swt.graph.line;

public interface Formula {

	public double getY(double x);
	
}
