package com.soltator.util.jsonable;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberStrategy;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * The Gson settings shared by the project's serializers.
 */
public class GsonBuilderHelper {

    /**
     * Numbers read into untyped places (Object, Map&lt;String,Object&gt;) become Integer or Long
     * when they are whole and fit, otherwise Double; so e.g. a map of metadata keeps its
     * integers after a round trip through JSON.
     */
    private static final ToNumberStrategy NUMBER_STRATEGY = new ToNumberStrategy() {
        @Override
        public Number readNumber(JsonReader in) throws IOException {
            // nextString gives the number's text as written, so it is parsed without passing
            // through a double.
            String text = in.nextString();
            try {
                long val = Long.parseLong(text);
                // e.g. "42" gives Integer 42, "3000000000" gives Long, and "1.5" or "1e3" fails
                // the long parse and gives Double.
                if (val >= Integer.MIN_VALUE && val <= Integer.MAX_VALUE) return (int) val;
                return val;
            } catch (NumberFormatException e) {
                return Double.parseDouble(text);
            }
        }
    };

    /**
     * Adds the shared settings to the builder and returns it.
     */
    public static GsonBuilder contributeAdapters(GsonBuilder gb) {
        return gb.setObjectToNumberStrategy(NUMBER_STRATEGY);
    }
}
