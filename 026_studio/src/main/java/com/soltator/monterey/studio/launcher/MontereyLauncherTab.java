package com.soltator.monterey.studio.launcher;

import com.soltator.monterey.control.controltool.CdmPreferenceConstants;
import com.soltator.monterey.management.api.CloudsoftUnifiedExtension;
import com.soltator.monterey.studio.extensions.PdeExtensionFetcher;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.pde.launching.IPDELauncherConstants;
import org.eclipse.pde.ui.launcher.AbstractLauncherTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The main tab of a management console launch: which control plane the console connects through
 * (with the address and login of a remote management node), and which application descriptor and
 * bundles it deploys. It also gives the launch the Eclipse application settings that a main tab
 * would (the console application, its workspace), since the tab group has no other main tab.
 */
public class MontereyLauncherTab extends AbstractLauncherTab {

    private static final Logger LOG = Loggers.getLogger(MontereyLauncherTab.class);

    /** the management console's Eclipse application */
    public static final String MANAGEMENT_CONSOLE_APPLICATION = "com.soltator.monterey.management.application";

    /** where the launched console keeps its workspace */
    public static final String MANAGEMENT_CONSOLE_WORKSPACE = "${workspace_loc}/../runtime-MontereyManagementConsole";

    private Combo controlPlaneCombo;
    /**
     * Parallel to the combo's items: the id at index i is what item i stands for, so both are
     * always added together.
     */
    private final List<String> controlPlaneIds = new ArrayList<String>();
    private Text urlText;
    private Text usernameText;
    private Text passwordText;
    private Text descriptorText;
    private org.eclipse.swt.widgets.List bundleList;
    /**
     * Keyed by file name, with the full path as value: two bundles with the same file name keep
     * only the later path. Insertion order is the order shown and saved.
     */
    private final LinkedHashMap<String, String> bundles = new LinkedHashMap<String, String>();

    /**
     * Any edit marks the tab dirty and asks the dialog to update.
     */
    private final ModifyListener dirtyListener = new ModifyListener() {
        public void modifyText(ModifyEvent e) {
            setDirty(true);
            updateLaunchConfigurationDialog();
        }
    };

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        Group controlGroup = new Group(composite, SWT.NONE);
        controlGroup.setText("Control plane");
        controlGroup.setLayout(new GridLayout(2, false));
        controlGroup.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

