/*
 * Checks that two SocketAddresses with the same IP and port, one built with a host name and one
 * without, are equal and match in a HashSet.
 */
package com.soltator.monterey.comms.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SocketAddressTest {

    @Test
    public void anAddressWithAHostnameFindsAnEqualOneWithout() throws Exception {
        // getByAddress with a host name only attaches the name; no lookup is done.
        SocketAddress named = new SocketAddress(InetAddress.getByAddress("node1", new byte[] {127, 0, 0, 1}), 4000);
        SocketAddress unnamed = new SocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 4000);
        assertEquals(named, unnamed);

        // A HashSet lookup needs equal hash codes as well, so this also checks that hashCode
        // ignores the host name.
        Set<SocketAddress> addresses = new HashSet<SocketAddress>(Collections.singleton(unnamed));
        assertTrue(addresses.contains(named));
    }
}
