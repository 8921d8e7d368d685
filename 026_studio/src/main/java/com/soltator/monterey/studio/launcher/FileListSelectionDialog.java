/*
 * Shows a resizable dialog listing the keys of a caller-supplied ordered map of name to path, and
 * lets a subclass choose which side buttons to add. createDialogArea fills the list from the map's
 * keys and then hands the list and button bar to addButtonsToSidebar. Add and Remove keep the map
 * and the list in step. Move Up and Move Down only reorder the list, so okPressed rewrites the
 * same map instance in list order. Helpers decide which key a file gets and whether it may be
 * added.
 */
package com.soltator.monterey.studio.launcher;

import com.soltator.utils.eclipse.swt.WrappedLabel;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Subclasses supply the side buttons and usually reuse the shared Add, Remove and Move helpers.
 */
public abstract class FileListSelectionDialog extends Dialog {

    private static final int DEFAULT_WIDTH = 450;
    private static final int DEFAULT_HEIGHT = 500;

    /**
     * This is the caller's own map, changed in place by Remove and by okPressed, so the caller
     * sees edits without a return value.
     */
    protected LinkedHashMap<String, String> files;
    protected WrappedLabel topLabel;
    /**
     * Kept so okPressed can read the final order after the user has reordered entries.
     */
    private List fileList;

    public FileListSelectionDialog(Shell parentShell, LinkedHashMap<String, String> files) {
        super(parentShell);
        // RESIZE is added to the inherited style so the list can grow with the window.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.files = files;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite localParent = new Composite(parent, SWT.NONE);
        localParent.setLayout(new GridLayout(1, true));
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        localParent.setLayoutData(gd);

        topLabel = new WrappedLabel(localParent, SWT.NONE);
        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        topLabel.setLayoutData(gd);

        Group dialogGroup = new Group(localParent, SWT.BORDER);
        // Two columns: the list on the left and the side button bar on the right.
        GridLayout layout = new GridLayout(2, false);
        dialogGroup.setLayout(layout);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        dialogGroup.setLayoutData(gd);

        final List list = new List(dialogGroup, SWT.BORDER | SWT.V_SCROLL
                | SWT.MULTI);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        list.setLayoutData(gd);
        fileList = list;

        // Items are added in map order, so list index i matches the i-th key only until Move
        // Up/Down reorders the list; the map is put in the list's order when OK is pressed.
        for (String fileName : files.keySet()) {
            list.add(fileName);
        }

        // The side button bar
        Composite sideButtonBar = new Composite(dialogGroup, SWT.NONE);
        layout = new GridLayout(1, false);
        layout.verticalSpacing = 0;
        sideButtonBar.setLayout(layout);
        gd = new GridData(SWT.RIGHT, SWT.TOP, false, false);
        sideButtonBar.setLayoutData(gd);

        // Runs after the list is filled, so buttons are created against a list that already holds
        // the initial keys.
        addButtonsToSidebar(localParent, list, sideButtonBar);

        return localParent;
    }

    protected abstract void addButtonsToSidebar(Composite localParent, List list,
            Composite sideButtonBar);

    /**
     * Creates the Add button and leaves what it does to the given action, which must update both
     * the map and the list.
     */
    protected void addAddButton(Composite sideButtonBar, final List list, SelectionAdapter action) {
        Button add = new Button(sideButtonBar, SWT.PUSH);
        add.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        add.setText("Add...");
        add.addSelectionListener(action);
    }

    /**
     * Each subclass supplies its own Add behaviour, typically by building an action and passing it
     * to the overload above.
     */
    protected abstract void addAddButton(Composite sideButtonBar, final List list,
            final Composite localParent);

