/*
 * Runs one elasticity pass over a pool of nodes while holding a global lock on the data provider.
 * The pass first asks the subclass whether to grow the pool, then may shrink it, then tries to
 * balance each node in question by moving items between hot and cold nodes. Shrinking is blocked
 * for a while after a node backlog is seen. The grow result is passed into balancing so that
 * targets are stricter while the pool is growing. Every step waits for pending transitions before
 * the next one starts. Thresholds come from the watermarks configuration, which is read from the
 * source.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.TimeUtils;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * ItemOnNode is the type of the unit of work that sits on a node, has a workrate and can be moved
 * to another node.
 */
public abstract class AbstractCommonElasticityPolicy<ItemOnNode> implements LegacyPolicy {
	private String name;
	private LegacyPolicySourceAndActor<ItemOnNode> source;
	private WatermarksConfiguration config;
	/**
	 * Finds the hottest and coldest nodes and measures backlogs. It is built over the same source
	 * that this policy uses.
	 */
	protected final PolicyUtilForPool<ItemOnNode> nodeFinder;

	/**
	 * After isNodeBacklogTooHigh records a backlog, shrinkPool refuses to shrink for this many
	 * milliseconds, which is 5 seconds.
	 */
	static final long BACKLOG_PREVENTS_SHRINK_TIME = 5*1000;
	
	/**
	 * If waiting for the lock took longer than this, the pass analyses every node in the pool and
	 * not only the dirty ones.
	 */
	static final long FORCE_ALL_NODES_IF_DELAYED_FOR_MILLIS = 200; // 1/5th of a second
	
	static final boolean BALANCE_COLD_PULLS_IN_SAME_RUN_AS_HOT_PUSHES = false;

	public AbstractCommonElasticityPolicy(String name, LegacyPolicySourceAndActor<ItemOnNode> source) {
		this.name = name;
	 	this.source = source;
		this.nodeFinder = new PolicyUtilForPool<ItemOnNode>(source);
		// Gives nodeFinder a set for caching nodes with a detected backlog. checkAndApplyOn clears
		// it at the start of each pass, so a cached entry lasts at most one pass.
		nodeFinder.optionalCachedNodesWithBacklogDetected = new LinkedHashSet<NodeId>();
		// Loads the watermarks at construction so that balancing has thresholds before the first
		// pass.
		updateConfiguration();
	}

	/**
	 * When false, shrinking is tried before balancing. When true, shrinking is tried only if
	 * balancing moved nothing. The field is static and not final, so changing it affects every
	 * instance.
	 */
	static boolean DONT_SHRINK_UNLESS_BALANCED = false;
	
	/**
	 * This overload always throws. Watermarks are taken only from the source, through the
	 * no-argument form.
	 */
	public void updateConfiguration(DmnPolicyManager.PolicyConfiguration config) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Re-reads the watermarks from the source. The balancing loops call getConfiguration on every
	 * check, so a new value is used from the next read onward.
	 */
	public void updateConfiguration() {
		config = source.getConfigurationAsWatermarks();
	}
	
	public WatermarksConfiguration getConfiguration() {
		return config;
	}
	
	public String getName() {
		return name;
	}
	
	public LegacyPolicySourceAndActor<ItemOnNode> getDataProvider() {
		return source;
	}
	
	/**
	 * The lifecycle hooks are empty. All the work happens in checkAndApplyOn.
	 */
	public void start() {
	}
	
	public void suspend() {
	}
	
	public void dispose() {
	}

	/**
	 * Caps how many items one call to balanceItemsOnHotNode or balanceItemsOnColdNode may move.
	 * The cap is checked after each move, so a value of 1 or less still allows exactly one move.
	 */
	public abstract int getMaxMigrationsPerBalancingNode();

	boolean loggedInfoCantGrow = false, loggedInfoCantShrink = false;
	
	/**
	 * The name is used in the finest-level log and as the transaction name. The task runs under
	 * the provider's global lock scope.
	 */
	public static void runWithMutex(String name, Object description, LegacyPolicySourceAndActor<?> mutexHolder, Runnable task) {
		if (DmnLoggers.POLICY.isLoggable(Level.FINEST))
			DmnLoggers.POLICY.finest("policy "+name+" waiting on synch lock");
		mutexHolder.runTransactionWithLockOnScope(name, description, LegacyDmn1NetworkInfo.BasicMutexScope.GLOBAL_LOCK_NOT_REENTRANT, task);
	}
	
