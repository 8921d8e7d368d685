/*
 * Greets a name and returns the greeting as a string.
 */
package com.soltator.monterey.example.noapisimple;

public interface Helloee {
	
	public String hello(String name);

}
