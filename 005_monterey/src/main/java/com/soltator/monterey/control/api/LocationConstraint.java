package com.soltator.monterey.control.api;

import com.soltator.monterey.control.basic.GlobalBinaryLocationConstraint;
import com.soltator.monterey.location.api.MontereyLocation;

import java.io.Serializable;

/**
 * Restricts the locations where something (such as a segment) may be placed.
 */
public interface LocationConstraint extends Serializable {

    /** Accepts every location. */
    public static final LocationConstraint ANY_LOCATION = new GlobalBinaryLocationConstraint(true, "ANYWHERE");

    /** Accepts no location. */
    public static final LocationConstraint NO_LOCATION = new GlobalBinaryLocationConstraint(false, "NOWHERE");

    /**
     * Whether something under this constraint may be placed at that location. Constraints are
     * Serializable, so implementations must hold only serializable state.
     */
    boolean accepts(MontereyLocation location);

    /** The constraint as text (such as its script). */
    String getFullText();
}
