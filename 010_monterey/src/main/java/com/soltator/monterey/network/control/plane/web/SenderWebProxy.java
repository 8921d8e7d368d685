/*
 * Sends one message to a node over HTTP: the message is serialised to bytes with
 * BasicMessageSerialisation, then posted as a multipart request to /root/sender/send with the
 * JSON-encoded NodeId and the raw message bytes. It builds its own WebProxyUtil rather than
 * extending the shared proxy base.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeMessageWriter;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebApiClient;
import com.soltator.util.web.client.WebProxyUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SenderWebProxy implements NodeMessageWriter {

    private static final Logger LOG = Loggers.getLogger(SenderWebProxy.class);
    
    private final Gson gson;
    private final WebProxyUtil util;
    
    public SenderWebProxy(String url, Gson gson, CredentialsConfig config) {
        this.gson = gson;
        util = new WebProxyUtil(url, gson, config);
    }

    @Override
    public void sendMessage(Message msg, NodeId node) {
        // The level check avoids building the log string unless FINE logging is enabled.
        if (LOG.isLoggable(Level.FINE)) LOG.fine("SenderWebProxy.send("+msg+", "+node+")");
        ByteArrayOutputStream messageStream = new ByteArrayOutputStream();
        try {
            BasicMessageSerialisation msgSerializer = new BasicMessageSerialisation();
            msgSerializer.writeMessage(msg, messageStream);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked; writing "throw" ends the branch for
            // the compiler.
            throw ExceptionUtils.throwRuntime(e);
        }
        
    	WebApiClient.WebApiMultiPartRequest request = new WebApiClient.WebApiMultiPartRequest("/root/sender/send");
    	request.addParameter("node", gson.toJson(node));
    	// The message bytes go as a multipart part, not as a JSON string.
    	request.addParameter("message", messageStream);
    	util.post(request);
    }
}
