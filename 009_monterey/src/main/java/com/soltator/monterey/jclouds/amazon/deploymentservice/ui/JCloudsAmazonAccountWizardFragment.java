/*
 * Builds the Amazon EC2 account pane of a cloud account wizard. init hands the EC2 default
 * properties and a display name to the inherited setup. contributeAccountSpecificPane then creates
 * credential and SSH key fields prefilled from initialProps, plus an Advanced Options button.
 * setAccountProperties copies the fields' current text back under the same keys it read, so a
 * saved account reopens with its values. Advanced settings are kept apart in advancedProps, which
 * the advanced dialog's result replaces.
 */
package com.soltator.monterey.jclouds.amazon.deploymentservice.ui;

import com.soltator.monterey.jclouds.amazon.JCloudsAmazonAccountConfig;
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

public class JCloudsAmazonAccountWizardFragment extends JCloudsAccountWizardFragment {

    @Override
    public void init(IWizardPage page, Properties props, SwtHelpers.ControlValidatingListener pageValidator) {
        // The provider defaults come from the EC2 account config and go to setup along with the
        // caller's props.
        Properties defaultProps = JCloudsAmazonAccountConfig.defaultProperties();
        setup("Amazon EC2", page, props, defaultProps, pageValidator);
    }

    @Override
    public String getProviderId() {
        // This differs from the PROVIDER value that setAccountProperties writes, which is aws-ec2
        // without the prefix.
        return "jclouds.aws-ec2";
    }

    @Override
    public void contributeAccountSpecificPane(Composite parent) {
        // Each lookup falls back to the empty string, so a key missing from initialProps shows an
        // empty field, which the NOT_EMPTY checks below reject until it is filled.
        String identity = initialProps.getProperty("IDENTITY", "");
        String credential = initialProps.getProperty("CREDENTIAL", "");
        String sshPrivateKey = initialProps.getProperty("SSH_PRIVATE_KEY_FILE", "");
        String sshPublicKey = initialProps.getProperty("SSH_PUBLIC_KEY_FILE", "");
        
        Composite composite = createFragmentlayout(parent);

        addSection("Amazon EC2 credentials:", composite);

        // The controls are kept in fields because setAccountProperties reads their text later; the
        // Public key field carries IDENTITY and the Private key field carries CREDENTIAL.
        publicKeyText = addTextField("Public key:", 
                identity,
                composite, 
                TestFor.NOT_EMPTY);

        privateKeyText = addPasswordField("Private key:", 
        		credential,
                composite, 
                TestFor.NOT_EMPTY);

        // Both SSH key paths must be non-empty and name an existing file, whereas the GoGrid pane
        // lets them stay blank.
        sshPublicKeyText = addFileBrowseField("SSH Public key file:", 
                sshPublicKey,
                composite, 
                TestFor.NOT_EMPTY, TestFor.FILE_EXISTS);

        sshPrivateKeyText = addFileBrowseField("SSH Private key file:", 
        		sshPrivateKey,
                composite, 
                TestFor.NOT_EMPTY, TestFor.FILE_EXISTS);

        Button advanced = new Button(composite, SWT.BORDER);
        advanced.setText("Advanced Options...");
        advanced.addListener(SWT.Selection, new AdvancedPropertiesListener() {
            @Override
            public void handleEvent(Event event) {
                // LinkedHashMap keeps insertion order, so constraints and labels list the same
                // keys in the same sequence. An empty TestFor array leaves a property unchecked,
                // INTEGER applies to the port numbers, and EMPTY_OR_FILE accepts either a blank
                // value or an existing file.
                Map<String,TestFor[]> constraints = new LinkedHashMap<String, SwtHelpers.ControlValidatingListener.TestFor[]>();
                constraints.put("INSTANCE_TYPE", new TestFor[] {TestFor.NOT_EMPTY});
                constraints.put("IMAGE_ID", new TestFor[] {});
                constraints.put("IMAGE_OWNER", new TestFor[] {});
                constraints.put("MONTEREY_NODE_PORT", new TestFor[] {TestFor.INTEGER});
                constraints.put("MONTEREY_WEB_API_PORT", new TestFor[] {TestFor.INTEGER});
                constraints.put("MONTEREY_WEB_API_PROTOCOL", new TestFor[] {TestFor.NOT_EMPTY});
                constraints.put("MONTEREY_WEB_API_SSL_KEYSTORE", new TestFor[] {TestFor.EMPTY_OR_FILE});
                constraints.put("MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD", new TestFor[] {});                // TODO confusing that not compulsary
                constraints.put("MONTEREY_WEB_API_SSL_KEY_PASSWORD", new TestFor[] {});                     // TODO confusing that not compulsary
                constraints.put("MONTEREY_HUB_LPP_PORT", new TestFor[] {TestFor.INTEGER});
                constraints.put("SSH_PORT", new TestFor[] {TestFor.INTEGER});
                constraints.put("LOGGING_FILE_OVERRIDE", new TestFor[] {TestFor.EMPTY_OR_FILE});
                
                // Every key in constraints has a matching label here.
                Map<String, String> labels = new LinkedHashMap<String, String>(); 
                labels.put("INSTANCE_TYPE", "Instance size:");
                labels.put("IMAGE_ID", "Image id (override):");
                labels.put("IMAGE_OWNER", "Image owner (optional):");
                labels.put("MONTEREY_NODE_PORT", "Monterey node port:");
                labels.put("MONTEREY_WEB_API_PORT", "Monterey web api port:");
                labels.put("MONTEREY_WEB_API_PROTOCOL", "Monterey web api protocol:");
                labels.put("MONTEREY_WEB_API_SSL_KEYSTORE", "Monterey web api SSL keystore:");
                labels.put("MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD", "Monterey web api SSL keystore password:");
                labels.put("MONTEREY_WEB_API_SSL_KEY_PASSWORD", "Monterey web api SSL key password:");
                labels.put("MONTEREY_HUB_LPP_PORT", "Monterey hub lpp port:");
                labels.put("SSH_PORT", "SSH port:");
                labels.put("LOGGING_FILE_OVERRIDE", "Logging file override:");
                
                // The outer instance is named explicitly because this runs inside the anonymous
                // listener. Each click passes in the current advancedProps with initialProps, and
                // the dialog's return value replaces advancedProps.
                JCloudsAmazonAccountWizardFragment.this.advancedProps = showAdvancedPropertiesDialog(JCloudsAmazonAccountWizardFragment.this.initialProps,
                        JCloudsAmazonAccountWizardFragment.this.advancedProps, constraints, labels);
            }});

        // This runs once with a null event after every field exists, so the prefilled values are
        // checked before the user edits anything.
        pageValidator.handleEvent(null);
    }

    @Override
    public void setAccountProperties(Properties result) {
        // This reads controls created in contributeAccountSpecificPane, so that method must have
        // run first; PROVIDER is written as aws-ec2 whatever was loaded.
        result.setProperty("PROVIDER", "aws-ec2");
        result.setProperty("IDENTITY", publicKeyText.getText());
        result.setProperty("CREDENTIAL", privateKeyText.getText());
        result.setProperty("SSH_PUBLIC_KEY_FILE", sshPublicKeyText.getText());
        result.setProperty("SSH_PRIVATE_KEY_FILE", sshPrivateKeyText.getText());
    }
}
