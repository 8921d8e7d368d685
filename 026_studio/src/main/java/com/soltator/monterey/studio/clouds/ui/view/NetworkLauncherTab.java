/*
 * Provides a launch dialog tab with a read-only combo that holds the keys of the registered cloud
 * environments and maps to the cloud environment id attribute. createControl fills the combo from
 * the environment map once. initializeFrom selects the stored value or clears the selection, and
 * performApply writes the selected item back, or an empty string when nothing is selected.
 * validateTab reports an error while nothing is selected, and each selection change marks the tab
 * dirty.
 */
package com.soltator.monterey.studio.clouds.ui.view;

import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.studio.clouds.CloudEnvironmentsExecutiveImpl;
import com.soltator.util.Loggers;
import com.soltator.utils.eclipse.swt.ControlHelpers;

import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.pde.ui.launcher.AbstractLauncherTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class NetworkLauncherTab extends AbstractLauncherTab {
    private static final Logger LOG = Loggers.getLogger(NetworkLauncherTab.class);
    
    /**
     * The combo is created in createControl, and every other method dereferences it, so they rely
     * on createControl having run first.
     */
    private Combo serviceNameCombo;

    @Override
    public void createControl(Composite parent) {
        // A vertically scrolling container wraps the content, and the content size is computed
        // once after all controls exist.
        ScrolledComposite scrollContainer = new ScrolledComposite(parent, SWT.V_SCROLL);
        scrollContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        Composite composite = new Composite(scrollContainer, 0);
        scrollContainer.setContent(composite);
        GridLayout cl = new GridLayout();
        composite.setLayout(cl);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Deployment service name combo
        Group deploymentServiceGroup = new Group(composite, 0);
        deploymentServiceGroup.setText("Cloud environment");
        deploymentServiceGroup.setLayout(new GridLayout(2, false));
        deploymentServiceGroup.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        
        Map<String, CloudEnvironment> environments = CloudEnvironmentsExecutiveImpl.getInstance().getEnvironments();
        // The entries are a snapshot of the map keys in the map's iteration order. Environments
        // added later appear only when the tab is created again.
        String[] entries = environments.keySet().toArray(new String[0]);
        new Label(deploymentServiceGroup, SWT.NONE).setText("Service name:");
        serviceNameCombo = new Combo(deploymentServiceGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        serviceNameCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        serviceNameCombo.setItems(entries);
        // A change marks the tab dirty and asks the dialog to refresh, which re-runs validation
        // and updates the dialog's buttons.
        serviceNameCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                LOG.info("changed");
                setDirty(true);
                updateLaunchConfigurationDialog();
            }
        });

        Dialog.applyDialogFont(composite);
        // ScrolledComposite does not size its content, so the composite gets an explicit preferred
        // size here and is then stretched to the available width.
        composite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        scrollContainer.setExpandHorizontal(true);
        // Building the controls is not a user edit, so the tab starts clean.
        setDirty(false);
        setControl(scrollContainer);
    }

    @Override
    public String getName() {
        return "Monterey Network";
    }

    @Override
    public void initializeFrom(ILaunchConfiguration configuration) {
        LOG.info("initializeFrom");
        try {
            // The empty default makes a missing attribute behave like an explicitly empty one, and
            // both clear the selection.
            String attribute = configuration.getAttribute(
                    NetworkLaunchConfiguration.ATTR_CLOUD_ENVIRONMENT_ID, "");
            LOG.info("+retrieve from store: " + attribute);
            if(attribute.length()>0)
                ControlHelpers.setComboSelection(serviceNameCombo, attribute);
            else
                serviceNameCombo.deselectAll();
        } catch (CoreException e) {
              // A failed read also leaves the combo with nothing selected.
              LOG.info("+exception");
              serviceNameCombo.deselectAll();
        }
    }

    @Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
        LOG.info("performApply");

        int selectionIndex = serviceNameCombo.getSelectionIndex();
        // No selection maps to an empty string, the same value that setDefaults writes.
        String serviceName = selectionIndex >= 0 ? serviceNameCombo.getItem(selectionIndex) : "";
        
        String attribute;
        try {
            attribute = configuration.getAttribute(NetworkLaunchConfiguration.ATTR_CLOUD_ENVIRONMENT_ID, "");
        } catch (CoreException e) {
            // A failed read is treated as an empty stored value.
            attribute = "";
        }
        if (attribute != serviceName) {
            configuration.setAttribute(
                    NetworkLaunchConfiguration.ATTR_CLOUD_ENVIRONMENT_ID,
                    serviceName);
        }
    }

    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
        // New configurations start with an empty id, which initializeFrom turns into no selection
        // and validateTab then reports as an error.
        configuration.setAttribute(
                NetworkLaunchConfiguration.ATTR_CLOUD_ENVIRONMENT_ID,
                "");
    }

    @Override
    public void validateTab() {
        // Only whether an item is selected matters, because a read-only combo can only select one
        // of its own items.
        if (serviceNameCombo.getSelectionIndex() < 0)
            setErrorMessage("Please select a cloud environment");
        else
            setErrorMessage(null);
    }
}
