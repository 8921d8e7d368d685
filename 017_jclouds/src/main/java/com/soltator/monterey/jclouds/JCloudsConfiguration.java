package com.soltator.monterey.jclouds;

import java.io.Serializable;
import java.util.Properties;

/**
 * What is needed to reach a jclouds compute provider (provider, identity, credential, property
 * overrides) and to choose the VMs to start there (hardware, image and minimum RAM).
 */
public class JCloudsConfiguration implements Serializable {

    /**
     * Keep this value unchanged as long as the serialized form stays compatible, or stored
     * configurations will no longer deserialize.
     */
    private static final long serialVersionUID = -6460405564720848215L;

    public static class Builder {
        private final String provider;
        private final String identity;
        private String credential;
        private Properties overrides;
        private Properties restProperties;
        private String hardwareId;
        private String imageId;
        private String imagePattern;
        private String imageVersionPattern;
        private String imageOwner;
        /**
         * 0 when not set, which getMinRam treats as no minimum.
         */
        private int minRam;
        private String vcloudIpAddressAllocationMode;

        /**
         * Provider and identity are required. Every other field is optional: it stays null, or 0
         * for minRam, unless set.
         */
        public Builder(String provider, String identity) {
            this.provider = provider;
            this.identity = identity;
        }

        public Builder credential(String val) {
            credential = val;
            return this;
        }

        /** jclouds properties, e.g. jclouds.endpoint, passed to the compute-service context. */
        public Builder overrides(Properties val) {
            // The same Properties object is kept, not copied, so later changes by the caller show
            // through the built configuration.
            overrides = val;
            return this;
        }

        public Builder restProperties(Properties val) {
            restProperties = val;
            return this;
        }

        public Builder hardwareId(String val) {
            hardwareId = val;
            return this;
        }

        public Builder imageId(String val) {
            imageId = val;
            return this;
        }

        /** A regex matched against the image name or description. */
        public Builder imagePattern(String val) {
            imagePattern = val;
            return this;
        }

        public Builder imageVersionPattern(String val) {
            imageVersionPattern = val;
            return this;
        }

        public Builder imageOwner(String val) {
            imageOwner = val;
            return this;
        }

        public Builder minRam(int val) {
            minRam = val;
            return this;
        }

        public Builder vcloudIpAddressAllocationMode(String val) {
            vcloudIpAddressAllocationMode = val;
            return this;
        }

        /**
         * Nothing is checked here. Each call makes a new configuration, so the builder can be
         * changed and built again without affecting configurations already built, apart from the
         * shared Properties objects.
         */
        public JCloudsConfiguration build() {
            return new JCloudsConfiguration(this);
        }
    }

    private final String provider;
    private final String identity;
    private final String credential;
    private final Properties overrides;
    private final Properties restProperties;
    private final String hardwareId;
    private final String imageId;
    private final String imagePattern;
    private final String imageVersionPattern;
    private final String imageOwner;
    private final int minRam;
    private final String vcloudIpAddressAllocationMode;

    /**
     * Copies the builder's fields one by one. Changes made to the builder after this point do not
     * reach this object.
     */
    private JCloudsConfiguration(Builder builder) {
        provider = builder.provider;
        identity = builder.identity;
        credential = builder.credential;
        overrides = builder.overrides;
        restProperties = builder.restProperties;
        hardwareId = builder.hardwareId;
        imageId = builder.imageId;
        imagePattern = builder.imagePattern;
        imageVersionPattern = builder.imageVersionPattern;
        imageOwner = builder.imageOwner;
        minRam = builder.minRam;
        vcloudIpAddressAllocationMode = builder.vcloudIpAddressAllocationMode;
    }

    /** The jclouds provider (or api) id, e.g. aws-ec2. */
    public String getProvider() {
        return provider;
    }

    public String getIdentity() {
        return identity;
    }

    public String getCredential() {
        return credential;
    }

    public Properties getOverrides() {
        return overrides;
    }

    public Properties getRestProperties() {
        return restProperties;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public String getImageId() {
        return imageId;
    }

    public String getImagePattern() {
        return imagePattern;
    }

    public String getImageVersionPattern() {
        return imageVersionPattern;
    }

    public String getImageOwner() {
        return imageOwner;
    }

    /** In MB; 0 for no minimum. */
    public int getMinRam() {
        return minRam;
    }

    public String getVcloudIpAddressAllocationMode() {
        return vcloudIpAddressAllocationMode;
    }

    @Override
    public String toString() {
        // Leaves out the credential, overrides, REST properties and other fields, so the
        // credential does not appear where configurations are logged.
        return "JCloudsConfiguration[provider="+provider+"; identity="+identity+"; hardwareId="+hardwareId+"; imageId="+imageId+"; imagePattern="+imagePattern+"]";
    }
}
