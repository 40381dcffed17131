/*
 * Decides whether instances of workflow processes from a base package version may move to a newer
 * version, and performs the move through PackageTasks unless simulation is set. The three public
 * entry points cover a whole package, chosen instances and listed definitions. Each loads instance
 * definition ids from the database, compares every base process with the same-id process in the
 * new package through isUpdatePossible, and then either logs the verdict or calls the update task.
 * Results gather in the shared changes list and isUpdatePossible flag. Neither updateForPackage
 * nor updateForProcess resets them, so a later call on the same instance still sees earlier
 * conflicts.
 */
package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.system.scheduler.tasks.internal.PackageTasks;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class UpdateForToVer {

    private org.enhydra.shark.xpdl.elements.Package basePackage;
    private org.enhydra.shark.xpdl.elements.Package newPackage;
    private String sBasePackageVersion;
    private String sNewPackageVersion;
    /**
     * Only "1" and "2" are matched, and any other value takes the high branch. Every branch ends
     * in updatePossibilityLow, so the value does not change the outcome.
     */
    private String sensitivity;
    private boolean simulation;
    /**
     * When true, any open instance of a checked process blocks the update, even if the two
     * definitions have no conflicts.
     */
    private boolean ifAllClosed;
    /**
     * Starts true and is set false by conflicts and query errors. A single instance accumulates
     * failures across every process it checks; updateForDefProcess restores it before each definition.
     */
    private boolean isUpdatePossible = true;
    /**
     * Holds conflict messages from every process checked. Only updateForDefProcess clears it,
     * after each definition.
     */
    private List<String> changes = new ArrayList<String>();
    private Logger log = Logger.getLogger(UpdateForToVer.class);

    public UpdateForToVer(org.enhydra.shark.xpdl.elements.Package basePackage,
            org.enhydra.shark.xpdl.elements.Package newPackage,
            String sensitivity, boolean simulation, boolean ifAllClosed) {
        this.basePackage = basePackage;
        this.newPackage = newPackage;
        this.sBasePackageVersion = basePackage.getInternalVersion();
        this.sNewPackageVersion = newPackage.getInternalVersion();
        this.sensitivity = sensitivity;
        this.simulation = simulation;
        this.ifAllClosed = ifAllClosed;
    }

    /**
     * Checks only base processes that have at least one instance in any state, so processes with
     * no instances can never block the update. Returns true when the check passes in simulation or
     * the update task completes. It returns false on a conflict, on a query error, or when the
     * task or the version parse throws.
     */
    public boolean updateForPackage() {
        log.info("### Próbuję podnieść wszystkie procesy z pakietu o wersji: "
                + sBasePackageVersion + " do wersji: " + sNewPackageVersion
                + " ###");
        // Each open instance adds one entry with its definition id, so counting entries gives the
        // number of open instances per definition.
        List<String> procDef = getOpenProcessesForPackage(true, null);
        List<String> allProcDefs = getAllProcessesForPackage();

        List<WorkflowProcess> baseProcesses = basePackage
                .getWorkflowProcesses().toElements();
        for (WorkflowProcess baseProcess : baseProcesses) {
            int countProcesses = getCountProcesses(allProcDefs,
                    baseProcess.getId());
            if (countProcesses > 0) {
                // Null when the new package lacks this id. isUpdatePossible records that as a
                // conflict.
                WorkflowProcess newProcess = newPackage
                        .getWorkflowProcess(baseProcess.getId());
                int countOpenProcesses = getCountProcesses(procDef,
                        baseProcess.getId());
                isUpdatePossible(baseProcess, newProcess, countOpenProcesses);
            } else {
                log.info("Proces '" + baseProcess.getId()
                        + "' nie ma utworzonych zadnych instancji, więc pomijam jego sprawdzanie.");
            }
        }

        if (simulation) {
            log.info("*** SYMULACJA ***");
            if (isUpdatePossible) {
                log.info("Wszystkie procesy z pakietu o wersji "
                        + sBasePackageVersion
                        + " mogą zostać podniesione do wersji "
                        + sNewPackageVersion);
                return true;
            } else {
                log.info("*** Niedopuszczalne różnice między warsjami pakietu: "
                        + sBasePackageVersion
                        + " i "
                        + sNewPackageVersion
                        + " ***");
                for (String change : changes) {
                    log.info(change.trim());
                }
                log.info("Procesy z pakietu o wersji " + sBasePackageVersion
                        + " nie powinny być podnoszone do wersji "
                        + sNewPackageVersion);
            }
            return false;
        } else {
            if (isUpdatePossible) {
                try {
                    // The new version must parse as an int. A non-numeric internal version is
                    // logged and the method returns false.
                    PackageTasks.updateAllProcessesToVersion(
                            basePackage.getId(), sBasePackageVersion,
                            Integer.parseInt(sNewPackageVersion));
                    log.info("Wszytskie procesy z pakietu o wersji "
                            + sBasePackageVersion
                            + " zostały podniesione do wersji "
                            + sNewPackageVersion);
                    return true;
                } catch (NumberFormatException e) {
                	log.error(e.getMessage(), e);
                } catch (Exception e) {
                	log.error(e.getMessage(), e);
                }
            } else {
                log.info("*** Niedopuszczalne różnice między warsjami pakietu: "
                        + sBasePackageVersion
                        + " i "
                        + sNewPackageVersion
                        + " ***");
                for (String change : changes) {
                    log.info(change.trim());
                }
                log.info("Procesy z pakietu o wersji " + sBasePackageVersion
                        + " NIE zostały podniesione do wersji "
                        + sNewPackageVersion);
            }
            return false;
        }
    }

    /**
     * processesMap keys are the definition ids to check. processes holds instance ids that narrow
     * the open-instance query and must be an ArrayList because of the cast. An empty processes
     * list makes the placeholder building throw, since it deletes a character from an empty
     * builder.
     */
    public boolean updateForProcess(Map<String, List<String>> processesMap,
            List<String> processes) {
        log.info("### Próbuję podnieść wybrane procesy z pakietu o wersji: "
                + sBasePackageVersion + " do wersji: " + sNewPackageVersion
                + " ###");
        List<String> procDef = getOpenProcessesForPackage(false,
                (ArrayList<String>) processes);

        for (String procDefId : processesMap.keySet()) {
            // Every key must exist in the base package, because isUpdatePossible reads the base
            // process id.
            WorkflowProcess baseProcess = basePackage
                    .getWorkflowProcess(procDefId);	
            WorkflowProcess newProcess = newPackage
                    .getWorkflowProcess(procDefId);
            int countOpenProcesses = getCountProcesses(procDef, procDefId);
            isUpdatePossible(baseProcess, newProcess, countOpenProcesses);
        }
        if (simulation) {
            log.info("*** SYMULACJA ***");
            if (isUpdatePossible) {
                log.info("Wybrane instancje procesów z pakietu o wersji "
                        + sBasePackageVersion
                        + " mogą zostać podniesione do wersji "
                        + sNewPackageVersion);
                return true;
            } else {
                log.info("*** Niedopuszczalne różnice między warsjami pakietu: "
                        + sBasePackageVersion
                        + " i "
                        + sNewPackageVersion
                        + " ***");
                for (String change : changes) {
                    log.info(change.trim());
                }
                log.info("Wybrane instancje procesów z pakietu o wersji "
                        + sBasePackageVersion
                        + " nie powinny być podnoszone do wersji "
                        + sNewPackageVersion);
            }
            return false;
        } else {
            if (isUpdatePossible) {
                try {
                    // podnoszone są tylko wskazane instancje procesów
                    PackageTasks.updateProcessesToVersion(processesMap,
                            Integer.parseInt(sNewPackageVersion));
                    log.info("Wybrane instancje procesów z pakietu o wersji "
                            + sBasePackageVersion
                            + " zostały podniesione do wersji "
                            + sNewPackageVersion);
                    return true;
                } catch (NumberFormatException e) {
                	log.error(e.getMessage(), e);
                } catch (Exception e) {
                	log.error(e.getMessage(), e);
                }
            } else {
                log.info("*** Niedopuszczalne różnice między warsjami pakietu: "
                        + sBasePackageVersion
                        + " i "
                        + sNewPackageVersion
                        + " ***");
                for (String change : changes) {
                    log.info(change.trim());
                }
                log.info("Wybrane instancje procesów z pakietu o wersji "
                        + sBasePackageVersion
                        + " NIE zostały podniesione do wersji "
                        + sNewPackageVersion);
            }
            return false;
        }
    }

    /**
     * Checks and updates each definition separately. isUpdatePossible is restored before each
     * definition, so a failed definition does not refuse later ones in the list.
     */
    public void updateForDefProcess(List<String> processesDef) {
        // Open instances are loaded once for the whole package and shared by every definition in
        // the list.
        List<String> procDef = getOpenProcessesForPackage(true, null);
        // Captured after the query, so a query failure (which sets the flag false) still blocks
        // every definition. Otherwise each iteration starts again from true.
        boolean possibleBeforeCheck = isUpdatePossible;
        for (String processDef : processesDef) {
            isUpdatePossible = possibleBeforeCheck;
            log.info("### Próbuję podnieść procesy dla: '" + processDef
                    + "' z pakietu o wersji: " + sBasePackageVersion
                    + " do wersji: " + sNewPackageVersion + " ###");
            WorkflowProcess baseProcess = basePackage
                    .getWorkflowProcess(processDef);
            WorkflowProcess newProcess = newPackage
                    .getWorkflowProcess(processDef);
            int countOpenProcesses = getCountProcesses(procDef, processDef);
            isUpdatePossible(baseProcess, newProcess, countOpenProcesses);

            if (simulation) {
                log.info("*** SYMULACJA ***");
                if (isUpdatePossible) {
                    log.info("Procesy dla: '" + processDef
                            + "' z pakietu o wersji " + sBasePackageVersion
                            + " mogą zostać podniesione do wersji "
                            + sNewPackageVersion);
                } else {
                    log.info("*** Niedopuszczalne różnice dla: '" + processDef
                            + "' między warsjami pakietu: "
                            + sBasePackageVersion + " i " + sNewPackageVersion
                            + " ***");
                    for (String change : changes) {
                        log.info(change.trim());
                    }
                    log.info("Procesy dla: '" + processDef
                            + "' z pakietu o wersji " + sBasePackageVersion
                            + " nie powinny być podnoszone do wersji "
                            + sNewPackageVersion);
                }
            } else {
                if (isUpdatePossible) {
                    try {
                        // Unlike the other entry points, this also parses the base version as an
                        // int. A failure of either parse is logged, and the loop continues with
                        // the next definition.
                        PackageTasks.updateAllDefProcessesForToVersion(
                                basePackage.getId(), processDef,
                                Integer.parseInt(sBasePackageVersion),
                                Integer.parseInt(sNewPackageVersion));
                        log.info("Procesy dla: '" + processDef
                                + "' z pakietu o wersji " + sBasePackageVersion
                                + " zostały podniesione do wersji "
                                + sNewPackageVersion);
                    } catch (NumberFormatException e) {
                    	log.error(e.getMessage(), e);
                    } catch (Exception e) {
                    	log.error(e.getMessage(), e);
                    }
                } else {
                    log.info("*** Niedopuszczalne różnice dla: '" + processDef
                            + "' między warsjami pakietu: "
                            + sBasePackageVersion + " i " + sNewPackageVersion
                            + " ***");
                    for (String change : changes) {
                        log.info(change.trim());
                    }
                    log.info("Procesy dla: '" + processDef
                            + "' z pakietu o wersji " + sBasePackageVersion
                            + " NIE zostały podniesione do wersji "
                            + sNewPackageVersion);
                }
            }
            // czyszczę dla kolejnego procesu
            changes.clear();
        }
    }

    /**
     * Builds a per-process list whose first entry is a header. That list joins changes only if at
     * least one conflict followed the header, which is why the size check is greater than 1. This
     * method and its helpers only ever set the flag to false, never back to true.
     */
    private void isUpdatePossible(WorkflowProcess baseProcess,
            WorkflowProcess newProcess, int countOpenProcesses) {
        List<String> change = new ArrayList<String>();
        change.add("* PROCES: " + baseProcess.getId() + " *");
        log.info("Szukanie konfliktów dla procesu: '" + baseProcess.getId()
                + "'");
        // A process missing from the new package is a conflict on its own, and no activity or
        // variable checks run.
        if (newProcess == null) {
            change.add("-> Brak procesu " + baseProcess.getId()
                    + " w nowym pakiecie");
            isUpdatePossible = false;
        } else {
            // sensitivity must not be null, because equals is called on it.
            if (sensitivity.equals("1")) {
                change.addAll(updatePossibilityLow(baseProcess, newProcess,
                        countOpenProcesses));
            } else if (sensitivity.equals("2")) {
                change.addAll(updatePossibilityMedium(baseProcess, newProcess,
                        countOpenProcesses));
            } else {
                change.addAll(updatePossibilityHigh(baseProcess, newProcess,
                        countOpenProcesses));
            }
        }
        if (change.size() > 1) {
            log.info("Znaleziono konflikty dla procesu: '" + baseProcess.getId()
                    + "'");
            changes.addAll(change);
        } else {
            log.info("Brak konfliktów dla procesu: '" + baseProcess.getId()
                    + "'");
        }
        // The open-instance rule applies only while no conflict has been found. Its message goes
        // into changes without the process header.
        if (isUpdatePossible && ifAllClosed && countOpenProcesses > 0) {
            changes.add("Istnieją otwarte procesy dla: '"
                    + baseProcess.getId() + "' w pakiecie o wersji: "
                    + sBasePackageVersion);
            isUpdatePossible = false;
        }

    }

    /**
     * Delegates to the medium level, which delegates to the low level, so all three levels produce
     * the same messages.
     */
    private List<String> updatePossibilityHigh(WorkflowProcess baseProcess,
            WorkflowProcess newProcess, int countOpenProcesses) {
        List<String> change = new ArrayList<String>();
        change.addAll(updatePossibilityMedium(baseProcess, newProcess,
                countOpenProcesses));
        return change;
    }

    private List<String> updatePossibilityMedium(WorkflowProcess baseProcess,
            WorkflowProcess newProcess, int countOpenProcesses) {
        List<String> change = new ArrayList<String>();
        change.addAll(updatePossibilityLow(baseProcess, newProcess,
                countOpenProcesses));
        return change;
    }

    /**
     * Runs three checks. Every base activity id must exist in the new version. Variables new in
     * the new version block only when open instances exist. Variables present in both must pass
     * the type-change rule. Variables removed in the new version are not checked.
     */
    private List<String> updatePossibilityLow(WorkflowProcess baseProcess,
            WorkflowProcess newProcess, int countOpenProcesses) {
        List<String> change = new ArrayList<String>();
        List<Activity> baseActivities = baseProcess.getActivities()
                .toElements();
        List<Activity> newActivities = newProcess.getActivities().toElements();
        for (Activity aBaseActivity : baseActivities) {
            if (!containsById(newActivities, aBaseActivity)) {
                change.add("-> Proces '" + baseProcess.getId() + "': "
                        + "W nowej wersji brak zadania: " + aBaseActivity.getId());
                isUpdatePossible = false;
            }
        }

        List<DataField> baseVariables = baseProcess.getDataFields()
                .toElements();
        List<DataField> newVariables = newProcess.getDataFields().toElements();
        // For example, a new variable "x" missing from the base is ignored with 0 open instances
        // and is a conflict with 2 open instances.
        if (countOpenProcesses == 0) {
            log.info("[INFO] Proces '"
                    + baseProcess.getId()
                    + "': "
                    + "Brak otwartych procesów, dlatego pomijam sprawdzanie dodania zmiennej w nowej wersji pakietu");
        } else {
            for (DataField newVariable : newVariables) {
                if (!containsById(baseVariables,
                        newVariable)) {
                    change.add("-> Proces '" + baseProcess.getId() + "': "
                            + "W starej wersji brak zmiennej: "
                            + newVariable.getId() + ", a istnieją otwarte procesy");
                    isUpdatePossible = false;
                }
            }
        }

        for (DataField newVariable : newVariables) {
            // Returns null when the variable is new or its type is unchanged, so only ids present
            // in both versions with differing types reach the type rule.
            String oldType = containsByType(baseVariables,
                    newVariable);
            String newType = newVariable.getDataType().getDataTypes()
                    .getBasicType().getType().toString();
            if ((oldType != null)
                    && !isChangedTypeAllowed(oldType, newType,
                            countOpenProcesses)) {
                change.add("-> W wersji: '" + sNewPackageVersion
                        + "' zmienna " + newVariable.getId()
                        + " ma zmieniony typ z: " + oldType
                        + " na: " + newType);
                isUpdatePossible = false;
            }
        }
        return change;
    }

    /**
     * A change away from INTEGER blocks only when open instances exist, STRING to FLOAT always
     * blocks, and anything else is allowed. INTEGER to STRING passes with 0 open instances and
     * blocks with 3. The caller passes only types that differ.
     */
    private boolean isChangedTypeAllowed(String oldType, String newType,
            int countOpenProcesses) {
        if (oldType.equals("INTEGER")) {
            if (countOpenProcesses == 0) {
                log.info("[INFO] Nastąpiła zmiana typu zmiennej z INTEGER na inną, jednak brak otwartych procesów. Z tego względu dopuszczalna jest ta zmiana.");
                return true;
            } else {
                return false;
            }
        } else if (oldType.equals("STRING") && newType.equals("FLOAT")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the base type for the first base variable with the same id when its basic type
     * differs. It returns null when the types match or the id is absent.
     */
    private String containsByType(List<DataField> collection,
            DataField elem) {
        for (DataField item : collection) {
            if (item.getId().equals(elem.getId())) {
                String itemType = item.getDataType().getDataTypes()
                        .getBasicType().getType().toString();
                String elemType = elem.getDataType().getDataTypes()
                        .getBasicType().getType().toString();
                if (itemType.equals(elemType)) {
                    return null;
                } else {
                    return itemType;
                }
            }
        }
        return null;
    }

    /**
     * Counts exact matches. For the list a, a, b and the id a, the result is 2.
     */
    private int getCountProcesses(List<String> procDefIds, String procDefId) {
        int count = 0;
        for (String procDef : procDefIds) {
            if (procDef.equals(procDefId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns one definition id per open instance of the base package version. The three state
     * codes are treated as open. Query errors are logged and block the update.
     */
    private List<String> getOpenProcessesForPackage(boolean allPackage,
            ArrayList<String> processes) {
        log.info("***Pobieranie procesów dla pakietu: " + basePackage.getId()
                + " ver: " + sBasePackageVersion + "***");
        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        List<String> procIds = new ArrayList<String>();
        String sQuery = "";
        // The join column name comes from NativeDatabase, so it varies with the database in use.
        sQuery += "select * ";
        sQuery += "from processes p join processdefinitions pd on (pd."
                + NativeDatabase.getSharkObjectIdColumnName()
                + "=p.processdefinition) ";
        sQuery += "where pd.packageid=?"
                + " and pd.processdefinitionversion=?"
                + " and (p.state = '1000000' or p.state = '1000002' or p.state = '1000004')";
        // One placeholder per instance id, and the trailing comma is removed. Three ids give "and
        // p.id in (?,?,?)".
        if (allPackage == false) {
            StringBuilder sProcesses = new StringBuilder();
            for (String process : processes) {
                sProcesses.append("?,");
            }
            sQuery += " and p.id in (" + sProcesses.deleteCharAt(sProcesses.length() -1).toString()
                    + ")";
        }

        log.trace("sQuery: " + sQuery);

        try {
            con = DBUtils.connectToDB();
            if (!con.isClosed()) {
                st = con.prepareStatement(sQuery);
                // Binding order must follow the placeholders: package id, base version, then the
                // instance ids in list order.
                int index = 1;
                st.setString(index++, basePackage.getId());
                st.setString(index++, sBasePackageVersion);
                if (allPackage == false) {
                    for (String process : processes) {
                        st.setString(index++, process);
                    }
                }
                rs = st.executeQuery();
                // One row per instance, so a definition id repeats once for each instance, which
                // getCountProcesses relies on.
                while (rs.next()) {
                    procIds.add(rs.getString("processdefinitionid"));
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // An error leaves the list empty or partial and blocks the update, instead of letting
            // missing counts look like zero open instances.
            isUpdatePossible = false;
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
        return procIds;
    }

    /**
     * Returns one entry per instance of any state. A database error is logged and blocks the
     * update.
     */
    private List<String> getAllProcessesForPackage() {
        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        List<String> procIds = new ArrayList<String>();
        String sQuery = "";
        sQuery += "select * ";
        sQuery += "from processes p join processdefinitions pd on (pd."
                + NativeDatabase.getSharkObjectIdColumnName()
                + "=p.processdefinition) ";
        // No state filter is applied, so closed instances also count toward deciding whether a
        // process is checked.
        sQuery += "where pd.packageid=?"
                + " and pd.processdefinitionversion=?";

        try {
            con = DBUtils.connectToDB();
            if (!con.isClosed()) {
                st = con.prepareStatement(sQuery);
                st.setString(1, basePackage.getId());
                st.setString(2, sBasePackageVersion);
                rs = st.executeQuery();
                while (rs.next()) {
                    procIds.add(rs.getString("processdefinitionid"));
                }
            }
        } catch (Exception e) {
        	log.error(e.getMessage(), e);
        	isUpdatePossible = false;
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
        return procIds;
    }

    /**
     * Matches on getId with equals. The first equal id ends the search, and an empty collection
     * gives false.
     */
    private static boolean containsById(List<? extends XMLCollectionElement> collection,
        XMLCollectionElement elem) {
        for (XMLCollectionElement item : collection) {
            if (item.getId().equals(elem.getId())) {
                return true;
            }
        }
        return false;
    }
}
