/*
 * Builds the rows a form data chooser shows, picking one of three modes from the variable extended
 * attribute value passed in customKeys. "ROLEUSERS" gathers user names from the Role, Group,
 * Subordinate and Superior rules in the activity extended attribute, reads first and last names
 * through Shark, filters by the criteria, then sorts and pages the list in memory. "USERLIST"
 * sorts and pages users in the database through a Hibernate criteria. Any other value is read as
 * lines of literal values or <variable> references, resolved from the criteria, then the activity
 * context, then the workflow variable value. Both public entry points first copy customKeys into
 * the instance fields, which every helper then reads.
 */
package com.talrarex.util.workflowData;

import com.google.common.collect.Lists;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DelegatedActivitiesTable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.comparators.UserDataBeanComparator;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Holds per-call state in mutable fields: each entry point overwrites them from customKeys, so
 * results depend on the keys of the latest call on this instance.
 */
public class GetFormValues implements DataChooser {

	public static Logger log = Logger.getLogger(GetFormValues.class);
	
	private String sVariableExtendedAttributeValue;
	private String sActivityExtendedAttributeValue;
	private String sWorkflowVariableId;
	private String sWorkflowVariableValue;
	private String sUserName;
	/**
	 * Not filled by setCustomValues; only the ROLEUSERS branches set it, from a stored delegation
	 * for the activity and user. When no delegation is found it keeps whatever value it already
	 * had. When non-blank it replaces sUserName for <USERPOSITIONSYMBOL> and <USERNAME> entries.
	 */
	private String sDelegatedUserName;
	private String sProcessId;
	private String sActivityId;
	/**
	 * Cache for getActivityContext, kept across calls on this instance.
	 */
	private Map<String, Object> mActivityContext;

	
	public GetFormValues() {
		
	}
	
	public String getSVariableExtendedAttributeValue() {
		return sVariableExtendedAttributeValue;
	}

	public String getSActivityExtendedAttributeValue() {
		return sActivityExtendedAttributeValue;
	}

	public String getSWorkflowVariableId() {
		return sWorkflowVariableId;
	}

	public String getSWorkflowVariableValue() {
		return sWorkflowVariableValue;
	}

	public String getSUserName() {
		return sUserName;
	}


	public String getSDelegatedUserName() {
		return sDelegatedUserName;
	}


	public String getSProcessId() {
		return sProcessId;
	}

	public String getSActivityId() {
		return sActivityId;
	}

	public void setSVariableExtendedAttributeValue(
			String variableExtendedAttributeValue) {
		sVariableExtendedAttributeValue = variableExtendedAttributeValue;
	}

	public void setSActivityExtendedAttributeValue(
			String activityExtendedAttributeValue) {
		sActivityExtendedAttributeValue = activityExtendedAttributeValue;
	}

	public void setSWorkflowVariableId(String workflowVariableId) {
		sWorkflowVariableId = workflowVariableId;
	}

	public void setSWorkflowVariableValue(String workflowVariableValue) {
		sWorkflowVariableValue = workflowVariableValue;
	}

	public void setSUserName(String userName) {
		sUserName = userName;
	}

	public void setSDelegatedUserName(String sDelegatedUserName) {
		this.sDelegatedUserName = sDelegatedUserName;
	}

	public void setSProcessId(String processId) {
		sProcessId = processId;
	}

	public void setSActivityId(String activityId) {
		sActivityId = activityId;
	}
	/**
	 * Fetches the context for sProcessId and sActivityId only when nothing is cached or the cached
	 * map is empty, so an empty context is requested again on every call.
	 */
	private Map<String, Object> getActivityContext() {
		if (mActivityContext == null || mActivityContext.size() < 1) {
			mActivityContext = ServiceFactory.getActivityService()
					.getActivityContext(sProcessId, sActivityId);
		}
		return mActivityContext;
	}

	/**
	 * Keys missing from customKeys set the matching field to null; sDelegatedUserName is left
	 * unchanged here.
	 */
	private void setCustomValues(Map<String, String> customKeys) {
		log.info("****************************** GetFormValues.setCustomValues ******************************");
		
		sVariableExtendedAttributeValue = customKeys.get("sVariableExtendedAttributeValue");
		sActivityExtendedAttributeValue = customKeys.get("sActivityExtendedAttributeValue"); 
		sUserName = customKeys.get("sUserName");
		sWorkflowVariableId = customKeys.get("sWorkflowVariableId");
		sWorkflowVariableValue = customKeys.get("sWorkflowVariableValue");
		sProcessId = customKeys.get("sProcessId");
		sActivityId = customKeys.get("sActivityId");		
	}
	
