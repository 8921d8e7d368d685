/*
 * Holds a network summary together with an Amazon host name, region and instance id, exposes only
 * the summary through a getter, reports itself as never transient, and prints all four values.
 */
package com.soltator.monterey.amazon.deploymentservice;

import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;

public class AmazonCustomNetworkMemento implements CloudNetworkCustomMemento {

    private MontereyNetworkSummary networkSummary;

    /**
     * These three fields are package-private, so classes in the same package can read them
     * directly.
     */
    String publicHostname;
    String region;
    String instanceId;
    
    AmazonCustomNetworkMemento(MontereyNetworkSummary networkSummary, String publicHostname, String region, String instanceId) {
        this.networkSummary = networkSummary;
        this.publicHostname = publicHostname;
        this.region = region;
        this.instanceId = instanceId;
    }
    
    /**
     * All fields stay null here, and toString then prints "null" for each.
     */
    private AmazonCustomNetworkMemento() {
    }
    
    public MontereyNetworkSummary getNetworkSummary() {
        return networkSummary;
    }

    /**
     * Returns false for every instance, whatever its fields hold.
     */
    public boolean isTransient() {
        return false;
    }
    
    public String toString() {
        return networkSummary+"; hostname="+publicHostname+"; region="+region+"; instanceId="+instanceId;
    }
}
