/*
 * Keeps a virtual table's column definitions in memory, keyed by column id, and writes or removes
 * the table through Hibernate transactions run by TransactionWrapper. Columns are added with the
 * addColumn overloads before save, which copies them into a new Table entity tied to the given
 * user. deleteColumn, delete and the static getRows act directly on the stored table by its id.
 */
package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;
import com.talrarex.database.virtualtables.Table;
import com.talrarex.database.virtualtables.pk.ColumnPK;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;

public class VTableHelper extends TableData
{
    public static Logger log = Logger.getLogger(VTableHelper.class);

    public VTableHelper(String tableId)
	{
		super(tableId);
	}

	public void addColumns(List<Column> columns)
	{
		Iterator<Column> it = columns.iterator();
		while(it.hasNext())
		{
			Column col = it.next();
			addColumn(col);
		}
	}

	public void addColumn(Column column)
	{
		// Keyed by column id, so adding a second column with the same id replaces the first; save
		// later writes only the values that remain.
		columns.put(column.getId(), column);
	}

	/**
	 * Uproszczenie generowania kolumn o tych samych domyslnych opisach
	 */
	public void addColumn(String columnId, String name, String typeId)
	{
		Column column = new Column(columnId, this.tableId, typeId, name, "opis: "+name);
		addColumn(column);
	}

	public void addColumn(String columnId, String name, String typeId, String desc)
	{
		Column column = new Column(columnId, this.tableId, typeId, name, desc);
		addColumn(column);
	}

	public static int getRows(final String tableId)
	{
        return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<Integer>)(Session session) -> {
			// The existence check runs inside the same transaction, before the table row is read.
			VTManager.shouldExist(tableId);
			Table t = (Table) session.get(Table.class, tableId);
			return t.getRows();
        });
	}

    public void deleteColumn(final String columnId) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) (Session session) -> {
            // Throwing a HibernateException from inside the callback makes the transaction wrapper
            // see a failure before any load or delete is issued.
            if (!VColumn.exists(tableId, columnId)) {
				throw new HibernateException("próba usunięcia nieistniejącej kolumny: "+columnId+" w tabeli: "+tableId, new Exception());
            }

            // A column's key is the composite of its table id and column id, so the same column id
            // can exist in other tables.
            Column c = (Column) session.load(Column.class, new ColumnPK(tableId, columnId));
            session.delete(c);
        });
    }

    public void save(final String userId) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) (Session session) -> {
            Table table = new Table(tableId, name, desc, userId);

            Collection<Column> collection = columns.values();
            // Every staged column is appended to the new entity's own column list; name and desc
            // come from the inherited table data.
            List<Column> columnList = table.getColumns();
            for (Column column : collection) {
                columnList.add(column);
            }

            session.save(table);
        });

        // Logged only after the transaction call has returned.
        log.info("zapisano wirtualną tabelę o id: " + tableId);
    }

    public void delete() {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) (Session session) -> {
            Table table = (Table) session.load(Table.class, tableId);
            session.delete(table);
        });

        log.info("usunięto wirtualną tabelę o id: " + tableId);
    }
}
