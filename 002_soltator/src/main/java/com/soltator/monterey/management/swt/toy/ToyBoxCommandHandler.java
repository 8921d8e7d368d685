/*
 * Command handler that opens the toy box dialog over the active workbench window's shell;
 * getActiveWorkbenchWindowChecked throws ExecutionException when no window is active.
 */
package com.soltator.monterey.management.swt.toy;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class ToyBoxCommandHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		new ToyBoxDialog(window.getShell()).open();
		return null;
	}

}
