/*
 * Names a node location by a property key and resolves it to addresses by instantiating that key's
 * value from a PropertiesContext. Single addresses, address arrays and node ids are all turned
 * into an Address array. FirstOfMultiple tries several keys in order and returns the first
 * non-empty result. Equality and hashing follow the key or the key array.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.api.VirtualNodeId;
import com.soltator.util.exception.ExceptionUtils;

import java.util.Arrays;

public class PropertiesDefinedLocationNodeId implements VirtualNodeId {

    private static final long serialVersionUID = 6903608873366106269L;
    
    /**
     * keys[0] is passed to the superclass, so key holds the first key; calling it with no keys
     * throws ArrayIndexOutOfBoundsException.
     */
    public static class FirstOfMultiple extends PropertiesDefinedLocationNodeId {
        private static final long serialVersionUID = 1399772944254787721L;

        public final String[] keys;
        
        public FirstOfMultiple(String... keys) {
            super(keys[0]);
            this.keys = keys;
        }
        
        @Override
        public String toString() {
            return VirtualNodeId.class.getSimpleName()+"["+Arrays.toString(keys)+"]";
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof FirstOfMultiple) {
                return Arrays.equals(keys, ((FirstOfMultiple)other).keys);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(keys);
        }
        
        @Override
        public Address[] resolveFrom(PropertiesContext properties) {
            for (String key : keys) {
                Address[] v = super.resolveFrom(properties, key, false);
                if (v != null && v.length > 0) {
                    return v;
                }
            }
            return new Address[0];
        }
    }
    
    public final String key;
    
    public PropertiesDefinedLocationNodeId(String key) {
        this.key = key;
    }
    
    public Address[] resolveFrom(PropertiesContext properties) {
        return resolveFrom(properties, key, true);
    }
    
    /**
     * With required false, a null context or a value of an unrecognised type (null included)
     * yields an empty array. With required true, these cases throw IllegalArgumentException.
     */
    public Address[] resolveFrom(PropertiesContext properties, String keyToResolve, boolean required) {
        try {
            if (properties != null) {
                Object result = properties.instantiateFromKey(keyToResolve);
                if (result instanceof Address) {
                    return new Address[] {(Address)result};
                } else if (result instanceof Address[]) {
                    // The instantiated array itself is returned, not a copy.
                    return (Address[]) result;
                } else if (result instanceof BasicNodeId) {
                    return new Address[] {((BasicNodeId)result).toAddress()};
                } else if (result instanceof NodeId[]) {
                    // Every element must be a BasicNodeId; any other NodeId fails the cast, and
                    // that failure goes through the catch below.
                    NodeId[] castResult = (NodeId[])result;
                    Address[] convertedResult = new Address[castResult.length];
                    for (int i = 0; i < castResult.length; i++) {
                        convertedResult[i] = ((BasicNodeId)castResult[i]).toAddress();
                    }
                    return convertedResult;
                } else if (!required) {
                	return new Address[0];
                } else {
                    throw new IllegalArgumentException("cannot resolve address using key '"+keyToResolve+"', unknown result: "+result);
                }
            } else if (required) {
                throw new IllegalArgumentException("cannot resolve address using key '"+keyToResolve+"', no properties available");
            } else {
            	return new Address[0];
            }
        } catch (Exception e) {
            // This also catches the IllegalArgumentExceptions thrown above, so every failure
            // reaches the caller through ExceptionUtils.throwRuntime with the key in its message.
            throw ExceptionUtils.throwRuntime("cannot resolve address using key '"+keyToResolve+"'", e);
        }
    }
    
    @Override
    public String toString() {
        return VirtualNodeId.class.getSimpleName()+"["+key+"]";
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof PropertiesDefinedLocationNodeId) {
            return key.equals(((PropertiesDefinedLocationNodeId)other).key);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
