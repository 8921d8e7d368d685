package com.soltator.monterey.location.dsl;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a locations file, such as:
 * <pre>
 * locations {
 *     "simulator.london" {
 *         inherits "simulator"
 *         displayName "London"
 *         abbr "ldn"
 *         iso3166Codes "GB"
 *         timezone "Europe/London"
 *         provider "simulator"
 *         providerLocationId "ldn"
 *         metadata("cloudsoft") {
 *             montereyProviderId "com.acme.MyResourceProvisionerFactory"
 *             montereyNormalisedCoordinates ([0.5, 0.21])
 *         }
 *     }
 * }
 * </pre>
 * Each entry is a name followed by one or more comma-separated values: strings, numbers, true,
 * false, null or [lists], each optionally in brackets. {@code metadata("name") { ... }} sets
 * entries under that name in the location's metadata ({@code metadata { ... }} at its top level),
 * and a nested {@code name { ... }} makes a nested map. Comments are // and /* *&#47;.
 * <p>
 * A location takes the properties and metadata it does not set itself from the locations it
 * inherits (defined in the same file), the first one listed winning. A location with
 * {@code instantiable false} is only there to be inherited and is not in the result.
 */
public class MontereyLocationsDsl {

    private MontereyLocationsDsl() {
    }

    /**
     * The instantiable locations in the file at the URL, by id, in the order they are defined.
     * 
     * @throws IllegalArgumentException if the file is not a valid locations file
     */
    public static Map<String, MontereyLocation> parse(URL url) throws IOException {
        // Read as UTF-8 whatever the platform default; the stream is closed on return and on
        // failure.
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return parse(reader);
        }
    }

    /**
     * @see #parse(URL)
     */
    public static Map<String, MontereyLocation> parse(Reader reader) throws IOException {
        // The whole file is parsed before anything is built, so a location may inherit from one
        // defined further down.
        Map<String, LocationDefinition> definitions = new Parser(reader).parseFile();
        
        Map<String, MontereyLocation> built = new LinkedHashMap<String, MontereyLocation>();
        // Every location is built, non-instantiable ones too, since they can be parents; each
        // top-level build starts with an empty in-progress set.
        for (String id : definitions.keySet()) {
            build(id, definitions, built, new HashSet<String>());
        }
        
        Map<String, MontereyLocation> result = new LinkedHashMap<String, MontereyLocation>();
        // Iterates the definitions, not built, so the result keeps file order even when a parent
        // was built before its child.
        for (LocationDefinition definition : definitions.values()) {
            if (definition.instantiable) {
                result.put(definition.id, built.get(definition.id));
            }
        }
        return result;
    }

    /**
     * Memoised and recursive: built caches finished locations, so a parent shared by several
     * children is built once. inProgress holds the chain of ids being built right now.
     */
    private static MontereyLocation build(String id, Map<String, LocationDefinition> definitions, Map<String, MontereyLocation> built, Set<String> inProgress) {
        MontereyLocation result = built.get(id);
        if (result != null) return result;
        
        LocationDefinition definition = definitions.get(id);
        // Reaching an id already in the chain means a cycle, e.g. a inherits b and b inherits a;
        // the line reported is that of the id reached twice.
        if (!inProgress.add(id)) {
            throw new IllegalArgumentException("Location "+id+" inherits from itself (line "+definition.line+")");
        }
        
        // Its own properties first, as inherits only fills in those still unset
        MontereyLocationBuilder builder = new MontereyLocationBuilder(id);
        if (definition.displayName != null) builder.withDisplayName(definition.displayName);
        if (definition.abbr != null) builder.withAbbr(definition.abbr);
        if (definition.iso3166Codes != null) builder.withIso3166Codes(definition.iso3166Codes);
        if (definition.timezone != null) builder.withTimeZone(definition.timezone);
        if (definition.provider != null) builder.withProvider(definition.provider);
        if (definition.providerLocationId != null) builder.withProviderLocationId(definition.providerLocationId);
        
        List<MontereyLocation> parents = new ArrayList<MontereyLocation>();
        for (String parentId : definition.inherits) {
            // Checked before recursing, because building an unknown id would find no definition
            // and fail without a useful message.
            if (!definitions.containsKey(parentId)) {
                throw new IllegalArgumentException("Location "+id+" inherits from unknown location "+parentId+" (line "+definition.line+")");
            }
            // Parents are built (or taken from the cache) in the order listed.
            MontereyLocation parent = build(parentId, definitions, built, inProgress);
            parents.add(parent);
            builder.inherits(parent);
        }
        
        // Metadata is merged with the later one winning, so it is put again with the first parent
        // last and the location's own entries after that
        for (int i = parents.size()-1; i >= 0; i--) {
            // For inherits "a", "b": b's entries are put, then a's, then the location's own, so a
            // key set in all three ends with the location's own value.
            putMetadata(builder, new String[0], parents.get(i).getRawMetadata());
        }
        putMetadata(builder, new String[0], definition.metadata);
        
        result = builder.build();
        // A finished location is found in built before the cycle check, so it no longer needs to
        // be in the chain.
        inProgress.remove(id);
        built.put(id, result);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void putMetadata(MontereyLocationBuilder builder, String[] prefix, Map<String, Object> metadata) {
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            // A fresh array for each entry, so the path handed to withMetadata or passed down the
            // recursion is not changed when the next sibling is handled.
            String[] path = new String[prefix.length+1];
            System.arraycopy(prefix, 0, path, 0, prefix.length);
            path[prefix.length] = entry.getKey();
            if (entry.getValue() instanceof Map) {
                putMetadata(builder, path, (Map<String, Object>) entry.getValue());
            } else {
                builder.withMetadata(path, entry.getValue());
            }
        }
    }

    /**
     * Null fields are unset in the file and left to the parents. A repeated property line replaces
     * the earlier value, inherits included; metadata blocks merge instead.
     */
    private static class LocationDefinition {
        final String id;
        final int line;
        List<String> inherits = Collections.emptyList();
        boolean instantiable = true;
        String displayName;
        String abbr;
        Collection<String> iso3166Codes;
        String timezone;
        String provider;
        String providerLocationId;
        final Map<String, Object> metadata = new LinkedHashMap<String, Object>();
        
        LocationDefinition(String id, int line) {
            this.id = id;
            this.line = line;
        }
    }

    private static class Parser {
        private final StreamTokenizer tokens;
        
        Parser(Reader reader) {
            tokens = new StreamTokenizer(reader);
            // With no number parsing, numbers arrive as words and parseValue converts them. '.',
            // '-' and '+' are word characters, so "1.5e-3", "-4" and "simulator.london" are single
            // tokens. Whitespace covers every character up to ' ', line breaks included.
            tokens.resetSyntax();
            tokens.wordChars('a', 'z');
            tokens.wordChars('A', 'Z');
            tokens.wordChars('0', '9');
            tokens.wordChars('_', '_');
            tokens.wordChars('.', '.');
            tokens.wordChars('-', '-');
            tokens.wordChars('+', '+');
            // 128+32 = 160, so characters 160 to 255 are word characters and 128 to 159 are
            // single-character tokens.
            tokens.wordChars(128 + 32, 255);
            tokens.whitespaceChars(0, ' ');
            tokens.quoteChar('"');
            tokens.quoteChar('\'');
            tokens.slashSlashComments(true);
            tokens.slashStarComments(true);
        }
        
        /**
         * The file may hold several locations blocks; they share one map, so an id repeated across
         * blocks is still an error. An empty file gives an empty map.
         */
        Map<String, LocationDefinition> parseFile() throws IOException {
            Map<String, LocationDefinition> result = new LinkedHashMap<String, LocationDefinition>();
            while (tokens.nextToken() != StreamTokenizer.TT_EOF) {
                if (!isWord("locations")) throw error("Expected 'locations'");
                expect('{');
                while (tokens.nextToken() != '}') {
                    if (!isString()) throw error("Expected a location id in quotes");
                    // The line of the quoted id is kept for inheritance errors reported later
                    // while building.
                    LocationDefinition definition = new LocationDefinition(tokens.sval, tokens.lineno());
                    if (result.containsKey(definition.id)) throw error("Location "+definition.id+" defined twice");
                    expect('{');
                    parseLocation(definition);
                    result.put(definition.id, definition);
                }
            }
            return result;
        }
        
        private void parseLocation(LocationDefinition definition) throws IOException {
            // Reads properties up to the location's closing '}'; the opening '{' has already been
            // read.
            while (tokens.nextToken() != '}') {
                if (tokens.ttype != StreamTokenizer.TT_WORD) throw error("Expected a property name");
                String name = tokens.sval;
                if (name.equals("metadata")) {
                    Map<String, Object> target = definition.metadata;
                    // A '(' starts a named metadata section; any other token is pushed back so the
                    // expect('{') below sees it.
                    if (tokens.nextToken() == '(') {
                        tokens.nextToken();
                        if (!isString()) throw error("Expected a metadata name in quotes");
                        // childMap reuses an existing map, so two metadata("x") blocks in one
                        // location merge.
                        target = childMap(target, tokens.sval);
                        expect(')');
                    } else {
                        tokens.pushBack();
                    }
                    expect('{');
                    parseMetadata(target);
                } else if (name.equals("inherits")) {
                    // inherits "a", "b" and inherits (["a", "b"]) both give [a, b], as toStrings
                    // flattens one level of list.
                    definition.inherits = toStrings(name, parseValues());
                } else if (name.equals("instantiable")) {
                    // Only bare true and false are Booleans; a quoted "true" is a String and is
                    // rejected.
                    Object val = parseValue();
                    if (!(val instanceof Boolean)) throw error("Expected true or false for instantiable");
                    definition.instantiable = (Boolean) val;
                } else if (name.equals("displayName")) {
                    definition.displayName = toString(name, parseValue());
                } else if (name.equals("abbr")) {
                    definition.abbr = toString(name, parseValue());
                } else if (name.equals("iso3166Codes")) {
                    definition.iso3166Codes = toStrings(name, parseValues());
                } else if (name.equals("timezone")) {
                    definition.timezone = toString(name, parseValue());
                } else if (name.equals("provider")) {
                    definition.provider = toString(name, parseValue());
                } else if (name.equals("providerLocationId")) {
                    definition.providerLocationId = toString(name, parseValue());
                } else {
                    throw error("Unknown location property '"+name+"'");
                }
            }
        }
        
        private void parseMetadata(Map<String, Object> target) throws IOException {
            while (tokens.nextToken() != '}') {
                // A key may be a bare word or a quoted string.
                if (tokens.ttype != StreamTokenizer.TT_WORD && !isString()) throw error("Expected a metadata key");
                String key = tokens.sval;
                if (tokens.nextToken() == '{') {
                    parseMetadata(childMap(target, key));
                } else {
                    tokens.pushBack();
                    List<Object> values = parseValues();
                    // A single value is stored bare and several as a list: k 1 gives 1, k 1, 2
                    // gives [1, 2], k [1] gives [1]. A repeated key replaces the earlier value.
                    target.put(key, (values.size() == 1) ? values.get(0) : values);
                }
            }
        }
        
        @SuppressWarnings("unchecked")
        private static Map<String, Object> childMap(Map<String, Object> parent, String key) {
            Object result = parent.get(key);
            // A key that already holds a plain value is replaced by a new map; an existing map is
            // reused so that entries merge.
            if (!(result instanceof Map)) {
                result = new LinkedHashMap<String, Object>();
                parent.put(key, result);
            }
            return (Map<String, Object>) result;
        }

        /** One or more comma-separated values. */
        private List<Object> parseValues() throws IOException {
            List<Object> result = new ArrayList<Object>();
            result.add(parseValue());
            while (tokens.nextToken() == ',') {
                result.add(parseValue());
            }
            // Returns the token that was not a ',' to the caller, which expects to read it next.
            tokens.pushBack();
            return result;
        }
        
        /**
         * Numbers: "42" and "-7" give an Integer, "3000000000" a Long, "1.5" or "2e3" a Double.
         * Any other bare word, such as an unquoted ldn, is an error, and so is a word containing
         * 'e' that is not a number.
         */
        private Object parseValue() throws IOException {
            tokens.nextToken();
            if (isString()) {
                // Quoted text stays a String, so "1" is not a number.
                return tokens.sval;
            } else if (tokens.ttype == '(') {
                // Brackets group just one value; (1, 2) fails at the expected ')'.
                Object result = parseValue();
                expect(')');
                return result;
            } else if (tokens.ttype == '[') {
                List<Object> result = new ArrayList<Object>();
                // [] gives an empty list.
                if (tokens.nextToken() != ']') {
                    tokens.pushBack();
                    result.addAll(parseValues());
                    expect(']');
                }
                return result;
            } else if (tokens.ttype == StreamTokenizer.TT_WORD) {
                String word = tokens.sval;
                if (word.equals("true")) return Boolean.TRUE;
                if (word.equals("false")) return Boolean.FALSE;
                if (word.equals("null")) return null;
                try {
                    if (word.contains(".") || word.contains("e") || word.contains("E")) {
                        return Double.valueOf(word);
                    }
                    long val = Long.parseLong(word);
                    // The cast round-trips only within int range; for 2147483648 it does not, and
                    // a Long is returned.
                    return (val == (int) val) ? (Object) Integer.valueOf((int) val) : (Object) Long.valueOf(val);
                } catch (NumberFormatException e) {
                    throw error("Invalid value '"+word+"'");
                }
            } else {
                throw error("Expected a value");
            }
        }
        
        private String toString(String name, Object val) {
            if (!(val instanceof String)) throw error("Expected a string in quotes for "+name);
            return (String) val;
        }
        
        private List<String> toStrings(String name, List<Object> vals) {
            List<String> result = new ArrayList<String>();
            for (Object val : vals) {
                // Flattens one level only; a list inside a list reaches toString and is rejected
                // as not a string.
                if (val instanceof List) {
                    for (Object v : (List<?>) val) {
                        result.add(toString(name, v));
                    }
                } else {
                    result.add(toString(name, val));
                }
            }
            return result;
        }
        
        private boolean isString() {
            return tokens.ttype == '"' || tokens.ttype == '\'';
        }
        
        private boolean isWord(String word) {
            return tokens.ttype == StreamTokenizer.TT_WORD && tokens.sval.equals(word);
        }
        
        private void expect(char c) throws IOException {
            if (tokens.nextToken() != c) throw error("Expected '"+c+"'");
        }
        
        /**
         * Returned rather than thrown, so callers write "throw error(...)" and the compiler sees
         * that the branch ends there.
         */
        private IllegalArgumentException error(String msg) {
            String found = (tokens.ttype == StreamTokenizer.TT_EOF) ? "end of file" 
                    : (tokens.ttype == StreamTokenizer.TT_WORD || isString()) ? tokens.sval 
                    : String.valueOf((char) tokens.ttype);
            return new IllegalArgumentException("Invalid locations file: "+msg+" at line "+tokens.lineno()+", found "+found);
        }
    }
}
