package com.soltator.monterey.network.m;

import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.PropertiesWorkrateItem;
import com.soltator.monterey.network.api.MetricSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Metric support for a client gateway or segment service: its properties go into the workrate
 * reports as one {@link PropertiesWorkrateItem} (named by the given item name), together with the
 * items of its registered contributors.
 */
public class MetricSupportImpl implements MetricSupport {

    private final String itemName;
    /**
     * Concurrent, so properties can change while reports are built; ConcurrentHashMap rejects null
     * keys and values, so setProperty with a null throws.
     */
    private final Map<String, String> properties = new ConcurrentHashMap<String, String>();
    /**
     * Copy-on-write, so reports can walk the contributors while others register or unregister.
     */
    private final List<WorkrateContributor> contributors = new CopyOnWriteArrayList<WorkrateContributor>();

    public MetricSupportImpl(String itemName) {
        this(MetricHandoverState.EMPTY, itemName);
    }

    /**
     * @param state the metrics handed over from the segment's previous mediator
     */
    public MetricSupportImpl(MetricHandoverState state, String itemName) {
        this.itemName = itemName;
        // A null state starts with no properties, just as EMPTY does.
        if (state != null) {
            properties.putAll(state.getProperties());
        }
    }

    @Override
    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    @Override
    public void clearProperty(String key) {
        properties.remove(key);
    }

    @Override
    public void registerWorkrateContributor(WorkrateContributor workrateContributor) {
        contributors.add(workrateContributor);
    }

    @Override
    public void unregisterWorkrateContributor(WorkrateContributor workrateContributor) {
        contributors.remove(workrateContributor);
    }

    /** the metrics to hand over to the segment's next mediator */
    public MetricHandoverState getHandoverState() {
        // A snapshot: property changes made afterwards do not reach the handed-over state.
        return new MetricHandoverState(properties);
    }

    public void contributeWorkrateItems(WorkrateReport report) {
        // No properties item at all while nothing is set, rather than an empty one.
        if (!properties.isEmpty()) {
            report.addItem(newPropertiesItem());
        }
        for (WorkrateContributor contributor : contributors) {
            contributor.contributeWorkrateItems(report);
        }
    }

    public Collection<WorkrateItem> peekWorkrateItems() {
        List<WorkrateItem> result = new ArrayList<WorkrateItem>();
        if (!properties.isEmpty()) {
            result.add(newPropertiesItem());
        }
        for (WorkrateContributor contributor : contributors) {
            result.addAll(contributor.peekWorkrateItems());
        }
        return result;
    }

    private PropertiesWorkrateItem newPropertiesItem() {
        // Copied, so the item keeps this moment's values while the properties keep changing.
        return new PropertiesWorkrateItem(itemName, new LinkedHashMap<String, String>(properties));
    }
}
