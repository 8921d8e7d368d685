/*
 * Builds a greeting by prefixing the name with "hello, ", so a null name yields "hello, null".
 */
package com.soltator.monterey.example.noapisimple.impl;

import com.soltator.monterey.example.noapisimple.Helloee;

import java.io.Serializable;

public class HelloeeImpl implements Helloee, Serializable {

	private static final long serialVersionUID = 8750002490670537758L;
	

	@Override
	public String hello(String name) {
		return new StringBuilder().append("hello, ").append(name).toString();
	}
	
}
