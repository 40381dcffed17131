package com.valdador.pwfl.workflow.view;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The advanced search of process instances and their tasks in the engine's tables, by the fields
 * of the search form (AdvanceVariableForm, by name): built-in process fields (processType,
 * procName, procDescr, procInitiator, procStateSelect, procStart, procFinish, processDeadline),
 * task fields (taskName, taskStateSelect, taskUser, taskStart, taskFinish, taskDeadline), the
 * switches onlyActiveTask (tasks assigned, with taskUser among the assignees) and
 * onlyLoggedUserTask (tasks of the searching user), procDefId (the process definition whose
 * variables are searched, in its index table), and any other name is a variable of that
 * definition. A field with a value is searched; an active field is shown, in the order of the
 * positions. Any task field makes one row per task.
 */
public class AdvanceProcessSearcher {

    private static final Logger log = Logger.getLogger(AdvanceProcessSearcher.class);

    protected static final String ON = "on";
    protected static final String PROCESS_ID = "procid";
    protected static final String PROCESS_DEF_ID = "procdefid";
    protected static final String PROCESS_NAME = "procname";
    protected static final String ACTIVITY_ID = "activityid";

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String[] DATE_INPUT_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
    /**
     * The last millisecond of a day: 86,400,000 - 1 = 86,399,999 ms, added to an upper bound given
     * as a date only.
     */
    private static final long END_OF_DAY = 24L * 60 * 60 * 1000 - 1;
    /** Engine states from this key on are closed. */
    private static final int FIRST_CLOSED_STATE = 1000006;

    private static final Map<String, String> PROCESS_FIELDS = new LinkedHashMap<>();
    private static final Map<String, String> TASK_FIELDS = new LinkedHashMap<>();
    private static final Set<String> TIME_FIELDS = new HashSet<>(
            Arrays.asList("procStart", "procFinish", "taskStart", "taskFinish"));
    private static final Set<String> STATE_FIELDS = new HashSet<>(Arrays.asList("procStateSelect", "taskStateSelect"));
    private static final String PROCESS_DEADLINE = "processDeadline";
    private static final String TASK_DEADLINE = "taskDeadline";
    private static final String TASK_USER = "taskUser";
    private static final String ONLY_ACTIVE_TASK = "onlyActiveTask";
    private static final String ONLY_LOGGED_USER_TASK = "onlyLoggedUserTask";
    private static final String PROCESS_DEFINITION = "procDefId";
    /** Form fields that are neither columns nor conditions of the query. */
    private static final Set<String> NOT_SEARCHED = new HashSet<>(
            Arrays.asList("realizationPercent", "taskDeadlineName", "resultsInOneRow"));

    static {
        PROCESS_FIELDS.put("processType", "processdefinitions.processdefinitionid");
        PROCESS_FIELDS.put("procName", "processes.name");
        PROCESS_FIELDS.put("procDescr", "processes.description");
        PROCESS_FIELDS.put("procInitiator", "processes.resourcerequesterid");
        PROCESS_FIELDS.put("procStateSelect", "processstates.name");
        PROCESS_FIELDS.put("procStart", "processes.created");
        PROCESS_FIELDS.put("procFinish", "processes.laststatetime");
        TASK_FIELDS.put("taskName", "activities.name");
        TASK_FIELDS.put("taskStateSelect", "activitystates.name");
        TASK_FIELDS.put(TASK_USER, "activities.resourceid");
        TASK_FIELDS.put("taskStart", "activities.activated");
        TASK_FIELDS.put("taskFinish", "activities.laststatetime");
    }