	/**
	 * Returns user names for a comma-separated list of role names. With conjunction "true" and an
	 * ou or ou_symbol entry, it returns users whose positions lie in those units and carry one of
	 * the roles. Otherwise it takes the union of all users of each role and then narrows it to
	 * members of the named units.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Set<String> getUsersForEAValueKey_Role(Map<String, String> mEAValueMap, String sEALine_Value, Map<String, String> criteria)
			throws BaseException {
		log.info("****************************** GetFormValues.getUsersForEAValueKey_Role ******************************");
	
		Set<String> usersSet = new HashSet<String>();	
		String[] sValueSplit = sEALine_Value.split(",");		
		
		PositionFinder ps = FinderFactory.getPositionFinder();
		UserFinder userFinder = FinderFactory.getUserFinder();
	
		// containsKey only sees the lowercase key "conjunction", and the value must equal "true"
		// exactly. A map holding only "CONJUNCTION" or the value "TRUE" falls through to the union
		// path.
		boolean andOperator = mEAValueMap.containsKey("conjunction") && getValueFromMapIgnoreCase(mEAValueMap, "conjunction").equals("true");
		boolean containsOU = mEAValueMap.containsKey("ou") || mEAValueMap.containsKey("OU");
		boolean containsOUSymbol = mEAValueMap.containsKey("ou_symbol") || mEAValueMap.containsKey("OU_SYMBOL");
		// Example: Role="approver,manager", ou="deptVar", conjunction="true". deptVar resolves to
		// unit names, those units give positions, positions holding approver or manager are kept,
		// and the users on those positions are returned.
		if (andOperator && (containsOU || containsOUSymbol)) {
			//spelniloby warunek logicznego AND pomiedzy rola a OU
			List<OrganizationalUnit> organizationalUnits = new ArrayList();
			String variableOus = getValueFromMapIgnoreCase(mEAValueMap, "ou");
			String variableOuSymbols = getValueFromMapIgnoreCase(mEAValueMap, "ou_symbol");
			
			if (variableOus != null)
				organizationalUnits.addAll(getOUs(variableOus, criteria, false));
			
			if (variableOuSymbols != null)
				organizationalUnits.addAll(getOUs(variableOuSymbols, criteria, true));
			
			// A unit found both by name and by symbol appears twice in this symbol list.
			List<String> organizationalUnitSymbols = organizationalUnits.stream()
				.map(OrganizationalUnit::getSymbol)
				.collect(Collectors.toList());
			
			List<Position> positions = ps.findByOUSymbols(organizationalUnitSymbols, new String[]{"roles"});
			
			List<Role> allRoles = new ArrayList<>();
			
			// Role names are resolved within the package of the running process's definition, so
			// the same name can map to different roles in different packages.
			String processDefId = SharkFunctions.getProcessDefId(sProcessId);
			String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
			for (String roleValue : sValueSplit) {
				Role role = ServiceFactory.getRoleService().getRole(packageId, processDefId, roleValue);
				allRoles.add(role);
			}
			
			// allRoles::contains relies on Role equality between the role service's objects and
			// those loaded on each position.
			List<Long> filteredPositions = 
					positions.stream()
					.filter( position -> 
						position.getRoles().stream()
						.anyMatch(allRoles::contains))
					.map(Position::getId)
					.collect(Collectors.toList());

			List<User> users = userFinder.findByPositionIds(filteredPositions);
			usersSet.addAll(users.stream().map(User::getUserName).collect(Collectors.toList()));
		} else {
			for (String sRole : sValueSplit) {	
				if (sRole.indexOf("<USERPOSITIONSYMBOL>") > -1) {
					List<Position> alUserPositions = null;			
					if (StringUtils.isNotBlank(sDelegatedUserName)) {
						alUserPositions = ps.findByUserName(sDelegatedUserName, new String[0]);
					} else {
						alUserPositions = ps.findByUserName(sUserName, new String[0]);
					}
						
					for (Position positionsTable : alUserPositions) {
						String sPosSymbol = positionsTable.getSymbol();				
						
						String sRoleReplaced = sRole.replaceAll(
								"(<USERPOSITIONSYMBOL>)", sPosSymbol);
						log.info("GetAllUsersForRole with suffix: " + sRoleReplaced);
							
						new UsersManagement();
						log.info("GetAllUsersForRole with suffix: Done");
					}
				} else {				
					// Each role name is looked up and every user holding that role id is added to
					// the union.
					log.info("GetAllUsersForRole: " + sRole);
					UsersManagement usersManagement = new UsersManagement();
					
					String processDefId = SharkFunctions.getProcessDefId(sProcessId);
					String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
					Role role = ServiceFactory.getRoleService().getRole(packageId, processDefId, sRole);
					
					ArrayList<String> alUserNameList = usersManagement.GetAllUsersForRole(role.getId());
					log.info("GetAllUsersForRole: Done");		
					usersSet.addAll(alUserNameList);
				}	
			}
			// Both filters use retainAll, so with ou and ou_symbol given a user must belong to a
			// unit from each. If a variable resolves to no units, the result becomes empty.
			if (containsOU) {
				//sprawdzanie ou
				String variableOus = getValueFromMapIgnoreCase(mEAValueMap, "ou");
				log.info("Filtering by ou name from variables: " + variableOus);
					
				Set<String> ouUserIdsSet = getUsersFromOU(variableOus, criteria, false);
						
				usersSet.retainAll(ouUserIdsSet);
				log.info("Filtering by ou name: Done");
				
				
			}
			if (containsOUSymbol) {
				//szukaj ou_symbol
				String variableOus = getValueFromMapIgnoreCase(mEAValueMap, "ou_symbol");
				log.info("Filtering by ou symbol from variables: " + variableOus);
					
				Set<String> ouUserIdsSet = getUsersFromOU(variableOus, criteria, true);
						
				usersSet.retainAll(ouUserIdsSet);
				log.info("Filtering by ou symbol: Done");
			}
		}

		return usersSet;
	}
	
	/**
	 * Union of the user names of every member of each unit returned by getOUs.
	 */
	private Set<String> getUsersFromOU(String variableOus, Map<String, String> criteria, boolean symbol) {
		Set<String> ouUserIdsSet = new HashSet();
		UserFinder userFinder = FinderFactory.getUserFinder();
		
		List<OrganizationalUnit> alOUs = getOUs(variableOus, criteria, symbol);
					
		for (OrganizationalUnit organizationalUnitsTable : alOUs) {
			List<User> alTempUserList = userFinder.findByOU(organizationalUnitsTable.getSymbol());
			
			for (User user : alTempUserList) {
				ouUserIdsSet.add(user.getUserName());
			}
		}
		return ouUserIdsSet;
	}

