package com.soltator.monterey.network.control.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.network.bot.BotSetConfiguration;
import com.soltator.monterey.network.bot.BotScriptHelpers;
import com.soltator.monterey.network.control.basic.HeadlessControlClientSession;
import com.soltator.monterey.network.control.basic.WebControlClient;
import com.soltator.monterey.network.control.deployment.LocationConstraintFactory;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.main.RunningManagementNode;
import com.soltator.monterey.network.control.plane.web.BotPlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.PolicyManagerWebProxy;
import com.soltator.monterey.network.control.plane.web.ProvisionerWebProxy;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.osgi.BundleSet;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A watermark policy over the mediators turns a spare node into a mediator when the load of the
 * bots on the segments passes the pool's high-water mark.
 */
public class WatermarkPolicyGrowthTest {

    /**
     * One 30 s deadline covers both waiting for the bot and waiting for the second mediator.
     */
    private static final long TIMEOUT = 30000;
    private static final CloudProviderAccountAndLocationId LONDON = LocationUtils.toAccountAndLocationId("simulator.london");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private RunningManagementNode management;
    private HeadlessControlClientSession session;

    @Before
    public void start() throws Exception {
        // No deployment happens here, because the test deploys its own environment and the bots
        // descriptor.
        management = new RunningManagementNode(tmp.newFolder("conf"));
    }

    @After
    public void stop() {
        if (session != null) session.shutdown();
        if (management != null) management.stop();
    }

    @Test
    public void addsAMediatorWhenLoadPassesTheMark() throws Exception {
        DeploymentWebProxy deployer = new DeploymentWebProxy(management.url, management.gson, management.admin());
        // Paths are relative to the working directory, so the test must run where these module
        // folders are.
        assertTrue(deployer.deployCloudEnvironment(management.gson.fromJson(read("007_monterey/src/main/resources/conf/simulator-cloud-environment.json"), CloudEnvironmentDto.class)));
        assertTrue(deployer.deployApplication(management.gson.fromJson(read("016_noapisimple/src/main/resources/conf/hellocloud-bots-descriptor.json"), MontereyDeploymentDescriptor.class), BundleSet.EMPTY));
        // one node of each role, a bot, and a spare
        done(new ProvisionerWebProxy(management.url, management.gson, management.admin()).createNodesAt(6, LONDON));
        PlumberWebProxy plumber = new PlumberWebProxy(management.url, management.gson, management.admin());
        // Each role is assigned only after the previous task is done, with up to 20 s per task.
        done(plumber.newTp(1, LONDON));
        done(plumber.newMr(1, LONDON));
        done(plumber.newLpp(1, LONDON));
        done(plumber.newM(1, LONDON));
        done(new BotPlumberWebProxy(management.url, management.gson, management.admin()).newBot(1, LONDON));
        Dmn1NetworkInfoWebProxy info = new Dmn1NetworkInfoWebProxy(management.url, management.gson, management.admin());
        // There is exactly one mediator before the policy exists, so a second one can only come
        // from the policy.
        assertEquals(1, info.getAllMs().size());

        DmnPolicyManager.WatermarkElasticityPolicySpecificConfiguration watermark = new DmnPolicyManager.WatermarkElasticityPolicySpecificConfiguration();
        watermark.nameSuffix = "";
        watermark.nodeType = Dmn1NodeTypes.MEDIATOR;
        watermark.locationConstraint = LocationConstraintFactory.ANYWHERE;
        watermark.basicConfiguration = new BasicWatermarkPolicyConfiguration();
        // Low marks (pool 5, node 10), set against the 20 a second per segment that the bot script
        // applies below.
        watermark.basicConfiguration.mPoolHighWaterMark = 5;
        watermark.basicConfiguration.mNodeHighWaterMark = 10;
        new PolicyManagerWebProxy(management.url, management.gson, management.admin()).create(watermark);

        // the console's bot script sets the load: 20 requests a second on each segment
        Properties preferences = new Properties();
        // These settings select the web control client and point it at this node with the admin
        // login.
        preferences.setProperty("com.soltator.monterey.controlplane", WebControlClient.Factory.EXTENSION_ID);
        preferences.setProperty("com.soltator.monterey.controlplane.url", management.url);
        preferences.setProperty("com.soltator.monterey.controlplane.username", "admin");
        preferences.setProperty("com.soltator.monterey.controlplane.password", "password");
        session = new HeadlessControlClientSession(preferences);
        session.initialize("policy", new HeadlessControlClientSession.Tool("policy", session));
        long end = System.currentTimeMillis() + TIMEOUT;
        while ((session.getBotSetConfiguration() == null || session.getBotSetConfiguration().getBots().size() < 1) && System.currentTimeMillis() < end) Thread.sleep(100);
        BotSetConfiguration<Object, Object> bots = session.getBotSetConfiguration();
        List<String> names = new ArrayList<String>(bots.getBots());
        // A rate of 40 split over two segments of weight 1 each gives 40 × 1/2 = 20 per segment.
        bots.setScriptCandidate("bot \"" + names.get(0) + "\" { rate = 40; segment \"alice\" { weight = 1; } segment \"bob\" { weight = 1; } }\n", null);
        // Load starts only once the candidate script is applied through the session.
        BotScriptHelpers.applyScriptCandidate(session, bots);

        while (info.getAllMs().size() < 2 && System.currentTimeMillis() < end) Thread.sleep(200);
        assertEquals(2, info.getAllMs().size());
    }

    private static <T> T done(DmnFuture<T> future) throws Exception {
        // The task must finish within 20 s; get() then returns its result or throws its failure.
        assertTrue("task not done in time", future.waitForDone(20, TimeUnit.SECONDS));
        return future.get();
    }

    private static String read(String file) throws Exception {
        // Files are read as UTF-8 from paths relative to the working directory.
        return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
    }
}
