/*
 * Builds the simulator-specific part of a cloud-account wizard: init hands the page, the caller's
 * properties and the simulator defaults to the shared setup, contributeAccountSpecificPane fills
 * labelled text fields from initialProps, and setAccountProperties copies the hostname and port
 * fields back into a Properties object. The two Text fields are created only by
 * contributeAccountSpecificPane, so that method must run before setAccountProperties.
 */
package com.soltator.monterey.studio.clouds.simulator.ui;

import com.soltator.monterey.clouds.simulator.SimulatorAccountConfig;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers;
import com.soltator.monterey.studio.clouds.ui.wizards.AbstractCloudAccountWizardFragment;

import java.util.Properties;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SimulatorAccountWizardFragment extends AbstractCloudAccountWizardFragment {

    public static final String PLUGIN_ID = "com.soltator.monterey.studio.clouds.simulator";
    
    private Text preferredHostnameText;
    private Text montereyWebApiPortText;

    @Override
    public void init(IWizardPage page, Properties props, SwtHelpers.ControlValidatingListener pageValidator) {
        Properties defaultProps = SimulatorAccountConfig.defaultProperties();
        setup("Simulator", page, props, defaultProps, pageValidator);
    }
    
    public String getProviderId() {
        return "simulator";
    }

    @Override
    public void contributeAccountSpecificPane(Composite parent) {
        String preferredHostname = initialProps.getProperty("PREFERRED_HOSTNAME", "");
        // A stored port must be a plain integer or parseInt throws NumberFormatException; if it is
        // absent, 8080 is used, and a stored "08080" is shown as "8080".
        int montereyWebApiPort = Integer.parseInt(initialProps.getProperty("MONTEREY_WEB_API_PORT", Integer.toString(8080)));
        String customLocationsUrl = initialProps.getProperty("CUSTOM_LOCATIONS", "");
        
        Composite composite = createFragmentlayout(parent);

        addSection("Simulator:", composite);
        preferredHostnameText = addTextField("Preferred hostname:", preferredHostname, composite);
        // The INTEGER test lets the page validator flag a non-numeric port before it reaches
        // setAccountProperties.
        montereyWebApiPortText = addTextField("Monterey web-api port:", Integer.toString(montereyWebApiPort), composite, SwtHelpers.ControlValidatingListener.TestFor.INTEGER);
        
        addSection("Locations:", composite);
        customLocationsUrlText = addTextField("Custom locations URL (override):", customLocationsUrl, composite, SwtHelpers.ControlValidatingListener.TestFor.EMPTY_OR_URL);
    }

    @Override
    public void setAccountProperties(Properties result) {
        // Writes the field text unchanged, so an empty hostname field stores an empty string.
        result.setProperty("PREFERRED_HOSTNAME", preferredHostnameText.getText());
        result.setProperty("MONTEREY_WEB_API_PORT", montereyWebApiPortText.getText());
    }
}
