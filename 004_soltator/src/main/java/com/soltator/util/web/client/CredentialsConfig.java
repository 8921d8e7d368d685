package com.soltator.util.web.client;

import com.soltator.util.web.AuthenticationMethod;

import java.io.Serializable;

/**
 * What a web client needs to log in to a server.
 */
public class CredentialsConfig implements Serializable {

    /**
     * The serialised form includes the password, unlike toString.
     */
    private static final long serialVersionUID = -6342618467263407224L;

    private final String username;
    private final String password;
    private final String realm;
    private final AuthenticationMethod authMethod;

    /**
     * Immutable once made. Any field may be null as far as this class checks.
     */
    public CredentialsConfig(String username, String password, String realm, AuthenticationMethod authMethod) {
        this.username = username;
        this.password = password;
        this.realm = realm;
        this.authMethod = authMethod;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getRealm() {
        return realm;
    }

    public AuthenticationMethod getAuthMethod() {
        return authMethod;
    }

    /**
     * Leaves out the password.
     */
    @Override
    public String toString() {
        return "CredentialsConfig[user="+username+"; realm="+realm+"; method="+authMethod+"]";
    }
}
