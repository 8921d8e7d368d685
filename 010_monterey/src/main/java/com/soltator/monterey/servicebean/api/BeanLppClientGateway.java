/*
 * Client-side gateway that passes its lifecycle and messages on to a ProxyClientGateway, an
 * optional ProxyingLppServer and a set of wrapped bots. initialize stores the context and resume
 * state, initializes the gateway, starts the proxying server if enabled and inits each bot
 * registered so far; a bot added later is inited at once. Private and public messages reach the
 * gateway first, then the proxying server; management messages carry bot behaviour or a demo clock
 * to every bot. Bots receive the endpoint field, whose getService delegates to the shared gateway.
 */
package com.soltator.monterey.servicebean.api;

import com.soltator.monterey.control.api.DemoClock;
import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpoint;
import com.soltator.monterey.servicebean.access.api.ProxyClientGateway;
import com.soltator.monterey.servicebean.access.proxied.ProxyingLppServer;
import com.soltator.monterey.servicebean.impl.ServiceBeanCdmUserBot;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class BeanLppClientGateway implements LppClientGateway, LppClientGateway.ManagementExtension {
    private static final Logger LOG = Loggers.getLogger(BeanLppClientGateway.class);
    
    /**
     * Copy-on-write lets the message handlers iterate over bots while addBot adds one, without
     * ConcurrentModificationException.
     */
    private final Collection<ServiceBeanCdmUserBot> bots = new CopyOnWriteArrayList<ServiceBeanCdmUserBot>();
    private ClientGatewayContext context;
    private Object stateToResume;
    private ProxyingLppServer proxyingLppServer;
    /**
     * Defaults to true, so initialize starts a proxying server unless this is turned off
     * beforehand.
     */
    private boolean supportsProxyingLpp = true;

    private final ProxyClientGateway gateway = new ProxyClientGateway.Factory().newClientGateway();
    
    /**
     * @param val If true then this gateway also runs a ProxyingLppServer.
     */
    public void setSupportsProxyingLpp(boolean val) {
        supportsProxyingLpp = val;
        
        // Before initialize only the flag changes; afterwards the server is started or stopped at
        // once, reusing the stored context and resume state.
        if (context != null) {
            if (supportsProxyingLpp) {
                proxyingLppServer = new ProxyingLppServer();
                proxyingLppServer.initialize(context, stateToResume);
            } else if (proxyingLppServer != null) {
                proxyingLppServer.shutdown();
                proxyingLppServer = null;
            }
        }
    }
    
    public <T> void addBot(ServiceBeanBot bot) {
        // The name is a random 8-character id; if it matches an existing bot name the overload
        // below rejects it.
        addBot(bot, StringUtils.makeRandomId(8));
    }
    
    public <T> void addBot(ServiceBeanBot bot, String botName) {
        if (bot == null || botName == null) throw new NullPointerException("Must not be null: bot="+bot+"; name="+botName);
        
        // Bot names must be unique; a duplicate throws IllegalArgumentException before anything is
        // wrapped.
        for (ServiceBeanCdmUserBot b : bots) {
            if (b.getBotName().equals(botName)) {
                throw new IllegalArgumentException("Bot with name "+botName+" already exists; not registering "+bot);
            }
        }
        
        ServiceBeanCdmUserBot wrappedBot = new ServiceBeanCdmUserBot(bot);
        // Before initialize the bot is only stored; initialize inits it later.
        if (context != null) {
            wrappedBot.init(botName, endpoint, this, context);
        }
        
        bots.add(wrappedBot);
    }
    
    @Override
    public void initialize(ClientGatewayContext context, Object stateToResume) {
        this.context = context;
        this.stateToResume = stateToResume;
        
        gateway.initialize(context, stateToResume);
        
        if (supportsProxyingLpp) {
            proxyingLppServer = new ProxyingLppServer();
            proxyingLppServer.initialize(context, stateToResume);
        }
        
        for (ServiceBeanCdmUserBot bot : bots) {
            bot.init(StringUtils.makeRandomId(8), endpoint, this, context);
        }
    }
    
    @Override
    public Serializable shutdown() {
        gateway.shutdown();
        
        if (proxyingLppServer != null) proxyingLppServer.shutdown();
        
        for (ServiceBeanCdmUserBot bot : bots) {
            bot.shutdown();
        }
        
        // No state is carried into a later initialize.
        return null;
    }
    
    @Override
    public void onPrivateMessage(String userRef, String segment, Object data) {
        gateway.onPrivateMessage(userRef, segment, data);
        
        if (proxyingLppServer != null) proxyingLppServer.onPrivateMessage(userRef, segment, data);
    }
    
    @Override
    public void onPublicMessage(String segment, Object data) {
        gateway.onPublicMessage(segment, data);

        if (proxyingLppServer != null) proxyingLppServer.onPublicMessage(segment, data);
    }

    @Override
    public void onManagementMessage(Object data) {
        // For bot behaviour, forward locally.
        // For simulated clock, forward locally.
        // Otherwise, log and ignore.
        
        if (data instanceof BotBehaviour) {
            // Every bot gets the same behaviour object.
            for (ServiceBeanCdmUserBot bot : bots) {
                bot.setBotParameters((BotBehaviour)data);
            }
        } else if (data instanceof DemoClock) {
            for (ServiceBeanCdmUserBot bot : bots) {
                bot.setClock((DemoClock)data);
            }
        } else {
            // Any other management data is only logged.
            LOG.warning("client ignoring management message "+data);
        }
    }

    /**
     * Endpoint handed to each bot; start and shutdown do nothing because this gateway's own
     * initialize and shutdown drive the lifecycle, and getService goes to the shared
     * ProxyClientGateway.
     */
    private final MontereyNetworkEndpoint endpoint = new MontereyNetworkEndpoint() {
        @Override
        public void start() {}
        
        @Override
        public void shutdown() {}
        
        @Override
        public <T> T getService(Class<T> type, String segment, long serviceCallsTimeoutInMillis) {
            return gateway.getService(type, segment, serviceCallsTimeoutInMillis);
        }
    };
}