        new Label(controlGroup, SWT.NONE).setText("Control plane:");
        // Read-only, so only listed entries can be chosen and every selection index maps into
        // controlPlaneIds.
        controlPlaneCombo = new Combo(controlGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        controlPlaneCombo.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        // the first entry leaves the choice to the console's own preferences
        controlPlaneIds.add("");
        // Must stay at index 0, matching the "" id that initializeFrom and performApply fall back
        // to.
        controlPlaneCombo.add("(console default)");
        for (CloudsoftUnifiedExtension ext : new PdeExtensionFetcher().getExtensions(CdmPreferenceConstants.CONTROL_PLANE_EXTENSION)) {
            // Each control plane is listed under its unique id, which is also the value the launch
            // stores.
            controlPlaneIds.add(ext.getUID());
            controlPlaneCombo.add(ext.getUID());
        }
        // The combo has no dirtyListener; choosing an entry marks the tab dirty here instead.
        controlPlaneCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setDirty(true);
                updateLaunchConfigurationDialog();
            }
        });

        urlText = addText(controlGroup, "Management node URL:", SWT.BORDER);
        usernameText = addText(controlGroup, "Username:", SWT.BORDER);
        passwordText = addText(controlGroup, "Password:", SWT.BORDER | SWT.PASSWORD);

        Group appGroup = new Group(composite, SWT.NONE);
        appGroup.setText("Application");
        appGroup.setLayout(new GridLayout(3, false));
        appGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        new Label(appGroup, SWT.NONE).setText("Application descriptor:");
        descriptorText = new Text(appGroup, SWT.BORDER);
        descriptorText.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        descriptorText.addModifyListener(dirtyListener);
        Button browse = new Button(appGroup, SWT.PUSH);
        browse.setText("Browse...");
        browse.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
                // The second filter lets a file with any extension be chosen.
                dialog.setFilterExtensions(new String[] { "*.conf", "*" });
                String chosen = dialog.open();
                // Null means the dialog was cancelled; the text is then left as it was.
                if (chosen != null) descriptorText.setText(chosen);
            }
        });

        new Label(appGroup, SWT.NONE).setText("Application bundles:");
        bundleList = new org.eclipse.swt.widgets.List(appGroup, SWT.BORDER | SWT.V_SCROLL);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.heightHint = 80;
        bundleList.setLayoutData(gd);
        Button edit = new Button(appGroup, SWT.PUSH);
        edit.setText("Edit...");
        edit.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        edit.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The dialog edits a copy, so cancelling leaves the bundles untouched.
                LinkedHashMap<String, String> edited = new LinkedHashMap<String, String>(bundles);
                if (new BundleJarSelectionDialog(getShell(), edited).open() == Dialog.OK) {
                    // bundles is final, so its contents are replaced in place.
                    bundles.clear();
                    bundles.putAll(edited);
                    showBundles();
                    setDirty(true);
                    updateLaunchConfigurationDialog();
                }
            }
        });

        Dialog.applyDialogFont(composite);
        setControl(composite);
    }

    private Text addText(Composite parent, String label, int style) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, style);
        text.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        text.addModifyListener(dirtyListener);
        return text;
    }

    private void showBundles() {
        // Rebuilt from scratch, showing full paths in the map's order.
        bundleList.removeAll();
        for (String path : bundles.values())
            bundleList.add(path);
    }

    @Override
    public String getName() {
        return "Monterey";
    }

    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
        configuration.setAttribute(IPDELauncherConstants.APPLICATION, MANAGEMENT_CONSOLE_APPLICATION);
        // Off, so the APPLICATION set above is what gets run.
        configuration.setAttribute(IPDELauncherConstants.USE_PRODUCT, false);
        configuration.setAttribute(IPDELauncherConstants.LOCATION, MANAGEMENT_CONSOLE_WORKSPACE);
        // The console's workspace is kept between launches, with no prompt to clear it.
        configuration.setAttribute(IPDELauncherConstants.DOCLEAR, false);
        configuration.setAttribute(IPDELauncherConstants.ASKCLEAR, false);
        configuration.setAttribute(IPDELauncherConstants.USE_DEFAULT, true);
        configuration.setAttribute(IPDELauncherConstants.CONFIG_GENERATE_DEFAULT, true);
        configuration.setAttribute(IPDELauncherConstants.CONFIG_USE_DEFAULT_AREA, true);
        // A generated configuration area in the default place, cleared at each launch.
        configuration.setAttribute(IPDELauncherConstants.CONFIG_CLEAR_AREA, true);

        // Empty strings mean no choice: the console's default control plane, no descriptor, no
        // bundles and no remote login.
        configuration.setAttribute(DeployerLaunchTabGroup.CONTROL_PLANE_TO_RUN, "");
        configuration.setAttribute(DeployerLaunchTabGroup.APP_DESCRIPTOR_TO_RUN, "");
        configuration.setAttribute(DeployerLaunchTabGroup.APP_BUNDLE_PATHS_TO_DEPLOY, "");
        configuration.setAttribute(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_URL, "");
        configuration.setAttribute(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_USERNAME, "");
        configuration.setAttribute(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_PASSWORD, "");
    }

    @Override
    public void initializeFrom(ILaunchConfiguration configuration) {
        try {
            // An id that is no longer offered gives -1; Math.max then falls back to the console
            // default at index 0.
            int index = controlPlaneIds.indexOf(configuration.getAttribute(DeployerLaunchTabGroup.CONTROL_PLANE_TO_RUN, ""));
            controlPlaneCombo.select(Math.max(index, 0));
            urlText.setText(configuration.getAttribute(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_URL, ""));
            usernameText.setText(configuration.getAttribute(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_USERNAME, ""));
            passwordText.setText(configuration.getAttribute(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_PASSWORD, ""));
            descriptorText.setText(configuration.getAttribute(DeployerLaunchTabGroup.APP_DESCRIPTOR_TO_RUN, ""));
            bundles.clear();
            // the bundle paths are stored comma-separated, as the console reads them
            for (String path : configuration.getAttribute(DeployerLaunchTabGroup.APP_BUNDLE_PATHS_TO_DEPLOY, "").split(",")) {
                // Empty pieces are skipped, since "".split(",") yields one empty string. A
                // repeated file name replaces the earlier path but keeps its place.
                if (path.length() > 0) bundles.put(new File(path).getName(), path);
            }
            showBundles();
        } catch (CoreException e) {
            // A configuration that cannot be read is only logged; fields set before the failure
            // keep their new values.
            LOG.warning("Cannot read launch configuration " + configuration.getName() + ": " + e);
        }
        // Last, because each setText above fired dirtyListener; freshly loaded values are not
        // edits.
        setDirty(false);
    }

    @Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
        // No selection (-1) is saved as the console default.
        configuration.setAttribute(DeployerLaunchTabGroup.CONTROL_PLANE_TO_RUN, controlPlaneIds.get(Math.max(controlPlaneCombo.getSelectionIndex(), 0)));
        configuration.setAttribute(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_URL, urlText.getText().trim());
        configuration.setAttribute(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_USERNAME, usernameText.getText().trim());
        // Unlike the fields around it, the password is not trimmed, so leading and trailing spaces
        // are kept.
        configuration.setAttribute(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_PASSWORD, passwordText.getText());
        configuration.setAttribute(DeployerLaunchTabGroup.APP_DESCRIPTOR_TO_RUN, descriptorText.getText().trim());
        // Comma-joined, the form initializeFrom splits again.
        configuration.setAttribute(DeployerLaunchTabGroup.APP_BUNDLE_PATHS_TO_DEPLOY, StringUtils.join(bundles.values(), ","));
    }

    @Override
    public void validateTab() {
        String descriptor = descriptorText.getText().trim();
        // An empty descriptor is allowed; a non-empty one must name an existing file. Otherwise
        // the error is cleared.
        if (descriptor.length() > 0 && !new File(descriptor).isFile())
            setErrorMessage("Application descriptor " + descriptor + " does not exist");
        else
            setErrorMessage(null);
    }
}
