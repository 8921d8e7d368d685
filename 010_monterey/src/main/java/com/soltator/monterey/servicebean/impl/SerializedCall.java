package com.soltator.monterey.servicebean.impl;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A call of a service-bean method, sent as a mediation request to the bean's segment.
 */
public class SerializedCall implements Serializable {

    private static final long serialVersionUID = 2385081946574712740L;

    private final String methodName;
    private final Class<?>[] parameterTypes;
    private final Object[] args;

    public SerializedCall(Method method, Object[] args) {
        this.methodName = method.getName();
        // The parameter types travel with the name so that an overloaded method resolves to the
        // same overload on the segment side.
        this.parameterTypes = method.getParameterTypes();
        // A null args becomes an empty array, so getArgs never returns null and toString prints []
        // for a no-argument call.
        this.args = (args != null) ? args : new Object[0];
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()+"["+methodName+Arrays.toString(args)+"]";
    }
}
