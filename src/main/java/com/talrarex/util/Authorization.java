package com.talrarex.util;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Answers whether a user (or a group) holds a right, from the rights granted to the user and to
 * the groups the user belongs to in the workflow engine's tables.
 *
 * <p>Rights form a tree of dot-joined paths (see
 * {@link com.talrarex.database.authorization.RightTreeBuilder}); letter case does not matter. A
 * check answers {@link #GRANTED} (0) when a right is held on the path or on a path above it,
 * {@link #GRANTED_BELOW} (1) when rights are held only on paths below it (e.g. the right to
 * create some processes, not all), and {@link #NOT_GRANTED} (-1) otherwise. An exact check
 * answers 0 only for a right held on the path itself, and -1 otherwise.
 */
public class Authorization {

    private static final Logger log = Logger.getLogger(Authorization.class);

    public static final int GRANTED = 0;
    public static final int GRANTED_BELOW = 1;
    public static final int NOT_GRANTED = -1;

    private static final String SEPARATOR = ".";

    /** The prefix of the index columns of a document class's index table. */
    private static final String INDEX_COLUMN_PREFIX = "idx000";
    /** Comparisons a document protection may use (conditionType). */
    private static final List<String> CONDITION_OPERATORS = Arrays.asList("=", "<>", "<", "<=", ">", ">=", "LIKE");
    /** Separates the values a protection allows. */
    private static final String CONDITION_VALUES_SEPARATOR = ";";

    /**
     * The check on a connection of its own; an error is logged and answered as {@link #NOT_GRANTED}.
     *
     * @param resourceId the user name, or the group id when isGroup is set
     */
    public static int CheckRight(String right, String resourceId, boolean isGroup) {
        try {
            return checkRight(right, resourceId, isGroup, false);
        } catch (SQLException | RuntimeException e) {
            log.error("Cannot check the right " + right + " of " + resourceId + ": " + e.getMessage(), e);
            // A failed check denies the right rather than letting the error reach the caller.
            return NOT_GRANTED;
        }
    }

    /**
     * The check on the caller's connection, left open; an error is logged and answered as
     * {@link #NOT_GRANTED}.
     */
    public static int CheckRight(String right, String resourceId, boolean isGroup, Connection connection) {
        try {
            return checkRight(connection, right, resourceId, isGroup, false);
        } catch (SQLException | RuntimeException e) {
            log.error("Cannot check the right " + right + " of " + resourceId + ": " + e.getMessage(), e);
            return NOT_GRANTED;
        }
    }

    /**
     * The check on a connection of its own.
     */
    public static int checkRight(String right, String resourceId, boolean isGroup, boolean exact) throws SQLException {
        Connection connection = DBUtils.connectToDB();
        try {
            return checkRight(connection, right, resourceId, isGroup, exact);
        } finally {
            DBUtils.closeConnection(connection);
        }
    }

    /**
     * The check on the caller's connection, left open.
     *
     * @param exact whether only a right held on this very path counts
     */
    public static int checkRight(Connection connection, String right, String resourceId, boolean isGroup, boolean exact)
            throws SQLException {
        // A group's check looks only at that group's own rights; a user's check also counts the
        // rights of every group the user belongs to.
        List<String> groups = isGroup ? new ArrayList<>() : GetGroups(connection, resourceId);
        StringBuilder sql = new StringBuilder("SELECT right_name FROM pm_right WHERE ");
        if (isGroup) {
            sql.append("is_group = true AND resource_id = ?");
        } else {
            sql.append("(is_group = false AND resource_id = ?)");
            // The group clause is added only when there are groups, since "IN ()" is not valid
            // SQL.
            if (!groups.isEmpty()) {
                sql.append(" OR (is_group = true AND resource_id IN (")
                        .append(String.join(", ", Collections.nCopies(groups.size(), "?")))
                        .append("))");
            }
        }
        List<String> rightNames = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            // Parameter 1 is the resource id; group ids follow from 2 in list order, matching the
            // placeholders built above.
            statement.setString(1, resourceId);
            for (int i = 0; i < groups.size(); i++) {
                statement.setString(i + 2, groups.get(i));
            }
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    rightNames.add(rs.getString(1));
                }
            }
        }
        // Rights of the user and of its groups are pooled, so a grant to any one of them counts.
        return answer(rightNames, right, exact);
    }

    /**
     * The ids of the groups the user belongs to, from the workflow engine's tables.
     */
    public static Vector<String> GetGroups(Connection connection, String userName) throws SQLException {
        // The column name comes from NativeDatabase and is joined into the text because column
        // names cannot be bound as parameters.
        String oid = NativeDatabase.getSharkObjectIdColumnName();
        String sql = "SELECT g.groupid FROM usertable u"
                + " JOIN usergrouptable ug ON ug.userid = u." + oid
                + " JOIN grouptable g ON g." + oid + " = ug.groupid"
                + " WHERE u.userid = ? ORDER BY g.groupid";
        Vector<String> groups = new Vector<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, userName);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    groups.add(rs.getString(1));
                }
            }
        }
        return groups;
    }

    /**
     * Users (or groups, when isGroup is set) holding rights on the path, each with the answer
     * of a check of only the rights granted to it directly: {@link #GRANTED} or
     * {@link #GRANTED_BELOW}.
     */
    public static HashMap<String, Integer> ListRight(Session session, String right, boolean isGroup) {
        Map<String, List<String>> rightNamesByHolder = new HashMap<>();
        for (Right granted : RightsManager.getRights(session, isGroup)) {
            // Rights are grouped by holder, so each holder is judged only on its own grants; a
            // user's group rights are not included.
            rightNamesByHolder.computeIfAbsent(granted.getResourceId(), k -> new ArrayList<>()).add(granted.getRightName());
        }
        HashMap<String, Integer> result = new HashMap<>();
        rightNamesByHolder.forEach((holder, rightNames) -> {
            int answer = answer(rightNames, right, false);
            // Holders with no right on, above or below the path are left out.
            if (answer != NOT_GRANTED) {
                result.put(holder, answer);
            }
        });
        return result;
    }

    /**
     * Adds to a document search query (its FROM ... WHERE part, over the class's index columns
     * idx000&lt;index id&gt;) the condition protections of the document class that apply to the user
     * and the groups the user belongs to. Each protection tests one index (protector: the index
     * id) against its condition with its conditionType ("=", "&lt;&gt;", "&lt;", "&lt;=", "&gt;", "&gt;=" or
     * "LIKE"; "=" when empty); the condition's values separated by ";" are alternatives. A
     * document must pass all protections of one holder (the user, or one group), and passing
     * those of any holder is enough. With no protection the query is returned as it is.
     */
    public static String GetDocClassConditionProtection(String query, String user, String docClassId) {
        // Long.valueOf throws NumberFormatException for a docClassId that is not a number.
        List<String> groups = TransactionWrapper.get().doInJdbcConnection(connection -> GetGroups(connection, user));
        DocumentProtectionService service = SpringContext.getBean(DocumentProtectionService.class);
        // The user comes first, then the groups in order. The "group " prefix keeps a group whose
        // id equals the user name from replacing the user's entry.
        Map<String, List<DocumentProtection>> byHolder = new LinkedHashMap<>();
        byHolder.put(user, service.getDocumentProtectionForUser(user, false, Long.valueOf(docClassId)));
        for (String group : groups) {
            byHolder.put("group " + group, service.getDocumentProtectionForUser(group, true, Long.valueOf(docClassId)));
        }
        List<String> alternatives = new ArrayList<>();
        for (List<DocumentProtection> protections : byHolder.values()) {
            if (protections.isEmpty()) {
                // A holder without protections adds no alternative, so it does not lift the
                // protections the others have.
                continue;
            }
            List<String> conditions = new ArrayList<>();
            for (DocumentProtection protection : protections) {
                conditions.add(condition(protection));
            }
            alternatives.add("(" + StringUtils.join(conditions, " AND ") + ")");
        }
        if (alternatives.isEmpty()) {
            return query;
        }
        // The conditions are appended after the given query, so the query must end in its WHERE
        // part.
        return query + " and (" + StringUtils.join(alternatives, " OR ") + ") ";
    }

    private static String condition(DocumentProtection protection) {
        String indexId = StringUtils.trimToEmpty(protection.getProtector());
        // The index id becomes part of a column name, so only digits are accepted.
        if (!indexId.matches("\\d+")) {
            throw new IllegalArgumentException("Not an index id in document protection " + protection.getId() + ": " + indexId);
        }
        String operator = StringUtils.defaultIfEmpty(StringUtils.trimToEmpty(protection.getConditionType()), "=")
                .toUpperCase(Locale.ROOT);
        // The operator is placed into the SQL text as it is, so only the listed comparisons pass.
        if (!CONDITION_OPERATORS.contains(operator)) {
            throw new IllegalArgumentException("Not a comparison in document protection " + protection.getId() + ": " + operator);
        }
        List<String> tests = new ArrayList<>();
        // The -1 limit keeps empty values, e.g. "a;;b" gives tests for "a", "" and "b".
        for (String value : StringUtils.defaultString(protection.getCondition()).split(CONDITION_VALUES_SEPARATOR, -1)) {
            // Single quotes are doubled so that each value stays within its SQL string literal.
            tests.add(INDEX_COLUMN_PREFIX + indexId + " " + operator + " '" + value.replace("'", "''") + "'");
        }
        return "(" + StringUtils.join(tests, " OR ") + ")";
    }

    private static int answer(Collection<String> rightNames, String right, boolean exact) {
        // Both sides are lowercased with Locale.ROOT so that case is ignored the same way under
        // every default locale.
        String wanted = right.toLowerCase(Locale.ROOT);
        int answer = NOT_GRANTED;
        for (String rightName : rightNames) {
            String held = rightName.toLowerCase(Locale.ROOT);
            // The separator keeps "proc" from covering "process", while "process" covers
            // "process.create.p1". A hit returns at once, so GRANTED outranks GRANTED_BELOW.
            if (held.equals(wanted) || (!exact && wanted.startsWith(held + SEPARATOR))) {
                return GRANTED;
            }
            // E.g. a held "process.create.p1" checked as "process.create" gives GRANTED_BELOW,
            // unless another right grants the path itself.
            if (!exact && held.startsWith(wanted + SEPARATOR)) {
                answer = GRANTED_BELOW;
            }
        }
        return answer;
    }
}
