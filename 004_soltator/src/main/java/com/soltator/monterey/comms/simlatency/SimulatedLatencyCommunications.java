/*
 * Wraps another Communications so that, when latency is on, each outgoing send is held back by a
 * delay looked up by the destination's location and then run later on a DelayedExecutor. Other
 * calls pass straight to the delegate. A destination that is an AddressWithLocation chooses the
 * delay and is unwrapped before the delegate sees it. With latency on, this node's own address is
 * wrapped with its location so peers can look it up the same way. The factory methods choose a
 * subclass that also forwards pub/sub calls when the delegate supports them.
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

public class SimulatedLatencyCommunications implements Communications,
    Communications.InjectableCommunications, WorkrateContributor {

    /**
     * Without latency there is no executor and the address is the delegate's own, so every send
     * runs at once on the caller's thread, and updateLatencies throws.
     */
    public static SimulatedLatencyCommunications newInstanceCompatibleWithNoLatency(Communications delegate) {
        if (delegate instanceof PubSubCommunications) {
            return new SimulatedLatencyCommunicationsWithPubsub(null, delegate, false);
        } else {
            return new SimulatedLatencyCommunications(null, delegate, false);
        }
    }
    
    /**
     * The geography becomes the location inside this node's wrapped address, which other instances
     * use as a key into their latency maps.
     */
    public static SimulatedLatencyCommunications newInstanceWithLatency(String geography, Communications delegate) {
        if (delegate instanceof PubSubCommunications) {
            return new SimulatedLatencyCommunicationsWithPubsub(geography, delegate, true);
        } else {
            return new SimulatedLatencyCommunications(geography, delegate, true);
        }
    }
    
    /**
     * Pub/sub calls go straight to the delegate with no delay, and router addresses are passed on
     * without being unwrapped.
     */
    private static class SimulatedLatencyCommunicationsWithPubsub extends SimulatedLatencyCommunications implements PubSubCommunications {

        private final PubSubCommunications pubSubDelegate;
        
        private SimulatedLatencyCommunicationsWithPubsub(String geography, Communications delegate, boolean useLatency) {
            super(geography, delegate, useLatency);
            // Through the factories this cast cannot fail, because they pick this subclass only
            // after an instanceof check.
            this.pubSubDelegate = (PubSubCommunications) delegate;
        }

        @Override
        public void addSubscriptions(Collection<String> topics, Collection<? extends Address> upstreamRouters) {
            pubSubDelegate.addSubscriptions(topics, upstreamRouters);
        }

        @Override
        public void publish(String topic, Address router, Message msg) {
            pubSubDelegate.publish(topic, router, msg);
        }

        @Override
        public void removeSubscriptions(Collection<String> topics, Collection<? extends Address> upstreamRouters) {
            pubSubDelegate.removeSubscriptions(topics, upstreamRouters);
        }
    }
    
    private final Communications delegate;
    private final DelayedExecutor executor;
    private final Address address;
    private final boolean useLatency;
    /**
     * The map is replaced as a whole and never changed in place, so a send always reads either the
     * old map or the new one.
     */
    private volatile Map<String,Integer> latencies;

    private SimulatedLatencyCommunications(String location, Communications delegate, boolean useLatency) {
        this.useLatency = useLatency;
        this.delegate = delegate;
        // The executor is null without latency; sends use it only after checking useLatency, and
        // dispose checks it for null.
        this.executor = (useLatency ? new DelayedExecutor(delegate.getAddress()+"-SimulatedLatency") : null);
        this.address = (useLatency ? new AddressWithLocation(location, delegate.getAddress()) : delegate.getAddress());
        this.latencies = new HashMap<String, Integer>();
    }
    
    public void updateLatencies(Map<String,Integer> newLatencies) {
        if (!useLatency) throw new IllegalStateException("Comms "+ address+" configured with no-latency");
        // The copy means later changes to the caller's map do not change delays.
        latencies = new HashMap<String, Integer>(newLatencies);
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
                    delegate.sendMessageExpectingResponse(m, (destination instanceof AddressWithLocation) ? ((AddressWithLocation)destination).getWrappedAddress() : destination, responseFilter, callback);
                }
            };
        // As in sendMessage, the delegate gets the unwrapped destination; the wrapped one gives the latency.
        int latency = getLatencyFor(destination);
        // For example, with latencies {"east"=50} and a destination wrapped with location "east",
        // the work runs 50 ms later on the executor, so a CommsException from the delegate is not
        // thrown to this caller. A plain Address or an unknown location gives 0, and the send runs
        // inline.
        if (useLatency && latency > 0) {
            executor.schedule(work, latency, TimeUnit.MILLISECONDS);
            
        } else {
            try {
                work.run();
            } catch (CommsException e) {
                // Possible remote-node failures are thrown again with the destination attached.
                // Any other CommsException is thrown again as it is.
                if (e.couldBeNodeRemoteNodeFailure()) {
                    // The new exception names the destination as the caller passed it, possibly
                    // still wrapped, rather than the unwrapped address that the delegate saw.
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
        // The destination is unwrapped before the Runnable is built, so the delayed work captures
        // the final address while the wrapped one still picks the delay.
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
        int latency = getLatencyFor(destination);
        if (useLatency && latency > 0) {
            executor.schedule(work, latency, TimeUnit.MILLISECONDS);
            
        } else {
            try {
                work.run();
            } catch (CommsException e) {
                // This is the same error handling as in sendMessageExpectingResponse; it applies
                // only on the inline path.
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
        if (delegate instanceof WorkrateContributor) {
            ((WorkrateContributor)delegate).contributeWorkrateItems(report);
        }
    }

    @Override
    public Collection<WorkrateItem> peekWorkrateItems() {
        // If the delegate reports no workrate, this returns an empty set rather than null.
        return (delegate instanceof WorkrateContributor) ? ((WorkrateContributor)delegate).peekWorkrateItems() : Collections.<WorkrateItem>emptySet();
    }

    @Override
    public void dispose() {
        // The executor exists only when latency is on, and it is shut down before the delegate is
        // disposed.
        if (executor != null) executor.shutdownNow();
        
        delegate.dispose();
    }
    
    @Override
    public void injectMessage(Message message) {
        if (delegate instanceof Communications.InjectableCommunications) {
            ((Communications.InjectableCommunications)delegate).injectMessage(message);
        } else {
            // Injection cannot be simulated here, so a call on a delegate that is not injectable
            // fails at once.
            throw new IllegalStateException("Must not call injectMessage, as delegate is not injectable: delegate="+delegate+" of type "+delegate.getClass());
        }
    }
    
    /**
     * The result is 0 for a plain Address or for a location missing from the current map, so such
     * sends are never delayed.
     */
    private int getLatencyFor(Address destination) {
        int result;
        if (destination instanceof AddressWithLocation) {
            String location = ((AddressWithLocation)destination).getLocation();
            Integer latency = latencies.get(location);
            result = (latency != null ? latency : 0);
        } else
            result = 0;
        return result;
    }
}
