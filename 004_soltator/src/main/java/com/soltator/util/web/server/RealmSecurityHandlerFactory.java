package com.soltator.util.web.server;

import com.soltator.util.exception.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.mortbay.jetty.security.Constraint;
import org.mortbay.jetty.security.ConstraintMapping;
import org.mortbay.jetty.security.HashUserRealm;
import org.mortbay.jetty.security.SecurityHandler;

/**
 * Digest login against a Jetty realm users file (lines "user: password,role,..."; the password
 * may also be given as "MD5:" and the MD5 of "user:realm:password", but not as "CRYPT:...", which
 * digest login cannot check, so such a user is refused), plus any additional users given in code,
 * with access to each path allowed by role.
 */
public class RealmSecurityHandlerFactory implements SecurityHandlerFactory {

    /**
     * The roles allowed on a path spec (e.g. "/*"); for a request, the most specific matching
     * path spec applies.
     */
    public static class ConstraintConfig {
        public final String name;
        public final String[] roles;
        public final String pathSpec;

        public ConstraintConfig(String name, String[] roles, String pathSpec) {
            this.name = name;
            this.roles = roles;
            this.pathSpec = pathSpec;
        }
    }

    /**
     * A user added to the realm besides those in the users file.
     */
    public static class AdditionalUser {
        public final String username;
        public final String password;
        public final String[] roles;

        public AdditionalUser(String username, String password, String[] roles) {
            this.username = username;
            this.password = password;
            this.roles = roles;
        }
    }

    private final String realmName;
    private final File usersFile;
    private final List<ConstraintConfig> constraints;
    private final Collection<AdditionalUser> additionalUsers;

    public RealmSecurityHandlerFactory(String realmName, File usersFile, List<ConstraintConfig> constraints) {
        this(realmName, usersFile, constraints, Collections.<AdditionalUser>emptyList());
    }

    public RealmSecurityHandlerFactory(String realmName, File usersFile, List<ConstraintConfig> constraints, Collection<AdditionalUser> additionalUsers) {
        this.realmName = realmName;
        this.usersFile = usersFile;
        this.constraints = constraints;
        this.additionalUsers = additionalUsers;
    }

    /**
     * Reads the users file afresh for each handler.
     */
    @Override
    public SecurityHandler newSecurityHandler() {
        HashUserRealm realm;
        try {
            realm = new HashUserRealm(realmName, usersFile.getAbsolutePath());
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime("Cannot read web users file "+usersFile, e);
        }
        for (AdditionalUser user : additionalUsers) {
            realm.put(user.username, user.password);
            for (String role : user.roles) {
                realm.addUserToRole(user.username, role);
            }
        }

        ConstraintMapping[] mappings = new ConstraintMapping[constraints.size()];
        for (int i = 0; i < mappings.length; i++) {
            ConstraintConfig config = constraints.get(i);
            Constraint constraint = new Constraint();
            constraint.setName(config.name);
            constraint.setRoles(config.roles);
            constraint.setAuthenticate(true);
            mappings[i] = new ConstraintMapping();
            mappings[i].setConstraint(constraint);
            mappings[i].setPathSpec(config.pathSpec);
        }

        SecurityHandler result = new SecurityHandler();
        result.setAuthMethod(Constraint.__DIGEST_AUTH);
        result.setUserRealm(realm);
        result.setConstraintMappings(mappings);
        return result;
    }
}
