/*
 * Resizable dialog that shows a map of string properties as a two-column table, where the Property
 * column cannot be edited and the Value column uses the default column behaviour. The constructor
 * copies the map into a list of key-value pairs in the map's iteration order, and the table rows
 * are those same pair objects. On OK the pairs are read back into a new ordered map and handed to
 * the callback before the dialog closes. Cancel never reaches the callback.
 */
package com.soltator.monterey.management.swt;

import com.soltator.util.Loggers;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.collections.KeyValuePairArrayList;
import com.soltator.util.collections.KeyValuePairList;
import com.soltator.utils.eclipse.swt.EasyTableColumn;
import com.soltator.utils.eclipse.swt.EasyTableManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class PropertySelectionDialog extends Dialog {
    
    private static final Logger LOG = Loggers.getLogger(PropertySelectionDialog.class);
    
    /**
     * Receives the final properties only when OK is pressed.
     */
    public interface PropertySelectionAction {
        void performOk(Map<String, String> properties);
    }

    private final PropertySelectionAction action;
    /**
     * Holds the pairs in the source map's iteration order. The table rows and okPressed both use
     * these same objects.
     */
    private final KeyValuePairList<String, String> keyVals = new KeyValuePairArrayList<String, String>();
    
    public PropertySelectionDialog(IShellProvider parentShell, Map<String, String> properties,
            PropertySelectionAction action) {
        super(parentShell);
        for (Map.Entry<String, String> e : properties.entrySet()) {
            keyVals.add(e.getKey(), e.getValue());
        }
        this.action = action;
        // RESIZE is added to the default dialog style so the table can grow with the window.
        this.setShellStyle(super.getShellStyle() | SWT.RESIZE);
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Group g = new Group(parent, SWT.BORDER);
        g.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        g.setLayout(new GridLayout(1, true));
        
        Label l = new Label(g, SWT.WRAP);
        l.setText("Please enter the number of each type of node to rollout");
        l.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        EasyTableManager<KeyValuePair<String, String>> tableMgr = new EasyTableManager<KeyValuePair<String, String>>();
        tableMgr.addColumn(new EasyTableColumn<KeyValuePair<String, String>>("Property") {
            @Override
            public boolean isModifiable() {
                return false;
            }
        });
        tableMgr.addColumn(new EasyTableColumn<KeyValuePair<String, String>>("Value"));
        
        // Each pair object is handed to the table directly, not copied, so the rows and keyVals
        // refer to the same pairs.
        for (KeyValuePair<String, String> pair : keyVals) {
            tableMgr.addDataRow(pair);
        }
        
        Table table = tableMgr.createTable(g);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        return parent;
    }
    
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Custom rollout");
    }
    
    @Override
    protected void okPressed() {
        // LinkedHashMap keeps the row order. Keys come from a map, so they are distinct and no
        // entry is overwritten.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        for (KeyValuePair<String, String> e : keyVals) {
            properties.put(e.getKey(), e.getValue());
        }
        // The callback runs before super.okPressed closes the dialog. If it throws, the exception
        // propagates and the dialog stays open.
        this.action.performOk(properties);
        super.okPressed();
    }
}
