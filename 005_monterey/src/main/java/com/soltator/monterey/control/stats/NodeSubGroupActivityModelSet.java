package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.util.condition.Filter;

/**
 * The nodes of a global group that a filter accepts. Nodes are added and removed, and their reports
 * passed on, by the parent group; the node activity containers are shared with it.
 */
public class NodeSubGroupActivityModelSet extends AbstractNodeGroupActivityModelSet {

    private final GlobalNodeGroupActivityModelSet parent;
    private final Filter<NodeRecord> nodeRecordFilter;

    public NodeSubGroupActivityModelSet(String name, GlobalNodeGroupActivityModelSet parent, Filter<NodeRecord> nodeRecordFilter) {
        super(name);
        this.parent = parent;
        this.nodeRecordFilter = nodeRecordFilter;
    }

    @Override
    public boolean accepts(NodeRecord nodeRecord) {
        // The filter alone decides membership. The parent group uses this to choose which of its
        // nodes and reports to pass on.
        return nodeRecordFilter.accept(nodeRecord);
    }

    @Override
    protected BasicNodeGroupActivityModel newPredictiveModel() {
        // The predictive model class is abstract, so an empty anonymous subclass is used here; it
        // adds nothing.
        return new PredictiveNodeGroupActivityModelAbstract(this) {};
    }

    /**
     * The superclass's constructor names its models after this group, before parent is set here.
     */
    @Override
    public String toString() {
        return super.toString()+(parent != null ? " in "+parent.name : "");
    }
}
