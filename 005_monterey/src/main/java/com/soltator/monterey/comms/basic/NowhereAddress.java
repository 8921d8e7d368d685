package com.soltator.monterey.comms.basic;

import com.soltator.monterey.comms.api.Address;

/**
 * An address that goes nowhere: messages sent to it are silently discarded.
 */
public class NowhereAddress implements Address {

    private static final long serialVersionUID = -1650212412389712301L;

    @Override
    public boolean equals(Object other) {
        return other instanceof NowhereAddress;
    }

    @Override
    public int hashCode() {
        // Every NowhereAddress equals every other, so all instances must share one hash; the
        // class's hash serves.
        return NowhereAddress.class.hashCode();
    }

    @Override
    public String toString() {
        return "nowhere";
    }
}
