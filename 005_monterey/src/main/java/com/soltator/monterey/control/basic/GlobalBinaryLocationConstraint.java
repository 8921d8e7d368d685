/*
 * Defines a location constraint that ignores the location and gives one fixed yes or no answer for
 * every location, carrying a text label for display. It can be rebuilt from the "value,text"
 * string that getConstructionString produces.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.util.javalang.StringConstructible;

import java.util.Objects;

public class GlobalBinaryLocationConstraint implements LocationConstraint, StringConstructible {

    private static final long serialVersionUID = 1749607113243755326L;

    private final boolean value;

    private final String text;

    public GlobalBinaryLocationConstraint(boolean value, String text) {
        this.value = value;
        this.text  = text;
    }

    /**
     * Splits at the first comma, so the text may contain more commas: "true,any,all" gives true
     * with text "any,all". With no comma indexOf gives -1 and substring throws; parseBoolean
     * treats any value other than "true" in any case as false.
     */
    public GlobalBinaryLocationConstraint(String valueCommaText) {
        int split = valueCommaText.indexOf(',');
        String valueS = valueCommaText.substring(0, split);
        String textS = valueCommaText.substring(split+1);

        this.value = Boolean.parseBoolean(valueS);
        this.text = textS;
    }

    public String getConstructionString() {
        // A null text is written as "null", so it comes back from the string constructor as the
        // four-letter text rather than null.
        return (value+","+text);
    }

    @Override
    public String getFullText() {
        return text;
    }

    @Override
    public boolean accepts(MontereyLocation location) {
        // The location is never inspected; every location gets the same fixed answer.
        return value;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal constraints hash alike.
        return ((text == null ? 0 : text.hashCode())
                + (value ? 1 : 0));
    }

    @Override
    public boolean equals(Object obj) {
        return ((obj instanceof GlobalBinaryLocationConstraint) && (((GlobalBinaryLocationConstraint) obj).value == value)
                && Objects.equals(((GlobalBinaryLocationConstraint) obj).text, text));
    }
}
