package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.api.DemoClock;
import com.soltator.util.TimeUtils;
import com.soltator.util.proc.ThreadStack;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

/**
 * Demo clock that runs at rate times real time from its last sync point. For example, with rate 2,
 * 1000 real ms after a sync at demo time T it reads T+2000.
 */
public class CdmClock implements DemoClock, Externalizable {

	/** demo time when lastSynchTimeReal occurred */
	private long lastSynchTimeDemo;
	
	/** real time when lastSynchTimeDemo occurred */
	private transient long lastSynchTimeReal;
	
	/** current clock rate, i.e. the number of demo milliseconds that
	 * elapse for every real millisecond that elapses.
	 */
	private double rate;

	public CdmClock() {
		lastSynchTimeReal = System.currentTimeMillis();
		rate=1d;
		lastSynchTimeDemo=lastSynchTimeReal;
	}

	/**
	 * Return the clock rate, which is a multiplier on the rate at which the
	 * clock should appear to have elapsed since either construction or the most 
	 * recent setRate() operation.<p>
	 * 
	 * @return multiplier on the rate at which the clock should appear to have elapsed
	 */
	public double getRate() {
		return rate;
	}

	public void setRate(double clockRate) {
		// Syncing before changing the rate keeps time already elapsed at the old rate; without it
		// the new rate would apply retroactively since the last sync.
		synch();

		this.rate = clockRate;
	}

	/**
	 * Set the clock time. 
	 * 
	 * The clockTimeUtc will apply until the clock rate is next set (calling setRate) or 
	 * resynchronised (calling setTimeUtc);
	 */
	public void setTimeUtc(long clockTimeUtc) {
		lastSynchTimeReal=System.currentTimeMillis();
		lastSynchTimeDemo=clockTimeUtc;
	}

	/**
	 * @return the clock time
	 */
	public long getTimeUtc() {
		return getTimeUtc(System.currentTimeMillis());
	}

	/**
	 * @param realTimeUtc			the 'real' time at which we want the equivalent clock time 
	 * @return	the clock time that should apply for the specified 'real' time.
	 */
	public long getTimeUtc(long realTimeUtc) {
		// Fractional milliseconds are truncated by the long cast.
		return (long) (((double) lastSynchTimeDemo) + (realTimeUtc - lastSynchTimeReal) * rate);
	}

	/**
	 * Resynchronise the clock.
	 * 
	 * <p>After resynchronisation, the clock will behave as though {@link #setTimeUtc(long)} had been 
	 * called at this exact moment with the current clock time, and will continue to elapse at the
	 * last rate provided to {@link #setRate(double)}.</p>
	 */
	protected void synch() {
		setTimeUtc(getTimeUtc());
	}
	
	/**
	 * Synchronize the clock to another clock. The clock rate and times are clones of the  
	 * specified master clock.
	 *
	 */
	public void sync(CdmClock newClock) {
		// Order matters: setRate syncs first, then setTimeUtc copies the master's current time.
		setRate(newClock.getRate());
		setTimeUtc(newClock.getTimeUtc());
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Real time is transient; the receiver restarts from its own now, so transmission delay is
		// not counted.
		lastSynchTimeReal=System.currentTimeMillis();
		lastSynchTimeDemo = in.readLong();
		rate = in.readDouble();
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		// Synced first so the written demo time is current as of sending.
		synch();
		out.writeLong(lastSynchTimeDemo);
		out.writeDouble(rate);
	}
	
    public String toString() {
        return ThreadStack.getSimpleClassName(getClass())+"["+new Date(getTimeUtc())+" = "+getTimeUtc()+" = "+lastSynchTimeDemo+" + "+TimeUtils.makeTimeString(System.currentTimeMillis() - lastSynchTimeReal)+" * "+rate+"]";
    }
}
