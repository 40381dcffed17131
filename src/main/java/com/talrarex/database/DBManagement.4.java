package com.talrarex.database;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Data access for notification definitions, their process-activity bindings, recipients,
 * notification records, comments and user search views. Methods that take no Session open their
 * own transaction, flush and commit it, and on any failure log the error and roll back instead of
 * throwing; failures show up as -1, null or silently skipped work. Overloads that take a Session
 * join the caller's transaction and never flush, commit or roll back, so the caller decides when
 * the work becomes permanent.
 */
public class DBManagement
{
    /**
     * Static and shared by all instances; trace level marks method entry, info level logs the
     * queries and result sizes.
     */
    public static Logger log = Logger.getLogger(DBManagement.class);

    
    //<editor-fold desc="NotificationDef" defaultstate="collapsed">
    /**
     * Deletes a notification definition in database.
     * 
     * @param notificationDefId - notification definition id
     */
    public void deleteNotificationDef( String notificationDefId )
    {
        log.trace( "******************** deleteNotificationDef( String notificationDefId ) ********************" );
        Session session = null;
        Transaction tx = null;

        try
        {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            String sQuerry = "select z from NotificationDefTable as z where id = :id";
            // Long.parseLong throws NumberFormatException for a null or non-numeric id. That
            // exception is caught below, so the transaction is rolled back, nothing is deleted and
            // the caller gets no exception.
            List<NotificationDefTable> records = session.createQuery( sQuerry ).setLong( "id", Long.parseLong( notificationDefId ) ).list();
            
            if( records.size() > 0 )
            {
                for( NotificationDefTable notificationDefTable : records )
                {
                    // The rows that refer to this definition (process-activity bindings,
                    // recipients and notification records) are deleted in the same session before
                    // the definition itself, so no dependent row is left pointing at a removed
                    // definition. All four deletes share one transaction, and a failure in any of
                    // them rolls back the whole set.
                    deleteNotificationProcActByNotificationDefId( session, notificationDefId );
                    deleteNotificationRecipientByNotificationDefId( session, notificationDefId );
                    deleteNotificationsByNotificationDefId( session, notificationDefId );
                    session.delete( notificationDefTable );
                }
            }
            
            // The flush sends the queued deletes to the database before the commit, so constraint
            // errors surface here and reach the rollback path.
            session.flush();
            tx.commit();
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                // Undoes any work already sent by the flush, so a failed operation leaves no
                // partial deletes or inserts; an error during the rollback itself is only logged.
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
    }
    //</editor-fold>

    
    //<editor-fold desc="NotificationProcAct" defaultstate="collapsed">
    /**
     * Adds notification definitions for process activities in database.
     * 
     * @param notificationProcActTable - NotificationProcActTable object.
     */
    public long addNotificationProcAct( NotificationProcActTable notificationProcActTable )
    {
        log.trace( "******************** addNotificationProcAct( NotificationProcActTable notificationProcActTable ) ********************" );
        Session session = null;
        Transaction tx = null;

        try
        {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            session.save( notificationProcActTable );
            // save assigns the identifier, so it can be read right away. It is returned only after
            // the commit succeeds; any failure yields -1 instead.
            long id = notificationProcActTable.getId();
            session.flush();
            tx.commit();
            return id;
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
        // -1 is the failure marker for all add methods, so callers must check for it before using
        // the id.
        return -1;
    }

    
    /**
     * Moves notification recipients with value sourceUser to value targetUser.
     * 
     * @param hs         - session
     * @param sourceUser - current recipient value
     * @param targetUser - new recipient value
     */
    public void transferNotifications( Session hs, String sourceUser, String targetUser ) throws Exception
    {
        // Bulk HQL update goes straight to the database and does not refresh
        // NotificationRecipientTable objects already loaded in this session. The caller owns the
        // transaction, and exceptions propagate to it. Every recipient whose value equals
        // sourceUser is rewritten, whatever its recipient type.
        Query q = hs.createQuery( "update NotificationRecipientTable set recipientVal=:targetUser where recipientVal=:sourceUser" );
        q.setParameter( "sourceUser", sourceUser );
        q.setParameter( "targetUser", targetUser );
        q.executeUpdate();
    }

    
    public ArrayList<NotificationProcActTable> GetAllNotificationProcAct()
    {
        log.trace( "******************** GetAllNotificationProcAct() ********************" );
        Session session = null;
        Transaction tx = null;

        try
        {
            // Sorted by notificationDefId so that rows of one definition come out next to each
            // other.
            String sQuerry = "select z from NotificationProcActTable as z ORDER BY notificationDefId ";
            log.info( "sQuerry: " + sQuerry );
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            List<NotificationProcActTable> records = session.createQuery( sQuerry ).list();
            log.info("size: " + records.size());
            session.flush();
            tx.commit();
            // Returns null on failure and an empty list when nothing matches, so callers must
            // treat the two cases apart.
            return (ArrayList) records;
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
        return null;
    }
    
    
    /**
     * Return list of notification definitions for process activities by notification definition id.
     * 
     * @param   notificationDefId - notification definition id
     * @return                    - list of NotificationProcActTable objects
     */
    public ArrayList<NotificationProcActTable> getNotificationProcActByNotificationDefId( String notificationDefId )
    {
        log.trace( "******************** getNotificationProcActByNotificationDefId( String notificationDefId ) ********************" );
        Session session = null;
        Transaction tx = null;

        try
        {
            String sQuerry = "select z from NotificationProcActTable as z where notificationDefId = :notificationDefId";
            log.info("sQuerry: " + sQuerry);
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            // A non-numeric id makes parseLong throw, which leads to the logged rollback and a
            // null result rather than an empty list.
            List<NotificationProcActTable> records = session.createQuery( sQuerry ).setLong( "notificationDefId", Long.parseLong( notificationDefId ) ).list();
            log.info("size: " + records.size());
            session.flush();
            tx.commit();
            return (ArrayList) records;
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
        return null;
    }
    
    
    /**
     * Return list of notification definitions for process activities by process definition id.
     * 
     * @param   processDefId - process definition id.
     * @return               - list of NotificationProcActTable objects
     */
    public ArrayList<NotificationProcActTable> getNotificationProcActByProcessDefId( String processDefId )
    {
        log.trace( "******************** getNotificationProcActByProcessDefId( String processDefId )********************" );
        Session session = null;
        Transaction tx = null;

        try
        {
            String sQuerry = "select z from NotificationProcActTable as z where processDefId = :processDefId";
            log.info("sQuerry: " + sQuerry);
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            // processDefId is bound as a string, so no numeric parsing happens here; null is
            // returned only on a database failure.
            List<NotificationProcActTable> records = session.createQuery( sQuerry ).setString( "processDefId", processDefId ).list();
            log.info( "size: " + records.size() );
            session.flush();
            tx.commit();
            return  (ArrayList) records;
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
        return null;
    }

    
    /**
     * Deletes notification definitions for process activities by notification definition id.
     * 
     * @param session            - session
     * @param notificationDefId  - notification definition id
     */
    public void deleteNotificationProcActByNotificationDefId( Session session, String notificationDefId )
    {
        log.trace( "************************* deleteNotificationProcActByNotificationDefId( Session session, String notificationDefId ) ********************" );
        String sQuerry = "select z from NotificationProcActTable as z where notificationDefId = :notificationDefId";
        // Runs inside the caller's transaction; a non-numeric id throws NumberFormatException
        // straight to the caller, which must roll back itself.
        List<NotificationProcActTable> records = session.createQuery( sQuerry ).setLong( "notificationDefId", Long.parseLong( notificationDefId ) ).list();
        
        if( records.size() > 0 )
        {
            for( NotificationProcActTable notificationProcActTable : records )
            {
                session.delete( notificationProcActTable );
            }
        }
    }
    
    
    /**
     * Deletes notification definitions for process activities by notification definition id.
     * 
     * @param notificationDefId - notification definition id
     */
    public void deleteNotificationProcActByNotificationDefId( String notificationDefId )
    {
        log.trace( "******************** deleteNotificationProcActByNotificationDefId( String notificationDefId ) ********************" );
        Session session = null;
        Transaction tx = null;
        try
        {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            // Wraps the Session overload in its own transaction; errors, including a bad id, are
            // logged and rolled back, not rethrown.
            deleteNotificationProcActByNotificationDefId( session, notificationDefId );
            session.flush();
            tx.commit();
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
    }
    
    
    /**
     * Deletes notification definitions for process activities by id.
     * 
     * @param notificationProcActId - id
     */
    public void deleteNotificationProcActById( String notificationProcActId )
    {
        log.trace( "******************** deleteNotificationProcActById( String notificationProcActId ) ********************" );
        Session session = null;
        Transaction tx = null;
        try
        {
            String sQuerry = "select z from NotificationProcActTable as z where id = :id";
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            // Deleting through loaded entities rather than a bulk HQL delete keeps the session
            // consistent with the database. An unknown id simply deletes nothing.
            List<NotificationProcActTable> records = session.createQuery( sQuerry ).setLong( "id", Long.parseLong( notificationProcActId ) ).list();
            for( NotificationProcActTable notificationProcActTable : records )
            {
                session.delete( notificationProcActTable );
            }
            session.flush();
            tx.commit();
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
    }
    //</editor-fold>
  

    //<editor-fold desc="NotificationRecipient" defaultstate="collapsed">
    public long addNotificationRecipient( NotificationRecipientTable notificationRecipientTable )
    {
        log.trace( "******************** addNotificationRecipient( NotificationRecipientTable notificationRecipientTable ) ********************" );
        Session session = null;
        Transaction tx = null;

        try
        {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            session.save( notificationRecipientTable );
            // The id is assigned by save and returned only once the commit has succeeded; -1 means
            // the recipient was not stored.
            long id = notificationRecipientTable.getId();
            session.flush();
            tx.commit();
            return id;
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
        return -1;
    }

    
    public ArrayList<NotificationRecipientTable> GetAllNotificationRecipient() 
    {
        log.trace( "******************** GetAllNotificationRecipient() ********************" );
        Session session = null;
        Transaction tx = null;

        try
        {
            // Sorted by notificationDefId so recipients of one definition are adjacent; null is
            // returned on failure.
            String sQuerry = "select z from NotificationRecipientTable as z ORDER BY notificationDefId ";
            log.info("sQuerry: " + sQuerry);
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            List<NotificationRecipientTable> records = session.createQuery( sQuerry ).list();
            log.info("size: " + records.size());
            session.flush();
            tx.commit();
            return (ArrayList) records;
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
        
        return null;
    }
    
        
    /**
     * Return list of notification recipients by notification definition id.
     * 
     * @param   notificationDefId - notification definition id
     * @return                    - list of NotificationRecipientTable objects
     */
    public ArrayList<NotificationRecipientTable> getNotificationRecipientByNotificationDefId( String notificationDefId )
    {
        log.trace( "******************** getNotificationRecipientByNotificationDefId( String notificationDefId ) ********************" );
        Session session = null;
        Transaction tx = null;

        try
        {
            String sQuerry = "select z from NotificationRecipientTable as z where notificationDefId = :notificationDefId";
            log.info("sQuerry: " + sQuerry);
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            List<NotificationRecipientTable> records = session.createQuery( sQuerry ).setLong( "notificationDefId", Long.parseLong( notificationDefId ) ).list();
            log.info("size: " + records.size());
            session.flush();
            tx.commit();
            return (ArrayList) records;
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
        return null;
    }

    
    /**
     * Deletes notification recipients by notification definition id.
     * 
     * @param session            - session
     * @param notificationDefId  - notification definition id
     */
    public void deleteNotificationRecipientByNotificationDefId( Session session, String notificationDefId )
    {
        log.trace( "************************* deleteNotificationRecipientByNotificationDefId( Session session, String notificationDefId ) ********************" );
        String sQuerry = "select z from NotificationRecipientTable as z where notificationDefId = :notificationDefId";
        // Runs in the caller's session; nothing is flushed here, so the deletes take effect only
        // when the caller flushes or commits.
        List<NotificationRecipientTable> records = session.createQuery( sQuerry ).setLong( "notificationDefId", Long.parseLong( notificationDefId ) ).list();
        
        if( records.size() > 0 )
        {
            for( NotificationRecipientTable notificationRecipientTable : records )
            {
                session.delete( notificationRecipientTable );
            }
        }
    }
    
    
    /**
     * Deletes notification recipients by notification definition id.
     * 
     * @param notificationDefId - notification definition id
     */
    public void deleteNotificationRecipientByNotificationDefId( String notificationDefId )
    {
        log.trace( "******************** deleteNotificationRecipientByNotificationDefId( String notificationDefId ) ********************" );
        Session session = null;
        Transaction tx = null;
        try
        {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            // Own-transaction wrapper around the Session overload; failures are logged and rolled
            // back.
            deleteNotificationRecipientByNotificationDefId( session, notificationDefId );
            session.flush();
            tx.commit();
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
    }        
    
    
    /**
     * Deletes notification recipients by notification recipient id.
     * 
     * @param notificationRecipientId - notification recipient id
     */
    public void deleteNotificationRecipientById( String notificationRecipientId )
    {
        log.trace( "******************** deleteNotificationRecipientById( String notificationRecipientId ) ********************" );
        Session session = null;
        Transaction tx = null;
        try
        {
            String sQuerry = "select z from NotificationRecipientTable as z where id = :id";
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            // An id that matches no row leaves the loop empty and the commit does nothing.
            List<NotificationRecipientTable> records = session.createQuery( sQuerry ).setLong( "id", Long.parseLong( notificationRecipientId ) ).list();
            for( NotificationRecipientTable notificationRecipientTable : records )
            {
                session.delete( notificationRecipientTable );
            }
            session.flush();
            tx.commit();
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
    }    
    

    /**
     * Deletes notification recipients by recipient type and value.
     * 
     * @param notificationRecipientType - Recipient type
     * @param notificationRecipientVal  - Recipient value
     */
    public void deleteNotificationRecipientById( String notificationRecipientType, String notificationRecipientVal )
    {
        log.trace( "******************** deleteNotificationRecipientById( String notificationRecipientType, String notificationRecipientVal ) ********************" );
        Session session = null;
        Transaction tx = null;
        try
        {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            // The three-argument overload does the query and the deletes; this wrapper only adds
            // the transaction, flush and commit around it.
            deleteNotificationRecipientById( notificationRecipientType, notificationRecipientVal, session );
            session.flush();
            tx.commit();
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
    }
    
    
    /**
     * Deletes notification recipients by recipient type and value.
     * 
     * @param notificationRecipientType - Recipient type
     * @param notificationRecipientVal  - Recipient value
     * @param session                   - session
     */
    public void deleteNotificationRecipientById( String notificationRecipientType, String notificationRecipientVal, Session session )
    {
        // Positional parameters: index 0 binds the recipient type and index 1 the value. Both must
        // match for a row to be deleted.
        String sQuerry = "select z from NotificationRecipientTable as z where recipientType = ? and recipientVal = ?";
        List<NotificationRecipientTable> records = session.createQuery( sQuerry ).setString( 0, notificationRecipientType ).setString( 1, notificationRecipientVal ).list();
        for( NotificationRecipientTable notificationRecipientTable : records )
        {
            session.delete( notificationRecipientTable );
        }
    }
    //</editor-fold>
     

    //<editor-fold desc="Notifications" defaultstate="collapsed">
    public long addNotification( NotificationsTable notificationsTable )
    {
        log.trace( "******************** addNotification( NotificationsTable notificationsTable ) ********************" );
        Session session = null;
        Transaction tx = null;

        try
        {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            session.save( notificationsTable );
            // The id is available after save; -1 is returned if the flush or commit fails, and
            // then nothing is stored.
            long id = notificationsTable.getId();
            session.flush();
            tx.commit();
            return id;
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
        return -1;
    }     
    
    
    /**
     * Edits notification record.
     * 
     * @param  notificationsTable - NotificationsTable object
     *  
     * @return notificationsTable.getId() if notification was edited, -1 otherwise.
     */
    public long changeNotification( NotificationsTable notificationsTable )
    {
        log.trace( "******************** changeNotification( NotificationsTable notificationsTable ) ********************" );
        Session session = null;
        Transaction tx = null;
        
        try
        {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            // update reattaches the given object and writes all of its mapped fields. The returned
            // id is the object's own, returned only after a successful commit; -1 means the change
            // was rolled back.
            session.update( notificationsTable );
            session.flush();
            tx.commit();
            return notificationsTable.getId();
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he2 )
            {
                log.error( he2.getMessage(), he2 );
            }
        }
        return -1;
    }

    
    public ArrayList<NotificationsTable> GetAllNotifications()
    {
        log.trace( "******************** GetAllNotifications() ********************" );
        Session session = null;
        Transaction tx = null;

        try
        {
            // Sorted by notificationDefId; null is returned on failure and an empty list when the
            // table is empty.
            String sQuerry = "select z from NotificationsTable as z ORDER BY notificationDefId ";
            log.info("sQuerry: " + sQuerry );
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            List<NotificationsTable> records = session.createQuery( sQuerry ).list();
            log.info("size: " + records.size());
            session.flush();
            tx.commit();
            return (ArrayList) records;
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
        
        return null;
    }

    
    /**
     * Returns list of NotificationsTable filtered by process id.
     * 
     * @param processId     - process id
     * @return notifications - list of NotificationsTable
     */
    public ArrayList<NotificationsTable> getNotificationsByProcessId( String processId )
    {
        log.trace( "******************** getNotificationsByProcessId( String processId ) ********************" );
        Session session = null;
        Transaction tx = null;
   
        try 
        {
            String sQuerry = "select z from NotificationsTable as z where processId = :processId";
            log.info("sQuerry: " + sQuerry );
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            // null means the query failed; an empty list means the process has no notifications.
            List<NotificationsTable> records = session.createQuery( sQuerry ).setString( "processId", processId ).list();
            log.info("size: " + records.size());
            session.flush();
            tx.commit();
            return (ArrayList) records;
        }
        catch(Exception e)
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
        return null;
    }
    
    
    /**
     * Returns list of NotificationsTable filtered by activity id.
     * 
     * @param activityId     - activity id
     * @return notifications - list of NotificationsTable
     */
    public ArrayList<NotificationsTable> getNotificationsByActivityId( String activityId )
    {
        log.trace( "******************** getNotificationsByActivityId( String activityId ) ********************" );
        Session session = null;
        Transaction tx = null;
   
        try 
        {
            String sQuerry = "select z from NotificationsTable as z where activityId = :activityId";
            log.info( "sQuerry: " + sQuerry );
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            // null means the query failed; an empty list means the activity has no notifications.
            List<NotificationsTable> records = session.createQuery( sQuerry ).setString( "activityId", activityId ).list();
            log.info( "size: " + records.size() );
            session.flush();
            tx.commit();
            return (ArrayList) records;
        }
        catch(Exception e)
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
        return null;
    }        
    
    
     /**
      * Deletes notification by id.
      * 
      * @param  notificationId
      */
    public void deleteNotificationsById( String notificationId )
    {
        log.trace( "******************** deleteNotificationsById( String notificationId ) ********************" );
        Session session = null;
        Transaction tx = null;
        try 
        {
            String sQuerry = "select z from NotificationsTable as z where id = :id";
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            // A non-numeric id throws before any query runs and ends in the logged rollback.
            List<NotificationsTable> records = session.createQuery( sQuerry ).setLong( "id", Long.parseLong( notificationId ) ).list();
            for( NotificationsTable notificationsTable : records )
            {
                session.delete( notificationsTable );
            }
            session.flush();
            tx.commit();
        }
        catch(Exception e)
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
    }
    

     /**
      * Deletes notifications by process id.
      * 
      * @param  processId
      */
    public void deleteNotificationsByProcessId( String processId )
    {
        log.trace( "******************** deleteNotificationsByProcessId( String processId ) ********************" );
        Session session = null;
        Transaction tx = null;
        try 
        {
            // Only notifications with an empty activityId are removed, that is, those tied to the
            // process as a whole. Notifications tied to a specific activity of the same process
            // stay and need deleteNotificationsByActivityId.
            String sQuerry = "select z from NotificationsTable as z where processId = :processId and activityId = ''";
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            List<NotificationsTable> records = session.createQuery( sQuerry ).setString( "processId", processId ).list();
            for( NotificationsTable notificationsTable : records )
            {
                session.delete( notificationsTable );
            }
            session.flush();
            tx.commit();
        }
        catch(Exception e)
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
    }
    
    
     /**
      * Deletes notifications by process activity.
      * 
      * @param  activityId
      */
    public void deleteNotificationsByActivityId( String activityId )
    {
        log.trace( "******************** deleteNotificationsByActivityId( String activityId ) ********************" );
        Session session = null;
        Transaction tx = null;
        try 
        {
            String sQuerry = "select z from NotificationsTable as z where activityId = :activityId";
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            // Removes every notification of the activity, regardless of process or definition.
            List<NotificationsTable> records = session.createQuery( sQuerry ).setString( "activityId", activityId ).list();
            for( NotificationsTable notificationsTable : records )
            {
                session.delete( notificationsTable );
            }
            session.flush();
            tx.commit();
        }
        catch(Exception e)
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
    }

    
    /**
     * Deletes notifications by notification definition id.
     * 
     * @param session
     * @param notificationDefId
     */
    public void deleteNotificationsByNotificationDefId( Session session, String notificationDefId )
    {
        log.trace( "************************* deleteNotificationsByNotificationDefId( Session session, String notificationDefId ) ********************" );
        String sQuerry = "select z from NotificationsTable as z where notificationDefId = :notificationDefId";
        // Same contract as the other Session overloads: no transaction handling, and parse errors
        // propagate to the caller.
        List<NotificationsTable> records = session.createQuery( sQuerry ).setLong( "notificationDefId", Long.parseLong( notificationDefId ) ).list();
        
        if( records.size() > 0 )
        {
            for( NotificationsTable notificationsTable : records )
            {
                session.delete( notificationsTable );
            }
        }
    }
    
    
    /**
     * Deletes notifications by notification definition id.
     * 
     * @param notificationDefId
     */
    public void deleteNotificationsByNotificationDefId( String notificationDefId )
    {
        log.trace( "******************** deleteNotificationsByNotificationDefId( String notificationDefId ) ********************" );
        Session session = null;
        Transaction tx = null;
        try
        {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            // Own-transaction wrapper around the Session overload; failures are logged and rolled
            // back.
            deleteNotificationsByNotificationDefId( session, notificationDefId );
            session.flush();
            tx.commit();
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            try
            {
                tx.rollback();
            }
            catch( HibernateException he )
            {
                log.error( he.getMessage(), he );
            }
        }
    }   
    //</editor-fold>   
    
    
    //<editor-fold desc="Comments" defaultstate="collapsed">
    /**
     * Adds a comment.
     *
     * @param commentsTable
     * @return id of the added comment
     * @deprecated use CommentDAO instead
     */
    @Deprecated
    public long addComments(CommentsTable commentsTable) {
        // All comment operations delegate to CommentDAO, which handles its own transactions;
        // exceptions from it are not caught here.
        return CommentDAO.addComment(commentsTable);
    }

    /**
     * Delegates to CommentDAO like the other comment methods; errors are not caught here.
     */
    @Deprecated
    public long changeComment(CommentsTable commentsTable) {
        return CommentDAO.changeComment(commentsTable);
    }

    /**
     * Return all comments for process sProcessId.
     *
     * @param sProcessId
     * @return list of comments
     * @deprecated use CommentDAO instead
     */
    @Deprecated
    public ArrayList GetAllCommentsForProcess(String sProcessId) {
        return CommentDAO.getAllCommentsForProcess(sProcessId);
    }

    /**
     * Return CommentsTable for comment id.
     *
     * @param id
     * @return CommentsTable or null
     * @deprecated use CommentDAO instead
     */
    @Deprecated
    public CommentsTable getComment(String id) {
        return CommentDAO.getComment(id);
    }

    /**
     * Return CommentsTable for process sProcessId and time = LTime.
     *
     * @param sProcessId
     * @param LTime
     * @return CommentsTable or null
     * @deprecated use CommentDAO instead
     */
    @Deprecated
    public CommentsTable getCommentForTime(String sProcessId, Long LTime) {
        // LTime is passed through as a Long, so a null value reaches CommentDAO unchanged.
        return CommentDAO.getCommentForTime(sProcessId, LTime);
    }

    /**
     * Deletes comment with id id.
     *
     * @param id
     * @deprecated use CommentDAO instead
     */
    @Deprecated
    public void deleteComment(String id) {
        // Long.valueOf throws NumberFormatException for a non-numeric id, and unlike the
        // notification methods this is not caught here.
        CommentDAO.deleteComment(Long.valueOf(id));
    }

    /**
     * Deletes all comments by process sProcessId.
     *
     * @param sProcessId
     * @deprecated use CommentDAO instead
     */
    @Deprecated
    public void deleteAllCommentsForProcess(String sProcessId) {
        CommentDAO.deleteAllCommentsForProcess(sProcessId);
    }
    //</editor-fold>
    
 public long addUserSearchView( UserSearchViewTable userSearchViewTable )
    {
        log.trace( "******************** addUserSearchView( UserSearchViewTable userSearchViewTable ) ********************" );
        try
        {
            // TransactionWrapper runs the callback in a Hibernate transaction and handles commit
            // and rollback. The callback returns Object, hence the cast back to Long.
            return (Long) TransactionWrapper.get().doInHibernateTransaction( (TransactionWrapper.HibernateCallable) s -> {
                s.save( userSearchViewTable );
                // getId returns a wrapper type; longValue fails if no id was assigned during save,
                // which lands in the catch below.
                return userSearchViewTable.getId().longValue();
            });

        }
        catch( Exception e )
        {
             log.error( e.getMessage(), e );
        }
        // -1 signals that the view was not stored; the exception is only logged.
        return -1;
    }
}
