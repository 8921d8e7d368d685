package com.soltator.monterey.machineregistry.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.util.web.HttpServerException;
import com.soltator.util.web.InvalidCredentialsException;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebProxyUtil;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The machine registry web server, started from the shipped conf folder (two machines), hands out
 * both machines, refuses a third request and takes a machine back.
 */
public class MachineRegistryStarterTest {

    private final MachineRegistryStarter starter = new MachineRegistryStarter();
    private final Gson gson = new Gson();

    @Before
    public void start() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a free port. It is not reserved, so another
        // process could take it before the server binds.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The confdir is relative, so the test runs from the repository root. That conf lists two
        // machines.
        starter.start(new MachineRegistryMainArguments(new String[] {"confdir=001_soltator/src/main/resources/conf", "preferredPort=" + port, "preferredSocketAddress=127.0.0.1"}));
    }

    @After
    public void stop() {
        starter.shutdown();
    }

    @Test
    public void leasesBothMachinesRefusesAThirdAndTakesOneBack() throws Exception {
        MachineRegistryWebProxy registry = new MachineRegistryWebProxy(starter.getWebApiUrl(), gson, credentials("password"));
        MontereyMachine first = registry.requestPublicMachine("alice");
        MontereyMachine second = registry.requestAnyMachine("bob");
        assertEquals("127.0.0.1", first.getSshAddress());
        assertEquals("localhost", second.getSshAddress());
        assertEquals(22, first.getSshPort());
        try {
            registry.requestAnyMachine("carol");
            fail("a third machine was handed out");
        } catch (HttpServerException e) {
            assertTrue(e.toString(), e.toString().contains("No available machines"));
        }

        WebProxyUtil web = new WebProxyUtil(starter.getWebApiUrl().toString(), gson, credentials("password"));
        JsonObject allocation = web.query(MachineRegistryWebConstants.DESCRIBE_ALLOCATION_URL, JsonObject.class);
        // Keys are machine descriptions mapped to their owners. The string comparison also fixes
        // the key order the server writes.
        assertEquals("{\"publicAddress=127.0.0.1 sshPort=22\":\"alice\",\"publicAddress=localhost sshPort=22\":\"bob\"}", allocation.get("usedPool").toString());
        assertEquals(0, allocation.getAsJsonArray("freePool").size());

        assertTrue(registry.releaseMachine("alice", first));
        // Alice no longer owns the machine, so the second release returns false.
        assertFalse("released twice", registry.releaseMachine("alice", first));
        assertEquals(first, registry.requestAnyMachine("carol"));
        assertTrue(web.<String>query(MachineRegistryWebConstants.PING_URL, String.class).startsWith("ok at "));
    }

    @Test
    public void refusesWrongPasswordAndUnknownMachine() throws Exception {
        try {
            new MachineRegistryWebProxy(starter.getWebApiUrl(), gson, credentials("wrong")).requestAnyMachine("alice");
            fail("wrong password accepted");
        } catch (InvalidCredentialsException e) {
            // refused, as it should be
        }
        MachineRegistryWebProxy registry = new MachineRegistryWebProxy(starter.getWebApiUrl(), gson, credentials("password"));
        try {
            registry.releaseMachine("alice", MontereyMachine.fromString("127.0.0.9 elsewhere"));
            fail("unknown machine released");
        } catch (HttpServerException e) {
            assertTrue(e.toString(), e.toString().contains("Unknown machine"));
        }
    }

    private static CredentialsConfig credentials(String password) {
        // The realm and method must be the server's own for these credentials to be sent.
        return new CredentialsConfig("admin", password, MachineRegistryWebServer.REALM, MachineRegistryWebServer.METHOD);
    }
}
