package com.soltator.monterey.control.apiinternal;

/**
 * Changes the topology of a network (rolling out, releasing, moving nodes and segments); extended by the network's own plumber interface.
 */
public interface CdmPlumber {
}
