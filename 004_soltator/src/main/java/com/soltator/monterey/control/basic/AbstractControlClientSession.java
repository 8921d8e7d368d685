/*
 * Holds the state of one control-client session: its name, its owning tool, a demo clock, a lazily
 * built session id and caches of node and segment records. The control-plane connection comes from
 * the subclass through newControlPlaneConnection, is set up by
 * configureControlPlaneOnInitialization, and is swapped by resetControlPlaneAccessor, which also
 * empties both caches. Every path that installs a connection ends by calling the tool's
 * onControlPlaneChanged, so initialize must run before any of them. Local address, remote login
 * and monitor addresses are read from JVM system properties and fed into the properties handed to
 * slave nodes.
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
	
    private static final String CONTROL_NODE_ADDRESS_OVERRIDE_DEFINE = "cloudsoft.control.node.address.proxy";
    
    /**
     * So can log, at warning level, the first time the control client cannot contact the control-plane,
     * then at finer level for future contact-request failures.
     */
    private static boolean controlPlaneAccessorFailed = false;
    
    /**
     * Concurrent maps, so callers may read and write them while a reset clears them; both are
     * emptied when an existing connection is replaced.
     */
    private final Map<NodeId, NodeRecord> cachedNodeInfo = new ConcurrentHashMap<NodeId, NodeRecord>();
    private final Map<String, SegmentRecord> cachedSegmentRecords = new ConcurrentHashMap<String, SegmentRecord>();
    
    /**
     * Built on first call to getSessionId and then kept for the life of the session.
     */
    private String sessionIdInternal = null;

	private CdmControlClientTool controlClientTool;
	private CdmClock currentDemoClock;
	private String sessionName;
	/**
	 * Volatile, so readers that don't hold the lock still see the latest connection; null means no
	 * control plane is connected.
	 */
	private volatile ControlPlaneClientApi controlPlaneAccessor = null;
	
	protected abstract MontereyDeploymentDescriptorMarker getDeploymentDescriptor();
	
	/**
	 * Creates the control-plane connection - closing it is handled by {@link #release()}.
	 */
	protected abstract ControlPlaneClientApi newControlPlaneConnection(ProvisioningContext context);

	public AbstractControlClientSession() {
	}

	@Override
	public void initialize(String name, CdmControlClientTool controller) {
		this.sessionName = name;
		this.controlClientTool = controller;
		// Each initialize starts a fresh clock at the real current time with rate 1.
		this.currentDemoClock = new CdmClock();
	}
	
	@Override
	public ClassLoadingContext getClassLoaderContext() {
		// Before initialize sets the tool, this falls back to the default class loading context.
		return (controlClientTool != null) ? controlClientTool.getClassLoaderContext() : ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
	}
	
	@Override
	public void shutdown() {
		// Releases the connection and clears the field, unlike release(), which leaves the
		// released connection in place.
		if (controlPlaneAccessor != null) {
		    controlPlaneAccessor.release();
		    controlPlaneAccessor = null;
		}
	}
	
	@Override
	public String getName() {
		return sessionName;
	}

    /**
     * Expects controlPlaneAccessor to be set already; on any failure the field is set to null, so
     * callers see no connection rather than a half-initialized one.
     */
    protected void configureControlPlaneOnInitialization() {
        try {
            controlPlaneAccessor.initialize();
            // The session registers itself only after initialize succeeds, so a failed connection
            // never gets it as a listener.
            controlPlaneAccessor.registerListener(this);
            LOG.info("control client session connected using control plane "+getControlPlaneAccessor());
        } catch (InvalidConnectionException e) {
            logWarningOnceOfFailedControlPlaneAccessor(
                            "Could not initialise control plane accessor (rethrowing): "+e.getMessage(), e);
            // InvalidConnectionException is cleared and passed on to the caller, while every other
            // exception is only logged and swallowed.
            controlPlaneAccessor = null;
            throw e;
        } catch (Exception e) {
            logWarningOnceOfFailedControlPlaneAccessor(
                    "Could not initialise control plane accessor: "+e.getMessage(), e);
            controlPlaneAccessor = null;
        }
    }
	    
    /** 
     * attempts to set the control plane accessor; if it fails to connect this will
     * be logged AND null will be used.
     * 
     * @see #getControlPlaneAccessor()
     */
    protected void initControlPlaneAccessor() {
        try {
            // Only for the first connection; replacing an existing one goes through
            // resetControlPlaneAccessor, which releases the old one first.
            assert controlPlaneAccessor == null : "init when oldControlPlaneAccessor="+controlPlaneAccessor;
            controlPlaneAccessor = newControlPlaneConnection(this);
            configureControlPlaneOnInitialization();
        } finally {
            // Runs in finally, so the tool is told of the change even when creation or setup
            // throws.
            getControlClientTool().onControlPlaneChanged();
        }
    }

    @Override
    public synchronized void resetControlPlaneAccessor() {
        LOG.info("resetting control plane...");
        
        try {
            // Clears the shared failure flag so a failure after this reset is logged at WARNING
            // again.
            controlPlaneAccessorFailed = false;
            ControlPlaneClientApi oldControlPlaneAccessor = controlPlaneAccessor;
            if (oldControlPlaneAccessor != null) {
                // Deregistering before release stops the old connection from calling onUserOnline
                // on this session after it is dropped.
                oldControlPlaneAccessor.deregisterListener(this);
                oldControlPlaneAccessor.release();
                
                // if we change the control details then certainly the old node info won't be relevant
                getCachedSegmentRecords().clear();
                getCachedNodeInfo().clear();
            }
        
            controlPlaneAccessor = newControlPlaneConnection(this);
            configureControlPlaneOnInitialization();
        } finally {
            getControlClientTool().onControlPlaneChanged();
        }
    }

    /**
     * For accessing the control plane; null if there is no control plane connection.
     */
    @Override
    public ControlPlaneClientApi getControlPlaneAccessor() {
        return controlPlaneAccessor;
    }

    /**
     * The first call logs at WARNING and sets the flag; later calls log at FINER until
     * resetControlPlaneAccessor clears it. The flag is static, so it is shared by every session.
     */
    protected static void logWarningOnceOfFailedControlPlaneAccessor(String msg, Exception e) {
        LOG.log(controlPlaneAccessorFailed ? Level.FINER : Level.WARNING, msg, e);
        controlPlaneAccessorFailed = true;
    }

	@Override
	public CdmControlClientTool getControlClientTool() {
		return controlClientTool;
	}

	/**
	 * Returns the fixed local address if one has been requested.
	 * Otherwise returns null.
	 */
	@Nullable("auto-detect")
	public InetAddress getPreferredLocalIpAddress() {
		SocketAddress controllerAddress = null;
		String enforcedAddress = getForceLocalIpAddress();
		// Null or empty means no forced address, so the method returns null and callers
		// auto-detect.
		if(enforcedAddress != null && enforcedAddress.length() > 0) {
			try {
				if(!enforcedAddress.contains(":"))
					enforcedAddress += ":0";
				controllerAddress = new SocketAddress(enforcedAddress);
			} catch(Exception e) {
				// A value that cannot be parsed is logged and ignored, and null is returned.
				LOG.log(Level.WARNING, "Unable to open preferred local IP address '" + enforcedAddress + "'; reverting to default: "+e, e);
			}
		}
		return controllerAddress != null ? controllerAddress.getInetSocketAddress().getAddress() : null;
	}

	/**
	 * Local address that will be told to remote systems, rather than passively listening on the 
	 * network and finding an IP. It will either use the "cdm.prefs.local.ip" preference, or fallback
	 * to CloudsoftSystemProperties.HOSTNAME or NetworkUtil.findPreferredLocalIp4()
	 */
	public InetAddress getDefaultLocalIpAddress() {
		InetAddress result = getPreferredLocalIpAddress();
		
		if (result != null) {
			return result;
		}
		
		// An unresolvable HOSTNAME throws a runtime exception instead of falling back to the
		// detected local IPv4 address.
		if (CloudsoftSystemProperties.HOSTNAME.isAvailable()) {
			try {
				result = InetAddress.getByName(CloudsoftSystemProperties.HOSTNAME.getValue());
				return result;
			} catch (UnknownHostException e) {
				throw ExceptionUtils.throwRuntime("Invalid hostname", e);
			}
		} else {
			return NetworkUtil.findPreferredLocalIp4();
		}
	}
    
    /**
     * Every preference is read from JVM system properties; a subclass can override this to use
     * another source.
     */
    protected String getPreference(String key) {
        return System.getProperty(key);
    }

    @Override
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
	
	@Override
	public synchronized String getSessionId() {
		if (sessionIdInternal == null) {
			// The simple class name and session name make the id readable, and the random suffix
			// from makeRandomId sets apart sessions with the same name.
			sessionIdInternal = ThreadStack.getSimpleClassName(getClass()) + "-" + getName() + "-" + StringUtils.makeRandomId(4);
		}
		return sessionIdInternal;
	}

    @Override
    public PropertiesContext getPropertiesForSlaveNode(boolean requiresExternalIp) {
		PropertiesContext pc = new PropertiesContext();
		
		NodeId[] monitorAddresses = getMonitorAddresses(requiresExternalIp);

		// A slave node that needs an external IP gets no preferred socket address; otherwise it
		// binds to the default local address with port 0.
		if (!requiresExternalIp) {
			SocketAddress slaveAddress = new SocketAddress(getDefaultLocalIpAddress(), 0);
			pc.getProperties().add("networkNode.preferredSocketAddress", slaveAddress.getConstructionString());
		}
		LOG.fine("using "+Arrays.toString(monitorAddresses)+" for slave nodes to communicate to control/monitor");
		
		// Monitor and Manager are both given the same address list.
		pc.getProperties().add("control.address.Monitor", JarUrlUtils.toStringUsingDefaultClassloadingContext(monitorAddresses));
		pc.getProperties().add("control.address.Manager", JarUrlUtils.toStringUsingDefaultClassloadingContext(monitorAddresses));
		
		// The tool adds its own entries last, after the addresses are set.
		getControlClientTool().addPropertiesForSlaveNode(pc);

		return pc;
	}
    
    public NodeId getMonitorAddress(boolean requiresExternalIp) {
        // Takes the first entry of getMonitorAddresses.
        return getMonitorAddresses(requiresExternalIp)[0];
    }
    
    public NodeId[] getMonitorAddresses(boolean requiresExternalIp) {
    	NodeId[] monitorAddresses = getControlPlaneAccessor().getControlPlaneContactAddresses();
        String controlOverride = System.getProperty(CONTROL_NODE_ADDRESS_OVERRIDE_DEFINE);
        // An override replaces the whole contact list with one address.
        if (controlOverride != null) {
            // An override without a port takes the port of the first contact address, which is
            // cast to SocketAddress; e.g. "host1" with a first contact on port 9000 becomes
            // "host1:9000".
            if (controlOverride.indexOf(':') < 0) {
                controlOverride = controlOverride + ":" + ((SocketAddress)monitorAddresses[0]).getInetSocketAddress().getPort();
            }
            monitorAddresses = new NodeId[] {new BasicNodeId(new SocketAddress(controlOverride))};
        }
        return monitorAddresses;
    }
    
    @Override
    public void onUserOnline(String userId, boolean isBot, NodeId contactAddress) {
        //ignore 
    }

    @Override
    public CdmClock getCurrentDemoClock() {
        return currentDemoClock;
    }
    
    @Override
    public Map<NodeId, NodeRecord> getCachedNodeInfo() {
        return cachedNodeInfo;
    }
    
    @Override
    public Map<String, SegmentRecord> getCachedSegmentRecords() {
        return cachedSegmentRecords;
    }
    
    @Override
    public void release() {
        if (getControlPlaneAccessor() != null)
            getControlPlaneAccessor().release();
    }
}
