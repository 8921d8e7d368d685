/*
 * Generates the stub application for a CDM project: a segment service and a client gateway, either
 * the plain gateway or a web-server variant with an embedded server and a simple page. Generated
 * classes are named from the import prefix plus the class-name prefix. Once the classes exist, a
 * getSegmentsList method built from the configured segments is inserted into the client gateway
 * after its initialize member. addApplicationMetafiles separately copies the factory descriptors,
 * manifest, build properties and a conf file whose name comes from the prefixes.
 */
package com.soltator.monterey.studio.codegen.templates;

import com.soltator.monterey.studio.codegen.AbstractCdmCodeGenTemplate;
import com.soltator.monterey.studio.codegen.CdmCodeGenOptions;
import com.soltator.monterey.studio.codegen.EclipseUtils;
import com.soltator.monterey.studio.tutorial.JdtModificationHelper;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.text.StringEscapeHelper;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;

public class StubsTemplate extends AbstractCdmCodeGenTemplate {

    private static final String BUNDLE_ID = "com.soltator.monterey.studio";
    private static final String CONTENT_ROOT = "content/codetemplates/stubs/";
    private static final String POJO_SOURCE = CONTENT_ROOT + "pojo/source/";
    private static final String RESOURCES = CONTENT_ROOT + "resources/";

    public StubsTemplate() {
    }

    @Override
    public boolean canModifyClassNamePrefix() {
        return true;
    }

    @Override
    public boolean canModifyWebserver() {
        return true;
    }

    @Override
    public boolean canModifySegments() {
        return true;
    }
    
    public void generateApplicationSource(IJavaProject javaProject, CdmCodeGenOptions options) {
        try {
            Map<String, String> replacements = getDefaultReplacements(options);
            String pkgPrefix = options.getImportPrefix();
            String classPrefix = options.getCdmClassnamePrefix();
            // Import prefix "com.acme." and class prefix "Foo" give "com.acme.FooClientGateway";
            // SimpleWebPage takes only the package prefix.
            String prefix = pkgPrefix + classPrefix;
            
            EclipseUtils.createClasses(javaProject,
                    BUNDLE_ID,
                    replacements, 
                    new String[]{
                            POJO_SOURCE + "SegmentService.java", prefix + "SegmentService"
                    });

            if (options.getIncludeWebserver()) {
                EclipseUtils.createClasses(javaProject,
                        BUNDLE_ID,
                        replacements, 
                        new String[]{
                                POJO_SOURCE + "WebClientGateway.java", prefix + "ClientGateway",
                                POJO_SOURCE + "GatewayEmbeddedWebServer.java", prefix + "GatewayEmbeddedWebServer",
                                POJO_SOURCE + "SimpleWebPage.java", pkgPrefix + "SimpleWebPage"
                        });

            } else {
                EclipseUtils.createClasses(javaProject,
                        BUNDLE_ID,
                        replacements, 
                        new String[]{
                                POJO_SOURCE + "ClientGateway.java", prefix + "ClientGateway"
                        });
            }
            
            // Must run after the gateway class is created because it edits that type; dots in the
            // package root become path separators, so "com.acme" becomes "com/acme".
            addGetSegmentsMethod(options.getPojoProjectName(), new Path(options.getPojoPackageRoot().replace('.', '/')), options.getCdmClassnamePrefix()+"ClientGateway", 
                    "initialize", parseSegments(options.getSegments()));
            
        } catch (Exception e) {
            // Any failure, including one in the AST edit, is rethrown unchecked with the cause
            // attached.
            ExceptionUtils.throwRuntime("Problem generating POJO elements: "+e, e);
        }
    }
    
    private void addGetSegmentsMethod(String projectName, Path packagePath, String typeName, String elementToFollow, List<String> segments) throws CoreException {
        StringBuilder code = new StringBuilder();
        code.append("public String[] getSegmentsList() {"+"\n");
        if (segments.isEmpty()) {
            code.append("     //TODO provide the segments if available"+"\n");
        }
        code.append("    return new String[] { ");
        int count = 0;
        for (String segment : segments) {
            segment = segment.trim();
            if (segment.length() == 0) continue;
            if (count++ > 0) code.append(", ");
            code.append(StringEscapeHelper.wrapJavaString(segment));
        }
        code.append(" };"+"\n");
        code.append("}"+"\n");
        
        // inserts the generated method after elementToFollow in the named type
        JdtModificationHelper.ModifyCompilationUnitAstWithAddition packageSetter = new JdtModificationHelper.ModifyCompilationUnitAstWithAddition(projectName, 
                packagePath, typeName, elementToFollow, code.toString());
        packageSetter.apply(true);    
    }
    

    protected void addApplicationMetafiles(IJavaProject javaProject, CdmCodeGenOptions options) throws Exception {
        Map<String, String> replacements = getDefaultReplacements(options);
        // Unlike the no-API template, gatewayFactory.xml is always copied, matching the client
        // gateway that is always generated here.
        EclipseUtils.copyFiles(javaProject.getProject(), BUNDLE_ID, replacements, 
                new String[]{
                        "content/codetemplates/common/resources/gatewayFactory.xml", "META-INF/OSGI-INF/gatewayFactory.xml",
                        "content/codetemplates/common/resources/serviceFactory.xml", "META-INF/OSGI-INF/serviceFactory.xml",
                        RESOURCES+"MANIFEST.MF", "META-INF/MANIFEST.MF",
                        RESOURCES+"build.properties", "build.properties",
                        "content/codetemplates/common/resources/ApplicationTemplate.conf", getApplicationConfFileName(javaProject, options)
                        });
    }

    /**
     * The class prefix wins over the import prefix, both trimmed. "Foo" gives
     * "conf/FooApplication.conf"; an empty class prefix with "com.acme" or "com.acme." gives
     * "conf/com.acme.application.conf"; both empty give "conf/application.conf".
     */
    private String getApplicationConfFileName(IJavaProject javaProject, CdmCodeGenOptions options) {
        String filename;
        String classnamePrefix = options.getCdmClassnamePrefix().trim();
        String importPrefix = options.getImportPrefix().trim();
        if (classnamePrefix.length() > 0) {
            filename = classnamePrefix+"Application.conf";
        } else if (importPrefix.length() > 0) {
            filename = importPrefix + (importPrefix.endsWith(".") ? "" : ".") + "application.conf";
        } else {
            filename = "application.conf";
        }
        return "conf/"+filename;
    }
}
