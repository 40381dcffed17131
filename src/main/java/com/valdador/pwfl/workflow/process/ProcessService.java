package com.valdador.pwfl.workflow.process;

import com.google.common.collect.Lists;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.support.FetchPaths;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Process types (the process definitions of the loaded packages) and process instances: their
 * rows in the engine's tables and their variables.
 */
@Service
public class ProcessService {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The process definitions of the newest version of every loaded package, in package order;
     * with includeOldVersions also those that only older versions still define (instances of
     * them may still run), each once, named as in the newest version that defines it.
     */
    public List<ProcessType> getAllProcessTypes(boolean includeOldVersions) {
        XpdlPackageManager packageManager = XpdlPackageManager.getInstance();
        Map<String, ProcessType> types = new LinkedHashMap<String, ProcessType>();
        // The newest versions go first, so their names win for every id they define.
        for (Package pkg : packageManager.getPackages()) {
            addProcessTypes(types, pkg);
        }
        if (includeOldVersions) {
            for (Package newest : packageManager.getPackages()) {
                // Reversed so that newer versions come before older ones. The first version to add
                // an id gives it its name.
                for (Package pkg : Lists.reverse(packageManager.getAllPackageVersions(newest.getId()))) {
                    addProcessTypes(types, pkg);
                }
            }
        }
        return new ArrayList<ProcessType>(types.values());
    }

    private static void addProcessTypes(Map<String, ProcessType> types, Package pkg) {
        for (WorkflowProcess process : pkg.getWorkflowProcesses().toElements()) {
            // The first definition of an id wins; later, older ones are skipped.
            if (!types.containsKey(process.getId())) {
                types.put(process.getId(), new ProcessType(process.getId(), pkg.getId(), process.getName()));
            }
        }
    }

    /** The process variables by id, in a map of the caller's own; throws when there is no such process. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getProcessContext(String processId) {
        return TransactionWrapper.get().doInSharkTransaction(transaction -> {
            WfProcess process = SharkFunctions.getWfProcess(transaction, processId);
            if (process == null) {
                throw new ServiceException("There is no process " + processId);
            }
            return (Map<String, Object>) SharkFunctions.GetProcessContext(transaction, process);
        });
    }

    /**
     * The process instance with the associations of the paths loaded (e.g. "processDefinition"),
     * or null. In the thread's engine transaction it is read on that transaction's connection, which
     * sees the processes the transaction created and has not committed yet.
     */
    @Transactional(readOnly = true)
    public ProcessEntity getProcess(String processId, String... fetch) {
        SharkTransaction engine = TransactionManagerFactory.getSharkTransactionManager().getCurrentTransaction();
        // Outside an engine transaction this uses the Spring-bound session of this read-only
        // transaction. Inside one, it opens a session of its own on the engine's connection, so
        // processes not yet committed are found.
        Session session = engine == null ? sessionFactory.getCurrentSession() : sessionFactory.withOptions()
                .connection(SharkTransactionInternalUtils.getAsExtendedSharkTransaction(engine).getConnection())
                .openSession();
        try {
            ProcessEntity process = (ProcessEntity) session
                    .createQuery("from ProcessEntity p where p.processId = :processId")
                    .setString("processId", processId)
                    .uniqueResult();
            // The paths are loaded here, before a session opened here is closed; lazy loading
            // fails once the session is closed.
            return FetchPaths.initialize(sessionFactory, process, fetch);
        } finally {
            // Only the session opened here is closed. The current session belongs to the Spring
            // transaction.
            if (engine != null) {
                session.close();
            }
        }
    }
}
