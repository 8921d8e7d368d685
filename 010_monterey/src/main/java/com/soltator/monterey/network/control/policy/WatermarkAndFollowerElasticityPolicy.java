/*
 * Decides when a node pool should grow or shrink, based on predicted workrates, and acts through
 * the data provider and node finder inherited from AbstractCommonElasticityPolicy. growPool sets a
 * target total size and asks the provider for that many nodes. The target comes either from the
 * average pool workrate against the pool high-water mark, or from counting hot dirty nodes whose
 * items would not fit on the coldest node. shrinkPoolInternal picks empty and cold nodes, moves
 * each movable item off them onto the coldest remaining node, then releases the nodes it emptied.
 * Both methods share the loggedInfoCantGrow and loggedInfoCantShrink flags, which lower repeated
 * refusal messages from INFO.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.MathsUtils;
import com.soltator.util.TimeUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Watermark-based elasticity policy that grows or shrinks the pool according to the pool's
 * workrate relative to the configured high- and low-water marks.
 *
 * @param <ItemOnNode>
 */
public class WatermarkAndFollowerElasticityPolicy<ItemOnNode> extends AbstractCommonElasticityPolicy<ItemOnNode> {

	public static final String NAME = "Watermark Elasticity (Follower)";

	public WatermarkAndFollowerElasticityPolicy(String name, LegacyPolicySourceAndActor<ItemOnNode> source) {
		super(name, source);
	}

