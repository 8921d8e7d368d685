package com.soltator.monterey.comms.api;

/**
 * An address that is reached point to point, such as a socket.
 */
public interface DirectAddress extends Address {
}
