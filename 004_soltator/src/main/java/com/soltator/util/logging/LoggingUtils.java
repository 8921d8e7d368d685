package com.soltator.util.logging;

import com.soltator.util.Loggers;
import com.soltator.util.exception.KnownRuntimeException;
import com.soltator.util.proc.ThreadStack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * Convenience methods, wrapping the non-trivial java.util.logging initialisation process.
 */
public class LoggingUtils {

    /**
     * Basic plumbing for logging. It is not necessary to use these directly, rather use the methods inside
     * {@link Setup}
     */
    protected LoggingUtils() {
    }

    /** Use to register and manage all handlers in the system. */
    public static final Logger UNIVERSAL_LOGGER = Logger.getLogger("");

    /*
     * Concatenates two logging names into one, with either a '.' or nothing as needed between them. If first is null or
     * empty, the result is just second.
     */
    protected static String append(String first, String second) {
        // A null or empty first yields second unchanged, so "" (the root logger) plus "a.b" gives
        // "a.b"; a trailing dot avoids doubling, so "x." plus "y" gives "x.y", not "x..y".
        if (first == null || first.length() == 0)
            return second;
        else if (first.endsWith("."))
            return first + second;
        else
            return first + "." + second;
    }

    protected static String append(Logger first, String second) {
        // Throws NullPointerException if first is null; the root logger's name "" falls into the
        // empty-name branch above.
        return append(first.getName(), second);
    }

    /**
     * Methods for initialising logging; best of all is to call {@link #setDefault(ClassLoader)} within each
     * executable's main() method
     */
    public static class Setup {

        /**
         * Returns the logging properties - either the custom properties (if specified by java.util.logging.config.file)
         * or the built-in default properties.
         */
        public static InputStream findConfiguration(ClassLoader cl) {
            // The named file is preferred over the classpath resource, but a missing or unreadable
            // file only warns and falls through to the classloader lookup.
            String logPropsFile = System.getProperty("java.util.logging.config.file");
            if (logPropsFile != null) {
                File f = new File(logPropsFile);
                if (f.exists()) {
                    try {
                        return new FileInputStream(f);
                    } catch (FileNotFoundException e) {
                        Loggers.ERRORS.warning("Can't read logging properties file " + logPropsFile + ": " + e);
                        e.printStackTrace();
                    }
                } else {
                    Loggers.ERRORS.warning("Missing logging properties file '" + logPropsFile + "'; using defaults");
                }
            }
            // A null classloader skips the resource lookup and yields null, letting the caller try
            // another loader.
            if (cl != null) {
                URL r = cl.getResource("logging.properties");
                if (r != null) {
                    try {
                        return r.openStream();
                    } catch (IOException e) {
                        Loggers.ERRORS.warning("Can't read logging properties URL " + r + ": " + e);
                        e.printStackTrace();
                        // An unreadable resource returns null at once rather than falling through,
                        // so the caller then tries its own fallback.
                        return null;
                    }
                }
            }
            return null;
        }

        /**
         * Called in the per-process initializer, initialise logging based on defaults: firstly in this order:
         * <ol>
         * <li>The custom properties specified by java.util.logging.config.file (if the file it relates to exists)
         * <li>The built-in properties relative to the given classloader
         * <li>The built-in properties relative to LoggingUtils' classloader
         * </ol>
         * or in their absence, to a console handler at INFO level
         */
        public static void setDefault(ClassLoader cl) {
            // The system-property file is checked again in the second call, so a missing file is
            // warned about twice when neither loader has the resource.
            InputStream optionalInputStream = findConfiguration(cl);
            if (optionalInputStream == null)
                optionalInputStream = findConfiguration(LoggingUtils.class.getClassLoader());
            if (optionalInputStream != null)
                tryFromInputStream(optionalInputStream);
            else {
                // The reset removes every handler before the console one is added, so setDefault
                // never leaves duplicate console output from earlier setup.
                LogManager.getLogManager().reset();
                addConsoleLogger(Level.INFO);
            }
        }

        /**
         * Initialise logging from the given input stream. If the input stream is null, however, nothing is done.
         * 
         * @return true if the input stream was not null and a configuration was read
         */
        public static boolean tryFromInputStream(InputStream optionalInputStream) {
            if (optionalInputStream != null) {
                // The reset clears existing handlers and levels first; readConfiguration then
                // rebuilds them from the stream. The stream is not closed here.
                LogManager.getLogManager().reset();
                // Returns true even when reading fails, since failures are only logged inside
                // forceFromInputStream.
                forceFromInputStream(optionalInputStream);
                return true;
            } else
                return false;
        }

