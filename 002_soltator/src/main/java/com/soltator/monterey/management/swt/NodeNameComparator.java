/*
 * Orders node records by their names using natural-order string comparison, through one shared
 * instance that other code cannot duplicate.
 */
package com.soltator.monterey.management.swt;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.util.text.NaturalOrderComparator;

import java.util.Comparator;

public class NodeNameComparator implements Comparator<NodeRecord> {

    public static final NodeNameComparator INSTANCE = new NodeNameComparator();

    private NodeNameComparator() {}
    
    private static final Comparator<String> nameComparator = new NaturalOrderComparator();
    
    public int compare(NodeRecord o1, NodeRecord o2) {
        // Only the names are compared, so two records with equal names compare as 0.
        return nameComparator.compare(o1.getName(), o2.getName());
    }
}
