/*
 * Creates, schedules and sends e-mail notifications for Shark workflow processes and activities.
 * `create` inserts one pending row for each notification definition that matches a new process or
 * activity. `process` runs on create, start and end events and sends and deletes the rows whose
 * condition type matches. `processDeadline` walks every pending row, drops rows whose process or
 * activity is closed or gone, and sends the rows whose deadline has passed. Both paths build a
 * semicolon-separated user list with `getNotificationRecipients` and pass it down the `sendEmail`
 * overloads, which resolve addresses and locales and send through `EmailClient`. The instance
 * fields `notifConditionType` and `recipientUserIds` are shared state read while recipients and
 * mail content are built, so they must hold the right values before those calls.
 */
package com.talrarex.util;

import com.talrarex.database.DBManagement;
import com.talrarex.database.NotificationsTable;
import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.talrarex.email.EmailClient;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.shark.Deadlines;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronizationAdapter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.DeadlineAdministration;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.api.common.DeadlineInfo;

public class Notifications
{
	/**
	 * One logger shared by every instance and by every method in this class.
	 */
	public static Logger log = Logger.getLogger(Notifications.class);
	
	/**
	 * These Shark and database handles are filled only by the constructor. If one lookup there
	 * throws, the handles after it stay null and the failure is only logged.
	 */
	private DBManagement dbManagement;
	private AdminMisc adminMisc;
	private UserGroupAdministration userGroupAdministration;
	private DeadlineAdministration deadlineAdministration;
	private UsersManagement usersManagement;

	/**
	 * The system link is prepared once per instance and passed to `prepareTaskContent` for every
	 * mail this instance builds.
	 */
	private String sHttpSystemLink;
	
	/**
	 * Holds the last condition type set by `process` ("create", "start" or "end") or by
	 * `processDeadline` ("deadline"). It is read when `EmailClient` is constructed. It is null
	 * until one of those setters runs.
	 */
	private String notifConditionType;
	
	/**
	 * Optional participant list supplied through the setter and stored by reference. When it is
	 * non-empty, the "participant" and "participanthigherposition" recipient types use it instead
	 * of the assignment tables. With "own tasks only" it is merged into the performer filter, and
	 * it is also passed to `prepareTaskContent`.
	 */
	private ArrayList<String> recipientUserIds;
	
	// SystemPropertiesHelper obtained from the Spring context
	private SystemPropertiesHelper systemPropertiesHelper = (SystemPropertiesHelper) SpringContext.getBean(SystemPropertiesHelper.class);
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	public Notifications()
	{
		// Field initialisers run before this body, so `systemPropertiesHelper` is already
		// available at the link step. Any exception is only logged, which leaves the object partly
		// initialised rather than failing its construction.
		try
		{
			this.dbManagement = new DBManagement();
			
			Shark shark = Shark.getInstance();
			this.adminMisc = shark.getAdminInterface().getAdminMisc();
			this.userGroupAdministration = shark.getAdminInterface().getUserGroupAdministration();
			this.usersManagement = new UsersManagement();
			this.deadlineAdministration = shark.getAdminInterface().getDeadlineAdministration();

			// This step runs last, so any earlier failure in the block leaves the link null.
			sHttpSystemLink = systemPropertiesHelper.prepareHttpLinkParameter();
		}
		catch (Exception e)
		{
			log.error(e.getMessage(),e);
			
		}
	}//public Notifications() 
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	public static HashMap<String, Calendar> getHoliday(int year)  
    {
		// Pure delegation. The map of holiday names to dates for the given year comes entirely
		// from FreeDaysHelper.
		return FreeDaysHelper.getHoliday(year);
    } 

	///////////////////////////////////////////////////////////////////////////////////////////////
	public static Calendar getHolidayDate(int pr,int kt,int year)
    {
		// The three arguments are passed unchanged to FreeDaysHelper.getHolidayDate.
		return FreeDaysHelper.getHolidayDate(pr,kt,year);
    }
	
	///////////////////////////////////////////////////////////////////////////////////////////////
    // Dni robocze z uwzglednieniem swiat i dni wolnych - metoda z FreeDaysHelper
    public long getWorkingDays(long startTime,long endTime)
    {  
    	
    	return FreeDaysHelper.getWorkingDays(startTime,endTime);
    	
    	
    }

	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// metoda z FreeDaysHelper
    public long getFreeDayCnt(long startTime,long endTime)
    {  
    	return FreeDaysHelper.getFreeDayCnt(startTime,endTime);        
    }
	
    ///////////////////////////////////////////////////////////////////////////////////////////////
	//Funkcja wysyla mail powiadomieniowy 
	//notificationTemplatePath - sciezka do szablonu, ktory jest uzywany w powiadomieniu e-mail
	//notificationRecipientUserIds - uzytkownicy, ktorym wysylane jest powiadomienie email
	private void sendEmail(String processId,String activityId,String notificationTemplatePath,String notificationSubject,String notificationRecipientUserIds,long lDeadlineDelay,ArrayList<String> alTaskUsers)
	{
		
		// Wraps the transactional overload in its own transaction. On success it commits. On any
		// exception it logs, empties Shark caches, rolls back, and does not rethrow, so the caller
		// cannot tell that sending failed.
		SharkTransaction sharkTransaction = null;
		
		try
		{
			sharkTransaction = Shark.getInstance().createTransaction();
			
			// Null definition ids and a null activity name make the core overload look them up.
			// The non-delayed form sends the mails before this commit.
			sendEmail(sharkTransaction, processId, activityId, null, null, null, notificationTemplatePath, notificationSubject, notificationRecipientUserIds, lDeadlineDelay, alTaskUsers);
			
			sharkTransaction.commit();

			
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
			
			if(sharkTransaction!=null)
			{
				try
				{
					// Caches are emptied before rollback, the same order every transaction wrapper
					// in this class uses. A failure in either step is logged and swallowed.
					Shark.getInstance().emptyCaches(sharkTransaction);
					sharkTransaction.rollback();
				}
				catch(TransactionException te)
				{
					log.error(te.getMessage(),te);
					
				}
			}//if(sharkTransaction!=null)
		}
		finally
		{
			if(sharkTransaction!=null)
			{
				// The transaction is cleared whether it was committed or rolled back.
				SharkFunctions.ClearSharkTransaction(sharkTransaction);
			}
		}
		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//Funkcja wysyla mail powiadomieniowy 
	//notificationTemplatePath - sciezka do szablonu, ktory jest uzywany w powiadomieniu e-mail
	//notificationRecipientUserIds - uzytkownicy, ktorym wysylane jest powiadomienie email
	private void sendEmail(String processId, String activityId, String notificationTemplatePath, String notificationSubject, String notificationRecipientUserIds) {
		// Same open, commit and roll-back pattern as the overload above, but it reports a deadline
		// delay of 0 and no task users.
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			// The 0 delay reaches `prepareTaskContent` as the text "0".
			sendEmail(sharkTransaction, processId, activityId, null, null, null, notificationTemplatePath, notificationSubject, notificationRecipientUserIds, 0, null);
			sharkTransaction.commit();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			if (sharkTransaction != null) {
				try {
					Shark.getInstance().emptyCaches(sharkTransaction);
					sharkTransaction.rollback();
				}
				catch(TransactionException te) {
					log.error(te.getMessage(),te);
				}
			}
		}
		finally {
			if(sharkTransaction!=null) {
				SharkFunctions.ClearSharkTransaction(sharkTransaction);
			}
		}
	}
	
