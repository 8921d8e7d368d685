/*
 * Wraps a Communications delegate so that sends to an AddressWithLocation destination are delayed
 * by a per-location latency taken from a replaceable map. The factories pick a pub-sub subclass
 * when the delegate supports it and choose between latency and no-latency mode. In latency mode
 * the node's own address is wrapped with its location and a DelayedExecutor carries delayed sends;
 * each send looks up the destination's latency, then schedules the delegate call or runs it at
 * once, unwrapping the destination either way. Receiving, counters, workrate and injection pass
 * straight through, and dispose stops the executor before the delegate.
 */
package com.soltator.monterey.comms.simlatency;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.PubSubCommunications;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.util.condition.Consumer;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.CallbackWithResult;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * For adding a simulation of latency on a downstream {@link Communications} instance.
 * 
 * Location is represented by a string, such as <code>us-east</code> or <code>eu</code>.
 * {@link AddressWithLocation} is used to embed a location of an address inside the address.
 */
public class SimulatedLatencyCommunications implements Communications, Communications.InjectableCommunications, WorkrateContributor {
    
    private final Communications delegate;
    private final DelayedExecutor executor;
    private final Address address;
    private final boolean useLatency;
    /**
     * Volatile and replaced as a whole by updateLatencies, so senders see either the old map or
     * the new one, never a half-built one.
     */
    private volatile Map<String, Integer> latencies;

    /**
     * No-latency mode has no executor and keeps the delegate's own address, so every send runs at
     * once in the caller's thread.
     */
    public static SimulatedLatencyCommunications newInstanceCompatibleWithNoLatency(Communications delegate) {
        if (delegate instanceof PubSubCommunications) {
            return new SimulatedLatencyCommunicationsWithPubsub(null, delegate, false);
        } else {
            return new SimulatedLatencyCommunications(null, delegate, false);
        }
    }
    
    /**
     * Take a {@link Communications} instance, and wrap it in a {@link SimulatedLatencyCommunications}
     * with embedded locations.
     * 
     * @param geography
     * @param delegate
     * @return {@link SimulatedLatencyCommunications} or {@link SimulatedLatencyCommunicationsWithPubsub}
     */
    public static SimulatedLatencyCommunications newInstanceWithLatency(String geography, Communications delegate) {
        if (delegate instanceof PubSubCommunications) {
            return new SimulatedLatencyCommunicationsWithPubsub(geography, delegate, true);
        } else {
            return new SimulatedLatencyCommunications(geography, delegate, true);
        }
    }
    
    /**
     * Pub-sub calls are forwarded directly with no simulated latency.
     */
    private static class SimulatedLatencyCommunicationsWithPubsub extends SimulatedLatencyCommunications implements PubSubCommunications {
        private final PubSubCommunications pubSubDelegate;
        
        private SimulatedLatencyCommunicationsWithPubsub(String geography, Communications delegate, boolean useLatency) {
            super(geography, delegate, useLatency);
            this.pubSubDelegate = (PubSubCommunications) delegate;
        }

        @Override public void addSubscriptions(Collection<String> topics, Collection<? extends Address> upstreamRouters) {
            pubSubDelegate.addSubscriptions(topics, upstreamRouters);
        }
        @Override public void publish(String topic, Address router, Message msg) {
            pubSubDelegate.publish(topic, router, msg);
        }
        @Override public void removeSubscriptions(Collection<String> topics, Collection<? extends Address> upstreamRouters) {
            pubSubDelegate.removeSubscriptions(topics, upstreamRouters);
        }
    }

    
    private SimulatedLatencyCommunications(String location, Communications delegate, boolean useLatency) {
        this.useLatency = useLatency;
        this.delegate = delegate;
        // The executor's thread is named after the delegate's address.
        this.executor = (useLatency ? new DelayedExecutor(delegate.getAddress()+ "-SimulatedLatency") : null);
        this.address = (useLatency ? new AddressWithLocation(location, delegate.getAddress()) : delegate.getAddress());
        // Starts empty, so every latency counts as 0 until updateLatencies is called.
        this.latencies = new HashMap<String,Integer>();
    }
    
    public void updateLatencies(Map<String, Integer> newLatencies) {
        // Only latency mode accepts latency maps.
        if (!useLatency) throw new IllegalStateException("Comms "+address+" configured with no-latency");
        // The map is copied, so later changes made by the caller have no effect here.
        this.latencies = new HashMap<String,Integer>(newLatencies);
    }
	
    @Override
	public Address getAddress() {
        return address;
	}

