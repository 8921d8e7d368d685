package com.soltator.monterey.network.control.deployment;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.constraints.GroovyLocationConstraint;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;

/**
 * Makes location constraints. Apart from the fixed ANYWHERE, they are Groovy location constraints
 * (scripts over the location's id path, such as "startsWith('/US/') && !contains('/EU/')"), so
 * that they can be sent to and from the control plane as their script.
 */
public class LocationConstraintFactory {

    /** Accepts every location. */
    public static final LocationConstraint ANYWHERE = LocationConstraint.ANY_LOCATION;

    /**
     * Only static factory methods and a constant; there are no instances.
     */
    private LocationConstraintFactory() {
    }

    public static LocationConstraint newGroovyConstraint(String script) {
        return new GroovyLocationConstraint(script);
    }

    /**
     * Checks that the constraint can be used (for a Groovy constraint: that its script parses);
     * throws otherwise.
     */
    public static void checkConstraint(LocationConstraint constraint) {
        // Constraints of other kinds are not checked here and never throw.
        if (constraint instanceof GroovyLocationConstraint) {
            ((GroovyLocationConstraint) constraint).checkConstraint();
        }
    }

    /** Accepts only locations that all the given constraints accept. */
    public static LocationConstraint all(LocationConstraint... constraints) {
        // Each constraint is put in parentheses so that an "||" inside one cannot bind across the
        // joining "&&". For example, constraints a and b give "(a) && (b)".
        StringBuilder script = new StringBuilder();
        for (LocationConstraint constraint : constraints) {
            if (script.length() > 0) script.append(" && ");
            script.append("(").append(constraint.getFullText()).append(")");
        }
        // With no constraints, the result is a Groovy constraint carrying ANYWHERE's script. It
        // still accepts every location and can still be sent as a script.
        return newGroovyConstraint(script.length() > 0 ? script.toString() : ANYWHERE.getFullText());
    }

    /** Accepts the location with the given id (and the locations within it). */
    public static LocationConstraint inLocation(String locationId) {
        // The id is matched as a prefix of the location's id path, so locations within it match
        // too. For example, "/US/" gives "startsWith('/US/')", which also accepts "/US/East/".
        return newGroovyConstraint("startsWith('"+locationId+"')");
    }

    public static LocationConstraint inLocation(CloudProviderAccountAndLocationId accountAndLocationId) {
        return inLocation(accountAndLocationId.getLocationId());
    }

    public static LocationConstraint inLocation(MontereyActiveLocation location) {
        return inLocation(location.getLocation().getId());
    }
}
