/*
 * Provides a control-client session whose settings live in an Eclipse preference store and whose
 * control plane is loaded as a plug-in extension. The constructor copies non-empty system
 * properties into the store, builds a CdmPreferenceComputer over it, and caches the descriptor and
 * bundle paths. Preference reads then go through that computer, and the path setters keep the
 * cached fields and the store in step. When a connection fails, a modal dialog shows the stored
 * URL and credentials, writes any edits back to the store, and reports whether to retry.
 * newControlPlaneConnection picks an extension by the name held in preferences and asks its
 * factory for a client bound to this session.
 */
package com.soltator.monterey.management.swt;

import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.control.controltool.CdmPreferenceConstants;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.control.provisioning.ProvisioningContext;
import com.soltator.monterey.management.swt.policy.PolicyListView;
import com.soltator.monterey.management.swt.prefs.CdmPreferenceComputer;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.network.control.policy.InterGeographyLatencyPolicy;
import com.soltator.monterey.network.control.policy.NodePoolElasticityParameters;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.KnownRuntimeException;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Session state is split between the cached path fields and the store. The path setters are the
 * only methods here that update both together.
 */
public class ExtensionPointDmnControlClientSession extends AbstractDmnControlClientSession implements InterGeographyLatencyPolicy.HasInterGeographyParameterPreferences, NodePoolElasticityParameters.HasPolicyNodePoolElasticityPreference, PolicyListView.HasPolicyWatermarkScalingFactorPreference {

    private static final Logger LOG = Loggers.getLogger(ExtensionPointDmnControlClientSession.class);

    /**
     * The source for all preference reads through getPreference and getWorkrateReportPeriod; it is
     * built once over the same store the dialog edits.
     */
    private final CdmPreferenceComputer prefsComputer;

    /**
     * Cached at construction and changed only by setDeploymentDescriptorPath; it can be null,
     * unlike the store entry.
     */
    private String appDescriptorPath;

    private String appBundlePaths;
    private IPropertyChangeListener listener;

    /** Preference store backing this session. */
    private final IPreferenceStore store;

    /**
     * The listener is only created and returned here. It has effect only on a store it has been
     * added to.
     */
    public IPropertyChangeListener getPropertyChangeListener() {
        return listener;
    }

