package com.soltator.utils.eclipse.swt;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/** Fills plain SWT menus from JFace menu managers. */
public class MenuUtils {

    /** replaces the menu's items with the manager's contributions */
    public static void buildSwtMenuFromMenuManager(IMenuManager manager, Menu menu) {
        // The old items go first; otherwise the contributions would be appended after them.
        for (MenuItem old : menu.getItems())
            old.dispose();
        for (IContributionItem item : manager.getItems())
            if (item.isVisible()) item.fill(menu, -1);
    }

    /** gives the cascade item a drop-down menu holding the manager's contributions */
    public static void buildSwtMenuFromMenuManager(IMenuManager manager, MenuItem cascadeItem) {
        Menu menu = cascadeItem.getMenu();
        if (menu == null) {
            menu = new Menu(cascadeItem.getParent().getShell(), SWT.DROP_DOWN);
            cascadeItem.setMenu(menu);
        }
        buildSwtMenuFromMenuManager(manager, menu);
    }
}
