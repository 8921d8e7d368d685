package com.soltator.monterey.management.swt.filters;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;

import java.util.logging.Logger;

/**
 * Chooses between the view's local filter and the shared global filter. The local filter wins
 * whenever it is active, and the manager delegates to whichever filter is current.
 */
public class ViewFilterManager extends AbstractFilter<NodeRecord> implements FilterChangeListener<NodeRecord> {

	private static final Logger LOG = Loggers.getLogger(ViewFilterManager.class);

	@NonNull
	private final Filter<NodeRecord> localFilter;
	
	@NonNull
	private final Filter<NodeRecord> globalFilter;
	
	private volatile Filter<NodeRecord> currentFilter;

	/**
	 * Returns the filter itself if it is an instance of the specified class,
	 * otherwise the first direct child of a CompositeFilter that is. If the
	 * filter is not a CompositeFilter or doesn't contain an instance of the
	 * specified type, returns null.
	 */
	public static <U extends Filter<NodeRecord>> U getFilter(Filter<NodeRecord> filter, Class<U> clazz) {
		if (clazz.isInstance(filter)) {
			return clazz.cast(filter);
		}
		if (filter instanceof CompositeFilter) {
			return ((CompositeFilter<NodeRecord>)filter).getChild(clazz);
		} else {
			return null;
		}
	}
	
	/**
	 * The listener is registered last, so the setActive call made during construction notifies
	 * nobody.
	 */
	public ViewFilterManager(@NonNull FilterChangeListener<NodeRecord> listener, @NonNull Filter<NodeRecord> globalFilter, @NonNull Filter<NodeRecord> localFilter) {
		this.globalFilter = globalFilter;
		this.localFilter = localFilter;
		
		// start with no local filtering
		localFilter.setActive(false);
		currentFilter = localFilter.isActive() ? localFilter : globalFilter;
		
		globalFilter.addFilterChangeListener(this);
		localFilter.addFilterChangeListener(this);

		// ViewFilterManager starts enabled, but its children can be
		// individually turned on or off by the user.
		setActive(true);
		addFilterChangeListener(listener);
	}
	
	@NonNull public Filter<NodeRecord> getGlobalFilter() {
		return globalFilter;
	}

	@NonNull public Filter<NodeRecord> getLocalFilter() {
		return localFilter;
	}

	/**
	 * A change to the local filter always reselects the current filter. A global change is applied
	 * only while the local filter is inactive, and otherwise falls through to the warning.
	 */
	public void filterChanged(@NonNull Filter<NodeRecord> filter) {
		if (filter == localFilter) {
			applyFilter(localFilter.isActive() ? localFilter : globalFilter);
			
		} else if (filter == globalFilter && !localFilter.isActive()) {
			applyFilter(globalFilter);
			
		} else {
			LOG.warning("unknown filter "+filter+"; does not match local "+localFilter+" or "+globalFilter);
		}
	}

	/**
	 * Reports whether the currently applied filter is active. The child filters
	 * can be individually turned on and off, resulting in a different filter
	 * being applied.
	 */
	public boolean isActive() {
		// The manager's own active flag is ignored; the current filter's state is reported
		// instead.
		return currentFilter.isActive();
	}
	
	public boolean accepts(NodeRecord subject) {
		return currentFilter.accepts(subject);
	}

	public String getDisplayName() {
		return currentFilter.getDisplayName();
	}
	
	private void applyFilter(Filter<NodeRecord> filter) {
		currentFilter = filter;
		notifyListeners();
	}
	
	/**
	 * This detaches from both filters; listeners registered on the manager itself stay attached.
	 */
	public void dispose() {
		globalFilter.removeFilterChangeListener(this);
		localFilter.removeFilterChangeListener(this);
	}
}
