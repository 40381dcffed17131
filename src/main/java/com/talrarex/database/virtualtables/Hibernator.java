/*
 * Runs one Hibernate session operation per call inside a transaction from TransactionWrapper:
 * save, list every row of a class, or delete. Callers never handle the session themselves.
 */
package com.talrarex.database.virtualtables;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;

public class Hibernator {
	
	public static Logger log = Logger.getLogger(Hibernator.class);
	
	public static void save(final Object o) {
		TransactionWrapper.get().doInHibernateTransaction(
		(TransactionWrapper.HibernateRunnable) session -> {
		session.save(o);
		});
	}
	
	/**
	 * Only the runtime class of o matters, because the Criteria has no restrictions; every
	 * persisted row of that class comes back and o's field values are ignored.
	 */
	public static List<Object> getObjects(final Object o) {
		return (List<Object>) TransactionWrapper.get().doInHibernateTransaction(
		(TransactionWrapper.HibernateCallable) session -> {
		Criteria criteria = session.createCriteria(o.getClass());
		return criteria.list();
		});
	}
	
	public static void delete(final Object o) {
		TransactionWrapper.get().doInHibernateTransaction(
		(TransactionWrapper.HibernateRunnable) session -> {
		session.delete(o);
		});
	}
}
