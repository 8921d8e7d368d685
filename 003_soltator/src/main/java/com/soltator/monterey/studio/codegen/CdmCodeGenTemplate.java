package com.soltator.monterey.studio.codegen;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Interface between code generator GUI and template implementation.
 * <p>
 * GUI implementation requires gathering of some data from user, that is why this interface provides a bunch of methods to describe its requirements for 
 * input parameters.
 */
public interface CdmCodeGenTemplate  {

    /**
     * Ask GUI to let the user set the POJO package root?
     */
    public abstract boolean canModifyPojoPackageRoot();

    /**
     * Ask GUI to let the user set the class name prefix?
     */
    public abstract boolean canModifyClassNamePrefix();

    /**
     * Ask GUI to let the user choose whether a bot is created?
     */
    public abstract boolean canModifyBot();

    /**
     * Ask GUI to let the user choose whether an embedded webserver is created?
     */
    public abstract boolean canModifyWebserver();

    /**
     * Ask GUI to let the user set the segments?
     */
    public abstract boolean canModifySegments();

    /**
     * The PER-TEMPLATE default value for {@link CdmCodeGenOptions#getIncludeBot()}.
     */
    public abstract boolean getDefaultBot();

    /**
     * The PER-TEMPLATE default value for {@link CdmCodeGenOptions#getIncludeWebserver()}.
     */
    public abstract boolean getDefaultWebserver();

    /**
     * The PER-TEMPLATE default value for {@link CdmCodeGenOptions#getSegments()}.
     */
    public abstract String getDefaultSegments();

    /**
     * Perform code generation.
     */
    public abstract void generateCode(CdmCodeGenOptions options, IProgressMonitor progressMonitor);

}
