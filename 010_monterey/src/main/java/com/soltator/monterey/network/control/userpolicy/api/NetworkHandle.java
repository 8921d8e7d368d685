package com.soltator.monterey.network.control.userpolicy.api;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;

/**
 * What a {@link NetworkAction} may do to the network. Each call blocks until done.
 */
public interface NetworkHandle {

    /**
     * Adds num nodes of this role at the given location.
     */
    public void newLpp(int num, MontereyActiveLocation loc);

    public void newLppBackup(int num, MontereyActiveLocation loc);

    public void newM(int num, MontereyActiveLocation loc);

    public void newMr(int num, MontereyActiveLocation loc);

    public void newTp(int num, MontereyActiveLocation loc);

    /** New nodes with no role. */
    public void newSpares(int num, MontereyActiveLocation loc);

    public void lppRouterSwitchover(NodeId lpp, NodeId newDownstream);

    public void mediatorRouterSwitchover(NodeId m, NodeId newDownstream);

    /**
     * Moves the named segment onto the given mediator.
     */
    public void migrateSegment(String segment, NodeId newMediator);

    public void offload(NodeId node);

    public void revert(NodeId node);

    /**
     * Takes the node out of the network.
     */
    public void release(NodeId node);

    /**
     * The message must be serializable to reach the lpp.
     */
    public void sendManagementMessage(NodeId lpp, Serializable msg);
}
