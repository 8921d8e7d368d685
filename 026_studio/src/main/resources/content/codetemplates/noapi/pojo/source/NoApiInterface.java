/**
 * The service: its methods are called by the clients, each call served by the segment it names.
 */
public interface ${interfaceName} {

    // TODO declare the service's methods, e.g. String hello(String name);
}
