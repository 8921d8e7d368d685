/*
 * Routes menu contribution requests for two node-menu points to subclass methods, casting the
 * context to a nodes menu context; any other point yields null.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.control.controltool.MenuItemContributions;
import com.soltator.monterey.network.control.legacy.Dmn1MenuContexts;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class AbstractMachineMenuItemContributor implements MenuItemContributions.CloudsoftMenuContributor {
    
    /**
     * Matching uses equals on the literal, so a null menuPoint gets null; a supported point with a
     * context that is not a NodesMenuContext throws ClassCastException.
     */
    public List<MenuItemContributions.CloudsoftMenuItem> getContributionsAt(String menuPoint, Object context) {
        if ("nodes-quick-menu-setup".equals(menuPoint)) {
            return getMachinesQuickMenuItems((Dmn1MenuContexts.NodesMenuContext)context);
        } else if ("nodes-context-menu-setup".equals(menuPoint)) {
            return getMachinesContextMenuItems((Dmn1MenuContexts.NodesMenuContext)context);
        } else {
            return null; // not one of the supported contribution points
        }
    }

    public abstract List<MenuItemContributions.CloudsoftMenuItem> getMachinesContextMenuItems(Dmn1MenuContexts.NodesMenuContext context);

    public abstract List<MenuItemContributions.CloudsoftMenuItem> getMachinesQuickMenuItems(Dmn1MenuContexts.NodesMenuContext context);
    
    /**
     * Lists the same two names matched in getContributionsAt, as a new list on each call.
     */
    public Collection<String> getSupportedContributionPoints() {
        return Arrays.asList(new String[] {"nodes-quick-menu-setup", "nodes-context-menu-setup"});
    }
}
