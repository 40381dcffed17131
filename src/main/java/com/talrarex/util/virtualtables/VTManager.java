package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;
import com.talrarex.database.virtualtables.Table;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapper.HibernateCallable;
import com.valdador.pwfl.transaction.support.TransactionWrapper.HibernateRunnable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Manager wszystkich wirtualnych tablic. Operuje na bazie danych wyszukując wszystkie tabele.
 *
 */
public class VTManager {
	public static Logger log = Logger.getLogger(VTManager.class);

	/**
	 * Jeśli istnieje w bazie tabela o danym tableId to rzuca wyjątkiem.
	 * @param tableId id tabeli
	 */
	public static void shouldNotExist(final String tableId){
		
		// The check and any later save are separate steps, so this alone does not stop two callers
		// creating the same id at once.
		TransactionWrapper.get().doInHibernateTransaction(new HibernateRunnable(){
			
			public void runHibernate(Session session) {
				if(VTManager.exists(tableId))
					throw new HibernateException("już istnieje w bazie tabela o id: "+tableId, new Exception());
				}});
	}
	
	/**
	 * Jeśli nie istnieje w bazie tabela o danym tableId to rzuca wyjątkiem.
	 * @param tableId id tabeli
	 */
	public static void shouldExist(final String tableId){
		TransactionWrapper.get().doInHibernateTransaction(new HibernateRunnable(){
			
			public void runHibernate(Session session) {
				if(!VTManager.exists(tableId))
					throw new HibernateException("nie istnieje w bazie tabela o id: "+tableId, new Exception());
				
			}});
	}
	
	/**
	 * Zwraca true jeśli w bazie istnieje tabela o danym id, false gdy nie istnieje w bazie tabela o danym id.
	 * @param tableId id tabeli
	 * @return boolean true:istnieje false: nie istnieje 
	 */
	public static boolean exists(final String tableId){
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<Boolean>(){
		
			public Boolean call(Session session) {
				Table table = (Table) session.get(Table.class, tableId);
				// Both a missing row and a table with a null id count as absent.
				return (table!=null && table.getId()!=null) ? true : false;
			}
		});
	}
	
	
	/**
	 * Zwraca tablicę wszystkich istniejących tabel.
	 * @return ArrayList tabel
	 */
	public static ArrayList<Table> getTables(){
		
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<ArrayList<Table>>(){
		
			public ArrayList<Table> call(Session session) {
				Criteria criteria = session.createCriteria(Table.class);
				List<Table> list = criteria.list();
				return new ArrayList<Table>(list);
			}
		});
	}
	
	/**
	 * Wyszukuje informacje o tabeli o id tableId: id, nazwa, opis itp. Nie rozwija zbioru kolumn.
	 * @param tableId id tabeli
	 * @return objekt tabeli
	 */
	public static Table getTable(final String tableId){
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<Table>(){
		
			public Table call(Session session) {
				return getTable(tableId, false, false);
			}
		});
	}
	
	/**
	 * Wyszukuje informacje o tabeli o id tableId: id, nazwa, opis itp. Rozwija zbiór kolumn, ale nie wartości w kolumnach.
	 * @param tableId id tabeli
	 * @return objekt tabeli
	 */
	public static Table getTableWithColumns(final String tableId){
		
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<Table>(){
		
			public Table call(Session session) {
				return getTable(tableId, true, false);
			}
		});
	}
	
	/**
	 * Wyszukuje informacje o tabeli o id tableId: id, nazwa, opis itp. Rozwija zbiór kolumn i comboboxowe wartości kolumn.
	 * @param tableId id tabeli
	 * @return objekt tabeli
	 */
	public static Table getTableWithValues(final String tableId){
		
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<Table>(){
		
			public Table call(Session session) {
				return getTable(tableId, true, true);
			}
		});
	}
	
	/**
	 * Wyszukuje informacje o tabeli o id tableId: id, nazwa, opis itp. Gdy withColumns lub withValues true rozwija zbiór kolumn.
	 * Gdy withValues true, rozwija także comboboxowe wartości kolumn.
	 * Rzuca wyjątkiem gdy tabela nie istnieje.
	 * @param tableId id tabeli
	 * @return objekt tabeli
	 */
	public static Table getTable(final String tableId, final boolean withColumns, final boolean withValues){
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<Table>(){
		
			public Table call(Session session) {
				// Always throws for an unknown id instead of returning null, so callers need no
				// null check.
				Criteria criteria = session.createCriteria(Table.class).add(
						Restrictions.idEq(tableId));
				// withValues implies withColumns, because the columns are needed to reach their
				// values.
				if(withColumns || withValues)
					criteria.setFetchMode("columns", FetchMode.JOIN);
				Table table = (Table) criteria.uniqueResult();
				if(table!=null && withValues){
					for(Column column: table.getColumns()){
						// Forces loading of each column's value collection while the session is
						// open, so it can be read after the transaction ends.
						Hibernate.initialize(column.getValues());
					}
				}
					
				if(table!=null && table.getId()!=null)
				    return table;
				else{
					log.error("nie znaleziono wirtualnej tabeli o id: "+tableId);
				    throw new HibernateException("nie znaleziono wirtualnej tabeli o id: "+tableId, new Exception());
				}
			}
		});
	}
	
	/**
	 * Przeszukuje wszystkie utworzone tabele i zwraca ich identyfikatory w tablicy posortowanej wg domyślnego Collatora.
	 * @return posortowana tablica identyfikatorów tabel
	 */
	public static String[] getTablesIds(){
		// Same data as VTable.getTablesIds but sorted with the default-locale Collator, so the
		// order depends on the JVM locale.
		ArrayList<Table> tables = getTables();
		String[] result  = new String[tables.size()];
		for(int i = 0; i<tables.size(); i++){
			result[i] = new String(tables.get(i).getId());
		}
		Arrays.sort(result, Collator.getInstance());
		return result;
	}
	
}
