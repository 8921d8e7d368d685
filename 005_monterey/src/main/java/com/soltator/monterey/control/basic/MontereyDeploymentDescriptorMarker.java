package com.soltator.monterey.control.basic;

/**
 * Marks the descriptor of a deployed application, so the control tools can pass it around without
 * depending on the network's descriptor class.
 */
public interface MontereyDeploymentDescriptorMarker {
}
