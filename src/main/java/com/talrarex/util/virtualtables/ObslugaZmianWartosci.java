package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;
import com.talrarex.database.virtualtables.Table;
import com.talrarex.database.virtualtables.Value;
import com.talrarex.database.virtualtables.pk.ValuePK;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.hibernate.HibernateException;

/**
 * Writes the cell values of one virtual table. Each row's "id" is a row number and its other keys
 * are column ids. A negative row number asks for a new record: it takes its number from
 * VTableHelper.getRows, and the table's row counter goes up by one. Each column key present in the
 * row is stored in a Value found or created by table, column and row number. Columns absent from
 * the row are left untouched.
 */
public class ObslugaZmianWartosci extends ObslugaZmian {

	/**
	 * Working state of the row being written, replaced on each call of zapiszLubDodajNoweWartosci.
	 */
	Record rec;
	Table tab;

	public ObslugaZmianWartosci(ArrayList<Hashtable<String, String>> modified,
			String tableId, String userId) {
		super(modified, tableId, userId);
	}

	@Override
	protected boolean exists(final String id, final String tableId) {
		return ((Boolean) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> {
				// The id must parse as an integer. The whole table is loaded through RecordHelper
				// just to look up this one row.
				int rowId = Integer.parseInt(id);
				RecordHelper rh = new RecordHelper(tableId);
				rh.load();
				return rh.getRecord(rowId) != null;
		}));
	}

	@Override
	protected void zapiszLubDodajNoweWartosci(
			final String id,
			final Hashtable<String, String> singleModified) {
		rec = new Record(
				Integer.parseInt(id));
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
				tab = VTManager.getTableWithColumns(tableId);
				
				if (rec.getRowId() < 0) {
					rec.setRowId(VTableHelper.getRows(tableId));
					int newRowId = tab.getRows() + 1;
					tab.setRows(newRowId);
					log.info("zmieniono id nowego rekordu w tabeli "
							+ tab.getId() + " na liczbę "
							+ tab.getRows());
					session.update(tab);
				}

				List<Column> cols = tab.getColumns();

				// Creates the first column's Value for the row even when the row sets no cells.
				// This requires the table to have at least one column.
				Value value = (Value) getOrCreateValue(tab.getId(), rec
						.getRowId(), cols.get(0).getId(), userId);

				for (Column column: cols) {
					String columnId = column.getId();
					String stringValue = "";
					if(singleModified.keySet().contains(columnId)){
						stringValue = singleModified.get(columnId);
					}else{
						continue;
					}
					
					value = (Value) getOrCreateValue(tab.getId(),
							rec.getRowId(), column.getId(), userId);
					value.setCellValue(stringValue);
					session.update(value);
				}
        });
	}

	private Value getOrCreateValue(final String tableId, final int rowId,
			final String columnId, final String userId) {
		return (Value) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> {
				if (rowId < 0)
					throw new HibernateException(
							"ta metoda obsługuje tylko nieujemne rowId",
							new Exception());

                Value v = (Value) session.get(Value.class, new ValuePK(tableId,
                        columnId, rowId));
                if (v == null) {
                    v = new Value(tableId, columnId, "", rowId, userId);
                    session.save(v);
                }
                return v;
		});
	}

	@Override
	protected boolean createNew(String id, String tableId) {
		// Always succeeds, so the only row rejected under "oldId" is one whose row number already
		// exists.
		return true;
	}
}
