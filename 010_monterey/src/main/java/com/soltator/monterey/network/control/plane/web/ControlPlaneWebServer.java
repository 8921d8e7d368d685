/*
 * Web API server for the control plane, secured under the realm name "monterey-management". The
 * two public constructors differ only in how they build the security handler. One uses a realm
 * handler backed by a users file plus additional users and the role constraints below. The other
 * uses username/password authentication for a fixed set of credentials, with the HTTP auth method
 * taken from ControlPlaneWebConstants. Both pass the handler to the private constructor, which
 * applies the port, protocol and preferred address from WebConfig, and applies the SSL keystore
 * settings only for "https".
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.util.web.server.RealmSecurityHandlerFactory;
import com.soltator.util.web.server.SecurityHandlerFactory;
import com.soltator.util.web.server.ServerCredentials;
import com.soltator.util.web.server.UsernamePasswordSecurityHandlerFactory;
import com.soltator.util.web.server.WebApiServer;
import com.soltator.util.web.server.WebConfig;
import com.soltator.util.web.server.WebServerHandler;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class ControlPlaneWebServer extends WebApiServer {

    protected static final Logger LOG = Logger.getLogger(ControlPlaneWebServer.class.getCanonicalName());

    private static final List<RealmSecurityHandlerFactory.ConstraintConfig> ROLE_CONSTRAINTS = Arrays.asList(
            new RealmSecurityHandlerFactory.ConstraintConfig("admin", new String[] { "admin" }, "/*"),
            new RealmSecurityHandlerFactory.ConstraintConfig("client", new String[] { "client", "admin" }, "/externalClient/*"),
            new RealmSecurityHandlerFactory.ConstraintConfig("client", new String[] { "client", "admin" }, "/controller/queryTask"),
            new RealmSecurityHandlerFactory.ConstraintConfig("internal", new String[] { "internal", "admin" }, "/bundles/fetch"));
    
    /**
     * Constructor using a realm-based security handler backed by the given users file.
     */
    public ControlPlaneWebServer(WebServerHandler webHandler, WebConfig webConfig, File usersFile, Collection<RealmSecurityHandlerFactory.AdditionalUser> additionalUsers) {
        this(webHandler, webConfig, new RealmSecurityHandlerFactory("monterey-management", usersFile, ROLE_CONSTRAINTS, additionalUsers));
    }
    
    /**
     * Constructor using username/password authentication for the given users.
     */
    public ControlPlaneWebServer(WebServerHandler webHandler, WebConfig webConfig, Collection<? extends ServerCredentials> authorisedUsers) {
        this(
                webHandler, 
                webConfig, 
                UsernamePasswordSecurityHandlerFactory.Factory.newInstance("monterey-management", ControlPlaneWebConstants.HTTP_AUTH.METHOD.getServerMethod(), authorisedUsers));
    }

    private ControlPlaneWebServer(WebServerHandler webHandler, WebConfig webConfig, SecurityHandlerFactory securityHandlerFactory) {
        super(securityHandlerFactory, webHandler);
        
        setPort(webConfig.port);
        setProtocol(webConfig.protocol);
        
        // The comparison is case-sensitive and needs a non-null protocol. Only the exact string
        // "https" loads the keystore, keystore password and key password.
        if (webConfig.protocol.equals("https")) {
            setSslKeystore(webConfig.getSslKeystore());
            setSslKeystorePassword(webConfig.getSslKeystorePassword());
            setSslKeyPassword(webConfig.getSslKeyPassword());
        }
        setPreferredAddress(webConfig.preferredAddress);
    }
}