    /**
     * The listener exposed by {@link #getPropertyChangeListener()} rejects changes to the
     * "monterey.application.descriptor" preference, as they are not supported.
     */
    public ExtensionPointDmnControlClientSession(IPreferenceStore store) {
        this.store = store;
        
        // Copy system properties to the preferences; allows the user to see and
        // modify non-default values used
        initializePrefsFromSystemProperties(store);
        
        prefsComputer = new CdmPreferenceComputer(store);
        
        appDescriptorPath = prefsComputer.getDeploymentDescriptorPath();
        appBundlePaths = prefsComputer.getAppBundlePaths();

        listener = new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                // Only the descriptor key is checked; every other property change passes with no
                // effect.
                if ("monterey.application.descriptor".equals(event.getProperty())) {
                    throw new UnsupportedOperationException();
                }
            }
        };
    }

    /**
     * Connection settings are copied only when the property is non-empty, so any value already in
     * the store survives. The descriptor and bundle-path keys are always overwritten, with "" when
     * unset, so earlier choices never outlive a restart.
     */
    private void initializePrefsFromSystemProperties(IPreferenceStore store) {
        if (CloudsoftSystemProperties.CONTROL_PLANE_URL.isNonEmpty()) {
            store.setValue(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_URL, CloudsoftSystemProperties.CONTROL_PLANE_URL.getValue());
        }
        if (CloudsoftSystemProperties.CONTROL_PLANE_USERNAME.isNonEmpty()) {
            store.setValue(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_USERNAME, CloudsoftSystemProperties.CONTROL_PLANE_USERNAME.getValue());
        }
        if (CloudsoftSystemProperties.CONTROL_PLANE_PASSWORD.isNonEmpty()) {
            store.setValue(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_PASSWORD, CloudsoftSystemProperties.CONTROL_PLANE_PASSWORD.getValue());
        }
        if (CloudsoftSystemProperties.CONTROL_PLANE.isNonEmpty()) {
            store.setValue(CdmPreferenceConstants.CONTROL_PLANE_EXTENSION, CloudsoftSystemProperties.CONTROL_PLANE.getValue());
        }
        if (CloudsoftSystemProperties.APP_DESCRIPTOR.isNonEmpty()) {
            store.setValue("monterey.application.descriptor", CloudsoftSystemProperties.APP_DESCRIPTOR.getValue());
        } else {
            store.setValue("monterey.application.descriptor", "");
        }
        if (CloudsoftSystemProperties.APP_BUNDLE_PATHS.isNonEmpty()) {
            store.setValue("monterey.application.bundlePaths", CloudsoftSystemProperties.APP_BUNDLE_PATHS.getValue());
        } else {
            store.setValue("monterey.application.bundlePaths", "");
        }
    }

    @Override
    public void initialize(String name, CdmControlClientTool controller) {
        super.initialize(name, controller);
    }

    protected void reportDeploymentWarning(String title, String message) {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // With no active workbench window, the warning falls back to the current display's active
        // shell.
        Shell shell = window != null ? window.getShell() : Display.getCurrent().getActiveShell();
        MessageDialog.openWarning(shell, title, message);
    }

    protected void reportDeploymentError(String title, String message) {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // For errors there is no display fallback; null is passed as the parent when no workbench
        // window is active.
        Shell shell = window != null ? window.getShell() : null;

        MessageDialog.openError(shell, title, message);
    }

    @Override
    public String getPreference(String key) {
        return prefsComputer.get(key);
    }

    @Override
    public long getWorkrateReportPeriod() {
        // Looks up the period in preferences, falling back to the superclass value when the
        // computer has none for that key.
        return prefsComputer.get("cdm.prefs.control.workrateReporting.period", super.getWorkrateReportPeriod());
    }

    /**
     * Never returns normally; every call aborts with an exception that names the missing item.
     */
    protected void onMissing(String whatIsMissing) {
        throw new IllegalStateException("cannot proceed until an application is selected in preferences (missing " + whatIsMissing + ")");
    }

    /** return the current MDD file selected in the preferences, or null if none selected */
    public String getDeploymentDescriptorPath() {
        return appDescriptorPath;
    }

    /** return the current application bundle paths selected in the preferences, or null if none selected */
    public String getAppBundlePaths() {
        return appBundlePaths;
    }

    /** change the value of the path and update the store */
    protected void setDeploymentDescriptorPath(String newVal) {
        appDescriptorPath = newVal;
        // The store receives "" in place of null, while the field keeps null, so
        // getDeploymentDescriptorPath can still return null.
        store.setValue("monterey.application.descriptor", (newVal != null) ? newVal : "");
    }

    /** change the value of the path and update the store */
    protected void setAppBundlePaths(String newVal) {
        appBundlePaths = newVal;
        // Same null handling as the descriptor setter: the field may hold null, but the store gets
        // "".
        store.setValue("monterey.application.bundlePaths", (newVal != null) ? newVal : "");
    }

    /**
     * Called when the control plane couldn't be connected to; lets the user re-enter
     * the control-plane connection details.
     * @param reason String showing reason for it not working
     * @return  True if we should retry, false if we should exit
     */
    protected boolean requestAlternativeControlPlaneConnectionDetails(String reason) {
        // Must run on the SWT UI thread, since Display.getCurrent() returns a display only there.
        // open() blocks until the dialog closes.
        ConnectionDetailsDialog connectionDetailsDialog =
            new ConnectionDetailsDialog(Display.getCurrent().getActiveShell(), reason);
        // Only Retry (OK) gives true. Cancel or closing the window gives false, and the store is
        // left unchanged.
        if (connectionDetailsDialog.open() == Dialog.OK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Non-static so it can read and write the enclosing session's store. The dialog shows the
     * current values and saves edits only on Retry.
     */
    private class ConnectionDetailsDialog extends Dialog {

        private Label controlUrlLabel;
        private Text controlUrlText;

        private Label controlCredentialsLabel;
        private Text controlUserText;
        private Text controlPassText;

        private String reason;

        public ConnectionDetailsDialog(Shell shell, String reason) {
            super(shell);
            this.reason = reason;
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            
            newShell.setText("Control Plane Connection Details");
        }

        @Override
        protected int getShellStyle() {
            // Adds resizing to the default dialog style so the wrapping message and fields can be
            // widened.
            return super.getShellStyle() | SWT.RESIZE; 
        }
        
        @Override
        protected Control createDialogArea(Composite parent) {
            // Two-column grid. The message row spans both columns, and the nested composite below
            // holds the label and field pairs.
            GridLayout layout = new GridLayout(2, false);
            layout.marginWidth = 12;
            layout.marginTop = 12;

            Composite container = new Composite(parent, SWT.BORDER);
            container.setLayout(layout);
            GridData gd = new GridData(GridData.FILL_BOTH);
            container.setLayoutData(gd);

            Label messageLabel = new Label(container, SWT.WRAP);
            messageLabel.setText("Could not access the remote control plane (" + reason + "). " +
                    "Please ensure the connection details below are correct before retrying.");
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan = 2;
            // A small width hint keeps the wrapping label from asking for its full one-line width;
            // it grows with the dialog through FILL_HORIZONTAL.
            gd.widthHint = 200;
            messageLabel.setLayoutData(gd);

            Composite controlContainer = new Composite(container, SWT.NONE);
            layout = new GridLayout(2, false);
            layout.marginTop = 12;
            controlContainer.setLayout(layout);
            gd = new GridData(GridData.FILL_HORIZONTAL);
            controlContainer.setLayoutData(gd);

            controlUrlLabel = new Label(controlContainer, SWT.NONE);
            controlUrlLabel.setText("URL for control plane:");

            controlUrlText = new Text(controlContainer, SWT.BORDER);
            controlUrlText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
            controlUrlText.setToolTipText("Must include http:// at the beginning (or https..)");

            controlCredentialsLabel = new Label(controlContainer, SWT.NONE);
            controlCredentialsLabel.setText("Credentials for control plane (user/pass):");

            Composite controlUserPass = new Composite(controlContainer, SWT.NONE);
            controlUserPass.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
            // Equal-width columns split the row evenly between user and password, and the zero
            // margins line it up with the URL field above.
            layout = new GridLayout(2, true);
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            controlUserPass.setLayout(layout);

            controlUserText = new Text(controlUserPass, SWT.BORDER);
            controlUserText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
            controlUserText.setToolTipText("Username for remote control plane; case sensitive.");

            controlPassText = new Text(controlUserPass, SWT.BORDER);
            controlPassText.setEchoChar('*');
            controlPassText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
            controlPassText.setToolTipText("Password for remote control plane; case sensitive.");

            // The fields start from whatever is in the store now, including values copied from
            // system properties in the constructor.
            String controlUrl = store.getString(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_URL);
            String controlUser = store.getString(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_USERNAME);
            String controlPass = store.getString(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_PASSWORD);

            controlUrlText.setText(controlUrl);
            controlUserText.setText(controlUser);
            controlPassText.setText(controlPass);

            return container;
        }

        @Override
        protected void okPressed() {
            // The edits are saved before super.okPressed() closes the dialog, so when open()
            // returns OK the store already holds them for the retry.
            store.setValue(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_URL, controlUrlText.getText());
            store.setValue(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_USERNAME, controlUserText.getText());
            store.setValue(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_PASSWORD, controlPassText.getText());

            super.okPressed();
        }

        @Override   
        protected void createButtonsForButtonBar(Composite parent) {
            // Retry comes first and is the default button
            this.createButton(parent, IDialogConstants.OK_ID, "Retry",
                    true);
            this.createButton(parent, IDialogConstants.CANCEL_ID,
                    IDialogConstants.CANCEL_LABEL, false);
        }

    }

    /**
     * The name comes from preferences through getPreference, not straight from the store.
     */
    protected ControlPlaneClientApi newControlPlaneConnection(ProvisioningContext ctx) {
        ControlPlaneClientApi selectedControlPlane = null;
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint extensionPoint = registry.getExtensionPoint("com.soltator.monterey.controlplane");

        String cpName = getPreference(CdmPreferenceConstants.CONTROL_PLANE_EXTENSION);
        IExtension extension = (cpName == null) ? null : extensionPoint.getExtension(cpName);
        // The name is checked before the extension, so a missing preference and an unknown name
        // give different messages.
        if (cpName == null) {
            throw new KnownRuntimeException("No control plane specified");
        } else if (extension == null) {
            throw new KnownRuntimeException("Control plane not found: " + cpName);
        }

        try {
            IConfigurationElement[] config = extension.getConfigurationElements();
            // Exactly one configuration element is allowed. Zero or several are rejected and
            // listed in the message.
            if (config.length != 1) {
                throw new KnownRuntimeException("Unable to load control plane " + cpName + ": invalid configuration ("+Arrays.toString(config)+")");
            }
            // Instantiates the class named by the element's "factoryClass" attribute.
            Object factory = config[0].createExecutableExtension("factoryClass");
            // Asserts run only when assertions are enabled. Otherwise a wrong type fails at the
            // cast with ClassCastException, which the catch below handles.
            assert factory instanceof ControlPlaneClientApi.ControlPlaneFactory;
            // The factory receives this session itself.
            selectedControlPlane = ((ControlPlaneClientApi.ControlPlaneFactory)factory).newControlPlane(this);
            if (selectedControlPlane == null) {
                throw new KnownRuntimeException("Unable to load control plane " + cpName + ": not found");
            }
            return selectedControlPlane;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "cannot access provisioner in "+extension+" (rethrowing): "+ex, ex);
            throw ExceptionUtils.throwRuntime(ex);
        }
    }

}
