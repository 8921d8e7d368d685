package com.soltator.monterey.studio.codegen;

public interface CdmCodeGenOptions {

    /**
     * Name of the Eclipse project that will be generated.
     */
    public abstract String getPojoProjectName();

    /**
     * Derived from getPojoProjectName() for convenience.
     */
    public abstract String getBundleSymbolicName();

    /**
     * Specifies the package name where POJO classes should be placed. Can be an empty string to place classes in the default (root)
     * package or just regular "a.b.c" string.
     */
    public abstract String getPojoPackageRoot();

    /**
     * If defined and not empty string then this string will be prepended to every generated class and interface name.
     */
    public abstract String getCdmClassnamePrefix();

    /**
     * The package root followed by ".", or "" for the default package, so it can be prepended
     * directly to a simple class name.
     */
    public abstract String getImportPrefix();

    /**
     * Does user want to create bot?
     */
    public abstract boolean getIncludeBot();

    /**
     * Does user want create an embedded webserver?
     */
    public abstract boolean getIncludeWebserver();

    /**
     * Returns raw string representation of segments specified by user.
     */
    public abstract String getSegments();

    /**
     * True only when the package root is exactly the empty string.
     */
    public abstract boolean isDefaultPackage();

}
