/*
 * Builds a "Quick Setup" submenu that is rebuilt each time its parent menu is about to show,
 * following the same steps as ProvisioningMenu. It asks for the "nodes-quick-menu-setup"
 * contributions and passes no custom provisioning actor in the context.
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
import com.soltator.util.Loggers;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Provides dropdown GUI menu access to quick-setup actions.
 */
public class QuickSetupMenu extends MenuManager {

    private static final Logger LOG = Loggers.getLogger(QuickSetupMenu.class);
    
    /**
     * May be null; then no location filter is passed to the contributor.
     */
    private final ViewFilterManager filterManager;
    /**
     * Defaults to SimpleLocationProvider, whose location list is empty.
     */
    private final LocationProvider locationProvider;
    
    public QuickSetupMenu(IMenuManager parent, ViewFilterManager filterManager) {
        this(parent, filterManager, new SimpleLocationProvider());
    }

    public QuickSetupMenu(IMenuManager parent, ViewFilterManager filterManager, LocationProvider locationProvider) {
        // In the JFace label, "&" marks Q as the keyboard mnemonic.
        super("&Quick Setup", ImageDescriptor.createFromFile(ProvisioningMenu.class, "/icons/quick_setup.gif"), null);
        this.filterManager = filterManager;
        this.locationProvider = locationProvider;
        
        // The rebuild runs on the parent's about-to-show event, before this submenu can be opened.
        parent.addMenuListener(new IMenuListener() {
            @Override
            public void menuAboutToShow(IMenuManager menuManager) {
                updateMenuContents();
            }
        });
    }

    protected void updateMenuContents() {
        // Old entries are removed first, so a failed lookup below leaves the menu empty.
        removeAll();
        
        ControlPlaneClientApi cpc = ManagementConsoleGui.getInstance().getSession().getControlPlaneAccessor();
        if (cpc == null) {
            // Returning here skips the "Not available" marker as well.
            return;
        }
        
        MenuItemContributions.CloudsoftMenuContributor mc = cpc.getMenuContributor();
        if (mc == null) {
            return;
        }
        
        MontereyActiveLocation location = null;
        if (filterManager != null) {
            // Only the global filter's location is used.
            NodeLocationFilter globalGeoFilter = ViewFilterManager.getFilter(filterManager.getGlobalFilter(), NodeLocationFilter.class);
            location = globalGeoFilter.getLocation();
        }
        // No node selection applies to this menu.
        Collection<NodeId> selectedNodes = null;

        Collection<MontereyActiveLocation> selectedLocations = locationProvider.getProvisioningLocations();
        List<MenuItemContributions.CloudsoftMenuItem> contributions = mc.getContributionsAt("nodes-quick-menu-setup", 
                new Dmn1MenuContexts.NodesMenuContext(location, selectedNodes, selectedLocations));
        
        CloudsoftMenuContributionsToEclipse.addContributionsTo(contributions, QuickSetupMenu.this);
        // Adds a disabled "Not available" item if no contribution produced a menu entry.
        CloudsoftMenuContributionsToEclipse.addMarkerIfNothingAvailable(this);
    }
}
