package com.soltator.util.executors;

/**
 * Told once when an asynchronous piece of work has completed, successfully or not.
 */
public interface Callback {

    /** A callback that ignores both outcomes. */
    public static final Callback NOOP = new Callback() {
        @Override public void onSuccess() {
        }
        @Override public void onFailure(Throwable error) {
        }
        @Override public String toString() {
            return "noop-callback";
        }
    };

    public void onSuccess();

    public void onFailure(Throwable error);
}
