package com.soltator.monterey.provisioning;

import com.soltator.monterey.location.api.MontereyLocation;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A node being (or having been) created by a provisioner: which node (its creation id), where, and
 * whether its creation has finished.
 */
public interface ResourceHandle {

    String getCreationId();

    /**
     * The location at which the node is being created.
     */
    MontereyLocation getMontereyLocation();

    /** Marks the creation as succeeded. */
    void onSuccess();

    /** Marks the creation as failed. */
    void onFailure(Exception e);

    /**
     * Does not block. Use waitForDone to wait for the end of creation.
     */
    boolean isDone();

    /**
     * Waits up to the timeout for the creation to finish.
     * 
     * @return true if finished within the timeout
     * @throws ExecutionException if the creation failed
     */
    boolean waitForDone(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException;
}
