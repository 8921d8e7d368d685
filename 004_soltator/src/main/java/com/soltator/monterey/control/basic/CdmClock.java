/*
 * A demo clock that runs at an adjustable rate relative to real time. It stores a demo time and
 * the real time when that value was set, and derives the current demo time from real time elapsed
 * since then, scaled by the rate. Serialization sends only the current demo time and rate, and the
 * receiver starts counting from its own real clock.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.api.DemoClock;
import com.soltator.util.TimeUtils;
import com.soltator.util.proc.ThreadStack;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class CdmClock implements DemoClock, Externalizable {

	private transient long lastSynchTimeReal = System.currentTimeMillis();
	private long lastSynchTimeDemo;
	private double rate = 1;
	
	public CdmClock() {
		lastSynchTimeReal = System.currentTimeMillis();
		lastSynchTimeDemo = lastSynchTimeReal;
	}
	
	public double getRate() {
		return rate;
	}
	
	public void setRate(double rate) {
		// Re-anchoring first means time already elapsed counts at the old rate, and only later
		// time uses the new rate.
		synch();
		this.rate = rate;
	}
	
	public void setTimeUtc(long timeUtc) {
		lastSynchTimeReal = System.currentTimeMillis();
		lastSynchTimeDemo = timeUtc;
	}
	
	@Override
	public long getTimeUtc() {
		return getTimeUtc(System.currentTimeMillis());
	}
	
	public long getTimeUtc(long unscaledUtc) {
		// E.g. with demo anchor 1000, real anchor 500 and rate 2, a real time of 800 gives 1000 +
		// 300 × 2 = 1600.
		return (long)(lastSynchTimeDemo + ((unscaledUtc - lastSynchTimeReal) * rate));
	}

	protected void synch() {
		setTimeUtc(getTimeUtc());
	}
	
	/**
	 * Adopts the rate and current time of the given clock.
	 */
	public void sync(CdmClock newClock) {
		setRate(newClock.getRate());
		setTimeUtc(newClock.getTimeUtc());
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Anchors to the reader's real clock, so the demo time continues from the value sent.
		lastSynchTimeReal = System.currentTimeMillis();
		lastSynchTimeDemo = in.readLong();
		rate = in.readDouble();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Synching first writes the current demo time rather than the stale anchor.
		synch();
		
		out.writeLong(lastSynchTimeDemo);
		out.writeDouble(rate);
	}
	
	@Override
	public String toString() {
		return ThreadStack.getSimpleClassName(getClass()) + "" +
				"["+new Date(getTimeUtc())+" = "+getTimeUtc()+" = "+lastSynchTimeDemo+" + "+TimeUtils.makeTimeString(System.currentTimeMillis()-lastSynchTimeReal)+" * "+rate+"]";
	}
}
