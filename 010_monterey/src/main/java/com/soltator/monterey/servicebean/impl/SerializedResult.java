package com.soltator.monterey.servicebean.impl;

import java.io.Serializable;

/**
 * The outcome of a {@link SerializedCall}: the method's result, or the exception it threw; sent
 * back to the caller.
 */
public class SerializedResult implements Serializable {

    private static final long serialVersionUID = -4712030285830391245L;

    public enum ResultType {
        SUCCESS,
        EXCEPTION
    }

    private final ResultType type;
    private final Object result;
    /**
     * The result and the exception are sent as part of this object, so each must itself be
     * Serializable for the send to succeed.
     */
    private final Throwable exception;

    /**
     * Only the field matching the type is set; a SUCCESS may still carry a null result.
     */
    public static SerializedResult success(Object result) {
        return new SerializedResult(ResultType.SUCCESS, result, null);
    }

    public static SerializedResult exception(Throwable exception) {
        return new SerializedResult(ResultType.EXCEPTION, null, exception);
    }

    private SerializedResult(ResultType type, Object result, Throwable exception) {
        this.type = type;
        this.result = result;
        this.exception = exception;
    }

    public ResultType getType() {
        return type;
    }

    public Object getResult() {
        return result;
    }

    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        // Shows only the field that matches the type, so a null result prints as "SUCCESS: null".
        return getClass().getSimpleName()+"["+type+": "+(type == ResultType.SUCCESS ? result : exception)+"]";
    }
}
