package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;
import com.talrarex.database.virtualtables.Table;
import com.talrarex.database.virtualtables.Value;
import com.talrarex.database.virtualtables.pk.ValuePK;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;

/**
 * Loads one virtual table into memory and writes records back to it. load must run first: it
 * checks that the table exists and fills the inherited column map, name and description. It then
 * builds one Record per row number, from 0 up to the table's row counter, and drops the ones left
 * empty. getRecord and saveRecord rely on the loaded columns. The JSON getters turn columns and
 * records into text fragments for a grid column model, a data-store field list and the data rows.
 */
public class RecordHelper extends TableData{
    
    public static Logger log = Logger.getLogger(RecordHelper.class);
    
    public RecordHelper(String tableId) {
		super(tableId);
	}

	/**
	 * Set by loadTableStructure; null until load has run.
	 */
	Table table;
	/**
	 * Holds the records in row-number order after load, with the empty ones removed.
	 */
	ArrayList<Record> records = new ArrayList<Record>();
  
    public void load() {
    	TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
				if (!VTManager.exists(tableId)) {
				    log.error("nie ma w bazie wirtualnej tabeli " + tableId);
				    throw new HibernateException("nie ma w bazie tabeli "
				            + tableId, new Exception());
				}
				loadTableStructure();
				loadData();
        });
        log.info("załadowano z bazy wirtualną tabelę o id: " + tableId);
    }

    private void loadTableStructure() {
    	TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
				table = VTManager.getTableWithValues(tableId);
				if (table == null) {
				    log.error("nie istnieje wirtualna tabela o id: " + tableId);
				    throw new HibernateException("nie istnieje wirtualna tabela o id: "
				            + tableId, new Exception());
				}
				for (Column column : table.getColumns()) {
				    columns.put(column.getId(), column);
				}
				name = table.getName();
				desc = table.getDescription();
        });
    }

    private void loadData() {
        // tworzymy rekordy
        for (int i = 0; i < table.getRows() + 1; i++) {
            records.add(new Record(i));
        }

        // iterujemy po kolumnach, wyciągamy wartości komórek i przypisujemy
        // je do rekordów
        for (Column tmp : columns.values()) {
            String columnId = tmp.getId();
            List<Value> values = tmp.getValues();
            for (Value value : values) {
                int rowId = value.getRowId();
                String v = value.getCellValue();
                // Indexes by row number, which works because deleteEmptyRecords has not run yet.
                // Every stored cell's row number must be at most the table's row counter.
                records.get(rowId).setValue(columnId, v, tmp.getType().getId());
            }

            // uzupełnienie brakujących wartości kolumny w rekordach:
            for (Record rec : records) {
                if (!rec.values.keySet().contains(columnId)) {
                    rec.setValue(columnId, null, tmp.getType().getId());
                }
            }
        }
        deleteEmptyRecords();

    }

    /**
     * 
     * metoda usuwa rekordy, które są "puste"
     */
    private void deleteEmptyRecords() {
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).isEmpty()) {
                // Stepping i back keeps the element that moves into slot i from being skipped.
                records.remove(i);
                i--;
                continue;
            }
        }
    }

    /**
     * zwraca rekord o podanym rowId lub null, jeśli go nie ma
     * 
     * @param rowId
     * @return
     */
    public Record getRecord(int rowId) {
        // An empty column map is taken to mean load was not called. A loaded table with no columns
        // also throws here.
        if (columns.size() == 0) {
            log.error("Brakuje kolumn! prawdopodobnie nie wywołano 'load()'");
            throw new HibernateException(
                    "Brakuje kolumn! prawdopodobnie nie wywołano 'load()'",
                    new Exception());
        }
        // Searches by row number, because removing empty records means list positions no longer
        // match row numbers.
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).getRowId() == rowId) {
                return records.get(i);
            }
        }
        return null;
    }

    /**
     * Zapisuje rekord pod podanym numerem wiersza.
     * 
     * @param rowNo
     * @param record
     * @param userId
     */
    public int saveRecord(final int rowNo, final Record record, final String userId) {
        return ((Integer) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> {
		        // Overwrites the record's own row id with rowNo, so the caller picks the target
		        // row. The table's row counter is not changed here.
		        record.setRowId(rowNo);
		        for (String columnId : getColumnsIds()) {
		            Value value = (Value) session.get(Value.class, new ValuePK(tableId,
		                    columnId, record.getRowId()));
		            String strVal = record.getValueAsString(columnId);
		            // Only logs; the literal text "null" is still stored as a cell value because
		            // it is not empty.
		            if (strVal.compareTo("null") == 0) {
		                log.info("pobrano wartość null do wpisania w pole: " + columnId);
		            }

		            // An empty string leaves any existing cell unchanged rather than clearing it.
		            if ("".compareTo(strVal) == 0) {
		                //nic nie dodajemy
		            } else {
		                if (value == null) {
		                    value = new Value(tableId, columnId, strVal,
		                            record.getRowId(), userId);
		                    session.save(value);
		                } else {
		                    value.setCellValue(strVal);
		                    session.update(value);
		                }
		            }


		        }
		        return rowNo;
        }));
    }

    public int saveRecord(final Record record, final String userId) {
    	return ((Integer) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> {
				if (getColumnsIds().isEmpty()) {
                    log.error("Brakuje kolumn! prawdopodobnie nie wywołano 'load()'");
                    throw new HibernateException(
                            "Brakuje kolumn! prawdopodobnie nie wywołano 'load()'",
                            new Exception());
                }
                // The new row number comes from VTableHelper.getRows. The stored Table's counter
                // is raised by one in the same transaction.
                int result = VTableHelper.getRows(tableId);
                record.setRowId(result);
                log.info("nowy id dla rekordu: " + record.getRowId());
                Table table = (Table) session.get(Table.class, tableId);
                if (table == null) {
                    log.error("nie istnieje tabela: " + tableId);
                    throw new HibernateException("nie istnieje tabela: "
                            + tableId, new Exception());
                }
                
                table.setRows(table.getRows()+1);
                session.update(table);

                for (String columnId : getColumnsIds()) {
                    Value value = (Value) session.get(Value.class, new ValuePK(tableId,
                            columnId, record.getRowId()));
                    String strVal = record.getValueAsString(columnId);
                    if (strVal.compareTo("null") == 0) {
                        log.info("pobrano wartość null do wpisania w pole: " + columnId);
                    }

                    if ("".compareTo(strVal) == 0) {
                        //nic nie dodajemy
                    } else {
                        if (value == null) {
                            value = new Value(tableId, columnId, strVal,
                                    record.getRowId(), userId);
                            session.save(value);
                        } else {
                            value.setCellValue(strVal);
                            session.update(value);
                        }
                    }


                }
                log.info("zapisano wirtualny rekord do bazy danych.");
                // Returns the assigned row number. The in-memory records list is not updated.
                return result;
        }));
    }

    
    public String getJsonColumnsForColumnModel() {
        String result = "";
        ArrayList<String> columnsIds = new ArrayList<String>(columns.keySet());
        int ile = columnsIds.size();
        // Sorts column ids case-insensitively, so "b", "A", "c" come out as A, b, c. Every entry
        // except the last is followed by a comma and a newline.
        Collections.sort(columnsIds, String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < ile - 1; i++) {
            Column c = (Column) columns.get(columnsIds.get(i));
            result += c.getJsonColumn4ColumnModel();
            result += ",\n";
        }
        if (ile > 0) {
            Column c = (Column) columns.get(columnsIds.get(ile - 1));
            result += c.getJsonColumn4ColumnModel();
        }
        return result;
    }

    public String getJsonFieldsForDataStore() {
        String result = "";
        // Fields follow the column map's own iteration order, not the sorted order used by
        // getJsonColumnsForColumnModel.
        ArrayList<Column> columns = new ArrayList<Column>(this.columns.values());
        int ile = columns.size();
        for (int i = 0; i < ile - 1; i++) {
            result += columns.get(i).getJsonFieldForDataStore() + ",\n\t\t";
        }
        if (ile > 0) {
            result += columns.get(ile - 1).getJsonFieldForDataStore();
            // Adds the 'id' int field only when there is at least one column; with no columns the
            // result is an empty string.
            result = "{ name: 'id', type: 'int' }, " + result;
        }
        return result;
    }

    public String getJsonValues() {
        // Starts with a newline and two tabs even when there are no records, so an empty table
        // yields just that whitespace.
        StringBuilder result = new StringBuilder("\n\t\t");
        ArrayList<Record> recordList = new ArrayList<Record>(records);
        int ile = recordList.size();
        for (int i = 0; i < ile - 1; i++) {
            result.append(recordList.get(i).toJsonString()).append(",\n\t\t");
        }
        if (ile > 0) {
            result.append(recordList.get(ile - 1).toJsonString()).append("\n\t\t");
        }
        return result.toString();
    }

    protected Table getTable() {
        return table;
    }

}
