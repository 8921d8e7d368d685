package com.soltator.util;

import java.util.logging.Logger;

/**
 * Factories for java.util.logging loggers, plus the project's shared named loggers.
 */
public class Loggers {

    /** Errors reported by nodes and by the logging setup itself. */
    public static final Logger ERRORS = Logger.getLogger("com.soltator.errors");

    /** Diagnostic dumps of a node's state. */
    public static final Logger DIAGNOSTICS = Logger.getLogger("com.soltator.diagnostics");

    /** Periodic memory and CPU usage reports. */
    public static final Logger RESOURCE_USAGE = Logger.getLogger("com.soltator.resourceUsage");

    /** The periodic "i'm alive" message. */
    public static final Logger PERIODIC_HEARTBEAT_LOG = Logger.getLogger("com.soltator.heartbeat");

    /** Markers emitted on request of a script. */
    public static final Logger SCRIPT = Logger.getLogger("com.soltator.script");

    /**
     * Only static members; not to be instantiated.
     */
    private Loggers() {
    }

    public static Logger getLogger(Class<?> clazz) {
        // Same logger that getLoggerForClass returns when called from that class.
        return Logger.getLogger(clazz.getName());
    }

    /**
     * Returns the logger named after the class that calls this method.
     */
    public static Logger getLoggerForClass() {
        // RETAIN_CLASS_REFERENCE is required for getCallerClass; called through a helper, the
        // logger is named after the helper, not its caller.
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        return Logger.getLogger(caller.getName());
    }
}
