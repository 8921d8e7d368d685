package com.soltator.monterey.network.control.plane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The outcome a transition reports to its listeners. */
public class TransitionTest {

    @Test
    public void aLateSuccessAfterAFailureIsIgnored() {
        // The transition has no affected nodes and an empty doStart, so only the callback handling
        // is exercised.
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

        // Both callbacks come from the same transition; the failure comes first, so the success
        // that follows must be ignored and the transition is left needing a fix.
        transition.createCallback().onFailure(new Exception("receipt lost"));
        transition.createCallback().onSuccess();

        assertEquals("[failure]", outcomes.toString());
        assertTrue(transition.needsFixing());
    }

    @Test
    public void aStartedPubSubHandoverLeavesItsSegmentInFlight() {
        NodeId mOld = new BasicNodeId(new SocketAddress("127.0.0.1", 4001)), mNew = new BasicNodeId(new SocketAddress("127.0.0.1", 4002));
        ManagementNodeSegmentInfo segmentInfo = new ManagementNodeSegmentInfo();
        segmentInfo.segmentAdded(SegmentSummary.Factory.newInstance("alice"));
        // Only segment info is supplied, since the handover reads and changes nothing but segment
        // allocations.
        ManagementNodeExpectedTopology topology = new ManagementNodeExpectedTopology(segmentInfo, null, null);
        // Before the handover, alice is allocated to the old master, the node on port 4001.
        topology.expectSegmentAllocation("alice", mOld);
        // Outgoing messages are dropped, so the handover starts and is never completed.
        final NodeCommunications comms = new NodeCommunications(null, null) {
            @Override public void sendMessage(Message message, NodeId destinationNode) {}
        };
        // The proxy returns the dropping communications for getCommunications and null for every
        // other method.
        Node node = (Node) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Node.class},
                (proxy, method, args) -> method.getName().equals("getCommunications") ? comms : null);
        Dmn1NetworkInfo networkInfo = (Dmn1NetworkInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Dmn1NetworkInfo.class},
                (proxy, method, args) -> Collections.emptySet());
        HandoverControlProcessorForPubSub processor = new HandoverControlProcessorForPubSub(networkInfo);
        processor.preAttach(node);

        Transition handover = processor.createHandover(new TransitionDescriptors.SegmentHandoverDescriptor("h1", "alice", mOld, mNew));
        handover.start(topology);

        // Starting the handover moves the allocation to the new master at once, while the old
        // master stays recorded as in flight until the handover completes.
        assertEquals(mNew, topology.getSegmentAllocation("alice"));
        assertEquals(mOld, topology.getInFlightSegmentOldMaster("alice"));
    }
}
