/*
 * Base for CDM code-generation templates: it fixes the answers the GUI asks about (only the POJO
 * package root is editable, no bot, no webserver, no segments by default) and runs generation as
 * three steps in order: create the POJO project, generate source into it, then add its metafiles.
 * Subclasses fill in the two empty hooks, and they can call getDefaultReplacements to get the
 * placeholder values shared by all templates. These values are built from the options' package
 * root, class-name prefix, project and bundle names and segments string.
 */
package com.soltator.monterey.studio.codegen;

import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;

public abstract class AbstractCdmCodeGenTemplate extends AbstractCodeGenTemplate implements CdmCodeGenTemplate {

    private static final String WEB_SERVER_CLASS_NAME_REPLACEMENT_KEY = "webServerClassName";

    private static final String CLIENT_GATEWAY_CLASS_NAME_REPLACEMENT_KEY = "clientGatewayClassName";

    protected static final String CLIENT_FACTORY_CLASS_NAME_REPLACEMENT_KEY = "clientFactoryClassName";

    protected static final String CLIENT_COMPONENT_NAME_REPLACEMENT_KEY = "clientComponentName";

    private static final String BOT_CLASS_NAME_REPLACEMENT_KEY = "botClassName";

    private static final String CLIENT_GATEWAY_WITH_BOTS_CLASS_NAME_REPLACEMENT_KEY = "clientGatewayWithBotsClassName";

    protected static final String BOT_CLIENT_COMPONENT_NAME_REPLACEMENT_KEY = "clientComponentNameWithBots";

    protected static final String BOT_CLIENT_FACTORY_CLASS_NAME_REPLACEMENT_KEY = "clientFactoryClassNameWithBots";

    private static final Logger LOG = Loggers.getLogger(AbstractCdmCodeGenTemplate.class);
    
    protected AbstractCdmCodeGenTemplate() {
        super();
    }

    /**
     * Of the canModify flags, only this one returns true, so the package root is the one input
     * these templates offer for editing.
     */
    @Override
    public boolean canModifyPojoPackageRoot() {
        return true;
    }

    @Override
    public boolean canModifyClassNamePrefix() {
        return false;
    }

    @Override
    public boolean canModifyBot() {
        return false;
    }

    @Override
    public boolean canModifyWebserver() {
        return false;
    }

    @Override
    public boolean canModifySegments() {
        return false;
    }

    @Override
    public boolean getDefaultBot() {
        return false;
    }

    @Override
    public boolean getDefaultWebserver() {
        return false;
    }

    /**
     * An empty segments string parses to no segments, which makes the segments placeholder the
     * commented example block rather than any add lines.
     */
    @Override
    public String getDefaultSegments() {
        return "";
    }

    /**
     * Creates the POJO project, then generates its source and adds its metafiles.
     */
    @Override
    public void generateCode(CdmCodeGenOptions options, IProgressMonitor progressMonitor) {
        try {
            // The project must exist first because both later steps write into the returned
            // javaProject, and source generation runs before the metafiles are added.
            IJavaProject javaProject = EclipseUtils.createPojoProject(options.getPojoProjectName(), progressMonitor);
            generateApplicationSource(javaProject, options);
            addApplicationMetafiles(javaProject, options);
        } catch (Exception e) {
            // Every checked or unchecked exception from the three steps, including those from
            // subclass hooks, ends up here with its toString in the message.
            ExceptionUtils.throwRuntime("Failed to generate code: " + e, e);
        }
    }
    
    /**
     * Generates POJO source classes
     * @param javaProject
     * @param options
     * @throws Exception
     */
    protected void generateApplicationSource(IJavaProject javaProject, CdmCodeGenOptions options) throws Exception {}
    
    /**
     * Adds resources required for application execution
     * Examples:
     *  * META-INF files 
     *  * ant build files
     *  * configration files (logging, etc)
     *  * libraries
     *  
     * @param project 
     * @param options 
     */
    protected void addApplicationMetafiles(IJavaProject project, CdmCodeGenOptions options) throws Exception {}
    
