/*
 * Tests that ControlClientInfoAdapter turns changes between successive node-summary snapshots into
 * calls on a mocked CdmControlClientTool listener. setUp stubs a mocked Dmn1NetworkInfo with an
 * empty policy list, an empty location list and mocked activity and topology objects, then builds
 * the adapter. Each test passes runEventSequence a list of snapshots, which it feeds to
 * getNodeSummaries one poll at a time. Once the adapter has polled past the last snapshot, the
 * test checks the listener calls in order and rejects any others.
 */
package com.soltator.monterey.network.control.basic;

import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.soltator.junit.annotations.WorkInProgressTest;
import com.soltator.monterey.CloudsoftThreadMonitoringTestFixture;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.Dmn1Topology;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.plane.FackNodeId;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.StringUtils;
import com.soltator.util.condition.Conditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.InOrder;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Extends the thread-monitoring fixture, which supplies the waitUtils used to wait for the
 * adapter's polls.
 */
@WorkInProgressTest
public class ControlClientInfoAdapterTest extends CloudsoftThreadMonitoringTestFixture {

    /**
     * Poll interval in milliseconds, passed to the adapter's constructor.
     */
    private static final int POLL_PERIOD = 1000;
    
    /**
     * Upper bound in milliseconds on how long runEventSequence waits for enough polls.
     */
    private static final long TIMEOUT = 10*1000;

    private MontereyLocation loc1 = new MontereyLocationBuilder("/loc1").build();

    /**
     * Every node summary built by newNodeSummary uses this single active location, so nodes differ
     * only by id and type.
     */
    private MontereyActiveLocation activeLoc1 = new MontereyActiveLocationImpl(loc1, CloudAccountIdImpl.NULL_ACCOUNT);

    /**
     * Mock whose getNodeSummaries is stubbed separately in each test by runEventSequence, after
     * the adapter has been built.
     */
    private Dmn1NetworkInfo networkInfo;

    /**
     * Mock on which every test checks the order of calls and that no other calls were made.
     */
    private CdmControlClientTool listener;
    
    private ControlClientInfoAdapter clientInfo;

    @Before
    public void setUp() throws Exception {
        Dmn1ActivityInfo activityModel = mock(Dmn1ActivityInfo.class);
        Dmn1ErrorInfo.Dmn1ErrorInfoIterator errorInfo = mock(Dmn1ErrorInfo.Dmn1ErrorInfoIterator.class);
        DmnPolicyManager policyInfo = mock(DmnPolicyManager.class);
        Dmn1Topology topology = mock(Dmn1Topology.class);
        Collection<MontereyActiveLocation> activeLocations = new ArrayList<MontereyActiveLocation>();

        networkInfo = mock(Dmn1NetworkInfo.class);
        when(policyInfo.getExtantPolicies()).thenReturn(Collections.emptyList());
        when(networkInfo.getActivityModel()).thenReturn(activityModel);
        when(networkInfo.getActiveLocations()).thenReturn(activeLocations);
        when(networkInfo.getTopology()).thenReturn(topology);
        
        listener = mock(CdmControlClientTool.class);

        clientInfo = new ControlClientInfoAdapter(networkInfo, policyInfo, errorInfo, listener, POLL_PERIOD);
    }
    
    @After
    public void tearDown() throws Exception {
    }
    
    /**
     * A node that first appears as SPARE, after an empty snapshot, should give exactly one
     * onNodeProvisioned with that node's record.
     */
    @Test
    public void testFiresNodeProvisioned() throws Exception {
        NodeSummary nodeSummary = newNodeSummary(Dmn1NodeType.SPARE);
        List<List<NodeSummary>> nodeSequence = Arrays.asList(
            Collections.<NodeSummary>emptyList(), 
            Collections.singletonList(nodeSummary));
        
        runEventSequence(nodeSequence);
        
        InOrder inOrder = inOrder(listener);
        inOrder.verify(listener).onNodeProvisioned(toNodeRecord(nodeSummary));
        verifyNoMoreInteractions(listener);
    }

    /**
     * A node that first appears already typed M, never seen as SPARE, is expected to be reported
     * as provisioned and then rolled out.
     */
    @Test
    public void testFiresNodeRollout() throws Exception {
        NodeSummary nodeSummary = newNodeSummary(Dmn1NodeType.M);
        List<List<NodeSummary>> nodeSequence = Arrays.asList(
            Collections.<NodeSummary>emptyList(), 
            Collections.singletonList(nodeSummary));
        
        runEventSequence(nodeSequence);
        
        InOrder inOrder = inOrder(listener);
        // The expected provisioned record is a copy of the summary with its type set to SPARE,
        // while the rolled-out record keeps type M.
        inOrder.verify(listener).onNodeProvisioned(toNodeRecord(new NodeSummary.Builder(nodeSummary).type(Dmn1NodeType.SPARE).build()));
        inOrder.verify(listener).onNodeRolledOut(toNodeRecord(nodeSummary));
        verifyNoMoreInteractions(listener);
    }

