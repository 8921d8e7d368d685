package com.soltator.monterey.management.swt;

import com.soltator.monterey.control.api.ManagementConsoleGuiExtensions;
import com.soltator.monterey.management.swt.bots.BotView;
import com.soltator.monterey.management.swt.segments.SegmentListView;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.widgets.Menu;

/**
 * Holder for the console's GUI extension points; it cannot be instantiated.
 */
public class CdmGuiExtensionInterfaces {

    private CdmGuiExtensionInterfaces() {
    }
    
    /**
     * Marker type with no methods; implementations are recognised by type alone.
     */
    public static interface CdmBrandingCustomiser extends ManagementConsoleGuiExtensions {
        
    }
    /**
     * For adding menu options to bots displayed in the management console.
     */
    public static interface BotViewToolbarMenuCustomiser extends ManagementConsoleGuiExtensions {
        /**
         * Called with the view's toolbar menu manager so an extension can add its own actions.
         */
        public void updateBotViewToolbarMenu(BotView view, IMenuManager menuManager);
    }
    
    /**
     * For adding menu options to segments displayed on the management console. 
     */
    public static interface SegmentListViewTableMenuCustomiser extends ManagementConsoleGuiExtensions {
        /**
         * Receives the raw SWT table menu rather than a JFace manager, so items are added
         * directly.
         */
        public void updateSegmentListViewTableMenu(SegmentListView view, Menu menu);
    }
}
