package com.soltator.monterey.control.provisioning;

import com.soltator.monterey.node.api.PropertiesContext;

/**
 * What is needed to provision nodes for a control session: the properties to start a new node with
 * (such as the addresses of its manager and monitor).
 */
public interface ProvisioningContext {

    /**
     * @param requiresExternalIp whether the node will run elsewhere, so must be given addresses it
     *        can reach from outside
     */
    PropertiesContext getPropertiesForSlaveNode(boolean requiresExternalIp);
}
