/*
 * Adds a vCloud page to a cloud-account wizard. init passes the vCloud default properties to the
 * inherited setup. contributeAccountSpecificPane builds validated text, password and file fields
 * prefilled from initialProps, and setAccountProperties copies the field contents back under the
 * same property keys. The Text fields are assigned only while the pane is built, so
 * setAccountProperties must run after contributeAccountSpecificPane. An Advanced Options button
 * opens a dialog for further keys and stores its result in the inherited advancedProps.
 */
package com.soltator.monterey.jclouds.vcloud.deploymentservice.ui;

import com.soltator.monterey.jclouds.vcloud.JCloudsVCloudAccountConfig;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers.ControlValidatingListener;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers.ControlValidatingListener.TestFor;
import com.soltator.monterey.studio.jclouds.JCloudsAccountWizardFragment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

public class JCloudsVCloudAccountWizardFragment extends JCloudsAccountWizardFragment {

	/**
	 * These Text controls are created in contributeAccountSpecificPane and stay null until then.
	 */
	private Text publicKeyfileText;
	private Text privateKeyfileText;
	private Text endpointText;
	private Text defaultNetworkText;
	private Text vAppTemplatePatternText;

	/**
	 * Hands setup the caller's props and the vCloud defaults, together with the page and its
	 * validator.
	 */
	@Override
	public void init(IWizardPage page, Properties props, ControlValidatingListener pageValidator) {
		Properties defaultProps = JCloudsVCloudAccountConfig.defaultProperties();
		setup("Vcloud (v1.01)", page, props, defaultProps, pageValidator);
	}
	
	/**
	 * Fixed identifier, the same value that setAccountProperties writes to PROVIDER.
	 */
	@Override
	public String getProviderId() {
		return "vcloud";
	}

