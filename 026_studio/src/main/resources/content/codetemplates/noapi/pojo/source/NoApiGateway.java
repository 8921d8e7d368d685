import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.servicebean.api.BeanLppClientGateway;

/**
 * The client gateway of the network's LPPs: it carries the calls of the clients (and of the bots)
 * to the segments' services.
 */
public class ${gatewayClassName} {

    /**
     * Named (as a component) in the deployment descriptor: makes the gateway of each LPP.
     */
    public static class Factory implements LppClientGatewayFactory {
        @Override
        public LppClientGateway newClientGateway() {
            // This runs once for each gateway made, so every LPP gets its own gateway and bot.
            BeanLppClientGateway result = new BeanLppClientGateway();
            result.setSupportsProxyingLpp(${supportsProxyingLpp});
            #if ${isCreateBot}
            // This line is present only when the template is generated with a bot. #if and #endif
            // are template directives, not Java.
            result.addBot(new ${botClassName}());
            #endif
            return result;
        }

        @Override
        public LppStateBackup newClientGatewayBackup() {
            return null;
        }
    }
}
