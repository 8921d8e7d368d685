package com.soltator.monterey.location.constraints;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.util.Loggers;
import com.soltator.util.javalang.StringConstructible;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyShell;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A location constraint given as a Groovy expression over the location's id, such as
 * <code>startsWith('/US/') &amp;&amp; !contains('/EU/')</code>: method calls without a target are
 * made on the id string. The keywords ANYWHERE and NOWHERE stand for true and false.
 */
public class GroovyLocationConstraint implements LocationConstraint, StringConstructible {

    /**
     * Fixed, so changing it stops constraints serialised earlier from being read back.
     */
    private static final long serialVersionUID = 5517320960497924125L;

    private static final Logger LOG = Loggers.getLogger(GroovyLocationConstraint.class);

    private final String script;

    public GroovyLocationConstraint(String script) {
        this.script = script;
    }

    public String getScript() {
        return script;
    }

    @Override
    public String getConstructionString() {
        // The script alone rebuilds the constraint, and equals compares only the script, so a
        // constraint made from this string is equal to this one.
        return script;
    }

    @Override
    public String getFullText() {
        return script;
    }

    /**
     * False (after logging the error) if the script cannot be parsed or evaluated.
     */
    @Override
    public boolean accepts(MontereyLocation location) {
        try {
            // Each call builds a new shell and compiles the script again; nothing is cached
            // between locations.
            return evaluate(location.getId());
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error evaluating location constraint '"+script+"' for "+location.getId()+": "+e, e);
            return false;
        }
    }

    /**
     * Throws if the script cannot be parsed, or cannot be evaluated (such as when it calls an
     * unknown function).
     */
    public void checkConstraint() {
        // The boolean result is discarded: only an exception thrown while parsing or running the
        // script counts.
        evaluate("");
    }

    private boolean evaluate(String locationId) {
        Binding binding = new Binding();
        binding.setVariable("ANYWHERE", Boolean.TRUE);
        binding.setVariable("NOWHERE", Boolean.FALSE);
        GroovyShell shell = new GroovyShell(GroovyLocationConstraint.class.getClassLoader(), binding);
        // Wrapped in a closure so that the script can be given a delegate. The newlines keep a
        // trailing line comment in the script from hiding the closing brace.
        Closure<?> closure = (Closure<?>) shell.evaluate("{ ->\n"+script+"\n}");
        closure.setDelegate(locationId);
        // DELEGATE_FIRST sends unqualified calls such as startsWith to the id string first, before
        // the enclosing script.
        closure.setResolveStrategy(Closure.DELEGATE_FIRST);
        // Groovy truth applies: null, an empty string or collection, and zero all count as false,
        // so the script need not return a Boolean.
        return DefaultTypeTransformation.castToBoolean(closure.call());
    }

    @Override
    public String toString() {
        return script;
    }

    @Override
    public boolean equals(Object obj) {
        // Only identical text is equal; expressions that mean the same but are spaced differently
        // are not.
        return (obj instanceof GroovyLocationConstraint) && script.equals(((GroovyLocationConstraint) obj).script);
    }

    @Override
    public int hashCode() {
        return script.hashCode();
    }
}
