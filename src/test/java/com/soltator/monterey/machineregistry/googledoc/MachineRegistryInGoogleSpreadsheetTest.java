package com.soltator.monterey.machineregistry.googledoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.machineregistry.InsufficientResourceException;
import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.util.googledoc.GoogleCredentials;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SpreadsheetStandIn;
import standin.StandInHttpServer.Request;
import standin.StandInHttpServer.Response;
import standin.TlsKeystore;

/**
 * Leases and releases rows of the machine-registry worksheet, against the spreadsheet service's
 * stand-in reached as this JVM's HTTP(S) proxy.
 */
public class MachineRegistryInGoogleSpreadsheetTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private SpreadsheetStandIn sheet;
    private TlsKeystore keystore;
    private SSLSocketFactory origSslFactory;

    @Before
    public void startStandIn() throws Exception {
        // The keystore is made for the two host names passed here, and its client socket factory
        // is installed as the JVM default below.
        keystore = new TlsKeystore(new File(tmp.getRoot(), "keystore.jks"), "www.google.com", "spreadsheets.google.com");
        // Port 0 lets the server pick its own port, read back with getPort. Row 0 is free and has
        // every column. Row 1 is owned by "someone" and must never be leased. Row 2 is free and
        // has only a public address.
        sheet = new SpreadsheetStandIn(0, "registry@example.com", "secret", "machines", "registry", Arrays.asList(
                "owner,lastChangeTime,publicAddress,privateAddress,managementNodeHomeDir,networkNodeHomeDir,sshPort",
                ",,127.0.0.1,,/opt/management,/opt/network,2222",
                "someone,yesterday,127.0.0.3,,,,",
                ",,127.0.0.2,,,,"), keystore);
        // Both proxies point at the sheet's server, so every HTTP and HTTPS request the registry
        // makes reaches it, whatever host the request names.
        for (String proxy : new String[] {"http", "https"}) {
            System.setProperty(proxy + ".proxyHost", "127.0.0.1");
            System.setProperty(proxy + ".proxyPort", "" + sheet.getPort());
        }
        // The default factory is JVM-wide, so the original is kept here and restored after each
        // test.
        origSslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(keystore.clientSocketFactory());
    }

    @After
    public void stopStandIn() throws Exception {
        // These properties are JVM-wide; clearing them keeps later tests from routing through a
        // stopped server.
        for (String proxy : new String[] {"http", "https"}) {
            System.clearProperty(proxy + ".proxyHost");
            System.clearProperty(proxy + ".proxyPort");
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(origSslFactory);
        sheet.stop();
    }

    @Test
    public void leasesFreeRowsRefusesWhenNoneLeftAndReleases() throws Exception {
        MachineRegistryInGoogleSpreadsheet registry = new MachineRegistryInGoogleSpreadsheet(new GoogleCredentials("registry@example.com", "secret"), "machines", "registry");
        // A lease writes the owner into the worksheet, and getRows index 0 is the first data row.
        MontereyMachine first = registry.requestPublicMachine("alice");
        assertEquals("127.0.0.1", first.getSshAddress());
        assertEquals(2222, first.getSshPort());
        assertEquals("/opt/management", first.getManagementNodeHomeDir());
        assertEquals("alice", sheet.getRows().get(0).get("owner"));

        // The owned row is skipped. The empty networkNodeHomeDir of row 2 comes back as a default
        // home dir.
        MontereyMachine second = registry.requestAnyMachine("bob");
        assertEquals("127.0.0.2", second.getSshAddress());
        assertEquals("~/monterey-node-node", second.getNetworkNodeHomeDir());
        // Every row now has an owner, so the next lease fails and names the spreadsheet and
        // worksheet as "machines:registry".
        try {
            registry.requestAnyMachine("carol");
            fail("a taken row was leased");
        } catch (InsufficientResourceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No available machines in machines:registry"));
        }

        // Release clears the owner cell to the empty string. A second release by the same owner
        // returns false instead of throwing.
        assertTrue(registry.releaseMachine("alice", first));
        assertEquals("", sheet.getRows().get(0).get("owner"));
        assertFalse("released twice", registry.releaseMachine("alice", first));
        assertEquals(first, registry.requestAnyMachine("carol"));
        try {
            // A machine matching no row throws instead of returning false.
            registry.releaseMachine("carol", MontereyMachine.fromString("127.0.0.9 elsewhere"));
            fail("unknown machine released");
        } catch (RuntimeException e) {
            assertTrue(e.toString(), e.toString().contains("Unknown machine"));
        }
    }

    /**
     * The timeout keeps the test from hanging if the registry retries without limit.
     */
    @Test(timeout = 30000)
    public void givesUpWhenTheServiceKeepsAskingToWait() throws Exception {
        final AtomicInteger listQueries = new AtomicInteger();
        // The server from startStandIn is stopped here; the replacement is the one stopStandIn
        // stops.
        sheet.stop();
        sheet = new SpreadsheetStandIn(0, "registry@example.com", "secret", "machines", "registry", Arrays.asList(
                "owner,publicAddress", ",127.0.0.1"), keystore) {
            @Override
            protected synchronized Response handle(Request request) throws Exception {
                if (request.path.startsWith("/feeds/list/")) {
                    listQueries.incrementAndGet();
                    return new Response(503, "application/vnd.google.gdata.error+xml", "<errors xmlns='http://schemas.google.com/g/2005'><error>"
                            + "<domain>GData</domain><code>serviceUnavailable</code><internalReason>Please wait a bit and try again</internalReason></error></errors>");
                }
                return super.handle(request);
            }
        };
        // Only the port changes, because the proxy host stays 127.0.0.1.
        for (String proxy : new String[] {"http", "https"}) {
            System.setProperty(proxy + ".proxyPort", "" + sheet.getPort());
        }
        try {
            new MachineRegistryInGoogleSpreadsheet(new GoogleCredentials("registry@example.com", "secret"), "machines", "registry").requestAnyMachine("alice");
            fail("a machine was leased from a busy service");
        } catch (RuntimeException e) {
            assertTrue(e.toString(), e.toString().contains("Please wait a bit and try again"));
        }
        // The registry gives up after exactly five list queries.
        assertEquals(5, listQueries.get());
    }

    @Test
    public void refusesBadCredentialAndUnknownWorksheet() throws Exception {
        try {
            new MachineRegistryInGoogleSpreadsheet(new GoogleCredentials("registry@example.com", "wrong"), "machines", "registry").requestAnyMachine("alice");
            fail("bad credential accepted");
        } catch (RuntimeException e) {
            assertTrue(e.toString(), e.toString().contains("Invalid credentials"));
        }
        try {
            new MachineRegistryInGoogleSpreadsheet(new GoogleCredentials("registry@example.com", "secret"), "machines", "nosuchsheet").requestAnyMachine("alice");
            fail("unknown worksheet used");
        } catch (RuntimeException e) {
            assertTrue(e.toString(), e.toString().contains("Worksheet not found"));
        }
        // Neither refused request may have leased row 0.
        assertEquals("", sheet.getRows().get(0).get("owner"));
    }
}
