/*
 * Describes a host reachable over SSH that runs network node processes, adding a location, an
 * account, an optional local truststore path and a home directory that holds the start and kill
 * scripts. createNode builds a property list that identifies the node, copies the truststore over
 * first when one is given, and runs the start script with the creation id as key. release runs the
 * kill script with the same key. Equality and hashCode use only the SSH address and the location
 * id.
 */
package com.soltator.monterey.provisioning.basic;

import com.soltator.monterey.location.api.CloudAccountId;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.text.StringEscapeHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A machine to provision a Monterey management node (i.e. comms agent).
 * 
 * If a truststore is provided, then it will be copied from local filesystem to
 * remote location and then the resulting Monterey node will have property 
 * javax.net.ssl.trustStore set to the remote location.
 */
public class Machine extends SshableMachine {
    
    private static final long serialVersionUID = -5015540169525700183L;

    private static final Logger LOG = Loggers.getLogger(Machine.class);
    
    private final String locationId;
    private final String accountId;
    private final String truststore;
    private final String networkHome;
    private final String startScript;
    private final String killScript;
    private final int maxNodes;
    
    public Machine(MontereyLocation location, CloudAccountId accountId, String sshAddress, String username, String sshKeyFile, String truststore, HostKeyChecking hostKeyChecking, int port, String networkHome, int maxNodes) {
        // Resolves the location and account to their ids, so neither argument may be null.
        this(location.getId(), accountId.getId(), sshAddress, username, sshKeyFile, truststore, hostKeyChecking, port, networkHome, maxNodes);
    }

    public Machine(String locationId, String accountId, String sshAddress, String username, String sshKeyFile, String truststore, HostKeyChecking hostKeyChecking, int port, String networkHome, int maxNodes) {
        super(sshAddress, username, sshKeyFile, hostKeyChecking, port);
        this.locationId = locationId;
        this.accountId = accountId;
        this.truststore = truststore;
        // The script paths are derived once from the home directory, so a null home puts them
        // under the default "~/monterey-network-node".
        this.networkHome = (networkHome != null) ? networkHome : "~/monterey-network-node";
        this.startScript = this.networkHome + "/" + "scripts/osgi-network-node-start.sh";
        this.killScript = this.networkHome + "/" + "scripts/network-node-kill.sh";
        this.maxNodes = maxNodes;
    }

    @Override
    public String toString() {
        return getSshAddress() + "@" + locationId;
    }

    @Override
    public int hashCode() {
        return getSshAddress().hashCode() * 31 + locationId.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Machine)) return false;
        Machine o = (Machine) other;
        return (this.getSshAddress().equals(o.getSshAddress())) && locationId.equals(o.locationId);
    }
    
    public String getLocationId() {
        return locationId;
    }

    public int getMaxAllowedNodes() {
        return maxNodes;
    }

    /**
     * Creates an instance of a Monterey management node (i.e. comms agent) on this machine.
     * 
     * Runs `${networkhome}/scripts/osgi-network-node-start.sh`, to create Monterey 
     * management node with given creationId and properties.
     */
    public void createNode(String creationId, PropertiesContext properties, StringKeyValuePair... sysProps) {
        // The identity properties are added to a new PropertiesContext constructed from the given
        // one, not to the caller's object directly.
        PropertiesContext propsCopy = new PropertiesContext(properties);
        propsCopy.getProperties().add("cdm.node.location", locationId);
        propsCopy.getProperties().add("cdm.node.account", accountId);
        propsCopy.getProperties().add("cdm.node.creation.uid", creationId);
        propsCopy.getProperties().add("comms.preferredHostname", getSshAddress());
        if (truststore != null) {
            // The trustStore property points at the remote path where the scp below puts the file,
            // not at the local truststore path.
            propsCopy.getProperties().add("javax.net.ssl.trustStore", networkHome + "/" + "conf/truststore");
        }
        
        StringKeyValuePairList keyValuePairs = propsCopy.getProperties();
        // Caller-supplied system properties are appended after the built-in ones.
        for (StringKeyValuePair sysProp : sysProps) {
            keyValuePairs.add(sysProp.getKey(), sysProp.getValue());
        }
        
        List<String> args = new ArrayList<String>();
        args.add(startScript);
        args.add("-key");
        args.add(creationId);
        // The command becomes the start script, "-key", the creation id, and then every property
        // pair joined one per line and passed through StringEscapeHelper.wrapBash as the last
        // argument.
        args.add(StringEscapeHelper.wrapBash(StringUtils.join(keyValuePairs, "\n")));

        LOG.info("Creating node on "+getSshAddress()+": cmd="+args);
        try {
            if (truststore != null) {
                // The copy happens before the start script runs, so the truststore file is in
                // place when the node reads it.
                executeScp(truststore, networkHome + "/" + "conf/truststore");
            }
            executeSshAndLog(args);
        } catch (IllegalStateException e) {
            // IllegalStateException from the SSH helpers is rethrown as it is, while IOException
            // is converted to an unchecked exception.
            throw e;
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    public void release(String creationId) {
        List<String> args = new ArrayList<String>();
        args.add(killScript);
        args.add("-key");
        args.add(creationId);
        try {
            executeSshAndLog(args);
        } catch (IllegalStateException e) {
            // A kill failure whose text contains "No such process" is treated as the node having
            // already stopped, so a repeated release does not throw. Any other
            // IllegalStateException still propagates.
            if (e.toString().contains("No such process")) {
                LOG.info("Network node process not running; termination is a no-op: creationId=" + creationId + "; machine=" + getSshAddress());
            } else {
                throw e;
            }
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
