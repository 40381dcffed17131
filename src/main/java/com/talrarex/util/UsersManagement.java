/*
 * Provides user lookups and administration on top of the Shark workflow engine's admin interfaces
 * and Hibernate criteria finders. It lists users for a group, process or role, resolves process
 * participants, superiors and organizational-unit members, and runs paged user searches. Its
 * central operation renames a login: ChangeUserLogin opens a connection, calls the static
 * changeUserLogin to rewrite every username column reported by a database-specific query, then
 * waits for the Elastic indices to take the new login when that feature is on. Both rename steps
 * lock on the class object, so renames in this JVM run one at a time.
 */
package com.talrarex.util;

import co.elastic.clients.elasticsearch.tasks.GetTasksResponse;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.comparators.MapValueComparator;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.administration.user.UserValidator;
import com.valdador.pwfl.administration.user.exception.InvalidUserNameException;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.workflow.activity.scheduler.service.ActivitySyncIndexingService;
import com.valdador.pwfl.indexer.workflow.process.scheduler.service.ProcessSyncIndexingService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.SessionManagerBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.ParticipantMap;
import org.enhydra.shark.api.client.wfservice.ParticipantMappingAdministration;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.util.Assert;

@Deprecated
public class UsersManagement {

 	/**
 	 * Package id for the two participant lookups; when it is null they derive the package from the
 	 * process definition id instead.
 	 */
 	private String sPkgId; 
	
	public static Logger log = Logger.getLogger(UsersManagement.class);
	
	public UsersManagement(){}

	public UsersManagement(String sPkgId){
		this.sPkgId = sPkgId; 
	}	
	
	
	/**
	 * Copies the user ids Shark reports for the group into a new list in Shark's order; a group
	 * with no users gives an empty list.
	 */
	public  ArrayList<String> GetAllUsersForGroup(String sGroupId)
																	throws BaseException {
		log.info("******************************GetAllUsersForGroup********************");		
		ArrayList<String> alUsers = new ArrayList<String>();

		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();			
		String[] asUsers = uga.getAllUsers(sGroupId);	
		
		for (int i=0;i<asUsers.length;i++){	
			alUsers.add(asUsers[i]);
			}
			
		return alUsers;
	}
	
	/**
	 * Finds users holding a position that carries any role of the process definition by joining
	 * users to positions and roles; DISTINCT_ROOT_ENTITY collapses the repeated rows of a user
	 * matching through several roles, so each user name appears once.
	 */
	public ArrayList<String> GetAllUsersForProcess(String sProcessDefId)
                   throws BaseException{
		log.info("******************************GetAllUsersForProcess********************");
		
		ArrayList<String> alUserList = new ArrayList<String>();
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		dc.createAlias("positions", "positions");
		dc.createAlias("positions.roles", "roles");
		dc.add(Restrictions.in("roles.id", getRolesIdForProcessDef(sProcessDefId)));
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		
		UserFinder uf = FinderFactory.getUserFinder();
		 
		List<User> users  = uf.findByCriteria(dc);
		for(User user : users) {
			alUserList.add(user.getUserName());
		}

		return alUserList;

	}
	
	/**
	 * Collects the ids of the roles the role finder links to the process definition, for the IN
	 * restriction used in GetAllUsersForProcess.
	 */
	private List<Long> getRolesIdForProcessDef(String processDefId) {
		List<Role> roles = FinderFactory.getRoleFinder().findByProcess(processDefId);
		List<Long> rolesId = new ArrayList<Long>();
		for(Role role : roles) {
			rolesId.add(role.getId());
		}
		return rolesId;
	}
	
	/**
	 * Returns the user names the finder links to the role id, in the finder's order.
	 */
	public ArrayList<String> GetAllUsersForRole(Long roleId)  
	  		           throws BaseException{
		log.info("******************************GetAllUsersForRole******************** ");
		ArrayList<String> alUserList= new ArrayList<String>();
		
		UserFinder userFinder = FinderFactory.getUserFinder();
		List<User> users = userFinder.findByRoleId(roleId);
		for(User user : users) {
			alUserList.add(user.getUserName());
		}
		

		return alUserList;

	}
	
