/*
 * Implements the network-info and error-iterator interfaces by sending each call as a query to a
 * /root/status path through WebProxyUtil. Gson reads each JSON reply into the type held in the
 * matching field. Node, node-type and flag parameters are JSON-encoded before sending. Several
 * methods turn a reply list into a LinkedHashMap keyed by node or segment, which keeps the
 * server's order. Errors, warnings and node queue events are read incrementally. Three volatile
 * cursors, seeded in the constructor from the most recent ids, are sent as "since" and advanced to
 * the highest id seen.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.BasicSegmentSummary;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.Dmn1Topology;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.plane.GsonSerializer.LppMasterRecord;
import com.soltator.monterey.network.control.plane.GsonSerializer.NodeBackupsRecord;
import com.soltator.monterey.network.control.plane.GsonSerializer.UsersAtNodeSummary;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo.ControlSideErrorReport;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo.ErrorSeverity;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo.NodeQueueEvent;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.condition.Filter;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebProxyUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Dmn1NetworkInfoWebProxy implements Dmn1NetworkInfo, Dmn1ErrorInfo.Dmn1ErrorInfoIterator {

	/**
	 * Single objects use class literals. Generic shapes use TypeToken subclasses, so Gson knows
	 * the element types that erasure would otherwise lose.
	 */
	private final Type nodeIdType = NodeId.class;
	private final Type nodeIdCollectionType = new TypeToken<List<NodeId>>(){}.getType();
	private final Type nodeSummaryType = NodeSummary.class;
	private final Type nodeSummaryCollectionType = new TypeToken<List<NodeSummary>>(){}.getType();
	private final Type segmentSummaryType = BasicSegmentSummary.class;
	private final Type segmentSummaryCollectionType = new TypeToken<List<BasicSegmentSummary>>(){}.getType();
	private final Type segmentAllocationsType = new TypeToken<Map<String, NodeId>>(){}.getType();
	private final Type segmentsAtNodeType = new TypeToken<List<String>>(){}.getType();
	private final Type topologyType = new TypeToken<Dmn1Topology>(){}.getType();
	private final Type allUsersCollectionType = new TypeToken<Collection<UsersAtNodeSummary>>(){}.getType();
	
	private final Type workrateReportType = WorkrateReport.class;
	private final Type machineLoadReportType = MachineLoadReport.class;
	private final Type workrateReportCollectionType = new TypeToken<Collection<WorkrateReport>>(){}.getType();
	private final Type machineLoadReportCollectionType = new TypeToken<Collection<MachineLoadReport>>(){}.getType();

	private final Type errorReportCollectionType = new TypeToken<List<ControlSideErrorReport>>() {
	}.getType();
	private final Type nodeQueueEventCollectionType = new TypeToken<List<NodeQueueEvent>>() {
	}.getType();

	private final Type nodeQueueEventType = NodeQueueEvent.class;
	private final Type errorReportType = ControlSideErrorReport.class;
	
	private final Type activeLocationsCollectionType = new TypeToken<Collection<MontereyActiveLocation>>() {
	}.getType();

	private final Type lppMasterRecordsType = new TypeToken<List<LppMasterRecord>>() {
	}.getType();
	
	private final Type nodeBackupsRecordsType = new TypeToken<List<NodeBackupsRecord>>() {
	}.getType();

	private final Gson gson;
	private final WebProxyUtil util;
	/**
	 * Each cursor holds the highest id already returned for its kind and is sent as "since" on the
	 * next call.
	 */
	private volatile int lastErrorId = 0;
	private volatile int lastWarningId = 0;
	private volatile int lastNodeQueueEventId = 0;
	
	public Dmn1NetworkInfoWebProxy(URL url, Gson gson, CredentialsConfig config) {
		// Delegates using the URL's string form.
		this(url.toString(), gson, config);
	}

	public Dmn1NetworkInfoWebProxy(String url, Gson gson, CredentialsConfig credentialsConfig) {
		this.gson = gson;
		// util must be assigned before the cursor-seeding calls below, because they query through
		// it.
		this.util = new WebProxyUtil(url, gson, credentialsConfig);

		// start from the most recent error, warning and queue event ids
		this.lastErrorId = getLastErrorId();
		// Each of these three seeding calls is a separate query made during construction.
		this.lastWarningId = getLastWarningId();
		this.lastNodeQueueEventId = getLastNodeQueueEventId();
	}

	@Override
	public Collection<String> getAllSegments() {
		// Takes the keys of getSegmentSummaries, so every call makes a full summary query.
		return getSegmentSummaries().keySet();
	}

	@Override
	public Map<String, SegmentSummary> getSegmentSummaries() {
		Collection<BasicSegmentSummary> summaries = util.query("/root/status/segments/summary", segmentSummaryCollectionType);
		Map<String, SegmentSummary> result = new LinkedHashMap<String, SegmentSummary>();
		for (BasicSegmentSummary summary : summaries) {
			// Keyed by uid. A duplicate uid replaces the earlier summary but keeps the first
			// entry's position in the map.
			result.put(summary.getUid(), summary);
		}
		return result;
	}

	@Override
	public BasicSegmentSummary getSegmentSummary(String segment) {
		// The segment name is sent as is, not JSON-encoded, unlike the node parameters.
		Map<String, String> parameters = Collections.singletonMap("segment", segment);
		// Same path as getSegmentSummaries. The segment parameter narrows the reply to one
		// summary.
		return util.query("/root/status/segments/summary", parameters, segmentSummaryType);
	}

	@Override
	public NodeId getSegmentAllocation(String segment) {
		Map<String, String> parameters = Collections.singletonMap("segment", segment);
		// The allocation path answers in three shapes: a NodeId for one segment, a segment-to-node
		// map with no parameter, and a list of segment names for a node.
		return util.query("/root/status/segments/allocation", parameters, nodeIdType);
	}

	@Override
	public Map<String, NodeId> getSegmentAllocations() {
		return util.query("/root/status/segments/allocation", segmentAllocationsType);
	}

	@Override
	public Collection<String> getSegmentsAtNode(NodeId node) {
		Map<String, String> parameters = Collections.singletonMap("node", gson.toJson(node));
		return util.query("/root/status/segments/allocation", parameters, segmentsAtNodeType);
	}

	@Override
	public Dmn1Topology getTopology() {
		return util.query("/root/status/topology", topologyType);
	}

	@Override
	public Dmn1NodeType getType(NodeId node) {
		Map<String, String> parameters = Collections.singletonMap("node", gson.toJson(node));
		NodeSummary result = util.query("/root/status/nodes/summary", parameters, nodeSummaryType);
		// The node type is taken from the full node summary.
		return result.getType();
	}

	@Override
	public Collection<NodeId> getAllOfType(Dmn1NodeType type) {
		Map<String, String> parameters = Collections.singletonMap("type", gson.toJson(type));
		// The type is JSON-encoded. Without the parameter, the same path returns every node, as in
		// getAllNodes.
		return util.query("/root/status/nodes", parameters, nodeIdCollectionType);
	}

	@Override
	public Collection<NodeId> getAllBots() {
		// This and the following getters only fix the node type passed to getAllOfType.
		return getAllOfType(Dmn1NodeType.SATELLITE_BOT);
	}

	@Override
	public Collection<NodeId> getAllLpps() {
		return getAllOfType(Dmn1NodeType.LPP);
	}

	@Override
	public Collection<NodeId> getAllLppBackups() {
		return getAllOfType(Dmn1NodeType.LPP_BACKUP);
	}

	@Override
	public Collection<NodeId> getAllMRs() {
		return getAllOfType(Dmn1NodeType.MR);
	}

	@Override
	public Collection<NodeId> getAllMs() {
		return getAllOfType(Dmn1NodeType.M);
	}

	@Override
	public Collection<NodeId> getAllSpares() {
		return getAllOfType(Dmn1NodeType.SPARE);
	}

	@Override
	public Collection<NodeId> getAllTPs() {
		return getAllOfType(Dmn1NodeType.TP);
	}

	@Override
	public Collection<NodeId> getAllNodes() {
		return util.query("/root/status/nodes", nodeIdCollectionType);
	}
	
	@Override
	public Collection<NodeId> getBackupsOf(NodeId node) {
		Map<String, String> parameters = Collections.singletonMap("node", gson.toJson(node));
		// With a node parameter, the backups path returns that node's backup ids. Without one, it
		// returns records for all nodes.
		return util.query("/root/status/backups", parameters, nodeIdCollectionType);
	}
	
	@Override
	public Map<NodeId, Collection<NodeId>> getBackups() {
		List<NodeBackupsRecord> rawResult = util.query("/root/status/backups", nodeBackupsRecordsType);
		Map<NodeId, Collection<NodeId>> result = new LinkedHashMap<NodeId, Collection<NodeId>>();
		for (NodeBackupsRecord record : rawResult) {
			// A node listed twice keeps the backups from its later record.
			result.put(record.getNode(), record.getBackups());
		}
		return result;
	}

	@Override
	public Map<NodeId, SourceId> getLppMasters() {
		List<LppMasterRecord> rawResult = util.query("/root/status/lppMasters", lppMasterRecordsType);
		Map<NodeId, SourceId> result = new LinkedHashMap<NodeId, SourceId>();
		for (LppMasterRecord record : rawResult) {
			// Maps each node to the LPP id carried in its master record.
			result.put(record.getNode(), record.getLppId());
		}
		return result;
	}

	@Override
	public Map<NodeId, NodeSummary> getNodeSummaries() {
		Collection<NodeSummary> summaries = util.query("/root/status/nodes/summary", nodeSummaryCollectionType);
		Map<NodeId, NodeSummary> result = new LinkedHashMap<NodeId, NodeSummary>();
		for (NodeSummary summary : summaries) {
			result.put(summary.getNodeId(), summary);
		}
		return result;
	}

	@Override
	public NodeSummary getNodeSummary(NodeId node) {
		Map<String, String> parameters = Collections.singletonMap("node", gson.toJson(node));
		return util.query("/root/status/nodes/summary", parameters, nodeSummaryType);
	}

	@Override
	public Dmn1ActivityInfo getActivityModel() {
		// A new anonymous view is built on each call. Group summarisers are unsupported, and the
		// other methods query the activityModel paths.
		return new Dmn1ActivityInfo() {
			@Override
			public NodeGroupActivitySummariser getGroupSummariser(String name, Filter<NodeRecord> nodeFilter) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public MachineLoadReport getMachineLoadReport(NodeId node) {
				Map<String, String> parameters = Collections.singletonMap("node", gson.toJson(node));
				return util.query("/root/status/activityModel/machineLoad", parameters, machineLoadReportType);
			}

			@Override
			public WorkrateReport getWorkrateReport(NodeId node) {
				Map<String, String> parameters = Collections.singletonMap("node", gson.toJson(node));
				return util.query("/root/status/activityModel/workrate", parameters, workrateReportType);
			}

			@Override
			public Map<NodeId, WorkrateReport> getAllWorkrateReports() {
				Collection<WorkrateReport> reports = util.query("/root/status/activityModel/workrate", workrateReportCollectionType);
				Map<NodeId, WorkrateReport> result = new LinkedHashMap<NodeId, WorkrateReport>();
				for (WorkrateReport report : reports) {
					// Null entries in the reply are skipped. Each report is keyed by its source
					// node address, and a later report for the same node wins.
					if (report != null)
						result.put(report.getSourceNodeAddress(), report);
				}
				return result;
			}
			
			@Override
			public Map<NodeId, MachineLoadReport> getAllMachineLoadReports() {
				Collection<MachineLoadReport> reports = util.query("/root/status/activityModel/machineLoad", machineLoadReportCollectionType);
				Map<NodeId, MachineLoadReport> result = new LinkedHashMap<NodeId, MachineLoadReport>();
				for (MachineLoadReport report : reports) {
					if (report != null)
						result.put(report.getSourceNodeAddress(), report);
				}
				return result;
			}
		};
	}
	
	@Override
	public Map<NodeId,Map<String,Boolean>> getAllUsers() {
	    Collection<UsersAtNodeSummary> vals = util.query("/root/status/users", allUsersCollectionType);
		
	    Map<NodeId,Map<String,Boolean>> result = new LinkedHashMap<NodeId, Map<String,Boolean>>();
	    for (UsersAtNodeSummary val : vals) {
	        // Reads the record's node and users fields. Only the outer map is wrapped as
	        // unmodifiable.
	        result.put(val.node, val.users);
	    }
	    return Collections.unmodifiableMap(result);
	}

	@Override
	public Collection<MontereyActiveLocation> getActiveLocations() {
		return util.query("/root/status/locations", activeLocationsCollectionType);
	}

	@Override
	public List<ControlSideErrorReport> getNextErrors() {
		return getNextErrorsOrWarnings(ErrorSeverity.ERROR);
	}

	@Override
	public List<ControlSideErrorReport> getNextWarnings() {
		return getNextErrorsOrWarnings(ErrorSeverity.WARNING);
	}

	@SuppressWarnings("unchecked")
	public List<ControlSideErrorReport> getNextErrorsOrWarnings(ErrorSeverity severity) {
		Map<String, String> parameters = new HashMap<String, String>();
		// "since" takes the cursor that matches the requested severity, and the severity is sent
		// as a JSON string.
		parameters.put("since", gson.toJson(severity == ErrorSeverity.ERROR ? lastErrorId : lastWarningId));
		parameters.put("severity", gson.toJson(severity.toString()));
		List<ControlSideErrorReport> result = util.query("/root/status/errors", parameters, errorReportCollectionType);
		// Each report advances the cursor for its own severity. For example, lastErrorId 7 with
		// reports 9 and 8 ends at 9. An unknown severity throws after earlier reports have already
		// moved the cursors.
		for (ControlSideErrorReport report : result) {
			if (report.severity == ErrorSeverity.ERROR) {
				lastErrorId = Math.max(lastErrorId, report.id);
			} else if (report.severity == ErrorSeverity.WARNING) {
				lastWarningId = Math.max(lastWarningId, report.id);
			} else {
				throw new IllegalStateException("Unexpected severity type: "+report);
			}
		}
		return result;
	}

	@Override
	public List<NodeQueueEvent> getNextNodeQueueEvents() {
		// Same cursor pattern as errors, with one cursor for all queue events.
		Map<String, String> parameters = Collections.singletonMap("since", gson.toJson(lastNodeQueueEventId));
		List<NodeQueueEvent> result = util.query("/root/status/nodeQueueEvents", parameters, nodeQueueEventCollectionType);
		for (NodeQueueEvent nodeQueueEvent : result) {
			// Taking the max keeps the cursor from moving backwards if replies arrive out of id
			// order.
			lastNodeQueueEventId = Math.max(lastNodeQueueEventId, nodeQueueEvent.id);
		}
		return result;
	}

	private int getLastErrorId() {
		// Called only from the constructor to seed the error cursor.
		return getLastErrorOrWarningId(ErrorSeverity.ERROR);
	}

	private int getLastWarningId() {
		// Called only from the constructor to seed the warning cursor.
		return getLastErrorOrWarningId(ErrorSeverity.WARNING);
	}

	private int getLastNodeQueueEventId() {
		Map<String, String> parameters = Collections.singletonMap("mostRecent", gson.toJson(true));
		// This queries the node queue events path with mostRecent=true and reads the response as a
		// NodeQueueEvent. A null response seeds the cursor at 0.
		NodeQueueEvent result = util.query("/root/status/nodeQueueEvents", parameters, nodeQueueEventType);
		return (result != null) ? result.id : 0;
	}

	private int getLastErrorOrWarningId(ErrorSeverity severity) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("mostRecent", gson.toJson(true));
		parameters.put("severity", gson.toJson(severity.toString()));
		// mostRecent=true together with the severity asks for a single report. A null reply seeds
		// the cursor at 0.
		ControlSideErrorReport result = util.query("/root/status/errors", parameters, errorReportType);
		return (result != null) ? result.id : 0;
	}

	@Override
	public boolean contains(NodeId node) {
		// Fetches the whole node list on every call and then searches it.
		return getAllNodes().contains(node);
	}
}
