package com.talrarex.database;

import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.workflow.view.AdvanceProcessSearcher;
import com.valdador.pwfl.workflow.view.AdvanceProcessSearcherContractorsFeature;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class DBManagement {
	public static Logger log = Logger.getLogger(DBManagement.class);

	@SuppressWarnings({ "unchecked" })
	public DocumentTemplateTable getDocumentTemplate(String id) {
		log.trace("******************** getDocumentTemplate( String id ) ********************");
		DocumentTemplateTable documentTemplateTable = null;
		Session session = null;
		Transaction tx = null;
		try {
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			documentTemplateTable = (DocumentTemplateTable) session.get(
					DocumentTemplateTable.class, new Long(id));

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

		return documentTemplateTable;
	}

	@SuppressWarnings("unchecked")
	public DocumentTemplateTable getDocumentTemplateByName(String name) {
		log.trace("******************** getDocumentTemplateByName( String name ) ********************");
		DocumentTemplateTable documentTemplateTable = null;
		Session session = null;
		Transaction tx = null;
		try {
			String sQuerry = "select z from DocumentTemplateTable as z where ";
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();

			Query query = session.createQuery(sQuerry
					+ " templateName = (:templateName)");
			query.setParameter("templateName", name);

			List<DocumentTemplateTable> records = query.list();
			if (records.size() > 0) {
				documentTemplateTable = records.get(0);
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

		return documentTemplateTable;
	}

	public void deleteDocumentTemplate(String id) {
		log.trace("******************** deleteDocumentTemplate( String id ) ********************");
		Session session = null;
		Transaction tx = null;
		try {
			String sQuerry = "select z from DocumentTemplateTable as z where id = :id";
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();

			Query query = session.createQuery(sQuerry);
			query.setParameter("id", new Long(id));
			List<DocumentTemplateTable> records = query.list();
			for (DocumentTemplateTable documentTemplateTable : records) {
				session.delete(documentTemplateTable);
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

	}

	public long addDomain(DomainTable domainTable) {
		log.trace("******************** addDomain( DomainTable domainTable ) ********************");
		Session session = null;
		Transaction tx = null;
		try {
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();

			session.save(domainTable);

			session.flush();
			tx.commit();
			return domainTable.getId();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
		return -1;
	}

	public long changeDomain(DomainTable domainTable) {
		log.trace("******************** changeDomain( DomainTable domainTable ) ********************");
		Session session = null;
		Transaction tx = null;
		try {
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();

			session.update(domainTable);

			session.flush();
			tx.commit();
			return domainTable.getId();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	public ArrayList GetAllDomains() {
		log.trace("******************** GetAllDomains() ********************");
		Session session = null;
		Transaction tx = null;
		try {
			String sQuerry = "select z from DomainTable as z ";
			log.info("sQuerry: " + sQuerry);
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();

			List<DomainTable> records = session.createQuery(sQuerry).list();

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

	@SuppressWarnings("unchecked")
	public DomainTable getDomain(String id) {
		log.trace("******************** getDomain( String id ) ********************");
		DomainTable domainTable = null;
		Session session = null;
		Transaction tx = null;
		try {
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			domainTable = (DomainTable) session.get(DomainTable.class,
					new Long(id));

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

		return domainTable;
	}

	public DomainTable getDomainByName(String domainName) {
		log.trace("******************** getDomainByName( String domainName ) ********************");
		DomainTable domainTable = null;
		Session session = null;
		Transaction tx = null;
		try {
			domainName = domainName.toUpperCase();
			String sQuerry = "select z from DomainTable as z where upper(domainName) = :domainName";
			session = HibernateUtil.getSession();

			tx = session.beginTransaction();

			Query query = session.createQuery(sQuerry);
			query.setParameter("domainName", domainName);
			List<DomainTable> records = query.list();
			if (records.size() > 0) {
				domainTable = records.get(0);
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

		return domainTable;
	}

	public DomainTable getDomainBySpnego(String domainSpnego) {
		log.trace("******************** getDomainByName( String domainName ) ********************");
		DomainTable domainTable = null;
		Session session = null;
		Transaction tx = null;
		try {
			domainSpnego = domainSpnego.toUpperCase();
			String sQuerry = "select z from DomainTable as z where upper(domainSpnego) = :domainSpnego";
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();

			Query query = session.createQuery(sQuerry);
			query.setParameter("domainSpnego", domainSpnego);
			List<DomainTable> records = query.list();
			if (records.size() > 0) {
				domainTable = records.get(0);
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

		return domainTable;
	}

	public void deleteDomain(String id) {
		log.trace("******************** deleteDomain( String id ) ********************");
		Session session = null;
		Transaction tx = null;
		try {
			String sQuerry = "select z from DomainTable as z where id = :id";
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();

			Query query = session.createQuery(sQuerry);
			query.setParameter("id", new Long(id));
			List<DomainTable> records = query.list();
			for (DomainTable domainTable : records) {
				session.delete(domainTable);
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
	}

	/** *****************************************************************************************************
	 * *****************************************************************************************************
	 * **************************** Advance search
	 * ****************************************************
	 * *****************************************************************************************************
	 * **************************************************************************************************** */
	// Saves a new advance search variable; returns its id or -1 on failure
	public long addAdvanceSearchVariable(
			AdvanceSearchVariableTable advanceSearchVariableTable) {
		log.trace("******************** addAdvanceSearchVariable( AdvanceSearchVariableTable advanceSearchVariableTable ) ********************");
		Session session = null;
		Transaction tx = null;
		try {
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();

			session.save(advanceSearchVariableTable);

			session.flush();
			tx.commit();
			return advanceSearchVariableTable.getId();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
		return -1;
	}

	// Updates an existing advance search variable; returns its id or -1 on failure
	public long changeAdvanceSearchVariable(
			AdvanceSearchVariableTable advanceSearchVariableTable) {
		log.trace("******************** changeAdvanceSearchVariable( AdvanceSearchVariableTable advanceSearchVariableTable ) ********************");
		Session session = null;
		Transaction tx = null;
		try {
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();

			session.update(advanceSearchVariableTable);

			session.flush();
			tx.commit();
			return advanceSearchVariableTable.getId();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
		return -1;
	}

	// returns all variables in advance search view defined by viewid
	public ArrayList<AdvanceSearchVariableTable> GetAllAdvanceSearchVariableInView(
			String sViewId) {
		return CoreTools.getAllAdvanceSearchVariableInView(sViewId);
	}

	@SuppressWarnings("unchecked")
	public AdvanceSearchVariableTable getAdvanceSearchVariable(String id) {
		log.trace("******************** getAdvanceSearchVariable( String id ) ********************");
		AdvanceSearchVariableTable advanceSearchVariableTable = null;
		Session session = null;
		Transaction tx = null;
		try {
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			advanceSearchVariableTable = (AdvanceSearchVariableTable) session
					.get(AdvanceSearchVariableTable.class, new Long(id));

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

		return advanceSearchVariableTable;
	}

	public AdvanceSearchVariableTable getAdvanceSearchVariableByNameAndViewId(
			String name, String viewId) {
		return CoreTools.getAdvanceSearchVariableByNameAndViewId(name, viewId);
	}

	public void deleteAdvanceSearchVariableForView(final String viewId) {
		log.trace("******************** deleteAdvanceSearchVariableForView( String viewId ) ********************");
		inTransaction(new SessionAwareTransactionCallbackWithoutResult() {
			@Override
			public void doWithSession(Session session) {
				String sQuerry = "select z from AdvanceSearchVariableTable as z where viewid = '"
						+ viewId + "'";
				List<AdvanceSearchVariableTable> records = session.createQuery(
						sQuerry).list();
				for (AdvanceSearchVariableTable advanceSearchVariableTable : records) {
					session.delete(advanceSearchVariableTable);
				}

				session.flush();
			}
		});
	}

	// Deletes document with documentId and docClassId from archive
	// Return values:
	// - 0 - Ok
	// - -1 - document not found
	public int DeleteDocumentFromArchive(HttpServletRequest request,
			String docClassId, String documentId) {
		log.info("DeleteDocumentFromArchive(" + docClassId + "," + documentId
				+ ")");
		DocumentData document = GetDocument(docClassId, documentId);
		if (document == null) {
			log.info("Document = null; return");
			return -1;
		}
		if (docClassId == null || !docClassId.matches("\\d+")) {
			log.info("Invalid docClassId: " + docClassId + "; return");
			return -1;
		}
		// delete document
		String sIndecesTable = "pm_idx000" + docClassId;
		String sQuerry = "delete from " + sIndecesTable + " where id = ?";
		Connection con = null;
		PreparedStatement st = null;
		try {
			con = ConnectToDB();
			if (!con.isClosed()) {
				st = con.prepareStatement(sQuerry);
				st.setString(1, documentId);
				ResultSet rs = null;
				log.info("Querry: " + sQuerry);
				st.execute();
				log.info("End Querry");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
			}
			DBManagement.CloseConnection(con);
		}
		ArrayList alAllProcessToChange = new ArrayList();
		for (int j = 0; j < alAllProcessToChange.size(); j++) {
			// delete fileId from specified process
			String sProcessId = (String) alAllProcessToChange.get(j);
			ArrayList alFileIDs = new ArrayList<String>();
			alFileIDs.add(new Long(document.getLFileId()).toString());
			Tools.DeleteFileIdsFromProcess(request, alFileIDs, sProcessId);
		}
		// Delete file from disk
		Long LFileId = new Long(document.getLFileId());
		FilesManager fm = new FilesManager();
		Files file = fm.GetFile(LFileId);
		IndexFiles.deleteFile(getDocClass(docClassId).getDocClassIndexPath(),
				String.valueOf(LFileId));
		File f = new File(file.getPath() + file.getName());
		f.delete();
		fm.deleteFile(file);
		log.info("DeleteDocumentFromArchive(" + docClassId + "," + documentId
				+ ") OK");
		return 0;
	}

	public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(
			AdvanceVariableForm[] searchVariable, String sUserName, int limit,
			int offset, int iSortOrderType, String sSortColumnName,
			Vector vCountQuery, boolean checkRights) {
		return AdavanceProcessSearch(searchVariable,
				sUserName,
				limit,
				offset,
				iSortOrderType,
				sSortColumnName,
				vCountQuery,
				checkRights,
				false,
				null,
				null);
	}

	public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(
			AdvanceVariableForm[] searchVariable, String sUserName, int limit,
			int offset, int iSortOrderType, String sSortColumnName,
			Vector vCountQuery, boolean checkRights, boolean isExport) {
		return AdavanceProcessSearch(searchVariable,
				sUserName,
				limit,
				offset,
				iSortOrderType,
				sSortColumnName,
				vCountQuery,
				checkRights,
				false,
				null,
				null);
	}

	public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(
			AdvanceVariableForm[] searchVariable, String sUserName, int limit,
			int offset, int iSortOrderType, String sSortColumnName,
			Vector vCountQuery, boolean checkRights, HttpServletRequest request) {
		return AdavanceProcessSearch(searchVariable,
				sUserName,
				limit,
				offset,
				iSortOrderType,
				sSortColumnName,
				vCountQuery,
				checkRights,
				false,
				request,
				null);
	}

	public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(
			AdvanceVariableForm[] searchVariable, String sUserName, int limit,
			int offset, int iSortOrderType, String sSortColumnName,
			Vector vCountQuery, boolean checkRights, HttpServletRequest request, Long viewId) {
		return AdavanceProcessSearch(searchVariable,
				sUserName,
				limit,
				offset,
				iSortOrderType,
				sSortColumnName,
				vCountQuery,
				checkRights,
				false,
				request,
				viewId);
	}

	public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(
			AdvanceVariableForm[] searchVariable, String sUserName, int limit,
			int offset, int iSortOrderType, String sSortColumnName,
			Vector vCountQuery, boolean checkRights, boolean isExport,
			HttpServletRequest request) {
		return AdavanceProcessSearch(searchVariable,
				sUserName,
				limit,
				offset,
				iSortOrderType,
				sSortColumnName,
				vCountQuery,
				checkRights,
				false,
				request,
				false,
				false,
				null);
	}

	public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(
			AdvanceVariableForm[] searchVariable, String sUserName, int limit,
			int offset, int iSortOrderType, String sSortColumnName,
			Vector vCountQuery, boolean checkRights, boolean isExport,
			HttpServletRequest request, Long viewId) {
		return AdavanceProcessSearch(searchVariable,
				sUserName,
				limit,
				offset,
				iSortOrderType,
				sSortColumnName,
				vCountQuery,
				checkRights,
				false,
				request,
				false,
				false,
				viewId);
	}

	// Returns AdvanceSearchResult list for the values in searchVariable
	// vQuery - first item is count query and second is query -> used in
	// paging
	public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(
			AdvanceVariableForm[] searchVariable, String sUserName, int limit,
			int offset, int iSortOrderType, String sSortColumnName,
			Vector vQuery, boolean checkRights, boolean isExport,
			HttpServletRequest request, boolean onlyCount, boolean onlyQuery) {
		return AdavanceProcessSearch(searchVariable,
				sUserName,
				limit,
				offset,
				iSortOrderType,
				sSortColumnName,
				vQuery,
				checkRights,
				isExport,
				request,
				onlyCount,
				onlyQuery,
				true,
				null);
	}

	// Returns AdvanceSearchResult list for the values in searchVariable
	// vQuery - first item is count query and second is query -> used in
	// paging
	public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(
			AdvanceVariableForm[] searchVariable, String sUserName, int limit,
			int offset, int iSortOrderType, String sSortColumnName,
			Vector vQuery, boolean checkRights, boolean isExport,
			HttpServletRequest request, boolean onlyCount, boolean onlyQuery,
			Long viewId) {
		return AdavanceProcessSearch(searchVariable,
				sUserName,
				limit,
				offset,
				iSortOrderType,
				sSortColumnName,
				vQuery,
				checkRights,
				isExport,
				request,
				onlyCount,
				onlyQuery,
				true,
				viewId);
	}

	// Returns AdvanceSearchResult list for the values in searchVariable
	// vQuery - first item is count query and second is query -> used in
	// paging
	public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(
			AdvanceVariableForm[] searchVariable, String sUserName, int limit,
			int offset, int iSortOrderType, String sSortColumnName,
			Vector vQuery, boolean checkRights, boolean isExport,
			HttpServletRequest request, boolean onlyCount, boolean onlyQuery,
			boolean bSortResults) {
		return AdavanceProcessSearch(searchVariable,
				sUserName,
				limit,
				offset,
				iSortOrderType,
				sSortColumnName,
				vQuery,
				checkRights,
				isExport,
				request,
				onlyCount,
				onlyQuery,
				bSortResults,
				null);
	}

	// Returns AdvanceSearchResult list for the values in searchVariable
	// vQuery - first item is count query and second is query -> used in
	// paging
	public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(
			AdvanceVariableForm[] searchVariable, String sUserName, int limit,
			int offset, int iSortOrderType, String sSortColumnName,
			Vector vQuery, boolean checkRights, boolean isExport,
			HttpServletRequest request, boolean onlyCount, boolean onlyQuery,
			boolean bSortResults, Long viewId) {

		Boolean advancedSearch = SystemProperties
				.getBoolean(DefinedSystemParameter.ADVANCED_SEARCH);
		if (!advancedSearch) {
			return AdvanceProcessSearcher.search(searchVariable,
					sUserName,
					limit,
					offset,
					iSortOrderType,
					sSortColumnName,
					vQuery,
					checkRights,
					isExport,
					onlyCount,
					onlyQuery,
					bSortResults,
					viewId);
		} else {
			return AdvanceProcessSearcherContractorsFeature.search(searchVariable,
					sUserName,
					limit,
					offset,
					iSortOrderType,
					sSortColumnName,
					vQuery,
					checkRights,
					isExport,
					onlyCount,
					onlyQuery,
					bSortResults,
					viewId);
		}
	}

	private boolean shouldAddSubflow(String subFlowId, List<String> usedProcessVariables) {
		WorkflowProcess subWorkflowProcess = SharkFunctions.getWorkflowProcessByDefId(subFlowId);
		DataFields subDataFields = subWorkflowProcess.getDataFields();
		for (String variableId : usedProcessVariables) {
			if (subDataFields.getDataField(variableId) == null) {
				return false;
			}
		}
		return true;
	}

	public String getAdavanceProcessSearchQuery(
			AdvanceVariableForm[] searchVariable, String sUserName) {
		return getAdavanceProcessSearchQuery(searchVariable, sUserName, true);
	}

	public String getAdavanceProcessSearchQuery(
			AdvanceVariableForm[] searchVariable, String sUserName,
			boolean bSortResults) {
		Vector vQuery = new Vector();

		AdavanceProcessSearch(searchVariable,
				sUserName,
				0,
				0,
				0,
				"",
				vQuery,
				false,
				false,
				null,
				false,
				true,
				bSortResults,
				null);
		String sQuery = (String) vQuery.get(1);
		return sQuery;
	}

	public int getSizeAdavanceProcessSearch(
			AdvanceVariableForm[] searchVariable, String sUserName) {
		Vector vQuery = new Vector();
		AdavanceProcessSearch(searchVariable,
				sUserName,
				0,
				0,
				0,
				"",
				vQuery,
				false,
				false,
				null,
				true,
				false,
				null);
		String sCountQuery = (String) vQuery.get(0);

		int count = CoreTools.getSizeAdavanceProcessSearch(sCountQuery);
		return count;
	}

	public int getSizeAdavanceProcessSearch(
			AdvanceVariableForm[] searchVariable, String sUserName,
			String sCountQuery) {
		return CoreTools.getSizeAdavanceProcessSearch(sCountQuery);
	}

	// Use the variant with the boolean checkRights parameter instead.
	@Deprecated
	public String GetQueryForUserView(AdvanceVariableForm[] searchVariable,
			String sUserName, int limit, int offset, int iSortOrderType,
			String sSortColumnName, Vector vCountQuery) {
		return GetQueryForUserView(searchVariable,
				sUserName,
				limit,
				offset,
				iSortOrderType,
				sSortColumnName,
				vCountQuery,
				false);
	}

}
