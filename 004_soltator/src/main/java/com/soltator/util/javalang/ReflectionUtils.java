package com.soltator.util.javalang;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ReflectionUtils {

    /**
     * A class, constructor or other member needed to build an object could not be found or used.
     */
    public static class ReflectionNotFoundException extends Exception {
        private static final long serialVersionUID = -7962542196745349311L;

        public ReflectionNotFoundException(String message) {
            super(message);
        }

        public ReflectionNotFoundException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Calls the public constructor of the class whose parameter types are exactly those given.
     * An exception thrown by the constructor itself is rethrown as it is if unchecked.
     */
    public static <T> T invokeConstructor(Class<T> clazz, Class<?>[] paramTypes, Object... args) throws ReflectionNotFoundException {
        Constructor<T> constructor;
        try {
            // getConstructor finds only public constructors whose parameter types match exactly; a
            // constructor taking a supertype is not found.
            constructor = clazz.getConstructor(paramTypes);
        } catch (NoSuchMethodException e) {
            throw new ReflectionNotFoundException("No suitable constructor in "+clazz.getName(), e);
        }
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            // Unwrapped so that callers see the constructor's own unchecked exception. A checked
            // one is wrapped below, with it as the cause.
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw new ReflectionNotFoundException("Constructor of "+clazz.getName()+" failed", e.getCause());
        } catch (InstantiationException e) {
            // For example, an abstract class or an interface.
            throw new ReflectionNotFoundException("Cannot instantiate "+clazz.getName(), e);
        } catch (IllegalAccessException e) {
            throw new ReflectionNotFoundException("Cannot access constructor of "+clazz.getName(), e);
        }
    }
}
