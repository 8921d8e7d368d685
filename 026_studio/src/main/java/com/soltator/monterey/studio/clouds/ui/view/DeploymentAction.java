/*
 * Collects what is to be deployed (workspace bundle projects, external bundle jars and `.conf`
 * application descriptors) from a drag-and-drop selection or a list of paths, plus a sorted list
 * of management-plane account and location choices. Dependency checks resolve each selected
 * project's OSGi bundle description only against the other selected projects, and can pull in
 * workspace projects that supply missing required bundles. Descriptors are found in each project's
 * `conf` folder and in each jar's top-level `conf` folder; jar entries are copied into a
 * per-instance temp directory. `executeAsync` exports every project as a jar into that temp
 * directory through PDE export jobs. When the last export finishes with no failures, the network
 * launch runs on the UI thread with the chosen descriptor, all bundles and the chosen management
 * plane. A descriptor must be chosen before `executeAsync` is called.
 */
package com.soltator.monterey.studio.clouds.ui.view;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.io.FileUtils;
import com.soltator.util.io.StreamUtils;
import com.soltator.util.osgi.BundleSet;
import com.soltator.utils.eclipse.common.EclipseOsgiHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.BundleSpecification;
import org.eclipse.osgi.service.resolver.ImportPackageSpecification;
import org.eclipse.pde.core.plugin.PluginRegistry;
import org.eclipse.pde.internal.core.PDECoreMessages;
import org.eclipse.pde.internal.core.exports.FeatureExportInfo;
import org.eclipse.pde.internal.core.exports.PluginExportOperation;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.datatransfer.ZipFileStructureProvider;

/**
 * Each instance owns its own temp directory, created in the constructor, so extracted descriptors
 * and exported bundles of different actions never share a folder.
 */
public class DeploymentAction {

    private static final Logger LOG = Loggers.getLogger(DeploymentAction.class);

    /**
     * Used as the plugin id of the status returned when a deployment is abandoned.
     */
    protected static final String pluginId = "com.soltator.monterey.studio.clouds.ui";

    /**
     * Starts with no projects, jars or descriptors; only the management-plane options are filled
     * in and sorted.
     */
    public static DeploymentAction newEmptyAction(Collection<KeyValuePair<CloudAccount,MontereyLocation>> locations) {
        return new DeploymentAction(locations);
    }
    
    /**
     * Pairs a descriptor file with a display label. Equality and hash use only the file, so two
     * entries for the same file with different labels count as duplicates in sets and in
     * `retainAll`.
     */
    static class ApplicationDescriptorFile {
        private final File file;
        private final String label;
        
        /**
         * The file here is the temp copy extracted from the jar, while the label names the jar.
         * For example, `app.conf` from `/x/b.jar` gets the label "app (in jar /x/b.jar)".
         */
        static ApplicationDescriptorFile fromJarEntry(File f, File jarFile) {
            return new ApplicationDescriptorFile(f, getTrimmedFileName(f) + " (in jar " + jarFile.getPath() + ")");
        }
        static ApplicationDescriptorFile fromProjectFile(File f, IProject project) {
            return new ApplicationDescriptorFile(f, getTrimmedFileName(f) + " (in project " + project.getName() + ")");
        }
        static ApplicationDescriptorFile fromFile(File f) {
            return new ApplicationDescriptorFile(f, getTrimmedFileName(f) + " (" + f.getPath() + ")");
        }
        /**
         * Cuts the name at the first ".conf". For example, "app.conf" gives "app" and "a.conf.bak"
         * gives "a". A name without ".conf" makes `indexOf` return -1, and `substring` then throws
         * `StringIndexOutOfBoundsException`.
         */
        private static String getTrimmedFileName(File f) {
            String fullName = f.getName();
            return fullName.substring(0, fullName.indexOf(".conf"));
        }
        
        private ApplicationDescriptorFile(File f, String label) {
            this.file = f;
            this.label = label;
        }
        String getLabel() {
            return label;
        }
        File getFile() {
            return file;
        }
        /**
         * Kept consistent with `equals` by hashing only the file.
         */
        @Override
        public int hashCode() {
            return file.hashCode();
        }
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ApplicationDescriptorFile) {
                if (file.equals(((ApplicationDescriptorFile)obj).file)) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public String toString() {
            return label+"("+file+")";
        }
    }

