package com.soltator.util.condition;

import java.util.Map;

public class CollectionFunctors {

    private CollectionFunctors() {
    }

    /** The current size of the map, each time it is evaluated. */
    public static Functor<Integer> SIZE(final Map<?, ?> map) {
        // The map is read on every evaluate, so the size follows later changes; toString prints
        // the whole map.
        return new Functor<Integer>() {
            @Override
            public Integer evaluate() {
                return map.size();
            }

            @Override
            public String toString() {
                return "size(" + map + ")";
            }
        };
    }
}
