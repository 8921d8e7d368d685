/*
 * Keeps one in-process HelloeeImpl per segment, creating it on the first lookup and returning that
 * same instance afterwards.
 */
package com.soltator.monterey.example.noapisimple.impl;

import com.soltator.monterey.example.noapisimple.HelloCloudServiceLocator;
import com.soltator.monterey.example.noapisimple.Helloee;

import java.util.HashMap;
import java.util.Map;

public class HelloCloudLocalServiceLocatorImpl implements HelloCloudServiceLocator {
	
	// just an example
	
	private final Map<String, Helloee> services = new HashMap<String, Helloee>();

	@Override
	public Helloee getService(String segment) {
		Helloee result;
		// Locking the map makes the check-then-put atomic, so two threads asking for a new segment
		// share one instance.
		synchronized (services) {
			result = services.get(segment);
			if (result == null) {
				result = new HelloeeImpl();
				services.put(segment, result);
			}
		}
		return result;
	}

}