    /**
     * Builds an unmodifiable map, so callers wanting extra keys must copy it; for example root
     * "com.example.cdm" and prefix "Foo" give clientFactoryClassName
     * "com.example.cdm.FooClientGateway$Factory" and serviceComponentName
     * "com.example.cdm.FooServiceFactory", while plain class-name keys such as
     * segmentServiceClassName get just "FooSegmentService".
     */
    protected final Map<String,String> getDefaultReplacements(CdmCodeGenOptions options) {
        String pkgWithDot = getPackageWithDot(options);
        String classnamePrefix = options.getCdmClassnamePrefix();
        Map<String, String> result = new HashMap<String, String>();
        
        String clientGatewayClassForFactory = classnamePrefix+"ClientGateway";
        result.put(CLIENT_FACTORY_CLASS_NAME_REPLACEMENT_KEY, pkgWithDot+clientGatewayClassForFactory+"$Factory");
        
        String botClientGatewayClassForFactory = pkgWithDot+classnamePrefix+"ClientGatewayWithBots";
        result.put(BOT_CLIENT_FACTORY_CLASS_NAME_REPLACEMENT_KEY, botClientGatewayClassForFactory+"$Factory");
        
        result.put(SERVICE_FACTORY_CLASS_NAME_REPLACEMENT_KEY, pkgWithDot+classnamePrefix+"SegmentService$Factory");
        result.put(SERVICE_COMPONENT_NAME_REPLACEMENT_KEY, pkgWithDot+classnamePrefix+"ServiceFactory");
        
        String clientComponentName = pkgWithDot+classnamePrefix+"ClientFactory";
        result.put(CLIENT_COMPONENT_NAME_REPLACEMENT_KEY, clientComponentName);

        String botClientComponentName = pkgWithDot+classnamePrefix+"ClientFactoryWithBots";
        result.put(BOT_CLIENT_COMPONENT_NAME_REPLACEMENT_KEY, botClientComponentName);
        
        // The raw segments string is turned into ready-to-insert descriptor text, not stored as
        // typed.
        result.put(SEGMENTS_REPLACEMENT_KEY, getSegmentsDescriptorEntry(options.getSegments()));

        // The bundle symbolic name is set from getBundleSymbolicName(), and the bundle name is set
        // from the project name.
        result.put(BUNDLE_SYMBOLIC_NAME_REPLACEMENT_KEY, options.getBundleSymbolicName());
        result.put(BUNDLE_NAME_REPLACEMENT_KEY, options.getPojoProjectName());
        // When the options report the default package, the export entry is ".", otherwise the
        // package root as given.
        result.put(EXPORT_PACKAGE_REPLACEMENT_KEY, options.isDefaultPackage() ? "." : options.getPojoPackageRoot());
        
        result.put(SEGMENT_SERVICE_CLASS_NAME_REPLACEMENT_KEY, classnamePrefix+"SegmentService");
        result.put(CLIENT_GATEWAY_CLASS_NAME_REPLACEMENT_KEY, classnamePrefix+"ClientGateway");
        result.put(CLIENT_GATEWAY_WITH_BOTS_CLASS_NAME_REPLACEMENT_KEY, classnamePrefix+"ClientGatewayWithBots");
        result.put(BOT_CLASS_NAME_REPLACEMENT_KEY, classnamePrefix+"Bot");
        result.put(WEB_SERVER_CLASS_NAME_REPLACEMENT_KEY, classnamePrefix+"GatewayEmbeddedWebServer");
        
        return Collections.unmodifiableMap(result);
    }
    
    /**
     * An empty root stays empty so qualified names don't start with a dot; "a.b" becomes "a.b.".
     */
    private final String getPackageWithDot(CdmCodeGenOptions options) {
        String pkg = options.getPojoPackageRoot();
        return (pkg.length() == 0) ? pkg : pkg + ".";
    }
}
