package com.soltator.monterey.studio.codegen;

import com.soltator.monterey.studio.util.EclipseJavaHelpers;
import com.soltator.util.Loggers;
import com.soltator.util.exception.KnownRuntimeException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.osgi.framework.Bundle;

public class EclipseUtils {

    private static final Logger LOG = Loggers.getLogger(EclipseUtils.class);
    
    private static final String PDE_NATURE_ID = "org.eclipse.pde.PluginNature";
    
    /**
     * Creates a new Java plug-in project with src/java as source folder and build/out as output folder.
     */
    public static IJavaProject createPojoProject(String projectName, IProgressMonitor progressMonitor) throws Exception {
        IProject project = createProject(projectName, "org.eclipse.jdt.core.javanature", PDE_NATURE_ID);
        IJavaProject javaProject = JavaCore.create(project);
        
        IFolder srcFolder = project.getFolder("src");
        srcFolder.create(true, true, null);

        IFolder javaFolder = srcFolder.getFolder("java");
        javaFolder.create(true, true, null);
        
        IFolder buildFolder = project.getFolder("build");
        buildFolder.create(true, true, null);

        IFolder libFolder = buildFolder.getFolder("lib");
        libFolder.create(true, true, null);
        
        IFolder outFolder = buildFolder.getFolder("out");
        outFolder.create(true, true, null);
        
        Set<IClasspathEntry> classpath = new HashSet<IClasspathEntry>();
        
        classpath.add(JavaCore.newSourceEntry(javaFolder.getFullPath()));
        // PDE's required-plugins container supplies the plug-in dependencies to the classpath.
        classpath.add(JavaCore.newContainerEntry(new Path("org.eclipse.pde.core.requiredPlugins")));
        classpath.add(JavaRuntime.getDefaultJREContainerEntry());
        
        // Entries come from a HashSet, so classpath order is not fixed. Output goes to build/out.
        javaProject.setRawClasspath(classpath.toArray(new IClasspathEntry[classpath.size()]), outFolder.getFullPath(), null);
        
        IProjectDescription description = project.getDescription();
        Set<ICommand> builders = new HashSet<ICommand>();
        // Existing builders are kept, and the manifest builder is added alongside them. Order
        // follows the HashSet.
        builders.addAll(Arrays.asList(description.getBuildSpec()));
        
        ICommand manifestBuilder = description.newCommand();
        manifestBuilder.setBuilderName("org.eclipse.pde.ManifestBuilder");
        builders.add(manifestBuilder);
        description.setBuildSpec(builders.toArray(new ICommand[builders.size()]));
        project.setDescription(description, null);
        
        return javaProject;
    }

    
    /**
     * Creates and opens an Eclipse project with the given natures added.
     * 
     * @throws IllegalStateException if the project already exists in the workspace
     */
    public static IProject createProject(String projectName, String... requiredNatures) throws Exception {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IProject project = root.getProject(projectName);
        if (project.exists()) throw new IllegalStateException("Project '"+projectName+"' already exists in the workspace");
        
        // The project must be created and opened before getDescription, which fails on a closed
        // project.
        project.create(null);
        project.open(null);
        
        IProjectDescription description = project.getDescription();
        Set<String> natures = new HashSet<String>();
        // Existing natures are merged into a set, so a nature requested twice is added once.
        natures.addAll(Arrays.asList(description.getNatureIds()));
        natures.addAll(Arrays.asList(requiredNatures));
        description.setNatureIds(natures.toArray(new String[0]));
        
        project.setDescription(description, null);
        return project;
    }
    