	/**
	 * variableOus is a comma-separated list of variable names. Each resolves through
	 * getFilterValues to a semicolon-separated list of unit names or symbols. Example: "ouVar"
	 * with criteria ouVar="Sales;HR" looks up Sales and HR. Because getFilterValues falls back to
	 * the key itself, ou="Sales" with no such variable looks up "Sales" directly.
	 */
	private List<OrganizationalUnit> getOUs(String variableOus, Map<String, String> criteria, boolean symbol) {
		String [] variableOusTable = variableOus.split(",");
		List<OrganizationalUnit> alOUs = Lists.newArrayList();

		for (String variableOu : variableOusTable) {
			String OuValues = getFilterValues(criteria, variableOu);
			
			// Since the key itself is the last fallback, this is blank only for a blank segment,
			// such as the middle one in "a,,b".
			if (StringUtils.isNotBlank(OuValues)) {
				log.info("Ous from variable " + variableOu + ": " + OuValues);
			
				OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
				
				String[] sOUValuesTab = OuValues.split(";");
				
				for (String ouValue : sOUValuesTab) {
					if (StringUtils.isNotBlank(ouValue)) {
						// A symbol finds at most one unit and a missing one is skipped, while a
						// name can match several units and all are added.
						if (symbol) {
							OrganizationalUnit ou = ous.findBySymbol(ouValue, new String[0]);
							if (ou != null) {
								alOUs.add(ou);
							}
						} else {
							alOUs.addAll(ous.findByName(ouValue, new String[0]));
						}	
					}
				}
			} else {
				log.info("Variable " + variableOu + " is empty.");
			}
		}
		return alOUs;
	}
	/**
	 * Lookup order: non-blank criteria value, then the activity context value, then the key
	 * itself. The context value is cast to String, so a non-String value there throws
	 * ClassCastException, which the public entry points catch.
	 */
	private String getFilterValues(Map<String, String> criteria, String filterKey) {
		String values = criteria.get(filterKey);
		if (StringUtils.isBlank(values)) {
			values = (String) getActivityContext().get(filterKey);
		}
		if (StringUtils.isBlank(values)) {
			values = filterKey;
		}
		log.info("Filter values: " + values);
		return values;
	}
	/**
	 * Tries only the all-lowercase and then the all-uppercase form of the key, so a mixed-case key
	 * such as "Ou" is not found.
	 */
	private String getValueFromMapIgnoreCase(Map<String, String> map, String value) {
		if (value == null)
			return null;
		
		String result = map.get(value.toLowerCase());
		if (result == null)
			result = map.get(value.toUpperCase());
		return result;
	}
	
