package com.talrarex.database;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.util.CoreTools;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.administration.archive.DisplayedIndex;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.translation.configElements.DocumentClassIndexTranslation;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class DBManagement {

	public static Logger log = Logger.getLogger(DBManagement.class);

	/********************* PM_INDEXTABLE *****************************/

	public IndexTable getIndexByNameInDocClass(String sDocClassId,
			String indexName) {
		// Looks up an index definition by name, optionally limited to one document class. Returns
		// null when nothing matches or when any step fails, including a non-numeric class id.
		log.trace("********************getIndexByNameInDocClass( String sDocClassId, String indexName ) ********************");
		log.info("sDocClassId: " + sDocClassId + " indexName: " + indexName);
		IndexTable indexTable = null;
		Session session = null;
		Transaction tx = null;
		try {

			String sQuerry = "select z from IndexTable as z where indexName = (:indexName)";
			// A null or empty class id drops the class filter, so an index with this name from any
			// class can match. Only the first row returned is used, so with duplicates across
			// classes the result depends on row order.
			if (sDocClassId != null && sDocClassId.compareToIgnoreCase("") != 0)
				sQuerry += " and docclassId = (:docclassId)";

			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			Query query = session.createQuery(sQuerry);
			query.setParameter("indexName", indexName);
			// This must mirror the condition above. Binding a parameter that is not in the query,
			// or leaving one unbound, makes Hibernate throw.
			if (sDocClassId != null && sDocClassId.compareToIgnoreCase("") != 0)
				query.setParameter("docclassId", new Long(sDocClassId));

			List<IndexTable> records = (List<IndexTable>) query.list();
			if (records.size() > 0)
				indexTable = (IndexTable) records.get(0);

			session.flush();
			tx.commit();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}

		}
		return indexTable;
	}

	/**
	 * 
	 * @return highest orderId of the indexes in the document class
	 */
	@Deprecated
	public Long getMaxOrderIndex(String sDocClassId) {
		log.trace("******************** getMaxOrderIndex( String sDocClassId ) ********************");
		Long id = null;
		Session session = null;
		Transaction tx = null;
		try {

			// max() always yields one row, holding null when the class has no indexes. The size
			// check below therefore never sees an empty list, and "no indexes" comes back as null.
			String sQuerry = "select max(z.indexOrderId) from IndexTable as z where docclassId = (:docclassId) ";
			log.info("sQuerry: " + sQuerry);
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			List<Long> records = (List<Long>) session.createQuery(sQuerry)
					.setParameter("docclassId", Long.valueOf(sDocClassId))
					.list();
			if (records.size() > 0) {
				id = (Long) records.get(0);
			}

			session.flush();
			tx.commit();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}

		return id;
	}

	/**
	 * Finds the index placed just before the given order position in the class. With order ids 1,
	 * 3 and 7 and orderId 7, the max below 7 is 3, and the index at 3 is returned.
	 */
	public IndexTable getPrevOrderIndex(String orderId, String sDocClassId) {
		log.trace("******************** getPrevOrderIndex( String orderId, String sDocClassId ) ********************");
		Long id = null;
		Session session = null;
		Transaction tx = null;
		try {

			// Strictly less than, so the index at orderId itself is excluded. For the lowest
			// position max() gives null and the method returns null.
			String sQuerry = "select max(z.indexOrderId) from IndexTable as z where indexOrderId < (:orderId) and docclassId = (:docclassId) ";
			log.info("sQuerry: " + sQuerry);
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			List<Long> records = (List<Long>) session.createQuery(sQuerry)
					.setParameter("orderId", Long.valueOf(orderId))
					.setParameter("docclassId", Long.valueOf(sDocClassId))
					.list();
			if (records.size() > 0) {
				id = (Long) records.get(0);
			}

			session.flush();
			tx.commit();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
		// The second lookup runs in its own session and transaction, after the first has
		// committed.
		if (id != null)
			return getIndexByOrderId(id.toString(), sDocClassId);
		else
			return null;
	}

	/**
	 * 
	 * @return IndexTable with the specified orderId in the document class
	 */

	public IndexTable getIndexByOrderId(String orderId, String sDocClassId) {
		log.trace("******************** getIndexByOrderId( String orderId, String sDocClassId ) ********************");
		IndexTable indexTable = null;
		Session session = null;
		Transaction tx = null;
		try {

			String sQuerry = "select z from IndexTable as z where indexOrderId = (:orderId) and docclassId = (:docclassId)";

			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			List<IndexTable> records = (List<IndexTable>) session
					.createQuery(sQuerry)
					.setParameter("orderId", Long.valueOf(orderId))
					.setParameter("docclassId", Long.valueOf(sDocClassId))
					.list();
			if (records.size() > 0) {
				indexTable = (IndexTable) records.get(0);
			}

			session.flush();
			tx.commit();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
		return indexTable;
	}

	@Deprecated
	public void deleteIndex(String id) {
		log.trace("******************** deleteIndex( String id ) ********************");
		Session session = null;
		Transaction tx = null;
		List<IndexTable> indexes;
		try {
			String findDisplayedIndexesQuery;
			List<DisplayedIndex> displayedIndexes;
			String findIndexesQuery;
			String findIndexTranslations;
			List<DocumentClassIndexTranslation> indexesTranslations;
			
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			
			findDisplayedIndexesQuery = "select z from DisplayedIndex as z where indexid = (:indexid)";
			displayedIndexes = (List<DisplayedIndex>) session
					.createQuery(findDisplayedIndexesQuery)
					.setParameter("indexid", Long.valueOf(id)).list();
			for (DisplayedIndex displayedIndex : displayedIndexes) {
				session.delete(displayedIndex);
			}
			
			findIndexTranslations = "select z from DocumentClassIndexTranslation as z where translatedEntity.id = (:id)";
			indexesTranslations = (List<DocumentClassIndexTranslation>) session
					.createQuery(findIndexTranslations)
					.setParameter("id", Long.valueOf(id)).list();
			for (DocumentClassIndexTranslation translation : indexesTranslations) {
				session.delete(translation);
			}

			findIndexesQuery = "select z from IndexTable as z where id = (:id)";
			indexes = (List<IndexTable>) session.createQuery(findIndexesQuery)
					.setParameter("id", Long.valueOf(id))
					.list();
			for (IndexTable index : indexes) {
				session.delete(index);
			}
			
			session.flush();
			tx.commit();
			
			// The column is dropped only after the commit, over a separate JDBC connection, so the
			// DDL stays outside the Hibernate transaction. If the drop fails it is only logged
			// inside that helper, and the rows are already gone by then.
			for (IndexTable index : indexes) {
				DeleteIndexFromDocClassTable(index.getDocclassId().toString(),
						id);
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
	}
	
	/**
	 * The caller owns the session and the transaction. Nothing is flushed or committed here, so
	 * the deletes take effect only when the caller commits.
	 */
	public void deleteIndeciesForDocClass(Session session, String docClassId){
		log.trace("************************* deleteIndeciesForDocClass( Session session, String docClassId ) ********************");
        
        String sQuerry = "select z from IndexTable as z where docclassId = (:docclassId)";
        
		List<IndexTable> records = (List<IndexTable>) session.createQuery(sQuerry)
				.setParameter("docclassId", Long.valueOf(docClassId)).list();
		for (IndexTable indexTable : records) {
			session.delete(indexTable);
		}
	}
	
	/**
	 * Standalone variant that wraps the session-based delete in its own transaction. Failures are
	 * logged and rolled back, and nothing is reported to the caller.
	 */
	public void deleteIndeciesForDocClass(String docClassId){
		log.trace("******************** deleteIndeciesForDocClass( String docClassId ) ********************");
        Session session = null;
        Transaction tx = null;
        try {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            deleteIndeciesForDocClass(session, docClassId);
            session.flush();
            tx.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try {
                tx.rollback();
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
	}
	
	@Deprecated
	public long addAction(ActionTable actionTable) {
		log.trace("******************** addAction( ActionTable actionTable ) ********************");
		Session session = null;
		Transaction tx = null;
		try {
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			session.save(actionTable);
			session.flush();
			tx.commit();

			return actionTable.getId();

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
			return -1;
		}
	}

	/**
	 * 
	 * @return ArrayList of the Actions of the given type for the specified DocClassId
	 */
	public static ArrayList<ActionTable> GetActionsByType(String docClassId,
			final DocumentEventTypes docType) {
		Session session = null;
		Transaction tx = null;
		try {
			String sQuerry = "select z from ActionTable as z" + " where "
					+ "docclassId = (:docclassId) and "
					+ "actionsource = (:actionsource)";

			log.info("sQuerry: " + sQuerry);
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			ArrayList<ActionTable> records = (ArrayList<ActionTable>) session
					.createQuery(sQuerry)
					.setParameter("docclassId", Long.valueOf(docClassId))
					.setParameter("actionsource", ActionTable.getSourceName(docType))
					.list();

			session.flush();
			tx.commit();
			log.info("Znaleziono: " + records.size() + " akcji");
			return records;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
			return null;
		}
	}

	/**
	 * 
	 * @return ArrayList of All Actions for DokClassId Specified
	 */
	public static ArrayList<ActionTable> GetAllActions(String docClassId) {
		return CoreTools.GetAllActions(docClassId);
	}
	
	/**
	 * Same contract as deleteIndeciesForDocClass(Session, String): the caller's transaction
	 * decides whether the deletes persist.
	 */
	public void deleteActionsForDocClass(Session session, String docClassId){
		log.trace("************************* deleteActionsForDocClass( Session session, String docClassId ) ********************");
        
        String sQuerry = "select z from ActionTable as z where docclassId = (:docclassId)";        
		List<ActionTable> records = (List<ActionTable>) session.createQuery(sQuerry)
				.setParameter("docclassId", Long.valueOf(docClassId)).list();
		for (ActionTable actionTable : records) {
			session.delete(actionTable);
		}
	}
	
	public void deleteActionsForDocClass(String docClassId){
		log.trace("******************** deleteActionsForDocClass( String docClassId ) ********************");
        Session session = null;
        Transaction tx = null;
        try {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            deleteActionsForDocClass(session, docClassId);
            session.flush();
            tx.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try {
                tx.rollback();
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
	}	

	/**
	 * 
	 * @return false when fails or creates the document class indexes table and returns true
	 */
	private boolean CreateDocClassTable(String sDocClassId) {
		Connection connection = null;
		Statement statement = null;
		try {

			connection = ConnectToDB();
			statement = connection.createStatement();

			String[] batchQueries = NativeDatabase.getImplementation()
					.getCreateDocumentsClassTableQueries(sDocClassId);
			// Several statements, for example a table plus its sequence, go through one batch. A
			// single statement is run directly.
			if(batchQueries.length > 1){
				//Batch queries
				for (String createQuery : batchQueries) {
					statement.addBatch(createQuery);
					log.info("Query: " + createQuery);
				}
				statement.executeBatch();				
			} else {
				//Single query
				log.info("Query: " + batchQueries[0]);
				statement.executeUpdate(batchQueries[0]);				
			}

		} catch (SQLException sqle) {
			log.error(sqle.getMessage(), sqle);
			return false;
		} finally {
			try {
				statement.close();
			} catch (SQLException sqle) {
				log.error(sqle.getMessage(), sqle);
			}
			CloseConnection(connection);
		}
		return true;
	}

	/********************* TABLICE INDEKSOW *****************************/

	private boolean DeleteDocClassTable(String sDocClassId) {
		boolean bRet = false;
		String sIndecesTable = "pm_idx000" + sDocClassId;
		String sQuerry = null;
		Connection con = null;
		Statement st = null;
		try {
			con = ConnectToDB();
			if (!con.isClosed()) {
				st = con.createStatement();

				ResultSet rs = null;
				log.info("Start querry");
				sQuerry = "DROP TABLE " + sIndecesTable;
				log.info("Querry: " + sQuerry);
				st.execute(sQuerry);
				bRet = true;

				log.info("End Querry");

			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			if (st != null)
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
			CloseConnection(con);
			st = null;
			con = null;
		}

		// The sequence is deleted even when the DROP TABLE failed. For class 42 its name is
		// pm_idx00042_id_seq.
		String sequenceName = sIndecesTable+"_id_seq";
		
		SequenceService ss = ServiceFactory.getSequenceService();
		ss.deleteSequence(sequenceName);
		
		return bRet;
	}

	@Deprecated
	private boolean AddIndexToDocClassTable(IndexTable indexTable) {
		StringBuilder alterQuery = new StringBuilder("ALTER TABLE pm_idx000");
		alterQuery.append(indexTable.getDocclassId());
		alterQuery.append(' ');
		alterQuery.append(HibernateUtil.getDialect().getAddColumnString());
		alterQuery.append(" idx000");
		alterQuery.append(indexTable.getId());
		alterQuery.append(' ');

		//Dodawanie typu kolumny
		if (indexTable.getIndexType().compareTo("float") == 0)
			alterQuery.append(HibernateUtil.getDialect().getTypeName(
					Types.DOUBLE));
		else if (indexTable.getIndexType().compareTo("integer") == 0)
			alterQuery.append(HibernateUtil.getDialect().getTypeName(
					Types.BIGINT));
		else if (indexTable.getIndexType().compareTo("date") == 0)
			alterQuery.append(HibernateUtil.getDialect().getTypeName(
					Types.DATE));
		else if (indexTable.getIndexType().compareTo("dateTime") == 0)
			alterQuery.append(HibernateUtil.getDialect().getTypeName(
					Types.TIMESTAMP));
		else if (indexTable.getIndexType().compareTo("boolean") == 0)
			alterQuery.append(HibernateUtil.getDialect().getTypeName(
					Types.BOOLEAN));
		else
			alterQuery.append(HibernateUtil.getDialect().getTypeName(
					Types.VARCHAR,
					NativeDatabase.getImplementation().getVarcharLength(), 0, 0));
		
		SimpleQuery query = new SimpleQuery(alterQuery.toString());
		int result = query.executeUpdate();
		// Any non-negative update count counts as success, because DDL usually reports 0 rows.
		if (result >= 0)
			return true;
		else
			return false;
	}

	/**
	 * 
	 * @return result of closing the connection after dropping the index column
	 */
	private boolean DeleteIndexFromDocClassTable(String sDocClassId,
			String sIndexId) {
		boolean bRet = false;
		String sIndecesTable = "pm_idx000" + sDocClassId;
		String sColumnName = "idx000" + sIndexId;
		String sQuerry = "ALTER TABLE " + sIndecesTable + " DROP COLUMN "
				+ sColumnName;

		Connection con = null;
		Statement st = null;
		try {
			con = ConnectToDB();
			st = con.createStatement();

			log.info("Start querry");

			log.info("Querry: " + sQuerry);
			st.execute(sQuerry);

			// On DB2, dropping a column leaves the table waiting for a reorganization, and later
			// access to the table fails until that has run.
			if(HibernateUtil.getDatabaseVendor() == DatabaseVendor.DB2) {
				// DB2: reorganize the table after dropping the column
				st.execute("CALL SYSPROC.ADMIN_CMD('REORG TABLE "+sIndecesTable+"')");
			}
			bRet = true;

			log.info("End Querry");

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			if (st != null)
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
			bRet = CloseConnection(con);
		}
		return bRet;
	}

	////////////////// DocClassConditionProtectionTable ////////////////////
	@Deprecated
	public long addDocClassConditionProtection(
			DocClassConditionProtectionTable docClassConditionProtectionTable) {
		// Builds a new protection from the legacy table object and stores it through the
		// protection service. The returned id is whatever the service has set on that object.
		DocumentProtectionService dps = (DocumentProtectionService) SpringContext
				.getBean(DocumentProtectionService.class);
		DocumentProtection dp = buildDocumentProtection(docClassConditionProtectionTable);
		dps.createDocumentProtection(dp);
		return dp.getId();
	}

	/**
	 * The document class is referenced by id only, through a fresh DocumentClass. isGroup is
	 * parsed with Boolean.valueOf, so anything other than "true", in any case, becomes false.
	 */
	private DocumentProtection buildDocumentProtection(
			DocClassConditionProtectionTable docClassConditionProtectionTable) {
		DocumentProtectionService dps = (DocumentProtectionService) SpringContext
				.getBean(DocumentProtectionService.class);
		DocumentProtection dp = new DocumentProtection();
		dp.setCondition(docClassConditionProtectionTable.getCondition());
		dp.setConditionType(docClassConditionProtectionTable.getConditionType());
		DocumentClass dc = new DocumentClass(
				Long.valueOf(docClassConditionProtectionTable.getDocClassId()));
		dp.setDocumentClass(dc);
		dp.setIsGroup(Boolean.valueOf(docClassConditionProtectionTable
				.getIsGroup()));
		dp.setProtector(docClassConditionProtectionTable.getProtector());
		dp.setUserId(docClassConditionProtectionTable.getUserId());
		return dp;
	}

	@Deprecated
	public long changeDocClassConditionProtection(
			DocClassConditionProtectionTable docClassConditionProtectionTable) {
		DocumentProtectionService dps = (DocumentProtectionService) SpringContext
				.getBean(DocumentProtectionService.class);
		DocumentProtection dp = buildDocumentProtection(docClassConditionProtectionTable);
		dps.updateDocumentProtection(dp);
		return dp.getId();
	}

	@Deprecated
	public boolean deleteDocClassConditionProtection(
			String docClassConditionProtectionId) {
		DocumentProtectionService dps = (DocumentProtectionService) SpringContext
				.getBean(DocumentProtectionService.class);
		dps.deleteDocumentProtection(Long.valueOf(docClassConditionProtectionId));
		return true;
	}
	
	@Deprecated 
	public int deleteDocClassConditionProtection(String resourceId, boolean isGroup) {
		DocumentProtectionService dps = (DocumentProtectionService) SpringContext
				.getBean(DocumentProtectionService.class);
		return dps.deleteByResource(resourceId,isGroup);	
	}

	@Deprecated
	public ArrayList GetDocClassConditionProtectionForUser(String userId,
			String isGroup, String docClassId) {
		DocumentProtectionService dps = (DocumentProtectionService) SpringContext
				.getBean(DocumentProtectionService.class);
		List<DocumentProtection> prots = dps.getDocumentProtectionForUser(userId,
				Boolean.valueOf(isGroup), Long.valueOf(docClassId));
		List<DocClassConditionProtectionTable> records = new ArrayList<DocClassConditionProtectionTable>();
		for (DocumentProtection documentProtection : prots) {
			DocClassConditionProtectionTable dcpt = new DocClassConditionProtectionTable(documentProtection);
			records.add(dcpt);
		}

		return (ArrayList) records;
	}

	@Deprecated
	public ArrayList GetAllDocClassConditionProtection(String docClassId) {
		DocumentProtectionService dps = (DocumentProtectionService) SpringContext
				.getBean(DocumentProtectionService.class);
		List<DocumentProtection> prots = dps.getDocumentProtection(Long.valueOf(docClassId));
		List<DocClassConditionProtectionTable> records = new ArrayList<DocClassConditionProtectionTable>();
		for (DocumentProtection documentProtection : prots) {
			DocClassConditionProtectionTable dcpt = new DocClassConditionProtectionTable(documentProtection);
			records.add(dcpt);
		}

		return (ArrayList) records;
	}

	///////////////// Document templates (DocumentTemplateTable) //////////////
	public long addDocumentTemplate(
			DocumentTemplateTable documentTemplateTable) {
		log.trace("******************** addDocumentTemplate( DocumentTemplateTable documentTemplateTable ) ********************");
		Session session = null;
		Transaction tx = null;
		try {
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			session.save(documentTemplateTable);
			session.flush();
			tx.commit();

			return documentTemplateTable.getId();

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
			return -1;
		}
	}

	/**
	 * Updates an existing template. Returns its id, or -1 on failure with the transaction rolled
	 * back.
	 */
	public long changeDocumentTemplate(
			DocumentTemplateTable documentTemplateTable) {
		log.trace("******************** changeDocumentTemplate( DocumentTemplateTable documentTemplateTable ) ********************");
		Session session = null;
		Transaction tx = null;
		try {
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();

			session.update(documentTemplateTable);

			session.flush();
			tx.commit();

			return documentTemplateTable.getId();

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
			return -1;
		}
	}

	/**
	 * Returns the templates attached to the process, or null when the query fails.
	 */
	public ArrayList GetAllDocumentTemplates(String processId) {
		log.trace("******************** GetAllDocumentTemplates( String processId ) ********************");
		Session session = null;
		Transaction tx = null;
		try {

			String sQuerry = "select z from DocumentTemplateTable as z where processId = (:processId)";
			log.info("sQuerry: " + sQuerry);
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			List<DocumentTemplateTable> records = (List<DocumentTemplateTable>) session
					.createQuery(sQuerry)
					.setParameter("processId", processId).list();

			session.flush();
			tx.commit();
			return (ArrayList) records;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
		return null;
	}

}
