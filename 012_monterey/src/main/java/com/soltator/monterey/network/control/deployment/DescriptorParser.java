package com.soltator.monterey.network.control.deployment;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.BasicSegmentRecord;
import com.soltator.monterey.network.deployment.ExternalLppsMode;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.deployment.NodeTransport;
import com.soltator.monterey.network.deployment.ResilienceConfig;
import com.soltator.monterey.network.deployment.ResilienceMode;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.KnownRuntimeException;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Reads an application's deployment descriptor (a ".conf" file) into a
 * {@link MontereyDeploymentDescriptor}. The file holds one block:
 * 
 * <pre>
 * MontereyApplication {
 *     applicationName "MyApp"
 *     clientGateway "my.ClientGatewayFactory"
 *     segmentService "my.SegmentServiceFactory"
 *     botSetupService "my.BotSetupFactory"
 *     allowExternalLpps false
 *     useHubLpps false
 *     nodeTransport NodeTransport.UNI_DIR
 *     resilience ResilienceMode.LOSSLESS, replicas:2, replication:"SYNC", strategy:"my.ResilienceStrategy"
 *     bundles {
 *         add "my.app.bundle"
 *     }
 *     managementBundles {
 *         add "my.management.bundle"
 *     }
 *     segments {
 *         add "seg1"
 *         add "seg2", segmentService:"my.OtherSegmentServiceFactory", name:"Segment 2", description:"...",
 *                 tags:["tag1","tag2"], location:"startsWith('/EU/')", params:["key1":"val1"]
 *     }
 * }
 * </pre>
 * 
 * Settings are one to a line (or separated by ';'); a line may go on after a ','. Strings are in
 * double or single quotes; enum values may be given with or without their type name, quoted or not.
 * Comments are as in Java. Every setting is optional, with these defaults: an empty application name,
 * no resilience, no external LPPs, no hub LPPs, UNI_DIR transport, and no bundles or segments. A
 * segment's location is a location constraint script (see {@link LocationConstraintFactory}).
 * <p>
 * There must be a client gateway unless external LPPs are allowed; with external LPPs allowed and no
 * client gateway, the external LPPs are the only ones (EXCLUSIVE). Resilience other than NONE has 1
 * replica and SYNC replication unless given.
 */
public class DescriptorParser {

    /** The root block of a descriptor. */
    public static final String ROOT = "MontereyApplication";

    /**
     * A descriptor that cannot be read, or that does not describe a deployable application. The
     * message names the file and line.
     */
    public static class DescriptorInitializationException extends KnownRuntimeException {

        private static final long serialVersionUID = -6207319574820413436L;

        public DescriptorInitializationException(String message) {
            super(message);
        }

        public DescriptorInitializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Parses the descriptor read from the reader; confFile names it in error messages (may be empty).
     * 
     * @throws DescriptorInitializationException if the descriptor is malformed or incomplete
     */
    public static MontereyDeploymentDescriptor parseDeploymentDescriptor(Reader reader, String confFile) {
        // Each parse uses a fresh parser, which reads the reader to its end in the constructor;
        // the reader is not closed here.
        return new DescriptorParser(reader, confFile).parse();
    }

    private enum TokenType { WORD, STRING, SYMBOL, EOL, EOF }

    private static class Token {
        final TokenType type;
        final String text;
        /**
         * For an EOL token, this is the line the break ends.
         */
        final int line;

        Token(TokenType type, String text, int line) {
            this.type = type;
            this.text = text;
            this.line = line;
        }

        /**
         * text is never null: EOL and EOF tokens hold "".
         */
        boolean is(TokenType t, String s) {
            return type == t && text.equals(s);
        }

        boolean isSymbol(String s) {
            return is(TokenType.SYMBOL, s);
        }

        @Override
        public String toString() {
            return type == TokenType.EOL ? "end of line" : type == TokenType.EOF ? "end of file" : "'"+text+"'";
        }
    }

    /** The arguments of a setting: the values before any name, then the named values. */
    private static class Args {
        /**
         * For add "seg2", name:"S2" the values are [seg2] and named is {name=S2}. A repeated name
         * replaces its value but keeps its first position.
         */
        final List<Object> values = new ArrayList<Object>();
        final Map<String, Object> named = new LinkedHashMap<String, Object>();
    }

    private final String confFile;
    private final List<Token> tokens;
    /**
     * Index of the next token; it never moves past the final EOF token.
     */
    private int pos = 0;

