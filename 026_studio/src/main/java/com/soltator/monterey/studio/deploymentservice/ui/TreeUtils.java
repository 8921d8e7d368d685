/*
 * Holds a menu-contribution callback type, MenuProvider, whose shared NO_MENU instance adds
 * nothing to the MenuManager it is given.
 */
package com.soltator.monterey.studio.deploymentservice.ui;

import org.eclipse.jface.action.MenuManager;

public class TreeUtils {
    public static interface MenuProvider {
        public static final MenuProvider NO_MENU = new MenuProvider(){
            public void contributeToMenu(MenuManager mgr) {
                // no-op
            }
        };

        public void contributeToMenu(MenuManager mgr);
    }
}