	/**
	 * Union of the users of each comma-separated group name; duplicate names collapse in the set.
	 */
	private Set<String> getUsersForEAValueKey_Group(String sEALine_Value)
			throws BaseException {
		log.info("****************************** GetFormValues.getUsersForEAValueKey_Group ******************************");
	
		String[] sValueSplit = sEALine_Value.split(",");		
		
		UsersManagement usersManagement = new UsersManagement();
		
		Set<String> usersSet = new HashSet<String>();

		for (String sGroup : sValueSplit) {
			
			log.info("GetAllUsersForGroup: " + sGroup);			
			
		
			ArrayList<String> alUserNameList = usersManagement.GetAllUsersForGroup(sGroup);
			log.info("GetAllUsersForGroup: Done");
			usersSet.addAll(alUserNameList);			
		}

		return usersSet;
	}

	/**
	 * sEALine_Value is not split on commas: the whole value is one variable name, resolved to a
	 * user name. The result is the users on every position whose higher position is one of that
	 * user's positions.
	 */
	private Set<String> getUsersForEAValueKey_Subordinate(String sEALine_Value, Map<String, String> criteria) {
		log.info("****************************** GetFormValues.getUsersForEAValueKey_Subordinate ******************************");
	
		//uzycie zalokowanych zmiennych
		String sUserId = getFilterValues(criteria, sEALine_Value);			
		
		PositionFinder ps = FinderFactory.getPositionFinder();
		List<Long> hIds = new ArrayList<Long>();
	
		List<Position> alUserPositionTable = ps.findByUserName(sUserId, new String[0]);
		for (Position userPositionTable : alUserPositionTable) {
			hIds.add(userPositionTable.getId());
		}
		
		Set<String> usersSet = new HashSet<String>();
		
		DetachedCriteria dc = DetachedCriteria
				.forClass(Position.class);
		
		// Returns early when the user has no positions, so no query is built with an empty IN
		// list.
		if(hIds.isEmpty()) return usersSet;
	
		dc.add(Restrictions.in("higherPosition.id", hIds));
		List<Position> alLowerPositionsTable = ps.findByCriteria(dc) ;		
		for (Position lowerPositionsTable : alLowerPositionsTable) {			
			if(lowerPositionsTable != null) {
				// Each lower position is requested again with "user" in the property list before
				// its user name is read.
				Position userPositionTable = ps.getPosition(lowerPositionsTable.getId(), new String[]{"user"});				
				if(userPositionTable != null) {
					usersSet.add(userPositionTable.getUser().getUserName());	
					log.info("Podwladny: " + userPositionTable.getUser().getUserName());
				}				
			}
		}
		return usersSet;
	}

	/**
	 * Each comma-separated entry is either the <USERNAME> token (any case), meaning the delegated
	 * user if set or else the current user, or a variable resolved by getFilterValues. For each
	 * position of that user, the user on its higher position is added; positions with no higher
	 * position add nothing.
	 */
	private Set<String> getUsersForEAValueKey_Superior(String sEALine_Value, Map<String, String> criteria) {
		log.info("****************************** GetFormValues.getUsersForEAValueKey_Superior ******************************");
		
		DBManagement dbm = new DBManagement();
		
		Set<String> usersSet = new HashSet<String>();
		
		String[] sEALine_Values = sEALine_Value.split(",");
		for (String sSubUser : sEALine_Values) {
			String sUserValue = "";		
			if (sSubUser != null && sSubUser.compareToIgnoreCase("<USERNAME>") == 0) {						
				if (!Tools.isNullOrEmpty(sDelegatedUserName)) {
					sUserValue = sDelegatedUserName;	
				} else {
					sUserValue = sUserName;
				}
			} else {
				//uzycie zalokowanych zmiennych
				sUserValue = getFilterValues(criteria, sSubUser);	
			}
			
			PositionFinder ps = FinderFactory.getPositionFinder();
			List<Position> alUserPositionTable = ps.findByUserName(sUserValue, new String[]{"higherPosition","higherPosition.user"});
			for (Position positionsTable: alUserPositionTable) {
				if (positionsTable.getHigherPosition() != null) {
					Position higherPositionsTable = positionsTable.getHigherPosition();		
					if (higherPositionsTable != null) {						
						usersSet.add(higherPositionsTable.getUser().getUserName());
						log.info("Przelozony: " + higherPositionsTable.getUser().getUserName());
					}
				}		
			}
		}
		return usersSet;
	}
	
