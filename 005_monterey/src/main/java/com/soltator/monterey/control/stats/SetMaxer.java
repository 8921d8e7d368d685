package com.soltator.monterey.control.stats;

/**
 * The maximum of a set of values. Adding a value keeps the maximum up to date; removing or
 * replacing the current maximum marks it invalid, and the next read rebuilds it through
 * {@link #recompute()}, which subclasses implement by setting {@link #max} (and/or calling
 * {@link #add(double)}).
 */
public abstract class SetMaxer {

    protected double max = Double.MIN_VALUE;
    private volatile boolean valid = false;

    public void invalidate() {
        valid = false;
    }

    private synchronized void revalidate() {
        // loops in case invalidated again while recomputing
        while (!valid) {
            // Set to valid before recompute, so an invalidate() during the recompute makes the
            // loop run again.
            valid = true;
            max = Double.MIN_VALUE;
            recompute();
        }
    }

    public synchronized double getMax() {
        revalidate();
        return max;
    }

    public synchronized void add(double val) {
        // While invalid, the max is rebuilt on the next read anyway, so the value can be ignored.
        // Since valid is set first, recompute() can still feed values through here.
        if (!valid) return;
        if (val > max) max = val;
    }

    /** A removed value at (or above) the maximum means the maximum must be rebuilt. */
    public synchronized void remove(double val) {
        if (!valid) return;
        // Equality counts too: another value may tie the max, and only a rebuild can tell.
        if (val >= max) invalidate();
    }

    public synchronized void replace(double oldVal, double newVal) {
        remove(oldVal);
        // Removes first: if oldVal was the max, the set is invalidated, and newVal is picked up by
        // the rebuild instead.
        add(newVal);
    }

    /** Rebuilds {@link #max} from scratch. */
    protected abstract void recompute();

    @Override
    public String toString() {
        return getClass().getSimpleName()+"["+(valid ? ""+max : "invalid")+"]";
    }
}
