/*
 * Wraps a jclouds NodeMetadata as a Machine that is reached over SSH, taking address, username,
 * key file, host-key checking and port from a given SshableMachine. Creating or releasing nodes
 * through this type is not supported, and both calls throw.
 */
package com.soltator.monterey.jclouds;

import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.basic.Machine;
import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.collections.StringKeyValuePair;

import org.jclouds.compute.domain.NodeMetadata;

public class JCloudsMachine extends Machine {

    private static final long serialVersionUID = -1360928662845933347L;

    private NodeMetadata node;

    public JCloudsMachine(SshableMachine sshableMachine, NodeMetadata node) {

        super(
                (String) null,
                (String) null,
                sshableMachine.getSshAddress(),
                sshableMachine.getUsername(),
                sshableMachine.getSshKeyFile(), null,
                sshableMachine.getHostKeyChecking(),
                sshableMachine.getPort(),
                null, Integer.MAX_VALUE);
        // The node is kept only so callers can reach the jclouds view of the same machine through
        // getNode.
        this.node = node;

    }

    @Override
    public void createNode(String creationId, PropertiesContext properties,
            StringKeyValuePair... sysProps) {
        // Callers must not drive this machine through the generic create/release path, because
        // each call always throws here.
        throw new UnsupportedOperationException(
                "Cannot call createNode for jclouds");
    }

    @Override
    public void release(String creationId) {
        throw new UnsupportedOperationException(
                "Cannot call release for jclouds");
    }

    public NodeMetadata getNode() {
        return node;
    }
}
