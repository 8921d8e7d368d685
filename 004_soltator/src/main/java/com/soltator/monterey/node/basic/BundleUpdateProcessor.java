/*
 * Handles control messages that install or uninstall OSGi bundles on a node. preAttach stores the
 * node and its bundle manager, so processMessage relies on being attached. An update payload
 * carries parallel lists of symbolic names and URLs plus credentials. Each bundle is downloaded
 * over HTTP with digest authentication and passed to the bundle manager. A failure on one bundle
 * goes to the node's error method and does not stop the rest. When the class-loading context is
 * not OSGi, both message types are logged and ignored.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiAwareClassLoadingContext;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.client.WebApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleException;

public class BundleUpdateProcessor implements MessageProcessor.ControlMessageProcessor, NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(BundleUpdateProcessor.class);

    /** The HTTP realm used when fetching bundles*/
    private static final String HTTP_REALM = "monterey-management";
    /** The timeout for fetching a bundle, in milliseconds*/
    private static final int FETCH_BUNDLE_TIMEOUT = 30*1000;

    private static final Collection<String> ACCEPTED_MESSAGES = Arrays.asList(
            "cloudsoft.monterey.bundle.update",
            "cloudsoft.monterey.bundle.uninstall");

    private Node node;
    private BundleManager bundleManager;
    /**
     * Null unless the supplied context is OSGi-aware and reports that it is running under OSGi;
     * processMessage tests it for null to decide whether to act.
     */
    private final OsgiAwareClassLoadingContext classLoadingContext;
    
    public BundleUpdateProcessor(ClassLoadingContext classLoadingContext) {
        if (classLoadingContext instanceof OsgiAwareClassLoadingContext && ((OsgiAwareClassLoadingContext)classLoadingContext).isOsgi()) {
            this.classLoadingContext = (OsgiAwareClassLoadingContext) classLoadingContext;
        } else {
            this.classLoadingContext = null;
        }
    }
    
    @Override
    public void preAttach(Node node) {
        this.node = node;
        // The cast means attaching to any Node that is not a BasicNode throws ClassCastException.
        this.bundleManager = ((BasicNode)node).getBundleManager();
    }
    
    @Override
    public void postDetach(Node node) {
        // Only the node reference is cleared; bundleManager keeps its reference after detach.
        this.node = null;
    }

    @Override
    public boolean acceptsMessage(Message msg) {
        // The type is read through the control message factory; any type outside the two listed is
        // left for other processors.
        return ACCEPTED_MESSAGES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
    }

    @Override
    public void processMessage(Message msg) {
        String type = BasicControlMessageFactory.INSTANCE.getType(msg);
        
        if ("cloudsoft.monterey.bundle.update".equals(type)) {
            List<String> bundleSymbolicNames;
            List<String> bundleUrls;
            String username;
            String password;
            try {
                // The payload is parsed before the OSGi check, so a bad payload throws even on a
                // non-OSGi node; checked exceptions come back unchecked.
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                bundleSymbolicNames = props.getProperties().getAll("cloudsoft.monterey.bundle.update.symbolicName");
                bundleUrls = props.getProperties().getAll("cloudsoft.monterey.bundle.update.url");
                username = props.getProperty("cloudsoft.monterey.bundle.update.username");
                password = props.getProperty("cloudsoft.monterey.bundle.update.password");
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime(e);
            }
            
            if (classLoadingContext == null) {
                LOG.warning("Ignoring bundle update at "+node+"; not running OSGi; bundles="+bundleUrls);
                return;
            }
            
            if (LOG.isLoggable(Level.INFO)) LOG.info("Installing bundles at "+node+": bundles="+bundleUrls);
            
            // The URL list drives the loop, and names are paired by index, so the name list must
            // be at least as long; for example, URLs [a, b] with names [x, y] install x from a and
            // then y from b.
            for (int i = 0; i < bundleUrls.size(); i++) {
                String bundleSymbolicName = bundleSymbolicNames.get(i);
                String bundleUrl = bundleUrls.get(i);
                
                // Both read and install failures are reported to the node, and the loop moves on
                // to the next bundle.
                try {
                    bundleManager.installBundle(bundleSymbolicName, fetchBundle(bundleUrl, username, password));
                } catch (BundleException e) {
                    node.error("Exception trying to install bundle: "+bundleUrl, e);
                } catch (IOException e) {
                    node.error("Exception trying to read bundle: "+bundleUrl, e);
                }
            }
        } else if ("cloudsoft.monterey.bundle.uninstall".equals(type)) {
            if (classLoadingContext == null) {
                LOG.warning("Ignoring bundle-uninstall at "+node+"; not running OSGi");
                return;
            }
            
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Uninstalling bundles at "+node);
            
            // The message payload is not read here; every bundle the manager holds is removed.
            bundleManager.uninstallAllBundles();
        }
    }
    
    private InputStream fetchBundle(String bundleUrl, String username, String password) throws IOException {
        URL url = (new URL(bundleUrl));
        // URLs without an explicit port report -1; fall back to the protocol's default port
        int port = (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();
        String base = url.getProtocol()+"://"+url.getHost()+":"+port;
        WebApiClient util = new WebApiClient(base, username, password, HTTP_REALM, AuthenticationMethod.DIGEST, FETCH_BUNDLE_TIMEOUT);
        return util.query(url);
    }
}
