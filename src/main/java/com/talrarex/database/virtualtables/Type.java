/*
 * Holds a column type (id, name, description) and looks types up in the database. exists checks
 * for one id, and getTypes loads all types through Hibernator and sorts them by id. The instance
 * methods render a type as a two-element array literal or as a JSON object.
 */
package com.talrarex.database.virtualtables;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

public class Type {
	
	public static Logger log = Logger.getLogger(Type.class);
	
	private String id;
	private String name;
	private String description;
	
	public Type() {
	}
	
	/**
	 * Looks the type up by primary key in its own Hibernate transaction and returns true whenever
	 * a row exists, whatever its fields hold.
	 */
	public static boolean exists(String typeId) {
		return (Boolean) TransactionWrapper.get().doInHibernateTransaction(
		(TransactionWrapper.HibernateCallable) session -> {
		Type t = (Type) session.get(Type.class, typeId);
		if (t != null)
		return true;
		else
		return false;
		});
	}
	
	public Type(String id, String name, String desc) {
		this.id = id;
		this.name = name;
		this.description = desc;
	}
	
	/*
	 * Zwraca tablicę wszystkich typów z bazy (nie ze strony)
	 */
	public static Type[] getTypes() {
		// Runs in a Shark transaction, while Hibernator.getObjects opens a separate Hibernate
		// transaction for the actual read; the empty Type passed in only selects the mapped class.
		return (Type[]) TransactionWrapper.get().doInSharkTransaction(
		session -> {
		Type[] result = null;
		ArrayList<Object> types = new ArrayList<Object>(Hibernator.getObjects(new Type()));
		result = new Type[types.size()];
		for (int i=0; i<types.size(); i++) {
		result[i] = (Type)types.get(i);
		}
		
		//typy posortowane leksykograficznie po id
		Arrays.sort(result, new Comparator<Type>() {
		        	  @Override
		        	  public int compare(Type a, Type b) {
		        	  // Plain String comparison, so ids sort character by character: "10" comes
		        	  // before "9", and "A" before "a".
		        	  return a.getId().compareTo(b.getId()); 
		        	  }
		        	});
		
		return result;
		});
	}
	
	/*
	 * Zwraca typ jako element tablicy dla ArrayStore: ['id', 'nazwa']
	 */
	public String typeForArrayStore() {
		// For id "3" and name "Text" this yields ['3', 'Text']; the description is left out, and
		// both values are inserted exactly as they are.
		return "['" + id + "', '" + name + "']";
	}
	
	// gettery i settery
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String desc) {
		this.description = desc;
	}
	
	/**
	 * Unlike Column.toJsonString, pairs here are joined with ", ", and the description is emitted
	 * under the key typeDesc.
	 */
	public String getJsonString() {
		String result = "{";
		result += JsonHelper.jsonPair("id", id) + ", ";
		result += JsonHelper.jsonPair("typeName", name) + ", ";
		result += JsonHelper.jsonPair("typeDesc", description);
		
		result += "}";
		return result;
	}
}
