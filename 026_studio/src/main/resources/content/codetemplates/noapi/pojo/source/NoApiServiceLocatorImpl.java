import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpoint;

/**
 * Looks up the service of a segment through the network: the calls of the returned proxy are
 * served by the segment's service on its mediator.
 */
public class ${serviceLocatorImplClassName} implements ${serviceLocatorClassName} {

    private final MontereyNetworkEndpoint networkEndpoint;

    // The default is 20 s. A change affects only proxies looked up after it, since the value is
    // passed at each lookup.
    private long serviceCallsTimeoutInMillis = 20 * 1000;

    public ${serviceLocatorImplClassName}(MontereyNetworkEndpoint networkEndpoint) {
        // A null endpoint fails here, at construction, rather than at the first lookup.
        if (networkEndpoint == null) throw new NullPointerException("Network-endpoint must not be null");
        this.networkEndpoint = networkEndpoint;
    }

    public void setServiceCallsTimeoutInMillis(long val) {
        this.serviceCallsTimeoutInMillis = val;
    }

    @Override
    public ${interfaceFqn} getService(String segment) {
        return networkEndpoint.getService(${interfaceFqn}.class, segment, serviceCallsTimeoutInMillis);
    }
}