    /**
     * Across the three snapshots the node keeps the same id: SPARE, then SPARE with target type
     * LPP, then LPP. Only provisioned and then rolled out may be reported, with no revert in
     * between.
     */
    @Test
    public void testDoesNotFireRevertWhenTransitioningFromSpareToLpp() throws Exception {
        NodeSummary nodeSpareSummary = newNodeSummary(Dmn1NodeType.SPARE);
        // Type stays SPARE and only targetType becomes LPP, which models a change that is still in
        // progress.
        NodeSummary nodeChangingSummary = new NodeSummary.Builder(nodeSpareSummary).targetType(Dmn1NodeType.LPP).build();
        NodeSummary nodeLppSummary = new NodeSummary.Builder(nodeSpareSummary).type(Dmn1NodeType.LPP).build();
        List<List<NodeSummary>> nodeSequence = Arrays.asList(
            Collections.singletonList(nodeSpareSummary), 
            Collections.singletonList(nodeChangingSummary), 
            Collections.singletonList(nodeLppSummary));
        
        runEventSequence(nodeSequence);
        
        InOrder inOrder = inOrder(listener);
        inOrder.verify(listener).onNodeProvisioned(toNodeRecord(nodeSpareSummary));
        inOrder.verify(listener).onNodeRolledOut(toNodeRecord(nodeLppSummary));
        verifyNoMoreInteractions(listener);
    }
    
    /**
     * Snapshots are keyed by node id in insertion order; if a snapshot holds two summaries with
     * the same id, the later one replaces the earlier.
     */
    private void runEventSequence(List<? extends Collection<NodeSummary>> sequence) throws Exception {
        // Change from list of collections of NodeSummaries, to list of maps of nodeId to NodeSummary for this node.
        List<Map<NodeId,NodeSummary>> sequenceOfMaps = new ArrayList<Map<NodeId,NodeSummary>>();
        for (Collection<NodeSummary> snapshot : sequence) {
            Map<NodeId, NodeSummary> snapshotMap = new LinkedHashMap<NodeId, NodeSummary>();
            for (NodeSummary nodeSummary : snapshot) {
                snapshotMap.put(nodeSummary.getNodeId(), nodeSummary);
            }
            sequenceOfMaps.add(snapshotMap);
        }
        
        // REPEAT_LAST keeps handing out the final snapshot, so polls after the end of the sequence
        // see no further change and should fire nothing.
        final SequenceAnswer<Map<NodeId,NodeSummary>> nodeSummariesAnswer = new SequenceAnswer<Map<NodeId,NodeSummary>>(
                sequenceOfMaps, 
                SequenceEndBehaviour.REPEAT_LAST);
        when(networkInfo.getNodeSummaries()).thenAnswer(nodeSummariesAnswer);
        
        // The adapter polls on its own thread every POLL_PERIOD ms. The test only returns once
        // a poll has started after the last snapshot was handed out, so listener checks run after
        // the full sequence has been processed. With three snapshots and a 1000 ms period this
        // takes about three to four seconds, well within the 10 s TIMEOUT.
        waitUtils.assertTrueWithin(TIMEOUT, new Conditions.AbstractCondition("enough-polls") {
            public Boolean evaluate() {
                // For the two-snapshot tests this is true only once numCalls reaches 3, so at
                // least one poll has returned the last snapshot again.
                return nodeSummariesAnswer.numCalls() > sequence.size();
            }
        });
    }
    
    private NodeSummary newNodeSummary(Dmn1NodeType type) {
        // A random four-character id keeps nodes from different tests or calls distinct.
        NodeId id = new FackNodeId(StringUtils.makeRandomId(4));
        return new NodeSummary(id, type, activeLoc1, "name1", "creationid1");
    }
    
    /**
     * The listener checks compare these records with the arguments the adapter passed, using
     * equals.
     */
    private NodeRecord toNodeRecord(NodeSummary summary) {
        return summary.toNodeRecord();
    }
    
    /**
     * Mockito answer that returns the elements of a list in order, one per call, and counts every
     * call, including those past the end.
     */
    private static class SequenceAnswer<T> implements Answer<T> {
        private final List<T> sequence;
        private final SequenceEndBehaviour sequenceEndBehaviour;
        /**
         * Volatile because answer runs on the adapter's polling thread while numCalls is read from
         * the test thread.
         */
        private volatile int count = 0;

        public SequenceAnswer(List<T> sequence, SequenceEndBehaviour sequenceEndBehaviour) {
            this.sequence = sequence;
            this.sequenceEndBehaviour = sequenceEndBehaviour;
        }

        @Override
        public T answer(InvocationOnMock invocation) throws Throwable {
            if (count < sequence.size()) {
                return sequence.get(count++);
            } else {
                // The count keeps growing past the end so that numCalls still shows that later
                // polls happened.
                count++;
                switch (sequenceEndBehaviour) {
                    case REPEAT_LAST:
                        // This needs a non-empty sequence; with an empty one, get(-1) would throw.
                        return sequence.get(sequence.size()-1);
                    default: throw new IllegalStateException("Unexpected sequence-end-behaviour: "+sequenceEndBehaviour);
                }
            }
        }

        public int numCalls() {
            return count;
        }
    }
    
    private static enum SequenceEndBehaviour {
        REPEAT_LAST,
    }
}