	/**
	 * Convenience overload for event notifications. It fixes `delayed` to false, so the mails go
	 * out before the caller's transaction commits.
	 */
	private void sendEmail(SharkTransaction sharkTransaction, String processId, String activityId, String processDefId, String activityDefId, String activityName, String notificationTemplatePath,String notificationSubject, String notificationRecipientUserIds) throws BaseException, ConnectFailed, NotConnected {
		sendEmail(sharkTransaction, processId, activityId, processDefId,
				activityDefId, activityName, notificationTemplatePath,
				notificationSubject, notificationRecipientUserIds, false);
	}
	
	/**
	 * Fills a zero deadline delay and no task users, and passes the `delayed` choice through to
	 * the core overload.
	 */
	private void sendEmail(SharkTransaction sharkTransaction,
			String processId, String activityId, String processDefId, String activityDefId,
			String activityName, String notificationTemplatePath, String notificationSubject,
			String notificationRecipientUserIds, boolean delayed) throws BaseException, ConnectFailed, NotConnected {

		sendEmail(sharkTransaction, processId, activityId, processDefId,
				activityDefId, activityName, notificationTemplatePath,
				notificationSubject, notificationRecipientUserIds, 0L,
				null, delayed);
	}

	/**
	 * Keeps the deadline delay but always sends immediately. The activity branch of
	 * `processDeadline` uses this form.
	 */
	private void sendEmail(SharkTransaction sharkTransaction, String processId, String activityId, String processDefId, String activityDefId, String activityName, String notificationTemplatePath,String notificationSubject, String notificationRecipientUserIds,long lDeadlineDelay,ArrayList<String> alTaskUsers) throws BaseException, ConnectFailed, NotConnected
	{
		sendEmail(sharkTransaction, processId, activityId, processDefId, activityDefId, activityName, notificationTemplatePath, notificationSubject, notificationRecipientUserIds, lDeadlineDelay, alTaskUsers, false);
	}
	
	/**
	 * Core of the send chain. It fills missing definition ids and the activity name from Shark. It
	 * then maps the semicolon list to addresses and locales, builds the content once, and sends
	 * either now or after the transaction commits. Lookup exceptions from Shark propagate to the
	 * caller.
	 */
	private void sendEmail(SharkTransaction sharkTransaction, String processId, String activityId, String processDefId, String activityDefId, String activityName, String notificationTemplatePath,String notificationSubject, String notificationRecipientUserIds,long lDeadlineDelay,ArrayList<String> alTaskUsers, boolean delay) throws BaseException, ConnectFailed, NotConnected
	{
		DBManagement dbManagement = new DBManagement();
		
		///////////////////////////////////////////////////////////
		if(Tools.isNullOrEmpty(processDefId)) {
			// The process definition is looked up only when the caller did not pass it. Event
			// callers often already know it.
			processDefId = SharkFunctions.getProcessDefId(sharkTransaction, processId);
		}
		
		// The process is read inside the caller's transaction. Only its name is used, as the
		// fallback for the translated process name.
		WfProcess oProcess = SharkUtils.getExecutionAdministration().getProcess(sharkTransaction, processId);
		
		
		WfActivity activity = null;
		// Activity lookups happen only for a non-empty activity id. The activity name is fetched
		// only when none was given, because below it merely decides whether the translated name is
		// used.
		if(activityId!=null && activityId.length()>0)
		{
			if(Tools.isNullOrEmpty(activityDefId)) {
				activityDefId = SharkFunctions.getActivityDefId(sharkTransaction, processId, activityId);
			}
			
			if(Tools.isNullOrEmpty(activityName)) {
				activity = SharkUtils.getExecutionAdministration().getActivity(sharkTransaction, processId, activityId);
				activityName = activity.name(sharkTransaction);
			}
		}
		else
		{
			// Normalised to "" so the later `isEmpty` test skips activity timestamps for
			// process-level notifications.
			activityId = "";
		}
		///////////////////////////////////////////////////////////
		List<EmailRecipient> recipentsEmail = new ArrayList<>();
		// Distinct locales of all accepted recipients, handed to `EmailClient` together with the
		// single notification locale.
		Set<Locale> userLocales = new HashSet<>();
		// Becomes the locale of the first recipient whose address lookup did not throw, even if
		// that address turns out empty. For example, with "a;b" where a's lookup throws, b's
		// locale is used.
		Locale notificationLocale = null;
		
		UserSettingsService settingsService = ServiceFactory.getUserSettingsService();
		
		// Callers in this class pass only non-empty strings here. "a;;b" yields an empty middle
		// entry that is logged and skipped, while trailing separators are dropped by `split`.
		String[] aUserId = notificationRecipientUserIds.split(";");
	    
		for (int k=0; k<aUserId.length; k++)
		{
			log.debug("Get Email for user:"+aUserId[k]);
			if (aUserId[k] != null && aUserId[k].compareToIgnoreCase("") != 0){
				
				// A case-insensitive "off" EMAILS setting skips the user completely, so that
				// user's locale does not count for the notification locale either.
				String result = settingsService.getSetting(aUserId[k], UserSettingsService.UserSetting.EMAILS);
				if(result != null && result.equalsIgnoreCase("off")){						
					log.info("***###***###*** Uzytkownik: " + aUserId[k] + " ma wylaczone powiadomienia mailowe ***###***###***");
					continue;
				}					
				
				String email = "";
				// A failed lookup is logged, leaves the address as "", and so the user is skipped
				// by the blank check below.
				try {
					email = userGroupAdministration.getUserEMailAddress(aUserId[k]);
					if(notificationLocale == null) {
						notificationLocale = settingsService.getUserLocale(aUserId[k]); // Pierwszy dostępny jezyk
					}
				}
				catch(Exception e){
					log.warn("Nie można było znaleźć adresu email uzytkownika " + aUserId[k]);
					log.warn(e.getLocalizedMessage());
				} 
				
	        	// Blank or whitespace-only addresses are skipped. Each accepted recipient keeps
	        	// its own locale for the actual send.
	        	if (email != null && email.trim().compareTo("") != 0)
	        	{
	        		Locale userLocale = settingsService.getUserLocale(aUserId[k]);
	        		recipentsEmail.add(new EmailRecipient(email, userLocale));
	        		userLocales.add(userLocale);
	        	} else {
	        		log.info("***###***###*** Brak adresu email dla uzytkownika: " + aUserId[k] + " ***###***###***");
	        	}
			}
			else
			{
				log.info("***###***###*** Brak uzytkownika: " + aUserId[k] + " ***###***###***");
			}
		}//for (int k=0;k<aUserId.length;k++)
		
		// Falls back to the JVM default locale when no recipient qualified, for example when every
		// user has mail switched off. The mail is still prepared, but nothing is sent because the
		// recipient list is empty.
		if(notificationLocale == null) {
			notificationLocale = Locale.getDefault();
		}
		
		// Texts are resolved in the notification locale. The package id is needed to build XPDL
		// translation keys for the process and the activity.
		I18Nxpdl xpdl = new I18Nxpdl(notificationLocale);
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
		String processName = Tools.getProcessName(xpdl, oProcess.name(sharkTransaction), processDefId);
		
		// A non-empty name only triggers the lookup; the text actually used comes from the XPDL
		// key for package, process and activity definition. A null or empty name becomes "".
		if (!StringUtils.isEmpty(activityName)){
			activityName = xpdl.getString(XpdlKey.forPackage(packageId)
					.forProcess(processDefId)
					.forActivity(activityDefId)
					.getKey());
		} else {
			activityName = "";
		}
		// The current `notifConditionType` field goes into the client, which is why `process` and
		// `processDeadline` assign it before calling here.
		EmailClient emClient = new EmailClient(
				processDefId, activityDefId, notifConditionType, notificationTemplatePath,
				notificationSubject, notificationLocale, userLocales, processId, processName, activityId, null);

		emClient.setoMessage(new I18N(notificationLocale));
		
		SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_ONLYDATEFORMAT);
		SimpleDateFormat sdftime = new SimpleDateFormat(DBManagement.CONST_SHORTTIMEFORMAT);

