/*
 * Searches workflow processes and their tasks in the Shark database tables and wraps each hit, or
 * each live WfProcess, in a SearchProcessVariable that is read through getters. The constructor
 * fixes the mode: row-built instances (bDBQuerry true) return stored strings, while
 * WfProcess-built ones ask the engine through the static adminMisc, which convert must set first.
 * The static search methods build SQL from filter arguments and a VariableListForm array, run it
 * one page at a time through SimpleQuery, and attach the chosen process variables as
 * ActivityVariable lists. Each listing method has a count twin that builds the same conditions
 * over JDBC. Archive searches expand hits to one entry per matching file.
 */
package com.talrarex.util;

import com.talrarex.database.DBManagement;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.VariableListForm;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcesses;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.context.i18n.LocaleContextHolder;

public class SearchProcessVariable 
{
	
	/**
	 * Supplies the translated "n_a" text that getters return when a value does not apply. It also
	 * supplies the translated completed label that getTaskFinish compares the task status against.
	 */
	private I18N oMessage = new I18N();
	/**
	 * Shared by the static search methods, which log each SQL string they build before running it,
	 * and by the catch blocks that log and swallow database errors.
	 */
	public static Logger log = Logger.getLogger(SearchProcessVariable.class);
	/**
	 * Engine admin interface shared by every instance. Only convert assigns it, so convert must
	 * have run at least once before the WfProcess-mode getters for create, start and finish time,
	 * duration and initiator are called.
	 */
	private static AdminMisc adminMisc;
	
	/**
	 * Lista zmiennych
	 */
	private ArrayList alIndeces;
	
	/**
	 * Informacja o pliku
	 */
	private Files file;
	
	//wyszukiwanie procesow
	private String sProcDefId;
	/**
	 * Row values of a database-mode instance, filled by the eight-argument constructor. sState is
	 * the raw processstates name. sDateStart and sDateEnd hold the created and laststatetime
	 * columns already formatted with DBManagement.CONST_DATEFORMAT, so the getters return them as
	 * text without formatting them again.
	 */
	private String sProcName;
	private String sProcDescr;
	private String sUser;
	private String sState;
	private String sDateStart;
	private String sDateEnd;
	private String sProcKey;
	private String sActivityKey;
	private String sDocIds;
	/**
	 * Live engine process, set only by the one-argument constructor or copied by CeateFromCopy.
	 * Getters read it whenever bDBQuerry is false, so it must be non-null in that mode.
	 */
	private WfProcess wfProcess;
	//wyszukiwanie zadań
	private String taskName;
	/**
	 * Task fields filled by SearchTaskVariablesByQuerry from the activity columns of a result row.
	 * taskStart holds the activation time and taskFinish the last state change, both as formatted
	 * text. taskStatus holds the raw activity state name, which getTaskStatus and getTaskFinish
	 * interpret.
	 */
	private String taskStatus;
	private String taskUser;
	private String taskStart;
	private String taskFinish;
	private String taskStart2;
	private String taskFinish2;
	private String taskDadline;
	private String taskDeadlineName;
	//wyszukiwanie zmiennych procesow 
	private String useProcessValues;
	private boolean bCanUserExecute = false;
	//wyszukiwanie zmiennych procesu
	private String procStatus;
	private String procStart;
	private String procFinish;
	private String procStart2;
	private String procFinish2;
	//pokazywanie pol
	private String show_taskName;
	private String show_taskStatus;
	private String show_taskUser;
	private String show_taskStart;
	private String show_taskFinish;
	private String show_taskDeadline;
	private String show_taskDeadlineName;
	private String show_procType;
	private String show_procName;
	private String show_procStatus;
	private String show_procDescr;
	private String show_procInitiator;
	private String show_procStart;
	private String show_procFinish;
	private String show_realizationPercent;
	
	
	/**
	 * Mode switch read by most getters: true for instances made from a database row, false for
	 * those wrapping a WfProcess. The no-argument constructor leaves it false, so a bare instance
	 * behaves as WfProcess-backed until CeateFromCopy or setBDBQuerry changes it.
	 */
	private boolean bDBQuerry = false;
	
	
	/**
	 * Lazy cache of the variable values built by getCnt. It is filled once and never cleared, not
	 * even by setAsIndeces or addVariable.
	 */
	private String [] asValues = null;
	
	/**
	 * Request the result was produced for, attached by the search methods and carried over by
	 * CeateFromCopy. This class only stores it and returns it through getRequest.
	 */
	private HttpServletRequest request;
		
	/**
	 * Returns the value of each attached variable in list order; for example, three entries with
	 * values "A", "" and "12" give {"A", "", "12"}. The array is built on the first call and
	 * reused afterwards, so later changes to the variable list do not show. alIndeces must be
	 * non-null and hold only ActivityVariable objects, or the loop throws.
	 */
	public String[] getCnt()
	{
		if(asValues == null)
		{
			int iSize = alIndeces.size();
			asValues = new String[iSize];
			for(int i = 0; i < iSize; i++)
			{
				ActivityVariable actVar = (ActivityVariable)alIndeces.get(i);
				asValues[i] = actVar.m_sVariableValue;
			}
		}
				
		return asValues;
	}
	static int counter = 0;
	
	/**
	 * Makes this instance a copy of the given one for ReevaluteProcessList, which then sets its
	 * own file. It copies the process, task and mode fields and the request. It does not copy the
	 * file, the cached asValues, the show_ flags or the proc filter fields.
	 */
	public void CeateFromCopy(SearchProcessVariable searchProcessVariable)
	{
		this.sProcKey = searchProcessVariable.sProcKey;
		this.sProcName = searchProcessVariable.sProcName;
		this.sProcDescr = searchProcessVariable.sProcDescr;
		this.sUser = searchProcessVariable.sUser;
		this.sState = searchProcessVariable.sState;
		this.sDateStart = searchProcessVariable.sDateStart;
		this.sDateEnd = searchProcessVariable.sDateEnd;
		this.bDBQuerry = searchProcessVariable.bDBQuerry;
		// The variable list is shared, not duplicated, so every copy made from one search result
		// points at the same list object; a variable added through one copy shows in all of them.
		this.alIndeces = searchProcessVariable.alIndeces;
		this.sProcDefId = searchProcessVariable.sProcDefId;
		this.sActivityKey = searchProcessVariable.sActivityKey;
		this.sDocIds = searchProcessVariable.sDocIds;
		this.wfProcess = searchProcessVariable.wfProcess;
		this.taskName = searchProcessVariable.taskName;
		this.taskStatus = searchProcessVariable.taskStatus;
		this.taskUser = searchProcessVariable.taskUser;
		this.taskStart = searchProcessVariable.taskStart;
		this.taskFinish = searchProcessVariable.taskFinish;
		this.taskStart2 = searchProcessVariable.taskStart2;
		this.taskFinish2 = searchProcessVariable.taskFinish2;
		this.taskDadline = searchProcessVariable.taskDadline;
		this.taskDeadlineName = searchProcessVariable.taskDeadlineName;
		this.bCanUserExecute = searchProcessVariable.bCanUserExecute;
		this.request = searchProcessVariable.request;
	}
		
	/**
	 * Returns the attached file's id, or 0 when no file is set, which is the case for every
	 * non-archive result. The id must be non-null when a file is present.
	 */
	public int getFileId()
	{
		if(file != null)
			return file.getId().intValue();
		else
			return 0;
	}
	
		
	/**
	 * Of the three constructors only this one creates the variable list. The other two leave
	 * alIndeces null, so addVariable and getCnt on those instances need a list assigned first, as
	 * the search methods do.
	 */
	public SearchProcessVariable()
	{
		this.alIndeces = new ArrayList();
	}
	
	/**
	 * Appends to the end of the list and keeps duplicates. If getCnt has already built its cache,
	 * the cache is not rebuilt.
	 */
	public void addVariable(ActivityVariable actVar)
	{
		alIndeces.add(actVar);
	}
	
	/**
	 * Builds a database-mode instance from one query row. All arguments are stored as given, with
	 * the dates expected as already formatted text; getters then return these values instead of
	 * asking the engine.
	 */
	public SearchProcessVariable(String sProcDefId,String sProcKey , String sProcName, String sProcDescr, String sUser, String sState, String sDateStart, String sDateEnd)
	{
		this.sProcKey = sProcKey;
		this.sProcName = sProcName;
		this.sProcDescr = sProcDescr;
		this.sUser = sUser;
		this.sState = sState;
		this.sDateStart = sDateStart;
		this.sDateEnd = sDateEnd;	
		this.sProcDefId = sProcDefId;
		this.bDBQuerry = true; //wyszukanie z bazy
	}
		
	/**
	 * Wraps a live engine process. Every mode-dependent getter then reads wfProcess, and the time
	 * and initiator getters also need the static adminMisc set by convert.
	 */
	public SearchProcessVariable(WfProcess wfProcess)
	{
		this.wfProcess = wfProcess;
		bDBQuerry = false;
	}
	
		/**
		 * In database mode, resolves the stored definition id through SharkFunctions and returns
		 * the definition's name, falling back to the id itself when no definition is found. In
		 * WfProcess mode it returns the process instance name, the same value getProcessName gives
		 * in that mode.
		 */
		public String getProcessType() throws BaseException 
		{
			if(bDBQuerry)
			{
				WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(this.sProcDefId);
				if(wp!=null)
				{
					String sProcDefName = wp.getName();
					return sProcDefName;
				}
				return sProcDefId; //jeżeli proces był kiedys uruchomiony ale teraz nie istnieje juz taki
							      //id definicji procesu wtedy zwroc wartosc ktora mozna wyswietlic
								  //czyli id definicji prcoesu
			}
			else
				return this.wfProcess.name();
		}

		/**
		 * Database mode returns the name column of the row; WfProcess mode asks the engine each
		 * time, so a renamed process shows its current name.
		 */
		public String getProcessName() throws BaseException 
		{
			if(bDBQuerry)
				return this.sProcName;
			else
				return this.wfProcess.name();
		}

		public String getProcessDescription() throws BaseException 
		{
			if(bDBQuerry)
				return this.sProcDescr;
			else
				return this.wfProcess.description();
		}
		
		/**
		 * Database mode passes the stored state name through Tools.ChangeStateName with true for
		 * display. WfProcess mode returns the engine's state string unchanged, for example
		 * "open.running".
		 */
		public String getProcessState() throws BaseException 
		{
			if(bDBQuerry)
				return Tools.ChangeStateName(sState,true);
			else
				return this.wfProcess.state();
		}
		
		/**
		 * Returns, as whole-percent text, the share of the definition's activities that appear at
		 * least once in this process's history. History entries are first reduced to distinct
		 * activity definition ids, so an activity run three times counts once. Closed processes
		 * report "100%" and a definition that is not found reports the translated "n_a". The
		 * method reads sProcKey and sState, which only the database-mode constructor sets.
		 */
		public String getRealizationPercent()
		{
			//pobieramy wszyskie history wykonanego procesu
			HistoryVariable[] activitiesHistory = HistoryVariable.getProcessHistory(sProcKey);
			
			// Used as a set: the keys are activity definition ids and the value is only a
			// placeholder.
			HashMap hmAct = new HashMap();	
			
			int iCurLength = activitiesHistory.length;
			for(int i = 0; i < iCurLength; i++)
			{
				try
				{
					// An entry whose id lookup throws is logged and skipped, so it adds nothing to
					// the count of distinct activities.
					if( !hmAct.containsKey(activitiesHistory[i].getActivityDefId() ))
						hmAct.put(activitiesHistory[i].getActivityDefId(), "OK");
				}
				catch(Exception e)
				{
					log.error(e.getMessage(),e);
					continue;
				}					
			}	
			
			iCurLength = hmAct.size(); 
			
			// The definition is looked up by process key, not by definition id. When nothing is
			// found the method returns "n_a" even for a closed process, because the state is
			// checked only afterwards.
			WorkflowProcess wp = SharkFunctions.getWorkflowProcessById(this.sProcKey);
			
			if(wp != null)
			{
				int iAllActivities = wp.getActivities().size();
				
				// Any state beginning with "closed" counts as fully realised, whether the process
				// completed or ended another way.
				if(this.sState.startsWith("closed"))
				{
					return "100%";
				}
				else
				{
					// Integer division truncates: 3 distinct activities out of 8 gives 300 / 8 =
					// 37, returned as "37%".
					return ( ( (iCurLength * 100) / iAllActivities) ) +"%";
				}			
			}
			else
			{
				return oMessage.getString("n_a");
			}			
		}

