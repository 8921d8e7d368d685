/*
 * Bundles the marks and round-trip samples recorded by one reporting node so they can be sent as
 * one object and analyzed. The deprecated helpers cut a report down to the samples lying between
 * two marks, filter samples by event stamp, and merge marks or samples across several reports,
 * while getRttSummary hands a list to RttReportAnalysis. Serialization writes the reporter object,
 * then a count and each mark, then a count and each sample, and read takes them back in that
 * order.
 */
package com.soltator.monterey.control.rtt;

import com.soltator.monterey.node.api.NodeId;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MarksAndRttReport implements Serializable, Externalizable {
    private static final long serialVersionUID = -4772998702589636657L;

    public final List<MarkEvent>recordedMarks = new ArrayList<MarkEvent>();
    public final List<MessageRtt>recordedRtts = new ArrayList<MessageRtt>();

    private NodeId reporter;

    public enum MessageTime { SENT, RECV }

    /**
     * Copies the given collections into its own lists, so later changes to them do not reach the
     * report; null collections leave the lists empty.
     */
    public MarksAndRttReport(NodeId reporter, Collection<MessageRtt> rtts, Collection<MarkEvent> marks) {
        if (reporter == null) throw new NullPointerException("Reporter must not be null");
        this.reporter = reporter;
        if (rtts != null) this.recordedRtts.addAll(rtts);
        if (marks != null) this.recordedMarks.addAll(marks);
    }

    public MarksAndRttReport() {
    }

    public NodeId getReporter() {
        return reporter;
    }

    @Override
    public String toString() {
        return "node "+reporter+" with "+recordedRtts.size()+" rtts and "+recordedMarks.size()+" marks";
    }
    
    public List<MessageRtt> getRtts() {
        return recordedRtts;
    }
    public List<MarkEvent> getMarks() {
        return recordedMarks;
    }
    
    @Deprecated
    public List<MessageRtt> extractRttsFromMarks(String markerstart, MessageTime msgTimeStart, String markerend, MessageTime msgTimeEnd) {
        // start and end take the timestamp of the last mark whose message contains each marker,
        // since later matches overwrite earlier ones.
        double start = Double.MAX_VALUE;
        double end = Double.MIN_VALUE;
        for (MarkEvent m : recordedMarks) {
            if (m.message.contains(markerstart)) {
                start = m.timestamp;
            }
            if (m.message.contains(markerend)) {
                end = m.timestamp;
            }
        } 
        // Returns null when no start marker matched, since start then stays at Double.MAX_VALUE,
        // or when the start mark is not before the end mark.
        if (start >= end) return null;

        List<MessageRtt> rtts = new ArrayList<MessageRtt>();
        for (MessageRtt r : recordedRtts) {
            // SENT compares the send timestamp and RECV compares the send timestamp plus the trip
            // in milliseconds; the window includes start and excludes end. With marks at 1000 and
            // 2000 and a sample sent at 1990 taking 20 ms, SENT to SENT keeps it but SENT to RECV
            // drops it, because 2010 is not below 2000.
            if ( ((msgTimeStart.equals(MessageTime.SENT)) && (r.sentTimestampUtc >= start)) || 
                 ((msgTimeStart.equals(MessageTime.RECV)) && (r.sentTimestampUtc + r.getTripTimeMillisDouble() >= start)) ) {
                if ( ((msgTimeEnd.equals(MessageTime.SENT)) && (r.sentTimestampUtc < end)) || 
                     ((msgTimeEnd.equals(MessageTime.RECV)) && (r.sentTimestampUtc + r.getTripTimeMillisDouble() < end)) ) {
                    rtts.add(r);
                }
            }
        }
        return rtts;
    }
    
    /**
     * RttReportAnalysis sorts the given list in place by trip time, so the caller's list is
     * reordered; its constructor is package-private, so this is the way to build one from outside
     * the package.
     */
    public static RttReportAnalysis getRttSummary(List<MessageRtt> rtts) {
        return new RttReportAnalysis(rtts);
    }
    
    /**
     * Keeps samples with no event stamp as well as those whose stamp does not contain the text;
     * filterRttsByEventStamp below does the opposite and drops null stamps.
     */
    @Deprecated
    public static List<MessageRtt> removeRttsByEventStamp(List<MessageRtt> rtts, String stamp) {
        List<MessageRtt> newrtts = new ArrayList<MessageRtt>();

        for (MessageRtt r : rtts) {
            if ((r.eventstamp == null) || (! r.eventstamp.contains(stamp)) ) {
                newrtts.add(r);
            } 
        }
        return newrtts;
    }
    
    @Deprecated
    public static List<MessageRtt> filterRttsByEventStamp(List<MessageRtt> rtts, String stamp) {
        List<MessageRtt> newrtts = new ArrayList<MessageRtt>();

        for (MessageRtt r : rtts) {
            if ((r.eventstamp != null) && (r.eventstamp.contains(stamp)) ) {
                newrtts.add(r);
            } 
        }
        return newrtts;
    }
    
    /**
     * Null entries in the report list are skipped.
     */
    @Deprecated
    public static List<MarkEvent> getAllMarks(List<MarksAndRttReport> reports) {
        List<MarkEvent> marks = new ArrayList<MarkEvent>();
        for (MarksAndRttReport r : reports) {
            if (r!=null) marks.addAll(r.getAllMarks());
        }
        return marks;
    }
    
    @Deprecated
    private List<MarkEvent> getAllMarks() {
        ArrayList<MarkEvent > marks = new ArrayList<MarkEvent>();
        for (MarkEvent m : recordedMarks) {
            marks.add(m);
        } 
        return marks;
    }
    
    /**
     * Reports whose window is empty or unmarked contribute nothing, since their null result is
     * skipped.
     */
    @Deprecated
    public static List<MessageRtt> getAllRtts(String markerstart, MessageTime msgTimeStart, String markerend, MessageTime msgTimeEnd, List<MarksAndRttReport> reports) {
        List<MessageRtt> rtts = new ArrayList<MessageRtt>();
        for (MarksAndRttReport r : reports) {
            List<MessageRtt> newrtts = r.extractRttsFromMarks(markerstart, msgTimeStart, markerend, msgTimeEnd);
            if (newrtts != null) rtts.addAll(newrtts);
        }
        return rtts;
    }
    
    @Deprecated
    public static Set<String> getRttEventStamps(List<MessageRtt> duringrtts) {
        Set<String> stamps = new HashSet<String>();
        for (MessageRtt r : duringrtts) {
            if (r.eventstamp != null) {
                stamps.add(r.eventstamp);
            }
        }
        return stamps;
    }
    
    /**
     * Returns the first mark in list order whose message contains the text, unlike
     * extractRttsFromMarks, which keeps the last match.
     */
    @Deprecated
    public static MarkEvent getMarker(List<MarkEvent> oldmarks, String msgToMatch) {
        for (MarkEvent m : oldmarks) {
            if (m.message.contains(msgToMatch))
                return m;
        }
        return null;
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

    /**
     * Clears both lists before filling them, so reading into a used instance replaces its contents
     * rather than appending.
     */
    public void read(ObjectInput in) throws IOException, ClassNotFoundException {
        reporter = (NodeId) in.readObject();
        
        int size = in.readInt();
        recordedMarks.clear();
        for ( ; size-->0; ) {
            MarkEvent e = new MarkEvent();
            e.read(in);
            recordedMarks.add(e);
        }
        
        size = in.readInt();
        recordedRtts.clear();
        for ( ; size-->0; ) {
            MessageRtt e = new MessageRtt();
            e.read(in);
            recordedRtts.add(e);
        }
    }

    public void write(ObjectOutput out) throws IOException {

        out.writeObject(reporter);
        
        int size = recordedMarks.size();
        out.writeInt(size);
        for (int i=0; i<size; i++) {
            recordedMarks.get(i).write(out);
        }

        size = recordedRtts.size();
        out.writeInt(size);
        for (int i=0; i<size; i++) {
            recordedRtts.get(i).write(out);
        }
    }

}
