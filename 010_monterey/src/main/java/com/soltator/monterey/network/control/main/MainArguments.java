/*
 * Holds the startup settings of the management node: a configuration directory, four configuration
 * files, an optional preferred socket address and a network id. Values come from command-line
 * arguments (parsed, then checked for readable files), from the Builder, or directly from the
 * constructor. File paths that are not given default to fixed names inside the configuration
 * directory, so that directory is resolved first. VALID_ARGS lists every accepted argument name,
 * and ManagementNodeStarter also uses it for its usage text and for reading system properties.
 */
package com.soltator.monterey.network.control.main;

import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.util.cli.CliException;
import com.soltator.util.cli.CliParser;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/** Immutable, not necessarily valid, collection of CLI args */
public class MainArguments {
	/**
	 * Argument names; each also appears in VALID_ARGS, which the parser uses to reject any other
	 * name.
	 */
	public static final String CONFIG_DIR_ARG_NAME = "confdir";
	public static final String WEB_CONFIG_ARG_NAME = "webConfig";
	public static final String JMX_CONFIG_ARG_NAME = "jmxConfig";
	public static final String MANAGEMENT_CONFIG_ARG_NAME = "managementConfig";
	public static final String WEB_USERS_CONFIG_ARG_NAME = "web-users";
	public static final String PREFERRED_SOCKET_ADDRESS_ARG_NAME = "preferredSocketAddress";
	public static final String NETWORK_ID_ARG_NAME = "networkId";
	final static Collection<String> VALID_ARGS = Arrays.asList(new String[] {
		CONFIG_DIR_ARG_NAME,
		WEB_CONFIG_ARG_NAME,
		JMX_CONFIG_ARG_NAME,
		MANAGEMENT_CONFIG_ARG_NAME,
		WEB_USERS_CONFIG_ARG_NAME,
		PREFERRED_SOCKET_ADDRESS_ARG_NAME, 
		NETWORK_ID_ARG_NAME
	});

	/**
	 * With no arguments the config directory is ./conf/ and the web file becomes ./conf/web.conf;
	 * with confdir=/etc/m it becomes /etc/m/web.conf unless webConfig is given.
	 */
	public static final String DEFAULT_CONFIG_PATH = "./conf/";
	public static final String DEFAULT_WEB_CONFIG_FILE = "web.conf";
	public static final String DEFAULT_JMX_CONFIG_FILE = "jmx.conf";
	public static final String DEFAULT_MANAGEMENT_CONFIG_FILE = "management.conf";
	public static final String DEFAULT_WEB_USERS_CONFIG_FILE = "web-users.conf";
	public static final String DEFAULT_NETWORK_ID = "unknown";
	
	public final File configDir;
	public final File webConfigFile;
	public final File jmxConfigFile;
	public final File managementConfigFile;
	public final File webUsersConfigFile;
	/**
	 * Null when no preferred address was given; it has no default.
	 */
	public final SocketAddress preferredSocketAddress;
	public final String networkId;

	public static class Builder {
		private File configDir;
		private File webConfigFile;
		private File jmxConfigFile;
		private File managementConfigFile;
		private File webUsersConfigFile;
		private SocketAddress preferredSocketAddress;
		private String networkId;

		public Builder configDir(File val) {
			configDir = val; return this;
		}
		public Builder webConfigFile(File val) {
			webConfigFile = val; return this;
		}
		public Builder jmxConfigFile(File val) {
			jmxConfigFile = val; return this;
		}
		public Builder managementConfigFile(File val) {
			managementConfigFile = val; return this;
		}
		public Builder webUsersConfigFile(File val) {
			webUsersConfigFile = val; return this;
		}
		public Builder preferredSocketAddress(SocketAddress val) {
			preferredSocketAddress = val; return this;
		}
		public Builder networkId(String val) {
			networkId = val; return this;
		}

		/**
		 * Fills each unset value with its default and writes it back into the builder fields, so a
		 * later build call reuses these defaults even if configDir changes in between. Unlike the
		 * String[] constructor, it does not check that the files exist or are readable.
		 */
		public MainArguments build() {
			configDir = configDir != null ? configDir : new File(DEFAULT_CONFIG_PATH);
			webConfigFile = webConfigFile != null ? webConfigFile : new File(configDir, DEFAULT_WEB_CONFIG_FILE);
			jmxConfigFile = jmxConfigFile != null ? jmxConfigFile : new File(configDir, DEFAULT_JMX_CONFIG_FILE);
			managementConfigFile = managementConfigFile != null ? managementConfigFile : new File(configDir, DEFAULT_MANAGEMENT_CONFIG_FILE);
			webUsersConfigFile = webUsersConfigFile != null ? webUsersConfigFile : new File(configDir, DEFAULT_WEB_USERS_CONFIG_FILE);
			networkId = networkId != null ? networkId : DEFAULT_NETWORK_ID;
			return new MainArguments(configDir, webConfigFile, jmxConfigFile, managementConfigFile, webUsersConfigFile, preferredSocketAddress, networkId);
		}
	}
	
