/*
 * Registers default values in the management console's preference store for the application
 * descriptor, the control plane connection, workrate reporting and the placement policies. Several
 * policy defaults are copied from the policies' own newDefault() parameter objects rather than
 * written as literals, so the console starts from the same values the policy classes use. Only
 * defaults are set here; a value the user has saved in the store takes precedence when it is read
 * back.
 */
package com.soltator.monterey.management.swt.prefs;

import com.soltator.monterey.control.controltool.CdmPreferenceConstants;
import com.soltator.monterey.management.swt.ManagementConsoleActivator;
import com.soltator.monterey.network.control.policy.InterGeographyLatencyPolicy;
import com.soltator.monterey.network.control.policy.NodePoolElasticityParameters;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * Used as the default control plane extension id below.
	 */
	public static final String CONTROL_PLANE_DMN_LOCAL_HOST_AND_JVM = "com.soltator.monterey.controlplane.localhost";
	

	/**
	 * Display labels for workrate reporting choices; the stored period default further down is a
	 * plain integer, not one of these strings.
	 */
	public static final String WORKRATE_REPORTING_OFF = "Off";
	public static final String WORKRATE_REPORTING_200MS = "Every 200 ms";
	public static final String WORKRATE_REPORTING_500MS = "Every 500 ms";
	public static final String WORKRATE_REPORTING_1S = "Every 1 s";
	public static final String WORKRATE_REPORTING_5S = "Every 5 s";
	public static final String WORKRATE_REPORTING_10S = "Every 10 s";
	public static final String WORKRATE_REPORTING_30S = "Every 30 s";
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences
	 * ()
	 */
	
	public void initializeDefaultPreferences() {
		// Relies on the activator singleton already being started, since getDefault() supplies the
		// store.
		IPreferenceStore store = ManagementConsoleActivator.getDefault().getPreferenceStore();

		store.setDefault("monterey.application.descriptor", "");
		store.setDefault("monterey.application.bundlePaths", "");

		// Without a saved choice, the console selects the local-host control plane extension.
		store.setDefault(CdmPreferenceConstants.CONTROL_PLANE_EXTENSION, CONTROL_PLANE_DMN_LOCAL_HOST_AND_JVM);
		// Stored as an int, so it must be read back with getInt rather than getString.
		store.setDefault("cdm.prefs.control.workrateReporting.period", 500);
		store.setDefault("cdm.prefs.local.ip", "");
		// Remote control plane connection defaults apply only when the remote extension is chosen
		// and no user value is saved.
		store.setDefault(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_URL, "http://control-plane.example:8080/");
		store.setDefault(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_USERNAME, "username");
		store.setDefault(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_PASSWORD, "password");

		// A double default of 1.0; read it with getDouble.
		store.setDefault("cdm.policy.watermark.scalingFactor", 1.0);
		
		// Inter Geography latency
		InterGeographyLatencyPolicy.InterGeographyLatencyParameters policyInterGeoDefault = InterGeographyLatencyPolicy.InterGeographyLatencyParameters.newDefault();
		// Each intergeo trigger default mirrors the matching field of the policy's default
		// parameters, so changing those parameters changes what this preference shows on first
		// use.
		store.setDefault("cdm.policy.intergeo.trigger.percentTotal", policyInterGeoDefault.triggerPercentTotal);
		store.setDefault("cdm.policy.intergeo.trigger.percentTotal.deltaAbove", policyInterGeoDefault.triggerDeltaAbovePercentTotal);
		store.setDefault("cdm.policy.intergeo.trigger.absoluteTotal", policyInterGeoDefault.triggerAbsoluteTotal);
		store.setDefault("cdm.policy.intergeo.trigger.percentMajority", policyInterGeoDefault.triggerPercentMajority);
		store.setDefault("cdm.policy.intergeo.trigger.percentMajority.deltaAbove", policyInterGeoDefault.triggerDeltaAbovePercentMajority);
		store.setDefault("cdm.policy.intergeo.trigger.absoluteMajority", policyInterGeoDefault.triggerAbsoluteMajority);
		// Excluded geographies default to an empty string.
		store.setDefault("cdm.policy.intergeo.excluded", "");
		
		// Node pool elasticity policy
		NodePoolElasticityParameters policyNodePoolElasticityDefault = NodePoolElasticityParameters.newDefault();
		// Elasticity defaults likewise come from NodePoolElasticityParameters.newDefault(); the
		// inactivity period field is in milliseconds, as its name shows.
		store.setDefault("cdm.policy.nodePoolElasticity.minHotSpares", policyNodePoolElasticityDefault.minHotSpares);
		store.setDefault("cdm.policy.nodePoolElasticity.minInactivityPeriod", policyNodePoolElasticityDefault.minInactivityPeriodMillis);
		store.setDefault("cdm.policy.nodePoolElasticity.releaseRatePerSec", policyNodePoolElasticityDefault.releaseRatePerSec);
		store.setDefault("cdm.policy.nodePoolElasticity.checkPeriod", policyNodePoolElasticityDefault.checkPeriod);
		
		// Geographic cost and latency settings both start as empty strings.
		store.setDefault("cdm.prefs.geoCost", "");
		store.setDefault("cdm.prefs.latency", "");
		
	}
}
