/**
 * Looks up the service that serves one segment.
 */
public interface ${serviceLocatorClassName} {
    // The returned service's calls are served by that segment.
    public ${interfaceFqn} getService(String segment);
}
