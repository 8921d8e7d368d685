/*
 * Workrate item carrying a name and a string-to-string property map, with no numeric data to
 * combine. It serves as its own rollable form: createRollableCopy builds a new item over the same
 * map, and scale and merge leave it unchanged.
 */
package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

import java.util.Collections;
import java.util.Map;

public class PropertiesWorkrateItem implements 
        WorkrateItem, WorkrateItem.WorkrateItemToRollable, WorkrateItem.WorkrateItemRollable {
    
    private static final long serialVersionUID = 5022715438864512351L;
    
    private String name;
    private Map<String, String> props;

    public PropertiesWorkrateItem(String name, Map<String,String> props) {
        this.name = name;
        // The map is stored as given, so later changes made by the caller show through this item.
        this.props = props;
    }
    
    @SuppressWarnings("unused")
    private PropertiesWorkrateItem() {
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    public Map<String,String> getProperties() {
        // Read-only view over the shared map, not a snapshot.
        return Collections.unmodifiableMap(props);
    }
    
    @Override
    public String toString() {
        // For example, one entry prints "1 property" and three entries print "3 properties".
        return PropertiesWorkrateItem.class.getSimpleName()+"["+name+"] "+props.size()+" propert"+(props.size() == 1 ? "y" : "ies");
    }

    @Override
    public WorkrateItemRollable createRollableCopy() {
        // The copy shares the same map reference, so the copy and the original always show the
        // same entries.
        return new PropertiesWorkrateItem(name, props);
    }

    @Override
    public void scale(double durationExtensionFactor) {
        // no-op
    }

    @Override
    public void merge(WorkrateItem target, double targetWeight) {
        // no-op; merge has no meaning
    }
}
