package com.soltator.utils.eclipse.swt;

import java.util.Arrays;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Table;

/** Menu action showing exactly a named set of a table's columns. */
public class ColumnSet extends Action {

    private final Table table;
    private final int[] columns;

    public ColumnSet(String name, Table table, int[] columns) {
        super(name, AS_CHECK_BOX);
        this.table = table;
        // Copied and then sorted for binarySearch, so the caller's array keeps its order and later
        // changes to it have no effect.
        this.columns = columns.clone();
        Arrays.sort(this.columns);
    }

    private boolean inSet(int column) {
        return Arrays.binarySearch(columns, column) >= 0;
    }

    @Override
    public void run() {
        // Every current column is set, including ones added after this action was made; set
        // members beyond the column count are ignored.
        for (int i = 0; i < table.getColumnCount(); i++)
            ToggleColumnVisibility.setColumnVisible(table.getColumn(i), inSet(i));
    }

    /** whether the visible columns are exactly this set */
    public boolean isCurrent() {
        for (int i = 0; i < table.getColumnCount(); i++)
            if (ToggleColumnVisibility.isColumnVisible(table.getColumn(i)) != inSet(i)) return false;
        return true;
    }
}