	/**
	 * All name lookups share one Shark user transaction, committed once and released in finally. A
	 * lookup that fails for one user is logged and that user is dropped, not the whole list.
	 * Filtering then keeps a user only if every non-empty criterion matches as a case-insensitive
	 * substring. Example: query "ann" keeps user "jkowal" whose first name is "Anna".
	 */
	private List<UserDataBean> parseAndFilterUserList(Set<String> allUsersSet, Map<String, String> criteria)  throws BaseException {
		List<UserDataBean> userDataList = new ArrayList<UserDataBean>();
		
		UserGroupAdministration userGroupAdministration = Shark.getInstance()
				.getAdminInterface().getUserGroupAdministration();
		
		UserTransaction ut = null;
		
		try{
			ut = Shark.getInstance().createUserTransaction();
			
			for (String sUserId : allUsersSet) {
				try{
					String sUserFirstName = userGroupAdministration.getUserFirstName(ut, sUserId);
					String sUserLastName = userGroupAdministration.getUserLastName(ut, sUserId);
					
					UserDataBean userDataBean = new UserDataBean();
					
					userDataBean.setSUserName(sUserId);
					userDataBean.setSUserFirstName(sUserFirstName);
					userDataBean.setSUserLastName(sUserLastName);
					
					userDataList.add(userDataBean);
				} catch (Exception e){
					log.error(e.getLocalizedMessage(), e);
				}
				
			}
			
			ut.commit();
		} catch (Exception e){
			log.error(e.getLocalizedMessage(), e);
			try{
				ut.rollback();
			}catch(Exception ex){
				log.error(ex.getLocalizedMessage(), ex);
			}			
		} finally{
			if(ut != null){
				try{
					ut.release();
				}catch(Exception e){
					log.error(e.getLocalizedMessage(), e);
				}
				
			}			
		}
		
		//FILTROWANIE WYNIKOW:
		List<UserDataBean> filteredUserDataList = new ArrayList<UserDataBean>();
		
		String sCriteriaUserId = criteria.get("FIELD_DATA_USER_ID");		
		String sCriteriaUserFirstName = criteria.get("FIELD_DATA_FIRST_NAME");
		String sCriteriaUserLastName = criteria.get("FIELD_DATA_LAST_NAME");
		String sCriteriaQuery = criteria.get("GetDataChooserContentServlet_parameter_query");
		
		for (UserDataBean userDataBean : userDataList) {
			boolean bUserId_Match = true;
			boolean bUserFirstName_Match = true;
			boolean bUserLast_Match = true;
			boolean bQuery_Match = true;
			
			// The free-text query matches if it appears in any of the three fields, while each
			// field criterion applies only to its own field.
			if (!Tools.isNullOrEmpty(sCriteriaQuery)) {
				boolean bQuery_UserName_Match = (userDataBean.getSUserName()
						.toLowerCase().contains(sCriteriaQuery.toLowerCase()));
				boolean bQuery_FirstName_Match = (userDataBean
						.getSUserFirstName().toLowerCase()
						.contains(sCriteriaQuery.toLowerCase()));
				boolean bQuery_UserLast_Match = (userDataBean.getSUserLastName()
						.toLowerCase().contains(sCriteriaQuery.toLowerCase()));				
				bQuery_Match = bQuery_UserName_Match
						|| bQuery_FirstName_Match || bQuery_UserLast_Match;
			}

			if (!Tools.isNullOrEmpty(sCriteriaUserId)) {
				bUserId_Match = userDataBean.getSUserName().toLowerCase()
						.contains(sCriteriaUserId.toLowerCase());
			}
			if (!Tools.isNullOrEmpty(sCriteriaUserFirstName)) {
				bUserFirstName_Match = userDataBean.getSUserFirstName()
						.toLowerCase()
						.contains(sCriteriaUserFirstName.toLowerCase());
			}
			if (!Tools.isNullOrEmpty(sCriteriaUserLastName)) {
				bUserLast_Match = userDataBean.getSUserLastName()
						.toLowerCase()
						.contains(sCriteriaUserLastName.toLowerCase());
			}

			if (bUserId_Match && bUserFirstName_Match && bUserLast_Match
					&& bQuery_Match) {
				filteredUserDataList.add(userDataBean);
			}
		}
		return filteredUserDataList;
	}
	
