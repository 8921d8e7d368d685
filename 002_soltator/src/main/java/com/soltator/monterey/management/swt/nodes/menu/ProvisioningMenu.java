/*
 * Builds a "Provision Nodes" submenu whose entries are recreated every time the parent menu is
 * about to show. Each rebuild asks the session's control-plane menu contributor for the
 * "nodes-context-menu-setup" contributions. The context it passes holds the global location
 * filter, the locations from the LocationProvider and an optional custom provisioning actor. The
 * returned items are converted by CloudsoftMenuContributionsToEclipse.
 */
package com.soltator.monterey.management.swt.nodes.menu;

import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.control.controltool.MenuItemContributions;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.management.swt.filters.NodeLocationFilter;
import com.soltator.monterey.management.swt.filters.ViewFilterManager;
import com.soltator.monterey.network.control.legacy.Dmn1MenuContexts;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Provides GUI dropdown-menu access to provisioning nodes.
 */
public class ProvisioningMenu extends MenuManager {

    /**
     * May be null, in which case no location is passed in the menu context.
     */
    private final ViewFilterManager filterManager;
    
    /**
     * The shorter constructors use SimpleLocationProvider, which supplies an empty collection.
     */
    private final LocationProvider locationProvider;

    /**
     * Null when built through the two-argument constructor.
     */
    private final Dmn1MenuContexts.CustomProvisioningActor customProvisioningActor;
    
    public ProvisioningMenu(IMenuManager parent, ViewFilterManager filterManager) {
        this(parent, filterManager, new SimpleLocationProvider(), null);
    }

    public ProvisioningMenu(IMenuManager parent, ViewFilterManager filterManager, Dmn1MenuContexts.CustomProvisioningActor customProvisioningController) {
        this(parent, filterManager, new SimpleLocationProvider(), customProvisioningController);
    }

    public ProvisioningMenu(IMenuManager parent, ViewFilterManager filterManager, LocationProvider locationProvider, Dmn1MenuContexts.CustomProvisioningActor customProvisioningActor) {
        // The menu id is null.
        super("Provision Nodes", ImageDescriptor.createFromFile(ProvisioningMenu.class, "/icons/add_machines.gif"), null);
        this.filterManager = filterManager;
        this.locationProvider = locationProvider;
        this.customProvisioningActor = customProvisioningActor;
        
        // The listener sits on the parent, so the contents are rebuilt whenever the parent opens,
        // not when this submenu itself is shown.
        parent.addMenuListener(new IMenuListener() {
            @Override
            public void menuAboutToShow(IMenuManager menuManager) {
                updateMenuContents();
            }
        });
    }


    protected void updateMenuContents() {
        // Clears the previous build so entries do not pile up across repeated shows.
        removeAll();
        
        // As in QuickSetupMenu, the accessor is checked for null before it is used.
        ControlPlaneClientApi cp = ManagementConsoleGui.getInstance().getSession().getControlPlaneAccessor();
        // These early returns leave the menu empty without the "Not available" marker, since the
        // marker step at the end is skipped.
        if (cp == null) return;
        MenuItemContributions.CloudsoftMenuContributor mc = cp.getMenuContributor();
        if (mc == null) return;
        
        // Only the global location filter is taken into account
        MontereyActiveLocation location = null;
        if (filterManager != null) {
            NodeLocationFilter globalLocationFilter = ViewFilterManager.getFilter(filterManager.getGlobalFilter(), NodeLocationFilter.class);
            location = globalLocationFilter.getLocation();
        }
        // This menu works with no node selection, so null is passed for the selected nodes.
        Collection<NodeId> selectedNodes = null;
            
        Collection<MontereyActiveLocation> selectedLocations = locationProvider.getProvisioningLocations();
        // The key selects which set of contributions the contributor returns; this menu and
        // QuickSetupMenu use different keys.
        List<MenuItemContributions.CloudsoftMenuItem> contributions = mc.getContributionsAt("nodes-context-menu-setup", 
                new Dmn1MenuContexts.NodesMenuContext(location, selectedNodes, selectedLocations, customProvisioningActor));
        
        // The enabled result is not needed here; the marker step below checks the item count
        // instead.
        CloudsoftMenuContributionsToEclipse.addContributionsTo(contributions, ProvisioningMenu.this);
        // Adds the placeholder only when nothing was added, for example when the contributor
        // returns null, an empty list, or only hidden parents.
        CloudsoftMenuContributionsToEclipse.addMarkerIfNothingAvailable(this);
    }

}
