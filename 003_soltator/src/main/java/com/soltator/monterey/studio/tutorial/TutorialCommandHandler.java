/*
 * Handles a workbench command that opens the help view's all-topics tree and selects a help
 * resource found by how its href ends. execute accepts only a "toc" action or one starting with
 * "toc/", and logs any other action. showToc gets the href suffix from the "pathEnd" parameter or
 * from the action, and runs the selection on the help part's display thread. The two
 * findHelpResource methods search the tables of contents depth-first.
 */
package com.soltator.monterey.studio.tutorial;

import com.soltator.util.Loggers;
import com.soltator.util.eclipse.commands.OpenFileHandler;

import java.util.logging.Logger;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IHelpResource;
import org.eclipse.help.IToc;
import org.eclipse.help.ITopic;
import org.eclipse.help.ui.internal.views.AllTopicsPart;
import org.eclipse.help.ui.internal.views.ReusableHelpPart;

public class TutorialCommandHandler extends AbstractHandler implements IHandler {

	private static final Logger LOG = Loggers.getLogger(OpenFileHandler.class);
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String action = event.getParameter("action");
		// The "action" parameter must be present, because equals is called on it directly.
		if (action.equals("toc") || action.startsWith("toc/")) {
			showToc(event, action);
		} else {
			LOG.warning("unknown tutorial action "+action);
		}
		return null;
	}
	
	private void showToc(ExecutionEvent event, String action) {
		String pathEnd = event.getParameter("pathEnd");
		// The substring starts at index 7, so the leading slash is kept: "toc/.../a/b.html" gives
		// "/a/b.html".
		if (pathEnd==null && action.startsWith("toc/.../")) pathEnd = action.substring(8-1);
		final IHelpResource res = findHelpResource(pathEnd);
		final ReusableHelpPart helpPart = ReusableHelpPart.getLastActiveInstance();
		
		// Nothing happens if no help part has been active. The page is still shown when no
		// resource matched, but nothing gets selected.
		if (helpPart!=null) {helpPart.getControl().getDisplay().syncExec(new Runnable() { public void run() {
			helpPart.showPage("all-topics-page");
			AllTopicsPart part = (AllTopicsPart) helpPart.findPart("topic-tree");
			if (part!=null && res!=null) {
				part.selectReveal(res);
			}
		} });}
	}
	
	/**
	 * Checks each table of contents' own href before its topics, and the first match in HelpSystem
	 * order wins. A null suffix gives null.
	 */
	public static IHelpResource findHelpResource(String pathEnd) {
		if (pathEnd==null) return null;
		for (IToc t : HelpSystem.getTocs()) {
			if (t.getHref().endsWith(pathEnd)) return t;
			IHelpResource result = findHelpResource(pathEnd, t.getTopics());
			if (result!=null) return result;
		}
		return null;
	}
	
	/**
	 * Depth-first: a topic is checked before its subtopics, and topics without an href are
	 * skipped.
	 */
	public static IHelpResource findHelpResource(String pathEnd,ITopic[] topics) {
		if (topics==null) return null;
		for (ITopic t : topics) {
			String href = t.getHref();
			if (href!=null && href.endsWith(pathEnd)) return t;
			IHelpResource result = findHelpResource(pathEnd, t.getSubtopics());
			if (result!=null) return result;
		}
		return null;
	}
	
}
