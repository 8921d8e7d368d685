/*
 * Creates simulator networks by saving and running a headless OSGi launch configuration, and shuts
 * them down by terminating the matching launch. newNetwork turns the account and environment into
 * JVM system properties, computes the bundle set by walking OSGi dependencies from fixed roots,
 * launches on the UI thread, waits for the launch console, and scrapes the management URL from it
 * through a pattern listener. Each configuration is tagged with a network id attribute, which
 * findLaunch matches on when shutdownNetwork runs. Created summaries and mementos are kept in two
 * concurrent maps keyed by that id.
 */
package com.soltator.monterey.studio.clouds.simulator;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.MontereyNetworkSummaryImpl;
import com.soltator.monterey.clouds.NetworkId;
import com.soltator.monterey.clouds.basic.DeploymentUtils;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.utils.eclipse.common.EclipseOsgiHelpers;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.BundleSpecification;
import org.eclipse.osgi.service.resolver.ExportPackageDescription;
import org.eclipse.osgi.service.resolver.HostSpecification;
import org.eclipse.osgi.service.resolver.ImportPackageSpecification;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.PluginRegistry;
import org.eclipse.pde.launching.OSGiLaunchConfigurationInitializer;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IPatternMatchListener;
import org.eclipse.ui.console.PatternMatchEvent;
import org.eclipse.ui.console.TextConsole;

/**
 * Spawns new simulator networks as headless OSGi launches.
 */
public class SimulatorDeploymentService implements DeploymentService {

    private static final Logger LOG = Loggers.getLogger(SimulatorDeploymentService.class);

    /**
     * Maximum heap for every simulator JVM, appended as -Xmx after all -D options in the VM
     * argument string.
     */
    private static final String VM_ARG_XMX = "512m";

    /**
     * Both maps are written only at the end of newNetwork, after the management URL has been
     * found, so a launch that fails earlier leaves no entry in either.
     */
    private final Map<NetworkId, MontereyNetworkSummary> networkSummaries = new ConcurrentHashMap<NetworkId, MontereyNetworkSummary>();
    private final Map<NetworkId, SimulatorCustomNetworkMemento> networkStates = new ConcurrentHashMap<NetworkId, SimulatorCustomNetworkMemento>();

    @Override
    public boolean hasSpareCapacity() {
        // Unconditionally true; no limit is placed on how many simulator launches may run.
        return true;
    }

    @Override
    public ProvisioningConfigDto getProvisioningConfig(CloudAccount account) {
        // Every account gets a config over an empty Properties; the account argument is not
        // consulted.
        return new ProvisioningConfigDto(new Properties());
    }

