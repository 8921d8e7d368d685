/*
 * Wraps a WebApiClient so that callers get Gson-decoded objects back from queries and posts
 * instead of raw response strings. Every constructor leads to the String-URL one. That constructor
 * reads the username, password, realm and auth method from the CredentialsConfig once and builds
 * the single client that all calls reuse. Each call captures the response from the client's reader
 * callback into an AtomicReference and returns it once the client call has finished.
 */
package com.soltator.util.web.client;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class WebProxyUtil {
    /**
     * The default timeout is 30 * 1000 = 30000, passed unchanged to WebApiClient by the
     * three-argument constructor.
     */
    private static final int WEB_REQUEST_TIMEOUT = 30 * 1000;

    private final WebApiClient webApiClient;
    private final Gson gson;

    public WebProxyUtil(String url, Gson gson, CredentialsConfig credentialsConfig) {
        this(url, gson, credentialsConfig, WEB_REQUEST_TIMEOUT);
    }

    public WebProxyUtil(URL url, Gson gson, CredentialsConfig credentialsConfig, int timeout) {
        this(url.toString(), gson, credentialsConfig, timeout);
    }

    public WebProxyUtil(String url, Gson gson, CredentialsConfig credentialsConfig, int timeout) {
        this.webApiClient = new WebApiClient(url,
                credentialsConfig.getUsername(), credentialsConfig.getPassword(), credentialsConfig.getRealm(),
                credentialsConfig.getAuthMethod(), timeout);
        this.gson = gson;
    }

    public <T> T query(String resource, Type returnType) {
        return query(resource, Collections.<String, String> emptyMap(), returnType);
    }

    public <T> T query(String resource, Map<String, String> params, final Type returnType) {
        WebApiClient.WebApiSimpleRequest request = new WebApiClient.WebApiSimpleRequest(resource, params);
        // Holds the value set inside the callback; if the client returns without calling
        // onResponse, this method returns null.
        final AtomicReference<T> result = new AtomicReference<T>();
        webApiClient.query(request, new WebApiClient.WebApiReader() {
            @Override
            public void onResponse(String response) throws IOException {
                // T is not checked against returnType, so a mismatch shows up as a
                // ClassCastException where the caller assigns the result.
                result.set(gson.fromJson(response, returnType));
            }
        });
        return result.get();
    }

    public <T> T post(String resource, Type returnType) {
        return post(resource, Collections.<String, String> emptyMap(), returnType);
    }

    public <T> T post(String resource, Map<String, String> params, Type returnType) {
        WebApiClient.WebApiSimpleRequest request = new WebApiClient.WebApiSimpleRequest(resource, params);
        String response = post(request);
        // A null type means the reply is not read (current Gson refuses a null type).
        return (returnType != null) ? gson.<T>fromJson(response, returnType) : null;
    }

    public <T> T post(WebApiClient.WebApiPostRequest request, Type returnType) {
        String response = post(request);
        // A null type means the reply is not read (current Gson refuses a null type).
        return (returnType != null) ? gson.<T>fromJson(response, returnType) : null;
    }

    /**
     * Returns the raw response body and backs both typed post overloads; it returns null if the
     * reader callback never fires.
     */
    public String post(WebApiClient.WebApiPostRequest request) {
        final AtomicReference<String> result = new AtomicReference<String>();
        webApiClient.execute(request, new WebApiClient.WebApiReader() {
            @Override
            public void onResponse(String response) throws IOException {
                result.set(response);
            }
        });
        return result.get();
    }
}