	@Override
	public void contributeAccountSpecificPane(Composite parent) {
		// Each initial value falls back to an empty string when its key is absent, so every field
		// starts non-null; a NOT_EMPTY field with no stored value will fail that test.
		String identity = initialProps.getProperty("IDENTITY", "");
		String credential = initialProps.getProperty("CREDENTIAL", "");
		String publicKeyfile = initialProps.getProperty("SSH_PUBLIC_KEY_FILE", "");
		String privateKeyfile = initialProps.getProperty("SSH_PRIVATE_KEY_FILE", "");
		String customLocationsUrl = initialProps.getProperty("CUSTOM_LOCATIONS", "");
		String endpoint = initialProps.getProperty("JCLOUDS_PROP_PROPERTY.jclouds.endpoint", "");
		String defaultNetwork = initialProps.getProperty("JCLOUDS_PROP_PROPERTY.jclouds.vcloud.defaults.network", "");
		String vAppTemplatePattern = initialProps.getProperty("IMAGE_PATTERN_OVERRIDE", "");
		
		Composite composite = createFragmentlayout(parent);
		
		endpointText = addTextField("Endpoint:", endpoint, composite, TestFor.URL);
		defaultNetworkText = addTextField("Default Network:", defaultNetwork, composite, TestFor.NOT_EMPTY);
		vAppTemplatePatternText = addTextField("vApp Template file name pattern:", vAppTemplatePattern, composite, TestFor.NOT_EMPTY);
		
		addSection("vCloud credentials:", composite);

		// Username and password go into the inherited publicKeyText and privateKeyText fields,
		// which setAccountProperties reads back as IDENTITY and CREDENTIAL.
		publicKeyText = addTextField("Username:", identity, composite, TestFor.NOT_EMPTY);
		privateKeyText = addPasswordField("Password:", credential, composite, TestFor.NOT_EMPTY);
		// EMPTY_OR_FILE lets either SSH key path be left blank.
		publicKeyfileText = addFileBrowseField("SSH public key file:", publicKeyfile, composite, TestFor.EMPTY_OR_FILE);
		privateKeyfileText = addFileBrowseField("SSH private key file:", privateKeyfile, composite, TestFor.EMPTY_OR_FILE);
		
		addSection("Locations:", composite);
		
		customLocationsUrlText = addFileBrowseUrlField("Custom locations url:", customLocationsUrl, composite, TestFor.EMPTY_OR_URL);

		Button advanced = new Button(composite, SWT.BORDER);
		advanced.setText("Advanced Options...");
		advanced.addListener(SWT.Selection, new AdvancedPropertiesListener() {
			@Override
			public void handleEvent(Event event) {
				// LinkedHashMap keeps insertion order, so both maps list their keys in the same
				// order, and an empty TestFor array gives that key no test. Both maps are rebuilt
				// on every click.
				Map<String, TestFor[]> constraints = new LinkedHashMap<String, TestFor[]>();
				constraints.put("MONTEREY_NODE_PORT", new TestFor[]{ TestFor.INTEGER });
				constraints.put("MONTEREY_WEB_API_PORT", new TestFor[]{ TestFor.INTEGER });
				constraints.put("MONTEREY_WEB_API_PROTOCOL", new TestFor[]{ TestFor.NOT_EMPTY });
				constraints.put("MONTEREY_WEB_API_SSL_KEYSTORE", new TestFor[]{ TestFor.EMPTY_OR_FILE });
				constraints.put("MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD", new TestFor[]{ });
				constraints.put("MONTEREY_WEB_API_SSL_KEY_PASSWORD", new TestFor[]{ });
				constraints.put("MONTEREY_HUB_LPP_PORT", new TestFor[]{ TestFor.INTEGER });
				constraints.put("SSH_PORT", new TestFor[]{ TestFor.INTEGER });
				constraints.put("LOGGING_FILE_OVERRIDE", new TestFor[]{ });
				constraints.put("JCLOUDS_PROP_PROPERTY.jclouds.vcloud.timeout.task-complete", new TestFor[]{ TestFor.LONG });
				
				Map<String, String> labels = new LinkedHashMap<String, String>();
				labels.put("MONTEREY_NODE_PORT", "Monterey node port:");
				labels.put("MONTEREY_WEB_API_PORT", "Monterey web api port:");
				labels.put("MONTEREY_WEB_API_PROTOCOL", "Monterey web api protocol:");
				labels.put("MONTEREY_WEB_API_SSL_KEYSTORE", "Monterey web api SSL keystore:");
				labels.put("MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD", "Monterey web api SSL keystore password:");
				labels.put("MONTEREY_WEB_API_SSL_KEY_PASSWORD", "Monterey web api SSL key password:");
				labels.put("MONTEREY_HUB_LPP_PORT", "Monterey hub lpp port:");
				labels.put("SSH_PORT", "SSH port:");
				labels.put("LOGGING_FILE_OVERRIDE", "Logging file override:");
				labels.put("JCLOUDS_PROP_PROPERTY.jclouds.vcloud.timeout.task-complete", "Task Completion Timeout:");
				
				// Passes the current advancedProps in and replaces it with what the dialog
				// returns, so each opening starts from the previous result.
				advancedProps = showAdvancedPropertiesDialog(initialProps, advancedProps, constraints, labels);
			}});
		
		// Runs the page validator once with a null event right after the fields exist, so the
		// prefilled values are checked before any edit.
		pageValidator.handleEvent(null);
	}

	@Override
	public void setAccountProperties(Properties result) {
		// Overwrites these keys in result with the current field text; a blank field is written as
		// an empty string rather than removed.
		result.setProperty("PROVIDER", "vcloud");
		result.setProperty("IDENTITY", publicKeyText.getText());
		result.setProperty("CREDENTIAL", privateKeyText.getText());
		result.setProperty("IMAGE_PATTERN_OVERRIDE", vAppTemplatePatternText.getText());
		// A fixed value, written whatever the user entered.
		result.setProperty("JCLOUDS_PROP_PROPERTY.jclouds.iso3166-codes", "US-CA");
		result.setProperty("JCLOUDS_PROP_PROPERTY.jclouds.endpoint", endpointText.getText());
		result.setProperty("JCLOUDS_PROP_PROPERTY.jclouds.vcloud.defaults.network", defaultNetworkText.getText());
		result.setProperty("SSH_PUBLIC_KEY_FILE", publicKeyfileText.getText());
		result.setProperty("SSH_PRIVATE_KEY_FILE", privateKeyfileText.getText());
	}
}
