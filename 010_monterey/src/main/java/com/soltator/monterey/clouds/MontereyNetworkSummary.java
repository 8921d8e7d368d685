package com.soltator.monterey.clouds;

import com.soltator.util.web.client.CredentialsConfig;

import java.net.URL;

/**
 * What a client knows of a deployed network: its id, and how to reach its management node's web
 * API, through which it can be pinged and asked for its status.
 */
public interface MontereyNetworkSummary {

    public NetworkId getNetworkId();

    /**
     * The base URL of the management node's web API.
     */
    public URL getManagementUrl();

    /**
     * Admin credentials for that web API.
     */
    public CredentialsConfig getWebApiAdminCredentials();

    /** The name of the deployed application, if any. */
    public String getApplicationName();

    /** Whether the management node answers. */
    public boolean ping();

    /** A description of the network's current state. */
    public String status();

    /** Re-reads the network's state from its management node. */
    public void refresh();
}