    /**
     * Used to create scaffolding files. The source IPath is resolved using Eclipse Platform's
     * resolution of a location within a particular bundle.
     * 
     * @param sourceBundleId bundle to copy from
     * @param sourcePath path (including any extension) to copy from, within the bundle
     * @param project project to copy into
     * @param targetPath path to copy into
     * @param textReplacements to perform on file as it is copied; null denotes no replacements
     * @throws Exception if the bundle cannot be found
     * @throws IllegalArgumentException if the source path does not exist
     */
    public static void copyFile(String sourceBundleId, String sourcePath, IProject project, String targetPath, Map<String, String> textReplacements) throws Exception {
        Bundle sourceBundle = Platform.getBundle(sourceBundleId);
        URL u = sourceBundle.getEntry(sourcePath);
        // A missing source path fails here, before any target folder or file is created.
        if (u == null) throw new IllegalArgumentException("No resource found: path="+sourcePath+"; bundle="+sourceBundleId);
        
        // TODO: does Eclipse create parent dirs for you anyway? 
        String dirName = getDirName(targetPath);
        String fileName = getFileName(targetPath);
        IPath p = project.getProjectRelativePath();
        // An empty dirName means the file goes at the project root, and no folder is created.
        if (dirName.length() > 0) {
            IFolder folder = project.getFolder(dirName);
            EclipseJavaHelpers.createWithParentsIfNeeded(folder);
            p = folder.getProjectRelativePath();
        }
        p = p.append(fileName);
        IFile file = project.getFile(p);

        String contents = getContentsAfterReplacements(u, textReplacements);
        // Decoding in slurpUrlContents and this encoding both use the platform default charset, so
        // text round-trips under the same default.
        file.create(new ByteArrayInputStream(contents.getBytes()), true, null);
    }

    /**
     * @param textReplacements to perform on each file; null denotes no replacements
     * @see #copyFile(String, String, IProject, String, Map)
     */
    public static void copyFiles(IProject project, String sourceBundleId, Map<String, String> textReplacements, String... pairs) throws Exception {
        // An odd count is rejected before any file is copied. The entries are then consumed two at
        // a time as source, target.
        if (pairs.length % 2 != 0) throw new IllegalArgumentException("Must specify source-destination pairs");
        
        for (Iterator<String> i = Arrays.asList(pairs).iterator(); i.hasNext();) {
            String sourcePath = i.next();
            String targetClass = i.next();
            copyFile(sourceBundleId, sourcePath, project, targetClass, textReplacements);
        }
    }

    /**
     * Like {@link #copyFile(String, String, IProject, String, Map)}, but without text replacements. Useful for copying binary
     * files such as images etc. Such files do not have template variables replaced.
     * 
     * @see #copyFile(String, String, IProject, String, Map)
     */
    public static void copyBinaryFile(String sourceBundleId, String sourcePath, IProject project, String targetPath) throws Exception {
        Bundle sourceBundle = Platform.getBundle(sourceBundleId);
        URL u = sourceBundle.getEntry(sourcePath);
        
        // TODO: does Eclipse create parent dirs for you anyway? 
        String dirName = getDirName(targetPath);
        String fileName = getFileName(targetPath);
        IPath p = project.getProjectRelativePath();
        if (dirName.length() > 0) {
            IFolder folder = project.getFolder(dirName);
            EclipseJavaHelpers.createWithParentsIfNeeded(folder);
            p = folder.getProjectRelativePath();
        }
        p = p.append(fileName);
        IFile file = project.getFile(p);

        // Bytes are copied unchanged, with no decoding or placeholder replacement.
        file.create(u.openStream(), true, null);
    }

    /**
     * @see #copyBinaryFile(String, String, IProject, String)
     */
    public static void copyBinaryFiles(IProject project, String sourceBundleId, String... pairs) throws Exception {
        // Same pairing rule: an odd count fails before the first copy.
        if (pairs.length % 2 != 0) throw new IllegalArgumentException("Must specify source-destination pairs");
        
        for (Iterator<String> i = Arrays.asList(pairs).iterator(); i.hasNext();) {
            String sourcePath = i.next();
            String targetFile = i.next();
            copyBinaryFile(sourceBundleId, sourcePath, project, targetFile);
        }
    }

    /**
     * @param textReplacements to perform on file as it is copied; null denotes no replacements
     * @see #createClass(IJavaProject, String, Map, Map, String, String)
     */
    public static void createClass(IJavaProject javaProject, String sourceBundleId, Map<String, String> textReplacements, 
            String sourcePath, String targetClass) throws Exception {
        // Empty conditionals mean any #if/#endif lines in the template are copied as plain text.
        createClass(javaProject, sourceBundleId, textReplacements, Collections.<String,Boolean>emptyMap(), sourcePath, targetClass);
    }
    
