/*
 * Abstract base shared by jclouds account fragments, carrying only a plugin identifier constant.
 */
package com.soltator.monterey.studio.jclouds;

import com.soltator.monterey.studio.clouds.ui.wizards.AbstractCloudAccountWizardFragment;

public abstract class JCloudsAccountWizardFragment extends AbstractCloudAccountWizardFragment {

	public static final String PLUGIN_ID = "com.soltator.monterey.studio.jclouds";
}
