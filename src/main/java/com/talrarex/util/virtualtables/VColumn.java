package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;
import com.talrarex.database.virtualtables.Table;
import com.talrarex.database.virtualtables.Type;
import com.talrarex.database.virtualtables.pk.ColumnPK;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapper.HibernateCallable;
import com.valdador.pwfl.transaction.support.TransactionWrapper.HibernateRunnable;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Static facade over the Column entity; every method runs its work through TransactionWrapper, so
 * nested calls to other V* helpers happen inside the caller's transaction callback.
 */
public class VColumn {
	public static Logger log = Logger.getLogger(VColumn.class);
	
	/**
	 * Sprawdza czy istnieje kolumna o podanym identyfikatorze i id wirtualnej tabeli
	 * @param tableId id wirtualnej tabeli
	 * @param columnId id kolumny
	 * @return boolean true:istnieje takowa false: nie takowa nie istnieje
	 */
	public static boolean exists(final String tableId, final String columnId){
		// Existence is decided by a primary-key lookup on (tableId, columnId); a column id is only
		// unique within its table.
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<Boolean>() {
			
			public Boolean call(Session session) {
                            Column c = (Column) session.get(Column.class, new ColumnPK(tableId, columnId));
                            return (c != null ? true : false);
			}
		});
	}
	
	/**
	 * Tworzy nową kolumnę w tabeli transakcyjnie. Sprawdza czy istnieje kolumna o takim samym identyfikatorze- jeśli tak to wyjątek,
	 * nie ma typu, którego id zostało podane - wyjątek.
	 * @param tableId id tabeli
	 * @param columnId id kolumny
	 * @param typeId id typu
	 */
	public static void create(final String tableId,final String columnId, final String typeId){	
		TransactionWrapper.get().doInHibernateTransaction(new HibernateRunnable() {
		
			public void runHibernate(Session session) {
                            // The duplicate and type checks run before save so a bad id fails with
                            // a message instead of a constraint error; the thrown
                            // HibernateException is raised inside the transaction callback.
                            if(VColumn.exists(tableId, columnId)){
                                    throw new HibernateException("w tabeli o id: "+tableId+" już istnieje kolumna o id: "+columnId, new Exception());
                            }
                            if(!Type.exists(typeId)){
                                    throw new HibernateException("nie istnieje typ o id: "+typeId, new Exception());
                            }
                            // A new column starts with empty name and description; update or
                            // setName/setDescription fill them later.
                            Column c = new Column(columnId, tableId, typeId, "", "");
                            session.save(c);
			}
		});
	}
	
	/**
	 * Updatuje kolumnę o columnId a w tabeli o tableId atrybutami: columnName, columnDesc, typeId.
	 * Rzuca wyjątkami gdy kolumna lub typ o podanym id nie istnieje.
	 * @param tableId id tabeli
	 * @param columnId id kolumny
	 * @param columnName nazwa kolumny
	 * @param columnDesc opis kolumny
	 * @param typeId id typu kolumny
	 */
	public static void update(final String tableId, final String columnId, final String columnName, final String columnDesc, final String typeId){
		TransactionWrapper.get().doInHibernateTransaction(new HibernateRunnable() {
		
			public void runHibernate(Session session) {
                            // Each of name, description and type is optional: null leaves the
                            // stored value unchanged, so callers can update a single attribute.
                            if(!VColumn.exists(tableId, columnId)){
                                    throw new HibernateException("w tabeli o id: "+tableId+" nie istnieje kolumna o id: "+columnId, new Exception());
                            }			
                            Column column = (Column) session.get(Column.class, new ColumnPK(tableId, columnId));
                            if(columnName!=null){
                                    column.setName(columnName);
                            }
                            if(columnDesc!=null){
                                    column.setDescription(columnDesc);
                            }
                            if(typeId!=null){
                                    // The type is validated before setType, so a missing type
                                    // aborts the whole update even if name or description were
                                    // already set on the entity in this session.
                                    if(!Type.exists(typeId)){
                                    throw new HibernateException("nie istnieje typ o id: "+typeId, new Exception());	
                            }
                            column.setType(typeId);
                    }
                    session.update(column);
                }});
		// Logged only after the transaction callback returns without throwing.
		log.info("zmodyfikowano kolumnę: "+columnId+" w tabeli: "+tableId);
	}
	
	/**
	 * Usuwa z bazy kolumnę o danym id z tabeli o danym id.
	 * Rzuca wyjątkami jeśli tabela nie istnieje i kolumna nie istnieje.
	 * @param tableId id tabeli
	 * @param columnId id kolumny
	 */
	public static void delete(final String tableId,final String columnId){
		TransactionWrapper.get().doInHibernateTransaction(new HibernateRunnable(){
		
			public void runHibernate(Session session) {
                            // Throws when the table is missing, so an unknown table gives the
                            // table error rather than the column error.
                            VTManager.shouldExist(tableId);
                            Column c = (Column) session.get(Column.class, new ColumnPK(tableId, columnId));
                            if(c==null)
                                    throw new HibernateException("w tabeli o id: "+tableId+" nie istnieje kolumna o id: "+ columnId, new Exception());
                            session.delete(c);
                    }});
	}
	
	/**
	 * Usuwa z tabeli o id: tableId kolumny o identyfikatorach z tablicy columnsIds
	 * @param tableId id tabeli
	 * @param columnsIds zbiór identyfikatorów kolumn do usunięcia
	 * @return liczbę kolumn które zostały usunięte
	 */
	public static int delete(final String tableId, final String[] columnsIds){
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<Integer>(){
		
			public Integer call(Session session) {
			
                            // A null array throws NullPointerException; an empty array returns 0.
                            for (int i = 0; i < columnsIds.length; i++) {
                                delete(tableId, columnsIds[i]);
                            }
                            return columnsIds.length;
                    }});
	}
	
	/**
	 * Znajduje wszystkie informacje o kolumnie o id: columnId w tabeli o id: tableId.
	 * @param tableId id tabeli
	 * @param columnId id kolumny
	 * @return kolumna o identyfikatorze tableId:columnId
	 */
	public static Column getColumn(final String tableId, final String columnId) {
		log.info("zaczynam wyszukiwać kolumnę. tableId: "+tableId+" columnId: "+columnId);
		
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<Column>(){
		
			public Column call(Session session) {
                            // Returns null when no such column exists; callers such as
                            // VRecord.create dereference the result directly.
                            return (Column) session.get(Column.class, new ColumnPK(tableId, columnId));
            }});
	}

	
	/**
	 * Zwraca wszystkie kolumny wybranej tabeli posortowane przez ColumnsComparator.
	 * @param tableId id tabeli
	 * @return tablica kolumn
	 */
	public static ArrayList<Column> getColumns(final String tableId) {
		
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<ArrayList<Column>>(){
		
			public ArrayList<Column> call(Session session) {
                            // getTableWithColumns itself throws for a missing table, so the null
                            // branch below only guards a null return.
                            Table t = VTManager.getTableWithColumns(tableId);
                            if(t==null)
                                    throw new HibernateException("nie istnieje w bazie tabela o id: "+tableId);
				
                            // Copied into a new list so sorting does not reorder the table's own
                            // column collection.
                            ArrayList<Column> result = new ArrayList<Column>(t.getColumns());
                            Collections.sort(result, new ColumnsComparator());
                            return result;
        }});
	}

	/**
	 * Zwraca identyfikatory wszytkich kolumn z tabeli o id tableId.
	 * @param tableId id tabeli
	 * @return tablica identyfikatorów
	 */
	public static ArrayList<String> getColumnsIds(final String tableId){
	
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<ArrayList<String>>(){
		
			public ArrayList<String> call(Session session) {
		        	// Inherits getColumns' sort order and its exception for a missing table.
		        	ArrayList<Column> columns = VColumn.getColumns(tableId); 
				ArrayList<String> result = new ArrayList<String>();
				for(Column col: columns){
					result.add(col.getId());
				}
				return result;
        }});
		
	}

	/**
	 * Ustawia nową nazwę kolumny.
	 * @param tableId id tabeli
	 * @param columnId id kolumny
	 * @param name nowa nazwa kolumny
	 */
	public static void setName(final String tableId, final String columnId, final String name){
		TransactionWrapper.get().doInHibernateTransaction(new HibernateRunnable(){
		
			public void runHibernate(Session session) {
                            // No existence check: a missing column makes c null and setName throws
                            // NullPointerException.
                            Column c = (Column) session.get(Column.class, new ColumnPK(tableId, columnId));
                            c.setName(name);
                            session.update(c);
                }});	
	}
	
	/**
	 * Ustawia nowy opis kolumny.
	 * @param tableId
	 * @param columnId
	 * @param description
	 */
	public static void setDescription(final String tableId, final String columnId, final String description){
		TransactionWrapper.get().doInHibernateTransaction(new HibernateRunnable(){
		
			public void runHibernate(Session session) {
                            // Same as setName: a missing column ends in NullPointerException
                            // rather than a HibernateException.
                            Column c = (Column) session.get(Column.class, new ColumnPK(tableId, columnId));
                            c.setDescription(description);
                            session.update(c);
                }});		
		
	}
}