    /**
     * Finds the processes (or tasks) matching the search fields. The count query and the query
     * are added to vQuery, in this order. With onlyCount or onlyQuery nothing is read and the
     * list is empty; otherwise at most limit rows from offset (limit 0: all). iSortOrderType 1
     * orders by the field sSortColumnName descending, 2 ascending; with bSortResults the sort
     * orders of the fields follow. With checkRights only processes the user may view are found.
     */
    public static ArrayList<AdvanceSearchResult> search(AdvanceVariableForm[] searchVariable, String sUserName,
            int limit, int offset, int iSortOrderType, String sSortColumnName, Vector vQuery, boolean checkRights,
            boolean isExport, boolean onlyCount, boolean onlyQuery, boolean bSortResults, Long viewId) {
        // Rights are added while the query is built, so the count and the rows share the same
        // conditions.
        SearchQuery query = buildQuery(searchVariable, sUserName, checkRights);
        String orderBy = query.orderBy(iSortOrderType, sSortColumnName, bSortResults);
        // The query is wrapped in a derived table so that ORDER BY can use the aliases procid, c0,
        // c1, ...
        String sQuery = "SELECT * FROM (" + query.toSql() + ") found" + orderBy;
        // Callers read the two by position.
        addQueries(vQuery, query.countSql(), sQuery);
        // The logged text has the values inlined as literals; the statement that runs binds them.
        log.info("Advanced search (view " + viewId + ", export " + isExport + "): " + sQuery);
        // The queries are still built and added to vQuery for callers that want only the SQL.
        if (onlyCount || onlyQuery) {
            return new ArrayList<>();
        }
        return read(query, sQuery, limit, offset);
    }

    /**
     * The query of the search fields as the rows of a report view, not ordered: the process id,
     * its definition id (and the task id when tasks are joined), each field shown under its name
     * in lower case, and the process name unless a shown field is named so. The shown fields'
     * names (lower case) with their shown names are put into columns, in their order.
     */
    public static String viewQuery(AdvanceVariableForm[] searchVariable, String userName, boolean checkRights,
            Map<String, String> columns) {
        return buildQuery(searchVariable, userName, checkRights).toViewSql(columns);
    }

    @SuppressWarnings("unchecked")
    protected static void addQueries(Vector vQuery, String countQuery, String query) {
        vQuery.add(countQuery);
        vQuery.add(query);
    }

    /**
     * The query of the search fields, not yet ordered.
     */
    protected static SearchQuery buildQuery(AdvanceVariableForm[] searchVariable, String userName, boolean checkRights) {
        // The array may be padded with nulls. The first null ends the fields, so any field after
        // it is ignored.
        List<AdvanceVariableForm> fields = new ArrayList<>();
        for (AdvanceVariableForm field : searchVariable) {
            if (field == null) {
                break;
            }
            fields.add(field);
        }
        Map<String, AdvanceVariableForm> byName = new HashMap<>();
        for (AdvanceVariableForm field : fields) {
            // With a name given twice, the first field sets the switches. Both fields still go
            // through the loop below.
            byName.putIfAbsent(field.getName(), field);
        }
        // Switches are on by their value "on", not by their active flag.
        boolean onlyActiveTask = isOn(byName.get(ONLY_ACTIVE_TASK), true);
        boolean onlyLoggedUserTask = isOn(byName.get(ONLY_LOGGED_USER_TASK), true);
        String processDefId = byName.containsKey(PROCESS_DEFINITION) ? byName.get(PROCESS_DEFINITION).getValue() : null;
        // A null parameter counts as off.
        boolean exactSearch = Boolean.TRUE.equals(SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH));

        SearchQuery query = new SearchQuery();
        // Either switch needs tasks. With onlyActiveTask the assignments table is joined too, so
        // taskUserColumn reads the assignee.
        if (onlyActiveTask || onlyLoggedUserTask) {
            query.joinTasks(onlyActiveTask);
        }
        if (onlyLoggedUserTask) {
            // Must come after joinTasks, because taskUserColumn depends on whether assignments are
            // joined.
            query.whereIn(query.taskUserColumn(), Arrays.asList(userName));
        }
        if (StringUtils.isNotEmpty(processDefId)) {
            // Bound as a parameter in the SQL that is run.
            query.whereIn("processdefinitions.processdefinitionid", Arrays.asList(processDefId));
        }

