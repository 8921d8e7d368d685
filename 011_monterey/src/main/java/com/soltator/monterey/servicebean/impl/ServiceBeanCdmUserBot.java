/*
 * Adapts a ServiceBeanBot to the user-bot framework by turning each mediation request into a
 * doRequest call with the segment id. Whether those calls run on the caller's thread or on a
 * cached thread pool is decided once, at construction, from the bot's class. init hands the
 * endpoint to the bot before initializing the base bot. shutdown stops trading, shuts down the
 * bot, and then interrupts any pooled calls that are still running.
 */
package com.soltator.monterey.servicebean.impl;

import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.bot.AbstractCdmUserBot;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpoint;
import com.soltator.monterey.servicebean.annotation.SupportsMultiThreaded;
import com.soltator.monterey.servicebean.api.ServiceBeanBot;
import com.soltator.util.Loggers;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceBeanCdmUserBot extends AbstractCdmUserBot<Object, Object> {

    private static final Logger LOG = Loggers.getLogger(ServiceBeanCdmUserBot.class);

    private ServiceBeanBot bot;
    private boolean supportMultiThreaded;
    
    /**
     * Creates threads on demand, so requests for a multi-threaded bot can run at the same time;
     * shutdownNow in shutdown interrupts them.
     */
    ExecutorService botMessagingThreadPool = 
        Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return CloudsoftThreadFactory.createThread("ServiceBeanCdmUserBot.makeMediationRequest-Thread-", r, false);
            }
        });
    
    public ServiceBeanCdmUserBot(ServiceBeanBot bot) {
        this.bot = bot;
        this.supportMultiThreaded = deduceIfSupportsMultiThreaded();
    }
    
    /**
     * Scans the public methods, including inherited ones, so any public doRequest overload that
     * carries SupportsMultiThreaded enables the pool; without it, every call runs on the caller's
     * thread.
     */
    private boolean deduceIfSupportsMultiThreaded() {
        boolean supportMultiThreaded = false;
        for (Method method : bot.getClass().getMethods()) {
            if ("doRequest".equals(method.getName()) && method.getAnnotation(SupportsMultiThreaded.class) != null) {
                supportMultiThreaded = true;
                break;
            }
        }
        return supportMultiThreaded;
    }
    
    public void makeMediationRequest(final BotBehaviour.BotSegmentBehaviour<Object> segment, Object appCustomBotParameters) throws InterruptedException {
        try {
            if (supportMultiThreaded) {
                // A pooled request returns at once, and a RuntimeException other than an interrupt
                // thrown inside the task does not reach the warning log below.
                botMessagingThreadPool.execute(new Runnable() {
                        public void run() {
                            try {
                                bot.doRequest(segment.getSegmentId());
                            } catch (RuntimeInterruptedException e) {
                                if (botMessagingThreadPool.isShutdown()) {
                                    // expected once the thread pool has been shut down
                                    LOG.fine("Dropped RuntimeInterruptedException as threadpool has shutdown");
                                }
                            }
                        }
                    });
            } else {
                bot.doRequest(segment.getSegmentId());
            }
        } catch (RuntimeInterruptedException e) {
            throw e;
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Error executing request for "+segment.getSegmentId(), e);
        }
    }

    public void init(String botName, MontereyNetworkEndpoint endpoint, LppClientGateway processor,
            ClientGatewayContext context) {
        // The bot receives its endpoint before the base class is initialized.
        bot.init(endpoint);
        super.initializeBot(botName, processor, context);
    }

    public void shutdown() {
        super.stopTrading();
        bot.shutdown();
        // Interrupting the pooled threads here is why the task's handler treats a
        // RuntimeInterruptedException as expected once the pool is shut down.
        botMessagingThreadPool.shutdownNow();
    }
}
