/*
 * Combines child filters with a logical AND. Each added child gets a listener that re-broadcasts
 * the child's changes to the composite's own listeners, but only while the composite is active.
 * The display name joins the names of the active children.
 */
package com.soltator.monterey.management.swt.filters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompositeFilter<T> extends AbstractFilter<T> {
	
	private final List<Filter<T>> children = new ArrayList<Filter<T>>();

	public void addChild(Filter<T> child) {
		children.add(child);
		child.addFilterChangeListener(childChangePropagtor);
		notifyListeners();
	}
	
	/**
	 * Scans children in insertion order and returns the first instance of clazz, or null if none
	 * matches.
	 */
	public <U extends Filter<T>> U getChild(Class<U> clazz) {
		for (Filter<T> child : children) {
			if (clazz.isInstance(child)) {
				return (U) child;
			}
		}
		return null;
	}

	@Override
	public boolean accepts(T subject) {
		// An empty child list accepts every record, and evaluation stops at the first child that
		// rejects.
		for (Filter<T> child : children) {
			if (!child.accepts(subject)) {
				return false;
			}
		}
		return true;
	}

	private final FilterChangeListener<T> childChangePropagtor = new FilterChangeListener<T>() {
		public void filterChanged(Filter<T> filter) {
			notifyListeners();
		}
	};

	@Override
	public String getDisplayName() {
		StringBuffer sb = new StringBuffer();
		for (Iterator<Filter<T>> iChild = children.iterator(); iChild.hasNext(); ) {
			Filter<T> child = iChild.next();
			if (!child.isActive()) continue;
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(child.getDisplayName());
		}
		// With no active children, e.g. both children from forGeographiesAndTypes still off, the
		// name is "None".
		return (sb.length() == 0) ? "None" : sb.toString();
	}
}
