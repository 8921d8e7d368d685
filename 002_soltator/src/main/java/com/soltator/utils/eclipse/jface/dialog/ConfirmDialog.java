/*
 * Shows a modal confirm dialog with a caller-chosen OK label and a Cancel button, and reports
 * whether OK was pressed.
 */
package com.soltator.utils.eclipse.jface.dialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class ConfirmDialog {
	
	private final MessageDialog dialog;
	
	public ConfirmDialog(String title, String msg, String okLabel) {
		
		// Cancel, at button index 1, is the default button. The parent is the active shell of the
		// current display, so the dialog must be built on the UI thread.
		dialog = new MessageDialog(Display.getCurrent().getActiveShell(), title, null, msg, MessageDialog.CONFIRM, new String[] {okLabel, "Cancel"}, 1);
	}
	
	public boolean open() {
		final int  dialogResult = dialog.open();
				
		// Only index 0, the OK label, counts as confirmation; any other result, including Cancel,
		// gives false.
		if (dialogResult == 0) {
			return true;
		}
		return false;
	}
}
