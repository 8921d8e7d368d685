package com.soltator.monterey.control.controltool;

import com.soltator.monterey.control.apiinternal.CdmActivityInfo;
import com.soltator.monterey.control.apiinternal.CdmPlumber;
import com.soltator.monterey.control.apiinternal.CdmPolicyManager;
import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.javalang.ClassLoadingContext;

/**
 * TODO Tidy up this class.
 * 
 * TODO Should CdmControlClientTool and ControlplaneClientAccessor really be two separate interfaces?
 */
public interface CdmControlClientTool extends 
        CdmControlClientAspects.ControlPlaneChangeListener,
        CdmControlClientAspects.LocationTreeChangeListener,
        CdmControlClientAspects.ApplicationChangeListener,
        CdmControlClientAspects.NodeLoadListener, 
        CdmControlClientAspects.HandoverListener,
        CdmControlClientAspects.SwitchoverListener,
        CdmControlClientAspects.SegmentListProvider,    
        CdmControlClientAspects.NodeLifecycleListener,
        CdmControlClientAspects.NodeListProvider,
        CdmControlClientAspects.NodeErrorListener,
        CdmControlClientAspects.NodeQueueEventListener,
        CdmControlClientAspects.CdmEventDispatcher,
        CdmControlClientAspects.SegmentChangeListener,
        CdmControlClientAspects.RolloutListener,
        CdmControlClientAspects.PoliciesChangeListener,
        LegacyCdmNetworkInfo.CdmNetworkInfoProvider {
    
    /**
     * The tool listens for every control-plane event and dispatches it, provides the node and
     * segment lists, and exposes the same plumber, activity and policy services as its session.
     */
    public CdmPlumber getPlumber();
    public CdmActivityInfo getActivityInfo();
    public CdmPolicyManager getPolicyManager();

    /**
     * The session that this tool belongs to, which holds the cached node and segment state.
     */
    public ControlClientSession getSession();
    
    /**
     * Adds settings to the properties a slave node is started with.
     */
    public void addPropertiesForSlaveNode(PropertiesContext properties);

    // TODO An odd place to expose this
    public ClassLoadingContext getClassLoaderContext();

    // TODO Decide error-propagation strategy etc (do this when reviewing the overall cdmtool vs uitool 
    // design)
    public void onError(String info, String msg, Throwable t);
}
