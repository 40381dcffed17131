/*
 * Turns activity extended attributes named ACTION_ACCEPT_BUTTON or GENERATE_PDF_BUTTON, read from
 * Shark process definitions or running activities, into ActionButtons built from their key=value
 * lines. Name-based lookups first map an activity name to a definition id, then load that
 * activity's attributes, optionally checking the user against the performer role, and then build
 * the buttons. PerformAdditionalButtonAction writes the variable assignments of a matching button
 * into a caller's context map, guarded by optional conditions. The static getVariableSetValues
 * builds equal-length dynamic table columns. Public instance methods use the handles opened in the
 * constructor, log failures and return null.
 */
package com.talrarex.util.workflowData;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.variableSet.VariableSetManager;
import com.talrarex.util.ActionButtons;
import com.talrarex.util.CoreTools;
import com.talrarex.util.ParseUtils;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.form.dynamictable.DynamicTableManager;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class ActivityData {
	
	/**
	 * Static logger shared by all instances and also used by the static methods.
	 */
	public static Logger log = Logger.getLogger(ActivityData.class);
    /**
     * Database access used only to resolve DocClass and Template names to their ids; it stays null
     * if the constructor failed.
     */
    private DBManagement dbManagement;
    /**
     * Shark admin handle used to read the extended attribute name/value pairs of a running
     * activity. It stays null if the constructor failed, and methods that use it then fail into
     * their catch blocks and return null.
     */
    private AdminMisc adminMisc;
        
        /*
         * Metoda tworzy objekt ActionButtons wyliczony na podstawie atrybutu rozszerzonego.
         */
        private ActionButtons CreateActionButton(String extendedAttributeName, String extendedAttributeValue, String processId, String activityId){
            // Builds a button only for the two button attribute names; any other name returns
            // null, so callers can pass every attribute and keep the non-null results. The value
            // is parsed one line at a time as key=value with case-insensitive keys. Unknown keys
            // are ignored, and a repeated key keeps its last value.
            log.info("****************************** CreateActionButton(String extendedAttributeName, String extendedAttributeValue, String processId, String activityId) ********************");
            ActionButtons button;
            
            try{
                // Tworzenie akcji dla atrybutu rozszerzonego: ACTION_ACCEPT_BUTTON i GENERATE_PDF_BUTTON
                if((extendedAttributeName.compareToIgnoreCase("ACTION_ACCEPT_BUTTON")==0)
                        || (extendedAttributeName.compareToIgnoreCase("GENERATE_PDF_BUTTON")==0)){
                
                    String sActionName = "";
                    String sButtonName = "";
                    String sJsAction = "";
                    String sCheckForm = "";
                    String sConfirmButton = "";
                    String sSaveButton = "";
                    String sType = "";
                    String sTemplate = "";
                    String sDocClass = "";
                    String sDocClassId = "";
                    String sTemplateId = "";
                    // destination defaults to ALL when the attribute has no destination line;
                    // every other field defaults to an empty string.
                    String sDestination = "ALL";
                    String sLines[] = extendedAttributeValue.split("\n");
                    for(int p=0; p<sLines.length; p++){
                        // Limit 2 keeps any further equals signs in the value, so jsAction=a=b
                        // stores a=b. A line without '=' has no sLine[1]. If its key matches, the
                        // index error is caught below and the whole button becomes null; otherwise
                        // the line is skipped.
                        String sLine[] = sLines[p].split("=", 2);
                        if(sLine[0].compareToIgnoreCase("actionName")==0){
                            sActionName = sLine[1];
                        }else if(sLine[0].compareToIgnoreCase("buttonName")==0){
                            sButtonName = sLine[1];
                        }else if(sLine[0].compareToIgnoreCase("jsAction")==0){
                            sJsAction = sLine[1];
                        }else if(sLine[0].compareToIgnoreCase("checkForm")==0){
                            sCheckForm = sLine[1];
                        }else if(sLine[0].compareToIgnoreCase("DocClass")==0){
                            sDocClass = sLine[1];
                        }else if(sLine[0].compareToIgnoreCase("Template")==0){
                            sTemplate = sLine[1];
                        }else if(sLine[0].compareToIgnoreCase("confirmButton")==0){
                            sConfirmButton = sLine[1];
                        }else if(sLine[0].compareToIgnoreCase("saveButton")==0){
                            sSaveButton = sLine[1];
                        }else if(sLine[0].compareToIgnoreCase("destination")==0){
                            sDestination = sLine[1];
                        }
                    }
                    // Name lookups happen only for non-empty names; a name with no matching row
                    // leaves the id empty.
                    if((sDocClass!=null)&&(sDocClass.compareToIgnoreCase("")!=0)){
                        DocClassTable pDocClass = dbManagement.getDocClassByName(sDocClass);
                        if(pDocClass!=null){
                            sDocClassId = pDocClass.getId().toString();
                        }
                    }
                    if((sTemplate!=null)&&(sTemplate.compareToIgnoreCase("")!=0)){
                        DocumentTemplateTable pDocumentTemplate = dbManagement.getDocumentTemplateByName(sTemplate);
                        if(pDocumentTemplate!=null){
                            sTemplateId = pDocumentTemplate.getId().toString();
                        }
                    }
                    // The query-string action name is used only when both ids resolved and both
                    // runtime ids are non-empty; otherwise the configured actionName stays. For
                    // example, p1, a1, class 5 and template 7 give
                    // processId=p1&activityId=a1&docclassId=5&templateId=7.
                    if((sDocClassId.compareToIgnoreCase("")!=0)&&(sTemplateId.compareToIgnoreCase("")!=0)){
                        if((processId!=null)&&(processId.length()>0)&&(activityId!=null)&&(activityId.length()>0)){
                            sActionName = "processId="+processId+"&activityId="+activityId+"&docclassId="+sDocClassId+"&templateId="+sTemplateId;
                        }
                    }
                
                // The type can be set from the attribute name here because the outer if admits
                // only these two names, so exactly one branch below applies.
                button = new ActionButtons();
                    if(extendedAttributeName.compareToIgnoreCase("ACTION_ACCEPT_BUTTON")==0){
                        button.setType("acceptButton");
                    }else if(extendedAttributeName.compareToIgnoreCase("GENERATE_PDF_BUTTON")==0){
                        button.setType("generatePdf");
                    }
                    button.setActionName(sActionName);
                    button.setButtonName(sButtonName);
                    button.setJsAction(sJsAction);
                    button.setCheckForm(sCheckForm);
                    button.setConfirmButton(sConfirmButton);
                    button.setSaveButton(sSaveButton);
                    // Both the names and the resolved ids are copied, so the button carries each;
                    // an id is empty when its lookup failed.
                    button.setTemplate(sTemplate);
                    button.setDocClass(sDocClass);
                    button.setDocClassId(sDocClassId);
                    button.setTemplateId(sTemplateId);
                    button.setDestination(sDestination);
                    return button;
                }
            }catch(Exception e){
                // Any exception, including a matching key without a value, is logged, and the
                // method returns null for this attribute only.
                log.error(e.getMessage(), e);
            }
            return null;
        }        
        
        /*
         * Metoda tworzy objekt ActionButtons wyliczony na podstawie atrybutu rozszerzonego.
         */
        private ActionButtons CreateActionButton(String extendedAttributeName, String extendedAttributeValue){
            // Definition-time variant: with no runtime ids, actionName is never rewritten into a
            // query string.
            log.info("****************************** CreateActionButton(String extendedAttributeName, String extendedAttributeValue) ********************");
            try{
                return CreateActionButton(extendedAttributeName, extendedAttributeValue, null, null);
            }catch(Exception e){
                log.error(e.getMessage(), e);
            }
            return null;
        }
        
        /**
         * Opens the database access and the Shark admin handle once per instance. A failure is
         * only logged and leaves the field null.
         */
        public ActivityData() {
        	
            try {
                this.dbManagement = new DBManagement();
                this.adminMisc  = Shark.getInstance().getAdminInterface().getAdminMisc();
            } catch (Exception e) {
                log.error(e.getMessage(),e);           
            }
            
        }
        
        /**
         * Scans the name maps from the last list entry back to the first and stops at the first
         * entry whose map holds the name, compared ignoring case. A single match loads that
         * definition's attributes, with the role check when userName is given. Two or more matches
         * in one entry throw, and no match in any entry throws; both end in a logged error and
         * null.
         */
        public ExtendedAttributes GetActivityExtendedAttributesByActivityName(String procDefId, String actFullName, String userName) {
            log.info("****************************** GetActivityExtendedAttributesByActivityName(String procDefId, String actFullName, String userName) ********************");
            try {
                ProcessData processData = new ProcessData();
                List<Map<String, String>> processesActivitiesIdsNamesPairs;
                if(userName!=null){
                    processesActivitiesIdsNamesPairs = processData.getAllProcessesActivitiesDefIdsDefNamesPairs(procDefId, userName);
                }else{
                    processesActivitiesIdsNamesPairs = processData.getAllProcessesActivitiesDefIdsDefNamesPairs(procDefId);
                }
                Map<String, String> currentPairs;
                Set<String> processActivitiesIdsNamesPairsKeys;
                ArrayList<String> alActivityDefIds;
                // Backward order means the entry with the highest index that contains the name
                // wins.
                for (int i = processesActivitiesIdsNamesPairs.size() - 1; i >= 0; i--) {
                    currentPairs = processesActivitiesIdsNamesPairs.get(i);
                    processActivitiesIdsNamesPairsKeys = currentPairs.keySet();

                    // Reset for each entry, so matches from different entries are never counted
                    // together.
                    alActivityDefIds = new ArrayList<String>();
                    for (String sKey : processActivitiesIdsNamesPairsKeys) {
                        if (currentPairs.get(sKey).compareToIgnoreCase(actFullName)==0) {
                            alActivityDefIds.add(sKey);
                        }
                    }
                    int activityDefIdsSize = alActivityDefIds.size();
                    // Ambiguity within one entry is an error at once; entries at lower indexes are
                    // not consulted.
                    if (activityDefIdsSize > 1) {
                        throw new Exception("Wiecej niz jedno zadanie(" + alActivityDefIds.size() + ") ma nazwe: " + actFullName);
                    } else if (activityDefIdsSize == 1) {
                        if(userName!=null){
                            return this.GetActivityExtendedAttributesByActivityDefId(procDefId, alActivityDefIds.get(0), userName);
                        }else{
                            return this.GetActivityExtendedAttributesByActivityDefId(procDefId, alActivityDefIds.get(0));
                        }
                    }
                }
                
                throw new Exception("Brak zadan o nazwie: " + actFullName);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            return null;
        }        
        
	/**
	 * Convenience overload without a user, so no role check is made.
	 */
	public ExtendedAttributes GetActivityExtendedAttributesByActivityName(String procDefId, String actFullName) {
		log.info("****************************** GetActivityExtendedAttributesByActivityName(String procDefId, String actFullName) ********************");
            try {
                return GetActivityExtendedAttributesByActivityName(procDefId, actFullName, null);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            return null;
	}
        
        /*
         * Pobiera atrybuty rozszerzone zadania; gdy podano userName, sprawdza, czy uzytkownik ma dostep do zadania.
         */
        public ExtendedAttributes GetActivityExtendedAttributesByActivityDefId(String procDefId, String actDefId, String userName){
            // Resolves the package holding the activity, then the activity and its performer role.
            // A non-null userName must equal, case-sensitively, the user name of someone holding
            // that role, or be admin in any case. Otherwise the thrown exception is logged and
            // null is returned. The role and its users are looked up even for a null userName, so
            // a failing role lookup still yields null.
            log.info("****************************** GetActivityExtendedAttributesByActivityDefId(String procDefId, String actDefId, String userName) ********************");
            
            WorkflowProcess workflowProcess = null;
            Activity activity = null;
            try {
            	ProcessData procData = new ProcessData();
            	org.enhydra.shark.xpdl.elements.Package pack = procData.getFirstPackageContainingActivity(procDefId, actDefId);
            	workflowProcess = pack.getWorkflowProcess(procDefId);
            	
            	activity = workflowProcess.getActivity(actDefId);
            	
                UserFinder uf = FinderFactory.getUserFinder();
                RoleService rs = ServiceFactory.getRoleService();
                
                // The role is keyed by package id, process definition id and the activity's
                // performer.
                Role role = rs.getRole(pack.getId(), procDefId, activity.getPerformer());	            
                List<User> allUsersForRole = uf.findByRoleId(role.getId());
            	// sprawdz czy uzytkownik z sesji, ma dostep do zadania!
            	if(userName!=null && allUsersForRole.stream().noneMatch(user -> user.getUserName().equals(userName)) && userName.compareToIgnoreCase("admin")!=0 )
            	{
            		throw new Exception("Uzytkownik: " + userName + " nie moze pobrac atrybutow rozszerzonych zadania o defId: " + actDefId);
            	}
            	
                // Returned only after the access check passes; these are the attributes of the
                // definition element.
                return activity.getExtendedAttributes();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            return null;            
        }                
        
	/**
	 * Skips the role check by passing a null user.
	 */
	public ExtendedAttributes GetActivityExtendedAttributesByActivityDefId(String procDefId, String actDefId) {
		log.info("****************************** GetActivityExtendedAttributesByActivityDefId(String procDefId, String actDefId) ********************");
            try {
                return GetActivityExtendedAttributesByActivityDefId(procDefId, actDefId, null);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            return null;
	}
        
        /**
         * Walks every attribute in order and keeps only those that CreateActionButton turns into a
         * button, so the result can be empty but never holds nulls. A null argument is logged and
         * gives null rather than an empty list.
         */
        public ArrayList<ActionButtons> GetActivityAdditionalButtonsByActivityExtendedAttributes(ExtendedAttributes extendedAttributes){
            log.info("****************************** GetActivityAdditionalButtonsByActivityExtendedAttributes(ExtendedAttributes extendedAttributes) ********************");
            try {
            	if (extendedAttributes == null || extendedAttributes.size() < 0) {
            		throw new Exception("Brak atrybutow rozszerzonych.");
            	}
            	
                ArrayList<ActionButtons> alAdditionalButtons = new ArrayList<ActionButtons>();
                
                for (int i = 0; i < extendedAttributes.size(); i++) {
                    ExtendedAttribute extendedAttribute = (ExtendedAttribute)extendedAttributes.get(i);
                    String extendedAttributeName = extendedAttribute.getName();
                    String extendedAttributeValue = extendedAttribute.getVValue();
                        // The two-argument overload is used, so no runtime ids are available here
                        // and actionName stays as configured.
                        ActionButtons button = CreateActionButton(extendedAttributeName, extendedAttributeValue);
                        if (button != null) {
                            alAdditionalButtons.add(button);
                        }
                }
                return alAdditionalButtons;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            return null;
        }
    
    /*
     * Pobiera dodatkowe przyciski zadania o zadanym id definicji procesu i zadania.
     */
    public ArrayList<ActionButtons> GetActivityAdditionalButtonsByActivityDefId(String procDefId, String actDefId){
    	// Uses the no-user overload, so there is no role check; a null from the attribute lookup
    	// makes the inner method return null too.
    	log.info("****************************** GetActivityAdditionalButtons(String procDefId, String actDefId) ********************");
        try {
            return this.GetActivityAdditionalButtonsByActivityExtendedAttributes(this.GetActivityExtendedAttributesByActivityDefId(procDefId, actDefId));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    	return null;
    }
    
    /*
     * Pobiera dodatkowe przyciski zadania o zadanej nazwie, szukajac od najnowszej paczki.
     */
    public List<ActionButtons> GetActivityAdditionalButtonsByActivityName(String procDefId, String actFullName){
        // Translated names are tried first. If that lookup throws for any reason, such as no match
        // or several matches in one package version, the untranslated names are tried. Each
        // returned button is tagged with the resolved definition ids. A failure at any step,
        // including a null button list, is logged and gives null.
        log.info("****************************** GetActivityAdditionalButtonsByActivityName(String procDefId, String actName) ********************");
        String actDefId = null;
        try {
            // najpierw po nazwach przetlumaczonych, potem bez tlumaczenia
            try {
                actDefId = getActivityIdByName(procDefId, actFullName);
            } catch (Exception e) {
                // If this lookup throws as well, the outer catch logs it and the method returns
                // null.
                actDefId = getActivityIdByNameWithoutTranslation(procDefId, actFullName);
            }
            // Extended attributes are loaded without a user, so no role check is applied on this
            // path.
            List<ActionButtons> actionButtons = 
                    this.GetActivityAdditionalButtonsByActivityExtendedAttributes(this.GetActivityExtendedAttributesByActivityDefId(procDefId, actDefId));
            // Tags every button with definition ids only; runtime process and activity ids are not
            // known on this path.
            for (ActionButtons button : actionButtons){
                button.setActivityId(actDefId);
                button.setProcessDefId(procDefId);
            }
            return actionButtons;            
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * Pobiera identyfikator zadania na podstawie identyfikatora procesu i nazwy zadania.
     * 
     * @param procDefId
     * @param actFullName
     */
    private String getActivityIdByName(String procDefId, String actFullName) throws Exception{
        // Passes a null user, which reaches GetProcessActivitiesDefIdsDefNamesPairs unchanged.
        return getActivityIdByName(procDefId, actFullName, null);
    }
    
    /**
     * Pobiera identyfikator zadania o podanej nazwie, przeszukujac wersje paczki od najnowszej.
     * 
     * @param procDefId
     * @param actFullName
     * @param userName
     */
    private String getActivityIdByName(String procDefId, String actFullName, String userName) throws Exception{
        // Finds the package of the process definition, lists all its versions and scans them from
        // the last index down. It returns the id from the first version whose name map has exactly
        // one case-insensitive match. Two or more matches in one version throw at once without
        // checking lower indexes, and no match anywhere throws a not-found exception. Errors
        // propagate, so the caller chooses the fallback.
        ProcessData processData = new ProcessData();

        XpdlPackageManager mgr   = SharkFunctions.getPackageManager();
        org.enhydra.shark.xpdl.elements.Package pack  = mgr.getPackageByProcessDefinitionId(procDefId);
        // These are the versions of the package holding the definition; the same procDefId is
        // looked up in each version.
        List <org.enhydra.shark.xpdl.elements.Package> packages = mgr.getAllPackageVersions(pack.getId());
        Map<String, String> currentPairs;
        Set<String> processActivitiesIdsNamesPairsKeys;
        ArrayList<String> alActivityDefIds;
        for(int i = packages.size() - 1; i>=0 ;i--) {
            currentPairs = processData.GetProcessActivitiesDefIdsDefNamesPairs(procDefId, userName, packages.get(i));
            processActivitiesIdsNamesPairsKeys = currentPairs.keySet();
            alActivityDefIds = new ArrayList<String>();
            for(String sKey : processActivitiesIdsNamesPairsKeys) {
                if(currentPairs.get(sKey).compareToIgnoreCase(actFullName)==0){
                    alActivityDefIds.add(sKey);
                }
                    }
                    int activityDefIdsSize = alActivityDefIds.size();
                    if (activityDefIdsSize > 1) {
                        throw new Exception("Wiecej niz jedno zadanie(" + alActivityDefIds.size() + ") ma nazwe: " + actFullName);
                    } else if (activityDefIdsSize == 1) {
                return alActivityDefIds.get(0);
                    }
                }
                
        throw new Exception("Brak zadan o nazwie: " + actFullName);
    }
    
    /**
     * Pobiera identyfikator zadania na podstawie identyfikatora procesu i nieprzetlumaczonej nazwy zadania.
     * 
     * @param procDefId
     * @param actFullName
     */
    private String getActivityIdByNameWithoutTranslation(String procDefId, String actFullName) throws Exception{
        // Passes a null user, selecting the untranslated lookup overload that takes no user.
        return getActivityIdByNameWithoutTranslation(procDefId, actFullName, null);
    }
    
    /**
     * Pobiera identyfikator zadania o podanej nieprzetlumaczonej nazwie.
     * 
     * @param procDefId
     * @param actFullName
     * @param userName
     */
    private String getActivityIdByNameWithoutTranslation(String procDefId, String actFullName, String userName) throws Exception{
        // Performs the same scan as GetActivityExtendedAttributesByActivityName, but over
        // untranslated names and returning only the definition id. Errors propagate to the caller
        // instead of being logged.
        ProcessData processData = new ProcessData();

        List<Map<String, String>> processesActivitiesIdsNamesPairs;
        if(userName!=null){
            processesActivitiesIdsNamesPairs = processData.getAllProcessesActivitiesDefIdsDefNamesPairsWithoutTranslation(procDefId, userName);
        }else{
            processesActivitiesIdsNamesPairs = processData.getAllProcessesActivitiesDefIdsDefNamesPairsWithoutTranslation(procDefId);
        }

        Map<String, String> currentPairs;
        Set<String> processActivitiesIdsNamesPairsKeys;
        ArrayList<String> alActivityDefIds;
        // From the last entry back, the first entry with exactly one match wins; entries without a
        // match are skipped.
        for (int i = processesActivitiesIdsNamesPairs.size() - 1; i >= 0; i--) {
            currentPairs = processesActivitiesIdsNamesPairs.get(i);
            processActivitiesIdsNamesPairsKeys = currentPairs.keySet();

            alActivityDefIds = new ArrayList<String>();
            for (String sKey : processActivitiesIdsNamesPairsKeys) {
                if (currentPairs.get(sKey).compareToIgnoreCase(actFullName)==0) {
                    alActivityDefIds.add(sKey);
                }
            }
            int activityDefIdsSize = alActivityDefIds.size();
            if (activityDefIdsSize > 1) {
                throw new Exception("Wiecej niz jedno zadanie(" + alActivityDefIds.size() + ") ma nazwe: " + actFullName);
            } else if (activityDefIdsSize == 1) {
                return alActivityDefIds.get(0);
            }
        }
        
        throw new Exception("Brak zadan o nazwie: " + actFullName);
    }
    
    /**
     * Runtime variant: reads the attribute pairs of a live activity through the admin handle and
     * passes the process and activity ids. A button whose DocClass and Template resolve therefore
     * gets the query-string action name. A failure anywhere gives null rather than a partial list.
     */
    public ArrayList<ActionButtons> GetActivityAdditionalButtonsByActivityId(String processId, String activityId){
        log.info("****************************** GetActivityAdditionalButtonsByActivityId(String processId, String activityId) ********************");
        try {
            ArrayList<ActionButtons> alAdditionalButtons = new ArrayList<ActionButtons>();
            
            // Each row is a pair whose index 0 is the attribute name and index 1 its value.
            String[][] extendedAttributeNameValue = adminMisc.getActivitiesExtendedAttributeNameValuePairs(processId, activityId);
            for (int i = 0; i < extendedAttributeNameValue.length; i++) {
                String extendedAttributeName = extendedAttributeNameValue[i][0];
                String extendedAttributeValue = extendedAttributeNameValue[i][1];
                    ActionButtons button = CreateActionButton(extendedAttributeName, extendedAttributeValue, processId, activityId);
                    if (button != null) {
                        alAdditionalButtons.add(button);
                    }
            }
            
            return alAdditionalButtons;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
        return null;
    }
    
    /**
     * Ustawia w mapie kontekstu zmienne zdefiniowane w atrybucie ACTION_ACCEPT_BUTTON dla podanej akcji przycisku.
     * 
     * @param processId
     * @param activityId
     * @param userName
     * @param additionalButtonActionName
     * @param activityContextMap
     * @return zmieniona mapa kontekstu lub null przy bledzie
     */
    public Map<String, Object> PerformAdditionalButtonAction(String processId, String activityId, String userName, String additionalButtonActionName, Map<String, Object> activityContextMap) {
        // Validates all inputs, then loads the process definition for the data field types used in
        // conversions. For each ACTION_ACCEPT_BUTTON attribute whose first line's value equals
        // additionalButtonActionName ignoring case, later lines starting with action are applied
        // as comma-separated name=value assignments. activityContextMap is changed in place and
        // also returned. An error inside one attribute is logged, and the loop continues with the
        // next one, keeping assignments already made.
        log.info("****************************** PerformAdditionalButtonAction(String processId, String activityId, String userName, String additionalButtonActionName, Map<String, Object> activityContextMap) ********************");
        try {
        	// sprawdzenie parametrow wejsciowych
        	if (Tools.isNullOrEmpty(processId)) {
        		throw new Exception("Brak processId.");
        	}
        	if (Tools.isNullOrEmpty(activityId)) {
        		throw new Exception("Brak activityId.");
        	}
        	if (Tools.isNullOrEmpty(userName)) {
        		throw new Exception("Brak userName.");
        	}
        	if (Tools.isNullOrEmpty(additionalButtonActionName)) {
        		throw new Exception("Brak additionalButtonActionName.");
        	}
        	if (activityContextMap == null) {
        		throw new Exception("Brak activityContextMap.");
        	}
            
        	// The workflow definition supplies the data field of the target variable for
        	// CURRENTTIME and plain-value conversions.
        	org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessId(processId);
            String processDefId = SharkFunctions.getProcessDefId(processId);
            WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
            
            // Attributes are read from the running activity, not from the definition loaded above.
            String[][] extendedAttributeNameValue = adminMisc.getActivitiesExtendedAttributeNameValuePairs(processId, activityId);
            for (int i = 0; i < extendedAttributeNameValue.length; i++) {
                String extendedAttributeName = extendedAttributeNameValue[i][0];
                String extendedAttributeValue = extendedAttributeNameValue[i][1];
            	// Only ACTION_ACCEPT_BUTTON attributes carry assignments; GENERATE_PDF_BUTTON and
            	// other attributes are ignored here.
            	if(extendedAttributeName.compareToIgnoreCase("ACTION_ACCEPT_BUTTON")==0){
                    try{
                        log.info("extendedAttributeName: " + extendedAttributeName);
                        String sLines[] = extendedAttributeValue.split("\n");
                        //pierwsza wartoscia jest action, pozostale to zmienne
                        if(sLines.length>0){
                            //parsujemy ja
                            String sLine[] = sLines[0].split("=");
                            // The first line is split without a limit, so it must contain exactly
                            // one equals sign. Its key is not checked, only its value:
                            // actionName=approve matches approve or APPROVE, while a=b=c matches
                            // nothing.
                            if((sLine.length==2)&&(additionalButtonActionName.compareToIgnoreCase(sLine[1])==0)){

                                log.info("Ustawiamy zmienne z dla procesu - automatyczne te kt\u00f3re mamy zdefiniowane w mapie");
                                // ok ustawiamy teraz zmienne
                                    for(int p=1; p<sLines.length; p++){
                                        // A false bCond means the action line is applied; it stays
                                        // false when no condition line follows.
                                        boolean bCond=false;
                                        // Limit 2 keeps the whole assignment list after the first
                                        // equals sign, so action1=status=ok,who=<USERNAME> gives
                                        // the list status=ok,who=<USERNAME>.
                                        sLine = sLines[p].split("=", 2);
                                        //linia z akcja
                                        if (sLine[0].startsWith("action")) {
                                        	//czy nastepna w liscie to jest condition
                                        	if(p+1 < sLines.length){
                                                // Only the line right after an action line is
                                                // checked for a condition; a condition line anywhere
                                                // else fails the action test and is skipped.
                                                String sNextLine[] = sLines[p+1].split("=", 2);
                                                //jesli to condition, sprawdzamy warunki
                                                if(sNextLine[0].compareToIgnoreCase("condition")==0){
                                                    
                                                    // Starts true, so after the ANDed clauses below it
                                                    // stays true only when every clause holds.
                                                    bCond = true;
                                                    // Skips the condition line so the outer loop does
                                                    // not revisit it.
                                                    p=p+1; //inkrementujemy licznik
                                                    // Clauses are separated by the literal,
                                                    // case-sensitive text AND, so a==1 AND b>2 gives two
                                                    // clauses.
                                                    String asConditions[] = sNextLine[1].split("AND");
                                                    for(int w=0; w<asConditions.length; w++){
                                                        // A clause with no recognised operator, or whose
                                                        // variable has a type not handled below, counts as
                                                        // true.
                                                        boolean bTempCond = true;
                                                        // Operators are tried in this order so two-character
                                                        // operators are found before > and <. For example,
                                                        // a>=1 is split on >= before > is tried.
                                                        String sCondType = "==";
                                                        String sVariables[] = asConditions[w].split("==");
                                                        if(sVariables.length==1){
                                                            sVariables = asConditions[w].split(">=");
                                                            sCondType = ">=";
                                                        }
                                                        if(sVariables.length==1){
                                                            sVariables = asConditions[w].split("<=");
                                                            sCondType = "<=";
                                                        }
                                                        if(sVariables.length==1){
                                                            sVariables = asConditions[w].split("!=");
                                                            sCondType = "!=";
                                                        }
                                                        if(sVariables.length==1){
                                                            sVariables = asConditions[w].split(">");
                                                            sCondType = ">";
                                                        }
                                                        if(sVariables.length==1){
                                                            sVariables = asConditions[w].split("<");
                                                            sCondType = "<";
                                                        }
                                                        //sprawdzamy zmienna z mapy
                                                        if(sVariables.length>1){
                                                            // Surrounding spaces are trimmed, so a == 1 behaves
                                                            // like a==1.
                                                            sVariables[0] = sVariables[0].trim();
                                                            sVariables[1] = sVariables[1].trim();
                                                            //objekt z mapy
                                                            Object c = activityContextMap.get(sVariables[0]);

                                                            // Numeric context values are compared as float: an
                                                            // Integer 5 against 5.0 gives 5.0f==5.0f, which is
                                                            // true. A right side that is not a number throws and
                                                            // ends processing of this attribute.
                                                            if((c instanceof Float)||(c instanceof Double)||(c instanceof Integer)||(c instanceof Long)){
                                                                String sValDb = "";
                                                                if(c instanceof Double){
                                                                    sValDb = ((Double)c)+"";
                                                                }else if(c instanceof Float){
                                                                    sValDb = ((Float)c)+"";
                                                                }else if(c instanceof Integer){
                                                                    sValDb = ((Integer)c)+"";
                                                                }else if(c instanceof Long){
                                                                    sValDb = ((Long)c)+"";
                                                                }

                                                                // Going through the string form lets one parse
                                                                // handle all four number types.
                                                                float fVal = new Float(sValDb);
                                                                float fVal2 = new Float(sVariables[1]);
                                                                if(sCondType.compareToIgnoreCase("==")==0){
                                                                    bTempCond = (fVal==fVal2);
                                                                }else if(sCondType.compareToIgnoreCase(">")==0){
                                                                    bTempCond = (fVal>fVal2);
                                                                }else if(sCondType.compareToIgnoreCase("<")==0){
                                                                    bTempCond = (fVal<fVal2);
                                                                }else if(sCondType.compareToIgnoreCase(">=")==0){
                                                                    bTempCond = (fVal>=fVal2);
                                                                }else if(sCondType.compareToIgnoreCase("<=")==0){
                                                                    bTempCond = (fVal<=fVal2);
                                                                }else if(sCondType.compareToIgnoreCase("!=")==0){
                                                                    bTempCond = (fVal!=fVal2);
                                                                }
                                                            }else if(c instanceof Boolean){
                                                                // Booleans support only equality: the value's text
                                                                // is compared ignoring case, and != negates the
                                                                // result. Any other operator acts as ==.
                                                                bTempCond = c.toString().equalsIgnoreCase(sVariables[1]);
                                                                if(sCondType.compareToIgnoreCase("!=")==0){
                                                                    bTempCond = !bTempCond;
                                                                }
                                                            }else if(c instanceof String){
                                                                // Strings are compared exactly after removing one
                                                                // leading and one trailing single quote, so s=='ok'
                                                                // matches ok. The operator is not consulted, so !=
                                                                // also tests equality.
                                                                String sVal = (String)c;
                                                                if(sVariables[1].startsWith("'")){
                                                                    sVariables[1] = sVariables[1].substring(1);
                                                                }
                                                                if(sVariables[1].endsWith("'")){
                                                                    sVariables[1] = sVariables[1].substring(0, sVariables[1].length()-1);
                                                                }
                                                                bTempCond = sVal.contentEquals(sVariables[1]);
                                                            }else if(c==null){
                                                                if(sVariables[1].compareToIgnoreCase("null")==0){
                                                                    bTempCond = true;
                                                                }else{
                                                                    bTempCond = false;
                                                                }
                                                            }

                                                        }

                                                        // Any false clause makes the whole condition false.
                                                        bCond = bCond&&bTempCond;
                                                    }
                                                    // Inverted so that a false bCond, which lets the
                                                    // assignments run, means every clause held. With
                                                    // x=1, the clause x==1 gives true, then false, and
                                                    // the action line is applied.
                                                    bCond = !bCond;
                                                    //warunek jest spelniony lub nie
                                                }
                                                	
                                            	} //Koniec p+1 < sLines.length
                                        //teraz dopiero akcja
                                        String asActions[] = sLine[1].split(",");
                                        // Each assignment uses index 0 as the target variable and
                                        // index 1 as the value; when it is applied, a part without
                                        // an equals sign throws and ends this attribute.
                                        for(int w=0; w<asActions.length; w++){
                                            String sVariables[] = asActions[w].split("=");
                                            if(bCond==false){
                                                //objekt z mapy
                                                Object c = activityContextMap.get(sVariables[0]);
                                                // Placeholders are matched before any map lookup:
                                                // <INITIATOR>, <USERNAME> and, ignoring case,
                                                // username all become the acting user name.
                                                if( sVariables[1].compareTo("<INITIATOR>")==0 ||
                                                	sVariables[1].compareTo("<USERNAME>")==0  ||
                                                	sVariables[1].compareToIgnoreCase("username") == 0)
                                                        {
                                                    c = userName;
                                                }else if(sVariables[1].compareToIgnoreCase("<INITIATORFULLNAME>")==0){
                                                    // The full name is looked up through CoreTools for
                                                    // the acting user.
                                                    c = CoreTools.GetRealUserName(userName);
                                                }else if(sVariables[1].compareTo("<CURRENTDATE>")==0){
                                                    // The current date uses the date-only pattern from
                                                    // DBManagement and is stored as text.
                                                    SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_ONLYDATEFORMAT);
                                                    String sDate = sdf.format(new Date());
                                                    c = sDate;
                                                }else if(sVariables[1].compareTo("<CURRENTTIME>")==0){
                                                    // The current time is formatted through CoreTools
                                                    // using the target variable's data field definition.
                                                    c = CoreTools.getCurrentTime(wp.getDataField(sVariables[0]));
                                                }else if(sVariables[1].compareToIgnoreCase("null")==0){
                                                    // The word null, in any case, stores an empty string
                                                    // rather than a null reference.
                                                    c = "";
                                                }else if(activityContextMap.containsKey(sVariables[1])){ //zmienna z mapy
                                                    // A value that names another context key copies that
                                                    // key's value, so a=b copies b into a.
                                                    c = activityContextMap.get(sVariables[1]);
                                                }else{
                                                    // Otherwise the literal text is converted by
                                                    // ParseUtils using the current value and the
                                                    // target's data field.
                                                    c = ParseUtils.SetObjectValue(c,sVariables[1],wp.getDataField(sVariables[0]));
                                                }

                                                log.info("Set variable value by ACTION_ACCEPT_BUTTON: "+sVariables[0]+": "+sVariables[1]);
                                                // Written straight into the caller's map, so a later
                                                // assignment or condition in the same call sees this
                                                // value.
                                                activityContextMap.put(sVariables[0], c);
                                            }
                                        }
                                    }
                            }
                            }
                        }
                    }catch(Exception e){
                        // Logged per attribute, so one bad attribute does not stop the others.
                        log.error(e.getMessage(), e);
                    }
                }
            }
        
        // Returns the same map instance that was passed in.
        return activityContextMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
        return null;
    }

    /**
     * Pobiera wartości zmiennych zaznaczonych jako część przypisania do kontrolki VariableSet,
     * ogarnia, czy pobierać je z tabeli tymczasowej VariableSet, czy z kontekstu zadania,
     * ustawia tablicę odpowiedzialną za wartości kolumn.
     *
     * @param sProcessId - id procesu
     * @param sActivityId - id taska
     * @param sWorkflowVariables - tablica ID zmiennych wejsciowych wchodzących w skład przypisania
     * @return mapa, gdzie kluczem jest ID workflowVariable, wartościa - tablica z wartościami kolumny
     */
    public static Map<String, String[]> getVariableSetValues(String sProcessId, String sActivityId, String[] sWorkflowVariables) {
        // Non-local call: values read from the activity context are also saved to the VariableSet
        // table.
        return getVariableSetValues(sProcessId, sActivityId, sWorkflowVariables, false);
    }

    /**
     * Adnotacja local oznacza, że należy pobrać wartości zmiennych RELATYWNIE do danego taska.
     * Dzięki temu pobierzemy je ze zwykłego activity context i nie zapisujemy ich do tabeli VariableSet.
     * 
     * @param sProcessId
     * @param sActivityId
     * @param sWorkflowVariables
     * @param local
     * @return mapa, gdzie kluczem jest ID workflowVariable, wartościa - tablica z wartościami kolumny
     */
    public static Map<String, String[]> getVariableSetValues(String sProcessId, String sActivityId, String[] sWorkflowVariables, boolean local) {
        // Temporary-table values are used whenever any exist; an empty result falls back to the
        // full activity context.
        Map<String, Object> mVariableSetValues = VariableSetManager.getVariableSetValues(sProcessId, sActivityId, sWorkflowVariables);
        
        // Remembered so that values already coming from the table are not written back.
        boolean bValuesFromTempTable = !mVariableSetValues.isEmpty();
        
        if (!bValuesFromTempTable) mVariableSetValues = SharkFunctions.getActivityContext(sProcessId, sActivityId);
        
        Map<String, String[]> mColumns = new HashMap<String, String[]>(sWorkflowVariables.length);
        String[] sColumnValues;
        Object oWorkflowVariableValue;
        String sWorkflowVariableValue;
        for (String sWorkflowVariableId : sWorkflowVariables) {
            // A variable that is missing from the source, or is not a String, gives an empty
            // column; a non-String value also logs a warning.
            oWorkflowVariableValue = mVariableSetValues.get(sWorkflowVariableId);
            
            sWorkflowVariableValue = null;
            if (oWorkflowVariableValue instanceof String) {
                sWorkflowVariableValue = (String) oWorkflowVariableValue;
            } else {
                log.warn("Zmienne VariableSet'u (tabelki dynamicznej) musza byc typu String. "
                        + "Zmienna, ktora uruchomila ostrzezenie: " + sWorkflowVariableId);
            }    
                        
            if (!Tools.isNullOrEmpty(sWorkflowVariableValue)) {
                // Cells are separated by semicolons. String.split drops trailing empty strings, so
                // a;b;; gives two cells.
                sColumnValues = sWorkflowVariableValue.split(";");
            } else {
                sColumnValues = new String[0];
            }
            
            mColumns.put(sWorkflowVariableId, sColumnValues);
        }

        //Upewniamy sie, ze wszystkie kolumny są dokladnie tej samej dlugosci
        
        //Szukamy wierszy z najwieksza iloscia komorek
        int nRowAmount = 0;
        // The longest column sets the row count; with no variables it stays 0 and nothing is
        // padded.
        int nRowAmountTmp = 0;
        for(String sKey : mColumns.keySet()) {
        	nRowAmountTmp = mColumns.get(sKey).length;
        	if(nRowAmountTmp > nRowAmount) nRowAmount = nRowAmountTmp;
        }
        
        //Wypelniamy kolumny w ktorych jest mniej komorek
        String[] sColumnValuesNew = null;
        // Shorter columns are padded with empty strings: A=x;y;z and B=1 give B as 1, "", "".
        // Replacing the value of an existing key does not change the key set, so putting while
        // iterating keySet is allowed.
        for(String sKey : mColumns.keySet()) {
        	sColumnValues = mColumns.get(sKey);
        	if(sColumnValues.length < nRowAmount) {
        		sColumnValuesNew = new String[nRowAmount];
        		Arrays.fill(sColumnValuesNew, "");
        		System.arraycopy(sColumnValues, 0, sColumnValuesNew, 0, sColumnValues.length);
        		mColumns.put(sKey, sColumnValuesNew);
        	}
        }

        // Saved only when the values came from the context and the call is not local, so the next
        // non-local call finds them in the temporary table.
        if (!bValuesFromTempTable && !local) {
            Map<String, Object> activityContext = DynamicTableManager.convertColumnsToActivityContext(mColumns);
                    
            for (String contextVariableId : activityContext.keySet()) {
                // Each converted entry is stored as a String under the same process and activity.
                VariableSetManager.addVariableSetValue(sProcessId, sActivityId, contextVariableId, (String) activityContext.get(contextVariableId));
            }
        }
        
        // Keyed by the requested variable ids, with every array the same length.
        return mColumns;
    }
    
}
