/*
 * A workrate item holding the message rate a router receives from one source node. Its name is
 * built from the prefix and the source id, so the item for a given source can be looked up with
 * nameForSource. The adjusted flag marks items created by an adjustment rather than reported by a
 * router.
 */
package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.workrate.basic.BasicWorkrateItem;
import com.soltator.monterey.node.api.NodeId;

public class RouterInputWorkrateItem extends BasicWorkrateItem {

    private static final long serialVersionUID = -1860925005289065347L;
    
    public static final String NAME_PREFIX = "RouterInputWorkrateItem";
    
    private double msgsPerSecFromSource;
    private boolean adjusted;
    private NodeId source;
    
    /**
     * Passes no name to the superclass and leaves source null, rate zero and adjusted false.
     */
    public RouterInputWorkrateItem() {}
    public RouterInputWorkrateItem(NodeId source, double msgsPerSecFromSource, boolean adjusted) {
        super(nameForSource(source));
        this.source = source;
        this.msgsPerSecFromSource = msgsPerSecFromSource;
        this.adjusted = adjusted;
    }
    
    public NodeId getSource() {
        return source;
    }
    
    public double getMsgsPerSecFromSource() {
        return msgsPerSecFromSource;
    }
    
    public boolean isAdjusted() {
        return adjusted;
    }
    
    public static String nameForSource(NodeId source) {
        return NAME_PREFIX+":"+source;
    }

    @Override
    public String toString() {
        // Adjusted items show a prime after the name, and the rate is rounded to two decimals, so
        // 3.14159 prints as 3.14.
        return (this.getClass().getSimpleName())+"["+getName()+(isAdjusted()?"'":"")+";"+(Math.round(getMsgsPerSecFromSource()*100)/100.0)+"]";
    }
}
