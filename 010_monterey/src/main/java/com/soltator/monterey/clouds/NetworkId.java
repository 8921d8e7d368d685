package com.soltator.monterey.clouds;

import com.soltator.util.StringUtils;

import java.io.Serializable;

/**
 * Identifies a deployed network (its management node and nodes). Equal by id.
 */
public final class NetworkId implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Random ids are 8 characters long; ids passed to the constructor may be any length.
     */
    private static final int ID_LENGTH = 8;

    public static class Factory {
        public static NetworkId newId() {
            return new NetworkId(StringUtils.makeRandomId(ID_LENGTH));
        }
    }

    private final String id;

    public NetworkId(String id) {
        // Rejected at construction, so equals and hashCode never meet a null id.
        if (id == null) throw new NullPointerException("Network id must not be null");
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof NetworkId) && id.equals(((NetworkId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Just the id, so the result can be passed back to the constructor.
        return id;
    }
}
