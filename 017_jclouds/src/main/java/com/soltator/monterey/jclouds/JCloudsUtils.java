package com.soltator.monterey.jclouds;

import com.soltator.util.Loggers;
import com.google.common.base.Charsets;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.inject.Module;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jclouds.ContextBuilder;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.ComputeServiceContext;
import org.jclouds.compute.RunScriptOnNodesException;
import org.jclouds.compute.domain.ComputeMetadata;
import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.options.RunScriptOptions;
import org.jclouds.compute.predicates.NodePredicates;
import org.jclouds.scriptbuilder.domain.Statement;
import org.jclouds.scriptbuilder.domain.Statements;
import org.jclouds.scriptbuilder.statements.login.UserAdd;
import org.jclouds.sshj.config.SshjSshClientModule;

public class JCloudsUtils {

    private static final Logger LOG = Loggers.getLogger(JCloudsUtils.class);

    /**
     * Connect timeout in milliseconds for each address tried: 5*1000 = 5 s. A node with two public
     * and one private address that all time out takes 15 s before the exception.
     */
    private static final int REACHABLE_TIMEOUT = 5*1000;

    private JCloudsUtils() {
    }

    /**
     * A compute service for the configured provider and credentials, with the configured jclouds
     * property overrides, running scripts on its nodes over ssh (sshj). The caller closes its
     * context when done.
     */
    public static ComputeService buildComputeService(JCloudsConfiguration config) {
        // The sshj module makes scripts run on nodes over ssh through the sshj client.
        ContextBuilder builder = ContextBuilder.newBuilder(config.getProvider())
                .credentials(config.getIdentity(), config.getCredential())
                .modules(ImmutableSet.<Module>of(new SshjSshClientModule()));
        // Overrides are optional; with none set, the provider's jclouds defaults apply.
        if (config.getOverrides() != null) {
            builder.overrides(config.getOverrides());
        }
        // The context is not kept here, so the caller reaches it through the service to close it.
        return builder.buildView(ComputeServiceContext.class).getComputeService();
    }

    public static Predicate<ComputeMetadata> predicateMatchingById(String id) {
        return NodePredicates.<ComputeMetadata>withIds(id);
    }

    /**
     * The first public address, else the first private address, of the node.
     */
    public static String getNodeAddress(NodeMetadata node) {
        // Public addresses come first; "first" is the order the node's address set iterates in.
        if (!node.getPublicAddresses().isEmpty()) {
            return Iterables.get(node.getPublicAddresses(), 0);
        } else if (!node.getPrivateAddresses().isEmpty()) {
            return Iterables.get(node.getPrivateAddresses(), 0);
        } else {
            // A node with no address of either kind is an error, never a null result.
            throw new IllegalStateException("No address for node "+node);
        }
    }

    /**
     * The first of the node's addresses (public ones first) on which its login port accepts a
     * connection.
     */
    public static String getFirstReachableAddress(NodeMetadata node) {
        List<String> addresses = Lists.newArrayList(Iterables.concat(node.getPublicAddresses(), node.getPrivateAddresses()));
        for (String address : addresses) {
            Socket socket = new Socket();
            try {
                // An unresolvable name fails here with an IOException as well, so it is skipped
                // like an unreachable address.
                socket.connect(new InetSocketAddress(address, node.getLoginPort()), REACHABLE_TIMEOUT);
                return address;
            } catch (IOException e) {
                LOG.fine("Address "+address+":"+node.getLoginPort()+" of node "+node.getId()+" not reachable: "+e);
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        // A node with no addresses at all also ends here.
        throw new IllegalStateException("No reachable address for node "+node.getId()+": addresses="+addresses);
    }

    /**
     * Runs the statement on the node (as root), as a task of the given name, and waits for it to
     * complete.
     */
    public static ExecResponse runScriptOnNode(ComputeService computeService, NodeMetadata node, Statement statement, String taskName) throws RunScriptOnNodesException {
        Map<? extends NodeMetadata, ExecResponse> responses = computeService.runScriptOnNodesMatching(
                NodePredicates.<NodeMetadata>withIds(node.getId()), statement, RunScriptOptions.Builder.nameTask(taskName));
        // Throws if the id matched no node or more than one, rather than picking a response.
        return Iterables.getOnlyElement(responses.values());
    }

    /**
     * Adds the user, authorizing the public key (read from the file) for ssh as that user, then
     * runs the given statements.
     */
    public static Statement setupUserAndExecuteStatements(String username, File publicKeyFile, List<Statement> statements) throws IOException {
        // The whole file is the key, trailing newline included.
        String publicKey = Files.toString(publicKeyFile, Charsets.UTF_8);
        List<Statement> result = Lists.newArrayList();
        // The user is added first, so the statements run once the user and its key exist.
        result.add(UserAdd.builder().login(username).authorizeRSAPublicKey(publicKey).build());
        result.addAll(statements);
        return Statements.newStatementList(result.toArray(new Statement[0]));
    }

    /**
     * Accepts incoming TCP connections on the port, ahead of the machine's other iptables rules.
     */
    public static Statement authorizePortInIpTables(int port) {
        // Inserting at position 1 puts the rule ahead of any DROP or REJECT rules. Each call adds
        // another rule, even for a port already accepted.
        return Statements.exec("iptables -I INPUT 1 -p tcp --dport "+port+" -j ACCEPT");
    }
}
