/*
 * Holds the state every node shares and routes its errors: a properties context, a node id taken
 * from the communications address, the raw communications and a node-level wrapper over them.
 * Errors from any error overload reach every registered handler, or are logged as severe when no
 * handler is registered.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeErrorHandler;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.collections.KeyValuePairList;
import com.soltator.util.proc.ThreadStack;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractNode implements Node {

    private static final Logger LOG = Loggers.getLogger(AbstractNode.class);
    
    private final PropertiesContext props;
    private final BasicNodeId address;
    private final NodeCommunications nodeComms;
    private final Communications rawComms;
    /**
     * Copy-on-write lets error iterate a stable snapshot while other threads add handlers.
     */
    private final Collection<NodeErrorHandler> errorHandlers = new CopyOnWriteArrayList<NodeErrorHandler>();

    public AbstractNode(@Nullable("to use new blank instance") PropertiesContext props, @NonNull Communications comms) {
        // A null props argument yields a new blank context, so getProperties never returns null.
        this.props = (props != null) ? props : new PropertiesContext();
        this.address = new BasicNodeId(comms.getAddress());
        this.rawComms = comms;
        // getCommunications returns this node-bound wrapper, while getRawCommunications bypasses
        // it.
        this.nodeComms = NodeCommunications.newInstance(comms, this);
    }

    /**
     * Warning, must be called with care!!
     * 
     * This method will not change things like the node's address of the underlying communications!
     */
    public void replaceProperties(KeyValuePairList<String, String> vals) {
        props.getProperties().replaceAll(vals);
    }
    
    @Override
    public NodeCommunications getCommunications() {
        return nodeComms;
    }
    
    public Communications getRawCommunications() {
        return rawComms;
    }
    
    @Override
    public PropertiesContext getProperties() {
        return props;
    }

    @Override
    public NodeId getAddress() {
        return address;
    }

    @Override
    public final void error(Throwable e) {
        error(null, e);
    }
    
    @Override
    public final void error(String msg) {
        error(msg, null);
    }

    @Override
    public final void error(String msg, Throwable e) {
        // With two handlers, both get the same message and cause in registration order and nothing
        // is logged. With none, error("boom") logs "Unhandled error at node <address>: boom" with
        // a null cause.
        if (errorHandlers.isEmpty() == false) {
            for (NodeErrorHandler errorHandler : errorHandlers) {
                errorHandler.onNodeError(msg, e);
            }
        } else {
            // back off to default
            LOG.log(Level.SEVERE, "Unhandled error at node "+getAddress()+": "+msg, e);
        }
    }
    
    public final NodeErrorHandler getAmalgamatedErrorHandler() {
        // Funnels errors back into this node's own dispatch, for code that accepts only a
        // NodeErrorHandler.
        return new NodeErrorHandler() {
            @Override
            public void onNodeError(String errorMessage, Throwable cause) {
                error(errorMessage, cause);
            }
        };
    }
    
    @Override
    public String toString() {
        return ThreadStack.getSimpleClassName(getClass())+"["+getAddress()+"]";
    }

    public void addErrorHandler(NodeErrorHandler errorHandler) {
        // preAttach runs before the handler joins the list, so the handler already holds the node
        // when error first reaches it.
        if (errorHandler instanceof NodeAttachable) {
            ((NodeAttachable)errorHandler).preAttach(this);
        }
        errorHandlers.add(errorHandler);
    }

    public Collection<NodeErrorHandler> getErrorHandlers() {
        // Read-only view of the live list: later additions show through, but callers cannot change
        // it.
        return Collections.unmodifiableCollection(errorHandlers);
    }
}
