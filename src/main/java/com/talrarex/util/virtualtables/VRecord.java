package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Hibernator;
import com.talrarex.database.virtualtables.Value;
import com.talrarex.database.virtualtables.pk.ValuePK;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapper.HibernateCallable;
import com.valdador.pwfl.transaction.support.TransactionWrapper.HibernateRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;

/**
 * Wszystkie metody usuwające, tworzące, modyfikujące, wyszukujące rekordy w danej tabeli.
 *  
 */
public class VRecord {

	private static final Logger LOG = Logger.getLogger(VRecord.class);
       
	/**
	 * Tworzy nowy rekord(Record) z hashmapy columnId<->value i zapisuje w bazie danych.
	 * @param tableId id tabeli
	 * @param values mapa values typu id kolumny <-> wartość 
	 * @param userId
	 * @return id utworzonego rekordu
	 */
	public static int create(final String tableId, final HashMap<String, String> values, final String userId){
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<Integer>() {
		
			public Integer call(Session session) {
                            Record rec = new Record();
                            for(String columnId : values.keySet()){
                                    // Every key must name an existing column, otherwise getColumn
                                    // returns null and getType() throws; the column's type id is
                                    // stored with the value.
                                    rec.setValue(columnId, values.get(columnId), VColumn.getColumn(tableId, columnId).getType().getId());
                            }	
                            // RecordHelper loads the table state before saving, and saveRecord
                            // assigns the new row id that is returned.
                            RecordHelper rh = new RecordHelper(tableId);
                            rh.load();
                            int result = rh.saveRecord(rec, userId);
                            return result;
                    }});	
	}
	
	/**
	 * Usuwa z bazy danych rekord o danym id tabeli tableId.
	 * @param tableId id tabeli
	 * @param rowId id rekordu
	 */
	public static void delete(final String tableId, final int rowId){
		TransactionWrapper.get().doInHibernateTransaction(new HibernateRunnable(){
		
			public void runHibernate(Session session) {
                            // Deletes every cell of the row one by one; a row id with no cells
                            // deletes nothing and does not throw.
                            Criteria cr = session.createCriteria(Value.class);
                            cr.add(Restrictions.eq("valuePK.tableId", tableId));
                            cr.add(Restrictions.eq("valuePK.rowId", rowId));
                            List<Value> values = cr.list();
                            LOG.info("znaleziono: "+values.size());	
                            for(Value v : values)
                                    Hibernator.delete(v);
            }});
	}
	
	/**
	 * Usuwa z bazy rekordy o id zawartych w rowIds.
	 * @param tableId id tabeli
	 * @param rowIds tablica identyfikatorów rekordów
	 * @return liczba usuniętych rekordów
	 */
	public static int delete(final String tableId, final int[] rowIds){
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<Integer>(){
		
			public Integer call(Session session) {
                            for (int i = 0; i < rowIds.length; i++) {
                                delete(tableId, rowIds[i]);
                            }
                            LOG.info("z tabeli "+tableId+" usunięto rekordów: "+rowIds.length);
                            return rowIds.length;
                }});
	}
	
	/**
	 * Usuwa z bazy rekordy o id zawartych w rowIds.
	 * @param tableId id tabeli
	 * @param rowIds tablica identyfikatorów rekordów
	 * @return liczba usuniętych rekordów
	 */
	public static int delete(final String tableId, final String[] rowIds){
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<Integer>(){
		
			public Integer call(Session session) {
                            for (int i = 0; i < rowIds.length; i++) {
                                    // Each id is parsed with Integer.parseInt, so a non-numeric id
                                    // throws NumberFormatException and stops the loop.
                                    delete(tableId, Integer.parseInt(rowIds[i]));
                            }
                            LOG.info("z tabeli: "+tableId+" usunięto rekordów: "+rowIds.length);
                            return rowIds.length;
                    }});
	}

	/**
	 * Sprawdza czy w tabeli o id: tableId istnieje rekord o id: rowId
	 * @param tableId id tabeli
	 * @param rowId id rekordu
	 * @return true jeśli rekord istnieje
	 */
	public static boolean exists(final String tableId, final int rowId) {
		// A row exists when at least one cell is stored for it; a row whose cells were all removed
		// reads as absent.
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<Boolean>(){
		
			public Boolean call(Session session) {
                            Criteria cr = session.createCriteria(Value.class);
                            LOG.info("utworzono criteria");
                            cr.add(Restrictions.eq("valuePK.tableId", tableId));
                            cr.add(Restrictions.eq("valuePK.rowId", rowId));
                            List<Value> values = cr.list();
                            LOG.info("pobrano listę: "+values);
                            LOG.info("rozmiar listy: "+values.size());
                            return (values.size()>0 ? true : false);
                    }});
	}
	
	/**
	 * Loads the whole table through RecordHelper and then picks one record, so cost grows with
	 * table size.
	 */
	public static Record getRecordById(final String tableId, final int rowId){
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<Record>(){
		
			public Record call(Session session) {
                            RecordHelper rh = new RecordHelper(tableId);
                            rh.load();
                            return rh.getRecord(rowId);
                    }});
	}
	
	/**
	 * Pobiera z bazy wszystkie rekordy tabeli o identyfikatorze tableId.
	 * @param tableId id tabeli
	 * @return wektor rekordów
	 */
	public static ArrayList<Record> getRecords(final String tableId) {
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<ArrayList<Record>>(){
		
			public ArrayList<Record> call(Session session) {
                            RecordHelper rh = new RecordHelper(tableId);
                            rh.load();
                            return rh.records;
                    }});
	}
	
	/**
	 * Returns records matching every entry of conditions by exact string equality. The first
	 * condition is applied in the database; the rest are applied in memory to those results.
	 */
	public static List<Record> getRecordsWhere(final String tableId, final Map<String, String> conditions){
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<List<Record>>(){			
			public List<Record> call(Session session){
                            // A null or empty map means no filter and returns all records.
                            if (conditions == null || conditions.size() < 1){
                                return getRecords(tableId);
                            }
                            Iterator<String> conditionsIterator = conditions.keySet().iterator();
                            // The subquery selects row ids matching the first condition; the outer
                            // query then fetches every cell of those rows joined with its column's
                            // type.
                            Query query =session.createQuery("select v.valuePK.rowId as rowId, v.valuePK.columnId as columnId, v.cellValue as cellValue, "
                                            + "c.type.id as typeId from Value v, Column c "
                                            + "where v.valuePK.tableId=c.columnPK.tableId and v.valuePK.columnId=c.columnPK.id "
                                            + "and v.valuePK.tableId=:tableId "
                                            + "and v.valuePK.rowId in (" 
                                                + "select v0.valuePK.rowId from Value v0 where v0.valuePK.tableId=:tableId "
                                                + "and v0.valuePK.columnId=:columnId and v0.cellValue=:cellValue)");
                            query.setString("tableId", tableId);
                            // Which condition is pushed to the query depends on the map's
                            // iteration order; the result is the same, only the amount fetched
                            // changes.
                            String firstConditionKey = conditionsIterator.next();
                            query.setString("columnId", firstConditionKey);
                            query.setString("cellValue", conditions.get(firstConditionKey));
                            // Turns each result row into a map keyed by the aliases rowId,
                            // columnId, cellValue and typeId, which fillRecords reads.
                            query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

                            List<Record> records = fillRecords(query.list());

                            // A record that has no value for a later condition column may throw
                            // NullPointerException inside filterRecordsWhere.
                            while (conditionsIterator.hasNext()){
                                String columnId = conditionsIterator.next();
                                records = filterRecordsWhere(records, columnId, conditions.get(columnId));
                            }
                            return records;
                    }});
	}

	/**
	 * Pobiera listę wszystkich rekordów z wybranej tabeli, gdzie wartości wybranych kolumn
	 * są konkretne dla konkretnych kolumn. Jeśli podany tableId nie istnieje, wyrzuca wyjątek
	 * Rzuca wyjątkiem jeśli podana kolumna nie istnieje w tabeli
	 * @param tableId Id tabeli, nie może być nullem
	 * @param columnId Id kolumny, nie może być znulem
	 * @param searchedValues Wartości wyszukiwane w kolumnie
	 * @return wektor rekordów
	 */
	public static ArrayList<Record> getRecordsWhere(final String tableId, final String columnId, final String... searchedValues){
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<ArrayList<Record>>(){
		
			public ArrayList<Record> call(Session session) {
                            ArrayList<Record> result = new ArrayList<Record>();
                            if(!VColumn.exists(tableId, columnId))
                                    throw new HibernateException("w tabeli: "+tableId+" nie ma kolumny o id "+columnId, new Exception());
                            Criteria cr = session.createCriteria(Value.class);
                            cr.add(Restrictions.eq("valuePK.tableId", tableId));
                            cr.add(Restrictions.eq("valuePK.columnId",columnId));
                            // An empty searchedValues array produces an empty IN list, which
                            // databases handle differently.
                            cr.add(Restrictions.in("cellValue", searchedValues));

                            List<Value> values = cr.list();
                            RecordHelper rh = new RecordHelper(tableId); 
                            rh.load();
                            for(Value value : values){
                                    Record rec = rh.getRecord(value.getRowId());
                                    result.add(rec);
                            }
                            return result;
                    }});
	}

	/**
	 * Pobiera listę wszystkich rekordów z wybranej tabeli, gdzie wartość wybranej kolumny
	 * jest taka sama jak podana w searchedValue.
	 * Rzuca wyjątkiem jeśli podana kolumna nie istnieje.
	 * @param tableId Id tabeli, nie może być nullem
	 * @param columnId Id kolumny, nie może być nullem
	 * @param searchedValue Wartość wyszukiwane w kolumnie
	 * @return wektor rekordów
	 */
	public static ArrayList<Record> getRecordsWhere(final String tableId, final String columnId, final String searchedValue){
		return TransactionWrapper.get().doInHibernateTransaction(new HibernateCallable<ArrayList<Record>>(){
		
			public ArrayList<Record> call(Session session) {
                            ArrayList<Record> result = new ArrayList<Record>();
                            // Checks the column exists in this table first, so a bad id fails with
                            // a message instead of returning an empty list.
                            if(!VColumn.exists(tableId, columnId))
                                    throw new HibernateException("w tabeli: "+tableId+" nie ma kolumny o id "+columnId, new Exception());
                            Criteria cr = session.createCriteria(Value.class);
                            cr.add(Restrictions.eq("valuePK.tableId", tableId));
                            cr.add(Restrictions.eq("valuePK.columnId",columnId));
                            cr.add(Restrictions.eq("cellValue", searchedValue));
                            
                            List<Value> values = cr.list();
                            RecordHelper rh = new RecordHelper(tableId); 
                            rh.load();
                            // Results follow the order of the matching cells; RecordHelper is
                            // loaded once and reused for every lookup.
                            for(Value value : values){
                                    Record rec = rh.getRecord(value.getRowId());
                                    result.add(rec);
                            }
                            return result;
            }});
	}

	
	/**
	 * Zapisuje wartości podanych kolumn w rekordzie rowId, tworząc brakujące komórki.
	 * Rzuca wyjątkiem jeśli któraś z kolumn nie istnieje.
	 * @param tableId id tabeli
	 * @param rowId id rekordu
	 * @param values mapa id kolumny <-> wartość
	 * @param userId id użytkownika
	 */
	public static void update(final String tableId, final int rowId, final HashMap<String, Object> values, final String userId){
		TransactionWrapper.get().doInHibernateTransaction(new HibernateRunnable(){
			
			public void runHibernate(Session session) {
                            // Existence is checked per column inside the loop, so an unknown
                            // column throws after earlier columns in the map were already written
                            // in this session.
                            for(String columnId : values.keySet()){
                                    if(!VColumn.exists(tableId, columnId))
                                            throw new HibernateException("w tabeli: "+tableId+" nie ma kolumny o id "+columnId, new Exception());
                                    String strValue = Record.object2String(values.get(columnId));
                                    Value v =(Value) session.get(Value.class, new ValuePK(tableId, columnId, rowId));
                                    // A missing cell is created with userId; an existing cell
                                    // keeps its original user and only its value changes.
                                    if(v==null) {
                                        v=new Value(tableId, columnId, strValue, rowId,userId);
                                    }
                                    v.setCellValue(strValue);
                                    session.save(v);
                            }
                    }});
		LOG.info("zaktualizowano rekord nr "+rowId+" w tabeli o id: "+tableId);
	}
	
	/**
	 * Groups the flat cell rows by rowId into one Record each; the returned order follows HashMap
	 * and is unspecified.
	 */
	private static List<Record> fillRecords(List<Map<String, Object>> queryResult){
		Map<Integer, Record> records = new HashMap<Integer, Record>();
		
		for (Map<String, Object> resultRow : queryResult) {
			// The rowId value in the map is an Integer, which is what makes the containsKey lookup
			// match.
			if (records.containsKey(resultRow.get("rowId"))){
				((Record)records.get(resultRow.get("rowId"))).setValue((String)resultRow.get("columnId"), (String)(resultRow.get("cellValue")), (String)(resultRow.get("typeId")));
			}
			else{
				Record newRecord = new Record(((Integer)resultRow.get("rowId")).intValue());
				newRecord.setValue((String)resultRow.get("columnId"), (String)(resultRow.get("cellValue")), (String)(resultRow.get("typeId")));
				records.put((Integer)resultRow.get("rowId"), newRecord);
			}
		}
		return new ArrayList<Record>(records.values());
	}

	private static List<Record> filterRecordsWhere(List<Record> records,
			String columnId, String searchedValue) {
		
		List<Record> result = new ArrayList<Record>();
		for (Record record : records) {
			// Exact, case-sensitive comparison; a null cell value or a null searchedValue throws
			// NullPointerException.
			if (record.getValueAsString(columnId).compareTo(searchedValue) == 0){
				result.add(record);
			}				
		}
		
		return result;
	}
}
