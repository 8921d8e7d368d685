/*
 * Collects the property names used for node provisioning settings: node identity, location and
 * account, comms classes, control addresses, ports, SSL trust store and host naming.
 */
package com.soltator.monterey.control.provisioning;

public final class ProvisioningConstants {

    // NODE PROPERTIES RELATING TO PROVISIONING

    public static final String NODE_CREATION_UID_PROPERTY = "cdm.node.creation.uid";

    public static final String NODE_LOCATION_PROPERTY = "cdm.node.location";

    public static final String NODE_ACCOUNT_PROPERTY = "cdm.node.account";

    /**
     * Key under which a node's location latencies are stored, next to the location key it extends.
     */
    public static final String LOCATION_LATENCIES = "cdm.node.location.latencies";

    public static final String COMMS_BUNDLE_PROPERTY = "commsBundle";

    public static final String COMMS_CLASS_PROPERTY = "commsClass";

    public static final String DELEGATE_COMMS_CLASS_PROPERTY = "delegateCommsClass";

    public static final String CHECKPOINT_ADDRESSES_PROPERTY = "control.address.Checkpoint";

    public static final String MONITOR_ADDRESS_PROPERTY = "control.address.Monitor";

    public static final String MANAGER_ADDRESS_PROPERTY = "control.address.Manager";

    // the port that local processing pools listen on for the hub
    public static final String LPP_HUB_LISTENER_PORT_PROPERTY = "cdm.node.lpp.hubListenerPort";

    /**
     * These two are the standard JSSE system property names for the trust store location and its
     * password.
     */
    public static final String JAVAX_NET_SSL_TRUSTSTORE = "javax.net.ssl.trustStore";

    public static final String JAVAX_NET_SSL_TRUSTSTORE_PASSWORD = "javax.net.ssl.trustStorePassword";

    /**
     * Two separate keys for the preferred network identity: one holds a socket address, the other
     * a hostname, under different prefixes.
     */
    public static final String PREFERRED_SOCKET_ADDRESS_PROPERTY = "networkNode.preferredSocketAddress";
    public static final String PREFERRED_HOSTNAME_PROPERTY = "comms.preferredHostname";

    /**
     * A reference to the node's hostname.
     */
    public static final String HOST_REFERENCE_PROPERTY = "cdm.node.hostname.ref";

    /**
     * Prefix for transitive configuration property names.
     */
    public static final String TRANSITIVE_PROPERTY = "cdm.transitive.";

}
