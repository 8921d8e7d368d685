package com.soltator.monterey.network.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.clouds.CloudEnvironmentFixture;
import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.network.bot.parsing.Unparseable;
import com.soltator.monterey.network.control.basic.HeadlessControlClientSession;
import com.soltator.monterey.network.control.basic.WebControlClient;
import com.soltator.monterey.network.control.main.ManagementNodeStarter;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.BotPlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.ProvisionerWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.m.MediationWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.HttpServerException;
import com.soltator.util.web.client.CredentialsConfig;

import com.google.gson.Gson;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Load bots on a management node with HelloCloud deployed (hub LPPs, the bot client gateway) and
 * nodes of the embedded simulator: two bots are rolled out (by node type, and on a given spare), a
 * console session applies a bot script to them, their requests reach the segments' mediator, the
 * demo clock is set and the bots are stopped.
 */
public class LoadBotsTest {

    private static final String DESCRIPTOR = "016_noapisimple/src/main/resources/conf/hellocloud-bots-descriptor.json";
    private static final String ENVIRONMENT = "007_monterey/src/main/resources/conf/simulator-cloud-environment.json";
    private static final CloudProviderAccountAndLocationId LONDON = LocationUtils.toAccountAndLocationId("simulator.london");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ManagementNodeStarter management;
    private HeadlessControlClientSession session;
    private String url;
    private final Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
    private final CredentialsConfig admin = new CredentialsConfig("admin", "password", ControlPlaneWebConstants.HTTP_AUTH.REALM, ControlPlaneWebConstants.HTTP_AUTH.METHOD);

