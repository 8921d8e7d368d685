package com.soltator.monterey.network.api;

import java.io.Serializable;

/**
 * State backup of an LPP's client gateway, made by {@link LppClientGatewayFactory#newClientGatewayBackup()}.
 */
public interface LppStateBackup extends StateBackup {

    /** sets the state this backup starts from (null for a new client gateway) */
    public void initialize(Serializable state);
}