	/**
	 * Loads the role through the role service and returns its process definition id.
	 */
	public String GetProcesDefIdForRole(Long roleId)
		throws BaseException{
		log.info("******************************GetProcesDefIdForRole********************");
		RoleService rs = ServiceFactory.getRoleService();
		Role role = rs.getRole(roleId);
		return role.getProcessDefId();
	}
	/**
	 * Loads the role through the role service and returns its package id.
	 */
	public String GetPackageIdForRole(Long roleId)
			throws BaseException{
			log.info("******************************GetPackageIdForRole********************");
			RoleService rs = ServiceFactory.getRoleService();
			Role role = rs.getRole(roleId);
			return role.getPackageId();
		}
	/**
	 * Builds an identity list of the user name plus every group the user belongs to, then scans
	 * all participant mappings and collects the process definition id of each mapping whose
	 * username equals any identity. The result is a raw list of strings with no definition id
	 * repeated.
	 */
	public ArrayList GetAllProcessDefinitionForUser(String sUserName) throws BaseException  {
		ArrayList alUserGroup = new ArrayList();
		ArrayList alProcessDefinition = new ArrayList();
		
		ParticipantMappingAdministration pma = Shark.getInstance().getAdminInterface().getParticipantMappingAdministration();	
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();	
		
		String[] asGroupNames = pma.getAllGroupnames();
		// The user itself goes first, so mappings made directly to the user match as well as
		// mappings made to its groups.
		alUserGroup.add(sUserName);
		for (int j=0;j<asGroupNames.length;j++){
			if(uga.doesUserBelongToGroup(asGroupNames[j],sUserName))
				alUserGroup.add(asGroupNames[j]);			
		}
				
		ParticipantMap[] aParticipantMap = pma.getAllParticipantMappings();
		
		for (int i=0;i<aParticipantMap.length;i++){
			
			String sUser = aParticipantMap[i].getUsername();
	
			for (int j=0;j<alUserGroup.size();j++){
				// compareTo returning zero means an exact, case-sensitive string match.
				if(sUser.compareTo((String) alUserGroup.get(j)) == 0){
					
					String sProcDef = aParticipantMap[i].getProcessDefinitionId();					
					if(!alProcessDefinition.contains(sProcDef)){						
						alProcessDefinition.add(sProcDef);						
						break;
					}				
				}			
			}			
		}
		
		return alProcessDefinition;
	}
	
	/**
	 * Resolves the package id, lists the participants of that package and process definition, and
	 * wraps each in a ParticipantInfo holding a localized name and the participant id.
	 */
	public ArrayList GetAllPaticipantsForProcess(String sProcessDefId) throws BaseException {
		I18Nxpdl xpdl = new I18Nxpdl();
		log.info("******************************GetAllUsersForProcess********************");
		
		ArrayList alParticipantList = new ArrayList();
		String xpdlPackId = "";
		if(sPkgId != null)
			xpdlPackId = sPkgId;
		else{
			xpdlPackId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(sProcessDefId);
		}
		
		ParticipantMappingAdministration pma = Shark.getInstance().getAdminInterface().getParticipantMappingAdministration();	
		ParticipantMap[] aParticipantMap = pma.getAllParticipants(xpdlPackId,sProcessDefId);
		
		for (int i=0;i<aParticipantMap.length;i++){
			
			String sParticipantId = aParticipantMap[i].getParticipantId();
			String sParticipantDefId = aParticipantMap[i].getProcessDefinitionId();
			// The localized name is requested under a process-level key for the participant, with
			// the package-level key for the same participant passed as the second argument.
			String sParticipantName = xpdl.getString(XpdlKey.forPackage(xpdlPackId).forProcess(sParticipantDefId).forParticipant(sParticipantId).getKey(), XpdlKey.forPackage(xpdlPackId).forParticipant(sParticipantId).getKey());

			ParticipantInfo participant = new ParticipantInfo(sParticipantName, aParticipantMap[i].getParticipantId());
			alParticipantList.add(participant);
			}		
		
		return alParticipantList;
	}
	
