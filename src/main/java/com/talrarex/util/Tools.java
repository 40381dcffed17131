/*
 * Collects static and instance helpers for a workflow and archive application built on the Shark
 * engine. It covers text recoding, SQL where-clause and state-name delegates, deadline and
 * new-task email notifications, file encryption, per-user right maps, activity reassignment, typed
 * conversion of form strings, and document generation from PDF or XML templates. Most static
 * methods are independent entry points. The PDF-template path shares state:
 * AddDocumentFromTemplate fills the instance fields pdfFormFields, sProcessVariablesNames and the
 * two fonts before the private helpers findVariablesInPDF and insertToPDF read them, so one
 * instance must not run two template fills at once. Entry points without a transaction open one,
 * delegate to a transactional overload, commit, and clear it in finally.
 */
package com.talrarex.util;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.EmailNotificationTable;
import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.database.files.FileVersionsManager;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.email.EmailClient;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.PlusReportGenerator.ReportGenerator;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;

public class Tools {
	
	/**
	 * Exposes the same map instance held by MimeTypeResolver, so both names see the same mappings.
	 */
	public static final MimetypesFileTypeMap MIMETYPES_FILE_TYPE_MAP = MimeTypeResolver.MIMETYPES_FILE_TYPE_MAP;

	/**
	 * Transaction context property key read by sendNotifications; when it holds non-blank text,
	 * that single user replaces the assignment list as the recipient.
	 */
	public static final String NEW_NOTIFICATION_USER_PROPERTY = "newUserForNotification";

	/**
	 * Regex alternation for one line break. CRLF is listed first, so it is consumed as a single
	 * separator rather than as CR and then LF. Otherwise it matches any single LF, CR, line
	 * separator, paragraph separator, next-line or form-feed character.
	 */
	public static final String LINE_SEPARATOR_PATTERN = "\r\n|[\n\r\u2028\u2029\u0085\f]";

    HashMap hmProcesses;
	HashMap hmActivities;
	private static final Logger log = LoggerFactory.getLogger(Tools.class);
	
	/**
	 * Names of all AcroForm fields in the template being stamped. Set in AddDocumentFromTemplate
	 * and scanned by findVariablesInPDF, which throws NullPointerException if called before this
	 * is set.
	 */
	private String[] pdfFormFields;
	/**
	 * Names of the process definition's variables, sorted in AddDocumentFromTemplate so variables
	 * are filled in name order.
	 */
	private String[] sProcessVariablesNames;
	
	/**
	 * Fonts applied to filled PDF fields: barcodeFont for field names containing "barcode_",
	 * defaultFont for the rest. Both are public and are overwritten on every template fill.
	 */
	public BaseFont barcodeFont;
	public BaseFont defaultFont;

	/**
	 * Resolved from the Spring context when the class is initialised, so the context must be ready
	 * before Tools is first used. It builds the system link placed in notification emails.
	 */
	private static SystemPropertiesHelper systemPropertiesHelper = SpringContext.getBean(SystemPropertiesHelper.class);


	/**
	 * Thin delegate; the formatting rules live in CoreTools.formatDateString.
	 */
	public static String FormatDateString(String sDate){
		return CoreTools.formatDateString(sDate);
	}

	/**
	 * Passes false as the last DBUtils flag, which this overload does not let callers change.
	 */
	public static String CreatWhereStatement(String sQuerry, String sFieldName, String sValue, boolean bUpperCase) {
		return DBUtils.CreatWhereStatement( sQuerry, sFieldName, sValue, bUpperCase, false );
	}

