package com.soltator.monterey.network.control.plane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.node.api.NodeId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The outcome a transition reports to its listeners. */
public class TransitionTest {

    @Test
    public void aLateSuccessAfterAFailureIsIgnored() {
        // The transition has no affected nodes and an empty start, so only its callbacks drive the
        // outcome the listener sees.
        Transition transition = new Transition(new TransitionDescriptors.NoopDescriptor()) {
            @Override public Collection<NodeId> getAffectedNodes() {
                return Collections.emptySet();
            }
            @Override protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            }
        };
        final List<String> outcomes = new ArrayList<String>();
        transition.addTransitionListener(new Transition.TransitionListener() {
            @Override public void onBegin(Transition t) {}
            @Override public void onSuccess(Transition t) { outcomes.add("success"); }
            @Override public void onFailure(Transition t, Throwable e) { outcomes.add("failure"); }
            @Override public void onSuperseded(Transition t, Transition recoveryTransition, String description) {}
            @Override public void onUnrecoverableFailure(Transition t, Throwable e) {}
        });

        // Two callbacks from the same transition. The first one to report a failure settles the
        // outcome.
        transition.createCallback().onFailure(new Exception("receipt lost"));
        // This success comes after the failure, so it must add nothing to the outcomes.
        transition.createCallback().onSuccess();

        assertEquals("[failure]", outcomes.toString());
        // The failure, not the later success, decides that the transition still needs fixing.
        assertTrue(transition.needsFixing());
    }
}
