import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.util.Loggers;

import java.io.IOException;
import com.soltator.util.StringUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * The chat rooms' client gateway, run by the network's LPPs, with an embedded web server where
 * users read and post to the rooms; a request for a room waits for the room's reply.
 */
public class ${clientGatewayClassName} implements LppClientGateway {

    protected static final Logger LOG = Loggers.getLogger(${clientGatewayClassName}.class);

    /**
     * Named (as a component) in the deployment descriptor: makes the gateway of each LPP.
     */
    public static class Factory implements LppClientGatewayFactory {
        @Override
        public LppClientGateway newClientGateway() {
            return new ${clientGatewayClassName}();
        }

        @Override
        public LppStateBackup newClientGatewayBackup() {
            return null;
        }
    }

    protected ClientGatewayContext context;

    private ${webServerClassName} webServer;

    @Override
    public void initialize(ClientGatewayContext context, Object stateToResume) {
        this.context = context;
        try {
            webServer = new ${webServerClassName}(this);
            webServer.start();
        } catch (IOException e) {
            // A failed start is only reported. The gateway keeps running without a web server, and
            // shutdown copes with webServer being null.
            context.error("Cannot start the web server", e);
        }
    }

    // This is keyed by each request's unique userRef, so a reply reaches only the caller waiting
    // for it. An entry lives only while its caller waits.
    private final Map<String, AtomicReference<Object>> requestsPending = new ConcurrentHashMap<String, AtomicReference<Object>>();

    @Override
    public void onPrivateMessage(String userRef, String segment, Object data) {
        // A reply that comes after its wait has ended finds no entry and is only logged.
        AtomicReference<Object> result = requestsPending.get(userRef);
        if (result != null) {
            // The waiter holds this lock from before the send until wait() releases it, so this
            // notify cannot come before the wait and be lost.
            synchronized (result) {
                result.set(data);
                result.notifyAll();
            }
        } else {
            LOG.warning("Unexpected private message response: "+userRef);
        }
    }

    @Override
    public void onPublicMessage(String segment, Object data) {
        // the rooms' messages are read on request
    }

    /**
     * Sends msg to the segment and waits up to timeoutMillis for its reply (null if none came).
     */
    public Object sendAndWaitForResponse(String user, String segment, String msg, long timeoutMillis) throws InterruptedException {
        // The random suffix gives each request its own ref, so two requests from the same user
        // never share a pending entry.
        String userRef = user+"-"+StringUtils.makeRandomId(6);
        AtomicReference<Object> result = new AtomicReference<Object>();
        requestsPending.put(userRef, result);
        try {
            synchronized (result) {
                // The request is sent while the lock is held, so the reply cannot be delivered
                // before wait() starts.
                context.sendMediationRequest(userRef, segment, msg);
                // If the wait times out or wakes early, no reply has been set and get() returns
                // null.
                result.wait(timeoutMillis);
            }
        } finally {
            // The entry is removed in finally, so a timed-out or interrupted request leaves
            // nothing behind.
            requestsPending.remove(userRef);
        }
        return result.get();
    }

    /**
     * Sends a web user's message to a segment.
     */
    public void send(String user, String segment, Serializable data) {
        context.sendMediationRequest(user, segment, data);
    }

    @Override
    public Serializable shutdown() {
        if (webServer != null) webServer.stop();
        return null;
    }
}
