/*
 * Non-instantiable holder for console extension interfaces. `BotViewToolbarMenuCustomiser`
 * implementations receive a `BotView` and its toolbar menu manager so they can add their own
 * entries.
 */
package com.soltator.monterey.management.swt;

import com.soltator.monterey.control.api.ManagementConsoleGuiExtensions;
import com.soltator.monterey.management.swt.bots.BotView;

import org.eclipse.jface.action.IMenuManager;

public class ManagementConsoleExtensionInterfaces {

    private ManagementConsoleExtensionInterfaces() {}

    public interface BotViewToolbarMenuCustomiser extends ManagementConsoleGuiExtensions {
        public void updateBotViewToolbarMenu(BotView view, IMenuManager manager);
    }

}
