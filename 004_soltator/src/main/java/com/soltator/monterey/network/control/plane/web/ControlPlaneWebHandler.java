/*
 * Routes HTTP GET and POST requests under /root to handler methods, chosen first by path prefix
 * and then by exact path, and turns each handler's WebResult into a JSON body, a raw byte stream
 * or an empty text/plain reply. Request parameters arrive as JSON text and are decoded with one
 * Gson built by GsonSerializer, using the Type fields on the instance so that generic collections
 * decode to their proper element types. Most mutating endpoints pass the work to the async
 * plumber, bot plumber or provisioner and reply only with the task id of the returned future,
 * which a client can later look up through /root/controller/queryTask. Any exception thrown while
 * handling is unwrapped and mapped to an HTTP error status by handleError.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.Dmn1Topology;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.ManagementNode;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.userpolicy.UserPolicyDescriptor;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationIdImpl;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.servicebean.access.api.InvalidNetworkStateException;
import com.soltator.util.DescribedResult;
import com.soltator.util.Loggers;
import com.soltator.util.collections.KeyValuePairSerialization;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.server.WebServerHandler;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.mortbay.jetty.Request;

/**
 * Web handler for the control plane. networkInfo, managementNode, comms and loader are fixed at
 * construction. The four async collaborators can be replaced later through injectDependencies, and
 * every request reads whichever ones are current when it runs.
 */
public class ControlPlaneWebHandler implements WebServerHandler {

    /**
     * Used only by the bundle-fetch warnings; all other logging in this class goes through
     * ControlPlaneWebServer.LOG.
     */
    private static final Logger LOG = Loggers.getLogger(ControlPlaneWebHandler.class);

    private final Dmn1NetworkInfo networkInfo;
    private final GsonSerializer gsonSerializer;
    /**
     * Taken from gsonSerializer, so parameter decoding, FINER logging and response bodies all
     * share one Gson configuration.
     */
    private final Gson gson;

    /**
     * Declared types passed to gson.fromJson and toJson. The TypeToken fields capture generic
     * element types that erasure would otherwise lose; without them Gson could not build NodeId or
     * SegmentSummary elements from a JSON array.
     */
    private final Type dmn1NodeType = Dmn1NodeType.class;
    /**
     * Decodes JSON arrays such as the "nodes" parameter into a collection of NodeId.
     */
    private final Type nodeCollectionType = new TypeToken<Collection<NodeId>>() {
    }.getType();
    private final Type nodesRolloutConfigurationType = NodesRolloutConfiguration.class;
    /**
     * Declared type for the /root/status/users reply, so each element is written as a
     * UsersAtNodeSummary.
     */
    private final Type usersType = new TypeToken<Collection<GsonSerializer.UsersAtNodeSummary>>() {
    }.getType();
    private final Type nodeType = NodeId.class;
    private final Type taskIdType = TaskId.class;
    private final Type segmentSummaryCollectionType = new TypeToken<Collection<SegmentSummary>>() {
    }.getType();
    private final Type topologyType = Dmn1Topology.class;
    private final Type policyIdType = DmnPolicyManager.PolicyId.class;
    private final Type policyConfigType = DmnPolicyManager.PolicyConfiguration.class;
    private final Type policySummaryCollectionType = new TypeToken<List<PolicySummary>>() {
    }.getType();
    private final Type policiesAvailableCollectionType = new TypeToken<List<UserPolicyDescriptor>>() {
    }.getType();
    private final Type deploymentDescriptorType = MontereyDeploymentDescriptor.class;
    private final Type activeLocationsCollectionType = new TypeToken<Collection<MontereyActiveLocation>>() {
    }.getType();
    /**
     * Decodes the "segments" array for /root/controller/migrateSegment.
     */
    private final Type stringCollectionType = new TypeToken<Collection<String>>() {
    }.getType();
    /**
     * Decodes the "constraints" object of setSegmentLocationConstraint, keyed by segment name.
     */
    private final Type locationConstraintMapType = new TypeToken<Map<String, LocationConstraint>>() {
    }.getType();

    /**
     * managementNode supplies error info, the deployment descriptor and the bundle repository;
     * comms delivers raw messages for /root/sender/send; loader both configures the Gson and
     * instantiates uploaded bot payloads.
     */
    private final ManagementNode managementNode;
    private final NodeCommunications comms;
    private final ClassLoadingContext loader;

    /**
     * Not final, because injectDependencies may replace these after construction.
     */
    private Dmn1PlumberInternalAsync asyncPlumber;
    private Dmn1BotPlumberInternalAsync botPlumber;
    private DmnPolicyManager policyManager;
    private Dmn1ProvisionerInternalAsync provisioner;

    public ControlPlaneWebHandler(Dmn1NetworkInfo netInfo, Dmn1PlumberInternalAsync asyncPlumber, Dmn1BotPlumberInternalAsync botPlumber,
            DmnPolicyManager policyManager, Dmn1ProvisionerInternalAsync provisioner,
            ManagementNode managementNode, NodeCommunications comms, ClassLoadingContext loader) {
        this.networkInfo = netInfo;
        this.asyncPlumber = asyncPlumber;
        this.botPlumber = botPlumber;
        this.policyManager = policyManager;
        this.provisioner = provisioner;
        this.managementNode = managementNode;
        this.comms = comms;
        this.loader = loader;
        // The GsonSerializer is built from the same ClassLoadingContext that later instantiates
        // bot payloads, and its Gson is cached in the gson field.
        this.gsonSerializer = new GsonSerializer(loader);
        this.gson = gsonSerializer.getGson();
    }
    
    /**
     * Empty body: this handler releases nothing when the server stops.
     */
    public void stop() {
    }
    
    /**
     * Replaces all four async collaborators together. Requests handled afterwards use the new
     * instances; requests already in progress keep the references they have already read.
     */
    public void injectDependencies(Dmn1PlumberInternalAsync asyncPlumber, Dmn1BotPlumberInternalAsync botPlumber, DmnPolicyManager policyManager, Dmn1ProvisionerInternalAsync provisioner) {
        this.asyncPlumber = asyncPlumber;
        this.botPlumber = botPlumber;
        this.policyManager = policyManager;
        this.provisioner = provisioner;
    }

    /**
     * Every target matched below starts with this prefix.
     */
    public String getRequestPrefix() {
        return "/root";
    }
    