    /**
     * Used to create scaffolding classes. The source IPath is resolved using Eclipse Platform's
     * resolution of a location within a particular bundle.
     * 
     * @param javaProject project to copy into
     * @param sourceBundleId bundle to copy from
     * @param textReplacements to perform on file as it is copied; null denotes no replacements
     * @param textConditionals conditional blocks to apply; null denotes no conditionals
     * @param sourcePath path (including any extension) to copy from, within the bundle
     * @param targetClass fully qualified class name; packages are created as needed
     * @throws Exception if the bundle cannot be found
     * @throws KnownRuntimeException if the source path does not exist
     */
    public static void createClass(IJavaProject javaProject, String sourceBundleId, Map<String, String> textReplacements, 
            Map<String, Boolean> textConditionals, String sourcePath, String targetClass) throws Exception {
        copyAsClass(sourceBundleId, sourcePath, javaProject, targetClass, textReplacements, textConditionals);
    }

    /**
     * Like {@link #createClass(IJavaProject, String, Map, String, String)}, but takes a series of source path and target class 
     * pairs, and creates a class for each pair.
     * 
     * @param textReplacements to perform on each file; null denotes no replacements
     * 
     * @see #createClass(IJavaProject, String, Map, String, String)
     */
    public static void createClasses(IJavaProject javaProject, String sourceBundleId, Map<String, String> textReplacements, String... pairs) throws Exception {
        // Same pairing rule: an odd count fails before the first class is created.
        if (pairs.length % 2 != 0) throw new IllegalArgumentException("Must specify source-destination pairs");
        
        for (Iterator<String> i = Arrays.asList(pairs).iterator(); i.hasNext();) {
            String sourcePath = i.next();
            String targetClass = i.next();
            copyAsClass(sourceBundleId, sourcePath, javaProject, targetClass, textReplacements);
        }
    }
    
    public static void copyAsClass(String sourceBundleId, String sourcePath, IJavaProject javaProject, String targetClass, Map<String, String> textReplacements) throws Exception {
        // Same here: there are no conditionals, so directive lines stay in the output.
        copyAsClass(sourceBundleId, sourcePath, javaProject, targetClass, textReplacements, Collections.<String,Boolean>emptyMap());
    }

    public static void copyAsClass(String sourceBundleId, String sourcePath, IJavaProject javaProject, String targetClass, Map<String, String> textReplacements, Map<String, Boolean> textConditionals) throws Exception {
        Bundle sourceBundle = Platform.getBundle(sourceBundleId);
        URL u = sourceBundle.getEntry(sourcePath);
        // Thrown before the package or file is touched, so nothing is created for a missing
        // template.
        if (u == null) throw new KnownRuntimeException("Unable to copy "+sourcePath+"; not found in "+sourceBundleId);
        IPackageFragmentRoot sourceFolder = getSourceFolder(javaProject);

        // For example, "com.foo.Bar" gives package "com.foo" and class "Bar". "Bar" alone lands in
        // the default package "".
        int i = targetClass.lastIndexOf(".");
        String packageName = (i < 0) ? "" : targetClass.substring(0, i);
        String className = (i < 0) ? targetClass : targetClass.substring(i+1);
        
        // force=true and the name may contain dots, so missing parent packages are created too.
        IPackageFragment pf = sourceFolder.createPackageFragment(packageName, true, null);
        String contents = getContentsAfterReplacements(u, textReplacements);
        contents = applyConditionals(contents, textConditionals);
        
        // force=true replaces an existing compilation unit of the same name instead of failing.
        ICompilationUnit cu = pf.createCompilationUnit(className+".java", contents, true, null);
        // The package declaration is added after creation, so templates need none. It is skipped
        // for the default package.
        if (!"".equals(packageName)) cu.createPackageDeclaration(packageName, null);
    }

