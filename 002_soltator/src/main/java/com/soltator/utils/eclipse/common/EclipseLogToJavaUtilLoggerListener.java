package com.soltator.utils.eclipse.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

/** Copies every entry of the Eclipse platform log to a java.util.logging logger. */
public class EclipseLogToJavaUtilLoggerListener implements ILogListener {

    private final Logger logger;

    public EclipseLogToJavaUtilLoggerListener(Logger logger) {
        this.logger = logger;
    }

    /** registers a listener forwarding the platform log to the given logger, and returns it */
    public static EclipseLogToJavaUtilLoggerListener addLogger(Logger logger) {
        EclipseLogToJavaUtilLoggerListener listener = new EclipseLogToJavaUtilLoggerListener(logger);
        Platform.addLogListener(listener);
        return listener;
    }

    public void logging(IStatus status, String plugin) {
        // The prefix is the status's own plugin id, not the plugin argument.
        logger.log(toLevel(status.getSeverity()), "[" + status.getPlugin() + "] " + status.getMessage(), status.getException());
        // Children of a multi-status are logged in turn, depth first, each at its own severity.
        for (IStatus child : status.getChildren())
            logging(child, plugin);
    }

    private static Level toLevel(int severity) {
        switch (severity) {
        case IStatus.ERROR:
            return Level.SEVERE;
        case IStatus.WARNING:
            return Level.WARNING;
        case IStatus.INFO:
            return Level.INFO;
        // OK, CANCEL and any other severity go to FINE, which the default INFO logger level hides.
        default:
            return Level.FINE;
        }
    }
}
