package com.soltator.monterey.clouds;

import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

/**
 * The settings of a cloud account that every provider has: the ports and protocol of the
 * management node and network nodes, the web-api's SSL keystore, the ssh port and a logging
 * override. Read from and written to the account's properties; sub-classes add the provider's own.
 */
public class AccountConfig implements Serializable {

    /**
     * A fixed value keeps already serialized configs readable after compatible field changes.
     */
    private static final long serialVersionUID = 4471650129613393402L;

    public static final String MONTEREY_NODE_PORT_PROPERTY = "MONTEREY_NODE_PORT";
    public static final String MONTEREY_WEB_API_PORT_PROPERTY = "MONTEREY_WEB_API_PORT";
    public static final String MONTEREY_WEB_API_PROTOCOL_PROPERTY = "MONTEREY_WEB_API_PROTOCOL";
    public static final String MONTEREY_WEB_API_SSL_KEYSTORE_PROPERTY = "MONTEREY_WEB_API_SSL_KEYSTORE";
    public static final String MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD_PROPERTY = "MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD";
    public static final String MONTEREY_WEB_API_SSL_KEY_PASSWORD_PROPERTY = "MONTEREY_WEB_API_SSL_KEY_PASSWORD";
    /** The keystore's contents (Base64), added by {@link #generateResourceProvisionerConf()}. */
    public static final String MONTEREY_WEB_API_SSL_KEYSTORE_DATA_PROPERTY = "MONTEREY_WEB_API_SSL_KEYSTORE_DATA";
    public static final String MONTEREY_HUB_LPP_PORT_PROPERTY = "MONTEREY_HUB_LPP_PORT";
    public static final String SSH_PORT_PROPERTY = "SSH_PORT";
    public static final String LOGGING_FILE_OVERRIDE_PROPERTY = "LOGGING_FILE_OVERRIDE";

    public static final int DEFAULT_MONTEREY_NODE_PORT = 46000;
    /**
     * One above the node port by default: 46000 and 46001.
     */
    public static final int DEFAULT_MONTEREY_HUB_LPP_PORT = 46001;
    public static final int DEFAULT_MONTEREY_WEB_API_PORT = 8080;
    public static final String DEFAULT_MONTEREY_WEB_API_PROTOCOL = "http";
    public static final int DEFAULT_SSH_PORT = 22;

    /**
     * Not initialized here. The constructor takes them from the overridable getters so that
     * sub-classes can change the defaults.
     */
    protected int montereyNodePort;
    protected int montereyHubLppPort;
    protected int montereyWebApiPort = DEFAULT_MONTEREY_WEB_API_PORT;
    protected String montereyWebApiProtocol = DEFAULT_MONTEREY_WEB_API_PROTOCOL;
    protected File montereyWebApiSslKeystore;
    protected String montereyWebApiSslKeystorePassword;
    protected String montereyWebApiSslKeyPassword;
    protected String montereyWebApiSslKeystoreData;
    protected int sshPort = DEFAULT_SSH_PORT;
    protected File loggingFileOverride;

    /** The provider's access key and secret key, for sub-classes that have them. */
    protected String identity;
    /**
     * Neither value is read by the Properties constructor or written by toProperties; sub-classes
     * set them.
     */
    protected String credential;

    public AccountConfig() {
        // These overridable getters run from the constructor, before a sub-class's own fields are
        // initialized, so an override must not depend on those fields.
        montereyNodePort = getDefaultMontereyNodePort();
        montereyHubLppPort = getDefaultMontereyHubLppPort();
    }

    /**
     * Missing or empty values keep their defaults.
     */
    public AccountConfig(Properties props) {
        // Defaults are set first, so each getInt below falls back to the current value.
        this();
        // E.g. " 47000 " gives 47000, while "" or a missing key keeps 46000. "abc" throws
        // NumberFormatException.
        montereyNodePort = getInt(props, MONTEREY_NODE_PORT_PROPERTY, montereyNodePort);
        montereyHubLppPort = getInt(props, MONTEREY_HUB_LPP_PORT_PROPERTY, montereyHubLppPort);
        montereyWebApiPort = getInt(props, MONTEREY_WEB_API_PORT_PROPERTY, montereyWebApiPort);
        sshPort = getInt(props, SSH_PORT_PROPERTY, sshPort);
        if (hasValue(props, MONTEREY_WEB_API_PROTOCOL_PROPERTY)) {
            // Trimmed; a blank value keeps "http".
            montereyWebApiProtocol = props.getProperty(MONTEREY_WEB_API_PROTOCOL_PROPERTY).trim();
        }
        montereyWebApiSslKeystore = getFile(props, MONTEREY_WEB_API_SSL_KEYSTORE_PROPERTY);
        // Passwords and keystore data are taken as given: not trimmed, and an empty string stays
        // empty rather than becoming null.
        montereyWebApiSslKeystorePassword = props.getProperty(MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD_PROPERTY);
        montereyWebApiSslKeyPassword = props.getProperty(MONTEREY_WEB_API_SSL_KEY_PASSWORD_PROPERTY);
        montereyWebApiSslKeystoreData = props.getProperty(MONTEREY_WEB_API_SSL_KEYSTORE_DATA_PROPERTY);
        loggingFileOverride = getFile(props, LOGGING_FILE_OVERRIDE_PROPERTY);
    }

