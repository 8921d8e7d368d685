package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.TaskId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers futures by task id, so a task can be looked up later (e.g. by the web API's
 * queryTask).
 */
class Dmn1FutureTracker {

    /**
     * Concurrent, so futures can be added and looked up from any thread. A lookup with a null id
     * throws NullPointerException.
     */
    private final Map<TaskId, DmnFuture<?>> tasks = new ConcurrentHashMap<TaskId, DmnFuture<?>>();

    public void addTask(DmnFuture<?> future) {
        // A future with an id already present replaces the earlier entry.
        tasks.put(future.getTaskId(), future);
    }

    /** The future with the given id, or null if unknown. */
    public DmnFuture<?> findTask(TaskId id) {
        return tasks.get(id);
    }
}
