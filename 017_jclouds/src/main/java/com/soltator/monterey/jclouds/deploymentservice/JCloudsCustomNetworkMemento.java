package com.soltator.monterey.jclouds.deploymentservice;

import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;

/**
 * The VM that {@link JCloudsDeploymentService} started the management node on; shutdownNetwork
 * destroys it by its instance id.
 */
public class JCloudsCustomNetworkMemento implements CloudNetworkCustomMemento {

    private MontereyNetworkSummary networkSummary;

    /**
     * Package-private so JCloudsDeploymentService in this package reads them directly.
     */
    String publicHostname;
    String region;
    String instanceId;

    JCloudsCustomNetworkMemento(String publicHostname, String region, String instanceId, MontereyNetworkSummary networkSummary) {
        this.publicHostname = publicHostname;
        this.region = region;
        this.instanceId = instanceId;
        this.networkSummary = networkSummary;
    }

    /**
     * Only reflection can call this, e.g. a deserializer that needs a no-argument constructor. All
     * fields stay null until it fills them.
     */
    @SuppressWarnings("unused")
    private JCloudsCustomNetworkMemento() {
    }

    @Override
    public MontereyNetworkSummary getNetworkSummary() {
        return networkSummary;
    }

    @Override
    public boolean isTransient() {
        // Always false, whatever the fields hold.
        return false;
    }

    @Override
    public String toString() {
        return networkSummary+"; hostname="+publicHostname+"; region="+region+"; instanceId="+instanceId;
    }
}
