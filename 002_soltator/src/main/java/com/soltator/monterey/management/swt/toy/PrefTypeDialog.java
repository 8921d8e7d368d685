/*
 * Opens a non-modal, minimizable, resizable preference-style window that holds one page showing a
 * label and its own Apply button. The static makeManager builds the page tree before the
 * superclass constructor runs. The dialog's OK/Cancel bar and its button updates are switched off,
 * so the page's button bar is the only one shown.
 */
package com.soltator.monterey.management.swt.toy;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PrefTypeDialog extends PreferenceDialog {

	public PrefTypeDialog(Shell optionalParentShell) {
		super(optionalParentShell, makeManager());
		 // & binds tighter than |, so this first clears application modality and then adds the
		 // minimize button.
		 setShellStyle(getShellStyle() & ~SWT.APPLICATION_MODAL | SWT.MIN);
		 // With blocking off, open() returns at once and the caller keeps running while the window
		 // stays up.
		 setBlockOnOpen(false);
	}

	protected boolean isResizable() {
		return true;
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Monterey Management Console");
	}

	private static PreferenceManager makeManager() {
		final PreferenceManager pm = new PreferenceManager();
		pm.addToRoot(createNode());		
		return pm;
	}
	
	protected Control createButtonBar(Composite parent) {
		// Returning the parent adds no dialog-level button bar; the page supplies the only button.
		return parent;
	}

	/**
	 * Left empty because no dialog buttons exist for it to enable or disable.
	 */
	@Override
	public void updateButtons() {
	}
	
	private static IPreferenceNode createNode() {
		PreferenceNode pn = new PreferenceNode("x.1");
		final PreferencePage pp = new PreferencePage() {
			protected Button applyButton;
			public void createControl(Composite parent) {
				// Must run before super.createControl, which reads this flag when it builds the
				// page's button bar; the stock Defaults and Apply buttons are then skipped,
				// leaving only the one added in contributeButtons.
				noDefaultAndApplyButton();
				super.createControl(parent);
			}
			protected void contributeButtons(Composite buttonBar) {
				applyButton = new Button(buttonBar, SWT.PUSH);
				applyButton.setText("Apply");
				Dialog.applyDialogFont(applyButton);
				GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
				Point minButtonSize = applyButton.computeSize(-1, -1, true);
				int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
				// Takes the larger of the standard button width and the text's own need; for
				// example, 75 px standard against 40 px of text gives 75.
				data.widthHint = Math.max(widthHint, minButtonSize.x);
				applyButton.setLayoutData(data);
				applyButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						performApply();
					}
				});
				
				applyButton.setEnabled(isValid());
				
				applyDialogFont(buttonBar);
				
			}
			@Override
			protected void updateApplyButton() {
				// The null check covers calls made before contributeButtons has created the
				// button.
				if (applyButton!=null) applyButton.setEnabled(isValid());
			}
			@Override
			protected Button getApplyButton() {
				return applyButton;
			}

			@Override
			protected Control createContents(Composite parent) {
				Composite me = new Composite(parent, SWT.NONE);
				me.setLayout(new FillLayout());
				Label t = new Label(me, SWT.NONE);
				t.setText("hello world");
				return parent;
			}
		};
		pp.setTitle("Hello");
		pn.setPage(pp);
		return pn;
	}

}