	/**
	 * Returns the participant mappings, not ParticipantInfo objects, that tie the user to a
	 * participant either directly or through a group. A process definition id of "*" widens the
	 * search to every participant of the package.
	 */
	public ArrayList GetAllPaticipantsForProcessAndUser(String sProcessDefId,String sUserName) throws BaseException  {
		log.info("******************************GetAllPaticipantsForProcessAndUser********************");
		
		ArrayList alParticipantList = new ArrayList();
		String xpdlPackId = "";
		
		if(sPkgId != null)
			xpdlPackId = sPkgId;
		else{
			xpdlPackId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(sProcessDefId);
		}
			
		ParticipantMap[] aParticipantMap = null;	
		ParticipantMappingAdministration pma = Shark.getInstance().getAdminInterface().getParticipantMappingAdministration();
		// With "*" the package-wide overload is used; any other id restricts the lookup to that
		// one process definition.
		if(sProcessDefId.compareTo("*")==0)
			aParticipantMap = pma.getAllParticipants(xpdlPackId);
		else
			aParticipantMap = pma.getAllParticipants(xpdlPackId,sProcessDefId);
		
		for (int i=0;i<aParticipantMap.length;i++){
			
			String sParicipantId = aParticipantMap[i].getParticipantId();
			
			// Fetches every mapping of this participant within its own process definition; each
			// mapping carries the username and group flag tested below.
			ParticipantMap[] aFullParticipantMap = pma.getParticipantMappings(xpdlPackId, aParticipantMap[i].getProcessDefinitionId(), sParicipantId);
			
			for (int z=0;z<aFullParticipantMap.length;z++){
				boolean bAdd = false;
				
				String userName = aFullParticipantMap[z].getUsername();
				if(userName != null) {
					
					// For a group mapping the user qualifies only if it is among the group's
					// members; otherwise the mapped username must equal the user name exactly.
					if(aFullParticipantMap[z].getIsGroupUser()){						
						
						String[] sUsers = pma.getAllUsers(userName);
						
						for (int j=0;j<sUsers.length;j++){
							if(sUsers[j].compareTo(sUserName) == 0){
								bAdd = true;
								break;
							}					
						}	
					}
					else{
						if(userName.compareTo(sUserName) == 0)
							bAdd = true;
					}
				
					// One entry is added per matching mapping, so a participant mapped to the user
					// both directly and through a group appears twice.
					if(bAdd)
						alParticipantList.add(aFullParticipantMap[z]);
				}
			}
		}
		
		return alParticipantList;
	}
	
	
	/**
	 * Scheduled-task entry point: runs the database rename and then the Elastic rename and returns
	 * true. Any exception is logged, a rollback is attempted and false is returned; the connection
	 * is closed in every case. The class lock is held for the whole run, Elastic polling included.
	 */
	@AdvancedTask(name = "Zmiana_loginu_uzytkownika", description = "Zaplanowana_zmiana_nazwy_uzytkownika", category = "System", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public boolean ChangeUserLogin(
			@TaskParam(name = "oldLogin") String oldLogin,
			@TaskParam(name = "newLogin") String newLogin,
			@TaskParam(name = "currentUserLogin") String currentUserLogin) {
		synchronized(UsersManagement.class) {
			Connection connection = null;
			try {
				connection = DBUtils.connectToDB();
				changeUserLogin(connection, oldLogin, newLogin, currentUserLogin);
				changeUserLoginInElastic(oldLogin, newLogin);
				return true;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				try {
					connection.rollback();
				} catch (SQLException e1) {
					log.error(e.getMessage(), e);
				}
				return false;
			} finally {
				DBUtils.closeConnection(connection);
			}
		}

	}

	/**
	 * Renames a login on the caller's connection. The steps run in order: server-mode check,
	 * normalization, validation, one update per username column, then cache clearing and session
	 * invalidation. Any failure is thrown, leaving rollback to the caller.
	 */
	public static void changeUserLogin(Connection connection,
			String oldLogin, String newLogin, String currentUserLogin) throws Exception {
		TomcatService tomcatService = SpringContext.getBean(TomcatService.class);
		// Refuses to run on a server in SLAVE mode, before the class lock is taken.
		if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
			throw new Exception("Brak mo\u017cliwo\u015bci utworzenia zadania zaplanowanego ze wzgl\u0119du na uruchomienie servera w trybie slave");
		}
		
		// Java monitors are reentrant, so ChangeUserLogin, which already holds this lock, can call
		// in from the same thread without blocking.
		synchronized(UsersManagement.class) { 
			log.info("******************************UsersManagement.ChangeUserLogin********************");
			Statement statement = null;

			// Only the new login is lowercased; for example " CORP/JDoe " becomes "CORP/jdoe". The
			// old and current logins are just trimmed, so their case must match what is stored.
			newLogin = lowerCaseLogin(newLogin).trim();
			oldLogin = oldLogin.trim();
			currentUserLogin = currentUserLogin.trim();
			try {
				UserGroupAdministration userGroupAdministration = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
				// The old and current users must both exist in Shark, and the new login must be
				// non-empty after trimming.
				if(oldLogin == null || newLogin == null || currentUserLogin == null || !userGroupAdministration.doesUserExist(oldLogin) || !userGroupAdministration.doesUserExist(currentUserLogin) || newLogin.length() <= 0 ) {
					throw new Exception("Brak nowego, starego lub aktualnego loginu lub nie ma takiego uzytkownika.");
				}
				// Rejects renaming the current user, renaming to the current user's login, or a
				// rename where old and new are equal; "anna" to "anna" fails here.
				if(currentUserLogin.equals(oldLogin) || currentUserLogin.equals(newLogin) || oldLogin.equals(newLogin)) {
					throw new Exception("Login taki sam jak zmieniany.");
				}
				User oldUserDomain = ServiceFactory.getUserService().getUser(oldLogin);
				// The duplicate check ignores case and skips the user being renamed, so "Anna" to
				// "anna" passes: the only match found is Anna itself.
				if(userReallyExists(newLogin, oldUserDomain.getObjectId())) {
					throw new Exception("Nowy login juz istnieje w systemie.");
				}
				// Validation runs on the already lowercased and trimmed login.
				if(!UserValidator.isUserNameValid(newLogin)) {
					throw new InvalidUserNameException("Nazwa u\u017cytkownika: " + newLogin + " zawiera nieodpowiednie znaki.");
				}

				statement = connection.createStatement();

				String sQuery;
				// Each row returned by the database-specific query names one table and column
				// holding usernames, and each is updated in turn.
				sQuery = NativeDatabase.getImplementation().getTablesAndColumnsForUsernameChangeQuery();
				
				ResultSet resultSet = statement.executeQuery(sQuery);
				while (resultSet.next()) {
					String table_name = resultSet.getString("table_name");
					String column_name = resultSet.getString("column_name");
					// Rows with a null table or column name are skipped.
					if(table_name != null && column_name != null) {
						// resources table is left untouched when it already holds rows for the old login
						if(table_name.toLowerCase().equals("resourcestable")) {
							PreparedStatement statementResources = connection.prepareStatement("select 1 from \"" + table_name + "\" where \"" + column_name + "\" = ?");
							statementResources.setString(1, oldLogin);
							ResultSet resultSetResources = statementResources.executeQuery();
							// isBeforeFirst is true only when the query returned at least one row,
							// so any existing row for the old login triggers the skip.
							if(resultSetResources.isBeforeFirst()) {
								continue;
							}
						}
						// replaces the login as a whole value or as a whole element of a ';' separated list
						sQuery = "update \""+ table_name  +  "\" set \"" + column_name + "\" = array_to_string(array_replace(string_to_array(\"" + column_name+"\", ';'), cast(? as text), cast(? as text)), ';') where "  
								+"\""+column_name + "\" like ? or \"" + column_name+"\" like ? or \"" + column_name+"\" like ? or \"" 
								+ column_name + "\" = ?";
						log.info("zapytanie: " + sQuery);

						PreparedStatement statementTMP = null;
						try {
							// Example with old "bob" and new "rob": the value "ann;bob;carl"
							// matches "%;bob;%", is split into {ann,bob,carl}, becomes
							// {ann,rob,carl} and is joined back as "ann;rob;carl". "bobby" matches
							// none of the four patterns and stays as it is. array_replace and
							// string_to_array are PostgreSQL functions.
							statementTMP = connection.prepareStatement(sQuery);
							statementTMP.setString(1, oldLogin);
							statementTMP.setString(2, newLogin);
							statementTMP.setString(3, "%;" + oldLogin + ";%");
							statementTMP.setString(4, "%;" + oldLogin);
							statementTMP.setString(5, oldLogin + ";%");
							statementTMP.setString(6, oldLogin);
							statementTMP.execute();
						} finally {
							if(statementTMP != null) {
								try {
									statementTMP.close();
								} catch (SQLException sqle) {
									log.error(sqle.getMessage(), sqle);
								}
							}
						}
					}
				}

				// Runs only after every column is updated: cached user info is cleared and the
				// sessions of the old login are invalidated.
				UserInfoCache userInfoCache = SpringContext.getBean(UserInfoCache.class);
				userInfoCache.clearAll();
				SessionManagerBean sessionManagerBean = SpringContext.getBean(SessionManagerBean.class);
				sessionManagerBean.invalidateSession(oldLogin, true);
			} finally {
				if(statement != null) {
					try {
						statement.close();
					} catch (SQLException sqle) {
						log.error(sqle.getMessage(), sqle);
					}
				}
			}
		}
	}

