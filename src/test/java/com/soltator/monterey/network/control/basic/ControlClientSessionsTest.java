package com.soltator.monterey.network.control.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.controltool.MenuItemContributions;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.Activator;
import com.soltator.monterey.network.control.legacy.Dmn1MenuContexts;
import com.soltator.monterey.network.control.main.RunningManagementNode;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.web.client.CredentialsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Control-plane sessions as the console makes them, one per control plane it offers: the embedded
 * simulator reached directly or through its own web API, and a remote management node reached
 * through its web API with digest login.
 */
public class ControlClientSessionsTest {

    /**
     * The limit in milliseconds for waitFor. It polls every 100 ms, so this allows about 200
     * polls.
     */
    private static final long TIMEOUT = 20000;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ClassLoadingContext defaultContext;
    private HeadlessControlClientSession session;
    private RunningManagementNode management;
    /**
     * Synchronized so that errors added through the session's onError and read by the test need no
     * further locking.
     */
    private final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void keepDefaults() {
        defaultContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        System.setProperty("com.soltator.monterey.hostname", "127.0.0.1");
    }

    @After
    public void stop() throws Exception {
        // The session is shut down before the management node it talks to.
        if (session != null) session.shutdown();
        if (management != null) management.stop();
        // Stops the activator that startOutsideOsgi starts. It also runs for tests that never
        // started it.
        new Activator().stop(null);
        // startOutsideOsgi replaces the process-wide default context, so it is put back here for
        // the tests that follow.
        ClassLoadingContext.Defaults.setDefaultClassLoadingContext(defaultContext);
        // Both properties are process-wide and would otherwise carry over into later tests.
        System.clearProperty("com.soltator.monterey.simulator.locations");
        System.clearProperty("com.soltator.monterey.preferredWebApiPort");
    }

    @Test
    public void embeddedSimulatorProvisionsNodesFromTheConsoleMenu() throws Exception {
        System.setProperty("com.soltator.monterey.simulator.locations", "simulator.london, simulator.tokyo, simulator.paris");
        Properties preferences = preferences(LocalhostControlClient.Factory.EXTENSION_ID);
        preferences.setProperty("com.soltator.monterey.descriptor", "016_noapisimple/src/main/resources/HelloCloudAppDescriptor.conf");
        startSimulator(preferences);
        assertEquals("local-direct", session.getControlPlaneAccessor().toString());
        assertEquals("HelloCloud", session.getDeploymentDescriptor().getName());
        // simulator.paris is no simulator location: it is left out
        assertEquals("[simulator.london, simulator.tokyo]", locationIds());

        MontereyActiveLocation tokyo = LocationUtils.findLocationById(session.getNetworkInfo().getActiveLocations(), "simulator.tokyo");
        // The setup menu of the nodes context for Tokyo, with Tokyo as the only selected location.
        List<MenuItemContributions.CloudsoftMenuItem> items = session.getControlPlaneAccessor().getMenuContributor()
                .getContributionsAt("nodes-context-menu-setup", new Dmn1MenuContexts.NodesMenuContext(tokyo, null, Collections.singleton(tokyo)));
        MenuItemContributions.CloudsoftMenuAction oneNode = (MenuItemContributions.CloudsoftMenuAction) items.get(0);
        assertEquals("1 Node in Tokyo", oneNode.getLabel());
        // The new node is seen only once the session's network info reports it, hence the wait.
        oneNode.run(ControlClientSession.NullCdmProgressMonitor.instance());
        waitFor(() -> session.getNetworkInfo().getAllNodes().size() == 1);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void embeddedSimulatorAnswersOnItsOwnWebApi() throws Exception {
        // A free port, so the simulator's web API does not clash with anything already listening.
        System.setProperty("com.soltator.monterey.preferredWebApiPort", "" + RunningManagementNode.freePort());
        startSimulator(preferences(LocalhostControlClient.FactoryUsingWebApi.EXTENSION_ID));
        String plane = session.getControlPlaneAccessor().toString();
        assertTrue(plane, plane.startsWith("local-web(http://127.0.0.1:"));
        String url = plane.substring("local-web(".length(), plane.length() - 1);
        assertTrue(new PingWebProxy(url, new CredentialsConfig("admin", "password", ControlPlaneWebConstants.HTTP_AUTH.REALM, ControlPlaneWebConstants.HTTP_AUTH.METHOD)).ping());
        // Without the locations property, the simulator offers all of its locations.
        assertEquals("[simulator.london, simulator.new_york, simulator.tokyo]", locationIds());
    }

    @Test
    public void remoteSessionLogsInWithDigestAndReportsAWrongPassword() throws Exception {
        management = new RunningManagementNode(tmp.newFolder("conf"));
        management.deployEnvironmentAndApp();

        Properties preferences = preferences(WebControlClient.Factory.EXTENSION_ID);
        preferences.setProperty("com.soltator.monterey.controlplane.url", management.url);
        preferences.setProperty("com.soltator.monterey.controlplane.username", "admin");
        preferences.setProperty("com.soltator.monterey.controlplane.password", "wrong");
        startSession(preferences);
        // A wrong password leaves the session invalid. The failure reaches the test only through
        // onError.
        assertFalse(session.isValid());
        assertTrue(errors.toString(), errors.toString().contains("InvalidCredentialsException"));

        // Cleared so that the second attempt is judged only on its own errors.
        errors.clear();
        preferences.setProperty("com.soltator.monterey.controlplane.password", "password");
        startSession(preferences);
        assertTrue(errors.toString(), session.isValid());
        assertEquals("admin @ " + management.url, session.getControlPlaneAccessor().toString());
        assertEquals("dummy.appname", session.getDeploymentDescriptor().getName());
        // These are the locations of the cloud environment that deployEnvironmentAndApp deployed.
        assertEquals("[noop.paris, simulator.london, simulator.tokyo]", locationIds());
    }

    private Properties preferences(String controlPlane) {
        Properties result = new Properties();
        result.setProperty("com.soltator.monterey.controlplane", controlPlane);
        return result;
    }

    private void startSimulator(Properties preferences) throws Exception {
        HeadlessControlClientSession.startOutsideOsgi();
        startSession(preferences);
        assertTrue(errors.toString(), session.isValid());
    }

    private void startSession(Properties preferences) {
        session = new HeadlessControlClientSession(preferences);
        // The tool's onError is the only place session errors are collected for the assertions.
        session.initialize("test", new HeadlessControlClientSession.Tool("test", session) {
            @Override public void onError(String summary, String details, Throwable cause) {
                errors.add(summary + ": " + cause);
            }
        });
    }

    /** the ids of the locations the session has learnt from its control plane (it polls for them) */
    private String locationIds() throws Exception {
        waitFor(() -> !session.getNetworkInfo().getActiveLocations().isEmpty());
        List<String> result = new ArrayList<String>();
        for (MontereyActiveLocation location : session.getNetworkInfo().getActiveLocations()) {
            result.add(location.getLocation().getId());
        }
        // The ids are in the order the session returns the locations.
        return result.toString();
    }

    private interface Check { boolean ok() throws Exception; }

    private static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!check.ok() && System.currentTimeMillis() < end) Thread.sleep(100);
        // The condition is checked once more after the deadline, so one met at the last poll still
        // passes.
        assertTrue("condition not met within " + TIMEOUT + " ms", check.ok());
    }
}
