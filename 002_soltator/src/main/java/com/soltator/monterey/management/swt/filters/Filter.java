package com.soltator.monterey.management.swt.filters;

/**
 * Implementations are expected to notify their listeners when their criteria or active state
 * change.
 */
public interface Filter<T> {
	
	/** A brief description of the active filter
	 */
	String getDisplayName();

	/**
	 * Determines if the specified item passes this filter's test.
	 */
	public abstract boolean accepts(T subject);

	public abstract boolean isActive();

	public abstract void setActive(boolean b);

	/**
	 * Registers a listener to be notified if this filter changes.
	 */
	public abstract void addFilterChangeListener(FilterChangeListener<T> listener);

	/**
	 * Removes a listener
	 */
	public abstract void removeFilterChangeListener(FilterChangeListener<T> listener);
}
