/*
 * Checks a fixed set of location constraints in two ways: each must give the expected accept or
 * reject answer for one location under /EU/, and each must come back equal to itself after being
 * rebuilt from its generated constructor-call string.
 */
package com.soltator.monterey.network.control.deployment;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.location.constraints.CombinedLocationConstraint;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.javalang.StringConstructible;

import junit.framework.Assert;

import org.junit.Test;

public class LocationConstraintSanityTest {

    private ClassLoadingContext loader = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    
    /**
     * Order matters because testCorrectness expects true, false, true, false and so on, starting
     * with true. Against /EU/Scotland/AppletonTower the entries give ANY true, NO false, /EU/
     * true, /US/ false, ANY_OF true, ALL_OF with NO false, ALL_OF with /EU/ true and NONE_OF
     * false. Inserting or reordering entries must keep that pattern.
     */
    private LocationConstraint[] basicConstraints = new LocationConstraint[] {
            LocationConstraint.ANY_LOCATION,
            LocationConstraint.NO_LOCATION,
            LocationConstraintFactory.newGroovyConstraint("startsWith('/EU/')"),
            LocationConstraintFactory.newGroovyConstraint("startsWith('/US/')"),
            CombinedLocationConstraint.ANY_OF(LocationConstraint.ANY_LOCATION, LocationConstraint.NO_LOCATION),
            CombinedLocationConstraint.ALL_OF(LocationConstraint.ANY_LOCATION, LocationConstraint.NO_LOCATION),
            CombinedLocationConstraint.ALL_OF(LocationConstraint.ANY_LOCATION, LocationConstraintFactory.newGroovyConstraint("startsWith('/EU/')")),
            CombinedLocationConstraint.NONE_OF(LocationConstraint.ANY_LOCATION, LocationConstraint.NO_LOCATION),
            };
    
    @Test
    public void testCorrectness() {
        boolean expectedResult = true; 
        for(LocationConstraint c : basicConstraints) {
            Assert.assertEquals("Expected "+expectedResult+" for "+c.getFullText(), expectedResult, c.accepts(new MontereyLocationBuilder("/EU/Scotland/AppletonTower").build()));
            // Flipping after each constraint makes the expected answer depend only on the entry's
            // position. For example, the fourth entry, startsWith('/US/'), expects false.
            expectedResult = !expectedResult;
        }
    }
    
    @Test
    public void testStringable() throws ReflectionUtils.ReflectionNotFoundException {
        for(LocationConstraint c : basicConstraints) {
            // The rebuilt constraint is compared with assertEquals, so this passes only if each
            // constraint type's equals matches on content.
            Assert.assertEquals(c, loader.instantiate(StringConstructible.CodeGeneration.getConstructorCallUnsafe(loader, c)));
        }
    }
}