	/**
	 * Each two-value builder below picks the DBUtils method for its value kind (text, numeric,
	 * boolean, date, deadline) and passes the arguments through unchanged.
	 */
	public static String CreatWhere2ValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2) {
		return DBUtils.creatWhere2ValuesStatement( sQuerry, sFieldName, sValue, sValue2 );
	}
        
	public static String CreatWhere2NumericValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2){
            return DBUtils.creatWhere2NumericValuesStatement(sQuerry, sFieldName, sValue, sValue2);
        }
        
	public static String CreateWhere2BooleanValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2){
            return DBUtils.createWhere2BooleanValuesStatement(sQuerry, sFieldName, sValue, sValue2);
        }
        
        public static String CreatWhere2DateValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2){
            return DBUtils.creatWhere2DateValuesStatement(sQuerry, sFieldName, sValue, sValue2);
        }
        
        public static String CreatWhere2DeadlineValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2){
            return DBUtils.creatWhere2DeadlineValuesStatement(sQuerry, sFieldName, sValue, sValue2);
        }
        
	@Deprecated
	public static String CreatWhereStatementOR( String sQuerry, String sFieldName1, String sFieldName2, String sValue, boolean bUpperCase )
	{
		return DBUtils.CreatWhereStatementOR( sQuerry, sFieldName1, sFieldName2, sValue, bUpperCase);
	}
	
	public static boolean CheckSubset( int iItem, int iSet ) 
	{
		return true;
	}

	/**
	 * Metoda zamieniajaca kody znakow (&#NNN) na litery UTF-8
	 *  
	 * @param sText (String) - tekst, w ktorym zamieniane sa specjalne litery
	 * @return sText (String) - tekst, w ktorym skorygowane sa litery ze zestawu UTF-8
	 */
	public static String decodeUTF8String( String sText )
	{
		
		// Each pattern spells one numeric code as separate character classes, so "&#261" matches
		// literally. Replacements run in sequence over the whole string, codes not listed pass
		// through unchanged, and a null sText throws NullPointerException on the first call.
		// Characters after the digits, such as a semicolon, are not part of any pattern and stay
		// in the text.
		sText = sText.replaceAll( "[&][#][2][6][1]" , "\u0105" );
		sText = sText.replaceAll( "[&][#][2][6][3]" , "\u0107" );
		sText = sText.replaceAll( "[&][#][2][8][1]" , "\u0119" );
		sText = sText.replaceAll( "[&][#][3][2][2]" , "\u0142" );
		sText = sText.replaceAll( "[&][#][3][2][4]" , "\u0144" );
		sText = sText.replaceAll( "[&][#][2][4][3]" , "\u00F3" );
		sText = sText.replaceAll( "[&][#][3][4][7]" , "\u015B" );
		sText = sText.replaceAll( "[&][#][3][7][8]" , "\u017A" );
		sText = sText.replaceAll( "[&][#][3][8][0]" , "\u017C" );
		sText = sText.replaceAll( "[&][#][2][6][0]" , "\u0104" );
		sText = sText.replaceAll( "[&][#][2][6][2]" , "\u0106" );
		sText = sText.replaceAll( "[&][#][2][8][0]" , "\u0118" );
		sText = sText.replaceAll( "[&][#][3][2][1]" , "\u0141" );
		sText = sText.replaceAll( "[&][#][3][2][3]" , "\u0143" );
		sText = sText.replaceAll( "[&][#][2][1][1]" , "\u00D3" );
		sText = sText.replaceAll( "[&][#][3][4][6]" , "\u015A" );
		sText = sText.replaceAll( "[&][#][3][7][7]" , "\u0179" );
		sText = sText.replaceAll( "[&][#][3][7][9]" , "\u017B" );
		
		sText = sText.replaceAll( "[&][#][2][2][5]" , "\u00E1" );
		sText = sText.replaceAll( "[&][#][2][2][6]" , "\u00E2" );
		sText = sText.replaceAll( "[&][#][2][2][7]" , "\u00E3" );
		sText = sText.replaceAll( "[&][#][2][3][1]" , "\u00E7" );
		sText = sText.replaceAll( "[&][#][2][3][3]" , "\u0117" );
		sText = sText.replaceAll( "[&][#][2][3][7]" , "\u00ED" );
		sText = sText.replaceAll( "[&][#][2][4][5]" , "\u00F5" );
		sText = sText.replaceAll( "[&][#][2][4][6]" , "\u00F6" );
		sText = sText.replaceAll( "[&][#][2][5][0]" , "\u00FA" );
		
		// Handled last and with five digits. No earlier pattern begins with "&#82", so none of
		// them can consume part of this code first.
		sText = sText.replaceAll( "[&][#][8][2][1][1]" , "|" );
		
		
		return sText;
	}
	
	/**
	 * Metoda zamieniajaca kody znakow (/NNN) na litery UTF-8
	 *  
	 * @param sText (String) - tekst, w ktorym zamieniane sa specjalne litery
	 * @return sText (String) - tekst, w ktorym skorygowane sa litery ze zestawu UTF-8
	 */
	public static String decodeJavaUTF8String( String sText )
	{
		
		// Same table as the first block of decodeUTF8String, but with a slash prefix. The match is
		// not bounded after the third digit, so in "/2615" the first four characters are replaced
		// and "5" stays.
		sText = sText.replaceAll( "[/][2][6][1]" , "\u0105" );
		sText = sText.replaceAll( "[/][2][6][3]" , "\u0107" );
		sText = sText.replaceAll( "[/][2][8][1]" , "\u0119" );
		sText = sText.replaceAll( "[/][3][2][2]" , "\u0142" );
		sText = sText.replaceAll( "[/][3][2][4]" , "\u0144" );
		sText = sText.replaceAll( "[/][2][4][3]" , "\u00F3" );
		sText = sText.replaceAll( "[/][3][4][7]" , "\u015B" );
		sText = sText.replaceAll( "[/][3][7][8]" , "\u017A" );
		sText = sText.replaceAll( "[/][3][8][0]" , "\u017C" );
		sText = sText.replaceAll( "[/][2][6][0]" , "\u0104" );
		sText = sText.replaceAll( "[/][2][6][2]" , "\u0106" );
		sText = sText.replaceAll( "[/][2][8][0]" , "\u0118" );
		sText = sText.replaceAll( "[/][3][2][1]" , "\u0141" );
		sText = sText.replaceAll( "[/][3][2][3]" , "\u0143" );
		sText = sText.replaceAll( "[/][2][1][1]" , "\u00D3" );
		sText = sText.replaceAll( "[/][3][4][6]" , "\u015A" );
		sText = sText.replaceAll( "[/][3][7][7]" , "\u0179" );
		sText = sText.replaceAll( "[/][3][7][9]" , "\u017B" );

		return sText;
	}
	
	/**
	 * Metoda zamieniajaca polskie litery UTF-8 na kody znakow (/NNN)
	 *  
	 * @param sText (String) - tekst, w ktorym zamieniane sa specjalne litery
	 * @return sText (String) - tekst z zakodowanymi literami
	 */
	public static String encodeJavaUTF8String(String sText)
	{
		// Inverse of decodeJavaUTF8String for the same set of characters; anything else, including
		// the extra accented letters handled only by decodeUTF8String, is left as it is. A literal
		// "/261" already in the input is not escaped, so decoding the encoded text turns it into a
		// letter as well.
		sText = sText.replaceAll("\u0105","/261");
		sText = sText.replaceAll("\u0107","/263");
		sText = sText.replaceAll("\u0119","/281");
		sText = sText.replaceAll("\u0142","/322");
		sText = sText.replaceAll("\u0144","/324");
		sText = sText.replaceAll("\u00F3","/243");
		sText = sText.replaceAll("\u015B","/347");
		sText = sText.replaceAll("\u017A","/378");
		sText = sText.replaceAll("\u017C","/380");
		sText = sText.replaceAll("\u0104","/260");
		sText = sText.replaceAll("\u0106","/262");
		sText = sText.replaceAll("\u0118","/280");
		sText = sText.replaceAll("\u0141","/321");
		sText = sText.replaceAll("\u0143","/323");
		sText = sText.replaceAll("\u00D3","/211");
		sText = sText.replaceAll("\u015A","/346");
		sText = sText.replaceAll("\u0179","/377");
		sText = sText.replaceAll("\u017B","/379");

		return sText;
	}
	
	/**
	 * Metoda do zamiany numeru stanu procesu na jego okreslenie zastapic metoda z LanguageUtils
	 * Zamiana nazwy stanu na kod stringowy. przekazujac liczbe
	 * 
	 * @param iState
	 * @param bIsProcess
	 * @return
	 */
	@Deprecated
	public static String ChangeStateName( int iState, boolean bIsProcess ) 
	{
		// Both deprecated overloads return the LanguageUtils code for the state; the I18N overload
		// below returns translated text instead.
		return LanguageUtils.changeStateName(iState, bIsProcess);
	}

	/**
	 * Zamiana nazwy stanu na kod stringowy. przekazujac string
	 * 
	 * @param sState
	 * @param bIsProcess
	 * @return String
	 */
	@Deprecated
	public static String ChangeStateName( String sState, boolean bIsProcess ) 
	{
		return LanguageUtils.changeStateName(sState, bIsProcess);
	}

	/**
	 Zamiana nazwy stanu na nazwe w domyslnym jezyku
	 */
	public static String ChangeStateName( String sState, boolean bIsProcess, I18N i18n ) 
	{
		// Starts from the raw state and replaces it only when one of six known state strings
		// matches, ignoring case; unknown states come back unchanged and null throws. Process and
		// activity branches use different resource keys for the same state: "closed.completed"
		// looks up "Zakonczony" for a process and "Zakonczone" for an activity.
		String sRet = sState;
		if (bIsProcess) {
			// procesy
			if (sState.compareToIgnoreCase("open.running")==0)
				sRet = i18n.getString("Uruchomiony");
			if (sState.compareToIgnoreCase("open.not_running.not_started")==0)
				sRet = i18n.getString("Oczekujacy_na_uruchomienie");
			if (sState.compareToIgnoreCase("open.not_running.suspended")==0)
				sRet = i18n.getString("Zawieszony");
			if (sState.compareToIgnoreCase("closed.completed")==0)
				sRet = i18n.getString("Zakonczony");
			if (sState.compareToIgnoreCase("closed.terminated")==0)
				sRet = i18n.getString("Przerwany");
			if (sState.compareToIgnoreCase("closed.aborted")==0)
				sRet = i18n.getString("Anulowany");
		} else {
			// activities
			if (sState.compareToIgnoreCase("open.running")==0)
				sRet = i18n.getString("Uruchomione");
			if (sState.compareToIgnoreCase("open.not_running.not_started")==0)
				sRet = i18n.getString("Oczekujace_na_uruchomienie");
			if (sState.compareToIgnoreCase("open.not_running.suspended")==0)
				sRet = i18n.getString("Zawieszone");
			if (sState.compareToIgnoreCase("closed.completed")==0)
				sRet = i18n.getString("Zakonczone");
			if (sState.compareToIgnoreCase("closed.terminated")==0)
				sRet = i18n.getString("Przerwane");
			if (sState.compareToIgnoreCase("closed.aborted")==0)
				sRet = i18n.getString("Anulowane");
		}		
		return sRet;
	}
	
	public static void CheckDelegationTable( String sPkgId )
	{
	}

	public static void CheckDeadlines() throws Exception 
	{
		// Runs the process pass before the activity pass. An exception thrown by the process pass
		// propagates and skips the activity pass entirely.
		CheckProcessesDeadline();
		CheckActivitiesDeadline();
	}
	public static void CheckProcessesDeadline() throws Exception 
	{
		DBManagement dbm = new DBManagement();
		// Each element is cast to a String process id. Notifications go out with an empty activity
		// id, which SendEmailNotification treats as a process-level notice.
		ArrayList alProcessList= dbm.GetDeadlineProcesses();
		
		for( int i=0; i<alProcessList.size(); i++)
		{
                  //sProcId - id procesu ...
                  String sProcId = (String) alProcessList.get(i);
                  // Sleeps one minute before items 0, 50, 100 and so on, so even a single deadline
                  // process waits 60 seconds before its email. A list of 120 items pauses three
                  // times.
                  if (i%50==0) {
                    log.info("I'm waiting 60 sek. - i = " + i);
                    Thread.sleep(60000); //czekam 60 sek.
                  }
                  // The three-argument overload catches and logs its own failures, so one bad
                  // process does not stop this loop.
                  SendEmailNotification( sProcId, "","deadline" );
		}
		
	}
	public static void CheckActivitiesDeadline() throws Exception 
	{
		DBManagement dbm = new DBManagement();
		ArrayList alActivityList= dbm.GetDeadlineActivities();
                if (alActivityList != null) {
                  log.info("Deadline activities size:"+alActivityList.size());
                } else {
                  log.info("Deadline activities size: null");
                }
		// Each element is a HistoryVariable carrying both process and activity keys. Per-item
		// failures are caught and logged with their index so the remaining items are still
		// processed, and the same one-minute pause comes before every fiftieth item.
		for( int i=0; i<alActivityList.size(); i++)
		{
                  // Declared outside the try so the catch can name the failing activity; it is
                  // still empty if the failure happened before the key was read.
                  String sActivityId = "";
                  try {
                    if (i%50==0) {
                      log.info("I'm waiting 60 sek. - i = " + i);
                      Thread.sleep(60000); //czekam 60 sek.
                    }
                    HistoryVariable historyVariable = (HistoryVariable)alActivityList.get(i);
                    log.info("Sending nr:"+i);                    
                    sActivityId = historyVariable.getActivityKey();
                    SendEmailNotification( historyVariable.getProcessKey(),historyVariable.getActivityKey(),"deadline" );                    
                  } catch (Exception e) {
                    log.error("Error by sending nr:" + i + "for activityID: " + sActivityId + " Exception:"+ e.getLocalizedMessage(), e);
                  }
		}
	}
	
	/**
	 * Opens its own Shark transaction, runs the transactional overload and commits. Any failure,
	 * including creating the transaction, is logged and swallowed, so callers never see an
	 * exception despite the throws clause. The transaction is cleared in finally whether or not
	 * commit ran.
	 */
	public static void SendEmailNotification( String procId, String activityId, String sType, List alUsers) throws Exception 
	{
		try {
			SharkTransaction sharkTransaction = Shark.getInstance().createTransaction();
			try {
				// wywolanie wlasciwej wysylki
				SendEmailNotification(sharkTransaction, procId, activityId, sType, alUsers);
				// commit zmian
				sharkTransaction.commit();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			} finally {
				SharkFunctions.ClearSharkTransaction(sharkTransaction);
			} 
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}	
	}
	
	public static void SendEmailNotification( String procId, String activityId, String sType) throws Exception 
	{
		// Null users lets the transactional overload pick recipients itself for wildcard rows.
		SendEmailNotification(procId, activityId, sType, null);
	}	
	
	/**
	* Funkcja wykorzystywana do wysylki powiadomien email.
	*
	* @param procId (String) - id procesu
	* @param activityId (String) - id czynnosci
	* @param sType (String) - typ powiadomienia
	* @param alUsers - lista uzytkownikow, do ktorych maja zostac wyslane powiadomienia
	*
  */	
	public static void SendEmailNotification( SharkTransaction st, String procId,String activityId,String sType, List alUsers ) throws Exception 
	{
		// Resolves the process and optional activity definitions, then loads the notification rows
		// configured for that definition and type. It stops if there are none, if no package is
		// open or if no template file is configured. Otherwise it renders the message once and
		// sends it to each recipient the rows resolve to.
		if( alUsers != null ) log.info("SendEmailNotification: procId:"+procId+"activityId:"+activityId+"sType:"+sType+"alUsers:"+alUsers.toString());
		else log.info("SendEmailNotification: procId:"+procId+"activityId:"+activityId+"sType:"+sType);
		/* sprawdzenie czy dla procesu (i czynnosci) istnieja
		 * powiadomienia danego typu */
		ArrayList userEmailNotification = null;
		DBManagement dbManager = new DBManagement();
		String sActivityDefId = "";
		String sActivityName = "";
		String sProcessName = "";
		/* adres www systemu */
		String sHttpSystemLink = systemPropertiesHelper.prepareHttpLinkParameter();
		String sProcessDefId = Shark.getInstance().getAdminInterface().getAdminMisc().
		getProcessDefinitionId(st,procId);
		WfProcess process = SharkUtils.getExecutionAdministration().getProcess(st,procId);
		sProcessName = process.name(st);
		// An empty activityId selects process-level configuration: rows are looked up with an
		// empty activity definition id, and the definition id and name passed to the email stay
		// empty. A null activityId throws here.
		if(activityId.compareToIgnoreCase("")!=0) {
			sActivityDefId = Shark.getInstance().getAdminInterface().getAdminMisc().
				getActivityDefinitionId(st, procId, activityId);
			WfActivity activity = SharkUtils.getExecutionAdministration().getActivity(st,procId,activityId);
			sActivityName = activity.name(st);
			userEmailNotification = dbManager.GetUsersEmailNotificationByType(sProcessDefId,sActivityDefId,sType) ;		
		} else {
			userEmailNotification = dbManager.GetUsersEmailNotificationByType(sProcessDefId,"",sType) ;
		}
		if(userEmailNotification != null && userEmailNotification.size() > 0 ){
			String[] sPkgIds = Shark.getInstance().getAdminInterface().
			getPackageAdministration().
			getOpenedPackageIds();
			String sPkgId = "";
			// Only the first opened package is used, and only for wildcard user lookup. With none
			// open, the method returns without sending and without logging the final OK line.
			if(sPkgIds.length <=0) return;
			sPkgId = sPkgIds[0];
			UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			EmailClient emailClient = new EmailClient(sProcessDefId, sActivityDefId, sType);
			// The EmailClient is keyed by the definition ids and type; when it has no template
			// file, nothing is sent.
			if(emailClient.getSTemplateFile() == null || emailClient.getSTemplateFile().compareTo("") == 0 ) return;
			/* formaty daty i czasu */
			SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_ONLYDATEFORMAT);
			SimpleDateFormat sdftime = new SimpleDateFormat(DBManagement.CONST_SHORTTIMEFORMAT);
			/* Pobranie aktualnej daty */
			Date date = new Date();
			String sDate = sdf.format(date);
			String sTime = sdftime.format(date);
			// Content is prepared once before the loop, so every recipient gets the same text
			// built from the current date and time; the last argument is passed empty.
			emailClient.prepareTaskContent(st, sHttpSystemLink, procId, activityId, sProcessName, sDate, sTime, sActivityName, "");
				for(int i=0; i<userEmailNotification.size(); i++) {
					// A row whose user name is "*" stands for every user relevant to the process
					// or activity. A caller-supplied alUsers is used as is; otherwise the list is
					// loaded and stored back into alUsers, so a later "*" row reuses it without
					// querying again.
					if(((EmailNotificationTable)userEmailNotification.get(i)).getSUserName().compareToIgnoreCase("*")==0) {
						if(alUsers == null) {
							UsersManagement userMgmt = new UsersManagement(sPkgId);
							if(activityId.compareToIgnoreCase("")!=0) {
								alUsers = dbManager.GetAllUserForActivity(sProcessDefId,activityId);		
						} else {
							alUsers = userMgmt.GetAllUsersForProcess(sProcessDefId);
						}	
					}
					// A failure sending to one user in the wildcard list stops the rest of that
					// list but not later rows, because the catch sits outside the inner loop.
					try {
						for(int j=0; j<alUsers.size(); j++) 
						{
							String sUserName = (String)alUsers.get(j);
							String sEmail = uga.getUserEMailAddress(sUserName);			
							emailClient.SendEmail(sEmail);			
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}				
				} else {
					// Any other row names a user or a group. A group is expanded through
					// getAllImmediateUsers and each member is mailed; a plain name gets a single
					// mail. Only BaseException is caught here, so other exceptions leave the
					// method.
					String sUserName = ((EmailNotificationTable)userEmailNotification.get(i)).getSUserName();
					try {
						if(uga.doesGroupExist(sUserName)) {
							String[] sUsers = uga.getAllImmediateUsers(sUserName);
							for(int k=0; k< sUsers.length; k++) {
								String sEmail = uga.getUserEMailAddress(sUsers[k]);
								emailClient.SendEmail(sEmail);
							}
						} else {
							String sEmail = uga.getUserEMailAddress(sUserName);
							emailClient.SendEmail(sEmail);			
						}
						
					} catch (BaseException e) {
						log.error(e.getMessage(), e);
					}	
				}
			}	
		}
		log.info("SendEmailNotification OK");
	}
	
	/**
	 * Funkcja otrzymujaca id pliku i id typu klasy dokumentu.
	 * W przypadku gdy klasa dokumentu ma ustawione szyfrowanie, funkcja szyfruje plik i zapisuje
	 * klucz szyfrujacy przy danych pliku.
	 * 
	 * @param sFileId (String) - id wybranego pliku
	 * @param sDocClassId (String) - id wybranej klasy dokumentu
	 */
	public static boolean EncryptFile( String sFileId, String sDocClassId) 
	{
		// Looks up the document class, and does nothing when it has no cipher algorithm. Otherwise
		// it generates a fresh key of the configured length for this file and encrypts the file
		// into a new temporary file beside it. It then deletes the original and updates the file
		// record with the new name, algorithm and key.
		DBManagement dbm = new DBManagement();
		DocClassTable docClass = dbm.getDocClass(sDocClassId);
		
		String sAlgorithm = docClass.getCipherAlgorithm() ;
		if (sAlgorithm != null && sAlgorithm.compareToIgnoreCase("")!=0 ) {
			Long LKeyLengh = docClass.getKeyLength();

			try {
				KeyGenerator kgen = KeyGenerator.getInstance(sAlgorithm);
				kgen.init(LKeyLengh.intValue());
				SecretKey skey = kgen.generateKey();
				byte[] raw = skey.getEncoded();

				// The key is stored as signed decimal byte values joined by commas, with no comma
				// before the first: bytes 0x01, 0xFF, 0x10 give "1,-1,16".
				String sRawKey = "";
				for (int i = 0; i < raw.length; i++) {
					if( sRawKey != "" ) sRawKey +=",";
					sRawKey += raw[i];
				}

				SecretKeySpec skeySpec = new SecretKeySpec(raw, sAlgorithm);

				// Instantiate the cipher
				Cipher cipher = Cipher.getInstance(sAlgorithm);
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

				// The file goes through the cipher 8 bytes at a time. CipherOutputStream holds
				// partial blocks, and close() writes the final padded block, so out must be closed
				// before the file is used.
				byte[] buf = new byte[8];
				// plik 
				FilesManager fileManager = new FilesManager();	
				Files file = fileManager.GetFile(new Long(sFileId));

				File inputFile = new File(file.getPath()+file.getName());
				String[] sExt = file.getName().split( "[.]" );
				File uploadedDir = new File(file.getPath());
				// The temporary file gets prefix IMG and the original's last extension in the same
				// directory, so "scan.v2.pdf" yields a name like IMG123.pdf. getPath() is joined
				// directly with the name, so stored paths must end with a separator.
				File outputFile = File.createTempFile("IMG", "."+sExt[sExt.length-1], uploadedDir );

				FileInputStream in = new FileInputStream(inputFile);
				CipherOutputStream out = new CipherOutputStream(new FileOutputStream(outputFile),cipher);

				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				out.close();
				in.close();
				
				// The plaintext is deleted only after both streams are closed; the record is then
				// switched to the temporary file's name.
				inputFile.delete();
				
				file.setName(outputFile.getName());
				file.setCipherAlgorithm(sAlgorithm);
				file.setCipherkey(sRawKey);
				
				fileManager.changeFile(file);
				
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
			}
		}
		
		// Returns true on every path, including when encryption failed and was only logged.
		return true;
	}
        
    /**
     *  Metoda sluzaca do dodawania uzytkownikow do HashMap'y, ktora przechowuje
     * informacje dotyczace jaki uzytkownik i z jakimi uprawnieniami przypisany 
     * jest do danego typu klasy dokumentow.
     * @param hmUsers - Hash Mapa - klucz uzytkownik, wartosc klasa przechowujaca 
     * informacje dotyczace uprawnien dla uzytkownika
     * @param hmRights - Hash mapa przechowujaca informacje o uzytkownikach, 
     * ktorzy posiadaja uprawnienia danego rodzaju
     * @param sRightType - typ uprawnienia w odniesieniu do typu klasy dokumentow
     * @return
     */
	public static HashMap AddUserToHashMap( HashMap hmUsers, HashMap hmRights, String sRightType )
	{
		// Merges one right type into a per-user map. Every key of hmRights (its values are
		// ignored) gets a DocClassProtection, created the first time and reused on later calls,
		// and the flag matching sRightType is set. Calling it once per right type builds each
		// user's combined protection.
		Object[] aObj = hmRights.keySet().toArray();
	    
	    for(int y=0; y<aObj.length; y++ ) {
	    	String sUserName = (String)aObj[y];
	    	
	    	DocClassProtection docClassProtection = null;
	    	if(hmUsers.containsKey(sUserName) ) {
	    		docClassProtection = (DocClassProtection)hmUsers.get(sUserName);
	    	} else {
	    		docClassProtection = new DocClassProtection(sUserName, "","");
	    		hmUsers.put(sUserName, docClassProtection);
	    	}
	    	
	    	/* podstawowe uprawnienia dotyczace edycji dokumentow */
	    	if( "read".equals(sRightType) )
	    		docClassProtection.setRightLevel("read");
	    	// The three level types overwrite one another rather than keeping the highest, so call
	    	// order decides: "delete" followed by "read" leaves the level at "read".
	    	if( "modify".equals(sRightType) )
	    		docClassProtection.setRightLevel("modify");
	    	if( "delete".equals(sRightType) )
	    		docClassProtection.setRightLevel("delete");
	    	if( "release.archive".equals(sRightType)  )
	    		docClassProtection.setAddDocumentInArchive( "true" );
	    	if( "release.process".equals(sRightType) )
	    		docClassProtection.setAddDocumentInProcess( "true" );
	    	/* uprawnienie do drukowania dokumentu */
	    	if( "printing".equals(sRightType) )
	    		docClassProtection.setPrintingRights( "true" );
	    	/* uprawnienie do widzenia wszystkich dokumentow w czynnosciach */
	    	if( "tasks".equals(sRightType) )
	    			docClassProtection.setShowAllDocumentsRight( "true" );
	    	/* jesli nie znaleziono uprawnienien to domyslnie ustaw uprawnienia na none */
	    	if( StringUtils.isBlank(docClassProtection.getRightLevel()) )
	    		docClassProtection.setRightLevel("none");
	    	
	    	/* uprawnienie do odlaczania dokumentow */
	    	if( DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getType().equals(sRightType) )
	    		docClassProtection.setDocumentDetach( DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getType() );
	    	// Detach defaults follow the same pattern as the level. A user touched only by other
	    	// right types ends with level "none" and detach DEFAULT, so every entry leaving this
	    	// method has both fields non-blank.
	    	if( DocumentDetachProtectionTypes.ALWAYS.getType().equals(sRightType) )
	    		docClassProtection.setDocumentDetach( DocumentDetachProtectionTypes.ALWAYS.getType() );
	    	if( StringUtils.isBlank(docClassProtection.getDocumentDetach()) )
	    		docClassProtection.setDocumentDetach(DocumentDetachProtectionTypes.DEFAULT.getType());
	    }
	    
		return hmUsers;
	}
	
	/**
	 * Metoda sluzaca do dodawania uzytkownikow do HashMap'y dla obslugi powiazan zewnetrznych.
	 * @param hmUsers
	 * @param hmRights
	 * @param sRightType
	 * @return
	 */
	public static HashMap AddUserToHashMapForLink( HashMap hmUsers, HashMap hmRights, String sRightType )
	{
		// Same merge as AddUserToHashMap, but for LinkProtection and only the three level types.
		// Other right types still add the user unchanged, and no default level is filled in.
		Object[] aObj = hmRights.keySet().toArray();
	    
	    for(int y=0; y<aObj.length; y++ ) {
	    	String sUserName = (String)aObj[y];
	    	
	    	LinkProtection linkProtection = null;
	    	if(hmUsers.containsKey(sUserName) ) {
	    		linkProtection = (LinkProtection)hmUsers.get(sUserName);
	    	} else {
	    		linkProtection = new LinkProtection(sUserName, "","");
	    		hmUsers.put(sUserName, linkProtection);
	    	}
	    	
	    	/* podstawowe uprawnienia dotyczace edycji dokumentow */
	    	if( sRightType.compareTo("read")==0 )
	    		linkProtection.setRightLevel("read");
	    	if( sRightType.compareTo("modify")==0 )
	    		linkProtection.setRightLevel("modify");
	    	if( sRightType.compareTo("delete")==0 )
	    		linkProtection.setRightLevel("delete");
	    }
	    
		return hmUsers;
	}	
	
	/**
	 Metoda sluzaca do dodawania uzytkownikow do HashMap'y, ktora przechowuje
	 informacje dotyczace jaki uzytkownik i z jakimi uprawnieniami przypisany 
	 jest do takowego procesu.
	 @param hmUsers - Hash Mapa - klucz uzytkownik, wartosc klasa przechowujaca 
	 informacje dotyczace uprawnien dla uzytkownika
	 @param hmRights - Hash mapa przechowujaca informacje o uzytkownikach, 
	 ktorzy posiadaja uprawnienia danego rodzaju
         @param sRightType - rodzaj uprawnienia
	 @return hmUsers
	*/
	public static HashMap AddUserToProcessRightHashMap( HashMap hmUsers, HashMap hmRights, String sRightType )
	{
		// Process variant: each recognised type switches on its own independent flag, so calls
		// accumulate and their order does not matter. Unknown types still add the user with no
		// flags set.
		Object[] aObj = hmRights.keySet().toArray();
	    
	    for(int y=0; y<aObj.length; y++ ) {
	    	String sUserName = (String)aObj[y];
	    	
	    	ProcessProtection processProtection = null;
	    	if(hmUsers.containsKey(sUserName) ) {
	    		processProtection = (ProcessProtection)hmUsers.get(sUserName);
	    	} else {
	    		processProtection = new ProcessProtection(sUserName);
	    		hmUsers.put(sUserName, processProtection);
	    	}
	    	
	    	/* podstawowe uprawnienia dotyczace procesow */
	    	if( sRightType.compareTo("view")==0 )
	    		processProtection.setProcessView( "true" );
	    	if( sRightType.compareTo("create")==0 )
	    		processProtection.setProcessCreate( "true" );
	    	if( sRightType.compareTo("delete")==0 )
	    		processProtection.setProcessDelete( "true" );
	    	if( sRightType.compareTo("stats")==0 )
	    		processProtection.setProcessStats( "true" );
	    	if( sRightType.compareTo("history")==0 )
	    		processProtection.setProcessHist( "true" );	    		
	    }
	    
		return hmUsers;		
	}
	
	public static ArrayList AddRightsToSystemRights( Session session,String sRight, String sRightDescription, ArrayList alSystemRights )
	{
		// Authorization.ListRight is called twice, first for users and then for groups. Only
		// entries whose value is 0 produce a row, and the isGroup string ("false" or "true")
		// records which pass produced it.
		HashMap hmRights = (HashMap)Authorization.ListRight( session, sRight, false );
		Object[] aObj =  hmRights.keySet().toArray();
		// uzytkownicy
		for(int y=0; y<aObj.length; y++ ) {
			String sUserName = (String)aObj[y];
			Integer iRight = (Integer)hmRights.get(sUserName) ;
			if(iRight.intValue()==0) {
				// czy mozna kasowac
				Right right = RightsManager.getRight(session, sUserName, false, sRight);
				SystemProtection systemProtection = new SystemProtection(sUserName, "false",sRight,sRightDescription);
				systemProtection.setDeletable(right==null?false:true);
				alSystemRights.add(systemProtection);
			}
		}
		HashMap hmGroupRights = (HashMap)Authorization.ListRight( session, sRight, true );
		Object[] aGroupObj =  hmGroupRights.keySet().toArray();
		// grupy
		for(int y=0; y<aGroupObj.length; y++ ) {
			String sUserName = (String)aGroupObj[y];
			Integer iRight = (Integer)hmGroupRights.get(sUserName) ;
			if(iRight.intValue()==0) {
				// czy mozna kasowac
				Right right = RightsManager.getRight(session, sUserName, true, sRight);
				SystemProtection systemProtection = new SystemProtection(sUserName, "true",sRight,sRightDescription);
				systemProtection.setDeletable(right==null?false:true);
				alSystemRights.add(systemProtection);
			}
		}			
		// Rows are appended to the caller's list, and that same list is returned; adding the same
		// right twice produces duplicate rows.
		return alSystemRights;
	}
	
	public static HashMap AddRightsToFlatSystemRights( Session session,String sRight, String sRightDescription, HashMap hmUsers )
	{
		// Flat variant: each user or group gets one SystemProtectionFlat in hmUsers instead of one
		// row per right. sRight is compared, ignoring case, with paths built by RightTreeBuilder
		// to switch on a single column. A right path not in the list still creates the entry but
		// sets no column.
		HashMap hmRights = (HashMap)Authorization.ListRight( session, sRight, false );
		Object[] aObj =  hmRights.keySet().toArray();
		// uzytkownicy
		for(int y=0; y<aObj.length; y++ ) {
			String sUserName = (String)aObj[y];
			SystemProtectionFlat systemProtectionFlat = null;
			
			Integer iRight = (Integer)hmRights.get(sUserName) ;
			if(iRight.intValue()==0) {
				
				if(hmUsers.containsKey(sUserName)) {
					systemProtectionFlat = (SystemProtectionFlat)hmUsers.get(sUserName);
				} else {
					systemProtectionFlat = new SystemProtectionFlat(sUserName);
					systemProtectionFlat.setIsGroup("false");
					hmUsers.put(sUserName, systemProtectionFlat);
				}
				
				// Each comparison builds its path afresh and only an exact node matches, so
				// holding a parent such as system().workflow() does not set child columns like
				// createprocess.
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().build())==0)
					systemProtectionFlat.setSystem("true");	
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().admin().build())==0)
					systemProtectionFlat.setAdmin("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().archive().build())==0)
					systemProtectionFlat.setArchive("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().archive().docClasses().build())==0)
					systemProtectionFlat.setDocclasses("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().archive().links().build())==0)
					systemProtectionFlat.setLinks("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().workflow().build())==0)
					systemProtectionFlat.setWorkflow("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().workflow().processes().create().build())==0)
					systemProtectionFlat.setCreateprocess("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().workflow().processes().view().build())==0)
					systemProtectionFlat.setSearchprocess("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().workflow().processes().stats().build())==0)
					systemProtectionFlat.setStats("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().workflow().processes().history().build())==0)
					systemProtectionFlat.setHistory("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().workflow().calendar().build())==0)
					systemProtectionFlat.setCalendar("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().reports().build())==0)
					systemProtectionFlat.setReports("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().userAccount().build())==0)
					systemProtectionFlat.setUseraccount("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().views().build())==0)
					systemProtectionFlat.setViews("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().plugins().build())==0)
					systemProtectionFlat.setPlugins("true");	
			}
		}
		HashMap hmGroupRights = (HashMap)Authorization.ListRight( session, sRight, true );
		Object[] aGroupObj =  hmGroupRights.keySet().toArray();
		// grupy
		for(int y=0; y<aGroupObj.length; y++ ) {
			String sUserName = (String)aGroupObj[y];
			SystemProtectionFlat systemProtectionFlat = null;
			
			Integer iRight = (Integer)hmGroupRights.get(sUserName) ;
			if(iRight.intValue()==0) {
				// Users and groups share the keys of hmUsers, so a group with the same name as an
				// already added user reuses that entry and keeps isGroup "false".
				if(hmUsers.containsKey(sUserName)) {
					systemProtectionFlat = (SystemProtectionFlat)hmUsers.get(sUserName);
				} else {
					systemProtectionFlat = new SystemProtectionFlat(sUserName);
					systemProtectionFlat.setIsGroup("true");
					hmUsers.put(sUserName, systemProtectionFlat);
				}
				
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().build())==0)
					systemProtectionFlat.setSystem("true");	
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().admin().build())==0)
					systemProtectionFlat.setAdmin("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().archive().build())==0)
					systemProtectionFlat.setArchive("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().archive().docClasses().build())==0)
					systemProtectionFlat.setDocclasses("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().archive().links().build())==0)
					systemProtectionFlat.setLinks("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().workflow().build())==0)
					systemProtectionFlat.setWorkflow("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().workflow().processes().create().build())==0)
					systemProtectionFlat.setCreateprocess("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().workflow().processes().view().build())==0)
					systemProtectionFlat.setSearchprocess("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().workflow().processes().stats().build())==0)
					systemProtectionFlat.setStats("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().workflow().processes().history().build())==0)
					systemProtectionFlat.setHistory("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().workflow().calendar().build())==0)
					systemProtectionFlat.setCalendar("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().reports().build())==0)
					systemProtectionFlat.setReports("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().userAccount().build())==0)
					systemProtectionFlat.setUseraccount("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().views().build())==0)
					systemProtectionFlat.setViews("true");
				if(sRight.compareToIgnoreCase(RightTreeBuilder.builder().system().plugins().build())==0)
					systemProtectionFlat.setPlugins("true");				
			}
		}			
		return hmUsers;
	}	
	
	/**
	 * Metoda synchronizuje tabele procesow z tabela indeksow
	 * 
	 * @param ti
	 * @param sProcessId
	 * @param sActivityId
	 * @param hmVariable
	 * @throws Exception
	 */
	public void  SynchronizeArchiveAndProcessVariable( SharkTransaction ti, String sProcessId, String sActivityId, HashMap hmVariable ) throws Exception
	{
          CoreTools.synchronizeArchiveAndProcessVariable(ti, sProcessId, sActivityId, hmVariable);	  
	}
	
	/**
	 * Metoda do przemapowywania wartosci w akcjach na procesie
	 */
	public static HashMap GetMappingForAction( String sValues )
	{
		return CoreTools.getMappingForAction(sValues);
	}
        
        public static HashMap<String, String> getReverseMappingForAction(String mapping) {
              return CoreTools.getReverseMappingForAction(mapping);
          }
        
	/**
	 * Tworzy mape z tablicy par klucz=wartosc
	 */
	public HashMap GetMappingForStringArray( String[] sValues )
	{
		// Keeps only entries that split into exactly two parts on "=". "a=b" maps a to b, while
		// "a", "a=" (split drops the trailing empty part) and "a=b=c" are skipped. A later
		// duplicate key overwrites an earlier one.
		HashMap hmMapping = new HashMap();
		for(int i=0; i<sValues.length; i++) {
			String[] sSet = sValues[i].split("=");
			if( sSet.length==2 ) {
				hmMapping.put(sSet[0], sSet[1]);
			}
		}
		return hmMapping;
	}
	
	/* czynnosci assigment
	 * sprawdza czy użytkownik ma uprawnienia 
	 */
	@SuppressWarnings("unused")
	public boolean ReassignActivity( String processId, String activityId, String resourceName) throws Exception
	{
		// Computes the performers named in the activity's SET_ASSIGNMENT extended attribute and
		// moves assignments to them. It returns false when no package is open, when the activity
		// is missing or when activityId is empty. With no computed performers it returns true;
		// otherwise it returns true only on the branch with a given resourceName.
		log.info("ReassignActivity: processId:"+processId+",activityId:"+activityId+",resourceName:"+resourceName);
		ExecutionAdministration ea = SharkUtils.getExecutionAdministration();
		boolean bRet= false;
		String[] sPkgIds = Shark.getInstance().getAdminInterface().
		getPackageAdministration().
		getOpenedPackageIds();
		String sPkgId = "";
		if(sPkgIds.length <=0) return false;
		sPkgId = sPkgIds[0];
		log.info("sPkgId:"+sPkgId);		
		if( activityId.compareToIgnoreCase("")!=0) {	
			WfActivity activity = ea.getActivity(processId, activityId);
			if(activity == null)
				return false;
			// sprawdzanie okreslenia w ext.atr
			AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
			String[][] ValName = adminMisc.getActivitiesExtendedAttributeNameValuePairs(processId, activityId);
			HashMap hmPerformers = new HashMap();
			for(int i=0; i<ValName.length; i++ ) {
				log.info("Val0:"+ValName[i][0]);
				// Format as parsed here: the first line is "<name>=<var1>,<var2>", listing process
				// variables whose values hold performers. An optional second line "<name>=<var>"
				// names a variable whose text lists performers to exclude.
				if( ValName[i][0].compareToIgnoreCase("SET_ASSIGNMENT")==0 ) {
					String sDefinition  = ValName[i][1]; 
					log.info("SET_ASSIGNMENT:"+sDefinition);
					if(sDefinition != "") {
						String[] asLines = sDefinition.split("\n");
						String[] sVariable = asLines[0].split("=");
						if(sVariable.length>1) {
							String[] sSource = sVariable[1].split(",");
							for(int z=0; z<sSource.length; z++ ) {
								// pobierz z kontekstu zmienna 
								Map processContextMap = (Map)activity.process_context();
								Object c = processContextMap.get(sSource[z]);
								String sVar = (String)c;
								// dziel po ';'
								String[] asSubVar = sVar.split(";");
								for(int h=0; h<asSubVar.length; h++) {
									// dziel po spacji
									String[] asVar = asSubVar[h].split(" ");
									if( asVar.length == 3 ) {
										// nazwa uzytkownika/grupy
										sVar = asVar[1].substring(0,1)+asVar[2];
										sVar = sVar.toLowerCase();
									}
									if( sVar != null) {
										String[] sExceptionVariable = null;
										String sAcceptValue = "";
										if( asLines.length>1) {
											sExceptionVariable = asLines[1].split("=");
											Object objCheckVar = processContextMap.get(sExceptionVariable[1]);
											if( objCheckVar != null ) {
												sAcceptValue=objCheckVar.toString();
											};
										} 
										// A performer is dropped when its login appears anywhere
										// in the exclusion text. indexOf is a substring test, so
										// "adef" is also excluded by "adefg".
										int iPos = sAcceptValue.indexOf(sVar);
										if(iPos==-1) {
											hmPerformers.put(sVar, "");
										}
									} 
								}
							}
						}	
					}
				}
			}
			// No computed performers means nothing to change, and this is reported as success.
			if(hmPerformers.size() == 0) 
				return true;
			if (resourceName==null) {
				// With no resource given, each current assignment whose assignee is not a computed
				// performer is handed to the performers in turn. set_assignee is applied for every
				// performer not already a member, so with several performers the last one applied
				// holds it.
				WfAssignment[] assignments=activity.get_iterator_assignment().get_next_n_sequence(0);
				for( int i=0; i<assignments.length; i++) {
					WfAssignment assignment = assignments[i];
					String resourcerId = assignment.assignee().resource_key();
					WfResource resourcer = assignment.assignee();
					if(hmPerformers.containsKey(resourcerId) == false ) {
						for(int z=0; z<hmPerformers.size(); z++) {
							String sVar = (String)hmPerformers.keySet().toArray()[z];
							WfResource newResourcer = ea.getResource(sVar);
							// czy uzytkownik nie jest juz takze przypisany 
							try {
								if(newResourcer.is_member_of_work_items(assignment) == false) {
									assignment.set_assignee(newResourcer);
								}
							} catch(Exception e) {
								// przypisanie nie istnieje - usuwane z bazy
								DBManagement dbm = new DBManagement();
								dbm.DeleteAssignmentForResourcer(activityId, resourcerId);
							}
						}
					}
				}
			} else {
				// With a resource given, only that resource's assignment is moved, and only when
				// it is not already a computed performer; both outcomes return true.
				if(hmPerformers.containsKey(resourceName) == false ) {
					log.info("resourceName:"+resourceName);
					WfResource resourcer = ea.getResource(resourceName);
					WfAssignment assignment = ea.getAssignment(processId,activityId,resourceName);
					log.info("assignment:"+assignment.toString());
					for(int z=0; z<hmPerformers.size(); z++) {
						String sVar = (String)hmPerformers.keySet().toArray()[z];
						WfResource newResourcer = ea.getResource(sVar);
						// czy uzytkownik nie jest juz takze przypisany 
						try {
							if(newResourcer.is_member_of_work_items(assignment) == false) {
								assignment.set_assignee(newResourcer);
							}
						} catch(Exception e) {
							// przypisanie nie istnieje - usuwane z bazy
							DBManagement dbm = new DBManagement();
							dbm.DeleteAssignmentForResourcer(activityId, resourceName);
						}
					}
					bRet = true;
				} else {
					bRet = true;
				}
			}
		}
		return bRet;
	}
	
	/* ustawia zmienna DocIds
	 * Usuwanie z procesu dokumentow spoza zadanej listy
	 * fileIDs - id dokumentow ktore maja zostac pozostawione
	 */
	public static boolean DeleteFileIdsFromProcess( HttpServletRequest request, ArrayList fileIDs, String sProcessId )
	{
		// Keeps in the DocIds process variable only the ids present in fileIDs, in their original
		// order. It writes the context back and mirrors it to the variable table. Ids are compared
		// as strings, so fileIDs must hold Strings: DocIds "4,7,9" with fileIDs ["9","4"] becomes
		// "4,9".
		log.info("DeleteFileIdsFromProcess: processId:"+sProcessId);
		try {
			WfProcess process = SharkUtils.getExecutionAdministration().getProcess(sProcessId);
			Map processContext = (Map)process.process_context();
			String sName = "DocIds";
			log.info("Odczytuje wartosc dla zmiennej: "+sName );
			Object objDoc = processContext.get(sName);
			String[] sDocIds = null;
			// A missing DocIds variable makes toString throw. Like every failure here, it is only
			// logged, and the method still returns true.
			String varDocValue = objDoc.toString();
			log.info("Odczytana wartosc:"+varDocValue);
			sDocIds = varDocValue.split(",");
			// usuwanie
			for(int i=0; i<sDocIds.length; i++) {
				if(fileIDs.contains(sDocIds[i])==false) {
					sDocIds[i]="";
				}
			}
			String sNewDocIds = "";
			for( int i=0; i<sDocIds.length; i++) {
				if(sDocIds[i].compareToIgnoreCase("")!=0) {
					if(sNewDocIds.compareToIgnoreCase("")!=0) {
						sNewDocIds +=",";	
					}
					sNewDocIds +=sDocIds[i];
				}
			}
			// The context map holds all variables, so the whole map is written back and saved, not
			// just DocIds.
			processContext.put(sName, sNewDocIds);

			// zapisz wartosc dla procesu
			process.set_process_context(processContext);

			// dodatkowo aktualizacja wartosci dla zmiennej w tabeli
			DBManagement dbm = new DBManagement();
			org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(process);
			dbm.SaveVariableValuesToDB( pack,process,processContext );
		} catch(Exception e ) {
			log.error(e.getMessage(), e);
		}
		return true;
	}
	
	public static Object SetObjectValue( Object objCurrent, String value )
	{

	    // Converts the form string to the type of the current value and returns the new object;
	    // the old value is used only for its type. Unparseable numbers become zero, unparseable
	    // dates become the epoch, and types not listed become the raw string.
	    log.info("SetObjectValue..." );
	    if(objCurrent instanceof Double ) {
	    	try{
                                // Null or empty becomes "0"; spaces and backslashes are removed
                                // and commas become dots, so "1 234,5" gives 1234.5. "1.234,5"
                                // becomes "1.234.5", fails to parse and falls into the catch as
                                // 0.0.
                                if(isNullOrEmpty(value)) {
                                    value = "0";
                                }
				value = value.replace(" ", "");
	    		log.info("double");
	    		String sVariableValue = value.replaceAll( "[\\\\]", "" );
				sVariableValue = sVariableValue.replaceAll( "[,]", "." );
				sVariableValue = sVariableValue.replaceAll( "[ ]", "" );
				
				log.info("float:"+sVariableValue);
				Double d = new Double(sVariableValue);
				log.info("float:" + d);

				if(d == null){
					Double.valueOf("0");
				}
	    		objCurrent = d;
	    	} catch (Exception e) {
				Double d = new Double("0");
				log.info("float exception:"+d, e);
				if(d == null){
					Double.valueOf("0");
				}
	    		objCurrent = d;
	    	}
	    } else if(objCurrent instanceof Float) {
	    	// Float, Long and Integer only strip spaces, without comma handling, so "2,5" as a
	    	// Float yields 0.0. A null value throws inside the try and also yields zero.
	    	try{
	    		value = value.replace(" ", "");
	    		log.info("float");
	    		objCurrent = Float.valueOf(value);
	    	} catch(Exception e) {
	    		log.info("float exception:"+value);
	    		objCurrent = Float.valueOf("0");
	    	}
	    } else if(objCurrent instanceof Long) {
	    	try{
	    		value = value.replace(" ", "");
	    		log.info("Long");
	    		objCurrent = new Long(value);
	    	} catch(Exception e) {
	    		log.info("Long exception:"+value);
	    		objCurrent = new Long("0");
	    	}
	    }
	    else if(objCurrent instanceof Integer) {
	    	try{
	    		value = value.replace(" ", "");
	    		log.info("Integer");
	    		objCurrent = new Integer(value);
	    	} catch(Exception e) {
	    		log.info("Integer exception:"+value);
	    		objCurrent = new Integer("0");
	    	}
	    }
	    else if(objCurrent instanceof Boolean) {
	    	log.info("bool");
	    	// "TAK" or "on", in any case, give true; anything else, including null, gives false.
	    	if( value==null ) value = "NIE";
	    	if(value.compareToIgnoreCase("TAK")==0 || value.compareToIgnoreCase("on")==0)
	    		objCurrent = Boolean.valueOf("true"); 
	    	else
	    		objCurrent = Boolean.valueOf("false");
	    } else if(objCurrent instanceof Date) {
	    	Date dt;
	    	try {
	    		log.info("Date");
	    		// Backslashes, dashes and dots all become slashes before the deprecated
	    		// Date.parse, so yyyy-mm-dd is parsed as yyyy/mm/dd. Text that cannot be parsed
	    		// gives new Date(0).
	    		value = value.replaceAll( "[\\\\]", "/" );
	    		value = value.replaceAll( "[-]", "/" );
	    		value = value.replaceAll( "[.]", "/" );
	    		dt = new Date(Date.parse(value));
	    		objCurrent = dt;
	    	} catch (Exception ex) {
	    		dt = new Date(0);
	    		objCurrent = dt;
	    	}
	    }
	    else {
	    	log.info("string");
	    	objCurrent = value;
	    }
	    log.info("End of SetObjectValue...");
	    return objCurrent;
	}

	private void logOneString(String s) {
		// All template-fill diagnostics go through here at info level with one fixed prefix.
		log.info("tag: 123 - " + s);
	}

	/**
	 * Tworzy tablice nazw pol z szablonu PDF pasujacych do zadanej zmiennej procesu
	 * @param sVariableName - nazwa zmiennej systemowej
	 * @return tablica nazw pasujacych pol PDF-a
	 */
	private String[] findVariablesInPDF(String sVariableName) {
		// utworzenie listy i wstawienie pasujacych stringow z szablonu
		ArrayList<String> sPDFVariableName = new ArrayList<String>(1);
		//dlugosc szablonu
		int len = pdfFormFields.length;
		// A field matches when the variable name appears as a dotted segment followed by an index
		// (".name["), equals the field name ignoring case, or starts it followed by a dot. The
		// same tests apply with the prefixes barcode_, fullname_ and osoba_. For fullname_
		// followed by a dot, the match may occur anywhere in the field name, not just at the
		// start.
		String tmp = "";
		for (int i=0; i<len; i++) {
			tmp = pdfFormFields[i];
			if (
				(tmp.indexOf("." + sVariableName + "[") > -1) ||
				(tmp.compareToIgnoreCase(sVariableName) == 0) ||
				(tmp.indexOf(sVariableName + ".") == 0) ||
				(tmp.indexOf("barcode_" + sVariableName + "[") > -1) ||
				(tmp.indexOf("barcode_" + sVariableName + ".") == 0) ||
				(tmp.indexOf("fullname_" + sVariableName + "[") > -1) ||
				(tmp.indexOf("fullname_" + sVariableName + ".") > -1) ||
				(tmp.indexOf("osoba_" + sVariableName + "[") > -1) ||
				(tmp.indexOf("osoba_" + sVariableName + ".") == 0)
				) 
			{
				sPDFVariableName.add(tmp);
			}
		}
		return sPDFVariableName.toArray(new String[0]);
	}
	
	/**
	 * Ustawia zadane Property pól w szablonie PDF-a o zadanych nazwach
	 * @param pdfForm
	 * @param PDFVariablesNames
	 * @param name - nazwa wlasciwosci
	 * @param value - wartosc wlasciwosci
	 */
	private void setFieldsProperties(AcroFields pdfForm, String[] PDFVariablesNames, String name, Object value) {
		// Failures are logged per field and do not stop the loop.
		int len = PDFVariablesNames.length;
		for(int i=0; i<len; i++) {
			if( pdfForm.setFieldProperty(PDFVariablesNames[i] , name, value, null) == false ) {
				log.error("NIE udało się ustawić Property pola " + PDFVariablesNames[i]);
			}
		}
	}
	
	/**
	 * Ustawia zadane Property pola w szablonie PDF-a o zadanej nazwie
	 * @param pdfForm
	 * @param PDFVariableName
	 * @param name - nazwa wlasciwosci
	 * @param value - wartosc wlasciwosci
	 */
	private void setFieldProperty(AcroFields pdfForm, String PDFVariableName, String name, Object value) {
		if( pdfForm.setFieldProperty(PDFVariableName , name, value, null) == false ) {
			log.error("NIE udało się ustawić Property pola " + PDFVariableName);
		}
	}	
	
	/**
	 * wstawia pojedynczy String do pola z pakietu PDF o zadanej nazwie
	 * @param pdfForm
	 * @param PDFVariableName
	 * @param sVariableValue
	 */
	private void insertToPDF(AcroFields pdfForm, String PDFVariableName, String sVariableValue) {
		// Errors from setField are logged with the value and field name and swallowed, so one bad
		// field does not stop the fill.
		try {
			pdfForm.setField(PDFVariableName, sVariableValue);
		} catch(Exception e) {
			log.error("ERROR: Wstawianie " + sVariableValue + " do szablonu PDF-a na miejsce: " + PDFVariableName + " : " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Sprawdza czy pole w szablonie PDF oznacza id uzytkownika (prefiks osoba_ lub fullname_)
	 * @param sVariableName - nazwa zmiennej bez dodatkowych znaków
	 * @param PDFVariable - nazwa zmiennej jaką ma w szablonie PDF
	 * @return true: jezeli nazwa zmiennej wystepuje zaraz po prefiksie, false: w przeciwnym razie
	 */
	private boolean isUserId(String sVariableName, String PDFVariable) {
		// True when the variable name begins right after an "osoba_" or "fullname_" prefix, using
		// first occurrences. For "f.osoba_kier[0]" and name "kier", the prefix starts at 2 and
		// 2+6=8 is where "kier" starts. With no prefix present, indexOf returns -1, so the test
		// becomes whether the name starts at index 5 (or 8 for fullname_).
		int zm_i = PDFVariable.indexOf(sVariableName);
		int tag_i = PDFVariable.indexOf("osoba_");
		if ( (tag_i + "osoba_".length()) == zm_i) {
			return true;
		}
		tag_i = PDFVariable.indexOf("fullname_");
		if ( (tag_i + "fullname_".length()) == zm_i) {
			return true;
		}
		return false;
	}
		
	/**
	 * Wypełnianie szablonu pdf-a
	 */
	private void insertToPDF(AcroFields pdfForm, Object objValue, String sVariableName, String[] PDFVariablesNames) {	
		// inicjalizacja czcionek
		int len = PDFVariablesNames.length;
		
		try {
			// Reloads defaultFont on every call. A load failure is only logged, and the previous
			// defaultFont, possibly null, stays in use.
			defaultFont = BaseFont.createFont("C:/WINDOWS/Fonts/arial.ttf","iso-8859-2", true);
		}catch (DocumentException e1) {
			log.error(e1.getMessage(), e1);
		} catch (IOException e1) {
			log.error(e1.getMessage(), e1);
		}
		// domyslnie podstawowa czcionka
		BaseFont tmp = defaultFont;
		
		// zamiana w jezyk string
		String str = format(objValue, sVariableName);
		str = evalUserOld(sVariableName, str);
		
			for (int i=0; i<len; i++) {
			String sTempPdfName = "";
			sTempPdfName = PDFVariablesNames[i];
			
			//jezeli barcode wstawiamy odpowiednia czcionke
			if ( PDFVariablesNames[i].indexOf("barcode_") > -1 ) {
				tmp = barcodeFont;
			} else {
				tmp = defaultFont;
			}	
			//tryGetRealName szuka usera po nazwie logowania i zastepuje jego nazwe logowania nazwa realna
			if ( isUserId(sVariableName, sTempPdfName) ) {
				str = tryGetRealName(str);
			}
			
			//zmiana wlasciwosci wyswietlanego tekstu
			setFieldProperty(pdfForm, sTempPdfName, "textfont", tmp);
			//przekazanie obrobionego tekstu do PDF-a
			insertToPDF(pdfForm, sTempPdfName, str);
		}	
	}
		

	private void logFoundVariables(String Variable, String[] VariablesInPDF) {
		// zmienna systemowa
		logOneString("zmienna z systemu: " + Variable);
		// zmienne znalezione w PDF-ie
		logOneString("zmienne znalezione w PDF-ie: ");
		int len = VariablesInPDF.length;
		for (int i=0; i<len; i++) {
			int j = i+1;
			logOneString("\t\t" + j + "/" + len + " : " + VariablesInPDF[i]);
		}
	}
		
	private String tryGetRealName(String user) {
		// Falls back to the given login when the lookup throws; a normal return is used as is.
		String sRealName = "";
		try {
			sRealName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(user);
		}catch (Exception e) {
			log.error("Nie udało się pobrać RealName dla: " + user + e.getLocalizedMessage());
			sRealName = user;
		}
		return sRealName;
	}
	
	/**
	 * Dla wybranych nazw zmiennych zamienia nazwe logowania na nazwe realna uzytkownika (jak tryGetRealName)
	 */
	private String evalUserOld(String sVariableName, String sVariableValue) {
		// For a fixed set of variable names, the value is replaced by the user's real name
		// whatever the target field is; other names pass through unchanged.
		String tmp = sVariableValue;
        if (sVariableName.compareToIgnoreCase("nr_asm") == 0 ||
            sVariableName.compareToIgnoreCase("nr_rsm") == 0 ||
            sVariableName.compareToIgnoreCase("osoba_odpowiedzialna") == 0 ||
            sVariableName.compareToIgnoreCase("przelozony") == 0 ||
            sVariableName.compareToIgnoreCase("ksiegowa") == 0 ||
            sVariableName.compareToIgnoreCase("zatwierdzajacy_m") == 0 ||
            sVariableName.compareToIgnoreCase("zatwierdzajacy_k") == 0 ||
            sVariableName.compareToIgnoreCase("osoba_ksiegujaca") == 0 ||
            sVariableName.compareToIgnoreCase("osoba_merytoryczna") == 0)
        {
            tmp = tryGetRealName(sVariableValue);
        }
        return tmp;
    }
	
	/**
	 * formatowanie wartosci obiektow w celu wstawienia do pdf-a
	 */
	private String format(Object objValue, String sVariableName) {
		// Doubles and floats use pattern 0.00, with the default locale's decimal separator, so
		// 3.14159 gives "3.14" and 2 gives "2.00". Longs print plainly, Booleans and Dates give an
		// empty string, and everything else uses toString, which throws on null.
		String sVariableValue = "";
		DecimalFormat decimalFormat = new DecimalFormat("0.00");

		if (objValue instanceof Double || objValue instanceof Float) {
			//zaokragla do 2 miejsc po przecinku
			sVariableValue = decimalFormat.format(objValue);
		} else if (objValue instanceof Long) {
			sVariableValue = ((Long)objValue).toString();
		} else if (objValue instanceof Boolean || objValue instanceof Date) {
			;
		} else {
			sVariableValue = objValue.toString();
		}
		return sVariableValue;
	}	


	private String[] setToStringArray(Set set) {
		// Copies the set in its iteration order; every element must be a String, or the cast
		// fails.
		Object[] objArray = set.toArray();
		String[] tmp = new String[set.size()];
		for (int i=0; i<set.size(); i++) {
			tmp[i] = (String)objArray[i];
		}
		return tmp;
	}
	
	/**
	 * Procedura wypelnia szablon PDF-a wybrany przez uzytkownika. Wartosci wpisywane sa na podstawie sztywnego mapowania
	 * @param t
	 * @param documentTemplate
	 * @param docClass
	 * @param wfProcess
	 * @param sDescription
	 * @param sUserName
	 */
	public  Long AddDocumentFromTemplate(SharkTransaction t, DocumentTemplateTable documentTemplate, DocClassTable docClass, 
			WfProcess wfProcess, String sDescription, String sUserName) {
		
		//Czyszczenie pamieci
		Runtime r = Runtime.getRuntime();
		// Loads fonts, resolves the target directory and registers a new file record, then stamps
		// the template's form fields with process variables plus print date, time and user. It
		// flattens the form, may trim to the first page, appends the file id to DocIds and runs
		// the class's index-synchronisation actions. Later errors are only logged. The result is
		// the new file id, or null if it was never registered or DocIds is missing.
		r.gc();
		
		log.info("*************************************AddDocumentFromTemplate**************************************************");
		Long fileId = null;
		// Starts true, so a template without multi-value fills is cut down to its first page after
		// stamping.
		boolean bCanDeletePage = true;
		//inicjalizacja czcionek
		try {
			defaultFont = BaseFont.createFont("C:/WINDOWS/Fonts/arial.ttf","iso-8859-2", true);
        }catch (DocumentException e1) {
			log.error(e1.getMessage(), e1);
		} catch (IOException e1) {
			log.error(e1.getMessage(), e1);
		}
        try {
			barcodeFont = BaseFont.createFont("C:/WINDOWS/Fonts/IDAutomationHC39M.TTF","iso-8859-2", true);
		}catch (DocumentException e1) {
			log.error(e1.getMessage(), e1);
		} catch (IOException e1) {
			log.error(e1.getMessage(), e1);
		}
       	log.info("AddDocumentFromTemplate....");
		try {
			int len;
			Map processContext = (Map)wfProcess.process_context(t);
			String docclassId = docClass.getId().toString();
			DBManagement dbm = new DBManagement();
			ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
			Device device = as.getDeviceForDocumentClass(new Long(docclassId));
			String sProcessDefId = documentTemplate.getProcessId();
			org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(t,wfProcess);
			WorkflowProcess wp = pack.getWorkflowProcess(sProcessDefId);
			int iVarSetLength = wp.getAllVariables().size();
			sProcessVariablesNames = setToStringArray(wp.getAllVariables().keySet());
			// Variables are filled in name order, so a field matched by more than one variable
			// keeps the value written last.
			Arrays.sort(sProcessVariablesNames);
			PdfReader reader = new PdfReader(documentTemplate.getTemplatePath()); 	// docTemplate zawiera sciezke do szablonu PDF-a
			
			String sNewFileDir = ""; // sciezka do pliku wynikowego PDF-a
			// Without an archive device for the class, the directory comes from the process
			// definition's PROCESS_FILES_STORAGE attribute; with one, it is the device path plus
			// the class's folder path.
			if( device == null ) {
				// katalog z definicji procesu
				String filePath = wp.getExtendedAttributes().getFirstExtendedAttributeForName("PROCESS_FILES_STORAGE").getVValue();
				sNewFileDir = filePath; 
			} else {
				sNewFileDir = device.getDevicePath(); 
				DocumentClassService dcs = ServiceFactory.getDocumentClassService();
				DocumentClass entityClass = dcs.get(new Long(docclassId));
				String sFullDirPath = dcs.getFullPathForDocClass(new Long(docclassId));
				sNewFileDir +=sFullDirPath;
			}
			// tworzy plik tymczasowy i zwraca jego nazwe
			File uploadedDir = new File(sNewFileDir);
			uploadedDir.mkdirs();
			// The temporary file only reserves a unique name and is deleted at once; the stamped
			// PDF is written to the path returned by saver.addFile.
			File uploadedFile = File.createTempFile("pdf",".pdf", uploadedDir);
			String newFileName = uploadedFile.getName();
			uploadedFile.delete();
			
			String sNewFilePath = uploadedFile.getAbsolutePath(); // caly path (docelowa sciezka dla pliku PDF-a)
			String sTemplateName = documentTemplate.getTemplateName(); //nazwa szablonu
			sTemplateName = sTemplateName.replaceAll("\\\\","");
			sTemplateName = sTemplateName.replaceAll(" ","");
			String sFileName = sTemplateName + ".pdf";
			PdfStamper stamp;
    		// Removing the XFA entry leaves only the AcroForm field definitions for the stamper to
    		// fill. A template without an AcroForm fails here, before any file is registered, so
    		// null is returned.
    		PdfDictionary acro = (PdfDictionary) PdfReader.getPdfObject(reader.getCatalog().get(PdfName.ACROFORM));
    		acro.remove(new PdfName("XFA"));
    		FileService fs = (FileService)SpringContext.getBean(FileService.class);
        	FileSaver saver = fs.getFileSaver();
        	DocumentDefinition fd = new DocumentDefinition();
        	fd.setDocumentClassId(new Long(docclassId));
        	fd.setFileName(sFileName);
        	fd.setDescription(sDescription);
        	fd.setUserName(sUserName);
        	WfFile f = saver.addFile(fd);
        	fileId = f.getId();
        	stamp = new PdfStamper(reader, new FileOutputStream(f.getFullPath()));
        	
        	// ustawienie formularza
			AcroFields pdfForm = stamp.getAcroFields();
			
			pdfFormFields = setToStringArray(pdfForm.getFields().keySet());
			
			//wypelnianie pol
			//dla kazdej zmiennej procesu
			log.info("******************* pętla po zmiennych procesu ************");
			// Diagnostic pass only: logs each variable and its value; a null value makes toString
			// throw, and that is caught and logged.
			for (int y=0; y < iVarSetLength; y++) 
			{
				//nazwa zmiennej (informacja z systemu)
				String sVariableName = sProcessVariablesNames[y];
				Object objValue = processContext.get(sVariableName);
				try {
					logOneString("sVariableName: [" + sVariableName + "]");
					logOneString("objValue.toString(): [" + objValue.toString() + "]");
				} catch (Exception e) {
					logOneString("tag 123: ERROR przy wywołaniu Object.toString() ...");
				}
			}
			for (int y=0; y < pdfFormFields.length; y++) {
				logOneString("zm w PDF-ie: " + pdfFormFields[y]);
			}
			Date dt;
			try {
				for (int y=0; y < iVarSetLength; y++) 
				{
					//nazwa zmiennej (informacja z systemu)
					String sVariableName = sProcessVariablesNames[y];
					Object objValue = processContext.get(sVariableName);
					// Null variables and variables whose text is empty are skipped, so their
					// fields keep the template's default content.
					if(objValue != null && sVariableName!=null && objValue.toString().compareToIgnoreCase("")!=0) {
						String[] PDFVariables = findVariablesInPDF(sVariableName);
						String sVariableValue = objValue.toString();
						// Values are split on ";". The fill goes field by field when the first
						// matching field is part of a table, when the value has several parts, or
						// when several fields match. Otherwise the whole value goes into every
						// matching field.
						String[] asValues = sVariableValue.split( ";" );
						if (PDFVariables.length > 0) {
						// tabele lub wiele wartosci / pol
						if (	(PDFVariables[0].indexOf(".Table") > -1) ||
								(asValues.length > 1) ||
								(PDFVariables.length > 1) 
							) 
						{
							//sortujemy najpierw
							if (PDFVariables[0].indexOf(".Table") > -1) {	
								// Table fields are ordered numerically by the index after
								// "Table1[" and then by the number after "Row", so Row10 sorts
								// after Row2 instead of before it as in plain string order. A name
								// without these markers makes parseInt throw, which aborts the
								// whole variable loop through the catch below.
								Arrays.sort (PDFVariables, new Comparator<String>() {
							        public int compare (String s1, String s2) {
							        		// sortowanie po Table
							        		int startTab1 = s1.indexOf("Table1");
							        		int endTab1 = s1.indexOf("]", startTab1);
							        		int startTab2 = s2.indexOf("Table1");
							        		int endTab2 = s2.indexOf("]", startTab2);
							        		@SuppressWarnings("unused")
											String temp = s1.substring(startTab1+7, endTab1);
							        		int nrTab1 = Integer.parseInt(s1.substring(startTab1+7, endTab1));
							        		int nrTab2 = Integer.parseInt(s2.substring(startTab2+7, endTab2));
							        		if (nrTab1 != nrTab2) {
							        			return nrTab1 - nrTab2;
							        		}
							        		
							        		// sortowanie po ROW
							        		int start1 = s1.indexOf("Row");
							        		int end1 = s1.indexOf("[", start1);
							        		int start2 = s2.indexOf("Row");
							        		int end2 = s2.indexOf("[", start2);
							        		int nr1 = Integer.parseInt(s1.substring(start1+3, end1));
							        		int nr2 = Integer.parseInt(s2.substring(start2+3, end2));
							        		return (nr1 - nr2);
							        }
								});
							}
							
							
							len = asValues.length;
							int iCnt = 0; // indeks ostatniego wiersza na pierwszej stronie
							for(int i=0; i<len; i++) {
								// Each part also fills an "lp.<i>" field with its 1-based row
								// number, so three parts fill lp.0 to lp.2 with 1 to 3.
								pdfForm.setField("lp." +i,(i+1) + "");
								//dla osoby odpowiedzialnej wstawiana jest cala wartosc do wszystkich pol
								if (sVariableName.compareToIgnoreCase("osoba_odpowiedzialna") == 0) {
									insertToPDF(pdfForm, objValue, sVariableName, PDFVariables);
								} else if (i < PDFVariables.length) {
									insertToPDF(pdfForm, asValues[i], sVariableName, new String[]{PDFVariables[i]});
					                if (PDFVariables[i].startsWith("form1[0].#subform[0]"))
					                {
					                	iCnt = i;
					                }
								}
							}
							
							//na podstawie ostatniego indeksu mozna powiedziec czy bedzie konieczne usuniecie strony o ile istnieje tabela
							if( (iCnt + 1) == len ) {
								bCanDeletePage = true;
							} else {
								// nie trzeba kasowac strony
								bCanDeletePage = false;
							}
						} else {
							//Pojedyncze wpisywanie
							insertToPDF(pdfForm, objValue, sVariableName, PDFVariables);
						}
						}
					}
				}
			}
			catch(Exception e) {
				log.error("ERROR: Coś się złego stało: Wpisywanie zmiennych " + e.getLocalizedMessage());
			}
			dt = new Date();
			//data i czas wydruku
			SimpleDateFormat sdfDate = new SimpleDateFormat(DBManagement.CONST_ONLYDATEFORMAT);
			SimpleDateFormat sdfTime = new SimpleDateFormat(DBManagement.CONST_TIMEFORMAT);
			String sDate = sdfDate.format(dt);
			String sTime = sdfTime.format(dt);
			// Print date and time go both to an indexed ".0" field and to the bare name through
			// insertToPDF; the time uses CONST_TIMEFORMAT, not the short format used in emails.
			pdfForm.setField("data_wydruk."+0, sDate);
			insertToPDF(pdfForm, "data_wydruk", sDate);
			pdfForm.setField("time_wydruk."+0, sTime);
			insertToPDF(pdfForm, "time_wydruk", sTime);
			// The printing user's real name, or the login if the lookup fails, fills every field
			// matching fullname_user_wydruk.
			String sTriedRealName = tryGetRealName(sUserName);
			String[] PDFVariablesNames = findVariablesInPDF("fullname_user_wydruk");
			setFieldsProperties(pdfForm, PDFVariablesNames, "textfont", defaultFont);
			insertToPDF( pdfForm,sTriedRealName, "fullname_user_wydruk", PDFVariablesNames);
				
			// wygenerowanie dokumentu PDF
	  	    stamp.setFormFlattening(true); // "spaszczenie" formularza
	        stamp.close();
	        if( bCanDeletePage == true) {
	        	// pozostawienie tylko pierwszej strony
	        	removePages(f.getFullPath().toString(), 1);
	        }
	        File newFile = new File(sNewFileDir + newFileName);
			long sizeInBytes = newFile.length();
			if (sDescription.compareTo("") == 0) {
				sDescription = documentTemplate.getTemplateName(); //nazwa szablonu
			}
			dt = new Date();
			Long lSize = new Long(sizeInBytes);
			FilesManager fileManager = new FilesManager();	
			
			// DocIds is required: without it the method returns null even though the file is
			// already stored and registered.
			String sName = "DocIds";
	        Object obj = processContext.get(sName);
	        if(obj==null) {
	        	log.info("Brak zmiennej DocIds");
	        	return null;
	        }
			String VarValue = obj.toString();
			log.info("Ok1");
			log.info("Read value: "+sName+": "+VarValue);
			log.info("lFileId: "+ fileId);
		        
	        // The new id is appended to the comma-separated list, so "12,15" with file 20 becomes
	        // "12,15,20".
	        if(VarValue.compareTo("")==0) {
	        	VarValue = fileId.toString();
	        } else {
	        	VarValue += "," + fileId.toString();
	        	log.info("OK5 set_result: "+sName+": "+VarValue);
	        }
	        Object oVal = processContext.get(sName);
	        if(oVal instanceof Long) {
	        	log.info("Long");
	        	oVal = new Long(VarValue);
	        }
			else {
				log.info("string");
				oVal = VarValue;
	        }
			log.info("OK5 set_result: "+sName+": "+VarValue);
			// The map is cleared and refilled with DocIds alone, so only that variable is passed
			// to set_process_context and then to SaveVariableValuesToDB.
			processContext.clear();
			processContext.put(sName, oVal);
			// ustawianie wartosci dla procesu
			log.info("set_process_context");
			wfProcess.set_process_context(t,processContext);
			//zapisanie wartosci zmiennych w bazie - dla wyszukiwarki procesow
			dbm.SaveVariableValuesToDB(pack, wfProcess, processContext);
			log.info("set_process_context OK");
	        if(docclassId != null && (docclassId.compareToIgnoreCase("")!=0) ) {
		        log.info("Zapisujemy dokument do archiwum.");
				ArrayList alActions = DBManagement.GetAllActions(docclassId);
				// The context is read again after the update, so the index mapping sees current
				// values.
				processContext = (Map)wfProcess.process_context(t);
				for(int x=0; x<alActions.size(); x++) 
				{
					HashMap hmMapping = new HashMap();
					ActionTable action = 	(ActionTable)alActions.get(x);
					// Only actions whose first value names this template's process definition and
					// whose type is synchronizeIndecies run. Their second value is
					// "index=variable" pairs joined by "&", so "nr=no&kw=amount" maps index nr to
					// the value of variable no. fileID is always added before saving.
					if(action.getActionValue().compareTo(sProcessDefId)==0) {
						if( action.getActionType().compareTo("synchronizeIndecies")==0 ) {
							String sValues = action.getActionValue2();
							if(sValues.compareTo("")!=0) {
								String[] sSets = sValues.split( "&" );
								for(int i=0; i<sSets.length; i++) {
									String[] sSet = sSets[i].split("=");
									if( sSet.length>1) {
										Object objValue = processContext.get(sSet[1]); 
										hmMapping.put(sSet[0],objValue);						
									}
								}
							}													
							// uzupelnij o fileId
							hmMapping.put("fileID", fileId.toString());
							// zapisz indeksy w bazie
					        DBManagement.SaveIndeciesToDB(hmMapping,docClass,fileId.longValue());
						}
					}
				}    
	        }
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		log.info("Koniec:AddDocumentFromTemplate");
		return fileId;
	}	

	public void SetAutomaticVariable( SharkTransaction t, String sProcessId, String sActivityId )
	{
		try {
			// Writes the runtime process id into variable ProccessId and the activity id into
			// ActivityId. Each uses its own single-entry context update, so a process defining
			// only one of them still gets that one. A failed update is logged at info level.
			WfProcess wfProcess = (WfProcess)SharkUtils.getExecutionAdministration().getProcess(t,sProcessId);
			Map processContextMap = (Map)wfProcess.process_context(t);
			try {
				String sVal= null;
				Object oCurrent = processContextMap.get("ProccessId");
				if(oCurrent == null )  {
					sVal = "";
				} else { 
					sVal=(String)oCurrent;
				}
				log.info("set processId to:"+sProcessId);
				oCurrent = sProcessId;
				processContextMap.clear();
				processContextMap.put("ProccessId", oCurrent);			
				wfProcess.set_process_context(t, processContextMap);
			} catch (Exception e) {
				log.info("Zmienna ProccessId nie została ustawiona gdyż nie ma jej w definicji procesu.", e);
			}
			try {			
				Object oCurrent = processContextMap.get("ActivityId");
				oCurrent = sActivityId;
				processContextMap.clear();
				processContextMap.put("ActivityId", oCurrent);			
				wfProcess.set_process_context(t,processContextMap);
			} catch (Exception e) {
				log.info("Zmienna ActivityId nie została ustawiona gdyż nie ma jej w definicji procesu.", e);
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * procedura ustawiajaca domyslne wartosci zmiennych
	 * @param sUserName (String) - nazwa uzytkownika
	 * @param proc (WfProcess) - proces WS
	 * @param sProcDefId (String) - definicje procesu
	 * @param pack (org.enhydra.shark.xpdl.elements.Package) - pakiet z shark`a
	 * @return (boolean) - czy informacja zostala ustawiona
	 */	
	public static boolean SetDefaultVariablesForCreateProcess( String sUserName, WfProcess proc, String sProcDefId, org.enhydra.shark.xpdl.elements.Package pack ) 
	{
	   return CoreTools.SetDefaultVariablesForCreateProcess( sUserName, proc, sProcDefId, pack );
	}
	
	
	/**
	 * procedura ustawiajaca domyslne wartosci zmiennych
	 * @param st (SharkTransaction) - transakcja
	 * @param sUserName (String) - nazwa uzytkownika
	 * @param proc (WfProcess) - proces WS
	 * @param sProcDefId (String) - definicje procesu
	 * @param pack (org.enhydra.shark.xpdl.elements.Package) - pakiet z shark`a
	 * @return (boolean) - czy informacja zostala ustawiona
	 */	
	public static boolean SetDefaultVariablesForCreateProcess( SharkTransaction st, String sUserName, WfProcess proc, String sProcDefId, org.enhydra.shark.xpdl.elements.Package pack ) 
	{		
		return CoreTools.SetDefaultVariablesForCreateProcess( st, sUserName, proc, sProcDefId, pack );
	}

	
	/*
	 * 	usuwanie pozostałych stron z PDF-a - pozostawia pierwsze iCnt stron
	 * 
	 * @param sPath - nazwa pliku
	 * @param iCnt - liczba stron do pozostawienia
	 */
	public static void removePages(String sPath, int iCnt) {
	  
		// Copies the first iCnt pages into a new document at sPath+".tmp", then deletes the
		// original and renames the copy over it. Every page is created at the size of page 1, and
		// any failure is only logged.
		Document document = null;
		try {
			InputStream pdf = new FileInputStream(sPath);
			float width =0;
			float height =0;
			Rectangle psize = null;
			OutputStream output = new FileOutputStream(sPath+".tmp");
			PdfReader pdfReader = new PdfReader(pdf);
			psize = pdfReader.getPageSize(1); //te parametry sa potrzebne do stworzenia nowego dokumentu
			height = psize.getHeight();
			width = psize.getWidth();

			// utworzenie nowego dokumentu i nowego writera
			document = new Document(new Rectangle((width),(height)));
			PdfWriter writer = PdfWriter.getInstance(document, output);
			// otwarcie dokumentu
			document.open();
			PdfImportedPage page;
			int currentPageNumber = 0;
			int pageOfCurrentReaderPDF = 0;
			BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
			PdfContentByte cb = writer.getDirectContent();
			while ( pageOfCurrentReaderPDF < iCnt) {
				// dodanie nowej strony
				document.newPage();
				pageOfCurrentReaderPDF++;
				currentPageNumber++;
				page = writer.getImportedPage(pdfReader, pageOfCurrentReaderPDF);
				cb.addTemplate(page, 0, 0);
				// stopka
				cb.beginText();
				cb.setFontAndSize(bf, 9);
				// A centred footer at x=520, y=5 points in 9-point Helvetica reads "<n> of 1"; the
				// total is the constant 1.
				cb.showTextAligned(PdfContentByte.ALIGN_CENTER, ""+currentPageNumber+" of "+1, 520, 5, 0);
				cb.endText();
			}
			pageOfCurrentReaderPDF = 0;
			// zamkniecie dokumentu wynikowego
			output.flush();    
			document.close();
			output.close();
			pdf.close();
			// zamiana plikow na tym samym poziomie
			File oldFile = new File(sPath+".tmp");
			File tmpFile = new File(sPath);
			// The original must be deleted before the rename, so the copy can take its name.
			tmpFile.delete();
			oldFile.renameTo(new File(sPath+""));
			int i = -1;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} 
	}

	public static boolean isValidEmailAddres(String email) {
		if (StringUtils.isNotEmpty(email)) {
			// Accepts a local part of word characters, hyphens and apostrophes in dot-separated
			// runs. The domain is either one ending in a 2 to 6 letter label or four dotted 1 to 3
			// digit numbers, not range-checked, so 999 passes. An optional colon and exactly four
			// digits may follow. Null or empty input returns false.
			if (email.matches("^[\\w-']+(\\.[\\w-']+)*@([A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*?\\.[A-Za-z]{2,6}|(\\d{1,3}\\.){3}\\d{1,3})(:\\d{4})?$")) {
				return true;
			}
		}
		return false;
	}
	
	public static String GetFullDirPath( long docClassId ) 
	{
		// Both overloads end in DocumentClassService; the String form must parse as a long, or new
		// Long throws NumberFormatException.
		return GetFullDirPath( String.valueOf(docClassId) );
	}

	public static String GetFullDirPath( String docClassId ) 
	{
		DocumentClassService dcs = ServiceFactory.getDocumentClassService();
		return dcs.getFullPathForDocClass( new Long(docClassId) );
	}

	
	@Deprecated
	public static final boolean isNullOrEmpty(String sTest)
	{
		// Only null and length zero count; a string of spaces is not empty here.
		return sTest == null || sTest.length() < 1;
	}
	
	public static final Class<?> getStringNumericType( String sTest ) throws NullPointerException
	{
		return CoreTools.getStringNumericType(sTest);
                
	}
	
	public static final boolean isParseableToType( String sTest, Class<?> cType ) throws NullPointerException
	{
		return CoreTools.isParseableToType(sTest, cType);
	}
	
	public static final Object parseStringToObject( String stringToParse, Class<?> cType ) throws NumberFormatException, NullPointerException
	{
		return CoreTools.parseStringToObject(stringToParse, cType);
	}

	
	/* dodanie dokumentu do archiwum */
	public static void AddDocumentFromXMLTemplateToArchive(String processId, String activityId,String sDocClassId, String sTemplateId, String sDescription ) throws Exception
	{
		// Same as the request-less AddDocumentFromXMLTemplate: both reach the transactional
		// wrapper with the default user name.
		AddDocumentFromXMLTemplate( null, processId, activityId, sDocClassId, sTemplateId, sDescription );
	}
	
	/**
	 * Metoda dodajaca dokument do procesu bez zadania HTTP. 
	 * 
	 * @param processId
	 * @param activityId
	 * @param sDocClassId
	 * @param sTemplateId
	 * @param sDescription
	 * @throws Exception
	 */	
	public static void AddDocumentFromXMLTemplate(String processId, String activityId,String sDocClassId, String sTemplateId, String sDescription ) throws Exception
	{
		AddDocumentFromXMLTemplate( null, processId, activityId, sDocClassId, sTemplateId, sDescription );
	}

	/**
	 * Metoda dodajaca dokument do procesu.
	 * 
	 * @param request
	 * @param processId
	 * @param activityId
	 * @param sDocClassId
	 * @param sTemplateId
	 * @param sDescription
	 * @throws Exception
	 */
	public static void AddDocumentFromXMLTemplate( HttpServletRequest request, String processId, String activityId,String sDocClassId, String sTemplateId, String sDescription ) throws Exception
	{
		AddDocumentFromXMLTemplate( request, processId, activityId, sDocClassId, sTemplateId, sDescription, null );
	}
	
	/**
	 Dodawanie dokumentu w transakcyjnym kontekscie.
	 */
	public static void AddDocumentFromXMLTemplate( HttpServletRequest request, String processId, String activityId,String sDocClassId, String sTemplateId, String sDescription, Map<String, Map<String, Object>> mapAdditionalSourcesMap ) throws Exception
	{
		try
		{
			log.info("***************************AddDocumentFromXMLTemplate: START********************************");

			Date date = new Date();
			long beginTime = date.getTime();

			// Called only for its side effects; the returned manager is not used.
			TransactionManagerFactory.getSharkTransactionManager();
			// domyslna nazwa uzytkownika, gdy brak zadania HTTP
			String sUserName = "GenerateDynamicPDF";
			if (request != null)
			{
				HttpSession session = request.getSession(false);
				sUserName = (String)session.getAttribute("username");
			}
			final String username = sUserName;
			SharkTransactionTemplate template = new SharkTransactionTemplate();
			// Generation and the document-class actions for ADD_DOCUMENT_TO_PROCESS run together
			// inside the template's Shark transaction. Any exception that reaches this method is
			// logged and not rethrown.
			template.execute(new SharkTransactionCallbackWithoutResult() {
				
				public void doInSharkTransactionWithoutResult(SharkTransaction transaction, TransactionStatus status) throws Exception
				{
					long fileId = AddDocumentFromXMLTemplate(transaction, processId, activityId, sDocClassId, sTemplateId, sDescription, mapAdditionalSourcesMap, username);
					DocumentClassActionService dcActionService = CoreServiceFactory.getDocumentClassActionService();
					DocumentService ds = ServiceFactory.getDocumentService();
					WfDocument doc = ds.getDocument(fileId);
					dcActionService.executeProcessActions(doc, DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS, processId, activityId);
				}
			});
		}
		catch (Exception exce)
		{
			log.info("Blad podczas generowania dokumentu.");
			log.error(exce.getMessage(), exce);
		}
	}

	/**
	 * Ostatni parametr (mapAdditionalSourcesMap) jest przeznaczony dla dodatkowych danych (spoza bazy) do wygenerowania pliku
	 * (np. dane z zewnetrznych serwisow)
	 * 
	 * Generuje dokument na podstawie szablonu wygenerowanego za pomoca PlusReportEmitter
	 * 
	 * @param t
	 * @param processId
	 * @param activityId
	 * @param sDocClassId
	 * @param sTemplateId - identyfikator szablonu wygenerowanego na podstawie PlusReportEmitter`a
	 * @param sDescription
	 * @param mapAdditionalSourcesMap
	 * @return
	 * @throws Exception
	 */
	public static long AddDocumentFromXMLTemplate( SharkTransaction t,String processId, String activityId,String sDocClassId, String sTemplateId, 
			String sDescription, Map<String, Map<String, Object>> mapAdditionalSourcesMap, String sUserName  ) throws Exception
	{
		return AddDocumentFromXMLTemplate(t, processId, activityId, sDocClassId, sTemplateId, 
				sDescription, mapAdditionalSourcesMap, sUserName, false);
	}
	
	public static long AddDocumentFromXMLTemplate( SharkTransaction t,String processId, String activityId,String sDocClassId, String sTemplateId, 
			String sDescription, Map<String, Map<String, Object>> mapAdditionalSourcesMap, String sUserName, boolean horizontalOrientation  ) throws Exception
	{
		return AddDocumentFromXMLTemplate(t, processId, activityId, sDocClassId, sTemplateId, 
				sDescription, mapAdditionalSourcesMap, sUserName, horizontalOrientation, true);
	}
	
	public static long AddDocumentFromXMLTemplate( SharkTransaction t,String processId, String activityId,String sDocClassId, String sTemplateId, 
			String sDescription, Map<String, Map<String, Object>> mapAdditionalSourcesMap, String sUserName, boolean horizontalOrientation,  boolean attachToProcess  ) throws Exception
	{
		// The overload chain fills defaults, orientation false and then attachToProcess true, and
		// ends here. Ids are parsed from strings, so a non-numeric class or template id throws
		// NumberFormatException before generation starts.
		ReportGenerator rg = new ReportGenerator();
		rg.setAttachToProcess(attachToProcess);
		return rg.addFileFromXMLTemplate(t, processId, activityId, new Long(sDocClassId), new Long( sTemplateId ), 
				sDescription, mapAdditionalSourcesMap, sUserName, horizontalOrientation);
	}
	
	public static String GetRealUserName( String sUserName ) {		
		return CoreTools.GetRealUserName(sUserName);
	}
	    
    /**
     * Rozszerzona wersja metody do ustawiania identyfikatorow dokumentow.
     * Robi to samo co wersja bez transakcji, w ramach przekazanej transakcji.
     * 
     * UWAGA! 
     * sDocIdsList jest lista identyfikatorow oddzielona przecinkiem!
     */
    public static void SetDocumentIdsVariable( SharkTransaction st,WfActivity currentActivity, String sDocIdsList )
    {
    	log.info("**************SetDocumentIdsVariable(t) invoke*************");
    	try {
	        // Replaces DocIds entirely with sDocIdsList. When the current value is a Long, the
	        // list is parsed as one Long, which works for a single id such as "42"; "42,43" throws
	        // and is logged. The map is cleared, so only DocIds is passed, first as the activity
	        // result and then as the process context.
	        String sName = "DocIds";
			WfProcess wfProcess = (WfProcess)currentActivity.container(st);
	        Map processContextMap = (Map)wfProcess.process_context(st);
			Object oVal = processContextMap.get(sName);
			if(oVal instanceof Long ) {
	        	log.info("Long");
	        	oVal = new Long(sDocIdsList);
	        }
			else {
				log.info("string");
				oVal = sDocIdsList;
	        }
			log.info("Set new Document Ids: "+sName+": "+sDocIdsList);
			processContextMap.clear();
			processContextMap.put(sName, oVal);
			SharkFunctions.SetActivityResult(st,currentActivity, processContextMap);
			SharkFunctions.SetProcessContext(st, wfProcess, processContextMap);
    	} catch (Exception e ) {
    		log.error(e.getMessage(),e);
    	}
    }
    
    /**
     *  Metoda zapisuje w zmiennej DocIds podana liste identyfikatorow dokumentow. 
     * @param currentActivity - biezaca czynnosc
     * @param sDocIdsList - lista identyfikatorow oddzielona przecinkiem
     */
    public static void SetDocumentIdsVariable( WfActivity currentActivity, String sDocIdsList )
    {  
    	log.info("**************SetDocumentIdsVariable invoke*************");
    	try {
			// Same wrapper pattern as SendEmailNotification: own transaction, commit, clear in
			// finally, and every error logged without being rethrown.
			SharkTransaction sharkTransaction = Shark.getInstance().createTransaction();
			try {
			    // wywolanie wlasciwego ustawienia
			    SetDocumentIdsVariable(sharkTransaction, currentActivity, sDocIdsList );
			    			    
			    // commit zmian
			    sharkTransaction.commit();
			}  
			catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			finally {
			    SharkFunctions.ClearSharkTransaction(sharkTransaction);
			} 
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
    }

	/**
	 *  metoda do tłumaczenia zmiennych typu current_user_name
	 * 
	 * @param value (String) - pobrana wartosc z pliku konfiguracyjnego
	 * @param username (String) - nazwa uzytkownika
	 * @return wartosc zmiennej
	 */
	public static String SetValuesForDefaults( String value, String username )
	{	
		return CoreTools.setValuesForDefaults(value, username);
		
	}
	
	/**
	 * Metoda tworzaca napis z elementow kolekcji (np. listy uzytkownikow).
	 * Polem separujacym jest ';'.
	 * 
	 * @param collection
	 *            (Collection) - lista uzytkownikow
	 * @return (String) - lista przetworzona na string
	 */
	public static String createEmphasisString(Collection<?> collection)
	{
		// Joins toString of each element with ";" and no trailing separator, so [a, b, c] gives
		// "a;b;c". An empty collection gives "", and a null element throws.
		StringBuilder builder = new StringBuilder();
		
		for (Object collectionObject : collection)
		{
			if (builder.length() > 0)
			{
				builder.append(";");
			}
			builder.append(collectionObject.toString());
		}

		return builder.toString();
	}	
	
	/**
	 * Metoda zastepuje znaczniki daty w zadanym tekscie
	 * 
	 * @param textToReplace
	 *            (String) - tekst do zastąpienia
	 * @return (String) - tekst z wstawiona data
	 * 
	 */
	public static String replaceDateMarker(String textToReplace)
	{
    	return CoreTools.replaceDateMarker(textToReplace);
    }
    
	/**
	 * Metoda ta zwraca date przesunieta wzgledem biezacej o zadana wartosc.
	 * Z tekstu wydzielane sa znak, wartosc i jednostka (h, d, w, m, y).
	 * 
	 * @param sValue
	 *            (String) - tekst z przesunieciem
	 * @return (Date) - wyliczona data
	 * 
	 */
    public static Date getDateForValue( String sValue )
    {
        // Parses an offset such as "+3 d" or "-2w". The first digit run is the amount, the trimmed
        // text after it is the unit, and the first + or - anywhere is the sign. A value with no
        // digits or no sign makes find fail and then end() or group() throws
        // IllegalStateException.
        Date dt = new Date();
        int iSign=1;
        Pattern patternSign = Pattern.compile( "[+-]" );
        Pattern patternInt = Pattern.compile( "\\d+" );
        Matcher matcher = patternInt.matcher( sValue );
        matcher.find();
        String sType = sValue.substring(matcher.end()).trim();
        int iValue = Integer.parseInt( matcher.group() );
        Matcher matcherSign = patternSign.matcher( sValue );
        matcherSign.find();
        String sSign = matcherSign.group();
        if(sSign.compareTo("-")==0)
            iSign=-1;
        // Units are compared ignoring case, and "m" means months. An unknown unit returns the
        // current time unchanged. "+2 w" adds 14 days, and Date's deprecated setters roll overflow
        // into the next month or year.
        if(sType.compareToIgnoreCase("h")==0) {
        	iValue = iValue*iSign;
            dt.setHours( dt.getHours() + iValue );
        }
        if(sType.compareToIgnoreCase("d")==0) {
        	iValue = iValue*iSign;
            dt.setDate( dt.getDate() + iValue);
        }
        if(sType.compareToIgnoreCase("w")==0) {
        	iValue = iValue*iSign*7;
            dt.setDate( dt.getDate() + iValue ); // tygodnie
        }
        if(sType.compareToIgnoreCase("m")==0) {
        	iValue = iValue*iSign;
            dt.setMonth( dt.getMonth() + iValue );
        }
        if(sType.compareToIgnoreCase("y")==0) {
        	iValue = iValue*iSign;
            dt.setYear( dt.getYear() + iValue );
        }
        return dt;
    }
    
    public static String getFileType( String filename )
    {
    	// rozszerzenie po ostatniej kropce, malymi literami
    	String[] tab = filename.split("\\.");
    	return tab[tab.length-1].toLowerCase();
    }
    
    public static boolean deleteDirectory(File path) {
        // Deletes children depth-first, then the path itself, and returns only whether that final
        // delete succeeded. An existing path must be a directory, because listFiles returns null
        // for a plain file.
        if( path.exists() ) {
          File[] files = path.listFiles();
          for(int i=0; i<files.length; i++) {
             if(files[i].isDirectory()) {
               deleteDirectory(files[i]);
             }
             else {
               files[i].delete();
             }
          }
        }
        return( path.delete() );
      }

	public static String decodeStringBase64(String value) {
		if (value != null) {
			try {
				// Decodes Base64 text to bytes and reads them as UTF-8; null input gives null, and
				// so does an I/O error, which is also logged.
				byte[] dec = new Base64().decode(value.getBytes("UTF8"));
				return new String(dec, "UTF8");
			} catch (IOException e) {
				log.error("Błąd wejścia/wyjścia", e);
				return null;
			}
		}
		return null;
	}

	public static String encodeStringBase64(String value) {
		if (value != null) {
			try {
				// Encodes the UTF-8 bytes of the value, so "ab" gives "YWI="; null input gives
				// null.
				byte[] utf8 = value.getBytes("UTF8");
				return new String(new Base64().encode(utf8), "UTF8");
			} catch (UnsupportedEncodingException e) {
				log.error("Nieprawidłowy rodzaj kodowania", e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Metoda wstawiajaca wartosc zmiennej do mapy kontekstu procesu
	 * 
	 * @param map (Map<String, Object>) - prametry dla procesu
	 * @param variableId
	 *            (String) - identyfikator zmiennej
	 * @param variableValue
	 *            (String) - wartosc zmiennej
	 */
	@SuppressWarnings("unchecked")
	public static void putContextValue(Map<String, Object> map, String variableId,
			String variableValue) {
		CoreTools.putContextValue(map, variableId, variableValue);
	}

	@Deprecated
	public static String getProcessName(String proc_name, String sProcessDefId) {
		return LanguageUtils.getProcessName(proc_name, sProcessDefId);		
		
	}
	
	@Deprecated
	public static String getProcessName(I18Nxpdl xpdl, String proc_key, String sProcessDefId) {
		return LanguageUtils.getProcessName(xpdl, proc_key, sProcessDefId);
	}


	/**
	 * Metoda pobierajaca nazwe klasy dokumentu dla podanego id pliku
	 * @param sFileId
	 * @return String sDocClassName
	 */
	public static String getDocClassNameForDocument(String sFileId)
	{
		log.trace("************ GetDocClassNameForDocument(sFileId="+sFileId+") ************");

		// Tries each document class in turn, asking FileVersionsManager for the file's newest
		// version as seen by "admin" in that class. It stops at the first class whose id equals
		// the class id stored in that version. It returns "" when none matches or on any error,
		// and sFileId must parse as a long.
		String sDocClassName = "";
		DBManagement dbm = new DBManagement();
		ArrayList<DocClassTable> docClasses;
		FileVersionsManager fvm = null;
		try {
			docClasses = dbm.GetAllDocClasses();
			fvm = new FileVersionsManager();
						
			if(docClasses != null && docClasses.size()>0)
			{
				for(DocClassTable docClass : docClasses)
				{
					if(docClass == null)
						continue;

					Long lDocClassId = docClass.getId();
					if(lDocClassId == null)
						continue;
					ExtendedDocumentData edd = fvm.findNewestVersion(Long.valueOf(sFileId), "admin", 
							lDocClassId.toString());
					if( edd == null )
						continue;

					long thisDocClassId = edd.getLDocClassId();
					// Comparing a long with a Long unboxes the Long, so this compares values, not
					// references.
					if(thisDocClassId == lDocClassId)
					{
						sDocClassName = docClass.getDocClassName();
						break;
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);			
		}
		return sDocClassName;
	}
	
	/**
	 * Wysylka powiadomien (email i systemowych) o nowych zadaniach.
	 *  
	 * @param transaction
	 * @param processId
	 * @param activityId
	 * @param assignments
	 */
	public static void sendNotifications(SharkTransaction transaction, String processId, String activityId, List<String> assignments)
	{
		// Recipients default to the assignments. A non-blank user stored in the transaction
		// context under NEW_NOTIFICATION_USER_PROPERTY replaces them with that single user.
		List<String> recipients = assignments;

		ExtendedSharkTransaction extendedTransaction = SharkTransactionInternalUtils.getAsExtendedSharkTransaction(transaction);
		if (extendedTransaction.containsContextProperty(NEW_NOTIFICATION_USER_PROPERTY))
		{
			String newUser = (String) extendedTransaction.getContextProperty(NEW_NOTIFICATION_USER_PROPERTY);

			if (org.springframework.util.StringUtils.hasText(newUser))
			{
				recipients = Collections.singletonList(newUser);
			}
		}

		try
		{
			// Type "create" with an explicit recipient list means wildcard notification rows reuse
			// these recipients instead of querying users. A failure here is logged as a warning
			// and does not stop the system notifications below.
			SendEmailNotification(transaction, processId, activityId, "create", recipients);
		}
		catch (Exception e)
		{
			log.warn("Could not send email notifications", e);
		}

		Notifications notifications = new Notifications();
		try
		{
			notifications.create(transaction, processId, activityId);
			// The recipients are copied into a new ArrayList. A null assignments list with no
			// override throws here, and the warning below logs it.
			notifications.setRecipientUserIds(new ArrayList<String>(recipients));
			notifications.processDelayed(transaction, processId, activityId, null, null, null, true, false, false);
		}
		catch (Exception e)
		{
			log.warn("Could not send create and process notification", e);
		}
	}
}
