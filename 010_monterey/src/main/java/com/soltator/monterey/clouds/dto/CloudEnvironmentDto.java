/*
 * Names a cloud environment and holds the provider selections it spans, each giving an account and
 * the locations chosen in it. Equality and hashing look only at the provider collection, so
 * environments with different ids but equal selections are equal. toString walks every provider
 * and its locations to print a compact summary.
 */
package com.soltator.monterey.clouds.dto;

import com.soltator.monterey.location.api.CloudAccountId;
import com.soltator.monterey.location.api.MontereyLocation;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class CloudEnvironmentDto implements Serializable {

    private static final long serialVersionUID = 3486099905766443008L;

    /**
     * Shared environment with id "empty" and an immutable empty provider set.
     */
    public static final CloudEnvironmentDto EMPTY = new CloudEnvironmentDto("empty", Collections.<CloudProviderSelectionDto> emptySet());
    
    private String id;
    private Collection<CloudProviderSelectionDto> providers;
    
    private CloudEnvironmentDto() {}
    
    /**
     * Keeps the caller's collection itself, so later changes to it show through getProviders(),
     * equals and hashCode.
     */
    public CloudEnvironmentDto(String id, Collection<CloudProviderSelectionDto> providers) {
        this();
        if (providers == null)
            throw new NullPointerException("Providers cannot be null");
        this.id=id;
        this.providers = providers;
    }

    public String getId() {
        return id;
    }
    public Collection<CloudProviderSelectionDto> getProviders() {
        return providers;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((providers == null) ? 0 : providers.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass() rather than instanceof keeps subclass instances from equalling this class;
        // collection equality also depends on the collection type, since a Set never equals a
        // List.
        if (getClass() != obj.getClass())
            return false;
        CloudEnvironmentDto other = (CloudEnvironmentDto) obj;
        if (providers == null) {
            if (other.providers != null)
                return false;
        } else if (!providers.equals(other.providers))
            return false;
        return true;
    }
    @Override
    public String toString() {
        // Produces, for example, CloudEnvironment(id=e1; providers=[a1:Main@[l1,l2],a2:Backup@[]])
        // for two providers, the second with no locations.
        StringBuilder result = new StringBuilder("CloudEnvironment(id="+id+"; providers=[");
        for (Iterator<CloudProviderSelectionDto> iterProviders = providers.iterator(); iterProviders.hasNext();) {
            CloudProviderSelectionDto provider = iterProviders.next();
            CloudAccountId accountId = provider.getProviderAccount().getAccount();
            result.append(accountId.getId()+":"+accountId.getDisplayName()+"@[");
            for (Iterator<MontereyLocation> iterLocations = provider.getLocations().iterator(); iterLocations.hasNext();) {
                MontereyLocation location = iterLocations.next();
                result.append(location.getId());
                if (iterLocations.hasNext()) result.append(",");
            }
            result.append("]");
            if (iterProviders.hasNext()) result.append(",");
        }
        result.append("])");
        return result.toString();
    }
}
