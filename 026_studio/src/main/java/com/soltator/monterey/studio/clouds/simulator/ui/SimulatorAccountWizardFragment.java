/*
 * Builds the simulator-specific part of the cloud-account wizard page and copies the entered
 * values back into account properties. init passes the simulator defaults and the page validator
 * to the base fragment's setup. contributeAccountSpecificPane prefills its text fields from
 * initialProps. setAccountProperties later reads those fields, so the pane must have been built
 * first.
 */
package com.soltator.monterey.studio.clouds.simulator.ui;

import com.soltator.monterey.studio.clouds.simulator.SimulatorAccountConfig;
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

    @Override
    public String getProviderId() {
        return "simulator";
    }

    @Override
    public void contributeAccountSpecificPane(Composite parent) {
        // A missing hostname or locations URL shows as an empty field.
        String preferredHostname = initialProps.getProperty("PREFERRED_HOSTNAME", "");
        // With no stored port the field shows "8080"; a stored value that is not an integer makes
        // parseInt throw NumberFormatException.
        int montereyWebApiPort = Integer.parseInt(initialProps.getProperty("MONTEREY_WEB_API_PORT", Integer.toString(8080)));
        String customLocationsUrl = initialProps.getProperty("CUSTOM_LOCATIONS", "");
        
        Composite composite = createFragmentlayout(parent);

        addSection("Simulator:", composite);
        preferredHostnameText = addTextField("Preferred hostname:", preferredHostname, composite);
        montereyWebApiPortText = addTextField("Monterey web-api port:", Integer.toString(montereyWebApiPort), composite, SwtHelpers.ControlValidatingListener.TestFor.INTEGER);

        addSection("Locations:", composite);
        // customLocationsUrlText is inherited from the base fragment
        customLocationsUrlText = addTextField("Custom locations URL (override):", customLocationsUrl, composite, SwtHelpers.ControlValidatingListener.TestFor.EMPTY_OR_URL);
    }

    @Override
    public void setAccountProperties(Properties result) {
        result.setProperty("PREFERRED_HOSTNAME", preferredHostnameText.getText());
        // The port is stored as the raw field text, which the INTEGER test on this field checks.
        result.setProperty("MONTEREY_WEB_API_PORT", montereyWebApiPortText.getText());
    }
}
