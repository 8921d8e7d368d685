package com.soltator.util.executors;

/**
 * Told once when an asynchronous piece of work has completed, with its result or its error.
 */
public interface CallbackWithResult<T> {

    /**
     * The result may be null; blocking callers then get null back.
     */
    public void onSuccess(T result);

    public void onFailure(Throwable error);
}
