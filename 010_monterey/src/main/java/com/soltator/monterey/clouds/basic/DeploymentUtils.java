/*
 * Static helpers that validate web-API user lists and turn them, and a WebConfig, into temp files
 * or credentials for deploying the control plane. findWebApiAdminCredential needs what
 * checkWebUsersConfValid checks, at least one user whose role is "admin", while
 * findWebApiClientCredential needs only a non-empty collection. Both file writers build the text
 * in memory, write it to a fresh temp file, and rethrow any IOException unchecked.
 */
package com.soltator.monterey.clouds.basic;

import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.FileUtils;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.server.WebConfig;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.mortbay.jetty.security.Credential;

public class DeploymentUtils {

    private static final Logger LOG = Loggers.getLogger(DeploymentUtils.class);

    private DeploymentUtils() {
    }

    /**
     * Requires a non-empty list holding at least one user whose role is exactly "admin"
     * (case-sensitive); otherwise throws IllegalArgumentException with a message saying which rule
     * failed.
     */
    public static void checkWebUsersConfValid(List<UserCredentialsConfig> webApiCredentials) {
        if (webApiCredentials.isEmpty()) {
            throw new IllegalArgumentException("Must specify web-api user credentials");
        }
        boolean found = false;
        // Stops at the first admin; later users, duplicates included, are not examined.
        for (UserCredentialsConfig credential : webApiCredentials) {
            if ("admin".equals(credential.getRole())) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new IllegalArgumentException("Must specify web-api user with admin credentials");
        }
    }

    /**
     * Writes one line per user in the form name:MD5:hash,role to a temp file, where hash is the MD5 of
     * "name:realm:password": the web API logs users in with DIGEST, which can check only that form
     * (a CRYPT hash cannot be checked against a digest response).
     */
    public static File toEncryptedWebUsersConfFile(Collection<UserCredentialsConfig> webApiCredentials) {
        StringBuilder fileContents = new StringBuilder();
        try {
            for (UserCredentialsConfig user : webApiCredentials) {
                // If a getter returns null, string concatenation writes the text "null" in its
                // place rather than failing.
                String digest = Credential.MD5.digest(user.getUsername() + ":" + ControlPlaneWebConstants.HTTP_AUTH.REALM + ":" + user.getPassword());
                fileContents.append(user.getUsername() + ":" + digest + "," + user.getRole() + "\n");
            }
            // The contents are encoded with the platform default charset.
            return FileUtils.makeTempFileOnDisk("monterey-web-users", fileContents.toString().getBytes());
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    /**
     * Writes a properties-style file of five key=value lines; for example port 8443 with protocol
     * https begins "port=8443\nprotocol=https\n", and a null value appears as the text "null".
     */
    public static File toWebConfFile(WebConfig webConfig) {
        StringBuilder contents = new StringBuilder();
        try {
            contents.append("port").append("=").append(webConfig.port).append("\n");
            contents.append("protocol").append("=").append(webConfig.protocol).append("\n");
            contents.append("ssl.keystore").append("=").append(webConfig.getSslKeystore()).append("\n");
            contents.append("ssl.keystore.password").append("=").append(webConfig.getSslKeystorePassword()).append("\n");
            contents.append("ssl.keyPassword").append("=").append(webConfig.getSslKeyPassword()).append("\n");
            return FileUtils.makeTempFileOnDisk("webConf", contents.toString().getBytes());
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Returns the first admin user in the collection's iteration order; an empty collection, or
     * one with no admin, ends in IllegalArgumentException.
     */
    public static CredentialsConfig findWebApiAdminCredential(Collection<UserCredentialsConfig> webApiCredentials) {
        for (UserCredentialsConfig user : webApiCredentials) {
            if ("admin".equals(user.getRole())) {
                return user.toUserCredentials();
            }
        }
        throw new IllegalArgumentException("No admin credentials available");
    }

    public static CredentialsConfig findWebApiClientCredential(Collection<UserCredentialsConfig> webApiCredentials) {
        // Defaults to the first user, whatever its role, so a collection with no client user still
        // yields a credential; an empty collection throws NoSuchElementException here.
        UserCredentialsConfig result = webApiCredentials.iterator().next();
        // The first user with role "client" replaces the default.
        for (UserCredentialsConfig user : webApiCredentials) {
            if ("client".equals(user.getRole())) {
                result = user;
                break;
            }
        }
        return result.toUserCredentials();
    }

    /**
     * Returns the override only if it names an existing regular file; a missing path or a
     * directory is logged as a warning and treated the same as no override, giving null.
     */
    public static File toValidLoggingFileOrNull(File suggestedLoggingFileOverride) {
        final File result;
        if (suggestedLoggingFileOverride != null) {
            if(suggestedLoggingFileOverride.isFile()) {
                result = suggestedLoggingFileOverride;
            } else {
                LOG.warning("Logging override file does not exist (ignoring): "+suggestedLoggingFileOverride);
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }
}
