package com.soltator.util.collections;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Text forms of key/value pair lists.
 */
public class KeyValuePairSerialization {

    private KeyValuePairSerialization() {
    }

    /**
     * Reads string pairs written one per line as "key=value" (the key ends at the first "="; the
     * key is trimmed, the value kept as written). The list ends at the first empty line or at the
     * end of the input.
     */
    public static class StringKeyValuePairSerializationWithExplicitSeparators {

        /**
         * The separator may be several characters long; only its first occurrence in a line splits
         * the line.
         */
        private final String keyValueSeparator;

        public StringKeyValuePairSerializationWithExplicitSeparators() {
            this("=");
        }

        public StringKeyValuePairSerializationWithExplicitSeparators(String keyValueSeparator) {
            this.keyValueSeparator = keyValueSeparator;
        }

        public StringKeyValuePairList readKeyValuePairList(Reader reader) throws IOException {
            // The caller's BufferedReader is used as it is; wrapping it again would read ahead, so
            // lines after the empty one could be lost to the caller.
            BufferedReader in = (reader instanceof BufferedReader) ? (BufferedReader) reader : new BufferedReader(reader);
            StringKeyValuePairList result = new StringKeyValuePairArrayList();
            String line;
            while ((line = in.readLine()) != null) {
                // Only a truly empty line ends the list; a line of spaces must still hold a
                // separator.
                if (line.length() == 0) break;
                int separator = line.indexOf(keyValueSeparator);
                if (separator < 0) {
                    throw new IOException("Invalid key-value pair (no '" + keyValueSeparator + "'): " + line);
                }
                // "a=b=c" gives key "a" and value "b=c".
                result.add(line.substring(0, separator).trim(), line.substring(separator + keyValueSeparator.length()));
            }
            return result;
        }
    }
}