    /**
     * `IJavaProject` is tested before `IProject` so Java projects are stored as their underlying
     * project. Jars are recorded by filesystem location. Dropped `.conf` files go to the extras
     * list, labelled with their project. Any other item, including files with other extensions,
     * throws, and the whole action is discarded.
     */
    public static DeploymentAction fromDragAndDrop(IStructuredSelection selection,
            Collection<KeyValuePair<CloudAccount,MontereyLocation>> locations) {
        DeploymentAction result = new DeploymentAction(locations);

        for (Iterator<?> iter = selection.iterator(); iter.hasNext();) {
            Object obj = iter.next();
            if (obj instanceof IJavaProject) {
                result.projects.add(((IJavaProject) obj).getProject());
            } else if (obj instanceof IProject) {
                result.projects.add((IProject) obj);
            } else if ((obj instanceof IFile) && "jar".equals(((IFile) obj).getFileExtension())) {
                result.externalJars.add(((IFile) obj).getLocation().toFile());
            } else if ((obj instanceof IFile) && "conf".equals(((IFile) obj).getFileExtension())) {
                File f = ((IFile) obj).getLocation().toFile();
                IProject p = ((IFile) obj).getProject();
                result.availableApplicationDescriptorsExtras.add(ApplicationDescriptorFile.fromProjectFile(f, p));
            } else {
                throw new IllegalArgumentException("Invalid drag-and-drop item: " + obj);
            }
        }

        return result;
    }

    /**
     * Only existing regular files whose names end, case-sensitively, in ".jar" or ".conf" are
     * accepted. Directories, missing paths and other names throw `IllegalArgumentException` on the
     * first bad entry.
     */
    public static DeploymentAction fromListOfFilenames(String filenameList[],
            Collection<KeyValuePair<CloudAccount,MontereyLocation>> locations) {
        DeploymentAction result = new DeploymentAction(locations);

        for (String filename : filenameList) {
            File f = new File(filename);
            if (f.exists() && f.isFile() && f.getName().endsWith(".jar")) {
                result.externalJars.add(f);
            } else if (f.exists() && f.isFile() && f.getName().endsWith(".conf")) {
                result.availableApplicationDescriptorsExtras.add(ApplicationDescriptorFile.fromFile(f));
            } else {
                throw new IllegalArgumentException("Invalid drag-and-drop item: " + f);
            }
        }

        return result;
    }

    /**
     * Bundle projects to export. This list is handed out live through `getLiveProjects`, and
     * `autoAddDependentProjectsRecursively` may append to it.
     */
    private final List<IProject> projects = new ArrayList<IProject>();

    /**
     * Jars deployed as they are; they are also scanned for descriptors.
     */
    private final List<File> externalJars = new ArrayList<File>();

    /**
     * Cached merged descriptor list, rebuilt by `refreshResolutionState`. Surviving entries keep
     * their order and new ones are appended after them.
     */
    private final List<ApplicationDescriptorFile> availableApplicationDescriptors = new ArrayList<ApplicationDescriptorFile>();
    /**
     * Descriptors given explicitly (dropped, listed or added by path). They are always included on
     * refresh, whether or not scanning finds them.
     */
    private final List<ApplicationDescriptorFile> availableApplicationDescriptorsExtras = new ArrayList<ApplicationDescriptorFile>();
    
    /**
     * Holds extracted `.conf` copies and, once exports run, the `plugins` folder that
     * `getAllBundles` reads.
     */
    private final File tempDir;
    
    /**
     * Sorted once in the constructor; callers receive this same list.
     */
    private final List<KeyValuePair<CloudAccount,MontereyLocation>> managementPlaneAccountAndLocationOptions;

    /**
     * Chosen descriptor. `executeAsync` dereferences it, so it must be non-null by then.
     */
    private ApplicationDescriptorFile applicationDescriptor;
    /**
     * Passed unchanged to the network launch; it stays null if never set.
     */
    private CloudProviderAccountAndLocationId managementPlaneAccountAndLocation;

