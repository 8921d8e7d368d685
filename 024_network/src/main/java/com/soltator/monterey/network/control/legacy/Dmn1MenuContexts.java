/*
 * Carries the inputs for setting up node menus: two string keys naming the quick-menu and
 * context-menu setups, a mutable holder of the current geography with the selected nodes and
 * locations, and an optional callback that runs custom provisioning against a provisioner while
 * reporting to a progress monitor.
 */
package com.soltator.monterey.network.control.legacy;

import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;

public class Dmn1MenuContexts {
    public static final String NODES_QUICK  = "nodes-quick-menu-setup";
    public static final String NODES_CONTEXT  = "nodes-context-menu-setup";

    public static class NodesMenuContext {
        public MontereyActiveLocation currentGeography;
        public Collection<NodeId> selectedNodes;
        public Collection<MontereyActiveLocation> selectedLocations;
        public CustomProvisioningActor customProvisioningActor;

        /**
         * Delegates with a null actor, so code that reads customProvisioningActor must allow for a
         * context that has no custom provisioning callback.
         */
        public NodesMenuContext(MontereyActiveLocation currentGeography, Collection<NodeId> selectedNodes, Collection<MontereyActiveLocation> selectedLocations) {
            this(currentGeography, selectedNodes, selectedLocations, null);
        }
        public NodesMenuContext(MontereyActiveLocation currentGeography, Collection<NodeId> selectedNodes, Collection<MontereyActiveLocation> selectedLocations, CustomProvisioningActor customProvisioningController) {
            this.currentGeography = currentGeography;
            this.selectedNodes = selectedNodes;
            this.selectedLocations = selectedLocations;
            this.customProvisioningActor = customProvisioningController;
        }
    }

    public interface CustomProvisioningActor {
        /**
         * The selected locations are passed alongside the provisioner, so an implementation can
         * act on them directly and report its progress through the monitor.
         */
        public void performCustomProvisioning(Dmn1ProvisionerInternalAsync provisioner, Collection<MontereyActiveLocation> selectedLocations, ControlClientSession.CdmProgressMonitor monitor);
    }
}
