package com.soltator.util.exception;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Collection;
import java.util.concurrent.ExecutionException;

public class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * Throws the given throwable unchecked: runtime exceptions and errors as they are, an
     * {@link InterruptedException} as {@link RuntimeInterruptedException}, anything else wrapped
     * in a {@link RuntimeWrappedException}. Declared to return so callers can write
     * {@code throw ExceptionUtils.throwRuntime(e)}; it never returns.
     */
    public static RuntimeException throwRuntime(Throwable t) {
        if (t instanceof RuntimeException) throw (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        if (t instanceof InterruptedException) throw new RuntimeInterruptedException((InterruptedException) t);
        throw new RuntimeWrappedException(t);
    }

    /**
     * Throws the given throwable wrapped with the message; an {@link InterruptedException} becomes
     * a {@link RuntimeInterruptedException}, an {@link Error} is thrown as it is.
     */
    public static RuntimeException throwRuntime(String message, Throwable t) {
        // Unlike the one-argument form, a RuntimeException is wrapped here too, so the message is
        // never lost.
        if (t instanceof Error) throw (Error) t;
        if (t instanceof InterruptedException) throw new RuntimeInterruptedException(message, (InterruptedException) t);
        throw new RuntimeWrappedException(message, t);
    }

    public static RuntimeException throwRuntime(String message) {
        // A plain RuntimeException, not a RuntimeWrappedException, so unwrapThrowable leaves it as
        // it is.
        throw new RuntimeException(message);
    }

    /**
     * Returns (does not throw) a single runtime exception for the given problems: the only one
     * when there is one, else a wrapper that names them all and carries the first as cause.
     */
    public static RuntimeException toRuntime(Collection<? extends Throwable> exceptions) {
        // A single Error is wrapped too, since this returns a RuntimeException rather than
        // throwing.
        if (exceptions.size() == 1) {
            Throwable t = exceptions.iterator().next();
            if (t instanceof RuntimeException) return (RuntimeException) t;
            if (t instanceof InterruptedException) return new RuntimeInterruptedException((InterruptedException) t);
            return new RuntimeWrappedException(t);
        }
        // Empty input gives the message "0 exceptions: []" and no cause.
        Throwable first = exceptions.isEmpty() ? null : exceptions.iterator().next();
        RuntimeWrappedException result = new RuntimeWrappedException(exceptions.size() + " exceptions: " + exceptions, first);
        for (Throwable t : exceptions) {
            // Compared by identity, so the cause is not also added as suppressed; three problems
            // give one cause and two suppressed.
            if (t != first) result.addSuppressed(t);
        }
        return result;
    }

    /**
     * Strips the wrappers ({@link RuntimeWrappedException}, {@link ExecutionException},
     * {@link InvocationTargetException}, {@link UndeclaredThrowableException}) off the given
     * throwable and returns the first real one.
     */
    public static Throwable unwrapThrowable(Throwable t) {
        Throwable result = t;
        // Stops at the first non-wrapper, at a wrapper without a cause, or at one whose cause is
        // itself. Example: RuntimeWrappedException(ExecutionException(IOException)) yields the
        // IOException.
        while (result.getCause() != null && result.getCause() != result && isWrapper(result)) {
            result = result.getCause();
        }
        return result;
    }

    private static boolean isWrapper(Throwable t) {
        return t instanceof RuntimeWrappedException || t instanceof ExecutionException
                || t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException;
    }
}
