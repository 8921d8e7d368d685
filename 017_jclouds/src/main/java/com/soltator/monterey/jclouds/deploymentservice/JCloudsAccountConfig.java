/*
 * Holds a jclouds cloud account's settings and converts them to and from java.util.Properties. The
 * Properties constructor reads provider, credentials, image and hardware choices, SSH keys and two
 * prefixed property groups. It loads key text from files when only a path is given and packs the
 * rest into a JCloudsConfiguration through its builder. toProperties writes the settings back
 * under the same keys, skipping unset values. generateResourceProvisionerConf builds the
 * provisioner's properties and always re-reads key files. publicAccessKey and secretAccessKey are
 * set only through setters.
 */
package com.soltator.monterey.jclouds.deploymentservice;

import com.soltator.monterey.clouds.AccountConfig;
import com.soltator.monterey.jclouds.JCloudsConfiguration;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class JCloudsAccountConfig extends AccountConfig {

    private static final long serialVersionUID = 2345025944323736402L;

    /**
     * Selects which image attribute the image pattern applies to; the Amazon deployment service
     * returns DESCRIPTION.
     */
    public static enum ImagePatternType {
        NAME,
        DESCRIPTION;
    }

    /**
     * Regex fragments: the dots are escaped, so DEFAULT_IMAGE_PATTERN matches any text containing
     * "com.soltator.monterey/3.3".
     */
    public static final String DEFAULT_VERSION = "3\\.3";
    public static final String DEFAULT_IMAGE_PREFIX = "com\\.soltator\\.monterey/";
    public static final String DEFAULT_IMAGE_PATTERN = ".*" + DEFAULT_IMAGE_PREFIX + DEFAULT_VERSION + ".*";

    public static final String ROOT_USERNAME = "root";
    public static final String USERNAME = "monty";
    public static final String USER_HOME = "/home/users/monty";
    public static final String MONTEREY_HOME = "/home/monterey";

    public static final String IMAGE_ID_PROPERTY = "IMAGE_ID";
    public static final String IMAGE_PATTERN_OVERRIDE_PROPERTY = "IMAGE_PATTERN_OVERRIDE";
    /**
     * Same string as IMAGE_ID_PROPERTY, so generateResourceProvisionerConf writes the image id
     * under the key the constructor reads.
     */
    public static final String IMAGE_ID = "IMAGE_ID";

    public static final String IMAGE_OWNER_PROPERTY = "IMAGE_OWNER";
    public static final String MIN_RAM_PROPERTY = "MIN_RAM";
    public static final String VCLOUD_IP_ADDRESS_ALLOCATION_MODE_PROPERTY = "VCLOUD_IP_ADDRESS_ALLOCATION_MODE";

    public static final String MONTEREY_NETWORK_HOME_PROPERTY = "MONTEREY_NETWORK_HOME";

    /**
     * Keys with these prefixes are collected into the REST properties and jclouds overrides with
     * the prefix stripped, and are written back with it; for example REST_PROPERTY.timeout=30
     * becomes timeout=30.
     */
    public static final String REST_PROPERTY_PREFIX = "REST_PROPERTY.";
    public static final String JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX = "JCLOUDS_PROP_PROPERTY.";

    /**
     * The no-arg instance has a null cloudConfig and null keys, so the result holds only what the
     * superclass writes.
     */
    public static Properties defaultProperties() {
        return new JCloudsAccountConfig().toProperties();
    }

    /**
     * Null only after the no-arg constructor; toProperties checks for null, but
     * generateResourceProvisionerConf dereferences it, so it must be set before that call.
     */
    protected JCloudsConfiguration cloudConfig;
    /**
     * The two access keys are neither read from nor written to Properties; the Amazon service
     * exports them into the remote profile.
     */
    protected String publicAccessKey;
    protected String secretAccessKey;

    /**
     * A key can be given as a file path, as inline text or both; when both are given, the
     * constructor keeps the inline text.
     */
    protected File sshPublicKeyFile;
    protected File sshPrivateKeyFile;
    protected String sshPublicKey;
    protected String sshPrivateKey;

    public JCloudsAccountConfig() {
    }

    public JCloudsAccountConfig(Properties props) {
        super(props);

        String provider = props.getProperty("PROVIDER");
        String identity = props.getProperty("IDENTITY");
        String credential = props.getProperty("CREDENTIAL");
        String hardwareId = props.getProperty("INSTANCE_TYPE");
        String imageId = props.getProperty(IMAGE_ID_PROPERTY);
        String imagePatternOverride = props.getProperty(IMAGE_PATTERN_OVERRIDE_PROPERTY);
        String imageOwner = props.getProperty(IMAGE_OWNER_PROPERTY);
        // An absent MIN_RAM means 0. A present but empty or non-numeric value throws
        // NumberFormatException.
        int minRam = Integer.parseInt(props.getProperty(MIN_RAM_PROPERTY, "0"));
        String vcloudIpAddressAllocationMode = props.getProperty(VCLOUD_IP_ADDRESS_ALLOCATION_MODE_PROPERTY);
        this.sshPrivateKeyFile = (props.getProperty("SSH_PRIVATE_KEY_FILE") != null)
                ? new File(props.getProperty("SSH_PRIVATE_KEY_FILE"))
                : null;
        this.sshPublicKeyFile = (props.getProperty("SSH_PUBLIC_KEY_FILE") != null)
                ? new File(props.getProperty("SSH_PUBLIC_KEY_FILE"))
                : null;

        this.sshPrivateKey = props.getProperty("SSH_PRIVATE_KEY");
        this.sshPublicKey = props.getProperty("SSH_PUBLIC_KEY");

        // Precedence: a non-empty IMAGE_ID clears the pattern, otherwise a non-empty override is
        // used, otherwise the default; e.g. IMAGE_ID="" and IMAGE_PATTERN_OVERRIDE="" yield
        // DEFAULT_IMAGE_PATTERN.
        String imagePattern;
        if (imageId != null && imageId.length() > 0) {
            imagePattern = null;
        } else if (imagePatternOverride != null && imagePatternOverride.length() > 0) {
            imagePattern = imagePatternOverride;
        } else {
            imagePattern = DEFAULT_IMAGE_PATTERN;
        }

        // The file is read only when no inline text was given, decoded with the platform default
        // charset. A read failure, including a missing file, ends construction through
        // ExceptionUtils.throwRuntime.
        if (this.sshPrivateKeyFile != null && this.sshPrivateKey == null) {
            try {
                byte[] data = StreamUtils.getBytesFromStream(new FileInputStream(this.sshPrivateKeyFile));
                this.sshPrivateKey = new String(data);
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime("Exception while reading " + this.sshPrivateKeyFile, e);
            }
        }
        if (this.sshPublicKeyFile != null && this.sshPublicKey == null) {
            try {
                byte[] data = StreamUtils.getBytesFromStream(new FileInputStream(sshPublicKeyFile));
                this.sshPublicKey = new String(data);
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime("Exception while reading " + sshPublicKeyFile, e);
            }
        }

        // Properties.propertyNames also yields keys from the defaults of props, so prefixed
        // entries held there are collected too.
        Properties restProperties = new Properties();
        for (Enumeration<?> enumeration = props.propertyNames(); enumeration.hasMoreElements(); ) {
            String rawKey = (String) enumeration.nextElement();
            if (rawKey.startsWith(REST_PROPERTY_PREFIX)) {
                String key = rawKey.substring(REST_PROPERTY_PREFIX.length());
                String val = props.getProperty(rawKey);
                restProperties.setProperty(key, val);
            }
        }
        Properties overrides = new Properties();
        for (Enumeration<?> enumeration = props.propertyNames(); enumeration.hasMoreElements(); ) {
            String rawKey = (String) enumeration.nextElement();
            if (rawKey.startsWith(JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX)) {
                String key = rawKey.substring(JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX.length());
                String val = props.getProperty(rawKey);
                overrides.setProperty(key, val);
            }
        }

        this.cloudConfig = new JCloudsConfiguration.Builder(provider, identity)
                .credential(credential)
                .hardwareId(hardwareId)
                .overrides(overrides)
                .imageId(imageId)
                .imagePattern(imagePattern)
                .imageOwner(imageOwner)
                .minRam(minRam)
                .vcloudIpAddressAllocationMode(vcloudIpAddressAllocationMode)
                .restProperties(restProperties)
                .build();
    }

    /**
     * Only set values are written, and minRam only when positive, so an absent MIN_RAM comes back
     * as 0 on reload. A default image pattern is written under the override key, which reproduces
     * the same pattern when read back.
     */
    @Override
    public Properties toProperties() {
        Properties result = super.toProperties();
        if (cloudConfig != null) {
            if (cloudConfig.getProvider() != null)
                result.setProperty("PROVIDER", cloudConfig.getProvider());
            if (cloudConfig.getIdentity() != null)
                result.setProperty("IDENTITY", cloudConfig.getIdentity());
            if (cloudConfig.getCredential() != null)
                result.setProperty("CREDENTIAL", cloudConfig.getCredential());
            if (cloudConfig.getImageId() != null)
                result.setProperty(IMAGE_ID_PROPERTY, cloudConfig.getImageId());
            if (cloudConfig.getHardwareId() != null)
                result.setProperty("INSTANCE_TYPE", cloudConfig.getHardwareId());
            if (cloudConfig.getImagePattern() != null)
                result.setProperty(IMAGE_PATTERN_OVERRIDE_PROPERTY, cloudConfig.getImagePattern());
            if (cloudConfig.getImageOwner() != null)
                result.setProperty(IMAGE_OWNER_PROPERTY, cloudConfig.getImageOwner());
            if (cloudConfig.getMinRam() > 0)
                result.setProperty(MIN_RAM_PROPERTY, Integer.toString(cloudConfig.getMinRam()));
            if (cloudConfig.getVcloudIpAddressAllocationMode() != null)
                result.setProperty(VCLOUD_IP_ADDRESS_ALLOCATION_MODE_PROPERTY, cloudConfig.getVcloudIpAddressAllocationMode());
        }

        // Both the path and the key text are written; on reload the constructor sees the text and
        // does not read the file again.
        if (this.sshPrivateKeyFile != null)
            result.setProperty("SSH_PRIVATE_KEY_FILE", this.sshPrivateKeyFile.getPath());
        if (this.sshPrivateKey != null)
            result.setProperty("SSH_PRIVATE_KEY", this.sshPrivateKey);
        if (this.sshPublicKeyFile != null)
            result.setProperty("SSH_PUBLIC_KEY_FILE", this.sshPublicKeyFile.getPath());
        if (this.sshPublicKey != null)
            result.setProperty("SSH_PUBLIC_KEY", this.sshPublicKey);
        // The prefixes are restored here so the constructor's prefix scan rebuilds the same REST
        // and override properties.
        if (cloudConfig != null && cloudConfig.getRestProperties() != null) {
            for (Enumeration<?> enumeration = cloudConfig.getRestProperties()
                    .propertyNames(); enumeration.hasMoreElements(); ) {
                String key = (String) enumeration.nextElement();
                String val = cloudConfig.getRestProperties().getProperty(key);
                result.setProperty(REST_PROPERTY_PREFIX + key, val);
            }
        }
        if (cloudConfig != null && cloudConfig.getOverrides() != null) {
            for (Enumeration<?> enumeration = cloudConfig.getOverrides().propertyNames(); enumeration.hasMoreElements(); ) {
                String key = (String) enumeration.nextElement();
                String val = cloudConfig.getOverrides().getProperty(key);
                result.setProperty(JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX + key, val);
            }
        }
        return result;
    }

    /**
     * PROVIDER, IDENTITY and CREDENTIAL are set unconditionally, and Properties rejects null
     * values, so all three must be non-null in cloudConfig.
     */
    @Override
    public Properties generateResourceProvisionerConf() {
        Properties result = super.generateResourceProvisionerConf();
        result.setProperty("PROVIDER", cloudConfig.getProvider());
        result.setProperty("IDENTITY", cloudConfig.getIdentity());
        result.setProperty("CREDENTIAL", cloudConfig.getCredential());
        if (cloudConfig.getHardwareId() != null)
            result.setProperty("INSTANCE_TYPE", cloudConfig.getHardwareId());
        if (cloudConfig.getImageId() != null)
            result.setProperty(IMAGE_ID, cloudConfig.getImageId());

        if (cloudConfig.getImagePattern() != null)
            result.setProperty(IMAGE_PATTERN_OVERRIDE_PROPERTY, cloudConfig.getImagePattern());
        if (cloudConfig.getImageOwner() != null)
            result.setProperty(IMAGE_OWNER_PROPERTY, cloudConfig.getImageOwner());
        if (cloudConfig.getMinRam() > 0)
            result.setProperty(MIN_RAM_PROPERTY, Integer.toString(cloudConfig.getMinRam()));
        if (cloudConfig.getVcloudIpAddressAllocationMode() != null)
            result.setProperty(VCLOUD_IP_ADDRESS_ALLOCATION_MODE_PROPERTY, cloudConfig.getVcloudIpAddressAllocationMode());

        // Key files are re-read here on every call, even when inline key text exists; a key with
        // no file uses its inline text, and a set file must be readable or this throws.
        if (this.sshPublicKeyFile == null && this.sshPublicKey != null) {
            result.setProperty("SSH_PUBLIC_KEY", this.sshPublicKey);
        } else {
            try {
                byte[] data = StreamUtils.getBytesFromStream(new FileInputStream(sshPublicKeyFile));
                result.setProperty("SSH_PUBLIC_KEY", new String(data));
                result.setProperty("SSH_PUBLIC_KEY_FILE", this.sshPublicKeyFile.getPath());
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime("Exception while reading " + sshPublicKeyFile, e);
            }
        }

        // As with the public key, the else branch runs when a file is set or when neither file nor
        // text is set. In that second case the file is null, so at least one of the two must be
        // present.
        if (this.sshPrivateKeyFile == null && this.sshPrivateKey != null) {
            result.setProperty("SSH_PRIVATE_KEY", this.sshPrivateKey);
        } else {
            try {
                byte[] data = StreamUtils.getBytesFromStream(new FileInputStream(this.sshPrivateKeyFile));
                result.setProperty("SSH_PRIVATE_KEY", new String(data));
                result.setProperty("SSH_PRIVATE_KEY_FILE", this.sshPrivateKeyFile.getPath());
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime("Exception while reading " + this.sshPrivateKeyFile, e);
            }
        }
        // Same prefixed copying as toProperties, so the provisioner receives REST and override
        // entries in the form the constructor parses.
        if (cloudConfig.getRestProperties() != null) {
            for (Enumeration<?> enumeration = cloudConfig.getRestProperties()
                    .propertyNames(); enumeration.hasMoreElements(); ) {
                String key = (String) enumeration.nextElement();
                String val = cloudConfig.getRestProperties().getProperty(key);
                result.setProperty(REST_PROPERTY_PREFIX + key, val);
            }
        }
        if (cloudConfig.getOverrides() != null) {
            for (Enumeration<?> enumeration = cloudConfig.getOverrides()
                    .propertyNames(); enumeration.hasMoreElements(); ) {
                String key = (String) enumeration.nextElement();
                String val = cloudConfig.getOverrides().getProperty(key);
                result.setProperty(JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX + key, val);
            }
        }
        return result;
    }

    public JCloudsConfiguration getCloudConfig() {
        return cloudConfig;
    }

    public void setCloudConfig(JCloudsConfiguration cloudConfig) {
        this.cloudConfig = cloudConfig;
    }

    public String getPublicAccessKey() {
        return publicAccessKey;
    }

    public void setPublicAccessKey(String publicAccessKey) {
        this.publicAccessKey = publicAccessKey;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    public File getSshPrivateKeyFile() {
        return sshPrivateKeyFile;
    }

    public void setSshPrivateKeyFile(File rsaPrivateKeyFile) {
        // Changing the file does not refresh sshPrivateKey: generateResourceProvisionerConf reads
        // the new file, while toProperties still writes the old text.
        this.sshPrivateKeyFile = rsaPrivateKeyFile;
    }

    public File getSshPublicKeyFile() {
        return sshPublicKeyFile;
    }

    public void setSshPublicKeyFile(File sshPublicKeyFile) {
        // As with the private key, the cached sshPublicKey is not refreshed here.
        this.sshPublicKeyFile = sshPublicKeyFile;
    }

    public String getSshPrivateKey() {
        return sshPrivateKey;
    }

    public void setSshPrivateKey(String sshPrivateKey) {
        this.sshPrivateKey = sshPrivateKey;
    }

    public String getSshPublicKey() {
        return sshPublicKey;
    }

    public void setSshPublicKey(String sshPublicKey) {
        this.sshPublicKey = sshPublicKey;
    }
}
