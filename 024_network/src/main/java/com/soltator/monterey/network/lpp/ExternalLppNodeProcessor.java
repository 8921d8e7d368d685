/*
 * Runs an LPP node that is always master, with no backup lifecycle and no bundle handling. Until
 * an Init control message arrives, a placeholder delegate accepts only broadcast and management
 * mediation messages and discards them. On Init, init points the node's manager and monitor
 * control addresses at the values in the Init properties, builds a resilience processor and
 * initialises it as master, then creates and initialises the master processor named in those
 * properties. After that, ordinary messages, detach and workrate queries are all delegated to the
 * master.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.network.resilience.noop.NoopResilienceLppProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.collections.KeyValuePairList;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Logger;

/**
 * Does *not* deal with the lifecycle of any backup LPP processor; always runs as master.
 */
@SuppressWarnings("unchecked")
public class ExternalLppNodeProcessor implements MessageProcessor, NodeAttachable, WorkrateContributor {

	private static final Logger LOG = Logger.getLogger(ExternalLppNodeProcessor.class.getName());
	
	/**
	 * Supplied at construction, whereas the delegating processor loads its factory from an
	 * application descriptor.
	 */
	private final LppClientGatewayFactory clientGatewayFactory;
	
	/**
	 * Reuses the delegating processor's placeholder, so behaviour before Init is the same in both.
	 */
	private volatile MessageProcessor delegate = new DelegatingLppNodeProcessor.UninitialisedLppMessageProcessor();
	
	private BasicNode node;
	
	public ExternalLppNodeProcessor(LppClientGatewayFactory clientGatewayFactory) {
		this.clientGatewayFactory = clientGatewayFactory;
	}
	
	@Override
	public boolean acceptsMessage(Message msg) {
		// Init is always accepted here, since it is handled by this class and never passed to the
		// delegate.
		return Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.lpp.control.Init", msg) || 
				(delegate != null && delegate.acceptsMessage(msg));
	}

	@Override
	public void processMessage(Message msg) {
		String type = Dmn1MessageFactory.INSTANCE.getType(msg);
		if ("cloudsoft.dmn1.lpp.control.Init".equals(type)) {
			// Init must arrive on the control thread; checked only when assertions are enabled.
			assert node.isControlThread();
			try {
				// The parsed properties are used once and not kept, because this class never
				// promotes.
				init(node.getProperties().instantiateProperties(msg.getPayload()));
			} catch (Exception e) {
				throw ExceptionUtils.throwRuntime(e);
			}
		} else {
			if (delegate != null) delegate.processMessage(msg);
		}
	}

	@Override
	public void preAttach(Node node) {
		this.node = (BasicNode) node;
	}

	@Override
	public void postDetach(Node node) {
		// Unlike the delegating processor, no bundles are stopped on detach.
		if (delegate instanceof NodeAttachable) {
			((NodeAttachable)delegate).postDetach(node);
		}
	}

	@Override
	public void contributeWorkrateItems(WorkrateReport report) {
		if (delegate instanceof WorkrateContributor) {
			((WorkrateContributor)delegate).contributeWorkrateItems(report);
		}
	}

	@Override
	public Collection<WorkrateItem> peekWorkrateItems() {
		// Before Init the placeholder is the delegate, so an empty list is returned.
		if (delegate instanceof WorkrateContributor) {
			return ((WorkrateContributor)delegate).peekWorkrateItems();
		} else {
			return Collections.emptyList();
		}
	}

	private void init(PropertiesContext props) throws ReflectionUtils.ReflectionNotFoundException {
		String masterProcessorClazz = props.getProperty("lppMasterProcessorClass");
		String resilienceClass = props.getProperty("resilience.class");
		String resilienceReplicationMode = props.getProperty("resilience.replicationMode");
		String managerNodeId = props.getProperty("managerAddress");
		String monitorNodeId = props.getProperty("monitorAddress");
		// The master id is used both to initialise resilience as master and to initialise the
		// master processor.
		SourceId lppId = (SourceId) props.instantiateFromKey("masterId");

		LOG.info("Initializing manager/monitor address: manager="+managerNodeId+"; monitor="+monitorNodeId);
		
		KeyValuePairList<String,String> newProps = new StringKeyValuePairArrayList(
				new StringKeyValuePair("control.address.Manager", managerNodeId),
				new StringKeyValuePair("control.address.Monitor", monitorNodeId));
		// The manager and monitor addresses are set on the node before resilience and the master
		// processor are created.
		node.replaceProperties(newProps);

		// A missing replication mode becomes null; an unknown name makes valueOf throw
		// IllegalArgumentException.
		ResilienceProcessor.LppResilienceProcessor resilience = instantiateResilience(resilienceClass, lppId, clientGatewayFactory, resilienceReplicationMode != null ? ResilienceReplicationMode.valueOf(resilienceReplicationMode) : null);
		resilience.initAsMaster(lppId);
		
		AbstractLppNodeProcessor masterProcessor = (AbstractLppNodeProcessor) node.getProperties().instantiate(masterProcessorClazz);
		masterProcessor.preAttach(node);
		masterProcessor.init(props, null, clientGatewayFactory, lppId, resilience);
		// The delegate is switched only after the master's init returns, so if init throws the
		// placeholder stays in place.
		delegate = masterProcessor;
	}

	private ResilienceProcessor.LppResilienceProcessor instantiateResilience(String resilienceClass, SourceId lppId, LppClientGatewayFactory appFactory, ResilienceReplicationMode replicationMode) {
		try {
			if (resilienceClass == null) {
				// With no configured resilience class, a no-op resilience processor is used.
				return new NoopResilienceLppProcessor(node);
			} else {
				Class<? extends ResilienceProcessor.LppResilienceProcessor> clazz = node.getProperties().loadClass(resilienceClass);
				Constructor<? extends ResilienceProcessor.LppResilienceProcessor> constructor = clazz.getConstructor(
						new Class<?>[] {ResilienceProcessor.LppResilienceProcessorInitializationRecord.class});
				// The record is built without this processor, unlike the one built by the
				// delegating processor.
				return constructor.newInstance(
						new ResilienceProcessor.LppResilienceProcessorInitializationRecord(node, appFactory, replicationMode));
			}
		} catch (Exception e) {
			// The failure is reported to the node before it is rethrown unchecked.
			node.error(e);
			throw ExceptionUtils.throwRuntime(e);
		}
	}
}
