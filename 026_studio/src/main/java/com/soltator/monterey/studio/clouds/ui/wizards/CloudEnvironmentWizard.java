/*
 * Drives a two-page wizard that creates or edits a cloud environment: a location page first, then
 * a settings page. The static factories cover editing, creating from the environments view and
 * creating from the account manager, and the private constructor picks the location page variant
 * and the editing flag. performFinish reads both pages into a fresh memento that keeps the
 * original id, then asks the environments executive to edit or add it.
 */
package com.soltator.monterey.studio.clouds.ui.wizards;

import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.studio.clouds.CloudEnvironmentsExecutiveImpl;
import com.soltator.util.Loggers;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class CloudEnvironmentWizard extends Wizard implements INewWizard {

	private static final Logger LOG = Loggers.getLogger(CloudEnvironmentWizard.class);
	
	private EnvironmentLocationWizardPage locationSelection;
	private EnvironmentSettingsWizardPage environmentSettings;

	private final boolean editing;

	/**
	 * Memento for environment being edited.
	 */
	private CloudEnvironmentMemento origMemento;

	/**
	 * Memento of environment with location selection saved.
	 */
	private CloudEnvironmentMemento newMemento;

	/**
	 * This version of the method is for editing an already existing environment.
	 */
	public static CloudEnvironmentWizard editWizard(CloudEnvironmentMemento memento) {
		return new CloudEnvironmentWizard(memento, true, false);
	}
	
	/**
	 * This version of the method is for creating a new environment from the cloud environments view.
	 */
	public static CloudEnvironmentWizard newWizardFromView() {
		return new CloudEnvironmentWizard(CloudEnvironmentsExecutiveImpl.getInstance().getNewMemento(), false, false);
	}

	/**
	 * Use this version of the method when creating a new environment from the account manager.
	 */
	public static CloudEnvironmentWizard newWizardFromAccountManager(CloudEnvironmentMemento memento) {
		return new CloudEnvironmentWizard(memento, false, true);
	}

	/**
	 * The no-arg constructor is what an INewWizard is created through; it starts from a new
	 * memento in create mode.
	 */
	public CloudEnvironmentWizard() {
		this(CloudEnvironmentsExecutiveImpl.getInstance().getNewMemento(), false, false);
	}
	
	/**
	 * Both pages are built from the same memento; editing goes to the location page, while
	 * fromAccountManager only picks which factory builds it.
	 */
	private CloudEnvironmentWizard(CloudEnvironmentMemento memento, boolean editing, boolean fromAccountManager) {
		locationSelection = fromAccountManager ? 
				EnvironmentLocationWizardPage.fromAccountManager(memento, editing) : EnvironmentLocationWizardPage.fromView(memento, editing);
		origMemento = memento;
		this.editing = editing;
		environmentSettings = new EnvironmentSettingsWizardPage(memento);
	}	
	
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle(editing ? "Edit Monterey Cloud Environment" : "New Monterey Cloud Environment");
	}
	
	@Override
	public void addPages() {
		addPage(locationSelection);
		addPage(environmentSettings);
	}
	
	@Override
	public IWizardPage getStartingPage() {
		return locationSelection;
	}

	/**
	 * Finish is allowed only when both pages report complete.
	 */
	public boolean canFinish() {
		if (locationSelection.isPageComplete() && environmentSettings.isPageComplete()) return true;
		return false;
	}
	
	@Override
	public boolean performFinish() {
		if (canFinish()) {
			try {

				// A new memento is built instead of changing origMemento; it reuses the original
				// id and takes only the display name, selected locations and web credentials from
				// the pages.
				newMemento = new CloudEnvironmentMemento(origMemento.getId());
				newMemento.setDisplayName(locationSelection.getDisplayName());
				newMemento.setSelectedLocations(locationSelection.getSelectedLocations());
				newMemento.setWebCredentials(environmentSettings.getWebCredentials());
				 
				if (editing) {
					CloudEnvironmentsExecutiveImpl.getInstance().editEnvironment(newMemento);					
				} else {
					CloudEnvironmentsExecutiveImpl.getInstance().addEnvironment(newMemento);					
				}
								
				return true;
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Error creating cloud environment", e);
				IStatus status = new Status(
						IStatus.ERROR,
						"com.soltator.monterey.studio",
						"Error creating cloud environment: " + e.getMessage(),
						e);
				ErrorDialog.openError(Display.getCurrent().getActiveShell(),
						"Cloud Environment Error",
						"Error creating cloud environment: " + e.getMessage(),
						status);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Return resulting environment memento (selected locations updated). Will be null until performFinish has been called.
	 */
	public CloudEnvironmentMemento getResultEnvironment() {
		// newMemento is assigned before the executive call, so it is non-null after any
		// performFinish that passed canFinish, even if that call then threw.
		return newMemento;
	}
}
