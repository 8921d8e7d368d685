package com.soltator.monterey.comms.api;

/**
 * The address of a pub-sub broker; messages for it are published on a topic rather than sent
 * point to point.
 */
public interface BrokerAddress extends Address {
}
