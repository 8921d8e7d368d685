/*
 * Serializable value classes that describe each kind of control-plane transition, such as
 * switchovers, rollouts, segment handovers, backup changes and their recovery variants. Every
 * descriptor inherits a TransitionId from the abstract base. Subclass constructors that take an id
 * pass it up, and those that don't fall through to the base no-arg constructor, which generates
 * one. Subclasses add the nodes, node types, targets or segment data the transition acts on,
 * expose them through getters, and override toString for log output. Collections passed in are
 * stored as given, except where a constructor builds or wraps its own.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory.TransitionId;
import com.soltator.util.StringUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TransitionDescriptors {
    
    /**
     * The private constructor keeps this holder class from being instantiated; only its nested
     * classes are used.
     */
    private TransitionDescriptors() {
    }

    /**
     * Base of every descriptor here. The id is final and set once, and all three constructors end
     * in the TransitionId constructor.
     */
    public static abstract class TransitionDescriptor implements Serializable {
        /**
         * An explicit serialVersionUID makes deserialization check against this fixed value
         * instead of one computed from the class's shape.
         */
        private static final long serialVersionUID = -6227677235315314562L;
        
        private final TransitionId id;
        
        public TransitionDescriptor(TransitionId id) {
            this.id = id;
        }
        
        /**
         * Wraps the string in a new TransitionId, so callers can give an id as plain text.
         */
        public TransitionDescriptor(String id) {
            this(new TransitionId(id));
        }

        /**
         * Used implicitly by every subclass constructor that does not call super with an id. Those
         * descriptors get an id from StringUtils.makeRandomId(8) rather than one chosen by the
         * caller.
         */
        public TransitionDescriptor() {
            this(StringUtils.makeRandomId(8));
        }

        public TransitionId getId() {
            return id;
        }

        @Override
        public String toString() {
            // Uses the runtime class name, so it labels any subclass that does not override it;
            // each subclass in this file does override it.
            return getClass().getSimpleName()+"(id="+id+")";
        }
    }
    
    /**
     * Carries nothing but an id. Because the class is final and its constructor takes no id, a
     * no-op descriptor always gets a generated id and cannot reuse an existing TransitionId.
     */
    public static final class NoopDescriptor extends TransitionDescriptor {
        private static final long serialVersionUID = 8013564842832936669L;
        
        public NoopDescriptor() {
            super();
        }
        
        @Override
        public String toString() {
            return "no-op("+getId()+")";
        }
    }
    
    /**
     * Holds a node, its Dmn1NodeType, and an old and a new target node. One constructor takes the
     * id as a string; the other leaves the id to be generated.
     */
    public static class SwitchoverDescriptor extends TransitionDescriptor {

        private static final long serialVersionUID = -1955577041370055826L;
        
        private final NodeId node;
        private final Dmn1NodeType nodeType;
        private final NodeId oldTarget;
        private final NodeId newTarget;
        
        public SwitchoverDescriptor(String id, NodeId node, Dmn1NodeType nodeType, NodeId oldTarget, NodeId newTarget) {
            super(id);
            this.node = node;
            this.nodeType = nodeType;
            this.oldTarget = oldTarget;
            this.newTarget = newTarget;
        }

        /**
         * With no explicit super call, the base no-arg constructor supplies a generated id.
         */
        public SwitchoverDescriptor(NodeId node, Dmn1NodeType nodeType, NodeId oldTarget, NodeId newTarget) {
            this.node = node;
            this.nodeType = nodeType;
            this.oldTarget = oldTarget;
            this.newTarget = newTarget;
        }

        public NodeId getNode() {
            return node;
        }

        public Dmn1NodeType getNodeType() {
            return nodeType;
        }

        public NodeId getOldTarget() {
            return oldTarget;
        }

        public NodeId getNewTarget() {
            return newTarget;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"(id="+getId()+",node="+node+",type="+nodeType+",oldTarget="+oldTarget+",newTarget="+newTarget+")";
        }
    }
    
    /**
     * Unlike SwitchoverDescriptor, it has no constructor that takes an id, so its id is always
     * generated. It adds an isNodeDown flag to the switchover fields.
     */
    public static class SwitchoverRecoveryDescriptor extends TransitionDescriptor {

        private static final long serialVersionUID = -1955577041370055826L;
        
        private final NodeId node;
        
        private final Dmn1NodeType nodeType;
        private final NodeId oldTarget;
        private final NodeId newTarget;
        private final boolean isNodeDown;
        
        public SwitchoverRecoveryDescriptor(NodeId node, Dmn1NodeType nodeType, NodeId oldTarget, NodeId newTarget, boolean isNodeDown) {
            this.node = node;
            this.nodeType = nodeType;
            this.oldTarget = oldTarget;
            this.newTarget = newTarget;
            this.isNodeDown = isNodeDown;
        }

        public NodeId getNode() {
            return node;
        }

        public Dmn1NodeType getNodeType() {
            return nodeType;
        }

        public NodeId getOldTarget() {
            return oldTarget;
        }

        public NodeId getNewTarget() {
            return newTarget;
        }

        public boolean isNodeDown() {
            return isNodeDown;
        }

        @Override
        public String toString() {
            // oldTarget and isNodeDown are not printed, so log lines for this descriptor show only
            // the node, type and newTarget.
            return getClass().getSimpleName()+"(id="+getId()+",node="+node+",type="+nodeType+",newTarget="+newTarget+")";
        }
    }
    
    /**
     * Holds a segment string and an old and a new mediator node. As with switchovers, the id can
     * be given as a string or left to be generated.
     */
    public static class SegmentHandoverDescriptor extends TransitionDescriptor {

        private static final long serialVersionUID = -9169062253717288375L;
        
        private final String segment;
        private final NodeId oldMediator;
        private final NodeId newMediator;

        public SegmentHandoverDescriptor(String id, String segment, NodeId oldMediator, NodeId newMediator) {
            super(id);
            this.segment = segment;
            this.oldMediator = oldMediator;
            this.newMediator = newMediator;
        }

        public SegmentHandoverDescriptor(String segment, NodeId oldMediator, NodeId newMediator) {
            this.segment = segment;
            this.oldMediator = oldMediator;
            this.newMediator = newMediator;
        }
        
        public String getSegment() {
            return segment;
        }

        public NodeId getOldMediator() {
            return oldMediator;
        }

        public NodeId getNewMediator() {
            return newMediator;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"(id="+getId()+",segment="+segment+", old="+oldMediator+",new="+newMediator+")";
        }
    }
    
    /**
     * Its only constructor takes a ready-made TransitionId rather than a string, so the caller
     * always chooses the id. It records previousOldMediator, previousNewMediator and
     * desiredMediator for one segment.
     */
    public static class SegmentHandoverRecoveryDescriptor extends TransitionDescriptor {

        private static final long serialVersionUID = 3218857244920036932L;
        
        private final String segment;
        private final NodeId previousOldMediator;
        private final NodeId previousNewMediator;
        private final NodeId desiredMediator;

        public SegmentHandoverRecoveryDescriptor(TransitionId id, String segment, NodeId previousOldMediator, NodeId previousNewMediator, NodeId desiredMediator) {
            super(id);
            this.segment = segment;
            this.previousOldMediator = previousOldMediator;
            this.previousNewMediator = previousNewMediator;
            this.desiredMediator = desiredMediator;
        }

        public String getSegment() {
            return segment;
        }

        public NodeId getPreviousOldMediator() {
            return previousOldMediator;
        }

        public NodeId getPreviousNewMediator() {
            return previousNewMediator;
        }

        public NodeId getDesiredMediator() {
            return desiredMediator;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"(id="+getId()+",segment="+segment+",previousOldMediator="+previousOldMediator+",previousNewMediator="+previousNewMediator+",desiredMediator="+desiredMediator+")";
        }
    }

    /**
     * The target is optional: the two-argument constructor stores null for it.
     */
    public static class RolloutDescriptor extends TransitionDescriptor {

        private static final long serialVersionUID = -4700469435751817176L;
        
        private final NodeId node;
        private final Dmn1NodeType type;
        private final NodeId target;
        
        public RolloutDescriptor(NodeId node, Dmn1NodeType type) {
            this(node, type, null);
        }
        
        public RolloutDescriptor(NodeId node, Dmn1NodeType type, NodeId target) {
            this.node = node;
            this.type = type;
            this.target = target;
        }
        
        public NodeId getNode() {
            return node;
        }

        public Dmn1NodeType getType() {
            return type;
        }

        public NodeId getTarget() {
            return target;
        }
        
        @Override
        public String toString() {
            // toString omits the target, so descriptors with a null target and with a set target
            // print alike apart from the id.
            return getClass().getSimpleName()+"(id="+getId()+",node="+node+", type="+type+")";
        }
    }

    /**
     * The id is always generated. The toString below prints the node but not the target.
     */
    public static class RegisterExternalLppDescriptor extends TransitionDescriptor {

        private static final long serialVersionUID = -7545697406468250590L;
        
        private final NodeId node;
        private final NodeId target;
        
        public RegisterExternalLppDescriptor(NodeId node, NodeId target) {
            this.node = node;
            this.target = target;
        }
        
        public NodeId getNode() {
            return node;
        }

        public NodeId getTarget() {
            return target;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"(id="+getId()+",node="+node+")";
        }
    }

    /**
     * The constructors chain down to the five-argument one. For example, new
     * RolloutRecoveryDescriptor(n, t) becomes (n, t, false) and then (n, t, null, false, false),
     * leaving target null and both down flags false.
     */
    public static class RolloutRecoveryDescriptor extends TransitionDescriptor {
        private static final long serialVersionUID = 838093678295935256L;
        
        private final NodeId node;
        private final Dmn1NodeType type;
        private final NodeId target;
        private final boolean isNodeDown;
        private final boolean isOldTargetDown;
        
        @Deprecated
        public RolloutRecoveryDescriptor(NodeId node, Dmn1NodeType type) {
            this(node, type, false);
        }
        
        public RolloutRecoveryDescriptor(NodeId node, Dmn1NodeType type, boolean isNodeDown) {
            this(node, type, null, isNodeDown, false);
        }
        
        public RolloutRecoveryDescriptor(NodeId node, Dmn1NodeType type, NodeId target, boolean isNodeDown, boolean isOldTargetDown) {
            this.node = node;
            this.type = type;
            this.target = target;
            this.isNodeDown = isNodeDown;
            this.isOldTargetDown = isOldTargetDown;
        }

        public NodeId getNode() {
            return node;
        }
        
        public Dmn1NodeType getType() {
            return type;
        }

        public NodeId getTarget() {
            return target;
        }

        public boolean isNodeDown() {
            return isNodeDown;
        }

        public boolean isOldTargetDown() {
            return isOldTargetDown;
        }

        @Override
        public String toString() {
            // Only the id, node and type are printed; the target and both flags are left out of
            // log lines.
            return getClass().getSimpleName()+"(id="+getId()+", node="+node+", type="+type+")";
        }
    }

    /**
     * The allocation map is stored and returned as the same object. Changes made through the
     * caller's reference or through the getter show up in this descriptor.
     */
    public static class AllocateSegmentsRecoveryDescriptor extends TransitionDescriptor {

        private static final long serialVersionUID = -6082227985637638062L;
        
        private final NodeId oldMediator;
        private final Map<String,NodeId> newSegmentAllocations;
        
        public AllocateSegmentsRecoveryDescriptor(NodeId oldMediator, Map<String,NodeId> newSegmentAllocations) {
            this.oldMediator = oldMediator;
            this.newSegmentAllocations = newSegmentAllocations;
        }

        public NodeId getOldMediator() {
            return oldMediator;
        }
        
        public Map<String, NodeId> getNewSegmentAllocations() {
            return newSegmentAllocations;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"(id="+getId()+",node="+oldMediator+", newSegmentAllocations="+newSegmentAllocations+")";
        }
    }
    
    /**
     * The constructor wraps the collection in a read-only view, which widens the element type to
     * SegmentSummary.
     */
    public static class NewSegmentsDescriptor extends TransitionDescriptor {

        private static final long serialVersionUID = -5413435531077177887L;
        
        private final Collection<SegmentSummary> segments;
        
        public NewSegmentsDescriptor(Collection<? extends SegmentSummary> segments) {
            // getSegments cannot be used to modify the collection, but later changes to the
            // caller's original collection still show through the view. A null argument makes
            // Collections.unmodifiableCollection throw NullPointerException.
            this.segments = Collections.unmodifiableCollection(segments);
        }

        public Collection<SegmentSummary> getSegments() {
            return segments;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"(id="+getId()+",segments="+segments+")";
        }
    }
    
    /**
     * Keeps the summaries as given, plus a set of their uids built once in the constructor. Later
     * changes to the summaries collection do not update the uid set.
     */
    public static class AllocateSegmentsDescriptor extends TransitionDescriptor {

        private static final long serialVersionUID = -206567086193913459L;
        
        private final NodeId mediator;
        private final Set<String> segments;
        private final Collection<SegmentSummary> segmentSummaries;
        
        public AllocateSegmentsDescriptor(NodeId mediator, Collection<SegmentSummary> segmentSummaries) {
            this.mediator = mediator;
            this.segmentSummaries = segmentSummaries;
            // The set is sized to the summary count. Summaries that share a uid collapse to one
            // entry, so three summaries with uids a, b, a give the set {a, b}. A null collection
            // fails here with NullPointerException.
            this.segments = new HashSet<String>(segmentSummaries.size());
            for (SegmentSummary seg : segmentSummaries) {
                segments.add(seg.getUid());
            }
        }

        /**
         * Returns the mediator passed to the constructor; the getter name differs from the field
         * name.
         */
        public NodeId getNode() {
            return mediator;
        }
        
        public Set<String> getSegments() {
            return segments;
        }

        public Collection<SegmentSummary> getSegmentSummaries() {
            return segmentSummaries;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"(id="+getId()+",node="+mediator+", segments="+segments+")";
        }
    }
    
    /**
     * reportingPeriod is stored without any range check, so zero or negative values pass through
     * unchanged to whoever reads it.
     */
    public static class SetWorkrateReportingDescriptor extends TransitionDescriptor {
        private static final long serialVersionUID = 3818801917501347275L;
        
        private final NodeId node;
        private final int reportingPeriod;
        
        public SetWorkrateReportingDescriptor(NodeId node, int reportingPeriod) {
            this.node = node;
            this.reportingPeriod = reportingPeriod;
        }
        
        public NodeId getNode() {
            return node;
        }

        public int getReportingPeriod() {
            return reportingPeriod;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"(id="+getId()+",node="+node+", period="+reportingPeriod+")";
        }
    }
    

    /**
     * Same fields and checks as SetWorkrateReportingDescriptor, but a separate class, so code that
     * receives a descriptor can tell the two reporting settings apart by type.
     */
    public static class SetMachineLoadReportingDescriptor extends TransitionDescriptor {
        private static final long serialVersionUID = -8836586726187165733L;
        
        private final NodeId node;
        private final int reportingPeriod;
        
        public SetMachineLoadReportingDescriptor(NodeId node, int reportingPeriod) {
            this.node = node;
            this.reportingPeriod = reportingPeriod;
        }
        
        public NodeId getNode() {
            return node;
        }

        public int getReportingPeriod() {
            return reportingPeriod;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"(id="+getId()+",node="+node+", period="+reportingPeriod+")";
        }
    }
    
    /**
     * behaviour is a non-transient field of a Serializable object, so serializing this descriptor
     * succeeds only if the behaviour object is itself serializable.
     */
    public static class ConfigureBotDescriptor extends TransitionDescriptor {

        private static final long serialVersionUID = 3488838643787889236L;
        
        private final NodeId node;
        private final BotBehaviour<?,?> behaviour;
        
        public ConfigureBotDescriptor(NodeId node, BotBehaviour<?,?> behaviour) {
            this.node = node;
            this.behaviour = behaviour;
        }
        
        public NodeId getNode() {
            return node;
        }

        public BotBehaviour<?,?> getBehaviour() {
            return behaviour;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"(id="+getId()+",node="+node+", behaviour="+behaviour+")";
        }
    }
    
    public static class ChangeBackupDescriptor extends TransitionDescriptor {
        
        private static final long serialVersionUID = 2349223171853829570L;
        
        private final Dmn1NodeType nodeType;
        private final NodeId node;
        /**
         * The set is kept by reference, not copied, so the caller's later changes to it are
         * visible through getNewBackups.
         */
        private final Set<NodeId> newBackups;

        public ChangeBackupDescriptor(Dmn1NodeType nodeType, NodeId node, Set<NodeId> newBackups) {
            this.nodeType = nodeType;
            this.node = node;
            this.newBackups = newBackups;
        }
        
        public Dmn1NodeType getNodeType() {
            return nodeType;
        }

        public NodeId getNode() {
            return node;
        }

        public Set<NodeId> getNewBackups() {
            return newBackups;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"(id="+getId()+",type="+nodeType+",node="+node+",newBackups="+newBackups+")";
        }
    }
    
    /**
     * Same shape as ChangeBackupDescriptor, but its set is named allPossibleBackups; that set is
     * also held by reference.
     */
    public static class ChangeBackupFixingDescriptor extends TransitionDescriptor {
        
        private static final long serialVersionUID = 2349223171853829570L;
        
        private final Dmn1NodeType nodeType;
        private final NodeId node;
        private final Set<NodeId> allPossibleBackups;

        public ChangeBackupFixingDescriptor(Dmn1NodeType nodeType, NodeId node, Set<NodeId> allPossibleBackups) {
            this.nodeType = nodeType;
            this.node = node;
            this.allPossibleBackups = allPossibleBackups;
        }
        
        public Dmn1NodeType getNodeType() {
            return nodeType;
        }

        public NodeId getNode() {
            return node;
        }

        public Set<NodeId> getAllPossibleBackups() {
            return allPossibleBackups;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"(id="+getId()+",type="+nodeType+",node="+node+",allPossibleBackups="+allPossibleBackups+")";
        }
    }
    
    /**
     * Names only the node; the id is always generated.
     */
    public static class ReleaseDescriptor extends TransitionDescriptor {

        private static final long serialVersionUID = 3624741167688838698L;
        
        private final NodeId node;
        
        public ReleaseDescriptor(NodeId node) {
            this.node = node;
        }

        public NodeId getNode() {
            return node;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName()+"(id="+getId()+",node="+node+")";
        }
    }
    
    public static class RevertDescriptor extends TransitionDescriptor {

        private static final long serialVersionUID = -1053658037004475185L;
        
        private final NodeId node;
        private final Dmn1NodeType type;

        public RevertDescriptor(NodeId node, Dmn1NodeType type) {
            this.node = node;
            this.type = type;
        }
        
        public NodeId getNode() {
            return node;
        }
        
        public Dmn1NodeType getType() {
            return type;
        }
        
        @Override
        public String toString() {
            // The type may be null. toString prints "unknown" in its place, but getType still
            // returns null, so callers must check for it.
            return getClass().getSimpleName()+"(id="+getId()+",node="+node+",type="+(type != null ? type : "unknown")+")";
        }
    }

    /**
     * Same shape as ReleaseDescriptor: a node plus a generated id.
     */
    public static class UnregisterExternalLppDescriptor extends TransitionDescriptor {

        private static final long serialVersionUID = -7099275401745754995L;
        
        private final NodeId node;
        
        public UnregisterExternalLppDescriptor(NodeId node) {
            this.node = node;
        }
        
        public NodeId getNode() {
            return node;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"(id="+getId()+",node="+node+")";
        }
    }
    
    public static class NodeFailureRecoveryDescriptor extends TransitionDescriptor {

        private static final long serialVersionUID = 8225119930420779768L;
        
        // FIXME? Take into account promotionNode
        private final NodeId node;
        private final NodeId promotionNode;
        private final Dmn1NodeType type;

        /**
         * Leaves promotionNode null; toString then prints "none" for it.
         */
        public NodeFailureRecoveryDescriptor(NodeId failedNode, Dmn1NodeType type) {
            this(failedNode, null, type);
        }
        
        public NodeFailureRecoveryDescriptor(NodeId failedNode, NodeId promotionNode, Dmn1NodeType type) {
            this.node = failedNode;
            this.promotionNode = promotionNode;
            this.type = type;
        }
        
        // @deprecated? getNode will be fine
        public Collection<NodeId> getNodes() {
            // Always a one-element, immutable set that holds node, even when node is null.
            return Collections.singleton(node);
        }
        
        public NodeId getNode() {
            return node;
        }
        
        public Dmn1NodeType getType() {
            return type;
        }
        
        @Override
        public String toString() {
            // This is the only place promotionNode is read, since the class has no getter for it.
            return getClass().getSimpleName()+"(id="+getId()+",node="+node+",type="+type+",promotion="+(promotionNode != null ? promotionNode : "none")+")";
        }
    }
    
    public static class OffloadBotDescriptor extends TransitionDescriptor {

        private static final long serialVersionUID = 8580412023669149532L;
        
        private final NodeId node;
        
        public OffloadBotDescriptor(NodeId bot) {
            // The bot argument is stored as node and returned by getNode.
            this.node = bot;
        }
        
        public NodeId getNode() {
            return node;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"(id="+getId()+",node="+node+")";
        }
    }
}
