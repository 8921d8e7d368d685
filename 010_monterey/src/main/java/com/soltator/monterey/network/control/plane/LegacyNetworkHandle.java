/*
 * Exposes synchronous network-mutation calls over the asynchronous plumber and provisioner. Each
 * call first rejects use after dispose. Most calls then start an operation, get back a DmnFuture,
 * and block in waitForDone until that future completes. waitForDone rethrows any failure as a
 * runtime exception. sendManagementMessage is the exception: it goes straight to the raw plumber
 * and returns without waiting.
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

@SuppressWarnings(value={"deprecation", "unused"})
/*package*/ class LegacyNetworkHandle implements NetworkHandle {

    private final ManagementNodePlumber rawPlumber;
    private final Dmn1PlumberInternalAsync plumber;
    private final Dmn1ProvisionerInternalAsync provisioner;
    // A one-way flag. dispose sets it and nothing clears it, so once the handle is disposed every
    // later operation throws.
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
        // Both router-switchover methods make the same plumber call with only the two node ids, so
        // the role of the switched node is not passed on.
        DmnFuture<Object> f = plumber.routerSwitchover(lpp, newDownstream);
        waitForDone(f);
    }

    @Override
    public void mediatorRouterSwitchover(NodeId m, NodeId newDownstream) {
        checkNotDisposed();
        DmnFuture<Object> f = plumber.routerSwitchover(m, newDownstream);
        waitForDone(f);
    }

    @Override
    public void migrateSegment(String topic, NodeId target) {
        checkNotDisposed();
        DmnFuture<Object> f = plumber.migrateSegment(topic, target);
        waitForDone(f);
    }

    @Override
    public void newLpp(int ninstances, MontereyActiveLocation location) {
        checkNotDisposed();
        // The plumber takes an account-and-location id, so the location is converted first.
        // newSpares below passes the location object unconverted to the provisioner.
        DmnFuture<Collection<NodeId>> f = plumber.newLpp(ninstances, LocationUtils.toAccountAndLocationId(location));
        waitForDone(f);
    }

    @Override
    public void newLppBackup(int ninstances, MontereyActiveLocation location) {
        checkNotDisposed();
        DmnFuture<Collection<NodeId>> f = plumber.newLppBackup(ninstances, LocationUtils.toAccountAndLocationId(location));
        waitForDone(f);
    }

    @Override
    public void newM(int ninstances, MontereyActiveLocation location) {
        checkNotDisposed();
        DmnFuture<Collection<NodeId>> f = plumber.newM(ninstances, LocationUtils.toAccountAndLocationId(location));
        waitForDone(f);
    }

    @Override
    public void newMr(int ninstances, MontereyActiveLocation location) {
        checkNotDisposed();
        DmnFuture<Collection<NodeId>> f = plumber.newMr(ninstances, LocationUtils.toAccountAndLocationId(location));
        waitForDone(f);
    }

    @Override
    public void newTp(int ninstances, MontereyActiveLocation location) {
        checkNotDisposed();
        DmnFuture<Collection<NodeId>> f = plumber.newTp(ninstances, LocationUtils.toAccountAndLocationId(location));
        waitForDone(f);
    }

    @Override
    public void newSpares(int ninstances, MontereyActiveLocation location) {
        checkNotDisposed();
        // Spare nodes are created by the provisioner, not the plumber, and get a newly constructed
        // PropertiesContext.
        DmnFuture<Collection<NodeId>> f = provisioner.createNodesAt(ninstances, location, new PropertiesContext());
        waitForDone(f);
    }

    @Override
    public void release(NodeId node) {
        checkNotDisposed();
        DmnFuture<Object> f = plumber.release(node);
        waitForDone(f);
    }

    @Override
    public void revert(NodeId node) {
        checkNotDisposed();
        DmnFuture<Object> f = plumber.revert(node);
        waitForDone(f);
    }

    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            // Thrown before any plumber or provisioner call is made, so a disposed handle starts
            // no network operation.
            throw new UnsupportedOperationException("Mutator has been disposed");
        }
    }

    @Override
    public void offload(NodeId node) {
        checkNotDisposed();
        DmnFuture<Object> future = plumber.offload(node);
        waitForDone(future);
    }

    @Override
    public void sendManagementMessage(final NodeId lppTarget, Serializable msg) {
        checkNotDisposed();
        // The call is not wrapped in waitForDone, so failures after sending are not reported to
        // the caller here.
        rawPlumber.sendManagementMessageWithReceipt(lppTarget, msg, null);
    }

    // Blocks on get() with no timeout. Any exception, including interruption, is converted by
    // throwRuntime. Its result is thrown so that this path visibly ends. The returned value is
    // discarded by every caller in this class.
    private <T> T waitForDone(DmnFuture<T> future) {
        try {
            return future.get();
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