    /**
     * Blocks until the simulator's management URL is scraped: up to about 30 seconds for the
     * console to appear, then up to 30 more for the URL, with an unchecked exception on either
     * timeout or on interruption. CoreException from the launch framework is rethrown unchecked,
     * and MalformedURLException, an IOException, surfaces if the scraped text is not a valid URL.
     */
    @Override
    public CloudNetworkCustomMemento newNetwork(MontereyLocation primaryLocation, CloudAccount primaryAccount, CloudEnvironment cloudEnvironment)
            throws IOException {
        // The primary account's provider properties supply the preferred hostname and web API port
        // used below.
        SimulatorAccountConfig conf = new SimulatorAccountConfig(primaryAccount.getCloudAccountMemento().getProviderProperties());

        List<UserCredentialsConfig> webUsersCredentials = cloudEnvironment.getCloudEnvironmentMemento().getWebCredentials();
        // The web users file's path is handed to the simulator as a system property, while the
        // admin credential goes into the returned summary.
        File webUsersConfFile = DeploymentUtils.toEncryptedWebUsersConfFile(webUsersCredentials);
        CredentialsConfig webApiAdminCredentials = DeploymentUtils.findWebApiAdminCredential(webUsersCredentials);

        // A new id per call; it names the configuration and is stored as its network id attribute.
        NetworkId networkId = NetworkId.Factory.newId();
        LOG.info("Creating new monterey network " + networkId);
        
        String configName = "Simulator of network " + networkId;
        
        Collection<String> targetBundles = deduceOsgiTargetBundlesForLaunchConfiguration();

        Map<String, String> propertiesMap = new HashMap<String, String>();
        // osgi.noShutdown keeps the framework running after startup and eclipse.ignoreApp skips
        // starting an Eclipse application, so the simulator runs as bundles in a headless
        // framework.
        propertiesMap.put("osgi.noShutdown", "true");
        propertiesMap.put("eclipse.ignoreApp", "true");
        String preferredHostname = conf.getPreferredHostname();
        // A null or empty hostname adds no property, matching the getter's rule that such values
        // mean use the default.
        if (preferredHostname!=null && preferredHostname.length()>0) {
            propertiesMap.put(CloudsoftSystemProperties.HOSTNAME.getPropertyName(), preferredHostname);
        }
        // The port is always passed, as its decimal string, whatever value the account config
        // holds.
        propertiesMap.put(CloudsoftSystemProperties.PREFERRED_WEB_API_PORT.getPropertyName(), Integer.toString(conf.getMontereyWebApiPort()));
        propertiesMap.put(CloudsoftSystemProperties.CONTROL_PLANE_WEB_USERS_FILE.getPropertyName(), webUsersConfFile.getPath());
        
        try {
            ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
            ILaunchConfigurationType type = manager.getLaunchConfigurationType(HeadlessLaunchConfigurationDelegate.HEADLESS_LAUNCH_CONFIGURATION_TYPE_ID);
            ILaunchConfiguration[] configurations = manager.getLaunchConfigurations(type);
            // An existing configuration of this type with the same name is deleted before a new
            // one is created; only the first match is removed.
            for (int i=0; i<configurations.length; i++) {
                ILaunchConfiguration configuration = configurations[i];
                if (configuration.getName().equals(configName)) {
                    configuration.delete();
                    break;
                }
            }

            // A null container makes the working copy a local configuration rather than one stored
            // as a project file.
            ILaunchConfigurationWorkingCopy workingCopy = type.newInstance(null, configName);

            // Starts from any VM arguments the new working copy already holds and appends each
            // entry as -D<name>=<value> on its own line, in HashMap order, then the heap option
            // last.
            StringBuilder propertiesBuffer = new StringBuilder(workingCopy.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ""));
            for (Map.Entry<String, String> entry : propertiesMap.entrySet()) {
                // Separator only between entries, so an empty starting buffer yields no leading
                // blank line.
                if (propertiesBuffer.length() > 0) {
                    propertiesBuffer.append(System.getProperty("line.separator"));
                }
                propertiesBuffer.append("-D" + entry.getKey() + "=" + entry.getValue());
            }
            // The map always holds at least four entries, so the heap option always lands on its
            // own line.
            if (propertiesBuffer.length() > 0) {
                propertiesBuffer.append(System.getProperty("line.separator"));
            }
            propertiesBuffer.append("-Xmx" + VM_ARG_XMX);
            String properties = propertiesBuffer.toString();

            StringBuilder argumentsBuffer = new StringBuilder(workingCopy.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, ""));
            if (argumentsBuffer.length() > 0) {
                argumentsBuffer.append(System.getProperty("line.separator"));
            }
            // -clean discards cached framework state, -console opens the OSGi console, and
            // -consoleLog also sends log output to standard output, which appears in the launch
            // console.
            argumentsBuffer.append("-clean -console -consoleLog");
            String arguments = argumentsBuffer.toString();

            // The initializer sets default OSGi launch attributes; the setAttribute calls after it
            // overwrite those defaults, so they must come later.
            new OSGiLaunchConfigurationInitializer().initialize(workingCopy);
            
            // Names are joined with commas; the TreeSet from the deduce step keeps them sorted,
            // and one entry carries its suffix from activationConfigs.
            workingCopy.setAttribute("target_bundles", StringUtils.join(targetBundles, ","));

            // Empty workspace bundle list, automatic addition off and default auto-start off, so
            // only the computed target bundles and their own settings apply.
            workingCopy.setAttribute("workspace_bundles", "");
            workingCopy.setAttribute("automaticAdd", false);
            workingCopy.setAttribute("default_auto_start", false);

            workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, properties);
            workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, arguments);
            // This attribute is the link findLaunch matches on during shutdown.
            workingCopy.setAttribute(HeadlessLaunchConfigurationDelegate.NETWORK_ID_ATTRIBUTE_NAME, networkId.getId());

            final ILaunchConfiguration configuration = workingCopy.doSave();
            // Launching goes through the workbench display's syncExec, so it runs on the UI thread
            // and this thread waits for it to return before polling for the console.
            PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
                public void run() {
                    DebugUITools.launch(configuration, ILaunchManager.RUN_MODE);
                }
            });

            // grab the newly created console
            IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
            // The console is matched by the prefix '<configName> [<type name>]'; startsWith
            // accepts any further text the console name carries after it.
            String lookFor = configName+" ["+type.getName()+"]";
            IOConsole theConsole = null;
            try {
                // Up to 30 passes a second apart; the check comes before the sleep, so i equals
                // the seconds already waited, and the labeled break leaves both loops on the first
                // match.
                find_console_loop: for (int i=0; i<30; i++) {
                    // FIXME Would be better to support the IConsoleListener so we don't need to keep iterating
                    for (IConsole console : consoleManager.getConsoles()) {
                        if (console.getName().startsWith(lookFor)) {
                            theConsole = (IOConsole) console;
                            break find_console_loop;
                        }
                    }
                    LOG.info("Could not find a console called '"+lookFor+"' after "+i+" seconds");
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                // Interruption becomes an unchecked exception before either map is written.
                throw ExceptionUtils.throwRuntime(e);
            }

            // After 30 misses theConsole is still null, which ends the call here with nothing
            // recorded.
            if (theConsole==null) throw ExceptionUtils.throwRuntime(new Exception("Could not find a console called '"+lookFor+"'"));
            
            LOG.fine("Found the console - full name is "+theConsole.getName());
            
            // Waits up to about another 30 seconds for the start message to appear in this
            // console.
            String managementUrl = extractManagementNodeUrlFromConsoleOutput(theConsole);
            MontereyNetworkSummary networkSummary = new MontereyNetworkSummaryImpl(networkId, new URL(managementUrl), webApiAdminCredentials);
            // Node references are null; the memento carries only the summary.
            SimulatorCustomNetworkMemento networkState = new SimulatorCustomNetworkMemento(networkSummary, null, null);
            networkSummaries.put(networkId, networkSummary);
            networkStates.put(networkId, networkState);
            LOG.info("Created new monterey network: "+networkSummary);

            // The returned memento is the same instance stored in networkStates.
            return networkState;
        } catch (CoreException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    /**
     * Builds the sorted set of bundle symbolic names for target_bundles: fixed roots plus
     * installed org.eclipse.equinox bundles other than p2, each expanded with its dependency
     * closure, then the simulator bundle's plain name swapped for its suffixed entry.
     */
    private Collection<String> deduceOsgiTargetBundlesForLaunchConfiguration() {
        Collection<String> result = new TreeSet<String>();

        final Collection<String> coreBundles = new ArrayList<String>();
        coreBundles.addAll(Arrays.asList("com.soltator.monterey.management.simulator.osgi", "org.eclipse.osgi", "org.eclipse.ui", "javax.servlet", "org.mortbay.jetty.server", "org.mortbay.jetty.util", "com.soltator.monterey.eclipse", "com.soltator.monterey.management.tool.swt"));

        final Map<String, String> activationConfigs = Collections.singletonMap("com.soltator.monterey.management.simulator.osgi", "@4:true");

        // false requests all models, not only enabled ones, so disabled equinox bundles are also
        // added as roots.
        for (IPluginModelBase model : PluginRegistry.getAllModels(false)) {
            String symbolicName = model.getBundleDescription().getSymbolicName();
            // For example org.eclipse.equinox.common is added while org.eclipse.equinox.p2.core is
            // skipped.
            if (symbolicName.startsWith("org.eclipse.equinox") && !symbolicName.startsWith("org.eclipse.equinox.p2")) {
                coreBundles.add(symbolicName);
            }
        }
        for (String name : coreBundles) {
            LOG.fine("Adding root bundle "+name);
            BundleDescription bundleDescription = EclipseOsgiHelpers.findBundleDescription(name);
            // A root with no bundle description found is skipped, leaving only the fine log above.
            if (bundleDescription!=null) {
                addBundleAndDependencies(result, bundleDescription);
            }
        }

        // Each activation entry replaces the plain name: remove it, warn if it was absent, then
        // add name plus suffix, so the set never holds both forms of that bundle.
        for (Map.Entry<String, String> entry : activationConfigs.entrySet()) {
            boolean removed = result.remove(entry.getKey());
            if (!removed) {
                LOG.warning("Missing expected bundle target "+entry.getKey()+"; adding "+entry.getKey()+entry.getValue());
            }
            result.add(entry.getKey()+entry.getValue());
        }
        
        return result;
    }

    /**
     * Registers a listener for the web server start message and waits on its latch in one-second
     * slices, logging each miss, for at most 30 seconds; the result is the text the listener
     * captured.
     */
    private String extractManagementNodeUrlFromConsoleOutput(IOConsole console) {
        ManagementUrlPatternMatchListener managementUrlPatternMatchListener = new ManagementUrlPatternMatchListener(console );
        console.addPatternMatchListener(managementUrlPatternMatchListener);
        try {
            boolean success = false;
            // Counting from 1 makes each log report the seconds already waited.
            for (int i=1; i<=30; i++) {
                success = managementUrlPatternMatchListener.await(1, TimeUnit.SECONDS);
                if (success) break;
                LOG.info("Not discovered URL in '"+console.getName()+"' after "+i+" seconds");
            }
            if (!success) throw ExceptionUtils.throwRuntime("Could not discover the URL of the new simulator network");
            return managementUrlPatternMatchListener.getUrl();
        } catch (InterruptedException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    /**
     * Scrapes the management node URL: the rest of the console line following the web server start message.
     */
    private static final class ManagementUrlPatternMatchListener implements IPatternMatchListener {
        /**
         * A count of one, released by the first successful match; after that, await returns true
         * at once.
         */
        private final CountDownLatch gate = new CountDownLatch(1);
        private final IOConsole finalConsole;
        /**
         * Written in matchFound before countDown and read by getUrl only after await returns true;
         * the latch's memory guarantees make the value visible to the waiting thread.
         */
        private String url;
        
        private ManagementUrlPatternMatchListener(IOConsole finalConsole) {
            this.finalConsole = finalConsole;
        }
        public void connect(TextConsole console) {}
        public void disconnect() {}
        /**
         * No regex flags and no line qualifier, so the pattern is matched as a plain regular
         * expression against the console document.
         */
        public int getCompilerFlags() {
            return 0;
        }
        public String getLineQualifier() {
            return null;
        }
        public String getPattern() {
            return "started web server, on ";
        }
        public void matchFound(PatternMatchEvent event) {
            try {
                IDocument document = finalConsole.getDocument();
                IRegion line = document.getLineInformationOfOffset(event.getOffset());
                int urlBeginsAtOffset = event.getOffset() + event.getLength();
                int charactersInLineBeforeUrl = urlBeginsAtOffset - line.getOffset();
                int lengthOfUrl = line.getLength() - charactersInLineBeforeUrl;
                String match = document.get(urlBeginsAtOffset, lengthOfUrl);
                LOG.fine("ManagementUrlPatternMatchListener.matchFound triggered: "+match);
                this.url = match;
                gate.countDown();
            } catch (BadLocationException e) {
                e.printStackTrace();
            }
        }
        public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
            return gate.await(timeout, unit);
        }
        public String getUrl() {
            return url;
        }
    }

    /**
     * Recursively adds the bundle and it's bundle dependencies to the given collection of bundle
     * names.
     * 
     * @param bundles the collection to add to
     * @param bundleDesc the bundle to add
     */
    public void addBundleAndDependencies(Collection<String> bundles, BundleDescription bundleDesc) {
        if (bundleDesc == null) {
            throw new IllegalArgumentException("bundleDesc must not be null");
        }

        String bundleName = bundleDesc.getSymbolicName();

        // This check ends recursion on cycles and shared dependencies: each name is added before
        // its dependencies are walked, so a path back to it returns here.
        if (bundles.contains(bundleName)) {
            return;
        }

        LOG.fine("Adding "+bundleName+" to dependencies");
        bundles.add(bundleName);

        for (BundleSpecification requiredBundleSpec : bundleDesc.getRequiredBundles()) {
            // The supplier is the resolved bundle; null means the requirement is unresolved, which
            // is logged and skipped instead of failing the whole computation.
            BundleDescription requiredBundleDesc = (BundleDescription) requiredBundleSpec.getSupplier();
            if (requiredBundleDesc == null) {
                LOG.warning("No supplier found for required bundle " + bundleDesc.toString());
            } else {
                addBundleAndDependencies(bundles, requiredBundleDesc);
            }
        }

        for (ImportPackageSpecification importPkg : bundleDesc.getImportPackages()) {
            // For a package import, the bundle exporting the supplying package is what gets added.
            ExportPackageDescription exportPkg = (ExportPackageDescription) importPkg.getSupplier();
            if (exportPkg == null) {
                LOG.warning("No supplier found for required package " + importPkg.toString());
            } else {
                addBundleAndDependencies(bundles, exportPkg.getExporter());
            }
        }

        for (BundleDescription fragment : bundleDesc.getFragments()) {
            // Only resolved fragments are followed, and org.eclipse.ui.workbench.compatibility is
            // never followed as a fragment.
            if (fragment.isResolved() && !fragment.getSymbolicName().equals("org.eclipse.ui.workbench.compatibility")) {
                addBundleAndDependencies(bundles, fragment);
            }
        }

        HostSpecification host = bundleDesc.getHost();
        if (host != null) {
            // A fragment's host is followed too, when resolved, so a fragment pulls in the bundle it
            // attaches to.
            BundleDescription hostDesc = (BundleDescription) host.getSupplier();
            if (hostDesc == null) {
                LOG.warning("No supplier found for host of fragment " + bundleDesc.toString());
            } else {
                addBundleAndDependencies(bundles, hostDesc);
            }
        }
    }
    /**
     * Finds the launch by network id and terminates it when it is live and terminable; a missing
     * or already terminated launch only logs a warning, and one that cannot be terminated raises
     * IllegalStateException. A memento of another type fails the cast with ClassCastException.
     */
    @Override
    public void shutdownNetwork(CloudNetworkCustomMemento rawMemento, CloudAccount primaryAccount) throws IOException {
        LOG.info("Shutting down monterey network " + rawMemento.getNetworkSummary().getNetworkId());
        SimulatorCustomNetworkMemento memento = (SimulatorCustomNetworkMemento) rawMemento;
        MontereyNetworkSummary networkSummary = memento.getNetworkSummary();
        NetworkId networkId = networkSummary.getNetworkId();
        
        ILaunch theLaunch = findLaunch(networkId);
        
        if (theLaunch==null) {
            LOG.warning("Could not find a launch that matches simulator network "+networkId+"; has it been terminated? Removing from list anyway");
        } else if (theLaunch.isTerminated()) {
            LOG.warning("Launch for simulator network "+networkId+" reports that it has already been terminated - removing from list only");
        } else if (!theLaunch.canTerminate()) {
            LOG.severe("Launch for simulator network "+networkId+" reports that it cannot be terminated");
            throw new IllegalStateException("Launch for simulator network "+networkId+" reports that it cannot be terminated");
        } else {
            try {
                theLaunch.terminate();
            } catch (DebugException e) {
                ExceptionUtils.throwRuntime(e);
            }
        }
    }
    
    /**
     * Scans all current launches for one whose configuration has the headless type id and whose
     * network id attribute equals the given id, returning the first such or null. The null-guarded
     * chain skips launches without a configuration, type or identifier.
     */
    private ILaunch findLaunch(NetworkId networkId) {
        ILaunchManager launchMgr = DebugPlugin.getDefault().getLaunchManager();
        ILaunch result = null;
        
        for (ILaunch launch : launchMgr.getLaunches()) {
            try {
                ILaunchConfiguration launchConfiguration = launch.getLaunchConfiguration();
                if (launchConfiguration!=null && launchConfiguration.getType()!=null && launchConfiguration.getType().getIdentifier()!=null && launchConfiguration.getType().getIdentifier().equals(HeadlessLaunchConfigurationDelegate.HEADLESS_LAUNCH_CONFIGURATION_TYPE_ID)) {
                    // The empty default keeps equals working for configurations that lack the
                    // attribute.
                    String attribute = launchConfiguration.getAttribute(HeadlessLaunchConfigurationDelegate.NETWORK_ID_ATTRIBUTE_NAME, "");
                    if (attribute.equals(networkId.getId())) {
                        result = launch;
                        break;
                    }
                }
            } catch (CoreException e) {
                ExceptionUtils.throwRuntime(e);
            }
        }
        
        return result;
    }
}
