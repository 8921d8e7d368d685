/*
 * Holds an account id and a location id, either of which may be null, and gives the pair value
 * semantics: equality and hashing over both ids, a natural order by location then account, and a
 * readable form. equals accepts any CloudProviderAccountAndLocationId and reads the other side
 * through its getters, so it can match other implementations holding the same ids.
 */
package com.soltator.monterey.network.control.wipapi;

public class CloudProviderAccountAndLocationIdImpl implements CloudProviderAccountAndLocationId, Comparable<CloudProviderAccountAndLocationId> {

    private String accountId;
    private String locationId;
    
    public CloudProviderAccountAndLocationIdImpl(String accountId, String locationId) {
        this.accountId = accountId;
        this.locationId = locationId;
    }
    
    /**
     * Leaves both ids null; only code inside this class can call it.
     */
    private CloudProviderAccountAndLocationIdImpl() {
    }
    
    @Override
    public String getAccountId() {
        return accountId;
    }


    @Override
    public String getLocationId() {
        return locationId;
    }

    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((accountId == null) ? 0 : accountId.hashCode());
        result = prime * result + ((locationId == null) ? 0 : locationId.hashCode());
        return result;
    }

    
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CloudProviderAccountAndLocationId)) {
            return false;
        }
        
        CloudProviderAccountAndLocationId o = (CloudProviderAccountAndLocationId) other;
        // A null id here matches only a null id on the other side, so (null, "loc1") is not equal
        // to ("acct", "loc1"), even though toString shows the null account as "<any>".
        return (accountId != null ? accountId.equals(o.getAccountId()) : o.getAccountId() == null) &&
                (locationId != null ? locationId.equals(o.getLocationId()) : o.getLocationId() == null);
    }

    @Override
    public String toString() {
        // For account "acct" and location "loc1" this gives "loc1 as acct"; a null location prints
        // as "null".
        return ""+locationId+" as "+(accountId != null ? accountId : "<any>");
    }

    @Override
    public int compareTo(CloudProviderAccountAndLocationId other) {
        int result;
        // Orders by location id first, then account id; a null id sorts before a non-null one. A
        // non-null id compared with a null one sorts after it.
        result = (locationId != null ? (other.getLocationId() != null ? locationId.compareTo(other.getLocationId()) : 1) : (other.getLocationId() != null ? -1 : 0));
        if (result != 0) {
            return result;
        }
        result = (accountId != null ? (other.getAccountId() != null ? accountId.compareTo(other.getAccountId()) : 1) : (other.getAccountId() != null ? -1 : 0));
        return result;
    }
}
