/*
 * Lays out the overview perspective. It shares the housekeeping and lists folders with the detail
 * perspective but gives the graphs only placeholders. Topology and geography share one folder
 * above the segment bar graphs, and a shortcut leads back to the detail perspective.
 */
package com.soltator.monterey.management.swt.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;

public class CdmOverviewPerspective extends AbstractCdmPerspective {

	public static final String ID = "com.soltator.monterey.management.perspective.overview";

    protected static final String PICS_FOLDER_ID = "com.soltator.monterey.management.folder.pics";

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);

        // This is the housekeeping folder, which occupies the "bottom"
        createStandardHousekeepingFolder(layout,
                IPageLayout.BOTTOM, 0.7f, IPageLayout.ID_EDITOR_AREA);

	    createStandardGraphsPlaceholderFolder(layout,
                IPageLayout.RIGHT, 0.7f, IPageLayout.ID_EDITOR_AREA);

		createStandardListsFolder(layout,
				IPageLayout.LEFT, 0.45f, IPageLayout.ID_EDITOR_AREA);

		IFolderLayout picsViews = layout.createFolder(PICS_FOLDER_ID,
				IPageLayout.LEFT, 0.6f, IPageLayout.ID_EDITOR_AREA);
        addViewAndPlaceholder(picsViews, "com.soltator.monterey.management.layout.topologyLayoutView");
        addViewAndPlaceholder(picsViews, "com.soltator.monterey.management.nodes.geographyView");

        // This folder gets a generated id and sits below the pics folder; the lpp bar graph is
        // added as a plain view, without a ':*' placeholder.
        IFolderLayout folder = addViewAndPlaceholderFolder("com.soltator.monterey.management.nodes.mediatorSegmentBarGraphView", layout,
				IPageLayout.BOTTOM, 0.6f, PICS_FOLDER_ID);
		folder.addView("com.soltator.monterey.management.nodes.lppSegmentBarGraphView");
		
		layout.addPerspectiveShortcut(CdmDetailPerspective.ID);
	}
}
