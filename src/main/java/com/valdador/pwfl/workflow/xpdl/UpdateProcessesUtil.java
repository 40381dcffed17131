package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class UpdateProcessesUtil {

	private Logger log = Logger.getLogger(UpdateProcessesUtil.class);
	private static UpdateProcessesUtil instance;

	/**
	 * Constructor
	 */
	private UpdateProcessesUtil() {
	}

	/**
	 * Method returns instance of class.
	 * 
	 * @return UpdateProcessesUtil instance
	 */
	public static UpdateProcessesUtil getInstance() {
		// The lazy singleton is not synchronized, so two threads calling this at the same moment
		// may each build an instance; the class keeps no state beyond its logger, so either
		// instance behaves the same.
		if (instance == null)
			instance = new UpdateProcessesUtil();
		return instance;
	}

	/**
	 * Method for updating all filtered processes based on
	 * WorkflowProcessDefinitionId from given base version package to given newest
	 * package version.
	 * 
	 * @param sProcessesDef
	 *            - WorkflowProcessDefinitionId of processes which are to be
	 *            considered
	 * @param sPackageId
	 *            - Id of package to which are from processes belong
	 * @param sBasePackageVersion
	 *            - version from which processes should be updated
	 * @param sNewPackageVersion
	 *            - version to which processes should be updated
	 * @param sensitivity
	 *            - "TASK", "NODE" or "ARC"; during update process is checking if
	 *            work before or after sensitivity point was different; if yes
	 *            update process of instance will be stopped; in case of "TASK"
	 *            work before given point will be checked; in case of "NODE" work
	 *            before and on given point will be checked; in case of "ARC" work
	 *            before and on the arc after given point will be checked
	 * @param simulation
	 *            - info if the operation should be performed (only simulation) or
	 *            not
	 * @param ifAllClosed
	 *            - permission to check state of activities (cycle) in which process
	 *            is located (if is closed)
	 */
	public void updateChosenDefProcessesFromVerToVer(String sProcessesDef,
			String sPackageId, String sBasePackageVersion,
			String sNewPackageVersion, String sensitivity, boolean simulation,
			boolean ifAllClosed) {

		org.enhydra.shark.xpdl.elements.Package newPackage;
		log.info("Sensitivity: " + sensitivity);
		log.info("Simulation: " + simulation);
		log.info("AllClosed: " + ifAllClosed);

		newPackage = XpdlPackageManager.getInstance().getPackage(sPackageId,
				sNewPackageVersion);
		if (newPackage != null) {
			ArrayList<Integer> packageVersions = getPackageVersions(sPackageId);
			for (int packageVersion : packageVersions) {
				// Each stored version v with base <= v < new is migrated straight to the new
				// package. For example, base "3", new "6" and stored versions [7,6,5,4,3,2] give
				// the pairs 5->6, 4->6 and 3->6. Both bounds are parsed from strings, so a
				// non-numeric version throws NumberFormatException.
				if (packageVersion >= Integer.parseInt(sBasePackageVersion)
						&& packageVersion < Integer
								.parseInt(sNewPackageVersion)) {
					org.enhydra.shark.xpdl.elements.Package basePackage = XpdlPackageManager.getInstance().getPackage(
							sPackageId, Integer.toString(packageVersion));
					// The definition ids are checked again for each base version, because a
					// definition present in one version may be absent in another.
					List<String> processesDef = checkedProcessesDef(
							sProcessesDef, basePackage);
					log.info("Lista definicji process\u00f3w: " + processesDef);
					if (!processesDef.isEmpty()) {
						UpdateForToVer um = new UpdateForToVer(basePackage, newPackage,
								sensitivity, simulation, ifAllClosed);
						um.updateForDefProcess(processesDef);
					} else {
						log.info("Wszytskie definicje proces\u00f3w s\u0105 niepoprawne");
					}
				}
			}

		} else {
			log.info("!!! Brak pakietu: " + sNewPackageVersion + " !!!");
		}
	}

	/**
	 * Method for updating all filtered processes based on
	 * WorkflowProcessDefinitionId from given base version package to given new
	 * version package.
	 * 
	 * @param sProcessesDef
	 *            - WorkflowProcessDefinitionId of processes which are to be
	 *            considered
	 * @param sPackageId
	 *            - Id of package to which are from processes belong
	 * @param sBasePackageVersion
	 *            - version from which processes should be updated
	 * @param sNewPackageVersion
	 *            - version to which processes should be updated
	 * @param sensitivity
	 *            - "TASK", "NODE" or "ARC"; during update process is checking if
	 *            work before or after sensitivity point was different; if yes
	 *            update process of instance will be stopped; in case of "TASK"
	 *            work before given point will be checked; in case of "NODE" work
	 *            before and on given point will be checked; in case of "ARC" work
	 *            before and on the arc after given point will be checked
	 * @param simulation
	 *            - info if the operation should be performed (only simulation) or
	 *            not
	 * @param ifAllClosed
	 *            - permission to check state of activities (cycle) in which process
	 *            is located (if is closed)
	 */
	public void updateChosenDefProcessesForVerToVer(String sProcessesDef,
			String sPackageId, String sBasePackageVersion,
			String sNewPackageVersion, String sensitivity, boolean simulation,
			boolean ifAllClosed) {

		org.enhydra.shark.xpdl.elements.Package basePackage;
		org.enhydra.shark.xpdl.elements.Package newPackage;
		log.info("Sensitivity: " + sensitivity);
		log.info("Simulation: " + simulation);
		log.info("AllClosed: " + ifAllClosed);

		basePackage = XpdlPackageManager.getInstance().getPackage(sPackageId,
				sBasePackageVersion);
		newPackage = XpdlPackageManager.getInstance().getPackage(sPackageId,
				sNewPackageVersion);

		// Both packages must exist. Unlike the "FromVerToVer" variant, only this exact base
		// version is migrated, not every version in between.
		if (basePackage != null && newPackage != null) {
			List<String> processesDef = checkedProcessesDef(sProcessesDef,
					basePackage);
			log.info("Lista definicji process\u00f3w: " + processesDef);

			if (!processesDef.isEmpty()) {
				UpdateForToVer um = new UpdateForToVer(basePackage, newPackage,
						sensitivity, simulation, ifAllClosed);
				um.updateForDefProcess(processesDef);
			} else {
				log.info("Wszytskie definicje proces\u00f3w s\u0105 niepoprawne");
			}
		} else {
			log.info("!!! Brak jadnego z pakiet\u00f3w lub obu!!");
		}
	}

	/**
	 * Method checking if given WorkflowProcessDefinitionId processes exists (also
	 * in given base package).
	 * 
	 * @param sProcessesDef
	 *            - WorkflowProcessDefinitionId string of processes which are to be
	 *            considered
	 * @param basePack
	 *            - given base package
	 * @return list of WorkflowProcessDefinitionId of valid processes
	 */
	private List<String> checkedProcessesDef(String sProcessesDef, org.enhydra.shark.xpdl.elements.Package basePack) {
		// The input is a comma-separated list with optional spaces around the commas, so "a , b,c"
		// gives [a, b, c]. An empty string gives [""], which is then dropped as unknown.
		List<String> processesDef = new ArrayList<String>(
				Arrays.asList(sProcessesDef.split("\\s*,\\s*")));

		// The loop walks backwards so that remove(i) does not shift indexes that have not been
		// visited yet.
		for (int i = processesDef.size() - 1; i >= 0; i--) {
			WorkflowProcess workflowProcess = basePack
					.getWorkflowProcess(processesDef.get(i));
			if (workflowProcess == null) {
				log.info("Brak zdefiniowanego procesu o id: '"
						+ processesDef.get(i) + "' dla wersji pakietu: "
						+ basePack.getInternalVersion() + ". Usuwam go z listy.");
				processesDef.remove(i);
			}
		}
		return processesDef;
	}

	/**
	 * Method for updating chosen running processes. Package version of the chosen
	 * processes will be treated as base package.
	 * 
	 * @param sProcessesIds
	 *            - Ids of the chosen processes
	 * @param sensitivity
	 *            - "TASK", "NODE" or "ARC"; during update process is checking if
	 *            work before or after sensitivity point was different; if yes
	 *            update process of instance will be stopped; in case of "TASK"
	 *            work before given point will be checked; in case of "NODE" work
	 *            before and on given point will be checked; in case of "ARC" work
	 *            before and on the arc after given point will be checked
	 * @param simulation
	 *            - info if the operation should be performed (only simulation) or
	 *            not
	 * @param ifAllClosed
	 *            - permission to check state of activities (cycle) in which process
	 *            is located (if is closed)
	 */
	public void updateChosenProcesses(String sProcessesIds,
			String sensitivity, boolean simulation, boolean ifAllClosed) {
		org.enhydra.shark.xpdl.elements.Package basePackage = null;
		log.info("Sensitivity: " + sensitivity);
		log.info("Simulation: " + simulation);
		log.info("AllClosed: " + ifAllClosed);

		List<String> processesIds = checkedProcessesIds(sProcessesIds);
		log.info("Lista id process\u00f3w: " + processesIds);

		if (!processesIds.isEmpty()) {
			// Every id must resolve to the same package id and version, because one base package
			// is used for all of them.
			if (samePackageIdVer(processesIds)) {
				Map<String, List<String>> processesMap = getProcessesMap(processesIds);
				// Any remaining id would do; they all share the same package after the check
				// above.
				basePackage = XpdlPackageManager.getInstance()
						.getPackageByProcessId(processesIds.get(0));
				ArrayList<Integer> packageVersions = getPackageVersions(basePackage
						.getId());

				boolean update = false;
				int itr = 0;
				// The versions are sorted newest first, so the loop tries the newest target first
				// and steps down until one update succeeds or the target is no longer above the
				// base version. If the base is already the newest version, the loop body never
				// runs.
				int packageVersion = packageVersions.get(itr);

				while (!update
						&& packageVersion > Integer.parseInt(basePackage
								.getInternalVersion())) {
					org.enhydra.shark.xpdl.elements.Package newPackage = XpdlPackageManager.getInstance()
							.getPackage(basePackage.getId(),
									Integer.toString(packageVersion));
					UpdateForToVer um = new UpdateForToVer(basePackage,
							newPackage, sensitivity, simulation, ifAllClosed);
					update = um.updateForProcess(processesMap, processesIds);
					itr++;
					// This reads the next element without a bounds check. If the list ends before
					// the loop stops, get throws IndexOutOfBoundsException.
					packageVersion = packageVersions.get(itr);
				}
				if (!update) {
					if (simulation) {
						log.info("Wybrane instancje proces\u00f3w z pakietu o wersji "
								+ basePackage.getInternalVersion()
								+ " NIE powinny zosta\u0107 podniesione do \u017cadnej wersji");
					} else {
						log.info("Wybrane instancje proces\u00f3w z pakietu o wersji "
								+ basePackage.getInternalVersion()
								+ " NIE zosta\u0142y podniesione do \u017cadnej wersji");
					}
				}
			} else {
				log.info("Wybrane instancje proces\u00f3w nie nale\u017c\u0105 do tego samego pakietu lub do tej samej wersji pakietu");
			}
		} else {
			log.info("Wszytskie id proces\u00f3w s\u0105 niepoprawne");
		}
	}

	/**
	 * Method for updating running processes to given version and package.
	 * 
	 * @param sProcessesIds
	 *            - Ids of the processes
	 * @param sNewPackageVersion
	 *            - version to which processes should be updated
	 * @param sensitivity
	 *            - "TASK", "NODE" or "ARC"; during update process is checking if
	 *            work before or after sensitivity point was different; if yes
	 *            update process of instance will be stopped; in case of "TASK"
	 *            work before given point will be checked; in case of "NODE" work
	 *            before and on given point will be checked; in case of "ARC" work
	 *            before and on the arc after given point will be checked
	 * @param simulation
	 *            - info if the operation should be performed (only simulation) or
	 *            not
	 * @param ifAllClosed
	 *            - permission to check state of activities (cycle) in which process
	 *            is located (if is closed)
	 */
	public void updateChosenProcessesToVer(String sProcessesIds,
			String sNewPackageVersion, String sensitivity, boolean simulation,
			boolean ifAllClosed) {

		org.enhydra.shark.xpdl.elements.Package basePackage = null;
		org.enhydra.shark.xpdl.elements.Package newPackage;
		log.info("Sensitivity: " + sensitivity);
		log.info("Simulation: " + simulation);
		log.info("AllClosed: " + ifAllClosed);

		List<String> processesIds = checkedProcessesIds(sProcessesIds);
		log.info("Lista id process\u00f3w: " + processesIds);

		if (!processesIds.isEmpty()) {
			if (samePackageIdVer(processesIds)) {
				Map<String, List<String>> processesMap = getProcessesMap(processesIds);
				basePackage = XpdlPackageManager.getInstance()
						.getPackageByProcessId(processesIds.get(0));
				// The target is looked up in the package of the chosen instances, so only the
				// version number is supplied by the caller.
				newPackage = XpdlPackageManager.getInstance().getPackage(
						basePackage.getId(), sNewPackageVersion);
				if (newPackage != null) {
					UpdateForToVer um = new UpdateForToVer(basePackage,
							newPackage, sensitivity, simulation, ifAllClosed);
					um.updateForProcess(processesMap, processesIds);
				} else {
					log.warn("Brak pakietu o wersji: " + sNewPackageVersion
							+ " !!");
				}
			} else {
				log.info("Procesy nie nale\u017c\u0105 do tego samego pakietu lub do tej samej wersji pakietu");
			}
		} else {
			log.info("Wszytskie id proces\u00f3w s\u0105 niepoprawne");
		}
	}

	/**
	 * Method checking if given process Ids exists.
	 * 
	 * @param sProcessesIds
	 *            - string of process Ids
	 * @return list of valid process Ids
	 */
	private List<String> checkedProcessesIds(String sProcessesIds) {
		List<String> processesIds = new ArrayList<String>(
				Arrays.asList(sProcessesIds.split("\\s*,\\s*")));
		org.enhydra.shark.xpdl.elements.Package basePack = null;

		// The loop walks backwards so that remove(i) is safe. An id whose package cannot be
		// resolved is treated as nonexistent.
		for (int i = processesIds.size() - 1; i >= 0; i--) {
			basePack = XpdlPackageManager.getInstance()
					.getPackageByProcessId(processesIds.get(i));
			if (basePack == null) {
				log.info("Proces o id: " + processesIds.get(i)
						+ " nie istnieje. Usuwam go z listy.");
				processesIds.remove(i);
			}
		}
		return processesIds;
	}

	/**
	 * Method converting process Ids list to ProcessDefinitionId / ProcessId map.
	 * 
	 * @param processesIds
	 *            - list of process Ids
	 * @return Map<WorkflowProcessDefinitionId, List<ProcessId>>
	 */
	private Map<String, List<String>> getProcessesMap(List<String> processesIds) {
		String procDefId = null;
		Map<String, List<String>> processesMap = new HashMap<String, List<String>>();

		// Instances are grouped by their process definition id. For example, ids p1, p2 and p3
		// with definitions A, A and B give {A=[p1,p2], B=[p3]}. An id whose definition lookup
		// throws is logged and left out of the map, but it stays in the caller's id list.
		for (String processId : processesIds) {
			try {
				procDefId = SharkFunctions.getProcessDefId(processId);
				if (!processesMap.containsKey(procDefId)) {
					processesMap.put(procDefId, new ArrayList<String>());
					processesMap.get(procDefId).add(processId);
				} else {
					processesMap.get(procDefId).add(processId);
				}
			} catch (Exception e) {
				log.info("Proces o id: " + processId + " nie istnieje");
				log.error(e.getMessage(), e);
			}
		}
		log.info("Mapa proces\u00f3w< procDefId, List<ProcessId> >: " + processesMap);
		return processesMap;
	}

	/**
	 * Method for updating all running processes from given version to given newest
	 * package version.
	 * 
	 * @param sPackageId
	 *            - package Id to which processes are belonging
	 * @param sBasePackageVersion
	 *            - version from which processes should be updated
	 * @param sNewPackageVersion
	 *            - version to which processes should be updated
	 * @param sensitivity
	 *            - "TASK", "NODE" or "ARC"; during update process is checking if
	 *            work before or after sensitivity point was different; if yes
	 *            update process of instance will be stopped; in case of "TASK"
	 *            work before given point will be checked; in case of "NODE" work
	 *            before and on given point will be checked; in case of "ARC" work
	 *            before and on the arc after given point will be checked
	 * @param simulation
	 *            - info if the operation should be performed (only simulation) or
	 *            not
	 * @param ifAllClosed
	 *            - permission to check state of activities (cycle) in which process
	 *            is located (if is closed)
	 */
	public void updateAllProcessesFromVerToVer(String sPackageId,
			String sBasePackageVersion, String sNewPackageVersion,
			String sensitivity, boolean simulation, boolean ifAllClosed) {

		org.enhydra.shark.xpdl.elements.Package basePackage;
		org.enhydra.shark.xpdl.elements.Package newPackage;
		log.info("Sensitivity: " + sensitivity);
		log.info("Simulation: " + simulation);
		log.info("AllClosed: " + ifAllClosed);

		newPackage = XpdlPackageManager.getInstance().getPackage(sPackageId,
				sNewPackageVersion);
		if (newPackage != null) {
			ArrayList<Integer> packageVersions = getPackageVersions(sPackageId);
			// Each version in the half-open range [base, new) is migrated directly to the new
			// package, as in updateChosenDefProcessesFromVerToVer.
			for (int packageVersion : packageVersions) {
				if (packageVersion >= Integer.parseInt(sBasePackageVersion)
						&& packageVersion < Integer
								.parseInt(sNewPackageVersion)) {
					basePackage = XpdlPackageManager.getInstance().getPackage(
							sPackageId, Integer.toString(packageVersion));
					UpdateForToVer um = new UpdateForToVer(basePackage,
							newPackage, sensitivity, simulation, ifAllClosed);
					um.updateForPackage();
				}
			}
		} else {
			log.info("Brak pakietu o wersji: " + sNewPackageVersion
					+ ". Zadanie nie mo\u017ce zosta\u0107 wykonane.");
		}
	}

	/**
	 * Method for updating all running processes from given package version(base) to
	 * given newer version (new version).
	 * 
	 * @param sPackageId
	 *            - package Id to which processes are belonging
	 * @param sBasePackageVersion
	 *            - version from which processes should be updated
	 * @param sNewPackageVersion
	 *            - version to which processes should be updated
	 * @param sensitivity
	 *            - "TASK", "NODE" or "ARC"; during update process is checking if
	 *            work before or after sensitivity point was different; if yes
	 *            update process of instance will be stopped; in case of "TASK"
	 *            work before given point will be checked; in case of "NODE" work
	 *            before and on given point will be checked; in case of "ARC" work
	 *            before and on the arc after given point will be checked
	 * @param simulation
	 *            - info if the operation should be performed (only simulation) or
	 *            not
	 * @param ifAllClosed
	 *            - permission to check state of activities (cycle) in which process
	 *            is located (if is closed)
	 */
	public void updateAllProcessesForVerToVer(String sPackageId,
			String sBasePackageVersion, String sNewPackageVersion,
			String sensitivity, boolean simulation, boolean ifAllClosed) {

		org.enhydra.shark.xpdl.elements.Package basePackage = XpdlPackageManager.getInstance().getPackage(
				sPackageId, sBasePackageVersion);
		org.enhydra.shark.xpdl.elements.Package newPackage = XpdlPackageManager.getInstance().getPackage(
				sPackageId, sNewPackageVersion);
		updateAllProcessesForVerToVer(basePackage, newPackage, sensitivity,
				simulation, ifAllClosed);

	}

	/**
	 * Method for updating all running processes from given package version(base) to
	 * given newer version (new version).
	 * 
	 * @param basePackage
	 *            - package from which processes should be updated
	 * @param newPackage
	 *            - package to which processes should be updated
	 * @param sensitivity
	 *            - "TASK", "NODE" or "ARC"; during update process is checking if
	 *            work before or after sensitivity point was different; if yes
	 *            update process of instance will be stopped; in case of "TASK"
	 *            work before given point will be checked; in case of "NODE" work
	 *            before and on given point will be checked; in case of "ARC" work
	 *            before and on the arc after given point will be checked
	 * @param simulation
	 *            - info if the operation should be performed (only simulation) or
	 *            not
	 * @param ifAllClosed
	 *            - permission to check state of activities (cycle) in which process
	 *            is located (if is closed)
	 */
	public void updateAllProcessesForVerToVer(org.enhydra.shark.xpdl.elements.Package basePackage,
			org.enhydra.shark.xpdl.elements.Package newPackage, String sensitivity, boolean simulation,
			boolean ifAllClosed) {

		log.info("Sensitivity: " + sensitivity);
		log.info("Simulation: " + simulation);
		log.info("AllClosed: " + ifAllClosed);

		// A missing package is only logged with a warning; nothing is migrated.
		if (basePackage != null && newPackage != null) {
			UpdateForToVer um = new UpdateForToVer(basePackage, newPackage,
					sensitivity, simulation, ifAllClosed);
			um.updateForPackage();
		} else {
			log.warn("Brak jednego z pakiet\u00f3w lub obu!!");
		}

	}

	/**
	 * Method for updating all running processes from given version to newest
	 * possible package version for every possible package version.
	 * 
	 * @param sPackageId
	 *            - package Id to which processes are belonging
	 * @param sBasePackageVersion
	 *            - version from which processes should be updated
	 * @param sensitivity
	 *            - "TASK", "NODE" or "ARC"; during update process is checking if
	 *            work before or after sensitivity point was different; if yes
	 *            update process of instance will be stopped; in case of "TASK"
	 *            work before given point will be checked; in case of "NODE" work
	 *            before and on given point will be checked; in case of "ARC" work
	 *            before and on the arc after given point will be checked
	 * @param simulation
	 *            - info if the operation should be performed (only simulation) or
	 *            not
	 * @param ifAllClosed
	 *            - permission to check state of activities (cycle) in which process
	 *            is located (if is closed)
	 */
	public void updateAllProcessesFromVer(String sPackageId,
			String sBasePackageVersion, String sensitivity,
			boolean simulation, boolean ifAllClosed) {

		log.info("Sensitivity: " + sensitivity);
		log.info("Simulation: " + simulation);
		log.info("AllClosed: " + ifAllClosed);

		ArrayList<Integer> packageVersions = getPackageVersions(sPackageId);
		// Index 0 is skipped, since the list is sorted newest first and the newest version has
		// nothing to migrate to. With fewer than two versions there is nothing to do.
		int itr = 1;
		int packageVersion;
		if (packageVersions.size() <= itr)
			return;
		do {
			packageVersion = packageVersions.get(itr);
			// Versions are visited in descending order, and the loop stops once a version at or
			// below the base version has been processed. For example, versions [5,4,3,2] with base
			// 3 process 4 and then 3.
			if (packageVersion >= Integer.parseInt(sBasePackageVersion)) {
				org.enhydra.shark.xpdl.elements.Package basePackage = XpdlPackageManager.getInstance().getPackage(
						sPackageId, Integer.toString(packageVersion));
				updateProcessesForToPossibleNewest(basePackage, packageVersions,
						sensitivity, simulation, ifAllClosed);
			}
			itr++;
		} while (packageVersion > Integer.parseInt(sBasePackageVersion)
				&& itr <= packageVersions.size() - 1);
	}

	/**
	 * Method updating all running processes (from every version other than the
	 * newest) from each version to newest possible package version.
	 * 
	 * @param sPackageId
	 *            - package Id to which processes are belonging
	 * @param sensitivity
	 *            - "TASK", "NODE" or "ARC"; during update process is checking if
	 *            work before or after sensitivity point was different; if yes
	 *            update process of instance will be stopped; in case of "TASK"
	 *            work before given point will be checked; in case of "NODE" work
	 *            before and on given point will be checked; in case of "ARC" work
	 *            before and on the arc after given point will be checked
	 * @param simulation
	 *            - info if the operation should be performed (only simulation) or
	 *            not
	 * @param ifAllClosed
	 *            - permission to check state of activities (cycle) in which process
	 *            is located (if is closed)
	 */
	public void updateAllProcesses(String sPackageId, String sensitivity,
			boolean simulation, boolean ifAllClosed) {

		org.enhydra.shark.xpdl.elements.Package basePackage;
		log.info("Sensitivity: " + sensitivity);
		log.info("Simulation: " + simulation);
		log.info("AllClosed: " + ifAllClosed);

		ArrayList<Integer> packageVersions = getPackageVersions(sPackageId);
		// Starting at 1 skips the newest version, which cannot be a source of an update. Each
		// older version tries targets from the newest down.
		for (int i = 1; i < packageVersions.size(); i++) {
			int packageVersion = packageVersions.get(i);
			basePackage = XpdlPackageManager.getInstance().getPackage(sPackageId,
					Integer.toString(packageVersion));
			updateProcessesForToPossibleNewest(basePackage, packageVersions,
					sensitivity, simulation, ifAllClosed);
		}
	}

	/**
	 * Method for updating all running processes from given version to newest
	 * possible package version.
	 * 
	 * @param sPackageId
	 *            - package Id to which processes are belonging
	 * @param sBasePackageVersion
	 *            - version from which processes should be updated
	 * @param sensitivity
	 *            - "TASK", "NODE" or "ARC"; during update process is checking if
	 *            work before or after sensitivity point was different; if yes
	 *            update process of instance will be stopped; in case of "TASK"
	 *            work before given point will be checked; in case of "NODE" work
	 *            before and on given point will be checked; in case of "ARC" work
	 *            before and on the arc after given point will be checked
	 * @param simulation
	 *            - info if the operation should be performed (only simulation) or
	 *            not
	 * @param ifAllClosed
	 *            - permission to check state of activities (cycle) in which process
	 *            is located (if is closed)
	 */
	public void updateAllProcessesForVer(String sPackageId,
			String sBasePackageVersion, String sensitivity, boolean simulation,
                boolean ifAllClosed) {

		log.info("Sensitivity: " + sensitivity);
		log.info("Simulation: " + simulation);
		log.info("AllClosed: " + ifAllClosed);

		org.enhydra.shark.xpdl.elements.Package basePackage = XpdlPackageManager.getInstance().getPackage(
				sPackageId, sBasePackageVersion);

		if (basePackage != null) {
			ArrayList<Integer> packageVersions = getPackageVersions(sPackageId);
			updateProcessesForToPossibleNewest(basePackage, packageVersions,
					sensitivity, simulation, ifAllClosed);
		} else {
			log.info("!!! Brak pakietu o wersji: " + sBasePackageVersion
					+ ". Zadanie nie mo\u017ce zosta\u0107 wykonane !!!");
		}
	}

	/**
	 * Method for updating processes for given base package version and all newer
	 * packages version till successful update (if existing processes from base
	 * package from base version).
	 * 
	 * @param basePackage
	 *            - package from which processes should be updated
	 * @param packageVersions
	 *            - list of all possible packages versions
	 * @param sensitivity
	 *            - "TASK", "NODE" or "ARC"; during update process is checking if
	 *            work before or after sensitivity point was different; if yes
	 *            update process of instance will be stopped; in case of "TASK"
	 *            work before given point will be checked; in case of "NODE" work
	 *            before and on given point will be checked; in case of "ARC" work
	 *            before and on the arc after given point will be checked
	 * @param simulation
	 *            - info if the operation should be performed (only simulation) or
	 *            not
	 * @param ifAllClosed
	 *            - permission to check state of activities (cycle) in which process
	 *            is located (if is closed)
	 */
	private void updateProcessesForToPossibleNewest(org.enhydra.shark.xpdl.elements.Package basePackage,
			ArrayList<Integer> packageVersions, String sensitivity,
			boolean simulation, boolean ifAllClosed) {
		int itr;
		itr = 0;
		boolean update = false;
		// pom holds the candidate target version. Targets are tried newest first, and the loop
		// stops at the first successful package update or when the target is no longer above the
		// base version.
		int pom = packageVersions.get(itr);
		while (!update
				&& pom > Integer.parseInt(basePackage.getInternalVersion())
				&& itr <= packageVersions.size() - 1) {
			int packageVersion = packageVersions.get(itr);
			org.enhydra.shark.xpdl.elements.Package newPackage = XpdlPackageManager.getInstance().getPackage(
					basePackage.getId(), Integer.toString(packageVersion));
			UpdateForToVer um = new UpdateForToVer(basePackage, newPackage,
					sensitivity, simulation, ifAllClosed);
			update = um.updateForPackage();
			itr++;
			// This reads ahead before the loop condition is checked. If the base is the oldest
			// version, itr can reach size() here and get throws IndexOutOfBoundsException.
			pom = packageVersions.get(itr);
		}
		if (!update) {
			if (simulation) {
				log.info("Procesy z pakietu o wersji "
						+ basePackage.getInternalVersion()
						+ " NIE powinny zosta\u0107 podniesione do \u017cadnej wersji");
			} else {
				log.info("Procesy z pakietu o wersji "
						+ basePackage.getInternalVersion()
						+ " NIE zosta\u0142y podniesione do \u017cadnej wersji");
			}
		}
	}

	/**
	 * Method returning descending sorted list of package versions.
	 * 
	 * @param sPackageId
	 *            - id of the package to which versions should be checked
	 * @return list of packages versions
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<Integer> getPackageVersions(String sPackageId) {
		XMLInterface xmlInterface = Shark.getInstance()
				.getAdminInterface().getPackageAdministration()
				.getXMLInterface();

		ArrayList<String> packageVersions = (ArrayList<String>) xmlInterface
				.getAllPackageVersions(sPackageId);
		ArrayList<Integer> iPackageVersions = new ArrayList<Integer>();
		for (String packageVersion : packageVersions) {
			iPackageVersions.add(Integer.parseInt(packageVersion));
		}
		// The list is sorted in descending order, and the callers' loops depend on that. Version
		// strings that are not numeric throw NumberFormatException.
		Collections.sort(iPackageVersions, Collections.reverseOrder());
		return iPackageVersions;
	}

	/**
	 * Method checks if all given process Ids belong to the same version of the
	 * same package.
	 * 
	 * @param processesIds
	 *            - process Ids
	 * @return true - if all given processes belongs to the same version of the same
	 *         package false - otherwise
	 */
	private boolean samePackageIdVer(List<String> processesIds) {
		// The caller passes a non-empty list, so get(0) is always valid here.
		org.enhydra.shark.xpdl.elements.Package basePack = XpdlPackageManager.getInstance()
				.getPackageByProcessId(processesIds.get(0));
		for (String processId : processesIds) {
			try {
				org.enhydra.shark.xpdl.elements.Package newPack = XpdlPackageManager.getInstance()
						.getPackageByProcessId(processId);
				if (!(basePack.getId().equals(newPack.getId()) && basePack
						.getInternalVersion().equals(
								newPack.getInternalVersion()))) {
					return false;
				}
			} catch (NullPointerException npe) {
				log.error(npe);
			}
		}
		return true;
	}
}
