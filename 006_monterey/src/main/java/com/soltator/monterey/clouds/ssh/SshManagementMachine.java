/*
 * Describes a remote host, reached over SSH, on which a management node is started and stopped by
 * shell scripts under a home directory. createNode runs the start script through the SSH command
 * built by the superclass. It then reads the script's stdout for the line announcing the web
 * server and returns the URL that follows. release runs the kill script, and both calls pass the
 * same "-key" value derived from hashCode(). toExternalString writes a config line that fromString
 * parses back, although fromString also reads sshKeyFile and hostKeyChecking, which
 * toExternalString never writes.
 */
package com.soltator.monterey.clouds.ssh;

import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.KnownRuntimeException;
import com.soltator.util.proc.ExecResult;
import com.soltator.util.proc.ExecUtils;
import com.soltator.util.proc.ProcessExecutionFailureException;
import com.soltator.util.resource.ResourceLocation;
import com.soltator.util.resource.basic.BasicResourceLocation;
import com.soltator.util.text.ConfigParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SshManagementMachine extends SshableMachine implements Serializable {

    private static final long serialVersionUID = 4397876735062666441L;

    private static final Logger LOG = Loggers.getLogger(SshManagementMachine.class);
    
    /**
     * Marker searched for in the start script's stdout; the node URL is the rest of that line
     * after the marker, trimmed.
     */
    private static final String MANAGEMENT_STDOUT_URL_PREFIX = "started web server, on ";
    
    private final ResourceLocation location;
    /**
     * Kept exactly as passed, possibly null, so toExternalString reports the configured value
     * rather than the default chosen below.
     */
    private final String rawHomeDir;
    private final String homeDir;
    private final String startScript;
    private final String killScript;

    public SshManagementMachine(ResourceLocation location, String sshAddress, String username, String sshKeyFile, HostKeyChecking hostKeyChecking, int port, String homeDir) {
        super(sshAddress, username, sshKeyFile, hostKeyChecking, port);
        this.location = location;
        this.rawHomeDir = homeDir;
        // A null home directory falls back to the default, and both script paths are built from
        // the resolved value.
        this.homeDir = (homeDir == null) ? "~/monterey-manager-node" : homeDir;
        this.startScript = this.homeDir+"/"+"scripts/osgi-management-node-start.sh";
        this.killScript = this.homeDir+"/"+"scripts/management-node-kill.sh";
    }

    public URL createNode() throws IOException {
        // The key is the hex form of hashCode(); for example, a hash of 255 gives "-key ff", and a
        // negative hash gives eight hex digits.
        List<String> sshCommand = buildSshCommand(Arrays.asList(
                startScript,
                "-key", Integer.toHexString(hashCode())));
        
        LOG.info("Creating management node, executing: "+StringUtils.join(sshCommand, " "));
        ExecResult result = ExecUtils.execBlocking(sshCommand);
        
        // A nonzero exit fails before any stdout is read, so a failed start never yields a URL.
        if (result.getExitval() != 0) {
            throw new ProcessExecutionFailureException(startScript, result.getExitval());
        }
        
        BufferedReader buff = new BufferedReader(new StringReader(result.getStdout()));
        String line;
        while ((line = buff.readLine()) != null) {
            int index = line.indexOf(MANAGEMENT_STDOUT_URL_PREFIX);
            if (index >= 0) {
                int startIndex = index + MANAGEMENT_STDOUT_URL_PREFIX.length();
                String url = line.substring(startIndex).trim();
                try {
                    return new URL(url);
                } catch (MalformedURLException e) {
                    throw new IllegalStateException("Invalid URL for management node: url="+url+"; line="+line, e);
                }
            }
        }
        
        // Reached when no stdout line contains the marker, including when stdout is empty; both
        // streams go into the message for diagnosis.
        throw new IllegalStateException("Management node URL not found when creating node: stdout="+result.getStdout()+"; stderr="+result.getStderr());
    }
    
    /**
     * Sends the same key as createNode, so it acts on the node started with this instance's
     * hashCode().
     */
    public void release() throws IOException {
        LOG.info("Releasing management node on "+toString());
        List<String> sshCommand = buildSshCommand(Arrays.asList(
                killScript,
                "-key", Integer.toHexString(hashCode())));
        ExecResult result = ExecUtils.execBlocking(sshCommand);
        
        // Only the exit value is checked; the kill script's output is not examined.
        if (result.getExitval() != 0) {
            throw new ProcessExecutionFailureException(killScript, result.getExitval());
        }
    }
    
    public String toExternalString() {
        // LinkedHashMap keeps insertion order, so address and location are written first in the
        // line.
        Map<String,String> map = new LinkedHashMap<String,String>();
        map.put("address", getSshAddress());
        map.put("location", location.toString());
        map.put("montereyManagementHome", rawHomeDir);
        if (getUsername() != null) {
            map.put("sshUser", getUsername());
        }
        // A port of 0 means none was set, so the key is left out, just as a null user is.
        if (getPort() != 0) {
            map.put("sshPort", Integer.toString(getPort()));
        }
        return ConfigParser.toLine(map);
    }

    /**
     * Each optional key, if present, must carry a value; a key that is present but has no value
     * raises KnownRuntimeException rather than falling back to a default.
     */
    public static SshManagementMachine fromString(String line) {
        String address = null;
        String location = null;
        String username = null;
        String sshKeyFile = null;
        HostKeyChecking hostKeyChecking = null;
        int port = 0;
        String homeDir = null;

        Map<String, String> configMap = ConfigParser.parseMap(line);
        // At least two entries are required because address and location may be given as bare
        // positional tokens.
        if (configMap.size() < 2) {
            throw new KnownRuntimeException("Invalid machine configuration: "+line);
        }

        if (configMap.containsKey("address")) {
            address = configMap.get("address");
        } else {
            // Without an "address" key, the first key of the map is taken as the address and must
            // have no value; "host1 london sshUser=bob" gives address host1.
            address = CollectionsUtils.getAt(configMap.keySet(), 0);
            if (configMap.get(address) != null) {
                throw new KnownRuntimeException("Invalid address in machine configuration: "+line);
            }
        }

        if (configMap.containsKey("location")) {
            location = configMap.get("location");
            if (location == null) {
                throw new KnownRuntimeException("Invalid location in machine configuration: "+line);
            }
        } else {
            // Without a "location" key, the second key is used the same way, so in the example
            // above the location is london.
            location = CollectionsUtils.getAt(configMap.keySet(), 1);
            if (configMap.get(location) != null) {
                throw new KnownRuntimeException("Invalid location in machine configuration: "+line);
            }
        }

        if (configMap.containsKey("sshUser")) {
            username = configMap.get("sshUser");
            if (username == null) {
                throw new KnownRuntimeException("Invalid sshUser in machine configuration: "+line);
            }
        }

        if (configMap.containsKey("sshKeyFile")) {
            sshKeyFile = configMap.get("sshKeyFile");
            if (sshKeyFile == null) {
                throw new KnownRuntimeException("Invalid sshKeyFile in machine configuration: "+line);
            }
        }

        if (configMap.containsKey("hostKeyChecking")) {
            String hostKeyCheckingStrVal = configMap.get("hostKeyChecking");
            if (hostKeyCheckingStrVal == null) {
                throw new KnownRuntimeException("Invalid hostKeyChecking in machine configuration: "+line);
            }
            try {
                // Upper-casing makes the match case-insensitive, so "yes" is looked up as "YES".
                hostKeyChecking = HostKeyChecking.valueOf(hostKeyCheckingStrVal.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new KnownRuntimeException("Invalid hostKeyChecking (should be YES or NO) in machine configuration: "+line);
            }
        }

        if (configMap.containsKey("sshPort")) {
            if (configMap.get("sshPort") == null) {
                throw new KnownRuntimeException("Invalid sshPort in machine configuration: "+line);
            }
            try {
                // A non-numeric value such as "22a" is reported as KnownRuntimeException instead
                // of NumberFormatException.
                port = Integer.parseInt(configMap.get("sshPort"));
            } catch (NumberFormatException e) {
                throw new KnownRuntimeException("Invalid sshPort in machine configuration: "+line);
            }
        }

        if (configMap.containsKey("montereyManagementHome")) {
            homeDir = configMap.get("montereyManagementHome");
            if (homeDir == null) {
                throw new KnownRuntimeException("Invalid montereyNetworkHome in machine configuration: "+line);
            }
        }
        
        // Fields that were not configured pass through as null, or as 0 for the port, so the
        // constructor applies its default home directory.
        return new SshManagementMachine(new BasicResourceLocation(location), address, username, sshKeyFile, hostKeyChecking, port, homeDir);
    }

    public ResourceLocation getLocation() {
        return location;
    }
    
    public String getRawHomeDir() {
        return rawHomeDir;
    }
}
