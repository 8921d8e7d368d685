package com.soltator.util.web.server;

import java.util.ArrayList;
import java.util.Collection;

import org.mortbay.jetty.security.Constraint;
import org.mortbay.jetty.security.ConstraintMapping;
import org.mortbay.jetty.security.HashUserRealm;
import org.mortbay.jetty.security.SecurityHandler;

/**
 * Login, by the given method, of a fixed set of users, each of whom may access every path.
 */
public class UsernamePasswordSecurityHandlerFactory implements SecurityHandlerFactory {

    public static class Factory {
        /**
         * @param authMethod the server method name, e.g. from
         *        {@link com.soltator.util.web.AuthenticationMethod#getServerMethod()}
         */
        public static UsernamePasswordSecurityHandlerFactory newInstance(String realmName, String authMethod, Collection<? extends ServerCredentials> users) {
            return new UsernamePasswordSecurityHandlerFactory(realmName, authMethod, users);
        }
    }

    private final String realmName;
    private final String authMethod;
    private final Collection<ServerCredentials> users;

    public UsernamePasswordSecurityHandlerFactory(String realmName, String authMethod, Collection<? extends ServerCredentials> users) {
        this.realmName = realmName;
        this.authMethod = authMethod;
        // Copied, so later changes to the caller's collection do not reach handlers made
        // afterwards.
        this.users = new ArrayList<ServerCredentials>(users);
    }

    @Override
    public SecurityHandler newSecurityHandler() {
        // There is no users file, and the users added below are given no roles.
        HashUserRealm realm = new HashUserRealm(realmName);
        for (ServerCredentials user : users) {
            realm.put(user.getName(), user.getPassword());
        }

        Constraint constraint = new Constraint();
        constraint.setName("user");
        // Any role admits every logged-in user, which is needed because these users have no roles.
        constraint.setRoles(new String[] {Constraint.ANY_ROLE});
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setConstraint(constraint);
        // Covers every path of the context.
        mapping.setPathSpec("/*");

        SecurityHandler result = new SecurityHandler();
        // Passed to Jetty as given, without any check here.
        result.setAuthMethod(authMethod);
        result.setUserRealm(realm);
        result.setConstraintMappings(new ConstraintMapping[] {mapping});
        return result;
    }
}
