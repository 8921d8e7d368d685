package com.soltator.utils.eclipse.swt;

import java.util.Map;

/**
 * A column of an {@link EasyTableManager}. By default a row that is a map entry shows its key in
 * the first column and its value in the others, where editing sets the entry's value; any other row
 * shows its string form.
 */
public class EasyTableColumn<T> {

    private final String name;
    private final int width;
    /**
     * Position in the manager, set by addColumn. Column 0 shows a map entry's key and the others
     * show its value.
     */
    int index;

    public EasyTableColumn(String name) {
        this(name, 100);
    }

    public EasyTableColumn(String name, int width) {
        this.name = name;
        this.width = width;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    /** whether cells of this column can be edited in place */
    public boolean isModifiable() {
        return true;
    }

    public String getColumnDisplayTextFromRowData(T rowData) {
        if (rowData instanceof Map.Entry) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) rowData;
            // A null key or value shows as "null".
            return String.valueOf(index == 0 ? e.getKey() : e.getValue());
        }
        return String.valueOf(rowData);
    }

    /** stores text typed into this column's cell of the row */
    @SuppressWarnings("unchecked")
    public void setRowDataFromColumnText(T rowData, String text) {
        // Keys cannot be changed through column 0, and edits to rows that are not map entries are
        // dropped.
        if (rowData instanceof Map.Entry && index > 0)
            ((Map.Entry<Object, Object>) rowData).setValue(text);
    }
}
