/*
 * Describes one machine reachable over SSH: its public and private addresses, an SSH port, and
 * home directories for the management and network nodes. Instances are made through the nested
 * Builder; the constructor trims its strings and requires at least one address. toExternalString
 * writes the set fields as a config line through ConfigParser, and fromString parses such a line,
 * taking the address and the location either as keyed entries or as the first two bare keys.
 * Getters fall back to default home directories, while equals, hashCode and the external form use
 * only the stored values.
 */
package com.soltator.monterey.machineregistry;

import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.KnownRuntimeException;
import com.soltator.util.text.ConfigParser;

import java.util.LinkedHashMap;
import java.util.Map;

public class MontereyMachine {

    private static final String PUBLIC_ADDRESS_PROPERTY = "publicAddress";
    private static final String PRIVATE_ADDRESS_PROPERTY = "privateAddress";
    private static final String LOCATION_PROPERTY = "location";
    private static final String MANAGEMENT_NODE_HOME_DIR_POPERTY = "managementNodeHomeDir";
    private static final String NETWORK_NODE_HOME_DIR_PROPERTY = "networkNodeHomeDir";
    private static final String SSH_PORT_PROPERTY = "sshPort";

    /**
     * Returned by the getters only when no directory was set; toExternalString never writes these
     * defaults.
     */
    private static final String DEFAULT_NETWORK_HOME_DIR = "~/monterey-node-node";
    private static final String DEFAULT_MANAGEMENT_HOME_DIR = "~/monterey-management-node";

    /**
     * Every field is optional here; the only check runs when build calls the constructor.
     */
    public static class Builder {
        private String publicAddress;
        private String privateAddress;
        /**
         * 0 means no port was given, so toExternalString omits the port.
         */
        private int sshPort = 0;
        private String networkNodeHomeDir;
        private String managementNodeHomeDir;

        public Builder publicAddress(String val) {
            this.publicAddress = val;
            return this;
        }
        public Builder privateAddress(String val) {
            this.privateAddress = val;
            return this;
        }
        public Builder networkNodeHomeDir(String val) {
            this.networkNodeHomeDir = val;
            return this;
        }
        public Builder managementNodeHomeDir(String val) {
            this.managementNodeHomeDir = val;
            return this;
        }
        public Builder sshPort(int val) {
            this.sshPort = val;
            return this;
        }
        public MontereyMachine build() {
            return new MontereyMachine(this);
        }
    }
    
    private String publicAddress;
    private String privateAddress;
    private int sshPort;
    private String networkNodeHomeDir;
    private String managementNodeHomeDir;
    
    /**
     * Leaves every field null, which skips the address check in the public constructor.
     */
    @SuppressWarnings("unused")
    private MontereyMachine() {
    }
    
    /**
     * Trimming does not turn blank strings into null: a public address of "  " becomes "", passes
     * the check below and still counts as public.
     */
    public MontereyMachine(Builder builder) {
        this.publicAddress = (builder.publicAddress != null) ? builder.publicAddress.trim() : null;
        this.privateAddress = (builder.privateAddress != null) ? builder.privateAddress.trim() : null;
        this.sshPort = builder.sshPort;
        this.networkNodeHomeDir = (builder.networkNodeHomeDir != null) ? builder.networkNodeHomeDir.trim() : null;
        this.managementNodeHomeDir = (builder.managementNodeHomeDir != null) ? builder.managementNodeHomeDir.trim() : null;
        
        if(publicAddress == null && privateAddress == null) {
            // Both addresses are null here, so the message always ends in "sshAddress=null".
            throw new NullPointerException("Must not be null: sshAddress="+getSshAddress());
        }
    }
    
    /**
     * The public address wins when set; for instances made by the Builder, at least one of the two
     * is non-null.
     */
    public String getSshAddress() {
        return (publicAddress != null) ? publicAddress : privateAddress;
    }
    
    public String getPublicAddress() {
        return publicAddress;
    }

    public String getPrivateAddress() {
        return privateAddress;
    }

    public int getSshPort() {
        return sshPort;
    }

    /**
     * Only null selects the default; an empty string is returned as it is.
     */
    public String getNetworkNodeHomeDir() {
        return (networkNodeHomeDir != null) ? networkNodeHomeDir : DEFAULT_NETWORK_HOME_DIR;
    }

    public String getManagementNodeHomeDir() {
        return (managementNodeHomeDir != null) ? managementNodeHomeDir : DEFAULT_MANAGEMENT_HOME_DIR;
    }

    /**
     * True for any non-null public address, including "".
     */
    public boolean isPublic() {
        return (publicAddress != null) ? true : false;
    }

    public String toExternalString() {
        // LinkedHashMap keeps insertion order, so keys always appear as public address, private
        // address, network dir, management dir, port. Raw fields are used, so unset directories
        // and a port of 0 are left out.
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (getPublicAddress() != null) map.put(PUBLIC_ADDRESS_PROPERTY, getPublicAddress());
        if (getPrivateAddress() != null) map.put(PRIVATE_ADDRESS_PROPERTY, getPrivateAddress());
        if (networkNodeHomeDir != null) map.put(NETWORK_NODE_HOME_DIR_PROPERTY, networkNodeHomeDir);
        if (managementNodeHomeDir != null) map.put(MANAGEMENT_NODE_HOME_DIR_POPERTY, managementNodeHomeDir);
        if (sshPort != 0) map.put(SSH_PORT_PROPERTY, ""+sshPort);
        return ConfigParser.toLine(map);
    }

