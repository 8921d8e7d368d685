/*
 * A service-bean bot that, once init supplies an endpoint, calls hello on the segment's Helloee
 * for each request. init must run before doRequest, because locator stays null until then.
 */
package com.soltator.monterey.example.noapisimple.impl;

import com.soltator.monterey.example.noapisimple.HelloCloudServiceLocatorImpl;
import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpoint;
import com.soltator.monterey.servicebean.api.ServiceBeanBot;

public class HelloCloudBot implements ServiceBeanBot{

    /**
     * At 30 seconds, this overrides the locator's 20-second default.
     */
    private static final int SERVICE_CALL_TIMEOUT_MILLIS = 30 * 1000;

    private HelloCloudServiceLocatorImpl locator;
    
    @Override
	public void init(MontereyNetworkEndpoint endpoint) {
		locator = new HelloCloudServiceLocatorImpl(endpoint);
		locator.setServiceCallsTimeoutInMillis(SERVICE_CALL_TIMEOUT_MILLIS);
  	}
    
    @Override
    public void shutdown() {
    	// do nothing.
    }
    
	/**
	 * The greeting that hello returns is discarded.
	 */
	public void doRequest(String segment) {
		// One call of the segment's Helloee is the bot's request.
		locator.getService(segment).hello(segment);
	}
    
}
