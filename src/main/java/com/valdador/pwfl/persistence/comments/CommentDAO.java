package com.valdador.pwfl.persistence.comments;

import com.talrarex.database.CommentsTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores and reads the comments written on processes, each call in a Hibernate transaction of its
 * own (or the current one).
 */
public final class CommentDAO {

    private CommentDAO() {
    }

    /** Stores the comment and returns its id. */
    public static long addComment(CommentsTable comment) {
        // save gives the generated id as a Serializable; the cast holds only while the comment's
        // id is mapped as a Long.
        return TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable<Long>) session -> (Long) session.save(comment));
    }

    /** Stores the changed comment and returns its id. */
    public static long changeComment(CommentsTable comment) {
        // update stores a comment that already has its id, so the id returned is the one it had
        // before.
        TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateRunnable) session -> session.update(comment));
        return comment.getId();
    }

    /** The comments of the process, oldest first. */
    @SuppressWarnings("unchecked")
    public static ArrayList<CommentsTable> getAllCommentsForProcess(String processId) {
        List<CommentsTable> comments = TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable<List<CommentsTable>>) session -> session
                .createQuery("from CommentsTable c where c.processId = :processId order by c.time, c.id")
                .setString("processId", processId)
                .list());
        // The declared return type is ArrayList, so the query's List is copied into one.
        return new ArrayList<>(comments);
    }

    /** The comment of the id (as text), or null. */
    public static CommentsTable getComment(String id) {
        // Long.valueOf throws NumberFormatException for null or for text that is not a number.
        return TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable<CommentsTable>) session -> (CommentsTable) session
                .get(CommentsTable.class, Long.valueOf(id)));
    }

    /** The comment written on the process at the time, or null; the latest one if there are several. */
    @SuppressWarnings("unchecked")
    public static CommentsTable getCommentForTime(String processId, Long time) {
        List<CommentsTable> comments = TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable<List<CommentsTable>>) session -> session
                .createQuery("from CommentsTable c where c.processId = :processId and c.time = :time order by c.id desc")
                .setString("processId", processId)
                .setParameter("time", time)
                .list());
        return comments.isEmpty() ? null : comments.get(0);
    }

    /**
     * Removes the comment of the id; an unknown id deletes nothing and raises no error.
     */
    public static void deleteComment(Long id) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            // A bulk delete by query, so the comment is not loaded first.
            session.createQuery("delete from CommentsTable c where c.id = :id")
                    .setLong("id", id)
                    .executeUpdate();
        });
    }

    /**
     * Removes every comment of the process; a process without comments is no error.
     */
    public static void deleteAllCommentsForProcess(String processId) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            session.createQuery("delete from CommentsTable c where c.processId = :processId")
                    .setString("processId", processId)
                    .executeUpdate();
        });
    }
}
