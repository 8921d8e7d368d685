/*
 * Holds the machine registry's startup settings, either given directly or parsed from command-line
 * options. Config files that are not set fall back to default names under a config directory. The
 * parsing constructor also checks that both config files are readable, and reads the SSL options
 * only for the https protocol. With no options at all it yields ./conf/web-users.conf,
 * ./conf/machines.conf, port 8080, protocol http and a null preferred address.
 */
package com.soltator.monterey.machineregistry.webserver;

import com.soltator.util.cli.CliException;
import com.soltator.util.cli.CliParser;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class MachineRegistryMainArguments {

    static final String CONFIG_DIR_ARG_NAME = "confdir";
    static final String WEB_USERS_CONFIG_ARG_NAME = "web-users";
    static final String MACHINES_CONFIG_ARG_NAME = "machines";
    static final String PREFERRED_SOCKET_ADDRESS_ARG_NAME = "preferredSocketAddress";
    static final String PREFERRED_PORT_ARG_NAME = "preferredPort";
    static final String PROTOCOL_ARG_NAME = "protocol";
    static final String SSL_KEYSTORE_ARG_NAME = "keystore";
    static final String SSL_KEYSTORE_PASSWORD_ARG_NAME = "keystorePassword";
    static final String SSL_KEY_PASSWORD_ARG_NAME = "keyPassword";
    
    /**
     * The accepted option names, passed to the parser's validate call together with an empty
     * collection.
     */
    static final Collection<String> VALID_ARGS = Arrays.asList(
            CONFIG_DIR_ARG_NAME, 
            WEB_USERS_CONFIG_ARG_NAME,
            MACHINES_CONFIG_ARG_NAME,
            PREFERRED_SOCKET_ADDRESS_ARG_NAME, 
            PREFERRED_PORT_ARG_NAME,
            PROTOCOL_ARG_NAME,
            SSL_KEYSTORE_ARG_NAME,
            SSL_KEYSTORE_PASSWORD_ARG_NAME,
            SSL_KEY_PASSWORD_ARG_NAME);
    
    static final String DEFAULT_CONFIG_PATH = "./conf/";
    static final String DEFAULT_MACHINES_CONFIG_FILE = "machines.conf";
    static final String DEFAULT_WEB_USERS_CONFIG_FILE = "web-users.conf";
    static final String DEFAULT_KEYSTORE = "keystore";
    
    static final int DEFAULT_PORT = 8080;

    public final File webUsersConfigFile;
    public final File machinesConfigFile;
    public final String preferredAddress;
    public final int preferredPort;
    public final String protocol;
    
    /**
     * These stay null unless the parsing constructor sees protocol https; the direct constructor
     * never sets them.
     */
    public File sslKeystore = null;
    public String sslKeystorePassword = null;
    public String sslKeyPassword = null;
    
    /**
     * Takes explicit values without checking that the files exist. A null config file falls back
     * to its default name under configDir; a null configDir gives a bare relative name, because
     * File treats a null parent as absent.
     */
    public MachineRegistryMainArguments(File configDir, File webUsersConfigFile, File machinesConfigFile, String preferredSocketAddress, int preferredPort, String protocol) {
        this.webUsersConfigFile = (webUsersConfigFile != null) ? webUsersConfigFile : new File(configDir, DEFAULT_WEB_USERS_CONFIG_FILE);
        this.machinesConfigFile = (machinesConfigFile != null) ? machinesConfigFile : new File(configDir, DEFAULT_MACHINES_CONFIG_FILE);
        this.preferredAddress = preferredSocketAddress;
        this.preferredPort = preferredPort;
        this.protocol = protocol;
    }
    
    public MachineRegistryMainArguments(String[] args) throws CliException {
        CliParser parser = new CliParser(args);
        parser.validate(Collections.<String>emptyList(), VALID_ARGS);
        
        // The directory is resolved first because the default config files and keystore are built
        // under it. For example, a confdir of /etc/reg gives /etc/reg/machines.conf.
        File configDir = parser.getOptionalFileArg(CONFIG_DIR_ARG_NAME, new File(DEFAULT_CONFIG_PATH));
        webUsersConfigFile = parser.getOptionalFileArg(WEB_USERS_CONFIG_ARG_NAME, new File(configDir, DEFAULT_WEB_USERS_CONFIG_FILE));
        machinesConfigFile = parser.getOptionalFileArg(MACHINES_CONFIG_ARG_NAME, new File(configDir, DEFAULT_MACHINES_CONFIG_FILE));
        preferredAddress = parser.getOptionalArg(PREFERRED_SOCKET_ADDRESS_ARG_NAME, null);
        preferredPort = parser.getOptionalIntegerArg(PREFERRED_PORT_ARG_NAME, DEFAULT_PORT);
        protocol = parser.getOptionalArg(PROTOCOL_ARG_NAME, "http");
        
        // Both files are checked only after every option has been read; an unreadable or missing
        // one fails with IllegalStateException.
        if (!webUsersConfigFile.isFile() || !webUsersConfigFile.canRead()) throw new IllegalStateException("Cannot read web-users file "+webUsersConfigFile);
        if (!machinesConfigFile.isFile() || !machinesConfigFile.canRead()) throw new IllegalStateException("Cannot read machines-config file "+machinesConfigFile);

        // The match is exact and case-sensitive, so HTTPS leaves the SSL fields null. The keystore
        // defaults to a file named keystore in the config directory, and both passwords default to
        // null.
        if (protocol.equals("https")) {
            sslKeystore = parser.getOptionalFileArg(SSL_KEYSTORE_ARG_NAME,  new File(configDir, DEFAULT_KEYSTORE));
            sslKeystorePassword = parser.getOptionalArg(SSL_KEYSTORE_PASSWORD_ARG_NAME, null);
            sslKeyPassword = parser.getOptionalArg(SSL_KEY_PASSWORD_ARG_NAME, null);
        }
    }

    @Override
    public String toString() {
        return "webUsersFile="+webUsersConfigFile+"; machinesFile="+machinesConfigFile+"; preferredSocketAddress="+preferredAddress+"; preferredPort="+preferredPort+"; protocol="+protocol;
    }
}