        // Shown columns get the aliases c0, c1, ... in this sorted order.
        Collections.sort(fields, new AdvanceVariableListComp());
        Map<String, Integer> variableTypes = null;
        for (AdvanceVariableForm field : fields) {
            String name = field.getName();
            // Switches and settings are handled above or are no columns. A field with no name is
            // skipped.
            if (name == null || NOT_SEARCHED.contains(name) || ONLY_ACTIVE_TASK.equals(name)
                    || ONLY_LOGGED_USER_TASK.equals(name) || PROCESS_DEFINITION.equals(name)) {
                continue;
            }
            boolean shown = isOn(field, false);
            // A field with only value2, an upper bound, is still searched.
            boolean searched = StringUtils.isNotEmpty(field.getValue()) || StringUtils.isNotEmpty(field.getValue2());
            if (!shown && !searched) {
                continue;
            }
            boolean upperCase = ON.equalsIgnoreCase(field.getUpperCase());
            String column;
            if (PROCESS_FIELDS.containsKey(name)) {
                column = PROCESS_FIELDS.get(name);
            } else if (TASK_FIELDS.containsKey(name)) {
                query.joinTasks(onlyActiveTask);
                // taskUser reads the assignee when assignments are joined, otherwise the
                // activity's resource.
                column = TASK_USER.equals(name) ? query.taskUserColumn() : TASK_FIELDS.get(name);
            } else if (PROCESS_DEADLINE.equals(name)) {
                column = deadline("processes.state", "processes.laststatetime", "processes.limittime");
            } else if (TASK_DEADLINE.equals(name)) {
                // Deadlines are left-joined, so tasks without one stay in the results with a null
                // deadline.
                query.joinTasks(onlyActiveTask);
                query.joinDeadlines();
                column = deadline("activities.state", "activities.laststatetime", "deadlines.timelimit");
            } else {
                // Variables live in the definition's index table. Without procDefId the field is
                // skipped, not rejected.
                if (StringUtils.isEmpty(processDefId)) {
                    log.warn("Variable " + name + " not searched: no process definition chosen");
                    continue;
                }
                // The table is joined once, on the first variable field; later fields reuse its
                // column types.
                if (variableTypes == null) {
                    variableTypes = query.joinVariables(processDefId);
                }
                column = query.variableTable + "." + name;
                // Column types are keyed in lower case, as the database may keep names in either
                // case.
                Integer type = variableTypes.get(name.toLowerCase());
                if (type == null) {
                    // The name goes into the SQL as it stands, so only a column of the index table
                    // is accepted.
                    throw new IllegalArgumentException("No variable " + name + " in " + query.variableTable);
                }
                if (searched) {
                    query.where = variableCondition(query.where, column, type, field, upperCase, exactSearch);
                }
                if (shown) {
                    // Date and timestamp columns are shown formatted as dates; other types as
                    // their text.
                    query.show(field, column, isTime(type) ? ColumnKind.TIMESTAMP : ColumnKind.TEXT);
                }
                // Skips the handling below, which is for built-in fields.
                continue;
            }
            if (searched) {
                query.where = condition(query.where, name, column, field, upperCase, exactSearch);
            }
            if (shown) {
                // Built-in time columns hold milliseconds since the epoch, shown as dates.
                query.show(field, column, TIME_FIELDS.contains(name) ? ColumnKind.MILLISECONDS : ColumnKind.TEXT);
            }
        }
        if (checkRights) {
            rightsCondition(query, userName);
        }
        return query;
    }

    /**
     * Reads the rows of the query from offset, at most limit of them (limit 0: all). sql holds the
     * query's SQL text ({@link SearchQuery#toSql()}), which is run in its bound form.
     */
    protected static ArrayList<AdvanceSearchResult> read(SearchQuery query, String sql, int limit, int offset) {
        return TransactionWrapper.get().doInJdbcConnection(connection -> {
            ArrayList<AdvanceSearchResult> results = new ArrayList<>();
            // sql wraps toSql(), so replacing that text with the bound form keeps the wrapping and
            // the ORDER BY; sql must contain toSql() unchanged. The parameters follow the order of
            // the whereIn calls, which is the order of the "?" marks.
            try (PreparedStatement statement = connection.prepareStatement(sql.replace(query.toSql(), query.toSql(true)))) {
                for (int i = 0; i < query.parameters.size(); i++) {
                    statement.setString(i + 1, query.parameters.get(i));
                }
                if (limit > 0) {
                    // The database returns at most offset + limit rows, and the first offset rows
                    // are skipped below. With offset 20 and limit 10, 30 rows are read and rows 21
                    // to 30 kept.
                    statement.setMaxRows(offset + limit);
                }
                try (ResultSet rs = statement.executeQuery()) {
                    int row = 0;
                    while (rs.next()) {
                        if (row++ < offset) {
                            continue;
                        }
                        results.add(query.toResult(rs));
                    }
                }
            }
            return results;
        });
    }

    protected static boolean isOn(AdvanceVariableForm field, boolean byValue) {
        if (field == null) {
            return false;
        }
        // With byValue the switch is on by its value; otherwise by its active flag, meaning the
        // field is shown.
        return ON.equalsIgnoreCase(byValue ? field.getValue() : field.getActive());
    }

    /** Milliseconds past the limit: until now while open, until the last change once closed. */
    private static String deadline(String state, String lastStateTime, String limit) {
        // Open while the state key is below FIRST_CLOSED_STATE. The result is negative while the
        // limit is still ahead.
        return "(CASE WHEN " + state + " < " + FIRST_CLOSED_STATE + " THEN "
                + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + " - " + limit
                + " ELSE " + lastStateTime + " - " + limit + " END)";
    }

    private static String condition(String where, String name, String column, AdvanceVariableForm field,
            boolean upperCase, boolean exactSearch) {
        String value = field.getValue();
        String value2 = field.getValue2();
        if (TIME_FIELDS.contains(name)) {
            // Times are stored as milliseconds, so the typed dates are converted. An upper bound
            // given as a date only reaches the end of that day.
            return DBUtils.creatWhere2NumericValuesStatement(where, column, millis(value, false), millis(value2, true));
        } else if (PROCESS_DEADLINE.equals(name) || TASK_DEADLINE.equals(name)) {
            return DBUtils.creatWhere2DeadlineValuesStatement(where, column, value, value2);
        } else if (STATE_FIELDS.contains(name)) {
            // "open" finds every open state, "open.running" that state only
            return DBUtils.createWhereStatement(where, column, StringUtils.isEmpty(value) ? value : value + "*",
                    false, false, false);
        }
        return DBUtils.createWhereStatement(where, column, value, upperCase, exactSearch, false);
    }

    private static String variableCondition(String where, String column, int type, AdvanceVariableForm field,
            boolean upperCase, boolean exactSearch) {
        String value = field.getValue();
        String value2 = field.getValue2();
        switch (type) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DBUtils.creatWhere2NumericValuesStatement(where, column, value, value2);
            case Types.BOOLEAN:
            case Types.BIT:
                // With no value2, both bounds are the value, so a single value finds that value
                // only.
                return DBUtils.createWhere2BooleanValuesStatement(where, column, value,
                        StringUtils.isEmpty(value2) ? value : value2);
            case Types.DATE:
            case Types.TIMESTAMP:
                return DBUtils.creatWhere2DateValuesStatement(where, column, value, value2);
            default:
                // A second value makes a text column a range, compared as dates.
                if (StringUtils.isNotEmpty(value2)) {
                    return DBUtils.creatWhere2DateValuesStatement(where, column, value, value2);
                }
                return DBUtils.createWhereStatement(where, column, value, upperCase, exactSearch, false);
        }
    }

    private static boolean isTime(int type) {
        return type == Types.DATE || type == Types.TIMESTAMP;
    }

    /**
     * A date typed in the form as milliseconds; a date without time as upper bound takes in the
     * whole day.
     */
    private static String millis(String date, boolean upperBound) {
        // Blank means no bound, passed on as null.
        if (StringUtils.isBlank(date)) {
            return null;
        }
        for (String format : DATE_INPUT_FORMATS) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            // Not lenient, so a month 13 fails instead of rolling into the next year.
            dateFormat.setLenient(false);
            try {
                Date parsed = dateFormat.parse(date.trim());
                // parse needs only a leading match, so "yyyy-MM-dd" would also read a text with a
                // time after it. The length check accepts a format only when it covers the whole
                // text, which also rejects one-digit months and days.
                if (date.trim().length() == format.length()) {
                    // Only an upper bound given as a date only is widened: midnight plus
                    // 86,399,999 ms is 23:59:59.999.
                    boolean wholeDay = upperBound && format.length() == "yyyy-MM-dd".length();
                    return String.valueOf(parsed.getTime() + (wholeDay ? END_OF_DAY : 0));
                }
            } catch (ParseException e) {
                // next format
            }
        }
        // Text that no format reads whole fails the search.
        throw new IllegalArgumentException("Not a date: " + date);
    }

    /**
     * Restricts the search to the process definitions the user may view, unless the user holds
     * the right to the whole system.
     */
    private static void rightsCondition(SearchQuery query, String userName) {
        // Holding the system right skips the checks per definition.
        if (Authorization.CheckRight(RightTreeBuilder.builder().system().build(), userName, false) == Authorization.GRANTED) {
            return;
        }
        List<String> accessible = TransactionWrapper.get().doInJdbcConnection(connection -> {
            List<String> processDefIds = new ArrayList<>();
            try (Statement statement = connection.createStatement();
                    ResultSet rs = statement.executeQuery("SELECT DISTINCT processdefinitionid FROM processdefinitions")) {
                while (rs.next()) {
                    String processDefId = rs.getString(1);
                    String right = RightTreeBuilder.builder().system().workflow().processes().view().custom(processDefId).build();
                    // Any result above NOT_GRANTED counts as viewable.
                    if (Authorization.CheckRight(right, userName, false, connection) > Authorization.NOT_GRANTED) {
                        processDefIds.add(processDefId);
                    }
                }
            }
            return processDefIds;
        });
        if (accessible.isEmpty()) {
            // With no viewable definition, a condition no row meets finds nothing. An empty IN
            // list would not be valid SQL.
            query.where += " and 1 = 0 ";
        } else {
            query.whereIn("processdefinitions.processdefinitionid", accessible);
        }
    }

    /** How a shown column's value is displayed. */
    protected enum ColumnKind {
        TEXT, MILLISECONDS, TIMESTAMP
    }

    /**
     * The parts of the search query: the columns shown (besides the process, its definition and
     * name, and the task when tasks are joined), the tables joined and the conditions.
     */
    protected static class SearchQuery {

        /**
         * The three lists run in parallel: entry i of each is the field, column and kind behind
         * alias c<i>.
         */
        private final List<AdvanceVariableForm> shownFields = new ArrayList<>();
        private final List<String> shownColumns = new ArrayList<>();
        private final List<ColumnKind> shownKinds = new ArrayList<>();
        /**
         * The name of the engine's object id column depends on the database.
         */
        private final String oid = NativeDatabase.getSharkObjectIdColumnName();
        private String from = "processes"
                + " JOIN processdefinitions ON processes.processdefinition = processdefinitions." + oid
                + " JOIN processstates ON processes.state = processstates." + oid;
        /**
         * Conditions built by DBUtils, the same in the bound and the literal SQL.
         */
        private String where = "";
        /**
         * Conditions on values bound as parameters: with a "?" for each value as the search runs
         * them, with the values as literals in the SQL text handed out (vQuery, the view query).
         */
        private String boundWhere = "";
        private String literalWhere = "";
        /**
         * The values for the "?" marks of boundWhere, in order.
         */
        private final List<String> parameters = new ArrayList<>();
        private boolean tasks;
        private boolean assignments;
        private boolean deadlines;
        private String variableTable;

        /**
         * Each table is joined once, and the assignments join may come after the activities join.
         */
        void joinTasks(boolean onlyAssigned) {
            if (!tasks) {
                from += " JOIN activities ON activities.processid = processes.id"
                        + " JOIN activitystates ON activities.state = activitystates." + oid;
                tasks = true;
            }
            if (onlyAssigned && !assignments) {
                from += " JOIN assignmentstable ON assignmentstable.activityid = activities.id";
                assignments = true;
            }
        }

        String taskUserColumn() {
            return assignments ? "assignmentstable.resourceid" : "activities.resourceid";
        }

        void whereIn(String column, List<String> values) {
            // An empty list would give "in ()"; the callers shown pass at least one value.
            boundWhere += " and " + column + " in (" + StringUtils.repeat("?", ", ", values.size()) + ") ";
            literalWhere += " and " + column + " in (" + values.stream()
                    .map(value -> "'" + StringUtils.replace(value, "'", "''") + "'").collect(Collectors.joining(", ")) + ") ";
            parameters.addAll(values);
        }

        void joinDeadlines() {
            if (!deadlines) {
                from += " LEFT JOIN deadlines ON deadlines.activity = activities." + oid;
                deadlines = true;
            }
        }

        /**
         * Joins the variable index table of the process definition and gives the JDBC types of
         * its columns, by column name in lower case.
         */
        Map<String, Integer> joinVariables(String processDefId) {
            // The id becomes part of a table name, so only word characters are accepted.
            if (!processDefId.matches("\\w+")) {
                throw new IllegalArgumentException("Not a process definition id: " + processDefId);
            }
            variableTable = DBUtils.getProcessTypesTable(processDefId);
            from += " LEFT JOIN " + variableTable + " ON " + variableTable + ".processid = processes.id";
            // Column types come from the database metadata, not from the XPDL.
            return TransactionWrapper.get().doInJdbcConnection(connection -> columnTypes(connection, variableTable));
        }

        private static Map<String, Integer> columnTypes(Connection connection, String table) throws SQLException {
            Map<String, Integer> types = new HashMap<>();
            DatabaseMetaData metaData = connection.getMetaData();
            // Tried as given and in lower case, since databases differ in how they store unquoted
            // names. Columns found under both are merged.
            for (String name : new String[] { table, table.toLowerCase() }) {
                try (ResultSet columns = metaData.getColumns(null, null, name, null)) {
                    while (columns.next()) {
                        types.put(columns.getString("COLUMN_NAME").toLowerCase(), columns.getInt("DATA_TYPE"));
                    }
                }
            }
            return types;
        }

        void show(AdvanceVariableForm field, String column, ColumnKind kind) {
            shownFields.add(field);
            shownColumns.add(column);
            shownKinds.add(kind);
        }

        /**
         * The aliases stand in for shown columns, which may be expressions such as the deadline
         * CASE.
         */
        String alias(int index) {
            return "c" + index;
        }

        String toSql() {
            return toSql(false);
        }

        /** With bound, the conditions on values bound as parameters have a "?" for each value. */
        String toSql(boolean bound) {
            // DISTINCT stops the joins, e.g. several assignees of a task, from repeating a process
            // or task.
            StringBuilder select = new StringBuilder("SELECT DISTINCT processes.id AS ").append(PROCESS_ID)
                    .append(", processdefinitions.processdefinitionid AS ").append(PROCESS_DEF_ID)
                    .append(", processes.name AS ").append(PROCESS_NAME);
            if (tasks) {
                select.append(", activities.id AS ").append(ACTIVITY_ID);
            }
            for (int i = 0; i < shownColumns.size(); i++) {
                select.append(", ").append(shownColumns.get(i)).append(" AS ").append(alias(i));
            }
            select.append(" FROM ").append(from);
            String conditions = where + (bound ? boundWhere : literalWhere);
            if (!conditions.isEmpty()) {
                // "1 = 1" lets every condition start with " and ".
                select.append(" WHERE 1 = 1").append(conditions);
            }
            return select.toString();
        }

        String toViewSql(Map<String, String> columns) {
            StringBuilder select = new StringBuilder("SELECT ").append(PROCESS_ID).append(", ").append(PROCESS_DEF_ID);
            if (tasks) {
                select.append(", ").append(ACTIVITY_ID);
            }
            for (int i = 0; i < shownFields.size(); i++) {
                String name = shownFields.get(i).getName().toLowerCase();
                // A name shown twice is selected once, under the first field's label. Names
                // already in columns, including any the caller put there, are not selected again.
                if (!columns.containsKey(name)) {
                    columns.put(name, shownFields.get(i).getViewname());
                    select.append(", ").append(alias(i)).append(" AS ").append(name);
                }
            }
            // procname is selected unless a shown field already uses that name, which would repeat
            // the column.
            if (!columns.containsKey(PROCESS_NAME)) {
                select.append(", ").append(PROCESS_NAME);
            }
            // The literal form, because the view query is handed out as text.
            return select.append(" FROM (").append(toSql()).append(") found").toString();
        }

        String countSql() {
            // Counts the rows of the same query, so the count matches the rows read when no limit
            // is set.
            return "SELECT count(*) AS count FROM (" + toSql() + ") counted";
        }

        /**
         * ORDER BY the field named, then (with bSortResults) by the sort orders of the fields
         * shown; the process and task ids keep the order of equal rows.
         */
        String orderBy(int iSortOrderType, String sortColumnName, boolean bSortResults) {
            List<String> order = requestedOrder(iSortOrderType, sortColumnName, bSortResults);
            // The ids come last so that the order is total and paging by offset is stable.
            order.add(PROCESS_ID);
            if (tasks) {
                order.add(ACTIVITY_ID);
            }
            return " ORDER BY " + StringUtils.join(order, ", ");
        }

        /**
         * The orders asked for: by the field named (iSortOrderType 1 descending, 2 ascending),
         * then with bSortResults by the sort orders of the fields shown.
         */
        List<String> requestedOrder(int iSortOrderType, String sortColumnName, boolean bSortResults) {
            List<String> order = new ArrayList<>();
            if (iSortOrderType == 1 || iSortOrderType == 2) {
                // Only procname or a shown field can be ordered by, as only those have aliases in
                // the outer query.
                String column = aliasOf(sortColumnName);
                if (column == null) {
                    log.warn("Results not ordered by " + sortColumnName + ": not a field shown");
                } else {
                    order.add(column + (iSortOrderType == 1 ? " DESC" : " ASC"));
                }
            }
            if (bSortResults) {
                for (int i = 0; i < shownFields.size(); i++) {
                    String sortType = shownFields.get(i).getSortType();
                    if ("ASC".equalsIgnoreCase(sortType) || "DESC".equalsIgnoreCase(sortType)) {
                        // Other sort types, and a null one, are ignored.
                        order.add(alias(i) + " " + sortType.toUpperCase());
                    }
                }
            }
            return order;
        }

        private String aliasOf(String name) {
            if (PROCESS_NAME.equalsIgnoreCase(name)) {
                return PROCESS_NAME;
            }
            for (int i = 0; i < shownFields.size(); i++) {
                // Matched by the exact name, case included, unlike procname.
                if (shownFields.get(i).getName().equals(name)) {
                    return alias(i);
                }
            }
            return null;
        }

        AdvanceSearchResult toResult(ResultSet rs) throws SQLException {
            AdvanceSearchResult result = new AdvanceSearchResult();
            result.setProcessId(rs.getString(PROCESS_ID));
            result.setProcessDefId(rs.getString(PROCESS_DEF_ID));
            if (tasks) {
                result.setActivityId(rs.getString(ACTIVITY_ID));
            }
            for (int i = 0; i < shownFields.size(); i++) {
                AdvanceVariableForm field = shownFields.get(i);
                AdvanceVariableForm variable = new AdvanceVariableForm();
                variable.setName(field.getName());
                variable.setViewname(field.getViewname());
                variable.setPosition(field.getPosition());
                variable.setActive(ON);
                // Values are read by alias; the kind decides how each becomes text.
                variable.setValue(display(rs.getObject(alias(i)), shownKinds.get(i)));
                result.getAlVariables().add(variable);
            }
            return result;
        }

        private static String display(Object value, ColumnKind kind) {
            if (value == null) {
                return "";
            } else if (kind == ColumnKind.MILLISECONDS) {
                // Built-in times are stored as numbers of milliseconds.
                return new SimpleDateFormat(DATE_FORMAT).format(new Date(((Number) value).longValue()));
            } else if (kind == ColumnKind.TIMESTAMP && value instanceof Date) {
                // A timestamp column that the driver does not return as a Date is shown as its
                // text.
                return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
            }
            return value.toString();
        }
    }
}
