/*
 * Checks whether a management web API answers by querying its "/root/ping" path through a
 * WebApiClient and treating a reply that begins with "\"ok" as success. Every constructor funnels
 * into the four-argument one, which builds the client with the fixed WEB_REQUEST_TIMEOUT and
 * optional truststore settings. waitForReachable repeats ping through TimedAssertions until it
 * returns true or the timeout passes, counting any failure other than an interrupt as not yet
 * reachable.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.util.Loggers;
import com.soltator.util.condition.Conditions;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.wait.TimedAssertions;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebApiClient;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pings the management web API to check whether it is reachable.
 */
public class PingWebProxy {

    private static final Logger LOG = Loggers.getLogger(PingWebProxy.class);

    private static final int WEB_REQUEST_TIMEOUT = 30*1000;

    private final WebApiClient webApiClient;
    private final String url;
    
    public PingWebProxy(URL url, CredentialsConfig config) {
        this(url.toString(), config);
    }
    
    public PingWebProxy(String url, CredentialsConfig config) {
        this(url, config, null, null);
    }
    
    public PingWebProxy(String url, CredentialsConfig config, String truststoreLocation, String truststorePassword) {
        // Both are checked up front so the message shows which one was null; the truststore
        // arguments may be null, as the two-argument constructor passes.
        if (url == null || config == null) throw new NullPointerException("must not be null: url="+url+"; config="+config);
        webApiClient = new WebApiClient(url, config.getUsername(), config.getPassword(), config.getRealm(), config.getAuthMethod(), 
                WEB_REQUEST_TIMEOUT, truststoreLocation, truststorePassword);
        this.url = url;
    }
    
    public boolean ping() {
        WebApiClient.WebApiSimpleRequest request = new WebApiClient.WebApiSimpleRequest("/root/ping");
        // The response only arrives through the reader callback, so it is captured in a holder and
        // read after query returns.
        final AtomicReference<String> result = new AtomicReference<String>();
        webApiClient.query(request, new WebApiClient.WebApiReader() {
            @Override public void onResponse(String response) throws IOException {
                result.set(response);
            }});
        
        String resultString = result.get();
        
        if (LOG.isLoggable(Level.FINE)) LOG.fine("management-url ping result: "+resultString);
        
        // If onResponse was never called, resultString is null and this throws
        // NullPointerException, which waitForReachable treats as another failed attempt.
        return resultString.startsWith("\"ok");
    }
    
    public boolean waitForReachable(int timeout) {
        TimedAssertions waitUtils = new TimedAssertions(1000L);
        try {
            return waitUtils.waitFor(timeout, new Conditions.AbstractCondition(url+" reachable") {
                @Override public Boolean evaluate() {
                    try {
                        return ping();
                    } catch (RuntimeInterruptedException e) {
                        throw e;
                    } catch (Exception e) {
                        // carry on waiting
                        return false;
                    }
                }});
        } catch (InterruptedException e) {
            // The checked InterruptedException from waitFor is converted to a runtime exception,
            // so callers need no throws clause.
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
