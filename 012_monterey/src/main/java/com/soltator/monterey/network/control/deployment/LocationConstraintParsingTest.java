/*
 * Tests Groovy location constraints created by LocationConstraintFactory.newGroovyConstraint
 * against locations built from path strings by MontereyLocationBuilder. Helper methods assert
 * accept or reject for one expression and one path. The tests cover startsWith and contains in
 * call and command syntax, negation, the ANYWHERE and NOWHERE keywords, and boolean combinations.
 * Error cases check that a constraint which cannot be parsed or evaluated makes checkConstraint
 * throw while accepts answers false.
 */
package com.soltator.monterey.network.control.deployment;

import com.soltator.junit.annotations.WorkInProgressTest;
import com.soltator.monterey.location.constraints.GroovyLocationConstraint;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.util.Loggers;

import java.util.logging.Logger;

import junit.framework.Assert;

import org.junit.Ignore;
import org.junit.Test;

public class LocationConstraintParsingTest {

    private static Logger LOG = Loggers.getLoggerForClass();

    private static void assertAccepts(String constraint, String location) {
        Assert.assertTrue(checkConstraint(constraint, location));
    }
    
    /**
     * Builds a new constraint and a new location on each call, so no state carries over between
     * assertions.
     */
    private static boolean checkConstraint(String constraint, String location) {
        return LocationConstraintFactory.newGroovyConstraint(constraint).accepts(new MontereyLocationBuilder(location).build());
    }

    private static void assertRejects(String constraint, String location) {
        boolean result = checkConstraint(constraint, location);
        Assert.assertFalse(result);
    }

    @Test
    public void testSimpleExamples() {
        // Groovy command syntax without parentheses and call syntax with single or double quotes
        // must all behave the same.
        assertAccepts("startsWith '/US/'", "/US/East");
        assertRejects("startsWith '/EU/'", "/US/East");
        assertAccepts("startsWith('/US/')", "/US/East");
        assertAccepts("startsWith(\"/US/\")", "/US/East");
        assertRejects("startsWith(\"/EU/\")", "/US/East");
        assertAccepts("contains '/Amazon/'", "/Amazon/US/East");
        // contains matches anywhere in the path, so "/US/" inside "/Amazon/US/East" is accepted.
        assertAccepts("contains '/US/'", "/Amazon/US/East");
        assertRejects("contains '/EU/'", "/Amazon/US/East");
        // Groovy negation inverts a rejecting contains into an accept.
        assertAccepts("!contains('/EU/')", "/Amazon/US/East");
    }

    @Test
    public void testKeywords() {
        // ANYWHERE accepts any location and NOWHERE rejects it.
        assertAccepts("ANYWHERE", "/US/East");
        assertRejects("NOWHERE", "/US/East");
    }

    @Test
    public void testCompoundExamples() {
        // && combines the predicates, so one failing part, such as contains('/EU/'), rejects the
        // whole expression.
        assertAccepts("startsWith('/Amazon/') && contains('/US/')", "/Amazon/US/East");
        assertRejects("startsWith('/Amazon/') && contains('/EU/')", "/Amazon/US/East");
        assertAccepts("startsWith('/Amazon/') && !contains('/EU/')", "/Amazon/US/East");
    }

    @Test
    public void testIllegalEvaln() {
        GroovyLocationConstraint constraint = (GroovyLocationConstraint) LocationConstraintFactory.newGroovyConstraint("livesIn('/Amazon/') && contains('/US/')");
        try {
            constraint.checkConstraint(); // can parse constraint, but not evaluate
            Assert.fail("should have refused to evaluate");
        } catch (Throwable t) {
            // expected
        }
        // should also refuse to do natural evaln, as error above
        LOG.warning("[OKAY] this test will shortly generate a log error, it should be caught and subsequently ignored");
        // After an evaluation error, accepts must return false rather than throw, and the error is
        // logged.
        Assert.assertFalse(constraint.accepts(new MontereyLocationBuilder("/Amazon/US/East").build()));
    }

    @Test
    public void testIllegalParse() {
        GroovyLocationConstraint constraint = (GroovyLocationConstraint) LocationConstraintFactory.newGroovyConstraint("livesIn('/Amazon/'"); // illegal due to close-paren error
        try {
            constraint.checkConstraint(); // can't even parse constraint
            Assert.fail("should have refused to parse");
        } catch (Throwable t) {
            // expected
        }
        // should also refuse to do natural evaln, as error above
        LOG.warning("[OKAY] this test will shortly generate a log error, it should be caught and subsequently ignored");
        // A syntax error likewise makes accepts return false instead of propagating.
        Assert.assertFalse(constraint.accepts(new MontereyLocationBuilder("/Amazon/US/East").build()));
    }

    @WorkInProgressTest
    @Ignore
    @Test
    public void testNoHackingAllowed() {
        // The expression is a statement that would end the JVM. @Ignore keeps the test from
        // running, so this expectation is not checked.
        GroovyLocationConstraint constraint = (GroovyLocationConstraint) LocationConstraintFactory.newGroovyConstraint("System.exit(-1); true;");
        try {
            constraint.checkConstraint();
            Assert.fail("should have refused to parse");
        } catch (Throwable t) {
            // expected
        }
        // should also refuse to do natural evaln, as error above
        LOG.warning("[OKAY] this test will shortly generate a log error, it should be caught and subsequently ignored");
        Assert.assertFalse(constraint.accepts(new MontereyLocationBuilder("/Amazon/US/East").build()));
    }
}
