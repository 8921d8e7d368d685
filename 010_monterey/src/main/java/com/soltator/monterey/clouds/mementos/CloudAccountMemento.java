package com.soltator.monterey.clouds.mementos;

import java.util.Properties;

public class CloudAccountMemento extends AbstractMemento {

    /**
     * Static, so the version belongs to the class and is not a field of any memento.
     */
    public static String getVersion() {
        return "1.0.0";
    }

    private String providerId;
    /**
     * Starts empty rather than null, so a new memento's getProviderProperties can be read and
     * filled straight away.
     */
    private Properties providerProperties = new Properties();
    private String customLocationsUrl;

    /**
     * Not called from Java code shown here; leaves the id null.
     */
    @SuppressWarnings("unused")
    private CloudAccountMemento() {
        super();
    }

    public CloudAccountMemento(String id) {
        super(id);
    }

    /** Accounts are always persisted. */
    @Override
    public boolean isTransient() {
        return false;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public Properties getProviderProperties() {
        return providerProperties;
    }

    public void setProviderProperties(Properties providerProperties) {
        this.providerProperties = providerProperties;
    }

    public String getCustomLocationsUrl() {
        return customLocationsUrl;
    }

    public void setCustomLocationsUrl(String customLocationsUrl) {
        this.customLocationsUrl = customLocationsUrl;
    }

    /**
     * Takes over the other memento's settings; the id is not changed.
     */
    public void reconfigure(CloudAccountMemento memento) {
        // Goes through the setter, so the display name is taken over like the other settings.
        setDisplayName(memento.getDisplayName());
        this.providerId = memento.providerId;
        // The other memento's Properties object is shared, not copied: later changes through
        // either memento show in both.
        this.providerProperties = memento.providerProperties;
        this.customLocationsUrl = memento.customLocationsUrl;
    }
}
