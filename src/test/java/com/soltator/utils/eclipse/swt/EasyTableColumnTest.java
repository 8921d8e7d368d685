package com.soltator.utils.eclipse.swt;

import static org.junit.Assert.assertEquals;

import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.collections.KeyValuePairArrayList;

import org.junit.Test;

/** Cell edits in a table of pairs, as the console's Custom rollout dialog binds its counts. */
public class EasyTableColumnTest {

    @Test
    public void valueCellEditLandsInTheListOfPairs() {
        KeyValuePairArrayList<String, String> keyVals = new KeyValuePairArrayList<String, String>();
        keyVals.add("lppCount", "1");
        keyVals.add("mrCount", "1");
        EasyTableManager<KeyValuePair<String, String>> tableMgr = new EasyTableManager<KeyValuePair<String, String>>();
        EasyTableColumn<KeyValuePair<String, String>> property = new EasyTableColumn<KeyValuePair<String, String>>("Property");
        EasyTableColumn<KeyValuePair<String, String>> value = new EasyTableColumn<KeyValuePair<String, String>>("Value");
        tableMgr.addColumn(property);
        tableMgr.addColumn(value);
        // The rows are the pairs of keyVals themselves, so edits land in that list.
        for (KeyValuePair<String, String> pair : keyVals) tableMgr.addDataRow(pair);

        value.setRowDataFromColumnText(tableMgr.getData().get(0), "0");
        // The property column does not write back: the second pair keeps its key and its value
        // "1".
        property.setRowDataFromColumnText(tableMgr.getData().get(1), "ignored");

        assertEquals("0", keyVals.getFirst("lppCount"));
        assertEquals("1", keyVals.getFirst("mrCount"));
        assertEquals("0", value.getColumnDisplayTextFromRowData(keyVals.get(0)));
    }
}
