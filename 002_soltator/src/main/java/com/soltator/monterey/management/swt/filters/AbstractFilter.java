/*
 * Holds the active flag and listener list that the filter classes share. Subclasses call
 * notifyListeners after changing their criteria, which reaches listeners only while the filter is
 * active. Changing the active flag itself always notifies.
 */
package com.soltator.monterey.management.swt.filters;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractFilter<T> implements Filter<T> {

	private boolean active = true;
	private List<FilterChangeListener<T>> listeners = new LinkedList<FilterChangeListener<T>>();

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		// Setting the flag to its current value returns early, so no notification fires.
		if (this.active == active) return;
		
		this.active = active;
		// Listeners are told even on deactivation, so they learn the filter was switched off.
		notifyListenersAlways();
	}

	public void addFilterChangeListener(FilterChangeListener<T> listener) {
		listeners.add(listener);
	}

	public void removeFilterChangeListener(FilterChangeListener<T> listener) {
		listeners.remove(listener);
	}

	protected void notifyListeners() {
		if (active) {
			notifyListenersAlways();
		}
	}

	private void notifyListenersAlways() {
		for (FilterChangeListener<T> listener : listeners) {
			listener.filterChanged(this);
		}
	}
}
