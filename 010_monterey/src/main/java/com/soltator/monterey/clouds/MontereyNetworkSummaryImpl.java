/*
 * Holds the identity, management URL and admin credentials of one Monterey network, and queries
 * that network's web API on demand. status() pings the management URL with the stored credentials
 * and turns the result, or the kind of failure, into a STATUS display text followed by a local
 * timestamp; ping() reduces that text to a boolean. refresh() fetches the application deployment
 * descriptor and caches its name in appName, which getApplicationName() returns until a later
 * refresh changes it. Equality and hashing rest on networkId alone.
 */
package com.soltator.monterey.clouds;

import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.web.HttpServerException;
import com.soltator.util.web.InvalidCredentialsException;
import com.soltator.util.web.UrlUnreachableException;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;

public class MontereyNetworkSummaryImpl implements MontereyNetworkSummary, Serializable {

    private static final long serialVersionUID = 7840524117436138540L;

    private NetworkId networkId;
    
    private URL managementUrl;

    private CredentialsConfig credentials;

    private String appName = "";

    /**
     * Each constant's display text starts every string status() returns, and UP's "up" is a prefix
     * of no other constant's text, which ping() relies on.
     */
    public enum STATUS {
        UP("up"), DOWN("down"), NO_CREDENTIALS("<no credentials>"), INVALID_CREDENTIALS("invalid credentials"), SERVER_ERROR("server error");

        private final String displayText;

        STATUS(String displayText) {
            this.displayText = displayText;
        }

        public String displayText() {
            return displayText;
        }
    }

    /**
     * A null argument fails here, with a message showing all three values, rather than later in
     * status() or refresh().
     */
    public MontereyNetworkSummaryImpl(NetworkId networkId, URL managementUrl, CredentialsConfig credentials) {
        if (networkId == null || managementUrl == null || credentials == null) {
            throw new NullPointerException("Must not be null: networkId=" + networkId + "; managementUrl=" + managementUrl + "; credentials=" + credentials);
        }
        this.networkId = networkId;
        this.managementUrl = managementUrl;
        this.credentials = credentials;
    }

    private MontereyNetworkSummaryImpl() {
    }

    @Override
    public NetworkId getNetworkId() {
        return networkId;
    }

    @Override
    public URL getManagementUrl() {
        return managementUrl;
    }

    @Override
    public CredentialsConfig getWebApiAdminCredentials() {
        return credentials;
    }

    @Override
    public String toString() {
        return managementUrl + "(" + networkId + ")";
    }

    @Override
    public boolean equals(Object obj) {
        // Two summaries are equal whenever their network ids are, even if URL or credentials
        // differ, which keeps equals consistent with hashCode.
        return (obj instanceof MontereyNetworkSummaryImpl)
                && networkId.equals(((MontereyNetworkSummaryImpl) obj).networkId);
    }

    @Override
    public int hashCode() {
        return networkId.hashCode();
    }

    @Override
    public String getApplicationName() {
        return appName;
    }

    @Override
    public boolean ping() {
        // may be slow, e.g. if unresolvable host name.
        return status().startsWith(STATUS.UP.displayText());
    }

    @Override
    public String status() {
        // may be slow, e.g. if unresolvable host name.

        String timeStamp = " (at " + DateFormat.getDateTimeInstance().format(System.currentTimeMillis()) + ")";

        // Without credentials the network is not contacted at all.
        if (credentials == null) {
            return STATUS.NO_CREDENTIALS.displayText() + timeStamp;
        } else {
            try {
                // A reachable server that answers false maps to DOWN, the same text an unreachable
                // URL gives below.
                return (new PingWebProxy(managementUrl.toString(), credentials).ping() ? STATUS.UP.displayText()
                        : STATUS.DOWN.displayText())
                        + timeStamp;
            } catch (UrlUnreachableException e) {
                return STATUS.DOWN.displayText() + timeStamp;
            } catch (InvalidCredentialsException e) {
                return STATUS.INVALID_CREDENTIALS.displayText() + timeStamp;
            } catch (HttpServerException e) {
                return STATUS.SERVER_ERROR.displayText() + timeStamp;
            }
        }
    }

    @Override
    public void refresh() {
        try {
            // Retrieve appName if possible
            ClassLoadingContext classLoadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
            GsonSerializer gsonSerializer = new GsonSerializer(classLoadingContext);
            DeploymentWebProxy deploymentWebProxy = new DeploymentWebProxy(managementUrl.toString(),
                    gsonSerializer.getGson(), credentials);

            MontereyDeploymentDescriptor deploymentDescriptor = deploymentWebProxy.getApplicationDeploymentDescriptor();
            // A reachable network with no deployed application resets the name to empty.
            if (deploymentDescriptor != null) {
                this.appName = deploymentDescriptor.getName();
            } else {
                this.appName = "";
            }
        } catch (UrlUnreachableException e) {
        } catch (InvalidCredentialsException e) {
        } catch (HttpServerException e) {
        }
    }
}
