/*
 * Creates simulated Monterey networks by writing, saving and launching a headless OSGi launch
 * configuration in the Eclipse workbench, then watching its console. newNetwork builds -D system
 * properties and program arguments, computes the target bundle set by walking PDE resolver
 * dependencies from a fixed root list, and tags the saved configuration with a fresh network id.
 * It launches the configuration on the display thread, polls up to 30 times at one-second
 * intervals for the console, then waits up to 120 seconds for the web server start-up line to read
 * the management URL. shutdownNetwork finds the launch again by matching the network id attribute
 * and terminates it.
 */
package com.soltator.monterey.studio.clouds.simulator.launcher;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.MontereyNetworkSummaryImpl;
import com.soltator.monterey.clouds.NetworkId;
import com.soltator.monterey.clouds.basic.DeploymentUtils;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.clouds.simulator.SimulatorAccountConfig;
import com.soltator.monterey.clouds.simulator.SimulatorCustomNetworkMemento;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.utils.eclipse.common.EclipseOsgiHelpers;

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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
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
 * Launches a headless {@link HeadlessLaunchConfigurationDelegate
 * OSGi-based Monterey Network}.
 */
public class SimulatorDeploymentService implements DeploymentService {

	private static final Logger LOG = Loggers.getLogger(SimulatorDeploymentService.class);

	/**
	 * Heap limit for the launched JVM, emitted as -Xmx512m after all system properties.
	 */
	private static final String VM_ARG_XMX = "512m";

	/**
	 * Reports capacity unconditionally; no limit is checked here.
	 */
	@Override
	public boolean hasSpareCapacity() {
		return true;
	}

	/**
	 * Returns an empty property set; nothing is read from the account.
	 */
	@Override
	public ProvisioningConfigDto getProvisioningConfig(CloudAccount account) {
		return new ProvisioningConfigDto(new Properties());
	}

	/**
	 * Blocks the calling thread until the launched network prints its web server line; it fails
	 * with a runtime exception if no console appears within the 30 polls or no URL within 120
	 * seconds, and the returned memento holds only the summary (its second argument is null).
	 */
	@Override
	public CloudNetworkCustomMemento newNetwork(MontereyLocation primaryLocation, CloudAccount primaryAccount, CloudEnvironment cloudEnvironment) throws IOException {
		SimulatorAccountConfig conf = new SimulatorAccountConfig(primaryAccount.getCloudAccountMemento().getProviderProperties());
		List<UserCredentialsConfig> webUsersCredentials = cloudEnvironment.getCloudEnvironmentMemento().getWebCredentials();
		// The encrypted file's path is handed to the network below as the control plane web users
		// system property.
		File webUsersConfFile = DeploymentUtils.toEncryptedWebUsersConfFile(webUsersCredentials);
		CredentialsConfig webApiAdminCredentials = DeploymentUtils.findWebApiAdminCredential(webUsersCredentials);
		
		// A new id per call; it makes the configuration name unique and is stored as an attribute
		// so findLaunch can locate this launch at shutdown.
		NetworkId networkId = NetworkId.Factory.newId();
		
		LOG.info("Creating new monterey network " + networkId);
		
		String configName = "Simulator of network " + networkId;
		final Collection<String> targetBundles = deduceOsgiTargetBundlesForLaunchConfiguration();
		
		Map<String, String> propertiesMap = new HashMap<String, String>();
		// These two keep the OSGi framework running without starting an Eclipse application, so
		// the bundles run headless.
		propertiesMap.put("osgi.noShutdown", "true");
		propertiesMap.put("eclipse.ignoreApp", "true");
		
		String preferredHostname = conf.getPreferredHostname();
		// The hostname property is set only when one is configured and non-empty; otherwise it is
		// left out of the map.
		if (preferredHostname != null && preferredHostname.length() > 0) {
			propertiesMap.put(CloudsoftSystemProperties.HOSTNAME.getPropertyName(), preferredHostname);
		}
		propertiesMap.put(CloudsoftSystemProperties.PREFERRED_WEB_API_PORT.getPropertyName(), Integer.toString(conf.getMontereyWebApiPort()));
		propertiesMap.put(CloudsoftSystemProperties.CONTROL_PLANE_WEB_USERS_FILE.getPropertyName(), webUsersConfFile.getPath());
		
		final ILaunchConfiguration configuration;
		ILaunchConfigurationType type;
		try {

			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
			type = manager.getLaunchConfigurationType(HeadlessLaunchConfigurationDelegate.HEADLESS_LAUNCH_CONFIGURATION_TYPE_ID);
			ILaunchConfiguration[] configurations = manager.getLaunchConfigurations(type);

			// A stale configuration with the same name is deleted before the new working copy is
			// created; only the first match is removed.
			for (int i = 0; i < configurations.length; i++) {
				ILaunchConfiguration configuration0 = configurations[i];
				if (configuration0.getName().equals(configName)) {
					configuration0.delete();
					break;
				}
			}

			// Create and launch a configuration
			ILaunchConfigurationWorkingCopy workingCopy = type.newInstance(null, configName);

			// VM args
			StringBuilder propertiesBuffer = new StringBuilder(workingCopy.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ""));
			// Each map entry becomes one line, for example -Dosgi.noShutdown=true; HashMap
			// iteration gives no fixed order among these lines.
			for (Map.Entry<String, String> entry: propertiesMap.entrySet()) {

				if (propertiesBuffer.length() > 0) {
					propertiesBuffer.append(System.getProperty("line.separator"));
				}

				propertiesBuffer.append("-D" + entry.getKey() + "=" + entry.getValue());
			}
			// The map always holds at least the two OSGi entries, so this check always passes here
			// and -Xmx starts on its own line.
			if (propertiesBuffer.length() > 0) {
				propertiesBuffer.append(System.getProperty("line.separator"));
			}
			// The heap limit is always appended last, after all -D properties (no permgen limit: the
			// JVM has no permanent generation since Java 8).
			propertiesBuffer.append("-Xmx"+VM_ARG_XMX);

			String properties = propertiesBuffer.toString();

			// Program args
			StringBuilder argumentsBuffer = new StringBuilder(workingCopy.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, ""));
			// -clean discards cached framework state, -console opens the OSGi console and
			// -consoleLog echoes log output to it, which is where the start-up line is read from
			// later.
			if (argumentsBuffer.length() > 0) {
				argumentsBuffer.append(System.getProperty("line.separator"));
			}
			argumentsBuffer.append("-clean -console -consoleLog");
			String arguments = argumentsBuffer.toString();

