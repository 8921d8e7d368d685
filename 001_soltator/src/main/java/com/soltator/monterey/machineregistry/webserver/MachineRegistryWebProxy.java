/*
 * Implements MachineRegistry on the client side. Each call is posted to the matching registry URL
 * through WebProxyUtil, and the reply is decoded into the return type. Every parameter is
 * JSON-encoded with the supplied Gson, because the handler decodes them with gson.fromJson. This
 * Gson must therefore write MontereyMachine in a form the server's Gson can read back.
 */
package com.soltator.monterey.machineregistry.webserver;

import com.soltator.monterey.machineregistry.MachineRegistry;
import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebProxyUtil;
import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class MachineRegistryWebProxy implements MachineRegistry {

    private final Gson gson;
    private final WebProxyUtil util;
    
    public MachineRegistryWebProxy(URL url, Gson gson, CredentialsConfig config) {
        this.gson = gson;
        util = new WebProxyUtil(url.toString(), gson, config);
    }
    
    @Override
    public boolean releaseMachine(String username, MontereyMachine machine) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put(MachineRegistryWebConstants.ARG_USERNAME, gson.toJson(username));
        parameters.put(MachineRegistryWebConstants.ARG_MACHINE, gson.toJson(machine));
        // The registry's true or false comes back as JSON decoded to Boolean.
        return util.post(MachineRegistryWebConstants.RELEASE_MACHINE_URL, parameters, Boolean.class);
    }

    @Override
    public MontereyMachine requestPublicMachine(String username) {
        return requestMachine(username, true);
    }

    @Override
    public MontereyMachine requestAnyMachine(String username) {
        return requestMachine(username, false);
    }
    
    /**
     * Both request methods share this post and differ only in the public flag, which the server
     * maps to requestPublicMachine or requestAnyMachine.
     */
    private MontereyMachine requestMachine(String username, boolean requiresPublic) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put(MachineRegistryWebConstants.ARG_USERNAME, gson.toJson(username));
        parameters.put(MachineRegistryWebConstants.ARG_PUBLIC, gson.toJson(requiresPublic));
        return util.post(MachineRegistryWebConstants.REQUEST_MACHINE_URL, parameters, MontereyMachine.class);
    }
}
