import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.util.Loggers;

import java.io.IOException;
import java.io.Serializable;
import java.util.logging.Logger;

/**
 * The client gateway, run by the network's LPPs, with an embedded web server where users read and
 * post to the segments: it sends their requests to the segments (context.sendMediationRequest) and
 * receives the replies and broadcasts.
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
            // Null means the gateway's state has no backup.
            return null;
        }
    }

    protected ClientGatewayContext context;

    private ${webServerClassName} webServer;

    @Override
    public void initialize(ClientGatewayContext context, Object stateToResume) {
        this.context = context;
        try {
            // The server is handed this gateway, so messages posted on its page go out through
            // send.
            webServer = new ${webServerClassName}(this);
            webServer.start();
        } catch (IOException e) {
            // A server that cannot start is reported through the context, and the gateway stays
            // initialized without it.
            context.error("Cannot start the web server", e);
        }
    }

    @Override
    public void onPrivateMessage(String userRef, String segment, Object data) {
        // TODO handle the reply of a segment to the request of userRef
    }

    @Override
    public void onPublicMessage(String segment, Object data) {
        // TODO handle a broadcast of a segment
    }

    /**
     * Sends a web user's message to a segment.
     */
    public void send(String user, String segment, Serializable data) {
        context.sendMediationRequest(user, segment, data);
    }

    @Override
    public Serializable shutdown() {
        // webServer is null only if initialize never ran; stop itself ignores a server that never
        // started.
        if (webServer != null) webServer.stop();
        return null;
    }
}
