/*
 * Builds the view folders that the CDM perspective factories share on an Eclipse page layout.
 * Subclasses call the createStandard methods from createInitialLayout. Each method places a folder
 * relative to a reference part that must already be on the layout, so the order of calls matters.
 * A visible view is added together with a ':*' placeholder, so further instances with a secondary
 * id open in the same folder. Folders without a fixed id get a numbered id from a counter kept by
 * each instance.
 */
package com.soltator.monterey.management.swt.perspective;

import com.soltator.monterey.management.swt.policy.PolicyListView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;

/**
 * Base for the CDM perspectives; builds the folder layouts they share.
 */
public abstract class AbstractCdmPerspective implements IPerspectiveFactory {

	protected static final String HOUSEKEEPING_FOLDER_ID = "com.soltator.monterey.management.housekeeping";
	protected static final String LISTS_FOLDER_ID = "com.soltator.monterey.management.folder.lists";
	protected static final String GRAPHS_FOLDER_ID = "com.soltator.monterey.management.folder.graphs";
	protected static final String ERROR_LOG_ID = "org.eclipse.pde.runtime.LogView";

    /**
     * Counts the folders given generated ids by this instance and is never reset, so the first id
     * ends in '.1' and later ids never repeat within the instance.
     */
    private int folderCount = 0; 

    private String nextFolderId() {
        return "com.soltator.monterey.management.folder.dynamic." + (++folderCount);
    }

	/**
	 * Creates a folder with a generated id, placed relative to refId, that shows view id along
	 * with its placeholder; the folder is returned so callers can add more views to it.
	 */
	protected IFolderLayout addViewAndPlaceholderFolder(String id, IPageLayout layout, int relationship, float ratio, String refId) {
		IFolderLayout folder = layout.createFolder(nextFolderId(), relationship, ratio, refId);
		addViewAndPlaceholder(folder, id);
		return folder;
	}

	/**
	 * Placeholder variant: nothing shows until a matching view is opened, and the folder is not
	 * returned.
	 */
	protected void addPlaceholderFolder(String id, IPageLayout layout, int relationship, float ratio, String refId) {
		IPlaceholderFolderLayout folder = layout.createPlaceholderFolder(nextFolderId(), relationship, ratio, refId);
		addPlaceholders(folder, id);
	}

	/**
	 * 'id:*' matches every secondary id of the view, so further instances of it also open in this
	 * folder.
	 */
	protected static void addViewAndPlaceholder(IFolderLayout folder, String id) {
		folder.addView(id);
		folder.addPlaceholder(id + ":*");
	}

	/**
	 * The ':*' placeholder for idNew is added whether or not idNew is shown now.
	 */
	protected static void addTransitionalViews(IFolderLayout folder, boolean addNow, String idNew, String idOld) {
		if (addNow) folder.addView(idNew);
		folder.addPlaceholder(idNew+":*");
	}

	protected static void addPlaceholders(IPlaceholderFolderLayout folder, String id) {
		folder.addPlaceholder(id);
		folder.addPlaceholder(id + ":*");
	}

	/**
	 * The progress and error log views start hidden and open in this folder when they are shown.
	 */
	protected IPlaceholderFolderLayout createStandardHousekeepingFolder(IPageLayout layout, int relationship, float ratio, String refId) {
		IPlaceholderFolderLayout housekeeping = layout.createPlaceholderFolder(AbstractCdmPerspective.HOUSEKEEPING_FOLDER_ID,
				relationship, ratio, refId);
		housekeeping.addPlaceholder(IPageLayout.ID_PROGRESS_VIEW);
		housekeeping.addPlaceholder(ERROR_LOG_ID);
		return housekeeping;
	}

	protected IFolderLayout createStandardListsFolder(IPageLayout layout, int relationship, float ratio, String refId) {
		IFolderLayout listsFolder = layout.createFolder(LISTS_FOLDER_ID,
				relationship, ratio, refId);
		addViewAndPlaceholder(listsFolder, "com.soltator.monterey.management.nodes.resourceTreeView");
		addViewAndPlaceholder(listsFolder, "com.soltator.monterey.management.nodes.nodeListView");
		addViewAndPlaceholder(listsFolder, "com.soltator.monterey.management.nodes.segmentListView");
		addViewAndPlaceholder(listsFolder, "com.soltator.monterey.management.bots.botView");
		addViewAndPlaceholder(listsFolder, PolicyListView.ID);
		return listsFolder;
	}

	/**
	 * mediationRequestsGraphView must be added first, because the second folder is placed below it
	 * by view id; BOTTOM at 0.5 gives that folder the lower half of the area. Only the upper
	 * folder is returned.
	 */
	protected IFolderLayout createStandardGraphsFolder(IPageLayout layout, int relationship, float ratio, String refId) {
		IFolderLayout graphViews = layout.createFolder(GRAPHS_FOLDER_ID,
				relationship, ratio, refId);
		addViewAndPlaceholder(graphViews, "com.soltator.monterey.management.nodes.mediationRequestsGraphView");
		addViewAndPlaceholder(graphViews, "com.soltator.monterey.management.nodes.totalMessagesGraphView");
		IFolderLayout specialGraphs = addViewAndPlaceholderFolder("com.soltator.monterey.management.nodes.cpuResourceGraphView", layout,
				IPageLayout.BOTTOM, 0.5f, "com.soltator.monterey.management.nodes.mediationRequestsGraphView");
		addViewAndPlaceholder(specialGraphs, "com.soltator.monterey.management.nodes.roundTripTimeGraphView");

		return graphViews;
	}

	/**
	 * Placeholder counterpart of the graphs folder; its lower folder has a fixed id and holds only
	 * the placeholders for the CPU graph.
	 */
	protected IPlaceholderFolderLayout createStandardGraphsPlaceholderFolder(IPageLayout layout, int relationship, float ratio, String refId) {
		IPlaceholderFolderLayout graphViews = layout.createPlaceholderFolder(GRAPHS_FOLDER_ID,
				relationship, ratio, refId);
		addPlaceholders(graphViews, "com.soltator.monterey.management.nodes.mediationRequestsGraphView");
		addPlaceholders(graphViews, "com.soltator.monterey.management.nodes.totalMessagesGraphView");
		IPlaceholderFolderLayout specialGraphs = layout.createPlaceholderFolder("com.soltator.monterey.management.nodes.roundTripTimeGraphView",
				IPageLayout.BOTTOM, 0.5f, "com.soltator.monterey.management.nodes.mediationRequestsGraphView");
		
		addPlaceholders(specialGraphs, "com.soltator.monterey.management.nodes.cpuResourceGraphView");

		return graphViews;
	}

}
