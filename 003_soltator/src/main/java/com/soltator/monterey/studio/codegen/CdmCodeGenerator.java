/*
 * Mutable option set that the GUI fills through setters and that is itself passed as the
 * CdmCodeGenOptions to the chosen template. The project name drives the bundle symbolic name and,
 * until a package root is set explicitly, the package root as well; updateProperties recomputes
 * both after the name, package root or prefix changes and again right before generation.
 * setTemplate must be called before generateFromTemplate, since a null template makes the generate
 * call throw NullPointerException.
 */
package com.soltator.monterey.studio.codegen;

import org.eclipse.core.runtime.IProgressMonitor;

public class CdmCodeGenerator implements CdmCodeGenOptions {

    private String pojoProjectName = "";

    private String bundleSymbolicName = "";

    private CdmCodeGenTemplate template;

    /**
     * This default holds only until the first updateProperties call without an explicit root,
     * which replaces it with a name derived from the project name.
     */
    private String pojoPackageRoot = "com.example.cdm";

    private String cdmClassnamePrefix = "";

    private boolean createBot = false;

    private boolean createWebserverAtLpps = false;

    private String segments = "";

    @Override
    public String getPojoProjectName() {
        return pojoProjectName;
    }

    @Override
    public String getBundleSymbolicName() {
        return bundleSymbolicName;
    }

    @Override
    public String getPojoPackageRoot() {
        return pojoPackageRoot;
    }

    @Override
    public String getCdmClassnamePrefix() {
        return cdmClassnamePrefix;
    }

    @Override
    public boolean getIncludeBot() {
        return createBot;
    }

    @Override
    public boolean getIncludeWebserver() {
        return createWebserverAtLpps;
    }

    @Override
    public String getSegments() {
        return segments;
    }

    /**
     * Returns "" for the default package, otherwise the root plus a dot, e.g. "com.example.cdm.".
     */
    @Override
    public String getImportPrefix() {
        return isDefaultPackage() ? "" : getPojoPackageRoot() + ".";
    }
    
    /**
     * Refreshes the derived properties and lets the selected template generate the code.
     * 
     * @param progressMonitor
     */
    public void generateFromTemplate(IProgressMonitor progressMonitor) {
        // Recomputing first makes the template see names derived from the current project name.
        updateProperties();
        template.generateCode(this, progressMonitor);
    }

    
    /*
     * Setters
     */

    private boolean explicitPojoPackageRoot = false;

    public void setPojoProjectName(String name) {
        this.pojoProjectName = name;
        updateProperties();
    }

    public void setTemplate(CdmCodeGenTemplate template) {
        if (this.template == template)
            return;
        this.template = template;
    }
    
    public void setPojoPackageRoot(String packageRoot) {
        this.pojoPackageRoot = packageRoot;
        this.explicitPojoPackageRoot = true;
        updateProperties();
    }

    public void setClassnamePrefix(String newName) {
        this.cdmClassnamePrefix = newName;
        updateProperties();
    }

    /**
     * The bot, webserver and segments setters skip updateProperties because neither derived value
     * depends on them.
     */
    public void setCreateBot(boolean createBot) {
        this.createBot = createBot;
    }

    public void setCreateWebserver(boolean createWebserver) {
        this.createWebserverAtLpps = createWebserver;
    }

    public void setSegments(String segments) {
        this.segments = segments;
    }

    /**
     * The bundle symbolic name is always re-derived from the project name; the package root is
     * only when the user has not set it.
     */
    private void updateProperties() {
        if (!this.explicitPojoPackageRoot) {
            this.pojoPackageRoot = EclipseUtils.toLegalPackageName(pojoProjectName);
        }
        this.bundleSymbolicName = EclipseUtils.toLegalBundleName(pojoProjectName);
    }

    @Override
    public boolean isDefaultPackage() {
        return "".equals(pojoPackageRoot);
    }

}
