/*
 * Shows and saves the session preferences: the control plane, its URL and user/password
 * credentials, a forced local IP, and the workrate reporting period. The constructor collects
 * control plane extensions into two sorted maps, one keyed by id and one by label. createContents
 * builds the widgets and fills them through populateControls, which also backs performDefaults.
 * Choosing a control plane fills and enables the connection fields according to the interfaces its
 * factory class implements. performOk writes the store, asks before a reset when the session says
 * one would be destructive, pushes a new workrate period to the running session and resets the
 * session when the control plane, local IP or connection values changed.
 */
package com.soltator.monterey.management.swt.prefs;

import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.control.controltool.CdmPreferenceConstants;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi.ControlPlaneFactory;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi.RequiresAddress;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi.RequiresLogin;
import com.soltator.monterey.management.api.ControlPlaneExtPtHelper;
import com.soltator.monterey.management.api.ExtensionFetcher;
import com.soltator.monterey.management.swt.ManagementConsoleActivator;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.util.Loggers;
import com.soltator.utils.eclipse.swt.ControlHelpers;

import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CdmSessionPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	
	private static final Logger LOG = Loggers.getLoggerForClass();
	
	public static final String ID = CdmSessionPreferencePage.class.getCanonicalName();
	public static final char PASSWORD_MASK = '*';
	
	/**
	 * Source of the extension registry queried once in the constructor.
	 */
	private final ExtensionFetcher extensionFetcher = ExtensionFetcher.FETCHER;
	
	/**
	 * Both maps hold the same extensions and are filled together; TreeMap keeps the keys sorted,
	 * so the combo lists labels alphabetically. If two extensions share a label, the later one
	 * replaces the earlier in the label map only.
	 */
	private final Map<String,IExtension> controlPlanesById = new TreeMap<String,IExtension>();
	private final Map<String,IExtension> controlPlanesByLabel = new TreeMap<String,IExtension>();
	
	private Label controlPlaneLabel;
	private Combo controlPlaneCombo;
	
	private Label controlUrlLabel;
	private Label controlCredentialsLabel;
	
	private Text controlUrlText;
	private Text controlUserText;
	private Text controlPassText;
	
	private Text forceLocalIpAddress;
	
	private Combo workrateReportingCombo;
	
	public CdmSessionPreferencePage() {
		// With no such extension point both maps stay empty, the combo has no items and no control
		// plane can be chosen.
		IExtensionPoint extensionPoint = extensionFetcher.getExtensionPoint("com.soltator.monterey.controlplane");
		if (extensionPoint != null) {
			for (IExtension extension : extensionPoint.getExtensions()) {
				// Experimental extensions are registered only when the experimental system
				// property is enabled; otherwise the loop skips them before they reach either map.
				if (!ControlPlaneExtPtHelper.isExperimental(extension)) {
					LOG.fine("preference page found control plane extension: "+extension.getUniqueIdentifier()+" ("+extension.getLabel()+")");
				} else if (CloudsoftSystemProperties.EXPERIMENTAL.isEnabled()) {
					LOG.fine("preference page found experimental control plane extension: "+extension.getUniqueIdentifier()+" ("+extension.getLabel()+")");
				} else {
					continue;
				}
				
				controlPlanesById.put(extension.getUniqueIdentifier(), extension);
				controlPlanesByLabel.put(extension.getLabel(), extension);
			}
		} else {
			LOG.warning("No extension point found for com.soltator.monterey.controlplane");
		}
		
		// The store is set here, before any widget exists, because populateControls and the
		// getInt/getString helpers read it.
		setPreferenceStore(ManagementConsoleActivator.getDefault().getPreferenceStore());
	}

	public void init(IWorkbench workbench) {
	}

    /**
     * Always yields an empty suffix, so the texts it is appended to show no extra wording.
     */
    private String getRestartRequiredTextIfNeeded() {
        return "";
    }

	@Override
	protected Control createContents(Composite parent) {
	    // Snapshot of the sorted labels; the combo index therefore maps back to an extension only
	    // through controlPlanesByLabel.
	    String[] controlplaneEntries = controlPlanesByLabel.keySet().toArray(new String[0]);

	    Composite container = new Composite(parent, SWT.NULL);
	    GridLayout layout = new GridLayout(2, false);
	    container.setLayout(layout);

	    Group controlplaneGroup = new Group(container, SWT.SHADOW_IN);
	    controlplaneGroup.setText("Control plane" + getRestartRequiredTextIfNeeded());
	    GridData controlplaneGD = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
	    controlplaneGroup.setLayoutData(controlplaneGD);
	    GridLayout controlplaneGL = new GridLayout(2, false);
	    controlplaneGroup.setLayout(controlplaneGL);

	    String controlToolTip = "Choose the control plane for the network. " +
	            "It determines how and where nodes are deployed. " +
	            "For example,the localhost option will create a Monterey network on your local machine.";

	    controlPlaneLabel = new Label(controlplaneGroup, SWT.NONE);
	    controlPlaneLabel.setText("Control plane location:");
	    controlPlaneLabel.setToolTipText(controlToolTip);

	    controlPlaneCombo = new Combo(controlplaneGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
	    controlPlaneCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
	    controlPlaneCombo.setItems(controlplaneEntries);
	    controlPlaneCombo.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	            // The combo shows labels, so the selected text is turned back into its extension;
	            // a label not in the map gives null, which the handler treats as no valid control
	            // plane.
	            IExtension ext = controlPlanesByLabel.get(controlPlaneCombo.getText());
	            onControlPlaneLocationCandidateSelectionChange(ext);
	        }
	    });
	    controlPlaneCombo.setToolTipText(controlToolTip);

	    controlUrlLabel = new Label(controlplaneGroup, SWT.NONE);
	    controlUrlLabel.setText("URL for control plane:");

	    controlUrlText = new Text(controlplaneGroup, SWT.BORDER);
	    controlUrlText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
	    controlUrlText.setToolTipText("Only used for remote access. Must include http:// at the beginning (or https..)");

	    controlCredentialsLabel = new Label(controlplaneGroup, SWT.NONE);
	    controlCredentialsLabel.setText("Credentials for control plane (user/pass):");

	    Composite controlUserPass = new Composite(controlplaneGroup, SWT.NULL);
	    controlUserPass.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
	    // Two equal-width columns with no margins put the user and password fields side by side,
	    // aligned with the URL field above.
	    GridLayout cupGL = new GridLayout(2, true);
	    cupGL.marginWidth = 0;
	    cupGL.marginHeight = 0;
	    controlUserPass.setLayout(cupGL);
	    
	    controlUserText = new Text(controlUserPass, SWT.BORDER);
	    controlUserText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
	    controlUserText.setToolTipText("Username for remote control plane; case sensitive.");

	    controlPassText = new Text(controlUserPass, SWT.BORDER);
	    controlPassText.setEchoChar(PASSWORD_MASK);
	    controlPassText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
	    controlPassText.setToolTipText("Password for remote control plane; case sensitive.");

	    Group networkGroup = new Group(container, SWT.SHADOW_IN);
	    networkGroup.setText("Network");
	    GridData networkGD = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
	    networkGroup.setLayoutData(networkGD);
	    GridLayout networkGL = new GridLayout(2, false);
	    networkGroup.setLayout(networkGL);

	    Label forceLocalIpLabel = new Label(networkGroup, SWT.NONE);
	    forceLocalIpLabel.setText("Force local IP" + getRestartRequiredTextIfNeeded() + ":");
	    String localIpToolTip = "By default (this entry blank) this controller will\n" +
	                    "auto-detect the 'best' IP address to use, preferring external addresses \n" +
	                    "so that external slave nodes can connect. However in some environments it \n" +
	                    "is necessary or preferable to use a particular IP address: in particular, \n" +
	                    "if your machine picks up a connection which comes and goes the Monterey network \n" +
	                    "will have connectivity problems if it uses a transient address. In such \n" +
	                    "cases, '127.0.0.1' can be entered here. Additionally, if your machine has \n" +
	                    "multiple IP addresses (e.g. wired and wireless), this setting can be used\n" +
	                    "to force a particular NIC to be used.\n\n";

	    forceLocalIpLabel.setToolTipText(localIpToolTip);

	    forceLocalIpAddress = new Text(networkGroup, SWT.BORDER);
	    forceLocalIpAddress.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
	    forceLocalIpAddress.setToolTipText(localIpToolTip);
	    forceLocalIpAddress.setToolTipText("Please use dotted-quad notation to enter the ip address, e.g. 127.0.0.1");

        Label workrateLabel = new Label(networkGroup, SWT.NONE);
        workrateLabel.setText("Workrate reporting period:");
        String workrateToolTip = "Set the period of workrate updates from nodes on the network.\n" +
            "Smaller periods will give more accurate readings, at the expense of more network traffic";
        workrateLabel.setToolTipText(workrateToolTip);

        // The item texts must stay identical to the strings matched in performOk and
        // populateControls, which convert between them and periods in milliseconds.
        workrateReportingCombo = new Combo(networkGroup, SWT.READ_ONLY);
        workrateReportingCombo.add("Off");
        workrateReportingCombo.add("Every 200 ms");
        workrateReportingCombo.add("Every 500 ms");
        workrateReportingCombo.add("Every 1 s");
        workrateReportingCombo.add("Every 5 s");
        workrateReportingCombo.add("Every 10 s");
        workrateReportingCombo.add("Every 30 s");
        workrateReportingCombo.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1));
        workrateReportingCombo.setToolTipText(workrateToolTip);

        // Starts disabled; populateControls then calls the selection handler, which enables it
        // unless a system property already names a known control plane.
        ControlHelpers.enableControls(false, controlPlaneLabel, controlPlaneCombo);

	    populateControls(false);
	    return container;
	}
	
	// FIXME parsing initialisation code repeatedly - not cool
	private ControlPlaneFactory getControlPlaneFactory(IExtension controlplane) {
		IConfigurationElement[] config = controlplane.getConfigurationElements();
		for (IConfigurationElement element : config) {
			if (element.getName().equals("controlPlaneAccessor")) {
				try {
					return (ControlPlaneFactory) element.createExecutableExtension("factoryClass");
				} catch (Throwable t) {
					LOG.warning("Unable to instantiate selected control plane choice: "+t);
				}
			}
		}
		return null;
	}
	
	private boolean hasValidControlPlane(IExtension controlplane) {
	    // True only for a non-null extension whose factory can be created.
	    return (controlplane == null) ? false : (getControlPlaneFactory(controlplane) != null);
	}

	/**
	 * Refreshes the connection fields for the given extension, which may be null. A field is
	 * enabled only when the control plane has a factory and no system property already supplies
	 * that value; the URL also needs a RequiresAddress factory and the credentials a RequiresLogin
	 * factory.
	 */
	private void onControlPlaneLocationCandidateSelectionChange(IExtension controlplane) {
		ControlPlaneFactory controlPlaneFactory = (controlplane == null) ? null : getControlPlaneFactory(controlplane);
		
		boolean hasValidControlPlane = hasValidControlPlane(controlplane);

		boolean urlEnabled = (hasValidControlPlane && !CloudsoftSystemProperties.CONTROL_PLANE_URL.isNonEmpty());
		boolean usernameEnabled = (hasValidControlPlane && !CloudsoftSystemProperties.CONTROL_PLANE_USERNAME.isNonEmpty());
		boolean passwordEnabled = (hasValidControlPlane && !CloudsoftSystemProperties.CONTROL_PLANE_PASSWORD.isNonEmpty());
		// The combo stays editable unless the control plane system property is set and matches a
		// known extension id; an unknown id leaves the user free to choose.
		boolean controlPlaneEnabled = (!CloudsoftSystemProperties.CONTROL_PLANE.isNonEmpty() ||
				controlPlanesById.get(CloudsoftSystemProperties.CONTROL_PLANE.getValue()) == null);
		
		// Stored URL and credentials are shown only for RequiresLogin factories; any other choice
		// blanks the three fields, so stale values are not shown for a plane that does not use
		// them.
		if (controlPlaneFactory != null && RequiresLogin.class.isAssignableFrom(controlPlaneFactory.getClass())) {
		    String controlUrl = getString(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_URL, false);
		    String controlUser = getString(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_USERNAME, false);
		    String controlPass = getString(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_PASSWORD, false);
		    
		    controlUrlText.setText(controlUrl);
		    controlUserText.setText(controlUser);
		    controlPassText.setText(controlPass);
		} else {
		    controlUrlText.setText("");
		    controlUserText.setText("");
		    controlPassText.setText("");
		}
		
		// Enable if "control url" hasn't already been specified.
		// Disable if can't be used for this control plane.
		ControlHelpers.enableControls(controlPlaneEnabled, controlPlaneLabel, controlPlaneCombo);
		// The && evaluates the class check only when urlEnabled is true, which requires
		// hasValidControlPlane to have found a factory.
		ControlHelpers.enableControls(
		        urlEnabled && RequiresAddress.class.isAssignableFrom(controlPlaneFactory.getClass()), 
		        controlUrlLabel,
		        controlUrlText);
		// The shared credentials label is enabled if either the user or the password field can be
		// edited.
		ControlHelpers.enableControls(
		        (usernameEnabled || passwordEnabled) && RequiresLogin.class.isAssignableFrom(controlPlaneFactory.getClass()), 
		        controlCredentialsLabel);
		ControlHelpers.enableControls(
		        usernameEnabled && RequiresLogin.class.isAssignableFrom(controlPlaneFactory.getClass()), 
		        controlUserText);
		ControlHelpers.enableControls(
		        passwordEnabled && RequiresLogin.class.isAssignableFrom(controlPlaneFactory.getClass()), 
		        controlPassText);
	}
	
	@Override
	public boolean performOk() {
	    boolean doResetNow = false;

	    super.performOk();

	    IPreferenceStore store = getPreferenceStore();

	    // Prevent changes where a reset is required if we're in destructive mode

	    int controlplaneIndex = controlPlaneCombo.getSelectionIndex();
	    // With no combo selection the store's default control plane id is used; otherwise the
	    // selected label is mapped to its extension's unique id.
	    String newControlPlanVal = (controlplaneIndex == -1) ?
	            store.getDefaultString(CdmPreferenceConstants.CONTROL_PLANE_EXTENSION) : 
	                controlPlanesByLabel.get(controlPlaneCombo.getItem(controlplaneIndex)).getUniqueIdentifier();

	    IExtension controlplane = controlPlanesById.get(newControlPlanVal);
	    ControlPlaneFactory controlPlaneFactory = (controlplane == null) ? null : getControlPlaneFactory(controlplane);

	    // A different control plane id than the stored one always triggers a reset.
	    if (!getString(CdmPreferenceConstants.CONTROL_PLANE_EXTENSION, false).equals(newControlPlanVal)) {
	        doResetNow = true;
	    }

	    if (!getString("cdm.prefs.local.ip", false).equals(forceLocalIpAddress.getText())) {
	        LOG.info("local-ip preference changes require a session reset");
	        doResetNow = true;
	    }

	    // Connection values are compared only for RequiresLogin factories, the same condition
	    // under which they are shown and saved.
	    if ((controlPlaneFactory != null) && RequiresLogin.class.isAssignableFrom(controlPlaneFactory.getClass())) {
	        if (!getString(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_URL, false).equals(controlUrlText.getText()) ||
	            !getString(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_USERNAME, false).equals(controlUserText.getText()) ||
	            !getString(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_PASSWORD, false).equals(controlPassText.getText())) {
	            
	            LOG.info("connection preference changes require a session reset");
	            doResetNow = true;
	        }
	    }

	    if (doResetNow) {
	        // We have changed something, check that we are in a state where changes can be applied immediately
	        if (ManagementConsoleGui.getInstance().getSession().isResetDestructive()) {
	            boolean approved = MessageDialog.openConfirm(getShell(), "Reset required",
	                    "Some of the preference changes require a reset, which will affect running nodes.\n\n"+
	                    "Click OK to apply changes or click Cancel to revert these changes.");
	            if (!approved) {
	                return false;
	            }
	        }
	    }

	    store.setValue(CdmPreferenceConstants.CONTROL_PLANE_EXTENSION, newControlPlanVal);
	    store.setValue("cdm.prefs.local.ip", forceLocalIpAddress.getText());

        // Maps the chosen text to milliseconds, e.g. "Every 5 s" gives 5000; "Off" matches none of
        // the tests and falls through to -1.
        String workrateReportPeriod = workrateReportingCombo.getItem(workrateReportingCombo.getSelectionIndex());
        int updatePeriod = 
            (workrateReportPeriod.equals("Every 200 ms")) ? 200 :
            workrateReportPeriod.equals("Every 500 ms") ? 500 :
            workrateReportPeriod.equals("Every 1 s") ? 1000 :
            workrateReportPeriod.equals("Every 5 s") ? 5000 :
            workrateReportPeriod.equals("Every 10 s") ? 10000 :
            workrateReportPeriod.equals("Every 30 s") ? 30000 :
            -1;
        // Read before the store is updated, so the comparison below sees the previous period.
        int oldUpdatePeriod = getInt("cdm.prefs.control.workrateReporting.period", false);
        store.setValue("cdm.prefs.control.workrateReporting.period", updatePeriod);

        // Example: a stored period of 2000 matches no combo text, so the page shows "Off";
        // pressing OK then stores -1, which differs from 2000, so the nodes are reconfigured.
        if (updatePeriod != oldUpdatePeriod) {
            LOG.info("New workrate reporting period specified: reconfiguring existing nodes");
            AbstractDmnControlClientSession session = 
                (AbstractDmnControlClientSession)ManagementConsoleGui.getInstance().getSession();
            session.getPlumber().setWorkrateReporting(updatePeriod);
         }

	    if (controlPlaneFactory != null && RequiresLogin.class.isAssignableFrom(controlPlaneFactory.getClass())) {
	        store.setValue(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_URL, controlUrlText.getText());
	        store.setValue(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_USERNAME, controlUserText.getText());
	        store.setValue(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_PASSWORD, controlPassText.getText());
	    }

	    // The reset runs last, after every new value has been written to the store.
	    if (doResetNow) {
	        ManagementConsoleGui.getInstance().getSession().reset();
	    }

	    return true;
	}

	@Override
	protected void performDefaults() {
	    super.performDefaults();
	    populateControls(true);
	}

	/**
	 * Fills the widgets from the stored values, or from the store defaults when useDefaults is
	 * true. In the defaults case a non-empty control plane system property takes precedence over
	 * the default id.
	 */
	private void populateControls(boolean useDefaults) {
	    String controlplaneValue = useDefaults && CloudsoftSystemProperties.CONTROL_PLANE.isNonEmpty() ?
	            CloudsoftSystemProperties.CONTROL_PLANE.getValue() :
	                getString(CdmPreferenceConstants.CONTROL_PLANE_EXTENSION, useDefaults);
	            
	    String appDescriptorValue = CloudsoftSystemProperties.APP_DESCRIPTOR.isNonEmpty() ?
	            CloudsoftSystemProperties.APP_DESCRIPTOR.getValue() : "";

	    if (CloudsoftSystemProperties.APP_BUNDLE_PATHS.isNonEmpty()) {
	        CloudsoftSystemProperties.APP_BUNDLE_PATHS.getValue();
	    }

	    int workrateReportingPeriod = getInt("cdm.prefs.control.workrateReporting.period", useDefaults);
	    String forceLocalIpAddressValue = getString("cdm.prefs.local.ip", useDefaults);

	    // An id with no matching extension leaves the combo selection as it is, and the handler
	    // then receives null, which blanks and disables the connection fields.
	    IExtension controlplane = controlPlanesById.get(controlplaneValue);
	    if (controlplane != null) {
	        ControlHelpers.setComboSelection(controlPlaneCombo, controlplane.getLabel());
	    }
	    onControlPlaneLocationCandidateSelectionChange(controlplane);

	    OnApplicationSelectionChanged(appDescriptorValue);
        // Reverse of the mapping in performOk; any period other than the six listed, including -1,
        // is shown as "Off".
        String workrateReportingText = 
            (workrateReportingPeriod == 200) ? "Every 200 ms" :
            workrateReportingPeriod == 500 ? "Every 500 ms" :
            workrateReportingPeriod == 1000 ? "Every 1 s" :
            workrateReportingPeriod == 5000 ? "Every 5 s" :
            workrateReportingPeriod == 10000 ? "Every 10 s" :
            workrateReportingPeriod == 30000 ? "Every 30 s" :
            "Off";
        ControlHelpers.setComboSelection(workrateReportingCombo, workrateReportingText);
	    forceLocalIpAddress.setText(forceLocalIpAddressValue);
	}

    private void OnApplicationSelectionChanged(String descriptor) {}

    /**
     * Reads the store default or the current value, depending on the flag; getString below does
     * the same for strings.
     */
    private int getInt(String name, boolean useDefault) {
	    IPreferenceStore store = getPreferenceStore();
	    return (useDefault) ? store.getDefaultInt(name) : store.getInt(name);
	}

	private String getString(String name, boolean useDefault) {
	    IPreferenceStore store = getPreferenceStore();
	    return (useDefault) ? store.getDefaultString(name) : store.getString(name);
	}
}
