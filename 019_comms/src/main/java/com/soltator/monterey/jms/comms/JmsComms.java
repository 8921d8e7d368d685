/*
 * Carries pub-sub messages over JMS: publish lazily builds a producer for each topic and router
 * pair and sends the message as an ObjectMessage, while addSubscriptions builds a consumer for
 * each topic and upstream pair whose listener unwraps incoming messages and injects them into the
 * wrapped communications. One started connection and one session are cached per address and shared
 * by all producers and consumers for that address. Locks nest as producers or consumers, then
 * sessions, then connections. After dispose, publishing and subscription changes throw
 * IllegalStateException.
 */
package com.soltator.monterey.jms.comms;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.PubSubCommunications;
import com.soltator.monterey.comms.basic.DelegatingComms;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.util.StringUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.logging.LoggingUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

/**
 * Implementation of pub-sub communications over JMS.
 * 
 * The addressConnectionFactory will be queried for the appropriate connection 
 * factory per address.
 */
public class JmsComms extends DelegatingComms implements PubSubCommunications, WorkrateContributor {

	private static final Logger LOG = LoggingUtils.getLogger(JmsComms.class);

	private final AddressConnectionFactory addressConnectionFactory;
	/**
	 * Keyed by address; each connection gets a random client id and is started before being
	 * cached, so consumers created on it receive messages at once.
	 */
	private final HashMap<Address, Connection> connections = new HashMap<Address, Connection>();
	/**
	 * One non-transacted, auto-acknowledge session per address, shared by every producer and
	 * consumer created for that address.
	 */
	private final HashMap<Address, Session> sessions = new HashMap<Address, Session>();
	
	/**
	 * Topic, then router; inner maps are created on demand and are only emptied by dispose.
	 */
	private final Map<String, Map<Address, JmsProducer>> producers = new HashMap<String, Map<Address, JmsProducer>>();
	/**
	 * Topic, then upstream router; removeSubscriptions drops a topic's inner map once it becomes
	 * empty.
	 */
	private final Map<String, Map<Address, JmsConsumer>> consumers = new HashMap<String, Map<Address, JmsConsumer>>();

	/**
	 * Set before any lock is taken in dispose, so a caller already waiting on a lock fails in
	 * disposeCheck instead of rebuilding resources that dispose has just cleared.
	 */
	private final AtomicBoolean isDisposed = new AtomicBoolean(false);
	
	public static interface JmsCommsFactory {
		JmsComms newInstance(Communications.InjectableCommunications comms, AddressConnectionFactory addressConnectionFactory);
	}
	
	public static JmsCommsFactory FACTORY = new JmsCommsFactory() {
		public JmsComms newInstance(Communications.InjectableCommunications comms, AddressConnectionFactory addressConnectionFactory) {
			return new JmsComms(comms, addressConnectionFactory);
		}
	};
	
	/**
	 * Overrides createTopic, so producers and consumers alike use a queue named after the topic
	 * instead of a topic.
	 */
	public static JmsCommsFactory FACTORY_USING_QUEUES = new JmsCommsFactory() {
		@Override
		public JmsComms newInstance(Communications.InjectableCommunications comms, AddressConnectionFactory addressConnectionFactory) {
			return new JmsComms(comms, addressConnectionFactory) {
				@Override
				protected Destination createTopic(Session session, String topic) throws JMSException {
					return session.createQueue(topic);
				}
			};
		}
	};
	
	public JmsComms(Communications.InjectableCommunications comms, AddressConnectionFactory addressConnectionFactory) {
		super(comms);

		this.addressConnectionFactory = addressConnectionFactory;
	}
	
	/**
	 * Called by both the JmsProducer and JmsConsumer constructors to turn a topic name into a
	 * destination.
	 */
	protected Destination createTopic(Session session, String topic) throws JMSException {
		return session.createTopic(topic);
	}
	
	/**
	 * Called while the producers lock is held.
	 */
	protected JmsProducer newProducer(String topic, Address router, Session session) {
		return new JmsProducer(topic, session, router);
	}
	
	/**
	 * Called while the consumers lock is held.
	 */
	protected JmsConsumer newJmsConsumer(String topic, Address upstream, Session session) {
		return new JmsConsumer(topic, session, upstream);
	}
	