	/**
	 * Does nothing unless the ELASTIC experimental feature is on. Otherwise it starts login update
	 * tasks on the process and activity indices and polls both by task id until each reports
	 * completion. The first reported error is thrown, which makes ChangeUserLogin return false.
	 */
	private void changeUserLoginInElastic(String oldLogin, String newLogin) throws Exception {
		Experimental experimental = SpringContext.getBean(Experimental.class);
		if(!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
			return;
		}
			
		ProcessSyncIndexingService processSyncIndexingService = SpringContext.getBean(ProcessSyncIndexingService.class);
		ActivitySyncIndexingService activitySyncIndexingService = SpringContext.getBean(ActivitySyncIndexingService.class);
		ElasticClient elasticClient = SpringContext.getBean(ElasticClient.class);
		boolean loginChangedInProcesses = false;
		boolean loginChangedInActivities = false;
		String processesTaskId = processSyncIndexingService.updateLogin(oldLogin, newLogin);
		String activitiesTaskId = activitySyncIndexingService.updateLogin(oldLogin, newLogin);
		// poll both index update tasks until they are completed
		while(!loginChangedInProcesses || !loginChangedInActivities) {
			if(!loginChangedInProcesses) {
				GetTasksResponse processesResult = 	elasticClient.checkTaskResult(processesTaskId);
				if(processesResult.error() != null) {
					log.error("Error during change login in processes: " + processesResult.error().reason());
					throw new Exception("Error during change login in processes: " + processesResult.error().reason());
				}
				// Once a task reports completion it is not polled again; the loop ends only when
				// both are done.
				loginChangedInProcesses = processesResult.completed();
			}
			
			if(!loginChangedInActivities) {
				GetTasksResponse activitiesResult = 	elasticClient.checkTaskResult(activitiesTaskId);
				if(activitiesResult.error() != null) {
					log.error("Error during change login in activities: " + activitiesResult.error().reason());
					throw new Exception("Error during change login in activities: " + activitiesResult.error().reason());
				}
				loginChangedInActivities = activitiesResult.completed();
			}
			// The sleep runs at the end of every pass, so the method waits ten seconds even when
			// both tasks complete on the first check.
			Thread.sleep(10_000);
		}
		
	}