	@SuppressWarnings("unchecked")
	private List<UserDataBean> getUserListForRoleusers(Map<String, String> criteria)  throws BaseException {
		log.info("****************************** GetFormValues.getUserListForRoleusers ******************************");
		
		Set<String> allUsersSet = new HashSet<String>();
		
		Map<String, String> mEAValueMap = XpdlTools.parseExtendedAttributeValueToMap(sActivityExtendedAttributeValue, false);
		for (String sEALine_Key : mEAValueMap.keySet()) {
			String sEALine_Value = (String) mEAValueMap.get(sEALine_Key);			
			if (sEALine_Key.compareToIgnoreCase("Role") == 0) {
				allUsersSet.addAll(getUsersForEAValueKey_Role(mEAValueMap, sEALine_Value, criteria));
			} else if (sEALine_Key.compareToIgnoreCase("Group") == 0) {		
				allUsersSet.addAll(getUsersForEAValueKey_Group(sEALine_Value));
			} else if (sEALine_Key.compareToIgnoreCase("Subordinate") == 0) {
				allUsersSet.addAll(getUsersForEAValueKey_Subordinate(sEALine_Value, criteria));
			} else if (sEALine_Key.compareToIgnoreCase("Superior") == 0) {
				allUsersSet.addAll(getUsersForEAValueKey_Superior(sEALine_Value, criteria));
			}
		}
		
		//FILTROWANIE WYNIKOW:
		List<UserDataBean> filteredUserDataList = parseAndFilterUserList(allUsersSet, criteria);
		return filteredUserDataList;
	}
	
	/**
	 * Runs every user name from UsersManagement.getAllUsers through the same name lookup and
	 * criteria filtering as ROLEUSERS.
	 */
	private List<UserDataBean> getUserListForAllUsers(Map<String, String> criteria)  throws BaseException {
		List<String> lAllUsers = UsersManagement.getAllUsers();		
		Set<String> allUsersSet = new HashSet<String>();		
		allUsersSet.addAll(lAllUsers);		
		List<UserDataBean> filteredUserDataList = parseAndFilterUserList(allUsersSet, criteria);
		return filteredUserDataList;
	}
	
	/**
	 * Sorts and pages in the database. Any orderProperty other than user id or first name sorts by
	 * last name, and any orderType other than ASC (any case) sorts descending. Only the free-text
	 * query is applied here, not the FIELD_DATA_* criteria.
	 */
	private List<Map<String, String>> getUsers(int start, int limit, Map<String, String> criteria,
			String orderProperty, String orderType) {
		String query = criteria.get("GetDataChooserContentServlet_parameter_query");
		String orderField = "lastName";
		if (StringUtils.equals("FIELD_DATA_USER_ID", orderProperty)) {
			orderField = "userName";
		} else if (StringUtils.equals("FIELD_DATA_FIRST_NAME", orderProperty)) {
			orderField = "firstName";
		}
		DetachedCriteria detachedCriteria = this.createUserCriteria(query);
		if (orderType.equalsIgnoreCase("ASC")) {
			detachedCriteria.addOrder(Order.asc(orderField));
		} else {
			detachedCriteria.addOrder(Order.desc(orderField));
		}
		List<User> users = FinderFactory.getUserFinder()
				.findByCriteria(detachedCriteria, start, limit);

		return users.stream().map(user -> {
			Map<String, String> map = new HashMap<>();
			map.put("FIELD_DATA_USER_ID", user.getUserName());
			map.put("FIELD_DATA_FIRST_NAME", user.getFirstName());
			map.put("FIELD_DATA_LAST_NAME", user.getLastName());
			
			return map;
		}).collect(Collectors.toList());
	}

	/**
	 * Splits on CRLF as one break or on any single LF, CR, U+2028, U+2029, U+0085 or form feed.
	 * Example: lines "Yes" and "<answers>" with criteria answers="A\r\nB" give Yes, A, B. Trailing
	 * empty lines are dropped by split.
	 */
	private List<String> getValueList(Map<String, String> criteria) {
		log.info("****************************** GetFormValues.getValueList ******************************");
		List<String> values = Lists.newArrayList();
		
		String[] splitedExtAttrValue = sVariableExtendedAttributeValue.split("\r\n|[\n\r\u2028\u2029\u0085\f]");
		
		for (int i = 0; i < splitedExtAttrValue.length; i++) {
			String value = splitedExtAttrValue[i];
			if (valueIsVariable(value)) {
				String variableId = removeTagsFromValue(value);
				String valueFromVariable = getValueFromVariable(variableId, criteria);
				values.addAll(Arrays.asList(valueFromVariable.split("\r\n|[\n\r\u2028\u2029\u0085\f]")));
			} else {
				values.add(value);
			}
		}
		
		//FILTROWANIE WYNIKOW:
		List<String> filteredValueList = new ArrayList<String>();
		
		// A criterion stored under the workflow variable id wins; the free-text query is used only
		// when that criterion is empty, so the two never combine.
		if(!Tools.isNullOrEmpty(criteria.get(sWorkflowVariableId))){
			for (String sElement : values) {
				if(sElement.toLowerCase().contains(
						criteria.get(sWorkflowVariableId).toLowerCase())) {					
					filteredValueList.add(sElement);			
				}
			}
		}else if(!Tools.isNullOrEmpty(criteria.get("GetDataChooserContentServlet_parameter_query"))){			
			for (String sElement : values) {
				if(sElement.toLowerCase().contains(
						criteria.get("GetDataChooserContentServlet_parameter_query").toLowerCase())) {
					filteredValueList.add(sElement);			
				}
			}
		}else{
			filteredValueList.addAll(values);
		}
		
		return filteredValueList;
	}
	