	/**
	 * @see PubSubCommunications.addSubscriptions
	 */
	public final void addSubscriptions(Collection<String> topics, Collection<? extends Address> upstreamRouters) {
		// Holding the consumers lock across getSession means the lock order is consumers, then
		// sessions, then connections, matching dispose.
		synchronized (consumers) {
			disposeCheck();
			
			for (String topic : topics) {
				Map<Address, JmsConsumer> upstreamConsumers = consumers.get(topic);
				if (upstreamConsumers == null) {
					upstreamConsumers = new HashMap<Address, JmsConsumer>();
					consumers.put(topic, upstreamConsumers);
				}
				// An existing consumer is kept, so repeating a subscription, or listing the same
				// pair twice, still leaves one consumer; e.g. topics {a} with routers {r1, r1}
				// creates one consumer.
				for (Address upstream : upstreamRouters) {
					JmsConsumer consumer = upstreamConsumers.get(upstream);
					if (consumer == null) {
						Session session = getSession(upstream);
						consumer = newJmsConsumer(topic, upstream, session);
						upstreamConsumers.put(upstream, consumer);
					}
				}
			}
		}
	}

	/**
	 * @see PubSubCommunications.removeSubscriptions
	 */
	public final void removeSubscriptions(Collection<String> topics, Collection<? extends Address> upstreamRouters) {
		synchronized (consumers) {
			disposeCheck();
			
			for (String topic : topics) {
				Map<Address, JmsConsumer> upstreamConsumers = consumers.get(topic);
				if (upstreamConsumers != null) {
					for (Address upstream : upstreamRouters) {
						// Pairs that were never subscribed are silently ignored.
						JmsConsumer consumer = upstreamConsumers.remove(upstream);
						if (consumer != null) {
							if (LOG.isLoggable(Level.FINER)) LOG.finer("JmsComms removing consumer="+consumer+"; topic="+topic+"; broker="+upstream+"; comms="+getAddress());
							consumer.dispose();
						}
					}
					// Prevents topics with no consumers from lingering as empty map entries.
					if (upstreamConsumers.isEmpty()) {
						consumers.remove(topic);
					}
				}
			}
		}
	}

	/**
	 * @see PubSubCommunications.publish
	 */
	public final void publish(String topic, Address router, Message msg) {
		// Throws IllegalStateException if disposed; otherwise creates the producer and, if needed,
		// its session and connection on first use.
		JmsProducer producer = getProducer(topic, router);
		
		// Runs before the send, so it is called even when the send then throws.
		noteMessageSent();
		producer.sendMessage(msg);
	}

	public void dispose() {
		// Superclass disposal runs first, before the flag is set and JMS resources are closed.
		super.dispose();
		
		isDisposed.set(true);
		
		synchronized (producers) {
			for (Map<Address, JmsProducer> downstreamProducers : producers.values()) {
				for (JmsProducer producer : downstreamProducers.values()) {
					producer.dispose();
				}
			}
			producers.clear();
		}
		synchronized (consumers) {
			for (Map<Address, JmsConsumer> upstreamConsumers : consumers.values()) {
				for (JmsConsumer consumer : upstreamConsumers.values()) {
					consumer.dispose();
				}
			}
			consumers.clear();
		}

		// Sessions then connections, the same order getSession uses; closing a JMS connection also
		// closes the sessions created from it.
		synchronized (sessions) {
			synchronized (connections) {
				for (Connection connection : connections.values()) {
					try {
						connection.close();
					} catch (JMSException e) {
						LOG.log(Level.WARNING, "Problem closing JMS connection "+connection+": "+e, e);
					}
				}
			}
			// Both maps are cleared even if some connections failed to close, since close failures
			// are only logged.
			sessions.clear();
			connections.clear();
		}
	}

	private final void disposeCheck() {
		if (isDisposed.get()) {
			throw new IllegalStateException("JmsComms is Disposed");
		}
	}
	
	private final JmsProducer getProducer(String topic, Address router) {
		synchronized (producers) {
			disposeCheck();
			
			Map<Address, JmsProducer> downstreamProducers = producers.get(topic);
			if (downstreamProducers == null) {
				downstreamProducers = new HashMap<Address, JmsProducer>();
				producers.put(topic, downstreamProducers);
			}
			JmsProducer result = downstreamProducers.get(router);
			if (result == null) {
				Session session = getSession(router);
				result = newProducer(topic, router, session);
				downstreamProducers.put(router, result);
			}
			return result;
		}
	}
	
	/**
	 * On first use for an address, a session is created from that address's connection, which
	 * getConnection may itself create.
	 */
	private final Session getSession(Address address) {
		synchronized (sessions) {
			disposeCheck();

			Session result = sessions.get(address);
			if (result == null) {
				try {
					Connection connection = getConnection(address);
					result = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					sessions.put(address, result);
					LOG.info("JMS Comms: Created session "+result+", from connection"+connection);
				} catch (JMSException e) {
					// JMS failures leave nothing cached, so a later call retries creation.
					throw ExceptionUtils.throwRuntime(e);
				}
			}
			return result;
		}
	}
	
