package com.talrarex.database;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.files.FileVersions;
import com.talrarex.database.files.FileVersionsAccess;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.talrarex.util.GroupInfo;
import com.talrarex.util.HistoryVariable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class DBManagement {

    public static Logger log = Logger.getLogger(DBManagement.class);
    

    public DocClassTable getDocClassNameForFileId(Long fileId){
        ArrayList<DocClassTable> allDocClasses = GetAllDocClasses();
        String sColumnNamePrefix = "pm_idx000";
        FileVersionsAccess fva = new FileVersionsAccess();
        FileVersions version = fva.getFileVersionByFileId(fileId);
        if(version != null){
            Session session = null;
            Transaction tx = null;
            String selectQuerry = "select count(1) as \"count\" from ";
            try{
                session =  HibernateUtil.getSession();
                tx = session.beginTransaction();
                for(DocClassTable dc : allDocClasses){
                    // The table name is built from the document class id, so id 5 gives
                    // "pm_idx0005". Every class listed by GetAllDocClasses gets its own query.
                    String sIndecesTable = sColumnNamePrefix + dc.getId().toString();
                    String query = selectQuerry + sIndecesTable + " where fileId=:fileId";
                    SQLQuery sqlQuery = session.createSQLQuery(query);
                    // This matches on the newest file id of the version chain, not on the fileId
                    // passed in. So any version of a file resolves to the class that holds its
                    // newest one.
                    sqlQuery.setLong("fileId", version.getNewest_fileid());
                    sqlQuery.addScalar("count", StandardBasicTypes.LONG);
                    Long count = (Long)sqlQuery.uniqueResult();
                    // The first class in list order with at least one matching row wins. The
                    // transaction is committed before returning so it is never left open.
                    if(count > 0){
                        tx.commit();
                        return dc;
                    }
                }
                tx.commit();
            }catch(Exception e){
                log.error(e.getMessage(),e);
                try {
                    tx.rollback();
                } catch(HibernateException he) {
                    log.error(he.getMessage(),he);
                }
            }
        }
        return null;
    }
    

    
    public static DocumentData GetDocumentByFileId(String sDocClassId, String sFileId){
        return CoreTools.GetDocumentByFileId(sDocClassId, sFileId);
    }

    public ArrayList GetGruoupList(){
    	Connection con = null;
    	ArrayList alGroupList = new ArrayList();
        String sQuerry = "select * from grouptable ";
        Statement st = null;
		try {
        	con = DBManagement.ConnectToDB();
			if(!con.isClosed())
	        {
				st = con.createStatement();
	            ResultSet rs = null;
	            log.info("Querry: "+sQuerry); 
	            rs = DBManagement.ExecuteQuery(sQuerry, st);
	            while( rs.next())
	            {
	                String objectid = rs.getString(NativeDatabase.getSharkObjectIdColumnName());
	                String groupId = rs.getString("groupId");
	                String description = rs.getString("description");
	                GroupInfo groupInfo = new GroupInfo();
	                // The object id must parse as a number. A value that does not parse throws,
	                // stops the loop, and leaves only the groups read so far.
	                groupInfo.setId(new Long(objectid));
	                groupInfo.setM_sGroupName(groupId);
	                groupInfo.setM_sGroupDescription(description);
	                alGroupList.add(groupInfo);
	            }
	            log.info("End Querry");
	        }
		} catch (Exception e) {
			log.info("Exception: "+e.getMessage());
		} finally {
			// The statement is closed before the connection, each close in its own step, so a
			// failing close still lets the connection be released.
			if(st != null) try { st.close(); } catch (SQLException sqle) { log.error(sqle.getMessage(),sqle); }
			DBManagement.CloseConnection(con);
		}
        return alGroupList;
    }

    public ArrayList GetDeadlineProcesses(){
        ArrayList alProcessList = new ArrayList();
        // Deadlines are compared with the database's current time in milliseconds, not the server
        // clock. Only processes whose state key starts with "open" count.
        String sQuerry =
        	"SELECT id FROM processes, processstates WHERE processstates."+NativeDatabase.getSharkObjectIdColumnName()+
            "=state AND limittime < " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + " AND keyvalue LIKE 'open%'";

        Connection con = null;
        Statement st = null;
		try {
        	con = DBManagement.ConnectToDB();
			if(!con.isClosed())
	        {
				st = con.createStatement();
	            ResultSet rs = null;
	            log.info("Querry: "+sQuerry); 
	            rs = DBManagement.ExecuteQuery(sQuerry, st);
	            while( rs.next())
	            {
	            	String prcessid = rs.getString("id");
	                alProcessList.add(prcessid);
	            }
	            log.info("End Querry");
	        }
		} catch (Exception e) {
			log.info("Exception: "+e.getMessage());
		} finally {
			if(st != null) try { st.close(); } catch (SQLException sqle) { log.error(sqle.getMessage(), sqle); }
			DBManagement.CloseConnection(con);
		}
        return alProcessList;
    }

    public ArrayList GetDeadlineActivities(){
        ArrayList alActivityList = new ArrayList(); 
        // Only activities that still have a row in assignmentstable are reported.
        String sQuerry = 
        	"SELECT processid, id FROM activities, deadlines WHERE " +
        	"deadlines.activity=activities."+NativeDatabase.getSharkObjectIdColumnName()+
        	" AND timelimit < " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + 
        	" AND activities.id IN (select activityid from assignmentstable)";
        
        Connection con = null;
        Statement st = null;
		try {
        	con = DBManagement.ConnectToDB();
			if(!con.isClosed())
	        {
				st = con.createStatement();
	            ResultSet rs = null;
	            log.info("Querry: "+sQuerry); 
	            rs = DBManagement.ExecuteQuery(sQuerry, st);
	            while( rs.next())
	            {
	            	String activityid = rs.getString("id");
	            	String processid = rs.getString("processid");
	            // Only the process and activity ids are filled in. The other fields are empty
	            // strings.
	            HistoryVariable historyVariable = new HistoryVariable(processid, activityid, "", "", "", 
	            		"", "", "", "");
	                alActivityList.add(historyVariable);
	            }
	            log.info("End Querry");
	        }
		} catch (Exception e) {
			log.info("Exception: "+e.getMessage());
		} finally {
			if(st != null) try { st.close(); } catch (SQLException sqle) { log.error(sqle.getMessage(), sqle); }
			DBManagement.CloseConnection(con);
		}
        return alActivityList;
		
    }
    
    public void DeleteAssignmentForResourcer(String sActivityId, String sResourcer){
    	Connection con = null;
    	Statement st = null;
    	ArrayList alActivityList = new ArrayList(); 
        String sQuerry = "DELETE FROM assignmentstable WHERE activityid = ? and resourceid = ?";
		try {
        	con = DBManagement.ConnectToDB();
			if(!con.isClosed())
	        {
				PreparedStatement ps = con.prepareStatement(sQuerry);
				// The prepared statement is kept in st so the finally block closes it.
				st = ps;
				ps.setString(1, sActivityId);
				ps.setString(2, sResourcer);
	            log.info("Querry: "+sQuerry); 
	            ps.execute();
	            log.info("End Querry");
	        }
		} catch (Exception e) {
			log.info("Exception: "+e.getMessage());
		} finally {
			if(st != null) try { st.close(); } catch (SQLException sqle) { log.error(sqle.getMessage(), sqle); }
			DBManagement.CloseConnection(con);
		}
    	
    }

    public ArrayList<String> GetAllUserForActivity(String sProcessId, String sActivityId){
    	Connection con = null;
    	Statement st = null;
    	ArrayList<String> alResult = new ArrayList<String>();
    	// LIKE is used with the raw id, so % or _ inside sActivityId act as wildcards and can
    	// match several activities.
    	String sQuerry = "select resourceid from assignmentstable where activityid LIKE ? ";
    	try {
        	con = DBManagement.ConnectToDB();
			if(!con.isClosed())
	        {
				PreparedStatement ps = con.prepareStatement(sQuerry);
				st = ps;
				ps.setString(1, sActivityId);
	            ResultSet rs = null;
	            log.info("Querry: "+sQuerry); 
	            rs = ps.executeQuery();
	            while( rs.next())
	            {
	            	String resourceid = rs.getString("resourceid");
	                alResult.add(resourceid);
	            }
	            log.info("End Querry");
	        }
		} catch (Exception e) {
			log.info("Exception: "+e.getMessage());
		} finally {
			if(st != null) try { st.close(); } catch (SQLException sqle) { log.error(sqle.getMessage(), sqle); }
			DBManagement.CloseConnection(con);
		}
        return alResult;
    }
    

    
    /**
     * This returns null when the query throws, after logging the error. Callers then fail on
     * rs.next(), their own catch takes over, and they return whatever they collected before.
     */
    private static ResultSet ExecuteQuery(String sQuery, Statement st)
    {
        ResultSet rs = null;
        try {
            Date dt = new Date();
            log.info("Query:" + sQuery);
            rs = st.executeQuery(sQuery);
            Date dt2 = new Date();
            // Only executeQuery is timed, not reading the rows. For example 4000 ms logs level 1
            // and 12000 ms logs level 3. Anything over 60000 ms logs level 5.
            long lTime = dt2.getTime() - dt.getTime();
            log.info("Execute in:" + lTime);
            if(lTime > 3000)
            {
                if(lTime > 60000)
                {
                    log.info("WARNNING 5");
                } else if(lTime > 30000)
                {
                    log.info("WARNNING 4");
                } else if(lTime > 10000)
                {
                    log.info("WARNNING 3");
                } else if(lTime > 5000)
                {
                    log.info("WARNNING 2");
                } else if(lTime > 3000)
                {
                    log.info("WARNNING 1");
                }
            }
        }
        catch(Exception e) {
            log.error("Error in ExecuteQuery:" + e.getMessage(), e);
        }
        return rs;
    }

    public static List<String> getAllUsers() {
    	List<String> users= new ArrayList<String>();
        NativeDatabase.getImplementation();
        // distinct keeps each user id once even if usertable holds duplicates.
        String sQuery = "select distinct usertable.userid from usertable";
        HashMap<String, Type> scalars = new HashMap<String, Type>();
        scalars.put("userid", StandardBasicTypes.STRING);
        SimpleQuery simpleQuery;
        simpleQuery = new SimpleQuery(sQuery, scalars);
		List<Map<String, Object>> result = simpleQuery.list(-1, -1);
		for (Map<String, Object> map : result) {
			users.add((String) map.get("userid"));
		}
        return users;
    }
    
    public void deleteReportVariables(final List<Long> variableIds) {
    	// All ids are loaded and deleted within the single session of one Hibernate transaction,
    	// in list order.
    	TransactionWrapper.get().doInHibernateTransaction((Session session) -> {
    		for(Long variableId : variableIds) {
	    		ReportVariableTable rvt = (ReportVariableTable) session.get(ReportVariableTable.class, variableId);
	    		session.delete(rvt);
    		}
    	});
    }

}
