/*
 * An Eclipse view that hosts a CloudEnvironmentsTree and owns the "New Cloud Environment" and
 * "Manage Cloud Accounts" actions. Those actions fill the view menu, and the tree also offers them
 * when nothing is selected. createPartControl passes the view to the tree so the tree's context
 * menu can reach these package-visible action fields.
 */
package com.soltator.monterey.studio.clouds.ui.view;

import com.soltator.monterey.studio.clouds.CloudChangeListener;
import com.soltator.monterey.studio.clouds.CloudEnvironmentsExecutiveImpl;
import com.soltator.monterey.studio.clouds.ui.wizards.CloudEnvironmentWizard;
import com.soltator.monterey.studio.clouds.ui.wizards.ManageCloudAccountsDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class CloudsView extends ViewPart {

    private Composite parent;

    private CloudChangeListener changeListener;
    
    private CloudEnvironmentsTree treeComposite;

    /**
     * Package-visible so CloudEnvironmentsTree can add it to its empty-selection context menu.
     */
    final Action newCloudEnvironment = new Action("New Cloud Environment...") {
        @Override
        public void run() {
            CloudEnvironmentWizard wizard = CloudEnvironmentWizard.newWizardFromView();
            // The wizard is initialised with no workbench and no selection before its dialog is
            // created.
            wizard.init(null, null);
            WizardDialog dialog = new WizardDialog(parent.getShell(), wizard);
            dialog.create();
            dialog.open();
        }
    };

    final Action manageAccounts = new Action("Manage Cloud Accounts...") {
        @Override
        public void run() {
            ManageCloudAccountsDialog.fromCloudsView().open();
        }
    };

    @Override
    public void dispose() {
        if (changeListener != null) CloudEnvironmentsExecutiveImpl.getInstance().removeListener(changeListener);
        super.dispose();
    }

    @Override
    public void createPartControl(Composite parent) {
        this.parent = parent;
        
        treeComposite = new CloudEnvironmentsTree(parent, this);
        treeComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));

        setupViewMenu();
    }

    private void setupViewMenu() {
        IMenuManager mm = getViewSite().getActionBars().getMenuManager();

        // Clears the menu first so repeated setup does not add the same entries twice.
        mm.removeAll();
        mm.add(newCloudEnvironment);
        mm.add(manageAccounts);
    }
    
    @Override
    public void setFocus() {
        // Passes focus to the inner tree widget.
        treeComposite.setFocus();
    }
}
