package com.soltator.monterey.network.control.policy;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the suspended and disposed state of a policy runner: subclasses are told when the runner
 * is suspended or resumed (only when the state changes) and when it is disposed (only once).
 */
public abstract class AbstractPolicyRunner implements PolicyRunner.PolicyRunnerQueueable {

    private final AtomicBoolean suspended = new AtomicBoolean(false);
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    @Override
    public boolean isSuspended() {
        return suspended.get();
    }

    @Override
    public void setSuspended(boolean newVal) {
        // getAndSet checks and changes the state in one step, so when two threads set the same
        // value only one of them calls the hook.
        if (suspended.getAndSet(newVal) != newVal) {
            if (newVal) onSuspend();
            else onResume();
        }
    }

    @Override
    public boolean isDisposed() {
        return disposed.get();
    }

    @Override
    public void dispose() {
        // compareAndSet makes onDispose run exactly once, even when dispose is called from several
        // threads at once.
        if (disposed.compareAndSet(false, true)) {
            onDispose();
        }
    }

    protected abstract void onSuspend();

    protected abstract void onResume();

    protected abstract void onDispose();

    @Override
    public String getStatus() {
        // Disposed takes precedence: a runner that was suspended and then disposed reports
        // "disposed".
        return isDisposed() ? "disposed" : (isSuspended() ? "suspended" : "active");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()+"["+getName()+"; "+getStatus()+"]";
    }
}
