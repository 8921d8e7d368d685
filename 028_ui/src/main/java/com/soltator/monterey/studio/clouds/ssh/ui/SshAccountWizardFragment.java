/*
 * Builds the SSH lab-mode section of a cloud account wizard page and copies its entries back into
 * account properties. init must run first, because it calls setup with the page, the given
 * properties and SshAccountConfig defaults; contributeAccountSpecificPane then reads initialProps
 * and creates the Text fields, and setAccountProperties reads those fields. It shares
 * initialProps, advancedProps and customLocationsUrlText with its base class. An Advanced button
 * opens a dialog for extra port, protocol, keystore and logging settings.
 */
package com.soltator.monterey.studio.clouds.ssh.ui;

import static com.soltator.monterey.studio.clouds.ui.SwtHelpers.ControlValidatingListener.TestFor.EMPTY_OR_FILE;
import static com.soltator.monterey.studio.clouds.ui.SwtHelpers.ControlValidatingListener.TestFor.NOT_EMPTY;
import static com.soltator.monterey.studio.clouds.ui.SwtHelpers.ControlValidatingListener.TestFor.URL_EXISTS;

import com.soltator.monterey.clouds.ssh.SshAccountConfig;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers.ControlValidatingListener;
import com.soltator.monterey.studio.clouds.ui.wizards.AbstractCloudAccountWizardFragment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

public class SshAccountWizardFragment extends AbstractCloudAccountWizardFragment {
	public static final String PLUGIN_ID = "com.soltator.monterey.studio.sshcloud";

	/**
	 * These fields are null until contributeAccountSpecificPane creates them, so
	 * setAccountProperties throws NullPointerException if it is called first.
	 */
	private Text machineRegistrySpreadsheetText;
	private Text machineRegistryWorksheetText;
	private Text machineRegistryUsernameText;
	private Text machineRegistryPasswordText;
	private Text sshUsernameText;
	private Text sshKeyFileText;

	/**
	 * Call setup in here, to provide initialProps.
	 */
	public void init(IWizardPage page, Properties props, ControlValidatingListener pageValidator) {
		// The defaults are handed to setup alongside the caller's props, and
		// contributeAccountSpecificPane reads initialProps afterwards.
		Properties defaultProps = SshAccountConfig.defaultProperties();
		setup("SSH-Lab-Mode", page, props, defaultProps, pageValidator);
	}

	public String getProviderId() {
		// This lowercase id is separate from the "SSH-Lab-Mode" name passed to setup in init.
		return "ssh-lab-mode";
	}

