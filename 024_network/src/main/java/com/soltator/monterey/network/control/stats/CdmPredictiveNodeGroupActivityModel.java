/*
 * Tracks a node group's membership predictively, recording nodes that are expected to arrive or
 * leave before they actually do. getNodes reports the group as it will look once those changes
 * land. Expected arrivals sit in a queue, and each real add pops one entry from it, not
 * necessarily the matching record. Expected removals sit in a map keyed by record, and each entry
 * is cleared when that record is really removed. Real membership and activity come from the
 * superclass; the global model set is only stored and handed back.
 */
package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.stats.AbstractNodeGroupActivityModelSet;
import com.soltator.monterey.control.stats.NodeActivityModel;
import com.soltator.monterey.control.stats.NodeActivityModelSet;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

public class CdmPredictiveNodeGroupActivityModel extends AbstractNodeGroupActivityModelSet.PredictiveNodeGroupActivityModelAbstract {
    private static final Logger LOG = Loggers.getLogger(CdmPredictiveNodeGroupActivityModel.class);
    private CdmGlobalNodeGroupActivityModelSet master;
    
    public CdmPredictiveNodeGroupActivityModel(AbstractNodeGroupActivityModelSet groupInfo, CdmGlobalNodeGroupActivityModelSet master) {
        super(groupInfo);
        this.master = master;
    }
    
    public CdmGlobalNodeGroupActivityModelSet getGlobalModelSet() {
        return master;
    }

    protected synchronized void adjustForExpectedAddition(NodeRecord sampleArrivalRecord) {
        additionsExpected.add(sampleArrivalRecord);
    }

    protected void adjustForExpectedRemoval(NodeRecord nodeLeaving) {
        // put returns the previous value, so a non-null result means this record was already
        // expected to leave. The entry is simply overwritten, so one real removal clears it.
        Object prevRemoving = removalsExpected.put(nodeLeaving, nodeLeaving);
        if (prevRemoving != null) {
            LOG.warning(this+" already adjusted for leaving node "+nodeLeaving+" ("+prevRemoving+")");
        }
    }

    ConcurrentLinkedQueue<NodeRecord> additionsExpected = new ConcurrentLinkedQueue<NodeRecord>();
    Map<NodeRecord,Object> removalsExpected = new ConcurrentHashMap<NodeRecord,Object>();
    
    @Override
    protected synchronized void add(NodeRecord nodeRecord, NodeActivityModelSet blankActivity) {
        // poll drops the head of the queue whatever record actually arrived, so only the count of
        // pending arrivals stays accurate. On an empty queue it returns null and changes nothing.
        additionsExpected.poll();
        super.add(nodeRecord, blankActivity);
    }
    
    @Override
    protected synchronized void remove(NodeActivityModelSet activity) {
        removalsExpected.remove(activity.getNodeRecord());
        super.remove(activity);
    }
    
    @Override
    public synchronized Collection<NodeRecord> getNodes() {
        // The LinkedHashSet keeps the superclass order and absorbs a pending arrival that is
        // already a member. Removals are applied last, so a record that is both expected to arrive
        // and expected to leave is left out.
        Set<NodeRecord> result = new LinkedHashSet<NodeRecord>( super.getNodes() );
        result.addAll(additionsExpected);
        result.removeAll(removalsExpected.keySet());
        return result;
    }
    
    @Override
    public Map<NodeId, ? extends NodeActivityModel> getAllActivity() {
        return super.getAllActivity();
    }
}
