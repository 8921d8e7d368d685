package com.soltator.monterey.control.apiinternal;

/**
 * Controls the load bots of a network; extended by the network's own bot-plumber interface.
 */
public interface CdmBotPlumber {
}
