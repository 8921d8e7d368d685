package com.soltator.monterey.location.api;

import java.io.Serializable;
import java.util.Map;

/**
 * A location as made available through one cloud account, with metadata about that use of it.
 */
public interface MontereyActiveLocation extends Serializable {

    MontereyLocation getLocation();

    CloudAccountId getAccount();

    /**
     * These values are serialized with the location, so each one must be serializable.
     */
    Map<String, Object> getMetaData();
}
