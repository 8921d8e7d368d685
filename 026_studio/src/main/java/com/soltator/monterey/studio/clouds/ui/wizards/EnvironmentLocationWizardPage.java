/*
 * A wizard page that collects a display name and a set of checked locations for a cloud
 * environment memento. Edits to the name, check changes and Modify events in the location tree,
 * and change notices from the accounts executive all run validatePage. validatePage marks the page
 * complete only when three things hold: the controls pass their tests, the name is unused (or
 * unchanged while editing), and at least one location is checked. The page registers with the
 * accounts executive only after its widgets exist and unregisters on dispose. fromView enables the
 * manage-accounts button and fromAccountManager disables it.
 */
package com.soltator.monterey.studio.clouds.ui.wizards;

import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.studio.clouds.CloudAccountsExecutiveImpl;
import com.soltator.monterey.studio.clouds.CloudChangeListener;
import com.soltator.monterey.studio.clouds.CloudEnvironmentsExecutiveImpl;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * A wizard page to select locations from amongst the cloud accounts.
 */
public class EnvironmentLocationWizardPage extends WizardPage implements CloudChangeListener {

    private CloudEnvironmentMemento memento;
    private EnvironmentLocationTree alTree;
    private Text name;
    private Button manageAccounts;
    private boolean editing;
    private boolean enableManageButton;

    /**
     * pageValidator skips the wizard button refresh when it is handed this exact instance, so an
     * event built from it can revalidate without touching the container.
     */
    protected Event creationEvent = new Event(){};
    protected Event modifyEvent = new Event(){};

    /**
     * Shared listener that marks completeness and then refreshes the wizard's buttons. It
     * refreshes only when the page is attached to a wizard whose container already shows a page.
     */
    protected SwtHelpers.ControlValidatingListener pageValidator = new SwtHelpers.ControlValidatingListener() {
        @Override
        public void handleEvent(Event event) {
            setPageComplete(validatePage());
            if (!creationEvent.equals(event)
                    && getWizard() != null
                    && getWizard().getContainer().getCurrentPage() != null) {
                getWizard().getContainer().updateButtons();
            }
        }
    };

    public static EnvironmentLocationWizardPage fromView(CloudEnvironmentMemento memento, boolean editing) {
        return new EnvironmentLocationWizardPage(memento, editing, true);
    }

    public static EnvironmentLocationWizardPage fromAccountManager(CloudEnvironmentMemento memento, boolean editing) {
        return new EnvironmentLocationWizardPage(memento, editing, false);
    }

    private EnvironmentLocationWizardPage(CloudEnvironmentMemento memento, boolean editing, boolean enableManageButton) {
        super("Select locations");
        setTitle("Select Cloud Environment Locations:");
        setDescription("Specify which locations to make available to the cloud environment");
        this.memento = memento;
        this.editing = editing;
        this.enableManageButton = enableManageButton;
    }

    @Override
    public void createControl(Composite parent) {
        Group localParent = new Group(parent, SWT.BORDER);
        GridLayout layout = new GridLayout(2, false);
        localParent.setLayout(layout);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        localParent.setLayoutData(gd);

        SwtHelpers.makeLabel(localParent, "Name");
        // The field is prefilled from the memento's display name, and pageValidator is passed in
        // with the NOT_EMPTY test.
        name = SwtHelpers.makeText(localParent, memento.getDisplayName(), pageValidator,
                SwtHelpers.ControlValidatingListener.TestFor.NOT_EMPTY);
        name.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // The result is discarded because validatePage already calls setPageComplete
                // itself.
                validatePage();
            }
        });

        SwtHelpers.makeLabel(localParent, "Select locations:");
        alTree = new EnvironmentLocationTree(localParent, memento);
        alTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        alTree.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent event) {
                validatePage();
            }
        });
        
        // Unlike the check listener above, Modify events go through pageValidator, so they also
        // refresh the wizard's buttons.
        alTree.addListener(SWT.Modify, pageValidator);

        manageAccounts = new Button(localParent, SWT.PUSH);
        manageAccounts.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 2, 1));
        manageAccounts.setText("Manage Cloud Accounts...");
        manageAccounts.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ManageCloudAccountsDialog.fromCloudWizard().open();
            }
        });

        // The button is enabled only on pages built with fromView.
        manageAccounts.setEnabled(enableManageButton);

        // Validating once here makes the completeness flag match the prefilled memento before the
        // page is first shown.
        validatePage();

        setControl(localParent);
        
        // Registration comes last because onChange calls validatePage, which reads name and
        // alTree; a notice arriving before they exist would dereference null fields.
        CloudAccountsExecutiveImpl.getInstance().addListener(this);
    }

    @Override
    public void dispose() {
        // Unregisters from the accounts executive so that later change notices stop reaching this
        // disposed page.
        alTree.dispose();
        CloudAccountsExecutiveImpl.getInstance().removeListener(this);
        super.dispose();
    }

    @Override
    public void onChange() {
          validatePage();
    }

    protected boolean validatePage() {
        boolean isPageValid = pageValidator.validateControls();
        String displayName = getDisplayName();
        // This lets an edited environment keep its own name even though an environment with that
        // name exists. When editing "prod" and leaving the name unchanged, existing=true and
        // unchanged=true, so the name passes. A new environment named "prod" fails.
        boolean isUnchangedWhenEditing = editing && memento.getDisplayName().equals(displayName);
        boolean isExistingDisplayName = CloudEnvironmentsExecutiveImpl.getInstance().hasEnvironmentWithDisplayName(displayName);
        isPageValid = isPageValid && (isUnchangedWhenEditing || !isExistingDisplayName) && !alTree.getSelectedLocations().isEmpty();
        // Called on every validation, so any message shown earlier is cleared.
        displayErrors();
        setPageComplete(isPageValid);
        return isPageValid;
    }

    private void displayErrors() {
        // Always shows an OK status with an empty message
        IStatus status = new Status(0, "not_used", 0, "", null);
        displayStatusLine(status);
    }

    /**
     * Turns an empty message into null and routes it by severity. OK, WARNING and INFO clear the
     * error and show a normal message. ERROR and any other severity show the error and clear the
     * normal message.
     */
    protected void displayStatusLine(IStatus status) {
        String message = status.getMessage();
        if (message.length() == 0) {
            message = null;
        }

        switch (status.getSeverity()) {
        case IStatus.OK:
            setErrorMessage(null);
            setMessage(message);
            break;
        case IStatus.WARNING:
            setErrorMessage(null);
            setMessage(message, IMessageProvider.WARNING);
            break;
        case IStatus.INFO:
            setErrorMessage(null);
            setMessage(message, IMessageProvider.INFORMATION);
            break;
        case IStatus.ERROR:
            setErrorMessage(message);
            setMessage(null);
            break;
        default:
            setErrorMessage(message);
            setMessage(null);
            break;
        }
    }

    /**
     * @return The name specified on the page.
     */
    public String getDisplayName() {
        // Reads the widget live, so this works only after createControl has run.
        return name.getText();
    }

    /**
     * Returns the list of selected locations.
     */
    public Collection<CloudProviderAccountAndLocationId> getSelectedLocations() {
        // Delegates to the tree, which is the same collection validatePage requires to be
        // non-empty.
        return alTree.getSelectedLocations();
    }
}
