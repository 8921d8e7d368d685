package com.soltator.monterey.clouds.mementos;

/**
 * The persisted state of a cloud account, environment or network: an id, a display name, and
 * whether it is to be persisted at all.
 */
public abstract class AbstractMemento {

    /**
     * Only the constructor taking an id sets this: there is no setter, so the no-argument
     * constructor leaves it null.
     */
    private String id;
    /** a new memento has an empty name until one is given */
    private String displayName = "";

    /** For serialization frameworks. */
    protected AbstractMemento() {
    }

    public AbstractMemento(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Null is accepted as given and replaces the empty default.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** A transient memento is kept in memory only, never persisted. */
    public abstract boolean isTransient();
}
