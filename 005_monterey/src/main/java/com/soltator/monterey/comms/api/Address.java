package com.soltator.monterey.comms.api;

import java.io.Serializable;

/**
 * Where a message can be sent to. Implementations are value objects: equal addresses reach the same
 * endpoint, and they are serializable so they can travel inside messages and node ids.
 */
public interface Address extends Serializable {
}
