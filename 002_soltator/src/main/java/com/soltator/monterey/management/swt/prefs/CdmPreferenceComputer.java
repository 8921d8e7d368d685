package com.soltator.monterey.management.swt.prefs;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Computes a preference taking into account application descriptor and user 
 * settings.
 * <p>
 * In order of decreasing significance, variables will be taken from:
 *   - The "set" application descriptor entry (if exists, must be explicitly "set")
 *   - The preference store
 *   - The "non-null" application descriptor entry
 *   - The preference store's default value
 *
 */
public class CdmPreferenceComputer 
{
	/**
	 * Lookup order follows the class comment; the application descriptor lookups currently always
	 * yield null, so in practice values come from the store.
	 */
	IPreferenceStore store;
	
	public CdmPreferenceComputer(IPreferenceStore store)
	{
		this.store = store;
	}
	
	public String get(String key)
	{
		String result;
		
		if(doesAppDescriptorDefineValueAndDisableOverride(key))
		{
			// 1, 2, 3, 4 CASE
			result = getAppDescriptorDefinedValue(key);
			// Empty strings count as unset, so lookup moves on to the next source.
			if(isSet(result)) return result;
		}
		result = store.getString(key);
		// 2, 3, 4 CASE
		if(isSet(result)) return result;
		result = getAppDescriptorDefinedValue(key);
		// 3, 4 CASE
		if(isSet(result)) return result;		
		result = store.getDefaultString(key);
		// 4 CASE
		if(isSet(result)) return result;
		
		// Null only when no source has a non-empty value, including the store default.
		return null;
	}
	
	// FIXME return max long in default?
	public long get(String key, long defaultValue)
	{
		String result;
		
		// A JVM system property takes precedence here, and this long form is the only lookup that
		// checks one. Its value must parse as a long or NumberFormatException is thrown.
		result = System.getProperty(key);
		if(isSet(result)) return Long.parseLong(result);

		if(doesAppDescriptorDefineValueAndDisableOverride(key))
		{
			// 1, 2, 3, 4 CASE
			result = getAppDescriptorDefinedValue(key);
			if(isSet(result)) return Long.parseLong(result);
		}
		// store.contains covers a stored value or a default; if neither exists, the caller's
		// default is returned.
		if(store.contains(key)) return store.getLong(key);
		else return defaultValue;
	}
	
	/**
	 * FIXME fill this in
	 */
	private String getAppDescriptorDefinedValue(String key)
	{
		return null;
	}
	
	/**
	 * FIXME fill this in
	 */
	private boolean doesAppDescriptorDefineValueAndDisableOverride(String key)
	{
		return isSet(getAppDescriptorDefinedValue(key));
	}
	
	private boolean isSet(String explicit)
	{
		if(explicit != null && explicit.length() > 0) return true;
		else return false;
	}
	
	public String getDeploymentDescriptorPath() {
		String descriptorName = get("monterey.application.descriptor");
		// A value of only whitespace is treated the same as no value.
		return descriptorName == null || descriptorName.trim().length()==0 ? null : descriptorName;
	}
	
	public String getAppBundlePaths() {
		String bundlePaths = get("monterey.application.bundlePaths");
		return bundlePaths == null || bundlePaths.trim().length()==0 ? null : bundlePaths;
	}
}
