/*
 * Shows a list of user credential objects in an editable three-column table (username, password,
 * role) and writes each committed cell edit straight back into those objects. The label provider
 * renders each column, and one editing-support instance per column supplies that column's cell
 * editor and converts between the stored value and what the editor holds. Both read the shared
 * maskPasswords flag, so the display and the editor agree on whether passwords appear as
 * asterisks. Each committed edit redraws its row and fires an SWT.Modify event on the table for
 * outside listeners.
 */
package com.soltator.monterey.studio.clouds.ui.wizards;

import com.soltator.util.StringUtils;
import com.soltator.utils.eclipse.swt.SortableTable;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

class UsersTable extends SortableTable {

    /**
     * These indexes must match the order in which the constructor adds columns, because the label
     * provider and the editing support both switch on them.
     */
    private static final int USERNAME_COLUMN_INDEX = 0;
    private static final int PASSWORD_COLUMN_INDEX = 1;
    private static final int ROLE_COLUMN_INDEX = 2;
    
    /**
     * Read on every label and editor call; change it through maskPasswords(boolean) so the table
     * is redrawn.
     */
    private boolean maskPasswords;
    
    public UsersTable(Composite parent, List<UserCredentialsConfigMutable> input) {
        super(parent);
        
        // One provider instance serves every column as well as the viewer itself.
        ILabelProvider userLabelProvider = new UserLabelProvider();

        addColumn("Username", 110, SWT.LEFT, userLabelProvider, new UserEditingSupport(getViewer(), USERNAME_COLUMN_INDEX));
        addColumn("Password", 110, SWT.LEFT, userLabelProvider, new UserEditingSupport(getViewer(), PASSWORD_COLUMN_INDEX));
        addColumn("Role", 110, SWT.LEFT, userLabelProvider, new UserEditingSupport(getViewer(), ROLE_COLUMN_INDEX));

        getViewer().setLabelProvider(userLabelProvider);
        // The providers are set before the input, so the first render already uses them;
        // ArrayContentProvider lets the list be the input directly, so edits land in the caller's
        // element objects.
        getViewer().setContentProvider(new ArrayContentProvider());
        getViewer().setInput(input);
    }

    private class UserLabelProvider extends LabelProvider implements ITableLabelProvider {

        public String getColumnText(Object element, int columnIndex) {
            switch (columnIndex) {
            case USERNAME_COLUMN_INDEX:
                return ((UserCredentialsConfigMutable)element).getUsername();
            case PASSWORD_COLUMN_INDEX:
                String password = ((UserCredentialsConfigMutable)element).getPassword();
                if (maskPasswords) {
                    // Masks by length, so a password of "secret" is shown as "******".
                    return StringUtils.makeRepeated('*', password.length());
                } else {
                    return password;
                }
            case ROLE_COLUMN_INDEX:
                return ((UserCredentialsConfigMutable)element).getRole();
            default: throw new IllegalStateException("Unexpected index " + columnIndex);
            }
        }

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }
    }
    
    private class UserEditingSupport extends EditingSupport {

        /**
         * The order of this list fixes the combo indexes: "admin" is 0 and "client" is 1.
         */
        private final List<String> ROLES = Arrays.asList("admin", "client");
        
        private final CellEditor editor;
        private final int columnIndex;
        
        public UserEditingSupport(ColumnViewer viewer, int columnIndex) {
            super(viewer);
            this.columnIndex = columnIndex;
            
            // The editor is built once per column, and getCellEditor hands the same instance out
            // for every row.
            switch(columnIndex) {
            case USERNAME_COLUMN_INDEX: 
                editor = new TextCellEditor(((TableViewer)viewer).getTable());
                break;
            case PASSWORD_COLUMN_INDEX: 
                editor = new TextCellEditor(((TableViewer)viewer).getTable());
                break;
            case ROLE_COLUMN_INDEX: 
                editor = new ComboBoxCellEditor(((TableViewer)viewer).getTable(), 
                        ROLES.toArray(new String[ROLES.size()]));
                break;
            default: throw new IllegalStateException("Unexpected index " + columnIndex);
            }
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            return editor;
        }

        @Override
        protected boolean canEdit(Object element) {
            return true;
        }

        @Override
        protected Object getValue(Object element) {
            UserCredentialsConfigMutable user = (UserCredentialsConfigMutable) element;
            switch(columnIndex) {
            case USERNAME_COLUMN_INDEX: 
                return user.getUsername();
            case PASSWORD_COLUMN_INDEX: 
                // With masking on, the editor opens showing asterisks and never the stored
                // password.
                if (maskPasswords) {
                    return StringUtils.makeRepeated('*', user.getPassword().length());
                } else {
                    return user.getPassword();
                }
            // A role missing from ROLES, such as "guest", maps to index 0, so the editor
            // preselects "admin", and committing stores "admin".
            case ROLE_COLUMN_INDEX: 
                // the combo box editor works with the index into ROLES
                return (ROLES.contains(user.getRole())) ? ROLES.indexOf(user.getRole()) : 0;
            default: throw new IllegalStateException("Unexpected index " + columnIndex);
            }
        }

        @Override
        protected void setValue(Object element, Object value) {
            UserCredentialsConfigMutable user = (UserCredentialsConfigMutable) element;
            switch(columnIndex) {
            case USERNAME_COLUMN_INDEX: 
                user.setUsername(String.valueOf(value));
                break;
            case PASSWORD_COLUMN_INDEX: 
                // When masking is on, getValue supplied asterisks, so an edit committed unchanged
                // keeps the stored password.
                if (!(maskPasswords && String.valueOf(value).equals(getValue(element)))) {
                    user.setPassword(String.valueOf(value));
                }
                break;
            case ROLE_COLUMN_INDEX: 
                // A negative index means no combo entry was chosen and clears the role to null;
                // otherwise index 1, for example, stores "client".
                user.setRole(((Integer)value).intValue() >= 0 ? ROLES.get(((Integer)value).intValue()) : null);
                break;
            default: throw new IllegalStateException("Unexpected index " + columnIndex);
            }
            // Redraws only this row, then tells the table's listeners that the data changed.
            getViewer().update(element, null);
            getTable().notifyListeners(SWT.Modify, new Event());
        }
    }

    /**
     * Re-reads the labels of every element, then paints any pending damage at once.
     */
    void refresh() {
        getViewer().refresh();
        getTable().update();
    }
    
    public void maskPasswords(boolean val) {
        this.maskPasswords = val;
        refresh();
    }
    
}