    /**
     * Result of the last dependency computation; null until `checkDependencies`, a refresh or the
     * auto-add loop runs.
     */
    private ResolutionState resolutionState;

    /**
     * Orders options by location id, then by account id. For example, (acctB, loc1), (acctA,
     * loc2), (acctA, loc1) becomes (acctA, loc1), (acctB, loc1), (acctA, loc2).
     */
    private DeploymentAction(Collection<KeyValuePair<CloudAccount,MontereyLocation>> locations) {
        try {
            // The temp directory is created before anything else, so a failure here aborts
            // construction as an unchecked exception.
            tempDir = FileUtils.makeTempDirOnDisk("com.soltator.temp.conf");
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
        
        managementPlaneAccountAndLocationOptions = new ArrayList<KeyValuePair<CloudAccount,MontereyLocation>>(locations);
        Collections.sort(managementPlaneAccountAndLocationOptions, new Comparator<KeyValuePair<CloudAccount,MontereyLocation>>() {
            @Override
            public int compare(KeyValuePair<CloudAccount,MontereyLocation> o1, KeyValuePair<CloudAccount,MontereyLocation> o2) {
                int comparison = o1.getValue().getId().compareTo(o2.getValue().getId());
                if (comparison != 0) {
                    return comparison;
                } else {
                    comparison = o1.getKey().getId().compareTo(o2.getKey().getId());
                    if (comparison != 0) {
                        return comparison;
                    }
                }
                return comparison;
            }
        });
    }

    /**
     * Returns null while no descriptor has been chosen.
     */
    public File getApplicationDescriptor() {
        return (applicationDescriptor != null) ? applicationDescriptor.getFile() : null;
    }

    /**
     * Refreshes only when the cache is empty. Once filled, it does not see later changes to
     * projects or jars until `checkDependencies` forces a refresh. A refresh that finds nothing is
     * repeated on every call.
     */
    List<ApplicationDescriptorFile> getLiveAvailableApplicationDescriptors() {
        if (availableApplicationDescriptors.isEmpty()) {
            refreshResolutionState();
        }
        return availableApplicationDescriptors;
    }
    /**
     * Looks for an extras entry whose `File` equals the given one and reuses it. Otherwise it
     * wraps the file with a path label and appends it to the extras. The new entry reaches the
     * available list only at the next refresh.
     */
    void addAndSetApplicationDescriptor(File f) {
        ApplicationDescriptorFile existing = null;
        for (ApplicationDescriptorFile contender : availableApplicationDescriptorsExtras) {
            if (contender.getFile().equals(f)) {
                existing = contender;
                break;
            }
        }
        ApplicationDescriptorFile newVal;
        if (existing == null) {
            newVal = ApplicationDescriptorFile.fromFile(f);
            availableApplicationDescriptorsExtras.add(newVal);
        } else {
            newVal = existing;
        }
        this.applicationDescriptor = newVal;
    }
    void setApplicationDescriptor(ApplicationDescriptorFile val) {
        this.applicationDescriptor = val;
    }

    List<IProject> getLiveProjects() {
        return projects;
    }

    List<File> getLiveExternalJars() {
        return externalJars;
    }

    List<KeyValuePair<CloudAccount,MontereyLocation>> getManagementPlaneAccountAndLocationOptions() {
        return managementPlaneAccountAndLocationOptions;
    }
    
    void setManagementPlaneAccountAndLocation(CloudProviderAccountAndLocationId accountAndLocation) {
        this.managementPlaneAccountAndLocation = accountAndLocation;
    }

    /**
     * Rebuilds both the resolution state and the descriptor list. Only the selected projects'
     * bundle descriptions take part, so requirements met by external jars still count as
     * unresolved here.
     */
    public boolean checkDependencies() {
        refreshResolutionState();
        return resolutionState.isAllResolved();
    }

    /**
     * The extras go first, then the scanned descriptors. `retainAll` drops cached entries whose
     * file is no longer among them, and whatever `findExtras` returns for the refreshed list
     * against the kept entries is appended.
     */
    private ResolutionState refreshResolutionState() {
        resolutionState = findBundlesResolutionState(projects);
        
        List<ApplicationDescriptorFile> refreshedApplicationDescriptors = new ArrayList<ApplicationDescriptorFile>();
        refreshedApplicationDescriptors.addAll(availableApplicationDescriptorsExtras);
        refreshedApplicationDescriptors.addAll(findAvailableApplicationDescriptors());
        
        availableApplicationDescriptors.retainAll(refreshedApplicationDescriptors);
        Collection<ApplicationDescriptorFile> addNewOnes = CollectionsUtils.findExtras(refreshedApplicationDescriptors, availableApplicationDescriptors);
        availableApplicationDescriptors.addAll(addNewOnes);
        
        return resolutionState;
    }

    /**
     * Maps every workspace project that has a bundle description, then repeats passes until one
     * adds nothing. A project added in a pass may itself require further bundles, which the next
     * pass picks up. Only required bundles are followed; unresolved package imports never add
     * projects.
     */
    public void autoAddDependentProjectsRecursively() {
        Map<BundleDescription, IProject> allProjectBundleDescriptions = new LinkedHashMap<BundleDescription, IProject>();
        for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            BundleDescription bundleDescription = EclipseOsgiHelpers.findBundleDescription(p);
            if (bundleDescription != null) {
                allProjectBundleDescriptions.put(bundleDescription, p);
            }
        }

        while (true) {
            boolean finished = true;
            
            resolutionState = findBundlesResolutionState(projects);
            for (BundleSpecification requiredBundleSpec : resolutionState.unresolvedBundles) {
                // The supplier may be null, and it may be a bundle that no workspace project
                // provides. Either case falls to the else branch.
                BundleDescription requiredBundleDesc = (BundleDescription) requiredBundleSpec.getSupplier();
                if (requiredBundleDesc != null && allProjectBundleDescriptions.containsKey(requiredBundleDesc)) {
                    boolean modified = projects.add(allProjectBundleDescriptions.get(requiredBundleDesc));
                    if (modified) {
                        finished = false;
                    }
                } else {
                    if (!requiredBundleSpec.isOptional()) {
                        // TODO report error - could not find project
                    }
                }
            }
            if (finished) {
                return;
            }
        }
    }

