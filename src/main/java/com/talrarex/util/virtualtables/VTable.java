package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Hibernator;
import com.talrarex.database.virtualtables.Table;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapper.HibernateCallable;
import com.valdador.pwfl.transaction.support.TransactionWrapper.HibernateRunnable;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Klasa zawierająca metody getTables(), getTablesIds();
 * służące do otrzymywania informacji wszystkich wirtualnych bytów oraz
 * operujące na bazie danych metody operujące na całych tabelach.
 * @see VTableHelper
 */
public class VTable {
	public static Logger log = Logger.getLogger(VTable.class);

	/**
	 * Delegates to VTManager.exists inside its own transaction callback.
	 */
	public static boolean exists(final String tableId) {
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<Boolean>(){
		
			public Boolean call(Session session) {
				return VTManager.exists(tableId);
			}
		});
	}
	
	/**
	 * Tworzy nową wirtualną tabelę tableId, uzupełnia kolumnę createdBy wartością userId.
	 * @param tableId id tabeli
	 * @param userId id u użytkownika
	 */
	public static void create(final String tableId, final String userId){
		TransactionWrapper.get().doInHibernateTransaction(new HibernateRunnable(){
		
			public void runHibernate(Session session) {
                            // Throws when the id is already taken; the new table starts with empty
                            // name and description, and userId is stored as its creator.
                            VTManager.shouldNotExist(tableId);
                            Table table = new Table(tableId,"","",userId);
                            session.save(table);
                    }});
		log.info("zapisano tabelę o id: "+tableId);
	}
	
	/**
	 * Updatuje tabelę tableId attrybutami tableName i tableDesc.
	 * @param tableId id tabeli
	 * @param tableName nazwa tabeli
	 * @param tableDesc opis tabeli
	 */
	public static void update(final String tableId, final String tableName, final String tableDesc){
		
		TransactionWrapper.get().doInHibernateTransaction(new HibernateRunnable(){
		
			public void runHibernate(Session session) {
                            // Throws for a missing table before the load, so table below is not
                            // null; a null name or description leaves that field unchanged.
                            VTManager.shouldExist(tableId);
                            Table table = (Table) session.get(Table.class, tableId);
                            if(tableName!=null)
                                    table.setName(tableName);
                            if(tableDesc!=null)
                                    table.setDescription(tableDesc);
                           session.update(table);
            }});
		
		log.info("zmodyfikowano tabelę o id: "+tableId);
	}
	
	/**
	 * Usuwa wszystkie informacje z tabeli description, rows, columns, values o podanym tableId.
	 * @param tableId id tabeli
	 */
	public static void delete(final String tableId){

		TransactionWrapper.get().doInHibernateTransaction(new HibernateRunnable(){
		
			public void runHibernate(Session session) {
                            // VTableHelper.delete removes the table's description, rows, columns
                            // and values together.
                            VTManager.shouldExist(tableId);
                            VTableHelper vth = new VTableHelper(tableId);
                            vth.delete();
                    }});
	}

	/**
	 * Wykonuje dla wszystkich identyfikaotrów tablic tableId metodę delete(String tableId).
	 * @see #delete(String)
	 * @param tablesIds tablica id tabel
	 * @return liczba usuniętych tablic
	 */
	public static int delete(final String[] tablesIds){
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<Integer>(){
			
			public Integer call(Session session) {
				for (int i = 0; i < tablesIds.length; i++) {
					delete(tablesIds[i]);
				}
				return tablesIds.length;
			}
		});
		
	}
	
	/**
	 * Uswuwa wszystkie wartości umieszczone w komórkach tabeli tableId
	 * a następnie uaktualnia ilość wierszy tabeli description o podanym tableId w kolumnie rows do wartości 0
	 * @param tableId id tabeli
	 */
        public static void clearTableValues(final String tableId){
		
            int count = TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<Integer>(){

                    public Integer call(Session session) {
                        // A bulk HQL delete bypasses per-entity deletes, so cells already loaded
                        // in this session are not updated by it.
                        String hql = "delete from Value where tableId = :tableId";
                        Query query = session.createQuery(hql);
                        query.setString("tableId", tableId);
                        log.info("query: " +query.getQueryString());
                        int cellCount = query.executeUpdate();

                        // The table is not checked for existence first; an unknown id makes table
                        // null and setRows throws, though the delete above already ran in this
                        // transaction.
                        Table table = (Table) session.get(Table.class, tableId);
                        table.setRows(0);
                        session.update(table);

                        return cellCount;
                    }
            });
            log.info("liczba usunietych różnych komórek: "+count);
	}
	
	/**
	 * Pobiera wszystkie tabele.
	 * @return ArrayList tabel
	 */
	public static ArrayList<Table> getTables(){
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<ArrayList<Table>>(){
			
			public ArrayList<Table> call(Session session) {
				ArrayList<Table> tables = new ArrayList<Table>();
				// Loads every table through Hibernator; the result order is whatever that call
				// returns, unsorted.
				List<Object> list = Hibernator.getObjects(new Table());
				for(Object o: list){
					tables.add((Table)o);
				}
				log.info("ilosc znalezionych tabeli: "+tables.size());
				return tables;
			}
		});
	}
	
	/**
	 * Pobiera wszystkie identyfikatory tabel.
	 * @return ArrayList id wirtualnych tabel
	 */
	public static ArrayList<String> getTablesIds(){
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<ArrayList<String>>(){
		
			public ArrayList<String> call(Session session) {
				ArrayList<String> tablesIds = new ArrayList<String>();
				List<Object> list = Hibernator.getObjects(new Table());
				for(Object o: list){
					tablesIds.add(((Table)o).getId());
				}
				log.info("ilosc znalezionych id: "+tablesIds.size());
				return tablesIds;
			}
		});
	}
}
