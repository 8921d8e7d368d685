/*
 * Pairs a location with a cloud account and an insertion-ordered metadata map. Equality and
 * hashing use only the location and the account, so two instances with different metadata are
 * equal. Metadata is exposed both as a read-only view and as the live map, and changes made
 * through the live map show in the view.
 */
package com.soltator.monterey.location.impl;

import com.soltator.monterey.location.api.CloudAccountId;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MontereyActiveLocationImpl implements MontereyActiveLocation {
    
    /**
     * Shared sentinels pairing the null and root locations with the null account; any other
     * instance built from the same location and account is equal to them.
     */
    public static final MontereyActiveLocation NULL_LOCATION = new MontereyActiveLocationImpl( MontereyLocationImpl.NULL_LOCATION, CloudAccountIdImpl.NULL_ACCOUNT );
    public static final MontereyActiveLocation ROOT_LOCATION = new MontereyActiveLocationImpl( MontereyLocationImpl.ROOT_LOCATION, CloudAccountIdImpl.NULL_ACCOUNT );
    
    private MontereyLocation location;
    private CloudAccountId account;
    private Map<String,Object> metadata;
    
    public MontereyActiveLocationImpl(MontereyLocation location, CloudAccountId account) {
        this(location, account, new LinkedHashMap<String,Object>());
    }
    
    /**
     * The caller's map is copied, so later changes to it are not seen here; the account may be
     * null, the location may not.
     */
    public MontereyActiveLocationImpl(MontereyLocation location, CloudAccountId account, Map<String,? extends Object> metadata) {
        if (location == null) throw new NullPointerException("location must not be null");
        this.location = location;
        this.account = account;
        this.metadata = new LinkedHashMap<String,Object>(metadata);
    }
    
    @SuppressWarnings("unused")
    private MontereyActiveLocationImpl() {}
    
    @Override
    public MontereyLocation getLocation() {
        return location;
    }

    @Override
    public CloudAccountId getAccount() {
        return account;
    }
    
    @Override
    public Map<String, Object> getMetaData() {
        return Collections.unmodifiableMap(metadata);
    }
    
    public Map<String, Object> getMutableMetaData() {
        return metadata;
    }

    @Override
    public String toString() {
        return "ActiveLocation["+location.getId()+"]";
    }
    
    @Override
    public boolean equals(Object other) {
        // Only instances of this class can be equal; another implementation with the same location
        // and account is not.
        if (!(other instanceof MontereyActiveLocationImpl)) return false;
        MontereyActiveLocationImpl that = (MontereyActiveLocationImpl) other;
        return this.location.equals(that.location) &&
                (this.account != null ? this.account.equals(that.account) : that.account == null);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the same two fields that equals compares, so equal instances hash alike.
        result = prime * result + ((account == null) ? 0 : account.hashCode());
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        return result;
    }
}
