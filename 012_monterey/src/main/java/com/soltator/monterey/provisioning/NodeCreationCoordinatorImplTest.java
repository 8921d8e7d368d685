/*
 * Unit tests, with Mockito mocks for the creator, handle, listener and location, checking that
 * createSync calls createMachine, then the listener's postCreateHost, then createNode, in that
 * order. One test returns a machine mock and the other returns null, which shows that the
 * coordinator still notifies listeners and calls createNode with a null machine.
 */
package com.soltator.monterey.provisioning;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.provisioning.api.NodeProvisioningListener;
import com.soltator.monterey.provisioning.basic.Machine;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.mockito.InOrder;
import org.mockito.Mockito;

public class NodeCreationCoordinatorImplTest {
    private NodeProvisioningListener listener;
    private NodeCreationCoordinatorImpl coordinator;
    private NodeCreator creator;
    private CloudProviderAccountAndLocationId account;
    private ResourceHandle handle;
    private MontereyLocation location;

    /**
     * Fresh mocks are built for every test, and the creator is set at once because createSync
     * throws if none is set.
     */
    @Before
    public void setUp() {
        listener = Mockito.mock(NodeProvisioningListener.class);
        coordinator = new NodeCreationCoordinatorImpl();
        creator = Mockito.mock(NodeCreator.class);
        coordinator.setCreator(creator);
        account = Mockito.mock(CloudProviderAccountAndLocationId.class);
        handle = Mockito.mock(ResourceHandle.class);
        location = Mockito.mock(MontereyLocation.class);
    }
    
    @Test
    public void testListenersCalled() {
        Machine machine = Mockito.mock(Machine.class);
        
        Mockito.when(creator.createMachine(handle)).thenReturn(machine);
        // The location is stubbed because handleListeners passes handle.getMontereyLocation() to
        // every listener.
        Mockito.when(handle.getMontereyLocation()).thenReturn(location);
        
        // One InOrder across both mocks checks the relative order of the listener call against the
        // two creator calls, not just that each happened.
        InOrder inOrder = Mockito.inOrder(listener, creator);
        // The properties are passed as null and are expected to reach createNode unchanged as
        // null.
        coordinator.createSync(handle, account, "creationId", null, Arrays.asList(listener));
        inOrder.verify(creator).createMachine(handle);
        inOrder.verify(listener).postCreateHost(machine, location);
        inOrder.verify(creator).createNode(handle, machine, null);
    }
    
    @Test
    public void testListenersWithNullMachine() {
        Machine nullMachine = null;
        
        // The coordinator does not reject a null machine, so the same call sequence is expected
        // with null in place of the machine.
        Mockito.when(creator.createMachine(handle)).thenReturn(null);
        Mockito.when(handle.getMontereyLocation()).thenReturn(location);
        
        InOrder inOrder = Mockito.inOrder(listener, creator);
        coordinator.createSync(handle, account, "creationId", null, Arrays.asList(listener));
        inOrder.verify(creator).createMachine(handle);
        inOrder.verify(listener).postCreateHost(nullMachine, location);
        inOrder.verify(creator).createNode(handle, nullMachine, null);
    }
}
