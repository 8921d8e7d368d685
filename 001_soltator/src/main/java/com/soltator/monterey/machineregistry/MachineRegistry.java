package com.soltator.monterey.machineregistry;

/**
 * Hands out machines to named users and takes them back; the username is recorded as the owner of
 * the allocated machine.
 */
public interface MachineRegistry {

    /**
     * Requests a server that is publicly accessible.
     * 
     * @throws InsufficientResourceException If no such server available.
     */
    MontereyMachine requestPublicMachine(String username) throws InsufficientResourceException;

    /**
     * Requests a server.
     * 
     * @throws InsufficientResourceException If no such server available.
     */
    MontereyMachine requestAnyMachine(String username) throws InsufficientResourceException;

    /**
     * Returns whether the machine was released (e.g. false if the machine was not allocated).
     */
    boolean releaseMachine(String username, MontereyMachine machine);

}
