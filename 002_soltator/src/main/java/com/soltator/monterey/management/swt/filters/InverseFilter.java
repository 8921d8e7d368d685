/*
 * Negates a delegate filter's verdict and prefixes its name with "INVERSE of"; a record the
 * delegate accepts is rejected.
 */
package com.soltator.monterey.management.swt.filters;

public class InverseFilter<T> extends AbstractFilter<T> {

	private final Filter<T> delegate;
	
	public InverseFilter(Filter<T> delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public boolean accepts(T subject) {
		return !delegate.accepts(subject);
	}

	@Override
	public String getDisplayName() {
		return "INVERSE of "+delegate.getDisplayName();
	}
}
