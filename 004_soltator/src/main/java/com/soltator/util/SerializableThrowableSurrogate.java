package com.soltator.util;

/**
 * Stands in for a throwable whose class the receiving side may not be able to load: it keeps the
 * original class name, message, stack trace and (surrogate) cause, and is made only of JDK types.
 */
public class SerializableThrowableSurrogate extends Exception {

    private static final long serialVersionUID = -2722271440958557207L;

    private final String originalClassName;

    private SerializableThrowableSurrogate(Throwable original) {
        // The cause is converted the same way; a throwable that is its own cause is not followed,
        // so conversion cannot loop on it.
        super(original.getMessage(), (original.getCause() != null && original.getCause() != original) ? makeSerializable(original.getCause()) : null);
        this.originalClassName = original.getClass().getName();
        // Keeps the original stack trace instead of the one from where the surrogate was made.
        setStackTrace(original.getStackTrace());
    }

    /**
     * Returns the throwable itself if it and all its causes are JDK classes (so any receiver can
     * deserialize them), otherwise a surrogate for it.
     */
    public static Throwable makeSerializable(Throwable t) {
        if (t == null || isJdkChain(t)) return t;
        return new SerializableThrowableSurrogate(t);
    }

    private static boolean isJdkChain(Throwable t) {
        for (Throwable c = t; c != null; c = (c.getCause() == c) ? null : c.getCause()) {
            // A null class loader means the bootstrap loader; any class from another loader needs
            // a surrogate.
            if (c.getClass().getClassLoader() != null) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        String message = getLocalizedMessage();
        // Same form as Throwable's toString but with the original class name, e.g.
        // "com.example.Foo: bad input".
        return (message != null) ? originalClassName + ": " + message : originalClassName;
    }
}
