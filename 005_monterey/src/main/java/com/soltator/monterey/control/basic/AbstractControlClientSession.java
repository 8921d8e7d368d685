/*
 * Keeps one session's connection to the control plane. The subclass creates the connection in
 * newControlPlaneConnection; this class initialises it, registers the session as its listener, and
 * can replace it with resetControlPlaneAccessor, which releases the old connection and clears the
 * node and segment caches. Both connection paths notify the control client tool in a finally
 * block, whether or not initialisation succeeded, so initialize must have supplied the tool first.
 * The class also works out local and monitor addresses from system properties and builds the
 * properties handed to slave nodes.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.control.controltool.CdmPreferenceConstants;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.control.provisioning.ProvisioningContext;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.NetworkUtil;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.proc.ThreadStack;
import com.soltator.util.web.InvalidConnectionException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractControlClientSession implements ControlClientSession, ProvisioningContext, CdmControlClientAspects.UserOnlineListener {

    private static final Logger LOG = Loggers.getLogger(AbstractControlClientSession.class);

    /**
     * When set, this system property replaces every contact address returned by the control plane
     * with one address (see getMonitorAddresses).
     */
    private static final String CONTROL_NODE_ADDRESS_OVERRIDE_DEFINE = "cloudsoft.control.node.address.proxy";

    /**
     * Static, so it is shared by every session in the JVM. After the first failure is logged at
     * WARNING, later failures log at FINER until resetControlPlaneAccessor clears it.
     */
    private static boolean controlPlaneAccessorFailed = false;

    protected abstract MontereyDeploymentDescriptorMarker getDeploymentDescriptor();
    
    protected abstract ControlPlaneClientApi newControlPlaneConnection(ProvisioningContext provisioningContext);

    /**
     * Both caches are exposed to callers through getters and are cleared when
     * resetControlPlaneAccessor replaces an existing connection.
     */
    private final Map<NodeId, NodeRecord> cachedNodeInfo = new ConcurrentHashMap<NodeId, NodeRecord>();
    private final Map<String, SegmentRecord> cachedSegmentRecords = new ConcurrentHashMap<String, SegmentRecord>();
    /**
     * Filled on the first call to getSessionId and then kept for the life of the session.
     */
    private String sessionIdInternal = null;
    private CdmControlClientTool controlClientTool;
    private CdmClock currentDemoClock;
    private String sessionName;
    
    /**
     * Volatile, so other threads see replacements and nulling. It is null before a connection is
     * made, after any failed initialisation and after shutdown.
     */
    private volatile ControlPlaneClientApi controlPlaneAccessor = null;

    /**
     * Must run before initControlPlaneAccessor or resetControlPlaneAccessor, whose finally blocks
     * call getControlClientTool. It also starts a fresh clock at the current real time with rate
     * 1.
     */
    public void initialize(String displayName, CdmControlClientTool controlClientTool) {
        this.sessionName = displayName;
        this.controlClientTool = controlClientTool;
        currentDemoClock = new CdmClock();
    }

    /**
     * With no tool set (before initialize), the library default context is returned.
     */
    public ClassLoadingContext getClassLoaderContext() {
        if ( controlClientTool != null ) {
            return controlClientTool.getClassLoaderContext();
        } else {
            return ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        }
    }

    public void shutdown() {
        if (controlPlaneAccessor!=null) {
            controlPlaneAccessor.release();
            controlPlaneAccessor = null;
        }
    }
    
    public String getName() {
        return sessionName;
    }

    /**
     * Requires controlPlaneAccessor to be already assigned. InvalidConnectionException is logged,
     * the accessor is nulled and the exception is rethrown. Any other exception is only logged and
     * leaves the accessor null, so callers must check getControlPlaneAccessor afterwards.
     */
    protected void configureControlPlaneOnInitialization() {   
        try {
            controlPlaneAccessor.initialize();
            controlPlaneAccessor.registerListener(this);
            LOG.info("control client session connected using control plane "+getControlPlaneAccessor());
            
        } catch (InvalidConnectionException e) {
            logWarningOnceOfFailedControlPlaneAccessor("Could not initialise control plane accessor (rethrowing): "+e.getMessage(), e);
            controlPlaneAccessor = null;
            throw e;
            
        } catch (Exception e) {
            logWarningOnceOfFailedControlPlaneAccessor("Could not initialise control plane accessor: "+e.getMessage(), e);
            controlPlaneAccessor = null;
        }
    }
    
    /**
     * Creates the first connection. The finally block tells the tool the control plane changed
     * even when configuration throws.
     */
    protected void initControlPlaneAccessor() {
        try {
            // Checked only when assertions are enabled; otherwise an existing accessor is
            // overwritten without being released.
            assert controlPlaneAccessor==null : "init when oldControlPlaneAccessor="+controlPlaneAccessor;
            
            controlPlaneAccessor = newControlPlaneConnection(this);
            configureControlPlaneOnInitialization();
            
        } finally {
            getControlClientTool().onControlPlaneChanged();
        }
    }
    
    /**
     * Synchronized so that two resets cannot interleave. Clearing the static flag makes the next
     * failure log at WARNING again.
     */
    public synchronized void resetControlPlaneAccessor() {
        LOG.info("resetting control plane...");
        try {
            controlPlaneAccessorFailed = false;
    
            // Force a new connection
            ControlPlaneClientApi oldControlPlaneAccessor = controlPlaneAccessor;
            if (oldControlPlaneAccessor != null) {
                // Deregisters this session from the old accessor before releasing it. The caches
                // are cleared only when an old accessor existed.
                oldControlPlaneAccessor.deregisterListener(this);
                oldControlPlaneAccessor.release();
                getCachedSegmentRecords().clear();
                getCachedNodeInfo().clear();
            }
            controlPlaneAccessor = newControlPlaneConnection(this);
            configureControlPlaneOnInitialization();
        } finally {
            getControlClientTool().onControlPlaneChanged();
        }
    }
    
    public ControlPlaneClientApi getControlPlaneAccessor() {
        return controlPlaneAccessor;
    }
    
    /**
     * The first call logs at WARNING and sets the shared flag; every later call, from any session,
     * logs at FINER.
     */
    protected static void logWarningOnceOfFailedControlPlaneAccessor(String msg, Exception e) {
        LOG.log((controlPlaneAccessorFailed ? Level.FINER : Level.WARNING), msg, e);
        controlPlaneAccessorFailed = true;
    }

    public CdmControlClientTool getControlClientTool() {
        return controlClientTool;
    }

    /**
     * Address may be null, to auto-detect.
     */
    @Nullable("auto-detect")
    public InetAddress getPreferredLocalIpAddress() {
        SocketAddress controllerAddress = null;
        
        String enforcedAddress = getForceLocalIpAddress();
        if ((enforcedAddress != null) && (enforcedAddress.length() > 0)) {
            try {
                if (!enforcedAddress.contains(":"))
                    enforcedAddress = enforcedAddress + ":0"; // provide dummy port
                controllerAddress = new SocketAddress(enforcedAddress);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Unable to open preferred local IP address '" + enforcedAddress + "'; reverting to default: " + e, e);
            }
        }
        return ((controllerAddress != null) ? controllerAddress.getInetSocketAddress().getAddress() : null);
    }
    
    /**
     * Tries three sources in order: the forced address, then the HOSTNAME property resolved by
     * name, then NetworkUtil.findPreferredLocalIp4. An unresolvable HOSTNAME throws instead of
     * falling through to the last step.
     */
    public InetAddress getDefaultLocalIpAddress() {
        InetAddress result = getPreferredLocalIpAddress();
        if (result != null) return result;
        if (CloudsoftSystemProperties.HOSTNAME.isAvailable()) {
            try {
                result = InetAddress.getByName(CloudsoftSystemProperties.HOSTNAME.getValue());
                return result;
            } catch (UnknownHostException e) {
                throw ExceptionUtils.throwRuntime("Invalid hostname", e);
            }
        }
        
        return NetworkUtil.findPreferredLocalIp4();
    }

    /**
     * Preferences are plain JVM system properties. The getters below all go through this method,
     * so a subclass override changes them all.
     */
    protected String getPreference(String key) {
        return System.getProperty(key);
    }

    /**
     * Always false at this level.
     */
    public boolean getUsesHubLpps() {
        return false;
    }

    public String getRemoteControlPlaneUsername() {
        return getPreference(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_USERNAME);
    }

    public String getRemoteControlPlanePassword() {
        return getPreference(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_PASSWORD);
    }

    public String getRemoteControlPlaneUrl() {
        return getPreference(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_URL);
    }

    public String getForceLocalIpAddress() {
        return getPreference("cdm.prefs.local.ip");
    }

    /**
     * Get the session ID, lazily created from the class name, the session name and some random bits.
     */
    public synchronized String getSessionId() {
        // Synchronized so that concurrent first calls share one id. For a subclass Foo named
        // "demo", the result is "Foo-demo-" followed by makeRandomId(4).
        if (sessionIdInternal == null) {
            sessionIdInternal = ThreadStack.getSimpleClassName(getClass())+"-"+getName()+"-"+StringUtils.makeRandomId(4);
        }
        return sessionIdInternal;
    }

    /**
     * When no external IP is required, the slave is pointed at the default local IP with port 0.
     * The Monitor and Manager properties get the same address list, and the tool may add further
     * properties.
     */
    public PropertiesContext getPropertiesForSlaveNode(boolean requiresExternalIp) {
        PropertiesContext pc = new PropertiesContext();
        NodeId[] monitorAddresses = getMonitorAddresses(requiresExternalIp);

        if (!requiresExternalIp) {
            // override what to use for the externally-facing ip
            SocketAddress slaveAddress = new SocketAddress(getDefaultLocalIpAddress(), 0);
            pc.getProperties().add("networkNode.preferredSocketAddress", slaveAddress.getConstructionString());
        }
        LOG.fine("using "+Arrays.toString(monitorAddresses)+" for slave nodes to communicate to control/monitor");
        pc.getProperties().add("control.address.Monitor", JarUrlUtils.toStringUsingDefaultClassloadingContext(monitorAddresses));
        pc.getProperties().add("control.address.Manager", JarUrlUtils.toStringUsingDefaultClassloadingContext(monitorAddresses));
        
        getControlClientTool().addPropertiesForSlaveNode(pc);
        return pc;
    }

    /**
     * Takes the first entry, so an empty address array throws ArrayIndexOutOfBoundsException.
     */
    public NodeId getMonitorAddress(boolean requiresExternalIp) {
        return getMonitorAddresses(requiresExternalIp)[0];
    }

    /**
     * Requires a non-null accessor. With an override that has no port, the port of the first
     * contact address is appended: for example, override "host" with contact port 8080 gives
     * "host:8080". The cast requires that first address to be a SocketAddress.
     */
    public NodeId[] getMonitorAddresses(boolean requiresExternalIp) {
        NodeId[] monitorAddresses = getControlPlaneAccessor().getControlPlaneContactAddresses();
        
        String controlOverride = System.getProperty(CONTROL_NODE_ADDRESS_OVERRIDE_DEFINE);
        if (controlOverride!=null) {
            //override the root ip address given by the control plane
            //	used to route traffic through a firewall to the control node
            if(controlOverride.indexOf(':') < 0)
                controlOverride += ":"+((SocketAddress) monitorAddresses[0]).getInetSocketAddress().getPort();
            monitorAddresses = new NodeId[] { new BasicNodeId(new SocketAddress(controlOverride)) };
        }
        
        return monitorAddresses;
    }
    
    /**
     * Listener callback; it does nothing here.
     */
    public void onUserOnline(String userId, boolean isBot, NodeId contactAddress) {
        // ignore - may be overridden by subclass
    }
    
    public CdmClock getCurrentDemoClock() {
        return currentDemoClock;
    }
    
    public Map<NodeId, NodeRecord> getCachedNodeInfo() {
        return cachedNodeInfo;
    }
    
    public Map<String, SegmentRecord> getCachedSegmentRecords() {
        return cachedSegmentRecords;
    }

    /**
     * Unlike shutdown, this leaves the field pointing at the released accessor.
     */
    public void release() {
        if (getControlPlaneAccessor()!=null) getControlPlaneAccessor().release();
    }
}
