package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.Serializable;

/**
 * A user of a management node's web API: name, password and role ("admin", "client" or
 * "internal"), as written to its web-users file.
 */
public class UserCredentialsConfig implements Serializable {

    /**
     * Fixed, so changing it stops instances serialised earlier from being read back.
     */
    private static final long serialVersionUID = 1L;

    private final String username;
    private final String password;
    private final String role;

    public UserCredentialsConfig(String username, String password, String role) {
        this.username = username;
        this.password = password;
        this.role = role;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getRole() {
        return role;
    }

    /**
     * The credentials a client logs in with as this user, for the management node's realm.
     */
    public CredentialsConfig toUserCredentials() {
        // The realm and method come from the shared constants, so every user gets the same realm.
        // The role is not part of the result.
        return new CredentialsConfig(username, password, ControlPlaneWebConstants.HTTP_AUTH.REALM, ControlPlaneWebConstants.HTTP_AUTH.METHOD);
    }

    @Override
    public String toString() {
        // The password is left out of the string form, so logging this does not print it.
        return "UserCredentials["+username+", role="+role+"]";
    }
}
