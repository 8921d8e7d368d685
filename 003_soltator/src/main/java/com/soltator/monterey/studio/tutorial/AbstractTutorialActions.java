/*
 * Registers a family of named tutorial steps, each bound by reflection to a public method on the
 * subclass that takes an IProgressMonitor, and runs them on the SWT display thread with error
 * dialogs and recovery. The constructor calls the subclass's populateActions, which fills the
 * action map, the ordered main path and the set of from-scratch actions. When an action fails,
 * execute asks the user whether to abort, to delete the project and replay the main path up to
 * that step, or to delete and stop. Helper methods edit the tutorial project's Java sources
 * through JdtModificationHelper, open files in the editor, delete the project, and append jar
 * entries to MANIFEST.MF and build.properties through file buffers. The subclass supplies the
 * project name and the main package path, from which the edited files are located.
 */
package com.soltator.monterey.studio.tutorial;

import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.eclipse.commands.OpenFileHandler;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.KnownRuntimeException;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.exception.UserFriendlyMessage;
import com.soltator.util.executors.AsyncFuture;
import com.soltator.util.proc.ThreadStack;
import com.soltator.utils.eclipse.common.BlockingProgressMonitor;
import com.soltator.utils.eclipse.swt.DisplayHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractTutorialActions {

    private static final Logger LOG = Loggers.getLogger(AbstractTutorialActions.class);

    private ExecutionEvent event;

    /**
     * Every registered action, keyed by its id; the LinkedHashMap keeps registration order, and
     * registering an id a second time replaces the earlier action.
     */
    private Map<String, TutorialAction> knownActions;

    /**
     * Ids in the order resetTutorialTo replays them; being a List, it keeps duplicates.
     */
    private List<String> mainPathActions;
    /**
     * Ids that resetTutorialTo runs on their own instead of replaying the main path; together with
     * the main path these decide canResetTutorialTo.
     */
    private Set<String> fromScratchActions;


    /**
     * Used only as a label in log lines and dialog titles.
     */
    private String familyName;
    
    
    public AbstractTutorialActions(String familyName, ExecutionEvent event) {
        this.familyName = familyName;
        this.event = event;
        
        // The collections must exist before populateActions runs, because the add methods it calls
        // write into them.
        knownActions = new LinkedHashMap<String, TutorialAction>();
        mainPathActions = new ArrayList<String>();
        fromScratchActions = new LinkedHashSet<String>();
        
        // This is called from the constructor, so a subclass override runs before the subclass's
        // own field initializers and constructor body have run.
        populateActions();
    }

    
    public abstract String getProjectName();
    
    /**
     * Package folder below SRC_JAVA_PATH inside the project, e.g. com/acme/demo, used to locate
     * the classes that the JDT helpers edit.
     */
    public abstract IPath getMainPackageSubpath();
    
    
    /** one named action which can be run */
    public abstract static class TutorialAction {
    
        final String id;
        final String description;
        
        /** @param id key under which the action is registered
         * @param description descriptive text suitable for showing in a menu and a dialog box
         */
        public TutorialAction(String id, String description) {
            this.id = id;
            this.description = description;
        }

        @Override
        public String toString() {
            // For example "build (Build the bot) in MyAction", with the simple name of the
            // concrete action class last.
            return id+" ("+description+") in "+ThreadStack.getSimpleClassName(getClass());
        }

        /**
         * Returns whether the action succeeded; failures may also surface as exceptions, which
         * execute and resetTutorialTo catch.
         */
        public abstract boolean run(IProgressMonitor monitor);
    }
    
    /**
     * A non-static inner class, so run can reach the enclosing actions instance and invoke the
     * named method on it.
     */
    public class TutorialActionMethod extends TutorialAction {
        private String methodName;

        public TutorialActionMethod(String id, String description, String methodName) {
            super(id, description);
            this.methodName = methodName;
        }
        
        /** invokes the named method (taking an IProgressMonitor) on the enclosing actions instance */
        @Override
        public boolean run(IProgressMonitor monitor) {
            Method m;
            try {
                // getMethod finds only public methods, inherited ones included, with exactly one
                // IProgressMonitor parameter; a non-public action method ends in the
                // NoSuchMethodException branch.
                m = AbstractTutorialActions.this.getClass().getMethod(methodName, IProgressMonitor.class);
            } catch (SecurityException e) {
                onUnrecoverableError("Error "+description+": cannot access method "+methodName+" for action "+id, e);
                return false;
            } catch (NoSuchMethodException e) {
                // A missing method is reported without a cause, so the dialog shows only the
                // message.
                onUnrecoverableError("Error "+description+": unimplemented method "+methodName+" for action "+id, null);
                return false;
            }
            try {
                // The invoked method's return value is ignored; the action counts as successful
                // whenever the method returns without throwing.
                m.invoke(AbstractTutorialActions.this, monitor);
                return true;
            } catch (IllegalArgumentException e) {
                // unexpected
                throw ExceptionUtils.throwRuntime(e);
            } catch (IllegalAccessException e) {
                onUnrecoverableError("Error "+description+": cannot access method "+methodName+" for action "+id, e);
                return false;
            } catch (InvocationTargetException e) {
                // The real exception thrown by the action method is the cause; a
                // UserFriendlyMessage is passed on by itself instead of inside the
                // InvocationTargetException, so the error dialogs can recognise it and show its
                // message.
                Throwable unwrapped = e.getCause();
                if (unwrapped instanceof UserFriendlyMessage) {
                    throw ExceptionUtils.throwRuntime(unwrapped);
                } else {
                    // one of our methods threw an error; rethrow
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
        }
        
        @Override
        public String toString() {
            return id+" ("+description+") aka "+ThreadStack.getSimpleClassName(AbstractTutorialActions.this.getClass())+"."+methodName;
        }
    }

    protected void addKnownAction(TutorialAction action) {
        // An action registered under an existing id replaces the earlier one.
        knownActions.put(action.id, action);
    }

    protected void addMainPathAction(String id, String description, String methodName) {
        addKnownAction( new TutorialActionMethod(id, description, methodName));
        // Main path order is the order of these calls in populateActions.
        mainPathActions.add(id);
    }

    protected void addExtraAction(String id, String description, String methodName, boolean isStartupAction) {
        addKnownAction( new TutorialActionMethod(id, description, methodName));
        // Startup actions can later be rerun alone by resetTutorialTo.
        if (isStartupAction) fromScratchActions.add(id);
    }
    
    /** will add many actions here */
    protected abstract void populateActions();

    public List<String> getMainPathActions() {
        // Returns the live list, so changes made by a caller alter what resetTutorialTo replays.
        return mainPathActions;
    }

    public Set<String> getFromScratchActions() {
        // Returns the live set, so changes made by a caller alter which actions count as
        // from-scratch.
        return fromScratchActions;
    }
    
    /** executes action on the display thread, returning future result; see also {@link #execute(TutorialAction, IProgressMonitor)} */
    public Future<Boolean> execute(String actionId) {
        final TutorialAction action = knownActions.get(actionId);
        
        if (action == null) {
            onUnrecoverableError("No action available for '"+actionId+"'", null);
        }
        
        // Completed by the job below with either the boolean result or the exception it caught.
        final AsyncFuture<Boolean> future = new AsyncFuture<Boolean>();
        Runnable job = new Runnable() {
            @Override
            public void run() {
                // Progress is discarded; actions run through this path report to nobody.
                IProgressMonitor monitor = new NullProgressMonitor();
                // A RuntimeInterruptedException or an Error is stored in the future and also
                // rethrown; any other RuntimeException is only logged and stored, so the caller
                // sees it through the future alone.
                try {
                    boolean success = execute(action, monitor);
                    future.setResult(success);
                } catch (RuntimeInterruptedException e) {
                    LOG.log(Level.SEVERE, "gui command failed: " + e, e);
                    future.setException(e);
                    throw ExceptionUtils.throwRuntime(e);
                } catch (RuntimeException e) {
                    LOG.log(Level.SEVERE, "gui command failed: " + e, e);
                    future.setException(e);
                } catch (Error e) {
                    LOG.log(Level.SEVERE, "gui command failed: " + e, e);
                    future.setException(e);
                    throw e;
                }
            }
        };
        // getCurrent returns the display bound to the calling thread, or null; on the display
        // thread the job runs inline and the future is already complete on return, otherwise it is
        // queued with asyncExec and completes later.
        if (Display.getDefault().getCurrent() != null) {
            job.run();
        } else {
            Display.getDefault().asyncExec(job);
        }

        return future;
    }
    
    /**
     * Runs one action and, if it throws, offers recovery through a dialog; a thrown action becomes
     * a false result unless the recovery path replays it successfully.
     */
    public boolean execute(final TutorialAction action, IProgressMonitor monitor) {
        try {
            return action.run(monitor);
        } catch (Exception e) {
            // Actions on neither the main path nor the from-scratch set fail quietly: the
            // exception is dropped and no dialog is shown.
            if (!canResetTutorialTo(action)) {
                return false;
            }
            
            // The return value is the index of the button pressed in onRecoverableError, 0, 1 or 2
            // in the order the buttons are listed.
            int proceed = onRecoverableError("Error "+action.description, e);
            if (proceed == 0) {
                // abort
                return false;
                
            } else if (proceed == 1) {
                // delete and retry
                try {
                    deleteProjects();
                } catch (Exception f) {
                    onUnrecoverableError("Error deleting projects to re-run "+action.description+": "+f, f);
                    return false;
                }
                // For example, if main path step c fails, the project is deleted and a, b and c
                // are run again from scratch; the result is that replay's result.
                return resetTutorialTo(action, monitor);
                
            } else if (proceed == 2) {
                // delete and start over
                try {
                    deleteProjects();
                    // The project is removed but nothing is rerun, so this still reports failure.
                    return false;
                } catch (Exception f) {
                    onUnrecoverableError("Error deleting projects after failure in "+action.description+": "+f, f);
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /** returns true if this tutorial may be able to reset the presentation; false if not (because action not known/main path) */
    public boolean canResetTutorialTo(TutorialAction actionLast) {
        // An action can be reset only if replaying can reach it, that is, if it is a from-scratch
        // action or lies on the main path.
        if (!fromScratchActions.contains(actionLast.id) && !mainPathActions.contains(actionLast.id)) {
            return false;
        } else {
            return true;
        }
    }
    
    /** runs main path up to and including the given action (or just the given action if it is a from-scratch action);
     * returns success */
    public boolean resetTutorialTo(TutorialAction actionLast, IProgressMonitor monitor) {
        // A from-scratch action is rerun alone; its boolean result is ignored, so only an
        // exception makes this branch fail.
        if (actionLast!=null && fromScratchActions.contains(actionLast.id)) {
            // from scratch actions
            TutorialAction action = actionLast;
            try {
                LOG.info("reset tutorial, running "+action);
                action.run(monitor);
                return true;
            } catch (Exception e) {
                onUnrecoverableError("Error "+action.description+": "+e, e);
                return false;
            }
        }
        // Replays main path actions in order and stops right after actionLast. For path [a, b, c]
        // with actionLast b, a and b run and c does not; with actionLast null, all three run and
        // the result is true.
        for (String actionName: getMainPathActions()) {
            TutorialAction action = knownActions.get(actionName);
            if (action==null) {
                onUnrecoverableError( "Cannot find action for '"+actionName+"'", null);
                return false;
            }
            try {
                LOG.info("reset tutorial, running "+action);
                action.run(monitor);
            } catch (Exception e) {
                onUnrecoverableError("Error "+action.description+": "+e, e);
                return false;
            }
            // TutorialAction does not override equals, so this compares identity, which matches
            // when actionLast is the same instance held in knownActions.
            if (action.equals(actionLast)) {
                return true;
            }
        }
        if (actionLast==null)
            return true;
        // Reached when the whole main path ran without meeting actionLast, e.g. for an action that
        // is registered but not on the path.
        onUnrecoverableError( "Tutorial ran to completion; did not encounter '"+actionLast+"'", null);
        return false;
    }

    // ---- convenience methods for presenting progress, errors
    
    /** method called when error occurs -- to be overridden
     * returns 0=no action (abort); 1=delete and resume; 2=delete and stop */
    public int onRecoverableError(String msg, Exception cause) {
        // A UserFriendlyMessage contributes only its message; dropping the cause means neither the
        // log nor the dialog gets a stack trace or cause chain.
        if ((cause instanceof UserFriendlyMessage)) {
            msg = msg+": "+cause.getMessage();
            cause = null;
        }
        LOG.log(Level.WARNING, "Error (recoverable) in "+familyName+": "+msg, cause);
        String causeString = "";
        if (cause!=null) {
            causeString = "\n\nCause: "+cause;
            Throwable nested = cause.getCause();
            int i = 0;
            // Lists at most 15 nested causes, which bounds the dialog text even for a very deep or
            // cyclic cause chain.
            while (nested!=null && i<15) {
                causeString += "\n    caused by "+nested;
                nested = nested.getCause();
                i++;
            }
        }
        final String finalMsg = msg;
        final String finalCauseString = causeString;
        // A one-element array lets the anonymous Runnable hand the button index back, since it can
        // only capture final locals; it is read after executeSyncDisplay returns.
        final int[] result = new int[1];
        if (PlatformUI.isWorkbenchRunning()) {
            DisplayHelpers.executeSyncDisplay(new Runnable() { public void run() {
                MessageDialog md = new MessageDialog(
                        Display.getDefault().getActiveShell(),
                        "Error in "+familyName,
                        null,
                        finalMsg+finalCauseString+"\n\n"+
                                "Click 'Abort' to cancel and manually attempt to repair, or one of the delete options "+
                                "to have your tutorial items deleted and optionally re-run up to and including this command.",
                        MessageDialog.ERROR, 
                        new String[] { "&Abort", "&Delete and Retry", "Delete and &Start Over" },
                        0);
                // open blocks until the dialog closes and returns the index of the button pressed,
                // so Abort, Delete and Retry, and Delete and Start Over map to 0, 1 and 2.
                result[0] = md.open();
            } });
        } else {
            // Without a running workbench there is no dialog, and the answer is always abort.
            result[0] = 0; // default is abort
        }
        return result[0];
    }

    public void onUnrecoverableError(String msg, Throwable cause) {
        // The original cause is kept for the log, so unlike onRecoverableError a
        // UserFriendlyMessage still gets its stack trace logged while the dialog shows only its
        // message.
        Throwable causeForLog = cause;
        if ((cause instanceof UserFriendlyMessage)) {
            msg = msg+": "+cause.getMessage();
            cause = null;
        }
        LOG.log(Level.SEVERE, "Error (unrecoverable) in "+familyName+": "+msg, causeForLog);
        String causeString = "";
        if (cause!=null) {
            causeString = "\n\nCause: "+cause;
            Throwable nested = cause.getCause();
            int i = 0;
            while (nested!=null && i<15) {
                causeString += "\n    caused by "+nested;
                nested = nested.getCause();
                i++;
            }
        }
        final String finalMsg = msg;
        final String finalCauseString = causeString;
        // Without a running workbench the error is only logged.
        if (PlatformUI.isWorkbenchRunning()) {
            DisplayHelpers.executeSyncDisplay(new Runnable() { public void run() {
                MessageDialog.openError(
                        Display.getDefault().getActiveShell(),
                        "Error in "+familyName, 
                        finalMsg+finalCauseString+"\n\n"+
                                "Please retry the tutorial or contact Example Vendor support.");
            } });
        }
    }

    protected void openFileInEditor(String fileInMainPackage) {
        // With project "Demo", package subpath com/acme and file "Foo.java" this opens
        // /Demo/src/java/com/acme/Foo.java.
        openFileInEditor(new Path("/"+getProjectName()).append(SRC_JAVA_PATH).append(getMainPackageSubpath()).append(fileInMainPackage));
    }
    
    protected void openFileInEditor(final IPath fullWorkspaceRelativePath) {
        // Does nothing without a running workbench, so headless runs skip editor work.
        if (!PlatformUI.isWorkbenchRunning()) return;

        // Carries a failure out of the display-thread runnable so that it can be rethrown on the
        // calling thread once executeSyncDisplay returns.
        final Throwable[] problem = new Throwable[1];
        DisplayHelpers.executeSyncDisplay(new Runnable() {
            @Override
            public void run() {
                try {
                    OpenFileHandler.openFileInEditor(fullWorkspaceRelativePath.toPortableString());
                } catch (ExecutionException e) {
                    LOG.log(Level.WARNING, "Error accessing "+fullWorkspaceRelativePath+": "+e, e);
                    problem[0] = new KnownRuntimeException("Cannot find class "+fullWorkspaceRelativePath.toPortableString());
                }
            }});
        if (problem[0]!=null) {
            throw ExceptionUtils.throwRuntime(problem[0]);
        }
    }

    // -----------  jdt convenience methods --------------
    
    public static IPath PATH_FROM_PACKAGE(String pkg) {
        // For example "com.acme.app" becomes the path com/acme/app.
        return new Path(pkg.replace('.', '/'));
    }

    /**
     * Source folder, relative to the project root, into which openFileInEditor resolves package
     * files.
     */
    public static IPath SRC_JAVA_PATH = new Path("src/java");

    public static String MEDIATOR_CLASS_NAME(String prefix) {
        // Class name helpers that append a fixed suffix, e.g. prefix "Demo" gives
        // "DemoSegmentService".
        return prefix+"SegmentService";
    }
    public static String BOTLPP_CLASS_NAME(String prefix) {
        return prefix+"ClientGatewayWithBots";
    }
    public static String BOT_CLASS_NAME(String prefix) {
        return prefix+"Bot";
    }
    public static String LPP_CLASS_NAME(String prefix) {
        return prefix+"ClientGateway";
    }
    
    public IJavaProject getJavaProject(boolean allowPhantoms) {
        // The allowPhantoms flag is passed straight to JdtModificationHelper.findProject.
        return JdtModificationHelper.findProject(getProjectName(), allowPhantoms);
    }
    
    public void addClassBodyElementAfter(String className, String previousElement, String codeForClassBodyElement) throws CoreException {
        new JdtModificationHelper.ModifyCompilationUnitAstWithAddition(getProjectName(), getMainPackageSubpath(), className, previousElement, codeForClassBodyElement).apply(true);
    }
    
    public void addImports(final String className, final String ...importItems) throws CoreException {
        new JdtModificationHelper.ModifyCompilationUnitAst(getProjectName(), getMainPackageSubpath(), className) {
            @Override
            public void doModification(CompilationUnit ast) throws CoreException {
                // Each requested import is compared against the current imports by exact fully
                // qualified name. Because a new import is added to the same list, a name repeated
                // in importItems is skipped the second time.
                for (String importItem: importItems) {
                    boolean containedImportedClass = false;
                    for (Object existingImport: ast.imports()) {
                        if ( ((ImportDeclaration)existingImport).getName().getFullyQualifiedName().equals(importItem) ) containedImportedClass = true;
                    }
                    // skip imports that are already present
                    if (containedImportedClass) continue;
                    ImportDeclaration newImport = ast.getAST().newImportDeclaration();
                    newImport.setName(ast.getAST().newName(importItem));
                    ast.imports().add(newImport);
                }
            }}.apply(true);
    }
        
    public void addInterfaceImplementation(final String className, final String ...interfaces) throws CoreException {
        new JdtModificationHelper.ModifyCompilationUnitAst(getProjectName(), getMainPackageSubpath(), className) {
            @Override
            public void doModification(CompilationUnit ast) throws CoreException {
                // Only top-level types whose simple name equals typeName receive the interfaces,
                // which are added by simple name; resolving them may need a matching addImports
                // call.
                for (Object type : ast.types()) {
                    if (((AbstractTypeDeclaration) type).getName().getIdentifier().equals(typeName)) {
                        for (String interfaceName : interfaces) {
                            AST ast2 = ast.getAST();
                            SimpleType interfaceType = ast2.newSimpleType(ast2.newSimpleName(interfaceName));
                            if (interfaceType == null) throw new NullPointerException("Could not get type for interface name "+interfaceName);
                            ((TypeDeclaration) type).superInterfaceTypes().add(interfaceType);
                        }
                    }
                }
            } }.apply(true);
    }

    public void addTextAtEndOfMethodBody(final String className, final String methodName, boolean replaceTodoInLineCommentWithDone, String newText) throws CoreException {
        new JdtModificationHelper.ModifyMethodBodyAstAppend(getProjectName(), getMainPackageSubpath(), className, methodName, newText, replaceTodoInLineCommentWithDone).apply(true);
    }
    
    public void replaceTextInMethodBody(final String className, final String methodName, boolean replaceTodoInLineCommentWithDone, String newText) throws CoreException {
        // Clears the method body, then appends the new text, each as its own modification applied
        // separately.
        new JdtModificationHelper.ModifyMethodBodyAstClear(getProjectName(), getMainPackageSubpath(), className, methodName).apply(true);
        new JdtModificationHelper.ModifyMethodBodyAstAppend(getProjectName(), getMainPackageSubpath(), className, methodName, newText, replaceTodoInLineCommentWithDone).apply(true);
    }

    protected void deleteProjects() throws CoreException {
        IProject p = getJavaProject(true).getProject();
        
        // One monitor is reused for each step: the project is refreshed so exists() reflects the
        // file system, the code waits on the monitor, and the monitor is reset before the next
        // operation.
        BlockingProgressMonitor monitor = new BlockingProgressMonitor();
        p.refreshLocal(IResource.DEPTH_ONE, monitor);
        monitor.blockAWeeWhile();
        monitor.reset();

        if (p.exists()) {
            LOG.info("deleting project "+p.getName());
            // Passing true forces the delete even if the workspace is out of sync with the file
            // system.
            p.delete(true, monitor);
            
            monitor.blockAWeeWhile();
            monitor.reset();
            // Refreshes again after the delete so the workspace catches up with the removed
            // project.
            p.refreshLocal(IResource.DEPTH_ONE, monitor);
            monitor.blockAWeeWhile();
            monitor.reset();
        }
    }
    

    /** removes projects and everything within it from the file system */
    public void deleteProject(IProgressMonitor monitor) throws CoreException {
        // The monitor is unused; the IProgressMonitor signature lets this be registered as a
        // reflective action method.
        deleteProjects();
    }

    /**
     * appends to Bundle-Classpath in META-INF/MANIFEST.MF and to the bin includes in build.properties
     */
    public void addToBundleClasspath(IProgressMonitor monitor, Collection<String> jarsToAdd) throws CoreException {
        // The manifest is updated first, then build.properties; each file commits separately, and
        // a failed text edit in one is only logged and does not stop the other.
        addToBundleClasspathManifest(monitor, jarsToAdd);
        addToBundleClasspathBuildProperties(monitor, jarsToAdd);
    }

    private void addToBundleClasspathManifest(IProgressMonitor monitor, Collection<String> jarsToAdd) throws CoreException {
        ITextFileBufferManager bufferManager = FileBuffers.getTextFileBufferManager();
        IFile manifestFile = getJavaProject(false).getProject().getFolder("META-INF").getFile("MANIFEST.MF");
        IPath path = manifestFile.getFullPath();

        // The buffer must be connected before getTextFileBuffer returns it for this path.
        bufferManager.connect(path, LocationKind.IFILE, null);
        ITextFileBuffer textFileBuffer = bufferManager.getTextFileBuffer(path, LocationKind.IFILE);
        IDocument document = textFileBuffer.getDocument();

        // The header is appended at the very end of the document, as a new line.
        int offset = document.getLength();

        // Continuation lines start with a single space, as the manifest format requires. For jars
        // a.jar and b.jar this builds "Bundle-Classpath: .,\n a.jar,\n b.jar\n"; an empty
        // collection gives "Bundle-Classpath: .\n".
        StringBuilder bundleClasspath = new StringBuilder("Bundle-Classpath: .");
        for (String jar : jarsToAdd) {
            bundleClasspath.append(",\n ");
            bundleClasspath.append(jar);
        }
        bundleClasspath.append("\n");

        
        InsertEdit insertion = new InsertEdit(offset, bundleClasspath.toString());

        try {
            insertion.apply(document);
            // Passing true to commit overwrites the file on disk even if it changed since the
            // buffer was read.
            textFileBuffer.commit(monitor, true);
        } catch (MalformedTreeException e) {
            // Edit failures are only logged; the method still returns normally, so the caller goes
            // on to build.properties.
            LOG.log(Level.WARNING, "Error adding "+jarsToAdd+" to MANIFEST.MF", e);
        } catch (BadLocationException e) {
            LOG.log(Level.WARNING, "Error adding "+jarsToAdd+" to MANIFEST.MF", e);
        }
    }
    
    private void addToBundleClasspathBuildProperties(IProgressMonitor monitor, Collection<String> jarsToAdd) throws CoreException {
        ITextFileBufferManager bufferManager = FileBuffers.getTextFileBufferManager();
        IFile propertiesFile = getJavaProject(false).getProject().getFile("build.properties");
        IPath path = propertiesFile.getFullPath();

        bufferManager.connect(path, LocationKind.IFILE, null);
        ITextFileBuffer textFileBuffer = bufferManager.getTextFileBuffer(path, LocationKind.IFILE);
        IDocument document = textFileBuffer.getDocument();

        String content = document.get();
        
        // Insert the new entries right after the last non-whitespace character, so any
        // trailing whitespace (such as the final newline) stays after the last entry.
        
        String trimmedContent = StringUtils.trimEnd(content);
        // Because the insertion goes right after the last non-whitespace character, the new
        // entries continue whichever property ends the file.
        int offset = trimmedContent.length();

        StringBuilder binIncludesSuffix = new StringBuilder();
        for (String jar : jarsToAdd) {
            // Each jar becomes a comma, a backslash line continuation, a newline and 15 spaces of
            // indentation. If the file ends "bin.includes = .,\\\n               META-INF/\n",
            // adding lib/a.jar gives "...META-INF/,\\\n               lib/a.jar\n".
            binIncludesSuffix.append(",\\\n");
            binIncludesSuffix.append("               ").append(jar);
        }
        
        InsertEdit insertion = new InsertEdit(offset, binIncludesSuffix.toString());

        try {
            insertion.apply(document);
            // As for the manifest, the file is overwritten even if it changed on disk.
            textFileBuffer.commit(monitor, true);
        } catch (MalformedTreeException e) {
            LOG.log(Level.WARNING, "Error adding "+jarsToAdd+" to build.properties", e);
        } catch (BadLocationException e) {
            LOG.log(Level.WARNING, "Error adding "+jarsToAdd+" to build.properties", e);
        }
    }
}
