package com.soltator.monterey.example.noapisimple.impl;

import com.soltator.monterey.example.noapisimple.Helloee;
import com.soltator.monterey.network.api.MediationSegmentService;
import com.soltator.monterey.network.api.MediationSegmentServiceFactory;
import com.soltator.monterey.network.api.SegmentStateBackup;
import com.soltator.monterey.network.api.SenderReference;
import com.soltator.monterey.network.resilience.checkpoint.BasicSegmentStateBackup;
import com.soltator.monterey.servicebean.api.AbstractBeanSegmentService;

/**
 * The example's segment service, named in its deployment descriptor: each segment is served by
 * its own HelloeeImpl, which the network's clients call through Helloee proxies.
 */
public class HelloCloudSegmentServiceFactory implements MediationSegmentServiceFactory {

    @Override
    public MediationSegmentService newSegmentService(String segment) {
        return new AbstractBeanSegmentService<Helloee>() {
            // The segment name is not passed on. Each segment still gets its own HelloeeImpl,
            // because a service and its bean are made per call.
            @Override protected Helloee newBean(String segment) {
                return new HelloeeImpl();
            }
        };
    }

    /**
     * A segment's state is its HelloeeImpl, which no request changes, so a backup keeps the last
     * checkpoint and has nothing to replay.
     */
    @Override
    public SegmentStateBackup newSegmentBackup(String segment) {
        // A new backup for each segment. Only replay is overridden, and it does nothing.
        return new BasicSegmentStateBackup() {
            @Override public void onMediation(SenderReference senderRef, Object data) {
                // hello(name) leaves the state as it is
            }
        };
    }
}
