/*
 * View that keeps an unfiltered control permanently and stacks a filtered one on top of it with a
 * StackLayout. createPartControl builds the global control with a null filter, adds a filtered
 * control if the manager is active, and adds the duplicate-view and filter menu entries. On each
 * filter change the old filtered control is disposed. It is rebuilt if the filter is active;
 * otherwise the global control is shown again.
 */
package com.soltator.monterey.management.swt.filters;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.utils.eclipse.swt.NewDuplicateViewInstanceAction;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class FilterableViewPartWithMemory extends FilterableViewPart {

	private Composite container;
	private StackLayout stackLayout;
	
	private Control globalControl;
	private Control filteredControl;

	public void createPartControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		stackLayout = new StackLayout();
		container.setLayout(stackLayout);
		
		globalControl = createControl(container, null);
		stackLayout.topControl = globalControl;
		
		if (filterManager.isActive()) {
			filteredControl = createControl(container, filterManager);
			stackLayout.topControl = filteredControl;
		}
		container.layout();
		
		// Disposing the container also disposes the part, which detaches the manager's listeners
		// and the filter menu's listener.
		container.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				FilterableViewPartWithMemory.this.dispose();
			}
		});
		
		IMenuManager parentMenu = getViewSite().getActionBars().getMenuManager();
		parentMenu.add(new NewDuplicateViewInstanceAction(this));
		parentMenu.add(getFilterMenu(parentMenu));
	}

	public void setFocus() {
	}
	
	/**
	 * Creates a widget suitable for display in this part. The filtered widget will be disposed whenever the filter 
	 * changes. If <code>filter</code> is <code>null</code> then this is the default, unfiltered view.
	 */
	protected abstract Control createControl(Composite parent, Filter<NodeRecord> filter);

	protected Control getGlobalControl() {
		return globalControl;
	}
	
	protected Control getFilteredControl() {
		return filteredControl;
	}

	public void filterChanged(Filter<NodeRecord> filter) {
		super.filterChanged(filter);

		// The filtered control is discarded before a new one is built, so only one exists at a
		// time, while the unfiltered control survives every change.
		if (filteredControl != null) {
			filteredControl.dispose();
		}

		// The manager notifies with itself as the argument, so this reflects whichever local or
		// global filter it currently applies.
		if (filter.isActive()) {
			filteredControl = createControl(container, filter);
			stackLayout.topControl = filteredControl;

		} else {
			filteredControl = null;
			stackLayout.topControl = globalControl;
		}
		
		// Without layout() the StackLayout would not show the new top control.
		container.layout();
	}
}