        // The process creation time in milliseconds is rendered with the date-only and short-time
        // formats from DBManagement.
        Date processStart = new Date(adminMisc.getProcessCreatedTime(sharkTransaction, processId));
        String processStartDay = sdf.format(processStart);
		String processStartTime = sdftime.format(processStart);
		String activityStartDay = "";
		String activityStartTime = "";
        // Activity start day and time stay "" for process-level notifications.
        if(!activityId.isEmpty()) {
            Date activityStart = new Date(adminMisc.getActivityCreatedTime(sharkTransaction, processId, activityId));
		    activityStartDay = sdf.format(activityStart);
		    activityStartTime = sdftime.format(activityStart);
		}

		// The delay is appended as plain decimal text, so 108000000 ms becomes "108000000". The
		// last argument is the `recipientUserIds` field, not the resolved address list.
		emClient.prepareTaskContent(sharkTransaction, sHttpSystemLink, processId, activityId, 
				processName, processStartDay, processStartTime, activityName, activityStartDay, activityStartTime,
				lDeadlineDelay+"",recipientUserIds);
		
		// Deferred sending requires the transaction to be an ExtendedSharkTransaction; any other
		// type fails the cast. The callback fires only after commit, so a rollback sends nothing.
		if (delay) {
			ExtendedSharkTransaction transaction = (ExtendedSharkTransaction) sharkTransaction;
			transaction.addTransactionSynchronization(new SharkTransactionSynchronizationAdapter() {

				@Override
				public void afterCommit() {
					for(EmailRecipient email : recipentsEmail) {
						emClient.SendEmail(email.getEmail(), email.getLocale());
					}
				}	
			});
		} else {
			// Immediate sending happens inside the open transaction. Mails already sent stay sent
			// even if the caller later rolls back.
			for(EmailRecipient email : recipentsEmail) {
				emClient.SendEmail(email.getEmail(), email.getLocale());
			}
		}
		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//Pobiera odbiorcow dla definicji powiadomienia w zaleznosci od przypisanych operacji
	private String getNotificationRecipients(SharkTransaction sharkTransaction,String notificationDefId,String processId,String activityId)
	{
		// Collects included and excluded users separately for every recipient row of the
		// definition. It then applies the "own tasks only" performer filter, removes excluded
		// users and duplicates, and joins the rest with ";". It returns "" when everything is
		// filtered out. It returns null when the definition has no recipient rows or any step
		// throws, and callers treat both outcomes as "no recipients".
		log.debug("****************************** Notifications.getNotificationRecipients("+notificationDefId+") ********************");
		
		ArrayList<String> alUserList = new ArrayList<String>();
		// Exclusion is applied at the end, so an excluded user is removed no matter which row
		// added them or in what order the rows come.
		ArrayList<String> alUserListExcluded = new ArrayList<String>();		//lista z wykluczonymi uzytkownikami 
		PositionFinder ps = FinderFactory.getPositionFinder();
		try
		{		
			String processDefId = "";
			
			// Normalised to "" so the participant branches can test it with `trim` without a null
			// check.
			if(activityId==null || activityId.length()<=0)
			{
				activityId = "";
			}
			// With a process id, the definition's process is taken from its first process/activity
			// link. If there are no links, `get(0)` throws and the method returns null through the
			// catch. `processDefId` feeds the process-wide participant lookups.
			if(processId != null && processId.length()>0)
			{
				ArrayList<NotificationProcActTable> arrayList = dbManagement.getNotificationProcActByNotificationDefId(notificationDefId);
				processDefId = arrayList.get(0).getProcessDefId();
				
			}
			else
			{
				processId = "";
			}
			log.debug("processId: "+processId+" activityId: "+activityId);
			// Read here only for its "own tasks only" flag, applied after all rows are collected.
			NotificationDefTable oNotificationDefTable = dbManagement.getNotificationDefById(notificationDefId);
			ArrayList<NotificationRecipientTable> alNotificationRecipientTable = dbManagement.getNotificationRecipientByNotificationDefId(notificationDefId);
			if(alNotificationRecipientTable!=null && alNotificationRecipientTable.size()>0)
			{
				for(int i=0;i<alNotificationRecipientTable.size();i++)
				{
					NotificationRecipientTable oNotificationRecipientTable = alNotificationRecipientTable.get(i);
					String sNotificationRecipientTableId = oNotificationRecipientTable.getId().toString();
					String sNotificationRecipientTableRecipientType = oNotificationRecipientTable.getRecipientType();
					String sNotificationRecipientTableRecipientVal = oNotificationRecipientTable.getRecipientVal();
					
					// A missing recipient value becomes "", which the existence checks below then
					// reject.
					if(sNotificationRecipientTableRecipientVal==null)sNotificationRecipientTableRecipientVal="";
					
					String sNotificationRecipientExcluded = oNotificationRecipientTable.getRecipientExcluded();
					// The excluded flag is stored as text. Null counts as "false", and only a
					// case-insensitive "true" moves users to the excluded list.
					if(sNotificationRecipientExcluded == null){ sNotificationRecipientExcluded = "false";};
					
					log.debug("************ Parametry odbiorc(y/ow) powiadomienia - id: "+sNotificationRecipientTableId+" typ: "+sNotificationRecipientTableRecipientType+" wartosc: "+sNotificationRecipientTableRecipientVal+" excluded: "+sNotificationRecipientExcluded+"*********");
									
					// The type is compared case-sensitively. A null type throws, and through the
					// catch makes the whole call return null.
					if(sNotificationRecipientTableRecipientType.compareTo("user")==0)
					{
						// For the "user" type the value is a single user name, kept only if Shark
						// knows the user.
						boolean bUserExist = userGroupAdministration.doesUserExist(sNotificationRecipientTableRecipientVal);
						if(bUserExist==true)
						{
							if(sNotificationRecipientExcluded.compareToIgnoreCase("true") == 0){
								alUserListExcluded.add(sNotificationRecipientTableRecipientVal);
							} else {
								alUserList.add(sNotificationRecipientTableRecipientVal);
							}
							
							log.debug("*** userName: "+sNotificationRecipientTableRecipientVal+"***");
						}
						else
						{
							log.debug("Nieprawidlowy odbiorca: "+sNotificationRecipientTableRecipientVal+" dla powiadomienia o id: "+notificationDefId);
						}
					}
					else if (sNotificationRecipientTableRecipientType.equals("userVariable")) {
						// For "userVariable" the value names a workflow variable that holds
						// semicolon-separated user names. Reading it needs a process id.
						if (StringUtils.isBlank(processId)) {
							log.debug("Odbiorca " + sNotificationRecipientTableRecipientType + " nie może zostać odczytany ponieważ zdarzenie nie zawiera identyfikatora procesu");
						} else {
							// The activity context is used when it contains the variable,
							// otherwise the process context. A missing variable becomes "". A
							// non-String value fails the cast and ends the call with null.
							String sNotificationRecipientTableRecipientVal2 = (String) getContext(processId, activityId, sNotificationRecipientTableRecipientVal).get(sNotificationRecipientTableRecipientVal);
							
							if (sNotificationRecipientTableRecipientVal2 == null) {
								sNotificationRecipientTableRecipientVal2="";
							}
							
							String[] sNotificationRecipientTableRecipientVal3 = sNotificationRecipientTableRecipientVal2.split(";");
							
							for (String user : sNotificationRecipientTableRecipientVal3) {
								// Each name read from the variable is checked separately. For
								// example, "u1;nobody" keeps u1 and logs nobody.
								if(userGroupAdministration.doesUserExist(user)) {
									if(sNotificationRecipientExcluded.compareToIgnoreCase("true") == 0){
										alUserListExcluded.add(user);
									} else {
										alUserList.add(user);
									}
									
									log.debug("*** userName: " + user + "***");
								} else {
									log.debug("Nieprawidlowy odbiorca: "+sNotificationRecipientTableRecipientVal2+" odczytany ze zmiennej "+ sNotificationRecipientTableRecipientVal +"dla powiadomienia o id: "+notificationDefId);
								}
							}
						}
					}
					else if(sNotificationRecipientTableRecipientType.compareTo("group")==0)
					{
						// For "group" every member of an existing group is added, with the row's
						// excluded flag applied to all of them.
						boolean bGroupExist = userGroupAdministration.doesGroupExist(sNotificationRecipientTableRecipientVal);
						if(bGroupExist==true)
						{
							String sUserNames[] = userGroupAdministration.getAllUsers(sNotificationRecipientTableRecipientVal);
							if(sUserNames!=null && sUserNames.length>0)
							{
								for(int k=0;k<sUserNames.length;k++)
								{
									if(sNotificationRecipientExcluded.compareToIgnoreCase("true") == 0){
										alUserListExcluded.add(sUserNames[k]);
									} else {
										alUserList.add(sUserNames[k]);
									}
									
									log.debug("*** userName: "+sUserNames[k]+"***");
								}
							}
							else
							{
								log.debug("Brak uzytkownikow w grupie: "+sNotificationRecipientTableRecipientVal+" dla powiadomienia o id: "+notificationDefId);
							}
						}
						else
						{
							log.debug("Nieprawidlowa grupa odbiorcow: "+sNotificationRecipientTableRecipientVal+" dla powiadomienia o id: "+notificationDefId);
						}
					}
					else if(sNotificationRecipientTableRecipientType.compareTo("position")==0)
					{
						// Positions are found by name with their user fetched. Vacant positions
						// are logged and skipped.
						List<Position> listPositionUser = ps.findByName(sNotificationRecipientTableRecipientVal, new String[] {"user"});
						
						for (Position p : listPositionUser){
							if(p.getUser() != null) {
								if(sNotificationRecipientExcluded.compareToIgnoreCase("true") == 0){
									alUserListExcluded.add(p.getUser().getUserName());
								} else {
									alUserList.add(p.getUser().getUserName());
								}
								
								log.debug("*** userName: "+p.getUser().getUserName()+"***");
							} else {
								log.debug("Brak uzytkownika na stanowisku o id: "+ p.getId() +" dla powiadomienia o id: "+notificationDefId);
							}
						}
						
					}
					else if(sNotificationRecipientTableRecipientType.compareTo("participant")==0)
					{
						// Participant sources are tried in order: the `recipientUserIds` field
						// when non-empty, then users assigned to the activity, then every user for
						// the process definition.
						if(recipientUserIds!=null && recipientUserIds.size()>0)
						{
							for(int k=0;k<recipientUserIds.size();k++)
							{
								if(sNotificationRecipientExcluded.compareToIgnoreCase("true") == 0){
									alUserListExcluded.add(recipientUserIds.get(k));
								} else {
									alUserList.add(recipientUserIds.get(k));
								}
								
								log.debug("*** userName: "+recipientUserIds.get(k)+"***");
							}
						}
						else if(processId.trim().compareTo("")!=0 && activityId.trim().compareTo("")!=0)
						{
							ArrayList<String> alUserIds = dbManagement.GetAllUserForActivity(processId,activityId);
							for(int k=0;k<alUserIds.size();k++)
							{
								if(sNotificationRecipientExcluded.compareToIgnoreCase("true") == 0){
									alUserListExcluded.add(alUserIds.get(k));
								} else {
									alUserList.add(alUserIds.get(k));
								}
								
								log.debug("*** userName: "+alUserIds.get(k)+"***");
							}
						}
						else if(processId.trim().compareTo("")!=0)
						{
							// Uses the definition id taken from the first process/activity link
							// above.
							ArrayList<String> alUserIds = usersManagement.GetAllUsersForProcess(processDefId);

							for(int k=0;k<alUserIds.size();k++)
							{
								if(sNotificationRecipientExcluded.compareToIgnoreCase("true") == 0){
									alUserListExcluded.add(alUserIds.get(k));
								} else {
									alUserList.add(alUserIds.get(k));
								}
								
								log.debug("*** userName: "+alUserIds.get(k)+"***");
							}
						}
						else
						{
							log.debug("Brak processId i/lub activityId");
						}
						
					}
					else if(sNotificationRecipientTableRecipientType.compareTo("participanthigherposition")==0)
					{
						// Same source order as "participant", but each source user is replaced by
						// the user on the higher position of each of their positions. A user
						// holding two positions can add two superiors, and positions without a
						// higher position or its user add nobody.
						if(recipientUserIds!=null && recipientUserIds.size()>0)
						{	
													
							for(int k=0;k<recipientUserIds.size();k++)
							{								
								List<Position> alUserPosition = ps.findByUserName(recipientUserIds.get(k), new String[] {"higherPosition", "higherPosition.user"});
								
															
								for(int z=0;z<alUserPosition.size();z++)
								{
									Position p = alUserPosition.get(z);
									
									if(p.getHigherPosition()!= null && 
											p.getHigherPosition().getUser() != null){
									
										log.debug("*** userName: "+p.getHigherPosition().getUser().getUserName()+"***");
										
										if(sNotificationRecipientExcluded.compareToIgnoreCase("true") == 0){
											alUserListExcluded.add(p.getHigherPosition().getUser().getUserName());
										} else {
											alUserList.add(p.getHigherPosition().getUser().getUserName());
										}
										
									}
								}
							}
						}
						else if(processId.trim().compareTo("")!=0 && activityId.trim().compareTo("")!=0)
						{
							ArrayList<String> alUserIds = dbManagement.GetAllUserForActivity(processId,activityId);
							for(int k=0;k<alUserIds.size();k++)
							{
								
								List<Position> alUserPosition = ps.findByUserName(alUserIds.get(k), new String[] {"higherPosition", "higherPosition.user"});
								
								for(int z=0;z<alUserPosition.size();z++)
								{
									Position p = alUserPosition.get(z);
									
									if(p.getHigherPosition()!= null && 
											p.getHigherPosition().getUser() != null){
									
										log.debug("*** userName: "+p.getHigherPosition().getUser().getUserName()+"***");
										
										if(sNotificationRecipientExcluded.compareToIgnoreCase("true") == 0){
											alUserListExcluded.add(p.getHigherPosition().getUser().getUserName());
										} else {
											alUserList.add(p.getHigherPosition().getUser().getUserName());
										}
										
									}
								}
							}
						}
						else if(processId.trim().compareTo("")!=0)
						{
							ArrayList<String> alUserIds = usersManagement.GetAllUsersForProcess(processDefId);
							
							for(int k=0;k<alUserIds.size();k++)
							{
								
								List<Position> alUserPosition = ps.findByUserName(alUserIds.get(k), new String[] {"higherPosition", "higherPosition.user"});
								
								for(int z=0;z<alUserPosition.size();z++)
								{
									Position p = alUserPosition.get(z);
									
									if(p.getHigherPosition()!= null && 
											p.getHigherPosition().getUser() != null){
									
										log.debug("*** userName: "+p.getHigherPosition().getUser().getUserName()+"***");
										
										if(sNotificationRecipientExcluded.compareToIgnoreCase("true") == 0){
											alUserListExcluded.add(p.getHigherPosition().getUser().getUserName());
										} else {
											alUserList.add(p.getHigherPosition().getUser().getUserName());
										}
									}
								}
							}
						}
						else
						{
							log.debug("Brak processId i/lub activityId");
						}
						
					}
					else if(sNotificationRecipientTableRecipientType.compareTo("allparticipants")==0)
					{
						//Wszyscy - to przypadek, ktory jest juz obsluzony, bo nie nalezy ich dodawac do listy
						//Na liscie maja byc tylko ci uzytkownicy do kotrych ma byc wyslane powiadomienie
					}
					else
					{
						// Unknown types are logged and ignored, without affecting the other rows.
						log.debug("Brak typu dla odbiorcy(NotificationRecipientTable) o id: "+sNotificationRecipientTableId);
					}
					
				}//for(int i=0;i<alNotificationRecipientTable.size();i++)
			
				// A null performer list means no performer filter is applied below.
				ArrayList<String> performers = null;
				// The flag is a Boolean that may be null; only an explicit true turns the filter
				// on.
				if (oNotificationDefTable.getRecipientPerformer() != null && oNotificationDefTable.getRecipientPerformer() == true) {
					log.debug("Zaznaczona opcja 'Tylko własne zadania'");
					
					// An activity notification filters on users assigned to that activity; a
					// process notification filters on all users of the process definition.
					if (!Tools.isNullOrEmpty(activityId)) {
						performers = dbManagement.GetAllUserForActivity(processId, activityId);
						log.debug("performers from assignmentstable activityId = " + activityId + " - count: " + performers.size() + " [" + String.join(", ", performers) + "]");
					} else {
						performers = usersManagement.GetAllUsersForProcess(processDefId);
						log.debug("performers from process - count: " + performers.size() + " [" + String.join(", ", performers) + "]");						
					}
					
					// Field participants also count as performers. When the lookup gave a list,
					// they are appended to it; otherwise the field list itself is used.
					if (this.recipientUserIds != null) {
						log.debug("recipientUserIds: [" + String.join(", ", this.recipientUserIds) + "]");
						if (performers != null) {
							performers.addAll(this.recipientUserIds);
						} else {
							performers = this.recipientUserIds;
						}
					}
	
					// The filter at the end ignores an empty performer list, so this clear is what
					// makes "no performers" mean "no recipients".
					if (performers.size() == 0) {
						alUserList.clear();
						log.debug("performers empty. Clear alUserList");
					}
				}
				
				/* Lista finalnych odbiorców nie uwzględnia odbiorców wykluczonych, powtórzeń
				 * ani osób spoza niepustej listy wykonawców
				 */
				List<String> users = new ArrayList<>();
				// Example: included [a, b, a, c], excluded [b] and performers [a, c, d] give [a,
				// c].
				for (int i = 0; i < alUserList.size(); i++) {
					if (alUserListExcluded.contains(alUserList.get(i))) continue;
					if (users.contains(alUserList.get(i))) continue;
					if (performers != null && !performers.isEmpty() && !performers.contains(alUserList.get(i))) continue;
					users.add(alUserList.get(i));
				}
				// [a, c] joins to "a;c"; an empty list joins to "".
				String semicolonSeperatedUsers = users.stream().collect(Collectors.joining(";"));
				log.debug("*** Notifications.getNotificationRecipients("+notificationDefId+") RETURNS: "+semicolonSeperatedUsers+" ***");
				return semicolonSeperatedUsers;
			}//if(alNotificationRecipientTable!=null && alNotificationRecipientTable.size()>0)
			else
			{
				log.debug("Brak odbiorcow dla powiadomienia o id: "+notificationDefId);
			}
		}//try
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
			
		}
		// Reached when there are no recipient rows or after an exception.
		return null;
	}
	
	/**
	 * Returns the process context for a blank activity id. Otherwise it returns the activity
	 * context, falling back to the process context when the activity context lacks the requested
	 * variable.
	 */
	private Map<String,Object> getContext(String processId, String activityId, String requiredValue) { 
		
		ProcessService processService = ServiceFactory.getProcessService();
		ActivityService activityService = ServiceFactory.getActivityService();
		
		if(StringUtils.isBlank(activityId)) {
			return processService.getProcessContext(processId);
		} else {
			Map<String,Object> context = activityService.getActivityContext(processId, activityId);
			if(!context.containsKey(requiredValue)) {
				context = processService.getProcessContext(processId);
			}
			
			return context;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	public void create(String processId,String activityId)
	{
		// Runs the three-argument `create` in its own transaction, committing on success and
		// otherwise logging, emptying caches and rolling back without rethrowing.
		SharkTransaction sharkTransaction = null;
		
		try
		{
			sharkTransaction = Shark.getInstance().createTransaction();
			
			create(sharkTransaction, processId, activityId);
			
			sharkTransaction.commit();
			
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
			
			if(sharkTransaction!=null)
			{
				try
				{
					Shark.getInstance().emptyCaches(sharkTransaction);
					sharkTransaction.rollback();
				}
				catch(TransactionException te)
				{
					log.error(te.getMessage(),te);
					
				}
			}//if(sharkTransaction!=null)
		}
		finally
		{
			if(sharkTransaction!=null)
			{
				SharkFunctions.ClearSharkTransaction(sharkTransaction);
			}
		}
		
	}//public void create(String processId,String activityId)
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//Wywolywane przy tworzeniu procesu
	public void create(SharkTransaction sharkTransaction,String processId,String activityId,String processDefId,String activityDefId) throws BaseException	
	{
		// Finds the notification definitions for the process and activity definition pair and
		// inserts one pending row per definition. Recipients are left empty because they are
		// resolved only at send time. Each insert has its own try, so one failing definition does
		// not stop the rest.
		log.debug("****************************** Notifications.create(SharkTransaction sharkTransaction, String processId, String activityId, String processDefId, String activityDefId) ********************");
		
		if(Tools.isNullOrEmpty(processDefId)) {
			processDefId = SharkFunctions.getProcessDefId(sharkTransaction, processId);
		}
		ArrayList<NotificationDefTable> alNotificationDefTable = null;
		if(activityId!=null && activityId.length()>0){
			if(Tools.isNullOrEmpty(activityDefId)) {
				activityDefId = SharkFunctions.getActivityDefId(sharkTransaction, processId, activityId);
			}
			// With an activity id, the activity definition id is resolved when missing, so
			// activity-level definitions are found.
			alNotificationDefTable = dbManagement.getNotificationDefByProcessDefIdAndActivityDefId(processDefId,activityDefId);}
		else{
			activityId = "";
			// Without an activity id, `activityDefId` is passed as received, which is null when
			// called through the three-argument overload.
			alNotificationDefTable = dbManagement.getNotificationDefByProcessDefIdAndActivityDefId(processDefId,activityDefId);
		}
		log.debug("processId: "+processId+" activityId: "+activityId);
		if(alNotificationDefTable!=null && alNotificationDefTable.size()>0)
		{
			//Dla kazdej definicji powiadomienia dopisywane jest powiadomienie do bazy
			for(int i=0;i<alNotificationDefTable.size();i++)
			{
				try{
					NotificationDefTable oNotificationDefTable = alNotificationDefTable.get(i);
					String sNotificationDefId = oNotificationDefTable.getId().toString();

					NotificationsTable oNotificationsTable = new NotificationsTable();
					oNotificationsTable.setNotificationDefId(sNotificationDefId);
					oNotificationsTable.setProcessId(processId);
					oNotificationsTable.setActivityId(activityId);
					oNotificationsTable.setRecipientUserIds("");
					// The id returned by `addNotification` is used only in the log line.
					long lNotificationDefId = dbManagement.addNotification(oNotificationsTable);
					log.info("Utworzono powiadomienie o id: "+String.valueOf(lNotificationDefId)+" , zadanie: "+activityId+" proces: "+processId);
				}
				catch(Exception ex){
					log.error(ex.getMessage(),ex);
				}
			}//for(int i=0;i<alNotificationDefTable.size();i++)
		}
		else
		{
			log.debug("Brak zefiniowanych powiadomien dla procesu i jego zadan: "+processDefId);
		}
	}//public void create(SharkTransaction sharkTransaction,String processId,String activityId,String processDefId,String activityDefId)

	///////////////////////////////////////////////////////////////////////////////////////////////
	//Wywolywane przy tworzeniu procesu
	public void create(SharkTransaction sharkTransaction,String processId,String activityId) throws BaseException
	{
		// Both definition ids are null, so they are looked up from Shark by the overload.
		create(sharkTransaction, processId, activityId, null, null);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//Procesowanie powiadomien z bazy danych i wysylanie maili
	public void processDeadline()
	{
		// Walks every pending row, each in its own read-only transaction. Only "deadline" rows and
		// "create" rows with a positive day count are considered. Rows whose process or activity
		// is closed or unreadable are deleted. Due rows get recipients resolved, a mail sent, and
		// the row deleted.
		log.debug("****************************** Notifications.processDeadline() ********************");
		ArrayList<NotificationsTable> alNotifications = dbManagement.GetAllNotifications();
		
		SharkTransaction sharkTransaction = null;
		
		for(int i=0;i<alNotifications.size();i++)
		{
			try
			{
				// A new transaction per row means a failure rolls back and skips only that row;
				// the loop then goes on.
				sharkTransaction = Shark.getInstance().createTransaction();

                sharkTransaction.setReadOnly(true);

                NotificationsTable oNotificationsTable = alNotifications.get(i);
				
				String sNotificationDefId = oNotificationsTable.getNotificationDefId();
				String sNotificationTableId = oNotificationsTable.getId().toString();
				
				//Pobranie definicji o powiadomieniu
				NotificationDefTable oNotificationDefTable = dbManagement.getNotificationDefById(sNotificationDefId);

				// Other condition types, such as "start" and "end", do nothing here, but their
				// transaction is still committed.
				boolean bDeadLineTypeNotification = (oNotificationDefTable.getConditionType().compareTo("deadline")==0);
					
				boolean bCreateTypeNotification = (oNotificationDefTable.getConditionType().compareTo("create")==0);

				if(bDeadLineTypeNotification || bCreateTypeNotification)
				{
					String sDeadLineValue = oNotificationDefTable.getConditionVal();
				
					long lDeadLineValue = 0;
					boolean bProcessDeadLine = false;
					// The condition value is a whole number of days. Empty or non-numeric values
					// leave the row unprocessed, the latter with an error logged.
					if(sDeadLineValue!=null && sDeadLineValue.compareToIgnoreCase("")!=0)
					{
						try
						{
							lDeadLineValue = Long.parseLong(sDeadLineValue);
							bProcessDeadLine = true;
						}
						catch(NumberFormatException nfe)
						{
							log.error(nfe.getMessage(),nfe);
							
						}
					}
					// A "create" row with 0 or fewer days is sent at once by `process`, so it is
					// skipped here. A "deadline" row with "0" is still processed.
					if (bCreateTypeNotification && lDeadLineValue<=0) {
						bProcessDeadLine = false;
					}
					String activityId = oNotificationsTable.getActivityId();
					String processId = oNotificationsTable.getProcessId();

					log.debug("*** Deadline - wartosc: "+String.valueOf(lDeadLineValue)+" activityId: "+activityId+" processId: "+processId+"***");

					// States starting with "closed" cover the WfMC closed.completed,
					// closed.terminated and closed.aborted states. Such rows are deleted, and so
					// are rows whose lookup throws.
					if(activityId!=null && activityId.trim().compareTo("")!=0)
					{
						try
						{
							WfActivity activity = SharkUtils.getExecutionAdministration().getActivity(sharkTransaction, processId, activityId);
	
							if(activity == null || activity.state(sharkTransaction).startsWith("closed")) {
								bProcessDeadLine = false;
								dbManagement.deleteNotificationsById(sNotificationTableId);
							}
						}
						catch(BaseException be)
						{
							log.warn("Najprawdopodobniej zadanie to zostało usunięte. Usuwamy to powiadomienie z bazy: "+be.getLocalizedMessage(),be);
							
							 bProcessDeadLine = false;
							 dbManagement.deleteNotificationsById(sNotificationTableId);
						}
					}
					else
					{
						try
						{
							WfProcess oProcess = SharkUtils.getExecutionAdministration().getProcess(sharkTransaction, processId);
							if(oProcess == null || oProcess.state(sharkTransaction).startsWith("closed")) {
								bProcessDeadLine = false;
								dbManagement.deleteNotificationsById(sNotificationTableId);
								
							}
						}
						catch(BaseException be)
						{
							log.warn("Najprawdopodobniej proces został usunięty. Usuwamy to powiadomienie z bazy: "+be.getLocalizedMessage(),be);
							
							 bProcessDeadLine = false;
							 dbManagement.deleteNotificationsById(sNotificationTableId);
						}
					}
					
					if(bProcessDeadLine==true)
					{
						// Days to milliseconds: 2 becomes 172800000.
						lDeadLineValue = lDeadLineValue * 24 * 3600 * 1000;
						long currentTime = Calendar.getInstance().getTimeInMillis();
						
						log.debug("*** Wartosc deadline'u(wartosc z def. powiadomienia) w milisekundach: "+String.valueOf(lDeadLineValue)+" ***");
						log.debug("*** Aktualny czas w milisekundach: "+String.valueOf(currentTime)+" human-readable ;) : "+Calendar.getInstance().toString()+" ***");
						
						// Must be set before `sendEmail`, because `EmailClient` reads this field
						// when it is built.
						notifConditionType = "deadline";
						
						if(activityId!=null && activityId.trim().compareTo("")!=0)
						{
							long lActivityCreatedTime = adminMisc.getActivityCreatedTime(sharkTransaction, processId, activityId);
							Calendar calendarTMP = Calendar.getInstance();
				            calendarTMP.setTimeInMillis(lActivityCreatedTime);
				           
							log.debug("*** Data utworzenia zadania: "+String.valueOf(lActivityCreatedTime)+" human-readable ;) : "+calendarTMP.toString()+" ***");

							//Pobieranie deadline'u z XPDL
				            long lMinDeadlineTimeFromXPDL = 0;
				            try {
				            	// Keeps the earliest positive time limit among the activity's XPDL
				            	// deadlines, with 0 meaning none found yet. A lookup failure is
				            	// logged and leaves 0.
				            	DeadlineInfo[] deadlinInfo = deadlineAdministration.getDeadlineInfo(sharkTransaction, processId, activityId);
				            	for (int j = 0; j < deadlinInfo.length; j++) {
				            		if(lMinDeadlineTimeFromXPDL == 0 || deadlinInfo[j].timeLimit < lMinDeadlineTimeFromXPDL){
				            			lMinDeadlineTimeFromXPDL = deadlinInfo[j].timeLimit;
				            		}
								}
				            } catch (BaseException e) {
				            	log.warn(e.getLocalizedMessage(),e);
							}
				            
				            boolean bDelayExceeded = false;
				            long lDelay = 0;
							// For deadline rows with an XPDL limit, the delay is measured from
							// that limit and is due once it reaches the configured days. Example:
							// limit T, 1 day configured, now T+30h gives a delay of 108000000 ≥
							// 86400000, so the mail is sent.
							if (lMinDeadlineTimeFromXPDL > 0 && bDeadLineTypeNotification) {
								lDelay = currentTime - lMinDeadlineTimeFromXPDL;
								bDelayExceeded = lDelay >= lDeadLineValue;
								
								log.debug("*** Opoznienie wykonania zadania na podstawie XPDL: "+String.valueOf(lDelay)+" ***");
							} else{
								// Otherwise the due time is creation plus the configured days,
								// shifted by `calculateDeadLineTime` according to the weekend and
								// holiday flags, and the row is due once now reaches it.
								lDelay = currentTime - Deadlines.calculateDeadLineTime(lActivityCreatedTime, lActivityCreatedTime + lDeadLineValue, oNotificationDefTable.getDontSendOnWeekends(), oNotificationDefTable.getDontSendOnHolidaysAndDaysOff());
								bDelayExceeded = lDelay >= 0;

								log.debug("*** Opoznienie wykonania zadania na podstawie def. powiadomienia: "+String.valueOf(lDelay)+" ***");
							}
							///////////////////////////////////
							
							if(bDelayExceeded) {
								// Recipients are stored on the row before sending. A row with no
								// recipients is deleted without a mail, so it is never retried.
								String recipientUserIds = getNotificationRecipients(sharkTransaction,sNotificationDefId,processId,activityId);
							
								if(recipientUserIds != null && recipientUserIds.length()>0)
								{
									oNotificationsTable.setRecipientUserIds(recipientUserIds);
									dbManagement.changeNotification(oNotificationsTable);
								
									//Wysylanie powiadomienia (maila) do odpowiednich uzytkownikow
									ArrayList<String> alTaskUsers = null;
									String sRecipientUserIds = oNotificationsTable.getRecipientUserIds();
									String sNotificationSubject = oNotificationDefTable.getSubject();
									String sNotificationTemplatePath = oNotificationDefTable.getTemplatePath();
								
									// Sends immediately, so the mails go out even if this row's
									// transaction later rolls back.
									sendEmail(sharkTransaction,processId,activityId,null,null,null,sNotificationTemplatePath,sNotificationSubject,sRecipientUserIds,lDelay,alTaskUsers);

									//Usuniecie powiadomienia z bazy danych
									dbManagement.deleteNotificationsById(sNotificationTableId);
								}//if(recipientUserIds != null && recipientUserIds.length()>0)
								else
								{
									log.warn("Brak odbiorcow dla powiadomienia email o id: "+oNotificationsTable.getId().toString());						
									dbManagement.deleteNotificationsById(sNotificationTableId);

								}
							}
						}
						else //Else dla procesów
						{
							// Process rows never use XPDL deadlines; their due time always comes
							// from the process creation time.
							long lProcessCreatedTime = adminMisc.getProcessCreatedTime(sharkTransaction, processId);
							Calendar calendarTMP = Calendar.getInstance();
				            calendarTMP.setTimeInMillis(lProcessCreatedTime);
							log.debug("*** Data utworzenia procesu: "+String.valueOf(lProcessCreatedTime)+" human-readable ;) : "+calendarTMP.toString()+" ***");

							long lDelay = currentTime - Deadlines.calculateDeadLineTime(lProcessCreatedTime, lProcessCreatedTime + lDeadLineValue, oNotificationDefTable.getDontSendOnWeekends(), oNotificationDefTable.getDontSendOnHolidaysAndDaysOff());
							if(lDelay >= 0) {
								// A null activity id makes the participant types use process-wide
								// users.
								String recipientUserIds = this.getNotificationRecipients(sharkTransaction,sNotificationDefId,processId,null);
							
								if(recipientUserIds != null && recipientUserIds.length()>0)
								{
									oNotificationsTable.setRecipientUserIds(recipientUserIds);
									dbManagement.changeNotification(oNotificationsTable);
								
									//Wysylanie powiadomienia (maila) do odpowiednich uzytkownikow
									String sRecipientUserIds = oNotificationsTable.getRecipientUserIds();
									String sNotificationSubject = oNotificationDefTable.getSubject();
									String sNotificationTemplatePath = oNotificationDefTable.getTemplatePath();
						
									// An empty activity definition id is passed, and the
									// process-level row's activity id is normalised to "" inside
									// `sendEmail`.
									this.sendEmail(sharkTransaction, processId, activityId, null,"", null, sNotificationTemplatePath, sNotificationSubject, sRecipientUserIds, lDelay, null, false);

									//Usuniecie powiadomienia z bazy danych
									dbManagement.deleteNotificationsById(sNotificationTableId);
								}//if(recipientUserIds != null && recipientUserIds.length()>0)
								else
								{
									log.warn("Brak odbiorcow dla powiadomienia email o id: "+oNotificationsTable.getId().toString());						
									dbManagement.deleteNotificationsById(sNotificationTableId);

								}
							}
						}
					}//if(bProcessDeadLine==true)
				}
				
				// Committed for every row, including rows that were skipped or only deleted.
				sharkTransaction.commit();
			}//try
			catch(Exception e)
			{
				// The error is confined to this row; the loop continues with the next one.
				log.error(e.getMessage(),e);
				
				if(sharkTransaction!=null)
				{
					try
					{
						Shark.getInstance().emptyCaches(sharkTransaction);
						sharkTransaction.rollback();
					}
					catch(TransactionException te)
					{
						log.error(te.getMessage(),te);
						
					}
				}//if(sharkTransaction!=null)
			}
			finally
			{
				if(sharkTransaction!=null)
				{
					SharkFunctions.ClearSharkTransaction(sharkTransaction);
				}
			}
		}//for(int i=0;i<alNotifications.size();i++)
	}//public void processDeadline()
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//Procesowanie powiadomien z bazy danych i wysylanie maili	
	public void process(String processId,String activityId, boolean bCreate, boolean bStart, boolean bEnd)	
	{
		// Runs the event handler in its own transaction with ids looked up from Shark, committing
		// on success and otherwise logging, emptying caches and rolling back without rethrowing.
		SharkTransaction sharkTransaction = null;
		
		try
		{
			sharkTransaction = Shark.getInstance().createTransaction();

			process(sharkTransaction, processId, activityId, null,null,null,bCreate, bStart, bEnd);
			
			sharkTransaction.commit();
			
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
			
			if(sharkTransaction!=null)
			{
				try
				{
					Shark.getInstance().emptyCaches(sharkTransaction);
					sharkTransaction.rollback();
				}
				catch(TransactionException te)
				{
					log.error(te.getMessage(),te);
					
				}
			}//if(sharkTransaction!=null)
		}
		finally
		{
			if(sharkTransaction!=null)
			{
				SharkFunctions.ClearSharkTransaction(sharkTransaction);
			}
		}

	}
	
	
	/**
	 * Same as `process`, but the mails are sent only after the caller's transaction commits. This
	 * requires an ExtendedSharkTransaction.
	 */
	public void processDelayed(SharkTransaction sharkTransaction ,String processId,String activityId,String processDefId,String activityDefId,String activityName, boolean bCreate, boolean bStart, boolean bEnd)
	throws BaseException, ConnectFailed, NotConnected
	{
		this.process(sharkTransaction, processId, activityId, processDefId, activityDefId, activityName, bCreate, bStart, bEnd, true);
	}
	
	/**
	 * Same as `process`, but the mails are sent immediately, inside the caller's transaction.
	 */
	public void process(SharkTransaction sharkTransaction ,String processId,String activityId,String processDefId,String activityDefId,String activityName, boolean bCreate, boolean bStart, boolean bEnd)
		throws BaseException, ConnectFailed, NotConnected
	{
		this.process(sharkTransaction, processId, activityId, processDefId, activityDefId, activityName, bCreate, bStart, bEnd, false);
	}
	
	/**
	 * Loads the pending rows of the process and handles those that match the event's activity, or
	 * all of them when no activity is given. Recipients are resolved and stored first. Then a mail
	 * is sent and the row deleted only when the definition's condition type matches a true flag.
	 * Rows that do not match stay pending with their recipients stored.
	 */
	public void process(SharkTransaction sharkTransaction ,String processId,String activityId,String processDefId,String activityDefId,String activityName, boolean bCreate, boolean bStart, boolean bEnd,boolean delayed)	
			throws BaseException, ConnectFailed, NotConnected
	{
		log.debug("****************************** Notifications.process(String processId, String activityId) ********************");
	
		// Without a process id nothing can be matched, so the call returns after a warning.
		if(processId==null || processId.length()<=0)
		{
			log.warn("Brak processId. Nie mozna przetworzyc powiadomienia.");
			return;
		}
		
		if(activityId==null || activityId.length()<=0)
		{
			activityId = "";
		}
		log.debug("processId: "+processId+" activityId: "+activityId);
		
		ArrayList<NotificationsTable> alNotificationsTable = dbManagement.getNotificationsByProcessId(processId);
		
		
		for(int i=0;i<alNotificationsTable.size();i++)
		{
			NotificationsTable oNotificationsTable = alNotificationsTable.get(i);
			String notificationDefId = oNotificationsTable.getNotificationDefId();
			String notificationActivityId = oNotificationsTable.getActivityId();
			String notificationId = oNotificationsTable.getId().toString();
			
			// An empty activity id matches every row of the process, including activity rows.
			// Recipients are still resolved with the event's activity id, not the row's.
			if(activityId.equals("") || activityId.equals(notificationActivityId)) {
				// Runs before the condition check, so every matching row has its recipients stored
				// even when no mail is due now.
				String recipientUserIds = getNotificationRecipients(sharkTransaction,notificationDefId,processId,activityId);
				
				// A row with no recipients stays pending and is only logged.
				if(recipientUserIds != null && recipientUserIds.length()>0)
				{
					oNotificationsTable.setRecipientUserIds(recipientUserIds);
					dbManagement.changeNotification(oNotificationsTable);
					
					String sRecipientUserIds = oNotificationsTable.getRecipientUserIds();
					
					NotificationDefTable oNotificationDefTable = dbManagement.getNotificationDefById(notificationDefId);
					
					String sNotificationConditionType = oNotificationDefTable.getConditionType();
					String sNotificationConditionValue = oNotificationDefTable.getConditionVal();	
					String sNotificationSubject = oNotificationDefTable.getSubject();
					String sNotificationTemplatePath = oNotificationDefTable.getTemplatePath();
					
					// A "create" row with an empty, zero, negative or non-numeric value is sent
					// now. A positive day count such as "3" leaves the row for `processDeadline`.
					if(sNotificationConditionType.compareTo("create")==0 && bCreate) {
						if (Tools.isNullOrEmpty(sNotificationConditionValue)) sNotificationConditionValue = "0";
						try {
							long lTest = Long.parseLong(sNotificationConditionValue);
							if (lTest <= 0L) {
								sNotificationConditionValue = null;
							}
						} catch (NumberFormatException nfe){
							log.error(nfe.getMessage(),nfe);
							sNotificationConditionValue = null;
						}
						
						if (Tools.isNullOrEmpty(sNotificationConditionValue)) {
							notifConditionType = "create";
							sendEmail(sharkTransaction, processId, activityId, processDefId, activityDefId, activityName, sNotificationTemplatePath,sNotificationSubject,sRecipientUserIds, delayed);
							dbManagement.deleteNotificationsById(notificationId);
						}
					}
					else if(sNotificationConditionType.compareTo("start")==0 && bStart) {
						notifConditionType = "start";
						sendEmail(sharkTransaction, processId, activityId, processDefId, activityDefId, activityName, sNotificationTemplatePath,sNotificationSubject,sRecipientUserIds, delayed);
						dbManagement.deleteNotificationsById(notificationId);
					}
					else if(sNotificationConditionType.compareTo("end")== 0 && bEnd) {
						notifConditionType = "end";
						sendEmail(sharkTransaction, processId, activityId, processDefId, activityDefId, activityName, sNotificationTemplatePath,sNotificationSubject,sRecipientUserIds, delayed);
						dbManagement.deleteNotificationsById(notificationId);
					
					}
				}
				else
				{
					log.warn("Brak odbiorcow dla powiadomienia email o id:"+oNotificationsTable.getId().toString());
				}
			} else {
				// Rows bound to other activities of the process are logged and left untouched.
				log.warn("Brak powiadomień dla zadania o id: " + activityId + " , procesId: " + processId);
			}
				
		}//for(int i=0;i<alNotificationsTable.size();i++)
	}
	
	public ArrayList<String> getRecipientUserIds() {
		return recipientUserIds;
	}

	/**
	 * Must be called before `process` or `processDeadline` for the participant types to use this
	 * list. The list is kept by reference, not copied.
	 */
	public void setRecipientUserIds(ArrayList<String> recipientUserIds) {
		this.recipientUserIds = recipientUserIds;
	}
}