	/**
	 * Lowercases only the part after the first '/' and keeps the domain's case. The split limit of
	 * 2 keeps any later slashes in the login part, so "Dom/A/B" becomes "Dom/a/b". A login without
	 * '/' is lowercased whole.
	 */
	private static String lowerCaseLogin(String domainAndLogin) {
		domainAndLogin = domainAndLogin.trim();
		if(domainAndLogin.contains("/")) {
			String[] loginSplit = domainAndLogin.split("/", 2);
			Assert.isTrue(loginSplit.length == 2);
			return loginSplit[0] + '/' + loginSplit[1].toLowerCase();
		} else {
			return domainAndLogin.toLowerCase();
		}
	}

	/**
	 * True only when a user with this name exists, ignoring case, and it is not the object whose
	 * id is passed in.
	 */
	private static boolean userReallyExists(String username, Long ignoreUserObjectId) {
		UserFinder userFinder = FinderFactory.getUserFinder();
		User user = userFinder.findByUserNameIgnoreCase(username, false);
		return user != null && !user.getObjectId().equals(ignoreUserObjectId);
	}
	/**
	 * Delegates to CoreTools.
	 */
	public ArrayList<String> getUserOUs(String username){
        return CoreTools.getUserOUs(username);
    }
	
	public List<String> getUserOrganizationalUnitsSymbols(String username){
        return CoreTools.getUserOrganizationalUnitsSymbols(username);
    }
	