    /**
     * Passes every workspace project and the current selection to `findExtras`. This includes
     * projects that have no bundle description.
     */
    public Collection<IProject> getPossibleProjectAdditions() {
        IProject[] allProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        return CollectionsUtils.findExtras(Arrays.asList(allProjects), projects);
    }

    /**
     * Failures are caught per project and per jar, logged and skipped, so one unreadable source
     * does not hide the others. `RuntimeInterruptedException` is rethrown to abort the whole scan.
     * The `LinkedHashSet` removes entries with equal files and keeps scan order.
     */
    public Set<ApplicationDescriptorFile> findAvailableApplicationDescriptors() {
        Set<ApplicationDescriptorFile> result = new LinkedHashSet<ApplicationDescriptorFile>();
        for (IProject project : projects) {
            try {
                result.addAll(extractApplicationDescriptors(project));
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Error extracting application descriptors from project " + project, e);
            }
        }
        for (File jar : externalJars) {
            try {
                result.addAll(extractApplicationDescriptors(jar));
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Error extracting application descriptors from bundle jar " + jar, e);
            }
        }
        return result;
    }

    /**
     * Exports the project's plugin model as a jar into a directory without sources, allowing
     * binary cycles. `getAllBundles` later looks for the exported jars in the `plugins` folder
     * under the same temp directory.
     */
    private PluginExportOperation getExportProjectJob(IProject project) {
        FeatureExportInfo info = new FeatureExportInfo();
        info.toDirectory = true;
        info.useJarFormat= true;
        info.exportSource = false;
        info.destinationDirectory = tempDir.getAbsolutePath();
        info.zipFileName = null;
        info.qualifier = null;
        info.items = new Object[] { PluginRegistry.findModel(project) };
        info.signingInfo = null;
        info.jnlpInfo = null;
        info.targets = null;
        info.allowBinaryCycles = true;

        String name = "Export " + project.getName() + " for deployment";
        return new PluginExportOperation(info, name);
    }
    