    /**
     * Adds the resources at the given path within a resource bundle to the target project, repeating the tree structure.
     * They will be added as java classes to the first source directory in the target project.
     * The path of each resource relative to the source path gives the package and name of the class.
     * 
     * @param sourcePath e.g. "templates/class-structure" (there must NOT be a trailing slash)
     */
    public static void copySourceTree(String sourceBundleId, String sourcePath, IJavaProject targetProject) throws Exception {
        for (URL u : getResourceUrls(sourceBundleId, sourcePath)) {
            String p = getRelativePath(u, sourcePath);
            // For example, "com/foo/Bar.java" becomes "com.foo.Bar". Only a ".java" suffix is
            // removed.
            String c = p.replaceAll("/", ".").replaceAll("\\.java$", "");
            // Null replacements leave every ${...} placeholder in the template as it is.
            createClass(targetProject, sourceBundleId, null, sourcePath+"/"+p, c);
        }
    }

    /**
     * Adds the resources at the given path within a resource bundle to the target project, repeating the tree structure.
     * They will be added as simple text files under the target path of the target project.
     * 
     * @param sourcePath e.g. "templates/class-structure" (there must NOT be a trailing slash)
     */
    public static void copyResourceTree(String sourceBundleId, String sourcePath, IProject targetProject, String targetPath) throws Exception {
        for (URL u : getResourceUrls(sourceBundleId, sourcePath)) {
            String p = getRelativePath(u, sourcePath);
            // Null replacements, so ${...} placeholders are copied as-is. The relative path is
            // kept under targetPath.
            copyFile(sourceBundleId, sourcePath+"/"+p, targetProject, new Path(targetPath).append(p).toString(), null);
        }
    }

    /**
     * Adds the resources at the given path within a resource bundle to the target project, repeating the tree structure.
     * They will be added as binary files under the target path of the target project.
     * 
     * @param sourcePath e.g. "templates/class-structure" (there must NOT be a trailing slash)
     */
    public static void copyBinaryResourceTree(String sourceBundleId, String sourcePath, IProject targetProject, String targetPath) throws Exception {
        for (URL u : getResourceUrls(sourceBundleId, sourcePath)) {
            String p = getRelativePath(u, sourcePath);
            copyBinaryFile(sourceBundleId, sourcePath+"/"+p, targetProject, new Path(targetPath).append(p).toString());
        }
    }

    /**
     * Returns the first writable source folder within the given project, or null if there is none.
     */
    public static IPackageFragmentRoot getSourceFolder(IJavaProject javaProject) throws Exception {
        for (IPackageFragmentRoot pfr : javaProject.getPackageFragmentRoots()) {
            if (pfr.getKind() == IPackageFragmentRoot.K_SOURCE) {
                if (!pfr.isReadOnly()) {
                    return pfr;
                }
            }
        }
        
        return null;
    }

    public static URL getResourceUrl(String sourceBundleId, String resourceRoot, String path) {
        Bundle sourceBundle = Platform.getBundle(sourceBundleId);
        // Null when the entry is missing. The String overload of getContentsAfterReplacements then
        // fails with a NullPointerException in slurpUrlContents.
        return sourceBundle.getEntry(resourceRoot+"/"+path);
    }

    /**
     * @return list of resource URLs (excluding directories, and .svn resources)
     */
    public static List<URL> getResourceUrls(String sourceBundleId, String resourceRoot) {
        Bundle sourceBundle = Platform.getBundle(sourceBundleId);
        // The search is recursive with a "*" pattern. A null result means nothing matched, and the
        // tree copy methods then do nothing.
        Enumeration<?> entries = sourceBundle.findEntries(resourceRoot, "*", true);
        if (entries == null) {
            LOG.warning("No resources found in bundle "+sourceBundleId+", path "+resourceRoot);
            return Collections.emptyList();
        }
        List<URL> urls = new LinkedList<URL>();
        while (entries.hasMoreElements()) {
            URL u = (URL) entries.nextElement();
            // Directory entries end in "/", so only files are returned.
            if (u.getFile().endsWith("/")) continue;
            if (u.getFile().contains("/.svn/")) continue;
            urls.add(u);
        }
        return urls;
    }

