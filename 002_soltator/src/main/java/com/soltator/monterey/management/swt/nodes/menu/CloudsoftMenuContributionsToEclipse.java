/*
 * Turns a tree of control-plane menu items into JFace menu entries. Parent items become submenus
 * built by recursion, action items become wrapped actions, and separators become separators. Each
 * call reports whether any enabled action ended up in the tree, which lets parents hide empty
 * submenus. A wrapped action, when selected, runs its item in a background user job. Callers are
 * expected to add contributions first and then call addMarkerIfNothingAvailable.
 */
package com.soltator.monterey.management.swt.nodes.menu;

import com.soltator.monterey.control.controltool.MenuItemContributions;
import com.soltator.monterey.management.swt.EclipseProgressMonitorAdaptor;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.exception.ExceptionUtils;

import java.util.List;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

/**
 * Adds {@link MenuItemContributions.CloudsoftMenuItem} objects to an eclipse {@link IMenuManager}.
 */
public class CloudsoftMenuContributionsToEclipse {

    /**
     * Used only to warn about menu items of an unrecognised type.
     */
    private static final Logger LOG = Loggers.getLogger(CloudsoftMenuContributionsToEclipse.class);

    /**
     * 
     * @param contributions List of Contribution objects to add. if null, does nothing.
     * @param menu The eclipse menu object to which these contributions should be added.
     * @return whether any added action is enabled
     */
    public static boolean addContributionsTo(@Nullable("does nothing if null") List<MenuItemContributions.CloudsoftMenuItem> contributions, IMenuManager menu) {
        // A null list adds nothing and yields false, so a parent whose children are null counts as
        // having nothing enabled.
        if (contributions == null) {
            return false;
        }
        
        // Separators never set this; only enabled actions, directly or inside submenus, do.
        boolean somethingEnabled = false;
        
        for (MenuItemContributions.CloudsoftMenuItem item : contributions) {
            if (item instanceof MenuItemContributions.CloudsoftMenuParent) {
                MenuManager submenu = new MenuManager(item.getLabel());
                // The submenu is filled before deciding whether to attach it, because that
                // decision needs the recursive result.
                boolean somethingHereEnabled = addContributionsTo(((MenuItemContributions.CloudsoftMenuParent) item).getChildren(), submenu);
                
                // Example: a parent holding two disabled actions and flagged
                // hidden-if-no-enabled-children gets false back and is not added; with the flag
                // off, the same submenu is shown with its disabled entries.
                if (somethingHereEnabled || !((MenuItemContributions.CloudsoftMenuParent)item).isHiddenIfNoEnabledChildren()) {
                    menu.add(submenu);
                }
                
                // Propagating the child result lets enclosing parents apply the same hiding rule.
                somethingEnabled |= somethingHereEnabled;
                
            } else if (item instanceof MenuItemContributions.CloudsoftMenuAction) {
                CloudsoftMenuEclipseAction action = new CloudsoftMenuEclipseAction(((MenuItemContributions.CloudsoftMenuAction) item));
                menu.add(action);
                
                // Reads the enabled state the wrapper copied from the item in its constructor.
                somethingEnabled |= action.isEnabled();
                
            } else if (item instanceof MenuItemContributions.CloudsoftMenuSeparator) {
                menu.add(new Separator());
                
            } else {
                // An unknown item type is skipped, so the rest of the menu is still built.
                LOG.warning("Skipping unexpected menu item "+item.getClass()+": "+item);
            }
        }

        return somethingEnabled;
    }
    
    /**
     * If there are no menu items (so empty menu) then adds a item named "Not available".
     * 
     * @param menu the menu to check
     * @return whether the marker was added
     */
    public static boolean addMarkerIfNothingAvailable(IMenuManager menu) {
        // Any item already present counts, including separators and items added by other code.
        if (menu.getItems().length == 0) {
            // The action is disabled, so it only labels the empty menu and cannot be run.
            Action nothingAvailable = new Action("Not available") {};
            nothingAvailable.setEnabled(false);
            menu.add(nothingAvailable);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Snapshots label, enabled and checked state from the item when constructed; later changes to
     * the item are not reflected.
     */
    public static class CloudsoftMenuEclipseAction extends Action {
        MenuItemContributions.CloudsoftMenuAction cmAction;
        public CloudsoftMenuEclipseAction(MenuItemContributions.CloudsoftMenuAction cmAction) {
            super(cmAction.getLabel());
            this.cmAction = cmAction;
            setEnabled(cmAction.isEnabled());
            setChecked(cmAction.isChecked());
        }
        
        @Override
        public void run() {
            // Runs the item in a job named after the action text, so menu selection does not wait
            // for the work to finish.
            Job job = new Job(getText()) {
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    try {
                        cmAction.run(new EclipseProgressMonitorAdaptor(monitor));
                        // A cancelled monitor yields CANCEL_STATUS even when the item returned
                        // normally.
                        return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
                    } catch (Exception e) {
                        // The message shows the unwrapped cause, while the original exception is
                        // attached to the status for its full trace.
                        Throwable unwrapped = ExceptionUtils.unwrapThrowable(e);
                        return new Status(IStatus.ERROR, "com.soltator.monterey.management", "Failed - "+getText()+": "+unwrapped, e);
                    }
                }
            };
            // Marks the job as user-initiated, so the platform shows its progress to the user.
            job.setUser(true);
            job.schedule();
            
        }
    }
}
