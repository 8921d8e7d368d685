package com.soltator.swt.graph;

import com.soltator.util.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** 
 * Examines a sequence of ranges and reports the appropriate
 * range to display given what has been seen for some history
 * (except, if one value had a very small minimum and a very large maximum
 * <i>before</i> the history window, then we can only show what is
 * in the window).
 */
public class RollingRangeComputer {

    @Nullable
    RoundingRangeComputer rounder = null;

    int historyLength;

    public RollingRangeComputer(int historySize, @Nullable RoundingRangeComputer rounder) {
        historyLength = historySize;
        this.rounder = rounder;
    }

    public int getHistory() {
        return historyLength;
    }

    public void setHistory(int historySize) {
        this.historyLength = historySize;
    }
    
    List<Range> history = new LinkedList<Range>();

    /**
     * update the computer with the given new range (rounded, if there is a rounder),
     * and return a range which covers it together with the ranges kept in the history.
     * <p>  
     * The new range is then added to the history, dropping the oldest entries
     * so that at most the history length is kept.
     */
    public Range update(Range newValue) {
        // Rounding happens before merging so history holds rounded ranges.
        if (rounder!=null) newValue = rounder.apply(newValue);
        
        // Synchronised so concurrent updates and clear do not interleave on the list.
        synchronized (history) {
            // Entries are dropped before merging, so the result spans the new range plus at most
            // historyLength-1 older ones; the isEmpty test stops the loop when the length is zero
            // or negative.
            while (history.size()>=historyLength && !history.isEmpty()) 
                history.remove(0);
        
            MutableRange result = new MutableRange(newValue.getMin(), newValue.getMax());
            
            for (Range r : history) {
                if (r.getMin()<result.getMin()) result.min = r.getMin();
                if (r.getMax()>result.getMax()) result.max = r.getMax();
            }
            
            history.add(newValue);
            lastRange.set(result);
            return result;
        }
    }
    
    /** returns true if the given range indicates the need for a new range to be pushed */
    public boolean checkNewRangeNeeded(Range newValue) {
        Range last = getLastRange();
        if (last==null) return true;
        
        if (rounder!=null) newValue = rounder.apply(newValue);
        
        // A new range is needed only when the value lies outside the last result; shrinking never
        // triggers one until clear.
        if (last.getMin()>newValue.getMin()) return true;
        if (last.getMax()<newValue.getMax()) return true;
        return false;
    }
    
    public RoundingRangeComputer getRounder() { return rounder; }

    public Range getLastRange() { return lastRange.get(); }

    AtomicReference<MutableRange> lastRange = new AtomicReference<MutableRange>();

    /** clears history so may report new smaller mins and maxes */
    public void clear() {
        synchronized (history) {
            history.clear();
            // Null makes the next checkNewRangeNeeded return true.
            lastRange.set(null);
        }
    }
    
}
