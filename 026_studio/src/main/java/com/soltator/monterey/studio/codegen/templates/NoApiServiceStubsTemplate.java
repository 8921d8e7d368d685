/*
 * Generates a no-API service project skeleton from templates. generateCode either creates one
 * combined project or separate ".api" and ".impl" projects, and copies manifest, build and
 * descriptor metafiles into each using placeholder maps. It then emits the service-locator and
 * optional interface sources into the API project, and the segment service, local locator and
 * optional class, gateway and bot sources into the impl project. Every map is rebuilt from
 * NoApiGeneratorProperties on each call, and all fields are static constants, so no state carries
 * between runs.
 */
package com.soltator.monterey.studio.codegen.templates;

import com.soltator.monterey.studio.codegen.AbstractCodeGenTemplate;
import com.soltator.monterey.studio.codegen.EclipseUtils;
import com.soltator.monterey.studio.codegen.NoApiGeneratorProperties;
import com.soltator.util.exception.ExceptionUtils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.environments.IExecutionEnvironment;

public class NoApiServiceStubsTemplate extends AbstractCodeGenTemplate {

	/**
	 * Keys of the replacement maps handed to EclipseUtils with each template; the class-name, FQN,
	 * locator, gateway, bot and proxying keys are filled in getJavaCodeReplacements, the
	 * require-bundle and execution-environment keys by the metadata maps.
	 */
	private static final String NOAPI_INTERFACE_CLASS_NAME_REPLACEMENT_KEY = "interfaceName";

	private static final String NOAPI_CLASS_CLASS_NAME_REPLACEMENT_KEY = "className";

	private static final String NOAPI_INTERFACE_FQN_REPLACEMENT_KEY = "interfaceFqn";

	private static final String NOAPI_CLASS_FQN_REPLACEMENT_KEY = "classFqn";

	private static final String REQUIRE_BUNDLE_REPLACEMENT_KEY = "requireBundle";
	private static final String EXECUTION_ENVIRONMENT_REPLACEMENT_KEY = "requiredExecutionEnvironment";
	public static final String SERVICE_LOCATOR_CLASS_NAME_REPLACEMENT_KEY = "serviceLocatorClassName";
	public static final String SERVICE_LOCATOR_CLASS_FQN_REPLACEMENT_KEY = "serviceLocatorFqn";
	public static final String SERVICE_LOCATOR_IMPL_CLASS_FQN_REPLACEMENT_KEY = "serviceLocatorImplFqn";
	public static final String SERVICE_LOCATOR_IMPL_CLASS_NAME_REPLACEMENT_KEY = "serviceLocatorImplClassName";
	public static final String SERVICE_LOCATOR_LOCAL_IMPL_CLASS_NAME_REPLACEMENT_KEY = "serviceLocatorLocalImplClassName";
	public static final String LPP_GATEWAY_CLASS_NAME_REPLACEMENT_KEY = "gatewayClassName";
	public static final String BOT_CLASS_NAME_REPLACEMENT_KEY = "botClassName";
	public static final String SUPPORTS_PROXYING_LPP_REPLACEMENT_KEY = "supportsProxyingLpp";
	/**
	 * Key of the conditionals map, which only the gateway template receives; it carries the
	 * isCreateBot flag.
	 */
	public static final String IS_CREATE_BOT_CONDITIONA_KEY = "isCreateBot";
	
	private static final String BUNDLE_ID = "com.soltator.monterey.studio";
	private static final String CONTENT_ROOT = "content/codetemplates/noapi/";
	private static final String POJO_SOURCE = CONTENT_ROOT+"pojo/source/";
	private static final String RESOURCES = CONTENT_ROOT+"resources/";
	