	public void contributeAccountSpecificPane(Composite parent) {
		// Each key missing from initialProps falls back to an empty string, so its field starts
		// blank rather than null.
		String username = initialProps.getProperty("MACHINE_REGISTRY_USERNAME", "");
		String password = initialProps.getProperty("MACHINE_REGISTRY_PASSWORD", "");
		String machineRegistrySpreadsheetName = initialProps.getProperty("MACHINE_REGISTRY_SPREADSHEET_NAME", "");
		String machineRegistryWorksheetName = initialProps.getProperty("MACHINE_REGISTRY_WORKSHEET_NAME", "");
		String sshKeyFile = initialProps.getProperty("SSH_KEY_FILE", "");
		String sshUsername = initialProps.getProperty("SSH_USERNAME", "");
		String customLocationsUrl = initialProps.getProperty("CUSTOM_LOCATIONS", "");

		Composite composite = createFragmentlayout(parent);
		addSection("Machine Registry:", composite);

		// The four registry fields use NOT_EMPTY, so the page validator reports any of them left
		// blank.
		machineRegistrySpreadsheetText = addTextField("Google spreadsheet name:", machineRegistrySpreadsheetName, composite, NOT_EMPTY);
		machineRegistryWorksheetText = addTextField("Google worksheet name:", machineRegistryWorksheetName, composite, NOT_EMPTY);
		machineRegistryUsernameText = addTextField("Google username:", username, composite, NOT_EMPTY);
		machineRegistryPasswordText = addPasswordField("Google password:", password, composite, NOT_EMPTY);
		
		addSection("Ssh credentials:", composite);
		// The key file may be blank or must name a file, while the SSH username has no test and
		// accepts any text.
		sshKeyFileText = addFileBrowseField("SSH key file (optional):", sshKeyFile, composite, EMPTY_OR_FILE);
		sshUsernameText = addTextField("SSH username (optional):", sshUsername, composite);

		addSection("Locations:", composite);
		// customLocationsUrlText is a base-class field, checked with URL_EXISTS.
		customLocationsUrlText = addTextField("Custom locations url:", customLocationsUrl, composite, URL_EXISTS);

		// Wizard: Advanced dialog
		Button advanced = new Button(composite, SWT.BORDER);
		advanced.setText("Advanced Options...");
		advanced.addListener(SWT.Selection, new AdvancedPropertiesListener() {
			@Override
			public void handleEvent(Event event) {
				// Constraints and labels are rebuilt on every click; LinkedHashMap keeps keys in
				// the order listed here, and both maps use the same keys.
				Map<String,ControlValidatingListener.TestFor[]> constraints = new LinkedHashMap<String, ControlValidatingListener.TestFor[]>();
				constraints.put("MONTEREY_NODE_PORT", new ControlValidatingListener.TestFor[] { ControlValidatingListener.TestFor.INTEGER });
				constraints.put("MONTEREY_WEB_API_PORT", new ControlValidatingListener.TestFor[] { ControlValidatingListener.TestFor.INTEGER });
				constraints.put("MONTEREY_WEB_API_PROTOCOL", new ControlValidatingListener.TestFor[] { ControlValidatingListener.TestFor.NOT_EMPTY });
				constraints.put("MONTEREY_WEB_API_SSL_KEYSTORE", new ControlValidatingListener.TestFor[] { ControlValidatingListener.TestFor.EMPTY_OR_FILE });
				// An empty test array puts no check on the two SSL password entries, so blank is
				// accepted.
				constraints.put("MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD", new ControlValidatingListener.TestFor[] { });
				constraints.put("MONTEREY_WEB_API_SSL_KEY_PASSWORD", new ControlValidatingListener.TestFor[] { });
				constraints.put("MONTEREY_HUB_LPP_PORT", new ControlValidatingListener.TestFor[] { ControlValidatingListener.TestFor.INTEGER });
				constraints.put("LOGGING_FILE_OVERRIDE", new ControlValidatingListener.TestFor[] { ControlValidatingListener.TestFor.EMPTY_OR_FILE });
				
				Map<String,String> labels = new LinkedHashMap<String,String>();
				labels.put("MONTEREY_NODE_PORT", "Monterey node port:");
				labels.put("MONTEREY_WEB_API_PORT", "Monterey web api port:");
				labels.put("MONTEREY_WEB_API_PROTOCOL", "Monterey web api protocol:");
				labels.put("MONTEREY_WEB_API_SSL_KEYSTORE", "Monterey web api SSL keystore:");
				labels.put("MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD", "Monterey web api SSL keystore password:");
				labels.put("MONTEREY_WEB_API_SSL_KEY_PASSWORD", "Monterey web api SSL key password:");
				labels.put("MONTEREY_HUB_LPP_PORT", "Monterey hub lpp port:");
				labels.put("LOGGING_FILE_OVERRIDE", "Logging file override:");
				
				// The previous advancedProps is passed in, and the field is overwritten with what
				// the dialog returns.
				advancedProps = showAdvancedPropertiesDialog(initialProps, advancedProps, constraints, labels);
			}
		});
		
	}

	/**
	 * Copies the six fields of this class into result as raw text, blank values included,
	 * overwriting any earlier values under the same keys.
	 */
	public void setAccountProperties(Properties result) {
		result.setProperty("MACHINE_REGISTRY_USERNAME", machineRegistryUsernameText.getText());
		result.setProperty("MACHINE_REGISTRY_PASSWORD", machineRegistryPasswordText.getText());
		result.setProperty("MACHINE_REGISTRY_SPREADSHEET_NAME", machineRegistrySpreadsheetText.getText());
		result.setProperty("MACHINE_REGISTRY_WORKSHEET_NAME", machineRegistryWorksheetText.getText());
		result.setProperty("SSH_USERNAME", sshUsernameText.getText());
		result.setProperty("SSH_KEY_FILE", sshKeyFileText.getText());
	}
}
