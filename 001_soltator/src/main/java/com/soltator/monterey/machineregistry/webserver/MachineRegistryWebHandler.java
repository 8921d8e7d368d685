/*
 * Serves the registry's HTTP API. Each GET or POST target under ROOT is routed to describe, ping,
 * request or release, run against the registry, and its result is written as JSON. Request
 * parameters arrive JSON-encoded, as the proxy sends them, and are decoded with the same Gson that
 * encodes responses. Failures from any step go to handleError, which answers client errors with
 * 400 and everything else with 500.
 */
package com.soltator.monterey.machineregistry.webserver;

import com.soltator.monterey.machineregistry.InsufficientResourceException;
import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.web.server.WebServerHandler;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Request;

/**
 * Handles machine-registry web requests for a Jetty web-server.
 * 
 */
public class MachineRegistryWebHandler implements WebServerHandler {

    /**
     * Pairs a result with the Gson type used to write it. A null value is marked NULL, so no JSON
     * body is written.
     */
    private static class WebResult {
        enum SerialisationType {
            JSON,STREAM,NULL
        }
        
        final Object val;
        final Type type;
        final SerialisationType serialisationType;
        
        /**
         * Lets the caller fix the Gson type instead of using the value's runtime class.
         */
        private WebResult(Object val, Type type) {
            this.val = val;
            this.type = type;
            this.serialisationType = SerialisationType.JSON;
        }
        private WebResult(Object val) {
            this.val = val;
            this.type = (val != null) ? val.getClass() : null;
            this.serialisationType = (val != null) ? SerialisationType.JSON : SerialisationType.NULL;
        }
    }
    private static final Logger LOG = Loggers.getLogger(MachineRegistryWebHandler.class);

    /**
     * Typed as the implementation because describeAllocation is a package-private method of
     * MachineRegistryImpl, so no interface can declare it.
     */
    private MachineRegistryImpl machineRegistry;
    private final VanillaGsonSerializer gsonSerializer;
    private final Gson gson;
    
    public MachineRegistryWebHandler(MachineRegistryImpl machineRegistry) {
        this.machineRegistry = machineRegistry;
        this.gsonSerializer = new VanillaGsonSerializer();
        this.gson = gsonSerializer.getGson();
    }
    
    public void stop() {
    }
    
    public String getRequestPrefix() {
        return MachineRegistryWebConstants.ROOT;
    }
    
    /**
     * GET and POST share one dispatch; the request and release paths enforce POST themselves.
     */
    public void doGetRequest(String target, HttpServletRequest request, HttpServletResponse response){
        doRequest(target, request, response);
    }
    
    public void doPostRequest(String target, HttpServletRequest request, HttpServletResponse response){
        doRequest(target, request, response);
    }
    
