package com.soltator.monterey.location.api;

import java.io.Serializable;

/**
 * Identifies an account at a cloud provider.
 */
public interface CloudAccountId extends Serializable {

    /**
     * The interface is Serializable, so every field of an implementation must be serializable too.
     */
    String getId();

    String getDisplayName();
}