	/**
	 * Wall-clock time of the last backlog detection. The value -1 means no backlog has been seen,
	 * and then -1 + 5000 is far in the past, so shrinking is allowed.
	 */
	long lastBacklogProblemTimeUtc = -1;
	
	public void checkAndApplyOn(final Collection<NodeId> dirtyNodesSupplied) {
		// The time is taken before waiting for the lock, so the delay check inside the task
		// measures how long the lock wait took.
		final long startTime = System.currentTimeMillis();
				
		runWithMutex(getDataProvider().getAbbr(), dirtyNodesSupplied, getDataProvider(), new Runnable() {
			public void run() {
				Collection<NodeId> dirtyNodes = dirtyNodesSupplied;
				// For example, if the task starts 350 ms after startTime, then startTime + 200 <
				// now holds and the node set is widened to the whole pool.
				if (startTime+FORCE_ALL_NODES_IF_DELAYED_FOR_MILLIS < System.currentTimeMillis()) {
					// The supplied nodes are added first so that they come first in the
					// LinkedHashSet's iteration order. Adding the pool contents afterwards drops
					// any duplicates.
					Set<NodeId> allNodes = new LinkedHashSet<NodeId>();
					allNodes.addAll(dirtyNodes);
					dirtyNodes = allNodes;
					allNodes.addAll(getDataProvider().getPoolContents());
					
					if (DmnLoggers.POLICY.isLoggable(Level.FINER))
						DmnLoggers.POLICY.finer("policy "+getDataProvider().getAbbr()+" running after delay ("+
							TimeUtils.makeTimeString(System.currentTimeMillis()-startTime)+", analysing all nodes: "+dirtyNodes);
				}
				
				// Resets the per-pass backlog cache so that stale detections from an earlier pass
				// are not reused.
				nodeFinder.optionalCachedNodesWithBacklogDetected.clear();
				
				// Growing comes first. A true result suppresses both shrink attempts and makes
				// balancing refuse targets that are only moderately cold or sources that are only
				// moderately hot.
				boolean gonnaGrow = growPool(dirtyNodes);
				// Lets the grow step's transitions finish before the next step reads node
				// workrates.
				getDataProvider().waitForAllTransitionsComplete();
				
				// A separate copy of the node set. The balancing loop and both shrink calls use
				// this same set.
				Set<NodeId> nonFrozenDirtyNodes = new LinkedHashSet<NodeId>(dirtyNodes);
				boolean gonnaShrink = false;
				
				if (!gonnaGrow) {
					if (!DONT_SHRINK_UNLESS_BALANCED) {
						gonnaShrink = shrinkPool(nonFrozenDirtyNodes);
						getDataProvider().waitForAllTransitionsComplete();
					}
				}
	
				// Balancing needs somewhere to move items, so it is skipped when the predicted
				// pool size is below two.
				if (getDataProvider().getPoolPredictedSize() >= 2) {
					boolean didBalancing = false;
					for (NodeId node : nonFrozenDirtyNodes) {
						// The |= visits every node even after an earlier node has been balanced.
						didBalancing |= balanceItemsOnNodesInQuestion(node, gonnaGrow);
						getDataProvider().waitForAllTransitionsComplete();
					}
					// Returning here skips the deferred shrink and the did-nothing log whenever
					// any item was moved.
					if (didBalancing) return;
				}
				
				if (!gonnaGrow) {
					// This is the deferred shrink. It is reached only when nothing was balanced,
					// or when the pool has fewer than two nodes.
					if (DONT_SHRINK_UNLESS_BALANCED) {
						gonnaShrink = shrinkPool(nonFrozenDirtyNodes);
						getDataProvider().waitForAllTransitionsComplete();
					}
				}

				// This branch only logs. The average workrate uses double division, so it never
				// throws.
				if (!gonnaGrow && !gonnaShrink) {
					if (DmnLoggers.POLICY.isLoggable(Level.FINER)) {
						double poolTotal = getDataProvider().getPoolPredictedWorkrateTotal();
						int poolSize = getDataProvider().getPoolPredictedSize();
						DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" did nothing; "+ 
								"pool workrate is {0,number,#.##} x {1} nodes", (1.0*poolTotal)/poolSize, poolSize));
					}
					// for now nothing
				}
			}
		});
	}

	/**
	 * The subclass decides whether to add nodes. Returning true suppresses shrinking for this
	 * pass.
	 */
	protected abstract boolean growPool(Collection<NodeId> dirtyNodes);

	protected final boolean shrinkPool(Set<NodeId> nonFrozenDirtyNodes) {
		// For example, with a backlog recorded at t=10000 and now=13000, 10000 + 5000 > 13000, so
		// no shrink happens until after t=15000.
		if (lastBacklogProblemTimeUtc+BACKLOG_PREVENTS_SHRINK_TIME>System.currentTimeMillis()) {
			if (DmnLoggers.POLICY.isLoggable(Level.FINER))
				DmnLoggers.POLICY.finer("policy "+getDataProvider().getAbbr()+" not shrinking, "+
						"node backlog detected ("+TimeUtils.makeTimeString(System.currentTimeMillis()-lastBacklogProblemTimeUtc)+" ago)");
			return false;
		}
		return shrinkPoolInternal(nonFrozenDirtyNodes);
	}
	
	/**
	 * The subclass's shrink logic runs only when no recent backlog blocks it.
	 */
	protected abstract boolean shrinkPoolInternal(Set<NodeId> nonFrozenDirtyNodes);

	/**
	 * Each flag makes the first too-hot or too-cold message log at INFO and later ones at FINER.
	 * The flags belong to the instance and are never reset.
	 */
	boolean loggedColdestTooHigh = false, loggedHottestTooLow = false;

	/**
	 * Tries hot-node balancing first and tries cold-node balancing only if no item moved. Both use
	 * the same workrate, which is read once before either runs.
	 */
	protected boolean balanceItemsOnNodesInQuestion(NodeId questionedNode, boolean gonnaGrow) {
		double questionedNodeTotalWorkrate = getDataProvider().getWorkrateByNode(questionedNode);
		boolean balanced = balanceItemsOnHotNode(questionedNode, questionedNodeTotalWorkrate, gonnaGrow);
		getDataProvider().waitForAllTransitionsComplete();
		if (!balanced) {
			balanced |= balanceItemsOnColdNode(questionedNode, questionedNodeTotalWorkrate, gonnaGrow);
			getDataProvider().waitForAllTransitionsComplete();
		}
		
		if (balanced) return true;
		
		if (DmnLoggers.POLICY.isLoggable(Level.FINER))
			DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" not balancing "+questionedNode+"; " + 
					"its workrate {0,number,#.##} is acceptable (or cannot be balanced)", questionedNodeTotalWorkrate));
		
		return false;
	}

	protected boolean balanceItemsOnHotNode(NodeId questionedNode, double questionedNodeTotalWorkrate, boolean gonnaGrow) {
		double originalQuestionedNodeTotalWorkrate = questionedNodeTotalWorkrate;
		int numMigrations = 0;
		Set<ItemOnNode> itemsMoved = new LinkedHashSet<ItemOnNode>();
		Set<NodeId> nodesChecked = new LinkedHashSet<NodeId>();

		// The queue length is added to the workrate so that a queued node counts as hotter. For
		// example, a workrate of 80 with a backlog of 30 is judged as 110 against the high-water
		// mark.
		int backlog = nodeFinder.getBacklogQueueLength(questionedNode);
		if (backlog>0) {
			// The log level rises with backlog size: above 1000 it is INFO, above 10 it is FINE,
			// otherwise FINER.
			Level l = (backlog>1000 ? Level.INFO : (backlog>10 ? Level.FINE : Level.FINER));
			if (DmnLoggers.POLICY.isLoggable(l))
				DmnLoggers.POLICY.log(l, MessageFormat.format("policy "+getDataProvider().getAbbr()+" detected queue at node "+
						questionedNode+", "+"inflating workrate {0,number,#.##} + "+backlog,	questionedNodeTotalWorkrate));
			questionedNodeTotalWorkrate += backlog;
		}

		int iters = 0;
		// The loop runs on a local estimate that is reduced by each moved item's rate, not on a
		// fresh reading of the node.
		while (questionedNodeTotalWorkrate > getConfiguration().nodeHighWaterMark) {
			iters++;
			
			if (DmnLoggers.POLICY.isLoggable(Level.FINER))
				DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" considering balancing hot node "+
					questionedNode+" (workrate {0,number,#.##}); iteration "+iters, questionedNodeTotalWorkrate));

			NodeId coldNode = nodeFinder.findColdestNodeExcluding(nodesChecked);
			if (coldNode==null) {
				// no modifiable destination nodes ready
				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" not balancing hot node "+
							questionedNode+" (workrate {0,number,#.##}); no coldest node available", questionedNodeTotalWorkrate));
				break;
			}
			// If even the coldest node is the hot node itself, there is nowhere cooler to move
			// items to.
			if (coldNode.equals(questionedNode)) {
				// modifiable nodes completely exhausted
				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" not balancing hot node "+
							questionedNode+" (workrate {0,number,#.##}); it is also the coldest modifiable node", questionedNodeTotalWorkrate));
				break;
			}
			
			double coldNodeWorkrate = getDataProvider().getWorkrateByNode(coldNode);
			
			// Emergency mode applies when the target is below two-thirds of the hot node. For
			// example, with hot 120 and cold 70, 70 < 80, so both refusal checks below are
			// bypassed.
			final boolean emergencyLoadBalancing = coldNodeWorkrate < questionedNodeTotalWorkrate*2.0/3;

			if (coldNodeWorkrate >= getConfiguration().nodeHighWaterMark && !emergencyLoadBalancing) {
				// target is too hot also
				Level level = loggedColdestTooHigh ? Level.FINER : Level.INFO;
				DmnLoggers.POLICY.log(level, MessageFormat.format("policy "+getDataProvider().getAbbr()+" not balancing hot node "+
						questionedNode+" (workrate {0,number,#.##}); coldest node "+coldNode+" has workrate {1,number,#.##} also too high"+
						(loggedColdestTooHigh ? "" : " (future cases will be logged at finer)"), questionedNodeTotalWorkrate, coldNodeWorkrate));
				loggedColdestTooHigh  = true;
				break;
			}
			// While the pool is growing, a target must also be below the pool low-water mark
			// unless this is an emergency.
			if (gonnaGrow && coldNodeWorkrate >= getConfiguration().poolLowWaterMark && !emergencyLoadBalancing) {
				// target is too hot also
				Level level = loggedColdestTooHigh ? Level.FINER : Level.INFO;
				DmnLoggers.POLICY.log(level, MessageFormat.format("policy "+getDataProvider().getAbbr()+" not balancing hot node "+
						questionedNode+" (workrate {0,number,#.##}); coldest node "+coldNode+" has workrate {1,number,#.##} also too high to accept while pool is growing"+
						(loggedColdestTooHigh ? "" : " (future cases will be logged at finer)"), questionedNodeTotalWorkrate, coldNodeWorkrate));
				loggedColdestTooHigh  = true;
				break;
			}
			
			String questionedNodeName = getDataProvider().getNodeName(questionedNode);
			String coldNodeName = getDataProvider().getNodeName(coldNode);
			// The target's location is passed on so that items not allowed there are skipped.
			MontereyLocation coldNodeLocation = getDataProvider().getNodeRecord(coldNode).getMontereyLocation();
			if (DmnLoggers.POLICY.isLoggable(Level.FINER))
				DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" balancing hot node "+
						questionedNodeName+" ("+questionedNode+", workrate {0,number,#.##}), "+
						"considering target "+coldNodeName+" ("+coldNode+", workrate {1,number,#.##})", questionedNodeTotalWorkrate, coldNodeWorkrate));
			
			// Aims to move half the gap, capped so the target stays within the high-water mark.
			// For example, with hot 120, cold 40 and high 100, the ideal is 40, and 40 + 40 = 80
			// keeps it. With high 60, 80 > 60, so the ideal drops to 60 - 40 = 20.
			double idealSizeToMove = (questionedNodeTotalWorkrate - coldNodeWorkrate) / 2;
			if (idealSizeToMove + coldNodeWorkrate > getConfiguration().nodeHighWaterMark) idealSizeToMove = getConfiguration().nodeHighWaterMark - coldNodeWorkrate;  
			
			// The item cap is the smaller of half the hot rate plus a tiny tolerance and 90% of
			// the gap. With hot 120 and cold 40, that is min(60.00001, 72) = 60.00001.
			double maxSizeToMoveIdeally = Math.min(questionedNodeTotalWorkrate/2+0.00001, (questionedNodeTotalWorkrate-coldNodeWorkrate)*0.9);

			// The fallback limit for the smallest-item rule is three-quarters of the hot node's
			// rate, which is 90 in the example above.
			double maxSizeToMoveIfNoSmallButLarger = questionedNodeTotalWorkrate*3.0/4;
			
			// The item map is fetched again on each iteration. Without a report, hot balancing
			// stops instead of trying another target.
			Map<ItemOnNode,Double> questionedNodeItems = getDataProvider().makeWorkrateByItemMap(questionedNode);
			if (questionedNodeItems == null) {
				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" balancing hot node "+
							questionedNodeName+" ("+questionedNode+", workrate {0,number,#.##}), abandoned; "+
							"item report for "+questionedNodeName+" unavailable", questionedNodeTotalWorkrate));
				break;
			}
			ItemOnNode itemToMove = findBestItemToMove(questionedNodeItems, idealSizeToMove,
					maxSizeToMoveIdeally, maxSizeToMoveIfNoSmallButLarger, itemsMoved, coldNodeLocation);
			if (itemToMove == null) {
				// no options
				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" balancing hot node "+
							questionedNodeName+" ("+questionedNode+", workrate {0,number,#.##}), ending; "+
							"no suitable segment found (ideal transition item size {1,number,#.##}, max {2,number,#.##}, "+
							"moving to coldest node "+coldNodeName+" ("+coldNode+", workrate {3,number,#.##}); "+
							"available items: {4}", questionedNodeTotalWorkrate, 
								idealSizeToMove, maxSizeToMoveIdeally, coldNodeWorkrate, questionedNodeItems));
				break;
			}
			// Recording the item excludes it on later iterations, because the re-fetched map may
			// still list it. It also disables the smallest-item fallback in findBestItemToMove.
			itemsMoved.add(itemToMove);
			double segmentRate = questionedNodeItems.get(itemToMove);
			if (DmnLoggers.POLICY.isLoggable(Level.FINE))
				DmnLoggers.POLICY.fine(MessageFormat.format("policy "+getDataProvider().getAbbr()+" balancing hot node "+
						questionedNodeName+" ("+"workrate {0,number,#.##}, too high), transitioning "+itemToMove+" to "+
						coldNodeName+" (workrate {1,number,#.##}, now += {2,number,#.##})", 
						questionedNodeTotalWorkrate, coldNodeWorkrate, segmentRate));
			
			// Both estimates are updated locally, because the provider may not yet reflect the
			// move. The cold node's rate is re-read on the next iteration anyway.
			questionedNodeTotalWorkrate -= segmentRate;
			coldNodeWorkrate += segmentRate;
			getDataProvider().moveOver(itemToMove, questionedNode, coldNode);
			
			numMigrations++;
			// The cap is checked after the move, so at least one migration happens before this
			// stop.
			if (numMigrations>=getMaxMigrationsPerBalancingNode()) break;
		}
		
		if (DmnLoggers.POLICY.isLoggable(Level.FINER)) {
			if (iters==0) {
				if (DmnLoggers.POLICY.isLoggable(Level.FINEST))
					DmnLoggers.POLICY.finest(MessageFormat.format("policy "+getDataProvider().getAbbr()+" balancing if hot finished at node "+
							questionedNode+"; "+
							"workrate {0,number,#.##} not hot", originalQuestionedNodeTotalWorkrate));
			} else {
				if (itemsMoved.isEmpty()) {
					if (DmnLoggers.POLICY.isLoggable(Level.FINEST))
						DmnLoggers.POLICY.finest(MessageFormat.format("policy "+getDataProvider().getAbbr()+" balancing finished at hot node "+
								questionedNode+" (workrate {0,number,#.##}); no way to improve it", originalQuestionedNodeTotalWorkrate));
				} else {
					DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" balancing finished at hot node "+
							questionedNode+"; "+
							"workrate from {0,number,#.##} to {1,number,#.##} (report now says {2,number,#.##}) "+
							"by moving off {3}",
						originalQuestionedNodeTotalWorkrate, questionedNodeTotalWorkrate, getDataProvider().getWorkrateByNode(questionedNode), itemsMoved));
				}
			}
		}
		// True only if at least one item was handed to moveOver.
		return !itemsMoved.isEmpty();
	}

	protected boolean balanceItemsOnColdNode(NodeId questionedNode, double questionedNodeTotalWorkrate, boolean gonnaGrow) {
		// This check also records the backlog time, which blocks shrinking for
		// BACKLOG_PREVENTS_SHRINK_TIME.
		if (isNodeBacklogTooHigh(questionedNode)) return false;

		Map<ItemOnNode,Double> items = getDataProvider().makeWorkrateByItemMap(questionedNode);
		if (items == null) {
			if (DmnLoggers.POLICY.isLoggable(Level.FINER))
				DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" not balancing cold node "+
					questionedNode+" (workrate {0,number,#.##}); workrate breakdown unavailable (probably reverting)", 
					questionedNodeTotalWorkrate));
			return false;
		}
		
		// One item that cannot be moved aborts cold balancing for the whole node, not just for
		// that item.
		for (ItemOnNode item : items.keySet()) {
			if (!getDataProvider().isItemMoveable(item)) {
				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" not balancing cold node "+
						questionedNode+" (workrate {0,number,#.##}); at least one item ("+item+") is in flux", 
						questionedNodeTotalWorkrate));
 				return false;
			}
		}
		
		double originalQuestionedNodeTotalWorkrate = questionedNodeTotalWorkrate;
		int numMigrations = 0;
		Set<ItemOnNode> itemsMoved = new LinkedHashSet<ItemOnNode>();
		Set<NodeId> nodesChecked = new LinkedHashSet<NodeId>();

		int iters = 0;
		
		// Read once, because the destination stays the same on every iteration.
		MontereyLocation questionedLocation = getDataProvider().getNodeRecord(questionedNode).getMontereyLocation();

		// The loop runs while the local estimate is below the low-water mark. Each moved item
		// raises the estimate.
		while (questionedNodeTotalWorkrate < getConfiguration().nodeLowWaterMark) {
			iters++;

			if (DmnLoggers.POLICY.isLoggable(Level.FINER))
				DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" considering balancing cold node "+
					questionedNode+" (workrate {0,number,#.##}); iteration "+iters, questionedNodeTotalWorkrate));

			// Unlike hot balancing, nodes are added to nodesChecked when they have no report or no
			// suitable item. The next iteration then tries the next hottest node.
			NodeId hotNode = nodeFinder.findHottestNodeExcluding(nodesChecked);
			if (hotNode==null) {
				// no modifiable source nodes ready
				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" not balancing cold node "+
							questionedNode+" (workrate {0,number,#.##}); no hottest node available", questionedNodeTotalWorkrate));
				break;
			}
			if (hotNode.equals(questionedNode)) {
				// modifiable nodes completely exhausted
				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" not balancing cold node "+
							questionedNode+" (workrate {0,number,#.##}); it is also the hottest modfiable node", questionedNodeTotalWorkrate));
				break;
			}
			
			double hotNodeWorkrate = getDataProvider().getWorkrateByNode(hotNode);
			// Always false here, so both source-refusal checks always apply.
			final boolean emergencyLoadBalancing = false;

			if (hotNodeWorkrate <= getConfiguration().nodeLowWaterMark && !emergencyLoadBalancing) {
				// source is too cold also
				Level level = loggedHottestTooLow ? Level.FINER : Level.INFO;
				DmnLoggers.POLICY.log(level, MessageFormat.format("policy "+getDataProvider().getAbbr()+" not balancing cold node "+
						questionedNode+" (workrate {0,number,#.##}); hottest node "+hotNode+" has workrate {1,number,#.##} also too low"+
						(loggedHottestTooLow ? "" : " (future cases will be logged at finer)"), questionedNodeTotalWorkrate, hotNodeWorkrate));
				loggedHottestTooLow  = true;
				break;
			}
			// While the pool is growing, a source must also be above the pool high-water mark.
			if (gonnaGrow && hotNodeWorkrate <= getConfiguration().poolHighWaterMark && !emergencyLoadBalancing) {
				// source is too cold also
				Level level = loggedHottestTooLow ? Level.FINER : Level.INFO;
				DmnLoggers.POLICY.log(level, MessageFormat.format("policy "+getDataProvider().getAbbr()+" not balancing cold node "+
						questionedNode+" (workrate {0,number,#.##}); hottest node "+hotNode+" has workrate {1,number,#.##} also too low to accept while pool is growing"+
						(loggedHottestTooLow ? "" : " (future cases will be logged at finer)"), questionedNodeTotalWorkrate, hotNodeWorkrate));
				loggedHottestTooLow  = true;
				break;
			}
			
			String questionedNodeName = getDataProvider().getNodeName(questionedNode);
			String hotNodeName = getDataProvider().getNodeName(hotNode);
			if (DmnLoggers.POLICY.isLoggable(Level.FINER))
				DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" balancing cold node "+
						questionedNodeName+" ("+questionedNode+", workrate {0,number,#.##}), "+
						"considering source "+hotNodeName+" ("+hotNode+", workrate {1,number,#.##})", questionedNodeTotalWorkrate, hotNodeWorkrate));
			
			// Aims to take half the gap, capped at the high-water mark. For example, with hot 90,
			// cold 10 and high 100, the ideal is 40, and 40 + 10 = 50 keeps it.
			double idealSizeToMove = (hotNodeWorkrate - questionedNodeTotalWorkrate)/2;
			if (idealSizeToMove + questionedNodeTotalWorkrate > getConfiguration().nodeHighWaterMark) idealSizeToMove = getConfiguration().nodeHighWaterMark - questionedNodeTotalWorkrate;  
			
			// The item cap is the smaller of half the source rate and 60% of the gap. With hot 90
			// and cold 10, that is min(45, 48) = 45.
			double maxSizeToMoveIdeally = Math.min(hotNodeWorkrate/2, (hotNodeWorkrate-questionedNodeTotalWorkrate)*0.6);

			// Here the fallback limit is three-quarters of the cold node's own rate. In the
			// example that is 7.5, so the smallest-item fallback rarely applies to a very cold
			// node.
			double maxSizeToMoveIfNoSmallButLarger = questionedNodeTotalWorkrate*3.0/4;
			
			Map<ItemOnNode,Double> hotNodeItems = getDataProvider().makeWorkrateByItemMap(hotNode);
			if (hotNodeItems == null) {
				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" balancing cold node "+
							questionedNodeName+" ("+questionedNode+", workrate {0,number,#.##}), "+
							"excluding hot node "+hotNodeName+" because its item report unavailable", questionedNodeTotalWorkrate));
				// The node is excluded and the loop continues. The iteration still counts, but no
				// migration is counted.
				nodesChecked.add(hotNode);
				continue;
			}
			ItemOnNode itemToMove = findBestItemToMove(hotNodeItems, idealSizeToMove,
					maxSizeToMoveIdeally, maxSizeToMoveIfNoSmallButLarger, itemsMoved, questionedLocation);
			if (itemToMove == null) {
				if (DmnLoggers.POLICY.isLoggable(Level.FINER))
					DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" balancing cold node "+
							questionedNodeName+" ("+questionedNode+", workrate {0,number,#.##}), "+
							"excluding hot node "+hotNodeName+" because it has no appilcable items "+
							"(ideal transition item size {1,number,#.##}, max {2,number,#.##}, "+
							"moving from hot node "+hotNodeName+" ("+hotNode+", workrate {3,number,#.##}); "+
							"available items: {4}", questionedNodeTotalWorkrate, 
								idealSizeToMove, maxSizeToMoveIdeally, hotNodeWorkrate, hotNodeItems));
				nodesChecked.add(hotNode);
				continue;
			}
			
			itemsMoved.add(itemToMove);
			double segmentRate = hotNodeItems.get(itemToMove);
			if (DmnLoggers.POLICY.isLoggable(Level.FINE))
				DmnLoggers.POLICY.fine(MessageFormat.format("policy "+getDataProvider().getAbbr()+" balancing cold node "+
						questionedNodeName+" ("+"workrate {0,number,#.##}, too low), transitioning "+itemToMove+" from "+
						hotNodeName+" (workrate {1,number,#.##}, now -= {2,number,#.##})", 
						questionedNodeTotalWorkrate, hotNodeWorkrate, segmentRate));
			
			// Moving an item in raises the cold estimate and lowers the source's local estimate.
			questionedNodeTotalWorkrate += segmentRate;
			hotNodeWorkrate -= segmentRate;
			getDataProvider().moveOver(itemToMove, hotNode, questionedNode);
			
			numMigrations++;
			if (numMigrations>=getMaxMigrationsPerBalancingNode()) break;
		}
		
		if (DmnLoggers.POLICY.isLoggable(Level.FINER)) {
			if (iters==0) {
				if (DmnLoggers.POLICY.isLoggable(Level.FINEST))
					DmnLoggers.POLICY.finest(MessageFormat.format("policy "+getDataProvider().getAbbr()+" balancing if cold finished at node "+
							questionedNode+"; "+
							"workrate {0,number,#.##} not cold", originalQuestionedNodeTotalWorkrate));
			} else {
				if (itemsMoved.isEmpty()) {
					if (DmnLoggers.POLICY.isLoggable(Level.FINEST))
						DmnLoggers.POLICY.finest(MessageFormat.format("policy "+getDataProvider().getAbbr()+" balancing finished at cold node "+
								questionedNode+" (workrate {0,number,#.##}); no way to improve it", originalQuestionedNodeTotalWorkrate));
				} else {
					DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" balancing finished at cold node "+
							questionedNode+"; "+
							"workrate from {0,number,#.##} to {1,number,#.##} (report now says {2,number,#.##}) "+
							"by moving in {3}",
						originalQuestionedNodeTotalWorkrate, questionedNodeTotalWorkrate, getDataProvider().getWorkrateByNode(questionedNode), itemsMoved));
				}
			}
		}
		return !itemsMoved.isEmpty();
	}

	/**
	 * Wraps the finder's check and records when a backlog was seen, so that shrinkPool can hold
	 * off.
	 */
	protected boolean isNodeBacklogTooHigh(NodeId questionedNode) {
		if (nodeFinder.isNodeBacklogTooHigh(questionedNode)) {
			lastBacklogProblemTimeUtc = System.currentTimeMillis();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the eligible item whose rate is closest to targetRate without exceeding maxRate.
	 * Failing that, it may return the smallest eligible item, and otherwise null. An item is
	 * eligible if it is moveable, has a positive rate, is not excluded and is allowed in the
	 * location when one is given.
	 */
	protected ItemOnNode findBestItemToMove(Map<ItemOnNode, Double> itemRates, double targetRate,
			double maxRate, double maxRateIfNothingSmallerButLarger, Set<ItemOnNode> itemsExcluded, MontereyLocation locationIfKnown) {
		ItemOnNode closestMatch = null;
		ItemOnNode smallestMoveable = null;
		ItemOnNode largest = null;
		double minDiff = Double.MAX_VALUE;
		// Double.MIN_VALUE is the smallest positive double, not a negative one. Only positive
		// rates reach the comparison below, so the first such item always becomes largest.
		double smallestR = Double.MAX_VALUE, largestR = Double.MIN_VALUE;
		boolean nothingExcluded = true;
		for (Map.Entry<ItemOnNode, Double> item : itemRates.entrySet()) {
			if (!source.isItemMoveable(item.getKey())) {
				DmnLoggers.POLICY_CORNER_CASES.fine(MessageFormat.format("Item ''{0}'' cannot be moved: skipping", item.getKey()));
				continue;
			}
			// Negative rates are skipped here without affecting nothingExcluded.
			if (item.getValue().doubleValue() < 0) {
				DmnLoggers.POLICY_CORNER_CASES.fine(MessageFormat.format("Item ''{0}'' subject to recent adjustment: skipping", item.getKey()));
				continue;
			}
			// Skipping an item already moved this round also turns off the smallest-item fallback.
			if (itemsExcluded.contains(item.getKey())) {
				nothingExcluded = false;
				continue;
			}
			double rate = item.getValue().doubleValue();
			if (rate < 0) {
				nothingExcluded = false;
				continue;
			}
			// Items with zero rate would not shift any load, so they are ignored.
			if (rate<=0) continue;
			
			// Largest is tracked before the location filter, so it may be an item that is not
			// allowed at the destination.
			if (largest == null || largestR < item.getValue().doubleValue()) {
				largest = item.getKey();
				largestR = item.getValue().doubleValue();
			}
			if (!getDataProvider().isItemMoveable(item.getKey())) continue;
			if (locationIfKnown != null && !getDataProvider().isItemAllowedIn(item.getKey(), locationIfKnown)) continue;
			
			// Smallest is tracked after the location filter but before the maxRate cut, so it may
			// exceed maxRate.
			if (smallestMoveable == null || smallestR > item.getValue().doubleValue()) {
				smallestMoveable = item.getKey();
				smallestR = item.getValue().doubleValue();
			}
			if (rate>maxRate) continue;
			
			double diff = Math.abs(targetRate - rate);
			// The strict < keeps the earlier item on ties, which follows the map's iteration
			// order.
			if (closestMatch == null || diff < minDiff) { 
				closestMatch = item.getKey();
				minDiff = diff;
			}
		}
		if (closestMatch!=null) return closestMatch;
		
		// For example, with maxRate 60, items at 80 and 100 and a limit of 90, no item is closest.
		// The smallest is 80, which is below 90, below 100 and nothing was excluded, so 80 is
		// returned. A lone item never qualifies, because its smallest equals its largest.
		if (smallestR < maxRateIfNothingSmallerButLarger && smallestR < largestR && nothingExcluded) {
			// return smallest
			return smallestMoveable;
		}

		// Null tells the caller that no item fits, which ends hot balancing or excludes that
		// source in cold balancing.
		return null;
	}
}