	public void generateCode(NoApiGeneratorProperties options, IProgressMonitor progressMonitor) {
		try {
			IJavaProject apiProject;
			IJavaProject implProject;
			// Separate mode: each project's compliance level is read only after that project
			// exists, so its manifest names the execution environment matching that project.
			if (options.isCreateSeparateInterfaceProject()) {
				apiProject = EclipseUtils.createPojoProject(options.getPojoProjectName()+".api", progressMonitor);
				addApiMetafiles(apiProject, getApiProjectMetadataReplacements(options, getJavaCompilerLevel(apiProject)));
				implProject = EclipseUtils.createPojoProject(options.getPojoProjectName()+".impl", progressMonitor);
				addImplMetafiles(implProject, getImplProjectMetadataReplacements(options, getJavaCompilerLevel(implProject)), options);
			} else {
				// Combined mode: one project plays both roles and gets a single manifest that
				// exports the base package and requires no API bundle.
				implProject = EclipseUtils.createPojoProject(options.getPojoProjectName(), progressMonitor);
				addImplMetafiles(implProject, getApiAndImplCombinedProjectMetadataReplacements(options, getJavaCompilerLevel(implProject)), options);
				apiProject = implProject;
			}
			// Sources are generated only after all metafiles are copied, and the API side comes
			// first.
			generateApi(apiProject, options);
			generateImpl(implProject, options);
		} catch (Exception e) {
			// Any failure, including a missing execution environment, is rethrown unchecked with
			// the cause attached; nothing here deletes projects already created.
			ExceptionUtils.throwRuntime("Failed to generate code: "+e, e);
		}
	}
	
	/**
	 * With base "com.acme" and prefix "Foo" the locator becomes com.acme.FooServiceLocator; with
	 * an empty base it lands in the default package.
	 */
	private void generateApi(IJavaProject javaProject, NoApiGeneratorProperties options) throws Exception {
		String interfaceSimpleName = options.getInterfaceSimpleName();
		String classPrefix = options.getCdmClassnamePrefix();
		String pkg = options.getBasePackageName();
		// The dot is added only for a non-empty base, so an empty base yields unqualified names
		// rather than a leading dot.
		if (pkg.length() > 0) pkg += ".";
		
		Map<String, String> replacements = getJavaCodeReplacements(options);
		EclipseUtils.createClass(javaProject, BUNDLE_ID, replacements, POJO_SOURCE+"NoApiServiceLocator.java", pkg+classPrefix+"ServiceLocator");
		EclipseUtils.createClass(javaProject, BUNDLE_ID, replacements, POJO_SOURCE+"NoApiServiceLocatorImpl.java", pkg+classPrefix+"ServiceLocatorImpl");
		if (options.isCreateInterface()) {
			EclipseUtils.createClass(javaProject, BUNDLE_ID, replacements, POJO_SOURCE+"NoApiInterface.java", pkg+interfaceSimpleName);
		}
	}

	private void generateImpl(IJavaProject javaProject, NoApiGeneratorProperties options) throws Exception {
		String classSimpleName = options.getClassSimpleName();
		String classPrefix = options.getCdmClassnamePrefix();
		String pkg = options.getBasePackageName();
		// Impl classes always go in an "impl" subpackage: base "com.acme" gives the prefix
		// "com.acme.impl.", and an empty base gives "impl.".
		pkg = (pkg.length() > 0 ? pkg+"." : "")+"impl";
		if (pkg.length() > 0) pkg += ".";
		
		Map<String, String> replacements = getJavaCodeReplacements(options);
		Map<String, Boolean> conditionals = getJavaCodeConditionals(options);
		EclipseUtils.createClass(javaProject, BUNDLE_ID, replacements, POJO_SOURCE+"NoApiSegmentService.java", pkg+classPrefix+"SegmentService");
		EclipseUtils.createClass(javaProject, BUNDLE_ID, replacements, POJO_SOURCE+"NoApiServiceLocatorLocalImpl.java", pkg+classPrefix+"LocalServiceLocatorImpl");
		if (options.isCreateClass()) {
			EclipseUtils.createClass(javaProject, BUNDLE_ID, replacements, POJO_SOURCE+"NoApiClass.java", pkg+classSimpleName);
		}
		if (options.isCreateLpp()) {
			// Only the gateway template receives the conditionals map, so it alone can branch on
			// isCreateBot.
			EclipseUtils.createClass(javaProject, BUNDLE_ID, replacements, conditionals, POJO_SOURCE+"NoApiGateway.java", pkg+classPrefix+"Gateway");
		}
		if (options.isCreateBot()) {
			EclipseUtils.createClass(javaProject, BUNDLE_ID, replacements, POJO_SOURCE+"NoApiBot.java", pkg+classPrefix+"Bot");
		}
	}
	
	private void addApiMetafiles(IJavaProject javaProject, Map<String, String> replacements) throws Exception {
        // The array alternates a template path and its destination path inside the project.
        EclipseUtils.copyFiles(javaProject.getProject(), BUNDLE_ID, replacements, 
                new String[]{
                        RESOURCES+"API_MANIFEST.MF", "META-INF/MANIFEST.MF",
                        RESOURCES+"api_build.properties", "build.properties"});
    }

