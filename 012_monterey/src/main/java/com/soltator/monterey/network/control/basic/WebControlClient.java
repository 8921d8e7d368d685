/*
 * Client for a management plane reached only by URL. It starts no plane of its own: initialize
 * builds a web-backed delegate from a URL, username and password, and every query is forwarded to
 * that delegate. The no-argument initialize reads the three values from the session, while the
 * three-argument form takes them directly. Only the URL and username are kept in fields, for
 * toString. Until initialize runs the delegate is null, so getters return null and listener or
 * processor calls do nothing.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.apiinternal.CdmBotPlumber;
import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.control.controltool.MenuItemContributions;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.legacy.Dmn1TopologyInfo;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.web.client.CredentialsConfig;

import java.util.logging.Logger;

/**
 * Connects to the web API of a remote management node.
 */
public class WebControlClient implements ControlPlaneClientApi {
    
    /**
     * Unlike the localhost factories, this passes the session's preferred local IP to
     * SocketAddress with no null check, always with port 0. The session must be an
     * AbstractDmnControlClientSession for the casts to succeed.
     */
    public static class Factory implements ControlPlaneFactory, RequiresAddress, RequiresLogin {
        public static final String EXTENSION_ID = "com.soltator.monterey.controlplane.remote.web";
        
        @Override
        public WebControlClient newControlPlane(ControlClientSession controlClient) {
            return new WebControlClient(
                    ((AbstractDmnControlClientSession)controlClient).getControlClientTool(),
                    new SocketAddress(((AbstractDmnControlClientSession)controlClient).getPreferredLocalIpAddress(), 0), null,
                    (AbstractDmnControlClientSession)controlClient);
        }
    }
    
    private static final Logger LOG = Loggers.getLogger(WebControlClient.class);

    /**
     * Milliseconds between network-info polls of the remote plane; slower than the localhost web
     * variant's 500.
     */
    private static final int NETWORK_INFO_POLL_PERIOD = 1000;

    private final CdmControlClientTool cdmControlClientTool;
    /**
     * The local side's address, handed unchanged to the delegate.
     */
    private final SocketAddress preferredLocalAddress;
    private final PropertiesContext otherRuntimeProperties;
    private final AbstractDmnControlClientSession session;
    
    private BasicNode localNode;
    private ControlClientDelegate delegate;

    /**
     * Kept only so toString can show them; both are null before initialize.
     */
    private String remoteControlPlaneUrl;
    private String remoteControlPlaneUsername;
    
    private WebControlClient(
            CdmControlClientTool cdmControlClientTool, 
            SocketAddress preferredLocalAddress, PropertiesContext otherRuntimeProperties,
            AbstractDmnControlClientSession session) {
        this.cdmControlClientTool = cdmControlClientTool;
        this.preferredLocalAddress = preferredLocalAddress;
        this.otherRuntimeProperties = otherRuntimeProperties;
        this.session = session;
    }
    
    public void initialize() {
        initialize(session.getRemoteControlPlaneUrl(), session.getRemoteControlPlaneUsername(), session.getRemoteControlPlanePassword());
    }
    
    /**
     * The password goes only into the credentials config and is not stored on this object. Calling
     * initialize again replaces the delegate without releasing the previous one.
     */
    public void initialize(String remoteControlPlaneUrl, String remoteControlPlaneUsername, String remoteControlPlanePassword) {
        this.remoteControlPlaneUrl = remoteControlPlaneUrl;
        this.remoteControlPlaneUsername = remoteControlPlaneUsername;
        // Unlike the localhost variant, the second config argument here is false.
        ControlClientDelegate.ControlClientConfig config = new ControlClientDelegate.ControlClientConfig(NETWORK_INFO_POLL_PERIOD, false);
        CredentialsConfig credentialsConfig = new CredentialsConfig(
                remoteControlPlaneUsername, remoteControlPlanePassword, "monterey-management", ControlPlaneWebConstants.HTTP_AUTH.METHOD);
        delegate = ControlClientDelegate.newWebControlClient(cdmControlClientTool, preferredLocalAddress, otherRuntimeProperties, session, 
                config, remoteControlPlaneUrl, credentialsConfig);
        delegate.initialise();
    }
    
    @Override
    public String toString() {
        // Before initialize this renders as "null @ null".
        return this.remoteControlPlaneUsername+" @ "+this.remoteControlPlaneUrl;
    }
    
    /**
     * Releases only local resources: the delegate, plus localNode if it is set. Nothing on the
     * remote plane is shut down.
     */
    public void release() {
        if (delegate != null)
            delegate.release();
        if (localNode != null)
            localNode.shutdown();
    }
    
    @Override
    public boolean isReleaseDestructive() {
        // Always false, since release leaves the remote plane and its nodes running.
        return false;
    }
    
    @Override
    public DeploymentClientApi getDeploymentClient() {
        // This and the remaining methods forward to the delegate and return null, or do nothing,
        // before initialize.
        return (delegate != null ? delegate.getDeploymentClient() : null);
    }
    
    public MenuItemContributions.CloudsoftMenuContributor getMenuContributor() {
        return (delegate != null ? delegate.getMenuContributor() : null);
    }
    
    public void addProcessorOnNodes(MessageProcessor processor) {
        if (delegate != null) delegate.addProcessorOnNodes(processor);
    }
    
    public NodeId[] getControlPlaneContactAddresses() {
        return (delegate != null ? delegate.getControlPlaneContactAddresses() : null);
    }

    @Override
    public Dmn1ActivityInfo getActivityInfo() {
        return (delegate != null ? delegate.getActivityInfo() : null);
    }

    @Override
    public DmnPolicyManager getPolicyManager() {
        return (delegate != null ? delegate.getPolicyManager() : null);
    }

    @Override
    public LegacyCdmNetworkInfo getNetworkInfo() {
        return (delegate != null ? delegate.getNetworkInfo() : null);
    }

    public void registerListener(Object potentialListener) {
        if (delegate != null) delegate.registerListener(potentialListener);
    }

    public void deregisterListener(Object potentialListener) {
        if (delegate != null) delegate.deregisterListener(potentialListener);
    }

    @Override
    public CdmBotPlumber getBotPlumber() {
        return (delegate != null ? delegate.getBotPlumber() : null);
    }

    @Override
    public Dmn1PlumberInternalAsync getPlumber() {
        return (delegate != null ? delegate.getPlumber() : null);
    }

    @Override
    public Dmn1TopologyInfo getTopologyInfo() {
        return (delegate != null ? delegate.getTopologyInfo() : null);
    }
}
