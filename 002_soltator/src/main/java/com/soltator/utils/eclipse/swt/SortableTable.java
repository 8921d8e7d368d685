package com.soltator.utils.eclipse.swt;

import com.soltator.util.text.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A table of row objects, each under a key, sorted by the column whose header was clicked last
 * (clicking it again reverses the order). Cell texts and images come from
 * {@link #getColumnText(Object, int)} and {@link #getColumnImage(Object, int)}, which by default ask
 * the column's label provider. Rows may be changed from any thread; the table follows in the
 * display thread.
 */
public class SortableTable {

    /** marks rows whose cells cannot be edited, such as placeholders */
    public interface NonModifiableRow {
    }

    /** a label provider for one column */
    public static abstract class AbstractLabelProvider extends ColumnLabelProvider {
        @Override
        public abstract String getText(Object element);
    }

    /** in-place text editing of one column's cells; the value starts as the cell's text */
    public abstract class CellEditingSupport extends EditingSupport {

        /**
         * Set by addColumn when this support is passed to it; until then it reads column 0.
         */
        int columnIndex;
        /**
         * Uses the enclosing table's viewer, so instances can be made only once construction has
         * finished.
         */
        private final CellEditor editor = new TextCellEditor(viewer.getTable());

        public CellEditingSupport() {
            super(viewer);
        }

        @Override
        protected boolean canEdit(Object element) {
            // A NonModifiableRow is never edited, in any column.
            return !(element instanceof NonModifiableRow);
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            return editor;
        }

        @Override
        protected Object getValue(Object element) {
            return getColumnText(element, columnIndex);
        }

        @Override
        protected void setValue(Object element, Object value) {
            setValue(element, columnIndex, value);
            // Redraws this row's cells after the value is stored.
            viewer.update(element, null);
        }

        protected abstract void setValue(Object element, int columnIndex, Object value);
    }

    private static final NaturalOrderComparator NATURAL_ORDER = new NaturalOrderComparator();

    private final TableViewer viewer;
    /**
     * Keyed rows in insertion order. Every access locks this map, because any thread may change
     * it.
     */
    private final Map<Object, Object> rows = new LinkedHashMap<Object, Object>();
    private final List<ILabelProvider> labelProviders = new ArrayList<ILabelProvider>();
    /**
     * Copy of the rows taken in the display thread; this list is the viewer's input.
     */
    private final List<Object> shownRows = new ArrayList<Object>();
    private int sortColumn = -1;
    private boolean descending = false;

    /**
     * Requests from markRefreshNeeded are folded into one display-thread refresh while a run is
     * pending.
     */
    private final DisplayHelpers.ReRunnableDisplayTask refreshTask = new DisplayHelpers.ReRunnableDisplayTask(new Runnable() {
        public void run() {
            refreshNow();
        }
    });

    public SortableTable(Composite parent) {
        viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setComparator(new ViewerComparator() {
            @Override
            public int compare(Viewer v, Object e1, Object e2) {
                // Before any header click every pair compares equal, so the stable sort keeps rows
                // in insertion order.
                if (sortColumn < 0) return 0;
                int result = compareSortValues(getColumnSortValue(e1, sortColumn), getColumnSortValue(e2, sortColumn));
                return descending ? -result : result;
            }
        });
        viewer.setInput(shownRows);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareSortValues(Comparable c1, Comparable c2) {
        // Nulls sort first: null against a value gives -1, and two nulls give 0.
        if (c1 == null || c2 == null) return (c1 == null ? 0 : 1) - (c2 == null ? 0 : 1);
        // Strings go through the shared natural-order comparator.
        if (c1 instanceof String && c2 instanceof String) return NATURAL_ORDER.compare((String) c1, (String) c2);
        // Values of different classes compare by string form, so compareTo only ever sees its own
        // class.
        if (c1.getClass() != c2.getClass()) return NATURAL_ORDER.compare(c1.toString(), c2.toString());
        return c1.compareTo(c2);
    }

    public TableViewer getViewer() {
        return viewer;
    }

    public Table getTable() {
        return viewer.getTable();
    }

    public Display getDisplay() {
        return viewer.getTable().getDisplay();
    }

    public boolean isDisposed() {
        return viewer.getTable().isDisposed();
    }

    public boolean isCellEditorActive() {
        return viewer.isCellEditorActive();
    }

    public void addColumn(String title, int width, int style) {
        addColumn(title, width, style, null, null);
    }

    public void addColumn(String title, int width, int style, ILabelProvider labelProvider) {
        addColumn(title, width, style, labelProvider, null);
    }

    public void addColumn(String title, int width, int style, CellEditingSupport editing) {
        addColumn(title, width, style, null, editing);
    }

    public void addColumn(String title, int width, int style, ILabelProvider labelProvider, EditingSupport editing) {
        // A column's index is its position among the added columns and also its slot in
        // labelProviders.
        final int index = labelProviders.size();
        labelProviders.add(labelProvider);
        TableViewerColumn column = new TableViewerColumn(viewer, style);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return getColumnText(element, index);
            }

            @Override
            public Image getImage(Object element) {
                return getColumnImage(element, index);
            }
        });
        if (editing != null) {
            // Only a CellEditingSupport is told its column; any other EditingSupport must know its
            // column itself.
            if (editing instanceof CellEditingSupport) ((CellEditingSupport) editing).columnIndex = index;
            column.setEditingSupport(editing);
        }
        column.getColumn().addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                // Clicking the sort column while ascending makes it descending; any other click
                // sorts that column ascending.
                setSortColumn(index, index == sortColumn && !descending);
            }
        });
    }

    /** the column's label provider text; without one, the row's string form in the first column */
    public String getColumnText(Object element, int columnIndex) {
        ILabelProvider provider = labelProviders.get(columnIndex);
        // A table label provider gets the column index. A plain provider gives the same text in
        // every column it serves.
        if (provider instanceof ITableLabelProvider) return ((ITableLabelProvider) provider).getColumnText(element, columnIndex);
        if (provider != null) return provider.getText(element);
        // Without a provider, every column after the first is blank.
        return (columnIndex == 0) ? String.valueOf(element) : "";
    }

    public Image getColumnImage(Object element, int columnIndex) {
        ILabelProvider provider = labelProviders.get(columnIndex);
        return (provider != null) ? provider.getImage(element) : null;
    }

    /** what rows are sorted by in the column: its text unless overridden */
    @SuppressWarnings("rawtypes")
    protected Comparable getColumnSortValue(Object element, int columnIndex) {
        // Texts compare as strings; override this to sort by another value, such as a number.
        return getColumnText(element, columnIndex);
    }

    public void setSortColumn(int column, boolean descending) {
        this.sortColumn = column;
        this.descending = descending;
        Table table = viewer.getTable();
        // Touches widgets, so it must be called in the display thread.
        table.setSortColumn(table.getColumn(column));
        table.setSortDirection(descending ? SWT.DOWN : SWT.UP);
        viewer.refresh();
    }

    /** sets the row of each key (keys and rows in the same order), keeping other rows */
    public void setRows(List<?> keys, Collection<?> newRows) {
        synchronized (rows) {
            // Keys and rows are paired by position. A shorter row collection throws
            // NoSuchElementException, and extra rows are ignored. An existing key keeps its place
            // and takes the new row.
            Iterator<?> ri = newRows.iterator();
            for (Object key : keys)
                rows.put(key, ri.next());
        }
        changed();
    }

    public void removeRowByKey(Object key) {
        synchronized (rows) {
            rows.remove(key);
        }
        changed();
    }

    /** adds a row that is its own key */
    public void addRow(Object row) {
        addRows(java.util.Collections.singleton(row));
    }

    public void addRows(Collection<?> newRows) {
        synchronized (rows) {
            for (Object row : newRows)
                rows.put(row, row);
        }
        changed();
    }

    public void removeRows(Collection<?> oldRows) {
        synchronized (rows) {
            // Removes by row value, so every key whose row equals one of the given rows is
            // removed.
            rows.values().removeAll(oldRows);
        }
        changed();
    }

    public void clear() {
        synchronized (rows) {
            rows.clear();
        }
        changed();
    }

    /** asks for the cells to be shown again soon, e.g. after the row objects changed */
    public void markRefreshNeeded() {
        refreshTask.refresh();
    }

    public Object getRowForTableItem(TableItem item) {
        return item.getData();
    }

    public Set<Object> getSelectedRows() {
        // Keeps the selection's order and drops duplicates.
        return new LinkedHashSet<Object>(((IStructuredSelection) viewer.getSelection()).toList());
    }

    /**
     * Immediate when called in the display thread and queued otherwise; unlike markRefreshNeeded,
     * requests are not coalesced.
     */
    private void changed() {
        DisplayHelpers.executeDisplay(new Runnable() {
            public void run() {
                refreshNow();
            }
        });
    }

    private void refreshNow() {
        if (isDisposed()) return;
        // A snapshot under the lock, so other threads can change rows while the viewer refreshes
        // from shownRows.
        synchronized (rows) {
            shownRows.clear();
            shownRows.addAll(rows.values());
        }
        viewer.refresh();
    }

    /**
     * Keeps the table's columns at their content widths, sharing out any spare width in proportion;
     * with shrinkToFit, columns are also narrowed in proportion when they do not all fit. Hidden
     * (zero-width, not resizable) columns are left alone.
     */
    public static void addTableColumnsAutomaticOptimalWidthsControlListener(final Table table, final boolean shrinkToFit) {
        // Runs on every resize, so widths set by the user are replaced each time.
        table.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                List<TableColumn> shown = new ArrayList<TableColumn>();
                int total = 0;
                for (TableColumn c : table.getColumns()) {
                    // A zero-width column that cannot be resized counts as hidden and keeps its
                    // width.
                    if (c.getWidth() == 0 && !c.getResizable()) continue;
                    // Packed to its content width before any scaling.
                    c.pack();
                    shown.add(c);
                    total += c.getWidth();
                }
                int available = table.getClientArea().width;
                // Without shrinkToFit, columns too wide for the client area keep their packed
                // widths.
                if (total == 0 || available <= 0 || (total > available && !shrinkToFit)) return;
                // Example: packed widths of 100 and 200 with 600 available give scale 2, so 200
                // and 400. Truncation can leave a few pixels unused.
                double scale = (double) available / total;
                for (TableColumn c : shown)
                    c.setWidth((int) (c.getWidth() * scale));
            }
        });
    }
}
