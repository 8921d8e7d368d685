/*
 * Defines the menu model that contributors hand to a menu: each item has a label, and an item is a
 * separator, an action with visible, enabled and checked flags plus a run method taking a progress
 * monitor, or a parent holding child items. A contributor names the contribution points it
 * supports and, for one location and the selected object, returns the items to show there. The
 * nested Basic classes are ready implementations: actions keep their three flags as enums, parents
 * keep a mutable child list, and separators carry an empty label.
 */
package com.soltator.monterey.control.controltool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MenuItemContributions {
   
    public static interface CloudsoftMenuItem {
        String getLabel();
    }

    public static interface CloudsoftMenuSeparator extends CloudsoftMenuItem {
    }

    /**
     * The action to perform when a menu-item is selected.
     * 
     */
    public static interface CloudsoftMenuAction extends CloudsoftMenuItem {
        boolean isVisible();

        boolean isEnabled();

        boolean isChecked();

        /**
         * Performs the required action, reporting progress to the given monitor.
         */
        void run(ControlClientSession.CdmProgressMonitor progressMonitor);
    }

    public static interface CloudsoftMenuParent extends CloudsoftMenuItem {
        List<CloudsoftMenuItem> getChildren();

        /**
         * Tells the menu whether to hide this parent when none of its children is enabled.
         */
        boolean isHiddenIfNoEnabledChildren();
    }

    public static interface CloudsoftMenuContributor {
        /**
         * Names the contribution point locations this contributor can be asked about through
         * getContributionsAt.
         */
        Collection<String> getSupportedContributionPoints();

        /**
         * @param location
         *            The contribution point.
         * @param selectedObject
         *            The selected item.
         */
        List<CloudsoftMenuItem> getContributionsAt(String location, Object selectedObject);
    }

    /**
     * Holds the label shared by the Basic implementations; it is set once in the constructor and
     * has no setter.
     */
    protected static class BasicMenuItemAbstract implements CloudsoftMenuItem {
        private String label;

        protected BasicMenuItemAbstract(String label) {
            this.label = label;
        }

        @Override
        public String getLabel() {
            return label;
        }
    }

    /**
     * Each flag has its own enum, so the four-argument BasicMenuAction constructor takes them only
     * in their own positions; passing Enabled where Checked is expected does not compile.
     */
    public static enum Checked {
        FALSE,
        TRUE;
    }

    public static enum Enabled {
        FALSE,
        TRUE;
    }

    public static enum Visible {
        FALSE,
        TRUE;
    }

    /**
     * Convenience implementation of an action.
     * 
     */
    public static abstract class BasicMenuAction extends BasicMenuItemAbstract implements CloudsoftMenuAction {
        private Checked checked;
        private Enabled enabled;
        private Visible visible;

        /**
         * Defaults to unchecked, enabled and visible.
         */
        public BasicMenuAction(String label) {
            this(label, Checked.FALSE, Enabled.TRUE, Visible.TRUE);
        }

        /**
         * A null flag makes the matching is-method return false, because only the TRUE constant
         * compares equal.
         */
        public BasicMenuAction(String label, Checked checked, Enabled enabled, Visible visible) {
            super(label);

            this.checked = checked;
            this.enabled = enabled;
            this.visible = visible;
        }

        public boolean isChecked() {
            return checked == Checked.TRUE;
        }

        public boolean isEnabled() {
            return enabled == Enabled.TRUE;
        }

        public boolean isVisible() {
            return visible == Visible.TRUE;
        }

        public void setChecked(boolean val) {
            checked = val ? Checked.TRUE : Checked.FALSE;
        }

        public void setEnabled(boolean val) {
            enabled = val ? Enabled.TRUE : Enabled.FALSE;
        }

        public void setVisible(boolean val) {
            visible = val ? Visible.TRUE : Visible.FALSE;
        }
    }

    /**
     * Convenience implementation of a menu that needs children.
     * 
     */
    public static class BasicMenuParent extends BasicMenuItemAbstract implements CloudsoftMenuParent {
        /**
         * getChildren returns this list itself, not a copy, so changes a caller makes to the
         * returned list change this parent's children just as add does.
         */
        protected final List<CloudsoftMenuItem> children = new ArrayList<CloudsoftMenuItem>();
        private boolean hideIfNoChildrenEnabled = true;

        public BasicMenuParent(String label) {
            super(label);
        }

        public List<CloudsoftMenuItem> getChildren() {
            return children;
        }

        public void add(CloudsoftMenuItem child) {
            children.add(child);
        }

        public void setHiddenIfNoEnabledChildren(boolean val) {
            hideIfNoChildrenEnabled = val;
        }

        public boolean isHiddenIfNoEnabledChildren() {
            return hideIfNoChildrenEnabled;
        }
    }

    /**
     * Convenience implementation of a menu separator.
     * 
     */
    public static class BasicMenuSeparator extends BasicMenuItemAbstract implements CloudsoftMenuSeparator {
        public BasicMenuSeparator() {
            super("");
        }
    }

}
