package com.soltator.util.jsonable;

import java.lang.reflect.Type;

/**
 * A path of keys into nested maps (see {@link NestedMapAccessor}), with the type of the value
 * found there.
 */
public class TypedKey<T> {

    private final String[] path;
    private final Type type;

    public TypedKey(String[] path, Type type) {
        // Cloned here and in getPath, so neither the caller's array nor a returned one can change
        // the key.
        this.path = path.clone();
        this.type = type;
    }

    /**
     * Splits a dotted key into its segments, e.g. "a.b.c" gives {"a", "b", "c"}.
     */
    public static String[] split(String key) {
        // The argument is a regex, hence the escaped dot; trailing empty segments are dropped,
        // e.g. "a.b." gives {"a", "b"}.
        return key.split("\\.");
    }

    public String[] getPath() {
        return path.clone();
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "TypedKey["+String.join(".", path)+": "+type+"]";
    }
}
