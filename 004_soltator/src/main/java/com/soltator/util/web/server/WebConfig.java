package com.soltator.util.web.server;

/**
 * Settings of a web server: whether there is one, its port, protocol ("http" or "https") and
 * preferred address; the SSL settings are for https.
 */
public class WebConfig {

    public final boolean hasWeb;
    public final int port;
    public final String protocol;
    public final String preferredAddress;

    /**
     * Unlike the fields above, these are set after construction and stay null until set.
     */
    private String sslKeystore;
    private String sslKeystorePassword;
    private String sslKeyPassword;

    public WebConfig(boolean hasWeb, int port, String protocol, String preferredAddress) {
        this.hasWeb = hasWeb;
        this.port = port;
        this.protocol = protocol;
        this.preferredAddress = preferredAddress;
    }

    public String getSslKeystore() {
        return sslKeystore;
    }

    public void setSslKeystore(String sslKeystore) {
        this.sslKeystore = sslKeystore;
    }

    public String getSslKeystorePassword() {
        return sslKeystorePassword;
    }

    public void setSslKeystorePassword(String sslKeystorePassword) {
        this.sslKeystorePassword = sslKeystorePassword;
    }

    public String getSslKeyPassword() {
        return sslKeyPassword;
    }

    public void setSslKeyPassword(String sslKeyPassword) {
        this.sslKeyPassword = sslKeyPassword;
    }

    @Override
    public String toString() {
        // The SSL fields, passwords among them, are left out of this text.
        return "WebConfig[hasWeb="+hasWeb+"; port="+port+"; protocol="+protocol+"; address="+preferredAddress+"]";
    }
}
