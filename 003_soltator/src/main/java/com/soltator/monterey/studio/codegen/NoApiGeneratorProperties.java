/*
 * Holds the settings for generating a project (project name, packages, interface and class names,
 * feature flags) and derives names and paths from them. The base package follows the project name,
 * converted by EclipseUtils.toLegalPackageName, until an explicit package root is set. After that,
 * changes to the project name leave the base package alone. Qualified names put the interface in
 * the base package and the class in its "impl" subpackage, but only when that type is to be
 * created; otherwise the name is returned as entered.
 */
package com.soltator.monterey.studio.codegen;

public class NoApiGeneratorProperties {
    private String projectName = "";
    private String basePackage = "";
    private String cdmClassnamePrefix = "";
    private String interfaceName = "";
    private String className = "";
    private String segments = "";
    private boolean createInterface = true;
    private boolean createClass = true;
    private boolean createSeparateInterfaceProject = true;
    private boolean supportProxyingLpp = true;
    private boolean createBot = false;
    
    /**
     * Set only by setPojoPackageRoot and never cleared, so an explicit root wins over any project
     * name set before or after it.
     */
    private boolean isExplicitPackage = false;
    
    public String getPojoProjectName() {
        return projectName;
    }
    
    public String getBundleSymbolicName() {
        return EclipseUtils.toLegalBundleName(projectName);
    }
    
    public String getBasePackageName() {
        return basePackage;
    }
    
    public boolean isDefaultPackage() {
        return (basePackage.length() == 0) ? true : false;
    }
    
    public String getBasePackageNameWithDot() {
        // An empty base package means the default package, so no dot is added; "com.acme" becomes
        // "com.acme.".
        return (basePackage.length() == 0) ? basePackage : basePackage+".";
    }
    
    public String getImplPackageName() {
        // Gives "impl" for the default package and "com.acme.impl" for base package "com.acme".
        return getBasePackageNameWithDot() + "impl"; 
    }

    public String getImplPackageNameWithDot() {
        String pkg = getImplPackageName();
        return (pkg.length() == 0) ? pkg : pkg+".";
    }
    
    public String getCdmClassnamePrefix() {
        return cdmClassnamePrefix;
    }
    
    public String getInterfaceName() {
        return interfaceName;
    }
    
    public String getInterfaceSimpleName() {
        return EclipseUtils.getSimpleClassName(interfaceName);
    }
    
    public String getInterfaceFqn() {
        // When the interface is not being created, interfaceName is taken to be already fully
        // qualified and is returned unchanged.
        return (isCreateInterface() ? getBasePackageNameWithDot()+interfaceName : interfaceName);
    }
    
    public String getClassName() {
        return className;
    }
    
    public String getClassSimpleName() {
        return EclipseUtils.getSimpleClassName(className);
    }
    
    public String getClassFqn() {
        // The class goes in the impl package, so class "Foo" with base "com.acme" gives
        // "com.acme.impl.Foo".
        return (isCreateClass() ? getImplPackageNameWithDot()+className : className);
    }

    public String getSegments() {
        return segments;
    }

    public boolean isCreateInterface() {
        return createInterface;
    }
    
    public boolean isCreateClass() {
        return createClass;
    }
    
    public void setPojoProjectName(String val) {
        projectName = val;
        if (!isExplicitPackage) {
            basePackage = EclipseUtils.toLegalPackageName(projectName);
        }
    }
    
    public void setPojoPackageRoot(String val) {
        basePackage = val;
        isExplicitPackage = true;
    }
    
    public void setCdmClassnamePrefix(String val) {
        cdmClassnamePrefix = val;
    }
    
    public void setInterfaceName(String val) {
        interfaceName = val;
    }
    
    public void setCreateSeparateInterfaceProject(boolean val) {
        createSeparateInterfaceProject = val;
    }
    
    public void setSupportProxyingLpp(boolean val) {
        supportProxyingLpp = val;
    }
    
    public void setCreateBot(boolean val) {
        createBot = val;
    }
    
    public void setClassName(String val) {
        className = val;
    }
    
    public void setSegments(String val) {
        segments = val;
    }
    
    public void setCreateInterface(boolean val) {
        createInterface = val;
    }
    
    public void setCreateClass(boolean val) {
        createClass = val;
    }
    
    public boolean isCreateSeparateInterfaceProject() {
        return createSeparateInterfaceProject;
    }
    
    public boolean isSupportProxyingLpp() {
        return supportProxyingLpp;
    }
    
    public boolean isCreateBot() {
        return createBot;
    }

    public boolean isCreateLpp() {
        // LPP output is needed for either a bot or proxying support.
        return (createBot || supportProxyingLpp);
    }

    /**
     * Picks the name in order: trimmed prefix, then base package, then a plain name. Prefix "Foo"
     * gives "conf/FooApplication.conf", and an empty prefix with package "com.acme" gives
     * "conf/com.acme.application.conf".
     */
    public String getDeploymentDescriptorFileName() {
        String pkg = getBasePackageName();
        String classnamePrefix = getCdmClassnamePrefix().trim();
        String filename;
        if (classnamePrefix.length() > 0) {
            filename = classnamePrefix+"Application.conf";
        } else if (pkg.length() > 0) {
            // An explicit package root may already end with a dot, so a second dot is not added.
            filename = pkg + (pkg.endsWith(".") ? "" : ".") + "application.conf";
        } else {
            filename = "application.conf";
        }
        return "conf/"+filename;
    }
}
