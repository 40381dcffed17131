package com.talrarex.database;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.database.notifications.NotificationDefTable;
import com.valdador.pwfl.persistence.docclasses.DocClassDAO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class DBManagement {

	public static Logger log = Logger.getLogger(DBManagement.class);

	/**
	 * modyfikuje pozycje docClassa o Id z bazy danych (zmienia kolejnosc w
	 * liscie, w ktorej wystepuja wszystkie dostepne w obslugiwanym profilu
	 * docClassy)
	 */
	public boolean moveDocClassUp(Long nDocClassId) {

		log.trace("************** moveDocClassUp(Long nDocClassId) **************");

		Session session = null;
		Transaction transaction = null;

		boolean bSuccessMove = false;

		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			// pobranie docClassa kture ma zostac przesunieta w gore, aby
			// ustalic o docClass pozycji nizej ma ta zamienic sie
			DocClassTable docClassToMoveUp = (DocClassTable) session.get(DocClassTable.class, nDocClassId);

			String sHqlQuery1 = "select max(docClassOrderId) as maxOrderId from DocClassTable where docClassOrderId < :docClassOrderId_ToMoveUp ";

			Query query1 = session.createQuery(sHqlQuery1.toString());
			query1.setLong("docClassOrderId_ToMoveUp", docClassToMoveUp.getDocClassOrderId());

			Long nDocClassOrderId_ToMoveDown = (Long) query1.uniqueResult();

			if (nDocClassOrderId_ToMoveDown != null) {

				String sHqlQuery2 = "from DocClassTable where docClassOrderId = :docClassOrderId_ToMoveDown ";
				Query query2 = session.createQuery(sHqlQuery2.toString());
				query2.setLong("docClassOrderId_ToMoveDown", nDocClassOrderId_ToMoveDown);

				DocClassTable docClassToMoveDown = (DocClassTable) query2.uniqueResult();

				// zamiana miejscami
				docClassToMoveDown.setDocClassOrderId(docClassToMoveUp.getDocClassOrderId());
				docClassToMoveUp.setDocClassOrderId(nDocClassOrderId_ToMoveDown);

				session.update(docClassToMoveUp);
				session.update(docClassToMoveDown);

				bSuccessMove = true;
			}

			session.flush();
			transaction.commit();

		} catch (Exception e) {
			bSuccessMove = false;
			log.error(e.getMessage(), e);
			try {
				transaction.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
		return bSuccessMove;
	}

	/**
	 * pobiera listê docClassów
	 * 
	 * @deprecated see {@link DocClassDAO#getAllDocClasses()}
	 */
	@Deprecated
	public ArrayList<DocClassTable> GetAllDocClasses() {
		return DocClassDAO.getAllDocClasses();
	}

	public ArrayList GetAllDocClassesForDirectory(String directoryId) {
		log.trace("******************** GetAllDocClassesForDirectory( String directoryId ) ********************");
		Session session = null;
		Transaction tx = null;
		try {
			String sQuerry = "select z from DocClassTable as z WHERE docClassDirectoryId = '" + directoryId + "'";
			log.info("sQuerry: " + sQuerry);
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			List<DocClassTable> records = session.createQuery(sQuerry).list();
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
			return null;
		}
	}

	/**
	 * pobiera docClass
	 * 
	 * @deprecated see {@link DocClassDAO#getDocClass(String)}
	 */
	@Deprecated
	public static DocClassTable getDocClass(String id) {
		return DocClassDAO.getDocClass(id);
	}

	public Long getMaxOrderDocClass() {
		log.trace("******************** getMaxOrderDocClass() ********************");
		Long id = null;
		Session session = null;
		Transaction tx = null;
		try {
			String sQuerry = "select max(z.docClassOrderId) from DocClassTable as z ";
			log.info("sQuerry: " + sQuerry);
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			List<Long> records = session.createQuery(sQuerry).list();
			if (records.size() > 0) {
				id = records.get(0);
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

	public DocClassTable getPrevOrderDocClass(String orderId) {

		log.trace("******************** getPrevOrderDocClass( String orderId ) ********************");

		Long id = null;
		Session session = null;
		Transaction tx = null;
		try {
			String sQuerry = "select max(z.docClassOrderId) from DocClassTable as z " + "where docClassOrderId < '"
					+ orderId + "'";
			log.info("sQuerry: " + sQuerry);
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			List<Long> records = session.createQuery(sQuerry).list();
			if (records.size() > 0) {
				id = records.get(0);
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

		if (id != null) {
			return getDocClassByOrderId(id.toString());
		}
		return null;

	}

	public DocClassTable getDocClassByOrderId(String orderId) {
		log.trace("******************** getDocClassByOrderId( String orderId ) ********************");
		DocClassTable docClassTable = null;
		Session session = null;
		Transaction tx = null;
		try {
			String sQuerry = "select z from DocClassTable as z where docClassOrderId = '" + orderId + "'";
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			List<DocClassTable> records = session.createQuery(sQuerry).list();
			if (records.size() > 0) {
				docClassTable = records.get(0);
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
		return docClassTable;
	}

	public DocClassTable getDocClassByName(String sDocClassName) {
		log.trace("******************** getDocClassByName( String sDocClassName ) ********************");
		DocClassTable docClassTable = null;
		Session session = null;
		Transaction tx = null;
		try {

			session = HibernateUtil.getSession();
			tx = session.beginTransaction();

			String sQuerry = "select z from DocClassTable as z where  ";

			Query query = session.createQuery(sQuerry + " docClassName = (:docClassName)");
			query.setParameter("docClassName", sDocClassName);
			List<DocClassTable> records = query.list();
			if (records.size() > 0) {
				docClassTable = records.get(0);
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
		return docClassTable;
	}

	public List<Map<String, Object>> getAllPositionsList(boolean bExport, String sOrderBy, int iOffset, int iPageSize) {
		log.trace("******************** getAllPositionsList() ********************");
		try {
			Map<String, Type> scalars = new HashMap<String, Type>();

			String selectStatement = "select ";
			selectStatement += "pos.id as id, pos.positionname as name, pos.positionsymbol as symbol, ";
			scalars.put("id", StandardBasicTypes.LONG);
			scalars.put("name", StandardBasicTypes.STRING);
			scalars.put("symbol", StandardBasicTypes.STRING);
			selectStatement += "hp.id as hpId, hp.positionsymbol as hpSymbol, hp.positionname as hpName, ";
			scalars.put("hpId", StandardBasicTypes.LONG);
			scalars.put("hpSymbol", StandardBasicTypes.STRING);
			scalars.put("hpName", StandardBasicTypes.STRING);
			selectStatement += "ou.id as ouId, ou.organizationalunitsymbol as ouSymbol, ou.organizationalunitname as ouName ";
			scalars.put("ouId", StandardBasicTypes.LONG);
			scalars.put("ouSymbol", StandardBasicTypes.STRING);
			scalars.put("ouName", StandardBasicTypes.STRING);

			String fromStatement = "from pm_positions pos left outer join pm_positions hp on ";
			fromStatement += "(pos.higherpositionid = " + NativeDatabase.getImplementation().convertedToCharStatement("hp.id")
					+ ") ";
			fromStatement += "left outer join pm_organizationalunits ou on ";
			fromStatement += "(pos.organizationalunitid = "
					+ NativeDatabase.getImplementation().convertedToCharStatement("ou.id") + ") ";

			String sQuerry = selectStatement + fromStatement + sOrderBy;

			SimpleQuery posSQ = new SimpleQuery(sQuerry, scalars);
			List<Map<String, Object>> usersResultList = null;
			if (false == bExport) {

				usersResultList = posSQ.list(iOffset, iPageSize);
			} else {
				usersResultList = posSQ.list(-1, -1);
			}
			return usersResultList;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	public int getCountPositionsByParams(String positionName, String positionSymbol,
			ArrayList<String> positionHigherPositionIds, ArrayList<String> positionOrganizationalUnitIds) {
		log.trace("******************** GetCountPositionsByParams( String positionName, String positionSymbol, ArrayList<String> positionHigherPositionIds, ArrayList<String> positionOrganizationalUnitIds ) ********************");
		Session session = null;
		Transaction tx = null;
		try {

			ArrayList<String> sQuerryWhere = new ArrayList();
			Map<String, String> queryParams = new HashMap<String, String>();

			if (positionName != null && positionName.trim().compareToIgnoreCase("") != 0) {
				positionName = positionName.trim();

				if (positionName.startsWith("*") && positionName.endsWith("*")) {
					positionName = positionName.replaceAll("\\*", "");
					positionName = "%" + positionName.toUpperCase() + "%";
					sQuerryWhere.add("upper(pos.positionname) LIKE :positionName");
				} else if (positionName.startsWith("*")) {
					positionName = positionName.replaceAll("\\*", "");
					positionName = "%" + positionName.toUpperCase();
					sQuerryWhere.add("upper(pos.positionname) LIKE :positionName");
				} else if (positionName.endsWith("*")) {
					positionName = positionName.replaceAll("\\*", "");
					positionName = positionName.toUpperCase() + "%";
					sQuerryWhere.add("upper(pos.positionname) LIKE :positionName");
				} else {
					positionName = positionName.replaceAll("\\*", "");
					positionName = positionName.toUpperCase();
					sQuerryWhere.add("upper(pos.positionname) = :positionName");
				}
				queryParams.put("positionName", positionName);

			}

			if (positionSymbol != null && positionSymbol.trim().compareToIgnoreCase("") != 0) {

				positionSymbol = positionSymbol.trim();

				if (positionSymbol.startsWith("*") && positionSymbol.endsWith("*")) {
					positionSymbol = positionSymbol.replaceAll("\\*", "");
					positionSymbol = "%" + positionSymbol.toUpperCase() + "%";
					sQuerryWhere.add("upper(pos.positionsymbol) LIKE :positionSymbol");
				} else if (positionSymbol.startsWith("*")) {
					positionSymbol = positionSymbol.replaceAll("\\*", "");
					positionSymbol = "%" + positionSymbol.toUpperCase();
					sQuerryWhere.add("upper(pos.positionsymbol) LIKE :positionSymbol");
				} else if (positionSymbol.endsWith("*")) {
					positionSymbol = positionSymbol.replaceAll("\\*", "");
					positionSymbol = positionSymbol.toUpperCase() + "%";
					sQuerryWhere.add("upper(pos.positionsymbol) LIKE :positionSymbol");
				} else {
					positionSymbol = positionSymbol.replaceAll("\\*", "");
					positionSymbol = positionSymbol.toUpperCase();
					sQuerryWhere.add("upper(pos.positionsymbol) = :positionSymbol");
				}
				queryParams.put("positionSymbol", positionSymbol);

			}

			if (positionHigherPositionIds != null && positionHigherPositionIds.size() > 0) {
				String tmp = "(";
				for (int i = 0; i < positionHigherPositionIds.size(); i++) {

					if (i != positionHigherPositionIds.size() - 1) {
						tmp += NativeDatabase.getImplementation().convertedToCharStatement("hp.id") + " = :hpId"
								+ i + " or ";
					} else {
						tmp += NativeDatabase.getImplementation().convertedToCharStatement("hp.id") + " = :hpId"
								+ i;
					}
					queryParams.put("hpId" + i, positionHigherPositionIds.get(i));
				}
				tmp += ")";
				sQuerryWhere.add(tmp);

			}

			if (positionOrganizationalUnitIds != null && positionOrganizationalUnitIds.size() > 0) {
				String tmp = "(";
				for (int i = 0; i < positionOrganizationalUnitIds.size(); i++) {

					if (i != positionOrganizationalUnitIds.size() - 1) {
						tmp += NativeDatabase.getImplementation().convertedToCharStatement("ou.id") + " = :ouId"
								+ i + " or ";
					} else {
						tmp += NativeDatabase.getImplementation().convertedToCharStatement("ou.id") + " = :ouId"
								+ i;
					}
					queryParams.put("ouId" + i, positionOrganizationalUnitIds.get(i));
				}
				tmp += ")";
				sQuerryWhere.add(tmp);

			}
			String selectStatement = "select count(*) as count ";

			String fromStatement = "from pm_positions pos left outer join pm_positions hp on ";
			fromStatement += "(pos.higherpositionid = " + NativeDatabase.getImplementation().convertedToCharStatement("hp.id")
					+ ") ";
			fromStatement += "left outer join pm_organizationalunits ou on ";
			fromStatement += "(pos.organizationalunitid = "
					+ NativeDatabase.getImplementation().convertedToCharStatement("ou.id") + ") ";

			String sQuerry = selectStatement + fromStatement;

			if (sQuerryWhere != null && sQuerryWhere.size() > 0) {

				sQuerry += "where ";

				for (int i = 0; i < sQuerryWhere.size(); i++) {

					if (i != sQuerryWhere.size() - 1) {
						sQuerry += sQuerryWhere.get(i) + " and ";
					} else {
						sQuerry += sQuerryWhere.get(i) + " ";
					}
				}
			}

			log.info("sQuerry: " + sQuerry);
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			Query query = session.createSQLQuery(sQuerry).addScalar("count", StandardBasicTypes.INTEGER);
			for (Map.Entry<String, String> param : queryParams.entrySet()) {
				query.setParameter(param.getKey(), param.getValue());
			}
			int count = (Integer) query.uniqueResult();
			session.flush();
			tx.commit();

			log.info("cunt: " + count);

			return count;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (tx != null) {
				try {
					tx.rollback();
				} catch (HibernateException he) {
					log.error(he.getMessage(), he);
				}
			}

			return 0;
		}
	}

	public long addNotificationDef(NotificationDefTable notificationDefTable) {
		log.trace("******************** addNotificationDef( NotificationDefTable notificationDefTable ) ********************");
		Session session = null;
		Transaction tx = null;
		try {
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			session.save(notificationDefTable);
			long id = notificationDefTable.getId();
			session.flush();
			tx.commit();
			return id;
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

	public long changeNotificationDef(NotificationDefTable notificationDefTable) {
		log.trace("******************** changeNotificationDef( NotificationDefTable notificationDefTable ) ********************");
		Session session = null;
		Transaction tx = null;
		try {
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			session.merge(notificationDefTable);
			session.flush();
			tx.commit();
			return notificationDefTable.getId();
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

	public ArrayList<NotificationDefTable> GetAllNotificationDefs() {
		log.trace("******************** GetAllNotificationDefs() ********************");
		Session session = null;
		Transaction tx = null;
		try {
			String sQuerry = "select z from NotificationDefTable as z ORDER BY name ";
			log.info("sQuerry: " + sQuerry);
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			List<NotificationDefTable> records = session.createQuery(sQuerry).list();
			log.info("size: " + records.size());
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
			return null;
		}
	}

	public NotificationDefTable getNotificationDefById(String notificationDefId) {

		log.trace("******************** getNotificationDefById( String notificationDefId ) ********************");

		Session session = null;
		Transaction tx = null;
		NotificationDefTable notificationDefTable = null;
		try {
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			notificationDefTable = (NotificationDefTable) session.get(NotificationDefTable.class, new Long(notificationDefId));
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
		return notificationDefTable;
	}

	public ArrayList<NotificationDefTable> getNotificationDefByProcessDefId(String processDefId) {
		log.trace("******************** getNotificationDefByProcessDefId( String processDefId ) ********************");
		Session session = null;
		Transaction tx = null;
		try {
			String sQuerry = "select DISTINCT z.notificationDefId from NotificationProcActTable as z where processDefId = :processDefId";
			log.info("sQuerry: " + sQuerry);
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			Query query = session.createQuery(sQuerry);
			query.setParameter("processDefId", processDefId);
			List<String> records = query.list();
			log.info("size: " + records.size());
			String notificationDefIds = "";

			for (int i = 0; i < records.size(); i++) {

				if (i == records.size() - 1) {
					notificationDefIds += records.get(i);
				} else {
					notificationDefIds += records.get(i) + ", ";
				}

			}

			List<NotificationDefTable> records2 = new ArrayList();
			if (!notificationDefIds.equals("")) {

				String sQuerry2 = "select z from NotificationDefTable as z ";
				sQuerry2 += "  WHERE z.id IN (" + notificationDefIds + ") ";

				log.info("sQuerry2: " + sQuerry2);
				records2 = session.createQuery(sQuerry2).list();
				log.info("size:" + records2.size());
			}
			session.flush();
			tx.commit();
			return (ArrayList) records2;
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

	public ArrayList<NotificationDefTable> getNotificationDefByProcessDefIdAndActivityDefId(String processDefId,
			String activityDefId) {
		log.trace("******************** getNotificationDefByProcessDefIdAndActivityDefId( String processDefId, String activityDefId ) ********************");
		Session session = null;
		Transaction tx = null;
		try {
			String sQuerry = "select DISTINCT z.notificationDefId from NotificationProcActTable as z where processDefId = :processDefId ";

			if (activityDefId == null) {
				sQuerry += "and (activityDefId = '' or activityDefId is null)";
			} else {
				sQuerry += "and activityDefId = :activityDefId";
			}

			log.info("sQuerry: " + sQuerry);
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			Query query = session.createQuery(sQuerry);
			query.setParameter("processDefId", processDefId);
			if (activityDefId != null) {
				query.setParameter("activityDefId", activityDefId);
			}
			List<String> records = query.list();
			log.info("size: " + records.size());
			List<NotificationDefTable> records2 = null;
			if (records.size() > 0) {
				String notificationDefIds = "";

				for (int i = 0; i < records.size(); i++) {

					if (i == records.size() - 1) {
						notificationDefIds += records.get(i);
					} else {
						notificationDefIds += records.get(i) + ", ";
					}

				}

				String sQuerry2 = "select z from NotificationDefTable as z " + "WHERE z.id IN (" + notificationDefIds+ ") ";
				log.info("sQuerry2: " + sQuerry2);
				records2 = session.createQuery(sQuerry2).list();
				log.info("size: " + records2.size());
			}

			session.flush();
			tx.commit();
			return (ArrayList) records2;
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

}
