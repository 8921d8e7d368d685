/*
 * Base view whose title tracks node filtering. On construction it builds a ViewFilterManager over
 * the console-wide filter and the subclass's local filter, and registers itself as the manager's
 * listener. Each notification rewrites the part name as the base name plus the applied filter's
 * description. The filter menu is created lazily and disposed together with the manager.
 */
package com.soltator.monterey.management.swt.filters;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.management.swt.ManagementConsoleGui;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

public abstract class FilterableViewPart extends ViewPart implements FilterChangeListener<NodeRecord> {

	/**
	 * This initialiser runs before any subclass constructor body, so createLocalFilter cannot rely
	 * on fields those bodies set.
	 */
	protected final ViewFilterManager filterManager = 
			new ViewFilterManager(this, ManagementConsoleGui.getInstance().getGlobalNodeFilter(), createLocalFilter());
	
	private String basePartName;
	private ViewFilterMenu filterMenu;

	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		setDisplayName(filterManager);
	}
	
	protected ViewFilterMenu getFilterMenu(IMenuManager mm) {
		if (filterMenu == null) {
			filterMenu = new ViewFilterMenu(filterManager, mm);
		}
		
		return filterMenu;
	}
	
	protected abstract Filter<NodeRecord> createLocalFilter();
	
	public void filterChanged(Filter<NodeRecord> filter) {
		setDisplayName(filter);
	}

	public void dispose() {
		filterManager.dispose();
		if (filterMenu != null) {
			filterMenu.dispose();
		}
		super.dispose();
	}
	
	private void setDisplayName(Filter<NodeRecord> filter) {
		setPartName(filter.isActive() ? 
				getBasePartName() + " ("+filter.getDisplayName()+")" : 
					getBasePartName());
	}

	/**
	 * The first call captures the name before any suffix is added, so later suffixes replace each
	 * other instead of piling up.
	 */
	private String getBasePartName() {
		if (basePartName == null) {
			basePartName = getPartName();
		}
		return basePartName;
	}
}
