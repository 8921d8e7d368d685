package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-side proxy for the bot plumber, over the /root/botController routes of the web API. Bot
 * behaviours are sent Java-serialised in a multipart request; everything else as JSON form
 * parameters.
 */
public class BotPlumberWebProxy extends AbstractWebProxy implements Dmn1BotPlumberInternalAsync {

    /**
     * Field types are given explicitly, so Gson decodes to exactly these classes.
     */
    private final Type taskIdType = TaskId.class;
    private final Type clockType = CdmClock.class;
    /**
     * Captured through a TypeToken because the element type is erased at run time; without it Gson
     * could not build NodeId elements.
     */
    private final Type nodeIdCollectionType = new TypeToken<List<NodeId>>(){}.getType();

    public BotPlumberWebProxy(URL url, Gson gson, CredentialsConfig config) {
        // Both constructors end up with the URL as a string.
        this(url.toString(), gson, config);
    }

    public BotPlumberWebProxy(String url, Gson gson, CredentialsConfig config) {
        super(url, gson, config);
    }

    @Override
    public CdmClock getTime() {
        return util.query("/root/botController/getTime", clockType);
    }

    @Override
    public void setTime(CdmClock clock) {
        Map<String,String> parameters = Collections.singletonMap("clock", gson.toJson(clock, clockType));
        // The reply is not used, so no result type is given; the cast picks the overload that
        // takes a Type.
        util.post("/root/botController/setTime", parameters, (Type)null);
    }

    /**
     * Bots are rolled out like the other node types, as type SATELLITE_BOT.
     */
    @Override
    public DmnFuture<Collection<NodeId>> newBot(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        // A LinkedHashMap keeps the parameters in the order they are put.
        Map<String,String> parameters = new LinkedHashMap<>();
        // Every value is JSON-encoded: the count goes as a number and the node type as a JSON
        // string of its name.
        parameters.put("count", gson.toJson(count));
        parameters.put("type", gson.toJson(Dmn1NodeType.SATELLITE_BOT));
        parameters.put("location", gson.toJson(accountAndLocationId.getLocationId()));
        parameters.put("account", gson.toJson(accountAndLocationId.getAccountId()));
        // Sent to the controller's general rollout route, not a botController one. The reply is a
        // task id, and its future gives the ids of the new nodes.
        TaskId id = util.post("/root/controller/rollout", parameters, taskIdType);
        return newFuture(id, nodeIdCollectionType);
    }

    @Override
    public DmnFuture<Object> newBot(Collection<NodeId> nodesToUse, long workrateReportingPeriod) {
        Map<String,String> parameters = new LinkedHashMap<>();
        parameters.put("nodes", gson.toJson(nodesToUse));
        parameters.put("period", gson.toJson(workrateReportingPeriod));
        TaskId id = util.post("/root/botController/rolloutBots", parameters, taskIdType);
        // The future only signals completion; it carries no value.
        return newVoidFuture(id);
    }

    @Override
    public DmnFuture<Object> configureAllBots(BotBehaviour<?, ?> behaviour) {
        WebApiClient.WebApiMultiPartRequest request = new WebApiClient.WebApiMultiPartRequest("/root/botController/configureAllBots");
        // Sent as Java-serialised bytes, so the behaviour and everything it refers to must be
        // Serializable.
        request.addParameter("payload", writeObjectToStream(behaviour));
        TaskId id = util.post(request, taskIdType);
        return newVoidFuture(id);
    }

    @Override
    public DmnFuture<Object> configureBots(Collection<NodeId> bots, BotBehaviour<?, ?> behaviour) {
        WebApiClient.WebApiMultiPartRequest request = new WebApiClient.WebApiMultiPartRequest("/root/botController/configureBots");
        // The node list goes as JSON next to the serialised payload in the same multipart request.
        request.addParameter("nodes", gson.toJson(bots));
        request.addParameter("payload", writeObjectToStream(behaviour));
        TaskId id = util.post(request, taskIdType);
        return newVoidFuture(id);
    }

    @Override
    public DmnFuture<Object> configureBot(NodeId bot, BotBehaviour<?, ?> behaviour) {
        // A single bot is sent as a one-element list through the configureBots route.
        return configureBots(Collections.singleton(bot), behaviour);
    }

    @Override
    public DmnFuture<Object> stopBotActivity(Collection<NodeId> bots) {
        // The route is stopClientActivity, while the method is named stopBotActivity.
        Map<String,String> parameters = Collections.singletonMap("nodes", gson.toJson(bots));
        TaskId id = util.post("/root/botController/stopClientActivity", parameters, taskIdType);
        return newVoidFuture(id);
    }

    @Override
    public DmnFuture<?> findFuture(TaskId task) {
        // As for the other proxies, callers keep the futures they were given
        throw new UnsupportedOperationException();
    }
}
