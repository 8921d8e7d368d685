/*
 * Resource handle whose creation id and spare-node summary are filled in only when onCreation
 * runs. Afterwards an optional callback is run with the handle. Equality is by identity, so every
 * handle is distinct.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.provisioning.basic.AbstractResourceHandle;
import com.soltator.util.exception.ExceptionUtils;

class ControllableResourceHandle extends AbstractResourceHandle {

    private final MontereyActiveLocation location;
    private final RunnableOnCreation runnableOnCreation;
    private String creationId;
    private NodeSummary nodeSummary;

    ControllableResourceHandle(MontereyActiveLocation location) {
        this(location, null);
    }
    
    /**
     * The superclass receives a fixed creation id, while getCreationId returns this class's own
     * field, which stays null until onCreation.
     */
    ControllableResourceHandle(MontereyActiveLocation location, RunnableOnCreation runnableOnCreation) {
        super("dummycreationid", location.getLocation());
        this.location = location;
        this.runnableOnCreation = runnableOnCreation;
    }
    
    public NodeSummary getNodeSummary() {
        return nodeSummary;
    }

    /**
     * The creation id serves both as the handle's id and as the seed of the node id in the SPARE
     * summary. Exceptions from the callback are rethrown through ExceptionUtils.throwRuntime, so
     * the caller of onCreation sees them.
     */
    public void onCreation(String creationId) {
        this.creationId = creationId;
        this.nodeSummary = new NodeSummary(new FackNodeId(creationId), 
                Dmn1NodeType.SPARE, 
                location, 
                "my name", 
                creationId, 
                false);
        
        if (runnableOnCreation != null) {
            try {
                runnableOnCreation.run(this);
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }

    @Override
    public String getCreationId() {
        return creationId;
    }
    
    @Override
    public String toString() {
        return "creationId="+creationId+", location="+location;
    }
    
    /**
     * Identity hashing, together with identity equals, keeps two handles at the same location
     * distinct when used as keys or list members.
     */
    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
    
    @Override
    public boolean equals(Object other) {
        return this == other;
    }
}
