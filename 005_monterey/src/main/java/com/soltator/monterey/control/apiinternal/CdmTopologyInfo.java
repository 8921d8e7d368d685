package com.soltator.monterey.control.apiinternal;

/**
 * Topology (which nodes send to which) of a network; extended by the network's own topology-info interface.
 */
public interface CdmTopologyInfo {
}