		/**
		 * Database mode returns the stored creation text. WfProcess mode reads the engine's
		 * creation time in milliseconds by process key and formats it with
		 * DBManagement.CONST_DATEFORMAT. A new SimpleDateFormat is made on each call, so calls
		 * share no formatter state.
		 */
		public String getProcessCreateTime() throws BaseException 
		{
			if(bDBQuerry)
				return this.sDateStart;
			else
			{
				long time = adminMisc.getProcessCreatedTime(this.wfProcess.key());
				
				Date date=new Date(time);        
		        SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_DATEFORMAT);
		        String sTime = sdf.format(date);	
		        return sTime;							
			}			
		}
		
		/**
		 * Database mode returns the same creation text as getProcessCreateTime, since the row
		 * carries no separate start column. WfProcess mode asks the engine for a start time only
		 * when the state is exactly "open.running" or "closed.completed"; any other state yields
		 * the translated "n_a".
		 */
		public String getProcessStartTime() throws BaseException 
		{
			if(bDBQuerry)
				return this.sDateStart;
			else
			{
				if((!"open.running".equals(this.wfProcess.state()) && !"closed.completed".equals(this.wfProcess.state())))
				{
					return oMessage.getString("n_a");
				}
				else
				{
					long time = adminMisc.getProcessStartedTime(this.wfProcess.key());
					
					Date date=new Date(time);        
			        SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_DATEFORMAT);
			        String sTime = sdf.format(date);	
			        return sTime;	
				}							
			}
		}
	
		/**
		 * Database mode treats the row's last state change as the finish time. It returns that
		 * time only for a completed process, recognised by the state name "closed.completed" or
		 * its Polish display label, compared ignoring case. WfProcess mode returns a formatted
		 * finish time only for the exact state "closed.completed"; every other state gives "n_a".
		 */
		public String getProcessFinishTime() throws BaseException 
		{
			if(bDBQuerry)
			{
				if(this.sState.compareToIgnoreCase("closed.completed")==0 || 
		   		   this.sState.compareToIgnoreCase("Zakończony")==0 )
					return this.sDateEnd;
				else
					return oMessage.getString("n_a");
			}
			else
			{					
				if("closed.completed".equals(this.wfProcess.state()))
				{
					long time = adminMisc.getProcessFinishTime(this.wfProcess.key());
					
					Date date=new Date(time);        
			        SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_DATEFORMAT);
			        String sTime = sdf.format(date);	
			        return sTime;	
				}
				else
					return oMessage.getString("n_a");		
			}
		}
		
		/**
		 * Returns finish minus start in milliseconds for a completed process and -1 for any other
		 * state. It reads wfProcess regardless of bDBQuerry, so it applies only to instances built
		 * from a WfProcess, with adminMisc already set by convert.
		 */
		public long getProcessDuration() throws BaseException
		{
			if(this.wfProcess.state().compareToIgnoreCase("closed.completed")==0 )
			{
				long timeFinish = adminMisc.getProcessFinishTime(this.wfProcess.key());
				long timeStart = adminMisc.getProcessStartedTime(this.wfProcess.key());
			
				// For example, a process started at 1,000,000 ms and finished at 4,600,000 ms
				// gives 3,600,000, whose hour part convertTimeToString renders as "01".
				return (timeFinish - timeStart);
			}
			else
				return -1;
		}
		
		/**
		 * Database mode returns the stored requester id from the row. WfProcess mode asks the
		 * engine for the requester's username by process key.
		 */
		public String getProcessInitiator() throws BaseException 
		{
			if(bDBQuerry)
				return this.sUser;
			else
			{
				String sUser = adminMisc.getProcessRequesterUsername(this.wfProcess.key()); 
				return sUser;
			}						
		}
	
	
		/**
		 * Wraps each engine process in a WfProcess-mode instance, keeping the array's order and
		 * length, and returns null for a null array. It also fetches the engine's AdminMisc into
		 * the shared static field, which is why it must run before the time and initiator getters
		 * are used on any instance.
		 */
		public static SearchProcessVariable[] convert(WfProcess[] collection) throws BaseException 
		{
			if (collection == null) return null;

			// Assigned on every call, even for an empty array, so a call with zero processes is
			// enough to prepare the getters.
			adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
			
	        SearchProcessVariable[] retCollection = new SearchProcessVariable[collection.length];

	        for (int i = 0; i < collection.length; i++)
	            retCollection[i] = new SearchProcessVariable(collection[i]);
	        
	        return retCollection;
		}
	
		public String getActivityKey() throws BaseException 
		{
				return this.sActivityKey;
		}
		
		public void setActivityKey(String sActivityKey) {
			this.sActivityKey = sActivityKey;
		}
		
		/**
		 * The key comes from the row's process id in database mode and from the engine in
		 * WfProcess mode. Copies made by ReevaluteProcessList keep the same key, so several
		 * results can share one key.
		 */
		public String getProcessKey() throws BaseException 
		{
			if(bDBQuerry)
				return this.sProcKey;
			else
				return this.wfProcess.key();	
		}
		
		/**
		 * Formats a millisecond duration as hours:minutes:seconds. The hour part is the whole
		 * number of hours in the total and is not wrapped at 24, while minutes and seconds are
		 * read from the timestamp that UtcT builds from the same value. For 90,061,000 ms the hour
		 * part is 90,061,000 / 1000 / 3600 = 25, giving "25:" followed by two-digit minute and
		 * second fields.
		 */
		public static String convertTimeToString(long time)
		{
			short shortArg1 = 0;
			short shortArg2 = 0;
			UtcT utcTime=new UtcT(time, 0, shortArg1, shortArg2);
			
			//wyliczam liczbe godzin
			long godz = time/1000/3600;
			
			Date date=new Date(time);        
			short shortArg3 = 0;
			short shortArg4 = 0;
			utcTime = new UtcT(time, 0, shortArg3, shortArg4);
			
			int iMinutes = utcTime.getTimestamp().getMinutes();
			int iSecond = utcTime.getTimestamp().getSeconds();
			
			// Each part goes through covertString, which pads only one-character text, so 7
			// minutes becomes "07" while an hour part of 125 stays "125".
			String sMin = SearchProcessVariable.covertString(new Long(iMinutes).toString());
			String sSec = SearchProcessVariable.covertString(new Long(iSecond).toString());
			String sHour = SearchProcessVariable.covertString(new Long(godz).toString());
						
			String sFormatedTime = sHour + ":" + sMin + ":" + sSec;
			return sFormatedTime;
		}

		
		public WfProcess getWfProcess() 
		{
			return wfProcess;
		}
		
		/**
		 * Prefixes a single character with "0": "7" gives "07", while "12" and "" are returned
		 * unchanged. val must be non-null.
		 */
		public static String covertString(String val)
		{
			if(val.length() == 1)
				return "0" + val;
			else
				return val;
		}

		/**
		 * Tworzy zapytanie wyszukujące ale w innej wersji niż standardowa. Wszystie procesy, ich
		 * przypisania, wartosci zmiennych itp. są wyciagane z bazy
		 * @param sProcType Typ procesu
		 * @param sProcName Nazwa procesu
		 * @param sProcDescr Opis Procesu
		 * @param sUser Użytkownik
		 * @param sState Status procesu
		 * @param sDateStartFrom data startu procesu od
		 * @param sDateStartTo data startu procesu do
		 * @param sDateEndFrom data zakończenia prcoesu od
		 * @param sDateEndTo data zakończenia procesu do
		 * @param limit liczba rekordów na stronie
		 * @param offset przesuniecie strony
		 * @param iSortOrderType sortowanie rosnaco czy malejaco
		 * @param sSortColumnName kolumna do sortowania
		 * @return Wyszukane procesy
		 */
		public static ArrayList SearchProcessesByQuerry(HttpServletRequest request,String sProcType, String sProcName, String sProcDescr, String sUser, String sState, String sDateStartFrom,
				String sDateStartTo, String sDateEndFrom, String sDateEndTo, int limit, int offset, int iSortOrderType, String sSortColumnName)
		{
			// Builds one SQL select over processes, their states and definitions, adds an AND
			// condition for each non-empty filter, then runs it for one page. Every filter string
			// must be non-null, since each is compared with the empty string; an empty one means
			// no condition. The result lists database-mode instances, each carrying the request,
			// in the order the database returns or the requested sort gives.
			ArrayList arList = new ArrayList();
			String sOrderBy = "";
			int sum = 0;
			// The joins compare the engine's object id column, whose name NativeDatabase supplies
			// for the database in use, with each process's state and definition references. The
			// selected aliases must match the names declared to SimpleQuery below, or the row map
			// lookups return null.
			String sQuerry = "select processdefinitions.processdefinitionid as procDefId, processes.id as procid, processes.name as procname,description, priority, " +
	   		"resourcerequesterid, created, laststatetime, limittime, processstates.name as statename " +
			"from processes, processstates, processdefinitions where processes.state = processstates."+NativeDatabase.getSharkObjectIdColumnName() +
			" and processdefinition =  processdefinitions."+NativeDatabase.getSharkObjectIdColumnName()+" ";
			// Escapes quotes in the name, description, user and state filters, which are then
			// placed inside single-quoted literals below.
			sProcName = StringEscapeUtils.escapeSql(sProcName);
			sProcDescr = StringEscapeUtils.escapeSql(sProcDescr);
			sUser = StringEscapeUtils.escapeSql(sUser);
			sState = StringEscapeUtils.escapeSql(sState);
			
			
			// A type containing '*' becomes a LIKE pattern on the process instance name, with each
			// '*' turned into '%', so "Inv*" matches names starting with "Inv". A type without '*'
			// must equal the definition id exactly.
			if(sProcType.compareToIgnoreCase("") != 0)
			{	
				if(sProcType.indexOf("*") != -1)
				{					
					sProcType = sProcType.replace('*','%');
	    			sQuerry += "and processes.name LIKE '" + sProcType + "'";
				}
				else
				{
					sQuerry += "and processdefinitions.processdefinitionid = '" + sProcType + "'";
				}
				
			}
			
			// Name, description, requester and state follow the same pattern: '*' switches to LIKE
			// with '%' wildcards, otherwise the value must match exactly. Each fragment begins
			// with "and" and is appended directly to the growing query.
			if(sProcName.compareToIgnoreCase("") != 0)
			{	
				if(sProcName.indexOf("*") != -1)
				{					
					sProcName = sProcName.replace('*','%');
	    			sQuerry += "and processes.name LIKE '" + sProcName + "'";
				}
				else
				{
					sQuerry += "and processes.name = '" + sProcName + "'";
				}
				
			}
			if(sProcDescr.compareToIgnoreCase("") != 0)
			{	
				if(sProcDescr.indexOf("*") != -1)
				{					
					sProcDescr = sProcDescr.replace('*','%');
	    			sQuerry += "and description LIKE '" + sProcDescr + "'";
				}
				else
				{
					sQuerry += "and description = '" + sProcDescr + "'";
				}
				
			}
			if(sUser.compareToIgnoreCase("") != 0)
			{	
				if(sUser.indexOf("*") != -1)
				{					
					sUser = sUser.replace('*','%');
	    			sQuerry += "and resourcerequesterid LIKE '" + sUser + "'";
				}
				else
				{
					sQuerry += "and resourcerequesterid = '" + sUser + "'";
				}				
			}
			if(sState.compareToIgnoreCase("") != 0)
			{	
				if(sState.indexOf("*") != -1)
				{					
					sState = sState.replace('*','%');
	    			sQuerry += "and processstates.name LIKE '" + sState + "'";
				}
				else
				{
					sQuerry += "and processstates.name = '" + sState + "'";
				}				
			}
			
			// Date bounds are parsed with Date.parse into milliseconds and compared, as quoted
			// literals, against the millisecond columns created and laststatetime. The bounds are
			// exclusive. Text that Date.parse cannot read throws IllegalArgumentException out of
			// this method.
			if(sDateStartFrom.compareTo("") != 0)
			{
				long time = Date.parse(sDateStartFrom);
				sQuerry += "and created > '" +time+ "'";
			}
			if(sDateStartTo.compareTo("") != 0)
			{
				long time = Date.parse(sDateStartTo);
				sQuerry += "and created < '" +time+ "'";
			}
			if(sDateEndFrom.compareTo("") != 0)
			{
				long time = Date.parse(sDateEndFrom);
				sQuerry += "and laststatetime > '" +time+ "'";
			}
			if(sDateEndTo.compareTo("") != 0)
			{
				long time = Date.parse(sDateEndTo);
				sQuerry += "and laststatetime < '" +time+ "'";
			}
				
			// 0 means no ORDER BY. 2 appends ASC and 1 appends DESC, while any other non-zero
			// value sorts by the column in the database's default direction. The column name is
			// inserted as given.
			if(iSortOrderType != 0)
			{
				sOrderBy = "" + " ORDER BY " + sSortColumnName + " ";				
				
				if(iSortOrderType == 2)
					sOrderBy += "ASC " ;
				
				if(iSortOrderType == 1)
					sOrderBy += "DESC ";
				
				sQuerry += sOrderBy;			
			}
			SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_DATEFORMAT);
			log.info("Querry: " + sQuerry);
			// Declares which aliases to read and as which Hibernate type; created and
			// laststatetime are LONG so their values can be cast to Long below.
			SimpleQuery simpleQuery = new SimpleQuery(sQuerry, new Object[][] {
					{"procDefId", StandardBasicTypes.STRING},
					{"procid", StandardBasicTypes.STRING},
					{"procname", StandardBasicTypes.STRING},
					{"description", StandardBasicTypes.STRING},
					{"resourcerequesterid", StandardBasicTypes.STRING},
					{"statename", StandardBasicTypes.STRING},
					{"created", StandardBasicTypes.LONG},
					{"laststatetime", StandardBasicTypes.LONG},	
		    	});
			// Fetches one page starting at offset with at most limit rows; each row comes back as
			// a map keyed by the aliases declared above.
			List<Map<String,Object>> resultList =  simpleQuery.list(offset, limit);
		    for (Map<String,Object> resultRow : resultList) {
		    	String procDefId = (String)resultRow.get("procDefId");
		    	String procKey = (String)resultRow.get("procid");
		        String procName = (String)resultRow.get("procname");
		        String procDescr = (String)resultRow.get("description");
		        String user = (String)resultRow.get("resourcerequesterid");
		        String state = (String)resultRow.get("statename");
		        // Both times are converted here from epoch milliseconds to text, so the instance
		        // stores display strings. A null created or laststatetime value would fail the
		        // unboxing.
		        String dateStart = sdf.format(new Date (((Long)resultRow.get("created")).longValue()));
		        String dateEnd = sdf.format(new Date (((Long)resultRow.get("laststatetime")).longValue()));
		        
		        SearchProcessVariable searchProcessVar = new SearchProcessVariable(procDefId,
																				procKey,
																				procName,
																				procDescr,
																				user,
																				state,
																				dateStart,
																				dateEnd);
		        
		        // The constructor does not take the request, so it is attached separately for
		        // callers of the result.
		        searchProcessVar.setRequest(request);
				arList.add(searchProcessVar);
		    }
			return arList;
		}
		/**
		 * Liczy ilosc rekordów otrzymanych przy wyszukiwaniu zawansowanym procesów - wersja zaawansowana
		 * bez dodatkowych zmiennych z XPDLa
		 * @param sProcType Typ procesu
		 * @param sProcName Nazwa procesu
		 * @param sProcDescr Opis Procesu
		 * @param sUser Użytkownik
		 * @param sState Status procesu
		 * @param sDateStartFrom data startu procesu od
		 * @param sDateStartTo data startu procesu do
		 * @param sDateEndFrom data zakończenia prcoesu od
		 * @param sDateEndTo data zakończenia procesu do
		 * @return liczba procesów
		 */
		public static int getSizeSearchProcessesByQuerry(String sProcType, String sProcName, String sProcDescr, String sUser, String sState, String sDateStartFrom,
				String sDateStartTo, String sDateEndFrom, String sDateEndTo)
		{
			// Counts the rows SearchProcessesByQuerry would return for the same filters, for
			// paging. The WHERE part is built by the same steps, so a change to one method's
			// filters must be repeated in the other or the total and the pages disagree. Any
			// failure, including an unparsable date, is logged and the method returns the count
			// reached so far, normally 0.
			Connection con = null;
			Statement st = null;
			int iCount = 0;
			try
			{
			
				// No ORDER BY or paging is added, since only the number matters. The result column
				// is aliased count and read by that name below.
				String sQuerry = "select count(*) as count from processes, processstates,processdefinitions where processes.state = processstates."+NativeDatabase.getSharkObjectIdColumnName()+" and " +
						"processdefinition =  processdefinitions."+NativeDatabase.getSharkObjectIdColumnName()+" ";
				sProcName = StringEscapeUtils.escapeSql(sProcName);
				sProcDescr = StringEscapeUtils.escapeSql(sProcDescr);
				sUser = StringEscapeUtils.escapeSql(sUser);
				sState = StringEscapeUtils.escapeSql(sState);
								
				if(sProcType.compareToIgnoreCase("") != 0)
				{	
					if(sProcType.indexOf("*") != -1)
					{					
						sProcType = sProcType.replace('*','%');
		    			sQuerry += "and processes.name LIKE '" + sProcType + "'";
					}
					else
					{
						sQuerry += "and processdefinitions.processdefinitionid = '" + sProcType + "'";
					}
					
				}
				
				if(sProcName.compareToIgnoreCase("") != 0)
				{	
					if(sProcName.indexOf("*") != -1)
					{					
						sProcName = sProcName.replace('*','%');
		    			sQuerry += "and processes.name LIKE '" + sProcName + "'";
					}
					else
					{
						sQuerry += "and processes.name = '" + sProcName + "'";
					}
					
				}
				if(sProcDescr.compareToIgnoreCase("") != 0)
				{	
					if(sProcDescr.indexOf("*") != -1)
					{					
						sProcDescr = sProcDescr.replace('*','%');
		    			sQuerry += "and description LIKE '" + sProcDescr + "'";
					}
					else
					{
						sQuerry += "and description = '" + sProcDescr + "'";
					}
					
				}
				if(sUser.compareToIgnoreCase("") != 0)
				{	
					if(sUser.indexOf("*") != -1)
					{					
						sUser = sUser.replace('*','%');
		    			sQuerry += "and resourcerequesterid LIKE '" + sUser + "'";
					}
					else
					{
						sQuerry += "and resourcerequesterid = '" + sUser + "'";
					}				
				}
				if(sState.compareToIgnoreCase("") != 0)
				{	
					if(sState.indexOf("*") != -1)
					{					
						sState = sState.replace('*','%');
		    			sQuerry += "and processstates.name LIKE '" + sState + "'";
					}
					else
					{
						sQuerry += "and processstates.name = '" + sState + "'";
					}				
				}
				if(sDateStartFrom.compareTo("") != 0)
				{
					long time = Date.parse(sDateStartFrom);
					sQuerry += "and created > '" +time+ "'";
				}
				if(sDateStartTo.compareTo("") != 0)
				{
					long time = Date.parse(sDateStartTo);
					sQuerry += "and created < '" +time+ "'";
				}
				if(sDateEndFrom.compareTo("") != 0)
				{
					long time = Date.parse(sDateEndFrom);
					sQuerry += "and laststatetime > '" +time+ "'";
				}
				if(sDateEndTo.compareTo("") != 0)
				{
					long time = Date.parse(sDateEndTo);
					sQuerry += "and laststatetime < '" +time+ "'";
				}
				log.info("Querry: " + sQuerry);
				// The connection and statement come from DBManagement and plain JDBC here rather
				// than from SimpleQuery; both are released in the finally block.
				con = DBManagement.ConnectToDB();
				if(!con.isClosed())
				{							
					st = con.createStatement();
					ResultSet rs = null;
						
					log.info("Start querry");
				
					rs = st.executeQuery(sQuerry);
							
			
					// count(*) yields a single row, so only the first is read.
					if(rs.next())
					{
						iCount = rs.getInt("count");					
					}
					log.info("Count:" + iCount);
					log.info("End Querry");
					
				}			
			}
			catch(Exception e)
			{
				// Date parsing, connection and query failures all land here and leave iCount at
				// its last value.
				log.error(e.getMessage(),e);			
			}
			finally
			{
				// Runs on success and on failure: the statement is closed first, then the
				// connection is handed to DBManagement.CloseConnection. A failing close is logged
				// and does not change the returned count.
				if(st != null)
					try
					{
						st.close();
					}
					catch(SQLException sqle)
					{
						log.error(sqle.getMessage(),sqle);
					}
				DBManagement.CloseConnection(con);
			}
			return iCount;
		}
		
		/**
		 * Zwraca listę typów procesów 
		 * @return listę typów procesów
		 */
		
		public static ArrayList SearchProcessesTypes(HttpServletRequest request)
		{
			
			// Lists every process type the process service reports, with name and description
			// translated through XPDL keys for the current Spring locale. The results are sorted
			// by translated name ignoring case and returned as a mutable ArrayList of ProcesType.
			I18Nxpdl xpdlTranslator = new I18Nxpdl(LocaleContextHolder.getLocale());
			
			// Getting all process types
			List<ProcessType> processTypes = ServiceFactory.getProcessService().getAllProcessTypes(false);
			
			// Mapping to ProcesType class and getting translations
			return processTypes.stream()
							   .map(processType -> {
								    // Name and description use the same package-and-process key;
								    // they differ only in getKey versus getKeyDesc.
								    String processXpdlName = xpdlTranslator.getString(
											XpdlKey.forPackage(processType.getPackageId())
												   .forProcess(processType.getProcessDefId()).getKey());
									String processXpdlDescription = xpdlTranslator.getString(
											XpdlKey.forPackage(processType.getPackageId())
												   .forProcess(processType.getProcessDefId()).getKeyDesc());
									
									// The object keeps the translated name for display together
									// with the definition id and package id the keys were built
									// from.
									ProcesType procType = new ProcesType(processXpdlName, processType.getProcessDefId());
									procType.setSDescription(processXpdlDescription);
									procType.setSPackageId(processType.getPackageId());
									
									return procType;})
									
							   // Sorting by process name
							   .sorted((proc1, proc2) -> proc1.getSProcTypeName()
									   						  .compareToIgnoreCase(proc2.getSProcTypeName()))
							   // Collecting to arraylist
							   .collect(Collectors.toCollection(ArrayList::new));
		}
		
		
		public static List<ProcesType> SearchProcessesTypes(org.enhydra.shark.xpdl.elements.Package pack, I18Nxpdl xpdl)
		{
			// Builds process types for a single XPDL package with the given translator, in the
			// package's own order and without sorting. Null entries in the package's process list
			// are skipped, so the result may be shorter than that list.
			List<ProcesType> processTypes = new ArrayList<>();
			
			WorkflowProcesses workflowProcesses = pack.getWorkflowProcesses();
			
			for(int i = 0; i < workflowProcesses.size(); i++)
			{
				WorkflowProcess wp = (WorkflowProcess) workflowProcesses.get(i);
				if(wp != null )
				{	
					String sProcDefName = xpdl.getString(XpdlKey.forPackage(pack.getId()).forProcess(wp.getId()).getKey());
					String sProcDefDescr = xpdl.getString(XpdlKey.forPackage(pack.getId()).forProcess(wp.getId()).getKeyDesc());
					ProcesType procType = new ProcesType(sProcDefName, wp.getId());
					procType.setSDescription(sProcDefDescr);
					procType.setSPackageId(pack.getId());

					processTypes.add(procType);						
				}				
			}
			
			return processTypes;
		}

	

		public ArrayList getIndeces() {
			return alIndeces;
		}
	
		/**
		 * Replaces the variable list; a value array already cached by getCnt is not refreshed.
		 */
		public void setAsIndeces(ArrayList alIndeces) {
			this.alIndeces = alIndeces;
		}

	
	/**
		 * Szuka procesów poprzez pola zmiennych - wersja zaawansowana
		 * @param sProcName Nazwa procesu
		 * @param sProcDescr Opis Procesu
		 * @param sUser Użytkownik
		 * @param sState Status procesu
		 * @param sDateStartFrom data startu procesu od
		 * @param sDateStartTo data startu procesu do
		 * @param sDateEndFrom data zakończenia prcoesu od
		 * @param sDateEndTo data zakończenia procesu do
		 * @param limit liczba rekordow na stronie
	 * @param offset przesuniecie strony
	 * @param iSortOrderType sortowanie rosnaco czy malejaco
	 * @param sSortColumnName kolumna do sortowania
		 * @return wyszukane procesy
		 */
		public static ArrayList SearchProcessVariablesByQuerry(HttpServletRequest request,VariableListForm variableListForm[],String sProcName, String sProcDescr, String sUser,
				String sState, String sDateStartFrom, String sDateStartTo, String sDateEndFrom, 
				String sDateEndTo, int limit, int offset, int iSortOrderType, String  sSortColumnName)
		{				
			// Searches processes of one type by the columns of that type's index table.
			// variableListForm[0] is a header: its sub type "ArchiveSearch" turns on archive mode
			// and its value names the process definition. Each entry from index 1 gives one
			// variable: its name, filter value, operator, display flag, id and sub type. Returns
			// null when the array is empty or the definition is unknown. Otherwise it returns one
			// database-mode instance per row, or in archive mode one per matching stored file.
			ArrayList arList = new ArrayList();
			ArrayList alFiles = new ArrayList();
			int sum = 0;
		    boolean bIsArchive = false;
			String sProcessType = "";
			String sDocIdList = "";
			int iVarCnt = 0;
			String sVariableValue = "";
			HashMap hmVariablesID = new HashMap();
			HashMap hmVariablesShow = new HashMap();
			HashMap hmVariablesSubType = new HashMap();
			
			//pobieramy parametry
			if(variableListForm.length>0)
			{				
					
				//najpierw sprawdzamy czy szukamy w archiwum czy w procesach
				String sIsArchive = variableListForm[0].getVarSubType();
				
				// Only the header's sub type decides archive mode, and the comparison ignores
				// case.
				if(sIsArchive != null && sIsArchive.compareToIgnoreCase("ArchiveSearch") == 0)
					bIsArchive = true;
				
				
				
				//pobieramy typ procesu
				sProcessType = variableListForm[0].getVarValue();
				
				HashMap hmProcessIndeces = new HashMap();
				
				HttpSession session = request.getSession(false);
				
				
				//szukamy definicji procesu
				WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(sProcessType);
				
				// An unknown definition ends the search with null rather than an empty list, so
				// callers must handle both.
				if(wp == null)
				{
					return null;
				}
				
				
					
				//pobieramy zmienne/indeksy procesu
				Map mapProcessIndeces = wp.getAllVariables();
				
				DBManagement dbManagament = new DBManagement();
				// Each process type has its own index table, whose name DBManagement supplies. Its
				// processId column joins it to processes.id.
				String sIdxProcessTable = dbManagament.GetProcessTypesTable(sProcessType);
			  // The index table's columns are selected with .*, so every variable column arrives
			  // in the row under its own name.
			  String sQuerry = "select processdefinitions.processdefinitionid as procDefId, processes.id as procid," +
			  		"processes.name as procname,processes.description as procdescription, resourcerequesterid, created, laststatetime, limittime, processstates.name as statename, " +
			  		sIdxProcessTable+".* \t\t\t" +
			  		"from processes,processdefinitions, processstates ," +sIdxProcessTable+ " \t\t\t" +
			  		"WHERE processes.state = processstates."+NativeDatabase.getSharkObjectIdColumnName() +
			  		" and processdefinition =  processdefinitions."+NativeDatabase.getSharkObjectIdColumnName()+" and "+sIdxProcessTable+
			  		".processId = processes.id ";

			  		// The four process filters are added through Tools.CreatWhereStatement, which
			  		// takes the query, the column, the value and a flag and returns the extended
			  		// query.
			  		sQuerry = Tools.CreatWhereStatement(sQuerry, "processes.name", sProcName, true);
			  		sQuerry = Tools.CreatWhereStatement(sQuerry, "processes.description", sProcDescr, true);
			  		sQuerry =  Tools.CreatWhereStatement(sQuerry, "resourcerequesterid", sUser, true);
			  		sQuerry = Tools.CreatWhereStatement(sQuerry, "processstates.name", sState, false);
			  		

			  		// Same exclusive millisecond bounds as SearchProcessesByQuerry. Nothing here
			  		// catches the IllegalArgumentException that Date.parse throws for unreadable
			  		// text, so it leaves this method.
			  		if(sDateStartFrom.compareTo("") != 0)
					{
						long time = Date.parse(sDateStartFrom);
						sQuerry += "and created > '" +time+ "'";
					}
					if(sDateStartTo.compareTo("") != 0)
					{
						long time = Date.parse(sDateStartTo);
						sQuerry += "and created < '" +time+ "'";
					}
					if(sDateEndFrom.compareTo("") != 0)
					{
						long time = Date.parse(sDateEndFrom);
						sQuerry += "and laststatetime > '" +time+ "'";
					}
					if(sDateEndTo.compareTo("") != 0)
					{
						long time = Date.parse(sDateEndTo);
						sQuerry += "and laststatetime < '" +time+ "'";
					}
                                     

				// Walks the variable entries after the header and stops at the first null entry or
				// entry with a null name. Anything after such a gap is ignored for both filtering
				// and display.
				for(int i = 1; i < variableListForm.length; i++)
				{
					if(variableListForm[i]!=null)
					{
						String name = variableListForm[i].getVarName();
						String value = variableListForm[i].getVarValue();
						String sID = variableListForm[i].getVarID();
						String sShow = variableListForm[i].getVarShow();
						String sSubType = variableListForm[i].getVarSubType();
						
						// Id, display flag and sub type are remembered per variable name even when
						// no filter value is given, because the row processing below needs them
						// for every displayed variable. A repeated name keeps the last entry's
						// values.
						if(name != null)
						{
							hmVariablesID.put(name, sID);
							hmVariablesShow.put(name, sShow);
							hmVariablesSubType.put(name, sSubType);
							
						}
						else
							break;
	
						
						if( value != null && value.compareTo("") !=0 )
						{
							// the name is a column of the process's index table, so one of its variables
							if(!mapProcessIndeces.containsKey(name))
								throw new IllegalArgumentException("Process " + sProcessType + " has no variable " + name);
							// Text-like variables take the first branch: the type is neither
							// INTEGER nor FLOAT and there is no DATE sub type. Numbers and dates
							// take the operator branch instead.
							if(variableListForm[i].getVarType().compareToIgnoreCase("INTEGER") != 0 &&
								variableListForm[i].getVarType().compareToIgnoreCase("FLOAT") != 0 &&	
								(variableListForm[i].getVarSubType() == null || variableListForm[i].getVarSubType().compareToIgnoreCase("DATE") != 0))
							{
								if(value.indexOf("*") != -1)
								{					
									value = value.replace('*','%');
					    			
								}	
								
								// Of the text-like types only STRING adds a condition, so a filter
								// value on any other such type has no effect. Any '*' has already
								// been turned into '%' for a LIKE match.
								if(variableListForm[i].getVarType().compareToIgnoreCase("STRING") == 0)
								{
									sQuerry = Tools.CreatWhereStatement(sQuerry, name, value, true);		
								}
							}
							else
							{
								String sVariableName = "";
								String sOperator = "";
								
																											
								// The entry's operator text goes through
								// DBManagement.comparisonOperator and the escaped value is
								// compared as a quoted literal. For example, a variable amount
								// with value 100 and an operator mapped to > adds "and amount >
								// '100'".
								sOperator = variableListForm[i].VarOperator;
								
								
								sQuerry +=" and " ;
								sQuerry += name + " " + DBManagement.comparisonOperator(sOperator) + " '" + StringEscapeUtils.escapeSql(value) + "' ";							
							}					
						}
					}
					else
						break;
				}
				
				//ustawiam aby wyszukac tylko archiwalne procesy
				if(bIsArchive)
				{
					// Archive mode keeps only processes whose DocIds column is non-empty. In SQL a
					// NULL DocIds also fails this comparison, so such rows drop out too.
					sQuerry += " and DocIds != '' ";
				}
				
				// Same ORDER BY rule as SearchProcessesByQuerry: 0 means none, 2 ASC, 1 DESC.
				if(iSortOrderType != 0)
				{
					String sOrderBy = "" + " ORDER BY " + sSortColumnName + " ";				
					
					if(iSortOrderType == 2)
						sOrderBy += "ASC " ;
					
					if(iSortOrderType == 1)
						sOrderBy += "DESC ";
					
					sQuerry += sOrderBy;			
				}
             
				// The processId alias is the index table's own column, which the join makes equal
				// to processes.id; the other fixed aliases come from the select list.
				Map<String,Type> scalars = new HashMap<String,Type>();
				scalars.put("processId", StandardBasicTypes.STRING);
				scalars.put("procDefId", StandardBasicTypes.STRING);
				scalars.put("procname", StandardBasicTypes.STRING);
				scalars.put("procdescription", StandardBasicTypes.STRING);
				scalars.put("resourcerequesterid", StandardBasicTypes.STRING);
				scalars.put("statename", StandardBasicTypes.STRING);
				scalars.put("created", StandardBasicTypes.LONG);
				scalars.put("laststatetime", StandardBasicTypes.LONG);
				
				// Each process variable that has a data field gets a scalar type from its XPDL
				// basic type: FLOAT maps to DOUBLE, INTEGER to LONG and anything else to STRING.
				// The casts in the row loop rely on exactly this mapping, so both places must
				// change together.
				Iterator<String> iterIndeces = mapProcessIndeces.keySet().iterator();
				
				while(iterIndeces.hasNext())
				{			
					String sVariableName = iterIndeces.next();
					DataField dataField = wp.getDataField(sVariableName);
						
					if (dataField == null) {
						continue;
					}
					DataType dtType = dataField.getDataType();
					String sType = dtType.getDataTypes().getBasicType().getType().toString();
					if(sType.compareToIgnoreCase("FLOAT") == 0)
						scalars.put(sVariableName, StandardBasicTypes.DOUBLE); 
					else if (sType.compareToIgnoreCase("INTEGER") == 0)
						scalars.put(sVariableName, StandardBasicTypes.LONG); 
					else
						scalars.put(sVariableName, StandardBasicTypes.STRING);
				}
				
				SimpleQuery simpleQuery = new SimpleQuery(sQuerry, scalars);
				// One page from offset with at most limit rows, each row a map keyed by the
				// declared aliases and variable names.
				List<Map<String,Object>> resultList =  simpleQuery.list(offset, limit);
				
				SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_DATEFORMAT);
			    for (Map<String,Object> resultRow : resultList) {
			    	String processId = (String)resultRow.get("processId");
			    	String procDefId = (String)resultRow.get("procDefId");
			        String procName = (String)resultRow.get("procname");
			        String procDescr = (String)resultRow.get("procdescription");
			        String user = (String)resultRow.get("resourcerequesterid");
			        String state = (String)resultRow.get("statename");
			        String dateStart = sdf.format(new Date (((Long)resultRow.get("created")).longValue()));
			        String dateEnd = sdf.format(new Date (((Long)resultRow.get("laststatetime")).longValue()));
				
			        String sVariableViewName = "";
			        
			        SearchProcessVariable searchProcessVar = new SearchProcessVariable(procDefId,
							processId,
							procName,
							procDescr,
							user,
							state,
							dateStart,
							dateEnd);
			        // The database-mode constructor leaves the list null, so a fresh list is set
			        // before variables are added. The request is assigned to the field directly,
			        // which this static method can do because it is inside the class.
			        searchProcessVar.alIndeces = new ArrayList();
			        searchProcessVar.request = request;
			        
			        
			      //przetwarzamy zmienne globalne procesu
					iterIndeces = mapProcessIndeces.keySet().iterator();
					while(iterIndeces.hasNext())
					{			
						//nazwa zmiennej
						String sVariableName = iterIndeces.next();
						sVariableViewName = "";
						DataField dataField = wp.getDataField(sVariableName);
						
						
						if (dataField == null) {
							continue;
						}
						
						ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();

						// In archive mode the label shown is the variable's ARCHIVE_INDEX_NAME
						// extended attribute, falling back to the data field name when that
						// attribute is missing or empty.
						if(bIsArchive)
						{
							//pobieramy nazwe nadana w xpdl dla nazwy zmiennej
							ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("ARCHIVE_INDEX_NAME");
							if(ea != null)
								sVariableViewName = ea.getVValue();
							
							if(sVariableViewName == null || sVariableViewName.compareTo("") == 0)
								sVariableViewName = dataField.getName();
						}
						else
						{
							sVariableViewName = dataField.getName();
						}						
						
						//pobieramy wartosc ogolna zmiennej
						sVariableValue = "";
						DataType dtType = dataField.getDataType();
						String sType = dtType.getDataTypes().getBasicType().getType().toString();
						// A null column becomes "". Other values become text according to their
						// scalar type; for example, a FLOAT 2.5 gives "2.5" and an INTEGER 7 gives
						// "7".
						Object variableValue = resultRow.get(sVariableName);
						if(sType.compareToIgnoreCase("FLOAT") == 0)
						{
							sVariableValue = variableValue != null?((Double)variableValue).toString():"" ;
						}
						else if(sType.compareToIgnoreCase("INTEGER") == 0)
						{
							sVariableValue = variableValue != null?((Long)variableValue).toString():"" ;
						}
						else
						{
							sVariableValue = variableValue != null?((String)variableValue):"" ;
						}
						
						// The DocIds variable, matched ignoring case, is stored on the instance
						// and appended to one comma list across all rows. Rows with "4,7" and "9"
						// give "4,7,9", the list later handed to FilesManager.
						if(sVariableName.compareToIgnoreCase("DocIds")==0)
						{
							searchProcessVar.setSDocIds(sVariableValue);
							
							if(sDocIdList.compareTo("") != 0)
								sDocIdList += ",";
							
							sDocIdList += sVariableValue;
						}
	
						// Sub type comes from the form entry with the same name; it is null when
						// the variable was not in the form.
						String subType = (String)hmVariablesSubType.get(sVariableName);	
						ActivityVariable actVar = new ActivityVariable(sVariableName, sVariableViewName, sVariableValue);	
							actVar.setM_sVariableType(sType);
							actVar.setM_sSubType(subType);
							
						  // A VALUES extended attribute that starts with '<' and has its first '>'
						  // as its last character clears the sub type. Any other text is split on
						  // newlines into the choice list, so "A\nB\nC" gives three options.
						  if(variableExtendedAttributes.containsElement("VALUES"))
							 {
								ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("VALUES");
								String sValues = ea.getVValue();
								
								if(sValues.indexOf('<')==0 && (sValues.indexOf('>')==sValues.length()-1))
								{
									actVar.setM_sSubType("");
								}
								else
								{
									String[] sVal=sValues.split("\n");
									actVar.m_sValueList = sVal;
								}
								
							 }
							
						// The form id is parsed as an Integer when present, so non-numeric text
						// throws NumberFormatException. A variable absent from the form gets id 0.
						String sID = (String)hmVariablesID.get(sVariableName);
						
						if(sID == null)
							actVar.iID = 0;
						else
							actVar.iID = new Integer(sID);
						    									
						//dodajemy do listy zmiennych
					if(!bIsArchive || (bIsArchive && variableExtendedAttributes.containsElement("ARCHIVE_INDEX_NAME")))
					{
						// A variable is attached only when its form entry's show flag is "on",
						// ignoring case. In archive mode it also needs an ARCHIVE_INDEX_NAME
						// attribute. Unlike in the task search, the list is not sorted afterwards.
						String sShow = (String)hmVariablesShow.get(sVariableName);
						
						if(sShow != null && sShow.compareToIgnoreCase("on") == 0)
							searchProcessVar.addVariable(actVar);
					}
						
					}
					// Every row yields a result, even when none of its variables is shown.
					arList.add( searchProcessVar );
			    }
			    log.info("End proccesed Querry");
				
				// In archive mode the document ids gathered from all rows decide which files
				// exist. The process list is then rebuilt around those files.
				if(bIsArchive == true)
				{
					//najpierw musimie przeszukac i uzupelnic liste procesow tutaj o ID dokumentow z Files
					FilesManager fileManager = new FilesManager();
					
					// The file lookup receives the joined document ids and the process start
					// bounds. ReevaluteProcessList then replaces each process with one copy per
					// matching file, and a null result keeps the unexpanded list.
					alFiles = fileManager.GetFileList(sDocIdList,sDateStartFrom,sDateStartTo);
					ArrayList alNewList = ReevaluteProcessList(arList,alFiles);
					if(alNewList != null)
						arList = alNewList;
					
					log.info("alNewList:" + null);
					log.info("arList:" + arList.size());
				}
				return arList;
			}
			return null;
		}
		
		/**
		 * Liczy ilosc rekordów otrzymanych przy wyszukiwaniu zawansowanym procesów
		 * @param sProcName Nazwa procesu
		 * @param sProcDescr Opis Procesu
		 * @param sUser Użytkownik
		 * @param sState Status procesu
		 * @param sDateStartFrom data startu procesu od
		 * @param sDateStartTo data startu procesu do
		 * @param sDateEndFrom data zakończenia prcoesu od
		 * @param sDateEndTo data zakończenia procesu do
		 * @return liczba procesow
		 */
		public static int getSizeSearchProcessVariablesByQuerry(HttpServletRequest request,VariableListForm variableListForm[],String sProcName, String sProcDescr, String sUser,
				String sState, String sDateStartFrom, String sDateStartTo, String sDateEndFrom, 
				String sDateEndTo)
		{				
			// Counts what SearchProcessVariablesByQuerry returns, for the pager, using the same
			// joins and variable filters. Outside archive mode it reads a count(*). In archive
			// mode it selects each row's DocIds and adds up the ids, so the total follows
			// documents rather than processes. Returns 0 for an empty form array or an unknown
			// definition; failures are logged and return the count reached so far.
			ArrayList arList = new ArrayList();
		    boolean bIsArchive = false;
						
			String sProcessType = "";
			
			
			int iVarCnt = 0;
			int iCount = 0;
			HashMap hmVariablesID = new HashMap();
			
			//pobieramy parametry
			if(variableListForm.length>0)
			{
				//najpierw sprawdzamy czy szukamy w archiwum czy w procesach
				String sIsArchive = variableListForm[0].getVarSubType();
				
				if(sIsArchive != null && sIsArchive.compareToIgnoreCase("ArchiveSearch") == 0)
				{
					bIsArchive = true;
				}
				
				
				sProcessType = variableListForm[0].getVarValue();
				
				HashMap hmProcessIndeces = new HashMap();
				
				HttpSession session = request.getSession(false);
				
				
				WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(sProcessType);
				
				// Same unknown-definition check as the listing method, answered here with 0.
				if(wp == null)
				{
					return 0;
				}
								
				//pobieramy zmienne/indeksy procesu
				Map mapProcessIndeces = wp.getAllVariables();
				
				DBManagement dbManagament = new DBManagement();
				String sIdxProcessTable = dbManagament.GetProcessTypesTable(sProcessType);
				
				Connection con = null;
				Statement st = null;
				try	{
				// The select list holds count(*) normally and the DocIds column in archive mode.
				String sSubString = "count(*)";
				
				if(bIsArchive)
				{
					sSubString = "DocIds";
				}
			  // Same joins as the listing query, without the column list, since only the count or
			  // the document ids are read.
			  String sQuerry = "select " +sSubString+ "\t\t\t" +
			  		"from processes,processdefinitions, processstates ," +sIdxProcessTable+ " \t\t\t" +
			  		"WHERE processes.state = processstates."+NativeDatabase.getSharkObjectIdColumnName() +
			  		" and processdefinition =  processdefinitions."+NativeDatabase.getSharkObjectIdColumnName()+" and "+sIdxProcessTable+
			  		".processId = processes.id ";

			  		sQuerry = Tools.CreatWhereStatement(sQuerry, "processes.name", sProcName, true);
			  		sQuerry = Tools.CreatWhereStatement(sQuerry, "processes.description", sProcDescr, true);
			  		sQuerry = Tools.CreatWhereStatement(sQuerry, "resourcerequesterid", sUser, true);
			  		sQuerry = Tools.CreatWhereStatement(sQuerry, "processstates.name", sState, true);
			  		

			  		if(sDateStartFrom.compareTo("") != 0)
					{
						long time = Date.parse(sDateStartFrom);
						sQuerry += "and created > '" +time+ "'";
					}
					if(sDateStartTo.compareTo("") != 0)
					{
						long time = Date.parse(sDateStartTo);
						sQuerry += "and created < '" +time+ "'";
					}
					if(sDateEndFrom.compareTo("") != 0)
					{
						long time = Date.parse(sDateEndFrom);
						sQuerry += "and laststatetime > '" +time+ "'";
					}
					if(sDateEndTo.compareTo("") != 0)
					{
						long time = Date.parse(sDateEndTo);
						sQuerry += "and laststatetime < '" +time+ "'";
					}

				// Same variable walk as the listing method: it stops at the first null entry or
				// name, rejects names that are not process variables, uses LIKE for STRING and the
				// operator comparison for numbers and dates.
				for(int i = 1; i < variableListForm.length; i++)
				{
					if(variableListForm[i]!=null)
					{
						String name = variableListForm[i].getVarName();
						String value = variableListForm[i].getVarValue();
						String sID = variableListForm[i].getVarID();
						if(name != null)
						{
							hmVariablesID.put(name, sID);
						}
						else
							break;
	

						if( value != null && value.compareTo("") !=0 )
						{
							// the name is a column of the process's index table, so one of its variables
							if(!mapProcessIndeces.containsKey(name))
								throw new IllegalArgumentException("Process " + sProcessType + " has no variable " + name);
							if(variableListForm[i].getVarType().compareToIgnoreCase("INTEGER") != 0 &&
								variableListForm[i].getVarType().compareToIgnoreCase("FLOAT") != 0 &&
								(variableListForm[i].getVarSubType() == null || variableListForm[i].getVarSubType().compareToIgnoreCase("DATE") != 0))
							{
								if(value.indexOf("*") != -1)
								{					
									value = value.replace('*','%');
					    			
								}	
								
								if(variableListForm[i].getVarType().compareToIgnoreCase("STRING") == 0)
								{
									sQuerry = Tools.CreatWhereStatement(sQuerry, name, value, true);		
								}
							}
							else
							{
								String sVariableName = "";
								String sOperator = "";
								
																											
								sOperator = variableListForm[i].VarOperator;
								
								
								sQuerry +=" and " ;
								sQuerry += name + " " + DBManagement.comparisonOperator(sOperator) + " '" + StringEscapeUtils.escapeSql(value) + "' ";							
							}					
						}
					}
					else
						break;
				}
				
				//ustawiam aby wyszukac tylko archiwalne procesy
				if(bIsArchive)
				{
					// Same archive condition as the listing method; it also keeps empty DocIds
					// values from reaching the split below.
					sQuerry += " and DocIds != '' ";
				}
				
				con = DBManagement.ConnectToDB();
				if(!con.isClosed())
				{							
					st = con.createStatement();
					ResultSet rs = null;
					
					
					SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_DATEFORMAT);
							
						
					log.info("Start querry");
					log.info("Querry: " + sQuerry);
					rs = st.executeQuery(sQuerry);
					log.info("End Querry");
					
					String sVariableValue;
					
					// Outside archive mode the single count row is read and the loop ends. In
					// archive mode every row is visited.
					while(rs.next())
					{
						if(!bIsArchive)
						{
							iCount = rs.getInt("count");
							break;
						}
						else
						{
							sVariableValue = rs.getString("DocIds"); // lista id oddzielonych przecinkami
							
							// The id list is split on commas and its length added, so "3,8,15"
							// adds 3. Trailing commas add nothing, since split drops trailing
							// empty strings.
							String [] asValues = sVariableValue.split("[,]");
							
							iCount += asValues.length;
						}
					}
					
					log.info("Count:" + iCount);
					log.info("End proccesed Querry");
					
				}
				
				// Returned from inside try, so the finally block still closes the statement and
				// the connection.
				return iCount;			
				}
				catch(Exception e)
				{
					// Failures, including unreadable dates, are logged and answered with the count
					// reached so far.
					log.error(e.getMessage(),e);
					return iCount;
				}
				finally
				{
					if(st != null)
						try
						{
							st.close();
						}
						catch(SQLException sqle)
						{
							log.error(sqle.getMessage(),sqle);
						}
					DBManagement.CloseConnection(con);
				}
			}
			// Reached only when the form array is empty.
			return 0;
		}
		
		/**
		 * Szuka procesów z zadaniami poprzez pola zmiennych 
		 * @param sProcName Nazwa procesu
		 * @param sProcDescr Opis Procesu
		 * @param sUser Użytkownik
		 * @param sState Status procesu
		 * @param sDateStartFrom data startu procesu od
		 * @param sDateStartTo data startu procesu do
		 * @param sDateEndFrom data zakończenia prcoesu od
		 * @param sDateEndTo data zakończenia procesu do
		 * @param taskName Nazwa zadania
		 * @param taskStatus Status zadania
		 * @param taskUser Uzytkownik przypisany do zadania
		 * @param taskStart data utworzenia od do zadania
		 * @param taskFinish data utworzenia do do zadania
		 * @param taskStart2 data zakonczenia od do zadania
		 * @param taskFinish2 data zakonczenia do do zadania
		 * @param taskDadline priorytet zadania
		 * @param useTaskValues czy używac wartosci zadania
		 * @param useProcessValues czy uzywac wartosci procesu
		 * @param onlyActiveTask czy szukac tylko w zadaniach ktore nie zostaly jeszcze zakonczone
		 @param onlyLoggedUserTask czy szukac tylko procesów danego użytkownika
		 * @param limit liczba rekordow na stronie
		 * @param offset przesuniecie strony
		 * @param iSortOrderType sortowanie rosnaco czy malejaco
		 * @param sSortColumnName kolumna do sortowania
		 * @return wyszukane zadania
		 */
		public static ArrayList SearchTaskVariablesByQuerry(HttpServletRequest request,VariableListForm variableListForm[],String sProcName, String sProcDescr, String sUser,
				String sState, String sDateStartFrom, String sDateStartTo, String sDateEndFrom, 
				String sDateEndTo,String taskName,String taskStatus,String taskUser, String taskStart,
				String taskFinish,String taskStart2,String taskFinish2,
		           String taskDadline, String useTaskValues, String useProcessValues,String onlyActiveTask,String taskDeadlineName,String onlyLoggedUserTask,
		           int limit, int offset, int iSortOrderType, String  sSortColumnName)
		{				
				// Searches tasks, giving one result per activity of the chosen process type,
				// joined with process and index-table columns. It needs a session holding
				// "username" and returns null without one, as it does for an empty form array or
				// an unknown definition. useProcessValues and useTaskValues must be non-null and
				// equal "true" for their filter groups to apply. Variable filtering, archive
				// handling and file expansion follow SearchProcessVariablesByQuerry.
				log.info("SearchTaskVariablesByQuerry: " + sProcName + ", " + sProcDescr + ", " + sUser + ", " + sState + ", "
						+ sDateStartFrom + ", " + sDateStartTo + ", " + sDateEndFrom + ", " + sDateEndTo + ", " + taskName
						+ ", " + taskStatus + ", " + taskUser + ", " + taskStart + ", " + taskFinish + ", " + taskStart2 + ", "
						+ taskFinish2 + ", " + taskDadline + ", " + useTaskValues + ", " + useProcessValues + ", "
						+ onlyActiveTask + ", " + onlyLoggedUserTask + ", " + taskDeadlineName + ", " + limit + ", " + offset
						+ ", " + iSortOrderType + ", " + sSortColumnName);
				// getSession(false) does not create a session, so a request without one gets null
				// instead of a search.
				HttpSession session = request.getSession(false);
				if (session == null || session.getAttribute("username") == null){
					return null;
				}
				String userName = (String)session.getAttribute("username");    

			ArrayList arList = new ArrayList();
			ArrayList alFiles = new ArrayList();
			boolean bIsArchive = false;
			String sProcessType = "";
			String sVariableValue = "";
			String sDocIdList = "";
			int sum = 0;
			HashMap hmVariablesID = new HashMap();
			HashMap hmVariablesShow = new HashMap();
			HashMap hmVariablesSubType = new HashMap();
			
			//pobieramy parametry
			if(variableListForm.length>0)
			{				
					
				//najpierw sprawdzamy czy szukamy w archiwum czy w procesach
				String sIsArchive = variableListForm[0].getVarSubType();
				
				if(sIsArchive != null && sIsArchive.compareToIgnoreCase("ArchiveSearch") == 0)
					bIsArchive = true;
				
				//pobieramy typ procesu
				sProcessType = variableListForm[0].getVarValue();
				
				
				HashMap hmProcessIndeces = new HashMap();
				
				//szukamy definicji procesu
				WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(sProcessType);
				
				if(wp == null)
				{
					return null;
				}
				
				
					
				//pobieramy zmienne/indeksy procesu
				Map mapProcessIndeces = wp.getAllVariables();
				
				DBManagement dbManagament = new DBManagement();
				String sIdxProcessTable = dbManagament.GetProcessTypesTable(sProcessType);
			  
			  boolean bOnlyActiveTask = false;
			  
			  // A case-insensitive "true" makes the task user filter use the session user,
			  // overriding the taskUser passed in. It takes effect only when useTaskValues is
			  // "true", since that group applies the user filter.
			  if(onlyLoggedUserTask != null && onlyLoggedUserTask.compareToIgnoreCase("true") == 0)
			  {
				  taskUser=userName;
			  }
			  
			  // With this flag each activity row is joined with its assignments, so one activity
			  // assigned to two users yields two result rows.
			  if(onlyActiveTask != null && onlyActiveTask.compareToIgnoreCase("true") == 0)
				  bOnlyActiveTask = true;
			  
			  // Process times are aliased processcreate and processlaststatetime to keep them
			  // apart from the activity times in the same row.
			  String sQuerry = "select processdefinitions.processdefinitionid as procDefId, processes.id as procid,processes.name as procname,processes.description as procdescription, " +
			  		"resourcerequesterid, processes.created as processcreate, processes.laststatetime as processlaststatetime, processes.limittime as processlimittime, processstates.name as statename,  " +
			  		"activities.id as activityid, activities.processid, activities.name as activityname, activitystates.name as activitystate, activities.resourceid as activityuser, " +
			  		"activities.activated as activityActivated, activities.accepted as activityAccepted, activities.laststatetime as activityLastStateTime, activities.limittime as activityLimitTime, " +
			  		""+sIdxProcessTable+".* ";
			  		
			  		if(bOnlyActiveTask)
			  			sQuerry += ", assignmentstable.resourceid as assignmentuser ";
			  		
			  		
			  		sQuerry += " from processes,processdefinitions, processstates , activities,activitystates, "   +sIdxProcessTable+" ";
			  		
			  		if(bOnlyActiveTask)
			  			sQuerry += ", assignmentstable";
			  		
			  		// Activities are tied to their process and state rows, and the index table to
			  		// the process, so every row carries one activity with its process's variables.
			  		sQuerry +=" WHERE activitystates."+NativeDatabase.getSharkObjectIdColumnName() +
			  		" = activities.state and processes.id = activities.processid and processes.state = processstates."+NativeDatabase.getSharkObjectIdColumnName() +
			  		" and processdefinition =  processdefinitions."+NativeDatabase.getSharkObjectIdColumnName()+" and "+sIdxProcessTable+
			  		".processId = processes.id ";
			  		
			  		if(bOnlyActiveTask)
			  			sQuerry += " and assignmentstable.activityid = activities.id ";
			  		
			  		// The process filter group applies only when the flag equals "true" exactly,
			  		// matching case, unlike the case-insensitive checks for the two only flags.
			  		if(useProcessValues.compareTo("true") == 0)
			  		{				
				  		sQuerry = Tools.CreatWhereStatement(sQuerry, "processes.name", sProcName, true);
				  		sQuerry = Tools.CreatWhereStatement(sQuerry, "processes.description", sProcDescr, true);
				  		sQuerry =  Tools.CreatWhereStatement(sQuerry, "resourcerequesterid", sUser, true);
				  		sQuerry = Tools.CreatWhereStatement(sQuerry, "processstates.name", sState, true);
			  		
				  		if(sDateStartFrom.compareTo("") != 0)
						{
							long time = Date.parse(sDateStartFrom);
							sQuerry += " and processes.created > '" +time+ "'";
						}
						if(sDateStartTo.compareTo("") != 0)
						{
							long time = Date.parse(sDateStartTo);
							sQuerry += " and processes.created < '" +time+ "'";
						}
						if(sDateEndFrom.compareTo("") != 0)
						{
							long time = Date.parse(sDateEndFrom);
							sQuerry += " and processes.laststatetime > '" +time+ "'";
						}
						if(sDateEndTo.compareTo("") != 0)
						{
							long time = Date.parse(sDateEndTo);
							sQuerry += " and processes.laststatetime < '" +time+ "'";
						}
			  		}
			  		
			  		// Task filters: name and state go through CreatWhereStatement; taskStart and
			  		// taskFinish bound the activation time, and taskStart2 and taskFinish2 bound
			  		// the last state change. All four date strings must be non-null here.
			  		if(useTaskValues.compareTo("true") == 0)
			  		{
			  			sQuerry = Tools.CreatWhereStatement(sQuerry, "activities.name", taskName, true);
				  		sQuerry = Tools.CreatWhereStatement(sQuerry, "activitystates.name", taskStatus, true);
				  		
				  		if(!bOnlyActiveTask)
				  		{	
				  			sQuerry = Tools.CreatWhereStatement(sQuerry, "activities.resourceid", taskUser, true);
				  		}
				  		else
				  		{
				  			// With assignments joined, the user filter is given both the
				  			// activity's resource column and the assignment's resource column
				  			// through Tools.CreatWhereStatementOR.
				  			sQuerry = Tools.CreatWhereStatementOR(sQuerry, "activities.resourceid", "assignmentstable.resourceid", taskUser, true);
				  		}
				  		
				  		if(taskStart.compareTo("") != 0)
						{
							long time = Date.parse(taskStart);
							sQuerry += " and activities.activated > '" +time+ "'";
						}
						if(taskFinish.compareTo("") != 0)
						{
							long time = Date.parse(taskFinish);
							sQuerry += " and activities.activated < '" +time+ "'";
						}
						if(taskStart2.compareTo("") != 0)
						{
							long time = Date.parse(taskStart2);
							sQuerry += " and activities.laststatetime > '" +time+ "'";
						}
						if(taskFinish2.compareTo("") != 0)
						{
							long time = Date.parse(taskFinish2);
							sQuerry += " and activities.laststatetime < '" +time+ "'";
						}
			  		}

				// Same variable walk and filter rules as the process variable search, including
				// the IllegalArgumentException for names that are not process variables.
				for(int i = 1; i < variableListForm.length; i++)
				{
					if(variableListForm[i]!=null)
					{
						String name = variableListForm[i].getVarName();
						String value = variableListForm[i].getVarValue();
						String sID = variableListForm[i].getVarID();
						String sShow = variableListForm[i].getVarShow();
						String sSubType = variableListForm[i].getVarSubType();
						if(name != null)
						{
							hmVariablesID.put(name, sID);
							hmVariablesShow.put(name, sShow);
							hmVariablesSubType.put(name, sSubType);
						}
						else
							break;
	
						
						if( value != null && value.compareTo("") !=0 )
						{
							// the name is a column of the process's index table, so one of its variables
							if(!mapProcessIndeces.containsKey(name))
								throw new IllegalArgumentException("Process " + sProcessType + " has no variable " + name);
							if(variableListForm[i].getVarType().compareToIgnoreCase("INTEGER") != 0 &&
					 			variableListForm[i].getVarType().compareToIgnoreCase("FLOAT") != 0 &&
					 			(variableListForm[i].getVarSubType() == null || variableListForm[i].getVarSubType().compareToIgnoreCase("DATE") != 0))
							{
								if(value.indexOf("*") != -1)
								{					
									value = value.replace('*','%');
					    			
								}	
								
								if(variableListForm[i].getVarType().compareToIgnoreCase("STRING") == 0)
								{
									sQuerry = Tools.CreatWhereStatement(sQuerry, name, value, true);		
								}
							}
							else
							{
								String sVariableName = "";
								String sOperator = "";
								
																											
								sOperator = variableListForm[i].VarOperator;
								
								
								sQuerry +=" and " ;
								sQuerry += name + " " + DBManagement.comparisonOperator(sOperator) + " '" + StringEscapeUtils.escapeSql(value) + "' ";							
							}					
						}
					}
					else
						break;
				}
				
				if(bIsArchive)
				{
					// Same archive restriction to non-empty DocIds.
					sQuerry += " and DocIds != '' ";
				}
				
				// Unlike in the other listing methods, sorting here also needs a non-empty column
				// name.
				if(iSortOrderType != 0 && sSortColumnName != null && sSortColumnName.compareToIgnoreCase("") != 0)
				{
					String sOrderBy = "" + " ORDER BY " + sSortColumnName + " ";				
					
					if(iSortOrderType == 2)
						sOrderBy += "ASC " ;
					
					if(iSortOrderType == 1)
						sOrderBy += "DESC ";
					
					sQuerry += sOrderBy;			
				}
    
				Map<String,Type> scalars = new HashMap<String,Type>();
				scalars.put("processId", StandardBasicTypes.STRING);
				scalars.put("procDefId", StandardBasicTypes.STRING);
				scalars.put("procname", StandardBasicTypes.STRING);
				scalars.put("procdescription", StandardBasicTypes.STRING);
				scalars.put("resourcerequesterid", StandardBasicTypes.STRING);
				scalars.put("statename", StandardBasicTypes.STRING);
				scalars.put("processcreate", StandardBasicTypes.LONG);
				scalars.put("processlaststatetime", StandardBasicTypes.LONG);
				scalars.put("activityid", StandardBasicTypes.STRING);
				scalars.put("activityname", StandardBasicTypes.STRING);
				scalars.put("activityuser", StandardBasicTypes.STRING);
				// assignmentuser exists only when assignmentstable is joined, so it is declared
				// only then.
				if(bOnlyActiveTask)
					scalars.put("assignmentuser", StandardBasicTypes.STRING);
				scalars.put("activitystate", StandardBasicTypes.STRING);
				scalars.put("activityActivated", StandardBasicTypes.LONG);
				scalars.put("activityLastStateTime", StandardBasicTypes.LONG);
				scalars.put("activityAccepted", StandardBasicTypes.LONG);
				
				// Same XPDL type mapping as the process variable search; the casts in the row loop
				// depend on it.
				for(int y = 0; y < mapProcessIndeces.keySet().size(); y++)
				{	
					String sVariableName = (String)mapProcessIndeces.keySet().toArray()[y];
					DataField dataField = wp.getDataField(sVariableName);
						
					if (dataField != null) {
						DataType dtType = dataField.getDataType();
						String sType = dtType.getDataTypes().getBasicType().getType().toString();
						if(sType.compareToIgnoreCase("FLOAT") == 0)
							scalars.put(sVariableName, StandardBasicTypes.DOUBLE); 
						else if (sType.compareToIgnoreCase("INTEGER") == 0)
							scalars.put(sVariableName, StandardBasicTypes.LONG);
						else
							scalars.put(sVariableName, StandardBasicTypes.STRING);
					}
				}

				SimpleQuery simpleQuery = new SimpleQuery(sQuerry, scalars);
				List<Map<String,Object>> resultList =  simpleQuery.list(offset, limit);
				
				SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_DATEFORMAT);
			    for (Map<String,Object> resultRow : resultList) {
			    	String processId = (String)resultRow.get("processId");
			    	String procDefId = (String)resultRow.get("procDefId");
			        String procName = (String)resultRow.get("procname");
			        String procDescr = (String)resultRow.get("procdescription");
			        String user = (String)resultRow.get("resourcerequesterid");
			        String state = (String)resultRow.get("statename");
			        String dateStart = sdf.format(new Date (((Long)resultRow.get("processcreate")).longValue()));
			        String dateEnd = sdf.format(new Date (((Long)resultRow.get("processlaststatetime")).longValue()));
					String activityid = (String)resultRow.get("activityid");
					String activityname = (String)resultRow.get("activityname");
					String activityuser = (String)resultRow.get("activityuser");
					// With assignments joined, the assigned user replaces the activity's resource.
					// A missing user becomes "", so the comparisons below see non-null text.
					if(bOnlyActiveTask)
						activityuser = (String)resultRow.get("assignmentuser");
					if(activityuser == null)
						activityuser = "";
					String activitystate = (String)resultRow.get("activitystate");
					// Activation and last state time are unboxed, so both must be non-null in
					// every row.
					long activityActivated = ((Long)resultRow.get("activityActivated")).longValue();
					long activityLastStateTime = ((Long)resultRow.get("activityLastStateTime")).longValue();
					Long activityAccepted = (Long)resultRow.get("activityAccepted");
			        
					String sVariableViewName = "";
			        	
		        	SearchProcessVariable searchProcessVar = new SearchProcessVariable(procDefId,
																					processId,
																					procName,
																					procDescr,
																					user,
																					state,
																					dateStart,
																					dateEnd);
					searchProcessVar.setActivityKey(activityid);
					searchProcessVar.setTaskName(activityname);
					searchProcessVar.setTaskUser(activityuser);
					searchProcessVar.setTaskStatus(activitystate);
					// Task start shows the activation time and task finish the last state change;
					// getTaskFinish shows the latter only for finished tasks.
					searchProcessVar.setTaskStart(sdf.format(new Date (activityActivated)));
					searchProcessVar.setTaskFinish(sdf.format(new Date (activityLastStateTime)));
					
					// bCanUserExecute is set only when the task's user matches the session user
					// exactly and the state name starts with "open".
					if(activityuser != null && activityuser.compareTo(userName)==0 && activityuser.compareTo(userName)==0 && activitystate.startsWith("open"))
					{
						searchProcessVar.setBCanUserExecute(true);
					}
	
					searchProcessVar.alIndeces = new ArrayList();
					searchProcessVar.request = request;
				        
				//przetwarzamy zmienne globalne procesu
				
					for(int y = 0; y < mapProcessIndeces.keySet().size(); y++)
					{		
						//nazwa zmiennej
						String sVariableName = (String)mapProcessIndeces.keySet().toArray()[y];
						sVariableViewName = "";
						DataField dataField = wp.getDataField(sVariableName);
								
						if (dataField == null) {
							continue;
						}
						
						ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
						// The archive label rule is the same as in the process variable search:
						// ARCHIVE_INDEX_NAME, or else the data field name.
						if(bIsArchive)
						{
							//pobieramy nazwe nadana w xpdl dla nazwy zmiennej
							ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("ARCHIVE_INDEX_NAME");
							if(ea != null)
								sVariableViewName = ea.getVValue();
							
							if(sVariableViewName == null || sVariableViewName.compareTo("") == 0)
								sVariableViewName = dataField.getName();
						}
						else
						{
							sVariableViewName = dataField.getName();
						}
						
						
						//pobieramy wartosc ogolna zmiennej
						sVariableValue = "";
						DataType dtType = dataField.getDataType();
						String sType = dtType.getDataTypes().getBasicType().getType().toString();
						Object variableValue = resultRow.get(sVariableName);
						if(sType.compareToIgnoreCase("FLOAT") == 0)
						{
							sVariableValue = variableValue != null?((Double)variableValue).toString():"" ;
						}
						else if(sType.compareToIgnoreCase("INTEGER") == 0)
						{
							sVariableValue = variableValue != null?((Long)variableValue).toString():"" ;
						}
						else
						{
							sVariableValue = variableValue != null?((String)variableValue):"" ;
						}
						
						// DocIds is handled as in the process variable search: it is stored on the
						// result and joined into the comma list for the file lookup.
						if(sVariableName.compareToIgnoreCase("DocIds")==0)
						{
							searchProcessVar.setSDocIds(sVariableValue);
							
							if(sDocIdList.compareTo("") != 0)
								sDocIdList += ",";
							
							sDocIdList += sVariableValue;
						}
									
						String subType = (String)hmVariablesSubType.get(sVariableName);	
						ActivityVariable actVar = new ActivityVariable(sVariableName, sVariableViewName, sVariableValue);	
							actVar.setM_sVariableType(sType);
							actVar.setM_sSubType(subType);
							String sID = (String)hmVariablesID.get(sVariableName);
							
							if(variableExtendedAttributes.containsElement("VALUES"))
							 {
								ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("VALUES");
								String sValues = ea.getVValue();
								
								if(sValues.indexOf('<')==0 && (sValues.indexOf('>')==sValues.length()-1))
								{
									actVar.setM_sSubType("");
								}
								else
								{
									String[] sVal=sValues.split("\n");
									actVar.m_sValueList = sVal;
								}
								
							 }
							
							if(sID == null)
								actVar.iID = 0;
							else
								actVar.iID = new Integer(sID);
							    									
							//dodajemy do listy zmiennych
						if(!bIsArchive || (bIsArchive && variableExtendedAttributes.containsElement("ARCHIVE_INDEX_NAME")))
						{
							// Shown only when the form flag is "on"; in archive mode the variable
							// also needs ARCHIVE_INDEX_NAME.
							String sShow = (String)hmVariablesShow.get(sVariableName);
							
							if(sShow != null && sShow.compareToIgnoreCase("on") == 0)
							{
								searchProcessVar.addVariable(actVar);
							}
						}
					}
		
					//sortujemy aby kolejność zmiennych w wyszukiwaniu była zawsze
					//taka sama
					ActivityVariableComp avc = new ActivityVariableComp();
					// Sorted with ActivityVariableComp so every result lists its variables in the
					// same order; the process variable search skips this step.
					Collections.sort(searchProcessVar.alIndeces,avc);
					arList.add( searchProcessVar );
			    }
	
			
				// Archive expansion works as in the process variable search, giving one copy per
				// task result and matching file.
				if(bIsArchive == true)
				{
					//najpierw musimie przeszukac i uzupelnic liste procesow tutaj o ID dokumentow z Files
					FilesManager fileManager = new FilesManager();
					
					alFiles = fileManager.GetFileList(sDocIdList,sDateStartFrom,sDateStartTo);
					ArrayList alNewList = ReevaluteProcessList(arList,alFiles);
					if(alNewList != null)
						arList = alNewList;
					
					
					log.info("alNewList:" + null);
					log.info("arList:" + arList.size());
				}
				return arList;
			}
			return null;
		}
		
		/**
		 * Zwraca ilosc otrzymanych rekordów przy wyszukiwaniu procesów z zadaniem 
		 * @param sProcName Nazwa procesu
		 * @param sProcDescr Opis Procesu
		 * @param sUser Użytkownik
		 * @param sState Status procesu
		 * @param sDateStartFrom data startu procesu od
		 * @param sDateStartTo data startu procesu do
		 * @param sDateEndFrom data zakończenia prcoesu od
		 * @param sDateEndTo data zakończenia procesu do
		 * @param taskName Nazwa zadania
		 * @param taskStatus Status zadania
		 * @param taskUser Uzytkownik przypisany do zadania
		 * @param taskStart data utworzenia od do zadania
		 * @param taskFinish data utworzenia do do zadania
		 * @param taskStart2 data zakonczenia od do zadania
		 * @param taskFinish2 data zakonczenia do do zadania
		 * @param taskDadline priorytet zadania
		 * @param useTaskValues czy używac wartosci zadania
		 * @param useProcessValues czy uzywac wartosci procesu
		 * @param onlyActiveTask czy szukac tylko w zadaniach ktore nie zostaly jeszcze zakonczone
		 @param onlyLoggedUserTask czy szukac tylko procesów danego użytkownika
		 * @return liczba procesow
		 */
		public static int getSizeSearchTaskVariablesByQuerry(HttpServletRequest request,VariableListForm variableListForm[],String sProcName, String sProcDescr, String sUser,
				String sState, String sDateStartFrom, String sDateStartTo, String sDateEndFrom, 
				String sDateEndTo,String taskName,String taskStatus,String taskUser, String taskStart,
				String taskFinish,String taskStart2,String taskFinish2,
		        String taskDadline, String useTaskValues, String useProcessValues,String onlyActiveTask,String onlyLoggedUserTask,String taskDeadlineName)
		{				
				// Counts the rows SearchTaskVariablesByQuerry returns, using the same joins and
				// filters. The last three parameters come in a different order from the listing
				// method's (onlyActiveTask, onlyLoggedUserTask, taskDeadlineName), so callers must
				// match positions with care. Returns 0 without a session user, for an empty form
				// array or an unknown definition, and the partial count after a logged failure.
				HttpSession session = request.getSession(false);
				if (session == null || session.getAttribute("username") == null){
					return 0;
				}
				String userName = (String)session.getAttribute("username");    

			ArrayList arList = new ArrayList();
		    boolean bIsArchive = false;
						
			String sProcessType = "";
			
			int iVarCnt = 0;
			int iCount = 0;
			HashMap hmVariablesID = new HashMap();
			
			//pobieramy parametry
			if(variableListForm.length>0)
			{				
					
				//najpierw sprawdzamy czy szukamy w archiwum czy w procesach
				String sIsArchive = variableListForm[0].getVarSubType();
				
				if(sIsArchive != null && sIsArchive.compareToIgnoreCase("ArchiveSearch") == 0)
					bIsArchive = true;
				
				//pobieramy typ procesu
				sProcessType = variableListForm[0].getVarValue();
				
				
				HashMap hmProcessIndeces = new HashMap();
				
				//szukamy definicji procesu
				WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(sProcessType);
				
				if(wp == null)
				{
					return 0;
				}
				
				
					
				//pobieramy zmienne/indeksy procesu
				Map mapProcessIndeces = wp.getAllVariables();
				
				DBManagement dbManagament = new DBManagement();
				String sIdxProcessTable = dbManagament.GetProcessTypesTable(sProcessType);
			  
			  boolean bOnlyActiveTask = false;
			  
			  Connection con = null;
			  Statement st = null;
				
			  try	{
			  
			  // Same override as the listing method: the session user becomes the task user
			  // filter.
			  if(onlyLoggedUserTask != null && onlyLoggedUserTask.compareToIgnoreCase("true") == 0)
			  {
				  taskUser=userName;
			  }
			  
			  if(onlyActiveTask != null && onlyActiveTask.compareToIgnoreCase("true") == 0)
				  bOnlyActiveTask = true;
			  
			  String sSubString = "count(*)";
			  
			  if(bIsArchive)
			  {
				  sSubString = "DocIds";
			  }

			  // The select list holds either count(*) or DocIds. The from list matches the listing
			  // query, with assignmentstable added when only active tasks are wanted.
			  String sQuerry = "select "+sSubString+" \t\t\tfrom processes,processdefinitions, processstates , activities,activitystates, "   +sIdxProcessTable+" ";
			  		
			  		if(bOnlyActiveTask)
			  			sQuerry += ", assignmentstable";
			  		
			  		sQuerry +=" WHERE activitystates."+NativeDatabase.getSharkObjectIdColumnName() +
			  		" = activities.state and processes.id = activities.processid and processes.state = processstates."+NativeDatabase.getSharkObjectIdColumnName() +
			  		" and processdefinition =  processdefinitions."+NativeDatabase.getSharkObjectIdColumnName()+" and "+sIdxProcessTable+
			  		".processId = processes.id ";
			  		
			  		if(bOnlyActiveTask)
			  			sQuerry += " and assignmentstable.activityid = activities.id ";
			  		
			  		// The process filter group must stay identical to the listing method's, or the
			  		// pager total drifts from the listed rows.
			  		if(useProcessValues.compareTo("true") == 0)
			  		{				
				  		sQuerry = Tools.CreatWhereStatement(sQuerry, "processes.name", sProcName, true);
				  		sQuerry = Tools.CreatWhereStatement(sQuerry, "processes.description", sProcDescr, true);
				  		sQuerry =  Tools.CreatWhereStatement(sQuerry, "resourcerequesterid", sUser, true);
				  		sQuerry = Tools.CreatWhereStatement(sQuerry, "processstates.name", sState, true);
			  		
				  		if(sDateStartFrom.compareTo("") != 0)
						{
							long time = Date.parse(sDateStartFrom);
							sQuerry += " and processes.created > '" +time+ "'";
						}
						if(sDateStartTo.compareTo("") != 0)
						{
							long time = Date.parse(sDateStartTo);
							sQuerry += " and processes.created < '" +time+ "'";
						}
						if(sDateEndFrom.compareTo("") != 0)
						{
							long time = Date.parse(sDateEndFrom);
							sQuerry += " and processes.laststatetime > '" +time+ "'";
						}
						if(sDateEndTo.compareTo("") != 0)
						{
							long time = Date.parse(sDateEndTo);
							sQuerry += " and processes.laststatetime < '" +time+ "'";
						}
			  		}
			  		
			  		if(useTaskValues.compareTo("true") == 0)
			  		{
			  			sQuerry = Tools.CreatWhereStatement(sQuerry, "activities.name", taskName, true);
				  		sQuerry = Tools.CreatWhereStatement(sQuerry, "activitystates.name", taskStatus, true);
				  		
				  		// Same OR between the activity user and the assignment user as in the
				  		// listing method.
				  		if(bOnlyActiveTask)
				  			sQuerry = Tools.CreatWhereStatementOR(sQuerry, "activities.resourceid", "assignmentstable.resourceid", taskUser, true);
				  		else 
				  			sQuerry = Tools.CreatWhereStatement(sQuerry, "activities.resourceid", taskUser, true);
				  		
				  		if(taskStart.compareTo("") != 0)
						{
							long time = Date.parse(taskStart);
							sQuerry += " and activities.activated > '" +time+ "'";
						}
						if(taskFinish.compareTo("") != 0)
						{
							long time = Date.parse(taskFinish);
							sQuerry += " and activities.activated < '" +time+ "'";
						}
						if(taskStart2.compareTo("") != 0)
						{
							long time = Date.parse(taskStart2);
							sQuerry += " and activities.laststatetime > '" +time+ "'";
						}
						if(taskFinish2.compareTo("") != 0)
						{
							long time = Date.parse(taskFinish2);
							sQuerry += " and activities.laststatetime < '" +time+ "'";
						}
			  		}

				for(int i = 1; i < variableListForm.length; i++)
				{
					if(variableListForm[i]!=null)
					{
						String name = variableListForm[i].getVarName();
						String value = variableListForm[i].getVarValue();
						String sID = variableListForm[i].getVarID();
						String sShow = variableListForm[i].getVarShow();
						// Only the name matters for stopping here; ids and flags are not needed to
						// count.
						if(name == null)
							break;
	
						
						if( value != null && value.compareTo("") !=0 )
						{
							// the name is a column of the process's index table, so one of its variables
							if(!mapProcessIndeces.containsKey(name))
								throw new IllegalArgumentException("Process " + sProcessType + " has no variable " + name);
							if(variableListForm[i].getVarType().compareToIgnoreCase("INTEGER") != 0 &&
					 			variableListForm[i].getVarType().compareToIgnoreCase("FLOAT") != 0 &&
					 			(variableListForm[i].getVarSubType() == null || variableListForm[i].getVarSubType().compareToIgnoreCase("DATE") != 0))
							{
								if(value.indexOf("*") != -1)
								{					
									value = value.replace('*','%');
					    			
								}	
								
								if(variableListForm[i].getVarType().compareToIgnoreCase("STRING") == 0)
								{
									sQuerry = Tools.CreatWhereStatement(sQuerry, name, value, true);		
								}
							}
							else
							{
								String sVariableName = "";
								String sOperator = "";
								
																											
								sOperator = variableListForm[i].VarOperator;
								
								
								sQuerry +=" and " ;
								sQuerry += name + " " + DBManagement.comparisonOperator(sOperator) + " '" + StringEscapeUtils.escapeSql(value) + "' ";							
							}					
						}
					}
					else
						break;
				}
				
				// Same archive restriction, which also keeps empty DocIds out of the split below.
				if(bIsArchive)
				{
					sQuerry += " and DocIds != '' ";
				}
				
				con = DBManagement.ConnectToDB();
				if(!con.isClosed())
				{							
					st = con.createStatement();
					ResultSet rs = null;
					
					
					SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_DATEFORMAT);
							
						
					log.info("Start querry");
					log.info("Querry: " + sQuerry);
					rs = st.executeQuery(sQuerry);
					log.info("End Querry");
					
					String sVariableValue;
					
					// Same counting rule as the process variable count: the first row's count, or
					// in archive mode the sum of comma-separated DocIds across rows.
					while(rs.next())
					{
						if(!bIsArchive)
						{
							iCount = rs.getInt("count");
							break;
						}
						else
						{
							sVariableValue = rs.getString("DocIds"); // lista id oddzielonych przecinkami
							
							String [] asValues = sVariableValue.split("[,]");
							
							iCount += asValues.length;
						}
					}
					
					log.info("Count:" + iCount);
					log.info("End proccesed Querry");
					
				}
				
			  }
			  catch(Exception e)
				{
					// Logged and swallowed; the method falls through to return whatever was
					// counted before the failure.
					log.error(e.getMessage(),e);			
				}
				finally
				{
					if(st != null)
						try
						{
							st.close();
						}
						catch(SQLException sqle)
						{
							log.error(sqle.getMessage(),sqle);
						}
					DBManagement.CloseConnection(con);
				}
	
			}
			return iCount;
		}
		
		
		/**
		 * przetwarza liste procesów i tworzy z niej przeliczona liste procesów o ile wyniki wyszukiwania
		 * sa procesami wchodzacymi wlacznie w dokumenty
		 * @param alProcessList lista procesów
		 * @param alFiles lista dokumentacji
		 * @return Znalezione procesy
		 */
		private static ArrayList ReevaluteProcessList(ArrayList alProcessList,ArrayList alFiles)
		{
			// Expands search results to one entry per stored file. Each result's comma-separated
			// document ids are looked up among the given files, and every id that has a file
			// yields a copy of the result carrying that file; results with no matching id
			// disappear. Example: a process with "4,7,9" and files with ids 4 and 9 gives two
			// entries. Returns null when either list is null, which callers treat as keeping the
			// old list.
			int iSize = alProcessList.size();
			int iDocidID = 0;
			String sDocIds = "";
			ArrayList alNewProcessList = new ArrayList();			
			HashMap hmFile = new HashMap();
			
			if(alFiles == null || alProcessList == null)
				return null;
			
				int iFileCnt = alFiles.size();
				
				// Files are indexed by their id turned into text, so the keys match the split id
				// strings. A repeated id keeps the last file.
				for(int p = 0; p< iFileCnt; p++)
				{
					Files file = (Files)alFiles.get(p);
					
					String sFileID = file.getId() + "";
					
					hmFile.put(sFileID, file);
				}
				
				for(int i = 0; i < iSize; i++)
				{
					Files file = null;
					String [] asDocIds = null;
					SearchProcessVariable searchProcessVar = (SearchProcessVariable)alProcessList.get(i);
					sDocIds = searchProcessVar.getSDocIds();
					// Each result must have its document ids set, which the searches do from the
					// DocIds variable. Ids are matched as exact text, so "4, 7" would look up " 7"
					// and miss.
					asDocIds = sDocIds.split("[,]");
					
					for(int k=0;k<asDocIds.length;k++)
					{
						 file = (Files)hmFile.get(asDocIds[k]);
						if(file != null)
						{
							// A new instance per file, filled by CeateFromCopy. The same process
							// may therefore appear several times, each with a different file, and
							// all its copies share one variable list.
							SearchProcessVariable newSearchProcessVar = new SearchProcessVariable();
							newSearchProcessVar.CeateFromCopy(searchProcessVar);
							newSearchProcessVar.setFile(file);
							alNewProcessList.add(newSearchProcessVar);
						}
					}
					
					
				}
			

		    
		    // Order follows the input results and, within each result, the order of its document
		    // ids.
		    return alNewProcessList;
			
		}

		public boolean isBDBQuerry() {
			return bDBQuerry;
		}
	
		/**
		 * Changes which source the getters use: switching to false needs a wfProcess, and
		 * switching to true needs the row fields.
		 */
		public void setBDBQuerry(boolean querry) {
			bDBQuerry = querry;
		}

		public Files getFile() {
			return file;
		}

		/**
		 * Set by ReevaluteProcessList on each archive copy; getFileId reads it.
		 */
		public void setFile(Files file) {
			this.file = file;
		}

		public String getSDocIds() {
			return sDocIds;
		}

		public void setSDocIds(String docIds) {
			sDocIds = docIds;
		}

		public HttpServletRequest getRequest() {
			return request;
		}

		public void setRequest(HttpServletRequest request) {
			this.request = request;
		}
		
		public String getProcFinish() {
			return procFinish;
		}

		public void setProcFinish(String procFinish) {
			this.procFinish = procFinish;
		}

		public String getProcFinish2() {
			return procFinish2;
		}

		public void setProcFinish2(String procFinish2) {
			this.procFinish2 = procFinish2;
		}

		public String getProcStart() {
			return procStart;
		}

		public void setProcStart(String procStart) {
			this.procStart = procStart;
		}

		public String getProcStart2() {
			return procStart2;
		}

		public void setProcStart2(String procStart2) {
			this.procStart2 = procStart2;
		}

		public String getProcStatus() {
			return procStatus;
		}

		public void setProcStatus(String procStatus) {
			this.procStatus = procStatus;
		}

		public String getShow_procDescr() {
			return show_procDescr;
		}

		public void setShow_procDescr(String show_procDescr) {
			this.show_procDescr = show_procDescr;
		}

		public String getShow_procFinish() {
			return show_procFinish;
		}

		public void setShow_procFinish(String show_procFinish) {
			this.show_procFinish = show_procFinish;
		}

		public String getShow_procInitiator() {
			return show_procInitiator;
		}

		public void setShow_procInitiator(String show_procInitiator) {
			this.show_procInitiator = show_procInitiator;
		}

		public String getShow_procName() {
			return show_procName;
		}

		public void setShow_procName(String show_procName) {
			this.show_procName = show_procName;
		}

		public String getShow_procStart() {
			return show_procStart;
		}

		public void setShow_procStart(String show_procStart) {
			this.show_procStart = show_procStart;
		}

		public String getShow_procStatus() {
			return show_procStatus;
		}

		public void setShow_procStatus(String show_procStatus) {
			this.show_procStatus = show_procStatus;
		}

		public String getShow_procType() {
			return show_procType;
		}

		public void setShow_procType(String show_procType) {
			this.show_procType = show_procType;
		}

		public String getShow_realizationPercent() {
			return show_realizationPercent;
		}

		public void setShow_realizationPercent(String show_realizationPercent) {
			this.show_realizationPercent = show_realizationPercent;
		}

		public String getShow_taskDeadline() {
			return show_taskDeadline;
		}

		public void setShow_taskDeadline(String show_taskDeadline) {
			this.show_taskDeadline = show_taskDeadline;
		}

		public String getShow_taskFinish() {
			return show_taskFinish;
		}

		public void setShow_taskFinish(String show_taskFinish) {
			this.show_taskFinish = show_taskFinish;
		}

		public String getShow_taskName() {
			return show_taskName;
		}

		public void setShow_taskName(String show_taskName) {
			this.show_taskName = show_taskName;
		}

		public String getShow_taskStart() {
			return show_taskStart;
		}

		public void setShow_taskStart(String show_taskStart) {
			this.show_taskStart = show_taskStart;
		}

		public String getShow_taskStatus() {
			return show_taskStatus;
		}

		public void setShow_taskStatus(String show_taskStatus) {
			this.show_taskStatus = show_taskStatus;
		}

		public String getShow_taskUser() {
			return show_taskUser;
		}

		public void setShow_taskUser(String show_taskUser) {
			this.show_taskUser = show_taskUser;
		}

		

		public String getTaskDadline() {
			return taskDadline;
		}

		public void setTaskDadline(String taskDadline) {
			this.taskDadline = taskDadline;
		}

		public String getTaskFinish() {
			// The finish time is shown only for a finished task, that is, a status equal to
			// "1000007", beginning with "closed", or equal to the translated completed label; any
			// other status gives "n_a". taskStatus must be non-null.
			if((taskStatus.compareToIgnoreCase("1000007") == 0 || taskStatus.startsWith("closed")) ||
					taskStatus.compareToIgnoreCase(oMessage.getString("Zakonczone"))==0)
				return taskFinish;
			else
				return oMessage.getString("n_a");			
		}

		public void setTaskFinish(String taskFinish) {
			this.taskFinish = taskFinish;
		}

		public String getTaskFinish2() {
			return taskFinish2;
		}

		public void setTaskFinish2(String taskFinish2) {
			this.taskFinish2 = taskFinish2;
		}

		public String getTaskName() {
			return taskName;
		}

		public void setTaskName(String taskName) {
			this.taskName = taskName;
		}

		public String getTaskStart() {
			return taskStart;
		}

		public void setTaskStart(String taskStart) {
			this.taskStart = taskStart;
		}

		public String getTaskStart2() {
			return taskStart2;
		}

		public void setTaskStart2(String taskStart2) {
			this.taskStart2 = taskStart2;
		}

		public String getTaskStatus() 
		{			
			// The raw status goes through Tools.ChangeStateName with false, while getProcessState
			// passes true for the process state.
			return Tools.ChangeStateName(taskStatus, false);
		}

		public void setTaskStatus(String taskStatus) {
			this.taskStatus = taskStatus;
		}

		public String getTaskUser() {
			return taskUser;
		}

		public void setTaskUser(String taskUser) {
			this.taskUser = taskUser;
		}

		public String getUseProcessValues() {
			return useProcessValues;
		}

		public void setUseProcessValues(String useProcessValues) {
			this.useProcessValues = useProcessValues;
		}

		public boolean isBCanUserExecute() {
			return bCanUserExecute;
		}

		public void setBCanUserExecute(boolean canUserExecute) {
			bCanUserExecute = canUserExecute;
		}

		public String getTaskDeadlineName() {
			return taskDeadlineName;
		}

		public void setTaskDeadlineName(String taskDeadlineName) {
			this.taskDeadlineName = taskDeadlineName;
		}
		
		public String getShow_taskDeadlineName() {
			return show_taskDeadlineName;
		}

		public void setShow_taskDeadlineName(String show_taskDeadlineName) {
			this.show_taskDeadlineName = show_taskDeadlineName;
		}
		
		
}