	/**
	 * Reads the page size stored in the user's settings.
	 */
	public static int getUserDefinedPageSize(String sUserName){
    	return ServiceFactory.getUserSettingsService().getUserPageSize(sUserName);
    }
	
	/**
	 * For each position the user holds, adds the user name of whoever holds its higher position. A
	 * superior shared by two positions is listed twice. A null or empty id gives an empty list.
	 */
	public static ArrayList<String> getUserSuperior(String userid){
		log.info("****************************** UsersManagement.getUserSuperior ******************************");
		ArrayList<String> alUsers = new ArrayList<String>();

		if (userid != null && userid.compareTo("") !=0){
			
			try{					
				PositionFinder ps = FinderFactory.getPositionFinder();
				List<Position> alUserPositions = ps.findByUserName(userid, "higherPosition", "higherPosition.user");
						
				for (int x=0; x < alUserPositions.size(); x++){
					Position position = alUserPositions.get(x);
					if (position.getHigherPosition() != null){
						String sSuperior = position.getHigherPosition().getUser().getUserName();

						alUsers.add(sSuperior);
					}
				}			
			}
			catch (Exception e3) {
				// A lookup failure is logged as a warning, and the superiors gathered so far are
				// still sorted and returned.
				log.warn("B\u0142\u0105d pobierania informacji o prze\u0142o\u017conym dla u\u017cytkownika: "+ userid + " Exception:" + e3.getLocalizedMessage(),e3);
			}
		}
		Collections.sort(alUsers);
		return alUsers;
	}
	
