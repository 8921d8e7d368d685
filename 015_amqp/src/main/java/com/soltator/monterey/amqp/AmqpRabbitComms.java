/*
 * Carries pub/sub traffic through a RabbitMQ broker and passes every other communications call to
 * the wrapped injectable comms. Each router address maps to one cached connection and channel,
 * created lazily by getConnection/getChannel under the openConnections lock and closed together in
 * dispose. publish sends serialised messages to the exchange named after the router, with the
 * topic as routing key. addSubscriptions declares that exchange and a queue named after this node,
 * then consumes the queue and binds it per topic. Deliveries are deserialised and injected into
 * the wrapped comms.
 */
package com.soltator.monterey.amqp;

import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.PubSubCommunications;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.monterey.comms.basic.BasicPreSerializedMessage;
import com.soltator.monterey.comms.basic.DelegatingComms;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.util.Loggers;
import com.soltator.util.exception.RuntimeWrappedException;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConnectionParameters;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pub/sub communications over AMQP (RabbitMQ); everything else is delegated
 * to the wrapped injectable communications, into which received messages are injected.
 */
public class AmqpRabbitComms extends DelegatingComms implements PubSubCommunications, WorkrateContributor {

    private static final Logger LOG = Loggers.getLogger(AmqpRabbitComms.class);

    public AmqpRabbitComms(Communications.InjectableCommunications comms) {
        super(comms);
    }

    private String userName = "guest";
    private String password = "guest"; 
    /**
     * The broker, as "host[:port][,host[:port]...]", from system property
     * {@value #BROKER_HOSTS_PROPERTY}; the development broker by default.
     */
    public static final String BROKER_HOSTS_PROPERTY = "com.soltator.monterey.amqp.hosts";
    /**
     * Parsed once when each instance is built, so a later change to the system property affects
     * only instances created afterwards.
     */
    private Address[] hostName = Address.parseAddresses(System.getProperty(BROKER_HOSTS_PROPERTY, "dev.rabbitmq.com"));
    private int portNumber = 5672;    
    
    // address we are connecting *to*
    Map<com.soltator.monterey.comms.api.Address, Connection> openConnections = new LinkedHashMap<com.soltator.monterey.comms.api.Address, Connection>();
    /**
     * Holds the channel created with each connection under the same router key; both maps are
     * guarded by the openConnections monitor, and insertion order fixes the order dispose closes
     * connections in.
     */
    Map<com.soltator.monterey.comms.api.Address, Channel> openChannels = new LinkedHashMap<com.soltator.monterey.comms.api.Address, Channel>();    


    /**
     * Returns the cached connection for a router address or opens a new one; every connection goes
     * to the configured broker addresses, and the router address only selects the cache entry. A
     * new connection gets one channel stored under the same key, which getChannel relies on.
     */
    Connection getConnection(com.soltator.monterey.comms.api.Address address) {
        synchronized (openConnections) {
            Connection conn = openConnections.get(address);
            if (conn!=null) {
                return conn;
            }

            if (LOG.isLoggable(Level.FINE)) LOG.fine("AMQP opening connection to "+address);

            ConnectionParameters params = new ConnectionParameters();
            params.setUsername(userName); 
            params.setPassword(password); 
            params.setVirtualHost("/");
            // A heartbeat of zero asks the broker for no heartbeats, so idle connections are not
            // probed.
            params.setRequestedHeartbeat(0);
            ConnectionFactory factory = new ConnectionFactory(params);
            try {
                conn = factory.newConnection(hostName, portNumber);
                openConnections.put(address, conn);
                Channel channel = conn.createChannel();
                openChannels.put(address, channel);
                return conn;
            } catch (IOException e) {
                throw new RuntimeWrappedException("cannot open AMQP connection to "+address, e);
            }
        }
    }

    /**
     * Holds the same lock as getConnection and calls it while holding it; Java monitors are
     * reentrant, so this cannot deadlock, and check-then-create stays atomic across threads.
     */
    Channel getChannel(com.soltator.monterey.comms.api.Address address) {
        synchronized (openConnections) {
            Channel chan = openChannels.get(address);
            if (chan!=null) {
                return chan;
            }
            
            // ensure connection exists
            getConnection(address);
            chan = openChannels.get(address);
            // Reached only when a connection is cached without a channel; the IOException is
            // raised here so it is wrapped like the other failures.
            if (chan==null) {
                try {
                    throw new IOException("connection missing its channel");
                } catch (IOException e) {
                    throw new RuntimeWrappedException("cannot open AMQP channel with "+address, e);
                }
            }
            
            return chan;
        }
    }

