package com.soltator.util.collections;

import java.util.Arrays;
import java.util.Collection;

/**
 * A {@link StringKeyValuePairList} backed by an array list; pairs added by key and value are
 * stored as {@link StringKeyValuePair}s.
 */
public class StringKeyValuePairArrayList extends KeyValuePairArrayList<String, String> implements StringKeyValuePairList {

    private static final long serialVersionUID = 2113395669155001640L;

    public StringKeyValuePairArrayList() {
    }

    public StringKeyValuePairArrayList(StringKeyValuePair... pairs) {
        // The pairs are copied into the list in the given order.
        super(Arrays.asList(pairs));
    }

    public StringKeyValuePairArrayList(Collection<? extends KeyValuePair<String, String>> pairs) {
        super(pairs);
    }

    @Override
    protected KeyValuePair<String, String> newPair(String key, String value) {
        // Pairs added by key and value become StringKeyValuePairs; pairs added whole keep their
        // own class.
        return new StringKeyValuePair(key, value);
    }
}