	private void addImplMetafiles(IJavaProject javaProject, Map<String, String> replacements, NoApiGeneratorProperties options) throws Exception {
	    // The descriptor template is picked by the LPP flag, and the copy is written under the
	    // file name the options supply.
	    String deploymentDescriptorTemplate = (options.isCreateLpp() ? "ApplicationTemplateAllowsExternalLpps.conf" : "ApplicationTemplateExternalLppsOnly.conf");
		EclipseUtils.copyFiles(javaProject.getProject(), BUNDLE_ID, replacements, 
				new String[]{
						"content/codetemplates/common/resources/serviceFactory.xml", "META-INF/OSGI-INF/serviceFactory.xml",
						RESOURCES+"MANIFEST.MF", "META-INF/MANIFEST.MF",
						RESOURCES+"build.properties", "build.properties",
						"content/codetemplates/common/resources/"+deploymentDescriptorTemplate, options.getDeploymentDescriptorFileName()
						});
		// gatewayFactory.xml is added only when the same LPP flag also makes generateImpl emit
		// NoApiGateway.
		if (options.isCreateLpp()) {
			EclipseUtils.copyFiles(javaProject.getProject(), BUNDLE_ID, replacements, 
					new String[]{
						"content/codetemplates/common/resources/gatewayFactory.xml", "META-INF/OSGI-INF/gatewayFactory.xml"
					});
		}
	}
	
	/**
	 * Class names are the prefix plus a fixed suffix, and the locator FQNs use the same base
	 * package as generateApi: base "com.acme" and prefix "Foo" give serviceLocatorFqn
	 * "com.acme.FooServiceLocator". Interface and class FQNs come from the options and are not
	 * derived here.
	 */
	private Map<String, String> getJavaCodeReplacements(NoApiGeneratorProperties options) {
		String classPrefix = options.getCdmClassnamePrefix();
		String pkg = options.getBasePackageName();
		if (pkg.length() > 0) pkg += ".";

		Map<String, String> result = new HashMap<String, String>();
		result.put(NOAPI_INTERFACE_CLASS_NAME_REPLACEMENT_KEY, options.getInterfaceSimpleName());
		result.put(NOAPI_CLASS_CLASS_NAME_REPLACEMENT_KEY, options.getClassSimpleName());
		result.put(NOAPI_INTERFACE_FQN_REPLACEMENT_KEY, options.getInterfaceFqn());			
		result.put(NOAPI_CLASS_FQN_REPLACEMENT_KEY, options.getClassFqn());			
		result.put("segmentServiceClassName", classPrefix+"SegmentService");
		result.put(SERVICE_LOCATOR_CLASS_NAME_REPLACEMENT_KEY, classPrefix+"ServiceLocator");
		result.put(SERVICE_LOCATOR_CLASS_FQN_REPLACEMENT_KEY, pkg+classPrefix+"ServiceLocator");
		result.put(SERVICE_LOCATOR_LOCAL_IMPL_CLASS_NAME_REPLACEMENT_KEY, classPrefix+"LocalServiceLocatorImpl");
		result.put(SERVICE_LOCATOR_IMPL_CLASS_NAME_REPLACEMENT_KEY, classPrefix+"ServiceLocatorImpl");
		result.put(SERVICE_LOCATOR_IMPL_CLASS_FQN_REPLACEMENT_KEY, pkg+classPrefix+"ServiceLocatorImpl");
		result.put(LPP_GATEWAY_CLASS_NAME_REPLACEMENT_KEY, classPrefix+"Gateway");
		result.put(BOT_CLASS_NAME_REPLACEMENT_KEY, classPrefix+"Bot");
		// Stored as the text "true" or "false" because the map holds only strings.
		result.put(SUPPORTS_PROXYING_LPP_REPLACEMENT_KEY, Boolean.toString(options.isSupportProxyingLpp()));
		
		return result;
	}
	
	/**
	 * The execution environment named after the compliance level ("JavaSE-1.8", "JavaSE-17"...).
	 * A level with no such environment, including null, throws, which aborts generation before
	 * any metafiles are copied for that project.
	 */
	private String getRequiredExecutionEnvironment(String javaCompilerLevel) {
		IExecutionEnvironment environment = JavaRuntime.getExecutionEnvironmentsManager().getEnvironment("JavaSE-"+javaCompilerLevel);
		if (environment != null) {
			return environment.getId();
		} else {
			throw new IllegalStateException("No execution environment for javaCompilerLevel "+javaCompilerLevel);
		}
	}
	