    public void doRequest(String target, HttpServletRequest request, HttpServletResponse response){
        try {
            // Describe, request and release need an exact path, while ping matches by prefix, so
            // /machineRegistry/ping/check still pings. An unmatched target throws
            // IllegalRequestException and ends as a 400.
            WebResult result;
            
            // Note order of if checks is crucial (e.g. matching prefix)
            if (target.equals(MachineRegistryWebConstants.DESCRIBE_ALLOCATION_URL)) {
                result = doDescribeAllocation(target, request);
            } else if (target.startsWith(MachineRegistryWebConstants.PING_URL)) {
                result = doPing(target, request);
            } else if (target.equals(MachineRegistryWebConstants.REQUEST_MACHINE_URL)) {
                result = doRequestMachine(target, request);
            } else if (target.equals(MachineRegistryWebConstants.RELEASE_MACHINE_URL)) {
                result = doReleaseMachine(target, request);
            } else if (target.startsWith(MachineRegistryWebConstants.PING_URL)) {
                result = doPing(target, request);
            } else {
                throw new IllegalRequestException("Unrecognized target ("+target+")");
            }

            // The JSON is built for the log only when FINER is enabled, to avoid serializing
            // twice. NULL results get no body, only a text/plain content type and a status header.
            if (result.serialisationType == WebResult.SerialisationType.JSON) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("Web response: target="+target+"; json="+ (result.type != null ? gson.toJson(result.val, result.type) : gson.toJson(result.val)));
                }
                writeResponseAsJson(response, result.val, result.type);
                
            } else {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("Web response: target="+target+"; success with no result");
                }
                response.setIntHeader("Successful with no output.", HttpServletResponse.SC_OK);
                response.setContentType("text/plain");
            }
            
            // Marking the Jetty Request handled stops further handlers from processing the target.
            // The cast assumes the container is Jetty.
            response.flushBuffer();
            ((Request)request).setHandled(true);

        } catch (Exception e) {
            handleError(request, response, e);
        } 
    }

    private WebResult doDescribeAllocation(String target, HttpServletRequest request) {
        // Returns the registry's synchronized snapshot, which serializes as the free list and the
        // used map.
        MachineRegistryDump result = machineRegistry.describeAllocation();
        return new WebResult(result);
    }

    private WebResult doPing(String target, HttpServletRequest request) {
        return new WebResult("ok at "+new Date());
    }
    
    /**
     * Needs POST and a machine parameter, answering 400 otherwise. A missing username decodes to
     * null, which never equals the recorded holder, so the release is logged as mismatched but
     * still done. An unknown machine makes the registry throw IllegalArgumentException, which
     * becomes a 500. Otherwise the reply is JSON true or false.
     */
    private WebResult doReleaseMachine(String target, HttpServletRequest request) throws IllegalRequestException {
        String method = request.getMethod();
        if (!"POST".equals(method)) throw new IllegalRequestException("Method must be POST (but was "+request.getMethod()+") for "+target);
        
        String machineStr = request.getParameter(MachineRegistryWebConstants.ARG_MACHINE);
        String usernameStr = request.getParameter(MachineRegistryWebConstants.ARG_USERNAME);
        
        if (machineStr == null) throw new IllegalRequestException("Must specify machine for "+target);
        MontereyMachine machine = gson.fromJson(machineStr, MontereyMachine.class);
        String username = gson.fromJson(usernameStr, String.class);
        
        boolean result = machineRegistry.releaseMachine(username, machine);
        return new WebResult(result);
    }
    
    /**
     * Needs POST. The public parameter is optional JSON: public=true picks requestPublicMachine,
     * and an absent one means false. With no free machine, InsufficientResourceException is not
     * one of handleError's client errors, so the caller gets a 500.
     */
    private WebResult doRequestMachine(String target, HttpServletRequest request) throws InsufficientResourceException, IllegalRequestException {
        String method = request.getMethod();
        if (!"POST".equals(method)) throw new IllegalRequestException("Method must be POST (but was "+request.getMethod()+") for "+target);
        
        String usernameStr = request.getParameter(MachineRegistryWebConstants.ARG_USERNAME);
        String username = gson.fromJson(usernameStr, String.class);
        
        String publicStr = request.getParameter(MachineRegistryWebConstants.ARG_PUBLIC);
        boolean requiresPublic = (publicStr != null) ? gson.fromJson(publicStr, Boolean.class) : false;

        MontereyMachine result;
        
        if (requiresPublic) {
            result = machineRegistry.requestPublicMachine(username);
        } else {
            result = machineRegistry.requestAnyMachine(username);
        }
        
        return new WebResult(result);
    }

    /**
     * Failures of sendError are logged at INFO and swallowed, so error handling itself never
     * throws.
     */
    private void writeErrorResponse(HttpServletRequest request, HttpServletResponse response, int code, String msg) {
        try {
            response.sendError(code, msg);
        } catch (IOException e) {
            LOG.log(Level.INFO, "Problem writing error response "+request.getRemoteUser()+"@"+request.getRemoteHost()+":"+request.getRemotePort(), e);
        } 
    }
    
    /**
     * Classifies the throwable returned by ExceptionUtils.unwrapThrowable rather than the raw one.
     * IllegalRequestException, JsonParseException and NumberFormatException are logged at INFO and
     * answered with 400. Anything else is logged as a warning and answered with 500 and the
     * exception's toString.
     */
    private void handleError(HttpServletRequest request, HttpServletResponse response, Exception eraw) {
        Throwable e = ExceptionUtils.unwrapThrowable(eraw);
        
        String target = request.getPathInfo();
        String method = request.getMethod();
        
        if (e instanceof IllegalRequestException) {
            LOG.log(Level.INFO, "Illegal "+method+" request "+target, e);
            writeErrorResponse(request, response, 400, e.getMessage());
            
        } else if (e instanceof JsonParseException) {
            LOG.log(Level.INFO, "Illegal "+method+" request "+target, e);
            writeErrorResponse(request, response, 400, "Invalid parameter: "+e.getMessage());
            
        } else if (e instanceof NumberFormatException) {
            LOG.log(Level.INFO, "Illegal "+method+" request "+target, e);
            writeErrorResponse(request, response, 400, e.getMessage());
            
        } else {
            LOG.log(Level.WARNING, "Problem handling "+method+" request "+target, e);
            writeErrorResponse(request, response, 500, e.toString());
        }
    }

    /**
     * Checked exception for malformed requests, which handleError answers with 400 and its
     * message.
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
    
    /**
     * The content type is set before getWriter because the servlet API only applies a charset from
     * it when it is set first.
     */
    private void writeResponseAsJson(HttpServletResponse response, Object val, Type type) throws IOException {
        if (type == null && val != null) type = val.getClass();
        String json = gson.toJson(val, type);
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.append(json);
        writer.close();
        response.setIntHeader("Everything was beautiful. Nothing hurt.", HttpServletResponse.SC_OK);
    }
}