    /**
     * Dispatch uses startsWith, so the first matching prefix wins and the chosen handler then
     * requires an exact path. For example, "/root/policyX" is sent to handlePolicyRequest and
     * rejected there as unrecognised. /root/provisioner and /root/sender have no GET route, so
     * they fail here with a 400.
     */
    public void doGetRequest(String target, HttpServletRequest request, HttpServletResponse response) {
        try {
            WebResult result;
            
            if (target.startsWith("/root/policy")) {
                result = handlePolicyRequest(target, request, RequestType.GET);
            } else if (target.startsWith("/root/deployment")) {
                result = handleDeploymentRequest(target, request, RequestType.GET);
            } else if (target.startsWith("/root/controller")) {
                result = handlePlumberRequest(target, request, RequestType.GET);
            } else if (target.startsWith("/root/externalClient")) {
                result = handleExternalClientRequest(target, request, RequestType.GET);
            } else if (target.startsWith("/root/internalController")) {
                result = handlePlumberInternalRequest(target, request, RequestType.GET);
            } else if (target.startsWith("/root/botController")) {
                result = handleBotPlumberRequest(target, request, RequestType.GET);
            } else if (target.startsWith("/root/status")) {
                result = handleNetworkInfoRequest(target, request);
            } else if (target.startsWith("/root/bundles")) {
                result = handleBundleRequest(target, request);
            } else if (target.startsWith("/root/ping")) {
                result = handlePingRequest(target, request);
            } else {
                throw new IllegalRequestException("Unrecognized target (" + target + ")");
            }

            // Each of WebResult's three serialisation types gets its own branch: a stream is
            // copied byte for byte, JSON is written with the result's declared type, and NULL
            // produces an empty reply.
            if (result.serialisationType == WebResult.SerialisationType.STREAM) {
                if (ControlPlaneWebServer.LOG.isLoggable(Level.FINER)) ControlPlaneWebServer.LOG.finer("Web response: target=" + target + "; with stream");
                writeResponseAsStream(response, (InputStream) result.val);
                
            } else if (result.serialisationType == WebResult.SerialisationType.JSON) {
                // The guard means the JSON is built a second time, for the log line, only when
                // FINER logging is enabled.
                if (ControlPlaneWebServer.LOG.isLoggable(Level.FINER)) ControlPlaneWebServer.LOG.finer("Web response: target=" + target + "; json=" + (result.type != null ? gson.toJson(result.val, result.type) : gson.toJson(result.val)));
                writeResponseAsJson(response, result.val, result.type);
            
            } else {
                if (ControlPlaneWebServer.LOG.isLoggable(Level.FINER)) ControlPlaneWebServer.LOG.finer("Web response: target=" + target + "; success with no result");
                // A NULL result has no body. The reply adds a header carrying the value 200 and is
                // marked as text/plain.
                response.setIntHeader("Successful with no output.", HttpServletResponse.SC_OK);
                response.setContentType("text/plain");
            }
            
            // flushBuffer commits the reply. setHandled then tells Jetty the request is finished;
            // it relies on the request being Jetty's Request class.
            response.flushBuffer();
            ((Request)request).setHandled(true);
            
        } catch (Exception e) {
            // Every exception ends up here, whether thrown by a handler or while writing the
            // reply, and becomes an HTTP error reply.
            handleError(request, response, e);
        }
    }
    
    /**
     * Immutable result of one handler call, holding the value, the type Gson should serialise it
     * as, and how it is written. NULL uses the (Object) cast because new WebResult(null) would
     * pick the more specific InputStream constructor and create a STREAM result instead.
     */
    private static class WebResult {
        final static WebResult NULL = new WebResult((Object) null);
        static WebResult newStream(InputStream val) {
            return new WebResult(val);
        }
        enum SerialisationType { JSON, STREAM, NULL };
        final Object val;
        final Type type;
        final SerialisationType serialisationType;
        /**
         * Used when the runtime class is not enough to serialise correctly, for example a generic
         * list or a value that may be null. A null topology with topologyType is still serialised
         * as JSON, giving the text null.
         */
        private WebResult(Object val, Type type) {
            this.val = val;
            this.type = type;
            this.serialisationType = SerialisationType.JSON;
        }
        /**
         * Takes its type from the runtime class. For example, new WebResult(Boolean.TRUE) is JSON
         * typed Boolean.class, while a null value becomes serialisation type NULL, as with a
         * mostRecent query over an empty list.
         */
        private WebResult(Object val) {
            this.val = val;
            this.type = (val != null) ? val.getClass() : null;
            this.serialisationType = (val != null) ? SerialisationType.JSON : SerialisationType.NULL;
        }
        /**
         * A stream result is written as application/octet-stream by the GET path only.
         */
        private WebResult(InputStream val) {
            this.val = val;
            this.type = InputStream.class;
            this.serialisationType = SerialisationType.STREAM;
        }
    }
    
    /**
     * Routes POST requests. Unlike doGetRequest, it chooses the writer by whether result.val is
     * null rather than by serialisation type. A typed result holding null, such as a null
     * descriptor, therefore gives an empty reply here but the JSON null under GET. /root/bundles
     * and /root/ping have no POST route.
     */
    public void doPostRequest(String target, HttpServletRequest request, HttpServletResponse response) {
        try {
            WebResult result;
            
            if (target.startsWith("/root/deployment")) {
                result = handleDeploymentRequest(target, request, RequestType.POST);
            } else if (target.startsWith("/root/controller")) {
                result = handlePlumberRequest(target, request, RequestType.POST);
            } else if (target.startsWith("/root/externalClient")) {
                result = handleExternalClientRequest(target, request, RequestType.POST);
            } else if (target.startsWith("/root/internalController")) {
                result = handlePlumberInternalRequest(target, request, RequestType.POST);
            } else if (target.startsWith("/root/botController")) {
                result = handleBotPlumberRequest(target, request, RequestType.POST);
            } else if (target.startsWith("/root/policy")) {
                result = handlePolicyRequest(target, request, RequestType.POST);
            } else if (target.startsWith("/root/provisioner")) {
                result = handleProvisionRequest(target, request, RequestType.POST);
            } else if (target.startsWith("/root/sender")) {
                result = handleSendRequest(target, request, RequestType.POST);
            } else if (target.startsWith("/root/status")) {
                result = handleNetworkInfoRequest(target, request);
            } else {
                throw new IllegalRequestException("Unrecognized target (" + target + ")");
            }
    
            // Any non-null value is written as JSON. No POST route returns a stream result.
            if (result.val != null) {
                if (ControlPlaneWebServer.LOG.isLoggable(Level.FINER)) ControlPlaneWebServer.LOG.finer("Web response: target=" + target + "; json=" + (result.type != null ? gson.toJson(result.val, result.type) : gson.toJson(result.val)));
                writeResponseAsJson(response, result.val, result.type);
    
            } else {
                if (ControlPlaneWebServer.LOG.isLoggable(Level.FINER)) ControlPlaneWebServer.LOG.finer("Web response: target=" + target + "; success with no result");
                response.setIntHeader("Successful with no output.", HttpServletResponse.SC_OK);
                response.setContentType("text/plain");
            }
            
            response.flushBuffer();
            ((Request)request).setHandled(true);
        } catch (Exception e) {
            handleError(request, response, e);
        }
    }
    
    /**
     * Sends the error status and message. An IOException while sending is logged at INFO with the
     * caller's user, host and port and is not rethrown, so handleError never throws.
     */
    private void writeErrorResponse(HttpServletRequest request, HttpServletResponse response, int code, String msg) {
        try {
            response.sendError(code, msg);
        } catch (IOException e) {
            ControlPlaneWebServer.LOG.log(Level.INFO, "Problem writing error response "+request.getRemoteUser()+"@"+request.getRemoteHost()+":"+request.getRemotePort(), e);
        }
    }

