/*
 * A resizable dialog that lists cloud accounts from the accounts executive. It keeps a
 * java.util.List of accounts alongside the SWT list, with row i in one matching entry i in the
 * other, and every button handler relies on that alignment. Add runs the account wizard and
 * appends the result. Edit changes one selected account and replaces its row label. Remove asks
 * for confirmation, then deletes the selected accounts from the executive and from both lists.
 * Create builds a new environment memento from the selected accounts' locations and opens the
 * environment wizard.
 */
package com.soltator.monterey.studio.clouds.ui.wizards;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.studio.clouds.CloudAccountsExecutiveImpl;
import com.soltator.monterey.studio.clouds.CloudEnvironmentsExecutiveImpl;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.utils.eclipse.swt.DisplayHelpers;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ManageCloudAccountsDialog extends Dialog {
    private static final int DEFAULT_HEIGHT = 500;
    private static final int DEFAULT_WIDTH = 450;

    private final CloudAccountsExecutiveImpl accountExecutive = CloudAccountsExecutiveImpl.getInstance();

    private Button edit;
    private Button remove;
    private Button create;
    /**
     * Set only by the factory methods: true from fromCloudsView and false from fromCloudWizard.
     */
    private boolean enableCreateButton;

    private List list;
    /**
     * Parallel to the rows of list; each add and remove must keep both at the same index.
     */
    private java.util.List<CloudAccount> accounts;

    public static Window fromCloudWizard() {
        return new ManageCloudAccountsDialog(false);
    }
    
    public static Window fromCloudsView() {
        return new ManageCloudAccountsDialog(true);
    }
    
    private ManageCloudAccountsDialog(boolean enableCreateButton) {
        super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        this.enableCreateButton = enableCreateButton;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Manage Cloud Accounts");
    }

    @Override
    protected int getShellStyle() {
        return super.getShellStyle() | SWT.RESIZE;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Group localParent = new Group(parent, SWT.BORDER);
        localParent.setLayout(new GridLayout(2, false));
        localParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label topLabel = SwtHelpers.makeLabel(localParent, "Cloud accounts:");
        topLabel.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 2, 1));
        list = new List(localParent, SWT.V_SCROLL | SWT.BORDER | SWT.MULTI);
        list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Edit needs exactly one selected row, Remove needs at least one, and Create also needs
        // enableCreateButton. For example, two selected rows from fromCloudsView enable Remove and
        // Create but not Edit.
        list.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean somethingSelected = list.getSelectionCount() > 0;
                edit.setEnabled((list.getSelectionCount() == 1));
                remove.setEnabled(somethingSelected);
                create.setEnabled((enableCreateButton && somethingSelected));
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                // A double-click is treated the same as a plain selection.
                widgetSelected(e);
            }
        });
        
        // The list is filled before the side buttons are built; the selection listener reads those
        // button fields, so they must exist before the user can select a row.
        populateList();

        Composite sideButtonBar = new Composite(localParent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.verticalSpacing = 0;
        sideButtonBar.setLayout(layout);
        sideButtonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));

        addButtonsToSidebar(localParent, sideButtonBar);
        return localParent;
    }

    private void addButtonsToSidebar(final Composite localParent, Composite sideButtonBar) {
        Button add = new Button(sideButtonBar, SWT.PUSH);
        add.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        add.setText("Add");
        add.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CloudAccountWizard wizard = CloudAccountWizard.newWizardFromView();
                wizard.init(null, null);

                WizardDialog dialog = new WizardDialog(localParent.getShell(), wizard);
                dialog.create();
                // On OK, the name and the account looked up by the memento's id are both appended
                // at the end, so the two lists stay aligned.
                if (dialog.open() == Window.OK) {
                    CloudAccountMemento account = wizard.getAccountResult();
                    String displayName = account.getDisplayName();
                    list.add(displayName);
                    accounts.add(accountExecutive.getAccount(account.getId()));
                }
            }
        });

        edit = new Button(sideButtonBar, SWT.PUSH);
        edit.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        edit.setText("Edit");
        edit.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int index = list.getSelectionIndex();
                // The button can stay enabled after the list loses its selection
                if (index < 0) {
                    return;
                }
                CloudAccount accountToEdit = accounts.get(index);
                CloudAccountMemento accountMemento = accountToEdit.getCloudAccountMemento();
                
                CloudAccountWizard wizard = CloudAccountWizard.editWizard(accountMemento);
                wizard.init(null, null);
                WizardDialog dialog = new WizardDialog(localParent.getShell(), wizard);
                dialog.create();
                // Only the row label is replaced, at the same index; the accounts entry stays
                // where it is, so the alignment holds.
                if (dialog.open() == Window.OK) {
                    CloudAccountMemento account = wizard.getAccountResult();
                    list.remove(index);
                    list.add(account.getDisplayName(), index);
                }
            }
        });
        edit.setEnabled(false);

        remove = new Button(sideButtonBar, SWT.PUSH);
        remove.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        remove.setText("Remove");
        remove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Boolean confirmed;
                try {
                    // Runs the question on the display thread. It returns null when the shell is
                    // gone, and that result is treated as not confirmed. The message adds "s" when
                    // more than one row is selected.
                    confirmed = DisplayHelpers.executeSyncDisplay(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            if (getShell() == null || getShell().isDisposed()) {
                                return null;
                            }
                            return MessageDialog.openQuestion(getShell(), "Remove Cloud Account",
                                    "Are you sure you want to permanently delete the cloud account"
                                            + (list.getSelectionIndices().length > 1 ? "s" : ""));
                        }
                    });
                } catch (Exception ex) {
                    throw ExceptionUtils.throwRuntime(ex);
                }
                if (confirmed != null && confirmed) {
                    java.util.List<Integer> selected = Ints.asList(list.getSelectionIndices());
                    // The indices are sorted in descending order so that removing one never shifts
                    // an index still waiting to be removed. With {0,2}, index 2 is removed first
                    // and then index 0.
                    Collections.sort(selected, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer left, Integer right) {
                            return -left.compareTo(right);
                        }
                    });
                    for (int i : selected) {
                        // Each account is removed from the executive before the two local lists
                        // drop the same index.
                        CloudAccount acc = accounts.get(i);
                        accountExecutive.removeAccount(acc);
                        accounts.remove(i);
                        list.remove(i);
                    }
                }
            }
        });
        remove.setEnabled(false);

        create = new Button(sideButtonBar, SWT.PUSH);
        create.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        create.setText("Create Cloud Environment...");
        create.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Starts a fresh environment memento seeded with every location provided by each
                // selected account. The wizard's result is ignored and the list is not reloaded
                // afterwards.
                CloudEnvironmentMemento environmentMemento = CloudEnvironmentsExecutiveImpl.getInstance().getNewMemento();
                for (int selectedAccount : list.getSelectionIndices()) {
                    environmentMemento.addSelectedLocations(accounts.get(selectedAccount).getProvidedLocations());
                }
                CloudEnvironmentWizard wizard = CloudEnvironmentWizard.newWizardFromAccountManager(environmentMemento);
                WizardDialog dialog = new WizardDialog(localParent.getShell(), wizard);
                dialog.create();
                dialog.open();
            }
        });
        create.setEnabled(false);
    }

    
    @Override
    protected Point getInitialSize() {
        // Fixed starting size of 450 by 500, which the user can resize because of getShellStyle.
        return new Point(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The dialog has only one button bar button, Close, which is also the default.
        createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Close goes straight to close(); any other id is handled by Dialog.
        if (buttonId == IDialogConstants.CLOSE_ID) {
            close();
            return;
        }
        super.buttonPressed(buttonId);
    }

    @Override
    public boolean close() {
        return super.close();
    }
    
    private void populateList() {
        // Row order follows the map's value iteration order. The name and the account are appended
        // in the same loop pass, so row i and accounts[i] always refer to the same account.
        Map<String, CloudAccount> accountMap = accountExecutive.getAccounts();
        accounts = new ArrayList<CloudAccount>(accountMap.size());
        for (CloudAccount account : accountMap.values()) {
            list.add(account.getDisplayName());
            accounts.add(account);
        }
    }
}
