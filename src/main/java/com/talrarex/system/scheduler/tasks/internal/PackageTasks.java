/*
 * Moves running workflow process instances from one version of an XPDL package's process
 * definition to another. It does this by rewriting the definition name, built as
 * "package#version#definitionId", and the definition object id on the processes, assignmentstable
 * and activities rows. The older entry points rename rows over plain JDBC. The newer ones,
 * updateProcessesToVersion and updateAllProcessesToVersion, migrate instances in groups of ten
 * inside a Hibernate transaction that wraps a Shark transaction, adding to the process and
 * activity contexts any variables the target version introduces before the rows are renamed. After
 * the groups, migrated activities are reindexed when the Elastic feature is on, and the dashboard
 * cache is invalidated. Closing a range of package versions, loading a package from a URL and a
 * delayed timing query complete the set.
 */
package com.talrarex.system.scheduler.tasks.internal;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.talrarex.database.DBManagement;
import com.talrarex.database.ProcessTypesTable;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.dashboard.internal.UserSystemDashboardCache;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.ComponentFactory;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingWrapper;
import com.valdador.pwfl.workflow.indexer.ElasticIndexingPriority;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;
import com.valdador.pwfl.xpdl.exception.XpdlPackageValidationException;
import com.valdador.pwfl.xpdl.table.Column;
import com.valdador.pwfl.xpdl.table.Table;
import com.valdador.pwfl.xpdl.table.XpdlTableService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Predicate;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.PackageHasActiveProcesses;
import org.enhydra.shark.api.client.wfservice.PackageInUse;
import org.enhydra.shark.api.client.wfservice.PackageInvalid;
import org.enhydra.shark.api.internal.instancepersistence.ActivityVariablePersistenceInterface;
import org.enhydra.shark.api.internal.instancepersistence.PersistenceException;
import org.enhydra.shark.api.internal.instancepersistence.PersistentManagerInterface;
import org.enhydra.shark.api.internal.instancepersistence.ProcessVariablePersistenceInterface;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class PackageTasks {

	/**
	 * Shared by every static method here and by the timer task in TestQuery, so all migration,
	 * close and load messages go to one category.
	 */
	public static Logger sysTaskLog = Logger.getLogger(PackageTasks.class);

	/**
	 * Renames, for one process definition, every instance row from version iForVersion to version
	 * iToVersion; for package "p", definition "d", versions 2 and 3 the rows named "p#2#d" become
	 * "p#3#d". Any exception is logged and swallowed, and the connection is closed in the finally
	 * block.
	 */
	public static void updateAllDefProcessesForToVersion(String sPkgId,
			String sProcessDefId, int iForVersion, int iToVersion) {
		sysTaskLog.trace("updateAllDefProcessesForToVersion");
		Connection con = null;
		try {
			String sNewProcDefName = sPkgId + "#" + iToVersion + "#"
					+ sProcessDefId;
			String sProcessDefinition = "";
			con = DBManagement.ConnectToDB();
			// The object id column name comes from NativeDatabase, so the query adapts to the
			// database in use.
			String sQuerry = "select " + NativeDatabase.getSharkObjectIdColumnName() + " from processdefinitions where name = ?";
			if (!con.isClosed()) {
				ResultSet rs = null;
				PreparedStatement st = null;
				st = con.prepareStatement(sQuerry);
				st.setString(1, sNewProcDefName);
				rs = st.executeQuery();
				// Only the first matching row is read; with no row the id stays "" and the check
				// below skips every update.
				if (rs.next()) {
					sProcessDefinition = rs.getString(NativeDatabase.getSharkObjectIdColumnName());
				}
				rs.close();
				st.close();
			}

			// A null column value and an empty one are treated alike, so no rows are touched when
			// the target definition is not stored.
			if (sProcessDefinition != null
					&& sProcessDefinition.compareToIgnoreCase("") != 0) {
				String sOldProcDefName = sPkgId + "#" + iForVersion + "#"
						+ sProcessDefId;
				// The target definition id is placed into the SQL text while the old and new names
				// are bound as parameters; processes need both the new name and the new definition
				// id.
				sQuerry = "update processes set pdefname = ?"
						+ " , processdefinition = '" + sProcessDefinition
						+ "' where pdefname = ?";
				if (!con.isClosed()) {
					PreparedStatement st = null;
					st = con.prepareStatement(sQuerry);
					st.setString(1, sNewProcDefName);
					st.setString(2, sOldProcDefName);
					sysTaskLog.info("Start querry");
					sysTaskLog.info("Querry: " + sQuerry);
					st.execute();
					sysTaskLog.info("Querry completed");
					st.close();
					sysTaskLog.info("End Querry");
				}

				// Assignments hold their own copy of the process definition name, so they are
				// renamed with the same old and new pair.
				sQuerry = "update assignmentstable set activityprocessdefname = ?"
						+ " where activityprocessdefname = ?";
				if (!con.isClosed()) {
					PreparedStatement st = null;
					st = con.prepareStatement(sQuerry);
					st.setString(1, sNewProcDefName);
					st.setString(2, sOldProcDefName);
					sysTaskLog.info("Start querry");
					sysTaskLog.info("Querry: " + sQuerry);
					st.execute();
					sysTaskLog.info("Querry completed");
					st.close();
					sysTaskLog.info("End Querry");
				}

				// Activities are renamed last with the same pair, keeping all three tables on the
				// new name.
				sQuerry = "update activities set pdefname = ?"
						+ " where pdefname = ?";
				if (!con.isClosed()) {
					PreparedStatement st = null;
					st = con.prepareStatement(sQuerry);
					st.setString(1, sNewProcDefName);
					st.setString(2, sOldProcDefName);
					sysTaskLog.info("Start querry");
					sysTaskLog.info("Querry: " + sQuerry);
					st.execute();
					sysTaskLog.info("Querry completed");
					st.close();
					sysTaskLog.info("End Querry");
				}

			} else {
				sysTaskLog.info("ProcessDefinition for processDef:"
						+ sNewProcDefName + " is null");
			}
		} catch (Exception e) {
			sysTaskLog.error("Exception: " + e.getMessage(), e);
		} finally {
			DBManagement.CloseConnection(con);
		}
		sysTaskLog.trace("updateAllDefProcessesForToVersion finished");
	}

	/**
	 * Like updateAllDefProcessesForToVersion, but it renames instances of every version from
	 * iFromVersion inclusive to iToVersion exclusive. For example, from 1 to 4 moves "p#1#d",
	 * "p#2#d" and "p#3#d" to "p#4#d"; when iFromVersion is not below iToVersion the loop does
	 * nothing.
	 */
	public static void updateAllDefProcessesFromToVersion(String sPkgId,
			String sProcessDefId, int iFromVersion, int iToVersion) {
		sysTaskLog.trace("updateAllDefProcessesFromToVersion");
		Connection con = null;
		try {
			String sNewProcDefName = sPkgId + "#" + iToVersion + "#"
					+ sProcessDefId;
			String sProcessDefinition = "";
			con = DBManagement.ConnectToDB();
			String sQuerry = "select " + NativeDatabase.getSharkObjectIdColumnName() + " from processdefinitions where name = ?";
			if (!con.isClosed()) {
				ResultSet rs = null;
				PreparedStatement st = null;
				st = con.prepareStatement(sQuerry);
				st.setString(1, sNewProcDefName);
				rs = st.executeQuery();
				if (rs.next()) {
					sProcessDefinition = rs.getString(NativeDatabase.getSharkObjectIdColumnName());
				}
				rs.close();
				st.close();
			}

			if (sProcessDefinition != null
					&& sProcessDefinition.compareToIgnoreCase("") != 0) {
				// The target id is looked up once before the loop, and each pass issues the three
				// renames for one older version on the same connection.
				for (int i = iFromVersion; i < iToVersion; i++) {
					String sOldProcDefName = sPkgId + "#" + i + "#"
							+ sProcessDefId;

					sQuerry = "update processes set pdefname = ?"
							+ " , processdefinition = '" + sProcessDefinition
							+ "' where pdefname = ?";
					if (!con.isClosed()) {
						PreparedStatement st = null;
						st = con.prepareStatement(sQuerry);
						st.setString(1, sNewProcDefName);
						st.setString(2, sOldProcDefName);
						sysTaskLog.info("Start querry");
						sysTaskLog.info("Querry: " + sQuerry);
						st.execute();
						sysTaskLog.info("Querry completed");
						st.close();
						sysTaskLog.info("End Querry");
					}

					sQuerry = "update assignmentstable set activityprocessdefname = ?"
							+ " where activityprocessdefname = ?";
					if (!con.isClosed()) {
						PreparedStatement st = null;
						st = con.prepareStatement(sQuerry);
						st.setString(1, sNewProcDefName);
						st.setString(2, sOldProcDefName);
						sysTaskLog.info("Start querry");
						sysTaskLog.info("Querry: " + sQuerry);
						st.execute();
						sysTaskLog.info("Querry completed");
						st.close();
						sysTaskLog.info("End Querry");
					}

					sQuerry = "update activities set pdefname = ?"
							+ " where pdefname = ?";
					if (!con.isClosed()) {
						PreparedStatement st = null;
						st = con.prepareStatement(sQuerry);
						st.setString(1, sNewProcDefName);
						st.setString(2, sOldProcDefName);
						sysTaskLog.info("Start querry");
						sysTaskLog.info("Querry: " + sQuerry);
						st.execute();
						sysTaskLog.info("Querry completed");
						st.close();
						sysTaskLog.info("End Querry");
					}

				}
			} else {
				sysTaskLog.info("ProcessDefinition for processDef:"
						+ sNewProcDefName + " is null");
			}
		} catch (Exception e) {
			sysTaskLog.error("Exception: " + e.getMessage(), e);
		} finally {
			DBManagement.CloseConnection(con);
		}
		sysTaskLog.trace("updateAllDefProcessesFromToVersion finished");
	}

	/**
	 * The target is the package's current version as reported by Shark's package administration.
	 * It is parsed with new Integer, so a non-numeric version throws, and that exception is logged
	 * here.
	 */
	public static void updateAllDefProcessesFromVersion(String sPkgId,
			String sProcessDefId, int iFromVersion) {
		sysTaskLog.trace("updateAllDefProcessesFromVersion");
		try {
			PackageAdministration pa = null;
			pa = Shark.getInstance().getAdminInterface()
					.getPackageAdministration();
			String sPkgVersion = pa.getCurrentPackageVersion(sPkgId);
			int iCurrentVersion = new Integer(sPkgVersion);
			updateAllDefProcessesFromToVersion(sPkgId, sProcessDefId,
					iFromVersion, iCurrentVersion);
		} catch (Exception e) {
			sysTaskLog.error("Exception: " + e.getMessage(), e);
		}
		sysTaskLog.trace("updateAllDefProcessesFromVersion finished");
	}
	
	/**
	 * Runs the range rename up to the current version for every process type returned by
	 * GetAllProcessTypes, using the type name as the definition id. Each call opens its own
	 * connection and logs its own failures, so one failing definition does not stop the loop.
	 */
	public static void updateAllProcessesFromVersion(String sPkgId, int iFromVersion){
		sysTaskLog.trace("updateAllProcessesFromVersion");
		try {
			String sProcessDefId = "";
			PackageAdministration pa = null;
			pa = Shark.getInstance().getAdminInterface()
					.getPackageAdministration();
			String sPkgVersion = pa.getCurrentPackageVersion(sPkgId);
			DBManagement dbm = new DBManagement();
			int iCurrentVersion = new Integer(sPkgVersion);
			ArrayList alAllProcessDefIds = dbm.GetAllProcessTypes();
			for(int i=0;i < alAllProcessDefIds.size(); i++){
				ProcessTypesTable processType = (ProcessTypesTable)alAllProcessDefIds.get(i);
				sProcessDefId = processType.getSProcessTypeName();
				updateAllDefProcessesFromToVersion(sPkgId, sProcessDefId, iFromVersion,iCurrentVersion);
			}
		} catch (Exception e) {
			sysTaskLog.error("Exception: " + e.getMessage(), e);
		}
		sysTaskLog.trace("updateAllProcessesFromVersion finished");
	}
	
	/**
	 * Same as updateAllProcessesFromVersion but with an explicit target version, so Shark is not
	 * consulted.
	 */
	public static void updateAllProcessesFromToVersion(String sPkgId, int iFromVersion, int iToVersion){
		sysTaskLog.trace("updateAllProcessesFromToVersion");
		try {
			String sProcessDefId = "";
			DBManagement dbm = new DBManagement();
			ArrayList alAllProcessDefIds = dbm.GetAllProcessTypes();
			for(int i=0;i < alAllProcessDefIds.size(); i++){
				ProcessTypesTable processType = (ProcessTypesTable)alAllProcessDefIds.get(i);
				sProcessDefId = processType.getSProcessTypeName();
				updateAllDefProcessesFromToVersion(sPkgId, sProcessDefId, iFromVersion,iToVersion);
			}
		} catch (Exception e) {
			sysTaskLog.error("Exception: " + e.getMessage(), e);
		}
		sysTaskLog.trace("updateAllProcessesFromToVersion finished");
	}

	/**
	 * Keys are process definition ids and values are the instance ids to migrate; the result
	 * collects the ids that could not be migrated. An UpdateContextException from any group
	 * propagates out, which skips the remaining definitions and the cache invalidation below.
	 */
	public static List<String> updateProcessesToVersion(Map<String, List<String>> processesMap, int toVersion) throws Exception {
		sysTaskLog.trace("updateProcessesFromToVersion start");
		List<String> updateFailureIds = new ArrayList<>();
		for (String processDefId : processesMap.keySet()) {
			List<String> processIds = processesMap.get(processDefId);
			// Each key must map to a non-null list, because its size is logged before any work.
			sysTaskLog.info("ProcessDef ["+processDefId+"], number of all processes to update : " + processIds.size());
			updateFailureIds.addAll(updateOneDefinitionProcesses(toVersion, processDefId, processIds));
		}
		// invalidate cache after all processes updated
		SpringContext.getBean(UserSystemDashboardCache.class).invalidateAll();
		sysTaskLog.trace("updateProcessesFromToVersion end");
		return updateFailureIds;
	}

	/**
	 * Resolves the package from the definition id and fetches the beans once, then splits the ids
	 * into groups of ten. For example, 25 ids become groups of 10, 10 and 5, each passed to a
	 * separate transaction template call.
	 */
	private static List<String> updateOneDefinitionProcesses(int toVersion, String processDefId, List<String> processIds) throws UpdateContextException {
		String pkgId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
		PersistentManagerInterface pmgr = SharkEngineManager.getInstance().getInstancePersistenceManager();
		XpdlTableService xpdlTableService = SpringContext.getBean(XpdlTableService.class);
		ProcessService processService = SpringContext.getBean(ProcessService.class);
		VariableTypeResolver variableTypeResolver = SpringContext.getBean(VariableTypeResolver.class);
		int maxGroupSize = 10;
		long i = 0l;
		List<String> updateFailureIds = new ArrayList<>();
		for (List<String> processesGroup : Lists.partition(processIds, maxGroupSize)) {
			sysTaskLog.info("Update of processes group #" + (++i) + " with " + processesGroup.size() + " processes.");
			List<String> updateFailedProcessIds = updateOneGroupProcesses(toVersion, processDefId, pkgId, pmgr, processesGroup, xpdlTableService,
					processService, variableTypeResolver);
			updateFailureIds.addAll(updateFailedProcessIds);

			// Subtracting the failed ids leaves only the migrated processes, so activities of
			// failed processes are not reindexed.
			reindexActivitiesFromProcesses((List<String>) CollectionUtils.subtract(processesGroup, updateFailedProcessIds));
		}
		return updateFailureIds;
	}

	/**
	 * Does nothing unless the ELASTIC experimental feature is enabled and there is at least one
	 * id. Otherwise it queues low-priority asynchronous indexing for every activity found for
	 * those processes.
	 */
	private static void reindexActivitiesFromProcesses(List<String> processIds) {
		Experimental experimental = SpringContext.getBean(Experimental.class);
		if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
			return;
		}

		if (processIds.isEmpty()) {
			return;
		}

		ActivityFinder activityFinder = FinderFactory.getActivityFinder();
		List<Activity> activitiesToReindex = activityFinder.findByProcessIds(processIds);
		activitiesToReindex.forEach(activity -> ActivityIndexingWrapper.get().indexAsync(activity.getProcessId(), activity.getActivityId(), true, ElasticIndexingPriority.LOW));
	}

	/**
	 * Context changes run inside the Shark transaction, and the row renames then run with
	 * Hibernate queries in the enclosing Hibernate transaction. Because UpdateContextException is
	 * thrown from doInTransaction, it must be unchecked, so TransactionTemplate rolls back the
	 * group and the exception reaches the caller.
	 */
	private static List<String> updateOneGroupProcesses(int toVersion, String processDefId, String pkgId, PersistentManagerInterface pmgr,
			List<String> processesGroup, XpdlTableService xpdlTableService, ProcessService processService, VariableTypeResolver variableTypeResolver) {
		TransactionTemplate tx = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		return tx.execute(new TransactionCallback<List<String>>() {
			public List<String> doInTransaction(TransactionStatus status) {
				SharkTransactionTemplate tx = new SharkTransactionTemplate();
				try{
					Set<String> updatedProcessIds = tx.execute(new SharkTransactionCallback<Set<String>>() {
						@Override
						public Set<String> doInSharkTransaction(SharkTransaction sharkTx, TransactionStatus status) throws Exception {

							return updateProcessesGroupContextAndActivitiesContext(sharkTx, toVersion, pmgr, processDefId, processesGroup,
									pkgId, xpdlTableService, processService, variableTypeResolver);
						}

					});
					// The target name is built from toVersion, so it must match a stored
					// processdefinitions name for the rename to happen.
					String targetProcDefName = pkgId + "#" + toVersion + "#" + processDefId;
					updateProcessesGroupInstances(updatedProcessIds, targetProcDefName);
					// A process counts as failed when it was in the group but not in the updated
					// set, including the case where the set was cleared because the target
					// definition is missing.
					return getUpdateFailureIds(processesGroup, updatedProcessIds);
				} catch(Exception e){
					sysTaskLog.error(e.getMessage(),e);
					throw new UpdateContextException("Error while updating process and activity context", e);
				} 
			}
		});
	}
	
	/**
	 * Copies the group and removes each updated id once; List.remove drops only the first
	 * occurrence, so an id listed twice and updated once is still reported once as failed.
	 */
	private static List<String> getUpdateFailureIds( List<String> allProcessIds, Set<String> updatedProcessIds) {
		List<String> processFailureIds = new ArrayList<>(allProcessIds);
		for (String processId : updatedProcessIds) {
			processFailureIds.remove(processId);
		}
		return processFailureIds;
	}

	/**
	 * Compares each process's own definition, found through its package version, with the target
	 * definition. New variables force context updates, and removed activities or new variables
	 * force a check of executed activities. A process is skipped when that check yields no
	 * activity ids, which also happens when it has no executed activities or only activities of
	 * target type 0 or 4. A process that throws is logged and left out of the returned set, so the
	 * caller reports it as failed while the rest continue.
	 */
	private static Set<String> updateProcessesGroupContextAndActivitiesContext(SharkTransaction sharkTx, int toVersion, PersistentManagerInterface pmgr,
			String processDefId , List<String> processIds, String pkgId, XpdlTableService xpdlTableService,
			ProcessService processService, VariableTypeResolver variableTypeResolver) throws BaseException, ConnectFailed, NotConnected,
			PersistenceException {
		// The target package, its variables and its activities are loaded once per group rather
		// than per process.
		Package newPackage = XpdlPackageManager.getInstance().getPackage(pkgId, String.valueOf(toVersion));
		WorkflowProcess newProcess = newPackage.getWorkflowProcess(processDefId);
		Map<String, XMLCollectionElement> newVariables = newProcess.getAllVariables();
		Activities newProcessActivities = newProcess.getActivities();
		Set<String> processIdsPossibleToUpdate = new HashSet<String>();
		Boolean isContextUpdateNecessary = false;
		Boolean isActivitiesSelectionNecessary = false;
		for(String processId : processIds){
			try{
				// The base package is found per process through the Shark transaction, because
				// instances in one group may come from different source versions.
				Package  basePackage = XpdlPackageManager.getInstance().getPackageByProcessId(sharkTx, processId);
				WorkflowProcess baseProcess = basePackage.getWorkflowProcess(processDefId);
				Activities baseProcessActivities = baseProcess.getActivities();
				Map<String, XMLCollectionElement> baseVariables = baseProcess.getAllVariables();
				Map<String, XMLCollectionElement> addedVariables = getAddedVariables(baseVariables, newVariables);
				isContextUpdateNecessary = ! addedVariables.isEmpty();
				// Both flags are recomputed for every process, so a value from a previous process
				// never carries over.
				isActivitiesSelectionNecessary = isAnyActivityRemoved(baseProcessActivities, newProcessActivities) || isContextUpdateNecessary;
				if(isActivitiesSelectionNecessary){
					List<String> activitiesIdsToUpdate = selectActivitiesToUpdate(processId, newProcess);
					if(activitiesIdsToUpdate.isEmpty()){
						sysTaskLog.error("Proces ["+processId+"] nie może zostać podniesiony do żądanej wersji, ponieważ ma uruchomione zadanie (otwarte lub zamknięte), "
								+ "której w docelowej wersji już nie istnieje.");
						continue;
					}
					// When activities were only removed and no variables were added, nothing is
					// written, and the process still counts as updatable.
					if(isContextUpdateNecessary){
						// The heuristic tables of the target process and the current process
						// context are read so that table-shaped variables can be sized to the
						// existing row count.
						List<Table>  tables = xpdlTableService.getHeuristicGlobalTables(newProcess);
						Map<String, Object> processContext = processService.getProcessContext(processId);
						updateVarieablesInContexts(pmgr, sharkTx, processId, addedVariables, activitiesIdsToUpdate, tables, processContext, variableTypeResolver);					
					}
				}
				// Reached both when contexts were written and when no change was needed, so the
				// rename step covers every process that passed the checks.
				processIdsPossibleToUpdate.add(processId);
			}catch(Exception e){
				sysTaskLog.error("Proces ["+processId+"] nie może zostać podniesiony do żądanej wersji, ponieważ : ", e);
			}
		}
		sysTaskLog.info("Update of Processes group contexts and his activities contexts - done for " + processIds.size() + " processes.");		
		return processIdsPossibleToUpdate;
	}

	/**
	 * Compares variable ids only: base {a, b} and target {a, c} give {c}, and a variable whose
	 * definition changed but whose id was kept is not treated as added.
	 */
	private static Map<String, XMLCollectionElement> getAddedVariables(Map<String, XMLCollectionElement> baseVariables, Map<String, XMLCollectionElement> newVariables) {
		Map<String, XMLCollectionElement> adddedVariables = new HashMap<>();
		for (Entry<String, XMLCollectionElement> newVariable : newVariables.entrySet()) {
			if(!baseVariables.containsKey(newVariable.getKey())){
				adddedVariables.put(newVariable.getKey(), newVariable.getValue());
			}
		}
		return adddedVariables;
	}

	/**
	 * Returns true at the first base activity id missing from the target; activities that exist
	 * only in the target do not count.
	 */
	private static boolean isAnyActivityRemoved(Activities baseProcessActivities, Activities newProcessActivities) {
		for (org.enhydra.shark.xpdl.elements.Activity act : baseProcessActivities.toElements()){
			if(newProcessActivities.getActivity(act.getId()) == null){
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Every activities row of the process, open or closed, is checked against the target
	 * definition. One missing definition returns an empty list at once, marking the whole process
	 * as not migratable. Activities whose target type is 0 or 4 are left out of the result, so
	 * their contexts get no new variables.
	 */
	private static List<String> selectActivitiesToUpdate(String processId, WorkflowProcess targetProcessDef) throws BaseException{
		List<String> activitiesId = Lists.newArrayList();
		for(Map<String, Object> executedActivity : getAllActivitiesExecutedInProcess(processId)){
			org.enhydra.shark.xpdl.elements.Activity targetActivityDef = targetProcessDef.getActivity(executedActivity.get("activitydefinitionid").toString());
				if(targetActivityDef == null){
					sysTaskLog.error("Zadanie ["+executedActivity.get("id").toString()+"] z procesu ["+processId+"] nie może zostać podniesione do żądanej wersji, ponieważ to zadanie nie istnieje już w definicji procesu tej wersji." );
					return Collections.emptyList();
				}
				int type = targetActivityDef.getActivityType();
				if(type != 0 && type != 4){
					activitiesId.add(executedActivity.get("id").toString());
				}
		}
		return activitiesId;
	}

	/**
	 * Returns one map per activities row of the process, with id and activitydefinitionid read as
	 * strings.
	 */
	private static List<Map<String, Object>> getAllActivitiesExecutedInProcess(String processId) {
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery("select id, activitydefinitionid from activities where processid = :processId");
		builder.setParameter("processId", processId);
		builder.addScalar("id", StandardBasicTypes.STRING);
		builder.addScalar("activitydefinitionid", StandardBasicTypes.STRING);
		return finder.find(builder);
	}

	
	/**
	 * For each added variable not already stored for the process, one value is computed and
	 * written to the process and to every selected activity.
	 */
	private static void updateVarieablesInContexts(PersistentManagerInterface pmgr, SharkTransaction sharkTx, String processId,
			Map<String, XMLCollectionElement> addedVariables, List<String> activitiesId, List<Table> tables, Map<String, Object> processContext,
			VariableTypeResolver variableTypeResolver) throws PersistenceException {
		for(String addedVariable : addedVariables.keySet()){
			if(! variableExist(pmgr, processId, addedVariable, sharkTx) ){
				XMLCollectionElement dataField = addedVariables.get(addedVariable);
				// Finds the first table with a column bound to this variable, then the first
				// column of that table whose variable is not newly added, so its existing value
				// can give the row count.
				Predicate<Table> tableWithDataFieldPredicate = (table) -> table.getColumns().stream()
						.anyMatch((column) -> column.getVarId().equals(dataField.getId()));
				Optional<Table> existingTable = tables.stream().filter(tableWithDataFieldPredicate).findFirst();
				Optional<Column> existingColumn = existingTable.isPresent() ?
						existingTable.get().getColumns().stream().filter(column -> !addedVariables.containsKey(column.getVarId())).findFirst()
						: Optional.empty();
				Integer tableRowsCount = getTableRowsCount(existingColumn, processContext);
				Object value = getDataFieldValue(dataField, tableRowsCount, variableTypeResolver);
				updateVarieableInProcessContext(pmgr, sharkTx, processId, addedVariable, value);
				updateVariebleInActivitiesContext(pmgr, sharkTx, activitiesId, addedVariable, value);
			}
		}
	}

	/**
	 * Returns null when no such column exists or the context holds no value for it. The -1 limit
	 * keeps trailing empty cells, so "x;y;" counts 3 rows and "" counts 1.
	 */
	private static Integer getTableRowsCount(Optional<Column> existingColumn, Map<String, Object> processContext) {
		if (!existingColumn.isPresent()) {
			return null;
		}
		Column column = existingColumn.get();
		Object columnValue = processContext.get(column.getVarId());
		if(columnValue == null){
			return null;
		}

		return columnValue.toString().split(";", -1).length;
	}

	/**
	 * Gets default value for given dataField, considering table size.
	 */
	private static Object getDataFieldValue(XMLCollectionElement dataField, Integer tableRowsCount, VariableTypeResolver variableTypeResolver) {
		// Without a row count the variable gets Shark's plain initial value.
		if(tableRowsCount == null || tableRowsCount.equals(0)){
			return SharkUtilities.getInitialValue(dataField, false);
		}

		// Only a variable whose guessed type is an array gets one default per row; any other type
		// falls back to the initial value.
		Type<?> type = variableTypeResolver.guessType((DataField) dataField);
		if (!(type instanceof ArrayType)) {
			return SharkUtilities.getInitialValue(dataField, false);
		}

		Object defaultValue = ((ArrayType)type).getElementType().defaultValue();
		// A null element default becomes "", so 3 rows give ";;".
		String stringValue = defaultValue != null ? defaultValue.toString() : "";
		return getDefaultTableValue(stringValue, tableRowsCount);
	}

	/**
	 * Repeats the value tableRowsCount times joined by ";": "0" with 3 gives "0;0;0", and 1 gives
	 * "0" alone.
	 */
	private static String getDefaultTableValue(String stringValue, int tableRowsCount) {
		StringBuilder result = new StringBuilder();
		result.append(stringValue);
		for(int i = 1 ; i < tableRowsCount ; i++){
			result.append(";");
			result.append(stringValue);
		}
		return result.toString();
	}

	/**
	 * Asks the persistence manager for this process's stored variables restricted to the one id;
	 * any result means the variable already exists and is left unchanged.
	 */
	protected static boolean variableExist(PersistentManagerInterface pmgr, String processId, String addedVariable,
			SharkTransaction sharkTx) throws PersistenceException {
		List variables = pmgr.getProcessVariables(processId, Lists.newArrayList(addedVariable), sharkTx);
		return !variables.isEmpty();
	}

	/**
	 * Creates a fresh process variable record for the id and persists it in the Shark transaction.
	 */
	private static void updateVarieableInProcessContext(PersistentManagerInterface pmgr, SharkTransaction sharkTx, String processId,
			String newVariable, Object value) throws PersistenceException {
		ProcessVariablePersistenceInterface processVariable = pmgr.createProcessVariable();
		processVariable.setProcessId(processId);
		processVariable.setDefinitionId(newVariable);
		processVariable.setValue(value);
		pmgr.persist(processVariable, true,  sharkTx);
		sysTaskLog.trace("Varieable update for process ["+processId+"] - done.");
	}

	/**
	 * The same value is written to each listed activity; an empty list writes nothing.
	 */
	private static void updateVariebleInActivitiesContext(PersistentManagerInterface pmgr, SharkTransaction sharkTx,
			List<String> activitiesId, String newVariable, Object value) throws PersistenceException {
		for(String activityId : activitiesId){
			ActivityVariablePersistenceInterface activityVariable = pmgr.createActivityVariable();
			activityVariable.setActivityId(activityId);
			activityVariable.setDefinitionId(newVariable);
			activityVariable.setValue(value);
			pmgr.persist(activityVariable, true, sharkTx);
			sysTaskLog.trace("Varieable update for activity ["+activityId+"] - done.");
		}
	}

	/**
	 * Rewrites the definition name and id on processes, assignments and activities for exactly the
	 * given ids. When the target definition row is not found, no row is changed and processIds is
	 * emptied, so the caller reports those processes as not migrated; the "done" message is still
	 * logged.
	 */
	private static void updateProcessesGroupInstances(Set<String> processIds, String targetProcDefName) {
		// Returning early avoids an IN clause with an empty parameter list.
		if(processIds.isEmpty()){
			return;
		}
		String querry = "select " +NativeDatabase.getSharkObjectIdColumnName()+ " from processdefinitions where name = :name";
		QueryExecutor qe = ComponentFactory.getQueryExecutor();
		SQLQuery sqlQuery = qe.createSQLQuery(querry);
		sqlQuery.setString("name", targetProcDefName);
		// Limiting to one row keeps uniqueResult from failing when several definitions share the
		// name; the cast expects the database to return the id as a BigDecimal.
		sqlQuery.setMaxResults(1);
		BigDecimal procDefId = (BigDecimal) sqlQuery.uniqueResult();
		if(procDefId != null){
			// Processes are matched by id, assignments by activityprocessid and activities by
			// processid, so only this group's rows change.
			querry = "update processes set pdefname = :pdefname, processdefinition = :processdefinition where id IN(:processIds)";
			sqlQuery = qe.createSQLQuery(querry);
			sqlQuery.setString("pdefname", targetProcDefName);
			sqlQuery.setBigDecimal("processdefinition", procDefId);
			sqlQuery.setParameterList("processIds", processIds);
			sqlQuery.executeUpdate();

			querry = "update assignmentstable set activityprocessdefname = :activityprocessdefname where activityprocessid IN (:activityprocessid)";
			sqlQuery = qe.createSQLQuery(querry);
			sqlQuery.setString("activityprocessdefname", targetProcDefName);
			sqlQuery.setParameterList("activityprocessid", processIds);
			sqlQuery.executeUpdate();

			querry = "update activities set pdefname = :pdefname where processid IN (:processid)";
			sqlQuery = qe.createSQLQuery(querry);
			sqlQuery.setString("pdefname", targetProcDefName);
			sqlQuery.setParameterList("processid", processIds);
			sqlQuery.executeUpdate();
		} else {
			processIds.clear();
		}
		sysTaskLog.info("Update of Processes group instances - done for " + processIds.size() + " processes.");		

	}

	/**
	 * Updates the process instances of every process definition of the given
	 * package version to the target version.
	 *
	 * @return ids of those process instances which haven't been updated
	 * 			successfully. Empty list if all instances have been updated successfully
	 */
	public static List<String> updateAllProcessesToVersion(String packageId, String packageVersion,
			int toVersion) throws Exception {
		sysTaskLog.trace("updateAllProcessesToVersion");
		// The source package version is given as a string and is used unchanged in the source
		// definition name.
		Package pack = XpdlPackageManager.getInstance().getPackage(packageId, packageVersion);
		List<WorkflowProcess> processes = XpdlPackageManager.getInstance().getAllWorkflowProcessesForPackage(pack);
		List<String> updateFailureIds = new ArrayList<>();
		for (WorkflowProcess process : processes) {
			String sourceProcDefName = packageId + "#" + packageVersion + "#" + process.getId();
			// The ids are those of instances whose processdefinition equals the source
			// definition's object id.
			List<String> processesId = getProcessesId(sourceProcDefName);
			// Each definition is migrated group by group; a failure exception from any group ends
			// the loop and skips the cache invalidation.
			updateFailureIds.addAll(updateOneDefinitionProcesses(toVersion, process.getId(), processesId));
		}
		// invalidate cache after all processes updated
		SpringContext.getBean(UserSystemDashboardCache.class).invalidateAll();
		sysTaskLog.trace("updateProcessesFromToVersion finished");
		return updateFailureIds;
	}

	/**
	 * Renames every instance of the source definition by name instead of by id, all in one
	 * Hibernate transaction. If the target definition row is missing, nothing is changed.
	 */
	private static void updateAllProcessesInstances(final String sourceProcDefName,
			final String targetProcDefName) {
		TransactionTemplate tx = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		tx.execute(new TransactionCallbackWithoutResult() {
			protected void doInTransactionWithoutResult(
					TransactionStatus status) {
				String querry = "select " +NativeDatabase.getSharkObjectIdColumnName()+ " from processdefinitions where name = :name";
				QueryExecutor qe = ComponentFactory.getQueryExecutor();
				SQLQuery sqlQuery = qe.createSQLQuery(querry);
				sqlQuery.setString("name", targetProcDefName);
				sqlQuery.setMaxResults(1);
				BigDecimal procDefId = (BigDecimal) sqlQuery.uniqueResult();
				if(procDefId != null){
					querry = "update processes set pdefname = :pdefname, processdefinition = :processdefinition where pdefname = :sourceProcDefName";
					sqlQuery = qe.createSQLQuery(querry);
					sqlQuery.setString("pdefname", targetProcDefName);
					sqlQuery.setBigDecimal("processdefinition", procDefId);
					sqlQuery.setString("sourceProcDefName", sourceProcDefName);
					sqlQuery.executeUpdate();

					querry = "update assignmentstable set activityprocessdefname = :activityprocessdefname where activityprocessdefname = :oldactivityprocessdefname";
					sqlQuery = qe.createSQLQuery(querry);
					sqlQuery.setString("activityprocessdefname", targetProcDefName);
					sqlQuery.setString("oldactivityprocessdefname", sourceProcDefName);
					sqlQuery.executeUpdate();

					querry = "update activities set pdefname = :pdefname where pdefname = :sourceProcDefName";
					sqlQuery = qe.createSQLQuery(querry);
					sqlQuery.setString("pdefname", targetProcDefName);
					sqlQuery.setString("sourceProcDefName", sourceProcDefName);
					sqlQuery.executeUpdate();
				}
			}
		});

	}

	/**
	 * The "=" subquery expects one definition row per name. Lists.transform returns a view over
	 * the found rows that maps each row to its id on access.
	 */
	private static List<String> getProcessesId(String procDefName) {
		SQLFinder sqlFinder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery("select id from processes where processdefinition = (select "+NativeDatabase.getSharkObjectIdColumnName()+" from processdefinitions where name = :name)");
		builder.addScalar("id",  StandardBasicTypes.STRING);
		builder.setParameter("name", procDefName);
		List<Map<String, Object>> processes = sqlFinder.find(builder);
		List<String> processesId = Lists.transform(processes,  new Function<Map<String, Object>, String>() {
			@Override
			public String apply(Map<String, Object> input) {
				return (String) input.get("id");
			}
		});
		return processesId;
	}
	
	/**
	 * Closes package versions from iFromVersion to iToVersion inclusive after connecting as the
	 * scheduler user. Zero means 1 for the start and the current version for the end, so 0 and 0
	 * with current version "5" close versions 1 to 5. Each version is tried on its own, and a
	 * failure is logged without stopping the rest.
	 */
	public static void closePackages(String sPkgId, int iFromVersion, int iToVersion) {
		sysTaskLog.trace("closePackages");
		try {
			PackageAdministration pa = null;
			pa = Shark.getInstance().getAdminInterface().getPackageAdministration();
			String sPkgVersion = pa.getCurrentPackageVersion(sPkgId);
			// Double quotes are stripped from the configured user name; a missing property ends in
			// the outer catch.
			String username=Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			pa.connect(username);
			
			if(iFromVersion == 0)
			{
				iFromVersion = 1;
			}
			if(iToVersion == 0)
				iToVersion = new Integer(sPkgVersion);
				
			// The +1 makes the upper bound inclusive.
			for(int i=iFromVersion;i < iToVersion+1; i++)
			{
				try
				{
					pa.closePackage(sPkgId, new Integer(i).toString());
					// The XPDL cache is refreshed after each successful close, so later versions
					// see the updated state.
					pa.refreshXPDLCache();
					sysTaskLog.info("Package closed succesful: Package:"+sPkgId+" Version:"+i);
				} 
				catch (BaseException e)
				{
					sysTaskLog.error("Package close failed: Package:"+sPkgId+" Version:"+i+" Exception:"+e.getMessage(),e);
				}
				catch (PackageInUse e)
				{
					sysTaskLog.error("Package in use, close failed: Package:"+sPkgId+" Version:"+i+" Exception:"+e.getMessage(),e);
				}
				catch (PackageHasActiveProcesses e)
				{
					sysTaskLog.error("Package in use, close failed: Package:"+sPkgId+" Version:"+i+" Exception:"+e.getMessage(),e);
				}
				
			}
		} catch (Exception e) {
			sysTaskLog.error("Exception: " + e.getMessage(), e);
		}
		sysTaskLog.trace("closePackages finished");		
	}
	
	/**
	 * The loop runs once, with i = 0, and schedules one task 5000 ms later. That task opens a
	 * connection, selects all activities, reads at most the first row and logs the elapsed
	 * milliseconds. Errors are logged and the connection is closed in a finally block.
	 */
	public static void TestQuery()
	{
		try
		{
			for(int i=0;i != 1; i++)	
			{	
				
				final int fi = i;
				Timer timerProcessDeadLine = new Timer();
				long lProcessDeadLineDelay = 5000;

				timerProcessDeadLine.schedule(new TimerTask() {
					public void run() {
						try
						{
							Connection fcon = null;
							try
							{
								fcon = DBManagement.ConnectToDB();
								String sQuerry = "Select * from activities";
								if(!fcon.isClosed())				
								{			
									PackageTasks.sysTaskLog.info("Start query: "+fi);
									Date dt = new Date();
									ResultSet rs = null;
									Statement st = null;
									st = fcon.createStatement();
									rs = st.executeQuery(sQuerry);
									if(rs.next())
									{
										
									}
									rs.close();
									st.clearBatch();
									st.close();

									// The end time is taken before the gc call, so the logged
									// duration covers only the query and closing.
									Date dtEnd = new Date();
									Runtime.getRuntime().gc();
									PackageTasks.sysTaskLog.info("Time: "+fi+" :"+(dtEnd.getTime() - dt.getTime()));
									
								}
							} 
							catch (Exception e)
							{				
								PackageTasks.sysTaskLog.error("Exception: "+e.getMessage(),e);
							}
							finally
							{
								DBManagement.CloseConnection(fcon);
							}
								
	
						}
						catch(Exception e)
						{
							PackageTasks.sysTaskLog.error("Exception: "+e.getMessage(),e);
						}
							
					}
				}, lProcessDeadLineDelay);
			}
			sysTaskLog.info("OK");
		}
		catch(Exception e)
		{
			
			sysTaskLog.error("Exception: "+e.getMessage(),e);
		}
		
	}
	
	/**
	 * Delegates to XpdlPackageManager and only logs failures, so a caller cannot tell whether the
	 * package was loaded. For an invalid package the logged message is the exception's cause.
	 */
	public static void loadPackage(String sUrl)
	{
		try
		{
			sysTaskLog.trace("loadPackage:"+sUrl);
			XpdlPackageManager.getInstance().loadPackage(sUrl);
			sysTaskLog.trace("loadPackage finished");
		}
		catch(PackageInvalid pi)
		{
			sysTaskLog.error(pi.getCause(),pi);
		}
		catch(XpdlPackageValidationException e)
		{
			sysTaskLog.error("error in package validation:"+e.getMessage(),e);
		}
		catch(Exception e)
		{
			sysTaskLog.error("error in loadPackage:"+e.getMessage(),e);
		}
	}

}
