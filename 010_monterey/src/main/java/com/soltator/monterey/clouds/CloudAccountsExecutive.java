package com.soltator.monterey.clouds;

import java.util.Map;

/**
 * Holds the cloud accounts, by id.
 */
public interface CloudAccountsExecutive {

    public Map<String, CloudAccount> getAccounts();

    /**
     * Looks up by the same ids that key getAccounts.
     */
    public CloudAccount getAccount(String accountId);

    /** Tells listeners that an account has changed. */
    public void notifyOfChange();
}
