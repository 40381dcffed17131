package com.talrarex.database.workflow.activities;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * The processing status of tasks (table pm_activity_status, one current row per task, marked
 * status_is_newest): a task being processed is hidden from task lists until it ends.
 */
public class ActivityStatusManagerExtended {

    private static final Logger log = Logger.getLogger(ActivityStatusManagerExtended.class);

    /** status_type of a task being processed; task lists leave these out. */
    public static final int STATUS_PROCESSING = 1;

    /** status_type of a task whose processing failed. */
    public static final int STATUS_ERROR = 2;

    /**
     * Marks as failed the tasks whose current status is still "processing": after a restart their
     * processing cannot finish.
     */
    public static void restoreProcessingTasks() {
        // Only rows marked newest are changed, so earlier statuses of a task stay as they were.
        int restored = TransactionWrapper.get().doInHibernateTransaction((Session session) -> session
                .createSQLQuery("update pm_activity_status set status_type = :error"
                        + " where status_type = :processing and status_is_newest = :newest")
                .setInteger("error", STATUS_ERROR)
                .setInteger("processing", STATUS_PROCESSING)
                .setBoolean("newest", true)
                .executeUpdate());
        // The count is the number of status rows changed, zero when no task was left processing.
        log.info("Tasks left in processing marked as failed: " + restored);
    }
}
