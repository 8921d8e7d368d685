/*
 * Client-side proxy for node provisioning that posts a node-creation request to
 * /root/provisioner/createNodes and returns a DmnFuture, built from the returned TaskId, that
 * decodes to a list of NodeId. The other createNodesAt overloads fill in a null property context
 * or convert a MontereyActiveLocation, then call the four-argument form, which builds the request.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.StringUtils;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProvisionerWebProxy extends AbstractWebProxy implements Dmn1ProvisionerInternalAsync {

    /**
     * TypeToken keeps the List<NodeId> element type so Gson can decode the reply array into NodeId
     * objects.
     */
    private final Type nodeIdCollectionType = new TypeToken<List<NodeId>>(){}.getType();
    private final Type taskIdType = TaskId.class;

    public ProvisionerWebProxy(URL url, Gson gson, CredentialsConfig config) {
        this(url.toString(), gson, config);
    }
    
    public ProvisionerWebProxy(String url, Gson gson, CredentialsConfig config) {
        super(url, gson, config);
    }

    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location) {
        return createNodesAt(numNodes, location, null);
    }
    
    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location, PropertiesContext nodeProperties) {
        // LocationUtils converts the active location into an account-and-location id so this
        // overload reaches the same request builder.
        return createNodesAt(numNodes, LocationUtils.toAccountAndLocationId(location), nodeProperties);
    }
    
    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId) {
        return createNodesAt(numNodes, accountAndLocationId, null);
    }
    
    @Override
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId,
            PropertiesContext props) {
        Map<String,String> parameters = new LinkedHashMap<>();
        // For example, numNodes 2 is sent as "2".
        parameters.put("numNodes", gson.toJson(numNodes));
        parameters.put("location", gson.toJson(accountAndLocationId.getLocationId()));
        // The account parameter is added only when an account id is present; otherwise the request
        // carries just numNodes, location and, if given, properties.
        if (accountAndLocationId.getAccountId() != null) {
            parameters.put("account", gson.toJson(accountAndLocationId.getAccountId()));
        }
        if (props != null) {
            // The properties are joined one per line into a single string, which is then
            // JSON-encoded, so the newlines arrive escaped inside one quoted value.
            parameters.put("properties", gson.toJson(StringUtils.join(props.getProperties(), "\n")));
        }
        TaskId id = util.post("/root/provisioner/createNodes", parameters, taskIdType);
        return newFuture(id, nodeIdCollectionType);
    }
    
    @Override
    public DmnFuture<?> findFuture(TaskId task) {
        throw new UnsupportedOperationException();
    }
}
