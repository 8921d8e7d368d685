package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.resilience.api.DisasterListener;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Passes every disaster event on to the listeners its retriever currently gives (e.g. the
 * control plane's own reporting listener plus any DisasterListener OSGi services). A listener
 * that throws is logged and the others are still told.
 */
public class DelegatingDisasterListener implements DisasterListener {

    private static final Logger LOG = Loggers.getLogger(DelegatingDisasterListener.class);

    /** Gives the listeners to tell, asked afresh for each event. */
    public interface DisasterListenerRetriever {
        public Collection<DisasterListener> getDisasterListeners();
    }

    /** Always the same listener. */
    public static class ConstantDisasterListenerRetriever implements DisasterListenerRetriever {
        private final Collection<DisasterListener> listeners;

        public ConstantDisasterListenerRetriever(DisasterListener listener) {
            // A fixed one-element collection, handed out as is on every call.
            this.listeners = Collections.singleton(listener);
        }

        @Override
        public Collection<DisasterListener> getDisasterListeners() {
            return listeners;
        }
    }

    /** The DisasterListener services currently registered in OSGi. */
    public static class OsgiDisasterListenerRetriever implements DisasterListenerRetriever {
        private final ServiceTracker tracker;

        public OsgiDisasterListenerRetriever(BundleContext bundleContext) {
            // With a null customizer the tracker keeps the registered services as they are. open()
            // makes later registrations and unregistrations show up in getServices().
            tracker = new ServiceTracker(bundleContext, DisasterListener.class.getName(), null);
            tracker.open();
        }

        @Override
        public Collection<DisasterListener> getDisasterListeners() {
            // ServiceTracker.getServices() gives null, not an empty array, when nothing is
            // tracked.
            Object[] services = tracker.getServices();
            if (services == null) return Collections.emptyList();
            List<DisasterListener> result = new ArrayList<DisasterListener>(services.length);
            for (Object service : services) {
                // The cast holds because the tracker was opened on the DisasterListener class
                // name.
                result.add((DisasterListener) service);
            }
            return result;
        }
    }

    /** The listeners of all the given retrievers, in order. */
    public static class AggregatingDisasterListenerRetriever implements DisasterListenerRetriever {
        private final List<DisasterListenerRetriever> retrievers;

        public AggregatingDisasterListenerRetriever(DisasterListenerRetriever... retrievers) {
            // The list is backed by the varargs array and has a fixed size. Retrievers are asked
            // in the order given.
            this.retrievers = Arrays.asList(retrievers);
        }

        @Override
        public Collection<DisasterListener> getDisasterListeners() {
            // Duplicates are kept, so a listener given by two retrievers is told of each event
            // twice.
            List<DisasterListener> result = new ArrayList<DisasterListener>();
            for (DisasterListenerRetriever retriever : retrievers) {
                result.addAll(retriever.getDisasterListeners());
            }
            return result;
        }
    }

    /**
     * Lets every event go through the same per-listener loop and error handling in notifyAll.
     */
    private interface Notification {
        void notify(DisasterListener listener);
    }

    private final DisasterListenerRetriever retriever;

    public DelegatingDisasterListener(DisasterListenerRetriever retriever) {
        this.retriever = retriever;
    }

    /**
     * The retriever is asked afresh for each event, so listeners added or removed between events
     * are honoured. The event name is used only in the log message.
     */
    private void notifyAll(String event, Notification notification) {
        for (DisasterListener listener : retriever.getDisasterListeners()) {
            try {
                notification.notify(listener);
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Disaster listener "+listener+" failed on "+event+"; continuing", e);
            }
        }
    }

    @Override
    public void onSegmentLocationConstraintViolation(final SegmentSummary segment, final String description) {
        notifyAll("segment-location-constraint-violation", new Notification() {
            public void notify(DisasterListener l) { l.onSegmentLocationConstraintViolation(segment, description); }
        });
    }

    @Override
    public void onSegmentLocationConstraintUnsatisfiable(final SegmentSummary segment, final String description) {
        notifyAll("segment-location-constraint-unsatisfiable", new Notification() {
            public void notify(DisasterListener l) { l.onSegmentLocationConstraintUnsatisfiable(segment, description); }
        });
    }

    @Override
    public void onInsufficientLppResilience(final NodeId master, final int replicas, final int numDesired) {
        notifyAll("insufficient-lpp-resilience", new Notification() {
            public void notify(DisasterListener l) { l.onInsufficientLppResilience(master, replicas, numDesired); }
        });
    }

    @Override
    public void onInsufficientMediatorResilience(final NodeId master, final int replicas, final int numDesired) {
        notifyAll("insufficient-mediator-resilience", new Notification() {
            public void notify(DisasterListener l) { l.onInsufficientMediatorResilience(master, replicas, numDesired); }
        });
    }

    @Override
    public void onRecoveredFromNodeFailed(final NodeId failedNode, final Dmn1NodeType nodeType) {
        notifyAll("recovered-from-node-failed", new Notification() {
            public void notify(DisasterListener l) { l.onRecoveredFromNodeFailed(failedNode, nodeType); }
        });
    }

    @Override
    public void onLppRecovered(final NodeId failedNode, final NodeId replacementNode) {
        notifyAll("lpp-recovered", new Notification() {
            public void notify(DisasterListener l) { l.onLppRecovered(failedNode, replacementNode); }
        });
    }

    @Override
    public void onMediatorRecovered(final NodeId failedNode, final Map<String,NodeId> replacementSegmentAllocation) {
        notifyAll("mediator-recovered", new Notification() {
            public void notify(DisasterListener l) { l.onMediatorRecovered(failedNode, replacementSegmentAllocation); }
        });
    }

    @Override
    public void onSegmentsStatePartiallyLost(final Collection<String> segments) {
        notifyAll("segments-state-partially-lost", new Notification() {
            public void notify(DisasterListener l) { l.onSegmentsStatePartiallyLost(segments); }
        });
    }

    @Override
    public void onSegmentsStateLost(final Collection<String> segments) {
        notifyAll("segments-state-lost", new Notification() {
            public void notify(DisasterListener l) { l.onSegmentsStateLost(segments); }
        });
    }

    @Override
    public void onLppStateLost(final NodeId failedNode) {
        notifyAll("lpp-state-lost", new Notification() {
            public void notify(DisasterListener l) { l.onLppStateLost(failedNode); }
        });
    }

    @Override
    public void onUnrecoverableNodeDown(final NodeId failedNode, final Dmn1NodeType nodeType, final Throwable e) {
        notifyAll("unrecoverable-node-down", new Notification() {
            public void notify(DisasterListener l) { l.onUnrecoverableNodeDown(failedNode, nodeType, e); }
        });
    }

    @Override
    public void onUnrecoverableTransition(final TransitionDescriptors.TransitionDescriptor transition, final Throwable e) {
        notifyAll("unrecoverable-transition", new Notification() {
            public void notify(DisasterListener l) { l.onUnrecoverableTransition(transition, e); }
        });
    }
}