    /**
     * The port network nodes (and the management node) listen on; sub-classes may default to 0,
     * i.e. any free port.
     */
    public int getDefaultMontereyNodePort() {
        return DEFAULT_MONTEREY_NODE_PORT;
    }

    public int getDefaultMontereyHubLppPort() {
        return DEFAULT_MONTEREY_HUB_LPP_PORT;
    }

    /**
     * The account's settings as properties, as read back by the Properties constructor; unset values
     * are left out.
     */
    public Properties toProperties() {
        Properties result = new Properties();
        // The four port values are always written. Keystore data never is; only
        // generateResourceProvisionerConf adds it.
        addCommonProperties(result);
        return result;
    }

    /**
     * The settings the provider's resource provisioner in the management node needs, including
     * the contents of the SSL keystore (the local file is not there).
     */
    public Properties generateResourceProvisionerConf() {
        Properties result = new Properties();
        addCommonProperties(result);
        // Only a local keystore file is read here; keystore data read earlier from properties is
        // not copied through.
        if (montereyWebApiSslKeystore != null) {
            byte[] data;
            try {
                // Reads the whole file into memory. Base64 then grows it by a third, e.g. 3000
                // bytes become 4000 characters.
                data = StreamUtils.getBytesFromStream(new FileInputStream(montereyWebApiSslKeystore));
            } catch (IOException e) {
                // A missing or unreadable file fails the whole call with a runtime exception.
                throw ExceptionUtils.throwRuntime("Exception while opening "+montereyWebApiSslKeystore, e);
            }
            result.setProperty(MONTEREY_WEB_API_SSL_KEYSTORE_DATA_PROPERTY, Base64.encodeBase64String(data));
        }
        return result;
    }

    private void addCommonProperties(Properties result) {
        result.setProperty(MONTEREY_NODE_PORT_PROPERTY, Integer.toString(montereyNodePort));
        result.setProperty(MONTEREY_WEB_API_PORT_PROPERTY, Integer.toString(montereyWebApiPort));
        // Guarded because sub-classes may set the protected field to null.
        if (montereyWebApiProtocol != null) result.setProperty(MONTEREY_WEB_API_PROTOCOL_PROPERTY, montereyWebApiProtocol);
        if (montereyWebApiSslKeystore != null) result.setProperty(MONTEREY_WEB_API_SSL_KEYSTORE_PROPERTY, montereyWebApiSslKeystore.getPath());
        if (montereyWebApiSslKeystorePassword != null) result.setProperty(MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD_PROPERTY, montereyWebApiSslKeystorePassword);
        if (montereyWebApiSslKeyPassword != null) result.setProperty(MONTEREY_WEB_API_SSL_KEY_PASSWORD_PROPERTY, montereyWebApiSslKeyPassword);
        result.setProperty(MONTEREY_HUB_LPP_PORT_PROPERTY, Integer.toString(montereyHubLppPort));
        result.setProperty(SSH_PORT_PROPERTY, Integer.toString(sshPort));
        if (loggingFileOverride != null) result.setProperty(LOGGING_FILE_OVERRIDE_PROPERTY, loggingFileOverride.getPath());
    }

    /**
     * Whitespace-only counts as absent, so "  " keeps the default.
     */
    private static boolean hasValue(Properties props, String key) {
        String val = props.getProperty(key);
        return val != null && val.trim().length() > 0;
    }

    private static int getInt(Properties props, String key, int defaultVal) {
        // Trims before parsing, because Integer.parseInt rejects surrounding spaces.
        return hasValue(props, key) ? Integer.parseInt(props.getProperty(key).trim()) : defaultVal;
    }

    private static File getFile(Properties props, String key) {
        // The path is kept as given, relative or not, and is not resolved here.
        return hasValue(props, key) ? new File(props.getProperty(key).trim()) : null;
    }

    public int getMontereyNodePort() {
        return montereyNodePort;
    }

    public int getMontereyHubLppPort() {
        return montereyHubLppPort;
    }

    public int getMontereyWebApiPort() {
        return montereyWebApiPort;
    }

    /** "http" or "https". */
    public String getMontereyWebApiProtocol() {
        return montereyWebApiProtocol;
    }

    /** The local keystore file for https, or null. */
    public File getMontereyWebApiSslKeystore() {
        return montereyWebApiSslKeystore;
    }

    public String getMontereyWebApiSslKeystorePassword() {
        return montereyWebApiSslKeystorePassword;
    }

    public String getMontereyWebApiSslKeyPassword() {
        return montereyWebApiSslKeyPassword;
    }

    /** The keystore's contents as Base64 text, when read from a resource provisioner's conf; else null. */
    public String getMontereyWebApiSslKeystoreData() {
        return montereyWebApiSslKeystoreData;
    }

    public int getSshPort() {
        return sshPort;
    }

    /** A logging.properties file to use on the remote machines instead of theirs, or null. */
    public File getLoggingFileOverride() {
        return loggingFileOverride;
    }
}
