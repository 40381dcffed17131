package com.talrarex.database;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Data-access helpers for reports, report sharing and document-class indexes. Most methods open
 * their own Hibernate session and transaction; on failure they log, roll back and return a
 * sentinel such as null, -1 or false instead of throwing.
 */
public class DBManagement {

    public static Logger log = Logger.getLogger(DBManagement.class);

    /**
     * Deletes the report with the given id together with its search view, variables and shares,
     * all in one transaction. Translation caches are invalidated as each element is removed.
     * Errors are logged and rolled back, not thrown.
     */
    public void deleteReport(String id) {
        log.trace("******************** deleteReport( String id ) ********************");
        Session session = null;
        Transaction tx = null;
        try {

            String sQuerry = "select z from ReportsTable as z where id = :id";
            String deleteView = "delete from UserSearchViewTable where source = 'SQLQuery' and id = ";

            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            List<ReportsTable> records = (List<ReportsTable>) session.createQuery(sQuerry).setString("id", id).list();
            for (ReportsTable table : records) {
                if (table.getViewId() != null) {
                    // delete UserSearchViewTable data
                    Query qView = session.createQuery(deleteView + table.getViewId().toString());
                    qView.executeUpdate();
                    ((ConfigElementTranslationsCache) SpringContext.getBean(ConfigElementTranslationsCache.class))
                            .invalidateTranslations(TranslatedConfigElementType.VIEW, table.getViewId());
                }
                // skasowanie powiazanych zmiennych
                Query qVar = session.createQuery("select z from ReportVariableTable as z where reportid = '" + table.getId().toString() + "'");
                List<ReportVariableTable> variables = (List<ReportVariableTable>) qVar.list();
                for (ReportVariableTable t : variables) {
                    // Dependent variable and share rows are deleted before the report row itself.
                    session.delete(t);
                }
                // skasowanie powiazanych udostepnien
                Query qProt = session.createQuery("select z from ReportsProtectionTable as z where reportid = '" + table.getId().toString() + "'");
                List<ReportsProtectionTable> protections = (List<ReportsProtectionTable>) qProt.list();
                for (ReportsProtectionTable t : protections) {
                    session.delete(t);
                }
                session.delete(table);
                ((ConfigElementTranslationsCache) SpringContext.getBean(ConfigElementTranslationsCache.class))
                        .invalidateTranslations(TranslatedConfigElementType.REPORT, table.getId());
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

    /**
     * Removes only the report's variables and leaves the report itself in place. An unknown id
     * deletes nothing.
     */
    public void deleteReportVariables(String reportid) {
        log.trace("******************** deleteReportVariables( String reportid ) ********************");
        Session session = null;
        Transaction tx = null;
        try {

            String sQuerry = "select z from ReportsTable as z where id = :id";

            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            List<ReportsTable> records = (List<ReportsTable>) session.createQuery(sQuerry).setString("id", reportid).list();
            for (ReportsTable table : records) {
                // skasowanie powiazanych zmiennych
                Query qVar = session.createQuery("select z from ReportVariableTable as z where reportid = '" + table.getId().toString() + "'");
                List<ReportVariableTable> variables = (List<ReportVariableTable>) qVar.list();
                for (ReportVariableTable t : variables) {
                    session.delete(t);
                }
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

    /**
     * Variables of a report, ordered by id. Returns null on any failure, so an empty list means
     * the report has no variables.
     */
    public List<ReportVariableTable> GetAllVariableInReport(String sReportId) {
        log.trace("******************** GetAllVariableInReport( String sReportId ) ********************");
        try {
            List<ReportVariableTable> records = TransactionWrapper.get().doInHibernateTransaction(session -> {
                String sQuerry = "select z from ReportVariableTable as z where reportid = :reportid order by id";
                log.info("sQuerry: " + sQuerry);
                return session.createQuery(sQuerry).setString("reportid", sReportId).list();
            });
            return records;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public List<ReportListVariableValueTable> GetAllListVariableValues(Long lVariableId) {
        log.trace("******************** GetAllListVariableValues( Long sVariableId ) ********************");
        Session session = null;
        Transaction tx = null;
        try {
            // The Long is concatenated into the query, so a null id produces "variableId = null",
            // which matches no rows.
            String sQuerry = "select z from ReportListVariableValueTable as z where variableId = " + lVariableId + " order by id";
            log.info("sQuerry: " + sQuerry);

            session = HibernateUtil.getSession();
            tx = session.beginTransaction();

            List<ReportListVariableValueTable> records = (List<ReportListVariableValueTable>) session.createQuery(sQuerry).list();
            session.flush();
            tx.commit();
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
     * Returns the user's own jasper reports plus jasper reports shared with the user directly or
     * through any of the user's groups. Unlike the other methods here, it rethrows after rolling
     * back.
     */
    public List<ReportsTable> getUserJasperReports(String sUserName) throws Exception {
        Session session = null;
        Transaction tx = null;
        try {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            User user = ServiceFactory.getUserService().getUser(sUserName,
                    new String[]{"groups"});
            Query query = session.createQuery("from ReportsTable where username=:username and reporttype='jasper'");
            query.setString("username", user.getUserName());
            List<ReportsTable> reports = (List<ReportsTable>) query.list();
            Query sharedQuery = session.createQuery(
                    "from ReportsProtectionTable where shareUserId=:username or (isGroup='true' and shareUserId "
                    + "in (:groups))");
            List<String> groups = new ArrayList<>();
            for (UserGroup group : user.getGroups()) {
                groups.add(group.getName());
            }
            // Ids of reports already in the result. A shared report the user also owns is skipped,
            // so it is not listed twice.
            Set<Long> reportsId = new HashSet<>();
            for (ReportsTable report : reports) {
                reportsId.add(report.getId());
            }
            sharedQuery.setString("username", user.getUserName());
            // The group list is bound as an IN list. A user with no groups gives an empty list,
            // and some databases reject an empty IN clause.
            sharedQuery.setParameterList("groups", groups);
            List<ReportsProtectionTable> sharedReports = (List<ReportsProtectionTable>) sharedQuery.list();
            for (ReportsProtectionTable protection : sharedReports) {
                if (!reportsId.contains(protection.getReportId())) {
                    ReportsTable report = getReport(session, protection.getReportId());
                    // Shared entries may point at reports of any type, so only the jasper ones are
                    // kept, matching the first query. Two share rows for the same report are both
                    // added, because reportsId is not updated inside this loop.
                    if ("jasper".equals(report.getReportType())) {
                        reports.add(report);
                    }
                }
            }
            tx.commit();
            return reports;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try {
                tx.rollback();
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
            throw e;
        }
    }

    /**
     * Picks the user's reports by sType, compared ignoring case. "public" returns reports shared
     * with the user directly or through a group. "private" and "all" both return reports the user
     * owns. Any other value gives an empty list. Returns null on error.
     */
    public ArrayList GetAllReportsForUserWithType(String sUserName, String sType) {
        log.trace("*************************GetAllReportsForUserWithType********************");
        Date dt = new Date();
        Session session = null;
        Transaction tx = null;
        try {
            Connection con = null;
            Vector vGroups = null;
            try {
                // Groups are read over a separate JDBC connection, which is closed before the
                // Hibernate session opens.
                con = ConnectToDB();
                vGroups = Authorization.GetGroups(con, sUserName);
            } finally {
                CloseConnection(con);
            }
            ArrayList alResult = new ArrayList();
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            if (sType.compareToIgnoreCase("public") == 0) {
                //wybieranie wszystkich raportow
                String sQuerry = "select x from ReportsProtectionTable as x where (shareUserId = :userName)";
                List<ReportsProtectionTable> records = (List<ReportsProtectionTable>) session.createQuery(sQuerry)
                        .setString("userName", sUserName).list();
                Iterator iter = records.iterator();
                while (iter.hasNext()) {
                    ReportsProtectionTable reportProtectionTable = (ReportsProtectionTable) iter.next();
                    // Direct shares are added without a duplicate check, so a report shared twice
                    // with the user shows up twice here.
                    ReportsTable report = getReport(session, reportProtectionTable.getReportId());
                    alResult.add(report);
                }

                //wybranie raportow, ktore uzytkownik ma udostepnione poprzez grupy
                for (int k = 0; k < vGroups.size(); k++) {
                    String sGroup = (String) vGroups.get(k);

                    Query query = session.createQuery("select x from ReportsProtectionTable as x where "
                            + "(shareUserId = (:group) and (isGroup = 'true'))");
                    query.setParameter("group", sGroup);
                    List<ReportsProtectionTable> records1 = (List<ReportsProtectionTable>) query.list();
                    Iterator iter1 = records1.iterator();
                    while (iter1.hasNext()) {
                        ReportsProtectionTable reportProtectionTable = (ReportsProtectionTable) iter1.next();
                        boolean isDuplicate = false;
                        // Linear scan against everything collected so far. This stops a report
                        // reached through both a user share and a group share, or through several
                        // groups, from being added again.
                        for (ReportsTable report : (ArrayList<ReportsTable>) alResult) {
                            if (report.getId().equals(Long.valueOf(reportProtectionTable.getReportId()))) {
                                isDuplicate = true;
                                break;
                            }
                        }
                        if (!isDuplicate) {
                            ReportsTable report = getReport(session, reportProtectionTable.getReportId());
                            alResult.add(report);
                        }
                    }
                }
            } else {
                //wybieranie raportow danego user'a
                String sQuerry = "";
                if (sType.compareToIgnoreCase("private") == 0) {
                    sQuerry = "select z from ReportsTable as z where ( userName = :userName)";

                } else if (sType.compareToIgnoreCase("all") == 0) {
                    sQuerry = "select z from ReportsTable as z where ( userName = :userName) ";
                }
                log.info("sQuerry:" + sQuerry);

                if (!Tools.isNullOrEmpty(sQuerry)) {
                    // The Hibernate list replaces alResult, and the cast assumes the returned list
                    // is an ArrayList.
                    alResult = (ArrayList) session.createQuery(sQuerry).setString("userName", sUserName).list();
                }
            }

            session.flush();
            tx.commit();
            Date dt2 = new Date();
            log.info("GetAllReportsForUserWithType execute in:"
                    + (dt2.getTime() - dt.getTime()));
            return alResult;
        } catch (Exception e) {
            log.info("wyjatek w GetAllReportsForUserWithType");
            log.error(e.getMessage(), e);
            try {
                tx.rollback();
                return null;
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
                return null;
            }
        } finally {
            session = null;
            tx = null;
        }
    }

    /**
     * Same selection as the overload above, but it uses the caller's session and connection. It
     * neither begins nor commits a transaction, and it does not close the connection.
     */
    public ArrayList GetAllReportsForUserWithType(Session session, Connection connection, String sUserName, String sType) {
        log.trace("*************************GetAllReportsForUserWithType********************");
        Date dt = new Date();
        try {

            Vector vGroups = Authorization.GetGroups(connection, sUserName);

            ArrayList alResult = new ArrayList();
            if (sType.compareToIgnoreCase("public") == 0) {
                //wybieranie wszystkich raportow
                String sQuerry = "select x from ReportsProtectionTable as x where (shareUserId = :userName)";
                List<ReportsProtectionTable> records = (List<ReportsProtectionTable>) session.createQuery(sQuerry)
                        .setString("userName", sUserName).list();
                Iterator iter = records.iterator();
                while (iter.hasNext()) {
                    ReportsProtectionTable reportProtectionTable = (ReportsProtectionTable) iter.next();
                    ReportsTable report = getReport(session, reportProtectionTable.getReportId());
                    alResult.add(report);
                }

                //wybranie raportow, ktore uzytkownik ma udostepnione poprzez grupy
                for (int k = 0; k < vGroups.size(); k++) {
                    String sGroup = (String) vGroups.get(k);

                    Query query = session.createQuery("select x from ReportsProtectionTable as x where (shareUserId = "
                            + "(:group) and (isGroup = 'true'))");
                    query.setParameter("group", sGroup);
                    List<ReportsProtectionTable> records1 = (List<ReportsProtectionTable>) query.list();
                    Iterator iter1 = records1.iterator();
                    while (iter1.hasNext()) {
                        ReportsProtectionTable reportProtectionTable = (ReportsProtectionTable) iter1.next();
                        boolean isDuplicate = false;
                        for (ReportsTable report : (ArrayList<ReportsTable>) alResult) {
                            if (report.getId().equals(Long.valueOf(reportProtectionTable.getReportId()))) {
                                isDuplicate = true;
                                break;
                            }
                        }
                        if (!isDuplicate) {
                            ReportsTable report = getReport(session, reportProtectionTable.getReportId());
                            alResult.add(report);
                        }
                    }
                }
            } else {
                //wybieranie raportow danego user'a
                String sQuerry = "";
                if (sType.compareToIgnoreCase("private") == 0) {
                    sQuerry = "select z from ReportsTable as z where ( userName = :userName)";

                } else if (sType.compareToIgnoreCase("all") == 0) {
                    sQuerry = "select z from ReportsTable as z where ( userName = :userName) ";
                }
                log.info("sQuerry:" + sQuerry);

                if (!Tools.isNullOrEmpty(sQuerry)) {
                    alResult = (ArrayList) session.createQuery(sQuerry).setString("userName", sUserName).list();
                }
            }

            Date dt2 = new Date();
            log.info("GetAllReportsForUserWithType execute in:"
                    + (dt2.getTime() - dt.getTime()));
            return alResult;
        } catch (Exception e) {
            log.info("wyjatek w GetAllReportsForUserWithType");
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public ArrayList getUserReportProtection(String reportId) {
        log.trace("******************** getUserReportProtection( String reportId ) ********************");
        Session session = null;
        Transaction tx = null;
        try {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            Query query = session.createQuery("select z from ReportsProtectionTable as z where reportId = (:reportId)");
            query.setParameter("reportId", reportId);
            log.info("sQuerry: " + query.getQueryString());
            List<ReportsProtectionTable> records = (List<ReportsProtectionTable>) query.list();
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
     * Returns the generated id after save, or -1 on failure.
     */
    public long addReportProtection(ReportsProtectionTable reportsProtectionTable) {
        log.trace("******************** addReportProtection( ReportsProtectionTable reportsProtectionTable ) ********************");
        Session session = null;
        Transaction tx = null;
        try {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            session.save(reportsProtectionTable);
            // The generated id is read right after save, before flush, because save assigns the
            // identifier.
            long id = reportsProtectionTable.getId();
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

    public void deleteReportProtection(String id) {
        log.trace("******************** deleteReportProtection( String id ) ********************");
        Session session = null;
        Transaction tx = null;
        try {
            String sQuerry = "select z from ReportsProtectionTable as z where id = :id";

            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            List<ReportsProtectionTable> records = (List<ReportsProtectionTable>) session.createQuery(sQuerry).setString("id", id).list();
            for (ReportsProtectionTable reportsProtectionTable : records) {
                session.delete(reportsProtectionTable);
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

    public void deleteReportProtectionByShareUserId(String shareUserId, boolean bIsGroup) {
        log.trace("******************** deleteReportProtectionByShareUserId( String shareUserId, boolean bIsGroup ) ********************");
        Session session = null;
        Transaction tx = null;
        try {

            session = HibernateUtil.getSession();
            tx = session.beginTransaction();

            deleteReportProtectionByShareUserId(shareUserId, bIsGroup, session);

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
     * Deletes within the caller's session and does not flush or commit. isGroup is stored as the
     * text "true" or "false", so the boolean is converted with String.valueOf.
     */
    public void deleteReportProtectionByShareUserId(String shareUserId, boolean bIsGroup, Session session) {
        String sQuerry = "select z from ReportsProtectionTable as z where shareUserId = ? and isGroup = ?";
        List<ReportsProtectionTable> records = (List<ReportsProtectionTable>) session.createQuery(sQuerry).setString(0, shareUserId).setString(1, String.valueOf(bIsGroup)).list();
        for (ReportsProtectionTable reportsProtectionTable : records) {
            session.delete(reportsProtectionTable);
        }

    }

    /**
     * Any failure is reported as true, since isExists starts as true. A failed lookup is therefore
     * treated as a share that already exists.
     */
    public boolean isReportShareExists(String reportId, String shareUser, String isGroup) {
        log.trace("******************** isReportShareExists( String reportId, String shareUser, String isGroup ) ********************");
        Session session = null;
        Transaction tx = null;
        boolean isExists = true;
        try {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            Query query = session.createQuery("select z from ReportsProtectionTable as z where reportId = (:reportId) "
                    + "and shareUserId = (:shareuser) and isGroup = (:isgroup)");
            query.setParameter("reportId", reportId);
            query.setParameter("shareuser", shareUser);
            query.setParameter("isgroup", isGroup);
            log.info("sQuerry: " + query.getQueryString());
            List<ReportsProtectionTable> records = (List<ReportsProtectionTable>) query.list();
            session.flush();
            tx.commit();
            if (records.isEmpty()) {
                isExists = false;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try {
                tx.rollback();
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
        return isExists;
    }

    //dodaje indeks do tabeli docClassa
    public long addIndex(IndexTable indexTable) {
        log.trace("******************** addIndex( IndexTable indexTable ) ********************");
        Session session = null;
        Transaction tx = null;
        try {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            session.save(indexTable);
            session.flush();
            tx.commit();
            // dodajemy indeks do danego docclassa

            AddIndexToDocClassTable(indexTable);

            return indexTable.getId();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try {
                // By this point the transaction may already be committed, so rolling back can
                // itself fail; that failure is only logged.
                tx.rollback();
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
            return -1;
        }
    }

    public long changeIndex(IndexTable indexTable) {
        log.trace("******************** changeIndex( IndexTable indexTable ) ********************");
        Session session = null;
        Transaction tx = null;
        try {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            session.update(indexTable);
            session.flush();
            tx.commit();

            return indexTable.getId();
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
     * Swaps the order id of the given index with that of the nearest index above it in the same
     * document class, meaning the largest indexIndexOrderId smaller than its own. Example: orders
     * 1, 3, 7 and moving 7 up gives 7 and 3 swapped. Returns false when the index is already first
     * or when anything fails.
     */
    public boolean moveDocClassIndexUp(Long nDocClassId, Long nIndexId) {
        log.trace("************** moveDocClassIndexUp( Long nDocClassId, Long nIndexId ) **************");
        Session session = null;
        Transaction transaction = null;
        boolean bSuccessMove;
        IndexTable indexToMoveDown, indexToMoveUp;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            //pobierz obiekt ktory bedzie podnoszony w gore
            indexToMoveUp = (IndexTable) session.get(IndexTable.class, nIndexId);
            //pobierz najwiekszy (najnizszy) order_id ktory jest mniejszy (wyzszy na liscie) od tego
            //ktory ma byc przesuniety w gore
            String sHqlQuery1 = "select max(indexOrderId) as maxOrderId from IndexTable "
                    + "where docclassId = :docclassId_ToMove and indexOrderId < :indexOrderId_ToMoveUp";

            Query query1 = session.createQuery(sHqlQuery1.toString());
            query1.setLong("docclassId_ToMove", nDocClassId);
            query1.setLong("indexOrderId_ToMoveUp", indexToMoveUp.getIndexOrderId());
            //pobierz najmniejszy mozliwy order id ktory jest na liscie pod tym indeksem
            Long nIndexOrderId_ToMoveDown = (Long) query1.uniqueResult();
            if (nIndexOrderId_ToMoveDown != null) {
                //jesli istnieje ten indeks w dol to pobierz jego obiekt
                String sHqlQuery2 = "from IndexTable where docclassId = :docclassId_ToMove and "
                        + "indexOrderId = :indexOrderId_ToMoveDown ";
                Query query21 = session.createQuery(sHqlQuery2.toString());
                query21.setLong("docclassId_ToMove", nDocClassId);
                query21.setLong("indexOrderId_ToMoveDown", nIndexOrderId_ToMoveDown);
                // uniqueResult throws if two indexes of the class share this order id, so the
                // method then returns false and rolls back; order ids are expected to be unique
                // per document class.
                indexToMoveDown = (IndexTable) query21.uniqueResult();
                //zamien jego order id (oraz obu obiektow wyzej) i nastepnie zapisz je
                indexToMoveDown.setIndexOrderId(indexToMoveUp.getIndexOrderId());
                indexToMoveUp.setIndexOrderId(nIndexOrderId_ToMoveDown);

                // Both rows are updated inside one transaction, so the swap is either saved
                // completely or rolled back completely.
                session.update(indexToMoveDown);
                session.update(indexToMoveUp);
                bSuccessMove = true;
            } else //jesli taki indeks nie istnieje
            {
                bSuccessMove = false;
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

    public static ArrayList GetAllIndecies(String docClassId) {
        return CoreTools.GetAllIndecies(docClassId);
    }

    public static IndexTable getIndex(String id) {
        return CoreTools.getIndex(id);
    }

    /**
     * Returns the first index with this name, or null if there is none or on error. Names are not
     * assumed to be unique.
     */
    public IndexTable getIndexByName(String name) {
        log.trace("******************** getIndexByName( String name ) ********************");

        IndexTable indexTable = null;
        Session session = null;
        Transaction tx = null;
        try {
            String sQuerry = "select z from IndexTable as z where indexName = :indexName";

            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            List<IndexTable> records = (List<IndexTable>) session.createQuery(sQuerry).setString("indexName", name).list();

            if (records.size() > 0) {
                indexTable = records.get(0);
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
}
