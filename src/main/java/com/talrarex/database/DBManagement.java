package com.talrarex.database;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.files.FileVersions;
import com.talrarex.database.files.FileVersionsAccess;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.talrarex.i18n.I18N;
import com.talrarex.servlet.packages.filter.Filter;
import com.talrarex.servlet.packages.filter.ListFilter;
import com.talrarex.servlet.packages.filter.SimpleFilter;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.GroupInfo;
import com.talrarex.util.HistoryVariable;
import com.talrarex.util.IndexData;
import com.talrarex.util.PlusWorkflow;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.UserDelegationsView;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.reports.Report;
import com.talrarex.util.reports.ReportExecutor;
import com.talrarex.util.reports.ReportResults;
import com.valdador.pwfl.administration.archive.DisplayedIndex;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.persistence.delegations.DalegatedActivityDAO;
import com.valdador.pwfl.persistence.docclasses.DocClassDAO;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.DocumentClassIndexTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.view.AdvanceProcessSearcher;
import com.valdador.pwfl.workflow.view.AdvanceProcessSearcherContractorsFeature;
import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Implementation;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcesses;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class DBManagement 
{
    /**
     * Static and shared by all instances; trace level marks method entry, info level logs the
     * queries and result sizes.
     */
    public static Logger log = Logger.getLogger(DBManagement.class);

    @Deprecated
    public static String CONST_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    @Deprecated
    public static String CONST_DATETIMEFORMAT = "yyyy-MM-dd HH:mm";

    @Deprecated
    public static String CONST_YEARFORMAT = "yyyy";

    @Deprecated
    public static String CONST_YEARMONTHFORMAT = "yyyy-MM";

    @Deprecated
    public static String CONST_TIMEFORMAT = "HH:mm:ss";

    @Deprecated
    public static String CONST_ONLYDATEFORMAT = "yyyy-MM-dd";
    
    public static final String CONST_ONLYDATEFORMAT_FINAL = "yyyy-MM-dd";

    @Deprecated
    public static String CONST_SHORTTIMEFORMAT = "HH:mm";
    
    public static String sRepositoryPath;
    
    public static String sXPDLFile;
    
    public static String sSharkConf;
    
    public HttpServletRequest request;
    
    public static boolean bSetMSSQLDate = false;
    
    public DBManagement( HttpServletRequest request )
    {
        this.request = request;
    }
    
    public DBManagement()
    {
        
    }    

    @Deprecated
    public static boolean CloseConnection(Connection connection)
    {
        return DBUtils.closeConnection(connection);
    }

    @Deprecated
    public static Connection ConnectToDB()
    {
        return DBUtils.connectToDB();
    }
    
    public static boolean SaveAcceptedTime( String sActivityId, boolean bUpdateExist )
    {
        return CoreTools.SaveAcceptedTime(sActivityId, bUpdateExist);
    }
    
    public void deleteAcceptedTime( String sActivityId )
    {
        log.trace("******************** deleteAcceptedTime( String sActivityId ) ********************");
        String sQuerry;
        Session session = null;
        Transaction tx = null;
        try 
        {
            sQuerry = "delete from ActivatedTimeTable where activityId = :activityId";
            log.info("sQuerry: " + sQuerry);
            
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            int deleted = session.createQuery(sQuerry).setString("activityId", sActivityId).executeUpdate();
            log.info("Ilosc usunietych informacji o zmianie stanu zadan: " + deleted);
            session.flush();
            tx.commit();
        } 
        catch (Exception e) 
        {
            log.error(e.getMessage(),e);
            try 
            {
                tx.rollback();
            }
            catch (HibernateException he) 
            {
                log.error(he.getMessage(),he);
            }
        }
    }

    public static boolean setDateFormat( Connection con )
    {
        String sQuerry="set dateformat ymd";
        Statement st = null;        
        try
        {
            st = con.createStatement();
            log.info("Querry: " + sQuerry);
            st.execute(sQuerry);
            bSetMSSQLDate = false;
            return true;
        }
        catch(Exception e)
        {
            log.error(e.getMessage(),e); 
            return false;
        }
        finally
        {
            try 
            {
                st.close();
            }
            catch (SQLException sqle)
            {
                log.error(sqle.getMessage(),sqle);
            }
        }
    }

    public boolean SaveVariableValuesToDB( HttpServletRequest request, WfActivity currentActivity, Map processContextMap  ) 
            throws Exception
    {
        return CoreTools.SaveVariableValuesToDB( request, currentActivity, processContextMap);
    }
    
    public boolean SaveVariableValuesToDB( SharkTransaction ti, HttpServletRequest request, WfActivity currentActivity, Map processContextMap  ) 
            throws Exception
    {
        return CoreTools.SaveVariableValuesToDB( ti, request, currentActivity, processContextMap);
    }    
    
    @Deprecated
    public boolean DeleteProcessVariableValuesFromDB( HttpServletRequest request, String sProcessId )
    {
        return DeleteProcessVariableValuesFromDB( sProcessId );
    }
    
    //Usuwa z indeksowanych tablic wartosci zmiennych procesu
    public boolean DeleteProcessVariableValuesFromDB( String sProcessId )
    {
        boolean bRet = false;
        log.info("DeleteProcessVariableValuesFromDB");
        if( !(sProcessId != null && sProcessId.compareTo("") != 0))
        {
            bRet = false;
        }
        else
        {
            try
            {
                String processDefId = SharkFunctions.getProcessDefId(sProcessId);
                String sIndecesTable = GetProcessTypesTable( processDefId );
                bRet = DeleteProcessVariableValuesFromDB( sIndecesTable, sProcessId );
            }
            catch(Exception e)
            {
                log.error(e.getMessage(),e);
            }
        }
        log.info("DeleteProcessVariableValuesFromDB OK");
        return bRet;
    }
    
    //Usuwa z indeksowanych tablic wartosci zmiennych procesu
    public boolean DeleteProcessVariableValuesFromDB( String sIndecesTable, String sProcessId )
    {
        boolean bRet = false;
        log.info("DeleteProcessVariableValuesFromDB");
        if( Tools.isNullOrEmpty(sProcessId)
            || Tools.isNullOrEmpty(sIndecesTable) )
        {
            bRet = false;
        }
        else
        {
            try
            {
                String sQuerry = "Delete from " + sIndecesTable  
                				 + " where processId = ?" ;
                                 
                Connection con = null;
                PreparedStatement st = null;
                try
                {
                    con = DBManagement.ConnectToDB();
                    if( !con.isClosed() )
                    {
                        st = con.prepareStatement( sQuerry );
                        st.setString( 1, sProcessId );
                        log.info("Start querry");
                        log.info("Querry: " + sQuerry);
                        st.execute();
                        log.info("Querry completed");
                        bRet = true;
                    }
                }
                catch(Exception e)
                {
                    log.error(e.getMessage(),e); 
                    bRet = false;
                }
                finally
                {
                    if(st != null)
                    {
                        try 
                        {
                            st.close();
                        }
                        catch(SQLException sqle)
                        {
                            log.error(sqle.getMessage(),sqle);
                        }
                    }
                    DBManagement.CloseConnection(con);            
                }
            }
            catch(Exception e)
            {
                bRet = false;
                log.error(e.getMessage(),e);
            }
        }
        log.info("DeleteProcessVariableValuesFromDB OK");
        return bRet;
    }
    
    public boolean SaveVariableValuesToDB( Package pack, WfProcess wfProcess, Map processContextMap  ) throws Exception
    {
        SharkTransaction st = Shark.getInstance().createTransaction();
        boolean bRet = false;
        
        try {
            bRet = SaveVariableValuesToDB( st, pack, wfProcess, processContextMap);
            st.commit();
        }
        catch (Throwable t) {
            Shark.getInstance().emptyCaches(st);
            st.rollback();
            if (t instanceof RootException) {
                throw(RootException) t;
            }
            else {
                throw new RootException(t);
            }
        } finally {
            SharkFunctions.ClearSharkTransaction(st);
        }
        
        return bRet;
    }
    
    public boolean SaveVariableValuesToDB( SharkTransaction ti, Package pack, WfProcess wfProcess, Map processContextMap  ) throws Exception
    {
        return CoreTools.SaveVariableValuesToDB(ti, pack, wfProcess, processContextMap);
    }

    public String GetProcessTypesTable(String sProcId)
    {
        return DBUtils.getProcessTypesTable(sProcId);
    }
    
    public ArrayList GetAllProcessTypes()
    {
        log.trace("******************** GetAllProcessTypes() ********************");
        String sQuerry;
        Session session = null;
        Transaction tx = null;
        
        try 
        {
            sQuerry = "select z from ProcessTypesTable as z ";
            log.info("sQuerry: " + sQuerry);
            
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            List processTypes = session.createQuery(sQuerry).list();
            
            session.flush();
            tx.commit();
            return (ArrayList) processTypes;
        } 
        catch (Exception e) 
        {
            log.error(e.getMessage(),e);
            try 
            {
                tx.rollback();
            }
            catch (HibernateException he) 
            {
                log.error(he.getMessage(),he);
            }
            return null;
        }
    }    
    
    public static List<Map<String, Object>> getCreatedProcessesForPackage(Package pack, Integer start, Integer limit) {
    	return getCreatedProcessesForPackage(pack, start, limit, "ASC", "created", null);
    }

    public static List<Map<String, Object>> getCreatedProcessesForPackage(Package pack, Integer start, Integer limit, String sortDir, String sortColumn, List<Filter> filters) {
        log.trace("********************  getCreatedProcessesForPackage(Package pack) ********************");
        
        List<WorkflowProcess> processes = SharkFunctions.getPackageManager().getAllWorkflowProcessesForPackage(pack);
        List<String> procDefIds = new ArrayList<String>();
        for (WorkflowProcess process : processes) {
			procDefIds.add(process.getId());
		}     
        
        Session session = null;
        Transaction tx = null;
        
        try 
        {
        	session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            String language = LocaleContextHolder.getLocale().getLanguage();
            String select = "select p.id as \"id\", pt.name as \"name\", ps.name as \"state\" , p.created as \"created\", p.started as \"started\", p.laststatetime as \"laststatetime\", pt.description as \"description\", pd.processdefinitionid as \"processdefinitionid\" ";
            String from = "from processdefinitions pd join processes p on(p.processdefinition = pd."+NativeDatabase.getSharkObjectIdColumnName()+") ";
            from += "join processstates ps on(ps."+NativeDatabase.getSharkObjectIdColumnName()+" = p.state) ";
            from += "left outer join pm_process_translation pt on (pt.processid = p.id and pt.language = '" + language + "') ";
            String where = "where pd.packageid = :packageId and pd.processdefinitionversion = :version and pd.processdefinitionid IN (:procDefIds)";
            
            String filter = getFilterQuery(filters);
            
            String order = String.format(" ORDER BY %s %s", "pt.name", "ASC");
            if (sortDir != null && sortColumn != null) {
            	order = String.format(" ORDER BY %s %s", sortColumn, sortDir);
            }
            SQLQuery query = session.createSQLQuery(select+from+where+filter+order);
            query.setString("packageId", pack.getId());
            query.setString("version", pack.getInternalVersion());
            query.setParameterList("procDefIds", procDefIds);
            setFilterParameters(query, filters);
            
            query.addScalar("id", StandardBasicTypes.STRING);
            query.addScalar("name", StandardBasicTypes.STRING);
            query.addScalar("state", StandardBasicTypes.STRING);
            query.addScalar("created", StandardBasicTypes.LONG);
            query.addScalar("started", StandardBasicTypes.LONG);
            query.addScalar("laststatetime", StandardBasicTypes.LONG);
            query.addScalar("description", StandardBasicTypes.STRING);
            query.addScalar("processdefinitionid", StandardBasicTypes.STRING);
            
            if (start != null) {
            	query.setFirstResult(start);
    		}
    		if (limit != null) {
            	query.setMaxResults(limit);
    		}
    		
            query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            
            List<Map<String, Object>> result = query.list();
            tx.commit();
            return result;
        } 
        catch (Exception e) 
        {
            log.error(e.getMessage(),e);
            try 
            {
                tx.rollback();
            }
            catch (HibernateException he) 
            {
                log.error(he.getMessage(),he);
            }
            return null;
        }
    }
    
    private static String getFilterQuery(List<Filter> filters) {
    	StringBuilder sql = new StringBuilder();
    	if (filters != null && !filters.isEmpty()) {
			for (Filter filter : filters) {
				if (filter instanceof SimpleFilter) {
					SimpleFilter simpleFilter = (SimpleFilter)filter;
					if (simpleFilter.getField().equals("id")) {
						sql.append(getComparationQueryPart("p.id", "filterId"));
					}
					if (simpleFilter.getField().equals("name")) {
						sql.append(getComparationQueryPart("pt.name", "filterName"));
					}					
				} else if (filter instanceof ListFilter) {
					ListFilter listFilter = (ListFilter)filter;
					if (listFilter.getField().equals("state")) {
						sql.append(" AND ps.name IN (:filterState)");
					}
				}
			}
		}
		return sql.toString();
	}
    
    private static String getComparationQueryPart(String field, String parameter) {
    	return String.format(" AND %s LIKE :%s", NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(field), parameter);
    }
    
    private static void setFilterParameters(SQLQuery query, List<Filter> filters) {
    	if (filters != null && !filters.isEmpty()) {
			for (Filter filter : filters) {
				if (filter instanceof SimpleFilter) {
					SimpleFilter simpleFilter = (SimpleFilter)filter;
					if (simpleFilter.getField().equals("id")) {
						query.setString("filterId", "%"+simpleFilter.getValue().toUpperCase()+"%");
					}
					if (simpleFilter.getField().equals("name")) {
						query.setString("filterName", "%"+simpleFilter.getValue().toUpperCase()+"%");
					}					
				} else if (filter instanceof ListFilter) {
					ListFilter listFilter = (ListFilter)filter;
					if (listFilter.getField().equals("state")) {
						query.setParameterList("filterState", listFilter.getValues());
					}
				}
			}
		}
	}

	public static Long getCreatedProcessesForPackageCount(Package pack, List<Filter> filters) {
        log.trace("********************  getCreatedProcessesForPackage(Package pack) ********************");
        
        List<WorkflowProcess> processes = SharkFunctions.getPackageManager().getAllWorkflowProcessesForPackage(pack);
        List<String> procDefIds = new ArrayList<String>();
        for (WorkflowProcess process : processes) {
			procDefIds.add(process.getId());
		}        
        
        Session session = null;
        Transaction tx = null;
        
        try 
        {
        	session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            String language = LocaleContextHolder.getLocale().getLanguage();
            String select = "select count(1) as \"count\" ";
            String from = "from processdefinitions pd join processes p on(p.processdefinition = pd."+NativeDatabase.getSharkObjectIdColumnName()+") ";
            from += "join processstates ps on(ps."+NativeDatabase.getSharkObjectIdColumnName()+" = p.state) ";
            from += "left outer join pm_process_translation pt on (pt.processid = p.id and pt.language = '" + language + "') ";
            String where = "where pd.packageid = :packageId and pd.processdefinitionversion = :version and pd.processdefinitionid IN (:procDefIds)";
            String filter = getFilterQuery(filters);
            SQLQuery query = session.createSQLQuery(select+from+where+filter);
            query.setString("packageId", pack.getId());
            query.setString("version", pack.getInternalVersion());
            query.setParameterList("procDefIds", procDefIds);
            setFilterParameters(query, filters);
            query.addScalar("count", StandardBasicTypes.LONG);
            Long count = (Long) query.uniqueResult();
            tx.commit();
            return count;
        } 
        catch (Exception e) 
        {
            log.error(e.getMessage(),e);
            try 
            {
                tx.rollback();
            }
            catch (HibernateException he) 
            {
                log.error(he.getMessage(),he);
            }
            return null;
        }
    }
    
    @Deprecated
    public boolean ExistTable(String sTable)
    {
	return HibernateUtil.tableExists(sTable);
    }
    
    private boolean CreateIndecesTable( HttpServletRequest request, String processDefId, String sIndecesTable )
    {
        Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(processDefId);
        return CreateIndecesTable( pack, processDefId, sIndecesTable);
    }
    
    @Deprecated
    public boolean CreateIndecesTable( Package pack, String processDefId, String sIndecesTable )
    {
	return DBUtils.createIndecesTable(pack, processDefId, sIndecesTable);    
    }    
    
	public ArrayList GetUsersEmailNotification( String sProcId, String sActivityId) 
	{
		log.trace(" GetUsersEmailNotification( String sProcId, String sActivityId ) ************************");
		String sQuerry;
		Session session = null;
		Transaction tx = null;

		try {
			sQuerry = "select z from EmailNotificationTable as z"
					+ " where SProcessTypeName = :processTypeName"
					+ " and STaskName = :taskName";
			log.info("sQuerry: " + sQuerry);
			
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			List records = session.createQuery(sQuerry)
					.setString("processTypeName", sProcId)
					.setString("taskName", sActivityId)
					.list();
			
			session.flush();
			tx.commit();
			return (ArrayList) records;
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(),he);
			}
			return null;
		}
	}    
    
    public ArrayList GetUsersEmailNotificationByType( String sProcId, String sActivityId, String notificationType) 
	{
		log.trace("***************** GetUsersEmailNotificationByType( String sProcId, String sActivityId, String notificationType ) *****************");
		String sQuerry;
		Session session = null;
		Transaction tx = null;

		try {
			sQuerry = "select z from EmailNotificationTable as z"
					+ " where SProcessTypeName = :processTypeName"
                                        + " and SNotificationType = :notificationType"
					+ " and STaskName = :taskName";
			log.info("sQuerry: " + sQuerry);
			
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			List records = session.createQuery(sQuerry)
					.setString("processTypeName", sProcId)
					.setString("notificationType", notificationType)
					.setString("taskName", sActivityId)
					.list();
			
			session.flush();
			tx.commit();
			return (ArrayList) records;
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(),he);
			}
			return null;
		}
    }	
    
    
    public void addUsersEmailNotification( EmailNotificationTable uen ) 
    {
            log.trace("******************** addUsersEmailNotification( EmailNotificationTable uen ) ********************");
            Session session = null;
            Transaction tx = null;
            String sQuerry;
            try 
            {
                session = HibernateUtil.getSession();
                tx = session.beginTransaction();
                sQuerry = "select z from EmailNotificationTable as z where SProcessTypeName = :processTypeName"
                        + " and  STaskName  = :taskName and " 
                        + " SUserName LIKE :userName"
                        + " and SNotificationType = :notificationType";
                log.info("sQuerry:" + sQuerry);
                List records = session.createQuery(sQuerry)
                        .setString("processTypeName", uen.getSProcessTypeName())
                        .setString("taskName", uen.getSTaskName())
                        .setString("userName", uen.getSUserName())
                        .setString("notificationType", uen.getSNotificationType())
                        .list();
                if (records.size() == 0) 
                {
                    session.save(uen);
                }
                session.flush();
                tx.commit();
            } 
            catch (Exception e) 
            {
                log.error(e.getMessage(),e);
                try 
                {
                    tx.rollback();
                } 
                catch (HibernateException he) 
                {
                    log.error(he.getMessage(),he);
                }
            }
    }    

	public void deleteEmailNotification(String id) 
	{
		log.trace("******************** deleteEmailNotification( String id ) ********************");
		Session session = null;
		Transaction tx = null;
		String sQuerry;
		try 
		{
			sQuerry = "select z from EmailNotificationTable as z where id = '" + id + "'";
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			List records = session.createQuery(sQuerry).list();
			for (Object record : records) 
			{
				EmailNotificationTable emailNotificationTable = (EmailNotificationTable) record;
				session.delete(emailNotificationTable);
			}
			session.flush();
			tx.commit();
		} 
		catch (Exception e) 
		{
                    log.error(e.getMessage(),e);
                    try 
                    {
                        tx.rollback();
                    } 
                    catch (HibernateException he) 
                    {
                        log.error(he.getMessage(),he);
                    }
		}
	}

	public EmailNotificationTable getEmailNotificationByDate(String processTypeName,
															 String taskName,
															 String userName,
															 String notificationType) {
		log.trace("******************** getEmailNotificationByDate( String processTypeName, String taskName, String userName, String notificationType ) ********************");
		Session session = null;
		Transaction tx = null;
		String sQuerry;
		try 
		{
			sQuerry = "select z from EmailNotificationTable as z where SProcessTypeName = :processTypeName"
					+ " and  STaskName  = :taskName and "
					+ " SUserName = :userName"
					+ " and SNotificationType = :notificationType";
			log.info("sQuerry: " + sQuerry);

			session = HibernateUtil.getSession();
			tx= session.beginTransaction();
			List records = session.createQuery(sQuerry)
					.setString("processTypeName", processTypeName)
					.setString("taskName", taskName)
					.setString("userName", userName)
					.setString("notificationType", notificationType)
					.list();
			EmailNotificationTable emailNotificationTable = null;

			if( records.size() > 0 )
			{
				emailNotificationTable = (EmailNotificationTable) records.get(0);
			}																			  	
			session.flush();
			tx.commit();
			return emailNotificationTable;
		} 
		catch (Exception e) 
		{
			log.error(e.getMessage(),e);
			try 
			{
				tx.rollback();
			} 
			catch (HibernateException he) 
			{
				log.error(he.getMessage(),he);
			}
			return null;
		}
	}

	public EmailNotificationTable getEmailNotification( String id ){
		log.trace("******************** getEmailNotification( String id ) ********************");
		Session session = null;
		Transaction tx = null;
		try{
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			EmailNotificationTable emailNotificationTable = 
				(EmailNotificationTable) session.get( EmailNotificationTable.class, new Long( id ) );
			session.flush();
			tx.commit();
			return emailNotificationTable;
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );

			try {
				tx.rollback();
			}
			catch( HibernateException he )
			{
				log.error( he.getMessage(), he );
			}
			return null;
		}
	}

	/**
	 * @deprecated Use {@link ProcessDataService} instead.
	 * 
	 * Save process data.
	 */
	@Deprecated
	public void saveProcessData( String processTypeName ,  String taskTypeName ,  String processFieldName ,  String processFieldValue ){
		ProcessDataService pds = SpringContext.getBean(ProcessDataService.class);
		pds.saveProcessData(processTypeName, taskTypeName, processFieldName, processFieldValue);
	}
	
	/**
	 * @deprecated Use {@link ProcessDataService} instead.
	 * 
	 * Get process data.
	 */
	@Deprecated
	public String GetProcessData( String processTypeName , String taskTypeName, String processFieldName ){
		ProcessDataService pds = SpringContext.getBean(ProcessDataService.class);
		return pds.getProcessData(processTypeName, taskTypeName, processFieldName);
	}
	
	/**
	 * Save user data as a user setting.
	 */
	@Deprecated
	public void saveUserData(String userName, String userFieldName,
			String userFieldValue) {
		log.trace("******************** saveUserData( String userName, String userFieldName, String userFieldValue ) ********************");
		try {
			ServiceFactory.getUserSettingsService().setUserSetting(userName, userFieldName, userFieldValue);
		} catch (UserNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Get user data from the user settings.
	 */
	@Deprecated
	public String GetUserData( String userName , String userFieldName ){
		log.trace("*************************GetUserData********************");
		return ServiceFactory.getUserSettingsService().getSetting(userName, userFieldName);
	}
	
	/**
	 * @deprecated Use {@link DalegatedActivityDAO} instead.
	 */
	@Deprecated
	public long addDelegatedActivities( DelegatedActivitiesTable delegatedActivities ){
		return DalegatedActivityDAO.addDelegatedActivities(delegatedActivities);
	}
	
	/**
	 * @deprecated Use {@link DalegatedActivityDAO} instead.
	 */
	@Deprecated
	public DelegatedActivitiesTable GetActivityDelegationForActivity(
			String activityId, String sDelegatedUserId) {
		return DalegatedActivityDAO.getActivityDelegationForActivity(activityId, sDelegatedUserId);
	}

	public void deleteDelegatedActivities( String sActivityId ){
		DalegatedActivityDAO.deleteDelegatedActivities(sActivityId);
	}
	
	/**
	 * @deprecated Use {@link SubstitutionService} instead.
	 */
	@Deprecated
	public long addUsersDelegation( UserDelegationsTable userDelegationsTable ){
		log.trace("******************** addUsersDelegation( UserDelegationsTable userDelegationsTable ) ********************");
		return addUsersDelegation(null, userDelegationsTable);
	}
	
	@Deprecated
	public long addUsersDelegation(Session session, UserDelegationsTable userDelegationsTable) {
		try {
			Substitution substitution = userDelegationsTable.convertToSubstitution();
			SubstitutionService ss = ServiceFactory.getSubstitutionService();
			ss.createSubstitution(substitution);
			return substitution.getId();
		}
		catch (Exception e) { 
			log.error(e.getMessage(), e);
			return -1L;
		}
	}

	/**
	 * @deprecated Use {@link SubstitutionService} instead.
	 */
	@Deprecated
	public long changeUsersDelegation( UserDelegationsTable userDelegationsTable ){
		try {
			final UserDelegationsTable delegation = userDelegationsTable;
			TransactionTemplate tt = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
			return tt.execute(new TransactionCallback<Long>() {
				@Override
				public Long doInTransaction(TransactionStatus status) {
					SubstitutionService ss = ServiceFactory.getSubstitutionService();
					Substitution substitution = ss.getSubstitution(delegation.getId());
					Substitution substitutionTemp = delegation.convertToSubstitution();
					
					substitution.setSubstitute(substitutionTemp.getSubstitute());
					substitution.setSubstituted(substitutionTemp.getSubstituted());
					substitution.setProcessDefId(substitutionTemp.getProcessDefId());
					substitution.setRole(substitutionTemp.getRole());
					substitution.setStartDate(substitutionTemp.getStartDate());
					substitution.setFinishDate(substitutionTemp.getFinishDate());
					
					ss.updateSubstitution(substitution);
					return substitution.getId();
				}
			});
		} catch (Exception e) {
			log.error( e.getMessage(), e);
			return -1;
		}
	}

	/**
	 * @deprecated Use {@link SubstitutionService} instead.
	 */
	@Deprecated
	public void transferUserDelegations( String sourceUser, String targetUser ) throws Exception {
		log.trace("******************** replaceUserDelegations( String sourceUser, String targetUser) ********************");
		transferUserDelegations(null, sourceUser, targetUser);
	}
	
	/**
	 * @deprecated Use {@link SubstitutionService} instead.
	 */
	@Deprecated
	public void transferUserDelegations( Session hs, String sourceUser, String targetUser) throws Exception {
		SubstitutionService ss = ServiceFactory.getSubstitutionService();
		ss.transferSubstitute(sourceUser, targetUser);
	}

	/**
	 * @deprecated Use {@link SubstitutionService} instead.
	 */
	@Deprecated
	public void deleteDelegation( String id ) {
		log.trace("******************** deleteDelegation( String id ) ********************");
		SubstitutionService ss = ServiceFactory.getSubstitutionService();
		ss.deleteSubstitution(Long.valueOf(id));
	}
	
	/**
	 * @deprecated Use {@link SubstitutionFinder} instead.
	 */
	@Deprecated
	public ArrayList GetUsersDelegations( String sProcId , String sUserId, String sDelegatedUserId ){
		log.trace("*************** GetUsersDelegations( String sProcId, String sUserId, String sDelegatedUserId ) ***************");
		try {
			SubstitutionFinder sf = FinderFactory.getSubstitutionFinder();
			List<Substitution> substitutions = sf.getAll();
			ArrayList<UserDelegationsTable> udvs = new ArrayList<UserDelegationsTable>();
			for (Substitution substitution : substitutions) {
				udvs.add(UserDelegationsTable.convertToDelegation(substitution));
			}
			return udvs;
		} catch (Exception e) {
			log.error( e.getMessage(), e );
			return null;
		}
	}
	
	/**
	 * @deprecated Use {@link SubstitutionFinder} instead.
	 */
	@Deprecated
	public List<UserDelegationsView> getUsersDelegations() {
		log.trace("*************** GetUsersDelegations() ***************");
		SubstitutionFinder sf = FinderFactory.getSubstitutionFinder();
		List<Substitution> substitutions = sf.getAll();
		List<UserDelegationsView> udvs = new ArrayList<UserDelegationsView>();
		for (Substitution substitution : substitutions) {
			udvs.add(UserDelegationsView.convertToDelegation(substitution));
		}
		return udvs;
	}
	
	/**
	 * @deprecated Use {@link SubstitutionFinder} instead.
	 */
	@Deprecated
	public ArrayList GetUsersDelegationForProcess( String sProcId , String sUserId ){
		log.trace("*************** GetUsersDelegationForProcess( String sProcId, String sUserId ) ***************");
		Session session = null;
		Transaction tx = null;
		try{
			log.info("sProcId: " + sProcId);
			String sQuerry = "select z from Substitution as z ";
			boolean bAdd = false;
			
			if (sProcId.compareToIgnoreCase("")!=0)
			{
				if (bAdd == false)
				{
					sQuerry += " where ";
					bAdd = true;
				}
				else
				{
					sQuerry += " and ";
				}
				sQuerry += " ( processDefId = (:sProcId) OR processDefId is null )";
			}
			if (sUserId.compareToIgnoreCase("")!=0)
			{
				if (bAdd == false)
				{
					sQuerry += " where ";
					bAdd = true;
				}
				else
				{
					sQuerry += " and ";
				}
				sQuerry += " substituted = (:sUserId)";
			}
			
			Date dt = new Date();
			long currentTime = dt.getTime();
			if (bAdd == false)
			{
				sQuerry += " where ";
				bAdd = true;
			}
			else
			{
				sQuerry += " and ";
			}
			sQuerry += " (lStartDate < " + currentTime + ")";
			sQuerry += " and ((lFinishDate > " + currentTime + ") OR (lFinishDate is null ))";
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			Query query = session.createQuery( sQuerry );
			if (sProcId.compareToIgnoreCase("")!=0)
				query.setParameter( "sProcId" , sProcId );
			if (sUserId.compareToIgnoreCase("")!=0)
				query.setParameter( "sUserId" , ServiceFactory.getUserService().getUser(sUserId));
			
			log.info("sQuerry:" + query.getQueryString());
			
			List<Substitution> substitutions = query.list();
			session.flush();
			tx.commit();
			
			ArrayList<UserDelegationsTable> udt = new ArrayList<UserDelegationsTable>();
			for (Substitution substitution : substitutions) {
				udt.add(UserDelegationsTable.convertToDelegation(substitution));
			}
			return udt;
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );

			try {
				tx.rollback();
			}
			catch( HibernateException he )
			{
				log.error( he.getMessage(), he );
			}
			return null;
		}
	}

	/**
	 * @deprecated Use {@link SubstitutionFinder} instead.
	 */
	@Deprecated
	public ArrayList GetDelegationsForParentId( String id ){
		log.trace("*************** GetDelegationsForParentId( String id ) ***************");
		return null;
	}
	
	@Deprecated
	public void ChangeDelegationActiveState( String sPkgId ){
	}

	public long addUserCalendarShare( CalendarShareTable calendarShareTable )
	{
		log.trace("********************* addUserCalendarShare( CalendarShareTable calendarShareTable ) ********************");
		Session session = null;
		Transaction tx = null;
		try{
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			session.save( calendarShareTable );
			session.flush();
			tx.commit();
			return calendarShareTable.getId();
		}catch( Exception e){
			log.error( e.getMessage(), e );

			try {
				tx.rollback();
			}
			catch( HibernateException he )
			{
				log.error( he.getMessage(), he );
			}
			return -1;
		}
	}
	
	public void deleteUserCalendarShare( String id )
	{
		log.trace("******************** deleteUserCalendarShare( String id ) ********************");
		Session session = null;
		Transaction tx = null;
		try{
			String sQuerry = "select z from CalendarShareTable as z where id = (:id)";
			session 			        = HibernateUtil.getSession();
			tx 			                = session.beginTransaction();
			List<CalendarShareTable> records    = session.createQuery( sQuerry )
													 .setParameter( "id", Long.valueOf( id ) )
													 .list();
			for( CalendarShareTable calendarShareTable : records )
				session.delete( calendarShareTable );

			session.flush();
			tx.commit();
		}catch( Exception e){
			log.error( e.getMessage(), e );

			try {
				tx.rollback();
			}
			catch( HibernateException he )
			{
				log.error( he.getMessage(), he );
			}
		}
	}
	
	public void deleteUserCalendarShareByShareUserId( String shareUserId )
	{
		log.trace("******************** deleteUserCalendarShareByShareUserId( String shareUserId ) ********************");
		Session session = null;
		Transaction tx = null;
		try{
			session 			        = HibernateUtil.getSession();
			tx 			                = session.beginTransaction();
			deleteUserCalendarShareByShareUserId( shareUserId , session );
			session.flush();
			tx.commit();
		}catch( Exception e){
			log.error( e.getMessage(), e );

			try {
				tx.rollback();
			}
			catch( HibernateException he )
			{
				log.error( he.getMessage(), he );
			}
		}
	}
	
	public void deleteUserCalendarShareByShareUserId( String shareUserId , Session session )
	{
		String sQuerry = "select z from CalendarShareTable as z where shareUserId = ?";
		List<CalendarShareTable> records    = session.createQuery( sQuerry )
													 .setString( 0, shareUserId )
													 .list();
		for( CalendarShareTable calendarShareTable : records )
			session.delete( calendarShareTable );
	}
	
	public ArrayList GetUserSharedCalendars( String sUserName ){
		log.trace("******************** GetUserSharedCalendars( String sUserName ) ********************");
		Session session = null;
		Transaction tx = null;
		try{
			
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			Query query = session.createQuery( "select z from CalendarShareTable as z where shareUserId = (:user)" );
			query.setParameter( "user" , sUserName );
			
			List<CalendarShareTable> records = query.list();
			session.flush();
			tx.commit();
			
			return ( ArrayList<CalendarShareTable> ) records ;
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );

			try{
				tx.rollback();
			}
			catch( HibernateException he ){
				log.error( he.getMessage(), he );
			}
			return null;
		}
	}
	
	public ArrayList GetAllUserCalendarShare( String sUserName ){
		log.trace("******************** GetAllUserCalendarShare( String sUserName ) ********************");
		Session session = null;
		Transaction tx = null;
		try{
			String sQuerry = "select z from CalendarShareTable as z where ownerId = (:ownerid)"; 
			session  = HibernateUtil.getSession();
			tx       = session.beginTransaction();
			List<CalendarShareTable> records    = session.createQuery( sQuerry )
													 .setParameter( "ownerid", sUserName )
													 .list();
			session.flush();
			tx.commit();
			
			return ( ArrayList<CalendarShareTable> ) records;
		}
		catch( Exception e ){
			log.error( e.getMessage(), e );

			try{
				tx.rollback();
			}
			catch( HibernateException he ){
				log.error( he.getMessage(), he );
			}
			return null;
		}
	}
	
	
	public boolean isCalendarShareExists( String ownerId , String shareUser , String isGroup ) 
	{
		log.trace("******************** isCalendarShareExists( String ownerId, String shareUser, String isGroup ) ********************");
		Session session     = null;
		Transaction tx      = null;
		boolean isExists    = true;
		try
		{
			session        = HibernateUtil.getSession();
			tx 			                = session.beginTransaction();
			Query query    = session.createQuery( "select z from CalendarShareTable as z where " +
					                              "ownerId = (:ownerid) and shareUserId = (:shareuser) and " +
					                              "isGroup = (:isgroup)" );
			query.setParameter( "ownerid" 	, ownerId );
			query.setParameter( "shareuser" , shareUser );
			query.setParameter( "isgroup" , isGroup );
			
			List<CalendarShareTable> records     = query.list();
			session.flush();
			tx.commit();
			if( records.isEmpty() )
				isExists = false;
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );

			try{
				tx.rollback();
			}
			catch( HibernateException he ) {
				log.error( he.getMessage(), he );
			}
		}
		return isExists;
	}
	
	/**
	 * Method gets list of users who belong to the provided group
	 */
	public ArrayList<String[]> getUsersIdsFromGroup(String sGroupId,String sOrderBy, 
			int firstResult, int maxResults) {
		log.trace("******************** getUsersIdsFromGroup("
				+ "String sGroupId, String sOrderBy, int firstResult, int maxResults) ********************");
		Session session = null;
		Transaction tx = null;
		try {
			String selectStatement = "select ";
			selectStatement += "ut.userid as \"username\", ";
			selectStatement += "ut.firstname as \"firstname\", ";
			selectStatement += "ut.lastname as \"lastname\" ";
			String fromStatement = "from usertable ut join usergrouptable ugt on ";
			fromStatement += "(ut." + NativeDatabase.getSharkObjectIdColumnName();
			fromStatement += "=ugt.userid) ";
			fromStatement += "join grouptable gt on ";
			fromStatement += "(gt." + NativeDatabase.getSharkObjectIdColumnName();
			fromStatement += "=ugt.groupid) ";
			String whereStatement = "where gt.groupid=:group_id ";

			String sQuerry = selectStatement + fromStatement + whereStatement
					+ sOrderBy;
			session = com.talrarex.database.hibernate.HibernateUtil.getSession();
			tx = session.beginTransaction();
			SQLQuery sqlQuery = session.createSQLQuery(sQuerry);
			sqlQuery.setString("group_id", sGroupId);
			sqlQuery.addScalar("username", StandardBasicTypes.STRING);
			sqlQuery.addScalar("firstname", StandardBasicTypes.STRING);
			sqlQuery.addScalar("lastname", StandardBasicTypes.STRING);
			sqlQuery.setReadOnly( true ); 
			if (firstResult != 0)
				sqlQuery.setFirstResult(firstResult);
			if (maxResults != 0)
				sqlQuery.setMaxResults(maxResults);
			List queryResult = sqlQuery.list();
			ArrayList<String[]> result = null;
			if (queryResult != null) {
				result = new ArrayList<String[]>(queryResult.size());
				for (int i = 0; i < queryResult.size(); i++) {
					Object[] row = (Object[]) queryResult.get(i);
					String[] sRow = new String[row.length];
					for (int j = 0; j < row.length; j++) {
						if (row[j] == null) {
							sRow[j] = "";
						} else {
							sRow[j] = row[j].toString();
						}
					}
					result.add(sRow);
				}
			}

			session.flush();
			tx.commit();

			return result;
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
	 * method get number of users who belong to the group
	 */
	public Long getCountUsersIdsFromGroup(String sGroupId) {
		log.trace("******************** getCountUsersIdsFromGroup("
				+ " String sGroupId ) ********************");
		Session session = null;
		Transaction tx = null;
		try {
			String selectStatement = "select ";
			selectStatement += "count(*) as \"count\" ";
			String fromStatement = "from usertable ut join usergrouptable ugt on ";
			fromStatement += "(ut." + NativeDatabase.getSharkObjectIdColumnName();
			fromStatement += "=ugt.userid) ";
			fromStatement += "join grouptable gt on ";
			fromStatement += "(gt." + NativeDatabase.getSharkObjectIdColumnName();
			fromStatement += "=ugt.groupid) ";
			String whereStatement = "where gt.groupid=:group_id ";

			String sQuerry = selectStatement + fromStatement + whereStatement;
			session = com.talrarex.database.hibernate.HibernateUtil.getSession();
			tx = session.beginTransaction();
			SQLQuery sqlQuery = session.createSQLQuery(sQuerry);
			sqlQuery.setString("group_id", sGroupId);
			sqlQuery.addScalar("count", StandardBasicTypes.LONG);
			sqlQuery.setReadOnly( true ); 
			Long result = (Long) sqlQuery.uniqueResult();
			session.flush();
			tx.commit();

			return result;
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
	
	public long addDocClass( DocClassTable docClassTable ){
		log.trace("******************** addDocClass( DocClassTable docClassTable ) ********************");
		Session session = null;
		Transaction tx = null;
		Long lId;
		try
		{
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			
			Criteria criteria = session.createCriteria(DocClassTable.class);
			criteria.add(Example.create(new DocClassTable(docClassTable.getDocClassName(),null,null,null,null,null,null)));
			
			if (criteria.list().size() <= 0)
				session.save(docClassTable);
			session.flush();
			tx.commit();
			lId = docClassTable.getId().longValue();
			CreateDocClassTable(lId.toString());
			return lId;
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
			return -1;
		}
	}
	
	public long changeDocClass( DocClassTable docClassTable ){
		log.trace("******************** changeDocClass( DocClassTable docClassTable ) ********************");
		
		Session session = null;
		Transaction tx = null;
		try
		{
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			session.update( docClassTable );
			session.flush();
			tx.commit();
			return docClassTable.getId();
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
			return -1;
		}
	}
	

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


    /*
     * Data access for notification definitions, their process-activity bindings, recipients,
     * notification records, comments and user search views. Methods that take no Session open their
     * own transaction, flush and commit it, and on any failure log the error and roll back instead of
     * throwing; failures show up as -1, null or silently skipped work. Overloads that take a Session
     * join the caller's transaction and never flush, commit or roll back, so the caller decides when
     * the work becomes permanent.
     */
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


    /*
     * Data-access helpers for reports, report sharing and document-class indexes. Most methods open
     * their own Hibernate session and transaction; on failure they log, roll back and return a
     * sentinel such as null, -1 or false instead of throwing.
     */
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
            List<ReportsTable> records = (List<ReportsTable>) session.createQuery(sQuerry).setLong("id", Long.parseLong(id)).list();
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
            List<ReportsTable> records = (List<ReportsTable>) session.createQuery(sQuerry).setLong("id", Long.parseLong(reportid)).list();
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
            List<ReportsProtectionTable> records = (List<ReportsProtectionTable>) session.createQuery(sQuerry).setLong("id", Long.parseLong(id)).list();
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


  /**
   * Creates a query used for searching the processes. The query string
   * is based on the content of the searchVariables.
   * 
   * @param searchVariable all fields that are filled by the user are collected in this array.
   * @param sUserName the name of the user that started the search.
   * @param limit limitation of the query
   * @param offset offset of the Query
   * @param iSortOrderType the type of the sorting order (ASC or DESC)
   * @param sSortColumnName the name of the column for which the result is ordered.
   * @param vCountQuery a vector that should contain the count query string after executing the method
   * @param checkRights if this parameter is <code>true</code>, the search will deliver only processes which
   *  the user can see based of his rights.
   * @return the query string for search for processes
   */
  @Deprecated
  public String GetQueryForUserView(   AdvanceVariableForm[] searchVariable,
                              String sUserName,
                              int limit, int offset,
                              int iSortOrderType,
                              String sSortColumnName,
                              Vector vCountQuery,
                              boolean checkRights)
  {
    log.trace("******************************GetQueryForUserView********************");
    try 
    {  
      I18N i18nCommons = new I18N(LocaleContextHolder.getLocale());

      Date date = new Date();

      
      
      String selectStatment = " processes.id as procid ";
      String nolock = NativeDatabase.getImplementation().getNolock();
      String fromStatment = " processes "+nolock;
      String whereStatment = "";
      String whereStatment2="";
      String sQuery = "";
      String sProcessDefId = "";
      String sIdxProcessTable = "";
      boolean bProcessTableUse = false;
      boolean bTaskTableUse = false;
      boolean bVariableTableUse = false;
      boolean bLoggedUser = false;
      boolean bAcitiveTask = false;
      ArrayList alVariableList = new ArrayList();
      List usedProcessVariables = new ArrayList();
      HashMap<String, String> hmProcessVariables = new HashMap<String, String> ();
      HashMap<String, String> hmTaskVariables = new HashMap<String, String> ();
      Vector<String> vSubProcesses = new Vector<String> ();
            
      hmProcessVariables.put("processType", "processdefinitions.processdefinitionid");
      hmProcessVariables.put("procName", "processes.name");
      hmProcessVariables.put("procDescr", "processes.description");
      hmProcessVariables.put("procInitiator", "processes.resourcerequesterid");
      hmProcessVariables.put("procStateSelect", "processstates.name");
      hmProcessVariables.put("procStart", "processes.created");
      hmProcessVariables.put("procFinish", "processes.laststatetime");
      
      hmTaskVariables.put("taskName", "activities.name");
      hmTaskVariables.put("taskStateSelect", "activitystates.name");
      hmTaskVariables.put("taskUser", "activities.resourceid");
      hmTaskVariables.put("taskStart", "activities.activated");
      hmTaskVariables.put("taskFinish", "activities.laststatetime");
                
      //check if the user is admin and if true there should be no right check
      boolean bAdmin = false;
      int iAdmRight = Authorization.CheckRight("System",sUserName,false);
      if (iAdmRight==0) 
        bAdmin = true;
      
      String sTaskActive = searchVariable[15].getValue();
      if(sTaskActive!=null 
        && sTaskActive.compareToIgnoreCase("on")==0)
        bAcitiveTask=true;
      
      sTaskActive = searchVariable[16].getValue();
      if(sTaskActive!=null 
        && sTaskActive.compareToIgnoreCase("on")==0)
        bLoggedUser=true;
      
      for(int i=0; i< searchVariable.length; i++)
      {
        if(searchVariable[i]==null)
        {
          break;
        }
        alVariableList.add(searchVariable[i]);
        String sName = searchVariable[i].getName();
        String sValue = searchVariable[i].getValue();
        String sValue2 = searchVariable[i].getValue2();
        String sActive = searchVariable[i].getActive();
        String sSortType = searchVariable[i].getSortType();
        String sUpperCase=searchVariable[i].getUpperCase();//the field to be upper or lower case 
        
        boolean bUpperCase=false;
       
        if(!Tools.isNullOrEmpty(sUpperCase) && sUpperCase.compareToIgnoreCase("on")==0)
        {
          bUpperCase=true;
        }
        
        
        if( (sActive!=null 
          && sActive.compareToIgnoreCase("on")==0)  
          || (sValue!=null && sValue.compareToIgnoreCase("")!=0) 
          || (sValue2!=null && sValue2.compareToIgnoreCase("")!=0) )
        {
          if(i!=5
            && i!=15
            && i!=16)
            {
            if(selectStatment.compareToIgnoreCase("")!=0)
            {
              String sTemp = selectStatment.trim(); 
              if(!sTemp.endsWith(","))
                selectStatment += " , ";
            }
          }


          if(i<=8)
          {
            //Process Elements

            if(!bProcessTableUse)
            {

              if(!selectStatment.contains("procDefId"))
              {
                selectStatment += " processdefinitions.processdefinitionid as procDefId , " +
                                  "processstates.name as procTempState, " ;
              }
              fromStatment += " ,processdefinitions "+nolock+", " +
                              "processstates "+nolock;
              whereStatment += " processes.state = processstates."+NativeDatabase.getSharkObjectIdColumnName()+" " +
                               "and processes.processdefinition =  processdefinitions."+ NativeDatabase.getSharkObjectIdColumnName()+ " ";
              bProcessTableUse=true;
            }
             
            if(i!= 5)
            {
              if(sName.compareToIgnoreCase("procStart")==0
                || sName.compareToIgnoreCase("procFinish")==0)
              {
                sValue = Tools.SetValuesForDefaults(sValue, sUserName);
                sValue2 = Tools.SetValuesForDefaults(sValue2, sUserName);
                selectStatment += hmProcessVariables.get(sName)+" as "+sName;
                whereStatment2 = Tools.CreatWhere2ValuesStatement(whereStatment2, hmProcessVariables.get(sName)
                                                    , sValue, sValue2);
              }
              else if(sName.compareToIgnoreCase("processDeadline")==0)
              {
                String sStateValue = searchVariable[4].getValue();
                if(sStateValue!=null && sStateValue.startsWith("open"))
                {
                  selectStatment += " "+NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+"-processes.limittime as "+sName;
                  whereStatment2 = Tools.CreatWhere2DeadlineValuesStatement(whereStatment2, NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+"-processes.limittime"
                                                      , sValue, sValue2);
                }
                else if(sStateValue!=null && sStateValue.startsWith("closed"))
                {
                  selectStatment += " processes.laststatetime-processes.limittime  as "+sName;
                  whereStatment2 = Tools.CreatWhere2DeadlineValuesStatement(whereStatment2, "processes.laststatetime-processes.limittime"
                                                      , sValue, sValue2);
                }
                else
                {
                  selectStatment += " "+NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+"-processes.limittime as "+sName+", processes.state as deadlineprocstate ";
                  selectStatment += ", processes.laststatetime-processes.limittime  as "+sName+"_close";

                  if(sValue!=null && sValue.compareToIgnoreCase("")!=0 )
                  {
                    whereStatment2 += " and (( processes.laststatetime-processes.limittime > "+sValue+"  AND  processes.state < 1000006 ) OR ( processes.laststatetime-processes.limittime > "+sValue+"  AND  processes.state >= 1000006 ))";
                  }
                  if(sValue2!=null && sValue2.compareToIgnoreCase("") !=0 )
                  {

                    whereStatment2 += " and (( processes.laststatetime-processes.limittime < "+sValue2+"  AND  processes.state < 1000006 ) OR ( processes.laststatetime-processes.limittime < "+sValue2+"  AND  processes.state >= 1000006 ))";
                  }
                }

              }
              else 
              {
                selectStatment += hmProcessVariables.get(sName)+" as "+sName;
                if(sValue!=null && sValue.compareToIgnoreCase("") !=0 )
                {
                  whereStatment2 = Tools.CreatWhereStatement(whereStatment2, hmProcessVariables.get(sName), sValue, bUpperCase);
                }
              }
            }
          }
          else if(i<15 ) 
          {
            //Activity Elements
            if(!bTaskTableUse)
            {
              selectStatment +=" activities.id as activityid , activities.state as taskState , activities.resourceid as taskTempUser,";
              fromStatment += " ,activities " + nolock + ",activitystates " + nolock;
              if(whereStatment.compareToIgnoreCase("")!=0) 
                whereStatment += " and ";
              whereStatment += " activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.state and processes.id = activities.processid ";
              bTaskTableUse=true;
            }
            if(sName.compareToIgnoreCase("taskStart")==0 
              || sName.compareToIgnoreCase("taskFinish")==0)
            {
              sValue = Tools.SetValuesForDefaults(sValue, sUserName);
              sValue2 = Tools.SetValuesForDefaults(sValue2, sUserName);
              selectStatment += hmTaskVariables.get(sName)+" as "+sName;
              whereStatment2 = Tools.CreatWhere2ValuesStatement(whereStatment2, hmTaskVariables.get(sName)
                                                  , sValue, sValue2);
            }
            else if(sName.compareToIgnoreCase("taskDeadline")==0)
            {
              fromStatment += " , deadlines " + nolock;
              whereStatment += " and deadlines.activity = activities." + NativeDatabase.getSharkObjectIdColumnName() + " ";
              String sStateValue = searchVariable[10].getValue();
              if((sStateValue!=null && sStateValue.startsWith("open")) || bAcitiveTask)
              {
                selectStatment += " "+NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+"-deadlines.timelimit as "+sName;
                whereStatment2 = Tools.CreatWhere2DeadlineValuesStatement(whereStatment2, NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+"-deadlines.timelimit"
                                                    , sValue, sValue2);

              }
              else if(sStateValue!=null && sStateValue.startsWith("closed"))
              {
                selectStatment += " activities.laststatetime-deadlines.timelimit  as "+sName;
                whereStatment2 = Tools.CreatWhere2DeadlineValuesStatement(whereStatment2, "activities.laststatetime-deadlines.timelimit"
                                                    , sValue, sValue2);
              }
              else
              {
                selectStatment += " "+NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+"-deadlines.timelimit as "+sName+", activities.state as deadlinetaskstate ";
                selectStatment += ", activities.laststatetime-deadlines.timelimit  as "+sName+"_close";

                if(sValue!=null && sValue.compareToIgnoreCase("")!=0 )
                {
                  whereStatment2 += " and (( activities.laststatetime-deadlines.timelimit > "+sValue+"  AND  activities.state < 1000006 ) OR ( activities.laststatetime-deadlines.timelimit > "+sValue+"  AND  activities.state >= 1000006 ))";
                }
                if(sValue2!=null && sValue2.compareToIgnoreCase("") !=0 )
                {

                  whereStatment2 += " and (( activities.laststatetime-deadlines.timelimit < "+sValue2+"  AND  activities.state < 1000006 ) OR ( activities.laststatetime-deadlines.timelimit < "+sValue2+"  AND  activities.state >= 1000006 ))";
                }
              }
            }
            else
            {
              if(i==11
                && bLoggedUser)
              {
                sValue=sUserName;
              }
              if(!bAcitiveTask 
              || i!=11)
              {
                selectStatment += hmTaskVariables.get(sName)+" as "+sName;
                if(sValue!=null && sValue.compareToIgnoreCase("")!=0)
                {
                  whereStatment2 = Tools.CreatWhereStatement(whereStatment2, hmTaskVariables.get(sName), sValue, bUpperCase);
                }
              }
              
            }
          }
          else if(i==17)
          {
            //Process Definition
            if(!bProcessTableUse)
            {
              fromStatment += " ,processdefinitions " + nolock + ", processstates " + nolock;
              if(whereStatment.compareToIgnoreCase("")!=0) 
                whereStatment += " and ";
              whereStatment += " processes.state = processstates." + NativeDatabase.getSharkObjectIdColumnName() + " " +
                               "and processes.processdefinition =  processdefinitions." + NativeDatabase.getSharkObjectIdColumnName() + " ";
              bProcessTableUse=true;
            }

            sProcessDefId = sValue;
            sIdxProcessTable = GetProcessTypesTable(sValue);

            //add idx table to query
            fromStatment += " , " + sIdxProcessTable + " " + nolock;
            //add def id and state
            if(!selectStatment.contains("procDefId"))
            {
              selectStatment += " processdefinitions.processdefinitionid as procDefId , " +
                                "processstates.name as procTempState, " ;
            }
            while(selectStatment.trim().endsWith(","))
            {
              selectStatment = selectStatment.substring(0, selectStatment.length()-1);
            }
            whereStatment += " and " + sIdxProcessTable + ".processId = processes.id ";
            whereStatment2 = Tools.CreatWhereStatement(whereStatment2, "processdefinitions.processdefinitionid", sValue, bUpperCase);

            
            //create the list of sub process ids
            WorkflowProcess wp1=SharkFunctions.getWorkflowProcessByDefId(sProcessDefId);
            Activities activities = wp1.getActivities();
            for(int p = 0; p < activities.size(); p++)
            {
              Activity act = (Activity)activities.get(p);
              int iType = act.getActivityType();
              String sId = act.getId();
              //activity type 3 is a subflow
              if(iType == 3)
              {
                Implementation implementtion = act.getActivityTypes().getImplementation();
                String subflowId = implementtion.getImplementationTypes().getSubFlow().getId();
                log.info("id = "+sId+" is a subflow with process id = "+subflowId);
                vSubProcesses.add(subflowId);
              }
            }
          }
          else if(i>17)
          {
            //Proces table from Process Definition
            selectStatment += sIdxProcessTable+"."+sName;
            usedProcessVariables.add(sName);

            WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(sProcessDefId);
            DataField dataField = wp.getDataField(sName);
            if(dataField!=null)
            {
              DataType dtType = dataField.getDataType();
              if(dtType!=null)
              {
                String sType = dtType.getDataTypes().getBasicType().getType().toString();
                String sSubType = "";
                //get the subtype
                ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
                if(variableExtendedAttributes.containsElement("SUBTYPE"))
                {
                  ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
                  sSubType = ea.getVValue();
                  log.info("SubType: "+sSubType);
                }

                sValue = Tools.SetValuesForDefaults(sValue, sUserName);
                sValue2 = Tools.SetValuesForDefaults(sValue2, sUserName);

                if(sType.compareToIgnoreCase("STRING")==0)
                {

                  if(sSubType.compareToIgnoreCase("DATE")==0)
                  {
                    if( 
                       (sValue!=null && sValue.compareToIgnoreCase("")!=0)    
                    || (sValue2!=null && sValue2.compareToIgnoreCase("")!=0) )
                    {
                      whereStatment2 = Tools.CreatWhere2DateValuesStatement(whereStatment2, sName
                                                                      , sValue, sValue2);
                    }
                  }
                  else if(sValue!=null && sValue.compareToIgnoreCase("")!=0)
                  {
                    whereStatment2 = Tools.CreatWhereStatement(whereStatment2, sName, sValue, bUpperCase);
                  }
                }
                else if(sType.compareToIgnoreCase("FLOAT")==0)
                {
                  if( 
                      ( sValue!=null && sValue.compareToIgnoreCase("")!=0)    
                  || (sValue2!=null && sValue2.compareToIgnoreCase("")!=0) )
                  { 
                    whereStatment2 = Tools.CreatWhere2NumericValuesStatement(whereStatment2, sName
                                                                      , sValue, sValue2);
                  }
                }
                else if(sType.compareToIgnoreCase("INTEGER")==0)
                {
                  if( 
                      ( sValue!=null && sValue.compareToIgnoreCase("")!=0)    
                  || (sValue2!=null && sValue2.compareToIgnoreCase("")!=0) )
                  { 
                    whereStatment2 = Tools.CreatWhere2NumericValuesStatement(whereStatment2, sName
                                                                      , sValue, sValue2);
                  }
                }
                else
                {
                  if( 
                      ( sValue!=null && sValue.compareToIgnoreCase("")!=0)    
                    || (sValue2!=null && sValue2.compareToIgnoreCase("")!=0) )
                  {   
                    whereStatment2 = Tools.CreatWhere2ValuesStatement(whereStatment2, hmProcessVariables.get(sName)
                                                        , sValue, sValue2);
                  }
                }
              }
            }
          } 
        }
      }
      
      if(searchVariable[11]!=null)
      {
        String sUserFiledActive = searchVariable[11].getActive();
        if(bLoggedUser
           && !bAcitiveTask)
        {
          String sUserFieldValue = sUserName;
          String sName = searchVariable[11].getName();
          if(!bTaskTableUse)
          {
            bTaskTableUse=true;
            String sTemp = selectStatment.trim(); 
            if(!sTemp.endsWith(","))
                  selectStatment += " , ";
            selectStatment +=" activities.id as activityid , activities.state as taskState , activities.resourceid as taskTempUser,";
            fromStatment += " ,activities " + nolock + ", activitystates " + nolock;

            sTemp = whereStatment.trim();
            if( sTemp.compareTo("")!=0)
              whereStatment += " and "; 
            whereStatment += " processes.id = activities.processid and activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.state ";
          }
          if(!selectStatment.trim().endsWith(","))
                selectStatment += " , ";
          selectStatment += hmTaskVariables.get(sName)+" as "+sName;
          if(sUserFieldValue!=null && sUserFieldValue.compareToIgnoreCase("")!=0)
          {
            whereStatment2 = Tools.CreatWhereStatement(whereStatment2, hmTaskVariables.get(sName), sUserFieldValue, false);
          } 
        }
      }
      if(bAcitiveTask)
      {
        if(!bTaskTableUse)
        {
          bTaskTableUse=true;
          String sTemp = selectStatment.trim(); 
          if(!sTemp.endsWith(","))
                selectStatment += " , ";
          selectStatment +=" activities.id as activityid , activities.state as taskState,  ";
          fromStatment += " ,activities " + nolock + ", activitystates " + nolock;
          whereStatment += " and processes.id = activities.processid and activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.state ";
        }
        String sTemp = selectStatment.trim(); 
        if(!sTemp.endsWith(","))
          selectStatment += " , ";
        selectStatment += " assignmentstable.resourceid as taskUser ";
        fromStatment += ", assignmentstable " + nolock;
        whereStatment += " and assignmentstable.activityid = activities.id  ";
        if(bLoggedUser)
        {
          String sName = "taskUser";
          if(sUserName!=null && sUserName.compareToIgnoreCase("")!=0)
          {
            whereStatment2 = Tools.CreatWhereStatement(whereStatment2, "assignmentstable.resourceid", sUserName, false);
          } 
        }
        else
        {
          String sValue = searchVariable[11].getValue();
          String sUpperCase=searchVariable[11].getUpperCase();//the field to be upper or lower case 
          boolean bUpperCase=false;
          if(!Tools.isNullOrEmpty(sUpperCase) && sUpperCase.compareToIgnoreCase("on")==0)
          {
            bUpperCase=true;
          }

          if(sValue!=null && sValue.compareToIgnoreCase("")!=0)
          {
            whereStatment2 = Tools.CreatWhereStatement(whereStatment2, "assignmentstable.resourceid", sValue, bUpperCase);
          }
        }
      }

      
      
      String sTemp = selectStatment.trim();
      
      if(sTemp.endsWith(","))
        sTemp=sTemp.substring(0,sTemp.length()-1);
      
      selectStatment=sTemp;
      
      if(true == checkRights)
      {
        Connection connection = null;
        try
        {
          connection = ConnectToDB();
          
          StringBuilder accessibleProcesses = new StringBuilder();

          List<org.enhydra.shark.xpdl.elements.Package> packages = SharkFunctions.getPackageManager().getPackages();
          for(org.enhydra.shark.xpdl.elements.Package pack : packages)
          {
            WorkflowProcesses workflowProcesses = pack.getWorkflowProcesses();
            for( int i = 0; i < workflowProcesses.size(); i++ )
            {
              WorkflowProcess workflowProcess = (WorkflowProcess)workflowProcesses.get( i );
              String rightLevel = RightTreeBuilder.builder().system().workflow().processes()
                                       .view().custom( workflowProcess.getId() ).build();

              if( -1 < Authorization.CheckRight( rightLevel , sUserName , false , connection ) )
              {
                accessibleProcesses.append( "'" ).append( workflowProcess.getId() ).append( "'," );
              }
            }

          }
          if( accessibleProcesses.length() > 0 )
          {
            whereStatment += " and processdefinitions.processdefinitionid in ("+ accessibleProcesses.deleteCharAt( accessibleProcesses.length() -1 ).toString() + ")";
            if( false == fromStatment.contains( "processdefinitions" ) )
              fromStatment += ", processdefinitions " + nolock;
            if( false == whereStatment.contains( "processes.processdefinition =  processdefinitions."+ NativeDatabase.getSharkObjectIdColumnName() ) )
              whereStatment += " and processes.processdefinition =  processdefinitions."+ NativeDatabase.getSharkObjectIdColumnName()+ " ";

          }
        }
        finally
        {
          DBManagement.CloseConnection( connection );
          connection = null;
        }
      }

      //create count Query string
      if( 0 == whereStatment.compareToIgnoreCase("") && 0 == whereStatment2.compareToIgnoreCase(""))
      {
        sQuery = "SELECT '<nr>' as nr, count(*) as count FROM ( SELECT Distinct " + selectStatment + " FROM " + fromStatment + " ) sQ1";
      }
      else
      {
        sQuery = "SELECT '<nr>' as nr, count(*) as count FROM ( SELECT Distinct " + selectStatment + " FROM " + fromStatment + "WHERE " + whereStatment+whereStatment2 + " ) sQ1";
      }

      if(sQuery.contains("activities.id as activityid"))
      {
        sQuery+=" left outer join pm_activity_status pma1 "+nolock+" on(sQ1.procid=pma1.process_id and sQ1.activityid=pma1.activity_id) " +
                "where (pma1.status_is_newest is null or pma1.status_is_newest="+
                HibernateUtil.getDialect().toBooleanValueString(true)+
                ") and (pma1.status_type is null or pma1.status_type<>1)";
      }

      boolean shouldCount = false;
      String sSubQuery = sQuery;
      for(int j=0; j<vSubProcesses.size(); j++)
      {
        String sSubProc = vSubProcesses.get(j);
        if(shouldAddSubflow(sSubProc, usedProcessVariables))
        {
          //create count query for subflows

          String sNewSubQuery = sSubQuery.replace(sProcessDefId, sSubProc);
          sNewSubQuery = sNewSubQuery.replace("<nr>", j+"");
          sQuery += " UNION "+sNewSubQuery;
          shouldCount = true;
        }
        else
        {
          log.warn("subflow with id = "+sSubProc+" does not contain all variables from parent process.");
        }
      }
      if(shouldCount)
        sQuery = "select sum(count) as count from ( "+sQuery+" ) subQuery ";

      vCountQuery.add(sQuery);

      if( 0 == whereStatment.compareToIgnoreCase("") && 0 == whereStatment2.compareToIgnoreCase(""))
      {
        sQuery = "SELECT Distinct " + selectStatment + " FROM " + fromStatment;
      }
      else
      {
        sQuery = "SELECT Distinct " + selectStatment + " FROM " + fromStatment + "WHERE " + whereStatment+whereStatment2;
      }


      AdvanceVariableListComp avc= new AdvanceVariableListComp();
      Collections.sort(alVariableList, avc);
      
      
      sSubQuery = sQuery;
      for(int j=0; j<vSubProcesses.size(); j++)
      {
        String sSubProc = vSubProcesses.get(j);
        if(shouldAddSubflow(sSubProc, usedProcessVariables))
        {
          //add the subflow query

          String sNewSubQuery = sSubQuery.replace(sProcessDefId, sSubProc);
          sQuery += " UNION "+sNewSubQuery;
        }
        else
        {
          log.warn("subflow with id = "+sSubProc+" does not contain all variables from parent process.");
        }
      }

      //add the sort type
      String sOrderBy="";
      if(iSortOrderType!=0)
      {
        sOrderBy = " ORDER BY "+sSortColumnName+" ";
        if(iSortOrderType==2)
          sOrderBy+="ASC ";
        if(iSortOrderType==1)
          sOrderBy+="DESC ";
        
        sQuery+=sOrderBy;
      }

      if(sQuery.contains("activities.id as activityid"))
      {
        sQuery="select * from ("+sQuery;
      }

      boolean bAddOrder=false;
      //add the advance order types
      for(int i=0; i<alVariableList.size(); i++)
      {
        AdvanceVariableForm var = (AdvanceVariableForm)alVariableList.get(i);
        String sName = var.getName();
        String sSortType = var.getSortType();
        String sActive = var.getActive();
        var.getPosition();
        if(sSortType!=null 
         && sSortType.compareTo("")!=0 
         && sActive.equals("on")) 
        {
          if(!bAddOrder)
          {
            sQuery+=" ORDER BY ";
            bAddOrder=true;
          }
          else
            sQuery+=" , ";
          
          sQuery+=sName+" "+sSortType+" ";
        }
      }

      if(sQuery.contains("activities.id as activityid"))
      {
        sQuery+=") v1 left outer join pm_activity_status pma1 on(v1.procid=pma1.process_id and v1.activityid=pma1.activity_id)" +
                        " where (pma1.status_is_newest is null or pma1.status_is_newest="+
                HibernateUtil.getDialect().toBooleanValueString(true)+
                ") and (pma1.status_type is null or pma1.status_type<>1)";
      }

      log.info("prepare Query:"+ sQuery);
      return sQuery;
      
    } 
    catch(Exception e) 
    {
      log.error("Exception:"+e.getLocalizedMessage());
      return null;
    }

  }
  

    /**
     * Executes the given report with paging and sorting and returns its
     * results as a ReportResults object.
     *
     * @param report Report which contains the SQL query that will be executed
     * @param sUserName
     * @param limit Number of records that will be shown
     * @param offset Number that indicates which record will be shown first
     * @param iSortOrderType Sort type
     * @param sSortColumnName Column name to sort
     * @return ReportResults - column names and records from the database
     */
    public ReportResults ReportCreate(Report report,
            String sUserName,
            int limit, int offset,
            int iSortOrderType, String sSortColumnName) {
        ReportExecutor reportExecutor = new ReportExecutor(report);
        
        return reportExecutor.execute(iSortOrderType, sSortColumnName, offset, limit);
    }
    
    public Map<String, String> variableNamesAndTypes(String query) {
        Connection con = null;
        Statement st = null;
        try {

            con = DBUtils.connectToDB();
            st = con.createStatement();
            ResultSet rs = null;

            String sQuery = NativeDatabase.getImplementation().getLimitQuery(query, 0);

            rs = DBManagement.ExecuteQuery(sQuery, st);
            ResultSetMetaData resultSetMetaData = rs.getMetaData();

            Map<String, String> visibleVars = new LinkedHashMap<>();

            // column name (lower case) -> column type name, for every result column
            for (int i = 1; i < resultSetMetaData.getColumnCount() + 1; i++) {
                String name = resultSetMetaData.getColumnName(i).toLowerCase();
                String type = resultSetMetaData.getColumnTypeName(i);
                visibleVars.put(name, type);
            }
            return visibleVars;
        } catch (Exception e) {
            log.error("Error: " + e.getLocalizedMessage(), e);
            return null;
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle) {
                    log.error(sqle.getMessage(), sqle);
                }
            }
            DBUtils.closeConnection(con);
        }
    }
    
    public int getSizeReportCreate(String sUserName, String sCountQuery) {
        log.trace("******************************getSizeReportCreate********************");
        Connection con = null;
        Statement st = null;
        try {
            int iCount = 0;
            String sQuery = sCountQuery;
            con = ConnectToDB();
            ArrayList<Object> alSqlParams = new ArrayList<>();
            if (!con.isClosed()) {
                st = con.createStatement();
                ResultSet rs = null;
                
                SimpleDateFormat sdf = new SimpleDateFormat(CONST_DATEFORMAT);
                log.info("Query: " + sQuery);
                
                rs = ExecuteQuery(sQuery, st);
                
                ResultSetMetaData metadata = rs.getMetaData();
                while (rs.next()) {
                    iCount = rs.getInt("count");
                }
                
                rs.close();
                st.close();
            }
            log.trace("****************************** Finish getSizeReportCreate**********************");
            return iCount;
        } catch (Exception e) {
            log.error("Exception:" + e.getLocalizedMessage());
            return 0;
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle) {
                    log.error(sqle.getMessage(), sqle);
                }
            }
            CloseConnection(con);
        }
    }
    
    public static ArrayList<String> SearchProcess(HashMap hmIndecies, String sProcessId) {
        
        ArrayList<String> alProcessIds = new ArrayList();
        Connection con = null;
        Statement st = null;
        try {
            con = ConnectToDB();
            
            if (!con.isClosed()) {              
                
                String procTable = "pm_idx_" + sProcessId;
                
                if (!tableExists(con, procTable)) {
                    log.error("Table not found: " + procTable);
                    return alProcessIds;
                }
                Set<String> columnNames = getColumnNames(con, procTable);
                
                st = con.createStatement();
                ResultSet rs = null;
                
                SimpleDateFormat sdf = new SimpleDateFormat(CONST_DATEFORMAT);
                log.info("Start querry");
                String sQuerry = "select processid from " + procTable;
                
                Set keys = hmIndecies.keySet();
                Object[] aObj = keys.toArray();
                for (int y = 0; y < aObj.length; y++) {
                    if (y != 0) {
                        sQuerry += " and ";
                    } else {
                        sQuerry += " where ";
                    } 
                    String sVariable = (String) aObj[y];
                    if (sVariable == null || !columnNames.contains(sVariable.toLowerCase())) {
                        log.error("Column not found: " + sVariable);
                        return alProcessIds;
                    }
                    
                    String sValue = (String) hmIndecies.get(sVariable);
                    if (sValue != null) {
                        sValue = sValue.replace("'", "''");
                    }
                    sQuerry += sVariable + " = '" + sValue + "' ";
                }
                
                log.info("Querry: " + sQuerry);
                rs = ExecuteQuery(sQuerry, st);
                
                while (rs.next()) {
                    String processid = rs.getString("processid");
                    alProcessIds.add(processid);
                }
                
                rs.close();
                st.close();
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return alProcessIds;
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle) {
                    log.error(sqle.getMessage(), sqle);
                }
            }
            CloseConnection(con);
        }
        return alProcessIds;
    }
    
    /**
     * <p>
     * Method gets a page of documents of the given document class that match
     * the search pattern given in parameters, together with the total number
     * of matching documents. The base SQL is built from the hmIndecies
     * conditions and the file date range, then
     * {@link Authorization#GetDocClassConditionProtection} adds the security
     * clause to it.
     * </p>
     *
     * @param hmIndecies Collection consisting of indexes (keys) and their
     * searched values on which the database query will be built.
     * @param sDocClassId String that contains the unique id of the DocClass the
     * records will be searched in
     * @param sDateStartFrom Date beginning the scope
     * @param sDateStartTo Date ending the scope
     * @param limit Number of records that will be shown
     * @param offset Number that indicates which record will be shown first
     * @param iSortOrderType Sort type
     * @param iSortColumnNr Number of sorted column
     * @param lRights Rights set on every returned document
     * @return Counted collection of information about documents, where each
     * row contains information about one document.
     */
    public static CountedResult<DocumentData> SearchDocClassCounted(HashMap hmIndecies,
            String sDocClassId,
            String sUserName,
            String sDateStartFrom, String sDateStartTo,
            int limit, int offset,
            int iSortOrderType, int iSortColumnNr, long lRights,
            boolean forceExactSearch) {
                
        Map<IndexTable, String> indexes = ((Map<IndexTable, String>) Optional.ofNullable(hmIndecies)
                .orElseGet(LinkedHashMap::new))
                .entrySet()
                .stream()
                .peek(entry -> entry.setValue(Optional.ofNullable(entry.getValue()).orElse("")))
                .sorted(Map.Entry.comparingByKey(Comparator.nullsLast((Comparator<IndexTable>) Comparator.comparing(IndexTable::getIndexOrderId))))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));

        ArrayList<DocumentData> alDocuments = new ArrayList<>();
        
        //nazwa tablicy przechowującej wartości indeksów aktywnego dokumentu
        String sColumnNamePrefix = "idx000";
        String sIndecesTable = "pm_" + sColumnNamePrefix + sDocClassId;  
        
        SimpleDateFormat sdf = new SimpleDateFormat(CONST_DATEFORMAT);
        SimpleDateFormat sdfsmall = new SimpleDateFormat(CONST_ONLYDATEFORMAT);
        
        String sDocClassName = getDocClass(sDocClassId).getDocClassName();   
        
        String sQuerry = " FROM " + sIndecesTable + " itab JOIN pm_files ftab ON (itab.fileid=ftab.id)";
        
        //parametry data dodania pliku
        if (sDateStartFrom.compareTo("") != 0) {              
            sDateStartFrom = Tools.FormatDateString(sDateStartFrom);

            long time = Date.parse(sDateStartFrom);
            String data= sdf.format(new Date(time));
            
            sQuerry += " and ftab.file_date >= '" + data + "' ";

        }
        if (sDateStartTo.compareTo("") != 0) {
            
            sDateStartTo = Tools.FormatDateString(sDateStartTo);

            long time = Date.parse(sDateStartTo);
            String data= sdf.format(new Date(time));
            
            sQuerry += " and ftab.file_date <= '" + data + "' ";
        }
        
        int iShownVar = 0;
        String sSortIndexId = "";
        Set keys = indexes.keySet();
        Object[] aObj = keys.toArray();
        for (int y = 0; y < aObj.length; y++) {

            IndexTable index = (IndexTable) aObj[y];
            String sValue = indexes.get(index);

            String sName = index.getId().toString();
            String sType = index.getIndexType();

            String sShow = "on";
            String sOperator = "=";

            if (sShow != null) {
                if (sShow.compareToIgnoreCase("on") == 0) {
                    if (iShownVar == (iSortColumnNr - 2)) {
                        sSortIndexId = sName;
                    } 
                    iShownVar++;
                }
                
            }
            
            if (sValue != null && sValue.compareTo("") != 0) {
                if (sType.compareToIgnoreCase("string") == 0 || sType.compareToIgnoreCase("list") == 0) {             
                    sValue = sValue.replaceAll("\\\\", "\\\\\\\\");
                    sQuerry =  DBUtils.createWhereStatement(sQuerry, sColumnNamePrefix + sName, sValue, true, forceExactSearch, false);
                }
                else if (sType.compareToIgnoreCase("integer") == 0
                        || sType.compareToIgnoreCase("float") == 0
                        || sType.compareToIgnoreCase("date") == 0) {
                    sQuerry += " and " + sColumnNamePrefix + sName + " " + sOperator + " '" + sValue.replace("'", "''") + "' ";
                }
            }
        }              
        
        sQuerry = Authorization.GetDocClassConditionProtection(sQuerry, sUserName, sDocClassId);
        
        String countQuerry = "SELECT count(*) AS count " + sQuerry;
        long total = executeCountQuery(countQuerry);
        
        //select
        sQuerry = "SELECT itab.*, ftab.file_date AS file_date " + sQuerry;
        
        //order by
        String sOrderBy = "";
        if (iSortOrderType != 0) {
            sOrderBy = " ORDER BY " + sColumnNamePrefix + sSortIndexId;
        }
        if (iSortOrderType == 2) {
            sOrderBy += " ASC ";
        }
        if (iSortOrderType == 1) {
            sOrderBy += " DESC ";
        }   
        
        sQuerry += sOrderBy;       

        Map<String, Type> scalars = new HashMap<>();
        scalars.put("id", StandardBasicTypes.LONG);
        scalars.put("fileid", StandardBasicTypes.LONG);
        scalars.put("expired", StandardBasicTypes.INTEGER);
        scalars.put("expiretion_date", StandardBasicTypes.TIMESTAMP);
        scalars.put("file_date", StandardBasicTypes.TIMESTAMP);
        
        for (int y = 0; y < aObj.length; y++) {

            IndexTable index = (IndexTable) aObj[y];

            String sName = index.getId().toString();
            String sType = index.getIndexType();
            String sValue = "";
            if (sName == null || sType == null) {
                break;
            } else {
                // ustawienie nazwy kolumny po aliasie tabeli (bez "itab")
                if (sType.compareToIgnoreCase("string") == 0 || sType.compareToIgnoreCase("list") == 0) {
                    scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.STRING);
                }
                else if (sType.compareToIgnoreCase("float") == 0) {
                    scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.DOUBLE);
                }
                else if (sType.compareToIgnoreCase("integer") == 0) {
                    scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.LONG);
                }
                else if (sType.compareToIgnoreCase("date") == 0) {
                    scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.TIMESTAMP);                 
                }
            }
        }
        
        SimpleQuery simpleQuery = new SimpleQuery(sQuerry, scalars);
        List<Map<String,Object>> resultList = simpleQuery.list(offset, limit);
        
        for(Map<String,Object> resultRow : resultList){

            long id = (long) resultRow.get("id");
            long fileId = (long) resultRow.get("fileid");

            Date expiretionDate = (Date) resultRow.get("expiretion_date");           
            String sExpiretionDate = expiretionDate != null ? sdf.format(expiretionDate) : "";
           
            int expired = (int) resultRow.get("expired");

            Date date = (Date) resultRow.get("file_date");           
            String sDocumentDate = date != null ? sdf.format(date) : "";
            
            DocumentData documentData = new DocumentData(id, fileId, sExpiretionDate, sDocumentDate, expired);
            documentData.setLDocClassId(new Long(sDocClassId));
            documentData.setLDocClassName(sDocClassName);  
            documentData.setLDocumentRights(lRights);
            
            for (int y = 0; y < aObj.length; y++) {

                IndexTable index = (IndexTable) aObj[y];

                String sName = index.getId().toString();
                String sType = index.getIndexType();             
                String sValue = ""; 
                Object value = null;
                
                if (sName == null || sType == null) {
                    break;
                } else {
                    // pobranie wartości po aliasie tabeli
                    value = resultRow.get(sColumnNamePrefix + sName);
                    
                    if (sType.compareToIgnoreCase("string") == 0 || sType.compareToIgnoreCase("list") == 0) {
                        sValue = value != null ? (String) value : "";
                    }
                    else if (sType.compareToIgnoreCase("float") == 0) {
                        sValue = value != null ? ((Double) value).toString(): "";
                    }
                    else if (sType.compareToIgnoreCase("integer") == 0) {
                        sValue = value != null ? ((Long) value).toString() : "";
                    }
                    
                    else if (sType.compareToIgnoreCase("date") == 0) {
                        sValue = value != null ? sdfsmall.format(((Date) value)) : "";
                    }
                    
                    IndexData indexData = new IndexData(new Long(sName), sValue);
                    documentData.getAlIndecies().add(indexData);
                }
            }
            alDocuments.add(documentData);
        }

        CountedResult<DocumentData> documents = new CountedResult<>();
        documents.setData(alDocuments);
        documents.setTotal(total);
        return documents;
    }
    
    private static boolean tableExists(Connection con, String tableName) throws SQLException {
        DatabaseMetaData metaData = con.getMetaData();
        for (String pattern : new String[] { tableName, tableName.toLowerCase(), tableName.toUpperCase() }) {
            try (ResultSet rs = metaData.getTables(null, null, pattern, null)) {
                while (rs.next()) {
                    if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private static Set<String> getColumnNames(Connection con, String tableName) throws SQLException {
        Set<String> columns = new HashSet<>();
        try (Statement statement = con.createStatement();
                ResultSet rs = statement.executeQuery("select * from " + tableName + " where 1=0")) {
            ResultSetMetaData metaData = rs.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                columns.add(metaData.getColumnName(i).toLowerCase());
            }
        }
        return columns;
    }
    
    private static int executeCountQuery(String countQuerry) {
        return TransactionWrapper.get().doInJdbcConnection(connection -> {
            int count = 0;
            try {
                Statement statement = connection.createStatement();
                ResultSet rs = null;
                log.info("Start querry");
                log.info("Querry: " + countQuerry);
                rs = statement.executeQuery(countQuerry);                

                while (rs.next()) {
                    count = rs.getInt("count");
                }

                statement.close();
                rs.close();
            } catch (SQLException e) {
                log.error("Błąd podczas wykonywania zapytania", e);
            }
            return count;
        });
    }
    
    public static ArrayList<DocumentData> SearchDocClass(HashMap hmIndecies,
            String sDocClassId,
            String sUserName,
            String sDateStartFrom, String sDateStartTo,
            int limit, int offset,
            int iSortOrderType, int iSortColumnNr, long lRights,
            boolean forceExactSearch) {
        List<DocumentData> results = SearchDocClassCounted(hmIndecies, 
                sDocClassId, sUserName, sDateStartFrom, sDateStartTo, limit, offset, iSortOrderType, iSortColumnNr, lRights, forceExactSearch).getData();
        return new ArrayList<>(results);
    }  
    
    public static ArrayList<DocumentData> SearchDocClass(HashMap hmIndecies,
            String sDocClassId,
            String sUserName,
            String sDateStartFrom, String sDateStartTo,
            int limit, int offset,
            int iSortOrderType, int iSortColumnNr, long lRights) {
        return SearchDocClass(hmIndecies, sDocClassId,
                sUserName, sDateStartFrom, sDateStartTo,
                limit, offset, iSortOrderType, iSortColumnNr, lRights, 
                false);
    }
    
    public ArrayList SearchLink(
            VariableListForm[] variableListForm,
            String sUserName,
            String sDateStartFrom, String sDateStartTo,
            int limit, int offset,
            int iSortOrderType, int iSortColumnNr,
            ArrayList<String> alSearchedDocClasses,
            boolean showDate) {
        
        List<DocumentData> results = searchLinkCounted(
                variableListForm,
                sUserName,
                sDateStartFrom, sDateStartTo,
                limit, offset,
                iSortOrderType, iSortColumnNr,
                alSearchedDocClasses,
                showDate, 
                true).getData();
        
        
        return new ArrayList<>(results);
    }    

	/**
	 * Searches documents by link indexes: builds a combined SQL query across the
	 * linked document classes from the search form, runs it with paging and maps
	 * each row to a document entry.
	 */
	public CountedResult<DocumentData> searchLinkCounted(VariableListForm[] variableListForm, String sUserName, String sDateStartFrom, String sDateStartTo, int limit, int offset, int iSortOrderType, int iSortColumnNr, ArrayList<String> alSearchedDocClasses, boolean showDate, boolean authorizeUserForFile) {
		int sum = 0;
		ArrayList alDocuments = new ArrayList();
		HashMap hmDocClassMap = new HashMap();
		HashMap<String, String> hmShowIndicesMap = new HashMap<String, String>();
		String linkId = "";
		String countQuerry;
		if(variableListForm.length <= 0 || variableListForm[0].VarName.compareToIgnoreCase("linkId") != 0){
			return null;
		} else{
			linkId = variableListForm[0].VarValue;
		}
		Map<Long, AtomicInteger> duplicatedAliasses = new HashMap<Long, AtomicInteger>();
		// analiza wybranych atrybutow obiegu
		for( int i=1; i < variableListForm.length && variableListForm[i].VarID != null; i++ )
		{
            // jezeli indeks byl wybrany do wyswietlenia lub zostalo cos wpisane w jego pole wyszukiwania
			if( (variableListForm[i].VarShow != null && variableListForm[i].VarShow.compareToIgnoreCase("on") == 0)
				|| Tools.isNullOrEmpty(variableListForm[i].VarValue) == false )
			{
				String linkIndexId = variableListForm[i].VarID;
				
				LinkService ls = (LinkService) SpringContext.getBean(LinkService.class);
                List<LinkConnection> linkConnections = ls.getLinkConnectionsForLinkIndex(Long.valueOf(linkIndexId), 
                        new String[]{"documentClass", "documentClassIndex"});
                
                for (LinkConnection linkConnection: linkConnections) {
                    // zapisz klase i indeks do hashmapy
                    if( alSearchedDocClasses != null )
                    {
                        if( !alSearchedDocClasses.contains(linkConnection.getDocumentClass().getId().toString()) )
                            continue;
                    }
                    
                    if( hmDocClassMap.containsKey( linkConnection.getDocumentClass().getId() ) )
                    {
                        Vector vDocClassIndecies = (Vector)hmDocClassMap.get( linkConnection.getDocumentClass().getId() );
                        
                        if( vDocClassIndecies.contains(linkConnection.getDocumentClassIndex().getId()) )
                        {
                            duplicatedAliasses.put(linkConnection.getDocumentClassIndex().getId(), new AtomicInteger());
                        }
                        vDocClassIndecies.add( linkConnection.getDocumentClassIndex().getId() );
                    }
                    else
                    {
                        Vector vDocClassIndecies = new Vector();
                        vDocClassIndecies.add( linkConnection.getDocumentClassIndex().getId() );
                        hmDocClassMap.put( linkConnection.getDocumentClass().getId(), vDocClassIndecies );
                    }

                    // trzeba wiedziec dla ktorych indeksow trzeba wyswietlic wartosc 
                    if( variableListForm[i].VarShow != null && variableListForm[i].VarShow.compareToIgnoreCase("on") == 0 )
                        hmShowIndicesMap.put(linkConnection.getDocumentClassIndex().getId().toString(), "TRUE");
                    else
                        hmShowIndicesMap.put(linkConnection.getDocumentClassIndex().getId().toString(), "FALSE");
                }
			}
		}
			

		int iShownVar = 0;
		String sSortIndexId = "";
		boolean bSortDone = false;
		String sColumnNamePrefix = "idx000";
		String sIndecesTablePrefix = "pm_idx000";
		
		SimpleDateFormat sdf = new SimpleDateFormat(CONST_DATEFORMAT);
		SimpleDateFormat sdfsmall = new SimpleDateFormat(CONST_ONLYDATEFORMAT);
			
		// zbuduj zapytanie uwzgledniajac
		// wybrane klasy dokumentow z laczem
		// indeksy po ktorych szukamy
		String sQuerry = "";
		if(hmDocClassMap.isEmpty()){
		      for(String docClassId : alSearchedDocClasses){
		    	  hmDocClassMap.put(Long.valueOf(docClassId), new Vector());
		      }
		}
		
		Object[] aObj = hmDocClassMap.keySet().toArray();
		int iUsedIndexNo = 0;
		int iConection;
    
		for( int y=0; y < aObj.length; y++ ) // petla po wszystkich wybranych klasach
		{
			Connection connection = null;
			Long LDocClassName = null;
			try
            {
                connection = ConnectToDB();      
                LDocClassName = (Long)aObj[y];
                           
                iConection = 0;
                if( authorizeUserForFile == true )                                           
                {
                    Authorization.CheckRight(RightTreeBuilder.builder().system().archive().docClasses().custom(LDocClassName).build(), sUserName, false, connection);
                }
                else
                {                                            
                    iConection = 0;
                }
                            
                            
                if( iConection == 0 || iConection == 1 )
                {
                    if( sQuerry.compareToIgnoreCase("") != 0 )
                        sQuerry += " UNION ";
         
                    String sIndecesTable = sIndecesTablePrefix + LDocClassName.toString();          
                    sQuerry += "select pm_docclasses.docclassorderid, "+sIndecesTable+".id as idxid, fileid, expiretion_date, file_date, expired, ";
                    sQuerry += " '" + LDocClassName.toString() + "' as docClassId ,";
                            
                    Vector vDocClassIndecies = (Vector)hmDocClassMap.get(LDocClassName);
                                
                    // dodajemy odpowiednie indeksy do query                    
                    for( int z=0; z<vDocClassIndecies.size(); z++ )
                    {
                        Long indexIdLong = (Long) vDocClassIndecies.get(z);
                        String indexId = indexIdLong.toString();
                        
                        if( hmShowIndicesMap.get(indexId).compareTo("TRUE") == 0 )
                        {
                            String sColumnName = sColumnNamePrefix + indexId;
                            if (duplicatedAliasses.containsKey(indexIdLong)) {
                                // rozne aliasy dla powtorzonej kolumny w zapytaniu
                                String alias = sColumnName + "_" + duplicatedAliasses.get(indexIdLong).getAndIncrement();
                                sColumnName += " as " + alias;
                            }
                            sQuerry += sColumnName;
                            if( ! (z == vDocClassIndecies.size() - 1) )
                                sQuerry += " , ";
                        }
                    }            
                    sQuerry = sQuerry.trim();

                    if( sQuerry.endsWith(",") ) // jesli nic nie dodalem na koniec
                    {
                        sQuerry = sQuerry.substring(0, sQuerry.length()-1);
                    }
                            
                    sQuerry += " from "+ sIndecesTable +", pm_files, pm_docclasses where pm_files.id = fileid and pm_docclasses.id = "+ LDocClassName +" ";                            
                    
                    // enable date range search
                    if( StringUtils.isNotBlank(sDateStartFrom) )
                    {
                        sDateStartFrom = Tools.FormatDateString(sDateStartFrom);
                        long time = Date.parse(sDateStartFrom);
                        
                        String data = sdf.format(new java.util.Date(time));
                        
                        sQuerry += "and pm_files.file_date >= '"+data+"'";
                    }
                    
                    if( StringUtils.isNotBlank(sDateStartTo) )
                    {
                        sDateStartTo = Tools.FormatDateString(sDateStartTo);
                        long time = Date.parse(sDateStartTo);
                        
                        String data = sdf.format(new java.util.Date(time));
                        
                        sQuerry += "and pm_files.file_date <= '"+data+"'";                
                    }                                
                    
                    iUsedIndexNo = 0;
                    // dla wszystkich wybranych indeksow
                    for( int i=1; i < variableListForm.length; i++ )
                    {
                        VariableListForm variable = variableListForm[i];
                        
                        String name = variable.getVarName();
                        String type = variable.getVarType();
                        String value = variable.getVarValue();
                        String value2 = variable.getVarValue2();

                        if( name == null || type == null )
                            break;

                        if( iUsedIndexNo +1 > vDocClassIndecies.size() ) // jesli jest kilka taknich samych klas dokumentow ale kazda z innymi indeksami
                            break;
                        
                        Long indexIdP = (Long)vDocClassIndecies.get(iUsedIndexNo);
                        String indexId = indexIdP.toString();
                        String columnName = sColumnNamePrefix + indexId;
                        
                        sQuerry += DBUtils.createWhereClauseForIndex(variable, columnName);
                        boolean showIndexInResults = variable.getVarShow() != null && variable.getVarShow().equalsIgnoreCase("on");
                        if(StringUtils.isNotBlank(value) || StringUtils.isNotBlank(value2) || showIndexInResults) {
                            iUsedIndexNo++;
                        }
                        if( bSortDone == false && showIndexInResults ) // jezeli po tym indeksie bedzie odbywac sie sortowanie, bedzie wystepowal tylko wtedy jak byl wyswietlony, tzn. zaznaczony
                        {
                            if( iShownVar == iSortColumnNr - 3 ) // - 3 bo zeby nie brac pod uwage pierwszych trzech kolumn, tzn klasy dokum, daty kosza i daty utowrzenia
                            {
                                sSortIndexId = indexId;
                                bSortDone = true;
                            }
                            iShownVar++;
                        }
                    }                                                            
                }
            }
            finally
            {
	        	 CloseConnection(connection);
	        }
            // sprawdzanie praw do plikow
            if( authorizeUserForFile == true )
            {
                sQuerry = Authorization.GetDocClassConditionProtection( sQuerry, sUserName, LDocClassName.toString() );
            }
		}
		
		countQuerry = "SELECT count(*) AS count from (" + sQuerry + ") sQ1 ";
		int total = executeCountQuery(countQuerry);

		String sOrderBy = "  ORDER BY docclassorderid, file_date";
		if( iSortOrderType != 0 )
		{
			if( iSortColumnNr == 2 ) // klasa dokumentu
				sOrderBy = " ORDER BY docClassId ";
			else
			if( iSortColumnNr == iUsedIndexNo + 3 && showDate) // jezeli ostatnia, ktora jest data utworzenia dokumentu
				sOrderBy = " ORDER BY file_date";
			else
				sOrderBy = " ORDER BY " + sColumnNamePrefix + sSortIndexId;
			
			if( iSortOrderType == 2 )
				sOrderBy += " ASC ";
			else
			if( iSortOrderType == 1 )
				sOrderBy += " DESC ";
		}
		

		switch(HibernateUtil.getDatabaseVendor()){
	        case Oracle10g:
	            sQuerry = "select * from ( "+ sQuerry +" ) "+ sOrderBy;
	            break;
	        default:
	            sQuerry += sOrderBy;
	    }
		
		Long LDocClassName = (Long)aObj[0];	
		Vector vDocClassIndecies = (Vector)hmDocClassMap.get(LDocClassName);
		
		for (AtomicInteger counter : duplicatedAliasses.values()) {
            counter.set(0);
        }
		
		Map<String, Type> scalars = new HashMap<String, Type>();
		scalars.put("idxid", StandardBasicTypes.LONG);
		scalars.put("fileid", StandardBasicTypes.LONG);
		scalars.put("expired", StandardBasicTypes.INTEGER);
		scalars.put("expiretion_date", StandardBasicTypes.TIMESTAMP);
		scalars.put("file_date", StandardBasicTypes.TIMESTAMP);
		scalars.put("docClassId", StandardBasicTypes.STRING);
		
		iShownVar = 0;
    	// uzupelnij hashmape scalars
        for( int i=1; i < variableListForm.length; i++ )
        {
            String sName = variableListForm[i].getVarName();
            String sType = variableListForm[i].getVarType();
            if( sName == null || sType == null )
                break;
            if( variableListForm[i].VarShow != null && variableListForm[i].VarShow.compareToIgnoreCase("on") == 0 )
            {
                if( vDocClassIndecies.size() > iShownVar )
                {
                     Long indexIdLong = (Long)vDocClassIndecies.get(iShownVar++);
                     String indexId = indexIdLong.toString();
                     if( hmShowIndicesMap.get(indexId).compareTo("TRUE") == 0 )
                     {
    					 String columnName = sColumnNamePrefix + indexId;
    					 if (duplicatedAliasses.containsKey(indexIdLong)) {
    						 columnName += "_" + duplicatedAliasses.get(indexIdLong).getAndIncrement();
    					 }
                         if( sType.compareToIgnoreCase("float") == 0 )
                         	 scalars.put(columnName, StandardBasicTypes.DOUBLE);
                         else if( sType.compareToIgnoreCase("integer") == 0 )
                        	 scalars.put(columnName, StandardBasicTypes.LONG);
                         else if( sType.compareToIgnoreCase("date") == 0 || sType.compareToIgnoreCase("dateTime") == 0 )
                        	 scalars.put(columnName, StandardBasicTypes.TIMESTAMP);
                         else if (sType.compareToIgnoreCase("boolean") == 0) {
                             scalars.put(columnName, StandardBasicTypes.BOOLEAN);
                         }
                         else
                        	 scalars.put(columnName, StandardBasicTypes.STRING);
                     }
                }
            }
            else
            {
            	if( Tools.isNullOrEmpty( variableListForm[i].VarValue ) == false )
            		iShownVar++;
            }
        }
        
		
        for (AtomicInteger counter : duplicatedAliasses.values()) {
            counter.set(0);
        }

		SimpleQuery simpleQuery = new SimpleQuery(sQuerry, scalars);
		List<Map<String, Object>> resultList = simpleQuery.list(offset, limit);
        String nativeTrueValue = Boolean.TRUE.toString();
        String nativeFalseValue = Boolean.FALSE.toString();
		for (Map<String, Object> resultRow : resultList) {
			long id = (Long)resultRow.get("idxid");
			long fileId = (Long)resultRow.get("fileid");
			Integer iTmp = (Integer)resultRow.get("expired");
			int expired = 0;
			if(iTmp != null) {
				expired = iTmp.intValue();
			}
			String sDocClassId = (String)resultRow.get("docClassId");
			Date expiretionDate = (Date) resultRow.get("expiretion_date");
			String sExpiretionDate = expiretionDate != null ? sdf.format(expiretionDate) : "";
			Date date = (Date) resultRow.get("file_date");
			String sDocumentDate = date != null ? sdf.format(date) : "";

            DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			
			DocumentData documentData = new DocumentData(id, fileId, sExpiretionDate, sDocumentDate, expired);
			documentData.setLDocClassId(new Long(sDocClassId));
			documentData.setDocClassViewName(documentClassService.getDocumentClassTranslation(documentData.getLDocClassId(), TranslatedFieldType.NAME));
			
			iShownVar = 0;
        	// uzupelnij indeksy dokumentu
            for( int i=1; i < variableListForm.length; i++ )
            {
                String sName = variableListForm[i].getVarName();
                String sType = variableListForm[i].getVarType();
                IndexData indexData = null;
                String sValue = "";
                boolean bAddIndex = true;
                if( sName == null || sType == null )
                    break;
                if( variableListForm[i].VarShow != null && variableListForm[i].VarShow.compareToIgnoreCase("on") == 0 )
                {
                    if( vDocClassIndecies.size() <= iShownVar )
                    {
                        indexData = new IndexData( new Long(sName), "" );
                    }
                    else
                    {
                        Long indexIdLong = (Long)vDocClassIndecies.get(iShownVar++);
                        String indexId = indexIdLong.toString();
                        if( hmShowIndicesMap.get(indexId).compareTo("TRUE") == 0 )
                        {
							String columnName = sColumnNamePrefix + indexId;
							if (duplicatedAliasses.containsKey(indexIdLong)) {
								columnName += "_" + duplicatedAliasses.get(indexIdLong).getAndIncrement();
							}
                        	Object value = resultRow.get(columnName);
                            if( sType.compareToIgnoreCase("float") == 0 )
                            {
                            	if(value != null) {
									DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(LocaleContextHolder.getLocale());
									decimalFormatSymbols.setDecimalSeparator(PlusWorkflow.decimalSeparator);
									DecimalFormat decimalFormat = new DecimalFormat("0.###################", decimalFormatSymbols);
									sValue = decimalFormat.format(value);
								} else {
                            		sValue = "";
								}
							}
                            else if( sType.compareToIgnoreCase("integer") == 0 )
                            {
								sValue = value != null ? ((Long)value).toString() : "";
                            }
                            else if( sType.compareToIgnoreCase("date") == 0 )
                            {
                            	sValue = value != null ? sdfsmall.format((Date)value) : "";
                            }
                            else if( sType.compareToIgnoreCase("dateTime") == 0 )
                            {
                            	sValue = value != null ? sdf.format((Date)value) : "";
                            }
                            else if (sType.compareToIgnoreCase("boolean") == 0) {
                            	sValue = getLocalizedNativeBooleanValue(nativeTrueValue, nativeFalseValue, Optional.ofNullable(value).map(v -> v.toString()).orElse(""));
                            }
                            else
                            {
                            	sValue = value != null ? (String) value : "";
                            }
                                
                            indexData = new IndexData( new Long(sName), sValue );
                        }
                        else
                        {
                            bAddIndex = false;
                        }
                    }
                        
                    if( bAddIndex )
                        documentData.getAlIndecies().add(indexData);
                }
                else
                {
                	if( Tools.isNullOrEmpty( variableListForm[i].VarValue ) == false )
                		iShownVar++;
                }
            }
                
			alDocuments.add(documentData);
			
			for (AtomicInteger counter : duplicatedAliasses.values()) {
	            counter.set(0);
	        }
		}
		
		CountedResult<DocumentData> documents = new CountedResult();
		
		documents.setData(alDocuments);
		documents.setTotal(total);
		
		return documents;
	}

	private String getLocalizedNativeBooleanValue(String nativeTrueValue, String nativeFalseValue, String nativeBooleanValueToLocalize) {
		if (StringUtils.isBlank(nativeBooleanValueToLocalize)) {
			return "";
		}
		if (nativeBooleanValueToLocalize.equalsIgnoreCase(nativeTrueValue)) {
			return MessageHelper.getMessage("Tak");
        } else if (nativeBooleanValueToLocalize.equalsIgnoreCase(nativeFalseValue)) {
			return MessageHelper.getMessage("Nie");
		}
		return nativeBooleanValueToLocalize;
	}

    private static final List<String> COMPARISON_OPERATORS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=");

    public static String comparisonOperator(String operator)
    {
        String trimmed = operator.trim();
        if (!COMPARISON_OPERATORS.contains(trimmed)) {
            throw new IllegalArgumentException("Unsupported operator: " + operator);
        }
        return trimmed;
    }

    private static String quoteLiteral(String value)
    {
        return "'" + value.replace("'", "''") + "'";
    }

    public int getSizeSearchLink(VariableListForm[] variableListForm, String sUserName, String sDateStartFrom, String sDateStartTo, ArrayList<String> alSearchedDocClasses)
    {
        int iCount = 0;
        HashMap hmDocClassMap = new HashMap();
        String linkId = "";

        if (variableListForm.length > 0) {
            if (variableListForm[0].VarName.compareToIgnoreCase("linkId") == 0) {
                linkId = variableListForm[0].VarValue;
                String linkIndexId = "";

                for (int i = 1; (i < variableListForm.length) && (variableListForm[i].VarID != null); i++) {
                    linkIndexId = variableListForm[i].VarID;

                    List<LinkConnection> linkConnections = ((LinkService)SpringContext.getBean(LinkService.class)).getLinkConnectionsForLinkIndex(Long.valueOf(linkIndexId), new String[]{"documentClass", "documentClassIndex"});

                    for (LinkConnection linkConnection : linkConnections) {
                        if ((alSearchedDocClasses != null) && (!alSearchedDocClasses.contains(linkConnection.getDocumentClass().getId().toString())))
                        {
                            continue;
                        }

                        if (hmDocClassMap.containsKey(linkConnection.getDocumentClass().getId())) {
                            Vector vDocClassIndecies = (Vector)hmDocClassMap.get(linkConnection.getDocumentClass().getId());
                            vDocClassIndecies.add(linkConnection.getDocumentClassIndex().getId());
                        } else {
                            Vector vDocClassIndecies = new Vector();
                            vDocClassIndecies.add(linkConnection.getDocumentClassIndex().getId());
                            hmDocClassMap.put(linkConnection.getDocumentClass().getId(), vDocClassIndecies);
                        }
                    }

                }

                String sColumnNamePrefix = "idx000";
                String sIndecesTablePrefix = "pm_idx000";

                SimpleDateFormat sdf = new SimpleDateFormat(CONST_DATEFORMAT);
                SimpleDateFormat sdfsmall = new SimpleDateFormat(CONST_ONLYDATEFORMAT);

                String sQuerry = "SELECT count(*) AS count FROM (";
                String indexId;

                Object[] aObj = hmDocClassMap.keySet().toArray();
                for (int y = 0; y < aObj.length; y++) {
                    if (y != 0) {
                        sQuerry = sQuerry + " UNION ";
                    }
                    Long LDocClassName = (Long)aObj[y];

                    String sIndecesTable = sIndecesTablePrefix + LDocClassName.toString();

                    sQuerry = sQuerry + "select " + sIndecesTable + ".id , fileid from " + sIndecesTable + ", pm_files where pm_files.id = fileid ";

                    Vector vDocClassIndecies = (Vector)hmDocClassMap.get(LDocClassName);

                    if (sDateStartFrom.compareTo("") != 0) {
                        sDateStartFrom = Tools.FormatDateString(sDateStartFrom);
                        long time = Date.parse(sDateStartFrom);

                        String data = sdf.format(new Date(time));
                        sQuerry = sQuerry + "and pm_files.file_date >= '" + data + "'";
                    }
                    if (sDateStartTo.compareTo("") != 0) {
                        sDateStartTo = Tools.FormatDateString(sDateStartTo);
                        long time = Date.parse(sDateStartTo);
                        String data = sdf.format(new Date(time));
                        sQuerry = sQuerry + "and pm_files.file_date <= '" + data + "'";
                    }

                    for (int i = 1; i < variableListForm.length; i++) {
                        String sName = variableListForm[i].getVarName();
                        String sValue = variableListForm[i].getVarValue();
                        String sType = variableListForm[i].getVarType();
                        if ((sName == null) || (sType == null)) {
                            break;
                        }
                        if (vDocClassIndecies.size() < i) {
                            break;
                        }

                        indexId = ((Long)vDocClassIndecies.get(i - 1)).toString();

                        if ((sValue == null) || (sValue.compareTo("") == 0)) {
                            continue;
                        }

                        if ((sType.compareToIgnoreCase("string") == 0) || (sType.compareToIgnoreCase("list") == 0)) {
                            sQuerry = Tools.CreatWhereStatement(sQuerry, sColumnNamePrefix + indexId, sValue, true);
                        }
                        if ((sType.compareToIgnoreCase("integer") != 0) && (sType.compareToIgnoreCase("float") != 0) && (sType.compareToIgnoreCase("date") != 0)) {
                            continue;
                        }
                        if (sType.compareToIgnoreCase("float") == 0) {
                            sValue = sValue.replace(",", ".");
                        }

                        String sOperator = variableListForm[i].VarOperator;
                        if (Tools.isNullOrEmpty(sOperator)) {
                            sOperator = "=";
                        }
                        sQuerry = sQuerry + " and " + sColumnNamePrefix + indexId + " " + comparisonOperator(sOperator) + " " + quoteLiteral(sValue) + " ";
                    }

                    sQuerry = Authorization.GetDocClassConditionProtection(sQuerry, sUserName, LDocClassName.toString());
                }
                sQuerry = sQuerry + " ) sel1 ";

                Connection con = ConnectToDB();
                Statement st = null;
                try {
                    if (!con.isClosed()) {
                        Long LDocClassName = (Long)aObj[0];
                        Vector vDocClassIndecies = (Vector)hmDocClassMap.get(LDocClassName);
                        st = con.createStatement();
                        ResultSet rs = null;
                        log.info("Querry: " + sQuerry);
                        rs = ExecuteQuery(sQuerry, st);
                        while (rs.next()) {
                            iCount += rs.getInt("count");
                        }
                        log.info("Count:" + iCount);
                        log.info("End Querry");
                    }
                } catch (Exception e) {
                    log.info("Exception: " + e.getMessage());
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

            }

        }

        return iCount;
    }

    public static long SaveIndeciesToDB(HashMap hmIndecies, DocClassTable docClassTable, long fileId)
    {
        SharkTransaction sharkTransaction = null;
        try {
            sharkTransaction = Shark.getInstance().createTransaction();

            long result = SaveIndeciesToDB(sharkTransaction, hmIndecies, docClassTable, fileId);
            sharkTransaction.commit();
            return result;
        } catch (Throwable throwable) {
            log.error(throwable.getMessage(), throwable);
            try {
                Shark.getInstance().emptyCaches(sharkTransaction); } catch (Exception e1) {
                log.error(e1.getMessage(), e1);
            }
            try
            {
                sharkTransaction.rollback();
            } catch (Exception e2) {
                log.error(e2.getMessage(), e2);
            }
            return 0L;
        } finally {
            try {
                Shark.getInstance().unlockProcesses(sharkTransaction); } catch (Exception e1) {
                log.error(e1.getMessage(), e1);
            }
            try
            {
                sharkTransaction.release();
            } catch (Exception e2) {
                log.error(e2.getMessage(), e2);
            }
        }
    }

    public static long SaveIndeciesToDB(SharkTransaction sharkTransaction, HashMap<String, Object> hmIndecies, DocClassTable docClassTable, long fileId)
        throws Exception
    {
        return CoreTools.SaveIndeciesToDB(sharkTransaction, hmIndecies, docClassTable, fileId);
    }

    @Deprecated
    public static long getNextSequenceValue(String sequenceName)
    {
        return SequenceUtils.getNextSequenceValue(sequenceName);
    }

    public static long getCurrentSequenceValue(String sequenceName)
    {
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();

            SimpleQuery simpleQuery = new SimpleQuery(NativeDatabase.getImplementation().getSequenceExistsQuery(sequenceName));

            Object sequenceExists = simpleQuery.uniqueResult(session);

            if (sequenceExists == null) {
                SequenceService ss = ServiceFactory.getSequenceService();
                ss.createSequence(sequenceName, 1, 1);

                transaction.commit();

                return 1L;
            }

            Object[][] scalars = { { "currval", StandardBasicTypes.LONG } };
            simpleQuery = new SimpleQuery(NativeDatabase.getImplementation().getCurrentSequenceValueQuery(sequenceName), scalars);

            Long currVal = (Long)simpleQuery.uniqueResult(session);

            if (currVal == null) {
                currVal = new Long(0L);
            }
            transaction.commit();

            return currVal.longValue();
        } catch (HibernateException he) {
            log.error(he.getMessage(), he);
            try {
                transaction.rollback();
            } catch (HibernateException he1) {
                log.error(he1.getMessage(), he1);
            }
        }
        return -1L;
    }

    public static void resetSequenceValue(String sequenceName)
    {
        SimpleQuery simpleQuery = new SimpleQuery(NativeDatabase.getImplementation().getResetSequenceValueQuery(sequenceName));

        if (!NativeDatabase.getImplementation().isResetSequenceValueQueryAnUpdate())
            simpleQuery.list(-1, -1);
        else
            simpleQuery.executeUpdate();
    }

    public static void markAsExpiredDocument(DocumentData dd)
    {
        StringBuilder query = new StringBuilder();
        long classId = dd.getLDocClassId();
        long docId = dd.getLDocumentId();
        query.append("update pm_idx000").append(classId).append(" set expired=1 where id=").append(docId);

        log.info("Zmieniam status dokumentu o id: " + docId + " na 'przedawniony'");
        Connection connection = null;

        PreparedStatement statement = null;
        try {
            connection = DBManagement.ConnectToDB();

            statement = connection.prepareStatement(query.toString());
            statement.executeUpdate();
        } catch (SQLException e) {
            log.error(e.getLocalizedMessage(), e);
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
        } finally {
            CloseConnection(connection);
        }
    }

    @Deprecated
    public static boolean UpdateIndeciesToDB(HashMap<String, Object> hmIndecies, String sDocClassId, String sDocumentId)
    {
        return CoreTools.UpdateIndeciesToDB(hmIndecies, sDocClassId, sDocumentId);
    }

    public DocumentData GetDocument(String sDocClassId, String sDocumentId)
    {
        return GetDocument(sDocClassId, sDocumentId, null);
    }

    public DocumentData GetDocument(String sDocClassId, String sDocumentId, String conditionQuery)
    {
        log.info("GetDocument (" + sDocClassId + "," + sDocumentId + ")");
        DocumentData documentData = null;

        String sColumnNamePrefix = "idx000";
        String sIndecesTable = "pm_idx000" + sDocClassId;

        SimpleDateFormat sdf = new SimpleDateFormat(CONST_DATEFORMAT);
        SimpleDateFormat sdfsmall = new SimpleDateFormat(CONST_ONLYDATEFORMAT);

        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
        decimalFormatSymbols.setDecimalSeparator(PlusWorkflow.decimalSeparator);
        DecimalFormat decimalFormat = new DecimalFormat("0.###################", decimalFormatSymbols);

        ArrayList alIndecies = GetAllIndecies(sDocClassId);

        String sQuerry = "select " + sIndecesTable + ".id as idxid, pm_files.*, " + sIndecesTable + ".*" + " from " + sIndecesTable + ", pm_files where pm_files.id = fileid and " + sIndecesTable + ".id = '" + sDocumentId + "'";

        if (StringUtils.isNotBlank(conditionQuery)) {
            sQuerry = sQuerry + conditionQuery;
        }

        Map<String, Type> scalars = new HashMap();
        scalars.put("idxid", StandardBasicTypes.LONG);
        scalars.put("fileid", StandardBasicTypes.LONG);
        scalars.put("expiretion_date", StandardBasicTypes.TIMESTAMP);
        scalars.put("expired", StandardBasicTypes.INTEGER);
        scalars.put("file_date", StandardBasicTypes.TIMESTAMP);

        for (int i = 0; i < alIndecies.size(); i++) {
            IndexTable indexTable = (IndexTable)alIndecies.get(i);
            String sName = indexTable.getId().toString();
            String sType = indexTable.getIndexType();
            if ((sName == null) || (sType == null)) {
                break;
            }

            if (sType.compareToIgnoreCase("float") == 0) {
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.DOUBLE);
            } else if (sType.compareToIgnoreCase("integer") == 0) {
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.LONG);
            } else if ((sType.compareToIgnoreCase("date") == 0) || (sType.compareToIgnoreCase("dateTime") == 0))
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.TIMESTAMP);
            else if (sType.compareToIgnoreCase("boolean") == 0)
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.BOOLEAN);
            else {
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.STRING);
            }
        }

        SimpleQuery simpleQuery = new SimpleQuery(sQuerry, scalars);
        List resultList = simpleQuery.list(-1, -1);
        if (resultList.size() > 1) {
            throw new NonUniqueResultException(resultList.size());
        }
        if (resultList.isEmpty()) {
            return null;
        }
        Map resultRow = (Map)resultList.get(0);

        long id = ((Long)resultRow.get("idxid")).longValue();
        long fileId = ((Long)resultRow.get("fileid")).longValue();
        int expired = ((Integer)resultRow.get("expired")).intValue();
        Date expiretionDate = (Date)resultRow.get("expiretion_date");
        String sExpiretionDate = expiretionDate != null ? sdf.format(expiretionDate) : "";
        Date date = (Date)resultRow.get("file_date");
        String sDocumentDate = date != null ? sdf.format(date) : "";
        documentData = new DocumentData(id, fileId, sExpiretionDate, sDocumentDate, expired);
        documentData.setLDocClassId(Long.valueOf(sDocClassId).longValue());

        for (int i = 0; i < alIndecies.size(); i++) {
            IndexTable indexTable = (IndexTable)alIndecies.get(i);
            String sName = indexTable.getId().toString();
            String sType = indexTable.getIndexType();
            String sValue = "";
            if ((sName == null) || (sType == null)) {
                break;
            }

            Object value = resultRow.get(sColumnNamePrefix + sName);

            if (sType.compareToIgnoreCase("float") == 0) {
                sValue = value != null ? decimalFormat.format(value) : "";
            } else if (sType.compareToIgnoreCase("integer") == 0) {
                sValue = value != null ? ((Long)value).toString() : "";
            } else if (sType.compareToIgnoreCase("date") == 0)
                sValue = value != null ? sdfsmall.format((Date)value) : "";
            else if (sType.compareToIgnoreCase("dateTime") == 0)
                sValue = value != null ? sdf.format((Date)value) : "";
            else if (sType.compareToIgnoreCase("boolean") == 0)
                sValue = value != null ? ((Boolean)value).toString() : "";
            else {
                sValue = value != null ? (String)value : "";
            }

            IndexData indexData = new IndexData(new Long(sName), sValue);

            indexData.setName(indexTable.getIndexName());

            documentData.getAlIndecies().add(indexData);
        }

        return documentData;
    }

    public static List<DocumentData> getNotExpiredDocuments(DocClassTable docClassTable)
    {
        long docClassId = docClassTable.getId();
        DocumentData documentData = null;

        String sColumnNamePrefix = "idx000";
        String sIndecesTable = "pm_idx000" + docClassTable.getId();

        SimpleDateFormat sdf = new SimpleDateFormat(CONST_DATEFORMAT);
        SimpleDateFormat sdfsmall = new SimpleDateFormat(CONST_ONLYDATEFORMAT);

        ArrayList alIndecies = GetAllIndecies(String.valueOf(docClassId));

        String sQuerry = "select " + sIndecesTable + ".id as idxid, " + sIndecesTable + ".*" + " from " + sIndecesTable + " where expired = 0";

        Map<String, Type> scalars = new HashMap();
        scalars.put("idxid", StandardBasicTypes.LONG);
        scalars.put("fileid", StandardBasicTypes.LONG);
        scalars.put("expiretion_date", StandardBasicTypes.TIMESTAMP);
        scalars.put("expired", StandardBasicTypes.INTEGER);

        for (int i = 0; i < alIndecies.size(); i++) {
            IndexTable indexTable = (IndexTable)alIndecies.get(i);
            String sName = indexTable.getId().toString();
            String sType = indexTable.getIndexType();
            if ((sName == null) || (sType == null)) {
                break;
            }

            if (sType.compareToIgnoreCase("float") == 0) {
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.DOUBLE);
            } else if (sType.compareToIgnoreCase("integer") == 0) {
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.LONG);
            } else if ((sType.compareToIgnoreCase("date") == 0) || (sType.compareToIgnoreCase("dateTime") == 0))
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.TIMESTAMP);
            else if (sType.compareToIgnoreCase("boolean") == 0)
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.BOOLEAN);
            else {
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.STRING);
            }
        }

        SimpleQuery simpleQuery = new SimpleQuery(sQuerry, scalars);
        List<Map<String, Object>> resultList = simpleQuery.list(-1, -1);
        List ddList = new ArrayList();
        for (Map resultRow : resultList)
        {
            long id = ((Long)resultRow.get("idxid")).longValue();
            long fileId = ((Long)resultRow.get("fileid")).longValue();
            Date expiretionDate = (Date)resultRow.get("expiretion_date");
            int expired = ((Integer)resultRow.get("expired")).intValue();

            String sExpiretionDate = expiretionDate != null ? sdf.format(expiretionDate) : "";
            documentData = new DocumentData(id, fileId, sExpiretionDate, "", expired);
            documentData.setLDocClassId(docClassId);

            for (int i = 0; i < alIndecies.size(); i++) {
                IndexTable indexTable = (IndexTable)alIndecies.get(i);
                String sName = indexTable.getId().toString();
                String sType = indexTable.getIndexType();
                String sValue = "";
                if ((sName == null) || (sType == null)) {
                    break;
                }

                Object value = resultRow.get(sColumnNamePrefix + sName);
                if (sType.compareToIgnoreCase("float") == 0) {
                    sValue = value != null ? ((Double)value).toString() : "";
                } else if (sType.compareToIgnoreCase("integer") == 0) {
                    sValue = value != null ? ((Long)value).toString() : "";
                } else if (sType.compareToIgnoreCase("date") == 0)
                    sValue = value != null ? sdfsmall.format((Date)value) : "";
                else if (sType.compareToIgnoreCase("dateTime") == 0)
                    sValue = value != null ? sdf.format((Date)value) : "";
                else if (sType.compareToIgnoreCase("boolean") == 0)
                    sValue = value != null ? ((Boolean)value).toString() : "";
                else {
                    sValue = value != null ? (String)value : "";
                }

                IndexData indexData = new IndexData(new Long(sName), sValue);

                indexData.setName(indexTable.getIndexName());

                documentData.getAlIndecies().add(indexData);
            }
            ddList.add(documentData);
        }

        return ddList;
    }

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
