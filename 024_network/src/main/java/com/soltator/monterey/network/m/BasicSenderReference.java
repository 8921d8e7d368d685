/*
 * A serializable sender reference holding an address, a user reference and an event stamp, all set
 * once in the constructor.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.network.api.SenderReference;

import java.io.Serializable;

public class BasicSenderReference implements SenderReference, Serializable {

    private static final long serialVersionUID = -4299416812298221717L;

    String address;
    String userRef;
    String eventstamp;

    public BasicSenderReference(String address, String userRef, String eventstamp) {
        this.address = address;
        this.userRef = userRef;
        this.eventstamp = eventstamp;
    }

    public String getAddress() {
        return address;
    }

    public String getUserRef() {
        return userRef;
    }

    @Override
    public String toString() {
        // The event stamp has no getter and is exposed only through this string.
        return getClass().getSimpleName() + ":" + address + "," + userRef + "," + eventstamp;
    }
}
