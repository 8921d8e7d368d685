package com.soltator.util.collections;

/**
 * A key/value pair of strings; its toString is "key=value".
 */
public class StringKeyValuePair extends KeyValuePair<String, String> {

    private static final long serialVersionUID = -4018707451342287640L;

    public StringKeyValuePair(String key, String value) {
        super(key, value);
    }

    /**
     * A short factory, e.g. for building lists inline with pair(...).
     */
    public static StringKeyValuePair pair(String key, String value) {
        return new StringKeyValuePair(key, value);
    }
}