	private String getJavaCompilerLevel(IJavaProject project) {
		// Inheritance is on, so a project without its own compliance setting reports the workspace
		// default, such as "1.8" or "17".
		String compilerLevel = project.getOption(JavaCore.COMPILER_COMPLIANCE, true);
		return compilerLevel;
	}
	
	private Map<String, Boolean> getJavaCodeConditionals(NoApiGeneratorProperties options) {
		Map<String, Boolean> result = new HashMap<String, Boolean>();
		result.put(IS_CREATE_BOT_CONDITIONA_KEY, options.isCreateBot()); 
		return result;
	}
	
	/**
	 * Names get an ".api" suffix, a default-package project exports ".", and the require-bundle
	 * placeholder is empty, adding no dependency.
	 */
	private Map<String, String> getApiProjectMetadataReplacements(NoApiGeneratorProperties options, String javaCompilerLevel) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("bundleSymbolicName", options.getBundleSymbolicName()+".api");
		result.put("bundleName", options.getPojoProjectName()+".api");
		result.put("exportPackage", (options.isDefaultPackage() ? "." : options.getBasePackageName()));
		result.put(EXECUTION_ENVIRONMENT_REPLACEMENT_KEY, getRequiredExecutionEnvironment(javaCompilerLevel));
		result.put(REQUIRE_BUNDLE_REPLACEMENT_KEY, "");
		return result;
	}

	private Map<String, String> getImplProjectMetadataReplacements(NoApiGeneratorProperties options, String javaCompilerLevel) {
		String classPrefix = options.getCdmClassnamePrefix();
		String pkgPrefix = options.getBasePackageNameWithDot();
		String implPkgPrefix = options.getImplPackageNameWithDot();
		
		Map<String, String> result = new HashMap<String, String>();
		// The "$" forms the binary name of a nested Factory class: an impl prefix "com.acme.impl."
		// and prefix "Foo" give "com.acme.impl.FooSegmentService$Factory".
		result.put("serviceFactoryClassName", implPkgPrefix + classPrefix+"SegmentService$Factory");
		result.put("serviceComponentName", pkgPrefix + classPrefix+"ServiceFactory");
		result.put("clientFactoryClassName", implPkgPrefix + classPrefix+"Gateway$Factory");
		result.put("clientComponentName", pkgPrefix + classPrefix+"ClientFactory");
		result.put("bundleSymbolicName", options.getBundleSymbolicName()+".impl");
		result.put("bundleName", options.getPojoProjectName()+".impl");
		result.put("exportPackage", ".");
		// Begins with a comma, then a newline and a space, so the API bundle appears as a further
		// entry on a manifest continuation line: symbolic name "com.acme.foo" gives ",\n
		// com.acme.foo.api".
		result.put(REQUIRE_BUNDLE_REPLACEMENT_KEY, ",\n "+options.getBundleSymbolicName()+".api");
		result.put(EXECUTION_ENVIRONMENT_REPLACEMENT_KEY, getRequiredExecutionEnvironment(javaCompilerLevel));
		result.put("segments", getSegmentsDescriptorEntry(options.getSegments()));
		return result;
	}

	/**
	 * Keeps the impl map's factory, component and segment entries, then swaps in unsuffixed names
	 * and the API-style export, and clears require-bundle because API and impl share one bundle.
	 */
	private Map<String, String> getApiAndImplCombinedProjectMetadataReplacements(NoApiGeneratorProperties options, String javaCompilerLevel) {
		Map<String, String> result = getImplProjectMetadataReplacements(options, javaCompilerLevel);
		result.put("bundleSymbolicName", options.getBundleSymbolicName());
		result.put("bundleName", options.getPojoProjectName());
		result.put("exportPackage", (options.isDefaultPackage() ? "." : options.getBasePackageName()));
		result.put(EXECUTION_ENVIRONMENT_REPLACEMENT_KEY, getRequiredExecutionEnvironment(javaCompilerLevel));
		result.put(REQUIRE_BUNDLE_REPLACEMENT_KEY, "");		
		return result;
	}
	
}
