package com.soltator.monterey.network.control.wipapi;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Ids sort by location, then account, with an id for any account (no account id) first.
 */
public class CloudProviderAccountAndLocationIdImplTest {

    @Test
    public void anIdForAnyAccountSortsBeforeOneWithAnAccount() {
        // A null account id means any account at that location.
        CloudProviderAccountAndLocationIdImpl anyAccount = new CloudProviderAccountAndLocationIdImpl(null, "london");
        CloudProviderAccountAndLocationIdImpl account = new CloudProviderAccountAndLocationIdImpl("acct1", "london");
        List<CloudProviderAccountAndLocationIdImpl> ids = new ArrayList<CloudProviderAccountAndLocationIdImpl>(Arrays.asList(anyAccount, account));
        Collections.sort(ids);
        // The location is the same, so only the account decides the order, and the null account
        // comes first.
        assertEquals(Arrays.asList(anyAccount, account), ids);
    }
}