    private String applicationName = "";
    private String clientGateway;
    private String segmentService;
    private String botSetupService;
    private boolean allowExternalLpps = false;
    private boolean useHubLpps = false;
    private NodeTransport nodeTransport = NodeTransport.UNI_DIR;
    /**
     * The default is NONE with 0 replicas; toResilience replaces it when the setting is given.
     */
    private ResilienceConfig resilience = new ResilienceConfig(ResilienceMode.NONE, 0);
    private final List<String> bundles = new ArrayList<String>();
    private final List<String> managementBundles = new ArrayList<String>();
    private final List<Args> segments = new ArrayList<Args>();

    private DescriptorParser(Reader reader, String confFile) {
        this.confFile = confFile;
        // The whole input is tokenized up front, so the parser can look two tokens ahead
        // (peek(1)).
        this.tokens = tokenize(reader);
    }

    private List<Token> tokenize(Reader reader) {
        StreamTokenizer st = new StreamTokenizer(reader);
        // With no number parsing, a bare 2 is a word whose text is kept. '.' and '$' are word
        // characters, so ResilienceMode.LOSSLESS and my.Outer$Inner are single words, while ':',
        // ',', '[' and ']' are symbols.
        st.resetSyntax();
        st.wordChars('a', 'z');
        st.wordChars('A', 'Z');
        st.wordChars('0', '9');
        st.wordChars('_', '_');
        st.wordChars('.', '.');
        st.wordChars('-', '-');
        st.wordChars('$', '$');
        st.whitespaceChars(0, ' ');
        st.quoteChar('"');
        st.quoteChar('\'');
        st.slashSlashComments(true);
        st.slashStarComments(true);
        // Line breaks come back as TT_EOL even though they are also whitespace, and they end a
        // setting.
        st.eolIsSignificant(true);

        List<Token> result = new ArrayList<Token>();
        try {
            while (true) {
                int t = st.nextToken();
                int line = st.lineno();
                if (t == StreamTokenizer.TT_EOF) {
                    // The list always ends with exactly one EOF token; peek and next rely on it
                    // being last.
                    result.add(new Token(TokenType.EOF, "", line));
                    return result;
                } else if (t == StreamTokenizer.TT_EOL) {
                    // the tokenizer has already counted the line break
                    result.add(new Token(TokenType.EOL, "", line-1));
                } else if (t == StreamTokenizer.TT_WORD) {
                    result.add(new Token(TokenType.WORD, st.sval, line));
                } else if (t == '"' || t == '\'') {
                    result.add(new Token(TokenType.STRING, st.sval, line));
                } else {
                    // Any other character becomes a one-character SYMBOL, e.g. '{', ':', ';'.
                    result.add(new Token(TokenType.SYMBOL, String.valueOf((char) t), line));
                }
            }
        } catch (IOException e) {
            // A read failure is passed on through ExceptionUtils.throwRuntime rather than reported
            // as a descriptor error.
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    private MontereyDeploymentDescriptor parse() {
        // Blank lines and comments may come before the root word, and the '{' may sit on the line
        // after it.
        skipEols();
        Token root = next();
        if (!root.is(TokenType.WORD, ROOT)) throw error(root, "expected "+ROOT);
        skipEols();
        expectSymbol("{");
        parseBlock(new SettingHandler() {
            public void apply(Token key, Args args) {
                applyApplicationSetting(key, args);
            }
            public void applyBlock(Token key) {
                applyApplicationBlock(key);
            }
        });
        skipEols();
        Token end = next();
        // Only line breaks and comments may follow the closing '}'.
        if (end.type != TokenType.EOF) throw error(end, "unexpected "+end+" after the "+ROOT+" block");
        // Checking and building wait until the whole file is read, so the order of settings does
        // not matter: a segment listed before segmentService still gets it as its default.
        return build();
    }

    private interface SettingHandler {
        void apply(Token key, Args args);
        /** called with the '{' of a nested block next */
        void applyBlock(Token key);
    }

    /** Reads settings up to and including the closing '}'; the opening '{' has been read. */
    private void parseBlock(SettingHandler handler) {
        while (true) {
            Token t = next();
            // Empty lines and ';' between settings are skipped.
            if (t.type == TokenType.EOL || t.isSymbol(";")) continue;
            if (t.isSymbol("}")) return;
            // Also hit when the file ends inside a block.
            if (t.type != TokenType.WORD) throw error(t, "expected a setting but found "+t);
            // The '{' has to be on the same line as the key: bundles followed by a line break
            // reads as a setting with no arguments and fails as an unknown setting.
            if (peek().isSymbol("{")) {
                handler.applyBlock(t);
            } else {
                handler.apply(t, parseArgs());
            }
        }
    }

    private Args parseArgs() {
        Args result = new Args();
        // A setting with nothing after it gets empty Args; the single-value getters then reject
        // it.
        if (isEndOfSetting(peek())) return result;
        while (true) {
            // Two tokens ahead: a word followed by ':' starts a named value.
            if (peek().type == TokenType.WORD && peek(1).isSymbol(":")) {
                String name = next().text;
                next();
                // A line break may follow ':' or ',' but not come before either.
                skipEols();
                result.named.put(name, parseValue());
            } else {
                // e.g. add name:"x", "seg1" fails here.
                if (!result.named.isEmpty()) throw error(peek(), "unnamed value after named values");
                result.values.add(parseValue());
            }
            if (!peek().isSymbol(",")) break;
            next();
            skipEols();
        }
        Token end = peek();
        // e.g. applicationName "a" "b", with no comma between them, fails on 'b'.
        if (!isEndOfSetting(end)) throw error(end, "unexpected "+end);
        return result;
    }

    private boolean isEndOfSetting(Token t) {
        return t.type == TokenType.EOL || t.type == TokenType.EOF || t.isSymbol(";") || t.isSymbol("}");
    }

    /**
     * A string, a word (true/false as a Boolean, otherwise its text), or in square brackets a list
     * of values or a map of key:value pairs ("[:]" for an empty map).
     */
    private Object parseValue() {
        Token t = next();
        switch (t.type) {
        case STRING:
            return t.text;
        case WORD:
            if ("true".equals(t.text)) return Boolean.TRUE;
            if ("false".equals(t.text)) return Boolean.FALSE;
            // Any other word is kept as its text, so numbers and enum names come back as Strings;
            // a quoted "true" also stays a String.
            return t.text;
        case SYMBOL:
            if (t.isSymbol("[")) return parseListOrMap();
            // fall through
        default:
            throw error(t, "expected a value but found "+t);
        }
    }

    private Object parseListOrMap() {
        skipEols();
        // [:] is an empty map and [] an empty list.
        if (peek().isSymbol(":") && peek(1).isSymbol("]")) {
            next(); next();
            return new LinkedHashMap<String, Object>();
        }
        if (peek().isSymbol("]")) {
            next();
            return new ArrayList<Object>();
        }
        Object first = parseValue();
        skipEols();
        // A ':' after the first value makes the whole bracket a map.
        if (peek().isSymbol(":")) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            Object key = first;
            while (true) {
                // Every later entry must also be a pair, so ["a":1, "b"] fails here.
                expectSymbol(":");
                skipEols();
                // Keys go through String.valueOf, so [true:"x"] has the key "true"; a repeated key
                // keeps the later value.
                map.put(String.valueOf(key), parseValue());
                skipEols();
                // A trailing comma, as in ["a":1,], fails because parseValue then meets the ']'.
                if (!peek().isSymbol(",")) break;
                next();
                skipEols();
                key = parseValue();
                skipEols();
            }
            expectSymbol("]");
            return map;
        } else {
            List<Object> list = new ArrayList<Object>();
            list.add(first);
            while (peek().isSymbol(",")) {
                next();
                skipEols();
                list.add(parseValue());
                skipEols();
            }
            expectSymbol("]");
            return list;
        }
    }

    /**
     * A repeated setting replaces the earlier value.
     */
    private void applyApplicationSetting(Token key, Args args) {
        String k = key.text;
        if (k.equals("applicationName")) {
            applicationName = getSingleString(key, args);
        } else if (k.equals("clientGateway")) {
            clientGateway = getSingleString(key, args);
        } else if (k.equals("segmentService")) {
            segmentService = getSingleString(key, args);
        } else if (k.equals("botSetupService")) {
            botSetupService = getSingleString(key, args);
        } else if (k.equals("allowExternalLpps")) {
            allowExternalLpps = getSingleBoolean(key, args);
        } else if (k.equals("useHubLpps")) {
            useHubLpps = getSingleBoolean(key, args);
        } else if (k.equals("nodeTransport")) {
            // UNI_DIR, "UNI_DIR" and NodeTransport.UNI_DIR are all accepted.
            nodeTransport = toEnum(key, NodeTransport.class, getSingle(key, args));
        } else if (k.equals("resilience")) {
            resilience = toResilience(key, args);
        } else {
            throw error(key, "unknown setting '"+k+"'");
        }
    }

    private void applyApplicationBlock(Token key) {
        String k = key.text;
        // null marks the segments block. Bundle names are appended, so repeated bundles blocks add
        // up.
        final List<String> names;
        if (k.equals("bundles")) {
            names = bundles;
        } else if (k.equals("managementBundles")) {
            names = managementBundles;
        } else if (k.equals("segments")) {
            names = null;
        } else {
            throw error(key, "unknown block '"+k+"'");
        }
        expectSymbol("{");
        parseBlock(new SettingHandler() {
            public void apply(Token addKey, Args args) {
                if (!addKey.text.equals("add")) throw error(addKey, "expected 'add' but found "+addKey);
                if (names != null) {
                    names.add(getSingleString(addKey, args));
                } else {
                    // The segment id must be the only unnamed value, and it must be a string. Its
                    // named options are checked later in toSegment, so errors there carry no line
                    // number.
                    if (args.values.size() != 1 || !(args.values.get(0) instanceof String))
                        throw error(addKey, "expected a segment id");
                    // The raw Args are kept and converted in build, once the file-level
                    // segmentService is known.
                    segments.add(args);
                }
            }
            public void applyBlock(Token blockKey) {
                throw error(blockKey, "unexpected block");
            }
        });
    }

    private ResilienceConfig toResilience(Token key, Args args) {
        if (args.values.size() != 1) throw error(key, "expected a resilience mode");
        ResilienceMode mode = toEnum(key, ResilienceMode.class, args.values.get(0));
        // The default is 0 replicas for NONE and 1 otherwise; replicas:N replaces it.
        int replicas = (mode == ResilienceMode.NONE) ? 0 : 1;
        ResilienceReplicationMode replication = ResilienceReplicationMode.SYNC;
        String strategy = null;
        for (Map.Entry<String, Object> entry : args.named.entrySet()) {
            String name = entry.getKey();
            if (name.equals("replicas")) {
                try {
                    // String.valueOf because a bare 2 arrives as the String "2"; a quoted "2"
                    // works too, and replicas:true fails.
                    replicas = Integer.parseInt(String.valueOf(entry.getValue()));
                } catch (NumberFormatException e) {
                    throw error(key, "replicas must be a whole number");
                }
            } else if (name.equals("replication")) {
                replication = toEnum(key, ResilienceReplicationMode.class, entry.getValue());
            } else if (name.equals("strategy")) {
                strategy = asString(key, entry.getValue());
            } else {
                throw error(key, "unknown resilience option '"+name+"'");
            }
        }
        try {
            // Any RuntimeException from ResilienceConfig is reported with its message at the
            // resilience line.
            return new ResilienceConfig(mode, replication, replicas, strategy);
        } catch (RuntimeException e) {
            throw error(key, e.getMessage());
        }
    }

    private BasicSegmentRecord toSegment(Args args) {
        String id = (String) args.values.get(0);
        BasicSegmentRecord result = new BasicSegmentRecord(id);
        // Starts from the file-level segmentService, which may be null; a per-segment
        // segmentService replaces it.
        result.segmentService = segmentService;
        for (Map.Entry<String, Object> entry : args.named.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if (name.equals("segmentService")) {
                result.segmentService = asString(null, value);
            } else if (name.equals("name")) {
                result.setName(asString(null, value));
            } else if (name.equals("description")) {
                result.setDescription(asString(null, value));
            } else if (name.equals("location")) {
                result.setLocationConstraint(LocationConstraintFactory.newGroovyConstraint(asString(null, value)));
            } else if (name.equals("tags")) {
                if (!(value instanceof List)) throw error(null, "tags of segment "+id+" must be a list");
                LinkedHashSet<String> tags = new LinkedHashSet<String>();
                // A repeated tag is kept once, in first-seen order.
                for (Object tag : (List<?>) value) tags.add(asString(null, tag));
                result.setTags(tags);
            } else if (name.equals("params")) {
                if (!(value instanceof Map)) throw error(null, "params of segment "+id+" must be a map");
                Map<String, String> params = new LinkedHashMap<String, String>();
                for (Map.Entry<?, ?> param : ((Map<?, ?>) value).entrySet()) {
                    // Keys and values must both be strings: params:["k":2] passes because 2 is a
                    // word, but params:["k":true] fails.
                    params.put(asString(null, param.getKey()), asString(null, param.getValue()));
                }
                result.setParams(params);
            } else {
                throw error(null, "unknown option '"+name+"' for segment "+id);
            }
        }
        return result;
    }

    private MontereyDeploymentDescriptor build() {
        ExternalLppsMode externalLpps;
        // With external LPPs allowed: a client gateway gives ALLOW, none gives EXCLUSIVE. Without
        // them, a gateway gives NONE and no gateway is an error.
        if (allowExternalLpps) {
            externalLpps = (clientGateway != null) ? ExternalLppsMode.ALLOW : ExternalLppsMode.EXCLUSIVE;
        } else {
            if (clientGateway == null)
                throw error(null, "no clientGateway given, and external LPPs not allowed (allowExternalLpps true)");
            externalLpps = ExternalLppsMode.NONE;
        }

        List<SegmentSummary> initialSegments = new ArrayList<SegmentSummary>();
        Map<String, String> overriddenSegmentServices = new LinkedHashMap<String, String>();
        for (Args segmentArgs : segments) {
            BasicSegmentRecord segment = toSegment(segmentArgs);
            initialSegments.add(segment);
            // Only segments that name their own segmentService go in the overrides, even if it
            // equals the default; they are keyed by uid.
            if (segmentArgs.named.containsKey("segmentService"))
                overriddenSegmentServices.put(segment.getUid(), (String) segment.segmentService);
        }

        MontereyApplicationDescriptor app = new MontereyApplicationDescriptor.Builder()
                .name(applicationName)
                .bundles(bundles)
                .clientGateway(clientGateway)
                .segmentService(segmentService)
                .overriddenSegmentServices(overriddenSegmentServices)
                .build();

        return new MontereyDeploymentDescriptor.Builder()
                .appDescriptor(app)
                .resilience(resilience)
                .segments(initialSegments)
                .botSetupService(botSetupService)
                .useHubLpps(useHubLpps)
                .externalLpps(externalLpps)
                .managementBundles(managementBundles)
                .nodeTransport(nodeTransport)
                .build();
    }

    private Object getSingle(Token key, Args args) {
        // Named values are rejected as well, so applicationName "a", x:"b" fails.
        if (args.values.size() != 1 || !args.named.isEmpty()) throw error(key, "expected one value for "+key);
        return args.values.get(0);
    }

    private String getSingleString(Token key, Args args) {
        Object value = getSingle(key, args);
        if (!(value instanceof String)) throw error(key, "expected a string for "+key);
        return (String) value;
    }

    private boolean getSingleBoolean(Token key, Args args) {
        Object value = getSingle(key, args);
        if (!(value instanceof Boolean)) throw error(key, "expected true or false for "+key);
        return (Boolean) value;
    }

    private String asString(Token key, Object value) {
        if (!(value instanceof String)) throw error(key, "expected a string but found "+value);
        return (String) value;
    }

    /** Accepts "NAME", or the name after its type (e.g. ResilienceMode.LOSSLESS). */
    private <T extends Enum<T>> T toEnum(Token key, Class<T> type, Object value) {
        String name = asString(key, value);
        // Keeps what follows the last '.', so ResilienceMode.LOSSLESS gives LOSSLESS; the prefix
        // itself is not checked. The match is case-sensitive.
        name = name.substring(name.lastIndexOf('.')+1);
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            throw error(key, "'"+value+"' is not a "+type.getSimpleName());
        }
    }

    private Token peek() {
        return peek(0);
    }

    private Token peek(int ahead) {
        // Clamped to the last token, so looking past the end returns EOF instead of failing.
        return tokens.get(Math.min(pos+ahead, tokens.size()-1));
    }

    private Token next() {
        Token result = peek();
        // next stays on EOF, so calling it again keeps returning EOF.
        if (pos < tokens.size()-1) pos++;
        return result;
    }

    /**
     * Skips line breaks only; ';' is not skipped here.
     */
    private void skipEols() {
        while (peek().type == TokenType.EOL) next();
    }

    private void expectSymbol(String symbol) {
        Token t = next();
        if (!t.isSymbol(symbol)) throw error(t, "expected '"+symbol+"' but found "+t);
    }

    /** @param at where the problem is, or null if not at one place */
    private DescriptorInitializationException error(Token at, String message) {
        String where = (confFile == null || confFile.length() == 0) ? "descriptor" : confFile;
        if (at != null) where += " line "+at.line;
        return new DescriptorInitializationException("Invalid deployment descriptor ("+where+"): "+message);
    }
}
