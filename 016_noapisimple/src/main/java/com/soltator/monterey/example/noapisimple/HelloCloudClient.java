package com.soltator.monterey.example.noapisimple;

import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpointImpl;

/**
 * The example's client: joins a running network through a network endpoint (as an external LPP),
 * asks the Helloee of each named segment to say hello, prints the answers and leaves.
 * <pre>
 * HelloCloudClient management-url username password name segment...
 * </pre>
 */
public class HelloCloudClient {

    public static void main(String[] args) throws Exception {
        // Needs the URL, username, password and name, plus at least one segment.
        if (args.length < 5) {
            System.err.println("Usage: HelloCloudClient <management-url> <username> <password> <name> <segment>...");
            System.exit(1);
        }
        MontereyNetworkEndpointImpl endpoint = new MontereyNetworkEndpointImpl();
        endpoint.setManagementNodeUrl(args[0]);
        endpoint.setUsername(args[1]);
        endpoint.setPassword(args[2]);
        endpoint.start();
        try {
            HelloCloudServiceLocator locator = new HelloCloudServiceLocatorImpl(endpoint);
            // From index 4 on, each argument is a segment. The same name, args[3], is sent to each
            // segment.
            for (int i = 4; i < args.length; i++) {
                System.out.println(args[i] + ": " + locator.getService(args[i]).hello(args[3]));
            }
        } finally {
            // Runs in finally, so the endpoint is shut down even if a hello call throws.
            endpoint.shutdown();
        }
    }
}
