/*
 * Static helpers for Eclipse workspace and JDT project setup. They edit project natures, create
 * projects and folders, read and rewrite a Java project's raw classpath, find source roots, and
 * query markers, dirty editors and type hierarchies. Most classpath edits read the raw classpath
 * and build a new array through the private prepend, append, remove and find helpers, which
 * compare entries with equals and leave their input array untouched. The result is then written
 * back with setRawClasspath. configureAsJavaProject chains these steps, and folder creation
 * recurses upward through ensureParentsExist and createWithParentsIfNeeded so that parents exist
 * before children.
 */
package com.soltator.monterey.studio.util;

import com.soltator.util.Loggers;
import com.soltator.utils.eclipse.common.BlockingProgressMonitor;
import com.soltator.utils.eclipse.swt.DisplayHelpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.TypeNameRequestor;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.ResourceUtil;

public class EclipseJavaHelpers {
    private static final Logger LOG = Loggers.getLogger(EclipseJavaHelpers.class);
    
    /**
     * Returns the first element of a structured selection if it is already an instance of
     * requestedType, otherwise asks it for an adapter of that type, which may itself be null; a
     * non-structured or empty selection, or a first element that is neither, yields null.
     */
    public static Object getFirstSelectedAs(Class requestedType, ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            Object firstSel = ((IStructuredSelection)selection).getFirstElement();
            if (firstSel != null) {
                if (requestedType.isAssignableFrom(firstSel.getClass()))
                    return firstSel;
                else if (firstSel instanceof IAdaptable)
                    return ((IAdaptable)firstSel).getAdapter(requestedType);
            }
        }
        return null;
    }
    
    
    /**
     * Does nothing if the nature is present, so the shared helper never appends a duplicate id.
     */
    public static void addNature(IProject aProject, String natureId) throws CoreException {
        if (aProject.hasNature(natureId)) {
            return;
        }
        addOrRemoveNatureIdTo(aProject, natureId, true);
    }

    /**
     * A missing nature is only logged as a warning, not treated as an error.
     */
    public static void removeNature(IProject aProject, String natureId) throws CoreException {
        if (!aProject.hasNature(natureId)) {
            LOG.warning("project "+aProject+" has no natue "+natureId+", cannot remove");
            return;
        }
        addOrRemoveNatureIdTo(aProject, natureId, false);
    }

    /**
     * Rewrites the project description with the nature id appended or removed, but only after the
     * workspace accepts the resulting set; a rejected set leaves the project unchanged and
     * surfaces as a CoreException carrying the validation status.
     */
    private static void addOrRemoveNatureIdTo(IProject aProject, String natureId, boolean add) throws CoreException {
        IProjectDescription description = aProject.getDescription();
        String[] oldNatureIds = description.getNatureIds();
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and would
        // reject add and remove.
        List natureIdsList = new ArrayList(Arrays.asList(oldNatureIds));
        if (add) {
            natureIdsList.add(natureId);
        } else {
            natureIdsList.remove(natureId);
        }
        
        // TODO what about maintaining the correct order with builders (see javadoc)?
        String[] newNatureIds = (String[]) natureIdsList.toArray(new String[natureIdsList.size()]);
        // Validation runs on the prospective array, so an invalid combination is caught before
        // setDescription touches the project.
        IStatus status = aProject.getWorkspace().validateNatureSet(newNatureIds);
        
        // Compares the status code rather than the severity, so any status whose code is not OK is
        // thrown.
        if (status.getCode() == IStatus.OK) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("project "+aProject+" : setting natures "+natureIdsList);
            description.setNatureIds(newNatureIds);
            aProject.setDescription(description, null);
        } else {
            throw new CoreException(status);
        }
    }
    
    
    /**
     * Creates and opens a project of the given name in the workspace root using no progress
     * monitor; the CoreException from create or open propagates to the caller.
     */
    public static IProject createProjectInWorkspace(String projectName) 
            throws CoreException {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IProject project = root.getProject(projectName);
        project.create(null);
        project.open(null);
        return project;
    }

    
    /**
     * Performs a depth-first search of all the projects' dependencies,
     * collecting all in a set.
     */
    public static Collection<? extends IProject> findAllRequiredProjects(IProject p) 
            throws JavaModelException {
        // The start project only lands in the result if a dependency chain leads back to it.
        Set<IProject> deps = new HashSet<IProject>();
        computeAllRequiredProjects(p, deps);
        return deps;
    }
    
    /**
     * Recursive walk over the Java project's required project names, resolved against the same
     * workspace root; names with no existing project are skipped.
     */
    public static void computeAllRequiredProjects(IProject p, Set<IProject> deps) throws JavaModelException {
        for (String s : JavaCore.create(p).getRequiredProjectNames()) {
            IProject pd = p.getWorkspace().getRoot().getProject(s);
            // Recursion happens only when add returns true, i.e. the project was not seen before,
            // so cycles such as A→B→A terminate after each project is visited once.
            if (pd.exists() && deps.add(pd)) {
                computeAllRequiredProjects(pd, deps);
            }
        }
    }
    
    /**
     * Includes every marker subtype of PROBLEM on the project and on all resources beneath it.
     */
    public static IMarker[] findAllProjectProblemMarkers(IProject project) 
            throws CoreException {
        return project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
    }
    
    public static void createWithParentsIfNeeded(IFolder folder) 
            throws CoreException {
        // Parents are created first, so folder.create below never fails for lack of a parent.
        ensureParentsExist(folder);

        if (!folder.exists()) {
            try {
                BlockingProgressMonitor bpm = new BlockingProgressMonitor();
                // Not forced and created locally as well as in the workspace tree.
                folder.create(false, true, bpm);
                bpm.blockAWeeWhile();
            } catch (CoreException cex) {
                IStatus status = cex.getStatus();
                // 272: resource unexpectedly exists, 368: resource not found
                if (status != null && status.getCode() == 272) {
                    LOG.log(Level.FINE, "Ignoring exception, resource exists unexpectedly "+folder, cex);
                } else if (status != null && status.getCode() == 368) {
                    LOG.log(Level.FINE, "Ignoring exception, resource unexpectedly does not exist"+folder, cex);
                } else {
                    throw cex;
                }
            }
        }
    }
    
    /**
     * Mutually recursive with createWithParentsIfNeeded: for a/b/c it first recurses to make a,
     * then a/b, and stops at the project or workspace root because those containers are not of
     * type FOLDER.
     */
    public static void ensureParentsExist(IFolder folder) 
            throws CoreException {
        IContainer parent = folder.getParent();
        if (parent.getType() == IResource.FOLDER) {
            if (!parent.exists()) {
                createWithParentsIfNeeded((IFolder) parent);
            }
        }
    }
    
    
    /**
     * Appends library entries for jar paths relative to the project, keeping existing entries
     * first and in their order, and writes the classpath back with the current output location
     * unchanged.
     */
    public static void addJavaProjectJarDependencies(final IJavaProject project, Collection<String> jarsToAdd) throws CoreException {
        // Note that LinkedHashSet guarantees iteration order is the same as original ordering, which will mean the original jars are
        // preserved in first positions etc.
        Set<IClasspathEntry> classpath = new LinkedHashSet<IClasspathEntry>();
        classpath.addAll(Arrays.asList(project.getRawClasspath()));

        for (String requiredJar : jarsToAdd) {
            // For project /p and jar lib/x.jar this yields /p/lib/x.jar, so jarsToAdd must be
            // project-relative.
            IPath requiredJarPath = project.getResource().getFullPath().append(requiredJar);

            boolean alreadyOnClasspath = false;
            // Matched by path alone, so a jar already present as any entry kind with that path is
            // not added again.
            for (IClasspathEntry entry : classpath) {
                if (requiredJarPath.equals(entry.getPath())) {
                    alreadyOnClasspath = true;
                    break;
                }
            }
            if (!alreadyOnClasspath) {
                classpath.add(JavaCore.newLibraryEntry(requiredJarPath, null, null));
            }
        }

        // The set also collapses raw entries that were already equal to each other.
        project.setRawClasspath(classpath.toArray(new IClasspathEntry[classpath.size()]), project.getOutputLocation(), null);
    }
    
    /**
     * Reports whether any dirty editor, in any window and page, is backed by a workspace file in
     * the given projects; a null collection means any project counts, and no running workbench
     * means false.
     */
    public static boolean hasUnsavedChanges(final Collection<IProject> projects) {
        if (!PlatformUI.isWorkbenchRunning()) {
            return false;
        }
        
        final IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
        // The flag is set inside the Runnable, so an AtomicBoolean carries it out; the method
        // returns whatever it holds once executeSyncDisplay returns.
        final AtomicBoolean result = new AtomicBoolean(false);
        
        DisplayHelpers.executeSyncDisplay(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < windows.length; i++) {
                    IWorkbenchPage[] pages = windows[i].getPages();
                    for (int j = 0; j < pages.length; j++) {
                        IWorkbenchPage page = pages[j];
                        IEditorPart[] editors = page.getDirtyEditors();
                        for (int k = 0; k < editors.length; k++) {
                            IEditorPart editor = editors[k];
                            // Editors whose input is not backed by a workspace file give null and
                            // are ignored.
                            IFile inputFile = ResourceUtil.getFile(editor.getEditorInput());
                            
                            if (inputFile != null) {
                                boolean inPrj = (projects == null || projects.contains(inputFile.getProject()));
                                if (inPrj && editor.isDirty()) {
                                    result.set(true);
                                }
                            }
                        }
                    }
                }
            }});

        return result.get();
    }
    
    
    /**
     * Writes only the compliance and source options; the code generation target is left as it is.
     */
    public void setJavaVersion(IJavaProject jp, String javaCoreVersionId) {
        jp.setOption("org.eclipse.jdt.core.compiler.compliance", javaCoreVersionId);
        jp.setOption("org.eclipse.jdt.core.compiler.source", javaCoreVersionId);
    }
    
    /**
     * Same as the four-argument form with an empty removal list, so the existing classpath is kept
     * rather than cleared.
     */
    public static IJavaProject configureAsJavaProject(
            IProject project,
            IPath[] srcRootPaths,
            IPath outputFolderPath) throws CoreException {
        return configureAsJavaProject(project, srcRootPaths, new IPath[0], outputFolderPath);
    }

    /**
     * Turns the project into a Java project: output folder, Java nature, trimmed or cleared
     * classpath, default JRE container, then source roots, in that order; returns the JDT handle.
     */
    public static IJavaProject configureAsJavaProject(
            IProject project,
            IPath[] srcRootPaths,
            IPath[] srcRootPathsToRemove,
            IPath outputFolderPath) throws CoreException {
        IJavaProject javaProject = JavaCore.create(project);

        // A null output path makes the project root itself the output location.
        IContainer outputLocation = outputFolderPath == null ? project : createFolder(project, outputFolderPath);

        addNature(project, JavaCore.NATURE_ID);
        
        // A null removal array clears the whole classpath, while a non-null one only removes
        // source entries for the listed project-relative folders.
        if (srcRootPathsToRemove != null) {
            IClasspathEntry[] cp = javaProject.getRawClasspath();
            int origSize = cp.length;
            for (int pathsToRemoveIndex=0; pathsToRemoveIndex<srcRootPathsToRemove.length; pathsToRemoveIndex++) {
                cp = removeFromClasspath(javaProject, project.getFolder(srcRootPathsToRemove[pathsToRemoveIndex]), cp);
            }
            // The classpath is written back only if at least one entry was actually removed.
            if (cp.length<origSize) {
                javaProject.setRawClasspath(cp, null);
            }
        } else { 
            // delete all .classpath entries
            javaProject.setRawClasspath(new IClasspathEntry[0], null);
        }
        
        
        IPath outputLocationPath = outputLocation.getFullPath();
        javaProject.setOutputLocation(outputLocationPath, null);

        // Appended rather than prepended, and skipped if an equal entry is already there.
        addToClasspath(
                javaProject, JavaRuntime.getDefaultJREContainerEntry());

        
        // then add all the src root paths; the project itself is the source root if none are given
        if (srcRootPaths == null || srcRootPaths.length==0) {
            addNewSourceRoot(javaProject, project);
        } else {
            for (int pathIndex=0; pathIndex<srcRootPaths.length; pathIndex++) {
                addNewSourceRoot(javaProject, 
                        createFolder(project, srcRootPaths[pathIndex]));
            }
        }
        
        return javaProject;
    }

	/**
	 * Sets compliance, source and target all to 1.5.
	 */
	public static void configureJava5(IJavaProject project) {
		// Set compiler compliance, source and target to Java 1.5
        project.setOption(JavaCore.COMPILER_COMPLIANCE, "1.5"); //$NON-NLS-1$
        project.setOption(JavaCore.COMPILER_SOURCE, "1.5"); //$NON-NLS-1$
        project.setOption(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, "1.5"); //$NON-NLS-1$
	}
    
    
    /**
     * Rejects absolute paths, then creates the folder and any missing parents; an existing folder
     * is returned as is.
     */
    public static final IFolder createFolder(
            IProject project,
            IPath folderProjectrelativePath) throws CoreException {

        checkPathIsRelative(folderProjectrelativePath);
        IFolder result = project.getFolder(folderProjectrelativePath); 
        createWithParentsIfNeeded(result);
        return result;
    }

    private static void checkPathIsRelative(IPath folderProjectrelativePath) {
        if (folderProjectrelativePath.isAbsolute()) {
              throw new IllegalArgumentException("must supply a relative path "+folderProjectrelativePath);
          }
    }

    /**
     * Drops every raw entry equal to a freshly built project entry for the other project, and
     * writes the classpath only if JDT reports that project as already on it.
     */
    public static void removeOtherProjectFromClasspath(IJavaProject javaProject, IJavaProject otherJavaProj) 
            throws JavaModelException {
        
        if (javaProject.isOnClasspath(otherJavaProj)) {
            
            IClasspathEntry removeEntry = JavaCore.newProjectEntry(otherJavaProj.getPath());
            IClasspathEntry[] oldEntries = javaProject.getRawClasspath();
            List newEntries = new ArrayList();
            for (int i = 0; i < oldEntries.length; i++) {
                if (!oldEntries[i].equals(removeEntry)) {
                    newEntries.add(oldEntries[i]);
                }
            }
            
            javaProject.setRawClasspath((IClasspathEntry[]) newEntries.toArray(new IClasspathEntry[newEntries.size()]), null);
        }
    }

    /**
     * Puts the other project first on the classpath when it is not already there; no cycle check
     * is made here, which existCycleIfAdding can do beforehand.
     */
    public static void addOtherProjectToClasspath(IJavaProject javaProject, IJavaProject otherJavaProj)
            throws JavaModelException {
        
        if (!javaProject.isOnClasspath(otherJavaProj)) {
            IClasspathEntry[] newEntries = getClassPathEntries(javaProject, otherJavaProj);
            javaProject.setRawClasspath(newEntries, null);
        }
    }

    /**
     * Tests the prospective classpath with the other project prepended, without writing it; a
     * project paired with itself reports false.
     */
    public static boolean existCycleIfAdding(IJavaProject javaProject, IJavaProject otherJavaProj)
            throws JavaModelException {

        if (javaProject.equals(otherJavaProj)) {
            return false;
        }
        
        IClasspathEntry[] newEntries = getClassPathEntries(javaProject, otherJavaProj);
        return javaProject.hasClasspathCycle(newEntries);
    }

    /**
     * Builds the prospective array only; an equal entry already present returns the raw classpath
     * unchanged.
     */
    private static IClasspathEntry[] getClassPathEntries(IJavaProject javaProject, IJavaProject otherJavaProj) throws JavaModelException {
        IClasspathEntry newCPEntry = JavaCore.newProjectEntry(otherJavaProj.getPath());
        IClasspathEntry[] oldEntries = javaProject.getRawClasspath();
        IClasspathEntry[] newEntries = prependToEntries(newCPEntry, oldEntries);
        return newEntries;
    }

    /**
     * Appends a single entry at the end and writes the classpath back, even when the entry was
     * already present and nothing changed.
     */
    public static void addToClasspath(IJavaProject javaProject,
            IClasspathEntry newCPEntry) throws JavaModelException {
        IClasspathEntry[] oldEntries = javaProject.getRawClasspath();
        IClasspathEntry[] newEntries = appendToEntries(newCPEntry, oldEntries);
        javaProject.setRawClasspath(newEntries, null);
    }
    /**
     * Same for several entries, each skipped if an equal one is already present.
     */
    public static void addToClasspath(IJavaProject javaProject,
            IClasspathEntry[] newCPEntries) throws JavaModelException {
        IClasspathEntry[] oldEntries = javaProject.getRawClasspath();
        IClasspathEntry[] newEntries = appendToEntries(newCPEntries, oldEntries);
        javaProject.setRawClasspath(newEntries, null);
    }

    /**
     * For [A, B] and new P gives [P, A, B]; if P is already present the original array is
     * returned.
     */
    private static IClasspathEntry[] prependToEntries(IClasspathEntry newCPEntry,
            IClasspathEntry[] oldEntries) {
        if (!alreadyContained(newCPEntry, oldEntries)) {
            IClasspathEntry[] newEntries = new IClasspathEntry[oldEntries.length + 1];
            System.arraycopy(oldEntries, 0, newEntries, 1, oldEntries.length);
            newEntries[0] = newCPEntry;
            return newEntries;
        } else {
            return oldEntries;
        }
    }

    /**
     * Appends one at a time so duplicates within newCPEntries are also dropped: [A, B] plus [B, C,
     * C] gives [A, B, C].
     */
    private static IClasspathEntry[] appendToEntries(IClasspathEntry[] newCPEntries,
            IClasspathEntry[] oldEntries) {
        IClasspathEntry[] result = oldEntries;
        
        for (int i = 0; i < newCPEntries.length; i++) {
            result = appendToEntries(newCPEntries[i], result);
        }
        
        return result;
    }
    
    private static IClasspathEntry[] appendToEntries(IClasspathEntry newCPEntry,
            IClasspathEntry[] oldEntries) {
        if (!alreadyContained(newCPEntry, oldEntries)) {
            IClasspathEntry[] newEntries = new IClasspathEntry[oldEntries.length + 1];
            System.arraycopy(oldEntries, 0, newEntries, 0, oldEntries.length);
            newEntries[oldEntries.length] = newCPEntry;
            return newEntries;
        } else {
            return oldEntries;
        }
    }

    /**
     * Equality is the entry's own equals, so entries differing only in attributes count as
     * different.
     */
    private static boolean alreadyContained(IClasspathEntry newCPEntry,
            IClasspathEntry[] oldEntries) {
        for (int i = 0; i < oldEntries.length; i++) {
            IClasspathEntry oldEntry = oldEntries[i];
            if (oldEntry.equals(newCPEntry)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Adds a source entry for the container at the end of the raw classpath, removing source
     * entries for its ancestor folders first, and refuses with a RuntimeException if the current
     * or resulting classpath has a cycle.
     */
    public static IPackageFragmentRoot addNewSourceRoot(
          IJavaProject javaProject, IContainer srcContainer) throws CoreException {

        IPackageFragmentRoot newRoot = javaProject.getPackageFragmentRoot(srcContainer);
        IClasspathEntry newSrcEntry = JavaCore.newSourceEntry(newRoot.getPath());
        
        IClasspathEntry[] oldEntries = javaProject.getRawClasspath();
        // An already cyclic classpath is rejected before any change is made.
        if (javaProject.hasClasspathCycle(oldEntries)) {
            throw new RuntimeException("A Classpath cycle detected in " + javaProject.getPath());
        } else {
            IClasspathEntry[] newEntries = oldEntries;
            
            // If the entry is already present no ancestors are removed and the unchanged classpath
            // is written back.
            if (!containedAlready(newSrcEntry, oldEntries)) {
                // remove any ancestor folders of the new source root from the classpath
                try {
                    IContainer parent = srcContainer;
                    // Adding /p/src/main/java removes source entries for /p/src/main, /p/src and
                    // /p, then stops at the project.
                    while ((parent = parent.getParent()) != null) {
                        newEntries = removeFromClasspath(javaProject, parent, newEntries);
                        
                        // stop once the project itself has been reached
                        if (javaProject.getResource().equals(parent)) {
                            break;
                        }
                    }
                } catch (Throwable t) {
                    // Failures are only logged; the classpath is then built from whatever removals
                    // had completed.
                    LOG.log(Level.WARNING,"Error attempting to remove ancestors of "+srcContainer
                            +" in the classpath of "+javaProject.getElementName(),t);
                }
                
                // Reuses oldEntries as the source of the copy so the new source entry lands last.
                oldEntries = newEntries;
                newEntries = new IClasspathEntry[newEntries.length + 1];
                System.arraycopy(oldEntries, 0, newEntries, 0, oldEntries.length);
                newEntries[oldEntries.length] = newSrcEntry;
                
                // Checked before setRawClasspath, so a rejected root leaves the classpath
                // untouched.
                if (javaProject.hasClasspathCycle(newEntries)) {
                    throw new RuntimeException("Adding '" + srcContainer.getProjectRelativePath() + 
                            "' would create classpath cycle in " + javaProject.getPath());
                }
            }

            javaProject.setRawClasspath(newEntries, null);

            return newRoot;
        }
    }
    
    /**
     * Returns the classpath without any source entry for the given folder; the input array is
     * never modified.
     */
    private static IClasspathEntry[] removeFromClasspath(IJavaProject javaProject,
            IResource folder, IClasspathEntry[] oldEntries) {
        
        IClasspathEntry possSrcEntry = JavaCore.newSourceEntry(javaProject.getPackageFragmentRoot(folder).getPath());
        
        // classpath can have duplicates, so remove every occurrence
        int idx;
        // Each pass removes the first match, so [S, X, S] becomes [X, S] and then [X].
        while ((idx = findInClasspath(possSrcEntry, oldEntries)) >= 0) {
            IClasspathEntry[] tempEntries = new IClasspathEntry[oldEntries.length - 1];
            int i;
            for (i = 0; i < idx; i++) {
                tempEntries[i] = oldEntries[i];
            }
            // Shifts the rest left by one to close the gap at idx.
            for (; i < tempEntries.length; i++) {
                tempEntries[i] = oldEntries[i + 1];
            }
            oldEntries = tempEntries;
        }
        
        return oldEntries;
    }
    
    private static boolean containedAlready(IClasspathEntry newSrcEntry,
            IClasspathEntry[] oldEntries) {
        if (findInClasspath(newSrcEntry, oldEntries) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the index of the first equal entry, or -1 when there is none.
     */
    private static int findInClasspath(IClasspathEntry newSrcEntry, IClasspathEntry[] oldEntries) {
        for (int i = 0; i < oldEntries.length; i++) {
            if (oldEntries[i].equals(newSrcEntry)) {
                return i;
            }
        }
        return -1;
    }
    
    
    /**
     * Raw source-kind entries in classpath order, before any container or variable resolution.
     */
    public static IClasspathEntry[] findAllSourceRootsOnClasspath(IJavaProject javaProject) 
            throws JavaModelException {
        IClasspathEntry[] entries = javaProject.getRawClasspath();
        List result = new ArrayList();
        for (int i = 0; i < entries.length; i++) {
            if (IClasspathEntry.CPE_SOURCE == entries[i].getEntryKind()) {
                result.add(entries[i]);
            }
        }
        return (IClasspathEntry[]) result.toArray(new IClasspathEntry[result.size()]);
    }

    /**
     * Unlike the raw variant, this asks JDT for the project's package fragment roots and keeps
     * those of source kind.
     */
    public static IPackageFragmentRoot[] findAllSourceRoots(IJavaProject javaProject) 
            throws JavaModelException {
        IPackageFragmentRoot[] proots = javaProject.getPackageFragmentRoots();
        List result = new ArrayList();
        for (int i = 0; i < proots.length; i++) {
            if (IPackageFragmentRoot.K_SOURCE == proots[i].getKind()) {
                result.add(proots[i]);
            }
        }
        
        return (IPackageFragmentRoot[]) result.toArray(new IPackageFragmentRoot[result.size()]);
    }

    /**
     * The path must be project-relative; for example "src" matches the root whose resource is
     * /p/src, and no match gives null.
     */
    public static IPackageFragmentRoot findSourceRootByPath(IJavaProject javaProject,
            IPath packageRelativePath) throws JavaModelException {
        checkPathIsRelative(packageRelativePath);
        IPackageFragmentRoot[] sourceRoots = findAllSourceRoots(javaProject);
        if (sourceRoots==null) {
            return null;
        }
        for (int i = 0; i < sourceRoots.length; i++) {
            IPackageFragmentRoot root = sourceRoots[i];
            if (packageRelativePath.equals(root.getUnderlyingResource().getProjectRelativePath())) {
                return root;
            }
        }
        
        return null;
    }


    /**
     * Looks only at markers of exactly the JDT problem type, not subtypes, on the whole resource
     * tree; markers without a severity count as info.
     */
    public static boolean hasJavaBuildErrors(IProject project) throws CoreException {
        IMarker[] markers = project.findMarkers("org.eclipse.jdt.core.problem", false, IResource.DEPTH_INFINITE);
        
        for (int i = 0; i < markers.length; i++) {
            if (markers[i].getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO) == IMarker.SEVERITY_ERROR) {
                return true;
            }
        }
        return false;
    }

    /**
     * The search uses an empty scope and a requestor that ignores every result; only the call's
     * completion matters here.
     */
    public static void waitForJavaSearchEngine()  throws JavaModelException {
        // Force Java search engine to wait for indexing to complete
        new SearchEngine().searchAllTypeNames(
                null,
                0,
                null,
                0,
                5,
                SearchEngine.createJavaSearchScope(new IJavaElement[] { }),
                new TypeNameRequestor() {},
                3,
                null);        
    }
    
    /**
     * Builds the type's supertype hierarchy and checks whether java.io.Serializable, looked up in
     * the type's own project, is part of it.
     */
    public static boolean isSerializable(IType type) throws JavaModelException {
        ITypeHierarchy hierarchy = type.newSupertypeHierarchy(null);
        IType serializableType = type.getJavaProject().findType(Serializable.class.getName());
        return hierarchy.contains(serializableType);
    }
}
