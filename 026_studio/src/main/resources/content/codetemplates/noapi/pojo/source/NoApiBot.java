import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpoint;
import com.soltator.monterey.servicebean.api.ServiceBeanBot;

import ${serviceLocatorFqn};
import ${serviceLocatorImplFqn};

/**
 * A bot, run by an LPP's client gateway: at the rate its bot behaviour asks, it calls the service
 * of one of the segments.
 */
public class ${botClassName} implements ServiceBeanBot {

    private ${serviceLocatorClassName} locator;

    @Override
    public void init(MontereyNetworkEndpoint endpoint) {
        locator = new ${serviceLocatorImplClassName}(endpoint);
    }

    @Override
    public void doRequest(String segment) {
        // A proxy is looked up for each request. Each call through it is served by that segment's
        // service.
        ${interfaceFqn} service = locator.getService(segment);
        // TODO call one of the service's methods, e.g. service.hello(segment);
    }

    @Override
    public void shutdown() {
    }
}
