package com.soltator.monterey.control.stats;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Running total and count of values, optionally keyed so each can later be replaced or removed.
 * Subclasses fill it in recompute(); invalidate() discards everything and forces a rebuild on the
 * next read.
 */
public abstract class SetAverager {
    
    private static final Logger LOG = Loggers.getLogger(SetAverager.class);

    /** a name which can be put in logging output
     */
    String name;
    
    public SetAverager(String name) {
        this(name, false);
    }

    /**
     * @param name
     * @param initiallyValid If this is true, then the averager will start valid and empty (so will not recompute until invalidated).
     * If this is false (default) then it will calculate the average when asked.
     */
    public SetAverager(String name, boolean initiallyValid) {
        this.name = name;
        this.valid = initiallyValid;
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName()+"["+name+";"+ (!valid ? "invalid" : total+"/"+count)+"]";
    }
    
    private double total = 0.0;
    private int count = 0;
    volatile boolean valid;

    public void invalidate() { valid=false; }
    /**
     * Loops rather than running once: if invalidate() is called from another thread while
     * recompute() runs, valid drops back to false and the whole total, count and key map are
     * rebuilt from scratch.
     */
    synchronized void revalidate() {
        while (!valid) {
            total = 0.0;
            count = 0;
            if (LOG.isLoggable(Level.FINE)) LOG.fine("clearing average "+this);
            // Set before recompute() because add() and the other mutators ignore every call while
            // valid is false; setting it afterwards would leave the average empty.
            valid = true;
            knownKeys.clear();
            recompute();

        }
    }
    
    public synchronized int getCount() {
        revalidate();
        return count;
    }
    
    public synchronized double getTotal() {
        revalidate();
        return total;
    }
    
    /** return the average, or zero if count 0 */
    public synchronized double getAverage() {
        revalidate();
        if (count==0) return 0.0;
        else return total/count;
    }
    
    Map<Object,Double> knownKeys = new LinkedHashMap<Object,Double>();

    /** typically called by recompute during revalidate(), to add in the given amount,
     * hashed on the given key. if the key is given, then it can be removed later and also must be unique */
    public synchronized void add(Object key, double val) {
        // While invalid, updates are dropped; the next revalidate() rebuilds from recompute(), so
        // nothing is lost.
        if (!valid) return;
        if (key!=null) {
            Double oldVal = knownKeys.put(key, val);
            // A duplicate key overwrites the map entry but its old value stays in total and count,
            // so the two drift apart; only a null key is allowed to repeat.
            assert oldVal==null;
        }
        total += val;
        count++;
        if (LOG.isLoggable(Level.FINE)) LOG.fine("adding in average "+this+" "+key+" "+val+" ; total now "+total+" with count "+count);
    }
    /** like {@link #add(Object, double)} but asserts if the key is not already there */
    public synchronized void replaceNotAdd(Object key, double val) {
        if (!valid) return;
        assert key!=null;
        Double oldVal = knownKeys.put(key, val);
        assert oldVal!=null;

        // Count is unchanged; for example replacing 3.0 with 5.0 adds 2.0 to total.
        total += val-oldVal;
        if (LOG.isLoggable(Level.FINE)) LOG.fine("adding in average "+this+" "+key+" "+val+" ; total now "+total+" with count "+count);
    }
    /** like {@link #replaceNotAdd(Object, double)} but adds if the key is not there */
    public synchronized void replaceOrAdd(Object key, double val) {
        if (!valid) return;
        assert key!=null;
        Double oldVal = knownKeys.put(key, val);
        if (oldVal==null) {
            count++;
            total += val;
        } else {
            total += val-oldVal;
        }
        if (LOG.isLoggable(Level.FINE)) LOG.fine("adding in average "+this+" "+key+" "+val+" ; total now "+total+" with count "+count);
    }
    
    /** typically called by recompute during revalidate(), to remove the given amount
     * based on a combo of key and amount */
    public synchronized void remove(Object key, double val) {
        if (!valid) return;
        if (key!=null) {
            Double oldVal = knownKeys.remove(key);
            // On a mismatch, the remembered value is subtracted instead of the caller's value, so
            // total keeps matching the map. An unknown key changes nothing.
            if (oldVal==null || !oldVal.equals(val)) {
                LOG.warning("SetAverager told to remove value for "+key+" (value "+val+") but old value was actually "+oldVal);
                if (oldVal==null) return;
                val = oldVal;
            }
        }
        total -= val;
        count--;
        if (LOG.isLoggable(Level.FINE)) LOG.fine("removing in average "+this+" "+key+" "+val+" ; total now "+total+" with count "+count);
    }
    /** may be called in recompute if we can look up old value */
    public synchronized void removeIfPresent(Object key) {
        if (!valid) return;
        if (key!=null) {
            Double val = knownKeys.remove(key);
            if (val!=null) {
                total -= val;
                count--;
                if (LOG.isLoggable(Level.FINE)) LOG.fine("removing remembered value "+this+" "+key+" "+val+" ; total now "+total+" with count "+count);
            }
        }
    }

    /** like {@link #remove(Object, double)} then {@link #add(Object, double)}, but doesn't change count;
     * the remembered value for the key must equal oldVal (asserted) */
    public synchronized void replaceAsserting(Object key, double oldVal, double newVal) {
        // Unlike the other mutators, this one does not check valid, so it changes total even while
        // a rebuild is pending.
        if (key!=null) {
            Double ourOldVal = knownKeys.put(key, newVal);
            assert ourOldVal!=null && ourOldVal.equals(oldVal);
        }
        // Uses the caller's oldVal rather than the remembered one, so total is only right when the
        // assertion holds.
        total += newVal-oldVal;        
    }

    /** implemented by subclasses to populate total and count, typically via {@link #add(Object, double)} */ 
    protected abstract void recompute();
    
    /**
     * Only values added with a non-null key are seen here.
     */
    public synchronized boolean contains(NodeId nodeId) {
        revalidate();
        return knownKeys.containsKey(nodeId);
    }

}
