/*
 * Holds one round-trip sample: a send timestamp, the trip time in nanoseconds and an optional
 * event stamp, serialized field by field in a compact format.
 */
package com.soltator.monterey.control.rtt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Comparator;

public final class MessageRtt implements Serializable, Externalizable {
    private static final long serialVersionUID = 7335126786605857269L;

    /**
     * Orders samples by ascending trip time; RttReportAnalysis sorts with it before reading min,
     * max and percentiles by index.
     */
    @Deprecated
    public static class RttComparator implements Comparator<MessageRtt> {
        @Override
        public int compare(MessageRtt o1, MessageRtt o2) {
            if (o1.tripTimeNanos < o2.tripTimeNanos) {
                return -1;
            } else if (o1.tripTimeNanos > o2.tripTimeNanos) {
                return 1;
            }
            return 0;
        }
    }
    
    public long sentTimestampUtc;
    public long tripTimeNanos;
    public String eventstamp = null;

    /**
     * Required by Externalizable and used by MarksAndRttReport.read, which then fills the fields
     * through read.
     */
    @Deprecated
    public MessageRtt() {
    }

    public MessageRtt(long sentTimestamp, long tripTime, String eventstamp) {
        this.sentTimestampUtc = sentTimestamp;
        this.tripTimeNanos = tripTime;
        this.eventstamp = eventstamp;
    }
    
    public double getTripTimeMillisDouble() {
        // Converts nanoseconds to milliseconds, for example 2,500,000 ns gives 2.5.
        return 0.000001d * tripTimeNanos;
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        write(out);
        out.flush();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        read(in);
    }

    public void read(ObjectInput in) throws IOException {
        sentTimestampUtc = in.readLong();
        tripTimeNanos = in.readLong();
        
        if (in.readBoolean()) eventstamp = in.readUTF();
        else eventstamp = null;
    }

    public void write(ObjectOutput out) throws IOException {
        out.writeLong(sentTimestampUtc);
        out.writeLong(tripTimeNanos);
        
        // A presence flag precedes the stamp so a null stamp is restored as null; read consumes
        // the two longs and the flag in this same order.
        out.writeBoolean(eventstamp != null);
        if (eventstamp != null) {
            out.writeUTF(eventstamp);
        }
    }
}
