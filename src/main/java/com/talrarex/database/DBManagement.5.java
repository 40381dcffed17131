package com.talrarex.database;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.util.SpringContext;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class DBManagement {

    public static Logger log = Logger.getLogger(DBManagement.class);

    /**
     * Updates the view and drops its cached translations in the same transaction. Returns the view
     * id, or -1 when anything fails.
     */
    public long changeUserSearchView(UserSearchViewTable userSearchViewTable){
        log.trace("******************** changeUserSearchView( UserSearchViewTable userSearchViewTable ) ********************");

        try{
            return TransactionWrapper.get().doInHibernateTransaction(session -> {
                session.update(userSearchViewTable);
                SpringContext.getBean(ConfigElementTranslationsCache.class)
                        .invalidateTranslations(TranslatedConfigElementType.VIEW, userSearchViewTable.getId());
                return userSearchViewTable.getId();
            });
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return -1;
        }
    }
    
    /**
     * Bulk HQL update run in the caller's session and transaction; it bypasses the session cache,
     * so view objects already loaded there keep the old owner.
     */
    public void transferUserSearchView(Session hs, String sourceUser, String targetUser) throws Exception{
        Query q = hs.createQuery("update UserSearchViewTable set userName=:targetUser where userName=:sourceUser");
        q.setParameter("sourceUser", sourceUser);
        q.setParameter("targetUser", targetUser);
        q.executeUpdate();
    }
    
    public ArrayList<UserSearchViewTable> GetAllUserSearchViews(){
        return CoreTools.getAllUserSearchViews();
    }
    
    public ArrayList<UserSearchViewTable> FilterUserSearchViews(String userViewName, String userViewDescr,
                                                                String userViewOwner, boolean bKeyupFiltering) {
        log.trace("******************** FilterUserSearchViews( userViewName=" + userViewName + ", userViewDescr=" + userViewDescr + ", userViewOwner=" + userViewOwner + ", bKeyupFiltering=" + bKeyupFiltering + " ) ********************");
        Session session = null;
        Transaction tx = null;
        try {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            Criteria criteria = session.createCriteria(UserSearchViewTable.class);
            boolean exactSearch = SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH);
            addSearchViewsRestriction(criteria, "viewName", userViewName, bKeyupFiltering, exactSearch);
            addSearchViewsRestriction(criteria, "viewDescr", userViewDescr, bKeyupFiltering, exactSearch);
            addSearchViewsRestriction(criteria, "userName", userViewOwner, bKeyupFiltering, exactSearch);

            // Views whose source is "SQLQuery" never appear in this filtered list.
            criteria.add(Restrictions.ne("source", "SQLQuery"));
            List<UserSearchViewTable> records = criteria.list();
            session.flush();
            tx.commit();
            // The cast relies on criteria.list() returning an ArrayList. On failure the result is
            // null, not an empty list.
            return (ArrayList) records;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try {
                // tx is still null if getSession or beginTransaction threw. The rollback call then
                // throws NullPointerException, which is not a HibernateException and so leaves the
                // method. The same pattern repeats in the methods below.
                tx.rollback();
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
            return null;
        }
    }

    /**
     * Adds at most one restriction for a property, picked by the first matching branch, in this
     * order: keyup filtering, an exact-query value, a plain value with exact search on, a
     * conjunction search, then a default case-insensitive like. Changing the order changes which
     * form wins when a value fits more than one. A blank value adds nothing, so that field does
     * not filter.
     */
    private static void addSearchViewsRestriction(Criteria criteria, String propertyName, String value, boolean bKeyupFiltering, boolean exactSearch) {
        if (StringUtils.isBlank(value)) {
            return;
        }

        if (bKeyupFiltering) {
            criteria.add(Restrictions.ilike(propertyName, DBUtils.valueForLike(value, false)));
        } else if (DBUtils.isExactQuery(value, exactSearch)) {
            criteria.add(Restrictions.eq(propertyName,
                    DBUtils.getExactQueryValue(value)));
        } else if (!value.contains("*") && exactSearch) {
            criteria.add(Restrictions.eq(propertyName, value).ignoreCase());
        } else if (DBUtils.isConjunctionSearch(value)) {
            Conjunction conjunctionCriteria = Restrictions.conjunction();

            // Each part of a conjunction search becomes its own ilike, and every part must match.
            List<String> searchValues = DBUtils.searchCriteriaForConjunctionLike(DBUtils.conjunctionValuesForLike(value));
            searchValues.forEach(searchValue -> conjunctionCriteria.add(Restrictions.ilike(propertyName, searchValue)));
            criteria.add(conjunctionCriteria);
        } else {
            criteria.add(Restrictions.ilike(propertyName, DBUtils.searchCriteriaForLike(value)));
        }
    }

    public ArrayList GetAllUserSearchViewsForUser(String sUserName){
        log.trace("******************** GetAllUserSearchViewsForUser( String sUserName ) ********************");
        Session session = null;
	    Transaction tx = null;
        try{
	        String sQuerry = "select z from UserSearchViewTable as z where ( userName = (:userName)) order by viewName";
	        log.info("sQuerry: " + sQuerry);
	        
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            
            List<UserSearchViewTable> records = session.createQuery(sQuerry).setParameter("userName", sUserName).list();
            
            session.flush();
            tx.commit();
            
            return (ArrayList)records;
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
            try{
                tx.rollback();
            }catch( HibernateException he ){
                log.error(he.getMessage(), he);
            }
            return null;
        }
    }
    
    public ArrayList GetAllUserSearchViewsForUserWithType(String sUserName, String sType){
        return CoreTools.getAllUserSearchViewsForUserWithType(sUserName, sType);
    }
    
    /**
     * sSource is not used; this returns all views available to the user.
     */
    public ArrayList GetAllUserSearchViewsForUserSource(String sUserName, String sSource){
        return CoreTools.getAvailableViewsForUser(sUserName);
    }

    public UserSearchViewTable getUserSearchView(Session hibernateSession, String id){

        return CoreTools.getUserSearchView(hibernateSession, id);
    }

    public UserSearchViewTable getUserSearchView(String id){

        return CoreTools.getUserSearchView(id);
    }

    /**
     * Returns the first view with this name in whatever order the query yields, or null when there
     * is none. Names are not checked for uniqueness here.
     */
    public UserSearchViewTable getUserSearchViewByName(final String name){

        return TransactionWrapper.get().doInHibernateTransaction(session -> {

            Query query = session.createQuery("select z from UserSearchViewTable as z where viewName = (:viewName)");
            query.setParameter( "viewName", name );
            String sQuerry = query.getQueryString();
            List records = query.list();
            log.info("sQuerry:"+sQuerry);

            UserSearchViewTable userSearchViewTable = null;
            if( records.size() > 0 ) {
                Iterator iter = records.iterator();
                userSearchViewTable = (UserSearchViewTable) iter.next();
            }

            return userSearchViewTable;

        });
    }

    public boolean CheckUserSearchViews(String sUserName, String sViewId){
        log.trace("******************** CheckUserSearchViews( String sUserName, String sViewId ) ********************");

        java.util.Date dt   = new java.util.Date();
	    boolean     bResult = false;
        Session session = null;
	    Transaction tx = null;

        // Ownership check first: the view owner is always allowed, and the share-table lookups run
        // only when this fails. A view whose owner is null throws here; the catch logs it and
        // falls through to the group check.
        try{
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            UserSearchViewTable usv = getUserSearchView(session, sViewId);
        
            if (usv != null) {
                if (usv.getUserName().compareTo(sUserName) == 0) {
                    java.util.Date dt2 = new java.util.Date();
                    log.info("CheckUserSearchViews execute in:" + (dt2.getTime() - dt.getTime()));
                    bResult = true;
                }
            } 

            // Direct share lookup: a row whose shareUserId equals the user name grants access.
            // isGroup is not filtered here, so a group share whose id happens to equal a user name
            // also matches.
            if (!bResult) {
                Query query;
                String sQuerry;
                
                sQuerry = "select x from UserSearchViewProtectionTable as x where (shareUserId = (:shareUserId)) and viewId = (:viewId)";
                query = session.createQuery(sQuerry);
                query.setParameter("shareUserId", sUserName);
                // Long.valueOf throws NumberFormatException for a non-numeric id; the catch then
                // rolls back and the method moves on to the group check with bResult still false.
                query.setParameter("viewId", Long.valueOf(sViewId));
                sQuerry = query.getQueryString();
                log.info("sQuerry:"+sQuerry);
                List<UserSearchViewProtectionTable> records = query.list();
                
                java.util.Date dt2 = new java.util.Date();
                log.info("CheckUserSearchViews execute in:"+(dt2.getTime() - dt.getTime()));
                
                if( records.size() > 0 ){
                    bResult = true;
                }
            }
            session.flush();
            tx.commit();
            session = null;
            tx      = null;
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
            try{
                tx.rollback();
            }catch( HibernateException he ){
                log.error(he.getMessage(), he);
            }
            session = null;
            tx      = null;
        }
        finally{
            session = null;
            tx      = null;
        }
        
        // Group check runs only when neither ownership nor a direct share matched. The groups are
        // read over a separate JDBC connection, which is closed before the Hibernate session
        // opens, so the two are never held together.
        if (!bResult) {
            try{
                Connection con = null;
                Vector vGroups = null;
                
                try{
                    con  	= DBManagement.ConnectToDB();
                    // If ConnectToDB or GetGroups throws, vGroups stays null; the outer catch then
                    // logs the failure and the method returns false.
                    vGroups = Authorization.GetGroups(con, sUserName);
                }
                finally{ 	
                    DBManagement.CloseConnection( con );
                }

                session = HibernateUtil.getSession();
                tx = session.beginTransaction();

                // Stops at the first group that has a share on the view; with no groups the loop
                // body never runs and the result stays false.
                for (int k = 0; k < vGroups.size(); k++) {
                    String sGroup = (String) vGroups.get(k);
                    Query query;
                    String sQuerry;
                    
                    // isGroup is compared with the string 'true', matching how
                    // deleteUserSearchViewProtectionByShareUserId stores and matches it via
                    // String.valueOf(boolean).
                    sQuerry = "select x from UserSearchViewProtectionTable as x where (shareUserId = (:shareUserId)) and (viewId = (:viewId)) and (isGroup = 'true')";
                    query	= session.createQuery(sQuerry);
                    query.setParameter( "shareUserId", sGroup);
                    query.setParameter( "viewId", Long.valueOf(sViewId));
                    List<UserSearchViewProtectionTable> records = query.list();
                    
                    java.util.Date dt3 = new java.util.Date();
                    log.info("CheckUserSearchViews execute3 in:"+(dt3.getTime() - dt.getTime()));
                    
                    if( records.size() > 0 ) {
                        bResult = true;
                        break;
                    }
                }
                session.flush();
                tx.commit();
                session = null;
                tx      = null;
            }
            catch(Exception e){
                log.error(e.getMessage(), e);
                try{
                    tx.rollback();
                }catch( HibernateException he ){
                    log.error(he.getMessage(), he);
                }
            }
            finally{
                session = null;
                tx      = null;
            }
        }
        // False is returned both for "no access" and for any failure on the way, so callers cannot
        // tell the two apart.
        return bResult;
    }
    
    public ArrayList getUserSearchViewProtection(String viewId){
        log.trace("******************** getUserSearchViewProtection( String viewId ) ********************");
        Session session = null;
	    Transaction tx = null;
        try{

            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            
            Query query = session.createQuery("select z from UserSearchViewProtectionTable as z where viewId = (:viewId)");
            query.setParameter( "viewId", Long.valueOf(viewId));
            log.info("sQuerry: " + query.getQueryString());
            
            List<UserSearchViewProtectionTable> records = query.list();
            
            session.flush();
            tx.commit();
            
            return (ArrayList)records;
        }
        catch(Exception e){
            log.error(e.getMessage(), e);
            try{
                tx.rollback();
            }catch( HibernateException he ){
                log.error(he.getMessage(), he);
            }
            return null;
        }
    }
    
    public long addUserSearchViewProtection(UserSearchViewProtectionTable userSearchViewProtectionTable){
        log.trace("******************** addUserSearchViewProtection( UserSearchViewProtectionTable userSearchViewProtectionTable ) ********************");
        Session session = null;
		Transaction tx = null;
        try{
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            session.save(userSearchViewProtectionTable);
            // The id is read right after save, before the flush. If saving fails, -1 is returned
            // instead, so -1 must never be a real id.
            long id = userSearchViewProtectionTable.getId();
            session.flush();
            tx.commit();
            return id;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try{
                tx.rollback();
            }catch( HibernateException he ){
                log.error(he.getMessage(), he);
            }
            return -1;
        }
    }

    public boolean isSearchViewShareExists(String viewId, String shareUser, String isGroup) {
        return CoreTools.isSearchViewShareExists(viewId, shareUser, Boolean.valueOf(isGroup));
    }

    /**
     * Runs the callback in a Spring transaction on the Hibernate transaction manager. The template
     * commits when the callback returns and rolls back when it throws a runtime exception.
     */
    private <T> T inTransaction(TransactionCallback<T> transactionCallback){
        PlatformTransactionManager transactionManager = TransactionManagerFactory.getHibernateTransactionManager();
        TransactionTemplate tx = new TransactionTemplate(transactionManager);
        return tx.execute(transactionCallback);
    }

    /**
     * Deletes the share with this id if it exists; an unknown id deletes nothing. A non-numeric id
     * throws NumberFormatException, which is not caught here.
     */
    public void deleteUserSearchViewProtection( final String id ){
        log.trace("******************** deleteUserSearchViewProtection( String id ) ********************");

        inTransaction(new SessionAwareTransactionCallbackWithoutResult(){

            @Override
            public void doWithSession(Session session) {
                String sQuerry = "select z from UserSearchViewProtectionTable as z where id = (:id)";
                List<UserSearchViewProtectionTable> records = session.createQuery(sQuerry).setParameter("id", Long.valueOf(id)).list();
                for( UserSearchViewProtectionTable userSearchViewProtectionTable : records ){
                    session.delete(userSearchViewProtectionTable);
                }
                session.flush();
            }

        });

    }

    public void deleteUserSearchViewProtectionByShareUserId( final String shareUserId, final boolean bIsGroup ){
        log.trace("******************** deleteUserSearchViewProtectionByShareUserId( String shareUserId, boolean bIsGroup ) ********************");
        Session session = null;
		Transaction tx = null;
        try{
	        session = HibernateUtil.getSession();
	        tx = session.beginTransaction();
            deleteUserSearchViewProtectionByShareUserId(shareUserId, bIsGroup, session);
            session.flush();
	        tx.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try{
                tx.rollback();
            }catch( HibernateException he ){
                log.error(he.getMessage(), he);
            }
        }
    }
    
    /**
     * Runs in the caller's session and transaction; this method neither flushes nor commits. The
     * boolean is matched as the string "true" or "false".
     */
    public void deleteUserSearchViewProtectionByShareUserId( String shareUserId, boolean bIsGroup, Session session ){
        String sQuerry = "select z from UserSearchViewProtectionTable as z where shareUserId = ? and isGroup = ?";
        List<UserSearchViewProtectionTable> records = session.createQuery( sQuerry ).setString(0, shareUserId).setString(1, String.valueOf(bIsGroup)).list();
        for( UserSearchViewProtectionTable userSearchViewProtectionTable : records ){
            session.delete( userSearchViewProtectionTable );
        }
    }
    
    public long addReport( ReportsTable report ){
        log.trace("******************** addReport( ReportsTable report ) ********************");
        Session session = null;
		Transaction tx = null;
        try{
	        session = HibernateUtil.getSession();
	        tx = session.beginTransaction();
	        session.save(report);
	        long id = report.getId();
	        session.flush();
	        tx.commit();
	        return id;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try{
                tx.rollback();
            }catch( HibernateException he ){
                log.error(he.getMessage(), he);
            }
            return -1;
        }
    }

    /**
     * Returns the report id after commit, or -1 on failure.
     */
    public long changeReport( ReportsTable report ){
        log.trace("******************** changeReport( ReportsTable report ) ********************");
        Session session = null;
		Transaction tx = null;
        try{
	        session = HibernateUtil.getSession();
	        tx = session.beginTransaction();
	        session.update( report );
	        session.flush();
	        tx.commit();
	        return report.getId();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try{
                tx.rollback();
            }catch( HibernateException he ){
                log.error(he.getMessage(), he);
            }
            return -1;
        }
    }
    
    /**
     * Bulk reassignment of reports, like transferUserSearchView; the caller owns the transaction.
     */
    public void transferReports(Session hs, String sourceUser, String targetUser) throws Exception{
        Query q = hs.createQuery("update ReportsTable set userName=:targetUser where userName=:sourceUser");
        q.setParameter("sourceUser", sourceUser);
        q.setParameter("targetUser", targetUser);
        q.executeUpdate();
    }

    public long addReportVariable( final ReportVariableTable reportVariableTable ){

        log.trace("******************** addReportVariable( ReportVariableTable reportVariableTable ) ********************");

        try {

            return TransactionWrapper.get().doInHibernateTransaction(session -> {
                session.save(reportVariableTable);
                return reportVariableTable.getId();
            });

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return -1;
        }

    }

    /**
     * merge copies the detached state onto a managed instance, and saveOrUpdate then acts on that
     * managed copy. Failures are only logged, so the caller is never told an update failed.
     */
    public void updateReportVariable( final ReportVariableTable reportVariableTable ){

        log.trace("******************** updateReportVariable( ReportVariableTable reportVariableTable ) ********************");

        try {

            TransactionWrapper.get().doInHibernateTransaction(session -> {
                ReportVariableTable rvt = (ReportVariableTable) session.merge(reportVariableTable);
                session.saveOrUpdate(rvt);
            });

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
    
    public long addReportListVariableValue( ReportListVariableValueTable reportListVariableValueTable ){
        log.trace("******************** addReportListVariableValue( ReportListVariableValueTable reportListVariableValueTable ) ********************");
        Session session = null;
        Transaction tx = null;
        try{
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            session.save(reportListVariableValueTable);
            long id = reportListVariableValueTable.getId();
            session.flush();
            tx.commit();
            return id;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try{
                tx.rollback();
            }catch( HibernateException he ){
                log.error(he.getMessage(), he);
            }
            return -1;
        }
    }

    public void updateReportListVariableValue( ReportListVariableValueTable reportListVariableValueTable ){
        log.trace("******************** updateReportListVariableValue( ReportListVariableValueTable reportListVariableValueTable ) ********************");
        Session session = null;
        Transaction tx = null;
        try{
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            session.saveOrUpdate(reportListVariableValueTable);
            session.flush();
            tx.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try{
                tx.rollback();
            }catch( HibernateException he ){
                log.error(he.getMessage(), he);
            }
        }
    }

        /**
         * Runs in the caller's session. Returns the first matching report or null. new Long throws
         * NumberFormatException for a non-numeric id.
         */
        public ReportsTable getReport(Session hibernateSession, String id){
            log.trace("************************* getReport( Session hibernateSession, String id ) ********************");
            Query query = hibernateSession.createQuery("select z from ReportsTable as z where id = (:id)");
            query.setParameter( "id", new Long( id ) );
            log.info("query: "+query.getQueryString());

            List<ReportsTable> records = query.list();
            ReportsTable reportsTable = null;
            if( records.size() > 0 ) {
                Iterator iter = records.iterator();
                reportsTable = (ReportsTable) iter.next();
            }

            return reportsTable;
        }

        /**
         * Returns null both when no report matches and when the lookup fails.
         */
        public ReportsTable getReport(String id){
        log.trace("*************************getReport********************");
        ReportsTable reportsTable=null;
        Session session = null;
	Transaction tx = null;
        try{
            session = HibernateUtil.getSession();
            
            if(session==null){
                throw new Exception("Session is null");
            }
            tx = session.beginTransaction();
            
            Query query = session.createQuery("select z from ReportsTable as z where id = (:id)");
            query.setParameter( "id", new Long( id ) );
            String sQuerry = query.getQueryString();
            List records = query.list();
            log.info("sQuerry:"+sQuerry);
            
            if( records.size() > 0 ){
                Iterator iter = records.iterator();
                reportsTable = (ReportsTable)iter.next();
            }
            session.flush();
            tx.commit();
            return reportsTable;
        }
        catch(Exception e){
            // The "wyjatek w getReport" log message comes just before the error log that carries
            // the stack trace.
            log.info("wyjatek w getReport");
            log.error(e.getMessage(), e);
            try{
                tx.rollback();
            }catch( HibernateException he ){
                log.error(he.getMessage(), he);
            }
            return reportsTable;
        }
    }

}