    /**
     * Reads the temp directory only when called, so it must run after the exports have finished,
     * as `ContinuationTask` does.
     */
    private BundleSet toBundleSet() throws IOException {
        return BundleSet.fromFiles(getAllBundles());
    }

    /**
     * Looks only at direct children of the project's top-level `conf` folder whose names end in
     * ".conf", and records each by its filesystem location. A project without that folder yields
     * an empty set.
     */
    private Set<ApplicationDescriptorFile> extractApplicationDescriptors(IProject project) {
        IFolder confFolder = project.getFolder("conf");
        if (!confFolder.exists()) {
            return Collections.emptySet();
        }
        IResource[] confFolderMembers;
        try {
            confFolderMembers = confFolder.members();
        } catch (CoreException e) {
            ExceptionUtils.throwRuntime("Exception while trying to read conf folder of project " + project.getName(), e);
            return null; // to please compiler!
        }
        Set<ApplicationDescriptorFile> result = new LinkedHashSet<ApplicationDescriptorFile>();
        for (IResource r : confFolderMembers) {
            if (r.getName().endsWith(".conf")) {
                IPath location = r.getLocation();
                File file = location.toFile();
                result.add(ApplicationDescriptorFile.fromProjectFile(file, project));
            }
        }
        return result;
    }

    /**
     * Looks for a top-level folder labelled `conf` and copies each ".conf" child into the temp
     * directory. A jar without that folder yields an empty set, and any open or copy failure is
     * rethrown unchecked.
     */
    private Set<ApplicationDescriptorFile> extractApplicationDescriptors(File jarFile) {
        ZipFile zipFile;
        try {
            zipFile = new ZipFile(jarFile);
        } catch (ZipException e) {
            throw ExceptionUtils.throwRuntime("ZipException occurred while trying to open " + jarFile.getAbsolutePath(), e);
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime("IOException occurred while trying to open " + jarFile.getAbsolutePath(), e);
        }
        ZipFileStructureProvider provider = new ZipFileStructureProvider(zipFile);
        Object confDir = null;
        for (Object pathToEntry : provider.getChildren(provider.getRoot())) {
            if (provider.isFolder(pathToEntry) && provider.getLabel(pathToEntry).equals("conf")) {
                confDir = pathToEntry;
            }
        }
        if (confDir == null) {
            return Collections.emptySet();
        }
        Set<ApplicationDescriptorFile> result = new LinkedHashSet<ApplicationDescriptorFile>();
        for (Object pathToEntry2 : provider.getChildren(confDir)) {
            String fileName = provider.getLabel(pathToEntry2);
            if (!fileName.endsWith(".conf")) {
                continue;
            }
            InputStream confFileStream = provider.getContents(pathToEntry2);
            // The copy is named after the entry alone. A same-named descriptor from another jar,
            // or a later refresh, writes to the same file, and because equality is by file those
            // entries compare equal.
            File confFile = new File(tempDir, fileName);
            try {
                OutputStream tempStream = new FileOutputStream(confFile);
                StreamUtils.copy(confFileStream, tempStream);
                tempStream.close();
                confFileStream.close();
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime("IOException occurred while trying to extract " + fileName + " from " +  jarFile.getAbsolutePath() + " to " + confFile.getAbsolutePath(), e);
            }
            result.add(ApplicationDescriptorFile.fromJarEntry(confFile, jarFile));
            // The copy is kept for the rest of the session so a chosen descriptor is still
            // readable at launch, and it is removed when the JVM exits.
            confFile.deleteOnExit();
        }
        return result;
    }

    /**
     * External jars come first, then every `.jar` directly inside `plugins` under the temp
     * directory. Jars left there by an earlier export in this action are included too.
     */
    private Collection<File> getAllBundles() {
        Collection<File> result = new ArrayList<File>();
        result.addAll(externalJars);
        File pluginsDir = new File(tempDir, "plugins");
        if (pluginsDir.isDirectory()) {
            for (File plugin : pluginsDir.listFiles()) {
                if (plugin.isFile() && plugin.getName().endsWith(".jar")) {
                    result.add(plugin);
                }
            }
        }
        return result;
    }
    