	/**
	 * Defaults a null file to a name inside configDir, but keeps configDir, preferredSocketAddress
	 * and networkId exactly as passed, and makes no file checks.
	 */
	public MainArguments(File configDir, File webConfigFile, File jmxConfigFile, File managementConfigFile, File webUsersConfigFile, SocketAddress preferredSocketAddress, String networkId){
		this.configDir = configDir;
		this.webConfigFile = webConfigFile != null ? webConfigFile : new File(configDir, DEFAULT_WEB_CONFIG_FILE);
		this.jmxConfigFile = jmxConfigFile != null ? jmxConfigFile : new File(configDir, DEFAULT_JMX_CONFIG_FILE);
		this.managementConfigFile = managementConfigFile != null ? managementConfigFile : new File(configDir, DEFAULT_MANAGEMENT_CONFIG_FILE);
		this.webUsersConfigFile = webUsersConfigFile != null ? webUsersConfigFile : new File(configDir, DEFAULT_WEB_USERS_CONFIG_FILE);
		this.preferredSocketAddress = preferredSocketAddress;
		this.networkId = networkId;
	}
	
	/**
	 * Resolves configDir first because the other default file paths are built from it. Throws
	 * NodeInitialisationException when any of the four files is not a readable regular file; the
	 * directory itself is not checked.
	 */
	public MainArguments(String[] args) throws CliException, NodeInitialisationException {
		CliParser parser = new CliParser(args);
		
		// No positional arguments are accepted; only names in VALID_ARGS. JMX_CONFIG_ARG_NAME is
		// in that list, so jmxConfig given here is accepted by validate.
		parser.validate(Collections.emptyList(), VALID_ARGS);
		configDir = parser.getOptionalFileArg(CONFIG_DIR_ARG_NAME, new File(DEFAULT_CONFIG_PATH));
		webConfigFile = parser.getOptionalFileArg(WEB_CONFIG_ARG_NAME, new File(configDir, DEFAULT_WEB_CONFIG_FILE));
		jmxConfigFile = parser.getOptionalFileArg(JMX_CONFIG_ARG_NAME, new File(configDir, DEFAULT_JMX_CONFIG_FILE));
		managementConfigFile = parser.getOptionalFileArg(MANAGEMENT_CONFIG_ARG_NAME, new File(configDir, DEFAULT_MANAGEMENT_CONFIG_FILE));
		webUsersConfigFile = parser.getOptionalFileArg(WEB_USERS_CONFIG_ARG_NAME, new File(configDir, DEFAULT_WEB_USERS_CONFIG_FILE));
		InetSocketAddress preferredInetSocketAddress = parser.getOptionalSocketAddressArg(PREFERRED_SOCKET_ADDRESS_ARG_NAME, null);
		// An absent address stays null rather than being wrapped in a SocketAddress.
		preferredSocketAddress = (preferredInetSocketAddress != null) ? new SocketAddress(preferredInetSocketAddress) : null;
		networkId = parser.getOptionalArg(NETWORK_ID_ARG_NAME, DEFAULT_NETWORK_ID);
		
		// Checks run only after all values are parsed, in the order web, jmx, management,
		// web-users, so the first unreadable file in that order is the one reported.
		if (!webConfigFile.isFile() || !webConfigFile.canRead()){
			throw new NodeInitialisationException("Cannot read web file "+webConfigFile);
		}
		if (!jmxConfigFile.isFile() || !jmxConfigFile.canRead()){
			throw new NodeInitialisationException("Cannot read jmx file "+jmxConfigFile);
		}
		if (!managementConfigFile.isFile() || !managementConfigFile.canRead()){
			throw new NodeInitialisationException("Cannot read management file "+managementConfigFile);
		}
		if (!webUsersConfigFile.isFile() || !webUsersConfigFile.canRead()){
			throw new NodeInitialisationException("Cannot read web-users file "+webUsersConfigFile);
		}
	}
	
	@Override
	public String toString() {
		// Used for the startup log line in ManagementNodeStarter.
		return "configDir="+configDir+"; webFile="+webConfigFile+"; jmxFile="+jmxConfigFile+ "; managementFile="+managementConfigFile+"; "+
				"webUsersFile="+webUsersConfigFile+"; preferredSocketAddress="+preferredSocketAddress+"; networkId="+networkId;
	}
}
