package com.soltator.util.executors;

import com.google.common.util.concurrent.AbstractFuture;

/**
 * A future completed from outside, by {@link #setResult(Object)} or {@link #setException(Throwable)}.
 */
public class AsyncFuture<T> extends AbstractFuture<T> {

    /**
     * set's result is dropped: after the first completion, later calls change nothing and report
     * nothing.
     */
    public void setResult(T result) {
        set(result);
    }

    @Override
    public boolean setException(Throwable error) {
        return super.setException(error);
    }
}
