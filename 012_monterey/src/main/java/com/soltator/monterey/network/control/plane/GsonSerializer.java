/*
 * Builds one Gson instance with custom JSON adapters for the control plane's domain types, and
 * defines a few wrapper and record types that are exchanged as JSON. The constructor registers the
 * adapters and then creates the Gson. The adapters are inner classes that call back into that same
 * gson field for nested values, so nested objects go through the same registry. Some adapters
 * write a class name beside the value (TypedVal, policy configurations, workrate items) and load
 * it back through the ClassLoadingContext, so the concrete subclass is restored. Others flatten a
 * type to a string or reshape object-keyed maps into string- or int-keyed index maps, and carry a
 * Throwable as its stack-trace text.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.MontereyNetworkSummaryImpl;
import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.control.basic.BasicNodeTypes;
import com.soltator.monterey.control.basic.BasicSegmentSummary;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.control.basic.GlobalBinaryLocationConstraint;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.control.workrate.basic.NodeCapacityItem;
import com.soltator.monterey.control.workrate.basic.TotalMessageWorkrateItem;
import com.soltator.monterey.location.api.CloudAccountId;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.constraints.GroovyLocationConstraint;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.location.impl.MontereyLocationImpl;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.Dmn1Topology;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.api.NodeTransitionInfo;
import com.soltator.monterey.network.control.deployment.LocationConstraintFactory;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.InterGeographyCostPolicy;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.userpolicy.UserPolicyConfig;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationIdImpl;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.network.deployment.ExternalLppsMode;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.deployment.NodeTransport;
import com.soltator.monterey.network.deployment.ResilienceConfig;
import com.soltator.monterey.network.deployment.ResilienceMode;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.m.MediationWorkrateItem;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.Loggers;
import com.soltator.util.NetworkUtil;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.collections.KeyValuePairArrayList;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.FastByteArrayInputStream;
import com.soltator.util.io.VirtualResource;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.javalang.StringConstructible;
import com.soltator.util.jsonable.GsonBuilderHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public final class GsonSerializer {

    /**
     * Used by the policy-configuration and workrate-item adapters when a named class cannot be
     * loaded, and by Dmn1TopologyImpl to report targets that have no entry of their own.
     */
    private static final Logger LOG = Loggers.getLogger(GsonSerializer.class);
    
    // Sometimes is handy to turn on pretty-printing so that can see the serialised results
    // in the logs. But it creates a lot of noise otherwise!
    private static final boolean PRETTY_PRINT = false;

    /**
     * Assigned once, at the end of the constructor. Every adapter below reads this field when it
     * runs, not when it is registered, so nested values handled inside an adapter pass through the
     * same set of adapters.
     */
    private final Gson gson;

    /**
     * Supplies prefixed class names when writing and loads them back when reading. It also builds
     * objects from strings or from serialized bytes. Every type-carrying adapter depends on it.
     */
    private final ClassLoadingContext loader;

    public GsonSerializer(ClassLoadingContext loader) {
        // Checked up front because a null context would otherwise fail only later, inside
        // whichever adapter first dereferences it during a serialize or deserialize call.
        if (loader == null)
            throw new NullPointerException("Context must not be null");

        this.loader = loader;

        GsonBuilder gb = new GsonBuilder();

        GsonBuilderHelper.contributeAdapters(gb);

        // registerTypeAdapter matches only the exact declared type. That is why one adapter is
        // registered both under an interface and under its concrete classes, such as NodeId and
        // BasicNodeId, or WorkrateItem and each item class. A value declared as some other
        // subclass does not reach these adapters.
        gb.registerTypeAdapter(TypedVal.class, new TypedValAdaptor());
        gb.registerTypeAdapter(SerializedVal.class, new SerializedValAdaptor());
        gb.registerTypeAdapter(InetSocketAddress.class, new InetSocketAddressAdaptor());
        gb.registerTypeAdapter(DmnPolicyManager.PolicyId.class, new StringConstructibleAdaptor());
        gb.registerTypeAdapter(SourceId.class, new StringConstructibleAdaptor());
        gb.registerTypeAdapter(NodeId.class, new StringConstructibleAdaptor());
        gb.registerTypeAdapter(BasicNodeId.class, new StringConstructibleAdaptor());
        gb.registerTypeAdapter(StringConstructible.class, new StringConstructibleAdaptor());
        gb.registerTypeAdapter(NodeSummary.class, new NodeSummaryAdaptor());
        gb.registerTypeAdapter(NodeTransitionInfo.class, new NodeTransitionInfoAdaptor());
        gb.registerTypeAdapter(LocationConstraint.class, new LocationConstraintAdaptor());
        gb.registerTypeAdapter(GlobalBinaryLocationConstraint.class, new LocationConstraintAdaptor());
        gb.registerTypeAdapter(GroovyLocationConstraint.class, new LocationConstraintAdaptor());
        gb.registerTypeAdapter(SegmentSummary.class, new AsSubTypeAdaptor<SegmentSummary>(BasicSegmentSummary.class));
        gb.registerTypeAdapter(CdmClock.class, new CdmClockAdaptor());
        gb.registerTypeAdapter(DmnPolicyManager.PolicyConfiguration.class, new PolicyConfigurationAdaptor());
        gb.registerTypeAdapter(InterGeographyCostPolicy.CostFunction.class, new StringConstructibleAdaptor());
        gb.registerTypeAdapter(InterGeographyCostPolicy.InterGeographyCostParameters.class, new InterGeographyCostPolicyParametersAdaptor());
        gb.registerTypeAdapter(NodesRolloutConfiguration.class, new NodesRolloutConfigurationAdaptor());
        // This is the only hierarchy registration, so any TaskId subtype, including whatever
        // TaskId.Factory returns, is written as its id string.
        gb.registerTypeHierarchyAdapter(TaskId.class, new TaskIdAdaptor());
        gb.registerTypeAdapter(TaskResult.class, new TaskResultAdaptor());
        gb.registerTypeAdapter(Dmn1Topology.class, new Dmn1TopologyAdaptor());
        // Registered as an InstanceCreator rather than a serializer. MachineLoadReport keeps
        // Gson's reflective field mapping, and only the object's construction is supplied here.
        gb.registerTypeAdapter(MachineLoadReport.class, new MachineLoadReportCreator());
        gb.registerTypeAdapter(WorkrateReport.class, new WorkrateReportAdaptor());
        gb.registerTypeAdapter(BasicWorkrateReport.class, new WorkrateReportAdaptor());
        gb.registerTypeAdapter(UsersAtNodeSummary.class, new UsersAtNodeSummaryAdaptor());
        gb.registerTypeAdapter(WorkrateItem.class, new WorkrateItemAdaptor());
        gb.registerTypeAdapter(TotalMessageWorkrateItem.class, new WorkrateItemAdaptor());
        gb.registerTypeAdapter(NodeCapacityItem.class, new WorkrateItemAdaptor());
        gb.registerTypeAdapter(MediationWorkrateItem.MediatorTotalWorkrateItem.class, new WorkrateItemAdaptor());
        gb.registerTypeAdapter(MediationWorkrateItem.SegmentWorkrateItem.class, new WorkrateItemAdaptor());
        gb.registerTypeAdapter(PolicySummary.class, new PolicySummaryAdaptor());
        gb.registerTypeAdapter(Dmn1ErrorInfo.ControlSideErrorReport.class, new ErrorReportAdaptor());
        gb.registerTypeAdapter(Dmn1ErrorInfo.NodeQueueEvent.class, new NodeQueueEventAdaptor());
        gb.registerTypeAdapter(UserPolicyConfig.class, new UserPolicyConfigAdaptor());
        gb.registerTypeAdapter(MontereyDeploymentDescriptor.class, new MontereyDeploymentDescriptorAdaptor());
        gb.registerTypeAdapter(MontereyApplicationDescriptor.class, new StringConstructibleAdaptor());
        gb.registerTypeAdapter(MontereyNetworkSummary.class, new AsSubTypeAdaptor<MontereyNetworkSummary>(MontereyNetworkSummaryImpl.class));
        gb.registerTypeAdapter(CloudProviderAccountAndLocationId.class, new AsSubTypeAdaptor<CloudProviderAccountAndLocationId>(CloudProviderAccountAndLocationIdImpl.class));
        gb.registerTypeAdapter(MontereyLocation.class, new AsSubTypeAdaptor<MontereyLocation>(MontereyLocationImpl.class));
        gb.registerTypeAdapter(MontereyActiveLocation.class, new AsSubTypeAdaptor<MontereyActiveLocation>(MontereyActiveLocationImpl.class));
        gb.registerTypeAdapter(CloudAccountId.class, new AsSubTypeAdaptor<CloudAccountId>(CloudAccountIdImpl.class));
        gb.registerTypeAdapter(VirtualResource.class, new VirtualResourceAdaptor());
        gb.registerTypeAdapter(NodeType.class, new LegacyNodeTypeAdaptor());
        gb.registerTypeAdapter(BasicNodeTypes.NodeTypeString.class, new LegacyNodeTypeAdaptor());

        if (PRETTY_PRINT) {
            gb.setPrettyPrinting();
        }

        // The adapters registered above hold a reference to this outer instance and reach the
        // created Gson through the gson field once this assignment has run.
        gson = gb.create();
    }

    /**
     * Values should be written and read through this instance so that the adapters registered in
     * the constructor apply, including to nested fields.
     */
    public Gson getGson() {
        return gson;
    }

    /**
     * Wrapper object for use when we need subclasses to be preserved.
     */
    public static class TypedVal {
        /**
         * Holds the class name in the loader's prefixed form, or null when val is null.
         * TypedValAdaptor uses it to choose the class that val is parsed into.
         */
        private String type;
        private Object val;

        public TypedVal(String type, Object val) {
            this.type = type;
            this.val = val;
        }

        @SuppressWarnings("unused")
        private TypedVal() {
        } // For possible use by Gson only

        public Object getVal() {
            return val;
        }
    }

    /**
     * Captures the runtime class of o, not its declared type, so a value declared as Object or as
     * an interface comes back as the same concrete class. A null o gives a null type, which
     * TypedValAdaptor reads back as an empty TypedVal.
     */
    public TypedVal toTypedVal(Object o) {
        String type = (o != null) ? loader.getPrefixedClassnameForLoading(o.getClass()) : null;
        return new TypedVal(type, o);
    }

    /**
     * Wrapper object for use when existing type-adapters do not cope, but we can serialise!
     */
    public static class SerializedVal {
        private Object val;

        public SerializedVal(Object val) {
            this.val = val;
        }

        @SuppressWarnings("unused")
        private SerializedVal() {
        } // For possible use by Gson only

        public Object getVal() {
            return val;
        }
    }

    /**
     * Writes the value as {"val": base64 text} of what loader.serialize produces, so an object
     * travels inside JSON even without a Gson mapping for its class. Reading decodes the text and
     * rebuilds the object through loader.instantiate.
     */
    private class SerializedValAdaptor implements JsonSerializer<SerializedVal>, JsonDeserializer<SerializedVal> {
        @Override
        public JsonElement serialize(SerializedVal obj, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            // The serialized form is turned into bytes and Base64-encoded. Base64 output is plain
            // ASCII, so building the String with the default charset leaves it unchanged.
            byte[] bytes = loader.serialize(obj.getVal()).getBytes();
            result.add("val", gson.toJsonTree(new String(Base64.encodeBase64(bytes))));
            return result;
        }

        @Override
        public SerializedVal deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            // A missing val member yields a SerializedVal holding null rather than an error. bytes
            // is only dereferenced when val is non-null.
            String val = obj.has("val") ? obj.get("val").getAsString() : null;
            byte[] bytes = (val != null) ? Base64.decodeBase64(val.getBytes()) : null;

            try {
                // IOException and ClassNotFoundException from rebuilding the object are rethrown
                // unchecked through ExceptionUtils, because this method can only declare the
                // unchecked JsonParseException.
                return new SerializedVal(val!=null ? loader.instantiate(new FastByteArrayInputStream(bytes, bytes.length)) : null);
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime(e);
            } catch (ClassNotFoundException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }

    /**
     * Writes {"type": className, "val": tree}, where val is serialized by its runtime class
     * through gson.toJsonTree. Reading loads type through the loader and parses val as that class.
     */
    private class TypedValAdaptor implements JsonSerializer<TypedVal>, JsonDeserializer<TypedVal> {
        @Override
        public JsonElement serialize(TypedVal obj, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.add("type", gson.toJsonTree(obj.type));
            result.add("val", gson.toJsonTree(obj.val));
            return result;
        }

        @Override
        public TypedVal deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            String type = obj.has("type") ? obj.get("type").getAsString() : null;
            // No type means the wrapped value was null, so val is not read at all.
            if (type == null) {
                return new TypedVal(null, null);
            }

            Class<?> clazz;
            try {
                // A class the loader cannot find is rethrown unchecked, with the type name in the
                // message.
                clazz = loader.loadClass(type);
            } catch (ClassNotFoundException e) {
                throw ExceptionUtils.throwRuntime("Unable to deserialize json value of type " + type, e);
            }

            // Parsing with the loaded class, not the declared Object, is what restores the
            // subclass. Fields nested in that class still pass through this serializer's adapters.
            Object val = gson.fromJson(obj.get("val"), clazz);

            return new TypedVal(type, val);
        }
    }

    /**
     * Delegates to the gson serialisation etc for the given sub-type.
     *
     * Useful if an object is declared to be of a generic type, but actually a sub-type should it used.
     * E.g. the field {@code public SegmentSummary seg} might be declared as a superclass, but actually
     * assigned an instance of {@code BasicSegmentSummary}.
     */
    private class AsSubTypeAdaptor<T> implements JsonSerializer<T>, JsonDeserializer<T> {

        /**
         * The concrete class used only when reading. Writing does not need it because toJsonTree
         * already works from the object's runtime class.
         */
        private final Type type;

        AsSubTypeAdaptor(Type type) {
            this.type = type;
        }

        @Override
        public JsonElement serialize(T obj, Type typeOfSrc, JsonSerializationContext context) {
            // gson.toJsonTree(obj) picks the runtime class of obj, so an implementation is written
            // with its own fields rather than as the interface it was declared as.
            return gson.toJsonTree(obj);
        }

        @Override
        @SuppressWarnings("unchecked")
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Always reads as the subtype fixed at registration. For example, a SegmentSummary
            // field is rebuilt as a BasicSegmentSummary whatever implementation was written.
            return (T) gson.fromJson(json, type);
        }
    }

    /**
     * Writes only id, name, status and suspended. The receiver gets an anonymous
     * AbstractPolicySummary snapshot over those four values, not the sender's class.
     */
    private class PolicySummaryAdaptor implements JsonSerializer<PolicySummary>, JsonDeserializer<PolicySummary> {
        @Override
        public JsonElement serialize(PolicySummary obj, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.add("id", gson.toJsonTree(obj.getId()));
            result.add("name", gson.toJsonTree(obj.getName()));
            result.add("status", gson.toJsonTree(obj.getStatus()));
            result.add("suspended", gson.toJsonTree(obj.isSuspended()));
            return result;
        }

        @Override
        public PolicySummary deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = jsonElement.getAsJsonObject();
            // id goes through the PolicyId registration, which is StringConstructibleAdaptor.
            // name, status and suspended must all be present: get returns null for a missing
            // member, and the following getAs call then fails with a NullPointerException.
            final DmnPolicyManager.PolicyId id = gson.fromJson(obj.get("id"), DmnPolicyManager.PolicyId.class);
            final String name = obj.get("name").getAsString();
            final String status = obj.get("status").getAsString();
            final boolean suspended = obj.get("suspended").getAsBoolean();
            return new DmnPolicyManager.AbstractPolicySummary() {
                @Override
                public DmnPolicyManager.PolicyId getId() {
                    return id;
                }

                @Override
                public String getName() {
                    return name;
                }

                @Override
                public String getStatus() {
                    return status;
                }

                @Override
                public boolean isSuspended() {
                    return suspended;
                }

                // Not carried in the JSON, so a rebuilt summary always reports not disposed.
                public boolean isDisposed() {
                    return false;
                }
            };
        }
    }

    /**
     * Sends the report's Throwable as its printed stack trace. On the reading side that text
     * becomes the message of a plain Exception, so the original exception class and its structured
     * stack frames are not restored.
     */
    private class ErrorReportAdaptor implements JsonSerializer<Dmn1ErrorInfo.ControlSideErrorReport>, JsonDeserializer<Dmn1ErrorInfo.ControlSideErrorReport> {
        @Override
        public JsonElement serialize(Dmn1ErrorInfo.ControlSideErrorReport obj, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();

            String error;
            if (obj.error != null) {
                StringWriter stringWriter = new StringWriter();
                // Prints the trace into a StringWriter through a PrintWriter, so the whole trace,
                // including causes, ends up as one string.
                obj.error.printStackTrace(new PrintWriter(stringWriter, true));
                error = stringWriter.getBuffer().toString();
            } else {
                error = null;
            }

            result.add("id", gson.toJsonTree(obj.id));
            result.add("node", gson.toJsonTree(obj.nodeAddress));
            result.add("summary", gson.toJsonTree(obj.summary));
            result.add("error", gson.toJsonTree(error));
            result.add("severity", gson.toJsonTree(obj.severity));
            return result;
        }

        @Override
        public Dmn1ErrorInfo.ControlSideErrorReport deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            // id and severity are required. severity is looked up by constant name with valueOf,
            // which throws IllegalArgumentException for unknown text. node, summary and error are
            // optional and stay null when absent.
            int id = obj.get("id").getAsInt();
            NodeId node = (obj.get("node") != null) ? gson.fromJson(obj.get("node"), NodeId.class) : null;
            String summary = (obj.get("summary") != null) ? obj.get("summary").getAsString() : null;
            String error = (obj.get("error") != null) ? obj.get("error").getAsString() : null;
            Dmn1ErrorInfo.ErrorSeverity severity = Dmn1ErrorInfo.ErrorSeverity.valueOf(obj.get("severity").getAsString());
            return new Dmn1ErrorInfo.ControlSideErrorReport(id, node, summary, (error != null ? new Exception(error) : null), severity);
        }
    }

    /**
     * Fields map one to one. Only id is required, and severity is carried as plain text here
     * rather than as an enum.
     */
    private class NodeQueueEventAdaptor implements JsonSerializer<Dmn1ErrorInfo.NodeQueueEvent>, JsonDeserializer<Dmn1ErrorInfo.NodeQueueEvent> {
        @Override
        public JsonElement serialize(Dmn1ErrorInfo.NodeQueueEvent obj, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();

            result.add("id", gson.toJsonTree(obj.id));
            result.add("severity", gson.toJsonTree(obj.severity));
            result.add("sender", gson.toJsonTree(obj.sender));
            result.add("description", gson.toJsonTree(obj.description));
            return result;
        }

        @Override
        public Dmn1ErrorInfo.NodeQueueEvent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            int id = obj.get("id").getAsInt();
            String severity = (obj.get("severity") != null) ? obj.get("severity").getAsString() : null;
            NodeId sender = (obj.get("sender") != null) ? gson.fromJson(obj.get("sender"), NodeId.class) : null;
            String description = (obj.get("description") != null) ? obj.get("description").getAsString() : null;
            return new Dmn1ErrorInfo.NodeQueueEvent(id, severity, sender, description);
        }
    }

    private class NodeSummaryAdaptor implements JsonSerializer<NodeSummary>, JsonDeserializer<NodeSummary> {
        /**
         * Passing this type explicitly routes the location through the MontereyActiveLocation
         * registration, an AsSubTypeAdaptor, both when writing and when reading it back as
         * MontereyActiveLocationImpl.
         */
        private final Type activeLocationType = new TypeToken<MontereyActiveLocation>() {
        }.getType();

        @Override
        public JsonElement serialize(NodeSummary obj, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.add("id", gson.toJsonTree(obj.getNodeId()));
            result.add("type", gson.toJsonTree(obj.getType()));
            result.add("transitionInfo", gson.toJsonTree(obj.getTransitionInfo()));
            result.add("location", gson.toJsonTree(obj.getMontereyActiveLocation(), activeLocationType));
            result.add("name", gson.toJsonTree(obj.getName()));
            result.add("creationUid", gson.toJsonTree(obj.getCreationUid()));
            result.add("isExternal", gson.toJsonTree(obj.isExternal()));
            // Checked only when assertions are enabled: the node type must be non-null and must
            // produce a JSON tree, since deserialize reads type without a presence check.
            assert (obj.getType() != null && gson.toJsonTree(obj.getType()) != null) : obj.getType() + " serialized to " + gson.toJsonTree(obj.getType());
            return result;
        }

        @Override
        public NodeSummary deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            NodeId nodeId = gson.fromJson(obj.get("id"), NodeId.class);
            // name and isExternal are read without a presence check and so are required. location
            // and creationUid may be missing and then become null.
            Dmn1NodeType type = gson.fromJson(obj.get("type"), Dmn1NodeType.class);
            NodeTransitionInfo transitionInfo = gson.fromJson(obj.get("transitionInfo"), NodeTransitionInfo.class);
            MontereyActiveLocation location = obj.has("location") ? gson.fromJson(obj.get("location"), activeLocationType) : null;
            String name = obj.get("name").getAsString();
            String creationUid = (obj.get("creationUid") != null) ? obj.get("creationUid").getAsString() : null;
            boolean isExternal = obj.get("isExternal").getAsBoolean();
            return new NodeSummary(nodeId, type, transitionInfo, location, name, creationUid, isExternal);
        }
    }

    /**
     * Either side of a transition may be absent and is then rebuilt as null, so a node with no
     * pending transition round-trips as a NodeTransitionInfo with two nulls.
     */
    private class NodeTransitionInfoAdaptor implements JsonSerializer<NodeTransitionInfo>, JsonDeserializer<NodeTransitionInfo> {
        @Override
        public JsonElement serialize(NodeTransitionInfo obj, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.add("prevType", gson.toJsonTree(obj.getPreviousType()));
            result.add("targetType", gson.toJsonTree(obj.getTargetType()));
            return result;
        }

        @Override
        public NodeTransitionInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            Dmn1NodeType prevType = obj.has("prevType") ? gson.fromJson(obj.get("prevType"), Dmn1NodeType.class) : null;
            Dmn1NodeType targetType = obj.has("targetType") ? gson.fromJson(obj.get("targetType"), Dmn1NodeType.class) : null;
            return new NodeTransitionInfo(prevType, targetType);
        }
    }

    /**
     * Serializes node types in the legacy NodeType form (type id, display abbreviation and
     * whether it is a changing type).
     */
    private class LegacyNodeTypeAdaptor implements JsonSerializer<NodeType>, JsonDeserializer<NodeType> {
        @Override
        public JsonElement serialize(NodeType obj, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            // The changing test comes first, and its branch also casts to NodeTypeString to get
            // the id, so a changing type must be a NodeTypeString. Any NodeType that is neither
            // changing nor a NodeTypeString throws UnsupportedOperationException.
            if (BasicNodeTypes.isChangingType(obj)) {
                result.add("id", gson.toJsonTree(((BasicNodeTypes.NodeTypeString)obj).getTypeId()));
                result.add("displayAbbr", gson.toJsonTree(obj.getDisplayAbbr()));
                result.add("changing", gson.toJsonTree(true));
            } else if (obj instanceof BasicNodeTypes.NodeTypeString) {
                result.add("id", gson.toJsonTree(((BasicNodeTypes.NodeTypeString)obj).getTypeId()));
                result.add("displayAbbr", gson.toJsonTree(obj.getDisplayAbbr()));
            } else {
                throw new UnsupportedOperationException("Unexpected node-type: type="+obj.getClass()+"; val="+obj);
            }
            return result;
        }

        @Override
        public NodeType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            String id = obj.has("id") ? obj.get("id").getAsString() : null;
            String displayAbbr = obj.has("displayAbbr") ? obj.get("displayAbbr").getAsString() : null;
            boolean changing = obj.has("changing") ? obj.get("changing").getAsBoolean() : false;

            // For a changing type the written id and displayAbbr are ignored and newChangingType
            // is called with nulls, so only the fact that the type was changing survives the round
            // trip. Otherwise id and displayAbbr each become null if missing.
            if (changing) {
                return BasicNodeTypes.newChangingType(null, null);
            } else {
                return new BasicNodeTypes.NodeTypeString(id, displayAbbr);
            }
        }
    }
    
    /**
     * Every supported constraint travels as a single {"script": text} object.
     */
    private class LocationConstraintAdaptor implements JsonSerializer<LocationConstraint>, JsonDeserializer<LocationConstraint> {
        @Override
        public JsonElement serialize(LocationConstraint obj, Type typeOfSrc, JsonSerializationContext context) {
            String script;
            // The two shared constants are matched by equals before the Groovy check and written
            // as their full text. A constraint that is neither constant nor a
            // GroovyLocationConstraint throws IllegalArgumentException.
            if (LocationConstraint.ANY_LOCATION.equals(obj)) {
                script = LocationConstraint.ANY_LOCATION.getFullText();
            } else if (LocationConstraint.NO_LOCATION.equals(obj)) {
                script = LocationConstraint.NO_LOCATION.getFullText();
            } else if (obj instanceof GroovyLocationConstraint) {
                script = ((GroovyLocationConstraint)obj).getScript();
            } else {
                throw new IllegalArgumentException("Cannot serialize location constraint: "+obj);
            }

            JsonObject result = new JsonObject();
            result.addProperty("script", script);
            return result;
        }

        @Override
        public LocationConstraint deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String script = json.getAsJsonObject().get("script").getAsString();
            // The full text is compared against both constants first, so those come back as the
            // same shared instances rather than as new constraints. Any other text is passed to
            // LocationConstraintFactory as a Groovy script.
            if (LocationConstraint.NO_LOCATION.getFullText().equals(script)) {
                return LocationConstraint.NO_LOCATION;
            } else if (LocationConstraint.ANY_LOCATION.getFullText().equals(script)) {
                return LocationConstraint.ANY_LOCATION;
            } else {
                return LocationConstraintFactory.newGroovyConstraint(script);
            }
        }
    }

    /**
     * Represents the users at a node.
     */
    public static class UsersAtNodeSummary {
        public final NodeId node;
        public final Map<String, Boolean> users;

        public UsersAtNodeSummary(NodeId node, Map<String, Boolean> users) {
            this.node = node;
            // unmodifiableMap wraps the given map as a read-only view without copying it, so later
            // changes to the caller's map show through. A null map throws NullPointerException
            // here.
            this.users = Collections.unmodifiableMap(users);
        }
    }

    private class UsersAtNodeSummaryAdaptor implements JsonSerializer<UsersAtNodeSummary>, JsonDeserializer<UsersAtNodeSummary> {
        /**
         * The TypeToken keeps the Map<String, Boolean> parameters, which a class literal cannot
         * express, so Gson knows the key and value types when parsing.
         */
        private final Type usersType = new TypeToken<Map<String, Boolean>>() {
        }.getType();

        @Override
        public JsonElement serialize(UsersAtNodeSummary obj, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.add("node", gson.toJsonTree(obj.node));
            result.add("users", gson.toJsonTree(obj.users));
            return result;
        }

        @Override
        public UsersAtNodeSummary deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            NodeId node = gson.fromJson(obj.get("node"), NodeId.class);
            // A missing users member makes fromJson return null, which the UsersAtNodeSummary
            // constructor then rejects with a NullPointerException.
            Map<String, Boolean> users = gson.fromJson(obj.get("users"), usersType);
            UsersAtNodeSummary result = new UsersAtNodeSummary(node, users);
            return result;
        }
    }

    /**
     * Carries a topology as two int-keyed maps, so that every NodeId is written as a JSON value
     * through the NodeId adapter rather than as a JSON object key.
     */
    private class Dmn1TopologyAdaptor implements JsonSerializer<Dmn1Topology>, JsonDeserializer<Dmn1Topology> {
        private final Type nodesType = new TypeToken<Map<Integer, NodeId>>() {}.getType();
        private final Type targetsType = new TypeToken<Map<Integer, Collection<NodeId>>>() {}.getType();

        @Override
        public JsonElement serialize(Dmn1Topology obj, Type typeOfSrc, JsonSerializationContext context) {
            // Each distinct node gets a sequential int, and both the node and its target
            // collection are stored under that int. Example: targets {A:[B], B:[]} become nodes
            // {0:A, 1:B} and targets {0:[B], 1:[]}. Target lists still hold NodeIds as values.
            Map<NodeId, Collection<NodeId>> all = obj.getAllTargets();

            // Translate NodeId keys into int-keys
            Map<Integer, NodeId> nodes = new LinkedHashMap<Integer, NodeId>();
            Map<Integer, Collection<NodeId>> targets = new LinkedHashMap<Integer, Collection<NodeId>>();
            
            int i = 0;
            for (Map.Entry<NodeId, Collection<NodeId>> entry : all.entrySet()) {
                int id = i++;
                nodes.put(id, entry.getKey());
                targets.put(id, entry.getValue());
            }
            
            JsonObject result = new JsonObject();
            result.add("nodes", gson.toJsonTree(nodes));
            result.add("targets", gson.toJsonTree(targets));
            return result;
        }

        @Override
        public Dmn1Topology deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            // JSON object keys come back as the strings "0", "1" and so on, which Gson converts to
            // Integer through nodesType. A missing member gives null, which is replaced by an
            // empty map so that an empty topology results instead of a failure.
            Map<Integer, NodeId> nodes = gson.fromJson(obj.get("nodes"), nodesType);
            if (nodes == null) nodes = Collections.emptyMap();
            
            Map<Integer, Collection<NodeId>> targets = gson.fromJson(obj.get("targets"), targetsType);
            if (targets == null) targets = Collections.emptyMap();
            
            // Translate from int-keys to NodeId keys
            Map<NodeId, Collection<NodeId>> targetsKeyedByNode = new LinkedHashMap<NodeId, Collection<NodeId>>(targets.size());
            for (Map.Entry<Integer, Collection<NodeId>> entry : targets.entrySet()) {
                // Each index is joined back to its node through the nodes map. A target index with
                // no matching nodes entry puts its collection under a null key.
                targetsKeyedByNode.put(nodes.get(entry.getKey()), entry.getValue());
            }
            
            // Dmn1TopologyImpl also derives the reverse (input) edges from this map, so they are
            // not sent.
            return new Dmn1TopologyImpl(targetsKeyedByNode);
        }
    }

    private class InetSocketAddressAdaptor implements JsonSerializer<InetSocketAddress>, JsonDeserializer<InetSocketAddress> {
        @Override
        public JsonElement serialize(InetSocketAddress obj, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive((obj != null) ? obj.toString() : null);
        }

        @Override
        public InetSocketAddress deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return NetworkUtil.parseInetSocketAddress(json.getAsString());
        }
    }
    
    /**
     * Writes the object as the single string from
     * JarUrlUtils.toStringUsingDefaultClassloadingContext and rebuilds it by handing that string
     * to loader.instantiate. Registered for ids, the cost function and the application descriptor.
     * The result is cast to StringConstructible, so the string must name such a class.
     */
    private class StringConstructibleAdaptor implements JsonSerializer<StringConstructible>, JsonDeserializer<StringConstructible> {
        @Override
        public JsonElement serialize(StringConstructible obj, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(JarUrlUtils.toStringUsingDefaultClassloadingContext(obj));
        }

        @Override
        public StringConstructible deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // A reflection failure while instantiating from the string is rethrown unchecked.
                return (StringConstructible) loader.instantiate(json.getAsString());
            } catch (ReflectionUtils.ReflectionNotFoundException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }
    
    /**
     * Only rate and timeUtc are carried, and both are required. They are set on a fresh CdmClock
     * through its setters, so any other state keeps whatever the no-arg constructor gives.
     */
    private class CdmClockAdaptor implements JsonSerializer<CdmClock>, JsonDeserializer<CdmClock> {
        @Override
        public JsonElement serialize(CdmClock obj, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.add("rate", gson.toJsonTree(obj.getRate()));
            result.add("timeUtc", gson.toJsonTree(obj.getTimeUtc()));
            return result;
        }

        @Override
        public CdmClock deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            double rate = obj.get("rate").getAsDouble();
            long time = obj.get("timeUtc").getAsLong();
            CdmClock result = new CdmClock();
            result.setRate(rate);
            result.setTimeUtc(time);
            return result;
        }
    }
    
    /**
     * Wraps the configuration as {"type": className, "config": fields}, because the declared
     * PolicyConfiguration type alone cannot tell the reader which concrete configuration class to
     * build.
     */
    private class PolicyConfigurationAdaptor implements JsonSerializer<DmnPolicyManager.PolicyConfiguration>, JsonDeserializer<DmnPolicyManager.PolicyConfiguration> {
        @Override
        public JsonElement serialize(DmnPolicyManager.PolicyConfiguration obj, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.add("type", gson.toJsonTree(loader.getPrefixedClassnameForLoading(obj.getClass())));
            result.add("config", gson.toJsonTree(obj));
            return result;
        }

        @Override
        public DmnPolicyManager.PolicyConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            String type = obj.get("type").getAsString();
            try {
                return (DmnPolicyManager.PolicyConfiguration) gson.fromJson(obj.get("config"), loader.loadClass(type));
            } catch (ClassNotFoundException e) {
                // A class the receiving loader cannot find is logged together with the whole JSON
                // element before it is rethrown unchecked.
                LOG.log(Level.WARNING, "Failed to deserialize "+ typeOfT +": "+json, e);
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }

    /**
     * Cost functions are keyed by CloudProviderAccountAndLocationId objects. This adapter replaces
     * those object keys with each id's toString on the wire and restores them on read.
     */
    private class InterGeographyCostPolicyParametersAdaptor implements JsonSerializer<InterGeographyCostPolicy.InterGeographyCostParameters>, JsonDeserializer<InterGeographyCostPolicy.InterGeographyCostParameters> {
        private final Type locationAndAccountIdCollectionType = (new TypeToken<Collection<CloudProviderAccountAndLocationId>>() {}).getType();
        private final Type locationsIndexMapType = (new TypeToken<Map<String, CloudProviderAccountAndLocationId>>() {}).getType();
        private final Type costFunctionsIndexMapType = (new TypeToken<Map<String, InterGeographyCostPolicy.CostFunction>>() {}).getType();

        @Override
        public JsonElement serialize(InterGeographyCostPolicy.InterGeographyCostParameters obj, Type typeOfSrc, JsonSerializationContext context) {
            // The cost map is split into two maps with the same string keys: locationsIndex holds
            // the id itself and costFunctionsIndex holds the function. Example: {X: f} with
            // X.toString() equal to "k" is written as locationsIndex {"k": X} and
            // costFunctionsIndex {"k": f}.
            JsonObject result = new JsonObject();

            // populate an index of locations
            Map<String, CloudProviderAccountAndLocationId> locationsIndex = new LinkedHashMap<String, CloudProviderAccountAndLocationId>();
            for (CloudProviderAccountAndLocationId locationAndAccountId : obj.getCostFunctions().keySet()) {
                locationsIndex.put(locationAndAccountId.toString(), locationAndAccountId);
            }

            // use the locations indexes to record cost functions for the locations
            Map<String, InterGeographyCostPolicy.CostFunction> costFunctionsIndex = new LinkedHashMap<String, InterGeographyCostPolicy.CostFunction>();
            // Two ids with equal toString collapse into one entry in each index. The later entry
            // wins, because LinkedHashMap.put replaces the value.
            for (Map.Entry<CloudProviderAccountAndLocationId, InterGeographyCostPolicy.CostFunction> entry : obj.getCostFunctions().entrySet()) {
                costFunctionsIndex.put(entry.getKey().toString(), entry.getValue());
            }

            result.add("ignoredLocations", gson.toJsonTree(obj.getIgnoredLocations()));
            result.add("locationsIndex", gson.toJsonTree(locationsIndex));
            result.add("costFunctionsIndex", gson.toJsonTree(costFunctionsIndex));
            return result;
        }

        @Override
        public InterGeographyCostPolicy.InterGeographyCostParameters deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            
            Collection<CloudProviderAccountAndLocationId> ignoredLocations = gson.fromJson(obj.get("ignoredLocations"),
                    locationAndAccountIdCollectionType);
            Map<String, CloudProviderAccountAndLocationId> locationsIndex = gson.fromJson(obj.get("locationsIndex"), locationsIndexMapType);
            Map<String, InterGeographyCostPolicy.CostFunction> costFunctionsIndex = gson.fromJson(obj.get("costFunctionsIndex"), costFunctionsIndexMapType);

            Map<CloudProviderAccountAndLocationId, InterGeographyCostPolicy.CostFunction> costFunctions = new LinkedHashMap<CloudProviderAccountAndLocationId, InterGeographyCostPolicy.CostFunction>();
            // Each function is rejoined to its id through the shared string key. A key absent from
            // locationsIndex maps the function to a null id. costFunctionsIndex must be present,
            // or this loop fails on null.
            for (Map.Entry<String, InterGeographyCostPolicy.CostFunction> entry : costFunctionsIndex.entrySet()) {
                costFunctions.put(locationsIndex.get(entry.getKey()), entry.getValue());
            }
            
            return new InterGeographyCostPolicy.InterGeographyCostParameters(costFunctions, ignoredLocations);
        }
    }

    /**
     * The node collection and the role counts map to individually named members. Reading rebuilds
     * the configuration through NodesRolloutConfiguration.Builder rather than a constructor.
     */
    private class NodesRolloutConfigurationAdaptor implements JsonSerializer<NodesRolloutConfiguration>, JsonDeserializer<NodesRolloutConfiguration> {
        private final Type nodeCollectionType = new TypeToken<Collection<NodeId>>() {
        }.getType();
        private final Type accountAndLocationIdType = new TypeToken<CloudProviderAccountAndLocationId>() {
        }.getType();

        @Override
        public JsonElement serialize(NodesRolloutConfiguration obj, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();

            // nodesToUse is written with an explicit Collection<NodeId> type, so each element goes
            // through the NodeId adapter whatever its runtime class.
            result.add("nodes", gson.toJsonTree(obj.nodesToUse, nodeCollectionType));
            result.add("numLpp", gson.toJsonTree(obj.lpps));
            result.add("numMr", gson.toJsonTree(obj.mrs));
            result.add("numM", gson.toJsonTree(obj.ms));
            result.add("numTp", gson.toJsonTree(obj.tps));
            result.add("numLppBackups", gson.toJsonTree(obj.lppBackups));
            result.add("accountAndLocationId", gson.toJsonTree(obj.accountAndLocationId));
            result.add("locationId", gson.toJsonTree(obj.accountAndLocationId));
            result.add("workrateReportingPeriod", gson.toJsonTree(obj.workrateReporting));
            return result;
        }

        @Override
        public NodesRolloutConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();

            // All five counts and workrateReportingPeriod are required members.
            // accountAndLocationId is optional and is read as the interface type, which its
            // AsSubTypeAdaptor turns into CloudProviderAccountAndLocationIdImpl.
            return new NodesRolloutConfiguration.Builder()
                    .accountAndLocationId(obj.has("accountAndLocationId") ? gson.<CloudProviderAccountAndLocationId> fromJson(
                            obj.get("accountAndLocationId"), accountAndLocationIdType) : null)
                    .nodesToUse(gson.<Collection<NodeId>> fromJson(obj.get("nodes"), nodeCollectionType))
                    .lpps(obj.get("numLpp").getAsInt())
                    .mrs(obj.get("numMr").getAsInt())
                    .ms(obj.get("numM").getAsInt())
                    .tps(obj.get("numTp").getAsInt())
                    .lppBackups(obj.get("numLppBackups").getAsInt())
                    .workrateReporting(obj.get("workrateReportingPeriod").getAsLong())
                    .build();
        }
    }

    /**
     * Written as its id string and rebuilt with TaskId.Factory.newId, so the concrete TaskId class
     * on the reading side is whatever that factory returns.
     */
    private class TaskIdAdaptor implements JsonSerializer<TaskId>, JsonDeserializer<TaskId> {
        @Override
        public JsonElement serialize(TaskId obj, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(obj.getId());
        }

        @Override
        public TaskId deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return TaskId.Factory.newId(json.getAsString());
        }
    }

    /**
     * Serializable snapshot of how a task ended: an outcome plus either the result, already
     * encoded as JSON text, or the failure. The static factories pair each outcome with its
     * payload: SUCCESS carries jsonResult, ERROR carries error, and the others carry neither.
     */
    public static class TaskResult implements Serializable {
        private static final long serialVersionUID = 4953977178687816847L;

        public static enum TaskOutcome {
            UNKNOWN,
            SUCCESS,
            ERROR, // if get completed with throwable
            CANCELLED,
            NOT_FINISHED
        }
        
        public static TaskResult unknown() {
            return new TaskResult(TaskOutcome.UNKNOWN, null, null);
        }
        
        public static TaskResult newSuccess(String jsonResult) {
            return new TaskResult(TaskOutcome.SUCCESS, jsonResult, null);
        }

        public static TaskResult newError(Throwable error) {
            return new TaskResult(TaskOutcome.ERROR, null, error);
        }

        public static TaskResult newCancelled() {
            return new TaskResult(TaskOutcome.CANCELLED, null, null);
        }

        public static TaskResult newNotFinished() {
            return new TaskResult(TaskOutcome.NOT_FINISHED, null, null);
        }
        
        /**
         * Cancellation is tested before isDone, so a cancelled future is reported as CANCELLED and
         * its get() is never called. A done future's value is encoded with the given Gson at this
         * point. An ExecutionException becomes ERROR holding its cause, and an interruption is
         * rethrown unchecked.
         */
        public static TaskResult fromFuture(DmnFuture<?> future, Gson gson) {
            if (future.isCancelled()) {
                return TaskResult.newCancelled();
            } else if (future.isDone()) {
                try {
                    return TaskResult.newSuccess(gson.toJson(future.get()));
                } catch (ExecutionException e) {
                    return TaskResult.newError(e.getCause());
                } catch (InterruptedException e) {
                    throw ExceptionUtils.throwRuntime(e);
                }
            } else {
                // Neither done nor cancelled, so the state is reported at once without waiting.
                return TaskResult.newNotFinished();
            }
        }

        
        private final TaskOutcome outcome;
        private final String jsonResult;
        private final Throwable error;

        private TaskResult(TaskOutcome outcome, String jsonResult, Throwable error) {
            this.outcome = outcome;
            this.jsonResult = jsonResult;
            this.error = error;
        }
        
        public TaskOutcome getOutcome() {
            return outcome;
        }
        
        public String getJsonResult() {
            return jsonResult;
        }
        
        public Throwable getError() {
            return error;
        }
    }
    
    /**
     * result is written as a JSON string that itself contains JSON, so the nested value stays
     * opaque here. error is sent as stack-trace text, as in ErrorReportAdaptor, and comes back as
     * the message of a plain Exception.
     */
    private class TaskResultAdaptor implements JsonSerializer<TaskResult>, JsonDeserializer<TaskResult> {
        @Override
        public JsonElement serialize(TaskResult obj, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();

            result.add("outcome", gson.toJsonTree(obj.outcome));
            result.add("result", gson.toJsonTree(obj.jsonResult));

            String error;
            if (obj.error != null) {
                StringWriter stringWriter = new StringWriter();
                obj.error.printStackTrace(new PrintWriter(stringWriter, true));
                error = stringWriter.getBuffer().toString();
            } else {
                error = null;
            }
            result.add("error", gson.toJsonTree(error));

            return result;
        }

        @Override
        public TaskResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            // outcome is parsed through Gson's enum handling. result and error are read only when
            // their members exist, and otherwise stay null.
            TaskResult.TaskOutcome outcome = gson.fromJson(obj.get("outcome"), TaskResult.TaskOutcome.class);
            String jsonResult = (obj.has("result")) ? obj.get("result").getAsString() : null;
            String error = (obj.has("error")) ? obj.get("error").getAsString() : null;
            return new TaskResult(outcome, jsonResult, (error != null) ? new Exception(error) : null);
        }
    }

    /**
     * Pairs a node with an lpp source id. Both fields take part in equals and hashCode, so records
     * can be used in sets and as map keys.
     */
    public static class LppMasterRecord implements Serializable {
        private static final long serialVersionUID = -1953811500288655021L;

        private NodeId node;
        private SourceId lppId;

        public LppMasterRecord(NodeId node, SourceId lppId) {
            // This null check applies only to this constructor. The private constructor used by
            // Gson leaves the fields as parsed, and a record with a null field would throw from
            // equals or hashCode.
            if (node == null || lppId == null)
                throw new NullPointerException("Must not be null: node=" + node + "; lppId=" + lppId);
            this.node = node;
            this.lppId = lppId;
        }

        @SuppressWarnings("unused")
        private LppMasterRecord() {
        } // for gson

        public NodeId getNode() {
            return node;
        }

        public SourceId getLppId() {
            return lppId;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof LppMasterRecord) && node.equals(((LppMasterRecord) o).node) && lppId.equals(((LppMasterRecord) o).lppId);
        }

        @Override
        public int hashCode() {
            // XOR of the two field hashes, which is consistent with equals because equals compares
            // exactly those two fields.
            return node.hashCode() ^ lppId.hashCode();
        }
    }

    /**
     * Pairs a node with the nodes that back it up. Equality and hashing cover both the node and
     * the whole backups collection.
     */
    public static class NodeBackupsRecord implements Serializable {
        private static final long serialVersionUID = 1L;

        private NodeId node;
        private Collection<NodeId> backups; // in Gson this creates an ArrayList<NodeId>, so rather than mess with remembering the type, we just say Collection

        public NodeBackupsRecord(NodeId node, Collection<NodeId> backups) {
            // Rejects a null node, a null collection or a null element. The collection is stored
            // as given, not copied, so later changes by the caller show through, including in
            // equals and hashCode.
            if (node == null || backups == null || backups.contains(null))
                throw new NullPointerException("Must not be null: node=" + node + "; backups=" + backups);
            this.node = node;
            this.backups = backups;
        }

        @SuppressWarnings("unused")
        private NodeBackupsRecord() {
        } // for gson

        public NodeId getNode() {
            return node;
        }

        public Collection<NodeId> getBackups() {
            return backups;
        }

        @Override
        public boolean equals(Object o) {
            // Equality delegates to the stored collection's equals. Two lists holding the same
            // backups in a different order are unequal, and a List never equals a Set with the
            // same elements.
            return (o instanceof NodeBackupsRecord) && node.equals(((NodeBackupsRecord) o).node) && backups.equals(((NodeBackupsRecord) o).backups);
        }

        @Override
        public int hashCode() {
            return node.hashCode() ^ backups.hashCode();
        }
    }

    /**
     * Read-only topology built from a node-to-targets map. The constructor also computes each
     * node's inputs, meaning the nodes that list it as a target.
     */
    private class Dmn1TopologyImpl implements Dmn1Topology {
        private final Map<NodeId, Collection<NodeId>> inputs;
        private final Map<NodeId, Collection<NodeId>> targets;

        public Dmn1TopologyImpl(Map<NodeId, Collection<NodeId>> connectivity) {
            // First pass: every key gets its targets, wrapped read-only, and an empty input set.
            // This lets the second pass tell which targets are known nodes.
            Map<NodeId, Collection<NodeId>> inputsMutable = new LinkedHashMap<NodeId, Collection<NodeId>>();
            Map<NodeId, Collection<NodeId>> targetsMutable = new LinkedHashMap<NodeId, Collection<NodeId>>();

            for (Map.Entry<NodeId, Collection<NodeId>> entry : connectivity.entrySet()) {
                NodeId node = entry.getKey();
                Collection<NodeId> nodeTargets = Collections.unmodifiableCollection(entry.getValue());
                targetsMutable.put(node, nodeTargets);
                inputsMutable.put(node, new LinkedHashSet<NodeId>());
            }

            // Second pass inverts the edges. Example: {A:[B,C], B:[]} gives inputs A:{} and B:{A};
            // C has no entry of its own, so it is logged as dangling and gets no input set. Inputs
            // are LinkedHashSets, so a target listed twice by one node records that node once.
            for (Map.Entry<NodeId, Collection<NodeId>> entry : connectivity.entrySet()) {
                NodeId node = entry.getKey();
                Collection<NodeId> nodeTargets = entry.getValue();
                for (NodeId nodeTarget : nodeTargets) {
                    Collection<NodeId> nodeTargetInputs = inputsMutable.get(nodeTarget);
                    if (nodeTargetInputs == null) {
                        LOG.warning("Dangling pointer: node " + node + " references target " + nodeTarget + ", which has no corresponding entry");
                    } else {
                        nodeTargetInputs.add(node);
                    }
                }
            }

            // Wraps each input set in place. Calling setValue on an entry while iterating is
            // allowed for LinkedHashMap because it does not change the map's structure.
            Iterator<Map.Entry<NodeId, Collection<NodeId>>> iter = inputsMutable.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<NodeId, Collection<NodeId>> entry = (Map.Entry<NodeId, Collection<NodeId>>) iter.next();
                entry.setValue(Collections.unmodifiableCollection(entry.getValue()));
            }

            // Both maps are read-only views. Each target collection still wraps the collection
            // held in the given connectivity map.
            targets = Collections.unmodifiableMap(targetsMutable);
            inputs = Collections.unmodifiableMap(inputsMutable);
        }

        @Override
        public Map<NodeId, Collection<NodeId>> getAllTargets() {
            return targets;
        }

        @Override
        public Collection<NodeId> getInputsTo(NodeId node) {
            // Returns null for a node that was not a key in the connectivity map, including a
            // dangling target.
            return inputs.get(node);
        }

        @Override
        public Collection<NodeId> getTargetsOf(NodeId node) {
            return targets.get(node);
        }
    }

    /**
     * Gson calls this to obtain a MachineLoadReport, built with two null arguments, and then sets
     * the fields present in the JSON on that instance.
     */
    private class MachineLoadReportCreator implements InstanceCreator<MachineLoadReport> {
        @Override
        public MachineLoadReport createInstance(Type type) {
            return new MachineLoadReport(null, null);
        }
    }

    private class WorkrateReportAdaptor implements JsonSerializer<WorkrateReport>, JsonDeserializer<WorkrateReport> {
        
        /**
         * The explicit element type makes each item go through WorkrateItemAdaptor, which records
         * its class, so items of different kinds survive together in one collection.
         */
        private final Type itemsCollectionType = new TypeToken<Collection<WorkrateItem>>() {
        }.getType();

        @Override
        public JsonElement serialize(WorkrateReport obj, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.add("reportTime", gson.toJsonTree(obj.getReportTime()));
            result.add("reportPeriodDuration", gson.toJsonTree(obj.getReportPeriodDuration()));
            result.add("sourceNodeId", gson.toJsonTree(obj.getSourceNodeAddress()));
            result.add("reportReceiptTime", gson.toJsonTree(obj.getReportReceiptTime()));
            result.add("items", gson.toJsonTree(obj.getWorkrateItems(), itemsCollectionType));
            return result;
        }

        @Override
        public WorkrateReport deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            long reportTime = obj.get("reportTime").getAsLong();
            long reportPeriodDuration = obj.get("reportPeriodDuration").getAsLong();
            // All three timestamps are required. The receipt time is not a constructor argument,
            // so it is set on the report afterwards.
            long reportReceiptTime = obj.get("reportReceiptTime").getAsLong();
            NodeId sourceNodeId = gson.fromJson(obj.get("sourceNodeId"), NodeId.class);
            Collection<WorkrateItem> items = gson.fromJson(obj.get("items"), itemsCollectionType);
            BasicWorkrateReport report = new BasicWorkrateReport(reportTime, reportPeriodDuration, sourceNodeId);
            report.setReportReceiptTime(reportReceiptTime);
            // Items are added one by one through addItem. A missing items member makes fromJson
            // return null, and this loop then fails.
            for (WorkrateItem item : items) {
                report.addItem(item);
            }
            return report;
        }
    }

    /**
     * Uses the same class-name wrapper as PolicyConfigurationAdaptor, {"type": ..., "item": ...}.
     * The named class is loaded through the loader and the item is parsed as that class.
     */
    private class WorkrateItemAdaptor implements JsonSerializer<WorkrateItem>, JsonDeserializer<WorkrateItem> {
        @Override
        public JsonElement serialize(WorkrateItem obj, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.add("type", gson.toJsonTree(loader.getPrefixedClassnameForLoading(obj.getClass())));
            result.add("item", gson.toJsonTree(obj));
            return result;
        }

        @Override
        public WorkrateItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            String type = obj.get("type").getAsString();
            try {
                return (WorkrateItem) gson.fromJson(obj.get("item"), loader.loadClass(type));
            } catch (ClassNotFoundException e) {
                LOG.log(Level.WARNING, "Failed to deserialize "+ typeOfT +": "+json, e);
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }
    
    /**
     * Carries the factory reference as name and the ordered key/value pairs as config.
     */
    private class UserPolicyConfigAdaptor implements JsonSerializer<UserPolicyConfig>, JsonDeserializer<UserPolicyConfig> {
        @Override
        public JsonElement serialize(UserPolicyConfig obj, Type typeOfSrc, JsonSerializationContext context) {
            // Each key/value pair becomes its own one-member object inside an array, which keeps
            // pair order and allows a key to repeat. Example: pairs (a,1) and (a,2) are written as
            // [{"a":"1"},{"a":"2"}], which a single JSON object could not hold.
            JsonArray config = new JsonArray();
            for(KeyValuePair<String, String> pair : obj.getKeyValues()) {
                JsonObject element = new JsonObject();
                element.addProperty(pair.getKey(), pair.getValue());
                config.add(element);
            }
            JsonObject result = new JsonObject();
            // The factory reference is written as name and passed back as the second
            // UserPolicyConfig constructor argument on read.
            result.add("name", new JsonPrimitive(obj.getFactoryReference()));
            result.add("config", config);
            return result;
        }

        @Override
        public UserPolicyConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            KeyValuePairArrayList list = new KeyValuePairArrayList();
            
            JsonObject root = json.getAsJsonObject();
            
            String name = root.getAsJsonPrimitive("name").getAsString();
            
            Iterator<JsonElement> iterator = root.getAsJsonArray("config").iterator();
            while(iterator.hasNext()) {
                JsonObject obj = iterator.next().getAsJsonObject();
                // Only the first member of each object is read. An empty object throws
                // NoSuchElementException, and any extra members are ignored.
                Map.Entry<String, JsonElement> pair = obj.entrySet().iterator().next();
                list.add(pair.getKey(), pair.getValue().getAsString());
            }
            
            return new UserPolicyConfig(list, name);
        }

    }

    /**
     * Writes the deployment descriptor member by member. Reading fills defaults for the optional
     * members botSetup, useHubLpps and nodeTransport.
     */
    private class MontereyDeploymentDescriptorAdaptor implements JsonSerializer<MontereyDeploymentDescriptor>,
            JsonDeserializer<MontereyDeploymentDescriptor> {

        @Override
        public JsonElement serialize(MontereyDeploymentDescriptor object, Type type, JsonSerializationContext context) {
            // Resilience is flattened into its own object, holding the two modes as text plus the
            // replica count and strategy. strategy may be null.
            JsonObject resilienceOut = new JsonObject();
            resilienceOut.addProperty("mode", object.getResilience().getMode().toString());
            resilienceOut.addProperty("replicationMode", object.getResilience().getReplicationMode().toString());
            resilienceOut.addProperty("numReplicas", object.getResilience().getNumReplicas());
            resilienceOut.addProperty("strategy", object.getResilience().getStrategy());

            JsonArray mgmtBundles = new JsonArray();
            for (String bundle : object.getManagementBundles()) {
                mgmtBundles.add(gson.toJsonTree(bundle));
            }

            JsonArray segments = new JsonArray();
            for (SegmentSummary segment : object.getInitialSegments()) {
                // Each segment is written with the declared SegmentSummary type, so it goes
                // through the AsSubTypeAdaptor and is read back as a BasicSegmentSummary.
                segments.add(gson.toJsonTree(segment, SegmentSummary.class));
            }

            JsonObject out = new JsonObject();
            // The application descriptor goes through the context and so through its
            // StringConstructibleAdaptor registration, which makes it a single string.
            out.add("application", context.serialize(object.getApplicationDescriptor()));
            out.add("mgmtBundles", mgmtBundles);
            out.add("resilience", resilienceOut);
            out.add("initialSegments", segments);
            out.add("botSetup", gson.toJsonTree(object.getBotSetupService()));
            out.add("useHubLpps", gson.toJsonTree(object.getUseHubLpps()));
            // ExternalLppsMode and the resilience modes are written with toString and read with
            // valueOf, so their text has to equal the enum constant names. nodeTransport uses
            // name() directly.
            out.add("externalLpps", gson.toJsonTree(object.getExternalLppsMode().toString()));
            out.add("nodeTransport", gson.toJsonTree(object.getNodeTransport().name()));
            return out;
        }

        @Override
        public MontereyDeploymentDescriptor deserialize(final JsonElement inputElem, Type type,
                final JsonDeserializationContext context) throws JsonParseException {
            JsonObject input = inputElem.getAsJsonObject();

            MontereyApplicationDescriptor application = (MontereyApplicationDescriptor) context.deserialize(
                    input.get("application"), MontereyApplicationDescriptor.class);

            JsonObject resilienceIn = input.getAsJsonObject("resilience");
            // mode, replicationMode and numReplicas are required. strategy is read only if present
            // and is otherwise null.
            ResilienceConfig resilience = new ResilienceConfig(ResilienceMode.valueOf(resilienceIn.get("mode")
                    .getAsString()), ResilienceReplicationMode.valueOf(resilienceIn.get("replicationMode")
                    .getAsString()), resilienceIn.get("numReplicas").getAsInt(), resilienceIn.has("strategy") ? resilienceIn
                    .get("strategy").getAsString() : null);

            JsonArray bundlesIn = input.getAsJsonArray("mgmtBundles");
            List<String> mgmtBundles = new ArrayList<String>();
            for (JsonElement bundleIn : bundlesIn) {
                mgmtBundles.add(context.<String> deserialize(bundleIn, String.class));
            }

            JsonArray segmentsIn = input.getAsJsonArray("initialSegments");
            Collection<SegmentSummary> segments = new ArrayList<SegmentSummary>();
            for (JsonElement segmentIn : segmentsIn) {
                segments.add(context.<SegmentSummary> deserialize(segmentIn, SegmentSummary.class));
            }
            String botSetupService = input.has("botSetup") ? input.get("botSetup").getAsString() : null;
            // Defaults for input that lacks these members: no bot setup service, useHubLpps false,
            // and UNI_DIR transport. externalLpps has no default and is required.
            boolean useSatellites = input.has("useHubLpps") ? input.get("useHubLpps").getAsBoolean() : false;
            ExternalLppsMode externalLpps = ExternalLppsMode.valueOf(input.get("externalLpps").getAsString());
            String nodeTransport = input.has("nodeTransport") ? input.get("nodeTransport").getAsString()
                    : NodeTransport.UNI_DIR.name();
            return new MontereyDeploymentDescriptor(application, resilience, segments, botSetupService, useSatellites,
                    externalLpps, NodeTransport.valueOf(nodeTransport), mgmtBundles);
        }
    }

    /**
     * Carries the resource's bytes as Base64 text under bytes. A missing member rebuilds a
     * VirtualResource from null bytes.
     */
    private class VirtualResourceAdaptor implements JsonSerializer<VirtualResource>, JsonDeserializer<VirtualResource> {

        @Override
        public VirtualResource deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            String val = obj.has("bytes") ? obj.get("bytes").getAsString() : null;
            byte[] bytes = (val != null) ? Base64.decodeBase64(val.getBytes()) : null;
            return new VirtualResource(bytes);
        }

        @Override
        public JsonElement serialize(VirtualResource resource, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject out = new JsonObject();
            try {
                String bytes = new String(Base64.encodeBase64(resource.getAsBytes()));
                out.add("bytes", gson.toJsonTree(bytes));
            } catch (IOException e) {
                ExceptionUtils.throwRuntime(e);
            }
            return out;
        }

    }
}
