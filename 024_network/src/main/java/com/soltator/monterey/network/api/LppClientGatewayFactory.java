package com.soltator.monterey.network.api;

/**
 * Exported by an application (as a service named in its application descriptor) to make the
 * client gateways of its LPPs.
 */
public interface LppClientGatewayFactory {

    /**
     * A new gateway per call; a successor gets its predecessor's state through initialize, not
     * from here.
     */
    public LppClientGateway newClientGateway();

    /**
     * A backup for the client gateway's state, used by resilience; may return null, in which
     * case a backup supporting checkpoints only is used.
     */
    public LppStateBackup newClientGatewayBackup();
}
