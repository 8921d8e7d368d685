package com.soltator.monterey.network.api;

import java.io.Serializable;

/**
 * State backup of one segment's service, made by {@link MediationSegmentServiceFactory#newSegmentBackup(String)}.
 */
public interface SegmentStateBackup extends StateBackup {

    /** sets the segment and the state this backup starts from (null for a new segment) */
    public void initialize(String segment, Serializable state);

    /**
     * Called with each mediation request that the segment processed, in order, so that a backup
     * can replay the request on its copy of the state.
     */
    public void onMediation(SenderReference senderRef, Object data);
}