	private final Connection getConnection(Address address) {
		synchronized (connections) {
			disposeCheck();

			Connection result = connections.get(address);
			if (result == null) {
				try {
					ConnectionFactory connectionFactory = addressConnectionFactory.getConnectionFactoryForAddress(address);
					result = connectionFactory.createConnection();
					// JMS requires the client id to be set right after the connection is created
					// and before other use; eight random characters keep ids distinct between
					// connections.
					result.setClientID("client-"+StringUtils.makeRandomId(8));
					// Without starting, consumers on this connection would not be delivered any
					// messages.
					result.start();
					connections.put(address, result);
					LOG.info("JMS Comms: Created connection"+result+", from connectionFactory "+connectionFactory);
				} catch (JMSException e) {
					throw ExceptionUtils.throwRuntime(e);
				}
			}
			return result;
		}
	}
	
	/**
	 * Wraps one MessageProducer bound to a topic destination on the shared session for its router.
	 */
	protected final class JmsProducer {
		
		private final MessageProducer producer;
		private final Session session;
		private final String topic;
		private final Address router;

		JmsProducer(String topic, Session session, Address router) {
			this.topic = topic;
			this.router = router;
			try {
				this.session = session;
				Destination destination = createTopic(session, topic);
				this.producer = session.createProducer(destination);
				// Persistent delivery asks the provider to keep messages across broker restarts.
				producer.setDeliveryMode(DeliveryMode.PERSISTENT);
			} catch (JMSException e) {
				throw ExceptionUtils.throwRuntime(e);
			}
		}
		
		public MessageProducer getProducer() {
			return producer;
		}
		
		void sendMessage(Message msg) {
			try {
				if (LOG.isLoggable(Level.FINEST)) LOG.finest("JmsComms publishing message via "+toString()+"; comms="+getAddress()+"; msg="+msg);
				// The whole Message object becomes the ObjectMessage payload, so it must be
				// serializable; the shared session is used from whichever thread calls publish.
				producer.send(session.createObjectMessage(msg));
			} catch (JMSException e) { throw ExceptionUtils.throwRuntime(e); }
		}

		void dispose() {
			try { producer.close(); } 
			catch (JMSException e) {
				LOG.log(Level.WARNING, "Problem closing JMS MessageProducer "+producer+": "+e, e);
			}
		}
		
		@Override
		public String toString() {
			return "Producer "+topic+"@"+router;
		}
	}
	
	/**
	 * Wraps one MessageConsumer whose listener feeds received messages into the wrapped
	 * communications.
	 */
	private final class JmsConsumer {
		
		private final MessageConsumer consumer;
		private final String topic;
		private final Address router;

		JmsConsumer(String topic, Session session, Address router) {
			this.topic = topic;
			this.router = router;
			try {
				// toString is safe here because it only reads topic and router, which are already
				// assigned.
				if (LOG.isLoggable(Level.FINER)) LOG.finer("JmsComms registering consumer "+toString()+"; comms="+getAddress());
				Destination destination = createTopic(session, topic);
				this.consumer = session.createConsumer(destination);
				// The listener runs on the provider's delivery thread; a message that is not an
				// ObjectMessage holding a Message causes a ClassCastException, which is rethrown
				// as a runtime exception.
				consumer.setMessageListener(new MessageListener() {
					public void onMessage(javax.jms.Message message) {
						try {
							Message cdmMessage = (Message) ((ObjectMessage) message).getObject();
							if (LOG.isLoggable(Level.FINEST)) LOG.finest("JmsComms received message via "+toString()+"; comms="+getAddress()+"; msg="+cdmMessage);
							// Hands the unwrapped message to the wrapped communications, the same
							// path locally injected messages take.
							comms.injectMessage(cdmMessage);
						} catch (Exception e) {
							throw ExceptionUtils.throwRuntime(e);
						}
					}
				});
			} catch (JMSException e) { throw ExceptionUtils.throwRuntime(e); }
		}
		
		public void dispose() {
			// Close failures are only logged, so dispose and removeSubscriptions go on past a
			// failing consumer.
			try { consumer.close(); }
			catch (JMSException e) {
				LOG.log(Level.WARNING, "Problem closing JMS MessageConsumer "+consumer+": "+e, e);
			}
		}
		
		@Override
		public String toString() {
			return "Consumer "+topic+"@"+router;
		}
	}
}
