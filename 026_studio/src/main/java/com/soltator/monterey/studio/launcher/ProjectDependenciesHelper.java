/*
 * Builds a list of filesystem paths from the Java classpath of the workspace project behind an
 * extension. getClasspathOfContributorAsFiles finds the project from the extension's PDE model and
 * passes it to getClasspathAsFiles. That method gathers resolved classpath entries across required
 * projects with findDependantCpes, then turns them into absolute locations with getPathsFor.
 * Locations are deduplicated by path and keep first-seen order, starting with the root project's
 * output folder. TreeTraverser is a separate generic breadth-first walker keyed for duplicate
 * detection.
 */
package com.soltator.monterey.studio.launcher;

import com.soltator.monterey.management.api.CloudsoftUnifiedExtension;
import com.soltator.monterey.studio.extensions.CloudsoftPdeExtension;
import com.soltator.util.Loggers;
import com.soltator.util.logging.LoggingUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.OperationNotSupportedException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Infers the classpath of workspace projects, including the projects they depend on
 */
public class ProjectDependenciesHelper {

    private static final Logger LOG = Loggers.getLogger(ProjectDependenciesHelper.class);

    static{
        // Registers this logger at FINEST so the per-entry INCLUDED and EXCLUDED messages below
        // can be shown when debugging.
        LoggingUtils.Debugging.register(LOG, Level.FINEST);
    }
    
    public static Collection<File> getClasspathOfContributorAsFiles(
            CloudsoftUnifiedExtension ext, boolean restrictToWorkspace) throws JavaModelException {
        // A null extension, a null model or a model that cannot be read each give an empty
        // collection rather than an exception.
        if (ext == null)
            return Collections.emptyList();

        try {
            if (ext.getModel() == null) {
                LOG.warning("null model for "+ext+" (when inferring dependencies)");
                return Collections.emptyList();
            }
        } catch (OperationNotSupportedException e) {
            LOG.warning(e.getMessage());
            return Collections.emptyList();
        }
        
        // The HasPde marker is relied on to mean the object can be cast to CloudsoftPdeExtension.
        if (ext instanceof CloudsoftUnifiedExtension.HasPde) {
            CloudsoftPdeExtension pdeExt = (CloudsoftPdeExtension) ext;
            Object underlyingResource = pdeExt.getModel().getUnderlyingResource();
            // When the model's resource is a file, the project that contains it is used instead.
            if (underlyingResource instanceof IFile) 
                underlyingResource = ((IFile)underlyingResource).getProject();
            if (underlyingResource instanceof IProject) {
                IJavaProject jp = JavaCore.create((IProject)underlyingResource);
                return getClasspathAsFiles(jp, restrictToWorkspace);
            } else {
                LOG.info("unable to infer classpath of " + pdeExt.getModel().getInstallLocation() + " (" + underlyingResource + ")");
            }
        } else {
            LOG.info("unable to infer classpath of "+ext.getUID()+" as it is not PDE");
        }
        return Collections.emptyList();
    }

    public static Collection<File> getClasspathAsFiles(IJavaProject project, boolean restrictToWorkspace) throws JavaModelException {
        LOG.info("Building portable classloader for project " + project);

        // The raw and resolved entries are dumped only when FINE is enabled, though they are
        // written at INFO.
        if (LOG.isLoggable(Level.FINE)) {
            LOG.info(" Raw classpath: ");
            for (IClasspathEntry rcpe : project.getRawClasspath()) {
                LOG.info("  "+rcpe.toString());
            }

            LOG.info(" Resolved classpath: ");
            for (IClasspathEntry rcpe : project.getResolvedClasspath(true)) {
                LOG.info("  "+rcpe.toString());
            }
        }

        // paths stays null when collecting fails with a CoreException; the failure is only logged.
        Collection<File> paths = null;
        try {
            Set<IClasspathEntry> cpes = findDependantCpes(project);

            paths = getPathsFor(project, cpes, restrictToWorkspace);

        } catch (CoreException e) {
            LOG.warning( "  Error getting dependant classpath: "+e.getMessage());
        }
        
        return paths;
    }
    
    /** 
     * travels through the project and the accessible Java projects it requires,
     * collecting each project's resolved classpath entries
     */
    private static Set<IClasspathEntry> findDependantCpes(IJavaProject project) throws CoreException {
        // A LinkedHashSet keeps the first occurrence of each entry in visit order and drops
        // repeats shared between projects.
        final Set<IClasspathEntry> cpes = new LinkedHashSet<IClasspathEntry>();

        // Names are marked visited when queued, not only when dequeued, so a project required by
        // several others is queued once and cycles end.
        final Set<String> projectsVisited = new HashSet<String>();
        Queue<IJavaProject> projectsToVisit = new LinkedList<IJavaProject>();

        projectsToVisit.add(project);
        
        while (!projectsToVisit.isEmpty()) {
            IJavaProject visitingProject = projectsToVisit.remove();
            projectsVisited.add(visitingProject.getElementName());
            cpes.addAll(Arrays.asList(visitingProject.getResolvedClasspath(true)));

            for (String requiredProjName : visitingProject.getRequiredProjectNames()) {
                if (!projectsVisited.contains(requiredProjName)) {
                    projectsVisited.add(requiredProjName);
                    IProject requiredProj = ResourcesPlugin.getWorkspace().getRoot().getProject(requiredProjName);
                    // Closed, missing or non-Java required projects are marked visited but not
                    // walked, so their dependencies are not gathered.
                    if (requiredProj.isAccessible() && requiredProj.hasNature(JavaCore.NATURE_ID)) {
                        projectsToVisit.add(JavaCore.create(requiredProj));
                    }
                }
            }
        }
        
        return cpes;
    }
    
