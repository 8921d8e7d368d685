/*
 * Holds the URL paths, all under ROOT, and the request parameter names shared by the web handler
 * and the client proxy, so both sides agree on them.
 */
package com.soltator.monterey.machineregistry.webserver;

public class MachineRegistryWebConstants {
    
    public static final String ROOT  = "/machineRegistry";
    
    public static final String REQUEST_MACHINE_URL  = ROOT+"/requestMachine";

    public static final String RELEASE_MACHINE_URL  = ROOT+"/releaseMachine";

    public static final String PING_URL  = ROOT+"/ping";

    public static final String DESCRIBE_ALLOCATION_URL  = ROOT+"/describe";

    public static final String ARG_MACHINE = "machine";

    public static final String ARG_USERNAME = "username";

    public static final String ARG_PUBLIC = "public";
}
