/*
 * Wires the registry's server side together. It reads the machine list, builds a WebConfig,
 * creates the in-memory registry, the handler that serves it and the authenticated web server,
 * then starts the server. start must run before getWebApiUrl; shutdown may be called at any time.
 */
package com.soltator.monterey.machineregistry.webserver;

import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.web.server.WebConfig;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the machine reg web server.
 * 
 */
public class MachineRegistryStarter {

    private static final Logger LOG = Loggers.getLogger(MachineRegistryStarter.class);

    private MachineRegistryWebServer webServer;
    private MachineRegistryWebHandler webHandler;
    private WebConfig webConfig;
    
    public static void main(String[] args) {
        MachineRegistryStarter starter = new MachineRegistryStarter();
        starter.start(new MachineRegistryMainArguments(args));
    }
    
    public URL getWebApiUrl() {
        if (webServer == null) throw new IllegalStateException("Machine registry web-server is not started");
        return webServer.getBaseUrl();
    }

    public void start(MachineRegistryMainArguments args) {
        LOG.info("Starting machine-registry: "+args);

        List<MontereyMachine> machines = MontereyMachines.fromFile(args.machinesConfigFile);
        File webCredentialsFile = args.webUsersConfigFile;
        webConfig = new WebConfig(true, args.preferredPort, args.protocol, args.preferredAddress);
        
        // Copies the SSL settings only for https, matching how the arguments object fills them.
        if (args.protocol.equals("https")) {
            webConfig.setSslKeystore(args.sslKeystore.getPath());
            webConfig.setSslKeystorePassword(args.sslKeystorePassword);
            webConfig.setSslKeyPassword(args.sslKeyPassword);
        }
        
        // Built in dependency order: the registry, then the handler that calls it, then the server
        // that routes requests to the handler.
        MachineRegistryImpl machineRegistry = new MachineRegistryImpl(machines);
        webHandler = new MachineRegistryWebHandler(machineRegistry);
        // The server field is set before start is attempted. After a failed start, getWebApiUrl
        // therefore no longer throws, and shutdown still tries to stop the server.
        webServer = new MachineRegistryWebServer(webHandler, webConfig, webCredentialsFile);
        
        try {
            webServer.start();
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime("Failed to start web-server", e);
        }
    }
    
    public void shutdown() {
        // Does nothing if start never ran; errors from stop are logged, not rethrown.
        if (webServer != null) {
            try {
                webServer.stop();
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Error stopping web server for control plane", e);
            }
        }
    }
}