	/**
	 * Both angle brackets are required, so a value like "<x" stays a literal.
	 */
	private boolean valueIsVariable(String value) {
		return value.startsWith("<") && value.endsWith(">");
	}
	
	/**
	 * Any value passing valueIsVariable has at least two characters; "<>" yields an empty variable
	 * id.
	 */
	private String removeTagsFromValue(String value) {
		return value.substring(1, value.length()-1);
	}
	
	/**
	 * An empty string in the criteria is not null, so it is used as is, whereas getFilterValues
	 * skips blank criteria. When the criteria carry a row index, only that row's
	 * semicolon-separated part is returned.
	 */
	private String getValueFromVariable(String variableId, Map<String, String> criteria) {
		Object value = criteria.get(variableId);
		
		if (value == null) {
			value = getActivityContext().get(variableId);
		} 
		if (value == null) {
			value = sWorkflowVariableValue;
		}
		
		String sValue = getString(value);	

		Integer rowIndex = getRowIndex(criteria);
		
		if (rowIndex != null) {
			sValue = retriveValueIfVariableFromTable(sValue, rowIndex);
		}
		
		return sValue;
	}
	
	/**
	 * Dates print as yyyy-MM-dd HH:mm:ss in the JVM default time zone; null gives an empty string.
	 */
	private String getString(Object value) {
		
		String sValue = "";
		
		if (value == null) {
			return sValue;
		}
		
		if (value instanceof Date) {
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
			sValue = fmt.print(((Date)value).getTime());
		} else {
			sValue = value.toString();
		}
		
		return sValue;
	}
	/**
	 * A non-numeric rowIndexInTable throws NumberFormatException, which the public entry points
	 * catch.
	 */
	private Integer getRowIndex(Map<String, String> criteria) {
		String sRowIndex = criteria.get("rowIndexInTable");
		
		if (!StringUtils.isBlank(sRowIndex)) {
			return Integer.valueOf(sRowIndex);
		}
		return null;
	}

	/**
	 * Applies only to values containing ';'. Example: "a;b;c" with row 1 gives "b" and with row 5
	 * gives "". A value with no ';' is returned whole for any row. split drops trailing empties,
	 * so "a;b;" has two rows.
	 */
	private String retriveValueIfVariableFromTable(String value, Integer rowIndex) {
		
		if (value.contains(";")) {
			
			String[] values = value.split(";");
			
			if (values.length > rowIndex) {
				
				value = values[rowIndex];
			} else {
				value = "";
			}
		}
		return value;
	}

	/**
	 * Sorts the whole list, then clamps the page. Example: 12 users, start 10, limit 5: end 15 is
	 * clamped to 12, giving items 10 and 11. With start 20, end is 12, start exceeds it and is
	 * reset to 0, so items 0 to 11 are returned.
	 */
	private List<Map<String, String>> sortTrimFormatUserList(int startItem, int limit, String orderProperty, String order, List<UserDataBean> filteredUserDataList) {
		Collections.sort(filteredUserDataList, new UserDataBeanComparator(order, orderProperty));

		int nEndItem = startItem + limit;
		int nStartItem = startItem;
		if (nEndItem > filteredUserDataList.size()) {
			nEndItem = filteredUserDataList.size();
		}
		if (nStartItem > nEndItem) {
			nStartItem = 0;
		}
		
		List<UserDataBean> filteredLimitedUserDataList = filteredUserDataList
				.subList(nStartItem, nEndItem);
		
		List<Map<String, String>> resultList = new ArrayList<Map<String, String>>(
				filteredLimitedUserDataList.size());

		for (UserDataBean userDataBean : filteredLimitedUserDataList) {
			Map<String, String> hmRecord = new HashMap<String, String>(3);
			hmRecord.put("FIELD_DATA_USER_ID", userDataBean.getSUserName());
			hmRecord.put("FIELD_DATA_FIRST_NAME", userDataBean.getSUserFirstName());
			hmRecord.put("FIELD_DATA_LAST_NAME", userDataBean.getSUserLastName());
			
			resultList.add(hmRecord);
		}


		return resultList;
	}

