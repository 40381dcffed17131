package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Hibernator;
import com.talrarex.database.virtualtables.Table;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Handles edits to whole virtual tables, where each row's "id" is the table id itself; the
 * constructor's tableId is not used for lookups here. A missing table is created as an empty Table
 * owned by the user, with blank name and description. VTable.update then writes the row's
 * "tableName" and "tableDesc".
 */
public class ObslugaZmianTabele extends ObslugaZmian {

	public ObslugaZmianTabele(ArrayList<Hashtable<String, String>> modified,
			String tableId, String userId) {
		super(modified, tableId, userId);
	}

	/**
	 * tworzy nową wirtualną tabelę o podanym id
	 * 
	 * @param id
	 */
	protected void createNew(String id) {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
				Table Table = new Table();
				Table.setId(id);
				ObslugaZmianTabele.this.id = id; //zapamiętuję dla metody 'process'
				Table.setUserId(userId);
				Table.setName("");
				Table.setDescription("");
				Hibernator.save(Table);
		});
	}
	
	@Override
	protected boolean exists(String id, String tableId) {
		return VTManager.exists(id);
	}

	@Override
	protected void zapiszLubDodajNoweWartosci(final String id,
			final Hashtable<String, String> singleModified) {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
				// Checked again here because a row without "oldId" skips createNew in process, so
				// the table may still be missing at this point.
				if(!VTManager.exists(id)){ // jeśli tabela nie istnieje
					createNew(id);
				}
				
				log.info("tableName: "+singleModified.get("tableName"));
				log.info("tableDesc: "+singleModified.get("tableDesc"));
				VTable.update(id, singleModified.get("tableName"), singleModified.get("tableDesc"));
			});
	}

	@Override
	protected boolean createNew(final String id, final String tableId) {
		return ((Boolean) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> {
				// Returns false without creating anything when the id is taken, and process turns
				// that into MyIdExistsException.
				if (VTable.exists(id)) // czy obiekt już istnieje
					return false;
				createNew(id);
				return true;
		}));
	}

}