    public static MontereyMachine fromString(String line) {
        String publicAddress = null;
        String location = null;
        String privateAddress = null;
        String managementNodeHomeDir = null;
        String networkNodeHomeDir = null;
        int sshPort = 0;

        // At least two entries are needed, one for the address and one for the location.
        Map<String, String> parts = ConfigParser.parseMap(line);
        if (parts.size() < 2)
            throw new KnownRuntimeException("Invalid machine configuration: " + line);

        // Either the public address is in key-value syntax or as the first element, so specially handle it
        if (parts.containsKey(PUBLIC_ADDRESS_PROPERTY)) {
            publicAddress = parts.get(PUBLIC_ADDRESS_PROPERTY);
        } else {
            // Without a publicAddress key, the key at position 0 is the address and must carry no
            // value; for example, parts {host1→null, siteA→null, sshPort→"22"} yields address
            // host1 and location siteA.
            publicAddress = (String) CollectionsUtils.getAt(parts.keySet(), 0);
            if (parts.get(publicAddress) != null)
                throw new KnownRuntimeException("Invalid address in machine configuration: " + line);
        }

        // Either the location is in key-value syntax or as the second element, so specially handle it
        if (parts.containsKey(LOCATION_PROPERTY)) {
            location = parts.get(LOCATION_PROPERTY);
            // A location key given with no value is rejected, the same as a valued key in the
            // positional case.
            if (location == null)
                throw new KnownRuntimeException("Invalid location in machine configuration: " + line);
        } else {
            location = (String) CollectionsUtils.getAt(parts.keySet(), 1);
            if (parts.get(location) != null)
                throw new KnownRuntimeException("Invalid location in machine configuration: " + line);
        }

        // The port is optional, but if the key is present it needs an integer value: "22" gives
        // 22, while "abc" or a missing value throws. Without the key, the port stays 0.
        if (parts.containsKey(SSH_PORT_PROPERTY)) {
            if (parts.get(SSH_PORT_PROPERTY) != null) {
                try {
                    sshPort = Integer.parseInt(parts.get(SSH_PORT_PROPERTY));
                } catch (NumberFormatException e) {
                    throw new KnownRuntimeException("Invalid sshPort in machine configuration: " + line);
                }
            } else
                throw new KnownRuntimeException("Invalid sshPort in machine configuration: " + line);
        }

        // Home directories are optional
        if (parts.containsKey(MANAGEMENT_NODE_HOME_DIR_POPERTY)) {
            managementNodeHomeDir = parts.get(MANAGEMENT_NODE_HOME_DIR_POPERTY);
            // The key is optional, but a key with no value is rejected rather than falling back to
            // the default.
            if (managementNodeHomeDir == null)
                throw new KnownRuntimeException("Invalid " + MANAGEMENT_NODE_HOME_DIR_POPERTY + " in machine configuration: " + line);
        }

        if (parts.containsKey(NETWORK_NODE_HOME_DIR_PROPERTY)) {
            networkNodeHomeDir = parts.get(NETWORK_NODE_HOME_DIR_PROPERTY);
            if (networkNodeHomeDir == null)
                throw new KnownRuntimeException("Invalid " + NETWORK_NODE_HOME_DIR_PROPERTY + " in machine configuration: " + line);
        }

        // The constructor trims these values again, and it throws NullPointerException if both
        // addresses end up null.
        return new MontereyMachine.Builder()
                .publicAddress(publicAddress)
                .privateAddress(privateAddress)
                .sshPort(sshPort)
                .networkNodeHomeDir(networkNodeHomeDir)
                .managementNodeHomeDir(managementNodeHomeDir)
                .build();
    }

    /**
     * Hashes the same five raw fields that equals compares, so equal machines hash equally. A null
     * home directory and an explicit default path therefore count as different.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((publicAddress == null) ? 0 : publicAddress.hashCode());
        result = prime * result + ((privateAddress == null) ? 0 : privateAddress.hashCode());
        result = prime * result + ((managementNodeHomeDir == null) ? 0 : managementNodeHomeDir.hashCode());
        result = prime * result + ((networkNodeHomeDir == null) ? 0 : networkNodeHomeDir.hashCode());
        result = prime * result + sshPort;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(obj instanceof MontereyMachine))
            return false;
        MontereyMachine o = (MontereyMachine) obj;
        if (
                ((publicAddress != null) ? publicAddress.equals(o.publicAddress) : o.publicAddress == null) &&
                ((privateAddress != null) ? privateAddress.equals(o.privateAddress) : o.privateAddress == null) &&
                ((networkNodeHomeDir != null) ? networkNodeHomeDir.equals(o.networkNodeHomeDir) : o.networkNodeHomeDir == null) &&
                ((managementNodeHomeDir != null) ? managementNodeHomeDir.equals(o.managementNodeHomeDir) : o.managementNodeHomeDir == null) &&
                sshPort == o.sshPort)
            return true;
        else
            return false;
    }

    @Override
    public String toString() {
        // Logs and messages show the same line that toExternalString produces.
        return toExternalString();
    }
}
