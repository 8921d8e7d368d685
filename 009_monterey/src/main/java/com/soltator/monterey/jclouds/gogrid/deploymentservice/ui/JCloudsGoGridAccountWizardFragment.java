/*
 * Builds the GoGrid account pane of a cloud account wizard. init passes the GoGrid defaults to the
 * inherited setup. contributeAccountSpecificPane builds key, shared secret and optional SSH key
 * file fields from initialProps, plus an Advanced Options button that fills advancedProps.
 * setAccountProperties writes the current field text back under the keys the pane read them from.
 * The inherited publicKeyText and privateKeyText fields hold the key and secret, and two SSH file
 * controls are declared here.
 */
package com.soltator.monterey.jclouds.gogrid.deploymentservice.ui;

import com.soltator.monterey.jclouds.gogrid.JCloudsGoGridAccountConfig;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers.ControlValidatingListener.TestFor;
import com.soltator.monterey.studio.clouds.ui.wizards.AbstractCloudAccountWizardFragment;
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

public class JCloudsGoGridAccountWizardFragment extends JCloudsAccountWizardFragment {

    /**
     * These are null until contributeAccountSpecificPane assigns them, and setAccountProperties
     * dereferences them.
     */
    private Text publicKeyfileText;
    private Text privateKeyfileText;

    @Override
    public void init(IWizardPage page, Properties props, SwtHelpers.ControlValidatingListener pageValidator) {
        Properties defaultProps = JCloudsGoGridAccountConfig.defaultProperties();
        setup("GoGrid", page, props, defaultProps, pageValidator);
    }

    @Override
    public String getProviderId() {
        // Here the same string serves as both the provider id and the PROVIDER value written in
        // setAccountProperties.
        return "gogrid";
    }

    @Override
    public void contributeAccountSpecificPane(Composite parent) {
        // A missing key yields an empty field; the key and secret then fail NOT_EMPTY, but the SSH
        // file fields still pass.
        String identity = initialProps.getProperty("IDENTITY", "");
        String credential = initialProps.getProperty("CREDENTIAL", "");
        String publicKeyfile = initialProps.getProperty("SSH_PUBLIC_KEY_FILE", "");
        String privateKeyfile = initialProps.getProperty("SSH_PRIVATE_KEY_FILE", "");
        
        Composite composite = createFragmentlayout(parent);

        addSection("GoGrid credentials:", composite);

        // The Key field carries IDENTITY and the Shared secret field carries CREDENTIAL, matching
        // the keys written back in setAccountProperties.
        publicKeyText = addTextField("Key:", 
                identity,
                composite, 
                TestFor.NOT_EMPTY);

        privateKeyText = addPasswordField("Shared secret:", 
        		credential,
                composite, 
                TestFor.NOT_EMPTY);
        
        // EMPTY_OR_FILE lets each SSH path be left blank; otherwise it must name an existing file.
        publicKeyfileText = addFileBrowseField("SSH public key file:", 
                publicKeyfile,
                composite, 
                TestFor.EMPTY_OR_FILE);

        privateKeyfileText = addFileBrowseField("SSH private key file:", 
        		privateKeyfile,
                composite, 
                TestFor.EMPTY_OR_FILE);

        Button advanced = new Button(composite, SWT.BORDER);
        advanced.setText("Advanced Options...");
        advanced.addListener(SWT.Selection, new AdvancedPropertiesListener() {
            @Override
            public void handleEvent(Event event) {
                // The key order here sets the order of both maps. INSTANCE_TYPE must be an integer
                // here, whereas the EC2 pane only requires it to be non-empty. The only check on
                // it is INTEGER, although its label gives 1 to 6. IMAGE_ID and
                // IMAGE_PATTERN_OVERRIDE are unchecked.
                Map<String, TestFor[]> constraints = new LinkedHashMap<String, TestFor[]>();
                constraints.put("IMAGE_ID", new TestFor[] {});
                constraints.put("IMAGE_PATTERN_OVERRIDE", new TestFor[] {});
                constraints.put("INSTANCE_TYPE", new TestFor[] {TestFor.INTEGER});
                constraints.put("MONTEREY_NODE_PORT", new TestFor[] {TestFor.INTEGER});
                constraints.put("MONTEREY_WEB_API_PORT", new TestFor[] {TestFor.INTEGER});
                constraints.put("MONTEREY_WEB_API_PROTOCOL", new TestFor[] {TestFor.NOT_EMPTY});
                constraints.put("MONTEREY_WEB_API_SSL_KEYSTORE", new TestFor[] {TestFor.EMPTY_OR_FILE});
                constraints.put("MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD", new TestFor[] {});     // TODO confusing that not compulsary
                constraints.put("MONTEREY_WEB_API_SSL_KEY_PASSWORD", new TestFor[] {});     // TODO confusing that not compulsary
                constraints.put("MONTEREY_HUB_LPP_PORT", new TestFor[] {TestFor.INTEGER});
                constraints.put("SSH_PORT", new TestFor[] {TestFor.INTEGER});
                constraints.put("LOGGING_FILE_OVERRIDE", new TestFor[] {TestFor.EMPTY_OR_FILE});
                
                // Each constraint key has a label with the same key, in the same order.
                Map<String, String> labels = new LinkedHashMap<String, String>(); 
                labels.put("IMAGE_ID", "Image id (override):");
                labels.put("IMAGE_PATTERN_OVERRIDE", "Image pattern (override):");
                labels.put("INSTANCE_TYPE", "Cloud server size (1 to 6):");
                labels.put("MONTEREY_NODE_PORT", "Monterey node port:");
                labels.put("MONTEREY_WEB_API_PORT", "Monterey web api port:");
                labels.put("MONTEREY_WEB_API_PROTOCOL", "Monterey web api protocol:");
                labels.put("MONTEREY_WEB_API_SSL_KEYSTORE", "Monterey web api SSL keystore:");
                labels.put("MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD", "Monterey web api SSL keystore password:");
                labels.put("MONTEREY_WEB_API_SSL_KEY_PASSWORD", "Monterey web api SSL key password:");
                labels.put("MONTEREY_HUB_LPP_PORT", "Monterey hub lpp port:");
                labels.put("SSH_PORT", "SSH port:");
                labels.put("LOGGING_FILE_OVERRIDE", "Logging file override:");
                
                // The current advancedProps go in with initialProps, and whatever the dialog
                // returns replaces advancedProps on each click.
                JCloudsGoGridAccountWizardFragment.this.advancedProps = showAdvancedPropertiesDialog(JCloudsGoGridAccountWizardFragment.this.initialProps,
                        JCloudsGoGridAccountWizardFragment.this.advancedProps, constraints, labels);
            }});

        // Triggers validation once, after every control exists, so the prefilled values are judged
        // at once.
        pageValidator.handleEvent(null);
    }

    @Override
    public void setAccountProperties(Properties result) {
        // The SSH file paths are written even when blank, because their fields accept an empty
        // value.
        result.setProperty("PROVIDER", "gogrid");
        result.setProperty("IDENTITY", publicKeyText.getText());
        result.setProperty("CREDENTIAL", privateKeyText.getText());
        result.setProperty("SSH_PUBLIC_KEY_FILE", publicKeyfileText.getText());
        result.setProperty("SSH_PRIVATE_KEY_FILE", privateKeyfileText.getText());
    }

}
