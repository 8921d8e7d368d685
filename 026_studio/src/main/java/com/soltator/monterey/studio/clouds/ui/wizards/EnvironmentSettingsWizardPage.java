/*
 * A wizard page that edits the management-plane web credentials of a cloud environment. When the
 * controls are built, the memento's credentials are copied into a mutable list that UsersTable
 * displays. The Add and Remove buttons change that list, refresh the table and fire a Modify event
 * so pageValidator revalidates. The page is complete only when the controls pass their tests and
 * at least one user has the role "admin". getWebCredentials converts the list back into immutable
 * configs, and the page listens to the environments executive from construction until dispose.
 */
package com.soltator.monterey.studio.clouds.ui.wizards;

import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.studio.clouds.CloudChangeListener;
import com.soltator.monterey.studio.clouds.CloudEnvironmentsExecutiveImpl;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public class EnvironmentSettingsWizardPage extends WizardPage implements CloudChangeListener {

    /**
     * The memento's credentials as given at construction; they are read only when the credentials
     * pane is built.
     */
    private final List<UserCredentialsConfig> initialUsers;
    /**
     * The list handed to UsersTable. The buttons change it in place and call table.refresh to
     * redraw it.
     */
    private final List<UserCredentialsConfigMutable> users = new ArrayList<UserCredentialsConfigMutable>();

    private UsersTable table;

    protected Event creationEvent = new Event(){};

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

    public EnvironmentSettingsWizardPage(CloudEnvironmentMemento memento) {
        super("Set Environment Settings");
        setTitle("Select Cloud Environment Settings:");
        setDescription("Specify settings that apply to the entire cloud environment, e.g. management node");
        this.initialUsers = memento.getWebCredentials();
        // Registered before any widget exists. This works because onChange only calls repopulate,
        // which does nothing.
        CloudEnvironmentsExecutiveImpl.getInstance().addListener(this);
    }

    @Override
    public void createControl(Composite parent) {
        Composite localParent = new Composite(parent, SWT.NONE);
        localParent.setLayout(new GridLayout());
        localParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        contributeCredentialsPane(localParent);
        // Sets completeness once for the copied initial users, before the page is shown.
        setPageComplete(validatePage());

        setControl(localParent);
    }

    private void contributeCredentialsPane(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Label label;
        label = new Label(composite, SWT.NONE);
        label.setText("Management Plane web credentials:");
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        label.setLayoutData(gd);

        Composite usersSection = new Composite(parent, SWT.NONE);
        usersSection.setLayout(new GridLayout(2, false));
        usersSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Copies each entry so that table edits never alter the memento's own configs.
        for (UserCredentialsConfig user : initialUsers) {
            users.add(new UserCredentialsConfigMutable(user.getUsername(), user.getPassword(), user.getRole()));
        }

        table = new UsersTable(usersSection, users);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.heightHint = 200;
        table.getTable().setLayoutData(gd);
        // Routes table changes through pageValidator so the Next and Finish buttons follow the
        // admin-role rule.
        table.getTable().addListener(SWT.Modify, pageValidator);

        Composite usersButtonSection = new Composite(usersSection, SWT.NONE);
        usersButtonSection.setLayout(new GridLayout(1, false));
        usersButtonSection.setLayoutData(new GridData(GridData.FILL_VERTICAL));

        Button addUserButton = new Button(usersButtonSection, SWT.PUSH);
        addUserButton.setText("&Add");
        SwtHelpers.layoutFillHorizontalWithSpan(addUserButton);
        addUserButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Each new row gets fixed default values, including role "admin", so adding a row
                // on its own satisfies hasRequiredCredentials.
                users.add(new UserCredentialsConfigMutable("guest", "password", "admin"));
                table.refresh();
                // Changing the list fires no event, so this manual Modify is what triggers
                // revalidation.
                table.getTable().notifyListeners(SWT.Modify, new Event());
            }
        });

        Button removeUserButton = new Button(usersButtonSection, SWT.PUSH | SWT.BORDER);
        removeUserButton.setText("&Remove");
        SwtHelpers.layoutFillHorizontalWithSpan(removeUserButton);
        removeUserButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int[] indicesToRemove = table.getTable().getSelectionIndices();
                // Sorting and then removing from the highest index keeps each pending index valid.
                // With {3,1}, index 3 is removed first and then index 1; going in ascending order
                // would hit the former index 4 instead.
                Arrays.sort(indicesToRemove);
                for (int i = indicesToRemove.length-1 ; i >= 0 ; i--) {
                    users.remove(indicesToRemove[i]);
                }
                table.refresh();
                table.getTable().notifyListeners(SWT.Modify, new Event());
            }
        });

        Composite maskSection = new Composite(usersSection, SWT.NONE);
        maskSection.setLayout(new GridLayout(2, false));
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        maskSection.setLayoutData(gd);

        // The empty label fills the first column of the two-column grid, so the checkbox lands in
        // the second column.
        SwtHelpers.makeLabel(maskSection, "");
        // The checkbox starts checked, and each toggle is passed to the table's password masking.
        SwtHelpers.makePasswordMaskCheckbox(maskSection, true, new SwtHelpers.MaskListener() {
            @Override
            public void mask(boolean val) {
                table.maskPasswords(val);
            }
        });
    }

    private boolean hasRequiredCredentials() {
        return hasCredentialsForRole("admin");
    }

    /**
     * Scans the list linearly with a case-sensitive match; a user whose role is null never
     * matches.
     */
    private boolean hasCredentialsForRole(String role) {
        for (UserCredentialsConfigMutable user : users) {
            if (role.equals(user.getRole())) {
                return true;
            }
        }
        return false;
    }

    public void repopulate() {
    }

    @Override
    public void onChange() {
        repopulate();
    }

    /**
     * Page validity requires both that the controls pass their tests and that at least one admin
     * user exists.
     */
    private boolean validatePage() {
        if (pageValidator.validateControls()) {
            if (hasRequiredCredentials()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new list of new configs on each call, so changing the result does not affect the
     * page.
     */
    public Collection<UserCredentialsConfig> getWebCredentials() {
        List<UserCredentialsConfig> result = new ArrayList<UserCredentialsConfig>();
        for (UserCredentialsConfigMutable user : users) {
            result.add(new UserCredentialsConfig(user.getUsername(), user.getPassword(), user.getRole()));
        }
        return result;
    }

    @Override
    public void dispose() {
        // Unregisters from the environments executive that the constructor registered with.
        CloudEnvironmentsExecutiveImpl.getInstance().removeListener(this);
        super.dispose();
    }

}
