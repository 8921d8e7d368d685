package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.plane.TransitionDescriptors.TransitionDescriptor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory.TransitionId;
import com.soltator.util.Loggers;
import com.soltator.util.executors.Callback;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A change to the network (rollout, handover, switchover, recovery...) that the
 * {@link TransitionManager} runs and watches.
 * 
 * Subclasses do their work in {@link #doStart} and report the outcome with {@link #onSuccess()} or
 * {@link #onFailure(Throwable)} (e.g. through {@link #createCallback()}). A transition that failed,
 * or that reported it is possibly affected by a node going down, "needs fixing": the transition
 * manager then asks it to {@link #supersede} itself with the fixing transition from
 * {@link #generateFixingTransition}. Only the first outcome counts; later reports are ignored.
 */
public abstract class Transition {

    private static final Logger LOG = Loggers.getLogger(Transition.class);

    /** What a transition says about a node-down event. */
    public enum EventHandleResult {
        /** The transition can carry on. */
        OK,
        /** The transition may not complete correctly; it needs fixing. */
        POSSIBLY_AFFECTED
    }

    /** Told of the progress of a transition. */
    public interface TransitionListener {
        public void onBegin(Transition t);
        public void onSuccess(Transition t);
        public void onFailure(Transition t, Throwable e);
        public void onSuperseded(Transition t, Transition recoveryTransition, String description);
        public void onUnrecoverableFailure(Transition t, Throwable e);
    }

    private enum State { NEW, RUNNING, SUCCEEDED, FAILED, SUPERSEDED, UNRECOVERABLE }

    private final TransitionDescriptor descriptor;
    private final TransitionId id;
    private final long createTimeMs = System.currentTimeMillis();
    /**
     * Copy-on-write lets a listener add listeners while others are being told. The loop in
     * progress uses its snapshot and does not tell the new ones.
     */
    private final List<TransitionListener> listeners = new CopyOnWriteArrayList<TransitionListener>();

    /**
     * Both flags are read without the monitor. Writes, apart from the one in start, happen under
     * synchronized(this).
     */
    private volatile State state = State.NEW;
    private volatile boolean needsFixing = false;

    public Transition(TransitionDescriptor descriptor) {
        this.descriptor = descriptor;
        this.id = descriptor.getId();
    }

    /**
     * For a transition that supersedes (i.e. recovers) the transition with the given id.
     */
    public Transition(TransitionDescriptor descriptor, TransitionId supersededTransitionId) {
        this.descriptor = descriptor;
        // The new id carries the superseded transition's id, so the chain of recoveries can be
        // traced.
        this.id = new TransitionId(descriptor.getId(), supersededTransitionId);
    }

    public TransitionDescriptor getDescriptor() {
        return descriptor;
    }

    public TransitionId getId() {
        return id;
    }

    public long getCreateTimeMs() {
        return createTimeMs;
    }

    public void addTransitionListener(TransitionListener listener) {
        listeners.add(listener);
    }

    /**
     * Adds the listener before all those already added, so it is told first.
     */
    public void addTransitionListenerAtStart(TransitionListener listener) {
        listeners.add(0, listener);
    }

    /** The nodes this transition changes or waits on. */
    public abstract Collection<NodeId> getAffectedNodes();

    /** Starts the work; the outcome is reported later through onSuccess or onFailure. */
    protected abstract void doStart(ManagementNodeExpectedTopology canonicalTopology);

    /**
     * By default, a transition is possibly affected if any of its affected nodes went down.
     */
    protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
        // An empty collection of nodes gives OK.
        for (NodeId node : nodes) {
            if (getAffectedNodes().contains(node)) {
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
        }
        return EventHandleResult.OK;
    }

    /**
     * The transition that repairs what this one left undone. By default there is none, so the
     * transition cannot be recovered.
     */
    public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
        throw new UnsupportedOperationException("No fixing-transition for "+getDescriptor());
    }

    /** Stops work still running when the transition is superseded; by default there is none. */
    protected void doAbort() {
    }

    final void start(ManagementNodeExpectedTopology canonicalTopology) {
        // Listeners hear onBegin before doStart runs. A transition such as NoopTransition that
        // reports inside doStart is therefore still seen beginning before it succeeds.
        state = State.RUNNING;
        for (TransitionListener listener : listeners) {
            listener.onBegin(this);
        }
        doStart(canonicalTopology);
    }

    /**
     * Tells the transition of failed nodes; a POSSIBLY_AFFECTED answer marks it as needing fixing.
     * A transition that has already finished is not affected.
     */
    final EventHandleResult onNodeDown(Collection<NodeId> nodes) {
        // FAILED does not count as done, so a failed transition still takes node-down events until
        // it is superseded or given up.
        if (isDone()) {
            return EventHandleResult.OK;
        }
        EventHandleResult result = doOnNodeDown(nodes);
        if (result == EventHandleResult.POSSIBLY_AFFECTED) {
            needsFixing = true;
        }
        return result;
    }

    /** True if the transition failed or may be affected by a failure, and has not yet been fixed. */
    boolean needsFixing() {
        return needsFixing && !isDone();
    }

    private boolean isDone() {
        State s = state;
        // FAILED is left out because a failed transition still needs supersede or cannotRecover to
        // finish.
        return s == State.SUCCEEDED || s == State.SUPERSEDED || s == State.UNRECOVERABLE;
    }

    /**
     * Replaces this transition with its fixing transition; listeners are told (and may move to
     * the new transition) before it is returned.
     */
    final Transition supersede(ManagementNodeExpectedTopology canonicalTopology) {
        // This is called before the state changes. If it throws, as the default does, the
        // transition stays as it was and listeners are not told.
        Transition fixingTransition = generateFixingTransition(canonicalTopology);
        synchronized (this) {
            state = State.SUPERSEDED;
            needsFixing = false;
        }
        // The state is already SUPERSEDED here, so any success or failure that the aborted work
        // reports later is ignored.
        doAbort();
        if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
            DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION "+id+" superseded by "+fixingTransition.getId());
        }
        for (TransitionListener listener : listeners) {
            listener.onSuperseded(this, fixingTransition, "superseded by "+fixingTransition.getDescriptor());
        }
        return fixingTransition;
    }

    /**
     * Gives up on this transition.
     */
    final void cannotRecover(String reason) {
        // This does not check the current state, so it overrides any state the transition is in.
        synchronized (this) {
            state = State.UNRECOVERABLE;
            needsFixing = false;
        }
        IllegalStateException e = new IllegalStateException("Cannot recover transition "+getDescriptor()+": "+reason);
        for (TransitionListener listener : listeners) {
            listener.onUnrecoverableFailure(this, e);
        }
    }

    protected void onSuccess() {
        synchronized (this) {
            // Only the first outcome counts. A success reported after a failure is ignored too,
            // and the transition still needs fixing.
            if (isDone() || state == State.FAILED) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Ignoring success of transition already "+state+": "+this);
                return;
            }
            state = State.SUCCEEDED;
            needsFixing = false;
        }
        // Listeners are called outside the monitor, so they may call back into this transition
        // without blocking on its lock.
        for (TransitionListener listener : listeners) {
            listener.onSuccess(this);
        }
    }

    protected void onFailure(Throwable e) {
        synchronized (this) {
            if (isDone() || state == State.FAILED) {
                if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "Ignoring failure of transition already "+state+": "+this, e);
                return;
            }
            state = State.FAILED;
            needsFixing = true;
        }
        for (TransitionListener listener : listeners) {
            listener.onFailure(this, e);
        }
    }

    /** A callback that reports its outcome as this transition's outcome. */
    protected Callback createCallback() {
        return new Callback() {
            @Override public void onSuccess() {
                Transition.this.onSuccess();
            }
            @Override public void onFailure(Throwable error) {
                Transition.this.onFailure(error);
            }
        };
    }

    @Override
    public String toString() {
        return String.valueOf(getDescriptor());
    }

    /**
     * Does nothing and succeeds at once; used where no recovery is needed.
     */
    public static class NoopTransition extends Transition {
        public NoopTransition() {
            super(new TransitionDescriptors.NoopDescriptor());
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            return Collections.emptySet();
        }

        @Override
        protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // Succeeds synchronously, inside start, right after onBegin.
            onSuccess();
        }

        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            return EventHandleResult.OK;
        }

        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            // A noop can always be superseded by another noop, so supersede never throws for it.
            return new NoopTransition();
        }
    }

    /**
     * A transition whose affected nodes are fixed when it is created. Subclasses call
     * super.doStart, then send their messages.
     */
    public static abstract class TransitionWithNodesAffected extends Transition {
        private final Set<NodeId> affectedNodes;

        public TransitionWithNodesAffected(TransitionDescriptor descriptor, Collection<NodeId> affectedNodes) {
            super(descriptor);
            // The copy keeps the given order, drops duplicates, and does not see later changes to
            // the argument.
            this.affectedNodes = Collections.unmodifiableSet(new LinkedHashSet<NodeId>(affectedNodes));
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        @Override
        protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION BEGIN "+getId()+" starting, "+this);
            }
        }
    }
}
