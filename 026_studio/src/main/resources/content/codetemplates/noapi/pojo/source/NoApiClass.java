/**
 * The service of one segment: one instance per segment, on the mediator that holds it.
 */
public class ${className} implements ${interfaceFqn} {

    // TODO implement the service's methods
}
