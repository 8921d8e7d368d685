/*
 * Pairs a location string with a delegate address, so that a sender can look up the simulated
 * latency for that location and still reach the real address underneath. It can be rebuilt from a
 * construction string of the form '<location>':<delegate construction string>, where the delegate
 * part is instantiated through a ClassLoadingContext. Equality needs both the location and the
 * delegate to match, while toString and hashCode use only the delegate.
 */
package com.soltator.monterey.comms.simlatency;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.DirectAddress;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.javalang.StringConstructible;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * For wrapping an address with another delegate address, so that we know the latency the address's location 
 * to the region of this node.
 */
public class AddressWithLocation implements DirectAddress, StringConstructible.StringConstructibleWithClassLoadingContext {
    
    private static final long serialVersionUID = -5349650071551522357L;

    private final String location;
    private final Address delegate;
    /**
     * Group 1 is the text between the quotes, which cannot itself hold a quote, and group 2 is
     * everything after the colon; for example "'eu':xyz" gives location "eu" and delegate text
     * "xyz".
     */
    private final Pattern regex = Pattern.compile("'([^']*)':(.+)");
    
    public AddressWithLocation(String location, Address delegate) {
        if (location == null) throw new NullPointerException("Location must not be null");
        if (delegate == null) throw new NullPointerException("Address must not be null");
        
        this.location = location;
        this.delegate = delegate;
    }

    /**
     * Unlike the other constructor this one has no null checks, and the whole string must match
     * the pattern.
     */
    public AddressWithLocation(String address, ClassLoadingContext loader) {
        Matcher matcher = regex.matcher(address);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid address: expected '<location>':address but was "+address);
        }
        try {
            location = matcher.group(1);
            delegate = (Address) loader.instantiate(matcher.group(2));
        } catch (ReflectionUtils.ReflectionNotFoundException e) {
            // Reflection failures while building the delegate are rethrown as unchecked
            // exceptions.
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    @Override
    public String getConstructionString() {
        // Only a StringConstructible delegate can be turned back into text, so wrappers round
        // other addresses throw here.
        if (delegate instanceof StringConstructible) {
            return "'"+location+"':"+JarUrlUtils.toStringUsingDefaultClassloadingContext(delegate);
        } else {
            throw new IllegalStateException("Address is not string-contstrucible because wrapped address is not: "+delegate);
        }
    }

    @Override
    public String toString() {
        return ""+delegate;
    }
    
    public Address getWrappedAddress() {
        return delegate;
    }
    
    public String getLocation() {
        return location;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AddressWithLocation)) return false;
        AddressWithLocation o = (AddressWithLocation) other;
        if (this.location.equals(o.location) && this.delegate.equals(o.delegate)) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Hashing on the delegate alone stays consistent with equals, because equal instances
        // always share an equal delegate.
        return delegate.hashCode();
    }
}
