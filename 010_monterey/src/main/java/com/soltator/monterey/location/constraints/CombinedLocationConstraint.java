/*
 * Combines child location constraints under one connector word. It accepts a location by counting
 * how many children accept it and checking that count against three limits set from that word.
 * Instances come from the ALL_OF, ANY_OF and NONE_OF factories, or from a string such as
 * NAME(child,child) whose children are instantiated by a class loading context. getFullText and
 * getConstructionString write the same connector-and-parentheses shape, the first from each
 * child's text and the second from each child's constructor call. Equality depends on the word and
 * the ordered child list.
 */
package com.soltator.monterey.location.constraints;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.StringConstructible;
import com.soltator.util.text.QuotedStringTokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A constraint that combines other constraints.
 */
public class CombinedLocationConstraint implements LocationConstraint, StringConstructible.StringConstructibleWithClassLoadingContext {
    private static final long serialVersionUID = 4731158460150211072L;
    
    private String connectorWord;
    /**
     * These three limits are derived only from the connector word; a value of -1 turns a limit
     * off.
     */
    private int minTrueRequired;
    private int maxTrueAllowed;
    private int maxFalseAllowed;
    
    private CombinedLocationConstraint(String connectorWord, LocationConstraint... constraints) {
        setValuesForWord(connectorWord);
        for (LocationConstraint c : constraints) this.constraints.add(c);
    }
    
    public CombinedLocationConstraint(String stringConstructible) {
        this(stringConstructible, ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
    }
    
    public CombinedLocationConstraint(String stringConstructible, ClassLoadingContext loader) {
    	// The connector is the text before the first '('. The arguments are everything after it
    	// except the last character, which is assumed to be the closing ')'.
    	int paren = stringConstructible.indexOf('(');
    	if (paren < 0) throw new IllegalArgumentException("Invalid parameter: "+stringConstructible);
    	String connector = stringConstructible.substring(0, paren);
    	setValuesForWord(connector);

    	String params = stringConstructible.substring(paren+1, stringConstructible.length()-1);
        // Splits the arguments on commas, with double quotes as the quote character, and
        // instantiates each token as a child constraint; any failure is rethrown as an
        // IllegalArgumentException that names the token.
        QuotedStringTokenizer qst = new QuotedStringTokenizer(params, "\"", true, ",", false);
        while(qst.hasMoreTokens()){
            String token = qst.nextToken();
            try {
                this.constraints.add((LocationConstraint) loader.instantiate(token));    
            } catch (Throwable e) {
                throw new IllegalArgumentException("Invalid argument to constructor of CombinedLocationConstraint "+connectorWord+": "+token, e);
            }
        }
	}
    
    /**
     * An unrecognized word leaves all three limits at 0, so any child, accepted or rejected, makes
     * accepts return false.
     */
    private void setValuesForWord(String cw) {
        connectorWord = cw;
        if (cw.equals("ALL_OF")) {
            setValues(-1, -1, 0);
        } else if (cw.equals("ANY_OF")) {
            setValues(1, -1, -1);
        } else if (cw.equals("NONE_OF")) {
            setValues(-1, 0, -1);
        }
    }
    
    private void setValues(int minTrueRequired, int maxTrueAllowed, int maxFalseAllowed) {
        this.minTrueRequired = minTrueRequired;
        this.maxTrueAllowed = maxTrueAllowed;
        this.maxFalseAllowed = maxFalseAllowed;
    }
    
    public static CombinedLocationConstraint ALL_OF(LocationConstraint... constraints) {
        return new CombinedLocationConstraint("ALL_OF", constraints);
    }
    public static CombinedLocationConstraint ANY_OF(LocationConstraint... constraints) {
        return new CombinedLocationConstraint("ANY_OF", constraints);
    }
    public static CombinedLocationConstraint NONE_OF(LocationConstraint... constraints) {
        return new CombinedLocationConstraint("NONE_OF", constraints);
    }
    
	/**
	 * Its initializer runs before any constructor body, so the constructors can add to it even
	 * though it is declared below them.
	 */
	List<LocationConstraint> constraints = new ArrayList<LocationConstraint>();

    @Override
    public String getFullText() {
    	StringBuffer sb = new StringBuffer(connectorWord);
        sb.append("(");
    	boolean first = true;
        for (LocationConstraint constraint : constraints) {
        	if (!first) sb.append(",");
        	sb.append(constraint.getFullText());
        	first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public boolean accepts(MontereyLocation location) {
        // Returns false as soon as a limit is passed, leaving later children unchecked. Example:
        // for ANY_OF with children giving false then true, numTrue ends at 1, which is not below
        // 1, so it accepts. With no children, ALL_OF and NONE_OF accept but ANY_OF rejects.
        int numTrue = 0, numFalse = 0;
        for (LocationConstraint constraint : constraints) {
        	if (constraint.accepts(location)) {
        		numTrue++;
                if (maxTrueAllowed>=0 && numTrue > maxTrueAllowed) {
                    return false;
                }
        	} else {
        	    numFalse++;
                if (maxFalseAllowed >=0 && numFalse > maxFalseAllowed) {
                    return false;
                }
        	}
		}
        if (numTrue < minTrueRequired) {
            return false;
        }
        return true;
    }
    
    public String getConstructionString() {
        StringBuffer sb = new StringBuffer(connectorWord);
        sb.append("(");
        boolean first = true;
        for (LocationConstraint constraint : constraints) {
        	if (!first) sb.append(",");
        	// Each child is written with the default class loading context, whatever context this
        	// instance was built with.
        	sb.append(StringConstructible.CodeGeneration.getConstructorCallUnsafe(
                    ClassLoadingContext.Defaults.getDefaultClassLoadingContext(),
                    constraint));
        	first = false;
        }
        sb.append(")");
        return sb.toString();
    }
	
    @Override
    public String toString() {
        return getFullText();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CombinedLocationConstraint)) return false;
        CombinedLocationConstraint oc = (CombinedLocationConstraint) obj;
        // The limits are not compared because they follow from the word. Child order counts, so
        // ALL_OF(a,b) does not equal ALL_OF(b,a).
        if (!oc.connectorWord.equals(connectorWord)) return false;
        if (!oc.constraints.equals(constraints)) return false;
        else return true;
    }
    
    @Override
    public int hashCode() {
        return connectorWord.hashCode()+constraints.hashCode();
    }

}