    /**
     * Checks requirements only against the given bundle set. A requirement counts as resolved if
     * at least one bundle in the set satisfies it. For example, with {A} where A requires bundle
     * B, B stays unresolved until B's project joins the set.
     */
    private static class ResolutionState {
        private final Set<BundleSpecification> requiredBundles = new LinkedHashSet<BundleSpecification>();
        private final Set<ImportPackageSpecification> importedPackages = new LinkedHashSet<ImportPackageSpecification>();

        private final Set<BundleSpecification> unresolvedBundles = new LinkedHashSet<BundleSpecification>();
        private final Set<ImportPackageSpecification> unresolvedImports = new LinkedHashSet<ImportPackageSpecification>();

        private ResolutionState(Set<BundleDescription> bundles) {
            for (BundleDescription bundle : bundles) {
                requiredBundles.addAll(Arrays.asList(bundle.getRequiredBundles()));
                importedPackages.addAll(Arrays.asList(bundle.getImportPackages()));
            }

            for (BundleSpecification requiredBundle : requiredBundles) {
                boolean found = false;
                // There is no early exit; `found` stays true once any bundle satisfies the
                // requirement.
                for (BundleDescription contender : bundles) {
                    if (requiredBundle.isSatisfiedBy(contender)) {
                        found = true;
                    }
                }
                if (!found) {
                    unresolvedBundles.add(requiredBundle);
                }
            }
            
            // Imports are checked the same way, including against the importing bundle itself,
            // which may export the package.
            for (ImportPackageSpecification importedPackage : importedPackages) {
                boolean found = false;
                for (BundleDescription contender : bundles) {
                    if (importedPackage.isSatisfiedBy(contender)) {
                        found = true;
                    }
                }
                if (!found) {
                    unresolvedImports.add(importedPackage);
                }
            }
        }
        
