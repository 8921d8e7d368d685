package com.soltator.monterey.provisioning.simulator;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;

/**
 * Like {@link LocalhostResourceProvisioner}, but each node's comms add the simulated latency
 * between its location (cdm.node.location) and the others, as given by the node property
 * cdm.node.location.latencies.
 */
public class LocalhostResourceProvisionerWithLatency extends LocalhostResourceProvisioner {

    /**
     * Same arguments as the parent; latencies come from each node's properties, not from here.
     */
    public LocalhostResourceProvisionerWithLatency(CloudAccountDto account, Collection<MontereyLocation> locations, CommunicationsFactory commsFactory,
            ClassLoadingContext classLoadingContext, BundleManager bundleManager, NodeCreationCoordinator nodeCreationCoordinator) {
        super(account, locations, commsFactory, classLoadingContext, bundleManager, nodeCreationCoordinator);
    }

    @Override
    Communications newComms(PropertiesContext props) {
        // Builds the ordinary comms first and then wraps them, so the simulated latency is added
        // on top of normal delivery.
        Communications delegate = super.newComms(props);
        // A new factory for each node, using the class-loading context held by this provisioner.
        return new CommunicationsFactory.SimulatedLatencyCommsFactory(classLoadingContext).newComms(props, delegate);
    }
}
