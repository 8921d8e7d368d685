/*
 * Coordinates provisioning of one node by delegating each step to an injected NodeCreator. It gets
 * a resource handle, creates the machine, notifies the listeners with that machine and its
 * location, creates the node on it, and then marks the handle succeeded or failed. setCreator must
 * be called before createAsync or createSync, which throw NullPointerException otherwise.
 * createAsync returns the handle at once and passes a Runnable that calls createSync to a thread
 * made by CloudsoftThreadFactory, so callers learn the outcome through the handle.
 */
package com.soltator.monterey.provisioning;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.api.NodeProvisioningListener;
import com.soltator.monterey.provisioning.basic.Machine;
import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.List;
import java.util.logging.Logger;

/**
 * A basic implementation of {@link NodeCreationCoordinator}. Delegates all key
 * behaviour to the injected {@link NodeCreator}
 */
public class NodeCreationCoordinatorImpl implements NodeCreationCoordinator {

    /**
     * The logger is obtained for NodeProvisioningListener, not for this class, so these messages
     * appear under that logger's name.
     */
    private static final Logger LOG = Loggers.getLogger(NodeProvisioningListener.class);
    
    private NodeCreator creator;
    
    @Override
    public void setCreator(NodeCreator creator) {
        if (creator == null) throw new NullPointerException("creator cannot be null");
        this.creator = creator;
    }

    @Override
    public ResourceHandle createAsync(final CloudProviderAccountAndLocationId accountAndLocationId, final String creationId, final PropertiesContext nodeProperties, final List<NodeProvisioningListener> listeners) {
        if (creator == null) throw new NullPointerException("creator cannot be null. Call setCreator first");
        
        // The handle is fetched before the work starts so the caller can hold it, and the Runnable
        // passes this same handle to createSync so no second handle is requested.
        final ResourceHandle result = creator.getResourceHandle(accountAndLocationId, creationId);
        Runnable asyncInitialiser = new Runnable() {
            @Override
            public void run() {
                createSync(result, accountAndLocationId, creationId, nodeProperties, listeners);
            }
        };
        // The thread name is the location's provider string followed by "-instance-starter".
        String provider = result.getMontereyLocation().getProvider();
        CloudsoftThreadFactory.createThread(provider+"-instance-starter", asyncInitialiser, true);
        
        return result;
    }
    
    @Override
    public ResourceHandle createSync(ResourceHandle result, CloudProviderAccountAndLocationId accountAndLocationId, String creationId, PropertiesContext nodeProperties, List<NodeProvisioningListener> listeners) {
        if (creator == null) throw new NullPointerException("creator cannot be null. Call setCreator first");
        
        LOG.info("Creating node: location="+accountAndLocationId.getLocationId()+"; creationId="+creationId);
        // A null handle lets a purely synchronous caller skip getResourceHandle, and this method
        // fetches one itself.
        if (result == null) {
            result = creator.getResourceHandle(accountAndLocationId, creationId);
        }
        
        try {
            // The order is fixed: machine, then listeners, then node. An exception from a listener
            // reaches the catch below, so the handle is failed and createNode never runs.
            Machine machine = creator.createMachine(result);
            handleListeners(machine, result.getMontereyLocation(), listeners);
            creator.createNode(result, machine, nodeProperties);
            result.onSuccess();
            return result;
        
        } catch (RuntimeInterruptedException e) {
            throw e;
        
        } catch (Exception e) {
            // The failure is recorded first so that waitForDone on this handle rethrows it wrapped
            // in ExecutionException, and the caller of createSync also gets it as an unchecked
            // exception.
            result.onFailure(e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    /**
     * A null list means there are no listeners. Each listener is called in list order with
     * whatever createMachine returned, including null.
     */
    private void handleListeners(SshableMachine machine, MontereyLocation location, List<NodeProvisioningListener> listeners) {
        if (listeners == null)
            return;
        
        for (NodeProvisioningListener listener : listeners) {
            LOG.info(String.format("Calling listener after host has been created. Machine:%s, Listener:%s", machine, listener));
            listener.postCreateHost(machine, location);
        }
    }
}
