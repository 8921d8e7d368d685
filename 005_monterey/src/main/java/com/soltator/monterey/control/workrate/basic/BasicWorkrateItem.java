package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

/**
 * Base for workrate items: holds the item's name. The no-argument constructor is for
 * deserialization.
 */
public abstract class BasicWorkrateItem implements WorkrateItem {

    private static final long serialVersionUID = -6040370281542811794L;

    /**
     * Not final, so it can be left unset by the no-argument constructor. Null until
     * deserialization fills it in.
     */
    private String name;

    protected BasicWorkrateItem() {
    }

    protected BasicWorkrateItem(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
