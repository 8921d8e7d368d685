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
 * Client view of a control plane. Optional abilities are marked by the nested interfaces an
 * implementation also declares.
 */
public interface ControlPlaneClientApi {
    /**
     * Builds a control plane client bound to the given session.
     */
    public static interface ControlPlaneFactory {
        public ControlPlaneClientApi newControlPlane(ControlClientSession session);
    }
    
    /** Implemented by control plane clients that have a local node. */
    public static interface WithLocalNode {
        public BasicNode getNode();
    }
    
    /**
     * Marker to indicate that this implementation requires the user to login.
     *
     */
    public static interface RequiresLogin {}

    /**
     * Marker to indicate that this implementation requires the user to provide
     * the address set
     *
     */
    public static interface RequiresAddress {}
    
    public LegacyCdmNetworkInfo getNetworkInfo();
    
    public NodeId[] getControlPlaneContactAddresses();
    
    /**
     * Listeners are typed as Object, so the accepted listener kinds are set by each
     * implementation.
     */
    public void registerListener(Object listener);
    public void deregisterListener(Object listener);
    /**
     * initialize and release bracket the client's life. isReleaseDestructive says whether release
     * loses state that cannot be rebuilt.
     */
    public void initialize();
    public void release();
    public boolean isReleaseDestructive();

    /** 
     * Allows for injection of processors on the nodes
     */
    public void addProcessorOnNodes(MessageProcessor processor);
    
    /** Allows user to interact with the dynamics of the system */
    public CdmPlumber getPlumber();
    
    /** Allows user to interact with the dynamics of the system */
    public CdmBotPlumber getBotPlumber();
    
    /** Returns info about activities */
    public CdmActivityInfo getActivityInfo();
    
    /** Allows user to define policies */
    public CdmPolicyManager getPolicyManager();
    
    /** 
     * Hook for contributing menu items, if required.
     * @return null if does not contribute menu items
     */
    public @Nullable("if does not contribute menu items") MenuItemContributions.CloudsoftMenuContributor getMenuContributor();
    
    /**
     * Entry point for deploying and undeploying the application on this control plane.
     */
    public DeploymentClientApi getDeploymentClient();
    
    public CdmTopologyInfo getTopologyInfo();
    
    /**
     * A simple way to set the application on the control plane. 
     */
    public static interface DeploymentClientApi {
        public MontereyDeploymentDescriptorMarker getDeployedApplication();
        
        /**
         * Returns whether the deploy happened. The second overload adds bundles beyond those named
         * in the descriptor.
         */
        public boolean deployApplication(MontereyDeploymentDescriptorMarker newDescriptor);
        
        public boolean deployApplication(MontereyDeploymentDescriptorMarker newDescriptor, BundleSet extraBundles);
        
        public void undeploy();
        /**
         * These checks pair with the getReasonCannot methods, which return null exactly when the
         * action is allowed.
         */
        public boolean isDeployable();
        public boolean isUndeployable();
        
        /**
         * 
         * @return null if can undeploy, or explanation of why can't otherwise
         */
        public String getReasonCannotUndeployApplication();
        
        /**
         * 
         * @return null if can deploy, or explanation of why can't otherwise
         */
        public String getReasonCannotDeployApplication();
    }
}
