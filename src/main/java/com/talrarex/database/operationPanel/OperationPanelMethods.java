/*
 * Provides static Hibernate data-access helpers for operation panels and their ordered parameter
 * rows. Each operation comes as a pair of overloads. The overload taking a Session does its work
 * inside whatever transaction the caller already has open. The overload without a Session wraps
 * that call in its own transaction and commits it. All but one of those session-less overloads get
 * a session from HibernateUtil and, on HibernateException, roll back and rethrow. The exception is
 * deleteOperationPanelParameters, which runs through a Spring TransactionTemplate instead. To
 * combine several steps atomically, call the Session overloads on one shared session and
 * transaction.
 */
package com.talrarex.database.operationPanel;

import com.talrarex.database.SessionAwareTransactionCallback;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.transaction.TransactionManagerFactory;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class OperationPanelMethods {
    /**
     * Shared by every method for entry and exit tracing. The argument strings are concatenated
     * before log.trace checks the level, so a null Long id passed to any method that calls
     * toString() on it throws NullPointerException before any database work.
     */
    public static Logger log = Logger.getLogger(OperationPanelMethods.class);
    
    /**
     * Builds a new panel and hands it to session.save, which gives it an identifier. The INSERT
     * itself may wait until the caller's transaction flushes or commits, so nothing is visible to
     * other sessions before then.
     */
    public static void addOperationPanel( 
			Session session,
            String name,
            String description,
            String userId) 
	{
    	log.trace("*** addOperationPanel( " +
				"Session session, " +
				"String name=" + name +
				",String description=" + description +
				", String userId=" + userId +
				" ) ***");
    	
    	OperationPanelTable operationPanel = new OperationPanelTable(name, description, userId);
    	session.save(operationPanel);
           	
    	log.trace("*** addOperationPanel finished ***");	
	}

    /**
     * Runs the Session overload in a transaction of its own and commits it, so the new panel is
     * stored when this returns normally.
     */
    public static void addOperationPanel( 
            String name,
            String description,
            String userId) 
	{
    	log.trace("*** addOperationPanel( " +
				"String name=" + name +
				",String description=" + description +
				", String userId=" + userId +
				" ) ***");
    	
    	Session session = null;
    	Transaction transaction = null;
    	try 
    	{
    		session = HibernateUtil.getSession();
	    	transaction = session.beginTransaction();
	    	OperationPanelMethods.addOperationPanel(session, name, description, userId);
	    	transaction.commit();
    	} 
    	catch (HibernateException he) 
    	{
    		try {
    			// If the rollback itself fails, that failure is only logged, under the original
    			// exception's message. The original HibernateException is still rethrown below, so
    			// callers always see the first failure rather than the rollback error.
    			transaction.rollback();
    		} catch (HibernateException he1) {
    			log.error(he.getMessage(), he1);
    		}
    		throw he;
    	}
    	log.trace("*** addOperationPanel finished ***");
	}
    
    /**
     * Adds one parameter row under an existing panel, identified by operation_panel_id, within the
     * caller's transaction. The id must be non-null because it is passed to toString() in the
     * trace message.
     */
    public static void addOperationPanelParameters( 
			Session session,
			Long operation_panel_id,
            String name,
            String type,
            String params,
    		Boolean is_count,
    		Long position) 
	{
    	log.trace("*** addOperationPanelParameters( " +
				"Session session, " +
				"Long operation_panel_id=" + operation_panel_id.toString() +
				",String name=" + name + 
				", String type=" + type +
				", String params=" + params +
				", Boolean is_count=" + is_count +
				", Long position=" + position +
				" ) ***");
    	
    	// session.load returns a reference, possibly an uninitialised proxy, which is enough to
    	// set the parent on the new row without reading the panel's columns first.
    	OperationPanelTable operation_panel =  (OperationPanelTable)
			session.load(OperationPanelTable.class, operation_panel_id);

		if (operation_panel == null)
		{
			throw null;
		}
		    	
    	// Uses the six-argument constructor, which leaves id null so that session.save assigns it.
    	OperationPanelParametersTable operationPanelParameters = new OperationPanelParametersTable(operation_panel, name, type, params, is_count, position);
    	session.save(operationPanelParameters);
           	
    	log.trace("*** addOperationPanelParameters finished ***");	
	}

    /**
     * Transactional wrapper for the Session overload. The row is committed together with nothing
     * else, so adding several parameters this way makes one transaction per row.
     */
    public static void addOperationPanelParameters( 
			Long operation_panel_id,
            String name,
            String type,
            String params,
    		Boolean is_count,
    		Long position) 
	{
    	log.trace("*** addOperationPanelParameters( " +
				"Long operation_panel_id=" + operation_panel_id.toString() +
				",String name=" + name + 
				", String type=" + type +
				", String params=" + params +
				", Boolean is_count=" + is_count +
				", Long position=" + position +
				" ) ***");
    	
    	Session session = null;
    	Transaction transaction = null;
    	try 
    	{
    		session = HibernateUtil.getSession();
	    	transaction = session.beginTransaction();
    		OperationPanelMethods.addOperationPanelParameters(session, operation_panel_id, name, type, params, is_count, position);
	    	transaction.commit();
    	} 
    	catch (HibernateException he) 
    	{
    		try {
    			transaction.rollback();
    		} catch (HibernateException he1) {
    			log.error(he.getMessage(), he1);
    		}
    		throw he;
    	}
    	
    	log.trace("*** addOperationPanelParameters finished ***");	
	}

    /**
     * session.update attaches the given detached instance to the session so that its state is
     * written on flush. If the session already holds a different instance with the same id,
     * Hibernate throws NonUniqueObjectException.
     */
    public static void changeOperationPanel( 
			Session session,
			OperationPanelTable operationPanel) 
	{
    	log.trace("*** changeOperationPanel( " +
				"Session session, " +
				"OperationPanelTable operationPanel" +
				" ) ***");

    	session.update(operationPanel);
           	
    	log.trace("*** changeOperationPanel finished ***");	
	}

    /**
     * Commits the update in its own transaction. Every mapped field of the passed object is
     * written, not just the changed ones, so fill it in completely before calling.
     */
    public static void changeOperationPanel( 
    		OperationPanelTable operationPanel) 
	{
    	log.trace("*** changeOperationPanel( " +
				"OperationPanelTable operationPanel" +
				" ) ***");
    	
    	Session session = null;
    	Transaction transaction = null;
    	try 
    	{
    		session = HibernateUtil.getSession();
	    	transaction = session.beginTransaction();
    		OperationPanelMethods.changeOperationPanel(session, operationPanel);
	    	transaction.commit();
    	} 
    	catch (HibernateException he) 
    	{
    		try {
    			transaction.rollback();
    		} catch (HibernateException he1) {
    			log.error(he.getMessage(), he1);
    		}
    		throw he;
    	}
    	
    	log.trace("*** changeOperationPanel finished ***");	
	}

    /**
     * Same reattach-and-write behaviour as changeOperationPanel, applied to a parameter row. Its
     * operation_panel reference is saved as it stands on the object.
     */
    public static void changeOperationPanelParameters( 
			Session session,
			OperationPanelParametersTable operationPanelParameters) 
	{
    	log.trace("*** changeOperationPanelParameters( " +
				"Session session, " +
				"OperationPanelParametersTable operationPanelParameters" +
				" ) ***");

    	session.update(operationPanelParameters);
           	
    	log.trace("*** changeOperationPanelParameters finished ***");	
	}

    public static void changeOperationPanelParameters( 
    		OperationPanelParametersTable operationPanelParameters) 
	{
    	log.trace("*** changeOperationPanelParameters( " +
				"OperationPanelParametersTable operationPanelParameters" +
				" ) ***");

    	Session session = null;
    	Transaction transaction = null;
    	try 
    	{
    		session = HibernateUtil.getSession();
	    	transaction = session.beginTransaction();
    		OperationPanelMethods.changeOperationPanelParameters(session, operationPanelParameters);
	    	transaction.commit();
    	} 
    	catch (HibernateException he) 
    	{
    		try {
    			transaction.rollback();
    		} catch (HibernateException he1) {
    			log.error(he.getMessage(), he1);
    		}
    		throw he;
    	}
    	
    	log.trace("*** changeOperationPanelParameters finished ***");	
	}

    /**
     * session.get goes to the session or the database and returns null when no panel has this id.
     * This differs from the load call used when adding parameters.
     */
    public static OperationPanelTable getOperationPanel( 
			Session session,
			Long lId) 
	{
    	log.trace("*** getOperationPanel( " +
				"Session session, " +
				"Long lId=" + lId.toString() +
				" ) ***");

    	OperationPanelTable operationPanel = (OperationPanelTable) session.get(OperationPanelTable.class, lId);
    	
    	log.trace("*** getOperationPanel finished ***");
    	
    	return operationPanel;
	}

    /**
     * Returns null for an unknown id instead of throwing. A HibernateException from the lookup is
     * rolled back and rethrown.
     */
    public static OperationPanelTable getOperationPanel( 
    		Long lId) 
	{
    	log.trace("*** getOperationPanel( " +
				"Long lId=" + lId.toString() +
				" ) ***");

    	Session session = null;
    	Transaction transaction = null;
    	OperationPanelTable operationPanel = null;
    	try 
    	{
    		session = HibernateUtil.getSession();
	    	transaction = session.beginTransaction();
    		operationPanel = OperationPanelMethods.getOperationPanel(session, lId);
	    	transaction.commit();
    	} 
    	catch (HibernateException he) 
    	{
    		try {
    			transaction.rollback();
    		} catch (HibernateException he1) {
    			log.error(he.getMessage(), he1);
    		}
    		throw he;
    	}

    	log.trace("*** getOperationPanel finished ***");

    	return operationPanel;	
	}
    
    /**
     * Example.create matches on the example's non-null simple properties. By default it ignores
     * the identifier, version and association properties. For example, a panel with only userId
     * set returns every panel of that user.
     */
    public static List< OperationPanelTable > getOperationPanelByExample( 
    		Session session,
    		OperationPanelTable operationPanelExample) 
    {
    	log.trace("*** getOperationPanelByExample( " +
				"Session session, " +
				"OperationPanelTable operationPanelExample=" + operationPanelExample.toString() +
				" ) ***");

    	// Each call builds a fresh Criteria with no ordering, so the list comes back in whatever
    	// order the database returns it.
    	Criteria criteria = session.createCriteria(OperationPanelTable.class).add(Example.create(operationPanelExample));
		List<OperationPanelTable> result = criteria.list();
    	
    	log.trace("*** getOperationPanelByExample finished ***");
    	
    	return result;
    }
    
    /**
     * Runs the query-by-example in its own transaction. An empty list, not null, is returned when
     * nothing matches.
     */
    public static List< OperationPanelTable > getOperationPanelByExample( 
    		OperationPanelTable operationPanelExample) 
    {
    	log.trace("*** getOperationPanelByExample( " +
				"OperationPanelTable operationPanelExample=" + operationPanelExample.toString() +
				" ) ***");
    	
    	Session session = null;
    	Transaction transaction = null;
    	List<OperationPanelTable> result = null;
    	
    	try 
    	{
    		session = HibernateUtil.getSession();
	    	transaction = session.beginTransaction();

	    	result = OperationPanelMethods.getOperationPanelByExample(session, operationPanelExample);
	    	
	    	transaction.commit();
    	} 
    	catch (HibernateException he) 
    	{
    		try {
    			transaction.rollback();
    		} catch (HibernateException he1) {
    			log.error(he.getMessage(), he1);
    		}
    		throw he;
    	}
    	
    	log.trace("*** getOperationPanelByExample finished ***");
    	
    	return result;
    }

    public static OperationPanelTable getFirstOperationPanelForUser( 
			Session session,
    		String userId) 
	{
    	log.trace("*** getFirstOperationPanelForUser( " +
				"Session session, " +
				"String userId=" + userId +
				" ) ***");
    	
    	// Name and description are left null so that Example skips them and only userId filters
    	// the panels.
    	OperationPanelTable operationPanelExample = new OperationPanelTable(null, null, userId);
    	
    	OperationPanelTable operationPanelTable = null;
    	List< OperationPanelTable > alOperationPanels = getOperationPanelByExample(session, operationPanelExample);

    	// With no match the method returns null. Because the example query has no ordering,
    	// "first" is simply the first row the database returns when a user has several panels.
    	if (alOperationPanels.size() > 0)
    	{
    		operationPanelTable = alOperationPanels.get(0);
    	}
    	
    	log.trace("*** getFirstOperationPanelForUser finished ***");

    	return operationPanelTable;
	}

    public static OperationPanelTable getFirstOperationPanelForUser( 
    		String userId) 
	{
    	log.trace("*** getFirstOperationPanelForUser( " +
				"String userId=" + userId +
				" ) ***");

    	Session session = null;
    	Transaction transaction = null;
    	OperationPanelTable operationPanelTable = null;
    	try 
    	{
    		session = HibernateUtil.getSession();
	    	transaction = session.beginTransaction();
    		operationPanelTable = OperationPanelMethods.getFirstOperationPanelForUser(session, userId);
	    	transaction.commit();
    	} 
    	catch (HibernateException he) 
    	{
    		try {
    			transaction.rollback();
    		} catch (HibernateException he1) {
    			log.error(he.getMessage(), he1);
    		}
    		throw he;
    	}

    	log.trace("*** getFirstOperationPanelForUser finished ***");

    	return operationPanelTable;	
	}

    /**
     * Looks up a single parameter row by primary key with session.get. The result is null if the
     * id does not exist.
     */
    public static OperationPanelParametersTable getOperationPanelParameters( 
			Session session,
			Long lId) 
	{
    	log.trace("*** getOperationPanelParameters( " +
				"Session session, " +
				"Long lId=" + lId.toString() +
				" ) ***");

    	OperationPanelParametersTable operationPanelParameters = (OperationPanelParametersTable) session.get(OperationPanelParametersTable.class, lId);
    	
    	log.trace("*** getOperationPanelParameters finished ***");
    	
    	return operationPanelParameters;
	}

    public static OperationPanelParametersTable getOperationPanelParameters( 
    		Long lId) 
	{
    	log.trace("*** getOperationPanelParameters( " +
				"Long lId=" + lId.toString() +
				" ) ***");

    	Session session = null;
    	Transaction transaction = null;
    	OperationPanelParametersTable operationPanelParameters = null;
    	try 
    	{
    		session = HibernateUtil.getSession();
	    	transaction = session.beginTransaction();
	    	operationPanelParameters = OperationPanelMethods.getOperationPanelParameters(session, lId);
	    	transaction.commit();
    	} 
    	catch (HibernateException he) 
    	{
    		try {
    			transaction.rollback();
    		} catch (HibernateException he1) {
    			log.error(he.getMessage(), he1);
    		}
    		throw he;
    	}

    	log.trace("*** getOperationPanelParameters finished ***");

    	return operationPanelParameters;	
	}
    
    /**
     * Example ignores association properties, so setting operation_panel on the example does not
     * restrict the parent panel. Use getAllOperationPanelParametersForOperationPanel to filter by
     * panel.
     */
    public static List< OperationPanelParametersTable > getOperationPanelParametersByExample( 
    		Session session,
    		OperationPanelParametersTable operationPanelParametersExample) 
    {
    	log.trace("*** getOperationPanelParametersByExample( " +
				"Session session, " +
				"OperationPanelParametersTable operationPanelParametersExample=" + operationPanelParametersExample.toString() +
				" ) ***");

    	Criteria criteria = session.createCriteria(OperationPanelParametersTable.class).add(Example.create(operationPanelParametersExample));
		List<OperationPanelParametersTable> result = criteria.list();
    	
    	log.trace("*** getOperationPanelParametersByExample finished ***");
    	
    	return result;
    }
    
    public static List< OperationPanelParametersTable > getOperationPanelParametersByExample( 
    		OperationPanelParametersTable operationPanelParametersExample) 
    {
    	log.trace("*** getOperationPanelParametersByExample( " +
				"OperationPanelParametersTable operationPanelParametersExample=" + operationPanelParametersExample.toString() +
				" ) ***");
    	
    	Session session = null;
    	Transaction transaction = null;
    	List<OperationPanelParametersTable> result = null;
    	
    	try 
    	{
    		session = HibernateUtil.getSession();
	    	transaction = session.beginTransaction();

	    	result = OperationPanelMethods.getOperationPanelParametersByExample(session, operationPanelParametersExample);
	    	
	    	transaction.commit();
    	} 
    	catch (HibernateException he) 
    	{
    		try {
    			transaction.rollback();
    		} catch (HibernateException he1) {
    			log.error(he.getMessage(), he1);
    		}
    		throw he;
    	}
    	
    	log.trace("*** getOperationPanelParametersByExample finished ***");
    	
    	return result;
    }

    /**
     * Returns all parameter rows of one panel, sorted by position in ascending order. For example,
     * rows stored with positions 3, 1 and 2 come back as 1, 2, 3. A panel with no rows yields an
     * empty list.
     */
    public static List< OperationPanelParametersTable > getAllOperationPanelParametersForOperationPanel( 
			Session session,
    		Long lOperationPanelId) 
	{
    	log.trace("*** getAllOperationPanelParametersForOperationPanel( " +
				"Session session, " +
				"Long lOperationPanelId=" + lOperationPanelId.toString() +
				" ) ***");
    	
    	StringBuilder sbHql = new StringBuilder();
		sbHql.append("from OperationPanelParametersTable where operation_panel = :operation_panel order by position");
		Query query = session.createQuery(sbHql.toString());
		// Binds the panel's id to the association in the HQL comparison, so no panel object has to
		// be loaded to run the query.
		query.setLong("operation_panel", lOperationPanelId);
    	
		List<OperationPanelParametersTable> result = query.list();
    	
    	log.trace("*** getAllOperationPanelParametersForOperationPanel finished ***");
    	
    	return result;
	}

    /**
     * Transactional wrapper that returns the ordered list from the Session overload after
     * committing.
     */
    public static List< OperationPanelParametersTable > getAllOperationPanelParametersForOperationPanel( 
    		Long lOperationPanelId) 
	{
    	log.trace("*** getAllOperationPanelParametersForOperationPanel( " +
				"Long lOperationPanelId=" + lOperationPanelId.toString() +
				" ) ***");
    	
    	Session session = null;
    	Transaction transaction = null;
    	List< OperationPanelParametersTable > result = null;

    	try 
    	{
    		session = HibernateUtil.getSession();
	    	transaction = session.beginTransaction();
    		result = OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(session, lOperationPanelId);
	    	transaction.commit();
    	} 
    	catch (HibernateException he) 
    	{
    		try {
    			transaction.rollback();
    		} catch (HibernateException he1) {
    			log.error(he.getMessage(), he1);
    		}
    		throw he;
    	}

    	log.trace("*** getAllOperationPanelParametersForOperationPanel finished ***");

    	return result;	
	}

    /**
     * Loads a panel together with its operation_panel_parameters collection in one query, so the
     * collection can be read without a further query. The left outer join keeps a panel that has
     * no parameters. uniqueResult returns null when no panel has the id.
     */
    public static OperationPanelTable getOperationPanelById( 
			Session session,
    		Long lOperationPanelId) 
	{
    	log.trace("*** getOperationPanelById( " +
				"Session session, " +
				"Long lOperationPanelId=" + lOperationPanelId.toString() +
				" ) ***");
    	
    	StringBuilder sbHql = new StringBuilder();
		sbHql.append("from OperationPanelTable as operationpanel left outer join fetch operationpanel.operation_panel_parameters ");
		sbHql.append("where operationpanel.id = :operation_panel");
		Query query = session.createQuery(sbHql.toString());
		query.setLong("operation_panel", lOperationPanelId);
    	
    	OperationPanelTable operationPanel = (OperationPanelTable)query.uniqueResult();
    	    	
    	log.trace("*** getOperationPanelById finished ***");
    	
    	return operationPanel;
	}

    /**
     * Same fetch-joined load inside its own transaction. Use this instead of getOperationPanel
     * when the parameter collection is needed.
     */
    public static OperationPanelTable getOperationPanelById( 
    		Long lOperationPanelId) 
	{
    	log.trace("*** getOperationPanelById( " +
				"Long lOperationPanelId=" + lOperationPanelId.toString() +
				" ) ***");
    	
    	Session session = null;
    	Transaction transaction = null;
    	OperationPanelTable operationPanel = null;
    	
    	try 
    	{
    		session = HibernateUtil.getSession();
	    	transaction = session.beginTransaction();
    		operationPanel = OperationPanelMethods.getOperationPanelById(session, lOperationPanelId);
	    	transaction.commit();
    	} 
    	catch (HibernateException he) 
    	{
    		try {
    			transaction.rollback();
    		} catch (HibernateException he1) {
    			log.error(he.getMessage(), he1);
    		}
    		throw he;
    	}

    	log.trace("*** getOperationPanelById finished ***");
    	
    	return operationPanel;
	}

    /**
     * Runs as a single HQL bulk DELETE without loading the entity, so session-level cascades are
     * not applied and any copy already held in the session is left untouched. Returns the number
     * of rows removed, which is 0 for an unknown id.
     */
    public static int deleteOperationPanel( 
			Session session,
    		Long lOperationPanelId) 
	{
    	log.trace("*** deleteOperationPanel( " +
				"Session session, " +
				"Long lOperationPanelId=" + lOperationPanelId.toString() +
				" ) ***");
    	
    	StringBuilder sbHql = new StringBuilder();
		sbHql.append("delete OperationPanelTable where id = :operation_panel");
		Query query = session.createQuery(sbHql.toString());
		query.setLong("operation_panel", lOperationPanelId);
		log.info("Zapytanie hql: " + query.getQueryString());
		// executeUpdate needs an active transaction. The row count it returns is passed straight
		// back to the caller.
		int nDeletedEntities = query.executeUpdate();
    	
    	log.trace("*** deleteOperationPanel finished ***");
    	
    	return nDeletedEntities;
	}

    /**
     * Deletes the panel in its own transaction and returns the row count only after the commit has
     * succeeded.
     */
    public static int deleteOperationPanel( 
    		Long lOperationPanelId) 
	{
    	log.trace("*** deleteOperationPanel( " +
				"Session session, " +
				"Long lOperationPanelId=" + lOperationPanelId.toString() +
				" ) ***");
    	
    	Session session = null;
    	Transaction transaction = null;
    	int nDeletedEntities = 0;
    	try 
    	{
    		session = HibernateUtil.getSession();
	    	transaction = session.beginTransaction();
	    	nDeletedEntities = OperationPanelMethods.deleteOperationPanel(session, lOperationPanelId);
	    	transaction.commit();
			return nDeletedEntities;
    	} 
    	catch (HibernateException he) 
    	{
    		try {
    			transaction.rollback();
    		} catch (HibernateException he1) {
    			log.error(he.getMessage(), he1);
    		}
    		throw he;
    	}
	}

    /**
     * Bulk HQL delete of one parameter row by id, with the same bypass of session state and
     * cascades as deleteOperationPanel. Returns the number of rows deleted.
     */
    public static int deleteOperationPanelParameters( 
			Session session,
    		Long lOperationPanelParametersId) 
	{
    	log.trace("*** deleteOperationPanelParameters( " +
				"Session session, " +
				"Long lOperationPanelParametersId=" + lOperationPanelParametersId.toString() +
				" ) ***");
    	
    	StringBuilder sbHql = new StringBuilder();
		sbHql.append("delete OperationPanelParametersTable where id = :operation_panel_parameters");
		Query query = session.createQuery(sbHql.toString());
		query.setLong("operation_panel_parameters", lOperationPanelParametersId);
		log.info("Zapytanie hql: " + query.getQueryString());
		int nDeletedEntities = query.executeUpdate();
    	
    	log.trace("*** deleteOperationPanelParameters finished ***");
    	
    	return nDeletedEntities;
	}

    /**
     * The parameter is final so that the anonymous callback below can capture it.
     */
    public static int deleteOperationPanelParameters(final Long lOperationPanelParametersId) 
	{
    	log.trace("*** deleteOperationPanelParameters( " +
				"Session session, " +
				"Long lOperationPanelParametersId=" + lOperationPanelParametersId.toString() +
				" ) ***");
    	
    	// doWithSession passes the callback's session to the Session overload. Commit or rollback
    	// is decided by the TransactionTemplate rather than by a local try/catch. The Integer
    	// result is unboxed to int on return.
    	return inTransaction(new SessionAwareTransactionCallback<Integer>() {
			@Override
			public Integer doWithSession(Session session) {
				return deleteOperationPanelParameters(session, lOperationPanelParametersId);
			}
		});    
    }

    /**
     * Creates a fresh TransactionTemplate on each call. With its default REQUIRED propagation it
     * joins a transaction already bound to that manager, or otherwise begins, commits or rolls
     * back one around the callback, and it rethrows runtime exceptions after rolling back.
     */
    private static <T> T inTransaction(TransactionCallback<T> transactionCallback) {
		PlatformTransactionManager transactionManager = TransactionManagerFactory.getHibernateTransactionManager();
		TransactionTemplate tx = new TransactionTemplate(transactionManager);
		return tx.execute(transactionCallback);
	}
}
