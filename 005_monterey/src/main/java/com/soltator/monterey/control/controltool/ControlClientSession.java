package com.soltator.monterey.control.controltool;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.apiinternal.CdmActivityInfo;
import com.soltator.monterey.control.apiinternal.CdmPlumber;
import com.soltator.monterey.control.apiinternal.CdmPolicyManager;
import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleSet;

import java.util.Map;

/**
 * A session with the control plane.
 * 
 * TODO Rename to ControlPlaneSession?
 */
public interface ControlClientSession {
    public String getName();
    /**
     * The session id and owning tool are given here rather than in a constructor, so call this
     * before any other method.
     */
    public void initialize(String sessionId, CdmControlClientTool controlClientTool);
    public void reset();
    /**
     * Whether reset discards state that cannot be recovered, so callers can warn the user before
     * resetting.
     */
    public boolean isResetDestructive();
    public void shutdown();

    public String getSessionId();
    public ClassLoadingContext getClassLoaderContext();
    public CdmControlClientTool getControlClientTool();
    public CdmClock getCurrentDemoClock();
    public boolean getUsesHubLpps();

    // TODO Confused between this CachedAccessor and the ControlClient interface.

    // TODO This is a working efficiency hack - get rid of this!
    public ControlPlaneClientApi getControlPlaneAccessor();

    public void release();

    // TODO Perhaps this class should not be the holder of the cache, and 
    //      just controlAccessor? Then the cache would not have to be modified
    //      when progressMonitors are cancelled etc.
    
    public Map<NodeId, NodeRecord> getCachedNodeInfo();
    /**
     * Cached copies of the node and segment records, keyed by node id and by segment id.
     */
    public Map<String, SegmentRecord> getCachedSegmentRecords();

    // Expose stuff related to applications, of which there can be at most one installed at any one time

    public String getReasonCannotUndeployApplication();
    /**
     * Both reason methods are descriptive counterparts to the deploy and undeploy checks: they
     * explain why the action cannot be done now.
     */
    public String getReasonCannotDeployApplication();

    /**
     * Releases any resources that are only used by the app, and resets the accessor such that the 
     * client can connect another app to the CDM tool.
     */
    public void undeployApplication();
    public void resetApplicationAccessor();
    public void resetApplicationAccessor(String globalProps);
    /**
     * Overloads that rebuild the application accessor, optionally with global properties and
     * bundles.
     */
    public void resetApplicationAccessor(String globalProps, BundleSet bundles);
    public void resetControlPlaneAccessor();
    
    public CdmPlumber getPlumber();
    public CdmPolicyManager getPolicyManager();
    public CdmActivityInfo getActivityInfo();
    public LegacyCdmNetworkInfo getNetworkInfo();
    
    public boolean isValid();
    public void syncClock();
    
    /**
     * Cancellation is cooperative: long tasks should poll isCanceled, and setCanceled only records
     * the request.
     */
    public static interface CdmProgressMonitor {
        public void beginTask(String name, int totalWork);
        public void subTask(String name);
        public void worked(int work);
        public void done();
        public boolean isCanceled();
        public void setCanceled(boolean b);
    }
    
    public static interface RunnableWithMonitor {
        public void run(CdmProgressMonitor monitor);
    }
    
    /**
     * A shared singleton that ignores all progress and never reports cancellation;
     * setCanceled(true) has no effect on it.
     */
    public static final class NullCdmProgressMonitor implements CdmProgressMonitor {

        @Override
        public void beginTask(String name, int totalWork) {
        }

        @Override
        public void subTask(String name) {
        }

        @Override
        public void worked(int work) {
        }

        @Override
        public void done() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void setCanceled(boolean b) {
        }


        private final static NullCdmProgressMonitor instance = new NullCdmProgressMonitor();
        
        public static NullCdmProgressMonitor instance() {
            return instance;
        }
        
        private NullCdmProgressMonitor() {
        }
    }
}
