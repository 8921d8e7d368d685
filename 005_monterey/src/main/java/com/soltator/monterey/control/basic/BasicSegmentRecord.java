/*
 * Mutable record for one segment, keyed by an unchanging uid. It holds a display name,
 * description, node, location constraint, tags, params and a bounded history of state strings.
 * Equality covers uid, description, name and node, while hashing and ordering use the uid alone.
 * updateNodeInformation merges another record with the same uid into this one.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BasicSegmentRecord implements SegmentRecord {

    private static final long serialVersionUID = -881624828342834385L;

    /**
     * History keeps at most this many entries; the oldest is dropped first.
     */
    private static final int HISTORY_SIZE = 10;

    /**
     * A single shared instance with an empty uid.
     */
    public static final SegmentRecord EMPTY = new BasicSegmentRecord("");

    // The unique identifier of the segment - will never change
    private final String uid;
    
    private String description;

    // The human-readable display name
    private String name;
    
    private NodeId node;
    
    private LocationConstraint locationConstraint;

    public Object segmentService;

    // tags associated with this segment
    private Set<String> tags = new LinkedHashSet<String>();

    // params associated with this segment
    private Map<String, String> params = Collections.emptyMap();

    // The history of the segment state - the last entry is the current state
    private final ArrayList<String> history = new ArrayList<String>();
    
    /**
     * Name defaults to the id, description to "", node to null and constraint to ANY_LOCATION.
     */
    public BasicSegmentRecord(String id) {
        this(id, (NodeId)null);
    }
    
    private BasicSegmentRecord(String id, NodeId address) {
        this.uid = id;
        this.name = id;
        this.node = address;
        this.description = "";
        this.locationConstraint = LocationConstraint.ANY_LOCATION;
    }
    
    public String getUid() {
        return uid;
    }

    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisplayName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public NodeId getNode() {
        return node;
    }

    public void setNode(NodeId node) {
        this.node = node;
    }

    public LocationConstraint getLocationConstraint() {
        return locationConstraint;
    }

    public void setLocationConstraint(@NonNull LocationConstraint locationConstraint) {
        this.locationConstraint = locationConstraint;
    }

    /**
     * Returns the live set, so a caller's changes alter this record.
     */
    public Set<String> getTags() {
        return tags;
    }

    /**
     * Copies the argument into a new ordered set, so later changes to the caller's set are not
     * seen here.
     */
    public void setTags(Set<String> tags) {
        this.tags = new LinkedHashSet<String>(tags);
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Wraps without copying: callers cannot modify the map through this record, but changes to the
     * original map still show.
     */
    public void setParams(Map<String, String> params) {
        this.params = Collections.unmodifiableMap(params);
    }

    /**
     * Synchronized with addHistory. Returns the newest event, or "" when nothing has been
     * recorded.
     */
    public synchronized String getHistory(){
        if (!history.isEmpty()) {
            return history.get(history.size() - 1);
        }
        return "";
    }

    /**
     * For example, with 10 entries stored, adding an 11th first removes index 0, so the size stays
     * at 10.
     */
    public synchronized void addHistory(String event) {
        while (history.size() >= HISTORY_SIZE) {
            history.remove(0);
        }
        history.add(event);
    }

    /**
     * Ids come out in input order; duplicates are kept.
     */
    public static Collection<String> asIdList(SegmentRecord... segmentRecords) {
        List<String> result = new ArrayList<String>();
        for (SegmentRecord segmentRecord : segmentRecords) {
            result.add(segmentRecord.getUid());
        }
        return result;
    }
    
    public static Collection<String> asIdList(Iterable<? extends SegmentRecord> segmentRecords) {
        List<String> result = new ArrayList<String>();
        for (SegmentRecord segmentRecord : segmentRecords) {
            result.add(segmentRecord.getUid());
        }
        return result;
    }
    
    public String toString() {
        return uid+": name="+name+"; "+"tags=["+StringUtils.join(tags, ",")+"]; "+description;
    }

    /**
     * Tags, params, location constraint and history are ignored. Equal records always share a uid,
     * which keeps equality consistent with hashCode.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BasicSegmentRecord)) return false;
        if (!areEqual(uid, ((BasicSegmentRecord)other).uid)) return false;
        if (!areEqual(description, ((BasicSegmentRecord)other).description)) return false;
        if (!areEqual(name, ((BasicSegmentRecord)other).name)) return false;
        if (!areEqual(node, ((BasicSegmentRecord)other).node)) return false;
        return true;
    }

    /**
     * Null-safe: two nulls are equal, and a single null is equal to nothing.
     */
    private static boolean areEqual(Object a, Object b) {
        if (!(a==null || b==null))
            return a.equals(b);
        return (a==b);
    }
    
    @Override
    public int hashCode() {
        return uid.hashCode();
    }
    
    /**
     * Orders by the natural String order of uids.
     */
    public int compareTo(SegmentRecord o) {
        return uid.compareTo(o.getUid());
    }
    
    /**
     * The node is taken from s only when this record has none. Tags become the union of both sets,
     * the description is overwritten, and name, params and constraint are left as they are. The
     * uid check runs only with assertions enabled.
     */
    public void updateNodeInformation(SegmentRecord s) {
        assert uid.equals(s.getUid());
        if (node==null) {
            node = s.getNode();
        }
        tags.addAll(s.getTags());
        description = s.getDescription();
    }

}
