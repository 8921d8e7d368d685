/*
 * A mutable record of one segment: its id, display name, description, the node hosting it, a
 * location constraint, tags, parameters and a short event history. Identity rests on the uid,
 * which hashCode and compareTo use and which equals checks together with name, description and
 * node. updateNodeInformation merges a newer record with the same uid into this one.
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
	 * Only the latest ten events are kept; addHistory drops the oldest ones first.
	 */
	private static final int HISTORY_SIZE = 10;

	public static final SegmentRecord EMPTY = new BasicSegmentRecord("");
	
	private final String uid;
	private String description;
	private String name;
	private NodeId node;
	private LocationConstraint locationConstraint;
	public Object segmentService;
	// mutable, so that updateNodeInformation can add to it
	private Set<String> tags = new LinkedHashSet<String>();
	private Map<String, String> params = Collections.emptyMap();
	
	private final ArrayList<String> history = new ArrayList<String>();
	
	public BasicSegmentRecord(String id) {
		this(id, null);
	}
	
	/**
	 * The name starts out equal to the id, the description empty, the node null and the location
	 * unconstrained.
	 */
	private BasicSegmentRecord(String id, NodeId address) {
		this.uid = id;
		this.name = id;
		this.node = address;
		this.description = "";
		
		this.locationConstraint = LocationConstraint.ANY_LOCATION;
	}
	
	@Override
	public String getUid() {
		return uid;
	}
	
	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public void setDescription(String description) {
		this.description = description;
	}
	
	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public NodeId getNode() {
		return node;
	}
	
	@Override
	public void setNode(NodeId node) {
		this.node = node;
	}
	
	@Override
	public LocationConstraint getLocationConstraint() {
		return locationConstraint;
	}

	@Override
	public void setLocationConstraint(@NonNull LocationConstraint locationConstraint) {
		this.locationConstraint = locationConstraint;
	}
	
	@Override
	public Set<String> getTags() {
		return tags;
	}
	
	public void setTags(Set<String> tags) {
		// Copied into a new LinkedHashSet, so the record owns a mutable set that keeps insertion
		// order.
		this.tags = new LinkedHashSet<String>(tags);
	}

	@Override
	public Map<String, String> getParams() {
		return params;
	}
	
	public void setParams(Map<String, String> params) {
		// Wraps the given map in a read-only view without copying it, so later changes the caller
		// makes to that map still show through.
		this.params = Collections.unmodifiableMap(params);
	}
		
	@Override
	public synchronized String getHistory() {
		// Only the most recent event is returned; an empty history gives an empty string.
		if (!history.isEmpty()) {
			return history.get(history.size()-1);
		} else {
			return "";
		}
	}
	
	@Override
	public synchronized void addHistory(String event) {
		// With ten entries already stored, adding an eleventh first removes index 0, so the size
		// stays at ten.
		while (history.size() >= HISTORY_SIZE) {
			history.remove(0);
		}
		history.add(event);
	}
	
	public static Collection<String> asIdList(SegmentRecord ...segmentRecords) {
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

	@Override
	public String toString() {
		return uid + ": name="+name+"; tags=["+StringUtils.join(tags, ",")+"]; " +
                description;
	}

	@Override
	public boolean equals(Object other) {
		// Tags, params, location constraint and history are ignored; records equal here share a
		// uid, which keeps equality consistent with the uid-only hashCode.
		return (other instanceof BasicSegmentRecord) ? 
				(areEqual(uid, ((BasicSegmentRecord)other).uid) 
				&& areEqual(description, ((BasicSegmentRecord)other).description) 
				&& areEqual(name, ((BasicSegmentRecord)other).name) 
				&& areEqual(node, ((BasicSegmentRecord)other).node)) : false;
	}
	
	private static boolean areEqual(Object obj1, Object obj2) {
		if (obj1 != null && obj2 != null) {
			return obj1.equals(obj2);
		} else {
			return obj1 == obj2;
		}
	}
	
	@Override
	public int hashCode() {
		return uid.hashCode();
	}
	
	@Override
	public int compareTo(SegmentRecord o) {
		return uid.compareTo(o.getUid());
	}
	
	@Override
	public void updateNodeInformation(SegmentRecord s) {
		assert uid.equals(s.getUid());
		// A node already known is kept, tags are added to, and the description is always taken
		// from s; the name is left unchanged.
		if (node == null) node = s.getNode();
		tags.addAll(s.getTags());
		description = s.getDescription();
	}
}
