import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;

import java.io.Serializable;

/**
 * The client gateway, run by the network's LPPs: it sends the clients' requests to the segments
 * (context.sendMediationRequest) and receives their replies and broadcasts.
 */
public class ${clientGatewayClassName} implements LppClientGateway {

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
            // null means there is no backup for the gateway's state.
            return null;
        }
    }

    protected ClientGatewayContext context;

    @Override
    public void initialize(ClientGatewayContext context, Object stateToResume) {
        // The context is protected so that subclasses can send through it.
        this.context = context;
    }

    @Override
    public void onPrivateMessage(String userRef, String segment, Object data) {
        // TODO handle the reply of a segment to the request of userRef
    }

    @Override
    public void onPublicMessage(String segment, Object data) {
        // TODO handle a broadcast of a segment
    }

    @Override
    public Serializable shutdown() {
        // null means there is no state to resume with.
        return null;
    }
}
