/*
 * Applies a list of edited rows to one kind of virtual-table object inside one TransactionWrapper
 * Hibernate callback. Each row is a Hashtable of field names to string values. Subclasses supply
 * exists, createNew and the per-row write, and process calls them in that order. A row with an
 * "oldId" key asks for a new or renamed object: a taken "id" stops processing with
 * MyIdExistsException, otherwise createNew runs first. The "oldId" key is removed before the row
 * is written, and the last written id stays in the shared id field.
 */
package com.talrarex.util.virtualtables;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * klasa do przetwarzania zmian w wirtualnych tabelach (dodawanie nowych
 * obiektów i zmiana ich wartości)
 * 
 */
public abstract class ObslugaZmian {
	
	public static Logger log = Logger.getLogger(ObslugaZmian.class);

	protected ArrayList<Hashtable<String, String>> modified;
	protected String tableId;
	protected String userId;
	protected String id;

	public ObslugaZmian(ArrayList<Hashtable<String, String>> modified,
			String tableId, String userId) {
		super();
		this.modified = modified;
		this.tableId = tableId;
		if (tableId.compareTo("undefined") != 0)
			VTManager.shouldExist(tableId);
		this.userId = userId;
	}

	public int process() throws MyIdExistsException {
		return ((Integer) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> {
				// Counts rows written. The exception for the first rejected row leaves the loop,
				// so no later rows are written.
				int licznik = 0;
				boolean ok = true;
				for (Hashtable<String, String> singleModified: modified) {
					if(hasOldIdKey(singleModified)){
						if(exists(singleModified.get("id"), tableId)){ //przy zmianie id
							ok = false;
							log.error("nie można zmieniać ID");
						}else{
							// A false result from createNew is reported the same way as an id that
							// already exists.
							ok = createNew(singleModified.get("id"), tableId);
						}
					}
					if(ok){
						singleModified.remove("oldId");
						id = singleModified.get("id"); //id to jest id obiektu (np. tableId dla tabeli)
						log.info("teraz przetwarzam zmiany dla obiektu o id: "+id);
						zapiszLubDodajNoweWartosci(id, singleModified);
						licznik++;
					}else{
						MyIdExistsException miee = new MyIdExistsException("już istnieje obiekt o id: "+singleModified.get("id"));
						miee.objectId = singleModified.get("id");
						throw miee;
					}
				}
				return licznik;
        }));
	}


	protected abstract void zapiszLubDodajNoweWartosci(String id,
			Hashtable<String, String> singleModified);

	protected abstract boolean exists(String id, String tableId);

	/**
	 * tworzy nowy obiekt tabeli wirtualnej
	 * 
	 * @param id
	 * @return true, jeśli udało się utworzyć nowy obiekt
	 */
	protected abstract boolean createNew(String id, String objectTableId);
	
	private boolean hasOldIdKey(Hashtable<String, String> singleModified) {
		if(singleModified.keySet().contains("oldId")){
			return true;
		}
		return false;
	}

}
