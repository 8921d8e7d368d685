/*
 * First page of the new-account wizard. It lists the names of the wizard's provider pages in a
 * read-only combo and is complete once one is chosen. On Next it records the chosen page in the
 * wizard and moves to it. Combo index i maps to accountPrefsPages index i, so that list's order
 * must not change after createControl.
 */
package com.soltator.monterey.studio.clouds.ui.wizards;

import com.soltator.monterey.clouds.mementos.CloudAccountMemento;

import java.util.List;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;

class CloudAccountTypeSelectionWizardPage extends WizardPage implements IWizardPage {

    private Combo serviceIdCombo; 

    public CloudAccountTypeSelectionWizardPage(CloudAccountMemento memento) {
		super("Select");
		setTitle("Select Cloud Account Type:");
		setDescription("Specify cloud account type");
	}

	public void createControl(Composite parent) {
		Composite localParent = new Composite(parent, SWT.NONE);
		localParent.setLayout(new GridLayout(1, false));
		
		Group selectionGroup = new Group(localParent, SWT.NONE);
		selectionGroup.setText("Select cloud provider");
		selectionGroup.setLayout(new GridLayout(2, false));
		selectionGroup.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		serviceIdCombo = new Combo(selectionGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		serviceIdCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		// Requires the owning wizard to be a CloudAccountWizard. Entries follow the list order so
		// that getSelectedPage can reuse the index.
		List<CloudAccountWizardPage> accountPrefsPages = ((CloudAccountWizard)getWizard()).getAccountPrefsPages();
		String[] entries = new String[accountPrefsPages.size()];
		for (int i=0; i<accountPrefsPages.size(); i++) {
		    entries[i] = accountPrefsPages.get(i).getName();
		}
		serviceIdCombo.setItems(entries);
		
		Listener pageValidator = new Listener() {
			public void handleEvent(Event event) {
				setPageComplete(validatePage());
			}
		};
		serviceIdCombo.addListener(SWT.Modify, pageValidator);

		// Runs once with no event so the page starts incomplete while nothing is selected.
		pageValidator.handleEvent(null);
		setControl(localParent);
	}
	
	protected boolean validatePage() {
		if (serviceIdCombo.getSelectionIndex() > -1) return true;
		return false;
	}

	/**
	 * Recomputes from the combo each time instead of using the flag set by setPageComplete.
	 */
	@Override
	public boolean isPageComplete() {
		return validatePage();
	}
	@Override
	public boolean canFlipToNextPage() {
		return validatePage();
	}

	/**
	 * Returning null disables Back from the type selection.
	 */
	@Override
	public IWizardPage getPreviousPage() {
		return null;
	}
	
	CloudAccountWizardPage getSelectedPage() {
		int index = serviceIdCombo.getSelectionIndex();
		if (index < 0) return null;
		return ((CloudAccountWizard)getWizard()).getAccountPrefsPages().get(index);
	}	

	/**
	 * Besides navigating, this stores the choice in the wizard, where performFinish reads it. It
	 * returns null when nothing is selected.
	 */
	@Override
	public IWizardPage getNextPage() {
		CloudAccountWizardPage page = getSelectedPage();
        ((CloudAccountWizard)getWizard()).setProviderSpecificPage(page);
        return page;
	}

	@Override
	public IWizard getWizard() {
		return super.getWizard();
	}
}
