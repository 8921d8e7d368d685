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
 * Client session, which accesses the control plane and exposes services
 */
public interface ControlClientSession {
    public String getName();
    /**
     * Called with the session id and the owning tool before the other accessors are used.
     */
    public void initialize(String id, CdmControlClientTool controlClientTool);
    public void reset();
    /**
     * True when reset discards state that cannot be recovered.
     */
    public boolean isResetDestructive();
    public void shutdown();
    
    public String getSessionId();
    public ClassLoadingContext getClassLoaderContext();
    public CdmControlClientTool getControlClientTool();
    public CdmClock getCurrentDemoClock();
    
    /** returns true if we should ask the hub local proxies to batch network traffic, false if the local proxy can be trusted to batch. */
    public boolean getUsesHubLpps();
    
    /**
     * Returns the control plane client this session talks through, which is shared and released
     * via release.
     */
    public ControlPlaneClientApi getControlPlaneAccessor();
    
    /**
     * If this is the last session using this instance of the API then release it.
     */
    public void release();
            
    /**
     * Cached views that may lag the control plane until the next refresh.
     */
    public Map<NodeId, NodeRecord> getCachedNodeInfo();
    public Map<String, SegmentRecord> getCachedSegmentRecords();
    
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

    public void undeployApplication();
    public void resetApplicationAccessor();
    public void resetApplicationAccessor(String descriptorPath);
    /**
     * The overloads let the caller fall back to the configured descriptor and bundles when the
     * path or bundle set is omitted.
     */
    public void resetApplicationAccessor(String descriptorPath, BundleSet bundles);
    
    public void resetControlPlaneAccessor();
    
    public CdmPlumber getPlumber();
    
    public CdmPolicyManager getPolicyManager();

    public CdmActivityInfo getActivityInfo();
    
    public LegacyCdmNetworkInfo getNetworkInfo();
    
    public boolean isValid();

    public void syncClock();
    
    /**
     * Work that reports progress and checks for cancellation through the monitor it is given.
     */
    public static interface RunnableWithMonitor {
        void run(CdmProgressMonitor monitor);
    }
    
    public static interface CdmProgressMonitor {
        void beginTask(String name, int totalWork);
        void subTask(String subTaskName);
        void worked(int workProgress);
        void done();
        boolean isCanceled();
        void setCanceled(boolean value);
    }
    
    /**
     * A no-op monitor for callers that need one but do not track progress. isCanceled is always
     * false, so work run with it is never cancelled.
     */
    public static final class NullCdmProgressMonitor implements CdmProgressMonitor {
        @Override
        public void beginTask(String name, int totalWork) {
        }

        @Override
        public void subTask(String subTaskName) {
        }

        @Override
        public void worked(int workProgress) {
        }

        @Override
        public void done() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void setCanceled(boolean value) {
        }

        /**
         * A single shared instance; the private constructor keeps it the only one.
         */
        private static final NullCdmProgressMonitor instance = new NullCdmProgressMonitor();
        public static NullCdmProgressMonitor instance() {
            return instance;
        }
        private NullCdmProgressMonitor() {
        }
    }
}
