import ${serviceLocatorFqn};

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the service of a segment in this JVM, without the network (e.g. for tests): one
 * instance per segment.
 */
public class ${serviceLocatorLocalImplClassName} implements ${serviceLocatorClassName} {

    private final Map<String, ${interfaceFqn}> services = new HashMap<String, ${interfaceFqn}>();

    @Override
    public ${interfaceFqn} getService(String segment) {
        // The lock makes concurrent first lookups of a segment create only one instance.
        synchronized (services) {
            ${interfaceFqn} result = services.get(segment);
            // The same segment always gets the same instance back.
            if (result == null) {
                result = new ${classFqn}();
                services.put(segment, result);
            }
            return result;
        }
    }
}