    @Override
	public Message nextMessage() {
		return delegate.nextMessage();
	}

    @Override
	public void sendMessageExpectingResponse(final Message m, final Address destination, final Filter<Message> responseFilter, final CallbackWithResult<Message> callback) {
        Runnable work = new Runnable() {
            public void run() {
                // As in sendMessage, the location wrapper is stripped before passing to the delegate.
                delegate.sendMessageExpectingResponse(m, (destination instanceof AddressWithLocation) ? ((AddressWithLocation)destination).getWrappedAddress() : destination, responseFilter, callback);
            }
        };
        // The latency is looked up on the destination as given, because unwrapping would lose its
        // location.
        int latency = getLatencyFor(destination);
        if (useLatency && latency > 0) {
            // On this delayed path the delegate runs on the executor thread, so any exception it
            // throws is logged there and never reaches the caller.
            executor.schedule(work, latency, TimeUnit.MILLISECONDS);
        } else {
            try {
                work.run();
            } catch (CommsException e) {
            	// Wrap in exception to include the destination.
            	// If remote failure, then need destination to know which remote node caused the failure!
            	if (e.couldBeNodeRemoteNodeFailure()) {
            		// The original destination is attached so the caller can tell which remote
            		// node failed.
            		throw new CommsException(e.getMessage(), destination, e.getCause());
            	}
            	throw e;
            }
        }
	}

    @Override
	public void addUnqueuedMessageConsumer(Filter<Message> filter, Consumer<Message> consumer) {
		delegate.addUnqueuedMessageConsumer(filter, consumer);
	}

    @Override
	public void sendMessage(final Message message, final Address destination) {
        final Address destinationUnwrapped;
        if (destination instanceof AddressWithLocation) {
            destinationUnwrapped = ((AddressWithLocation)destination).getWrappedAddress();
        } else {
            destinationUnwrapped = destination;
        }
        Runnable work = new Runnable() {
            public void run() {
                delegate.sendMessage(message, destinationUnwrapped);
            }
        };
    	
        // With latencies {us=80}, a destination wrapped with "us" is sent 80 ms later, while an
        // unwrapped destination or an unknown location gets 0 and is sent at once.
        int latency = getLatencyFor(destination);
        if (useLatency && latency > 0) {
            executor.schedule(work, latency, TimeUnit.MILLISECONDS);
        } else {
            try {
                work.run();
            } catch (CommsException e) {
            	// Wrap in exception to include the destination.
            	// If remote failure, then need destination to know which remote node caused the failure!
            	if (e.couldBeNodeRemoteNodeFailure()) {
            		throw new CommsException(e.getMessage(), destination, e.getCause());
            	}
            	throw e;
            }
        }
	}

    @Override
	public int getIncomingQueueLength() {
		return delegate.getIncomingQueueLength();
	}
	
    @Override
	public MessageCounts getMessageCounts() {
		return delegate.getMessageCounts();
	}
	
    @Override
	public MessageCounts peekMessageCounts() {
		return delegate.peekMessageCounts();
	}
	
    @Override
	public void contributeWorkrateItems(WorkrateReport report) {
		// Contributes nothing when the delegate does not report workrate.
		if (delegate instanceof WorkrateContributor) {
			((WorkrateContributor)delegate).contributeWorkrateItems(report);
		}
	}
	
    @Override
	public Collection<WorkrateItem> peekWorkrateItems() {
		if (delegate instanceof WorkrateContributor) {
			return ((WorkrateContributor)delegate).peekWorkrateItems();
		} else {
			return Collections.emptySet();
		}
	}
    
    @Override
    public void dispose() {
        // The executor is null in no-latency mode; shutting it down drops any sends still waiting
        // for their delay.
        if (executor != null) executor.shutdownNow();
        delegate.dispose();
    }

    @Override
    public void injectMessage(Message message) {
        // Injected messages go straight to the delegate, with no latency applied.
        if (delegate instanceof InjectableCommunications) {
            ((InjectableCommunications)delegate).injectMessage(message);
        } else {
            throw new IllegalStateException("Must not call injectMessage, as delegate is not injectable: delegate="+delegate+" of type "+delegate.getClass());
        }
    }

    private int getLatencyFor(Address destination) {
        if (destination instanceof AddressWithLocation) {
            String location = ((AddressWithLocation)destination).getLocation();
            // An unknown location gives 0, and the senders also treat a negative value as no
            // delay, since they only schedule when it is above 0.
            Integer latency = latencies.get(location);
            return (latency != null) ? latency.intValue() : 0;
        } else {
            return 0;
        }
    }
}
