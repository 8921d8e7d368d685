package com.soltator.monterey.control.controltool;

import com.soltator.monterey.control.apiinternal.CdmActivityInfo;
import com.soltator.monterey.control.apiinternal.CdmBotPlumber;
import com.soltator.monterey.control.apiinternal.CdmPlumber;
import com.soltator.monterey.control.apiinternal.CdmPolicyManager;
import com.soltator.monterey.control.apiinternal.CdmTopologyInfo;
import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.basic.MontereyDeploymentDescriptorMarker;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.osgi.BundleSet;

/**
 * Represents a configurable instance of a control plane.
 * 
 * TODO rename this as the "RemoteControlPlane" or "ControlPlaneConnector"? something that can be 
 * hooked up to the cdmtool once the cdmFactory has created a configurable instance of the control
 * plane to be connected to.
 * 
 * TODO Rename ControlClientSession to ControlPlaneSession? That could hold this ControlClientApi,
 *      plus the UI tools, plus a way to install the app etc.
 *      
 * TODO Should CdmControlClientTool and ControlplaneClientAccessor really be two separate interfaces?
 * 
 * TODO tidy this up?
 *      - "RequiresLogin" vs having some notion of the user that the current session is acting 
 *        under. Similarly for WithLocalNode, but that's slightly more tricky at the 
 *        getReasonCannotDeployApplication level.
 */
public interface ControlPlaneClientApi {
    /**
     * Marker interface with no methods: a control plane that implements it needs login credentials
     * before connecting.
     */
    public static interface RequiresLogin {
    }
    
    /**
     * Marker interface: a control plane that implements it needs an address to connect to.
     */
    public static interface RequiresAddress {
    }
    
    public static interface WithLocalNode {
        /**
         * The node used to talk with the control plane.
         * 
         * TODO A brittle class hierarchy that this can exist in. But it's actually used?
         */
        public BasicNode getNode();
    }
    
    public static interface DeploymentClientApi {
        /**
         * Gets the currently deployed application.
         * 
         * @return deployment properties, or null if none
         */
        public MontereyDeploymentDescriptorMarker getDeployedApplication();
        
        /**
         * Removes a published version and deregisters its node offers.
         */
        void undeploy();

        /**
         * Undeploys existing application, and deploys new one.
         */
        boolean deployApplication(MontereyDeploymentDescriptorMarker global, BundleSet bundles);
        
        /**
         * Deploys new application.
         */
        public boolean deployApplication(MontereyDeploymentDescriptorMarker global);

        /**
         * Is a deployment incomplete? If the cdmtool attaches to the Control Plane, it should 
         * report that it cannot set the deployment properties if they are incomplete. For instance
         * generic Control Plane doesn't offer to run if the "app file" has not been provided.
         */
        boolean isDeployable();
        /**
         * Paired with getReasonCannotUndeployApplication, which explains a false result here.
         */
        boolean isUndeployable();
        
        /**
         * If the control plane can't currently be undeployed, an explanation of this is given.
         */
        String getReasonCannotUndeployApplication();
        
        /**
         * If the control plane can't currently run the specified global properties/deployment props,
         * an explanation of this is given.
         */
        String getReasonCannotDeployApplication();
    }
    
    public static interface ControlPlaneFactory {
        /**
         * Creates a control plane bound to the given session; it is expected to be set up with
         * initialize before use.
         */
        public ControlPlaneClientApi newControlPlane(ControlClientSession controlClientSession);
    }
    
    // TODO Move all users of this class to using ControlPlaneClientAccessor
    public LegacyCdmNetworkInfo getNetworkInfo();
    
    // TODO USe case for this?
    // TODO Consistent naming
    public NodeId[] getControlPlaneContactAddresses();
    
    /**
     * Register the given listener with the control plane. The object must support 
     * Serializable! (Won't be checked/verified).
     * 
     * TODO Access should be much finer-grained than simply passing any ol' listener!
     */
    public void registerListener(Object listener);
    /**
     * Takes the same Object that was passed to registerListener.
     */
    public void deregisterListener(Object listener);
    
    public void initialize();
    
    public void release();
    /**
     * Whether release discards state for good, as with ControlClientSession.isResetDestructive.
     */
    public boolean isReleaseDestructive();
    
    // TODO Will currently always happen on node creation?!
    public void addProcessorOnNodes(MessageProcessor listener);
    
    public CdmPlumber getPlumber();
    public CdmBotPlumber getBotPlumber();
    public CdmActivityInfo getActivityInfo();
    public CdmPolicyManager getPolicyManager();
    /**
     * Returns null when this control plane adds no menu items.
     */
    public @Nullable("if does not contribute menu items") MenuItemContributions.CloudsoftMenuContributor getMenuContributor();
    
    public DeploymentClientApi getDeploymentClient();
    
    public CdmTopologyInfo getTopologyInfo();
}
