/*
 * Builds virtual tables through two paths and checks the stored results. The first test creates a
 * two-column table, runs record create, update, delete and queries, renames a column, checks the
 * grid JSON, then deletes the table. The second test applies grid edit batches for the table, its
 * columns and its values, and checks what was stored and that a taken id is refused. Table ids
 * come from the nano clock, so each test uses its own table.
 */
package com.talrarex.util.virtualtables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.TestContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Virtual tables on the real Spring context and database: records through VRecord, the grid
 * JSON of RecordHelper and a batch of grid edits through the ObslugaZmian* classes.
 */
class VirtualTablesTest {

    /**
     * Column type given as a Java class name.
     */
    private static final String STRING = "java.lang.String";

    @BeforeAll
    static void start() throws Exception {
        TestContext.start();
    }

    @Test
    void tableRecordsAndGridJson() {
        String tableId = "vt" + System.nanoTime();
        VTableHelper helper = new VTableHelper(tableId);
        helper.addColumn("c1", "Name", STRING);
        helper.addColumn("c2", "City", STRING);
        // The columns are saved before any record is created.
        helper.save("tester");

        // Row ids start at 0 and rise by one for each record created.
        assertEquals(0, VRecord.create(tableId, cells("c1", "Ann", "c2", "Oslo"), "tester"));
        assertEquals(1, VRecord.create(tableId, cells("c1", "Bob", "c2", "Rome"), "tester"));
        assertEquals(2, VRecord.create(tableId, cells("c1", "Cid", "c2", "Oslo"), "tester"));
        HashMap<String, Object> update = new HashMap<String, Object>();
        update.put("c2", "Oslo");
        // Only c2 of row 1 changes: Bob moves from Rome to Oslo, so rows 1 and 2 both hold Oslo.
        VRecord.update(tableId, 1, update, "tester");
        VRecord.delete(tableId, 0);

        assertNull(VRecord.getRecordById(tableId, 0));
        assertEquals("Oslo", VRecord.getRecordById(tableId, 1).getValueAsString("c2"));
        // Every pair in the map has to match: Oslo gives rows 1 and 2, and adding Cid leaves only
        // row 2. The varargs form instead matches a column against any of the listed values, and
        // Eve matches no row.
        assertEquals("[1, 2]", rowIds(VRecord.getRecordsWhere(tableId, cells("c2", "Oslo"))));
        assertEquals("[2]", rowIds(VRecord.getRecordsWhere(tableId, cells("c2", "Oslo", "c1", "Cid"))));
        assertEquals("[1, 2]", rowIds(VRecord.getRecordsWhere(tableId, "c1", "Bob", "Cid", "Eve")));

        VColumn.setName(tableId, "c1", "Person");
        assertEquals("Person", VColumn.getColumn(tableId, "c1").getName());

        RecordHelper grid = new RecordHelper(tableId);
        grid.load();
        // The header shows the new name "Person", while the tooltip still shows the first name,
        // "Name".
        assertEquals("{\"header\": \"Person\", \"dataIndex\": \"c1\", \"tooltip\": \"opis: Name\", \"sortable\": true, "
                + "\"editor\": {\"xtype\": \"textfield\"}},\n"
                + "{\"header\": \"City\", \"dataIndex\": \"c2\", \"tooltip\": \"opis: City\", \"sortable\": true, "
                + "\"editor\": {\"xtype\": \"textfield\"}}", grid.getJsonColumnsForColumnModel());
        // The data store fields start with the integer id field.
        assertTrue(grid.getJsonFieldsForDataStore().startsWith("{ name: 'id', type: 'int' }, "));
        assertTrue(grid.getJsonFieldsForDataStore().contains("{\"name\": \"c2\", \"type\": \"string\"}"));
        String values = grid.getJsonValues();
        // The deleted row with Ann is missing from the values.
        assertTrue(values.contains("\"c1\": \"Bob\"") && values.contains("\"c1\": \"Cid\""), values);
        assertFalse(values.contains("Ann"), values);

        // Deleting the table also removes its records.
        VTable.delete(tableId);
        assertFalse(VTManager.exists(tableId));
        assertFalse(VRecord.exists(tableId, 1));
    }

    @Test
    void gridEditBatch() {
        String tableId = "vt" + System.nanoTime();
        try {
            // An empty oldId creates a new table, and process() returns the number of edits
            // applied.
            assertEquals(1, new ObslugaZmianTabele(edits(edit("oldId", "", "id", tableId, "tableName", "Cities",
                    "tableDesc", "Big cities")), "undefined", "tester").process());
            // Two new columns; only the second is given a type id.
            assertEquals(2, new ObslugaZmianKolumny(edits(edit("oldId", "", "id", "name", "columnName", "Name"),
                    edit("oldId", "", "id", "pop", "columnName", "Population", "typeId", STRING)), tableId, "tester")
                    .process());
            // Row id -1 adds a new row, which gets id 0 as the first row of the table. The next
            // batch then changes pop of that row to 710.
            assertEquals(1, new ObslugaZmianWartosci(edits(edit("id", "-1", "name", "Oslo", "pop", "700")),
                    tableId, "tester").process());
            assertEquals(1, new ObslugaZmianWartosci(edits(edit("id", "0", "pop", "710")), tableId, "tester")
                    .process());

            assertEquals("Cities", VTManager.getTable(tableId).getName());
            assertEquals("Population", VColumn.getColumn(tableId, "pop").getName());
            Record oslo = VRecord.getRecordById(tableId, 0);
            assertEquals("Oslo", oslo.getValueAsString("name"));
            assertEquals("710", oslo.getValueAsString("pop"));
            // a new table under an id already taken is refused
            assertThrows(MyIdExistsException.class, () -> new ObslugaZmianTabele(edits(edit("oldId", "",
                    "id", tableId, "tableName", "Other")), "undefined", "tester").process());
            // The refused batch left the existing table's name unchanged.
            assertEquals("Cities", VTManager.getTable(tableId).getName());
        } finally {
            // The check is needed because a failure before the table was created would leave
            // nothing to delete.
            if (VTManager.exists(tableId)) {
                VTable.delete(tableId);
            }
        }
    }

    /**
     * Reads alternating keys and values; a later duplicate key overwrites an earlier one. An odd
     * count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static HashMap<String, String> cells(String... keysAndValues) {
        HashMap<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    private static Hashtable<String, String> edit(String... keysAndValues) {
        return new Hashtable<String, String>(cells(keysAndValues));
    }

    /**
     * The batch list keeps the edits in the order given.
     */
    @SafeVarargs
    private static ArrayList<Hashtable<String, String>> edits(Hashtable<String, String>... edits) {
        ArrayList<Hashtable<String, String>> result = new ArrayList<Hashtable<String, String>>();
        for (Hashtable<String, String> edit : edits) {
            result.add(edit);
        }
        return result;
    }

    /**
     * A TreeSet sorts the ids and drops duplicates, so the result does not depend on query order,
     * e.g. "[1, 2]".
     */
    private static String rowIds(List<Record> records) {
        TreeSet<Integer> ids = new TreeSet<Integer>();
        for (Record record : records) {
            ids.add(record.getRowId());
        }
        return ids.toString();
    }
}
