/*
 * Lays out the detail perspective, using the hidden editor area as the anchor for every split.
 * Housekeeping goes at the bottom and the activity bar graphs on the right, with the standard
 * graphs below them. Lists and the topology and geography folders go on the left, and a shortcut
 * to the overview perspective is added.
 */
package com.soltator.monterey.management.swt.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;

public class CdmDetailPerspective extends AbstractCdmPerspective {

	public static final String ID = "com.soltator.monterey.management.perspective.detail";

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);

        // This is the housekeeping folder, which occupies the "bottom"
        createStandardHousekeepingFolder(layout,
                IPageLayout.BOTTOM, 0.6f, IPageLayout.ID_EDITOR_AREA);

        // Must be created before the graphs folder, which is placed by view id below the mediator
        // segment bar graph view in this folder.
        IFolderLayout activityViews = layout.createFolder("com.soltator.monterey.management.folder.activity",
                IPageLayout.RIGHT, 0.7f, IPageLayout.ID_EDITOR_AREA);
        addViewAndPlaceholder(activityViews, "com.soltator.monterey.management.nodes.mediatorSegmentBarGraphView");
        addViewAndPlaceholder(activityViews, "com.soltator.monterey.management.nodes.lppSegmentBarGraphView");

        createStandardGraphsFolder(layout,
                IPageLayout.BOTTOM, 0.35f, "com.soltator.monterey.management.nodes.mediatorSegmentBarGraphView");

        createStandardListsFolder(layout,
                IPageLayout.LEFT, 0.5f, IPageLayout.ID_EDITOR_AREA);

        IFolderLayout picsViews = layout.createFolder("com.soltator.monterey.management.folder.pics",
                IPageLayout.LEFT, 0.6f, IPageLayout.ID_EDITOR_AREA);
        addViewAndPlaceholder(picsViews, "com.soltator.monterey.management.layout.topologyLayoutView");

        // Placed by view id below the topology view, which keeps 60 percent of the pics folder's
        // height.
        IFolderLayout picsViewsBottom = layout.createFolder("com.soltator.monterey.management.folder.pics.bottom",
                IPageLayout.BOTTOM, 0.6f, "com.soltator.monterey.management.layout.topologyLayoutView");
        addViewAndPlaceholder(picsViewsBottom, "com.soltator.monterey.management.nodes.geographyView");

        layout.addPerspectiveShortcut(CdmOverviewPerspective.ID);
	}
}
