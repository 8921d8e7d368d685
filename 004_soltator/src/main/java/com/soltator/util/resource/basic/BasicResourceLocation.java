package com.soltator.util.resource.basic;

import com.soltator.util.resource.ResourceLocation;

import java.io.Serializable;

/**
 * A resource location given by its name. Its string form is the name, so that it can be written
 * out and read back with {@link #BasicResourceLocation(String)}.
 */
public class BasicResourceLocation implements ResourceLocation, Serializable {

    private static final long serialVersionUID = 2601771394213376409L;

    /**
     * Compared by name, so new BasicResourceLocation("/") equals ROOT.
     */
    public static final BasicResourceLocation ROOT = new BasicResourceLocation("/");

    private final String name;

    public BasicResourceLocation(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash use the name only, so two instances with the same path are the same
        // map or set entry.
        return (obj instanceof BasicResourceLocation) && name.equals(((BasicResourceLocation) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
