/*
 * Looks up the Helloee instance that serves a given segment string.
 */
package com.soltator.monterey.example.noapisimple;

public interface HelloCloudServiceLocator {
    public Helloee getService(String segment);
}
