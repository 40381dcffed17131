package com.valdador.pwfl.archive;

import com.talrarex.database.ActionTable;
import com.talrarex.database.IndexTable;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Runs the actions of a document's class on the document when an event happens to it: the actions
 * whose source is the event's ({@link ActionTable#getSourceName}), in the order they were added.
 * Action types:
 * <ul>
 * <li>{@value #DELETE_DOCUMENT}: removes the document from the archive with its file;</li>
 * <li>{@value #SYNCHRONIZE_INDEXES} (process events only, for processes of the definition id in
 * the action's first value): sets the document's indexes from the process's variables; the second
 * value maps them as "indexId=variableId", pairs joined by "&amp;".</li>
 * </ul>
 */
@Service
@Transactional
public class DocumentClassActionService {

    private static final Logger log = LoggerFactory.getLogger(DocumentClassActionService.class);

    public static final String DELETE_DOCUMENT = "deleteDocument";
    /**
     * The value as stored with the actions, spelling included. Changing it stops existing actions
     * from matching.
     */
    public static final String SYNCHRONIZE_INDEXES = "synchronizeIndecies";

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Runs the class's archive actions of the event on the document. A document whose expiration
     * actions ran, and that is still in the archive, is marked expired, so it is handled once.
     */
    public void executeArchiveActions(WfDocument document, DocumentEventTypes eventType) {
        // The actions come in id order, and a deletion ends the loop.
        for (ActionTable action : getActions(document, eventType)) {
            if (DELETE_DOCUMENT.equals(action.getActionType())) {
                deleteDocument(document);
                // Returns at once, so no later action runs on the removed row. The expired mark is
                // skipped too, since the row is gone.
                return;
            }
            // Only deletion applies to archive events. Any other type is logged and skipped, and
            // later actions still run.
            log.warn("Action {} of type {} cannot run on an archive event", action.getId(), action.getActionType());
        }
        // Marked even when no action ran, so DocumentFinder.findExpiredDocuments, which asks for
        // expired = 0, does not return it again.
        if (eventType == DocumentEventTypes.DOCUMENT_EXPIRED) {
            sessionFactory.getCurrentSession()
                    .createSQLQuery("UPDATE " + table(document) + " SET expired = 1 WHERE id = :id")
                    .setLong("id", document.getId())
                    .executeUpdate();
        }
    }

    /**
     * Runs the class's actions of the event on the document, which was added in the activity of
     * the process.
     */
    public void executeProcessActions(WfDocument document, DocumentEventTypes eventType, String processId,
            String activityId) {
        List<ActionTable> actions = getActions(document, eventType);
        if (actions.isEmpty()) {
            // Returns before the definition id is looked up when there is nothing to run.
            return;
        }
        String processDefId = SharkFunctions.getProcessDefId(processId);
        for (ActionTable action : actions) {
            // Only actions whose first value is this process's definition id run. A null value
            // matches only a null definition id.
            if (!StringUtils.equals(action.getActionValue(), processDefId)) {
                continue;
            }
            if (SYNCHRONIZE_INDEXES.equals(action.getActionType())) {
                // Several synchronisations run in order; a later one overwrites the indexes an
                // earlier one set.
                synchronizeIndexes(document, action.getActionValue2(), processId);
            } else if (DELETE_DOCUMENT.equals(action.getActionType())) {
                deleteDocument(document);
                // Deletion ends the run, so later actions do not act on a removed row.
                return;
            } else {
                log.warn("Action {} has the unknown type {}", action.getId(), action.getActionType());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<ActionTable> getActions(WfDocument document, DocumentEventTypes eventType) {
        // Ordering by id gives the order in which the actions were added.
        return sessionFactory.getCurrentSession()
                .createQuery("from ActionTable a where a.docclassId = :docclassId and a.actionsource = :actionsource order by a.id")
                .setLong("docclassId", document.getDocumentClass().getId())
                .setString("actionsource", ActionTable.getSourceName(eventType))
                .list();
    }

    /**
     * Sets the mapped indexes of the document to the values of the process variables; an index
     * not of the document's class, or a variable the process lacks, is skipped.
     */
    @SuppressWarnings("unchecked")
    private void synchronizeIndexes(WfDocument document, String mapping, String processId) {
        // All the process's variables, read once for every pair of the mapping.
        Map<Object, Object> variables = TransactionWrapper.get().doInSharkTransaction(transaction ->
                SharkFunctions.GetProcessContext(transaction, SharkFunctions.getWfProcess(transaction, processId)));
        Session session = sessionFactory.getCurrentSession();
        // Keeps the order of the mapping for the columns of the update.
        Map<IndexTable, Object> values = new LinkedHashMap<>();
        // A null mapping gives no pairs. Empty pieces, e.g. from "&&", are dropped.
        for (String pair : StringUtils.split(StringUtils.defaultString(mapping), '&')) {
            // Splits at the first '=' only, so a variable id may itself hold '='. For example,
            // "5=amount" maps index 5 to the variable amount.
            String[] indexAndVariable = pair.split("=", 2);
            // Skips a pair without '=', a non-numeric index id, or a variable the process lacks. A
            // variable that is present with a null value still counts.
            if (indexAndVariable.length < 2 || !StringUtils.isNumeric(indexAndVariable[0])
                    || !variables.containsKey(indexAndVariable[1])) {
                continue;
            }
            IndexTable index = (IndexTable) session.get(IndexTable.class, Long.valueOf(indexAndVariable[0]));
            // Only indexes of the document's own class, whose columns exist in the class's table.
            if (index != null && document.getDocumentClass().getId().equals(index.getDocclassId())) {
                values.put(index, variables.get(indexAndVariable[1]));
            }
        }
        if (values.isEmpty()) {
            // Does nothing when no index maps, since an update with no assignments is not valid
            // SQL.
            return;
        }
        List<String> assignments = new ArrayList<>();
        for (IndexTable index : values.keySet()) {
            // The column and the parameter both come from the index id, e.g. index 7 gives
            // "idx0007 = :v7".
            assignments.add("idx000" + index.getId() + " = :v" + index.getId());
        }
        SQLQuery update = session.createSQLQuery("UPDATE " + table(document) + " SET "
                + String.join(", ", assignments) + " WHERE id = :id");
        for (Map.Entry<IndexTable, Object> value : values.entrySet()) {
            bind(update, "v" + value.getKey().getId(), value.getKey().getIndexType(), value.getValue());
        }
        // One statement sets all mapped indexes of the document together.
        update.setLong("id", document.getId()).executeUpdate();
    }

    /** Binds the variable's value as the index's type stores it. */
    private static void bind(SQLQuery query, String name, String indexType, Object value) {
        // For numbers, blank text gives null. Text that does not parse throws
        // NumberFormatException, e.g. "2.5" for an integer index.
        String text = value == null ? null : value.toString();
        if ("integer".equals(indexType)) {
            query.setParameter(name, StringUtils.isBlank(text) ? null : Long.valueOf(text.trim()), StandardBasicTypes.LONG);
        } else if ("float".equals(indexType)) {
            query.setParameter(name, StringUtils.isBlank(text) ? null : Double.valueOf(text.trim()), StandardBasicTypes.DOUBLE);
        } else if ("date".equals(indexType) || "dateTime".equals(indexType)) {
            // Only a Date or a Number, taken as milliseconds since the epoch, becomes a time. Any
            // other value, a string included, stores null.
            Timestamp time = value instanceof Date ? new Timestamp(((Date) value).getTime())
                    : value instanceof Number ? new Timestamp(((Number) value).longValue()) : null;
            query.setParameter(name, time, StandardBasicTypes.TIMESTAMP);
        } else if ("boolean".equals(indexType)) {
            // Boolean.valueOf is true only for "true", in any case; any other text stores false.
            query.setParameter(name, text == null ? null : Boolean.valueOf(text), StandardBasicTypes.BOOLEAN);
        } else {
            // Every other index type stores the value's text.
            query.setParameter(name, text, StandardBasicTypes.STRING);
        }
    }

    /**
     * Removes the document's row, file record and version entry; once that is committed, its
     * entry in the class's full-text index and its content on disk.
     */
    private void deleteDocument(WfDocument document) {
        Session session = sessionFactory.getCurrentSession();
        session.createSQLQuery("DELETE FROM " + table(document) + " WHERE id = :id")
                .setLong("id", document.getId())
                .executeUpdate();
        // A document without a file has only its row to remove.
        WfFile file = document.getFile();
        if (file == null) {
            return;
        }
        // Removes every version entry that names the file as its own, then the file record.
        session.createQuery("delete from FileVersions v where v.fileid = :fileid")
                .setLong("fileid", file.getId())
                .executeUpdate();
        session.createQuery("delete from WfFile f where f.id = :id")
                .setLong("id", file.getId())
                .executeUpdate();
        // Read now into locals, so the callback after commit needs no session.
        String indexPath = document.getDocumentClass().getIndexPath();
        String fullPath = file.getFullPath();
        // The index and the disk change only after commit, so a rollback leaves the file and its
        // index entry in place. This needs the active transaction that the class's @Transactional
        // gives.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCommit() {
                IndexFiles.deleteFile(indexPath, String.valueOf(file.getId()));
                // A failed delete is only logged, because the records are already committed.
                if (!new File(fullPath).delete()) {
                    log.warn("Cannot delete the file {}", fullPath);
                }
            }
        });
    }

    private static String table(WfDocument document) {
        // The class's own table, e.g. pm_idx00012 for class 12.
        return "pm_idx000" + document.getDocumentClass().getId();
    }
}
