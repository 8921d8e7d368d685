/*
 * Gives callers a blocking form of network-changing operations. Each public mutator first checks
 * that the handle has not been disposed. It then starts the matching asynchronous call on the
 * plumber or provisioner and waits on the returned DmnFuture through waitForDone. The disposed
 * flag is the only mutable state, and once dispose is called every mutator throws instead of
 * reaching the network. sendManagementMessage breaks the waiting pattern: it goes straight to the
 * raw ManagementNodePlumber and waits on no future.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.userpolicy.api.NetworkHandle;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.exception.ExceptionUtils;

import java.io.Serializable;
import java.util.Collection;

class LegacyNetworkHandle implements NetworkHandle {

    /**
     * Used only by sendManagementMessage; every other operation goes through the async plumber or
     * provisioner.
     */
    private final ManagementNodePlumber rawPlumber;
    private final Dmn1PlumberInternalAsync plumber;
    private final Dmn1ProvisionerInternalAsync provisioner;
    
    private boolean disposed = false;

    private static final long TIMEOUT = 0;
    
    public LegacyNetworkHandle(ManagementNodePlumber rawPlumber, Dmn1PlumberInternalAsync plumber, Dmn1ProvisionerInternalAsync provisioner) {
        this.rawPlumber = rawPlumber;
        this.plumber = plumber;
        this.provisioner = provisioner;
    }

    @Override
    public void lppRouterSwitchover(NodeId lpp, NodeId newDownstream) {
        checkNotDisposed();
        // lppRouterSwitchover and mediatorRouterSwitchover make the same routerSwitchover call, so
        // the two differ only in which interface method a caller uses.
        DmnFuture<Object> future = plumber.routerSwitchover(lpp, newDownstream);
        waitForDone(future);
    }

    @Override
    public void mediatorRouterSwitchover(NodeId m, NodeId newDownstream) {
        checkNotDisposed();
        DmnFuture<Object> future = plumber.routerSwitchover(m, newDownstream);
        waitForDone(future);
    }

    @Override
    public void migrateSegment(String segment, NodeId newMediator) {
        checkNotDisposed();
        DmnFuture<Object> future = plumber.migrateSegment(segment, newMediator);
        waitForDone(future);
    }

    @Override
    public void newLpp(int num, MontereyActiveLocation loc) {
        checkNotDisposed();
        // The location is converted with LocationUtils.toAccountAndLocationId before it reaches
        // the plumber, and the collection of node ids in the future's result is discarded.
        DmnFuture<Collection<NodeId>> future = plumber.newLpp(num, LocationUtils.toAccountAndLocationId(loc));
        waitForDone(future);
    }

    @Override
    public void newLppBackup(int num, MontereyActiveLocation loc) {
        checkNotDisposed();
        DmnFuture<Collection<NodeId>> future = plumber.newLppBackup(num, LocationUtils.toAccountAndLocationId(loc));
        waitForDone(future);
    }

    @Override
    public void newM(int num, MontereyActiveLocation loc) {
        checkNotDisposed();
        DmnFuture<Collection<NodeId>> future = plumber.newM(num, LocationUtils.toAccountAndLocationId(loc));
        waitForDone(future);
    }

    @Override
    public void newMr(int num, MontereyActiveLocation loc) {
        checkNotDisposed();
        DmnFuture<Collection<NodeId>> future = plumber.newMr(num, LocationUtils.toAccountAndLocationId(loc));
        waitForDone(future);
    }

    @Override
    public void newTp(int num, MontereyActiveLocation loc) {
        checkNotDisposed();
        DmnFuture<Collection<NodeId>> future = plumber.newTp(num, LocationUtils.toAccountAndLocationId(loc));
        waitForDone(future);    
    }

    @Override
    public void newSpares(int num, MontereyActiveLocation loc) {
        checkNotDisposed();
        // Unlike newLpp, newM, newMr and newTp, spares go through the provisioner. It takes the
        // location unconverted, together with a fresh, empty PropertiesContext.
        DmnFuture<Collection<NodeId>> future = provisioner.createNodesAt(num, loc, new PropertiesContext());
        waitForDone(future);    
    }

    @Override
    public void release(NodeId node) {
        checkNotDisposed();
        DmnFuture<Object> future = plumber.release(node);
        waitForDone(future);    
    }

    @Override
    public void revert(NodeId node) {
        checkNotDisposed();
        DmnFuture<Object> future = plumber.revert(node);
        waitForDone(future);    
    }

    public void dispose() {
        // One-way: nothing resets the flag, so a disposed handle cannot be brought back into use.
        disposed = true;
    }
    
    private void checkNotDisposed() {
        if (disposed) throw new UnsupportedOperationException("Mutator has been disposed");
    }

    @Override
    public void offload(NodeId node) {
        checkNotDisposed();
        DmnFuture<Object> future = plumber.offload(node);
        waitForDone(future);    
    }
    
    @Override
    public void sendManagementMessage(NodeId lpp, Serializable msg) {
        checkNotDisposed();
        // Passes null as the third argument and returns without waiting. Unlike the other
        // mutators, this call gives the caller no completion signal and no failure from a future.
        rawPlumber.sendManagementMessageWithReceipt(lpp, msg, null);
    }
    
    /**
     * Calls get on the future and turns any exception it throws, checked or unchecked, into the
     * runtime exception returned by ExceptionUtils.throwRuntime, which is then thrown. Every
     * caller ignores the returned value.
     */
    private <T> T waitForDone(DmnFuture<T> future) {
        try {
            return future.get();
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