        /**
         * Initialise logging from the given input stream, catching and reporting but not propagating any exceptions.
         */
        public static void forceFromInputStream(InputStream in) {
            try {
                LogManager.getLogManager().readConfiguration(in);
            } catch (Exception e) {
                // Errors go to a logger while the configuration may be half-applied, so this
                // message can itself be lost or printed with default settings.
                Loggers.ERRORS.log(Level.SEVERE, "Error reading log configuration: " + e, e);
            }
        }

        /**
         * Sets the given formatter on every handler of the universal logger.
         */
        public static void forceFormatterEverywhere(Formatter f) {
            // Only root-logger handlers are touched; handlers attached to named loggers keep their
            // formatters.
            for (Handler h : UNIVERSAL_LOGGER.getHandlers()) {
                h.setFormatter(f);
            }
        }

        /**
         * Convenience method to see whether or not external logging configuration is being used, i.e. the system
         * property java.util.logging.config.file is set
         */
        public static boolean isLoggingCustomised() {
            String logPropsFile = System.getProperty("java.util.logging.config.file");
            if (logPropsFile != null) {
                // Unlike findConfiguration, which warns and falls back, a set but missing file is
                // fatal here.
                if (!new File(logPropsFile).exists()) {
                    throw new KnownRuntimeException("Missing or invalid java.util.logging.config.file " + logPropsFile);
                }
                return true;
            }
            return false;
        }

        /**
         * Allows calling class to indicate which level they prefer on the universal logger
         */
        public static void setPreferredLevels(Level level) {
            // This sets the root logger's level only; each handler's own level still filters
            // separately, so a handler at INFO hides FINE records even after this call.
            UNIVERSAL_LOGGER.setLevel(level);
        }

        /** To allow re-configuration of logging */
        public static void removeUniversalHandlers() {
            // Iterates over the array returned by getHandlers, so removing handlers during the
            // loop is safe.
            for (Handler h : UNIVERSAL_LOGGER.getHandlers()) {
                UNIVERSAL_LOGGER.removeHandler(h);
            }
        }

        /**
         * Adds a console handler at the given level, using a one-line formatter.
         */
        public static void addConsoleLogger(Level level) {
            Handler h = new ConsoleHandler();
            h.setFormatter(new SimpleOneLineLogFormatter());
            h.setLevel(level);
            LoggingUtils.UNIVERSAL_LOGGER.addHandler(h);
        }
    }

    public static Logger getLogger(Class<?> clazz) {
        return Logger.getLogger(clazz.getName());
    }
    
    public static Logger getLoggerForClass() {
        // Depth 3 is expected to skip the stack-walking frames and this method, landing on the
        // caller; calling through an extra wrapper would name the wrong class.
        return Logger.getLogger(new ThreadStack().getElementOrUnknownAtDepth(3).getClassName());
    }

    /** Registering loggers, for ease of hacking!! */
    public static class Debugging {
        public static Logger getLogger(String name) {
            Logger l = Logger.getLogger(name);
            register(l, Level.FINE);
            return l;
        }

        public static Logger getLoggerForClass() {
            // Same depth as the outer method, so this must be called directly from the class that
            // wants its logger.
            Logger l = Logger.getLogger(new ThreadStack().getElementOrUnknownAtDepth(3).getClassName());
            register(l, Level.FINE);
            return l;
        }

        /** Returns the old Level, or null if it was not registered. */
        public static Level register(Logger logger, Level level) {
            // A null old level means the logger inherited its level from its parent; passing null
            // back restores that inheritance.
            Level oldLevel = logger.getLevel();
            logger.setLevel(level);
            return oldLevel;
        }

        /** Returns the old Level, or null if it was not registered. */
        public static Level register(Class<?> clazz, Level level) {
            // Uses the canonical name, unlike getLogger(Class), which uses getName; for nested
            // classes these differ ("Outer.Inner" vs "Outer$Inner"), so the levels apply to
            // different loggers. Anonymous classes have no canonical name.
            return register(Logger.getLogger(clazz.getCanonicalName()), level);
        }

        /** Returns the old Level, or null if it was not registered. */
        public static Level register(String category, Level level) {
            return register(Logger.getLogger(category), level);
        }
    }

    public static void logPluginStartup(Logger log, Level level, String name, BundleContext context) {
        // Prints symbolic name and version joined by "_", e.g. "Starting core OSGi bundle
        // com.x.core_1.2.0".
        log.log(level, "Starting " + name + " OSGi bundle " + 
                context.getBundle().getSymbolicName() + "_" + context.getBundle().getVersion());
    }
}
