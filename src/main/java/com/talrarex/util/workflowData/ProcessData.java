/*
 * Reads XPDL workflow definitions through the Shark package manager to list a process's
 * activities, map activity ids to raw or locale-translated names, map data field ids to names, run
 * an advanced process search and list process types with translated names. Lookups by process
 * definition id first find the holding Package and then its WorkflowProcess; the per-version
 * variants repeat the work for every stored version of that package. The activity-name maps keep
 * only activities whose performer resolves to a role, optionally filtered by a user's membership
 * in that role. search fills an AdvanceVariableForm array, fixed criteria first and process
 * variables after, and hands it to DBManagement.
 */
package com.talrarex.util.workflowData;

import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ActivitySet;
import org.enhydra.shark.xpdl.elements.ActivitySets;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class ProcessData {

	private static final Logger log = LoggerFactory.getLogger(ProcessData.class);
	

	//i18n = Internationalization
	private I18N oMessage = new I18N();	
	
	/**
	 * Metoda zwraca wszystkie aktywności procesu przekazanego parametrem,
	 * razem z elementami jego zbiorów aktywności
	 * 
	 * @param workflowProcess
	 * @return
	 */
	public Activities getAllActivities(WorkflowProcess workflowProcess) {
		log.info("******************** getAllActivities( WorkflowProcess workflowProcess ) ********************");
		// Pobranie listy aktywnœci
		Activities activities = new Activities(workflowProcess);
		// The process's top-level activities go in first, in their defined order.
		Activities processActivities = workflowProcess.getActivities();
		for (int i = 0; i < processActivities.size(); i++) {
			activities.add(processActivities.get(i));
		}
	
		// Dodanie aktywnoœci z podprocesów
		ActivitySets activitySets = workflowProcess.getActivitySets();
		ActivitySet activitySet;
		// Each element of each activity set is then appended after them, set by set, so the result
		// holds both top-level and activity-set activities.
		for (int i = 0; i < activitySets.size(); i++) {
			activitySet = (ActivitySet) activitySets.get(i);
			for (int j = 0; j < activitySet.size(); j++) {
				activities.add(activitySet.get(j));
			}
		}
		return activities;
	}
	
	/**
	 * Metoda zwraca wszystkie aktywnoœci danego procesu przekazanego
	 * parametrem. Pakiet odnaleziony jest po procDefId.
	 * 
	 * @param String sProcDefId
	 * @return Activities
	 */
	public Activities getAllActivities(String sProcDefId) {
		log.info("******************** getAllActivities( String sProcDefId ) ********************");
		XpdlPackageManager mgr = SharkFunctions.getPackageManager();
		Package pack = mgr.getPackageByProcessDefinitionId(sProcDefId);
		// The package is found from the process definition id alone and then searched for that
		// process.
		return getAllActivities(sProcDefId, pack);
	}


	/**
	 * Metoda zwraca wszystkie aktywnoœci z pakietu i procesu przekazanych
	 * parametrem
	 * 
	 * @param String sProcDefId
	 * @param Package pack
	 * @return
	 */
	public Activities getAllActivities(String sProcDefId, Package pack) {
		log.info("******************** getAllActivities( String sProcDefId, String packageId, String packageVersion ) ********************");
		WorkflowProcess workflowProcess = pack.getWorkflowProcess(sProcDefId);
		Activities activities = getAllActivities(workflowProcess);
		return activities;
	}

	/**
	 * Builds one translated map per stored version of the package holding procDefId, in the order
	 * the package manager lists those versions. Each map comes from the three-argument
	 * GetProcessActivitiesDefIdsDefNamesPairs for that version, which returns null on failure, so
	 * the list can contain null entries. Exceptions from the package lookups propagate to the
	 * caller.
	 */
	public List<Map<String, String>> getAllProcessesActivitiesDefIdsDefNamesPairs(String procDefId, String userName)
	{
		log.info("****************************** getAllProcessActivitiesDefIdsDefNamesPairs(String procDefId, String userName) ********************");
		XpdlPackageManager mgr = SharkFunctions.getPackageManager();
		Package pack = mgr.getPackageByProcessDefinitionId(procDefId);
		List<Package> allPacks = mgr.getAllPackageVersions(pack.getId());
		List<Map<String,String>> result = new ArrayList<Map<String,String>>();
		for (Package p : allPacks)
		{
			Map<String,String> activitiesDefs = GetProcessActivitiesDefIdsDefNamesPairs(procDefId, userName, p);
			result.add(activitiesDefs);
		}
		return result;
	}

	/**
	 * A null userName turns off the user filter; any exception is logged and null is returned
	 * instead of a list.
	 */
	public List<Map<String, String>> getAllProcessesActivitiesDefIdsDefNamesPairs(String procDefId)
	{
		log.info("****************************** getAllProcessActivitiesDefIdsDefNamesPairs(String procDefId) ********************");
		try
		{
			return getAllProcessesActivitiesDefIdsDefNamesPairs(procDefId, null);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Same per-version walk as the translated variant, but each map holds the raw XPDL activity
	 * names.
	 */
	public List<Map<String, String>> getAllProcessesActivitiesDefIdsDefNamesPairsWithoutTranslation(String procDefId, String userName)
	{
		log.info("****************************** getAllProcessesActivitiesDefIdsDefNamesPairsWithoutTranslation(String procDefId, String userName) ********************");
		XpdlPackageManager mgr = SharkFunctions.getPackageManager();
		Package pack = mgr.getPackageByProcessDefinitionId(procDefId);
		List<Package> allPacks = mgr.getAllPackageVersions(pack.getId());
		List<Map<String,String>> result = new ArrayList<Map<String,String>>();
		for (Package p : allPacks)
		{
			Map<String,String> activitiesDefs = GetProcessActivitiesDefIdsDefNamesPairsWithoutTranslation(procDefId, userName, p);
			result.add(activitiesDefs);
		}
		return result;
	}
	/**
	 * Unfiltered form of the raw-name variant; failures are logged and give null.
	 */
	public List<Map<String, String>> getAllProcessesActivitiesDefIdsDefNamesPairsWithoutTranslation(String procDefId)
	{
		log.info("****************************** getAllProcessesActivitiesDefIdsDefNamesPairsWithoutTranslation(String procDefId) ********************");
		try
		{
			return getAllProcessesActivitiesDefIdsDefNamesPairsWithoutTranslation(procDefId, null);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * @return package wersji najnowszej obowi¹zuj¹cej w czasie gdy zawiera wskazan¹ aktywnoœæ
	 */
	public Package getFirstPackageContainingActivity(String procDefId, String actDefId)
	{
		// The package lookup and version list follow the same path as the per-version activity
		// maps.
		XpdlPackageManager mgr = SharkFunctions.getPackageManager();
		Package pack = mgr.getPackageByProcessDefinitionId(procDefId);
		List<Package> allPacks = mgr.getAllPackageVersions(pack.getId());
		Package currentPack;
		WorkflowProcess currentProcess; 
		// Walks the version list from its last element back to its first, so the highest-index
		// version whose process defines actDefId is returned. With versions [v1, v2, v3] where
		// only v1 and v2 hold the activity, v2 comes back. If no version holds it, the result is
		// null.
		for (int i=allPacks.size()-1; i>=0; --i)
		{
			currentPack = allPacks.get(i);
			currentProcess = currentPack.getWorkflowProcess(procDefId);
			if (currentProcess.getActivity(actDefId) != null)
			{
				return currentPack;
			}
		}
		return null;
	}

	/**
	 * Metoda zwraca mapę identyfikatorów aktywności na ich nazwy z danego procesu.
	 * 
	 * @param String
	 *            procDefId
	 * @param String
	 *            userName
	 * @return HashMap
	 */
	public HashMap<String, String> GetProcessActivitiesDefIdsDefNamesPairs(
			String procDefId, String userName) {
		log.info("****************************** GetProcessActivitiesDefIdsDefNamesPairs(String procDefId, String userName) ********************");
		// Uses the package that holds procDefId and delegates to the three-argument form.
		Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(procDefId);
		return GetProcessActivitiesDefIdsDefNamesPairs(procDefId, userName, pack);
	}
	
	
	/**
	 * Untranslated counterpart: resolves the package from procDefId and returns raw activity
	 * names.
	 */
	public HashMap<String, String> GetProcessActivitiesDefIdsDefNamesPairsWithoutTranslation(
			String procDefId, String userName) {
		log.info("****************************** GetProcessActivitiesDefIdsDefNamesPairsWithoutTranslation(String procDefId, String userName) ********************");
		Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(procDefId);
		return GetProcessActivitiesDefIdsDefNamesPairsWithoutTranslation(procDefId, userName, pack);
	}

	/**
	 * Metoda zwraca mapę identyfikatorów aktywności na ich przetłumaczone nazwy
	 * z danego procesu.
	 * 
	 * @param String
	 *            procDefId
	 * @param String
	 *            userName
	 * @param Package
	 *            pack
	 * @return HashMap
	 */
	public HashMap<String, String> GetProcessActivitiesDefIdsDefNamesPairs(
			String procDefId, String userName, Package pack) {
		log.info("****************************** GetProcessActivitiesDefIdsDefNamesPairs( String procDefId, String userName, Package pack ) ********************");
		HashMap<String, String> hmActInfo = null;
		UsersManagement usersManagement = null;
		// The translator is bound to the locale held by Spring's LocaleContextHolder for the
		// current thread.
		I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
	
		try {
			hmActInfo = new HashMap<String, String>();
	
			// Built per package so GetAllUsersForRole can list the users of that package's roles.
			usersManagement = new UsersManagement(pack.getId());
			
			WorkflowProcess wp = pack.getWorkflowProcess(procDefId);
			// Only top-level activities are read here; activities inside activity sets are not
			// included, unlike getAllActivities.
			Activities activities = wp.getActivities();
			for (int i = 0; i < activities.size(); i++) {
				Activity activity = (Activity)activities.get(i);
				// The role is resolved from package id, process id and the activity's performer;
				// an activity whose role is not found is left out even when userName is null.
				Role role = ServiceFactory.getRoleService().getRole(
						pack.getId(), procDefId, activity.getPerformer()); 
				if (role != null)
				{
					ArrayList<String> allUsersForRole = usersManagement.GetAllUsersForRole(role.getId());
					// Inclusion rule: a null userName keeps every activity that has a role;
					// otherwise the user must be listed for that role, or be "admin" compared
					// case-insensitively, which keeps all of them. For example, userName "ADMIN"
					// gets every role-backed activity, and "jan" gets only those whose role lists
					// "jan". The value is the translation of the package/process/activity XpdlKey.
					if( (userName != null && ((allUsersForRole.contains(userName)) ||  (userName.compareToIgnoreCase("admin") == 0))) || userName == null)
						hmActInfo.put(activity.getId(), xpdl.getString(XpdlKey.forPackage(pack.getId()).forProcess(procDefId).forActivity(activity.getId()).getKey()));
				}
			}
			// Any exception falls to the catch below, so the caller gets null rather than a
			// partial map.
			return hmActInfo;
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		return null;
	}
	
	public HashMap<String, String> GetProcessActivitiesDefIdsDefNamesPairsWithoutTranslation(
			String procDefId, String userName, Package pack) {
		log.info("****************************** GetProcessActivitiesDefIdsDefNamesPairsWithoutTranslation( String procDefId, String userName, Package pack ) ********************");
		HashMap<String, String> hmActInfo = null;
		UsersManagement usersManagement = null;

		try {
			hmActInfo = new HashMap<String, String>();
			// Same role lookup and filter as the translated form; only the map value differs.
			usersManagement = new UsersManagement(pack.getId());
			WorkflowProcess wp = pack.getWorkflowProcess(procDefId);
			Activities activities = wp.getActivities();
			for (int i = 0; i < activities.size(); i++) {
				Activity activity = (Activity)activities.get(i);
				Role role = ServiceFactory.getRoleService().getRole(
						pack.getId(), procDefId, activity.getPerformer()); 
				if (role != null)
				{
					ArrayList<String> allUsersForRole = usersManagement.GetAllUsersForRole(role.getId());
					// Same inclusion rule as the translated variant, but the value stored is the
					// activity's XPDL name.
					if( (userName != null && ((allUsersForRole.contains(userName)) ||  (userName.compareToIgnoreCase("admin") == 0))) || userName == null)
						hmActInfo.put(activity.getId(), activity.getName());
				}
			}
			return hmActInfo;
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		return null;
	}

	/**
	 * No user filter. The inner method already catches its own failures, so this catch mainly
	 * covers the package lookup.
	 */
	public HashMap<String, String> GetProcessActivitiesDefIdsDefNamesPairs(
			String procDefId) {
		log.info("****************************** GetProcessActivitiesDefIdsDefNamesPairs(String procDefId) ********************");
		try
		{
			return GetProcessActivitiesDefIdsDefNamesPairs(procDefId, null);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Unfiltered raw-name form with the same failure handling.
	 */
	public HashMap<String, String> GetProcessActivitiesDefIdsDefNamesPairsWithoutTranslation(
			String procDefId) {
		log.info("****************************** GetProcessActivitiesDefIdsDefNamesPairsWithoutTranslation(String procDefId) ********************");
		try
		{
			return GetProcessActivitiesDefIdsDefNamesPairsWithoutTranslation(procDefId, null);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Metoda wyszukuje procesy wg parametrów i zmiennych procesu podanych w
	 * hmAdSearchVar. W razie błędu zwraca null.
	 * 
	 * @param ArrayList
	 *            activeProcVar - aktywne zmienne procesu
	 * @param ArrayList
	 *            activeDefVar - aktywne parametry procesu i zadania
	 * @param HashMap
	 *            hmAdSearchVar - wartości wyszukiwania (musi zawierać procDefId)
	 * @param WorkflowProcess
	 *            wp - definicja procesu
	 * @return ArrayList wyników wyszukiwania
	 */
	public ArrayList<AdvanceSearchResult> search(
			ArrayList<String> activeProcVar, ArrayList<String> activeDefVar,
			HashMap<String, String> hmAdSearchVar, WorkflowProcess wp) {
		// Passing null for the upper-case map means no criterion is flagged for upper-case
		// matching.
		return search(activeProcVar, activeDefVar, hmAdSearchVar, null, wp);
	}
	
	/**
	 * Builds one AdvanceVariableForm per fixed criterion and per usable process variable, then
	 * runs DBManagement.AdavanceProcessSearch with the user name fixed to "admin". Any failure,
	 * including a missing procDefId, is logged and gives a null result.
	 */
	public ArrayList<AdvanceSearchResult> search(
			ArrayList<String> activeProcVar, ArrayList<String> activeDefVar,
			HashMap<String, String> hmAdSearchVar, HashMap<String, Boolean> hmAdSearchVarUpperCase, WorkflowProcess wp) {
		Map mAllProcVar = null;
		// Maps each fixed criterion id to its localized label from oMessage. Every key added here
		// must also get a slot in hmIdxVariables, or unboxing the missing index throws and the
		// search returns null.
		HashMap<String, String> hmNameProcVar = new HashMap<String, String>();
		// Fixed array slots for the twenty criteria, 0 to 19 with procDefId at 17, so process
		// variables start at slot 20.
		HashMap<String, Integer> hmIdxVariables = new HashMap<String, Integer>();
		AdvanceVariableForm[] searchVariableTab = null;
		ArrayList<AdvanceSearchResult> alResult = null;
		DBManagement dbm = new DBManagement();
		Vector vCountQuery = new Vector();
		Set set = null;
		Iterator iter = null;
		// Next free slot in searchVariableTab; after the fixed criteria it is 20.
		int licznik = 0;
	
		/*
		 * HashMap zawieraj¹cy nazwy zmiennych elementów html'owych na stronie
		 * wraz z nazwami wyœwietlanymi u¿ytkownikowi
		 */
		hmNameProcVar.put("procDefId", oMessage.getString("n_a"));
		hmNameProcVar.put("processType", oMessage.getString("Typ_procesu"));
		hmNameProcVar.put("procName", oMessage.getString("Nazwa_procesu"));
		hmNameProcVar.put("procDescr", oMessage.getString("Opis_procesu"));
		hmNameProcVar.put("procInitiator", oMessage.getString("Inicjator"));
		hmNameProcVar.put("procStateSelect", oMessage.getString("Status_procesu"));
		hmNameProcVar.put("realizationPercent", oMessage.getString("Procent_realizacji"));
		hmNameProcVar.put("procStart", oMessage.getString("Data_rozpoczecia"));
		hmNameProcVar.put("procFinish", oMessage.getString("Data_zakonczenia"));
		hmNameProcVar.put("processDeadline", oMessage.getString("Przekroczenie_terminu_w_dn"));
		hmNameProcVar.put("taskName", oMessage.getString("Nazwa_zadania"));
		hmNameProcVar.put("taskStateSelect", oMessage.getString("Status_zadania"));
		hmNameProcVar.put("taskUser", oMessage.getString("Uzytkownik"));
		hmNameProcVar.put("taskStart", oMessage.getString("Data_rozpoczecia"));
		hmNameProcVar.put("taskFinish", oMessage.getString("Data_zakonczenia"));
		hmNameProcVar.put("taskDeadline", oMessage.getString("Przekroczenie_terminu_zadania_w_dn"));
		hmNameProcVar.put("onlyActiveTask", oMessage.getString("Tylko_zadania_do_wykonania"));
		hmNameProcVar.put("onlyLoggedUserTask", oMessage.getString("Tylko_moje_zadania"));
		hmNameProcVar.put("taskDeadlineName", oMessage.getString("Nazwa_terminu_ostatecznego"));
		hmNameProcVar.put("resultsInOneRow", oMessage.getString("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu"));
	
		/*
		 * Indeksy w tablicy searchVariableTab dla zmiennych elementów
		 * html'owych z hmNameProcVar.
		 */
		hmIdxVariables.put("processType", 0);
		hmIdxVariables.put("procName", 1);
		hmIdxVariables.put("procDescr", 2);
		hmIdxVariables.put("procInitiator", 3);
		hmIdxVariables.put("procStateSelect", 4);
		hmIdxVariables.put("realizationPercent", 5);
		hmIdxVariables.put("procStart", 6);
		hmIdxVariables.put("procFinish", 7);
		hmIdxVariables.put("processDeadline", 8);
		hmIdxVariables.put("taskName", 9);
		hmIdxVariables.put("taskStateSelect", 10);
		hmIdxVariables.put("taskUser", 11);
		hmIdxVariables.put("taskStart", 12);
		hmIdxVariables.put("taskFinish", 13);
		hmIdxVariables.put("taskDeadline", 14);
		hmIdxVariables.put("onlyActiveTask", 15);
		hmIdxVariables.put("onlyLoggedUserTask", 16);
		hmIdxVariables.put("procDefId", 17);
		hmIdxVariables.put("taskDeadlineName", 18);
		hmIdxVariables.put("resultsInOneRow", 19);
	
		try {
	
			// procDefId is required among the search values; without it the thrown exception is
			// caught below and null is returned.
			if (!hmAdSearchVar.containsKey("procDefId"))
				throw new Exception("Nie podano procDefid ");
	
			mAllProcVar = wp.getAllVariables();
	
			// Sized for every process variable plus the twenty fixed criteria; with 5 variables
			// the array has 25 slots.
			searchVariableTab = new AdvanceVariableForm[mAllProcVar.size()
					+ hmNameProcVar.size()];
	
			set = hmNameProcVar.entrySet();
			iter = set.iterator();
			/**
			 * Dla wszystkich parametrów procesu uzupe³nij
			 * searchVariableTable(wykorzystywana w metodzi AdavanceProcessSearch
			 * klasy DBManagement
			 */
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
	
				String VarId = (String) entry.getKey();
				// The slot comes from hmIdxVariables, not from iteration order, because HashMap
				// iteration order is not fixed.
				int VarIdx = hmIdxVariables.get(VarId);
				String VarName = (String) entry.getValue();
	
				searchVariableTab[VarIdx] = new AdvanceVariableForm();
				// Precedence: a criterion listed in activeDefVar is active with an empty value
				// even if a search value was also given; otherwise a given value makes it active
				// with that value; otherwise it is stored inactive with only its name and label.
				if (activeDefVar.contains(VarId)) {
					searchVariableTab[VarIdx].setName(VarId);
					searchVariableTab[VarIdx].setActive("on");
					searchVariableTab[VarIdx].setViewname(VarName);
					searchVariableTab[VarIdx].setValue("");
				} else if (hmAdSearchVar.containsKey(VarId)) {
					searchVariableTab[VarIdx].setName(VarId);
					searchVariableTab[VarIdx].setActive("on");
					searchVariableTab[VarIdx].setViewname(VarName);
					searchVariableTab[VarIdx].setValue(hmAdSearchVar.get(VarId));
					
					// Upper-case matching is set only when the map holds Boolean.TRUE for this id;
					// a missing key, null or false leaves it unset.
					if(hmAdSearchVarUpperCase != null && hmAdSearchVarUpperCase.containsKey(VarId))
					{
						Boolean upperCase = hmAdSearchVarUpperCase.get(VarId);
						if(upperCase!=null && upperCase)
						{
							searchVariableTab[VarIdx].setUpperCase("on");
						}
					}
				} else {
					searchVariableTab[VarIdx].setName(VarId);
					searchVariableTab[VarIdx].setViewname(VarName);
					searchVariableTab[VarIdx].setValue("");
				}
				licznik++;
			}
	
			// Second pass: process variables fill slots from 20 onward in the map's iteration
			// order.
			set = mAllProcVar.entrySet();
			iter = set.iterator();
			/**
			 * Dla wszystkich zmiennych procesu uzupe³nij searchVariableTable
			 * (wykorzystywana w metodzi ,AdavanceProcessSearch klasy DBMangement
			 */
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
	
				String VarId = (String) entry.getKey();
				DataField dataField = null;
				dataField = wp.getDataField(VarId);
				searchVariableTab[licznik] = new AdvanceVariableForm();
				// A variable without a usable DataField still gets a blank form at the current
				// slot, but licznik does not advance, so the next kept variable overwrites it.
				// Slots after the last kept variable stay null, or one of them holds that blank
				// form.
				if (dataField != null && !dataField.isEmpty()) {
					String VarName = dataField.getName();
					// Same precedence as the fixed criteria, using activeProcVar and the DataField
					// name as the label.
					if (activeProcVar.contains(VarId)) {
						searchVariableTab[licznik].setName(VarId);
						searchVariableTab[licznik].setActive("on");
						searchVariableTab[licznik].setViewname(VarName);
						searchVariableTab[licznik].setValue("");
					} else if (hmAdSearchVar.containsKey(VarId)) {
						searchVariableTab[licznik].setName(VarId);
						searchVariableTab[licznik].setActive("on");
						searchVariableTab[licznik].setViewname(VarName);
						searchVariableTab[licznik].setValue(hmAdSearchVar.get(VarId));
						
						if(hmAdSearchVarUpperCase != null && hmAdSearchVarUpperCase.containsKey(VarId))
						{
							Boolean upperCase = hmAdSearchVarUpperCase.get(VarId);
							if(upperCase!=null && upperCase)
							{
								searchVariableTab[licznik].setUpperCase("on");
							}
						}
					} else {
						searchVariableTab[licznik].setName(VarId);
						searchVariableTab[licznik].setViewname(VarName);
						searchVariableTab[licznik].setValue("");
					}
					licznik++;
				}
			}
	
			/**
			 * Wykonanie metody presearczuj¹cej wg searchVariableTab - o typach
			 * akceptacji zmiennych i o wartoœciach ich wyszukiwania.
			 */
			alResult = dbm.AdavanceProcessSearch(searchVariableTab, "admin", 0,
					0, 0, null, vCountQuery, false);
	
		} catch (Exception e) {
			// The failure is logged at info level and alResult stays null.
			log.info("Blad w funkcji search " + e.getMessage(), e);
		}
	
		return alResult;
	}

	public static Map<String, Object> getProcessVariableIdNameMap(String sProcessDefId) throws Exception
	{
		// Resolves the package holding the process, then delegates; lookup exceptions are thrown
		// to the caller.
		Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(sProcessDefId);
		return getProcessVariableIdNameMap(sProcessDefId, pack);
	}
	
	public static Map<String, Object> getProcessVariableIdNameMap(String sProcessDefId, Package pack) throws Exception
	{
		WorkflowProcess wp = pack.getWorkflowProcess(sProcessDefId);
		Map<String, Object> processVariableIdNameMap = new HashMap<String, Object>();
		// Only the process's own DataFields are read; a repeated id keeps the name of the last
		// field with that id.
		DataFields dataFields = wp.getDataFields();
		DataField dataField;
		for (int no = 0; no < dataFields.size(); no++) {
			dataField = (DataField) dataFields.get(no);
			processVariableIdNameMap.put(dataField.getId(), dataField.getName());
		}
		return processVariableIdNameMap;
	}
	
	public Map<String, String> getProcessDefIdsNames()
	{
	    // The translator uses the current thread's locale from LocaleContextHolder.
	    I18Nxpdl xpdlTranslator = new I18Nxpdl(LocaleContextHolder.getLocale());
		List<ProcessType> processTypes = ServiceFactory.getProcessService().getAllProcessTypes(false);
		return processTypes.stream()
			.map(processType -> {
				String processDefId = processType.getProcessDefId();
				// The display name is the translation of the package/process XpdlKey for that
				// process type.
				String processXpdlName = xpdlTranslator.getString(XpdlKey.forPackage(processType.getPackageId()).forProcess(processDefId).getKey());
				// Collectors.toMap throws IllegalStateException on duplicate keys, so every listed
				// process type needs a distinct processDefId.
				return new AbstractMap.SimpleEntry<String, String>(processDefId, processXpdlName);
			})
			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}
}
