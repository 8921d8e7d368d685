package com.soltator.util.eclipse.commands;

import com.soltator.util.Loggers;

import java.util.logging.Logger;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Command handler that opens a workspace file, named by the command's workspacePath parameter, in
 * its default editor.
 */
public class OpenFileHandler extends AbstractHandler implements IHandler {
	
	private static final Logger LOG = Loggers.getLogger(OpenFileHandler.class);

	@Override
	   public Object execute(ExecutionEvent event) throws ExecutionException {
	            String filePathParam = event.getParameter("com.soltator.util.eclipse.commands.parameter.workspacePath");
	            
	            LOG.info("executing action openFile "+filePathParam);
	            
	            openFileInEditor(filePathParam);
	            
	            // Handlers return null when they have no result.
	            return null;
	   }
	
	
	/**
	* Opens the file in the workspace.
	*
	* @param filePathParam
	* @throws ExecutionException
	*/
	public static void openFileInEditor(String filePathParam) throws ExecutionException {
	            
	            // The path is resolved against the workspace root, not the file system, so it must
	            // be workspace-relative.
	            IPath filePath = new Path(filePathParam);
	            IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(filePath);
	            
	            // A path with no file behind it is logged and ignored, so the command ends quietly
	            // rather than raising an error.
	            if(!file.exists()){
	                LOG.warning("File "+filePath.toPortableString()+" does not exist; aborting openFile action");
	                return;
	            }
	            
	            // Uses the first workbench window's active page, not necessarily the window the
	            // command came from; this fails if no window is open.
	            IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	            try {
	                IDE.openEditor(page, file);
	            } catch (PartInitException e) {
	                // Editor failures are wrapped so the command framework reports them as
	                // execution errors.
	                throw new ExecutionException("Error opening file", e);
	            }
	   }
}
