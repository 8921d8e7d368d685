package com.soltator.monterey.management.swt;

import com.soltator.monterey.management.swt.viz.statline.StatusItemNetworkSizes;
import com.soltator.util.Loggers;
import com.soltator.util.PlatformUtils;

import java.util.logging.Logger;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.internal.ide.IDEInternalWorkbenchImages;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;

/**
 * Builds the single "window" menu (About, Preferences, Quit) and adds the network-size item to the
 * status line when a session is valid.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

    private static final Logger LOG = Loggers.getLogger(ApplicationActionBarAdvisor.class);

    // Actions - important to allocate these only in makeActions, and then use
    // them
    // in the fill methods. This ensures that the actions aren't recreated
    // when fillActionBars is called with FILL_PROXY.
    private IWorkbenchAction exitAction;
    private IWorkbenchAction prefsAction;
    private IWorkbenchAction aboutAction;

    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

    /**
     * Creates actions (and contribution items) for the menu bar, toolbar and
     * status line. This method must create each object and register them.
     * 
     * Subsequently, <code>fillMenuBar</code>, <code>fillCoolbar</code>, and
     * <code>fillStatusLine</code> will be called to populate the respective
     * user interface elements using the previously created actions.
     */
    protected void makeActions(final IWorkbenchWindow window) {
        exitAction = ActionFactory.QUIT.create(window);
        register(exitAction);

        prefsAction = ActionFactory.PREFERENCES.create(window);
        register(prefsAction);

        aboutAction = ActionFactory.ABOUT.create(window);
        // About takes its icon from the IDE's internal image registry, keyed by name.
        aboutAction.setImageDescriptor(IDEInternalWorkbenchImages.getImageDescriptor("IMG_OBJS_DEFAULT_PROD"));
        register(aboutAction);
    }

    protected void fillMenuBar(IMenuManager menuBar) {
        super.fillMenuBar(menuBar);
        
        // The "window" id lets other contributions locate this menu. The group marker placed
        // before About gives extensions a named slot at the top.
        MenuManager fileMenu = new MenuManager(IDEWorkbenchMessages.Workbench_window, "window");

        ActionContributionItem aboutItem = new ActionContributionItem(aboutAction);
        // On Mac the items are added but hidden rather than left out, so the menu structure is the
        // same on every platform.
        aboutItem.setVisible(!PlatformUtils.isMac());
        fileMenu.add(new GroupMarker("group.about.ext"));
        fileMenu.add(aboutItem);

        ActionContributionItem prefsItem = new ActionContributionItem(prefsAction);
        prefsItem.setVisible(!PlatformUtils.isMac());
        if (!PlatformUtils.isMac()) {
            // Accelerators are set only off Mac, matching the items that are visible there.
            prefsAction.setAccelerator(SWT.CTRL | 'P');
        }
        fileMenu.add(prefsItem);

        ActionContributionItem quitItem = new ActionContributionItem(exitAction);
        quitItem.setVisible(!PlatformUtils.isMac());
        if (!PlatformUtils.isMac()) {
            exitAction.setAccelerator(SWT.CTRL | 'Q');
        }
        fileMenu.add(quitItem);
        
        menuBar.add(fileMenu);
    }
    
    protected void fillStatusLine(IStatusLineManager statusLine) {
        super.fillStatusLine(statusLine);
        // Checked once, when the status line is filled. A session that becomes valid afterwards
        // does not add the item here.
        if (ManagementConsoleGui.getInstance().hasValidSession()) {
            statusLine.add(new StatusItemNetworkSizes());
        }
    }
}
