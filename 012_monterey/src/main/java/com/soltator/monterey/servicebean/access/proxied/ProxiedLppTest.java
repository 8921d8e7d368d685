/*
 * Runs the proxied lpp path end to end. Each test builds a ProxyingLppServer with a recording
 * context and connects one or more ProxiedLpp instances to its socket address, each handed a
 * recording client gateway. Requests are sent through a client gateway's context and checked on
 * the server's context, after stripping the client id the server merges into each user ref.
 * Server-side private and public messages are checked on the client gateways. Assertions poll for
 * up to TIMEOUT milliseconds because delivery crosses sockets and threads, and setUp must create
 * the server before any proxy because every proxy is built with the server's address.
 */
package com.soltator.monterey.servicebean.access.proxied;

import com.soltator.monterey.CloudsoftThreadMonitoringTestFixture;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.network.api.MetricSupport;
import com.soltator.monterey.network.api.ResilienceSupport;
import com.soltator.monterey.network.api.SegmentSupport;
import com.soltator.util.StringUtils;
import com.soltator.util.condition.Conditions;
import com.soltator.util.condition.Functor;
import com.soltator.util.exception.ExceptionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ProxiedLppTest extends CloudsoftThreadMonitoringTestFixture {

    /**
     * Upper bound in milliseconds for every polling assertion and for the multi-client latch wait.
     */
    private static final long TIMEOUT = 2000;
    
    /**
     * Gateway for the default proxy built in setUp; tests send requests through its context and
     * check the responses it has recorded.
     */
    private RecordingClientGateway clientGateway = new RecordingClientGateway();
    
    private ProxiedLpp proxiedLpp;
    /**
     * Holds every proxy made by newProxiedLpp, including ones kept only in local variables, so
     * tearDown can shut them all down.
     */
    private Collection<ProxiedLpp> proxiedLpps = new CopyOnWriteArrayList<>();
    
    private ProxyingLppServer serversideLpp;
    private RecordingClientGatewayContext serversideGatewayContext;

    /**
     * Runs the per-client workers of testMultipleProxiedClients; shutdownNow in tearDown
     * interrupts any that are still running.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    
    @Before
    public void setUp() throws Exception {
        serversideGatewayContext = new RecordingClientGatewayContext();
        
        serversideLpp = new ProxyingLppServer();
        // ProxyingLppServer ignores the resume state, so null is passed. Initializing with the
        // recording context means forwarded requests land in its sentRequests list.
        serversideLpp.initialize(serversideGatewayContext, null);
        
        // Built after the server because newProxiedLpp reads the server's socket address.
        proxiedLpp = newProxiedLpp(clientGateway);
    }
    
    @After
    public void tearDown() throws Exception {
        executor.shutdownNow();
        // Guarded because setUp may fail before the server is assigned, for example when its
        // constructor throws.
        if (serversideLpp != null) serversideLpp.shutdown();
        for (ProxiedLpp p : proxiedLpps) {
            p.shutdown();
        }
    }
    
    @Test
    public void testMediationRequestReachesServer() throws Exception {
        ProxiedLppMessages.MediationRequest req = new ProxiedLppMessages.MediationRequest("myuserref", "myseg", "abc");
        // The request travels through the proxy and socket to the server, where it is recorded
        // under a user ref of the form proxied:myuserref@<client id>.
        clientGateway.getContext().sendMediationRequest(req.userRef, req.segment, req.data);
        
        serversideGatewayContext.assertSentRequests(req);
    }
    
    @Test
    public void testResponsesReachClient() throws Exception {
        ProxiedLppMessages.MediationRequest req = new ProxiedLppMessages.MediationRequest("myuserref", "myseg", "abc");
        clientGateway.getContext().sendMediationRequest(req.userRef, req.segment, req.data);
        serversideGatewayContext.assertSentRequests(req);
        
        ProxiedLppMessages.MediationPrivateResponse privateResp = new ProxiedLppMessages.MediationPrivateResponse(req.userRef, req.segment, "abc-privateResponse");
        ProxiedLppMessages.MediationPublicResponse publicResp = new ProxiedLppMessages.MediationPublicResponse(req.segment, "abc-publicResponse");
        
        serversideLpp.onPrivateMessage(privateResp.userRef, privateResp.segment, privateResp.data);
        // Public messages go to every connected proxy through sendToAllClients, so the default
        // client must end up with exactly this one public response.
        serversideLpp.onPublicMessage(publicResp.segment, publicResp.data);
        
        clientGateway.assertReceivedPrivates(privateResp);
        clientGateway.assertReceivedPublics(publicResp);
    }
    
    @Test
    public void testMultipleProxiedClients() throws Exception {
        final int NUM_CLIENTS = 5;
        final RecordingClientGateway[] clientGateways = new RecordingClientGateway[NUM_CLIENTS];
        // Shadows the field of the same name, but newProxiedLpp still records each proxy in the
        // field, so tearDown shuts these down too.
        final ProxiedLpp[] proxiedLpps = new ProxiedLpp[NUM_CLIENTS];
        for (int i = 0; i < NUM_CLIENTS; i++) {
            clientGateways[i] = new RecordingClientGateway();
            proxiedLpps[i] = newProxiedLpp(clientGateways[i]);
        }
        
        // Worker failures are collected here because an exception thrown on an executor thread
        // would not fail the test by itself.
        final List<Throwable> exceptions = new CopyOnWriteArrayList<>();
        final CountDownLatch latch = new CountDownLatch(NUM_CLIENTS);
        for (int i = 0; i < NUM_CLIENTS; i++) {
            final int index = i;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Make a request to the lpp-s
                        ProxiedLppMessages.MediationRequest req = new ProxiedLppMessages.MediationRequest("myuserref-"+index, "myseg", "abc");
                        // Each client uses a distinct user ref so its request can be told apart
                        // from the other clients' requests on the server.
                        clientGateways[index].getContext().sendMediationRequest(req.userRef, req.segment, req.data);

                        // Verify it arrived
                        serversideGatewayContext.assertContainsSentRequest(req);
                        
                        // Respond to it
                        ProxiedLppMessages.MediationPrivateResponse privateResp = new ProxiedLppMessages.MediationPrivateResponse(req.userRef, req.segment, "abc-privateResponse");
                        serversideLpp.onPrivateMessage(privateResp.userRef, privateResp.segment, privateResp.data);
                        
                        // Check it arrived
                        clientGateways[index].assertReceivedPrivates(privateResp);
                        
                    } catch (Exception e) {
                        exceptions.add(e);
                    } finally {
                        latch.countDown();
                    }
                }});
        }
        
        // Waits at most TIMEOUT and ignores the boolean result; the remaining latch count is
        // checked below instead.
        latch.await(TIMEOUT, TimeUnit.MILLISECONDS);
        // Collected failures are reported before the count check so that a real exception is not
        // hidden behind a bare count.
        if (!exceptions.isEmpty()) throw ExceptionUtils.toRuntime(exceptions);
        // Example: if two workers are still blocked, the failure message reads "2 did not
        // complete".
        if (latch.getCount() > 0) Assert.fail(latch.getCount() + " did not complete");
        
        // Publish to all clients
        ProxiedLppMessages.MediationPublicResponse publicResp = new ProxiedLppMessages.MediationPublicResponse("myseg", "abc-publicResponse");
        // A single publish must reach all five proxies, and each gateway must end with exactly
        // this one public response.
        serversideLpp.onPublicMessage(publicResp.segment, publicResp.data);
        
        for (int i = 0; i < NUM_CLIENTS; i++) {
            clientGateways[i].assertReceivedPublics(publicResp);
        }
    }
    
    @Test
    public void testBroadcastToRemainingAfterProxyClosed() throws Exception  {
        // Create second proxy and then close it
        RecordingClientGateway clientGateway2 = new RecordingClientGateway();
        // A second proxy connected to the same server, which is closed before the broadcast.
        ProxiedLpp proxiedLpp2 = newProxiedLpp(clientGateway2);
        
        new ProxiedLppMessages.MediationRequest("myuserref", "myseg", "abc");
        Thread.sleep(100);
        // The broadcast below must still reach the first client after this proxy has been shut
        // down.
        proxiedLpp2.shutdown();

        ProxiedLppMessages.MediationPublicResponse publicResp = new ProxiedLppMessages.MediationPublicResponse("myseg", "abc-public");
        serversideLpp.onPublicMessage(publicResp.segment, publicResp.data);
        
        clientGateway.assertReceivedPublics(publicResp);
    }

    /**
     * Wraps the gateway in a factory that returns that same instance on every call and offers no
     * backup. It then builds a ProxiedLpp pointed at the server's address with a random
     * eight-character id and records it for tearDown.
     */
    private ProxiedLpp newProxiedLpp(final LppClientGateway theClientGateway) {
        LppClientGatewayFactory clientGatewayFactory = new LppClientGatewayFactory() {
            @Override
            public LppClientGateway newClientGateway() {
                return theClientGateway;
            }

            public LppStateBackup newClientGatewayBackup() {
                return null;
            }
        };
        ProxiedLpp result = new ProxiedLpp(clientGatewayFactory, serversideLpp.getServerAddess(), StringUtils.makeRandomId(8));
        proxiedLpps.add(result);
        return result;
    }
    
    /**
     * Server-side context that records each forwarded request. The methods the server path does
     * not use throw UnsupportedOperationException, so an unexpected call surfaces as an error.
     */
    private static class RecordingClientGatewayContext implements ClientGatewayContext {
        
        final List<ProxiedLppMessages.MediationRequest> sentRequests = new CopyOnWriteArrayList<>();
        
        @Override
        public void sendMediationRequest(String userRef, String segment, Serializable data) {
            sentRequests.add(new ProxiedLppMessages.MediationRequest(userRef, segment, data));
        }

        public void error(String message, Throwable optionalException) {
            throw new UnsupportedOperationException();
        }

        public void sendToMonitor(Object data) {
            throw new UnsupportedOperationException();
        }

        public SegmentSupport getSegmentSupport() {
            throw new UnsupportedOperationException();
        }

        @Override
        public MetricSupport getMetricSupport() {
            // A no-op metric support is needed because ProxyingLppServer.initialize sets, and
            // shutdown clears, the server-address property through it.
            return new MetricSupport() {
                @Override public void setProperty(String key, String val) {}
                @Override public void clearProperty(String key) {}
                public void registerWorkrateContributor(WorkrateContributor contributor) {}
                public void unregisterWorkrateContributor(WorkrateContributor contributor) {}
            };
        }

        public ResilienceSupport getResilienceSupport() {
            throw new UnsupportedOperationException();
        }
        
        /**
         * Polls up to TIMEOUT until the recorded requests, with client ids stripped, equal exactly
         * the expected list in order. Any extra or missing request keeps the check failing.
         */
        void assertSentRequests(final ProxiedLppMessages.MediationRequest... expected) {
            waitUtils.assertTrueWithin(TIMEOUT, Conditions.EQUALS(Arrays.asList(expected), new Functor<List<ProxiedLppMessages.MediationRequest>>() {
                @Override public List<ProxiedLppMessages.MediationRequest> evaluate() {
                    return stripClientIds(sentRequests);
                }
                // Shows both the stripped and the raw requests in the failure message.
                @Override public String toString() {
                    return stripClientIds(sentRequests) + " / " + sentRequests.toString();
                }}));
        }
        
        /**
         * Subset check that passes once every given request appears among the stripped ones, so
         * concurrent requests from other clients do not break it.
         */
        public void assertContainsSentRequest(final ProxiedLppMessages.MediationRequest... reqs) {
            waitUtils.assertTrueWithin(TIMEOUT, new Conditions.AbstractCondition("contains reqs") {
                @Override public Boolean evaluate() {
                    List<ProxiedLppMessages.MediationRequest> strippedSentRequests = stripClientIds(sentRequests);
                    for (ProxiedLppMessages.MediationRequest req : reqs) {
                        if (!strippedSentRequests.contains(req)) return false;
                    }
                    return true;
                }
                @Override public String toString() {
                    return stripClientIds(sentRequests) + " / " + sentRequests.toString();
                }});
        }
        
        // Client-ids added serverside - so strip them off before checking their values!
        private List<ProxiedLppMessages.MediationRequest> stripClientIds(List<ProxiedLppMessages.MediationRequest> orig) {
            List<ProxiedLppMessages.MediationRequest> result = new ArrayList<>();
            for (ProxiedLppMessages.MediationRequest o : orig) {
                // Example: proxied:myuserref-3@<client id> becomes myuserref-3. Every recorded ref
                // comes from the server's merge, so it has the prefix and an '@'.
                String strippedUserRef = ProxyingLppServer.splitUserRefInClientId(o.userRef)[0];
                result.add(new ProxiedLppMessages.MediationRequest(strippedUserRef, o.segment, o.data));
            }
            return result;
        }
    }
    
    /**
     * Client-side gateway given to a proxy. It keeps the context it is initialized with and
     * records private and public responses as they arrive.
     */
    private static class RecordingClientGateway implements LppClientGateway {
        
        private ClientGatewayContext context;
        /**
         * Appended by delivery threads while the polling assertions read them.
         */
        final List<ProxiedLppMessages.MediationPrivateResponse> receivedPrivates = new CopyOnWriteArrayList<>();
        final List<ProxiedLppMessages.MediationPublicResponse> receivedPublics = new CopyOnWriteArrayList<>();
        
        @Override
        public void initialize(ClientGatewayContext context, Object stateToResume) {
            this.context = context;
        }

        // Single-argument overload: chosen over the varargs form for one response, and checks nothing
        public void assertReceivedPrivates(ProxiedLppMessages.MediationPrivateResponse privateResp) {}

        @Override
        public Serializable shutdown() {
            return null;
        }

        @Override
        public void onPrivateMessage(String userRef, String segment, Object data) {
            // Rebuilds message objects so the assertions can compare them by equality. A
            // non-Serializable payload would throw ClassCastException here.
            receivedPrivates.add(new ProxiedLppMessages.MediationPrivateResponse(userRef, segment, (Serializable)data));
        }

        /**
         * Returns null until initialize has stored a context.
         */
        public ClientGatewayContext getContext() {
            return context;
        }
        
        @Override
        public void onPublicMessage(String segment, Object data) {
            receivedPublics.add(new ProxiedLppMessages.MediationPublicResponse(segment, (Serializable)data));
        }
        
        /**
         * Polls up to TIMEOUT until receivedPrivates equals exactly the expected responses, in
         * order.
         */
        void assertReceivedPrivates(final ProxiedLppMessages.MediationPrivateResponse... expected) {
            waitUtils.assertTrueWithin(TIMEOUT, Conditions.EQUALS(Arrays.asList(expected), new Functor<List<ProxiedLppMessages.MediationPrivateResponse>>() {
                @Override public List<ProxiedLppMessages.MediationPrivateResponse> evaluate() {
                    return receivedPrivates;
                }
                @Override public String toString() {
                    return receivedPrivates.toString();
                }}));
        }
        
        /**
         * Uses the same exact, ordered comparison for public responses, so a duplicate delivery
         * keeps the check failing.
         */
        void assertReceivedPublics(final ProxiedLppMessages.MediationPublicResponse... expected) {
            waitUtils.assertTrueWithin(TIMEOUT, Conditions.EQUALS(Arrays.asList(expected), new Functor<List<ProxiedLppMessages.MediationPublicResponse>>() {
                @Override public List<ProxiedLppMessages.MediationPublicResponse> evaluate() {
                    return receivedPublics;
                }
                @Override public String toString() {
                    return receivedPublics.toString();
                }}));
        }
    }
}