	/**
	 * Maps each Shark user id to a display name: the real name, or "last first" when
	 * sortByLastName is set. The TreeMap is ordered by a comparator built over the unsorted map.
	 * Any failure is logged and null is returned.
	 */
	public static SortedMap<String, String> getAllUserIdRealNamePairs(boolean sortByLastName) {
		log.info("****************************** UsersManagement.getAllUserIdRealNamePairs ******************************");
		try {
			UserGroupAdministration userGroupAdministration = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			String[] allUserIds = userGroupAdministration.getAllUsers();
			Map<String, String> mUnsortedResult = new HashMap<String, String>(allUserIds.length);
			for(String sUserId : allUserIds) {
				String sRealUserName;
				if(!sortByLastName) {
					sRealUserName = userGroupAdministration.getUserRealName(sUserId);
				} else {
					// Example: first name A with last name B gives "B A"; a missing last name with
					// first name A gives " A".
					String sUserFirstName = userGroupAdministration.getUserFirstName(sUserId);
					String sUserLastName = userGroupAdministration.getUserLastName(sUserId);
					// A missing first or last name is treated as empty, so the user is still listed.
					sRealUserName = StringUtils.defaultString(sUserLastName).concat(" ").concat(StringUtils.defaultString(sUserFirstName));
				}
				mUnsortedResult.put(sUserId, sRealUserName);
			}
			SortedMap<String, String> mSortedResult = new TreeMap<String, String>(new MapValueComparator(mUnsortedResult));
			mSortedResult.putAll(mUnsortedResult);
			return mSortedResult;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Returns the distinct user names of everyone holding a position in any organizational unit
	 * the given user belongs to. A user in no unit gets an empty list without a query being run.
	 */
	public static ArrayList<String> getAllUsersInUserOu(String sUserName) {
		OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
		List<OrganizationalUnit> ouList = ous.findByUserName(sUserName);
		if(ouList.isEmpty()) {
			return new ArrayList<String>();
		}
		List<Long> ouIds = new ArrayList<Long>();
		for(OrganizationalUnit ou : ouList) {
			ouIds.add(ou.getId());
		}
		List<String> users;
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		dc.createAlias("positions", "positins");
		dc.createAlias("positions.organizationalUnit", "ou");
		if(!ouIds.isEmpty()) { 
			dc.add(Restrictions.in("ou.id", ouIds));
		} else {
			Collections.emptyList();
		}
		dc.setResultTransformer( Criteria.DISTINCT_ROOT_ENTITY );
		// The distinct projection on userName makes the query return name strings rather than User
		// entities.
		dc.setProjection(Projections.distinct(Projections.property("userName")));

		QueryExecutor qu = SpringContext.getBean(QueryExecutor.class); 
		users  = qu.findByCriteria(dc);
		return (ArrayList<String>) users;
	}

	public ArrayList<String> getUserSubOUs(String username){
        return CoreTools.getUserSubOUs(username);
    }
	
	public List<String> getUserSubOrganizationalUnitSymbols(String username){
        return CoreTools.getUserSubOrganizationalUnitSymbols(username);
    }
	
		/**
		 * Unions the sub-units of every given unit; the HashSet drops units reached from more than
		 * one starting unit, and the result list has no set order. An empty id list gives an empty
		 * list. An unknown unit is logged and rethrown wrapped in ServiceException.
		 */
		public static List<OrganizationalUnit> getAllSubOuForOUs(List<Long> ouIds) {
			OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
			Set<OrganizationalUnit> subOus = new HashSet<OrganizationalUnit>();
			try {
				for (Long ouId : ouIds) {
					subOus.addAll(ous.getSubOrganizationalUnits(ouId));
				}
				List<OrganizationalUnit> result = new ArrayList<OrganizationalUnit>();
				result.addAll(subOus);
				return result;
			} catch (OrganizationalUnitNotFoundException e) {
				log.error(e);
				throw new ServiceException(e);
			}

		}

	/**
	 * Returns the user names of active users only, in no order set by the query.
	 */
	public static List<String> getAllUsers() {
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		QueryExecutor qe = SpringContext.getBean(QueryExecutor.class);
		dc.add(Restrictions.eq("active", Boolean.valueOf(true)));
		dc.setProjection(Projections.property("userName"));
		List<String> users = qe.findByCriteria(dc);
		return users;
	}
	
    /**
     * Paged search that wraps the query in '%' on both ends, so "ann" becomes "%ann%", and matches
     * it against userName, firstName or lastName. A blank order property defaults to userName. An
     * order type of "desc", in any case, sorts descending and anything else ascending. start and
     * limit go straight to the finder.
     */
    public static List<User> getUsers(int start, int limit, String query, String orderProperty, String orderType){
        String criteria = '%' + query  + '%';
        
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        final Disjunction or = Restrictions.disjunction();
        or.add(Restrictions.like("userName", criteria));
        or.add(Restrictions.like("firstName", criteria));
        or.add(Restrictions.like("lastName", criteria));
        dc.add(or);
        
        if(StringUtils.isBlank(orderProperty)){
            orderProperty = "userName";
        }
       
        if(StringUtils.equalsIgnoreCase("desc", orderType)){
            dc.addOrder(Order.desc(orderProperty));
        } else {
            dc.addOrder(Order.asc(orderProperty));
        }
        
        UserFinder uf = FinderFactory.getUserFinder();
        
        List<User> users = uf.findByCriteria(dc, start, limit);
        
        return users; 
    }
	
}