    private static Collection<File> getPathsFor(IJavaProject project, Set<IClasspathEntry> cpes, boolean restrictToWorkspace) throws JavaModelException {
        final Map<IPath, File> paths = new LinkedHashMap<IPath, File>();
        
        // The root project's default output folder goes in first, so it leads the result.
        IPath path = project.getOutputLocation();
        IResource workspacePath = ResourcesPlugin.getWorkspace().getRoot().findMember(path);

        if (workspacePath != null) {
            IPath absoluteLocation = workspacePath.getLocation();
            if (absoluteLocation != null) {
                // Keyed by absolute IPath, so an output folder reached again through another entry
                // is stored once and keeps its first position.
                paths.put(absoluteLocation, absoluteLocation.toFile());
                LOG.finest( "  lib:" + path + ": INCLUDED");
            } else {
                LOG.finest( "  lib:" + path + ": EXCLUDED, no absolute path");
            }
        } else {
            LOG.finest( "  lib:" + path + ": EXCLUDED, not found in workspace");
        }
        
        for (IClasspathEntry cpe : cpes) {
            IPath cpePath = cpe.getPath();
            IPath workspacePathToAdd = null;
            switch (cpe.getEntryKind()) {
            // A project entry contributes that project's default output folder, for example
            // /other/bin.
            case IClasspathEntry.CPE_PROJECT:
                IProject proj = (IProject) ResourcesPlugin.getWorkspace().getRoot().findMember(cpePath);
                if (proj != null) {
                    IJavaProject jp = JavaCore.create(proj);
                    if (jp != null) workspacePathToAdd = jp.getOutputLocation();
                }
                if (workspacePathToAdd == null) {
                    LOG.finest( "  project " + cpePath + " EXCLUDED: no output location found");
                }
                break;
            case IClasspathEntry.CPE_LIBRARY:
                // A library path is used as is. It is kept below only if it names a workspace
                // resource, so a JAR referenced outside the workspace is logged as not found.
                workspacePathToAdd = cpePath;
                break;
            case IClasspathEntry.CPE_SOURCE:
                // A source folder contributes its own output folder; a null value means it has
                // none of its own and nothing is added here.
                workspacePathToAdd = cpe.getOutputLocation();
                break;
            default:
                // Any other kind, such as a container or variable, is logged by its numeric kind
                // and skipped; resolved classpaths are expected to contain only these three kinds.
                LOG.warning( "Error: found " + cpe.getEntryKind() + "; expected " + IClasspathEntry.CPE_SOURCE + ", " + IClasspathEntry.CPE_LIBRARY + " or " + IClasspathEntry.CPE_PROJECT);
                break;
            }

            if (workspacePathToAdd != null) {
                IResource workspaceResource = ResourcesPlugin.getWorkspace().getRoot().findMember(workspacePathToAdd);
                if (workspaceResource != null) {
                    IPath absoluteLocation = workspaceResource.getLocation();
                    // A resource with no local filesystem location is skipped without a log
                    // message.
                    if (absoluteLocation != null) {
                        paths.put(absoluteLocation, absoluteLocation.toFile());
                        LOG.finest( "  lib:" + cpePath + ": INCLUDED");
                    }
                } else {
                    LOG.finest( "  lib:" + cpePath + ": EXCLUDED - Not found in workspace");
                }
            }
        }

        return paths.values();
    }

    /**
     * Not used within this file. Subclasses define getKey and getChildren, and the breadth-first
     * loop does the walking.
     */
    abstract static class TreeTraverser<K,V> {
        
        public TreeTraverser() {
            super();
        }

        /**
         * Performs a breadth-first traversal, starting off at the primer, and traversing
         * the child nodes it returns. The primer itself will be included in the result.
         * 
         * Traversal will not continue through duplicate children.
         * 
         * @param primer The value to start from
         * @return a Map from key (as returned by {@link #getKey(Object)} to traversed child
         */
        public Map<K,V> getTraversedTree(final V primer) {
            // Results are keyed by getKey in a HashMap, so the returned map has no order; a later
            // value with the same key replaces an earlier one.
            Map<K, V> collectedValues = new HashMap<K,V>();
            
            Queue<V> valuesToVisit = new LinkedList<V>();

            valuesToVisit.add(primer);
            
            while (!valuesToVisit.isEmpty()) {
                V vistingValue = valuesToVisit.remove();
                collectedValues.put(getKey(vistingValue), vistingValue);
                
                for (V value : getChildren(vistingValue)) {
                    // The check is against already visited values only, so it stops the walk from
                    // returning to nodes it has finished.
                    if (!collectedValues.containsKey(getKey(value))) {
                        valuesToVisit.add(value);
                    }
                }
            }
            
            return collectedValues;
        }
        
        /**
         * Generates a key from the value, for quickly detecting duplicates in the traversal.
         */
        public abstract K getKey(V value);

        /**
         * Traverses the children, never returning null.
         */
        public abstract Collection<V> getChildren(V value);
    }
}