	/**
	 * For ROLEUSERS the stored delegation for this activity and user is loaded first, so rules
	 * that use the current user act for the delegated one. Any exception, including a null
	 * variable extended attribute value, is logged and turns into a null result.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem,
			int limit, String orderProperty, String order,
			Map<String, String> criteria, Map<String, String> customKeys) {
		try{
			log.info("****************************** GetFormValues.getDataChooserResult ******************************");
			
			setCustomValues(customKeys);
			
			List<UserDataBean> filteredUserDataList = new ArrayList<UserDataBean>();
			
			if(sVariableExtendedAttributeValue.compareToIgnoreCase("ROLEUSERS") == 0){
								
				DBManagement dbm = new DBManagement();
				DelegatedActivitiesTable activityDelegation = dbm.GetActivityDelegationForActivity(this.sActivityId, this.sUserName);				
				if (activityDelegation != null) {
					sDelegatedUserName = activityDelegation.getUserId();
				}						
				
				filteredUserDataList = getUserListForRoleusers(criteria);
			
				List<Map<String, String>> resultList = sortTrimFormatUserList(startItem, limit, orderProperty, order, filteredUserDataList);
				return resultList;
				
			} else if(sVariableExtendedAttributeValue.compareToIgnoreCase("USERLIST") == 0){
				
				List<Map<String, String>> resultList = getUsers(startItem, limit, criteria, orderProperty, order);
				
				return resultList;			
			} else {
				
				List<String> filteredValueList = getValueList(criteria);

				// Uses the same page clamping as sortTrimFormatUserList, so a start past the end
				// returns from the first item.
				int nEndItem = startItem + limit;
				int nStartItem = startItem;
				if (nEndItem > filteredValueList.size()) {
					nEndItem = filteredValueList.size();
				}
				if (nStartItem > nEndItem) {
					nStartItem = 0;
				}
				
				List<String> filteredLimitedValueList = filteredValueList.subList(
						nStartItem, nEndItem);
				
				List<Map<String, String>> resultList = new ArrayList<Map<String, String>>(
						filteredLimitedValueList.size());
		
				for (String sElement : filteredLimitedValueList) {
					Map<String, String> hmRecord = new HashMap<String, String>(1);
					// Each row holds a single entry keyed by the workflow variable id.
					hmRecord.put(sWorkflowVariableId, sElement);
					resultList.add(hmRecord);
				}

				return resultList;
			}
			
		}catch(Exception e){
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Follows the same three branches as getDataChooserResult but counts before paging. A USERLIST
	 * count beyond int range makes toIntExact throw ArithmeticException; that and any other
	 * exception are logged and give 0.
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public int getDataChooserResultSize(Map<String, String> criteria,
			Map<String, String> customKeys) {
		try{
			log.info("****************************** GetFormValues.getDataChooserResultSize ******************************");
			
			setCustomValues(customKeys);
			
			List<UserDataBean> filteredUserDataList = new ArrayList<UserDataBean>();
			
			if(sVariableExtendedAttributeValue.compareToIgnoreCase("ROLEUSERS") == 0){				
				DBManagement dbm = new DBManagement();
				DelegatedActivitiesTable activityDelegation = dbm.GetActivityDelegationForActivity(this.sActivityId, this.sUserName);				
				if (activityDelegation != null) {
					sDelegatedUserName = activityDelegation.getUserId();
				}						
				filteredUserDataList = getUserListForRoleusers(criteria);		
				
				return filteredUserDataList.size();
			} else if(sVariableExtendedAttributeValue.compareToIgnoreCase("USERLIST") == 0){				
				String query = criteria.get("GetDataChooserContentServlet_parameter_query");
				
				return Math.toIntExact(FinderFactory.getUserFinder().count(this.createUserCriteria(query)));
			} else {
				
				List<String> filteredValueList = getValueList(criteria);
				return filteredValueList.size();
			}
			
		}catch(Exception e){
			log.error(e.getMessage(), e);
			return 0;
		}
	}

	@SuppressWarnings("unchecked")
	private DetachedCriteria createUserCriteria(String query) {
		// The query is wrapped in % for a case-insensitive contains match on user name, first or
		// last name; a null query adds no restriction, so all users match.
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(User.class);

		// An empty query becomes "%%", which matches every non-null value, so it filters almost
		// nothing.
		if (query != null) {
			detachedCriteria.add(Restrictions.disjunction()
					.add(Restrictions.ilike("userName", "%" + query + "%"))
					.add(Restrictions.ilike("firstName", "%" + query + "%"))
					.add(Restrictions.ilike("lastName", "%" + query + "%")));
		}

		return detachedCriteria;
	}
}
