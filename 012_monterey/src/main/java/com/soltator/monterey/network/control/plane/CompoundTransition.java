package com.soltator.monterey.network.control.plane;

import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Tasklets.Tasklet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A pipeline of transitions (and other steps), built as a tasklet, that the
 * {@link TransitionManager} runs as one unit. It is not superseded itself: the transitions
 * inside it are recovered one by one, and only an unrecoverable failure fails the whole.
 */
public class CompoundTransition {

    /** Told of the progress of a compound transition. */
    public interface CompoundTransitionListener {
        public void onBegin(CompoundTransition t);
        public void onSuccess(CompoundTransition t);
        public void onUnrecoverableFailure(CompoundTransition t, Throwable e);
    }

    private final Tasklet tasklet;
    /**
     * Copy-on-write, so a listener can be added while start() or the callback is walking the list.
     * A walk already under way keeps its snapshot and does not tell the new listener.
     */
    private final List<CompoundTransitionListener> listeners = new CopyOnWriteArrayList<CompoundTransitionListener>();

    public CompoundTransition(Tasklet tasklet) {
        this.tasklet = tasklet;
    }

    public void addTransitionListener(CompoundTransitionListener listener) {
        listeners.add(listener);
    }

    /**
     * Adds the listener before all those already added, so it is told first.
     */
    public void addTransitionListenerAtStart(CompoundTransitionListener listener) {
        listeners.add(0, listener);
    }

    /**
     * Every listener gets onBegin before the tasklet runs. A listener that throws here stops the
     * remaining onBegin calls and the tasklet never starts.
     */
    void start(ManagementNodeExpectedTopology canonicalTopology) {
        for (CompoundTransitionListener listener : listeners) {
            listener.onBegin(this);
        }
        // The callback may come on another thread. Listeners are told in list order, and each is
        // told exactly one of success or failure.
        tasklet.run(new Callback() {
            @Override public void onSuccess() {
                for (CompoundTransitionListener listener : listeners) {
                    listener.onSuccess(CompoundTransition.this);
                }
            }
            @Override public void onFailure(Throwable error) {
                for (CompoundTransitionListener listener : listeners) {
                    listener.onUnrecoverableFailure(CompoundTransition.this, error);
                }
            }
        });
    }

    @Override
    public String toString() {
        return "compound("+tasklet+")";
    }
}