	/**
	 * Returns Integer.MAX_VALUE, so this policy sets no limit on how many migrations one balancing
	 * node may take part in.
	 */
	@Override
	public int getMaxMigrationsPerBalancingNode() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Returns true only when the provider granted a size different from the current one and the
	 * request was not cut short. Every path that finds no reason to grow returns false before any
	 * nodes are requested.
	 */
	@Override
	protected boolean growPool(Collection<NodeId> dirtyNodes) {
		int poolSize = getDataProvider().getPoolPredictedSize();
		// Returning on an empty pool also keeps the average workrate below from dividing by zero.
		if (poolSize == 0)
			return false;

		double poolTotal = getDataProvider().getPoolPredictedWorkrateTotal();
		double poolRate = poolTotal / poolSize;
		int idealPoolSize = -1;
		if (poolRate > getConfiguration().poolHighWaterMark) {
			double idealPoolRate = (getConfiguration().poolHighWaterMark + getConfiguration().poolHighWaterMark) / 2;
			// Divides the pool's total workrate by idealPoolRate and rounds up. For example, a
			// rate of 12 over 4 nodes with idealPoolRate 10 gives ceil(48/10) = 5.
			idealPoolSize = (int) Math.ceil((poolRate * poolSize) / idealPoolRate);
		} else {
			// Tri-state flag: null means the coldest node has not been looked up yet. The lookup
			// happens at most once per call, on the first qualifying hot node, and its result is
			// reused for every later one.
			Boolean hasColdNode = null;
			NodeId coldest = null;
			for (NodeId n : dirtyNodes) {
				boolean backlog = isNodeBacklogTooHigh(n);
				double wr = getDataProvider().getWorkrateByNode(n);
				if (backlog || wr > getConfiguration().nodeHighWaterMark) {
					Map<ItemOnNode, Double> items = getDataProvider().makeWorkrateByItemMap(n);
					// A null item map stops the whole scan, so hot nodes after this one are not
					// counted.
					if (items == null)
						break;
					// A hot node counts only if it holds two or more items or is backlogged. With
					// fewer items, its workrate alone does not add a node.
					if (items.size() >= 2 || backlog) {
						if (hasColdNode == null) {
							coldest = nodeFinder.findColdestNodeExcluding(null);
							hasColdNode = coldest != null;
						}
						if (!hasColdNode) {
							if (idealPoolSize == -1)
								idealPoolSize = poolSize;
							idealPoolSize++;
						} else {
							double twr = getDataProvider().getWorkrateByNode(coldest);
							// An empty item map gives -1, which fails the check below, so a
							// backlogged node with no items adds nothing. A negative smallest item
							// also skips the node.
							double minItem = items.isEmpty() ? -1 : MathsUtils.min(items.values());
							if (minItem >= -0.01) {
								// Adds one node per hot node whose smallest item would push the
								// coldest node above the pool high-water mark. If that item would
								// fit, the scan stops, and nodes not yet scanned add nothing.
								if (twr + minItem > getConfiguration().poolHighWaterMark) {
									if (idealPoolSize == -1)
										idealPoolSize = poolSize;
									idealPoolSize++;
								} else {
									break;
								}
							}
						}
					}
				}
			}
			// This adjustment applies only to counts from the hot-node scan, not to the high-water
			// computation above.
			if (idealPoolSize > 0) {
				// nodes with no workrate reduce the number of extra nodes needed
				Map<NodeId, Double> wrMap = getDataProvider().makeWorkrateByNodeMap();
				int count = 0;
				for (double workrate : wrMap.values()) {
					if (workrate > 0)
						count++;
				}
				// Each node without positive workrate cancels one extra node. For example, with
				// poolSize 5 and idealPoolSize 7: if 4 nodes are busy the target becomes 6 and is
				// kept; if 2 are busy it becomes 4, which is below 5, so it is dropped to -1.
				if (count < poolSize) {
					idealPoolSize -= (poolSize - count);
					if (idealPoolSize < poolSize)
						idealPoolSize = -1;
				}
			}
		}

		// -1 means neither the pool average nor any hot node gave a reason to grow.
		if (idealPoolSize == -1) {
			if (DmnLoggers.POLICY.isLoggable(Level.FINER))
				DmnLoggers.POLICY.finer(MessageFormat.format(
						"policy " //$NON-NLS-1$
								+ getDataProvider().getAbbr()
								+ " not growing; " //$NON-NLS-1$
								+ "workrate {0,number,#.##} x {1} nodes is below high-water mark {2,number,#.##}", //$NON-NLS-1$
						poolRate, poolSize, getConfiguration().poolHighWaterMark));
			return false;
		} else if (idealPoolSize <= poolSize) {
			if (DmnLoggers.POLICY.isLoggable(Level.FINE))
				DmnLoggers
						.POLICY.finer(MessageFormat
								.format("policy " //$NON-NLS-1$
										+ getDataProvider().getAbbr()
										+ " not growing; " //$NON-NLS-1$
										+ "workrate {0,number,#.##} x {1} nodes (high-water mark {2,number,#.##}) suggests ideal size " //$NON-NLS-1$
										+ idealPoolSize, poolRate, poolSize, getConfiguration().poolHighWaterMark));
			return false;
		}

		if (DmnLoggers.POLICY.isLoggable(Level.FINER))
			DmnLoggers.POLICY
					.finer(MessageFormat
							.format("policy " //$NON-NLS-1$
									+ getDataProvider().getAbbr()
									+ " growing; requesting more nodes (" //$NON-NLS-1$
									+ idealPoolSize
									+ " total), " //$NON-NLS-1$
									+ "beacuse current workrate ({0,number,#.##} x {1} nodes) is above high-water mark ({2,number,#.##}) or there is backlog/problem", //$NON-NLS-1$
									poolRate, poolSize, getConfiguration().poolHighWaterMark));

		// The provider answers with the number of nodes actually available, which may be fewer or
		// more than requested. Each of the three outcomes is logged separately.
		int availableNodes = getDataProvider().requestMoreNodes(idealPoolSize);
		if (availableNodes == idealPoolSize) {
			DmnLoggers.POLICY.info(MessageFormat.format("policy " //$NON-NLS-1$
					+ getDataProvider().getAbbr() + " growing; successfully requested " //$NON-NLS-1$
					+ idealPoolSize
					+ " total nodes, " //$NON-NLS-1$
					+ "beacuse current workrate ({0,number,#.##} x {1} nodes) is above high-water mark ({2,number,#.##}) or there is backlog/problem", //$NON-NLS-1$
					poolRate, poolSize, getConfiguration().poolHighWaterMark));
			loggedInfoCantGrow = false;
		} else if (availableNodes < idealPoolSize) {
			// The first refusal is logged at INFO. Repeats drop to FINER until a grant succeeds or
			// a shrink clears loggedInfoCantGrow.
			DmnLoggers.POLICY
					.log(loggedInfoCantGrow ? Level.FINER : Level.INFO, MessageFormat.format("policy " //$NON-NLS-1$
							+ getDataProvider().getAbbr() + " growing denied; requested " //$NON-NLS-1$
							+ idealPoolSize
							+ " total nodes but told can only have " //$NON-NLS-1$
							+ availableNodes + "; " //$NON-NLS-1$
							+ "current workrate ({0,number,#.##} x {1} nodes) is above high-water mark ({2,number,#.##}) or there is backlog/problem", //$NON-NLS-1$
							poolRate, poolSize, getConfiguration().poolHighWaterMark));
			loggedInfoCantGrow = true;
		} else {
			DmnLoggers.POLICY.info(MessageFormat.format("policy " //$NON-NLS-1$
					+ getDataProvider().getAbbr() + " growing; successfully requested " //$NON-NLS-1$
					+ idealPoolSize
					+ " total nodes (actually getting " //$NON-NLS-1$
					+ availableNodes
					+ "), " //$NON-NLS-1$
					+ "beacuse current workrate ({0,number,#.##} x {1} nodes) is above high-water mark ({2,number,#.##}) or there is backlog/problem", //$NON-NLS-1$
					poolRate, poolSize, getConfiguration().poolHighWaterMark));
			loggedInfoCantGrow = false;
		}
		return availableNodes != poolSize && !loggedInfoCantGrow;
	}