    /**
     * Reads the contents of the given resource within a bundle, and applies the given text replacements to the contents.
     * 
     * @param textReplacements can be null
     * 
     * @see #getResourceUrl(String, String, String)
     * @see #getContentsAfterReplacements(URL, Map)
     * @see #applyReplacements(String, Map)
     */
    public static String getContentsAfterReplacements(String sourceBundleId, String resourceRoot, String path, Map<String, String> textReplacements) throws IOException {
        URL u = getResourceUrl(sourceBundleId, resourceRoot, path);
        return getContentsAfterReplacements(u, textReplacements);
    }

    /**
     * Reads the contents of the resource at the given URL, and applies the given text replacements to the contents.
     * 
     * @param textReplacements can be null
     * 
     * @see #slurpUrlContents(URL)
     * @see #applyReplacements(String, Map)
     */
    public static String getContentsAfterReplacements(URL url, Map<String, String> textReplacements) throws IOException {
        String contents = slurpUrlContents(url);
        return applyReplacements(contents, textReplacements);
    }

    /**
     * Applies the given text replacements to the contents, and returns the new contents.
     * Each key replaces occurrences of ${key}.
     * 
     * @param replacements can be null
     * 
     * @see #escapeReplacement(String)
     */
    public static String applyReplacements(String contents, Map<String, String> replacements) {
        if (replacements == null) return contents;
        
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // The key goes into the pattern unquoted, so regex metacharacters in a key are
            // interpreted. An entry with key "name" matches the text "${name}".
            String regex = "\\$\\{"+entry.getKey()+"\\}";
            String replacement = escapeReplacement(entry.getValue());
            try {
                contents = contents.replaceAll(regex, replacement);
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException("Failed to replace regex "+entry.getKey()+" with value "+entry.getValue(), e);
            }
        }
        
