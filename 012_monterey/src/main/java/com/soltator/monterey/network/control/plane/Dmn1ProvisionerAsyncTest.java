/*
 * Drives ManagementNodeProvisionerAsyncImpl against a ControllableResourceProvisioner, so that
 * each step of node creation is triggered by the test itself. A typical test registers the handles
 * to hand out with expectCreateCall, calls createNodesAt, waits until the resource manager has
 * received every expected create call, then reports node-added to the provisioner and success on
 * the handle before reading the future's node ids. Other tests check that removing a created node,
 * or reporting it down, reaches the resource manager's released or node-down handle lists. One
 * test checks that a provisioning failure completes the future. A fresh provisioner is built in
 * setUp for each test and released in tearDown.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.CloudsoftThreadMonitoringTestFixture;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.condition.Conditions;
import com.soltator.util.condition.Functor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class Dmn1ProvisionerAsyncTest extends CloudsoftThreadMonitoringTestFixture {

    /**
     * Read as milliseconds by future.get, so 30000 gives each wait 30 seconds before the test
     * fails.
     */
    private static final int TIMEOUT = 30000;
    
    private ControllableResourceProvisioner resourceManager;
    private ManagementNode.ErrorStorer errorStorer;
    private ManagementNodeProvisionerAsyncImpl provisioner;
    private ControllableResourceHandle handle;
    
    /**
     * The resource manager is built over this single location, and every handle and createNodesAt
     * call uses its active form, locActive, so all requests target a location the manager knows.
     */
    private MontereyLocation loc = new MontereyLocationBuilder("myloc").build();
    private MontereyActiveLocation locActive = new MontereyActiveLocationImpl(loc, CloudAccountIdImpl.NULL_ACCOUNT);
    
    @Before
    public void setUp() throws Exception {
        resourceManager = new ControllableResourceProvisioner(Arrays.asList(loc));
        // A Mockito mock, so any error the provisioner stores is recorded and has no other effect.
        errorStorer = Mockito.mock(ManagementNode.ErrorStorer.class);
        provisioner = new ManagementNodeProvisionerAsyncImpl(resourceManager, new StringKeyValuePairArrayList(), errorStorer);
        handle = new ControllableResourceHandle(locActive);
    }
    
    @After
    public void tearDown() throws Exception {
        provisioner.release();
    }
    
    @Test
    public void testCreateNode() throws Exception {
        // The expectation is registered before createNodesAt, so the handle is in place when the
        // create call arrives; waitForAllCreateCalls then blocks until that call has happened or
        // TIMEOUT passes.
        resourceManager.expectCreateCall(handle);
        DmnFuture<Collection<NodeId>> future = provisioner.createNodesAt(1, locActive);
        Assert.assertTrue(resourceManager.waitForAllCreateCalls(TIMEOUT));
        // The future is read only after both the node-added notification and the handle's success
        // have been given.
        provisioner.onNodeAdded(handle.getNodeSummary());
        handle.onSuccess();
        
        // The node ids are compared in the order of the handles listed here.
        assertExpectedNodes(Arrays.asList(handle), future.get(TIMEOUT, TimeUnit.MILLISECONDS));
        Assert.assertTrue(future.isDone());
    }
    
    @Test
    public void testReleaseNode() throws Exception {
        NodeId nodeId = createNode(handle);
        
        provisioner.onNodeRemoved(nodeId);
        // Removal is handled asynchronously, so the released-handles list is polled until it
        // equals exactly this one handle.
        waitUtils.assertTrueWithin(TIMEOUT, Conditions.EQUALS(Collections.singletonList((ResourceHandle)handle), 
                new Functor<List<ResourceHandle>>() {
                    @Override public List<ResourceHandle> evaluate() {
                        return resourceManager.getReleasedNodeHandles();
                    }}));
    }
    
    @Test
    public void testOnNodeDown() throws Exception {
        NodeId nodeId = createNode(handle);
        
        provisioner.onNodeDown(nodeId);
        waitUtils.assertTrueWithin(TIMEOUT, Conditions.EQUALS(Collections.singletonList((ResourceHandle)handle), 
                new Functor<List<ResourceHandle>>() {
                    @Override public List<ResourceHandle> evaluate() {
                        return resourceManager.getNodeDownHandles();
                    }}));
    }
    
    /**
     * Repeats the creation steps of testCreateNode and returns the one id the future yields,
     * because exactly one node is requested.
     */
    private NodeId createNode(ControllableResourceHandle handle) throws Exception {
        resourceManager.expectCreateCall(handle);
        DmnFuture<Collection<NodeId>> future = provisioner.createNodesAt(1, locActive);
        Assert.assertTrue(resourceManager.waitForAllCreateCalls(TIMEOUT));
        provisioner.onNodeAdded(handle.getNodeSummary());
        handle.onSuccess();
        
        Collection<NodeId> nodesIds = future.get(TIMEOUT, TimeUnit.MILLISECONDS);
        return nodesIds.iterator().next();
    }
    
    @Test
    public void testCreateMultipleNodesGettingResult() throws Exception {
        ControllableResourceHandle handle2 = new ControllableResourceHandle(locActive);
    
        // Both handles are queued for a request of two nodes; the expected ids follow the order
        // handle, handle2.
        resourceManager.expectCreateCall(handle, handle2);
        DmnFuture<Collection<NodeId>> future = provisioner.createNodesAt(2, locActive);
        Assert.assertTrue(resourceManager.waitForAllCreateCalls(TIMEOUT));
        provisioner.onNodeAdded(handle.getNodeSummary());
        provisioner.onNodeAdded(handle2.getNodeSummary());
        handle.onSuccess();
        handle2.onSuccess();
    
        assertExpectedNodes(Arrays.asList(handle, handle2), future.get(TIMEOUT, TimeUnit.MILLISECONDS));
    }
    
    @Test
    public void testCreateNodeNotifiedOfNodeAddedBeforeReturningFromResourceManager() throws Exception {
        // The callback sends node-added and success from inside the creation, so the test thread
        // does neither after waitForAllCreateCalls returns.
        ControllableResourceHandle handle = new ControllableResourceHandle(locActive, new RunnableOnCreation() {
                @Override public void run(ControllableResourceHandle handle) throws Exception {
                    provisioner.onNodeAdded(handle.getNodeSummary());
                    handle.onSuccess();
                }});
    
        resourceManager.expectCreateCall(handle);
        DmnFuture<Collection<NodeId>> future = provisioner.createNodesAt(1, locActive);
        Assert.assertTrue(resourceManager.waitForAllCreateCalls(TIMEOUT));
    
        assertExpectedNodes(Arrays.asList(handle), future.get(TIMEOUT, TimeUnit.MILLISECONDS));
    }
    
    @Test
    public void testCreateNodeNotifiedOfNodeAddedAndDownBeforeReturningFromResourceManager() throws Exception {
        // The node is reported down between node-added and success; the future must still yield
        // that node's id.
        ControllableResourceHandle handle = new ControllableResourceHandle(locActive, new RunnableOnCreation() {
                @Override public void run(ControllableResourceHandle handle) throws Exception {
                    provisioner.onNodeAdded(handle.getNodeSummary());
                    provisioner.onNodeDown(handle.getNodeSummary().getNodeId());
                    handle.onSuccess();
                }});
    
        resourceManager.expectCreateCall(handle);
        DmnFuture<Collection<NodeId>> future = provisioner.createNodesAt(1, locActive);
        Assert.assertTrue(resourceManager.waitForAllCreateCalls(TIMEOUT));
    
        assertExpectedNodes(Arrays.asList(handle), future.get(TIMEOUT, TimeUnit.MILLISECONDS));
    }
    
    @Test
    public void testCreateNodeNotifiedOfNodeAddedAndRemovedBeforeReturningFromResourceManager() throws Exception {
        // The node is reported removed before success; the future must still yield that node's id.
        ControllableResourceHandle handle = new ControllableResourceHandle(locActive, new RunnableOnCreation() {
                @Override public void run(ControllableResourceHandle handle) throws Exception {
                    provisioner.onNodeAdded(handle.getNodeSummary());
                    provisioner.onNodeRemoved(handle.getNodeSummary().getNodeId());
                    handle.onSuccess();
                }});
    
        resourceManager.expectCreateCall(handle);
        DmnFuture<Collection<NodeId>> future = provisioner.createNodesAt(1, locActive);
        Assert.assertTrue(resourceManager.waitForAllCreateCalls(TIMEOUT));
    
        assertExpectedNodes(Arrays.asList(handle), future.get(TIMEOUT, TimeUnit.MILLISECONDS));
    }
    
    @Test
    public void testCreateNodeNotifiedOfProvisioningFailure() throws Exception {
        resourceManager.expectCreateCall(handle);
        DmnFuture<Collection<NodeId>> future = provisioner.createNodesAt(1, locActive);
        Assert.assertTrue(resourceManager.waitForAllCreateCalls(TIMEOUT));
    
        // Failure is signalled through the handle instead of onNodeAdded and onSuccess, so no node
        // id is ever produced.
        handle.onFailure(new Exception("pretend to fail"));
    
        // The future is polled until it is done, which shows that the failure completed it.
        waitUtils.assertTrueWithin(TIMEOUT, new Conditions.AbstractCondition("future-done") {
            @Override public Boolean evaluate() {
                return future.isDone();
            }});
        // A zero timeout is used because the future is already done; the exception that get may
        // throw is caught and ignored.
        try {
            future.get(0,TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // expected
        }
    }
        
    /**
     * Builds the expected ids from each handle's node summary, in iteration order, and compares
     * them with assertEquals against the ids the future returned.
     */
    private void assertExpectedNodes(Collection<ControllableResourceHandle> expectedHandles, Collection<NodeId> actualNodeIds) {
        Collection<NodeId> expectedNodes = new ArrayList<NodeId>();
        for (ControllableResourceHandle handle : expectedHandles) {
            expectedNodes.add(handle.getNodeSummary().getNodeId());
        }
        Assert.assertEquals(expectedNodes, actualNodeIds);
    }
}
