/*
 * Handles actions from the welcome page. An action parameter equal to "tutorial" switches a
 * workbench window to the Java perspective and opens the tutorial intro page. It tries the
 * embedded help view first and falls back to the workbench help system. Every other action value
 * is only logged.
 */
package com.soltator.monterey.studio.tutorial;

import com.soltator.util.Loggers;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.help.ui.internal.views.HelpView;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

public class WelcomeCommands implements IIntroAction {

	private static final String TUTORIAL_INTRO_HREF = "/com.soltator.monterey.studio/content/help/tutorials/chatroom/html/intro.html";

	private static final String HELP_VIEW_ID = "org.eclipse.help.ui.HelpView";
	
	private static final Logger LOG = Loggers.getLogger(WelcomeCommands.class);
	
	public void run(IIntroSite site, Properties params) {
		// params.get returns an Object, and comparing with "tutorial".equals sends a missing
		// (null) action to the else branch.
		Object action = params.get("action");
		
		if ("tutorial".equals(action)) {
			runTutorial(site);
		} else {
			LOG.warning("TODO: custom welcome action "+params);
		}
	}
	
	/**
	 * Returns false only when no window can be found. If the perspective switch fails it is only
	 * logged, and the help fallback always sets the result to true.
	 */
	public boolean runTutorial(IIntroSite site) {
		// TODO i18n
		LOG.info("user requested tutorial: opening java perspective and tutorial");

		// The site's own window is used first, then the active workbench window, so the method
		// also works when it is called with a null site.
		IWorkbenchWindow window = null;
		if (site!=null) window = site.getWorkbenchWindow();
		if (window==null) window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window==null) {
			LOG.log(Level.WARNING, "Cannot switch to tutorial, no available window");
			return false;
		}
		
		try {
			// A failed perspective switch does not stop the method: it still goes on to show the
			// tutorial.
			PlatformUI.getWorkbench().showPerspective("org.eclipse.jdt.ui.JavaPerspective", window);
		} catch (WorkbenchException e) {
			LOG.log(Level.WARNING, "Cannot open perspective org.eclipse.jdt.ui.JavaPerspective: "+e, e);
		}
		
		boolean helpOpened = false;
		try {
			IViewPart view = window.getActivePage().showView(HELP_VIEW_ID);
			// The returned view is used only if it is a HelpView, because only that type has
			// showHelp.
			if (view instanceof HelpView) {
				((HelpView)view).showHelp(TUTORIAL_INTRO_HREF);
				helpOpened = true;
			}
		} catch (PartInitException e) {
			LOG.log(Level.WARNING, "Cannot open view "+HELP_VIEW_ID+": "+e, e);
		}
		// Reached when showView threw, or when the view was not a HelpView.
		if (!helpOpened) {
			PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(TUTORIAL_INTRO_HREF);
			helpOpened = true;
		}
		
		return helpOpened;
	}
}