    @Before
    public void startManagementNode() throws Exception {
        // The hostname is set before the management node starts.
        System.setProperty("com.soltator.monterey.hostname", "127.0.0.1");
        File conf = tmp.newFolder("conf");
        for (String name : new String[] {"web.conf", "jmx.conf", "management.conf", "web-users.conf"}) {
            Files.copy(new File("010_monterey/src/main/resources/conf", name).toPath(), conf.toPath().resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        setPort(conf.toPath().resolve("web.conf"), "port");
        setPort(conf.toPath().resolve("jmx.conf"), "jmx.port");
        management = new ManagementNodeStarter(new String[] {"confdir=" + conf, "preferredSocketAddress=127.0.0.1:" + freePort()});
        management.start();
        url = management.getWebApiUrl().toString();
    }

    @After
    public void stop() {
        // The session is shut down while the management node it talks to is still up.
        if (session != null) session.shutdown();
        if (management != null) management.stop();
    }

    @Test
    public void botsConfiguredByScriptLoadTheSegments() throws Exception {
        // Bot rollout is refused with no application deployed, as the second test shows.
        deploy(DESCRIPTOR);
        // Six nodes: TP, MR, LPP and M take four and the first bot takes a fifth, leaving one
        // spare for the second bot.
        done(new ProvisionerWebProxy(url, gson, admin).createNodesAt(6, LONDON));
        PlumberWebProxy plumber = new PlumberWebProxy(url, gson, admin);
        done(plumber.newTp(1, LONDON));
        done(plumber.newMr(1, LONDON));
        done(plumber.newLpp(1, LONDON));
        done(plumber.newM(1, LONDON));

        BotPlumberWebProxy botPlumber = new BotPlumberWebProxy(url, gson, admin);
        final Dmn1NetworkInfoWebProxy info = new Dmn1NetworkInfoWebProxy(url, gson, admin);
        done(botPlumber.newBot(1, LONDON));
        done(botPlumber.newBot(info.getAllSpares(), 1000));
        assertEquals(2, info.getAllBots().size());

        // the console's bot set learns the bots as they come online, and applies a script to them
        Properties preferences = new Properties();
        // These preferences select the web control client and point it at this management node.
        preferences.setProperty("com.soltator.monterey.controlplane", WebControlClient.Factory.EXTENSION_ID);
        preferences.setProperty("com.soltator.monterey.controlplane.url", url);
        preferences.setProperty("com.soltator.monterey.controlplane.username", "admin");
        preferences.setProperty("com.soltator.monterey.controlplane.password", "password");
        session = new HeadlessControlClientSession(preferences);
        session.initialize("bots", new HeadlessControlClientSession.Tool("bots", session));
        // The bot set is null until the session has learned the bots, so the wait checks for null
        // before counting.
        CloudEnvironmentFixture.waitFor(20000, () -> session.getBotSetConfiguration() != null && session.getBotSetConfiguration().getBots().size() == 2);
        BotSetConfiguration<Object, Object> bots = session.getBotSetConfiguration();
        List<String> names = new ArrayList<String>(bots.getBots());
        // Each bot is named exactly and loads one segment, so both segment counters must rise.
        String script = "bot \"" + names.get(0) + "\" { rate = 8; segment \"alice\" { weight = 1; } }\n"
                + "bot \"" + names.get(1) + "\" { rate = 4; segment \"bob\" { weight = 1; } }\n";
        bots.setScriptCandidate(script, null);
        BotScriptHelpers.applyScriptCandidate(session, bots);
        assertEquals(script, bots.getScriptApplied());

        // each bot's requests reach its segment's mediator
        final NodeId mediator = info.getAllMs().iterator().next();
        CloudEnvironmentFixture.waitFor(20000, () -> requests(info, mediator, "alice") > 0 && requests(info, mediator, "bob") > 0);

        // a script the grammar refuses is reported with its place, and the applied one stays
        try {
            // Index 16 is the space before ";" and 17 is the ";" itself.
            bots.setScriptCandidate("bot \"*\" { rate = ; }", null);
            fail("unparseable script accepted");
        } catch (Unparseable.WithRange e) {
            assertEquals("Incompatible token", e.getMessage());
            assertEquals(16, e.getStartIndex());
            assertEquals(17, e.getEndIndex());
        }
        // A parse failure changes only the candidate; the applied script is unchanged.
        assertEquals(script, bots.getScriptApplied());

        CdmClock clock = new CdmClock();
        clock.setRate(60);
        clock.setTimeUtc(1700000000000L);
        botPlumber.setTime(clock);
        CdmClock time = botPlumber.getTime();
        assertEquals(60, time.getRate(), 0);
        // Time may advance between set and get, so the check allows up to an hour past the set
        // time.
        assertTrue(time.getTimeUtc() >= 1700000000000L && time.getTimeUtc() < 1700000000000L + 3600000);

        done(botPlumber.stopBotActivity(info.getAllBots()));
    }

    @Test
    public void botsRefusedWithoutApplicationOrWithoutHubLpps() throws Exception {
        BotPlumberWebProxy botPlumber = new BotPlumberWebProxy(url, gson, admin);
        try {
            botPlumber.newBot(1, LONDON);
            fail("bot rolled out with no application");
        } catch (HttpServerException e) {
            assertTrue(e.toString(), e.toString().contains("No application deployed"));
        }

        // This descriptor deploys an application with no hub LPPs, so the refusal is about
        // satellites, not a missing application.
        deploy("007_monterey/src/main/resources/conf/empty-app-descriptor.json");
        done(new ProvisionerWebProxy(url, gson, admin).createNodesAt(1, LONDON));
        try {
            botPlumber.newBot(new Dmn1NetworkInfoWebProxy(url, gson, admin).getAllSpares(), 1000);
            fail("bot rolled out with no hub LPPs");
        } catch (HttpServerException e) {
            assertTrue(e.toString(), e.toString().contains("Cannot rollout satellite-bots when not using satellites"));
        }
    }

    private void deploy(String descriptor) throws Exception {
        DeploymentWebProxy deployer = new DeploymentWebProxy(url, gson, admin);
        assertTrue(deployer.deployCloudEnvironment(gson.fromJson(read(ENVIRONMENT), CloudEnvironmentDto.class)));
        assertTrue(deployer.deployApplication(gson.fromJson(read(descriptor), MontereyDeploymentDescriptor.class), BundleSet.EMPTY));
    }

    /** the mediator's requests for the segment over the last workrate roll-up */
    private static double requests(Dmn1NetworkInfoWebProxy info, NodeId mediator, String segment) {
        // The report is null before the first roll-up, and the item is null before the segment's
        // first request. Both read as 0 so waitFor keeps polling.
        WorkrateReport report = info.getActivityModel().getWorkrateReport(mediator);
        MediationWorkrateItem item = (report != null) ? (MediationWorkrateItem) report.getWorkrateItem(MediationWorkrateItem.MediationWorkrateItemNames.nameForSegment(segment)) : null;
        return (item != null) ? item.getReceivedRequestCount() : 0;
    }

    private static <T> T done(DmnFuture<T> future) throws Exception {
        // Each task gets 20 s; get is called only once the task is done.
        assertTrue("task not done in time", future.waitForDone(20, TimeUnit.SECONDS));
        return future.get();
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
    }

    private static void setPort(Path file, String key) throws Exception {
        // The same per-line key rewrite as in OsgiStartTest.
        String text = new String(Files.readAllBytes(file), "UTF-8").replaceAll("(?m)^" + key.replace(".", "\\.") + "=.*$", key + "=" + freePort());
        Files.write(file, text.getBytes("UTF-8"));
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
