package com.soltator.monterey.servicebean.impl;

import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.exception.RuntimeTimeoutException;
import com.soltator.util.executors.AsyncFuture;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handle for the client-side of a remotely located service bean instance. Implements InvocationHandler
 * so that it can back a {@link java.lang.reflect.Proxy} of the service bean's interface; methods of that
 * interface are sent as mediation requests, other known methods are invoked on this handler.
 */
public class ProxyClient implements InvocationHandler {

    private static final Logger LOG = Loggers.getLogger(ProxyClient.class);

    private final ClientGatewayContext context;
    private final Class<?> type;
    private final String proxyId;
    private final String segment;
    private final long serviceCallsTimeoutInMillis;

    /**
     * The calls still owed a response, oldest first: a segment answers a proxy's calls in the order
     * they were sent, so each response is for the head, even one whose caller has timed out.
     */
    private final Queue<AsyncFuture<Object>> callFutures = new ConcurrentLinkedQueue<AsyncFuture<Object>>();

    public ProxyClient(ClientGatewayContext context, Class<?> type, String proxyId, String segment, long serviceCallsTimeoutInMillis) {
        this.context = context;
        this.type = type;
        this.proxyId = proxyId;
        this.segment = segment;
        this.serviceCallsTimeoutInMillis = serviceCallsTimeoutInMillis;
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        // Interface methods take priority, so a method declared both on the bean interface and on
        // this class (for example toString when the interface declares it) goes to the remote
        // bean.
        if (isMethodOnInterface(m)) {
            return invokeRemotely(m, args);
        } else if (isMethodOnThis(m)) {
            return invokeOnThis(m, args);
        } else {
            throw new IllegalArgumentException("Unknown method " + m.getName() + "(" + Arrays.toString(m.getParameterTypes()) + ") on " + type + " or proxy");
        }
    }

    private synchronized Object invokeRemotely(Method m, Object[] args) throws Throwable {
        // Calls are made one at a time; a late response completes the timed-out call it answers,
        // not this one.
        AsyncFuture<Object> callFuture = new AsyncFuture<Object>();
        callFutures.add(callFuture);
        SerializedCall serializedCall = new SerializedCall(m, args);
        context.sendMediationRequest(proxyId, segment, serializedCall);

        // Waits at most serviceCallsTimeoutInMillis; the future stays queued, so a response after
        // a timeout still completes it.
        try {
            return callFuture.get(serviceCallsTimeoutInMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            LOG.log(Level.WARNING, "Error when executing remote method: method=" + m.getName(), e);
            // Rethrows the remote exception itself so the proxy's caller sees the same exception
            // type as a local call would raise.
            throw e.getCause();
        } catch (InterruptedException ie) {
            LOG.log(Level.WARNING, "Error when executing remote method: method=" + m.getName(), ie);
            throw new RuntimeInterruptedException(ie);
        } catch (TimeoutException t) {
            LOG.log(Level.WARNING, "Timeout when executing remote method after "+TimeUtils.makeTimeString(serviceCallsTimeoutInMillis)+": method=" + m.getName(), t);
            throw new RuntimeTimeoutException(t);
        }
    }

    private Object invokeOnThis(Method m, Object[] args) throws Throwable {
        // Runs against the handler, not the proxy, so equals compares with this ProxyClient rather
        // than with the proxy.
        return m.invoke(this, args);
    }

    /**
     * Completes the pending call with the result or exception carried by the serialized response.
     * 
     * @param data Expected to be an instance of SerializedResult
     */
    public void onResponse(Object data) {
        // A response arriving before any remote call has been made finds callFuture null and
        // fails.
        if (data instanceof SerializedResult) {
            AsyncFuture<Object> callFuture = callFutures.poll();
            if (((SerializedResult) data).getType() == SerializedResult.ResultType.SUCCESS) {
                callFuture.setResult(((SerializedResult) data).getResult());
            } else {
                callFuture.setException(((SerializedResult) data).getException());
            }
        } else {
            throw new IllegalArgumentException("Invalid response type: " + data);
        }
    }

    private boolean isMethodOnInterface(Method m) {
        try {
            // Matches by name and parameter types against the interface's public methods,
            // including inherited ones.
            return type.getMethod(m.getName(), m.getParameterTypes()) != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private boolean isMethodOnThis(Method m) {
        try {
            // Public methods of this handler and of Object, such as equals and hashCode, are
            // served locally.
            return getClass().getMethod(m.getName(), m.getParameterTypes()) != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
