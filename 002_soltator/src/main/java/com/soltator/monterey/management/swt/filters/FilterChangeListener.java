/*
 * Callback that receives the filter whose criteria or active state changed.
 */
package com.soltator.monterey.management.swt.filters;

public interface FilterChangeListener<T> {
	public void filterChanged(Filter<T> filter);
}