    protected void addRemoveButton(Composite sideButtonBar, final List list) {
        Button remove = new Button(sideButtonBar, SWT.PUSH);
        remove.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        remove.setText("Remove");
        remove.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Map entries are dropped first, because getItem needs the indices before the list
                // removes the items and shifts the rest.
                for (int index : list.getSelectionIndices()) {
                    files.remove(list.getItem(index));
                }
                list.remove(list.getSelectionIndices());
            }

        });
    }

    /**
     * Static because moving only touches the list; the map is brought into line later by
     * okPressed.
     */
    protected static void addMoveButtons(Composite sideButtonBar, final List list) {
        Button moveUp = new Button(sideButtonBar, SWT.PUSH);
        moveUp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        moveUp.setText("Move Up");
        moveUp.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                int[] indicies = list.getSelectionIndices();
                // With nothing selected the buttons do nothing.
                if (indicies.length > 0) {
                    moveUp(indicies, list);
                }
            }
        });
        Button moveDown = new Button(sideButtonBar, SWT.PUSH);
        moveDown.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        moveDown.setText("Move Down");
        moveDown.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                int[] indicies = list.getSelectionIndices();
                if (indicies.length > 0) {
                    moveDown(indicies, list);
                }
            }
        });
    }

    /**
     * Each selected item is swapped with the one above it, working top-down. A leading run that
     * starts at index 0 cannot move and keeps its place. Example: selection [0,1,3] keeps 0 and 1
     * and swaps item 3 with 2, giving the new selection [0,1,2]. Adjacent selected items move
     * together because the one above is processed first.
     */
    private static void moveUp(int[] indicies, List list) {
        int[] selected = list.getSelectionIndices();
        int[] newSelection = new int[selected.length];
        if (selected.length > 0) {
            int i = 0;
            // Only the run joined to the top row is frozen; a gap ends it, and later items still
            // move up.
            if (selected[i] == 0) {
                do {
                    newSelection[i] = selected[i];
                } while (++i < selected.length && (selected[i] - selected[i - 1]) == 1);
            }
            while (i < selected.length) {
                newSelection[i] = selected[i] - 1;
                swapInList(selected[i], selected[i] - 1, list);
                i++;
            }
            // Reselects the moved items so repeated clicks keep moving the same entries.
            list.setSelection(newSelection);
        }
    }

    @Override
    protected Point getInitialSize() {
        // A fixed 450 by 500 pixel starting size; the RESIZE style lets the user change it.
        return new Point(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    @Override
    protected void okPressed() {
        // The check skips the reorder if the list widget is already gone and goes straight to the
        // default OK handling.
        if (fileList != null && !fileList.isDisposed()) {
            LinkedHashMap<String, String> ordered = new LinkedHashMap<String, String>();
            // List order comes first, and any list text with no map entry is skipped.
            for (String key : fileList.getItems()) {
                if (files.containsKey(key)) {
                    ordered.put(key, files.get(key));
                }
            }
            // Map entries that are not in the list are kept and appended after the listed ones in
            // their old order.
            for (Map.Entry<String, String> entry : files.entrySet()) {
                if (!ordered.containsKey(entry.getKey())) {
                    ordered.put(entry.getKey(), entry.getValue());
                }
            }
            // Clearing and refilling the same map object is what passes the new order back to the
            // caller.
            files.clear();
            files.putAll(ordered);
        }
        super.okPressed();
    }

    /**
     * Mirrors moveUp, working bottom-up. A trailing run that ends at the last row stays put.
     * Example with five items and selection [1,3,4]: 4 and 3 stay, and item 1 swaps with 2, giving
     * the selection [2,3,4].
     */
    private static void moveDown(int[] indicies, List list) {
        int[] selected = list.getSelectionIndices();
        int[] newSelection = new int[selected.length];
        if (selected.length > 0) {
            int i = selected.length - 1;
            if (selected[i] == (list.getItemCount() - 1)) {
                do {
                    newSelection[i] = selected[i];
                } while (--i >= 0 && (selected[i + 1] - selected[i]) == 1);
            }
            while (i >= 0) {
                newSelection[i] = selected[i] + 1;
                swapInList(selected[i], selected[i] + 1, list);
                i--;
            }
            list.setSelection(newSelection);
        }
    }

    /**
     * The additional user option {@code excludeDirs} allows files to be selected only if they exist
     * and they are not directories.
     */
    protected static boolean addToCollection(File file, Map<String, String> jars,
            boolean excludeDirs) {
        String key = getFileKey(file);
        // An empty key or a key already in the map is rejected, and false tells callers not to add
        // a list row. This keeps one row per key.
        if (!key.equals("") && !jars.containsKey(key)) {
            if (excludeDirs) {
                // isFile is false both for directories and for paths that do not exist, so both
                // are refused here.
                if (file.isFile()) {
                    jars.put(key, file.getPath());
                    return true;
                } else {
                    return false;
                }
            }
            jars.put(key, file.getPath());
            return true;
        }
        return false;
    }

    /**
     * Use instead of {@link File#getName()} to differentiate between directories with the same name
     */
    protected static String getFileKey(File file) {
        // Plain files are keyed by name alone, so /a/lib.jar and then /b/lib.jar both map to
        // "lib.jar" and the second is rejected as a duplicate. Directories use the absolute path
        // instead.
        return file.isDirectory() ? file.getAbsolutePath() : file.getName();
    }

    /**
     * Only the item text is exchanged; selection is reset by the caller afterwards.
     */
    private static void swapInList(int x, int y, List list) {
        String temp = list.getItem(x);
        list.setItem(x, list.getItem(y));
        list.setItem(y, temp);
    }

}
