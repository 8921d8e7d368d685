package com.soltator.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.google.common.net.InetAddresses;
import com.soltator.util.exception.ExceptionUtils;

public class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * An ordered list of kinds of local IPv4 address to prefer. Parsed from a comma-separated
     * list whose entries are PUBLIC, PRIVATE (site-local), LINK_LOCAL, LOOPBACK, or an address
     * prefix such as "10." or "192.168.1." (a trailing "*" is allowed, e.g. "10.*").
     * An empty or null string gives the default order: public, private, link-local, loopback.
     */
    public static class IpPreferences {

        /**
         * Public first, loopback last.
         */
        public static final IpPreferences DEFAULT = new IpPreferences(new String[] {"PUBLIC", "PRIVATE", "LINK_LOCAL", "LOOPBACK"});

        private final List<String> preferences;

        private IpPreferences(String[] preferences) {
            List<String> list = new ArrayList<String>();
            for (String p : preferences) {
                String trimmed = p.trim();
                // Blank entries are dropped, so "PUBLIC,,PRIVATE" gives two preferences.
                if (trimmed.length() > 0) list.add(trimmed);
            }
            this.preferences = Collections.unmodifiableList(list);
        }

        public static IpPreferences fromString(String s) {
            // Null or blank gives DEFAULT rather than an empty list.
            if (s == null || s.trim().length() == 0) return DEFAULT;
            return new IpPreferences(s.split(","));
        }

        List<String> getPreferences() {
            return preferences;
        }

        static boolean matches(String preference, InetAddress address) {
            // Keywords match in any case, using a fixed locale for upper-casing; prefixes are
            // compared exactly as written.
            String p = preference.toUpperCase(Locale.ENGLISH);
            boolean loopback = address.isLoopbackAddress();
            boolean siteLocal = address.isSiteLocalAddress();
            boolean linkLocal = address.isLinkLocalAddress();
            // Public means none of loopback, site-local, link-local or the wildcard address.
            if (p.equals("PUBLIC")) return !loopback && !siteLocal && !linkLocal && !address.isAnyLocalAddress();
            if (p.equals("PRIVATE")) return siteLocal;
            if (p.equals("LINK_LOCAL")) return linkLocal;
            if (p.equals("LOOPBACK")) return loopback;
            String prefix = preference.endsWith("*") ? preference.substring(0, preference.length() - 1) : preference;
            return address.getHostAddress().startsWith(prefix);
        }

        @Override
        public String toString() {
            return "IpPreferences" + preferences;
        }
    }

    /** The local IPv4 address chosen by {@link IpPreferences#DEFAULT}. */
    public static InetAddress findPreferredLocalIp4() {
        return findPreferredLocalIp4(IpPreferences.DEFAULT);
    }

    /**
     * The first local IPv4 address (of an interface that is up) matching the first preference
     * that any address matches; if none matches, any local IPv4 address, else the loopback address.
     */
    public static InetAddress findPreferredLocalIp4(IpPreferences preferences) {
        List<InetAddress> candidates = new ArrayList<InetAddress>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down are skipped, and only IPv4 addresses are kept.
                if (!ni.isUp()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) candidates.add(address);
                }
            }
        } catch (SocketException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
        // Preferences form the outer loop, so an earlier preference wins even when its address
        // comes later in interface order.
        for (String preference : preferences.getPreferences()) {
            for (InetAddress address : candidates) {
                if (IpPreferences.matches(preference, address)) return address;
            }
        }
        // With no match, the first candidate in interface order is used.
        if (!candidates.isEmpty()) return candidates.get(0);
        try {
            // An IP literal, so no name lookup is made.
            return InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Parses "host:port", as well as the toString forms "hostname/1.2.3.4:port" and "/1.2.3.4:port"
     * of {@link InetSocketAddress} and {@link InetAddress}; a given ip literal is used without a
     * name lookup.
     */
    public static InetSocketAddress parseInetSocketAddress(String address) {
        String s = address.trim();
        // The last colon separates the port, so "[::1]:80" gives host "[::1]"; a non-numeric port
        // throws NumberFormatException and one outside 0-65535 throws IllegalArgumentException.
        int colon = s.lastIndexOf(':');
        if (colon < 0) throw new IllegalArgumentException("Invalid socket address (no port): " + address);
        String host = s.substring(0, colon);
        int port = Integer.parseInt(s.substring(colon + 1).trim());
        try {
            int slash = host.indexOf('/');
            if (slash >= 0) {
                String hostname = host.substring(0, slash);
                String ip = host.substring(slash + 1);
                if (ip.length() > 0) {
                    InetAddress literal = InetAddresses.forString(ip);
                    return new InetSocketAddress(InetAddress.getByAddress(hostname.length() > 0 ? hostname : null, literal.getAddress()), port);
                }
                host = hostname;
            }
            // Brackets around an IPv6 literal are removed, e.g. "[::1]" becomes "::1".
            if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
            return new InetSocketAddress(InetAddress.getByName(host), port);
        } catch (UnknownHostException e) {
            throw ExceptionUtils.throwRuntime("Invalid socket address: " + address, e);
        }
    }
}
