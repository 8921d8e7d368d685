/*
 * Contract for a provider's extension class. CloudAccountWizard instantiates it, matches
 * getProviderId against mementos, and on finish reads its properties, locations URL and id.
 */
package com.soltator.monterey.studio.clouds.ui.wizards;

import com.soltator.monterey.studio.clouds.ui.SwtHelpers;

import java.util.Properties;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Composite;

public interface CloudAccountWizardFragment {

    void init(IWizardPage page, Properties properties, SwtHelpers.ControlValidatingListener pageValidator);

	void contributeAccountSpecificPane(Composite parent);

    Properties getAccountProperties();

	String getCustomLocationsUrl();

	String getProviderId();

}
