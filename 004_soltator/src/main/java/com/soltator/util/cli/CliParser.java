package com.soltator.util.cli;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.soltator.util.NetworkUtil;

/**
 * Parses command-line arguments of the form {@code name=value}.
 */
public class CliParser {

    /**
     * Keeps the order the arguments were given in; for a repeated name, the last value is the one
     * stored.
     */
    private final Map<String, String> args = new LinkedHashMap<String, String>();
    /**
     * The first malformed argument, if any. The constructor never throws; validate throws this
     * error first.
     */
    private final CliException parseError;

    /** Keeps the arguments; a malformed one is reported by {@link #validate(Collection, Collection)}. */
    public CliParser(String[] args) {
        CliException error = null;
        for (String arg : args) {
            int equals = arg.indexOf('=');
            // Rejects arguments with no "=" and those that start with it, such as "=x".
            if (equals <= 0) {
                if (error == null) error = new CliException("Invalid argument '" + arg + "'; expected name=value");
                continue;
            }
            // The name is trimmed but the value is not: "a = b" gives name "a" and value " b".
            String name = arg.substring(0, equals).trim();
            // A duplicate is reported only if no earlier error was found.
            if (this.args.containsKey(name) && error == null) {
                error = new CliException("Argument '" + name + "' given more than once");
            }
            this.args.put(name, arg.substring(equals + 1));
        }
        this.parseError = error;
    }

    /**
     * Checks that every argument is well formed and named in required or valid, and that every
     * name in required is given.
     */
    public void validate(Collection<String> required, Collection<String> valid) throws CliException {
        if (parseError != null) throw parseError;
        for (String name : args.keySet()) {
            // Required names count as valid, so they need not also be listed in valid.
            if (!required.contains(name) && !valid.contains(name)) {
                throw new CliException("Unknown argument '" + name + "'");
            }
        }
        for (String name : required) {
            if (!args.containsKey(name)) {
                throw new CliException("Missing required argument '" + name + "'");
            }
        }
    }

    public String getOptionalArg(String name, String defaultValue) {
        // "a=" gives an empty string, not the default.
        return args.containsKey(name) ? args.get(name) : defaultValue;
    }

    public File getOptionalFileArg(String name, File defaultValue) {
        return args.containsKey(name) ? new File(args.get(name)) : defaultValue;
    }

    public int getOptionalIntegerArg(String name, int defaultValue) throws CliException {
        if (!args.containsKey(name)) return defaultValue;
        try {
            // Surrounding whitespace in the value is allowed.
            return Integer.parseInt(args.get(name).trim());
        } catch (NumberFormatException e) {
            throw new CliException("Invalid number for argument '" + name + "': " + args.get(name), e);
        }
    }

    /** A "host:port" argument. */
    public InetSocketAddress getOptionalSocketAddressArg(String name, InetSocketAddress defaultValue) throws CliException {
        if (!args.containsKey(name)) return defaultValue;
        try {
            return NetworkUtil.parseInetSocketAddress(args.get(name));
        } catch (RuntimeException e) {
            throw new CliException("Invalid socket address (host:port) for argument '" + name + "': " + args.get(name), e);
        }
    }

    /** A usage text listing the valid argument names. */
    public String usage(Collection<String> valid) {
        StringBuilder result = new StringBuilder("Usage: [name=value ...], where name is one of:");
        for (String name : valid) {
            result.append("\n    ").append(name);
        }
        return result.toString();
    }
}
