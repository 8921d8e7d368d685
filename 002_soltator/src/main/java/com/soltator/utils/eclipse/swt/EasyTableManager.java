package com.soltator.utils.eclipse.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Builds a plain SWT table from columns and a list of row objects; the table follows later changes
 * to the rows. Clicking a cell of a modifiable column edits it in place (Enter or leaving the cell
 * keeps the text, Escape drops it).
 */
public class EasyTableManager<T> {

    private final List<EasyTableColumn<T>> columns = new ArrayList<EasyTableColumn<T>>();
    private final List<T> data = new ArrayList<T>();
    private Table table;

    public void addColumn(EasyTableColumn<T> column) {
        // Assigned before adding, so it equals the position of the SWT column later made for it.
        column.index = columns.size();
        columns.add(column);
    }

    public void addDataRow(T row) {
        data.add(row);
        refresh();
    }

    public void clearData() {
        data.clear();
        refresh();
    }

    /**
     * The live list. Changes made through it are not shown until the next addDataRow, clearData or
     * committed edit.
     */
    public List<T> getData() {
        return data;
    }

    public Table createTable(Composite parent) {
        return createTable(parent, SWT.BORDER | SWT.FULL_SELECTION);
    }

    public Table createTable(Composite parent, int style) {
        // FULL_SELECTION is always added, whatever style is passed.
        table = new Table(parent, style | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        for (EasyTableColumn<T> c : columns) {
            TableColumn tc = new TableColumn(table, SWT.LEFT);
            tc.setText(c.getName());
            tc.setWidth(c.getWidth());
        }
        final TableEditor editor = new TableEditor(table);
        editor.grabHorizontal = true;
        table.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event e) {
                TableItem item = table.getItem(new Point(e.x, e.y));
                if (item == null) return;
                // Only cells of modifiable columns that contain the click start an editor.
                for (int i = 0; i < columns.size(); i++)
                    if (item.getBounds(i).contains(e.x, e.y) && columns.get(i).isModifiable())
                        edit(editor, item, i);
            }
        });
        // Shows rows added before the table existed.
        refresh();
        return table;
    }

    private void edit(TableEditor editor, final TableItem item, final int column) {
        // The position is taken now, and the commit writes to whichever row is at that position
        // then.
        final int row = table.indexOf(item);
        final Text text = new Text(table, SWT.NONE);
        text.setText(item.getText(column));
        text.selectAll();
        final Runnable commit = new Runnable() {
            public void run() {
                // Escape or an earlier commit may have disposed the text already. FocusOut can
                // also follow Enter, and this check stops a second commit.
                if (text.isDisposed()) return;
                columns.get(column).setRowDataFromColumnText(data.get(row), text.getText());
                text.dispose();
                refresh();
            }
        };
        text.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event e) {
                commit.run();
            }
        });
        text.addListener(SWT.Traverse, new Listener() {
            public void handleEvent(Event e) {
                if (e.detail == SWT.TRAVERSE_RETURN) commit.run();
                else if (e.detail == SWT.TRAVERSE_ESCAPE) text.dispose();
            }
        });
        editor.setEditor(text, item, column);
        text.setFocus();
    }

    private void refresh() {
        if (table == null || table.isDisposed()) return;
        // Adds or drops items so there is one per row, then every cell is rewritten.
        table.setItemCount(data.size());
        for (int r = 0; r < data.size(); r++) {
            TableItem item = table.getItem(r);
            for (EasyTableColumn<T> c : columns)
                item.setText(c.index, c.getColumnDisplayTextFromRowData(data.get(r)));
        }
    }
}
