/*
 * Routes an LPP node's messages to a backup or a master processor and can switch from one to the
 * other at runtime. An Init control message is handled here: its payload becomes the properties
 * from which init starts the application's bundles, loads the client gateway factory, builds a
 * resilience processor, and then creates either a master processor (by class name) or a backup
 * processor. Until Init arrives, a placeholder delegate accepts only broadcast and management
 * mediation messages and discards them. promote later replaces the backup with a new master that
 * reuses the backup's route and resilience, and only then may injectMessages be called. Detach,
 * workrate queries and all other messages go to whichever delegate is current.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.MontereyAppFactoryLoader;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.network.resilience.noop.NoopResilienceLppProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.osgi.BundleManager;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Deals with the lifecycle of the backup/master LPP node processors, delegating messages to
 * whichever is currently active.
 */
@SuppressWarnings("unchecked")
public class DelegatingLppNodeProcessor implements MessageProcessor, NodeAttachable, WorkrateContributor {

	private static final Logger LOG = Logger.getLogger(DelegatingLppNodeProcessor.class.getName());
	
	/**
	 * These four fields are volatile so that a delegate swap made by init or promote is visible to
	 * other threads that route messages or read workrate.
	 */
	private volatile AbstractLppNodeProcessor masterProcessor;
	private volatile BackupLppNodeProcessor backupProcessor;
	private volatile MessageProcessor delegate = new UninitialisedLppMessageProcessor();
	private volatile boolean isMaster;
	
	/**
	 * The master class name and the Init properties are kept so that promote can build a master
	 * long after Init; promote rewrites two entries in initializationProps.
	 */
	private String masterProcessorClazz;
	private PropertiesContext initializationProps;
	private MontereyApplicationDescriptor appDescriptor;
	private LppClientGatewayFactory clientGatewayFactory;
	private BasicNode node;
	private BundleManager bundleManager;
	
	/**
	 * Switches the delegate processor over to a newly instantiated master processor (which has
	 * been initialised), reusing the backup processor's route and resilience.
	 */
	public void promote(final Serializable latestState, final NodeId expectedMaster, final SourceId lppId) {
		// A node may be promoted only once, and only if Init configured it as a backup.
		if (isMaster) {
			throw new IllegalStateException("Cannot promote when already master: node="+node.getAddress());
		}
		try {
			// The route is read from the backup before any change, so the new master continues on
			// the same downstream router and route id.
			NodeId targetRouter = backupProcessor.getTargetRouter();
			String routeId = backupProcessor.getRouteId();
			
			// replaceAtEnd overwrites the values that the master's init will read from
			// initializationProps, so the master uses the backup's route.
			initializationProps.getProperties().replaceAtEnd("downstreamRouterAddress", JarUrlUtils.toStringUsingDefaultClassloadingContext(targetRouter));
			initializationProps.getProperties().replaceAtEnd("routeId", routeId);
			
			// Tell the monitor that we are no longer a backup for this node
			node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newNodeTypeLostStatusMessage(Dmn1NodeType.LPP_BACKUP, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
			node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newNoLongerBackupStatusMessage(node.getAddress()), NodeCommunications.ControlDestination.MONITOR);

			masterProcessor = (AbstractLppNodeProcessor) node.getProperties().instantiate(masterProcessorClazz);
			// The delegate is switched before preAttach and init, while isMaster is set only after
			// init returns; if init throws, isMaster stays false and the delegate already points
			// at the new master.
			delegate = masterProcessor;
			masterProcessor.preAttach(node);
			// The backup's resilience processor is handed over and latestState seeds the master,
			// unlike the null state used in init.
			masterProcessor.init(initializationProps, latestState, clientGatewayFactory, lppId, backupProcessor.getResilience());
			isMaster = true;
			
		} catch (Exception e) {
			// promote declares no checked exceptions, so whatever is thrown here reaches callers
			// unchecked.
			throw ExceptionUtils.throwRuntime(e);
		}
	}
	
	public void injectMessages(final List<Message> partlyProcessedMsgs) {
		if (!isMaster) throw new IllegalStateException("Cannot inject messages when not master");
		
		// Relies on masterProcessor, which is set only by init with isMaster true or by promote.
		masterProcessor.injectMessages(partlyProcessedMsgs);
	}
	
	@Override
	public boolean acceptsMessage(Message msg) {
		// Init is always accepted, even by the placeholder delegate, because it is handled here
		// and never reaches the delegate.
		return Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.lpp.control.Init", msg) || 
				(delegate != null && delegate.acceptsMessage(msg));
	}

	@Override
	public void processMessage(Message msg) {
		String type = Dmn1MessageFactory.INSTANCE.getType(msg);
		if ("cloudsoft.dmn1.lpp.control.Init".equals(type)) {
			// Init must run on the node's control thread; this is checked only when assertions are
			// enabled.
			assert node.isControlThread();
			try {
				// The parsed properties are retained for promote, not just passed to init.
				initializationProps = node.getProperties().instantiateProperties(msg.getPayload());
				init(initializationProps);
			} catch (Exception e) {
				throw ExceptionUtils.throwRuntime(e);
			}
		} else {
			if (delegate != null) delegate.processMessage(msg);
		}
	}

