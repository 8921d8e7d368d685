/*
 * Generates a chatroom application into a Java project from template files in the studio bundle.
 * generateApplicationSource turns template sources into classes, and addApplicationMetafiles
 * copies manifests, service descriptors, build settings and a config file; both fill placeholders
 * from getDefaultReplacements(options). The capability methods tell the base class which options
 * the user may change: the class-name prefix and the segments can be edited, while the bot and the
 * embedded web server stay on.
 */
package com.soltator.monterey.studio.codegen.templates;

import com.soltator.monterey.studio.codegen.AbstractCdmCodeGenTemplate;
import com.soltator.monterey.studio.codegen.CdmCodeGenOptions;
import com.soltator.monterey.studio.codegen.EclipseUtils;
import com.soltator.util.exception.ExceptionUtils;

import java.util.Map;

import org.eclipse.jdt.core.IJavaProject;

@SuppressWarnings({ "restriction" })
public class ChatroomTemplate extends AbstractCdmCodeGenTemplate {

    // All template paths below are looked up inside this bundle.
    private static final String BUNDLE_ID = "com.soltator.monterey.studio";
    private static final String CONTENT_ROOT = "content/codetemplates/chatroom/";

    private static final String POJO_SOURCE = CONTENT_ROOT+"pojo/source/";
    private static final String RESOURCES = CONTENT_ROOT+"resources/";
    
    @Override
    public boolean canModifyClassNamePrefix() {
        return true;
    }

    // The bot and the web server cannot be switched off; their defaults below return true, and the
    // generated sources include both.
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
        return true;
    }

    @Override
    public boolean getDefaultBot() {
        return true;
    }

    @Override
    public boolean getDefaultWebserver() {
        return true;
    }

    @Override
    public String getDefaultSegments() {
        // Comma-separated segment names offered as the starting value.
        return "Music, Football, Politics, Work, Travel";
    }

    @Override
    public void generateApplicationSource(IJavaProject javaProject, CdmCodeGenOptions options) {
        try {
        Map<String,String> replacements = getDefaultReplacements(options);
        String pkgPrefix = options.getImportPrefix();
        // pfx carries both prefixes: with import prefix P and class-name prefix C, ClientGateway
        // becomes P+C+"ClientGateway", whereas ChatRoom and SimpleWebPage get only P.
        String pfx = pkgPrefix + options.getCdmClassnamePrefix();
        
        // pairs of template source path and generated class name
        EclipseUtils.createClasses(javaProject, BUNDLE_ID, replacements, 
                    POJO_SOURCE+"ClientGateway.java", pfx+"ClientGateway",
                    POJO_SOURCE+"SegmentService.java", pfx+"SegmentService",
                    POJO_SOURCE+"Bot.java", pfx+"Bot",
                    POJO_SOURCE+"GatewayEmbeddedWebServer.java", pfx+"GatewayEmbeddedWebServer",
                    POJO_SOURCE+"ChatRoom.java", pkgPrefix+"ChatRoom",
                    POJO_SOURCE+"SimpleWebPage.java", pkgPrefix+"SimpleWebPage",
                    POJO_SOURCE+"ClientGatewayWithBots.java", pfx+"ClientGatewayWithBots"
                    );
        } catch (Exception e) {
            // Any failure, whether in reading templates or in creating classes, surfaces as a
            // runtime exception that carries the cause.
            ExceptionUtils.throwRuntime("Problem generating POJO elements: "+e, e);
        }
    }

    @Override
    protected void addApplicationMetafiles(IJavaProject javaProject, CdmCodeGenOptions options) throws Exception {
        Map<String,String> replacements = getDefaultReplacements(options);
        
        // The arguments are source/destination pairs; sources under common/resources come from the
        // common template folder, the others are chatroom-specific, and destinations are relative
        // to the project root. Failures propagate to the caller unchanged.
        EclipseUtils.copyFiles(javaProject.getProject(), BUNDLE_ID, replacements,
                "content/codetemplates/common/resources/gatewayFactory.xml","META-INF/OSGI-INF/gatewayFactory.xml",
                "content/codetemplates/common/resources/serviceFactory.xml","META-INF/OSGI-INF/serviceFactory.xml",
                RESOURCES+"MANIFEST.MF","META-INF/MANIFEST.MF",
                RESOURCES+"build.properties","build.properties",
                "content/codetemplates/common/resources/ApplicationTemplateWithBots.conf", "conf/ChatroomApplication.conf",
                "content/codetemplates/common/resources/gatewayFactoryWithBots.xml", "META-INF/OSGI-INF/gatewayFactoryWithBots.xml"
        );
    }

}