			// Now enact the settings
			new OSGiLaunchConfigurationInitializer().initialize(workingCopy);

			// These attributes are written after the initializer so that they take the place of
			// whatever defaults it set; entries are bundle names, some with an @level:true suffix.
			workingCopy.setAttribute("target_bundles", StringUtils.join(targetBundles, ","));
			
			// No workspace bundles, only the target list (above)
			workingCopy.setAttribute("workspace_bundles", "");
			// With automatic adding off, only the computed target list is launched; with default
			// auto-start off, only entries carrying an explicit :true suffix are started
			// automatically.
			workingCopy.setAttribute("automaticAdd", false);
			workingCopy.setAttribute("default_auto_start", false);
			
			// Add arguments for headless launch
			workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, properties);
			workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, arguments);
			workingCopy.setAttribute(HeadlessLaunchConfigurationDelegate.NETWORK_ID_ATTRIBUTE_NAME, networkId.getId());
			
			// Only the saved configuration is launched; the working copy itself is not used after
			// this.
			ILaunchConfiguration configuration0 = workingCopy.doSave();
			
			configuration = configuration0;
		
		} catch (CoreException e) {
			// Launch setup failures surface as runtime exceptions, so no IOException comes from
			// this block.
			throw ExceptionUtils.throwRuntime(e);
		}
			
			// The launch call runs on the workbench display thread; syncExec makes this thread
			// wait until that call returns.
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() { 
				public void run() {
					DebugUITools.launch(configuration, ILaunchManager.RUN_MODE);
				}
			});
		

		
		IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
		// A console for this launch is named with the configuration name and the type name in
		// brackets, e.g. "Simulator of network N [T]" followed by more text, hence the prefix
		// match.
		String lookFor = configName + " [" + type.getName() + "]";
		IOConsole theConsole = null;
		
		try {
			// The labelled break leaves both loops on the first matching console; the cast expects
			// that console to be an IOConsole.
			search: for (int i = 0; i < 30; i++) {
				for (IConsole console : consoleManager.getConsoles()) {
					if (console.getName().startsWith(lookFor)) {
						theConsole = (IOConsole) console;
						break search;
					}
				}
				LOG.info("Could not find a console called \'" + lookFor + "\'" + " after " + i + " seconds");
				Thread.sleep(1000L);
			}
		} catch (InterruptedException e) {
			throw ExceptionUtils.throwRuntime(e);
		}
		// Reached with null only when all 30 attempts found nothing.
		if (theConsole == null) {
			throw ExceptionUtils.throwRuntime("Could not find a console called \'" + lookFor + "\'");
		} else {
			LOG.fine("Found the console - full name is " + theConsole.getName());
		}

		
		String managementUrl = extractManagementNodeUrlFromConsoleOutput(theConsole);
		
		// new URL throws MalformedURLException, an IOException, if the captured text is not a
		// valid URL.
		MontereyNetworkSummary networkSummary = new MontereyNetworkSummaryImpl(
				networkId, new URL(managementUrl), webApiAdminCredentials);
		SimulatorCustomNetworkMemento networkState = new SimulatorCustomNetworkMemento(networkSummary, null);
		LOG.info("Created new monterey network: " + networkSummary);
		return networkState;
	}
	
	/** 
	 * Uses the PDE {@link PluginRegistry} to look at the list of all registered bundles.
	 * <p>
	 * Determines the full set of bundles that need to be present based on the requirements of this one.
	 * This then seems to give the same behaviour as "Add Required Plug-ins" in the PDE Launch Wizards.
	 * 
	 * @return the full set of "required plug-ins" that might need to be included in a launch configuration.
	 */
	private Collection<String> deduceOsgiTargetBundlesForLaunchConfiguration() {
		// A TreeSet keeps the names sorted and unique, and its contains check is what stops the
		// dependency walk from revisiting a bundle.
		Collection<String> result;

		String name;
		// bundles wanted "out of the box"
		result = new TreeSet<String>();
		Collection<String> coreBundles = new ArrayList<String>();
		// Root bundles; each is expanded with all its dependencies below, and roots the registry
		// cannot find are skipped without a warning.
		coreBundles.addAll(Arrays.asList(
				"org.eclipse.osgi",
				"org.eclipse.ui",
				"javax.servlet",
				"org.mortbay.jetty.server",
				"org.mortbay.jetty.util",
				"com.soltator.monterey.eclipse",
				"com.soltator.monterey.management.tool.swt",
				"com.soltator.monterey.simulator",
				"com.soltator.monterey.management.simulator.osgi",
				"org.apache.felix.scr"
				));
		// "@4:true" means start level 4 with auto-start, the PDE target_bundles suffix format.
		// Declarative services (the provisioner factories looked up by component.name) need SCR
		// started before the simulator network.
		Map<String,String> activationConfigs = new HashMap<String,String>();
		// These suffixed forms replace the plain names only after the dependency walk has run.
		activationConfigs.put("com.soltator.monterey.management.simulator.osgi", "@4:true");
		activationConfigs.put("org.apache.felix.scr", "@2:true");

		// Drag in all "org.eclipse.equinox" (except p2) from the list of all IPluginModelBase objects
		for (IPluginModelBase model : PluginRegistry.getAllModels(false)) {
			name = model.getBundleDescription().getSymbolicName();
			// For example org.eclipse.equinox.common becomes a root, but
			// org.eclipse.equinox.p2.core does not.
			if (name.startsWith("org.eclipse.equinox") && !name.startsWith("org.eclipse.equinox.p2")) 
			{
				coreBundles.add(name);
			}
		}

		// Find the {@link BundleDescription} objects for each bundle wanted
		for (String rootBundleName : coreBundles) {
			LOG.fine("Adding root bundle " + rootBundleName);
			BundleDescription bundleDescription = EclipseOsgiHelpers.findBundleDescription(rootBundleName);
			if (bundleDescription != null) {
				addBundleAndDependencies(result, bundleDescription);
			}
		}
		
		// Modify activation configuration flags for the given bundles
		for (Map.Entry<String, String> entry : activationConfigs.entrySet()) {
			// For example the plain entry org.apache.felix.scr is removed and
			// org.apache.felix.scr@2:true added; if the plain name was absent, a warning is logged
			// but the suffixed entry is still added.
			boolean wasPresent = result.remove(entry.getKey());
			if (!wasPresent) LOG.warning("Missing expected bundle target "+entry.getKey()+"; adding "+entry.getKey()+entry.getValue());
			result.add(entry.getKey()+entry.getValue());
		}
		
		return result;
	}

	/**
	 * Registers a listener on the console and waits for it in one-second steps, up to 120, logging
	 * after each miss.
	 */
	private String extractManagementNodeUrlFromConsoleOutput(IOConsole console) {
		
		ManagementUrlPatternMatchListener managementUrlPatternMatchListener = new ManagementUrlPatternMatchListener(console);
		console.addPatternMatchListener(managementUrlPatternMatchListener);

		try {
			boolean success = false;
			
			// TODO make timeout a config parameter
			final int timeout = 120;
			for (int i = 1; i <= timeout; i++) {
				success = managementUrlPatternMatchListener.await(1, TimeUnit.SECONDS);
				if (success)
					break;
				LOG.info("Not discovered URL in '" + console.getName() + "' after " + i + " seconds");
			}
			
			if (!success) {
				throw ExceptionUtils.throwRuntime("Could not discover the URL of the new simulator network");
			} else {
				// Reading url after a successful await is visible here because the latch countDown
				// happens-before the await returns, even though matchFound runs on another thread.
				return managementUrlPatternMatchListener.getUrl();
			}
		} catch (InterruptedException e) {
			throw ExceptionUtils.throwRuntime(e);
		}
	}
	
	/**
	 * Captures the text after the first start-up message on the console and opens a one-shot
	 * latch; a later match overwrites url but the latch is already open.
	 */
	private static final class ManagementUrlPatternMatchListener implements IPatternMatchListener {
		/**
		 * Count of one: a single successful match releases every waiter.
		 */
		private final CountDownLatch gate = new CountDownLatch(1);
		private final IOConsole finalConsole;
		private String url;

		private ManagementUrlPatternMatchListener(IOConsole finalConsole) {
			this.finalConsole = finalConsole;
		}

		@Override
		public void connect(TextConsole console) {
		}

		@Override
		public void disconnect() {
		}

		/**
		 * Zero means the pattern is compiled with default, case-sensitive regex flags.
		 */
		@Override
		public int getCompilerFlags() {
			return 0;
		}

		@Override
		public String getLineQualifier() {
			// No qualifier, so every console line is tested against the full pattern.
			return null;
		}

		/**
		 * Contains no regex metacharacters, so it matches this text literally.
		 */
		@Override
		public String getPattern() {
			// TODO make this a config parameter
			return "Started web server, on ";
		}

		@Override
		public void matchFound(PatternMatchEvent event) {
			try {

				IDocument document = finalConsole.getDocument();
				
				// Example: a 40-character line at offset 100 with the match at 110 of length 23
				// gives a start of 133, 33 characters before it, and 7 characters read; the line
				// length excludes its delimiter.
				final IRegion line = document.getLineInformationOfOffset(event.getOffset());

				// The URL is the rest of the line after the matched text
				int urlBeginsAtOffset = event.getOffset() + event.getLength();
				int charactersInLineBeforeUrl = urlBeginsAtOffset - line.getOffset();
				int lengthOfUrl = line.getLength() - charactersInLineBeforeUrl;
				
				final String match = document.get(urlBeginsAtOffset, lengthOfUrl);
				LOG.fine("ManagementUrlPatternMatchListener.matchFound triggered: " + match);
				// url is assigned before countDown so a waiter released by the latch sees the
				// value.
				url = match;
				
				gate.countDown();
				
			} catch (BadLocationException e) {
				// On this path the latch stays closed, so the caller keeps waiting until its
				// timeout.
				LOG.log(Level.WARNING, "Problem finding Management URL pattern", e);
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
	 * Includes a bundle and all its dependencies
	 * 
	 * @param bundles
	 *            collection to add bundle (in Symbolic Name format) and
	 *            dependencies to
	 * @param bundleDesc
	 */
	public void addBundleAndDependencies(Collection<String> bundles, BundleDescription bundleDesc) {
		// Fail fast on a missing bundle description
		if (bundleDesc == null) {
			throw new IllegalArgumentException("bundleDesc must not be null");
		}

		// The symbolic name is the key in the result set, so two versions of a bundle count as
		// one.
		String bundleName = bundleDesc.getSymbolicName();

		// Adding the name before recursing and returning here on a repeat ends the walk on cyclic
		// dependencies.
		if (bundles.contains(bundleName)) {
			return;
		}

		LOG.fine("Adding " + bundleName + " to dependencies");

		bundles.add(bundleName);

		// An unresolved Require-Bundle has no supplier; it is logged and skipped rather than
		// failing the whole set.
		for (BundleSpecification requiredBundleSpec : bundleDesc.getRequiredBundles()) {
			BundleDescription requiredBundleDesc = (BundleDescription) requiredBundleSpec.getSupplier();
			if (requiredBundleDesc == null) {
				LOG.warning("No supplier found for required bundle " + bundleDesc.toString());
			} else {
				addBundleAndDependencies(bundles, requiredBundleDesc);
			}
		}

		// An imported package pulls in the whole bundle that exports it, as chosen by the
		// resolver.
		for (ImportPackageSpecification importPkg : bundleDesc.getImportPackages()) {
			ExportPackageDescription exportPkg = (ExportPackageDescription) importPkg.getSupplier();
			if (exportPkg == null) {
				LOG.warning("No supplier found for required package " + importPkg.toString());
			} else {
				addBundleAndDependencies(bundles, exportPkg.getExporter());
			}
		}

		// Only resolved fragments are followed, and the named workbench compatibility fragment is
		// always left out.
		for (BundleDescription fragment : bundleDesc.getFragments()) {
			if (fragment.isResolved()) {
				if (fragment.getSymbolicName().equals("org.eclipse.ui.workbench.compatibility"))
					continue;

				addBundleAndDependencies(bundles, fragment);
			}
		}

		// For a fragment, the host bundle is pulled in too when it has been resolved.
		HostSpecification host = bundleDesc.getHost();
		// Recursing from a fragment to its host and back to the fragment ends at the contains
		// check.
		if (host != null) {
			BundleDescription hostDesc = (BundleDescription) host.getSupplier();
			if (hostDesc == null) {
				LOG.warning("No supplier found for host of fragment " + bundleDesc.toString());
			} else {
				addBundleAndDependencies(bundles, hostDesc);
			}
		}
	}

	/**
	 * Only the launch is terminated; a missing or already terminated launch just logs a warning
	 * and the method returns normally.
	 */
	@Override
	public void shutdownNetwork(CloudNetworkCustomMemento rawMemento, CloudAccount primaryAccount) throws IOException {
		LOG.info("Shutting down monterey network " + rawMemento.getNetworkSummary().getNetworkId());
		// Throws ClassCastException for a memento of any other type.
		SimulatorCustomNetworkMemento memento = (SimulatorCustomNetworkMemento) rawMemento;

		MontereyNetworkSummary networkSummary = memento.getNetworkSummary();
		NetworkId networkId = networkSummary.getNetworkId();
		
		ILaunch theLaunch = findLaunch(networkId);

		if (theLaunch == null) { 
			
			LOG.warning("Could not find a launch that matches simulator network " + networkId + "; has it been terminated? Removing from list anyway");
			
		} else if (theLaunch.isTerminated()) {
			
			LOG.warning("Launch for simulator network " + networkId + " reports that it has already been terminated - removing from list only");
			
		} else {
			
			// A launch that refuses termination is reported as an IllegalStateException rather
			// than ignored.
			if (theLaunch.canTerminate()) {
				try {
					theLaunch.terminate();
				} catch (DebugException e) {
					ExceptionUtils.throwRuntime(e);
				}
			} else {
				LOG.severe("Launch for simulator network " + networkId + " reports that it cannot be terminated");
				throw new IllegalStateException("Launch for simulator network " + networkId + " reports that it cannot be terminated");
			}
			
		}
	}

	/**
	 * Scans the registered launches for the first one of the headless type whose network id
	 * attribute equals the given id, returning null if none matches; launches with no
	 * configuration or type are skipped.
	 */
	private ILaunch findLaunch(NetworkId networkId) {
		ILaunchManager launchMgr = DebugPlugin.getDefault().getLaunchManager();
		ILaunch result = null;
		for (ILaunch launch : launchMgr.getLaunches()) {
			try {
				final ILaunchConfiguration launchConfiguration = launch.getLaunchConfiguration();
				if (launchConfiguration != null	&& launchConfiguration.getType() != null
						&& launchConfiguration.getType().getIdentifier() != null
						&& launchConfiguration.getType().getIdentifier().equals(HeadlessLaunchConfigurationDelegate.HEADLESS_LAUNCH_CONFIGURATION_TYPE_ID)) {
					
					// A configuration without the attribute reads as an empty string.
					final String attribute = launchConfiguration.getAttribute(HeadlessLaunchConfigurationDelegate.NETWORK_ID_ATTRIBUTE_NAME, "");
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