	@Override
	public void preAttach(Node node) {
		// The node must be a BasicNode; its bundle manager is captured here because init and
		// postDetach both use it.
		this.node = (BasicNode) node;
		this.bundleManager = this.node.getBundleManager();
	}

	@Override
	public void postDetach(Node node) {
		try {
			if (delegate instanceof NodeAttachable) {
				((NodeAttachable)delegate).postDetach(node);
			}
		} finally {
			// Bundles are stopped in finally, so they stop even if the delegate's detach throws.
			bundleManager.stopAllBundles();
		}
	}

	@Override
	public void contributeWorkrateItems(WorkrateReport report) {
		// The placeholder is not a WorkrateContributor, so before Init nothing is reported.
		if (delegate instanceof WorkrateContributor) {
			((WorkrateContributor)delegate).contributeWorkrateItems(report);
		}
	}

	@Override
	public Collection<WorkrateItem> peekWorkrateItems() {
		if (delegate instanceof WorkrateContributor) {
			return ((WorkrateContributor)delegate).peekWorkrateItems();
		} else {
			return Collections.emptyList();
		}
	}

	private void init(PropertiesContext props) throws ReflectionUtils.ReflectionNotFoundException {
		// parseBoolean returns false for a missing value or anything but "true" (ignoring case),
		// so the node then becomes a backup.
		isMaster = Boolean.parseBoolean(props.getProperty("isMaster"));
		masterProcessorClazz = props.getProperty("lppMasterProcessorClass");
		appDescriptor = (MontereyApplicationDescriptor) props.instantiateFromKey("appDescriptor");
		
		String resilienceClass = props.getProperty("resilience.class");
		String resilienceReplicationMode = props.getProperty("resilience.replicationMode");
		SourceId lppId = (SourceId) props.instantiateFromKey("masterId");

		// Bundles are started before the gateway factory and the resilience class are loaded by
		// name.
		bundleManager.startBundles(appDescriptor.getBundles());
		clientGatewayFactory = newClientGatewayFactory();
		// A missing replication mode becomes null; an unknown name makes valueOf throw
		// IllegalArgumentException.
		ResilienceProcessor.LppResilienceProcessor resilience = instantiateResilience(resilienceClass, lppId, clientGatewayFactory, resilienceReplicationMode != null ? ResilienceReplicationMode.valueOf(resilienceReplicationMode) : null);

		if (isMaster) {
			// Only a master calls initAsMaster; a backup hands its resilience processor over
			// without it.
			resilience.initAsMaster(lppId);

			masterProcessor = (AbstractLppNodeProcessor) node.getProperties().instantiate(masterProcessorClazz);
			masterProcessor.preAttach(node);
			masterProcessor.init(props, null, clientGatewayFactory, lppId, resilience);
			// Here the delegate is assigned only after the master's init succeeds.
			delegate = masterProcessor;
		} else {
			backupProcessor = new BackupLppNodeProcessor();
			backupProcessor.preAttach(node);
			backupProcessor.init(props, resilience);
			delegate = backupProcessor;
		}
	}

	public LppClientGatewayFactory newClientGatewayFactory() {
		// Needs appDescriptor, so it can be called only after init has read it.
		return MontereyAppFactoryLoader.loadClientGatewayFactory(appDescriptor.getClientGatewayFactoryName(), node.getProperties());
	}

	private ResilienceProcessor.LppResilienceProcessor instantiateResilience(String resilienceClass, SourceId lppId, LppClientGatewayFactory appFactory, ResilienceReplicationMode replicationMode) {
		try {
			if (resilienceClass == null) {
				// With no configured class, a no-op resilience processor is used.
				return new NoopResilienceLppProcessor(node);
			} else {
				// A configured class must have a public constructor that takes the initialization
				// record; this processor is passed in that record.
				Class<? extends ResilienceProcessor.LppResilienceProcessor> clazz = node.getProperties().loadClass(resilienceClass);
				Constructor<? extends ResilienceProcessor.LppResilienceProcessor> constructor = clazz.getConstructor(
						new Class<?>[] {ResilienceProcessor.LppResilienceProcessorInitializationRecord.class});
				return constructor.newInstance(new ResilienceProcessor.LppResilienceProcessorInitializationRecord(node, this, appFactory, replicationMode));
			}
		} catch (Exception e) {
			// The failure is reported to the node before it is rethrown.
			node.error(e);
			throw ExceptionUtils.throwRuntime(e);
		}
	}

	
	/**
	 * Stands in before Init in both LPP processors.
	 */
	static class UninitialisedLppMessageProcessor implements MessageProcessor {

		private static final Collection<String> ACCEPTED_TYPES = Arrays.asList(new String[] {
			"cloudsoft.dmn1.mediation.Broadcast",
			"cloudsoft.dmn1.mediation.Management"
		});
		
		@Override
		public boolean acceptsMessage(Message msg) {
			// The type is read with BasicControlMessageFactory, unlike the Dmn1MessageFactory
			// checks in the outer classes.
			return ACCEPTED_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
		}

		@Override
		public void processMessage(Message msg) {
			// do nothing
		}
	}
}
