package com.valdador.pwfl.workflow.process;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps named settings of process definitions (process types) and of their activity definitions
 * (task types). A null task type names the process definition itself, as an empty one does.
 */
@Service
@Transactional
public class ProcessDataService {

    @Autowired
    private SessionFactory sessionFactory;

    /** Sets the value of the setting, adding the setting when it is missing. */
    public void saveProcessData(String processTypeName, String taskTypeName, String fieldName, String fieldValue) {
        // Updating the entry found, rather than adding another, keeps one entry per three names. A
        // second one would make uniqueResult throw in find.
        ProcessDataEntry entry = find(processTypeName, taskTypeName, fieldName);
        if (entry == null) {
            entry = new ProcessDataEntry();
            entry.setProcessTypeName(processTypeName);
            // Null is stored as "" because find binds "" for null. A null column never equals a
            // bound value, so the entry would never be found again.
            entry.setTaskTypeName(taskType(taskTypeName));
            entry.setFieldName(fieldName);
        }
        entry.setFieldValue(fieldValue);
        session().saveOrUpdate(entry);
    }

    /** The value of the setting, or null when it is not set. */
    @Transactional(readOnly = true)
    public String getProcessData(String processTypeName, String taskTypeName, String fieldName) {
        ProcessDataEntry entry = find(processTypeName, taskTypeName, fieldName);
        return entry == null ? null : entry.getFieldValue();
    }

    private ProcessDataEntry find(String processTypeName, String taskTypeName, String fieldName) {
        return (ProcessDataEntry) session()
                .createQuery("from ProcessDataEntry d where d.processTypeName = :processTypeName"
                        + " and d.taskTypeName = :taskTypeName and d.fieldName = :fieldName")
                .setString("processTypeName", processTypeName)
                .setString("taskTypeName", taskType(taskTypeName))
                .setString("fieldName", fieldName)
                .uniqueResult();
    }

    /**
     * Null and "" name the same setting. The query compares with =, which never matches a null
     * column.
     */
    private static String taskType(String taskTypeName) {
        return taskTypeName == null ? "" : taskTypeName;
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }
}
