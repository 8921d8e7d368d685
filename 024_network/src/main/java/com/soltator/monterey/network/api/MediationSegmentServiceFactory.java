package com.soltator.monterey.network.api;

/**
 * Exported by an application (as a service named in its application descriptor) to make the
 * services of its segments.
 */
public interface MediationSegmentServiceFactory {

    public MediationSegmentService newSegmentService(String segment);

    /**
     * A backup for the segment's state, used by resilience. Checkpoint resilience accepts null
     * (and then uses a backup supporting checkpoints only); lossless resilience requires one.
     */
    public SegmentStateBackup newSegmentBackup(String segment);
}