        return contents;
    }
    
    /**
     * Applies conditional blocks (#if ${conditional} ... #endif) based on the given conditionals.
     * The lines between "#if ${conditional}" and "#endif" are included if the conditional is true, not included if false;
     * the #if and #endif lines themselves are removed.
     * 
     * @param contents the string to manipulate
     * @param conditionals a map of condition string to whether it is true or false; can be null
     * 
     * @throws NullPointerException if conditionals map contains a null value
     * 
     * @see #getContentsAfterReplacements(URL, Map)
     */
    public static String applyConditionals(String contents, Map<String, Boolean> conditionals) {
        // With a null or empty map the text comes back untouched, #if and #endif lines included.
        // Callers that pass no conditionals therefore copy the directives verbatim.
        if (conditionals == null || conditionals.isEmpty()) return contents;
        // Null values are rejected before any parsing. Together with the key check below, this
        // lets the unboxing of conditionals.get() never hit a null.
        if (conditionals.values().contains(null)) throw new NullPointerException("Conditionals contains null value: "+conditionals);
        
        StringBuilder result = new StringBuilder();
        // Trailing empty lines are dropped by split, and every kept line gets one "\n" back. So
        // "a\n\n" becomes "a\n", and output that keeps any line always ends in a newline.
        String[] lines = contents.split("\n");
        for (int i=0; i < lines.length; i++) {
            // Only an #endif outside a block reaches this check. The #endif that closes a block is
            // consumed by the inner loop.
            if (lines[i].contains("#endif")) {
                throw new IllegalArgumentException("unmatched #endif at line "+i);
            }
            
            // Any line containing "#if" anywhere, even inside a comment or string, must have the
            // directive form or the whole call fails.
            if (lines[i].contains("#if")) {
                if (!lines[i].matches("\\A\\s*#if\\s*\\$\\{.*\\}\\s*$")) {
                    throw new IllegalArgumentException("#if must be on its own line, but encountered: "+lines[i]);
                }
                String lineTrimmed = lines[i].trim();
                // The condition name is the text between the first "{" and the first "}". For
                // example, "  #if ${useX}" gives "useX".
                String condition = lineTrimmed.substring(lineTrimmed.indexOf("{")+1, lineTrimmed.indexOf("}"));
                if (!conditionals.containsKey(condition)) {
                    throw new IllegalArgumentException("condition '" + condition + "' not found in supplied conditionals: " + lines[i]);
                }
                
                boolean includeBlock = conditionals.get(condition);
                boolean foundEnd = false;
                StringBuilder block = new StringBuilder();
                // Step past the #if line. When the loop below stops, i rests on the #endif line,
                // and the outer loop's i++ moves past it, so neither directive line reaches the
                // result.
                i++;
                while (!foundEnd && i < lines.length) {
                    // A line containing "#endif" ends the block even if it is malformed. The check
                    // below then rejects it rather than copying it.
                    if (lines[i].contains("#endif")) {
                        if (!lines[i].matches("\\A\\s*#endif\\s*$")) {
                            throw new IllegalArgumentException("#endif must be on its own line, but encountered: "+lines[i]);
                        }
                        
                        foundEnd = true;
                    } else {
                        block.append(lines[i]+"\n");
                        i++;
                    }
                }
                if (!foundEnd) {
                    throw new IllegalArgumentException("unterminated #if: "+lineTrimmed);
                }
                
                // A false condition drops the whole block. Its lines are collected above either
                // way, so an unterminated #if fails regardless of the flag.
                if (includeBlock) {
                    result.append(block.toString());
                }
            } else {
                result.append(lines[i]+"\n");
            }
        }

        return result.toString();
    }

    /**
     * Reads the complete contents of the given URL.
     * 
     * @throws NullPointerException if URL is null
     */
    public static String slurpUrlContents(URL url) throws IOException {
        if (url == null) throw new NullPointerException("URL must not be null");
        
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
        try {
            StringBuilder result = new StringBuilder();
            
            char[] chars = new char[1024];
            int numread;
            // Reads in 1024-char chunks until end of stream. The reader is closed in finally even
            // if a read fails.
            while ((numread = in.read(chars)) != -1) {
                result.append(new String(chars, 0, numread));
            }
            
            return result.toString();
        } finally {
            in.close();
        }
    }

    public static String getRelativePath(URL url, String resourceRoot) {
        // The root is used as a regex, and the greedy ".*" strips up to its last occurrence in the
        // URL path. For example, "/templates/x/com/A.java" with root "templates/x" gives
        // "com/A.java".
        return url.getPath().replaceAll("^.*"+resourceRoot+"/?", "");
    }

    public static String getDirName(String path) {
        // For example, "a/b/c.txt" gives "a/b". A path without "/" gives "".
        return path.contains("/") ? path.replaceAll("/[^/]*$","") : "";
    }

    public static String getFileName(String path) {
        // For example, "a/b/c.txt" gives "c.txt". A path without "/" comes back whole.
        return path.replaceAll("^.*/", "");
    }

    public static String escapeReplacement(String replacement) {
        // Each "$" becomes "\$", so replaceAll later writes a literal dollar instead of reading a
        // group reference. For example, "a$b" is passed as "a\$b" and inserted as "a$b".
        return replacement.replaceAll("\\$", Matcher.quoteReplacement("\\$"));
    }
    
    /**
     * The set also holds the literals true, false and null, so those count as keywords too.
     */
    private static final Set<String> javaKeywords = new HashSet<String>(Arrays.asList("abstract", "assert", "boolean", "break",
        "byte", "case", "catch", "char", "int", "class", "const", "continue", "default", "do", "double", "else", "enum",
        "extends", "false", "final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", 
        "interface", "long", "native", "new", "null", "package", "private", "protected", "public", "return", "short", 
        "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "true", 
        "try", "void", "volatile", "while"));
    
    /**
     * @return true if the given string is a java keyword such as: public, static, while, interface
     */
    public static boolean isJavaKeyword(String s) {
        return javaKeywords.contains(s);
    }

    /**
     * Return true if the string is a valid prefix for a java class. The string must conform to the following regex:
     * <code>^[a-zA-Z_][a-zA-Z0-9_]*$</code>
     */
    public static boolean isValidClassNamePrefix(String prefix) {
        return prefix.matches("^[a-zA-Z_][a-zA-Z0-9_]*$");
    }

    public static boolean projectExists(String projectName) {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IProject project = root.getProject(projectName);
        return project.exists();
    }
    
    public static boolean isValidProjectName(String projectName) {
        return !".".equals(projectName) && !"..".equals(projectName) && !projectName.contains("/"); 
    }

    public static boolean isValidPackageName(String packageName) {
        if (!packageName.matches("^([a-zA-Z_][a-zA-Z0-9_]*\\.?)+$")) return false;
        if (isJavaKeyword(packageName)) return false;
        // The regex accepts a trailing dot, as in "com.foo.", and this line rejects it.
        if (packageName.contains("..") || packageName.endsWith(".")) return false;

        return true;
    }


    public static boolean isValidClassSimpleName(String className) {
        // A simple name is a valid class name with no package part.
        if (isValidClassName(className) && !className.contains(".")) return true;
        return false;
    }
    
    public static boolean isValidClassName(String className) {
        if (!className.matches("^([a-zA-Z_][a-zA-Z0-9_]*\\.?)+$")) return false;
        if (isJavaKeyword(className)) return false;
        if (className.contains("..") || className.endsWith(".")) return false;

        return true;
    }
    
    public static String getSimpleClassName(String fqn) {
        // For example, "com.foo.Bar" gives "Bar".
        return fqn.contains(".") ? fqn.substring(fqn.lastIndexOf(".")+1) : fqn;
    }
    
    public static String getSimplePackageName(String fqn) {
        // For example, "com.foo.Bar" gives "com.foo".
        return fqn.contains(".") ? fqn.substring(0, fqn.lastIndexOf(".")) : fqn;
    }
    
    /**
     * For example, "  My Bundle! " is lowercased to "my bundle!", fails validation, loses "!", and
     * becomes "my.bundle".
     */
    public static String toLegalBundleName(String suggested) {
        // Trim whitespace
        suggested = suggested.trim();
        
        // Convert to lower case
        suggested = suggested.toLowerCase();
        
        // Return immediately if nothing
        if ("".equals(suggested)) return "";
        
        // Return unmodified if it is already a valid package name
        if (isValidPackageName(suggested)) return suggested;

        // Allow only a-z 0-9 _ . and space.
        suggested = suggested.replaceAll("[^a-z0-9_. ]", "");
        
        // Split on one or more spaces and join with a .
        suggested = suggested.replaceAll("[ ]+", ".");
        
        // Allow only a-z 0-9 _ and .
        suggested = suggested.replaceAll("[^a-z0-9_.]", "");
        
        // Trim any . from the ends
        suggested = suggested.replaceAll("\\.+$", "");
        // For example, ".abc." becomes "abc". Stripping can leave "", which is returned without a
        // prefix.
        suggested = suggested.replaceAll("^\\.+", "");
        
        // Return with a _ character prepended if keyword or starts with number
        if (isJavaKeyword(suggested) || suggested.matches("^[0-9].*")) {
            // For example, "2go" becomes "_2go" and "class" becomes "_class".
            suggested = "_"+suggested;
        }

        return suggested;
    }
    
    /**
     * Unlike toLegalBundleName, one trailing dot is dropped before validation, so "com.foo."
     * returns "com.foo".
     */
    public static String toLegalPackageName(String suggested) {
        // Trim whitespace
        suggested = suggested.trim();
        
        // Convert to lower case
        suggested = suggested.toLowerCase();
        
        // Return immediately if nothing
        if ("".equals(suggested.trim())) return "";
        
        // Trim trailing .
        suggested = suggested.replaceAll("\\.$","");
        
        // Return unmodified if it is already a valid package name
        if (isValidPackageName(suggested)) return suggested;

        // Allow only a-z 0-9 _ . and space.
        suggested = suggested.replaceAll("[^a-z0-9_. ]", "");
        
        // Split on one or more spaces and join with a .
        suggested = suggested.replaceAll("[ ]+", ".");

        // Trim any . from the ends
        suggested = suggested.replaceAll("\\.+$", "");
        // Input made only of stripped characters, such as "!!!", ends up as "" here.
        suggested = suggested.replaceAll("^\\.+", "");
        
        // Give up if empty
        if ("".equals(suggested)) return "";
        
        // Prepend a _ if it's a java keyword or it starts with a number
        if (isJavaKeyword(suggested) || suggested.matches("^[0-9].*")) {
            // For example, "1st" becomes "_1st" and "int" becomes "_int".
            suggested = "_"+suggested;
        }
        
        return suggested;
    }
}
