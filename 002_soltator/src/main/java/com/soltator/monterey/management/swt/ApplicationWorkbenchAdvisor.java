/*
 * Prepares the workbench before its window is built. It enables one runtime activity, marks every
 * registered action set as not initially visible, and passes the window to an
 * ApplicationWorkbenchWindowAdvisor. It also names the perspective for the first window and the
 * preference page that leads the Preferences dialog.
 */
package com.soltator.monterey.management.swt;

import com.soltator.monterey.management.swt.prefs.CdmSessionPreferencePage;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.ActionSetRegistry;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {

        IWorkbenchActivitySupport workbenchActivitySupport = PlatformUI.getWorkbench().getActivitySupport();
        
    	// setEnabledActivityIds replaces the whole enabled set, so only this id stays enabled and
    	// any activity enabled before is turned off.
    	Set<String> enabledIds = new HashSet<String>();
        enabledIds.add("com.soltator.monterey.management.runtime");
        workbenchActivitySupport.setEnabledActivityIds(enabledIds);
        
        ActionSetRegistry actionSets = WorkbenchPlugin.getDefault().getActionSetRegistry();
        IActionSetDescriptor[] actionSetDescriptors = actionSets.getActionSets();
        // This runs each time a window advisor is created, so every new window starts with all
        // action sets hidden, not only the first window.
        for (IActionSetDescriptor actionSet : actionSetDescriptors) {
            actionSet.setInitiallyVisible(false);
        }
        
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }

    public String getInitialWindowPerspectiveId() {
        // This is the perspective used for the first window, and it must match a perspective id
        // registered in the plugin.
        return "com.soltator.monterey.management.perspective.overview";
    }

    /**
     * specifying this id causes Preferences menu item to be added at the top of
     * the Windows menu for a PlatformUI workbench app
     */
    public String getMainPreferencePageId() {
        return CdmSessionPreferencePage.ID;
    }
}
