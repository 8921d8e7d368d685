/*
 * Client for the deployment part of the control plane's web API. Each method sends one query or
 * post to a fixed "/root/deployment/..." path through WebProxyUtil, encodes any argument as JSON
 * with the given Gson, and decodes the reply into the requested type. The three deploy methods
 * share a pattern: they reject a null main argument, treat a null Boolean reply as success, and
 * turn a failure whose unwrapped text contains a known phrase into DeploymentException. Other
 * failures are rethrown through ExceptionUtils.throwRuntime. Only the variant that also sends
 * bundles builds a multipart request, with the bundles serialized by StreamUtils.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.network.control.basic.DeploymentException;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamUtils;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebApiClient;
import com.soltator.util.web.client.WebProxyUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeploymentWebProxy {

    private final Gson gson;
    
    private final WebProxyUtil util;

    /**
     * This field is used only to answer getWebApiUrl.
     */
    private final String url;
    
    /**
     * This is the only constructor that passes a socket timeout to WebProxyUtil; the other two use
     * its three-argument constructor.
     */
    public DeploymentWebProxy(URL url, Gson gson, CredentialsConfig config, int socketTimeout) {
        this.url = url.toString();
        this.gson = gson;
        this.util = new WebProxyUtil(url, gson, config, socketTimeout);
    }

    public DeploymentWebProxy(URL url, Gson gson, CredentialsConfig config) {
        this(url.toString(), gson, config);
    }

    public DeploymentWebProxy(String url, Gson gson, CredentialsConfig config) {
        this.url = url;
        this.gson = gson;
        this.util = new WebProxyUtil(url, gson, config);
    }
    
    public String getWebApiUrl() {
        return url;
    }

    public MontereyDeploymentDescriptor getApplicationDeploymentDescriptor() {
        return util.query("/root/deployment/getDescriptor", MontereyDeploymentDescriptor.class);
    }

    public void undeployApplication() {
        // Passing a null type means the reply is not decoded.
        util.post("/root/deployment/undeployApplication", (Type)null);
    }

    public boolean isApplicationUndeployable() {
        // The Boolean reply is unboxed to boolean, so the server must return a value here. The
        // same holds for isApplicationDeployable.
        return util.post("/root/deployment/isUndeployable", Boolean.class);
    }

    public boolean isApplicationDeployable() {
        return util.post("/root/deployment/isDeployable", Boolean.class);
    }

    public String getReasonCannotDeployApplication() {
        return util.post("/root/deployment/getReasonCannotDeploy", String.class);
    }

    public String getReasonCannotUndeployApplication() {
        return util.post("/root/deployment/getReasonCannotUndeploy", String.class);
    }

    public boolean deployApplication(MontereyDeploymentDescriptor descriptor) {
        if (descriptor == null) throw new NullPointerException("Deployment descriptor must not be null");
        
        Map<String,String> parameters = new LinkedHashMap<String,String>();
        parameters.put("descriptor", gson.toJson(descriptor));
        try {
            Boolean success = util.post("/root/deployment/deployApplication", parameters, Boolean.class);
            // A null reply counts as success. For example, an empty answer from the server yields
            // true, and only an explicit false yields false.
            return success != null ? success : true;
        } catch (Exception e) {
            // The exception is unwrapped so the phrase is matched against the underlying cause,
            // using its toString (class name plus message). For example, a cause whose message
            // contains "application already exists" becomes a DeploymentException carrying that
            // message; any other failure is rethrown unchanged in kind.
            Throwable unwrapped = ExceptionUtils.unwrapThrowable(e);
            if (unwrapped.toString().contains("application already exists")) {
                throw new DeploymentException(unwrapped.getMessage(), unwrapped);
            } else {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }
    
    public boolean deployCloudEnvironment(CloudEnvironmentDto cloudEnvironmentState) {
        if (cloudEnvironmentState == null) throw new NullPointerException("cloudEnvironmentState must not be null");
        
        Map<String,String> parameters = new LinkedHashMap<String,String>();
        parameters.put("cloudEnvironment", gson.toJson(cloudEnvironmentState));
        try {
            Boolean success = util.post("/root/deployment/deployCloudEnvironment", parameters, Boolean.class);
            return success != null ? success : true;
        } catch (Exception e) {
            Throwable unwrapped = ExceptionUtils.unwrapThrowable(e);
            // Any unwrapped failure whose text mentions "cloud environment" becomes a
            // DeploymentException.
            if (unwrapped.toString().contains("cloud environment")) {
                throw new DeploymentException(unwrapped.getMessage(), unwrapped);
            } else {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }
    
    public boolean deployApplication(MontereyDeploymentDescriptor newDeploymentDescriptor, BundleSet bundles) {
        if (newDeploymentDescriptor == null) throw new NullPointerException("Deployment descriptor must not be null");
        
        // All bundles are serialized into memory before the request is sent. Unlike the
        // descriptor, the bundles argument is not checked for null here.
        ByteArrayOutputStream messageStream = new ByteArrayOutputStream();
        try {
            StreamUtils.writeObject(bundles, messageStream);
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
        
        // A multipart request lets the raw serialized bundle bytes travel as one part beside the
        // JSON-encoded descriptor.
        WebApiClient.WebApiMultiPartRequest request = new WebApiClient.WebApiMultiPartRequest("/root/deployment/deployApplicationAndBundles");
        request.addParameter("descriptor", gson.toJson(newDeploymentDescriptor));
        request.addParameter("bundles", messageStream);
        try {
            Boolean success = util.post(request, Boolean.class);
            return success != null ? success : true;
        } catch (Exception e) {
            Throwable unwrapped = ExceptionUtils.unwrapThrowable(e);
            if (unwrapped.toString().contains("application already exists")) {
                throw new DeploymentException(unwrapped.getMessage(), unwrapped);
            } else {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }
    
}
