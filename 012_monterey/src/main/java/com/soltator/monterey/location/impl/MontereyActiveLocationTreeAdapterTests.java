/*
 * Checks the tree adapter against five locations that share one provider and one randomly
 * generated account. The tests expect none of these locations to contain another, so every
 * location should sit directly under TREE_ROOT: the root is the shared sentinel, its children are
 * the input locations, each location's parent is the root, and the root's parent is null.
 */
package com.soltator.monterey.location.impl;

import com.soltator.monterey.AssertUtils;
import com.soltator.monterey.location.api.CloudAccountId;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;

public class MontereyActiveLocationTreeAdapterTests {

    private List<MontereyActiveLocation> locations;

    /**
     * Runs before each test, so every test gets new location objects and a new account id.
     */
    @Before
    public void setUp() throws Exception {
        List<MontereyLocation> locs = Arrays.asList(
                newMontereyLocation("amazon.eu-west-1", "Amazon EU-WEST-1", "amzn.eu-w", "amazon", "eu-west-1"),
                newMontereyLocation("amazon.us-east-1", "Amazon US-EAST-1", "amzn.us-e", "amazon", "us-east-1"),
                newMontereyLocation("amazon.us-west-1", "Amazon US-WEST-1", "amzn.us-w", "amazon", "us-east-1"),
                newMontereyLocation("amazon.ap-southeast-1", "Amazon ASIA-PACIFIC-SOUTHEAST-1", "amzn.ap-se", "amazon", "ap-southeast-1"),
                newMontereyLocation("amazon.ap-northeast-1", "Amazon ASIA-PACIFIC-NORTHEAST-1", "amzn.ap-ne", "amazon", "ap-northeast-1")
            );
        // One account is shared, so the active locations differ only by their location.
        CloudAccountId account = new CloudAccountIdImpl(UUID.randomUUID().toString());
        locations = new ArrayList<MontereyActiveLocation>(locs.size());
        for (MontereyLocation loc : locs) {
            locations.add(new MontereyActiveLocationImpl(loc, account));
        }
    }
    
    /**
     * Sets only id, naming and provider fields; no metadata, country codes or time zone are given.
     */
    private MontereyLocation newMontereyLocation(String id, String displayName, String abbr, String provider, String providerLocationId) {
        return new MontereyLocationBuilder(id)
            .withDisplayName(displayName)
            .withAbbr(abbr)
            .withProvider(provider)
            .withProviderLocationId(providerLocationId)
            .build();
    }

    @Test
    public void testGetRoot() {
        MontereyActiveLocationTreeAdapter tree = new MontereyActiveLocationTreeAdapter(locations);
        Object root = tree.getRoot();
        Assert.assertNotNull(root);
        Assert.assertSame(MontereyActiveLocationTreeAdapter.TREE_ROOT, root);
    }

    @Test
    public void testGetChildrenOfImmediateRoot() throws Exception {
        MontereyActiveLocationTreeAdapter tree = new MontereyActiveLocationTreeAdapter(locations);
        try {
            // The raw Iterable cast lets the Object collection be compared with the location list;
            // on failure the tree is logged before the exception is rethrown.
            AssertUtils.assertCollectionsEquals(locations, (Iterable)tree.getChildrenOf(tree.getRoot()));
        } catch (Exception e) {
            tree.dump();
            throw e;
        }
    }

    @Test
    public void testGetParentOf() {
        MontereyActiveLocationTreeAdapter tree = new MontereyActiveLocationTreeAdapter(locations);
        for (MontereyActiveLocation loc : locations) {
            Assert.assertEquals(MontereyActiveLocationTreeAdapter.TREE_ROOT, tree.getParentOf(loc));
        }
        // The root is the only node with no parent.
        Assert.assertNull(tree.getParentOf(MontereyActiveLocationTreeAdapter.TREE_ROOT));
    }
}
