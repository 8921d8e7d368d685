package com.soltator.monterey.example.noapisimple.impl;

import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.servicebean.api.BeanLppClientGateway;

/**
 * The example's client gateway with its load bot, named as the clientGateway of a deployment
 * descriptor: each LPP (satellite bots included) gets a BeanLppClientGateway that drives one
 * HelloCloudBot, which runs at the rate of the bot behaviour the LPP is sent.
 */
public class HelloCloudBotClientGatewayFactory implements LppClientGatewayFactory {

    @Override
    public LppClientGateway newClientGateway() {
        // A new gateway with its own bot on each call, so LPPs never share a bot.
        BeanLppClientGateway result = new BeanLppClientGateway();
        result.addBot(new HelloCloudBot());
        return result;
    }

    /** as for the proxy client gateway: no state of its own, so checkpoints only */
    @Override
    public LppStateBackup newClientGatewayBackup() {
        return null;
    }
}
