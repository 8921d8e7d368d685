import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.network.bot.BotBehaviour;

import java.io.Serializable;

/**
 * The client gateway with a bot: the bot behaviour that the management node sends to the LPP
 * (a management message) sets the bot's rate and segments.
 */
public class ${clientGatewayWithBotsClassName} extends ${clientGatewayClassName} implements LppClientGateway.ManagementExtension {

    /**
     * Named (as a component) in the deployment descriptor: makes the gateway of each LPP.
     */
    public static class Factory implements LppClientGatewayFactory {
        @Override
        public LppClientGateway newClientGateway() {
            return new ${clientGatewayWithBotsClassName}();
        }

        @Override
        public LppStateBackup newClientGatewayBackup() {
            return null;
        }
    }

    private final ${botClassName} bot = new ${botClassName}();

    @Override
    public void initialize(ClientGatewayContext context, Object stateToResume) {
        // The parent sets the context first, so the bot is initialized with a context that is
        // already set.
        super.initialize(context, stateToResume);
        // The identity hash names the bot per gateway instance; it is not guaranteed to be unique.
        bot.initializeBot("bot-"+System.identityHashCode(this), this, context);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onManagementMessage(Object data) {
        // Management messages of any other type are ignored.
        if (data instanceof BotBehaviour) {
            bot.setBotParameters((BotBehaviour<Object, Object>) data);
        }
    }

    @Override
    public Serializable shutdown() {
        // The bot is stopped before the parent shuts down.
        bot.stopTrading();
        return super.shutdown();
    }
}
