package com.soltator.monterey.control.apiinternal;

/**
 * Activity (workrate and machine load) of the nodes of a network, as seen by the control side; extended by the network's own activity-info interface.
 */
public interface CdmActivityInfo {
}