	/**
	 * Releases nodes in two stages. First, empty nodes beyond the number of items in the pool.
	 * Then one node at a time while the pool average stays below the low-water mark. The method
	 * removes each chosen node from the caller's nonFrozenDirtyNodes set. It returns true whenever
	 * at least one node was chosen, even if none could actually be released.
	 */
	@Override
	protected boolean shrinkPoolInternal(Set<NodeId> nonFrozenDirtyNodes) {
		int poolSize = getDataProvider().getPoolPredictedSize();
		if (poolSize == 0)
			return false;

		final double poolTotal = getDataProvider().getPoolPredictedWorkrateTotal();
		double poolRate = poolTotal / poolSize;

		// Linked sets keep candidates in the iteration order of nonFrozenDirtyNodes, so release
		// order follows that order.
		final Set<NodeId> emptyNodesToConsiderForRelease = new LinkedHashSet<NodeId>();
		final Set<NodeId> nodesToRelease = new LinkedHashSet<NodeId>();

		for (NodeId candidateNode : nonFrozenDirtyNodes) {
			// A single backlogged candidate cancels the whole shrink, not just that node.
			if (isNodeBacklogTooHigh(candidateNode)) {
				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY.finer("policy " + getDataProvider().getAbbr() //$NON-NLS-1$
							+ " not shrinking, " //$NON-NLS-1$
							+ "detected at least one backlogged node (" + candidateNode + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}
			double rate = getDataProvider().getWorkrateByNode(candidateNode);
			// A negative rate marks a node with an active transition. Any rate above 0.001 rules a
			// node out as empty, although a cold, non-empty node can still be picked later by the
			// node finder.
			if (rate < 0) {
				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY
							.finer("policy " //$NON-NLS-1$
									+ getDataProvider().getAbbr()
									+ " shrinking, skipping " //$NON-NLS-1$
									+ candidateNode
									+ " " //$NON-NLS-1$
									+ "because it has active transition"); //$NON-NLS-1$
				continue;
			} else if (rate > 0.001) {
				continue;
			}

			final Map<ItemOnNode, Double> workrateItems = getDataProvider().makeWorkrateByItemMap(candidateNode);
			if (workrateItems == null) {
				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY.finer("policy " //$NON-NLS-1$
							+ getDataProvider().getAbbr() + " shrinking, analysing cold " + candidateNode //$NON-NLS-1$
							+ ", blocked by transitions"); //$NON-NLS-1$
				continue;
			} else if (workrateItems.isEmpty()) {
				emptyNodesToConsiderForRelease.add(candidateNode);
			}
		}

		// Items are counted across the whole pool only when there is at least one empty candidate.
		// If any node's map is null, the count is -1. The poolSize test below then always passes,
		// and empty nodes are released down to a single node.
		int numBalanceableItems = 0;
		final Iterator<NodeId> emptyNodeIterator = emptyNodesToConsiderForRelease.iterator();
		if (emptyNodeIterator.hasNext()) {
			final Set<NodeId> allCandidates = getDataProvider().getPoolContents();
			for (NodeId n : allCandidates) {
				final Map<ItemOnNode, Double> workrateItems = getDataProvider().makeWorkrateByItemMap(n);
				if (workrateItems == null) {
					numBalanceableItems = -1;
					break;
				} else {
					numBalanceableItems += workrateItems.size();
				}
			}
		}

		// empty nodes beyond the number of balanceable items are superfluous
		while (emptyNodeIterator.hasNext() && poolSize > numBalanceableItems && poolSize > 1) {
			NodeId n = emptyNodeIterator.next();
			nodesToRelease.add(n);
			nonFrozenDirtyNodes.remove(n);
			// Removing through the iterator keeps released nodes out of the low-water stage, which
			// iterates the same set.
			emptyNodeIterator.remove();
			poolSize--;
		}

		if (!nodesToRelease.isEmpty() && DmnLoggers.POLICY.isLoggable(Level.FINER)) {
			DmnLoggers.POLICY.finer("policy "
					+ getDataProvider().getAbbr() //$NON-NLS-1$
					+ " shrinking; found empty nodes to release " //$NON-NLS-1$
					+ nodesToRelease + ", only " + numBalanceableItems + " items to be balanced so those nodes were superfluous " //$NON-NLS-1$//$NON-NLS-2$ 
					+ "(will also consider " + emptyNodesToConsiderForRelease + " for releasing)");
		} else if (!emptyNodesToConsiderForRelease.isEmpty() && DmnLoggers.POLICY.isLoggable(Level.FINER)) {
			DmnLoggers
					.POLICY.finer("policy "
							+ getDataProvider().getAbbr() //$NON-NLS-1$
							+ " shrinking; found " + emptyNodesToConsiderForRelease + " empty to consider for releasing, with " + numBalanceableItems + " items which could be balanced"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// resultingRate starts from the average over the original size, while resultingSize
		// already excludes the superfluous nodes released above.
		double resultingRate = poolRate;
		int resultingSize = poolSize;
		Iterator<NodeId> releaseCandidateIterator = emptyNodesToConsiderForRelease.iterator();
		while ((resultingRate < getConfiguration().poolLowWaterMark) && (resultingSize > 1)) {
			// Stops before removing a node would push the average of the remaining pool above the
			// high-water mark. Inside this loop poolSize is at least 2, so the division is by at
			// least 1.
			if ((poolSize < 1) || (poolTotal / (poolSize - 1)) > getConfiguration().poolHighWaterMark) {
				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY.finer("policy " + getDataProvider().getAbbr() //$NON-NLS-1$
							+ " shrinking; done, pool rate would become too high"); //$NON-NLS-1$
				break;
			}
			if (DmnLoggers.POLICY.isLoggable(Level.FINER))
				DmnLoggers.POLICY.finer(MessageFormat.format("policy " //$NON-NLS-1$
						+ getDataProvider().getAbbr()
						+ " shrinking; looking for node to remove, " //$NON-NLS-1$
						+ "beacuse workrate {0,number,#.##} x {1} nodes is below low-water mark {2,number,#.##}", //$NON-NLS-1$
						resultingRate, resultingSize, getConfiguration().poolLowWaterMark));

			NodeId coldActivity;
			// Empty candidates left over are used first, and each is removed so it cannot be
			// picked twice. Only then is the coldest node not already chosen looked up.
			if (releaseCandidateIterator.hasNext()) {
				coldActivity = releaseCandidateIterator.next();
				releaseCandidateIterator.remove();
			} else {
				coldActivity = nodeFinder.findColdestNodeExcluding(nodesToRelease);
				// A backlog problem seen within the last 5000 ms abandons the entire shrink,
				// including nodes already chosen. This check applies only when the node finder is
				// used.
				if ((lastBacklogProblemTimeUtc + 5000) > System.currentTimeMillis()) {
					if (DmnLoggers.POLICY.isLoggable(Level.FINER))
						DmnLoggers.POLICY.finer("policy " + getDataProvider().getAbbr() //$NON-NLS-1$
								+ " not shrinking, node backlog detected " //$NON-NLS-1$
								+ TimeUtils.makeTimeString(System.currentTimeMillis() - lastBacklogProblemTimeUtc));

					return false;
				}
			}

			if (coldActivity == null) {
				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY.finer("policy " //$NON-NLS-1$
							+ getDataProvider().getAbbr() + " shrinking; looking for node to remove, " //$NON-NLS-1$
							+ "mo more applicable ones could be found (candidate removal set is " //$NON-NLS-1$
							+ nodesToRelease + ")"); //$NON-NLS-1$
				break;
			}

			if (DmnLoggers.POLICY.isLoggable(Level.FINER))
				DmnLoggers.POLICY.finer("policy " //$NON-NLS-1$
						+ getDataProvider().getAbbr() + " shrinking, " //$NON-NLS-1$
						+ "candidate cold node " + coldActivity + " found"); //$NON-NLS-1$ //$NON-NLS-2$

			// If one more removal lifts the average above the low-water mark, that node is not
			// taken. For example, with a total of 6 and a low mark of 2, going from size 4 (rate
			// 1.5) to size 3 (rate 2.0) is accepted, and the loop then ends.
			resultingSize--;
			resultingRate = (poolTotal / resultingSize);
			if (resultingRate > getConfiguration().poolLowWaterMark) {
				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY
							.finer("policy " //$NON-NLS-1$
									+ getDataProvider().getAbbr()
									+ " shrinking, " //$NON-NLS-1$
									+ "cannot revert " + coldActivity + " because pool rate becomes too high"); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			}

			nodesToRelease.add(coldActivity);
			nonFrozenDirtyNodes.remove(coldActivity);
		}

		if (nodesToRelease.isEmpty()) {
			if (DmnLoggers.POLICY.isLoggable(Level.FINER))
				DmnLoggers.POLICY.finer(MessageFormat
						.format("policy " + getDataProvider().getAbbr() + " not shrinking; " + "workrate is {0,number,#.##} x {1} nodes (low-water mark {2,number,#.##})", poolRate, poolSize, getConfiguration().poolLowWaterMark)); //$NON-NLS-1$
			return false;
		}

		// Clears loggedInfoCantGrow, so the next grow refusal is logged at INFO again.
		loggedInfoCantGrow = false;

		if (DmnLoggers.POLICY.isLoggable(Level.FINE))
			DmnLoggers.POLICY.fine(MessageFormat.format("policy " //$NON-NLS-1$
					+ getDataProvider().getAbbr() + " shrinking; " //$NON-NLS-1$
					+ "workrate {0,number,#.##} x {1} is below low-water mark {2,number,#.##} " //$NON-NLS-1$
					+ "(or nodes are superfluous); " + "attempting to shed " + nodesToRelease, poolRate, poolSize, //$NON-NLS-1$//$NON-NLS-2$
					getConfiguration().poolLowWaterMark));
		List<String> revertedNodes = new ArrayList<String>();
		List<String> notRevertedNodes = new ArrayList<String>();
		// For each chosen node, every movable item is sent to the coldest node outside the release
		// set. The node is released only if nothing immovable was left on it. A missing or too-hot
		// target stops processing of this node and of all later nodes.
		coldNodeLoop: for (NodeId coldNode : nodesToRelease) {
			String coldNodeName = getDataProvider().getNodeName(coldNode);
			int immovableSegmentCount = 0;

			Map<ItemOnNode, Double> coldReport = getDataProvider().makeWorkrateByItemMap(coldNode);
			if (coldReport == null) {
				DmnLoggers.POLICY.finer("policy " + getDataProvider().getAbbr() //$NON-NLS-1$
						+ " balancing cold " + coldNodeName + ", " //$NON-NLS-1$ //$NON-NLS-2$
						+ "unable to get workrate items"); //$NON-NLS-1$
				notRevertedNodes.add(coldNodeName + "(" + coldNode + ")" + "[workrate unavailable]");
				continue;
			}

			itemLoop: for (Iterator<Map.Entry<ItemOnNode, Double>> i = coldReport.entrySet().iterator(); i.hasNext();) {
				Map.Entry<ItemOnNode, Double> item = i.next();

				// A negative item workrate marks an item under recent adjustment. It stays put and
				// keeps its node from being released.
				if (item.getValue() < 0) {
					if (DmnLoggers.POLICY_CORNER_CASES.isLoggable(Level.FINE)) {
						DmnLoggers.POLICY_CORNER_CASES
								.fine(MessageFormat
										.format("policy " //$NON-NLS-1$
												+ getDataProvider().getAbbr()
												+ " shrinking: item ''{0}'' was subject to recent adjustment; NOT transitioning from {1}", //$NON-NLS-1$
												item.getKey(), coldNodeName));
					}
					immovableSegmentCount++;
					notRevertedNodes.add(coldNodeName + "(" + coldNode + ")" + "[transitioning " + item.getKey() + "]");
					continue itemLoop;
				}

				if (!getDataProvider().isItemMoveable(item.getKey())) {
					if (DmnLoggers.POLICY_CORNER_CASES.isLoggable(Level.FINE))
						DmnLoggers.POLICY_CORNER_CASES
								.fine(MessageFormat
										.format("policy " //$NON-NLS-1$
												+ getDataProvider().getAbbr()
												+ " shrinking: item ''{0}'' was not subject to recent adjustment, but plumber says is busy; NOT transitioning from {1}", //$NON-NLS-1$
												item.getKey(), coldNodeName));
					immovableSegmentCount++;
					notRevertedNodes.add(coldNodeName + "(" + coldNode + ")" + "[transitioning " + item.getKey() + "]");
					continue itemLoop;
				}

				// The target is looked up again for every item, because each moveOver changes node
				// workrates.
				NodeId target = nodeFinder.findColdestNodeExcluding(nodesToRelease);
				if (target == null) {
					DmnLoggers.POLICY_CORNER_CASES
							.fine(MessageFormat.format(
									"policy " + getDataProvider().getAbbr() //$NON-NLS-1$
											+ " shrinking: no target found for ''{0}'', aborting (exclusions list contains {1} {2})", //$NON-NLS-1$
									item.getKey(), nodesToRelease.size(),
									((nodesToRelease.size() == 1) ? "node" : "nodes"))); //$NON-NLS-1$
					notRevertedNodes.add(coldNodeName + "(" + coldNode + ")" + " -- no valid target for segment "
							+ item.getKey());
					break coldNodeLoop;
				}
				String targetName = getDataProvider().getNodeName(target);
				double targetWorkrateBefore = getDataProvider().getWorkrateByNode(target);
				// Refuses a move that would take the target above the pool high-water mark.
				// Because this breaks the outer loop, the items already moved off this node stay
				// moved, but the node is not released.
				if (targetWorkrateBefore + item.getValue() > getConfiguration().poolHighWaterMark) {
					DmnLoggers.POLICY_CORNER_CASES
							.fine("policy " //$NON-NLS-1$
									+ getDataProvider().getAbbr()
									+ " shrinking: " //$NON-NLS-1$
									+ "invalid target " + targetName + " (workrate " + getDataProvider().getWorkrateByNode(target) + ") " //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
									+ "for " + item + " on shrinking node " + coldNodeName + " (workrate " + getDataProvider().getWorkrateByNode(coldNode) + ") " //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$ //$NON-NLS-4$
									+ "target would then exceed pool high"); //$NON-NLS-1$
					notRevertedNodes.add(coldNodeName + "(" + coldNode + ")" + " -- too hot target suggested for segment "
							+ item.getKey());
					break coldNodeLoop;
				}

				if (DmnLoggers.POLICY.isLoggable(Level.FINE))
					DmnLoggers.POLICY
							.fine(MessageFormat
									.format("policy " //$NON-NLS-1$
											+ getDataProvider().getAbbr()
											+ " shrinking: transitioning ''{0}'' (size {3,number,#.##}) from {1} to {2}", //$NON-NLS-1$
											item.getKey(), coldNodeName, targetName, item.getValue()));
				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY.finer("policy " //$NON-NLS-1$
							+ getDataProvider().getAbbr() + " shrinking: before transition, " + coldNodeName //$NON-NLS-1$
							+ " has workrate " + getDataProvider().getWorkrateByNode(coldNode) //$NON-NLS-1$
							+ ", " + "target " + targetName //$NON-NLS-1$ //$NON-NLS-2$
							+ " has workrate " + getDataProvider().getWorkrateByNode(target)); //$NON-NLS-1$

				getDataProvider().moveOver(item.getKey(), coldNode, target);

				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY.finer("policy " //$NON-NLS-1$
							+ getDataProvider().getAbbr() + " shrinking: after transition, " + coldNodeName //$NON-NLS-1$
							+ " has workrate " + getDataProvider().getWorkrateByNode(coldNode) + ", " //$NON-NLS-1$ //$NON-NLS-2$
							+ "target " + targetName //$NON-NLS-1$
							+ " has workrate " + getDataProvider().getWorkrateByNode(target)); //$NON-NLS-1$
			}

			// A node that started empty has no items to move, so it is released directly.
			if (immovableSegmentCount == 0) {
				if (DmnLoggers.POLICY.isLoggable(Level.FINE))
					DmnLoggers.POLICY.fine("policy " + getDataProvider().getAbbr() //$NON-NLS-1$
							+ " shrinking: reverting now-empty " + getDataProvider().getAbbr() + " node " //$NON-NLS-1$ //$NON-NLS-2$
							+ coldNodeName + "(" + coldNode + "); (estimated workrate now " + getDataProvider().getWorkrateByNode(coldNode) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// Waits for outstanding transitions, including the moves issued above, before
				// releasing the node, and waits again afterwards before going on to the next one.
				getDataProvider().waitForAllTransitionsComplete();
				getDataProvider().releaseNode(coldNode);
				getDataProvider().waitForAllTransitionsComplete();
				revertedNodes.add(coldNodeName + "(" + coldNode + ")");
			} else {
				if (DmnLoggers.POLICY.isLoggable(Level.FINE))
					DmnLoggers.POLICY_CORNER_CASES.fine(MessageFormat.format("policy " //$NON-NLS-1$
							+ getDataProvider().getAbbr()
							+ " shrinking: {0} recently-adjusted segments remain on " //$NON-NLS-1$
							+ getDataProvider().getAbbr() + " node {1}; not reverting", //$NON-NLS-1$
							immovableSegmentCount, coldNodeName));
			}
		}

		// The summary is logged at INFO unless the previous pass also released nothing. Any
		// successful release restores INFO for the next pass.
		if (!revertedNodes.isEmpty())
			loggedInfoCantShrink = false;

		DmnLoggers.POLICY.log(loggedInfoCantShrink ? Level.FINE : Level.INFO,
				MessageFormat.format("policy " //$NON-NLS-1$
						+ getDataProvider().getAbbr()
						+ " shrinking: completed, pool workrate ({0,number,#.##} x {1} nodes) was below low-water mark " //$NON-NLS-1$
						+ "({2,number,#.##}), initiated revert of " + revertedNodes.size() //$NON-NLS-1$
						+ " nodes (" + revertedNodes + ")" //$NON-NLS-1$ //$NON-NLS-2$
						+ (notRevertedNodes.isEmpty() ? "" : ", unable to revert " + notRevertedNodes.size() //$NON-NLS-1$ //$NON-NLS-2$
								+ " (" + notRevertedNodes + ")"), poolRate, poolSize, getConfiguration().poolLowWaterMark)); //$NON-NLS-1$
		if (revertedNodes.isEmpty() && !loggedInfoCantShrink)
			loggedInfoCantShrink = true;

		// True here means nodes were chosen for release, not that any were actually released.
		return true;
	}

}
