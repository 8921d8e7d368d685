/*
 * Builds the only wizard page for creating or editing a cloud account: a display-name field on
 * top, then a provider-specific pane from a CloudAccountWizardFragment. init gives the fragment
 * the memento's provider properties and the shared pageValidator, and createControl later asks it
 * to add its widgets, so init is meant to run first. Each validation event runs validatePage,
 * which combines the registered control checks with a rule against reusing another account's
 * display name, then refreshes the wizard buttons.
 */
package com.soltator.monterey.studio.clouds.ui.wizards;

import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.studio.clouds.CloudAccountsExecutiveImpl;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers;
import com.soltator.util.Loggers;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

public class CloudAccountWizardPage extends WizardPage {

	public static final int WIDGET_WIDTH_HINT = 300;
	
	private static final Logger LOG = Loggers.getLogger(CloudAccountWizardPage.class);

	private final CloudAccountWizardFragment accountSpecificFragment;
	private String deploymentServiceName = "";
	protected Text displayNameText;
	
	/**
	 * Marker events; pageValidator compares an incoming event with creationEvent to tell control
	 * creation apart from later edits.
	 */
	protected Event creationEvent = new Event() {};
	protected Event modifyEvent = new Event() {};
	
	/**
	 * Extension id for the ui, for selection
	 */
	private String extensionId;

	/**
	 * Shared listener given to the fragment and the name field. Each event recomputes
	 * completeness, but buttons are refreshed only for non-creation events and only when a wizard
	 * with a current page is attached.
	 */
	protected SwtHelpers.ControlValidatingListener pageValidator = new SwtHelpers.ControlValidatingListener() {
		@Override
		public void handleEvent(Event event) {
			setPageComplete(validatePage());
			
			// buttons are only refreshed for events other than control creation
			if (!(creationEvent.equals(event)))  {
				if ((getWizard() != null) && (getWizard().getContainer().getCurrentPage() != null)) {
					getWizard().getContainer().updateButtons();	
				}					
			}

		}
	};
	private CloudAccountMemento memento;
	private boolean editing;

	public CloudAccountWizardPage(String name, CloudAccountMemento memento, CloudAccountWizardFragment accountSpecificFragment, boolean editing) {
		super(name);
		this.memento = memento;
		this.accountSpecificFragment = accountSpecificFragment;
		this.editing = editing;
	}

	public void init() {
		// A failing fragment is logged rather than thrown, so the page can still open.
		try {
			accountSpecificFragment.init(this, memento.getProviderProperties(), pageValidator);
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Exception initializing UI for "+accountSpecificFragment.getProviderId(), e);
		}
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite localParent = new Composite(parent, SWT.NONE);
		localParent.setLayout(new GridLayout());
		localParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		contributeNamePane(localParent);
		// The name pane is added first so it sits above the provider pane, and setControl still
		// runs if the fragment fails.
		try {
			accountSpecificFragment.contributeAccountSpecificPane(localParent);
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Exception contributing UI for "+accountSpecificFragment.getProviderId(), e);
		}
		setControl(localParent);
	}

	/**
	 * Overridden to revalidate on every query instead of using the stored flag; it reads
	 * displayNameText, so createControl must have run first.
	 */
	@Override
	public boolean isPageComplete() {
		return validatePage();
	}

	protected boolean validatePage() {
		boolean isPageValid = pageValidator.validateControls();

		String displayName = displayNameText.getText();
		// An edited account may keep its own name although the executive already knows it.
		// Example: editing "prod" with the text still "prod" passes, while a new account typed as
		// "prod" fails when "prod" exists.
		boolean isUnchangedWhenEditing = editing && memento.getDisplayName().equals(displayName);
		boolean isExistingDisplayName = CloudAccountsExecutiveImpl.getInstance().hasAccountWithDisplayName(displayName);
		
		isPageValid = isPageValid && (isUnchangedWhenEditing || !isExistingDisplayName);
		
		// The status passed is always OK with an empty message, so this clears the error and
		// message lines.
		displayErrors(); 

		return isPageValid;
	}
	
	private void displayErrors() {
		Status status = new Status(IStatus.OK, "not_used", 0, "", null);
		displayStatusLine(status);
	}

	/**
	 * Returning null means no following page, so this is the wizard's last page.
	 */
	@Override
	public IWizardPage getNextPage() {
		return null;
	}
	
	public void setUiExtensionId(String extensionId) {
		this.extensionId = extensionId;
	}

	public String getUiExtensionId() {
		return extensionId;
	}

	public boolean isInstantiable() {
		return true;
	}

	protected void contributeNamePane(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout machineLayout = new GridLayout(2, false);
		composite.setLayout(machineLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		SwtHelpers.makeLabel(composite, "Cloud account name:");
		// The field starts empty, is registered for a non-empty check, and is then filled with the
		// memento's display name.
		displayNameText = SwtHelpers.makeText(composite, deploymentServiceName,
				pageValidator, SwtHelpers.ControlValidatingListener.TestFor.NOT_EMPTY);
		displayNameText.setText(memento.getDisplayName());
		SwtHelpers.layoutFillHorizontalStretchableWithWidthHint(displayNameText, WIDGET_WIDTH_HINT);
	}

	protected void displayStatusLine(IStatus status) {
		String message = status.getMessage();
		// An empty message becomes null so no blank message line is shown.
		if (message.length() == 0)
			message = null;
		switch (status.getSeverity()) {
		case IStatus.OK:
			setErrorMessage(null);
			setMessage(message);
			break;
		case IStatus.WARNING:
			setErrorMessage(null);
			setMessage(message, WizardPage.WARNING);
			break;
		case IStatus.INFO:
			setErrorMessage(null);
			setMessage(message, WizardPage.INFORMATION);
			break;
		// ERROR, CANCEL and any other severity show as the error message with the normal message
		// cleared.
		default:
			setErrorMessage(message);
			setMessage(null);
			break;
		}
	}

	public CloudAccountWizardFragment getFragment() {
		return accountSpecificFragment;
	}

	public String getDisplayName() {
		return displayNameText.getText();
	}

}
