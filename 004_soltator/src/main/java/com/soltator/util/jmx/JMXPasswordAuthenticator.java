package com.soltator.util.jmx;

import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

/**
 * Accepts JMX connections whose credentials (a String[] of username and password) match the
 * configured ones; with no username configured, every connection is accepted.
 */
public class JMXPasswordAuthenticator implements JMXAuthenticator {

    private final String username;
    private final String password;

    public JMXPasswordAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public Subject authenticate(Object credentials) {
        if (username == null) {
            return new Subject();
        }
        // The client may send any object, so its type and length are checked before the cast.
        if (!(credentials instanceof String[]) || ((String[]) credentials).length != 2) {
            throw new SecurityException("Credentials must be a username and a password");
        }
        String[] pair = (String[]) credentials;
        // A null configured password matches only a null sent password; a null sent username never
        // matches.
        if (!username.equals(pair[0]) || !(password == null ? pair[1] == null : password.equals(pair[1]))) {
            throw new SecurityException("Invalid credentials for JMX user "+pair[0]);
        }
        // A read-only subject holding one JMXPrincipal for the configured username and no
        // credentials.
        return new Subject(true, Collections.singleton(new JMXPrincipal(username)), Collections.emptySet(), Collections.emptySet());
    }
}
