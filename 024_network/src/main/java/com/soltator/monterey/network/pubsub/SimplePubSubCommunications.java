/*
 * Keeps the router bookkeeping that a node needs on top of a NodePubSubCommunications: a default
 * downstream router for publishing, an ordered set of upstream routers, and a map from each topic
 * to the routers it was subscribed through. Subscriptions are made against the upstream routers
 * registered at the time of the call and are recorded locally so close can withdraw them. Every
 * publish path ends in the single-router publish, which appends the chosen router to the
 * "mediation.routed.by" envelope property before handing the message on.
 */
package com.soltator.monterey.network.pubsub;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodePubSubCommunications;
import com.soltator.util.Loggers;
import com.soltator.util.javalang.JarUrlUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Logger;

public class SimplePubSubCommunications {

    private static final Logger LOG = Loggers.getLogger(SimplePubSubCommunications.class);
    
    private final NodePubSubCommunications comms;
    /**
     * Insertion-ordered, so publishUpstream visits routers in the order they were added, and
     * adding a router twice keeps one entry.
     */
    private final Set<NodeId> upstreamRouters = new LinkedHashSet<NodeId>();
    private NodeId defaultDownstreamRouter;
    /**
     * Topic to routers; values are CopyOnWriteArraySets created on first use.
     */
    private final Map<String, Set<NodeId>> subscriptions = new ConcurrentHashMap<String, Set<NodeId>>();
    
    public SimplePubSubCommunications(NodePubSubCommunications comms) {
        this.comms = comms;
    }
    
    void setDefaultDownstreamRouter(NodeId router) {
        this.defaultDownstreamRouter = router;
    }
    
    public Collection<NodeId> getUpstreamRouters() {
        // Returns a snapshot copy, so later additions or removals do not show through it.
        return Collections.unmodifiableSet(new LinkedHashSet<NodeId>(upstreamRouters));
    }
    
    void removeUpstreamRouters(NodeId... routers) {
        removeUpstreamRouters(Arrays.asList(routers));
    }
    
    void removeUpstreamRouters(Collection<NodeId> routers) {
        // Only drops routers from future subscribe and publishUpstream calls; subscriptions
        // already recorded for them stay in the map and are still withdrawn by close.
        upstreamRouters.removeAll(routers);
    }

    void addUpstreamRouters(NodeId... routers) {
        addUpstreamRouters(Arrays.asList(routers));
    }
    
    void addUpstreamRouters(Collection<NodeId> routers) {
        upstreamRouters.addAll(routers);
    }

    void addSubscriptions(String... topics) {
        addSubscriptions(Arrays.asList(topics));
    }
    
    void addSubscriptions(Collection<String> topics) {
        // Each topic records every router currently upstream; with no upstream routers the topic
        // gets an empty set.
        for (String topic : topics) {
            getSubscriptionsForTopic(topic).addAll(upstreamRouters);
        }
        comms.addSubscriptions(topics, upstreamRouters);
    }
    
    void removeSubscriptions(String topic, NodeId router) {
        removeSubscriptions(Collections.singleton(topic), Collections.singleton(router));
    }
    
    void removeSubscriptions(Collection<String> topics, Collection<NodeId> routers) {
        for (String topic : topics) {
            // Leaves the topic key in the map even when its router set becomes empty.
            getSubscriptionsForTopic(topic).removeAll(routers);
        }
        comms.removeSubscriptions(topics, routers);
    }
    
    public void publish(String topic, Collection<NodeId> routers, Message msg) {
        // The same message object is stamped once per router, so with two routers the second
        // publish logs the warning and the envelope ends up holding both router entries.
        for (NodeId router: routers) {
            publish(topic, router, msg);
        }
    }

    public void publish(String topic, Message msg) {
        publish(topic, defaultDownstreamRouter, msg);
    }
    
    public void publishUpstream(String topic, Message msg) {
        for (NodeId router: upstreamRouters) {
            publish(topic, router, msg);
        }
    }
    
    void publish(String topic, NodeId router, Message msg) {
        // Existing entries are kept; add appends rather than replaces.
        if (msg.getEnvelope().contains("mediation.routed.by")) {
            LOG.warning("Message already has mediation.routed.by property when publishing (adding anyway): topic="+topic+"; router="+router+"; property="+msg.getEnvelope().getAll("mediation.routed.by"));
        }
        msg.getEnvelope().add("mediation.routed.by", JarUrlUtils.toStringUsingDefaultClassloadingContext(router));
        comms.publish(topic, router, msg);
    }
    
    public void close() {
        // Withdraws each recorded topic with its routers one topic at a time; the local map itself
        // is not cleared.
        for (Map.Entry<String, Set<NodeId>> entry : subscriptions.entrySet()) {
            comms.removeSubscriptions(Collections.singleton(entry.getKey()), entry.getValue());
        }
    }
    
    private Set<NodeId> getSubscriptionsForTopic(String topic) {
        // The lock makes the look-up-then-create step atomic, so concurrent callers for one topic
        // share a single set.
        synchronized (subscriptions) {
            Set<NodeId> subscribers = subscriptions.get(topic);
            if (subscribers == null) {
                subscribers = new CopyOnWriteArraySet<NodeId>();
                subscriptions.put(topic, subscribers);
            }
            return subscribers;
        }
    }
}
