/*
 * Wraps a comms Address as a NodeId, delegating equality, hashing and string form to that address.
 * The two-argument constructor rebuilds the address from a string by instantiating it through a
 * ClassLoadingContext.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.javalang.StringConstructible;

public class BasicNodeId implements NodeId, StringConstructible.StringConstructibleWithClassLoadingContext {

    private static final long serialVersionUID = -4513397134687115152L;
   
    private final Address address;
    
    public BasicNodeId(Address address) {
        this.address = address;
    }

    /**
     * The instantiated object is cast to Address. A ReflectionNotFoundException is rethrown as a
     * runtime exception.
     */
    public BasicNodeId(String addressRep, ClassLoadingContext cl) {
        try {
            this.address = (Address) cl.instantiate(addressRep);
        } catch (ReflectionUtils.ReflectionNotFoundException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        // Two ids with null addresses compare equal. Subclass instances also pass the instanceof
        // test.
        if (obj instanceof BasicNodeId) {
            if (address!=null ? address.equals(((BasicNodeId)obj).address) : (((BasicNodeId)obj).address==null))
                return true;
        }
        return false;
    }
	@Override
	public int hashCode() {
		return address.hashCode();
	}

	public Address toAddress() {
        return address;
    }
    
    @Override
    public String toString() {
        return ""+address;
    }

    /**
     * Serialises the address with the default class-loading context, not one supplied by the
     * caller.
     */
    public String getConstructionString() {
        return JarUrlUtils.toStringUsingDefaultClassloadingContext(address);
    }
}