    @Override
    public void addSubscriptions(Collection<String> topics, Collection<? extends com.soltator.monterey.comms.api.Address> upstreamRouters) {
        // on the upstream:
        //   each subscription/channel creates an exchange and a queue on the upstream
        //
        // on this (downstream):
        //   each subscription/channel creates a callback, connected to an injectMessage
        String me = getAddress().toString();
        
        if (LOG.isLoggable(Level.FINER)) LOG.finer("AMQP adding subscriptions for "+getAddress()+" to "+topics+" at "+upstreamRouters);
        
        // Runs once per router and topic pair, so two routers and three topics give six declare,
        // consume and bind rounds; the first IOException stops the remaining pairs.
        for (com.soltator.monterey.comms.api.Address r : upstreamRouters) {
            for (String topic : topics) {
                try {
                    Channel channel = getChannel(r);
                    String upstream = r.toString();
                    // A direct exchange routes a message only to queues whose binding key equals
                    // its routing key, and publish uses the topic as routing key, so a
                    // subscription sees only its exact topic.
                    channel.exchangeDeclare(upstream, "direct");
                    // The queue is named after this node's address, so every topic subscribed
                    // through any router uses one queue name.
                    channel.queueDeclare(getAddress().toString());
                    
                    // With no-ack consumption the broker counts a message as handled once
                    // delivered, so one whose handling fails is not redelivered.
                    boolean noAck = true;
                    channel.basicConsume(getAddress().toString(), noAck,
                        new DefaultConsumer(channel) {
                            @Override
                            public void handleDelivery(String consumerTag,
                                    Envelope envelope, AMQP.BasicProperties properties,
                                    byte[] body)
                                    throws IOException {
                                
                                if (LOG.isLoggable(Level.FINER)) LOG.finer("AMQP received at "+getAddress()+" message on "+envelope.getRoutingKey()+" from "+envelope.getExchange()+", length "+body.length);
                                
                                Message message = serialisation.readMessage(new ByteArrayInputStream(body), null);
                                comms.injectMessage(message);
                            }
                    });
                    
                    // Binding comes after the consumer is registered, so a consumer is already
                    // attached when messages for the topic start being routed into the queue.
                    channel.queueBind(me, upstream, topic);
                } catch (IOException e) {
                    throw new RuntimeWrappedException("cannot open AMQP connection for "+topic+" to "+r, e);
                }    
            }
        }
    }
    
    /**
     * Only removes topic bindings; the queue, exchange, consumer and connection remain, and
     * getChannel opens a connection if none is cached.
     */
    @Override
    public void removeSubscriptions(Collection<String> topics, Collection<? extends com.soltator.monterey.comms.api.Address> upstreamRouters) {
        String me = getAddress().toString();
        if (LOG.isLoggable(Level.FINER)) LOG.finer("AMQP removing subscriptions for "+getAddress()+" to "+topics+" at "+upstreamRouters);
        for (com.soltator.monterey.comms.api.Address r : upstreamRouters) {
            for (String topic : topics) {
                Channel channel = getChannel(r);
                try {
                    channel.queueUnbind(me, r.toString(), topic);
                } catch (IOException e) {
                    throw new RuntimeWrappedException("cannot unsubscribe on AMQP queue for "+topic+" at "+r, e);
                }
            }
        }
    }

    BasicMessageSerialisation serialisation = new BasicMessageSerialisation();
    @Override
    public void publish(String topic, com.soltator.monterey.comms.api.Address router, Message msg) {
        Channel channel = getChannel(router);
        try {
            // Serialised once; the same bytes give the logged length and the published body, and
            // null properties leave content type and delivery mode unset.
            BasicPreSerializedMessage mb = new BasicPreSerializedMessage(msg, serialisation);
            if (LOG.isLoggable(Level.FINER)) LOG.finer("AMQP "+getAddress()+" publishing on "+topic+" at "+router+", msg "+msg+", length "+mb.getCachedSerialization().length);
            channel.basicPublish(router.toString(), topic, null, mb.getCachedSerialization());
        } catch (IOException e) {
            throw new RuntimeWrappedException("cannot send to AMQP router "+router, e);
        }
    }

    @Override
    public void dispose() {
        // The wrapped comms are disposed first; if any close throws, the exception escapes before
        // the remaining connections are closed and before both maps are cleared.
        super.dispose();
        synchronized (openConnections) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("AMQP closing all connections ("+openConnections+")");
            for (Connection c : openConnections.values()) {
                try {
                    c.close();
                } catch (IOException e) {
                    throw new RuntimeWrappedException("cannot close connection "+c, e);
                }
            }
            openConnections.clear();
            openChannels.clear();
        }
    }
    
}
