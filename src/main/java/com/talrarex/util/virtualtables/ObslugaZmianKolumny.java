package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;
import com.talrarex.database.virtualtables.Type;
import com.talrarex.database.virtualtables.pk.ColumnPK;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Handles edits to the columns of one virtual table, keyed by the pair of table id and column id.
 * A new column id is first created through VColumn with type "java.lang.String". The per-row write
 * then loads the Column entity and saves a new one if none exists. It copies description, name and
 * type for whichever of "columnDesc", "columnName" and "typeId" the row contains.
 */
public class ObslugaZmianKolumny extends ObslugaZmian {
	
	public ObslugaZmianKolumny(ArrayList<Hashtable<String, String>> modified,
			String tableId, String userId) {
		super(modified, tableId, userId);
	}

	@Override
	protected boolean exists(final String id, final String tableId) {
		return ((Boolean) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> {
				Column c = (Column) session.get(Column.class, new ColumnPK(tableId, id));
				return c != null;
        }));
	}

	@Override
	protected void zapiszLubDodajNoweWartosci(final String id,
			final Hashtable<String, String> singleModified) {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
				Column column = (Column) session.get(
						Column.class, new ColumnPK(tableId, id));
				

				// The Type is looked up only when "typeId" is present, and it is used only to
				// build a missing Column.
				String s = singleModified.get("typeId");
				Type type = null;
				if(s!=null){
				type = (Type) session.get(
						Type.class, s);
				}
				if (column == null) {
					column = new Column(id, tableId,
							type.getId(), "", "");
					session.save(column);
				}
				
				s = singleModified.get("columnDesc");
				if (s != null) {
					column.setDescription(s);
				}
				
				s = singleModified.get("columnName");
				if (s != null) {
					column.setName(s);
				}
				
				s = singleModified.get("typeId");
				if (s != null) {
					column.setType(s);
				}

				// Runs even when nothing changed or the column was just saved. Keys missing from
				// the row leave the stored fields as they were.
				session.update(column);
        });
	}

	@Override
	protected boolean createNew(final String id, final String tableId) {
		return ((Boolean) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> {
				if (VColumn.exists(tableId, id))
					return false;
				VColumn.create(tableId, id, "java.lang.String");
				return true;
		}));
	}

}
