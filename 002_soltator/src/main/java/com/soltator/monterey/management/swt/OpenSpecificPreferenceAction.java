/*
 * Workbench action that opens the Preferences dialog already showing one chosen preference page,
 * given by its page id. Two shared instances target the session and policy pages. The constructor
 * requires a window, run opens the dialog, and dispose drops the window so any later run does
 * nothing.
 */
package com.soltator.monterey.management.swt;

import com.soltator.monterey.management.swt.prefs.CdmPolicyPreferencePage;
import com.soltator.monterey.management.swt.prefs.CdmSessionPreferencePage;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.internal.WorkbenchMessages;

/**
 * Opens the Preferences dialog.
 */
public class OpenSpecificPreferenceAction extends Action implements ActionFactory.IWorkbenchAction {

    /**
     * These instances are built when the class loads, so the workbench must be running with an
     * active window at that moment, or the constructor throws IllegalArgumentException.
     */
    public static final Action CDM_PREFERENCES = new OpenSpecificPreferenceAction("Monterey Preferences", CdmSessionPreferencePage.ID);
    public static final Action CDM_POLICY_PREFERENCES = new OpenSpecificPreferenceAction("Policy Preferences", CdmPolicyPreferencePage.ID);
	private String prefPane;
    private IWorkbenchWindow workbenchWindow;
	
    public OpenSpecificPreferenceAction(String text, String prefPane) {
		this(text, prefPane, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
	}
    
    /**
     * The window is kept only as the disposed marker and to register help; the dialog itself is
     * not parented to it.
     */
    public OpenSpecificPreferenceAction(String text, String prefPane, IWorkbenchWindow window) {
        super(text);
        if (window == null) {
            throw new IllegalArgumentException();
        }
		this.prefPane = prefPane;
        workbenchWindow = window;
        this.setToolTipText(WorkbenchMessages.OpenPreferences_toolTip);
        window.getWorkbench().getHelpSystem().setHelp(this,
				"org.eclipse.ui.open_preferences_action_context");
    }   

    public void run() {
        if (workbenchWindow == null) {
            // action has been disposed
            return;
        }
        
        // The null shell and the null list of displayed ids mean no parent shell and no filtering
        // of the page tree, so all pages are listed with prefPane selected.
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, prefPane, null, null);
        dialog.open();
    }
    
    public void dispose() {
        workbenchWindow = null;
    }        
}
