package com.soltator.monterey.network.control.main;

import com.soltator.util.web.server.ServerCredentials;

/**
 * A plain user name and password, as given to the control plane's web server for its
 * authorised users and as sent to nodes so they can fetch bundles.
 */
public class BasicCredential implements ServerCredentials {

    private final String name;
    private final String password;

    public BasicCredential(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // The password is left out of the string form, so logging the credential does not print
        // it.
        return "BasicCredential["+name+"]";
    }
}
