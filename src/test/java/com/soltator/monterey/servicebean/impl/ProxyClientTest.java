package com.soltator.monterey.servicebean.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.util.exception.RuntimeTimeoutException;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** A service-bean proxy's calls are answered by the responses of its segment, in the order sent. */
public class ProxyClientTest {

    @Test
    public void lateResponseOfATimedOutCallDoesNotAnswerTheNextCall() throws Exception {
        final ProxyClient[] client = new ProxyClient[1];
        final AtomicInteger sent = new AtomicInteger();
        // the first call gets no answer in time; both answers arrive while the second call waits
        ClientGatewayContext context = (ClientGatewayContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ClientGatewayContext.class}, (proxy, m, args) -> {
            if (m.getName().equals("sendMediationRequest") && sent.incrementAndGet() == 2) {
                client[0].onResponse(SerializedResult.success("first"));
                client[0].onResponse(SerializedResult.success("second"));
            }
            return null;
        });
        client[0] = new ProxyClient(context, Callable.class, "proxy1", "alice", 200);
        Callable<?> service = (Callable<?>) Proxy.newProxyInstance(Callable.class.getClassLoader(), new Class<?>[] {Callable.class}, client[0]);
        try {
            service.call();
            fail("first call answered");
        } catch (RuntimeTimeoutException e) {
            // no answer within 200 ms
        }
        assertEquals("second", service.call());
    }
}
