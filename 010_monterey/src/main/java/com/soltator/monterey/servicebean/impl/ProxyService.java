package com.soltator.monterey.servicebean.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The segment side of a service bean: makes each {@link SerializedCall} on the bean.
 */
public class ProxyService {

    private final Object bean;

    public ProxyService(Object bean) {
        this.bean = bean;
    }

    /**
     * @return the result of the call
     * @throws NoSuchMethodException if the bean has no such (public) method
     * @throws InvocationTargetException wrapping what the method threw
     */
    public Object invoke(SerializedCall call) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Looked up on the bean's runtime class by name and the exact declared parameter types;
        // getMethod finds public methods only, inherited ones included.
        Method method = bean.getClass().getMethod(call.getMethodName(), call.getParameterTypes());
        // An exception thrown by the method arrives wrapped in InvocationTargetException, not as
        // itself.
        return method.invoke(bean, call.getArgs());
    }
}