        public boolean isAllResolved() {
            if (unresolvedBundles.isEmpty() && unresolvedImports.isEmpty()) {
                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Projects without a bundle description are logged and left out, so their requirements are
     * never checked. The parameter shadows the field of the same name.
     */
    private ResolutionState findBundlesResolutionState(Collection<IProject> projects) {
        Set<BundleDescription> bundleDescriptions = new LinkedHashSet<BundleDescription>(projects.size());
        for (IProject project : projects) {
            BundleDescription bundleDescription = EclipseOsgiHelpers.findBundleDescription(project);
            if (bundleDescription != null) {
                bundleDescriptions.add(bundleDescription);
            } else {
                LOG.warning("Cannot find bundle description for project " + project.getName());
            }
        }
        
        return new ResolutionState(bundleDescriptions);
    }

    /**
     * Returns at once. The progress group gets one unit per project plus one for the launch.
     * `countDowner` starts at the project count, and the last export listener to finish schedules
     * the launch job. With no projects the launch job is scheduled directly.
     */
    public void executeAsync(final CloudEnvironment env) {
        IJobManager jobManager = Job.getJobManager();
        final IProgressMonitor progressGroup = jobManager.createProgressGroup();
        progressGroup.setTaskName("Deploy Monterey application");
        progressGroup.beginTask("Deploy Monterey application", projects.size() + 1);
        final AtomicInteger countDowner = new AtomicInteger(projects.size());
        final AtomicInteger failureCounter = new AtomicInteger(0);

        // Built before any export is scheduled, so a missing descriptor or environment throws
        // `NullPointerException` here and no job starts.
        final Runnable continuationTask = new ContinuationTask(applicationDescriptor.file, env);

        // Runs after every export has finished. It posts the launch to the display thread and does
        // not wait for it. Any counted failure turns the deployment into an INFO status instead of
        // an error.
        final Job continuationJob = new Job("Launch Monterey network") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                if (failureCounter.get() == 0) {
                    LOG.info("All projects exported; launching Monterey network");
                    PlatformUI.getWorkbench().getDisplay().asyncExec(continuationTask);
                    return Status.OK_STATUS;
                } else {
                    LOG.info("Abandoning deployment due to failure exporting projects");
                    return new Status(IStatus.INFO, pluginId, "Abandoned deployment due to failure exporting projects");
                }
            }
        };
        continuationJob.setProgressGroup(progressGroup, 1);
        continuationJob.setUser(true);

        // The rule conflicts only with itself, by identity. Exports from one call therefore run
        // one at a time, while exports from a separate call get a new rule and do not wait on
        // these.
        ISchedulingRule deploymentRule = new ISchedulingRule() {
            public boolean contains(ISchedulingRule rule) {
                if (this == rule) {
                    return true;
                } else {
                    return false;
                }
            }

            public boolean isConflicting(ISchedulingRule rule) {
                if (this == rule) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        // Used only to tell whether any export was scheduled.
        final Collection<PluginExportOperation> jobs = new ArrayList<PluginExportOperation>();
        for (IProject p : projects) {
            final PluginExportOperation job = getExportProjectJob(p);
            job.setProgressGroup(progressGroup, 1);
            // Replaces the name given in `getExportProjectJob`.
            job.setName("Export project " + p.getName());
            job.setUser(true);
            // The listener is attached before `schedule`, so a fast job cannot finish unseen.
            job.addJobChangeListener(createListener(job, failureCounter, countDowner, continuationJob));
            job.setRule(deploymentRule);
            jobs.add(job);
            job.schedule();
        }
        if (jobs.isEmpty()) {
            continuationJob.schedule();
        }
    }
    
    /**
     * Reads `managementPlaneAccountAndLocation`, the external jars and the exported bundles when
     * it runs, not when it is built. Changes made after `executeAsync` but before the launch are
     * therefore used.
     */
    private final class ContinuationTask implements Runnable {
        private File applicationDescriptor;
        private final CloudEnvironment env;
        
        private ContinuationTask(File applicationDescriptor, CloudEnvironment env) {
            if (applicationDescriptor==null || env==null) {
                throw new NullPointerException("Must not be null: applicationDescriptor="+applicationDescriptor+"; cloudEnvionemnt="+env);
            }
            this.applicationDescriptor = applicationDescriptor;
            this.env = env;
        }

        @Override
        public void run() {
            try {
                NetworkLaunchConfiguration.launchNetwork(env, applicationDescriptor.getAbsolutePath(), toBundleSet(), managementPlaneAccountAndLocation);
            } catch (IOException e) {
                // Runs on the display thread, so this unchecked rethrow surfaces there rather than
                // in a job.
                ExceptionUtils.throwRuntime("Exception while trying to launch network", e);
            }
        }
    }

    /**
     * Each finished export is classed as failed, through Ant errors or a status that is not OK, or
     * as completed. The countdown is decremented in every case. For example, with three projects
     * where the second fails, the countdown goes 3→2→1→0 and `failureCounter` ends at 1, so the
     * launch job abandons the deployment.
     */
    private final IJobChangeListener createListener(final PluginExportOperation job,
            final AtomicInteger failureCounter, final AtomicInteger countDowner, final Job continuationJob) {
        return new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                if (job.hasAntErrors()) {
                    final String errorMessage = job.getName() + " failed with ant errors. Check logs.zip for details";
                    LOG.warning(errorMessage);
                    failureCounter.incrementAndGet();
                    // `syncExec` blocks this listener until the dialog is dismissed, so the
                    // countdown, and with it the launch job, waits for the user.
                    PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog dialog = new MessageDialog(PlatformUI.getWorkbench().getDisplay()
                                    .getActiveShell(), PDECoreMessages.FeatureBasedExportOperation_ProblemDuringExport,
                                    null, errorMessage, MessageDialog.ERROR,
                                    new String[] { IDialogConstants.OK_LABEL }, 0);
                            dialog.open();
                        }
                    });
                } else if (!event.getResult().isOK()) {
                    LOG.warning(job.getName() + " failed, status: " + event.getResult().getMessage());
                    failureCounter.incrementAndGet();
                } else {
                    LOG.info(job.getName() + " completed");
                }
                int value = countDowner.decrementAndGet();
                if (value == 0) {
                    LOG.info("Scheduling launch Monterey network 2");
                    continuationJob.schedule();
                }
            }
        };
    }

    
}