    /**
     * Unwraps the exception with ExceptionUtils.unwrapThrowable and maps it to a status.
     * IllegalRequestException, JsonParseException and NumberFormatException give 400.
     * InvalidNetworkStateException gives 503. Anything else gives 500 with toString() as the
     * message and a WARNING log that includes the parameter map. A bad enum name passed to valueOf
     * throws IllegalArgumentException, which is not one of the listed types, so it ends as a 500.
     */
    private void handleError(HttpServletRequest request, HttpServletResponse response, Exception eraw) {
        Throwable e = ExceptionUtils.unwrapThrowable(eraw);
        // The path is read again from the request, because handleError does not receive the
        // dispatched target.
        String target = request.getPathInfo();
        String method = request.getMethod();

        if (e instanceof IllegalRequestException) {
            ControlPlaneWebServer.LOG.log(Level.INFO, "Illegal "+method+" request " + target, e);
            writeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            
        } else if (e instanceof JsonParseException) {
            ControlPlaneWebServer.LOG.log(Level.INFO, "Illegal "+method+" request " + target, e);
            writeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, "Invalid parameter: " +  e.getMessage());
            
        } else if (e instanceof NumberFormatException) {
            ControlPlaneWebServer.LOG.log(Level.INFO, "Illegal "+method+" request " + target, e);
            writeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());

        } else if (e instanceof InvalidNetworkStateException) {
            ControlPlaneWebServer.LOG.log(Level.INFO, "Problem handling "+method+" request " + target, e);
            writeErrorResponse(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getMessage());

        } else {
            ControlPlaneWebServer.LOG.log(Level.WARNING, "Problem handling "+method+" request " + target + ", parameters " + request.getParameterMap(), e);
            writeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
        }
    }

    /**
     * Read-only status queries, reachable by both GET and POST, each needing an exact path.
     * Parameters are JSON text: since=5 decodes to 5, and severity must be a quoted enum name such
     * as "WARNING" in quotes.
     */
    private WebResult handleNetworkInfoRequest(String target, ServletRequest request) throws IllegalRequestException {
        if (target.equals("/root/status/errors")) {
            String sinceStr = request.getParameter("since");
            String mostRecentStr = request.getParameter("mostRecent");
            String severityStr = request.getParameter("severity");
            
            // since and mostRecent exclusion: sending both is rejected with a 400.
            if (sinceStr != null && mostRecentStr != null) {
                throw new IllegalRequestException("Must specify at most one of since or mostRecent for " + target);
            }
            // since defaults to 0 and is passed unchanged to getErrors or getWarnings.
            int since = sinceStr != null ? gson.fromJson(sinceStr, Integer.TYPE) : 0;
            // The JSON string is decoded first and then matched exactly against the ErrorSeverity
            // constant names; when severity is absent, ERROR is used.
            Dmn1ErrorInfo.ErrorSeverity severity = severityStr != null ? Dmn1ErrorInfo.ErrorSeverity.valueOf(gson.fromJson(severityStr, String.class)) : Dmn1ErrorInfo.ErrorSeverity.ERROR;

            List<Dmn1ErrorInfo.ControlSideErrorReport> results;
            // Only ERROR and WARNING are served; any other constant throws IllegalStateException,
            // which gives a 500.
            if (severity == Dmn1ErrorInfo.ErrorSeverity.ERROR) {
                results = managementNode.getErrorInfo().getErrors(since);
            } else if (severity == Dmn1ErrorInfo.ErrorSeverity.WARNING) {
                results = managementNode.getErrorInfo().getWarnings(since);
            } else {
                throw new IllegalStateException("Unknown severity-type " + severity + " for " + target);
            }
            // Only the presence of mostRecent matters; its value is never parsed, so
            // mostRecent=false still returns the last report. Because since must be absent in this
            // case, the list was fetched from 0. An empty list yields a NULL result.
            if (mostRecentStr != null) {
                return new WebResult(results.isEmpty() ? null : results.get(results.size() - 1));
            } else {
                // The explicit list type makes Gson write every element as a
                // ControlSideErrorReport.
                return new WebResult(results, new TypeToken<List<Dmn1ErrorInfo.ControlSideErrorReport>>() {}.getType());
            }
        } else if (target.equals("/root/status/nodeQueueEvents")) {
            String sinceStr = request.getParameter("since");
            String mostRecentStr = request.getParameter("mostRecent");
            
            if (sinceStr != null && mostRecentStr != null) {
                throw new IllegalRequestException("Must specify at most one of since or mostRecent for " + target);
            }
                
            if (mostRecentStr != null) {
                // The most recent queue event is the last element of the full list fetched from 0;
                // an empty list gives a NULL result.
                List<Dmn1ErrorInfo.NodeQueueEvent> results = managementNode.getErrorInfo().getNodeQueueEvents(0);
                Dmn1ErrorInfo.NodeQueueEvent result = results.isEmpty() ? null : results.get(results.size() - 1);
                return new WebResult(result);
            } else {
                int since = sinceStr != null ? gson.fromJson(sinceStr, Integer.TYPE) : 0;
                return new WebResult(managementNode.getErrorInfo().getNodeQueueEvents(since), new TypeToken<List<Dmn1ErrorInfo.NodeQueueEvent>>() {}.getType());
            }
            
        } else if (target.equals("/root/status/segments/summary")) {
            // segment is used as raw text, with no JSON decoding, unlike the node parameters in
            // this method.
            String segment = request.getParameter("segment");
            if (segment != null) {
                return new WebResult(networkInfo.getSegmentSummary(segment));
            } else {
                // All segment summaries, serialised using the runtime class of the map's values
                // view.
                return new WebResult(networkInfo.getSegmentSummaries().values());
            }
        } else if (target.equals("/root/status/segments/allocation")) {
            // At most one of node and segment may be given. node is JSON-decoded into a NodeId,
            // while segment stays raw text. With neither, every allocation is returned.
            String nodeId = request.getParameter("node");
            String segment = request.getParameter("segment");
            
            if (segment != null && nodeId != null) {
                throw new IllegalRequestException("Must not send segment and node parameters for " + target);
            }
            if (segment != null) {
                return new WebResult(networkInfo.getSegmentAllocation(segment));
            } else if (nodeId != null) {
                NodeId node = gson.fromJson(nodeId, nodeType);
                return new WebResult(networkInfo.getSegmentsAtNode(node));
            } else {
                return new WebResult(networkInfo.getSegmentAllocations());
            }
        } else if (target.equals("/root/status/topology")) {
            return new WebResult(networkInfo.getTopology(), topologyType);
        } else if (target.equals("/root/status/nodes")) {
            // type is decoded by Gson as a JSON string naming a Dmn1NodeType constant. Without it,
            // all nodes are returned.
            String typeStr = request.getParameter("type");
            if (typeStr != null) {
                Dmn1NodeType type = gson.fromJson(typeStr, dmn1NodeType);
                return new WebResult(networkInfo.getAllOfType(type));
            } else {
                return new WebResult(networkInfo.getAllNodes());
            }
        } else if (target.equals("/root/status/nodes/summary")) {
            // node is decoded as a NodeId JSON object; without it, all node summaries are
            // returned.
            String nodeStr = request.getParameter("node");
            if (nodeStr != null) {
                NodeId node = gson.fromJson(nodeStr, nodeType);
                return new WebResult(networkInfo.getNodeSummary(node));
            } else {
                return new WebResult(networkInfo.getNodeSummaries().values());
            }
        } else if (target.equals("/root/status/backups")) {
            String nodeStr = request.getParameter("node");
            if (nodeStr != null) {
                NodeId node = gson.fromJson(nodeStr, nodeType);
                return new WebResult(networkInfo.getBackupsOf(node));
            } else {
                // The backups map is flattened into a list holding one NodeBackupsRecord per
                // entry, in the map's iteration order, so each key is written as a JSON value next
                // to its backups.
                Map<NodeId, Collection<NodeId>> rawResult = networkInfo.getBackups();
                List<GsonSerializer.NodeBackupsRecord> result = new ArrayList<GsonSerializer.NodeBackupsRecord>(rawResult.size());
                for (Map.Entry<NodeId, Collection<NodeId>> entry : rawResult.entrySet()) {
                    result.add(new GsonSerializer.NodeBackupsRecord(entry.getKey(), entry.getValue()));
                }
                return new WebResult(result);
            }
        } else if (target.equals("/root/status/lppMasters")) {
            // Flattened in the same way: one LppMasterRecord per map entry.
            Map<NodeId, SourceId> rawResult = networkInfo.getLppMasters();
            List<GsonSerializer.LppMasterRecord> result = new ArrayList<GsonSerializer.LppMasterRecord>(rawResult.size());
            for (Map.Entry<NodeId, SourceId> entry : rawResult.entrySet()) {
                result.add(new GsonSerializer.LppMasterRecord(entry.getKey(), entry.getValue()));
            }
            return new WebResult(result);
        } else if (target.equals("/root/status/users")) {
            // One UsersAtNodeSummary per node, serialised with usersType. A node whose inner map
            // is empty still appears, with an empty map.
            Map<NodeId, Map<String, Boolean>> allUsers = networkInfo.getAllUsers();
            List<GsonSerializer.UsersAtNodeSummary> result = new ArrayList<GsonSerializer.UsersAtNodeSummary>();
            for (Map.Entry<NodeId, Map<String, Boolean>> entry : allUsers.entrySet()) {
                result.add(new GsonSerializer.UsersAtNodeSummary(entry.getKey(), entry.getValue()));
            }
            return new WebResult(result, usersType);
        } else if (target.equals("/root/status/activityModel/machineLoad")) {
            // Without node, every machine load report is returned. With node, that node's single
            // report is returned, and a null report gives a NULL result.
            String nodeStr = request.getParameter("node");
            if (nodeStr == null) {
                Collection<MachineLoadReport> reports = networkInfo.getActivityModel().getAllMachineLoadReports().values();
                return new WebResult(reports);
            } else {
                NodeId node = gson.fromJson(nodeStr, nodeType);
                MachineLoadReport report = networkInfo.getActivityModel().getMachineLoadReport(node);
                return new WebResult(report);
            }
        } else if (target.equals("/root/status/activityModel/workrate")) {
            // node and nodes are exclusive. With neither, all workrate reports are returned; with
            // node, one report; with nodes, a filtered subset.
            String nodeStr = request.getParameter("node");
            String nodesStr = request.getParameter("nodes");
            
            if (nodeStr != null && nodesStr != null) {
                throw new IllegalRequestException("Must specify at most one of node and nodes for " + target);
            }
            
            if (nodeStr == null && nodesStr == null) {
                Collection<WorkrateReport> reports = networkInfo.getActivityModel().getAllWorkrateReports().values();
                return new WebResult(reports);
            } else if (nodesStr != null) {
                // The filter keeps a report when its source node is contained in the decoded
                // collection, so membership depends on NodeId equality. For example, nodes=[a,b]
                // with reports from a and c returns only a's report; b simply has no entry.
                Collection<NodeId> nodes = gson.fromJson(nodesStr, nodeCollectionType);
                Collection<WorkrateReport> reports = networkInfo.getActivityModel().getAllWorkrateReports().values();
                Collection<WorkrateReport> filteredReports = new ArrayList<>();
                for (WorkrateReport report : reports) {
                    if (nodes.contains(report.getSourceNodeAddress())) {
                        filteredReports.add(report);
                    }
                }
                return new WebResult(filteredReports);
            } else {
                NodeId node = gson.fromJson(nodeStr, nodeType);
                WorkrateReport report = networkInfo.getActivityModel().getWorkrateReport(node);
                return new WebResult(report);
            }
        } else if (target.equals("/root/status/locations")) {
            // Serialised with the explicit collection type so that each element is written as a
            // MontereyActiveLocation.
            Collection<MontereyActiveLocation> locations = networkInfo.getActiveLocations();
            return new WebResult(locations, activeLocationsCollectionType);
        } else {
            throw new IllegalRequestException("Unrecognized target (" + target + ")");
        }
    }
    
    /**
     * POST only. numNodes and location are required; account and properties are optional. Both
     * location and account are JSON strings, for example location="loc1" in quotes.
     */
    private WebResult handleProvisionRequest(String target, HttpServletRequest request, RequestType requestType) throws IllegalRequestException, IOException {
        checkIsPost(requestType, target);
        
        if (target.equals("/root/provisioner/createNodes")) {
            String numNodesStr = request.getParameter("numNodes");
            String locationStr = request.getParameter("location");
            String accountStr = request.getParameter("account");
            String propertiesStr = request.getParameter("properties");
            
            if ((numNodesStr == null) || (locationStr == null)) {
                throw new IllegalRequestException("Must specify numNodes, location, and optionally properties and account for " + target);
            }
            
            int numNodes = gson.fromJson(numNodesStr, Integer.TYPE);
            String locationId = gson.fromJson(locationStr, String.class);
            // A missing account is passed on as null inside the account-and-location id.
            String accountId = (accountStr != null) ? gson.fromJson(accountStr, String.class) : null;
            CloudProviderAccountAndLocationId accountAndLocationId = new CloudProviderAccountAndLocationIdImpl(accountId, locationId);

            DmnFuture<Collection<NodeId>> future;
            if (propertiesStr != null) {
                KeyValuePairSerialization.StringKeyValuePairSerializationWithExplicitSeparators kvpParser = new KeyValuePairSerialization.StringKeyValuePairSerializationWithExplicitSeparators();
                // properties is decoded as a JSON string, two newlines are appended, and the text
                // is read as a key/value pair list into a PropertiesContext.
                PropertiesContext props = new PropertiesContext(kvpParser.readKeyValuePairList(new StringReader(gson.fromJson(propertiesStr, String.class) + "\n\n")));
                future = provisioner.createNodesAt(numNodes, accountAndLocationId, props);
            } else {
                future = provisioner.createNodesAt(numNodes, accountAndLocationId);
            }

            // Replies at once with the task id; whatever the future later yields can be retrieved
            // through queryTask.
            return new WebResult(future.getTaskId());
            
        } else {
            throw new IllegalRequestException("Unrecognized target (" + target + ")");
        }
    }
    
    /**
     * POST only, with a multipart body. The "message" part is read as a serialised Message; the
     * "node" part is read as text and JSON-decoded into a NodeId. Both parts are required, and the
     * reply is empty.
     */
    private WebResult handleSendRequest(String target, HttpServletRequest request, RequestType requestType) throws IllegalRequestException, FileUploadException, IOException {
        checkIsPost(requestType, target);
        
        if (target.equals("/root/sender/send")) {
            Map<String, FileItem> multiPartContent = getMultiPartContent(request);
            
            FileItem messageItem = multiPartContent.get("message");
            FileItem nodeItem = multiPartContent.get("node");
            String nodeStr = nodeItem != null ? nodeItem.getString() : null;
            
            if ((messageItem == null) || (nodeStr == null)) {
                throw new IllegalRequestException("Must specify message and node for " + target);
            }
            BasicMessageSerialisation msgSerializer = new BasicMessageSerialisation();
            // The second argument to readMessage is null here.
            Message message = msgSerializer.readMessage(messageItem.getInputStream(), null);
            NodeId node = gson.<NodeId>fromJson(nodeStr, nodeType);
            comms.sendMessage(message, node);
            
            return WebResult.NULL;
        } else {
            throw new IllegalRequestException("Unrecognized target (" + target + ")");
        }
    }
    
    /**
     * The first five paths are read-only queries and work for GET or POST. Everything after them
     * requires POST. Because of that order, an unknown deployment path sent with GET is rejected
     * by checkIsPost, not as an unrecognised target.
     */
    private WebResult handleDeploymentRequest(String target, HttpServletRequest request, RequestType requestType) throws IllegalRequestException, FileUploadException, IOException {
        if (target.equals("/root/deployment/getDescriptor")) {
            return new WebResult(managementNode.getDeploymentDescriptor(), deploymentDescriptorType);
            
        } else if (target.equals("/root/deployment/isUndeployable")) {
            // isUndeployable and getReasonCannotUndeploy each run their own check, so two calls
            // may see different network states; the same holds for the deployable pair.
            return new WebResult(managementNode.isApplicationUndeployable().getValue());
            
        } else if (target.equals("/root/deployment/isDeployable")) {
            return new WebResult(managementNode.isApplicationDeployable().getValue());
            
        } else if (target.equals("/root/deployment/getReasonCannotUndeploy")) {
            return new WebResult(managementNode.isApplicationUndeployable().getDescription());
            
        } else if (target.equals("/root/deployment/getReasonCannotDeploy")) {
            return new WebResult(managementNode.isApplicationDeployable().getDescription());
        }
        
        checkIsPost(requestType, target);
        
        // Rejected with a 400 if an application already exists; otherwise the JSON descriptor is
        // required and the boolean returned by deployApplication becomes the reply.
        if (target.equals("/root/deployment/deployApplication")) {
            if (managementNode.hasApplication()) {
                throw new IllegalRequestException("Cannot deploy because an application already exists");
            }
            String descriptorStr = request.getParameter("descriptor");
            if (descriptorStr == null) {
                throw new IllegalRequestException("Must specify descriptor for " + target);
            }
            MontereyDeploymentDescriptor descriptor = gson.<MontereyDeploymentDescriptor>fromJson(descriptorStr, deploymentDescriptorType);
            boolean success = managementNode.deployApplication(descriptor);
            return new WebResult(success);
            
        } else if (target.equals("/root/deployment/undeployApplication")) {
            // The check's description becomes the 400 message when undeployment is not allowed.
            DescribedResult<Boolean> check = managementNode.isApplicationUndeployable();
            if (!check.getValue()) {
                throw new IllegalRequestException("Cannot undeploy application: " + check.getDescription());
            }
            managementNode.undeployApplication();
            return WebResult.NULL;
            
        } else if (target.equals("/root/deployment/deployApplicationAndBundles")) {
            // The deployability check runs before the multipart body is parsed, so a refused
            // request is not read further. The descriptor part is required; the bundles part is
            // optional.
            DescribedResult<Boolean> check = managementNode.isApplicationDeployable();
            if (!check.getValue()) {
                throw new IllegalRequestException("Cannot deploy application: " + check.getDescription());
            }
            Map<String, FileItem> multiPartContent = getMultiPartContent(request);
            
            FileItem newBundleCollectionItem = multiPartContent.get("bundles");

            FileItem newDeploymentDescriptorItem = multiPartContent.get("descriptor");
            String newDeploymentDescriptorStr = newDeploymentDescriptorItem != null ? newDeploymentDescriptorItem.getString() : null;
            if (newDeploymentDescriptorStr == null) {
                throw new IllegalRequestException("Must specify application preferences for " + target);
            }
            MontereyDeploymentDescriptor newDeploymentDescriptor = gson.fromJson(newDeploymentDescriptorStr, deploymentDescriptorType);
            
            // read bundles
            BundleSet bundleContents;
            try {
                // Bundles are read as one serialised object, with classes resolved through
                // ControlPlaneWebServer's class loader. The filter allows BundleSet,
                // VirtualResource and java.util classes and, through "!*", rejects every other
                // class. A new field type added to BundleSet must be added to this pattern, or the
                // read will fail. Without a bundles part, BundleSet.EMPTY is used.
                bundleContents = (BundleSet) (newBundleCollectionItem != null ? StreamUtils.readObject(newBundleCollectionItem.getInputStream(), ControlPlaneWebServer.class.getClassLoader(),
                        ObjectInputFilter.Config.createFilter("com.soltator.util.osgi.BundleSet;com.soltator.util.io.VirtualResource;java.util.*;!*")) : BundleSet.EMPTY);
            } catch (ClassNotFoundException e) {
                // A ClassNotFoundException is rethrown unchecked and ends as a 500.
                throw ExceptionUtils.throwRuntime(e);
            }
            
            boolean success = managementNode.deployApplication(newDeploymentDescriptor, bundleContents);
            return new WebResult(success);
            
        } else if (target.equals("/root/deployment/deployCloudEnvironment")) {
            // The environment must pass isCloudEnvironmentDeployable before the cloudEnvironment
            // JSON is read.
            DescribedResult<Boolean> check = managementNode.isCloudEnvironmentDeployable();
            if (!check.getValue()) {
                throw new IllegalRequestException("Cannot deploy cloud environment: " + check.getDescription());
            }
            
            String json = request.getParameter("cloudEnvironment");
            if (json == null) {
                throw new IllegalRequestException("Must specify cloudEnvironment for " + target);
            }
            CloudEnvironmentDto cloudEnvironmentState = gson.<CloudEnvironmentDto>fromJson(json, CloudEnvironmentDto.class);
            
            boolean success = managementNode.deployCloudEnvironment(cloudEnvironmentState);
            return new WebResult(success);
        } else {
            throw new IllegalRequestException("Unrecognized target (" + target + ")");
        }
    }
    
    /**
     * queryTask works for GET or POST; every other controller path requires POST. The reply is
     * always a task id, except for queryTask, which returns a TaskResult.
     */
    private WebResult handlePlumberRequest(String target, HttpServletRequest request, RequestType requestType) throws IllegalRequestException {
        if (target.equals("/root/controller/queryTask")) {
            String idStr = request.getParameter("id");
            if (idStr == null) {
                throw new IllegalRequestException("Must specify task id for " + target);
            }
            TaskId id = gson.<TaskId>fromJson(idStr, taskIdType);
            
            // search all managers for the future
            DmnFuture<?> future = asyncPlumber.findFuture(id);
            if (future == null) future = botPlumber.findFuture(id);
            if (future == null) future = provisioner.findFuture(id);
            
            GsonSerializer.TaskResult result = (future != null) ? GsonSerializer.TaskResult.fromFuture(future, gson) : GsonSerializer.TaskResult.unknown();
            return new WebResult(result);
        }
        
        checkIsPost(requestType, target);
        
        if (target.equals("/root/controller/setWorkrateReporting")) {
            String periodStr = request.getParameter("period");
            if (periodStr == null) {
                throw new IllegalRequestException("Must specify period and node for " + target);
            }
            // period is decoded as a long and passed unchanged to setWorkrateReporting.
            long period = gson.fromJson(periodStr, Long.TYPE);
            DmnFuture<?> future = asyncPlumber.setWorkrateReporting(period);
            return new WebResult(future.getTaskId());
        } else if (target.equals("/root/controller/rollout")) {
            // type is required. count defaults to 1, and location and account are both optional
            // and may reach the id as null.
            String countStr = request.getParameter("count");
            String typeStr = request.getParameter("type");
            String locationStr = request.getParameter("location");
            String accountStr = request.getParameter("account");
            
            if (typeStr == null) {
                throw new IllegalRequestException("Must specify type and node for " + target);
            }
            
            int count = countStr != null ? gson.fromJson(countStr, Integer.TYPE) : 1;
            // The type is decoded from JSON to a string and then passed to valueOf, so it must be
            // a quoted constant name; an unknown name throws IllegalArgumentException and gives a
            // 500.
            Dmn1NodeType type = Dmn1NodeType.valueOf(gson.fromJson(typeStr, String.class));
            String locationId = (locationStr != null) ? gson.fromJson(locationStr, String.class) : null;
            String accountId = (accountStr != null) ? gson.fromJson(accountStr, String.class) : null;
            CloudProviderAccountAndLocationId accountAndLocationId = new CloudProviderAccountAndLocationIdImpl(accountId, locationId);
            DmnFuture<Collection<NodeId>> future;
            
            // Five node types go to asyncPlumber and SATELLITE_BOT goes to botPlumber. Every other
            // Dmn1NodeType is rejected with a 400.
            switch (type) {
                case LPP:
                    future = asyncPlumber.newLpp(count, accountAndLocationId);
                    break;
                case TP:
                    future = asyncPlumber.newTp(count, accountAndLocationId);
                    break;
                case M:
                    future = asyncPlumber.newM(count, accountAndLocationId);
                    break;
                case MR:
                    future = asyncPlumber.newMr(count, accountAndLocationId);
                    break;
                case LPP_BACKUP:
                    future = asyncPlumber.newLppBackup(count, accountAndLocationId);
                    break;
                case SATELLITE_BOT:
                    future = botPlumber.newBot(count, accountAndLocationId);
                    break;
                default:
                    throw new IllegalRequestException("Invalid node-type for rollout: " + type);
            }
            return new WebResult(future.getTaskId());
        } else if (target.equals("/root/controller/migrateSegment")) {
            String segmentStr = request.getParameter("segment");
            String segmentsStr = request.getParameter("segments");
            String newNodeStr = request.getParameter("node");
            String newLocationStr = request.getParameter("location");
            String newAccountStr = request.getParameter("account");

            // Each XOR requires exactly one side: one of segment or segments, and one of node or
            // location. For example, segment together with segments, or neither of node and
            // location, gives a 400. account is read only on the location path.
            if (((segmentStr != null) ^ (segmentsStr != null)) && ((newNodeStr != null) ^ (newLocationStr != null))) {
                DmnFuture<?> future;
                // A single segment is wrapped in a singleton, so both forms reach migrateSegments
                // as a collection.
                Collection<String> segments = (segmentStr != null) 
                        ? Collections.singleton(gson.<String>fromJson(segmentStr, String.class))
                        : gson.<Collection<String>>fromJson(segmentsStr, stringCollectionType);
                
                if (newNodeStr != null) {
                    NodeId newNode = gson.fromJson(newNodeStr, nodeType);
                    future = asyncPlumber.migrateSegments(segments, newNode);
                } else {
                    String locationId = gson.fromJson(newLocationStr, String.class);
                    String accountId = (newAccountStr != null) ? gson.fromJson(newAccountStr, String.class) : null;
                    CloudProviderAccountAndLocationId accountAndLocationId = new CloudProviderAccountAndLocationIdImpl(accountId, locationId);
                    future = asyncPlumber.migrateSegments(segments, accountAndLocationId);
                }
                
                return new WebResult(future.getTaskId());
            } else {
                throw new IllegalRequestException("Must specify segment or segments, and node or location, for " + target);
            }
        } else if (target.equals("/root/controller/switchoverRouter")) {
            String nodeStr = request.getParameter("node");
            String nodesStr = request.getParameter("nodes");
            String routerNodeStr = request.getParameter("router");
            
            // Exactly one of node or nodes must be given, and router is always required; a single
            // node is wrapped in a singleton collection.
            if (((nodeStr == null) ^ (nodesStr == null)) && (routerNodeStr != null)) {
                Collection<NodeId> nodes = nodeStr != null 
                        ? Collections.singleton(gson.<NodeId>fromJson(nodeStr, nodeType))
                        : gson.<Collection<NodeId>>fromJson(nodesStr, nodeCollectionType);

                NodeId newRouter = gson.fromJson(routerNodeStr, nodeType);
                DmnFuture<?> future = asyncPlumber.routerSwitchover(nodes, newRouter);
                return new WebResult(future.getTaskId());
            } else {
                throw new IllegalRequestException("Must specify node or nodes, and router for " + target);
            }            
        } else if (target.equals("/root/controller/addSegments")) {
            String segmentsStr = request.getParameter("segments");

            if (segmentsStr != null) {
                // segments is a JSON array of SegmentSummary objects passed to addSegments as
                // decoded.
                Collection<SegmentSummary> segments = gson.<Collection<SegmentSummary>>fromJson(segmentsStr, segmentSummaryCollectionType);
                DmnFuture<?> future = asyncPlumber.addSegments(segments);
                return new WebResult(future.getTaskId());
            } else {
                throw new IllegalRequestException("Must specify segments for " + target);
            }
        } else if (target.equals("/root/controller/offload")) {
            String nodeStr = request.getParameter("node");
            String nodesStr = request.getParameter("nodes");
            
            // offload, revert and release share one rule: exactly one of node or nodes, with a
            // single node wrapped in a singleton collection.
            if ((nodeStr == null) ^ (nodesStr == null)) {
                Collection<NodeId> nodes = nodeStr != null 
                        ? Collections.singleton(gson.<NodeId>fromJson(nodeStr, nodeType))
                        : gson.<Collection<NodeId>>fromJson(nodesStr, nodeCollectionType);
                DmnFuture<?> future = asyncPlumber.offload(nodes);
                return new WebResult(future.getTaskId());
            } else {
                throw new IllegalRequestException("Must specify node or nodes for " + target);
            }
        } else if (target.equals("/root/controller/revert")) {
            String nodeStr = request.getParameter("node");
            String nodesStr = request.getParameter("nodes");

            if ((nodeStr == null) ^ (nodesStr == null)) {
                Collection<NodeId> nodes = nodeStr != null 
                        ? Collections.singleton(gson.<NodeId>fromJson(nodeStr, nodeType))
                        : gson.<Collection<NodeId>>fromJson(nodesStr, nodeCollectionType);
                DmnFuture<?> future = asyncPlumber.revert(nodes);
                return new WebResult(future.getTaskId());
            } else {
                throw new IllegalRequestException("Must specify node or nodes for " + target);
            }
        } else if (target.equals("/root/controller/release")) {
            String nodeStr = request.getParameter("node");
            String nodesStr = request.getParameter("nodes");
            
            if ((nodeStr == null) ^ (nodesStr == null)) {
                Collection<NodeId> nodes = nodeStr != null 
                        ? Collections.singleton(gson.<NodeId>fromJson(nodeStr, nodeType))
                        : gson.<Collection<NodeId>>fromJson(nodesStr, nodeCollectionType);
                DmnFuture<?> future = asyncPlumber.release(nodes);
                return new WebResult(future.getTaskId());
            } else {
                throw new IllegalRequestException("Must specify node or nodes for " + target);
            }
        } else {
            throw new IllegalRequestException("Unrecognized target (" + target + ")");
        }
    }
    
    /**
     * POST only. Registering and unregistering an external node return task ids;
     * registerExternalSatelliteLpp returns its InetSocketAddress directly.
     */
    private WebResult handleExternalClientRequest(String target, HttpServletRequest request, RequestType requestType) throws IllegalRequestException, FileUploadException, IOException {
        checkIsPost(requestType, target);
        
        if (target.equals("/root/externalClient/registerExternalLpp")) {
            String nodeStr = request.getParameter("node");
            // location is used as raw text, while node and creationUid are JSON-decoded; all three
            // are required.
            String iso3166Code = request.getParameter("location");
            String creationUidStr = request.getParameter("creationUid");

            if (nodeStr != null && iso3166Code != null && creationUidStr != null) {
                NodeId node = gson.fromJson(nodeStr, nodeType);
                String creationUid = gson.fromJson(creationUidStr, String.class);
                DmnFuture<?> future = asyncPlumber.registerExternalLpp(node, iso3166Code, creationUid);
                return new WebResult(future.getTaskId());
            } else {
                throw new IllegalRequestException("Must specify node, location and creationUid for " + target);
            }
        } else if (target.equals("/root/externalClient/registerExternalSatelliteLpp")) {
            String iso3166Code = request.getParameter("location");
            String creationUidStr = request.getParameter("creationUid");

            if (iso3166Code != null && creationUidStr != null) {
                String creationUid = gson.fromJson(creationUidStr, String.class);
                // This call returns its address directly rather than a future, so the address
                // itself is the reply.
                InetSocketAddress result = asyncPlumber.registerExternalSatelliteLpp(iso3166Code, creationUid);
                return new WebResult(result);
            } else {
                throw new IllegalRequestException("Must specify location and creationUid for " + target);
            }
        } else if (target.equals("/root/externalClient/unregisterExternalLpp")) {
            String nodeStr = request.getParameter("node");
            if (nodeStr != null) {
                NodeId node = gson.fromJson(nodeStr, nodeType);
                DmnFuture<?> future = asyncPlumber.unregisterExternalLpp(node);
                return new WebResult(future.getTaskId());
            } else {
                throw new IllegalRequestException("Must specify node for " + target);
            }
        } else {
            throw new IllegalRequestException("Unrecognized target (" + target + ")");
        }
    }
    
    /**
     * Every path here requires POST, including the read of the control node id.
     */
    private WebResult handlePlumberInternalRequest(String target, HttpServletRequest request, RequestType requestType) throws IllegalRequestException, FileUploadException, IOException {
        checkIsPost(requestType, target);
        
        if (target.equals("/root/internalController/controlNode")) {
            return new WebResult(managementNode.getControlNodeId());
        }
        if (target.equals("/root/internalController/dumpDiagnostics")) {
            asyncPlumber.dumpDiagnostics();
            return WebResult.NULL;
        }
        if (target.equals("/root/internalController/setSegmentLocationConstraint")) {
            String segmentStr = request.getParameter("segment");
            String constraintStr = request.getParameter("constraint");
            String constraintsStr = request.getParameter("constraints");

            // Two forms are accepted: segment with constraint and no constraints, or constraints
            // alone. Any other mix, such as all three, gives a 400.
            if (((segmentStr != null) && (constraintStr != null) && (constraintsStr == null))
                    || ((constraintsStr != null) && (segmentStr == null) && (constraintStr == null))) {
                DmnFuture<?> future;
                if (segmentStr != null) {
                    String segment = gson.fromJson(segmentStr, String.class);
                    LocationConstraint constraint = gson.fromJson(constraintStr, LocationConstraint.class);
                    future = asyncPlumber.setSegmentLocationConstraint(segment, constraint);
                } else {
                    Map<String, LocationConstraint> constraints = gson.fromJson(constraintsStr, locationConstraintMapType);
                    future = asyncPlumber.setSegmentLocationConstraints(constraints);
                }
                return new WebResult(future.getTaskId());
            } else {
                throw new IllegalRequestException("Must specify segment and constraint, or constraints for " + target);
            }
        } else if (target.equals("/root/internalController/waitForAllTransitionsComplete")) {
            String timeoutStr = request.getParameter("timeout");
            // With no timeout parameter, Long.MAX_VALUE is passed; the method's return value is
            // serialised as the reply.
            long timeout = (timeoutStr != null) ? gson.fromJson(timeoutStr, Long.TYPE) : Long.MAX_VALUE;
            return new WebResult(asyncPlumber.waitForAllTransitionsComplete(timeout));

        } else if (target.equals("/root/internalController/shutdownAllNodes") && isParameterTrue(request, "now")) {
            boolean gracefully = isParameterTrue(request, "gracefully");
            DmnFuture<?> future;
            if (gracefully) {
                future = asyncPlumber.releaseAllNodesGracefully();
            } else {
                future = asyncPlumber.releaseAllNodes();
            }
            return new WebResult(future.getTaskId());
        } else if (target.equals("/root/internalController/rolloutNodes")) {
            String confStr = request.getParameter("config");
            // config is not checked. When it is absent, Gson returns null for the null string and
            // rolloutNodes receives null.
            NodesRolloutConfiguration conf = gson.fromJson(confStr, nodesRolloutConfigurationType);
            DmnFuture<Collection<NodeId>> future = asyncPlumber.rolloutNodes(conf);
            return new WebResult(future.getTaskId());
        } else if (target.equals("/root/internalController/killNodes")) {
            String nodesStr = request.getParameter("nodes");
            // nodes is required and decoded as a JSON array of NodeId before being passed to kill.
            if (nodesStr != null) {
                Collection<NodeId> nodes = gson.<Collection<NodeId>>fromJson(nodesStr, nodeCollectionType);
                DmnFuture<?> future = asyncPlumber.kill(nodes);
                return new WebResult(future.getTaskId());
            } else {
                throw new IllegalRequestException("Must specify nodes for " + target);
            }
        } else if (target.equals("/root/internalController/shutdownAllNodes")) {
            boolean gracefully = isParameterTrue(request, "gracefully");
            DmnFuture<?> future;
            if (gracefully) {
                future = asyncPlumber.releaseAllNodesGracefully();
            } else {
                future = asyncPlumber.releaseAllNodes();
            }
            return new WebResult(future.getTaskId());
        } else {
            throw new IllegalRequestException("Unrecognized target (" + target + ")");
        }
    }
    
    /**
     * getTime works for GET or POST; every other bot path requires POST.
     */
    private WebResult handleBotPlumberRequest(String target, HttpServletRequest request, RequestType requestType) throws IllegalRequestException, FileUploadException, IOException {
        if (target.equals("/root/botController/getTime")) {
            CdmClock result = botPlumber.getTime();
            return new WebResult(result);
        }
        
        checkIsPost(requestType, target);
        
        if (target.equals("/root/botController/setTime")) {
            String clockStr = request.getParameter("clock");
            if (clockStr == null) {
                throw new IllegalRequestException("Must specify clock for " + target);
            }
            // clock is decoded straight into a CdmClock and applied with setTime; the reply is
            // empty.
            CdmClock newClock = gson.<CdmClock>fromJson(clockStr, CdmClock.class);
            botPlumber.setTime(newClock);
            return WebResult.NULL;
        } else if (target.equals("/root/botController/configureAllBots")) {
            // The "payload" part is instantiated through loader from its byte stream. A missing
            // payload gives a 400, and an object that is not a BotBehaviour fails the cast and
            // gives a 500.
            Map<String, FileItem> multiPartContent = getMultiPartContent(request);
            
            FileItem payloadItem = multiPartContent.get("payload");

            Object payload;
            try {
                payload = payloadItem != null ? loader.instantiate(payloadItem.getInputStream()) : null;
            } catch (ClassNotFoundException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
            if (payload == null) {
                throw new IllegalRequestException("Must specify nodes and payload for " + target);
            }
            
            DmnFuture<?> future = botPlumber.configureAllBots((BotBehaviour) payload);
            return new WebResult(future.getTaskId());
        } else if (target.equals("/root/botController/configureBots")) {
            Map<String, FileItem> multiPartContent = getMultiPartContent(request);
            
            FileItem payloadItem = multiPartContent.get("payload");
            
            FileItem nodesItem = multiPartContent.get("nodes");
            String nodesStr = nodesItem != null ? nodesItem.getString() : null;


            // The payload is instantiated before nodes is checked, so it is read even when the
            // request is then rejected for a missing nodes part.
            Object payload;
            try {
                payload = payloadItem != null ? loader.instantiate(payloadItem.getInputStream()) : null;
            } catch (ClassNotFoundException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
            if (nodesStr == null || payload == null) {
                throw new IllegalRequestException("Must specify nodes and payload for " + target);
            }
            
            Collection<NodeId> bots = gson.<Collection<NodeId>>fromJson(nodesStr, nodeCollectionType);
            
            DmnFuture<?> future = botPlumber.configureBots(bots, (BotBehaviour) payload);
            return new WebResult(future.getTaskId());
            
        } else if (target.equals("/root/botController/rolloutBots")) {
            // Both nodes and period are required. This newBot overload takes explicit node ids and
            // a workrate reporting period, unlike the count-based call made by
            // /root/controller/rollout.
            String nodesStr = request.getParameter("nodes");
            String periodStr = request.getParameter("period");
            if (nodesStr == null || periodStr == null) {
                throw new IllegalRequestException("Must specify nodes and workrate-period for " + target);
            }
            
            Collection<NodeId> nodesToUse = gson.<Collection<NodeId>>fromJson(nodesStr, nodeCollectionType);
            long workrateReportingPeriod = gson.fromJson(periodStr, Long.TYPE);
            
            DmnFuture<?> future = botPlumber.newBot(nodesToUse, workrateReportingPeriod);
            return new WebResult(future.getTaskId());
        } else if (target.equals("/root/botController/stopClientActivity")) {
            String nodesStr = request.getParameter("nodes");
            
            if (nodesStr != null) {
                Collection<NodeId> nodes = gson.<Collection<NodeId>>fromJson(nodesStr, nodeCollectionType);
                DmnFuture<?> future = botPlumber.stopBotActivity(nodes);
                return new WebResult(future.getTaskId());
            } else {
                throw new IllegalRequestException("Must specify nodes for " + target);
            }
            
        } else {
            throw new IllegalRequestException("Unrecognized target (" + target + ")");
        }
    }
    
    /**
     * An absent parameter means false; otherwise the value is JSON-decoded to a Boolean, so "true"
     * gives true and "false" gives false.
     */
    private boolean isParameterTrue(HttpServletRequest request, String arg) {
        String val = request.getParameter(arg);
        return (val != null) ? gson.fromJson(val, Boolean.class) : false;
    }
    
    /**
     * The id is used as raw text. An unknown bundle, or an IOException while opening it, is logged
     * and returns a NULL result, so the GET reply is empty rather than an error status.
     */
    private WebResult handleBundleRequest(String target, ServletRequest request) throws IllegalRequestException {
        if (target.equals("/root/bundles/fetch")) {
            String bundleId = request.getParameter("id");
            InputStream bundleStream;
            try {
                if (managementNode.getBundleRepository().hasBundle(bundleId)) {
                    bundleStream = managementNode.getBundleRepository().getBundle(bundleId).getAsStream();
                    // The stream is copied to the reply by writeResponseAsStream.
                    return WebResult.newStream(bundleStream);
                } else {
                    LOG.log(Level.WARNING, "Request for unknown bundle "+bundleId);
                    return WebResult.NULL;
                }
            } catch (IOException e) {
                LOG.log(Level.WARNING, "IO Exception handling get request for bundles when trying to load bundle "+bundleId);
                return WebResult.NULL;
            }
        } else {
            throw new IllegalRequestException("Unrecognized target (" + target + ")");
        }
    }

    private WebResult handlePingRequest(String target, ServletRequest request) throws IllegalRequestException {
        if (target.equals("/root/ping")) {
            // The reply is a JSON string containing the current server time.
            return new WebResult("ok at "+new java.util.Date());
        } else {
            throw new IllegalRequestException("Unrecognized target (" + target + ")");
        }
    }

    /**
     * extantPolicies and availablePolicies can be read by GET; each other path checks for POST
     * inside its own branch. An unknown path therefore gives "Unrecognized target" whatever the
     * method, unlike handleDeploymentRequest.
     */
    private WebResult handlePolicyRequest(String target, ServletRequest request, RequestType requestType) throws IllegalRequestException {
        if (target.equals("/root/policy/extantPolicies")) {
            return new WebResult(policyManager.getExtantPolicies(), policySummaryCollectionType);

        } else if (target.equals("/root/policy/availablePolicies")) {
            return new WebResult(policyManager.getAvailableUserPolicies(), policiesAvailableCollectionType);

        } else if (target.equals("/root/policy/instantiate")) {
            checkIsPost(requestType, target);
            String confStr = request.getParameter("config");
            // config is not checked for null. The object returned by create is serialised using
            // its runtime class.
            DmnPolicyManager.PolicyConfiguration conf = gson.fromJson(confStr, policyConfigType);
            return new WebResult(policyManager.create(conf));

        } else if (target.equals("/root/policy/dispose")) {
            checkIsPost(requestType, target);
            String policyStr = request.getParameter("id");
            if (policyStr != null) {
                // id must be a JSON PolicyId. dispose, suspend and resume all reply with an empty
                // body once the call returns.
                DmnPolicyManager.PolicyId policy = gson.fromJson(policyStr, policyIdType);
                policyManager.dispose(policy);
                return WebResult.NULL;
            } else {
                throw new IllegalRequestException("Must specify policy id for target " + target);
            }

        } else if (target.equals("/root/policy/suspend")) {
            checkIsPost(requestType, target);
            String policyStr = request.getParameter("id");
            if (policyStr != null) {
                DmnPolicyManager.PolicyId policy = gson.fromJson(policyStr, policyIdType);
                policyManager.suspend(policy);
                return WebResult.NULL;
            } else {
                throw new IllegalRequestException("Must specify policy id for target " + target);
            }

        } else if (target.equals("/root/policy/resume")) {
            checkIsPost(requestType, target);
            String policyStr = request.getParameter("id");
            if (policyStr != null) {
                DmnPolicyManager.PolicyId policy = gson.fromJson(policyStr, policyIdType);
                policyManager.resume(policy);
                return WebResult.NULL;
            } else {
                throw new IllegalRequestException("Must specify policy id for target " + target);
            }

        } else if (target.equals("/root/policy/updateConfiguration")) {
            checkIsPost(requestType, target);
            String policyStr = request.getParameter("id");
            String confStr = request.getParameter("config");
            // Both id and config are required, and both are decoded before updateConfiguration is
            // called.
            if ((policyStr != null) && (confStr != null)) {
                DmnPolicyManager.PolicyId policy = gson.fromJson(policyStr, policyIdType);
                DmnPolicyManager.PolicyConfiguration conf = gson.fromJson(confStr, policyConfigType);
                policyManager.updateConfiguration(policy, conf);
                return WebResult.NULL;
            } else {
                throw new IllegalRequestException("Must specify policy id and config for target " + target);
            }

        } else {
            throw new IllegalRequestException("Unrecognized target (" + target + ")");
        }
    }
    
    /**
     * Handlers that mix read and write paths call this after matching their read-only paths, so
     * GET reaches only those. The error message names the rejected method.
     */
    private void checkIsPost(RequestType requestType, String target) throws IllegalRequestException {
        if (requestType != RequestType.POST) {
            throw new IllegalRequestException("Must not request " + target + " with " + requestType);
        }
    }
    
    
    /**
     * Checked exception private to this handler; handleError turns it into a 400 whose message is
     * the error text.
     */
    private static class IllegalRequestException extends Exception {

        private static final long serialVersionUID = 8473470810529201464L;

        public IllegalRequestException(String msg) {
            super(msg);
        }

        public IllegalRequestException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    private void writeResponseAsJson(HttpServletResponse response, Object val, Type type) throws IOException {
        // When no type is given, the runtime class is used; with a declared type and a null value,
        // Gson writes the text null.
        if (type == null && val != null) type = val.getClass();
        String json = gson.toJson(val, type);
        
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.append(json);
        writer.close();
        response.setIntHeader("Everything was beautiful. Nothing hurt.", HttpServletResponse.SC_OK);
    }

    /**
     * The bundle stream is copied in full to the reply output stream, which is then closed.
     */
    private void writeResponseAsStream(HttpServletResponse response, InputStream is) throws IOException {
        response.setContentType("application/octet-stream");
        ServletOutputStream os = response.getOutputStream();
        StreamUtils.copy(is, os);
        os.close();
        response.setIntHeader("Everything was beautiful. Nothing hurt.", HttpServletResponse.SC_OK);
    }

    /**
     * Rejects a non-multipart request with a 400, then parses the parts with a DiskFileItemFactory
     * at its default settings. Parts are keyed by field name, so if two parts share a name the
     * later one replaces the earlier one but keeps the first one's position in the map.
     */
    private Map<String, FileItem> getMultiPartContent(HttpServletRequest request)
            throws IllegalRequestException, FileUploadException {
        if (!ServletFileUpload.isMultipartContent(request)) {
            throw new IllegalRequestException("Must contain multi-part content for " + request.getPathInfo());
        }
        
        DiskFileItemFactory fileStore = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(fileStore);
        List<FileItem> items = upload.parseRequest(request);
        Map<String, FileItem> result = new LinkedHashMap<>();
        for (FileItem fi : items) {
            result.put(fi.getFieldName(), fi);
        }
        return result;
    }

    /**
     * Passed into the shared handlers so that checkIsPost can reject GET on paths that change
     * state.
     */
    private static enum RequestType {
        GET, POST
    }
}
