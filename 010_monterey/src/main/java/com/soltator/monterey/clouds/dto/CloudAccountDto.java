/*
 * Pairs a cloud account id with a provider id as a serializable value object whose equality and
 * hash cover both fields.
 */
package com.soltator.monterey.clouds.dto;

import com.soltator.monterey.location.api.CloudAccountId;

import java.io.Serializable;

/**
 * An account on a Cloud Provider.
 */
public class CloudAccountDto implements Serializable {

    private static final long serialVersionUID = 4616363053376640299L;
    
    private CloudAccountId account;
    private String providerId;

    /**
     * account is required; providerId may be null.
     */
    public CloudAccountDto(CloudAccountId account, String providerId) {
        if (account == null) {
            throw new NullPointerException("account must not be null");
        }
        this.account = account;
        this.providerId = providerId;
    }
    
    private CloudAccountDto() {
    }
    

    public CloudAccountId getAccount() {
        return account;
    }
    
    public String getProviderId() {
        return providerId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals, so equal instances hash alike.
        result = prime * result + ((account == null) ? 0 : account.hashCode());
        result = prime * result + ((providerId == null) ? 0 : providerId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof lets instances of subclasses compare equal to this class.
        if (!(obj instanceof CloudAccountDto)) {
            return false;
        }
        CloudAccountDto other = (CloudAccountDto) obj;
        // account is taken as non-null, as the public constructor ensures; providerId is compared
        // null-safely, so two equal accounts that both have null providers are equal.
        return account.equals(other.getAccount())
                && (providerId != null ? providerId.equals(other.getProviderId()) : other
                        .getProviderId() == null);
    }
}
