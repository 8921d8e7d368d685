/*
 * Filter drop-down for a view's menu. It finds the type and location filters inside the manager's
 * local filter, then rebuilds its items each time the parent menu is about to show. Each action's
 * checked state mirrors the current filters. Its run method adjusts a local child filter, then
 * enables the local filter so the manager switches from the global filter to the local one.
 * Disposal detaches the listener from the parent menu.
 */
package com.soltator.monterey.management.swt.filters;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.wipapi.LocationUtils;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;

@SuppressWarnings("nls")
public class ViewFilterMenu extends MenuManager {

	private final ViewFilterManager manager;
	private final IMenuManager parent;

	private final NodeTypeFilter localTypeFilter;
	private final NodeLocationFilter localLocationFilter;
	
	/**
	 * Rebuilding on every show keeps the check marks and the location list in step with filter
	 * changes made elsewhere and with the current network.
	 */
	private final IMenuListener listener = new IMenuListener() {
		@SuppressWarnings("synthetic-access")
		public void menuAboutToShow(IMenuManager manager) {
			removeAll();
			add(new DefaultFilterAction());
			// Location entries appear only when the local filter has a location child and the
			// session reports at least one active location.
			if (localLocationFilter != null) {
				Collection<MontereyActiveLocation> locations = getActiveLocations();
				
				if (!locations.isEmpty()) {
					add(new Separator());
					add(new AnyLocationFilterAction());
					for (MontereyActiveLocation location : locations) {
						add(new LocationFilterAction(location));
					}
				}
			}
			if (localTypeFilter != null) {
				add(new Separator());
				add(new AnyStatusFilterAction());
				add(new StatusFilterAction(Dmn1NodeTypes.LPP));
				add(new StatusFilterAction(Dmn1NodeTypes.M_ROUTER));
				add(new StatusFilterAction(Dmn1NodeTypes.MEDIATOR));
				add(new StatusFilterAction(Dmn1NodeTypes.T_PROXY));
				add(new StatusFilterAction(Dmn1NodeTypes.SATELLITE_BOT));
				// SPARE alone uses orNull true, so it also matches records whose node type is
				// null.
				add(new StatusFilterAction(Dmn1NodeTypes.SPARE, true));
			}
		}
	};

	public ViewFilterMenu(ViewFilterManager manager, IMenuManager parent) {
		super("Filter", ImageDescriptor.createFromFile(ViewFilterMenu.class, "/icons/filter.gif"), null);
		this.parent = parent;
		this.manager = manager;
		// Either lookup is null when the local filter is neither that type nor a composite
		// containing it, and the listener then leaves out that section.
		this.localTypeFilter = ViewFilterManager.getFilter(manager.getLocalFilter(), NodeTypeFilter.class);
		this.localLocationFilter = ViewFilterManager.getFilter(manager.getLocalFilter(), NodeLocationFilter.class);
		parent.addMenuListener(listener);
	}
	
	@Override
	public void dispose() {
		parent.removeMenuListener(listener);
		super.dispose();
	}

	/**
	 * With no session or no network info this yields an empty set, which hides the location
	 * entries.
	 */
	private Collection<MontereyActiveLocation> getActiveLocations() {
		ControlClientSession session = ManagementConsoleGui.getInstance().getSession();
		LegacyDmn1NetworkInfo networkInfo = (LegacyDmn1NetworkInfo) (session != null ? session.getNetworkInfo() : null);
		return networkInfo != null ? networkInfo.getActiveLocations() : Collections.<MontereyActiveLocation> emptySet();
	}

	private class DefaultFilterAction extends Action {
		public DefaultFilterAction() {
			setText(getDisplayString());
			// Ticked when the local filter is off, meaning the manager applies the global filter.
			setChecked(!manager.getLocalFilter().isActive());
		}
		
		private String getDisplayString() {
			Filter<NodeRecord> globalFilter = manager.getGlobalFilter();
			return "Default ("+globalFilter.getDisplayName()+")";
		}

		@SuppressWarnings("synthetic-access")
		public void run() {
			// global filter will be applied, as long as local is always disabled on "reset to default"
			manager.getLocalFilter().setActive(false);
		}
	}

	private class AnyLocationFilterAction extends Action {
		public AnyLocationFilterAction() {
			super("Anywhere");
			// Ticked when local filtering is on but location is unrestricted.
			setChecked(manager.getLocalFilter().isActive() && !localLocationFilter.isActive());
		}
		@SuppressWarnings("synthetic-access")
		public void run() {
			localLocationFilter.setActive(false);

			// When switching away from the default filter, clear any stale
			// setting of the other local filter.
			if (!manager.getLocalFilter().isActive() && localTypeFilter != null) {
				localTypeFilter.setActive(false);
			}
			
			manager.getLocalFilter().setActive(true);
		}
	}

	private class LocationFilterAction extends Action {

		private final MontereyActiveLocation location;

		@SuppressWarnings("synthetic-access")
		public LocationFilterAction(MontereyActiveLocation location) {
			super(location.getLocation().getDisplayName());
			this.location = location;
			// Ticked when this location contains the filter's current location, as decided by
			// LocationUtils.containsLocation.
			setChecked(manager.getLocalFilter().isActive() && localLocationFilter.isActive() && 
					LocationUtils.containsLocation(location, localLocationFilter.getLocation()));
		}
		@SuppressWarnings("synthetic-access")
		public void run() {
			// setLocation notifies only if the location filter is already active; otherwise the
			// following setActive(true) notifies.
			localLocationFilter.setLocation(location);
			localLocationFilter.setActive(true);
			
			// When switching away from the default filter, clear any stale
			// setting of the other local filter.
			if (!manager.getLocalFilter().isActive() && localTypeFilter != null) {
				localTypeFilter.setActive(false);
			}
			
			manager.getLocalFilter().setActive(true);
		}
	}
	
	private class AnyStatusFilterAction extends Action {
		public AnyStatusFilterAction() {
			super("Any Node Type");
			// Ticked when local filtering is on with no type restriction.
			setChecked(manager.getLocalFilter().isActive() && !localTypeFilter.isActive());
		}
		@SuppressWarnings("synthetic-access")
		public void run() {
			localTypeFilter.setActive(false);
			
			// When switching away from the default filter, clear any stale
			// setting of the other local filter.
			if (!manager.getLocalFilter().isActive() && localLocationFilter != null) {
				localLocationFilter.setActive(false);
			}
			
			manager.getLocalFilter().setActive(true);
		}
	}
	
	private class StatusFilterAction extends Action {

		private final boolean orNull; 
		private final Object status;

		@SuppressWarnings("synthetic-access")
		public StatusFilterAction(Object status) {
			this(status, false);
		}

		@SuppressWarnings("synthetic-access")
		public StatusFilterAction(Object status, boolean orNull) {
			super(status.toString());
			this.status = status;
			this.orNull = orNull;
			
			// Only the status is compared when deciding the tick; orNull plays no part.
			setChecked(manager.getLocalFilter().isActive() && localTypeFilter.isActive() && 
					status.equals(localTypeFilter.getStatus()));
		}
		@SuppressWarnings("synthetic-access")
		public void run() {
			// setStatus notifies only if the type filter is already active; otherwise
			// setActive(true) does.
			localTypeFilter.setStatus(status, orNull);
			localTypeFilter.setActive(true);
			
			// When switching away from the default filter, clear any stale
			// setting of the other local filter.
			if (!manager.getLocalFilter().isActive() && localLocationFilter != null) {
				localLocationFilter.setActive(false);
			}
			
			manager.getLocalFilter().setActive(true);
		}
	}
}
