package com.soltator.monterey.location.temp.impl;

import com.soltator.monterey.location.api.CloudAccountId;

/**
 * Holds a String "id" and a String displayName, and provides thread safe concrete implementation for a {@link CloudAccountId}. 
 * 
 * Thread safe. Immutable.
 */
public class CloudAccountIdImpl implements CloudAccountId {

    /**
     * Shared placeholder account with id and display name both "anonymous".
     */
    public static final CloudAccountId NULL_ACCOUNT = new CloudAccountIdImpl("anonymous", "anonymous");
    
    private String id;
    private String displayName;
    
    public CloudAccountIdImpl(String id) {
        // The display name defaults to the id.
        this(id, id);
    }
    
    public CloudAccountIdImpl(String id, String displayName) {
        this.id = id;
        // A null display name falls back to the id; id itself may be null, which makes hashCode
        // and equals throw NullPointerException.
        this.displayName = (displayName != null) ? displayName : id;
    }

    /**
     * No-argument constructor leaving both fields null, for serialization frameworks that
     * instantiate reflectively.
     */
    private CloudAccountIdImpl() {
    }
    
    @Override
    public String getId() { 
        return id; 
    }
    
    @Override
    public String getDisplayName() { 
        return displayName; 
    }

    @Override
    public int hashCode() {
        return id.hashCode(); // displayName is arbitrary and ignored
    }

    /**
     * Equal to any {@link CloudAccountId} with the same id; the display name is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        // Compares against any CloudAccountId implementation by id only, so the display name never
        // affects equality, matching hashCode.
        if ((obj instanceof CloudAccountId) && (id.equals(((CloudAccountId) obj).getId())))
            return true;
        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("Account[").append(displayName).append("]").toString();
    }
}
