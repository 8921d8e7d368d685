package com.soltator.utils.eclipse.swt;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/** Check-box menu action showing or hiding some columns of a table. */
public class ToggleColumnVisibility extends Action {

    /**
     * Key under which a hidden column keeps its width; a column counts as hidden exactly while
     * this data is set.
     */
    private static final String SHOWN_WIDTH = "widthWhenShown";

    private final Table table;
    private final int[] columns;

    public ToggleColumnVisibility(String name, boolean initiallyVisible, Table table, int... columns) {
        super(name, AS_CHECK_BOX);
        this.table = table;
        this.columns = columns;
        setChecked(initiallyVisible);
        // Columns that start hidden are hidden at once by running the action.
        if (!initiallyVisible) run();
    }

    @Override
    public void run() {
        for (int i : columns)
            setColumnVisible(table.getColumn(i), isChecked());
    }

    /** hides a column by giving it no width, remembering the width to show it with again */
    public static void setColumnVisible(TableColumn column, boolean visible) {
        // Returning early keeps a second hide from overwriting the remembered width with 0.
        if (visible == isColumnVisible(column)) return;
        if (visible) {
            column.setWidth((Integer) column.getData(SHOWN_WIDTH));
            column.setData(SHOWN_WIDTH, null);
        } else {
            column.setData(SHOWN_WIDTH, column.getWidth());
            column.setWidth(0);
        }
        // Hidden columns cannot be resized, so they cannot be dragged open without the action.
        column.setResizable(visible);
    }

    public static boolean isColumnVisible(TableColumn column) {
        return column.getData(SHOWN_WIDTH) == null;
    }
}
