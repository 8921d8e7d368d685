/*
 * Captures one cloud network for saving: its summary, its primary account and location, the
 * provider and environment ids, and a custom memento whose class is recorded beside it. The
 * memento id is the network's id, and whether the memento is transient is decided by the custom
 * memento.
 */
package com.soltator.monterey.clouds.mementos;

import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;

public class CloudNetworkMemento extends AbstractMemento {
    private GsonSerializer.TypedVal customMemento;

    private MontereyNetworkSummary networkSummary;

    private String primaryAccountId;
    private String primaryLocationId;
    private String providerId;
    private String envId;
    
    public CloudNetworkMemento(MontereyNetworkSummary networkSummary, CloudNetworkCustomMemento customMemento, CloudProviderAccountAndLocationId accLocIds, String providerId, String envId) {
        super(networkSummary.getNetworkId().getId());
        // Stores the concrete class's canonical name with the value so the typed wrapper can be
        // restored; a null customMemento fails here with a NullPointerException.
        this.customMemento = new GsonSerializer.TypedVal(customMemento.getClass().getCanonicalName(), customMemento);
        this.networkSummary = networkSummary;
        this.primaryAccountId = accLocIds.getAccountId();
        this.primaryLocationId = accLocIds.getLocationId();
        this.providerId = providerId;
        this.envId = envId;
    }
    
    @SuppressWarnings("unused")
    private CloudNetworkMemento() {
        super();
    }
    
    public String getPrimaryAccountId() {
        return primaryAccountId;
    }
    
    public String getPrimaryLocationId() {
        return primaryLocationId;
    }
    
    public String getProviderId() {
        return providerId;
    }
    
    public String getCloudEnvironmentId() {
        return envId;
    }
    
    public MontereyNetworkSummary getNetworkSummary() {
        return networkSummary;
    }

    public CloudNetworkCustomMemento getCustomMemento() {
        // Casts the wrapped value back; this fails with a ClassCastException if the stored value
        // is not a CloudNetworkCustomMemento.
        return (CloudNetworkCustomMemento) customMemento.getVal();
    }

    @Override
    public boolean isTransient() {
        return getCustomMemento().isTransient();
    }
}
