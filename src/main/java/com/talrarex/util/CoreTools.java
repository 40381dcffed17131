/*
 * Static helpers that write and read workflow tables: the accepted time of an activity, one row
 * per process in a variable table named from its process definition, and one row per document in a
 * per-class index table whose columns are named after index ids. Database work goes through the
 * shared transaction wrapper as a Hibernate session, a Shark transaction or a plain JDBC
 * connection; the overloads that take a Shark transaction or a session are for callers already
 * inside one. Text is converted to column types by toColumnValue for variable tables and by
 * bindIndexValue for index tables, and both fall back to parseDate for dates.
 * synchronizeArchiveAndProcessVariable carries changed process variables into index tables through
 * index-to-variable mappings stored on actions. The marker and parsing helpers at the end build
 * typed default values for new processes and typed values from form text.
 */
package com.talrarex.util;

import com.talrarex.database.ActionTable;
import com.talrarex.database.ActivatedTimeTable;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapper.HibernateCallable;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared logic behind the database, tools, user and activity helpers: accepted times, the
 * process-variable index tables (pm_idx_&lt;procDefId&gt;), the document index tables
 * (pm_idx000&lt;docClassId&gt;), saved views, default values and date markers, and plain value
 * conversions.
 */
public class CoreTools {

    /**
     * The methods that return false or -1 on failure log the caught exception here instead of
     * rethrowing it.
     */
    private static final Logger log = LoggerFactory.getLogger(CoreTools.class);

    /**
     * parseDate tries these formats in this order, most detailed first, so text with seconds is
     * read whole and shorter text falls through to the next format; TIMEFORMAT is only used to
     * print the current time.
     */
    private static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATETIMEFORMAT = "yyyy-MM-dd HH:mm";
    private static final String ONLYDATEFORMAT = "yyyy-MM-dd";
    private static final String TIMEFORMAT = "HH:mm:ss";

    /**
     * An index column is the column prefix plus the index id, and an index table is the table
     * prefix plus the class id, so index 7 of class 12 lives in column idx0007 of table
     * pm_idx00012.
     */
    private static final String INDEX_COLUMN_PREFIX = "idx000";
    private static final String INDEX_TABLE_PREFIX = "pm_idx000";
    /**
     * The process variable holding the file ids of the process's documents as comma-separated
     * text.
     */
    private static final String DOCUMENT_IDS_VARIABLE = "DocIds";

    /** Date markers: &lt;CURRENTDATE&gt;, optionally shifted, e.g. &lt;CURRENTDATE-2d&gt; (h, d, w, m, y). */
    private static final Pattern DATE_MARKER = Pattern.compile("<CURRENTDATE(?:([+-])(\\d+)([hdwmyHDWMY]))?>");

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private CoreTools() {
    }

    // ---------------------------------------------------------------- accepted time

    /**
     * Records now as the time the activity was accepted. An existing record is moved to now only
     * with bUpdateExist.
     *
     * @return whether the record was written (or was there and left as it was)
     */
    public static boolean SaveAcceptedTime(String sActivityId, boolean bUpdateExist) {
        // Any runtime failure inside the wrapper is logged and gives false instead of being
        // thrown.
        try {
            return TransactionWrapper.get().doInHibernateTransaction(session -> {
                // setMaxResults(1) keeps uniqueResult from throwing when several rows share the
                // activity id; one of those rows is then the one considered.
                ActivatedTimeTable existing = (ActivatedTimeTable) session
                        .createQuery("from ActivatedTimeTable where activityId = :activityId")
                        .setString("activityId", sActivityId)
                        .setMaxResults(1)
                        .uniqueResult();
                if (existing == null) {
                    ActivatedTimeTable accepted = new ActivatedTimeTable();
                    accepted.setActivityId(sActivityId);
                    // The time is stored as milliseconds since the epoch.
                    accepted.setActivatedTime(System.currentTimeMillis());
                    session.save(accepted);
                } else if (bUpdateExist) {
                    // existing is attached to the session, so Hibernate's dirty checking writes
                    // the new time without a save call.
                    existing.setActivatedTime(System.currentTimeMillis());
                }
                // Also true when a record existed and bUpdateExist was false, because an accepted
                // time is then already recorded.
                return true;
            });
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    // ---------------------------------------------------------------- process variable index tables

    /** Writes the variables of the activity's process, in a transaction of its own. */
    public static boolean SaveVariableValuesToDB(HttpServletRequest request, WfActivity currentActivity,
            Map processContextMap) throws Exception {
        // The wrapper opens the Shark transaction and passes it to the overload below.
        return TransactionWrapper.get().doInSharkTransaction(
                transaction -> SaveVariableValuesToDB(transaction, request, currentActivity, processContextMap));
    }

    /** Writes the variables of the activity's process into its definition's index table. */
    public static boolean SaveVariableValuesToDB(SharkTransaction ti, HttpServletRequest request,
            WfActivity currentActivity, Map processContextMap) throws Exception {
        // container gives the process that owns the activity; its package is needed in case the
        // index table has to be created.
        WfProcess process = currentActivity.container(ti);
        Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(ti, process);
        return SaveVariableValuesToDB(ti, pack, process, processContextMap);
    }

    /**
     * Writes the process's row of its definition's index table (made first when missing): the
     * process's current variables, with the values of processContextMap over them. Variables
     * without a column are left out.
     */
    @SuppressWarnings("unchecked")
    public static boolean SaveVariableValuesToDB(SharkTransaction ti, Package pack, WfProcess wfProcess,
            Map processContextMap) throws Exception {
        if (wfProcess == null) {
            return false;
        }
        String processId = wfProcess.key();
        String processDefId = SharkFunctions.getProcessDefId(ti, processId);
        String table = DBUtils.getProcessTypesTable(processDefId);
        // The table is created from the package's definition only when it is missing; if creation
        // fails the method returns false and writes nothing.
        if (!HibernateUtil.tableExists(table) && !DBUtils.createIndecesTable(pack, processDefId, table)) {
            return false;
        }
        // Copied so the process's own context map is not changed; entries of processContextMap
        // replace process values of the same name, so a form value for amount wins over the stored
        // one.
        Map<Object, Object> values = new HashMap<>(wfProcess.process_context(ti));
        if (processContextMap != null) {
            values.putAll(processContextMap);
        }
        return TransactionWrapper.get().doInJdbcConnection(connection -> {
            // The table's columns decide which variables are written; keys are matched in lower
            // case, so a variable Amount goes to the column amount.
            Map<String, Integer> columns = columnTypes(connection, table);
            List<String> names = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            for (Map.Entry<Object, Object> value : values.entrySet()) {
                String name = String.valueOf(value.getKey()).toLowerCase();
                // processid is left out because it is the row key and is bound separately below;
                // variables without a column are skipped silently.
                if (columns.containsKey(name) && !"processid".equals(name)) {
                    names.add(name);
                    // names and params grow together, so the i-th name always pairs with the i-th
                    // value whatever order the HashMap yields.
                    params.add(toColumnValue(value.getValue(), columns.get(name)));
                }
            }
            boolean exists;
            // Looks for the row first to choose between UPDATE and INSERT; the check and the write
            // use the same connection.
            try (PreparedStatement st = connection.prepareStatement("SELECT 1 FROM " + table + " WHERE processid = ?")) {
                st.setString(1, processId);
                try (ResultSet rs = st.executeQuery()) {
                    exists = rs.next();
                }
            }
            String sql;
            if (exists) {
                // An existing row with nothing to change needs no statement; a new row is still
                // inserted, with only its processid.
                if (names.isEmpty()) {
                    return true;
                }
                // For example names [amount, note] give UPDATE t SET amount = ?, note = ? WHERE
                // processid = ?; the last mark is bound after the value loop.
                sql = "UPDATE " + table + " SET " + String.join(" = ?, ", names) + " = ? WHERE processid = ?";
            } else {
                // One mark for processid plus one per variable; processid is then put first in
                // both lists so names, marks and values line up, e.g. two variables give
                // (processid, amount, note) VALUES (?, ?, ?).
                StringBuilder marks = new StringBuilder("?");
                for (int i = 0; i < names.size(); i++) {
                    marks.append(", ?");
                }
                names.add(0, "processid");
                params.add(0, processId);
                sql = "INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES (" + marks + ")";
            }
            try (PreparedStatement st = connection.prepareStatement(sql)) {
                int i = 1;
                for (Object param : params) {
                    st.setObject(i++, param);
                }
                // Only the UPDATE has the trailing WHERE mark; i already points past the SET
                // values.
                if (exists) {
                    st.setString(i, processId);
                }
                st.executeUpdate();
            }
            return true;
        });
    }

    /**
     * Maps each column name, in lower case, to its java.sql.Types code. The table name is
     * lowercased for the metadata lookup, so columns are found only when the database reports the
     * name in lower case; an empty map leaves only processid to write.
     */
    private static Map<String, Integer> columnTypes(Connection connection, String table) throws SQLException {
        Map<String, Integer> columns = new HashMap<>();
        DatabaseMetaData metaData = connection.getMetaData();
        try (ResultSet rs = metaData.getColumns(null, null, table.toLowerCase(), null)) {
            while (rs.next()) {
                columns.put(rs.getString("COLUMN_NAME").toLowerCase(), rs.getInt("DATA_TYPE"));
            }
        }
        return columns;
    }

    /** The value as the column of the JDBC type stores it; blank text is null outside text columns. */
    private static Object toColumnValue(Object value, int sqlType) {
        // A null value stays null for every column type.
        if (value == null) {
            return null;
        }
        // A Date gets no text, so it never counts as blank and is handled by the column type
        // below.
        String text = value instanceof Date ? null : value.toString();
        boolean blank = text != null && StringUtils.isBlank(text);
        switch (sqlType) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                // Whole-number columns: numbers are narrowed with longValue and text is trimmed
                // and parsed, so " 42 " becomes 42; text that is not a whole number throws
                // NumberFormatException.
                return blank ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text.trim());
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
            case Types.NUMERIC:
            case Types.DECIMAL:
                // A comma is read as the decimal point, so "3,5" becomes 3.5; numbers are widened
                // to double.
                return blank ? null : value instanceof Number ? ((Number) value).doubleValue()
                        : Double.valueOf(text.trim().replace(',', '.'));
            case Types.BOOLEAN:
            case Types.BIT:
                // Boolean.valueOf gives true only for "true" in any case; any other non-blank text
                // stores false.
                return blank ? null : value instanceof Boolean ? value : Boolean.valueOf(text.trim());
            case Types.DATE:
            case Types.TIMESTAMP:
                // Dates and epoch-millisecond numbers become timestamps directly; text goes
                // through parseDate, which throws IllegalArgumentException when no format fits.
                if (value instanceof Date) {
                    return new Timestamp(((Date) value).getTime());
                }
                if (value instanceof Number) {
                    return new Timestamp(((Number) value).longValue());
                }
                return blank ? null : new Timestamp(parseDate(text.trim()).getTime());
            default:
                // Any other column type, text included, gets the value's text; a Date is written
                // as "yyyy-MM-dd HH:mm:ss".
                return value instanceof Date ? new SimpleDateFormat(DATEFORMAT).format((Date) value) : text;
        }
    }

    /**
     * Strict parsing makes out-of-range fields such as month 13 fail instead of rolling over.
     * SimpleDateFormat.parse reads a leading part of the text and ignores the rest, so text with
     * hours and minutes but no seconds fails the first format and is read by the second, and a
     * bare date is read by the third.
     */
    private static Date parseDate(String text) {
        for (String format : new String[] { DATEFORMAT, DATETIMEFORMAT, ONLYDATEFORMAT }) {
            try {
                // A new formatter on each try, since SimpleDateFormat is not thread-safe and this
                // static method may run on several threads.
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                sdf.setLenient(false);
                return sdf.parse(text);
            } catch (ParseException e) {
                // the next format
            }
        }
        // Reached only when all three formats fail.
        throw new IllegalArgumentException("Not a date: " + text);
    }

    // ---------------------------------------------------------------- document index tables

    /**
     * Sets the indexes of the file's document in the class's table: hmIndecies maps index ids to
     * values; other keys and indexes of other classes are left out. FileSaver adds the document's
     * row with the file, so that row is updated; a file without one gets its row here.
     *
     * @return the document's id (its row's id)
     */
    public static long SaveIndeciesToDB(SharkTransaction sharkTransaction, HashMap<String, Object> hmIndecies,
            DocClassTable docClassTable, long fileId) throws Exception {
        Long docClassId = docClassTable.getId();
        String table = INDEX_TABLE_PREFIX + docClassId;
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            // The lowest id wins when several rows point at the same file, which is the same row
            // GetDocumentByFileId reads.
            Long id = (Long) session.createSQLQuery("SELECT min(id) AS id FROM " + table + " WHERE fileid = :fileid")
                    .addScalar("id", StandardBasicTypes.LONG)
                    .setLong("fileid", fileId)
                    .uniqueResult();
            if (id == null) {
                // RETURNING id hands back the generated id in the same statement; it is read as a
                // Number so any integral id type works.
                id = ((Number) session.createSQLQuery("INSERT INTO " + table + " (fileid) VALUES (:fileid) RETURNING id")
                        .setLong("fileid", fileId)
                        .uniqueResult()).longValue();
            }
            // The indexes are set in the same session, so a new row and its values commit
            // together; keys that are not index ids of this class are ignored.
            updateIndexes(session, docClassId, id, hmIndecies);
            return id;
        });
    }

    /** Sets the indexes (index id → value) of the document of the class. */
    public static boolean UpdateIndeciesToDB(HashMap<String, Object> hmIndecies, String sDocClassId, String sDocumentId) {
        // Non-numeric class or document ids throw NumberFormatException, a runtime exception, so
        // they are logged and give false like database failures.
        try {
            return TransactionWrapper.get().doInHibernateTransaction(
                    session -> updateIndexes(session, Long.valueOf(sDocClassId), Long.valueOf(sDocumentId), hmIndecies) > 0);
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /** @return the rows updated; 0 also when no key names an index of the class */
    @SuppressWarnings("unchecked")
    private static int updateIndexes(Session session, Long docClassId, long documentId, Map<String, Object> values) {
        // Only the class's own indexes are considered, so each key must be an index id as text,
        // e.g. "7"; values under other keys are dropped.
        List<IndexTable> indexes = session.createQuery("from IndexTable where docclassId = :docclassId")
                .setLong("docclassId", docClassId)
                .list();
        List<String> assignments = new ArrayList<>();
        Map<String, Object[]> params = new LinkedHashMap<>();
        for (IndexTable index : indexes) {
            String key = index.getId().toString();
            if (values.containsKey(key)) {
                // Each index becomes column = named parameter, e.g. index 7 gives idx0007 = :v7;
                // the index type is kept next to the value to choose the binding below.
                assignments.add(INDEX_COLUMN_PREFIX + key + " = :v" + key);
                params.put("v" + key, new Object[] { index.getIndexType(), values.get(key) });
            }
        }
        // With nothing to set, return before building an UPDATE with an empty SET list.
        if (assignments.isEmpty()) {
            return 0;
        }
        SQLQuery update = session.createSQLQuery("UPDATE " + INDEX_TABLE_PREFIX + docClassId + " SET "
                + String.join(", ", assignments) + " WHERE id = :id");
        for (Map.Entry<String, Object[]> param : params.entrySet()) {
            bindIndexValue(update, param.getKey(), (String) param.getValue()[0], param.getValue()[1]);
        }
        // Returns how many rows matched the id; 0 means no document row had it.
        return update.setLong("id", documentId).executeUpdate();
    }

    /**
     * Binds the value as the index type names it, compared ignoring case: integer as Long, float
     * as Double with a comma read as the decimal point, date or dateTime as Timestamp, boolean as
     * Boolean, and any other type, null included, as text. Blank text binds a typed null; "2,75"
     * for a float index binds 2.75.
     */
    private static void bindIndexValue(SQLQuery query, String name, String indexType, Object value) {
        String text = value == null || value instanceof Date ? null : value.toString();
        boolean blank = StringUtils.isBlank(text);
        if ("integer".equalsIgnoreCase(indexType)) {
            query.setParameter(name, blank ? null : Long.valueOf(text.trim()), StandardBasicTypes.LONG);
        } else if ("float".equalsIgnoreCase(indexType)) {
            query.setParameter(name, blank ? null : Double.valueOf(text.trim().replace(',', '.')), StandardBasicTypes.DOUBLE);
        } else if ("date".equalsIgnoreCase(indexType) || "dateTime".equalsIgnoreCase(indexType)) {
            // Date values and epoch-millisecond numbers are used as they are; text must fit one of
            // parseDate's formats.
            Date date = value instanceof Date ? (Date) value
                    : value instanceof Number ? new Date(((Number) value).longValue())
                    : blank ? null : parseDate(text.trim());
            query.setParameter(name, date == null ? null : new Timestamp(date.getTime()), StandardBasicTypes.TIMESTAMP);
        } else if ("boolean".equalsIgnoreCase(indexType)) {
            // Any non-blank text other than "true" binds false.
            query.setParameter(name, blank ? null : Boolean.valueOf(text.trim()), StandardBasicTypes.BOOLEAN);
        } else {
            query.setParameter(name, text, StandardBasicTypes.STRING);
        }
    }

    /**
     * The document of the class that holds the file, with its file's date and its index values
     * as text (dates "yyyy-MM-dd", date-times "yyyy-MM-dd HH:mm:ss"); null when there is none.
     */
    @SuppressWarnings("unchecked")
    public static DocumentData GetDocumentByFileId(String sDocClassId, String sFileId) {
        // Long.valueOf makes a non-numeric class id throw NumberFormatException before any SQL is
        // built.
        String table = INDEX_TABLE_PREFIX + Long.valueOf(sDocClassId);
        // The index list is read first, in its own transaction, and fixes both the extra scalars
        // and the order in which the row's values are read back.
        List<IndexTable> indexes = GetAllIndecies(sDocClassId);
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            SQLQuery query = session.createSQLQuery("SELECT t.id AS idxid, t.*, f.file_date FROM " + table
                    + " t JOIN pm_files f ON f.id = t.fileid WHERE t.fileid = :fileid ORDER BY t.id");
            // The order of the scalars sets the row layout: 0 document id, 1 file id, 2
            // expiration, 3 expired flag, 4 file date, then one column per index from position 5;
            // the reads below rely on it.
            query.addScalar("idxid", StandardBasicTypes.LONG)
                    .addScalar("fileid", StandardBasicTypes.LONG)
                    .addScalar("expiretion_date", StandardBasicTypes.TIMESTAMP)
                    .addScalar("expired", StandardBasicTypes.INTEGER)
                    .addScalar("file_date", StandardBasicTypes.TIMESTAMP);
            for (IndexTable index : indexes) {
                query.addScalar(INDEX_COLUMN_PREFIX + index.getId(), scalarType(index.getIndexType()));
            }
            query.setLong("fileid", Long.valueOf(sFileId));
            // ORDER BY t.id with one result picks the lowest-id row, the same row SaveIndeciesToDB
            // writes to.
            List<Object[]> rows = query.setMaxResults(1).list();
            if (rows.isEmpty()) {
                return null;
            }
            Object[] row = rows.get(0);
            SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
            SimpleDateFormat sdfsmall = new SimpleDateFormat(ONLYDATEFORMAT);
            // Root symbols and this pattern print floats with a dot, no grouping and no trailing
            // zeros, so 2.50 becomes "2.5" and 3.0 becomes "3".
            DecimalFormat decimalFormat = new DecimalFormat("0.###################", new DecimalFormatSymbols(Locale.ROOT));
            Date expiration = (Date) row[2];
            Date fileDate = (Date) row[4];
            DocumentData document = new DocumentData((Long) row[0], (Long) row[1],
                    expiration != null ? sdf.format(expiration) : "", fileDate != null ? sdf.format(fileDate) : "",
                    row[3] != null ? (Integer) row[3] : 0);
            document.setLDocClassId(Long.valueOf(sDocClassId));
            for (int i = 0; i < indexes.size(); i++) {
                IndexTable index = indexes.get(i);
                // Index i is at row position 5 + i because its scalar was added in the same list
                // order.
                Object value = row[5 + i];
                // A null index type is treated as text.
                String type = StringUtils.defaultString(index.getIndexType());
                String text;
                if (value == null) {
                    text = "";
                } else if ("float".equalsIgnoreCase(type)) {
                    text = decimalFormat.format(value);
                } else if ("date".equalsIgnoreCase(type)) {
                    // date indexes drop the time of day from their text; dateTime indexes keep it
                    // to the second.
                    text = sdfsmall.format((Date) value);
                } else if ("dateTime".equalsIgnoreCase(type)) {
                    text = sdf.format((Date) value);
                } else {
                    text = value.toString();
                }
                IndexData indexData = new IndexData(index.getId(), text);
                indexData.setName(index.getIndexName());
                document.getAlIndecies().add(indexData);
            }
            return document;
        });
    }

    /**
     * Uses the same type mapping as bindIndexValue, so values read back keep the type they were
     * written with; unknown or null types are read as text.
     */
    private static org.hibernate.type.Type scalarType(String indexType) {
        if ("float".equalsIgnoreCase(indexType)) {
            return StandardBasicTypes.DOUBLE;
        } else if ("integer".equalsIgnoreCase(indexType)) {
            return StandardBasicTypes.LONG;
        } else if ("date".equalsIgnoreCase(indexType) || "dateTime".equalsIgnoreCase(indexType)) {
            return StandardBasicTypes.TIMESTAMP;
        } else if ("boolean".equalsIgnoreCase(indexType)) {
            return StandardBasicTypes.BOOLEAN;
        }
        return StandardBasicTypes.STRING;
    }

    /** The indexes of the document class, in their order. */
    @SuppressWarnings("unchecked")
    public static ArrayList GetAllIndecies(String docClassId) {
        // Sorted by indexOrderId with id breaking ties, so indexes with equal order still come in
        // one fixed sequence.
        return TransactionWrapper.get().doInHibernateTransaction((HibernateCallable<ArrayList<IndexTable>>) session -> new ArrayList<IndexTable>(session
                .createQuery("from IndexTable where docclassId = :docclassId order by indexOrderId, id")
                .setLong("docclassId", Long.valueOf(docClassId))
                .list()));
    }

    /**
     * Null when no index has the id; a non-numeric id throws NumberFormatException.
     */
    public static IndexTable getIndex(String id) {
        return TransactionWrapper.get().doInHibernateTransaction(
                session -> (IndexTable) session.get(IndexTable.class, Long.valueOf(id)));
    }

    /** The actions of the document class, in the order they were added. */
    @SuppressWarnings("unchecked")
    public static ArrayList<ActionTable> GetAllActions(String docClassId) {
        return TransactionWrapper.get().doInHibernateTransaction((HibernateCallable<ArrayList<ActionTable>>) session -> new ArrayList<ActionTable>(session
                .createQuery("from ActionTable where docclassId = :docclassId order by id")
                .setLong("docclassId", Long.valueOf(docClassId))
                .list()));
    }

    /**
     * Copies changed process variables to the indexes of the process's documents (the file ids in
     * its variable DocIds): for each document, the class's "synchronizeIndecies" actions of the
     * process's definition map indexes to variables ("indexId=variableId" joined by '&amp;'); only
     * variables in hmVariable are copied.
     */
    @SuppressWarnings("unchecked")
    public static void synchronizeArchiveAndProcessVariable(SharkTransaction ti, String sProcessId, String sActivityId,
            HashMap hmVariable) throws Exception {
        // With no changed variables there is nothing to copy, and the process is not even looked
        // up.
        if (hmVariable == null || hmVariable.isEmpty()) {
            return;
        }
        Map<Object, Object> context = SharkFunctions.GetProcessContext(ti, SharkFunctions.getWfProcess(ti, sProcessId));
        // A process whose DocIds variable is missing or blank has no documents, so nothing is
        // copied.
        Object docIds = context.get(DOCUMENT_IDS_VARIABLE);
        if (docIds == null || StringUtils.isBlank(docIds.toString())) {
            return;
        }
        String processDefId = SharkFunctions.getProcessDefId(ti, sProcessId);
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            // These actions tie a document class to a process definition: actionValue holds the
            // definition id and actionValue2 the index-to-variable mapping. They are loaded once
            // and reused for every file.
            List<ActionTable> actions = session
                    .createQuery("from ActionTable where actionType = 'synchronizeIndecies' and actionValue = :procDefId order by id")
                    .setString("procDefId", processDefId)
                    .list();
            // StringUtils.split drops empty parts, so "3,,5" gives "3" and "5"; parts with
            // non-digit characters after trimming, such as "x1", are skipped.
            for (String fileId : StringUtils.split(docIds.toString(), ",")) {
                if (!StringUtils.isNumeric(fileId.trim())) {
                    continue;
                }
                for (ActionTable action : actions) {
                    HashMap<String, Object> values = new HashMap<>();
                    // For example actionValue2 "5=amount&6=client" with only amount changed gives
                    // {5: the new amount}, so only idx0005 is set.
                    for (Map.Entry<String, String> pair : ((Map<String, String>) getMappingForAction(action.getActionValue2())).entrySet()) {
                        if (hmVariable.containsKey(pair.getValue())) {
                            values.put(pair.getKey(), hmVariable.get(pair.getValue()));
                        }
                    }
                    // An action none of whose variables changed makes no query.
                    if (values.isEmpty()) {
                        continue;
                    }
                    // The document row is looked up in the action's class table; a file with no
                    // row in that class is skipped, so one file can update rows in several
                    // classes.
                    Long documentId = (Long) session.createSQLQuery("SELECT min(id) AS id FROM " + INDEX_TABLE_PREFIX
                            + action.getDocclassId() + " WHERE fileid = :fileid")
                            .addScalar("id", StandardBasicTypes.LONG)
                            .setLong("fileid", Long.valueOf(fileId.trim()))
                            .uniqueResult();
                    if (documentId != null) {
                        updateIndexes(session, action.getDocclassId(), documentId, values);
                    }
                }
            }
        });
    }

    /** "a=b&amp;c=d" as a→b, c→d; parts without '=' are left out. */
    public static HashMap getMappingForAction(String sValues) {
        // Splitting on '&' drops empty parts, and a null input gives an empty map.
        HashMap<String, String> mapping = new HashMap<>();
        for (String set : StringUtils.split(StringUtils.defaultString(sValues), '&')) {
            // The limit of 2 keeps any further '=' in the value, so "a=b=c" maps a to "b=c"; a
            // repeated key keeps its last value.
            String[] pair = set.split("=", 2);
            if (pair.length > 1) {
                mapping.put(pair[0], pair[1]);
            }
        }
        return mapping;
    }

    /** "a=b&amp;c=d" as b→a, d→c. */
    @SuppressWarnings("unchecked")
    public static HashMap<String, String> getReverseMappingForAction(String mapping) {
        HashMap<String, String> reverse = new HashMap<>();
        for (Map.Entry<String, String> pair : ((Map<String, String>) getMappingForAction(mapping)).entrySet()) {
            // When two keys share a value only one of them survives, and which one depends on
            // HashMap iteration order.
            reverse.put(pair.getValue(), pair.getKey());
        }
        return reverse;
    }

    // ---------------------------------------------------------------- saved views and advanced search

    @SuppressWarnings("unchecked")
    public static ArrayList<UserSearchViewTable> getAllUserSearchViews() {
        // Every saved view of every user, ordered by name.
        return TransactionWrapper.get().doInHibernateTransaction((HibernateCallable<ArrayList<UserSearchViewTable>>) session -> new ArrayList<UserSearchViewTable>(
                session.createQuery("from UserSearchViewTable order by viewName").list()));
    }

    /** The user's own views of the source type, by name. */
    @SuppressWarnings("unchecked")
    public static ArrayList getAllUserSearchViewsForUserWithType(String sUserName, String sType) {
        return TransactionWrapper.get().doInHibernateTransaction((HibernateCallable<ArrayList<UserSearchViewTable>>) session -> new ArrayList<UserSearchViewTable>(session
                .createQuery("from UserSearchViewTable where userName = :userName and source = :source order by viewName")
                .setString("userName", sUserName)
                .setString("source", sType)
                .list()));
    }

    /** The user's own views and those shared with the user or with one of the user's groups, by name. */
    @SuppressWarnings("unchecked")
    public static ArrayList getAvailableViewsForUser(String sUserName) {
        // Group names are gathered before the transaction; an unknown user leaves the list empty,
        // so only the user's own views and direct shares count.
        List<String> groups = new ArrayList<>();
        User user = ServiceFactory.getUserService().getUser(sUserName, "groups");
        if (user != null) {
            for (UserGroup group : user.getGroups()) {
                groups.add(group.getName());
            }
        }
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            // isGroup is stored as the text 'true'; null or any other value marks a share with a
            // single user. The group clause is added only when there are groups, since an empty IN
            // list is not valid.
            String shares = "select p.viewId from UserSearchViewProtectionTable p where"
                    + " ((p.isGroup is null or p.isGroup <> 'true') and p.shareUserId = :userName)"
                    + (groups.isEmpty() ? "" : " or (p.isGroup = 'true' and p.shareUserId in (:groups))");
            // The subselect covers user and group shares and the outer condition adds the views
            // the user owns; each view row is returned once even when it qualifies both ways.
            Query query = session.createQuery("from UserSearchViewTable v where v.userName = :userName or v.id in ("
                    + shares + ") order by v.viewName");
            query.setString("userName", sUserName);
            if (!groups.isEmpty()) {
                query.setParameterList("groups", groups);
            }
            return new ArrayList<UserSearchViewTable>(query.list());
        });
    }

    /**
     * Works in the caller's session; null when no view has the id, and a non-numeric id throws
     * NumberFormatException.
     */
    public static UserSearchViewTable getUserSearchView(Session hibernateSession, String id) {
        return (UserSearchViewTable) hibernateSession.get(UserSearchViewTable.class, Long.valueOf(id));
    }

    public static UserSearchViewTable getUserSearchView(String id) {
        return TransactionWrapper.get().doInHibernateTransaction((HibernateCallable<UserSearchViewTable>) session -> getUserSearchView(session, id));
    }

    /** Whether the view is shared with the user (or, with isGroup, the group). */
    public static boolean isSearchViewShareExists(String viewId, String shareUser, Boolean isGroup) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            // A null isGroup counts as a user share, the same way getAvailableViewsForUser reads
            // unflagged shares.
            String groupCondition = Boolean.TRUE.equals(isGroup) ? "isGroup = 'true'" : "(isGroup is null or isGroup <> 'true')";
            Long count = (Long) session.createQuery("select count(*) from UserSearchViewProtectionTable"
                    + " where viewId = :viewId and shareUserId = :shareUser and " + groupCondition)
                    .setLong("viewId", Long.valueOf(viewId))
                    .setString("shareUser", shareUser)
                    .uniqueResult();
            return count > 0;
        });
    }

    /** The fields of the advanced search view, in the order they were added. */
    @SuppressWarnings("unchecked")
    public static ArrayList<AdvanceSearchVariableTable> getAllAdvanceSearchVariableInView(String sViewId) {
        return TransactionWrapper.get().doInHibernateTransaction((HibernateCallable<ArrayList<AdvanceSearchVariableTable>>) session -> new ArrayList<AdvanceSearchVariableTable>(session
                .createQuery("from AdvanceSearchVariableTable where viewid = :viewid order by id")
                .setLong("viewid", Long.valueOf(sViewId))
                .list()));
    }

    public static AdvanceSearchVariableTable getAdvanceSearchVariableByNameAndViewId(String name, String viewId) {
        // When several fields of the view share the name, the one with the lowest id is returned;
        // null when there is none.
        return TransactionWrapper.get().doInHibernateTransaction(session -> (AdvanceSearchVariableTable) session
                .createQuery("from AdvanceSearchVariableTable where viewid = :viewid and name = :name order by id")
                .setLong("viewid", Long.valueOf(viewId))
                .setString("name", name)
                .setMaxResults(1)
                .uniqueResult());
    }

    /** Runs the count query of an advanced process search; -1 when it fails. */
    public static int getSizeAdavanceProcessSearch(String sCountQuery) {
        try {
            // The query text is run as given on a plain statement; the first column of the first
            // row is the count, and no rows give 0.
            return TransactionWrapper.get().doInJdbcConnection(connection -> {
                try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sCountQuery)) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            });
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            return -1;
        }
    }

    // ---------------------------------------------------------------- users and structure

    /** "First Last" of the user; the user name itself for an unknown user or one without names. */
    public static String GetRealUserName(String sUserName) {
        // A null or empty name is returned as it is, without a lookup.
        User user = StringUtils.isEmpty(sUserName) ? null : ServiceFactory.getUserService().getUser(sUserName);
        if (user == null) {
            return sUserName;
        }
        // A missing first or last name leaves no stray space, so a user with only a last name gets
        // just that name.
        String realName = (StringUtils.defaultString(user.getFirstName()) + " "
                + StringUtils.defaultString(user.getLastName())).trim();
        return realName.isEmpty() ? sUserName : realName;
    }

    /** Names of the organizational units in which the user holds a position. */
    public static ArrayList<String> getUserOUs(String username) {
        ArrayList<String> names = new ArrayList<>();
        for (OrganizationalUnit unit : userUnits(username, false)) {
            names.add(unit.getName());
        }
        return names;
    }

    /** Symbols of the organizational units in which the user holds a position. */
    public static List<String> getUserOrganizationalUnitsSymbols(String username) {
        List<String> symbols = new ArrayList<>();
        for (OrganizationalUnit unit : userUnits(username, false)) {
            symbols.add(unit.getSymbol());
        }
        return symbols;
    }

    /** Names of the units below the user's units, at any depth. */
    public static ArrayList<String> getUserSubOUs(String username) {
        ArrayList<String> names = new ArrayList<>();
        for (OrganizationalUnit unit : userUnits(username, true)) {
            names.add(unit.getName());
        }
        return names;
    }

    /** Symbols of the units below the user's units, at any depth. */
    public static List<String> getUserSubOrganizationalUnitSymbols(String username) {
        List<String> symbols = new ArrayList<>();
        for (OrganizationalUnit unit : userUnits(username, true)) {
            symbols.add(unit.getSymbol());
        }
        return symbols;
    }

    /**
     * With below false the user's own units are returned; with below true only the units under
     * them, not the user's units themselves. Units reached from two parents are kept once, in the
     * order first met, and a unit whose sub-units cannot be read is logged and skipped.
     */
    private static List<OrganizationalUnit> userUnits(String username, boolean below) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            OrganizationalUnitFinder finder = FinderFactory.getOrganizationalUnitFinder();
            List<OrganizationalUnit> units = finder.findByUserName(username);
            if (!below) {
                return units;
            }
            List<OrganizationalUnit> subUnits = new ArrayList<>();
            for (OrganizationalUnit unit : units) {
                try {
                    for (OrganizationalUnit subUnit : finder.getSubOrganizationalUnits(unit.getId())) {
                        if (!subUnits.contains(subUnit)) {
                            subUnits.add(subUnit);
                        }
                    }
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
            }
            return subUnits;
        });
    }

    // ---------------------------------------------------------------- default values and markers

    /**
     * The current time for the variable: a date for a DATETIME variable, otherwise the text
     * "HH:mm:ss".
     */
    public static Object getCurrentTime(DataField dataField) {
        // A variable without a basic type gets the text form.
        Date now = new Date();
        if ("DATETIME".equalsIgnoreCase(basicType(dataField))) {
            return now;
        }
        return new SimpleDateFormat(TIMEFORMAT).format(now);
    }

    /**
     * Null for anything that is not a DataField or lacks a type at any level, so callers can
     * compare with equalsIgnoreCase without a null check.
     */
    private static String basicType(XMLCollectionElement variable) {
        if (!(variable instanceof DataField)) {
            return null;
        }
        DataField dataField = (DataField) variable;
        if (dataField.getDataType() == null || dataField.getDataType().getDataTypes() == null
                || dataField.getDataType().getDataTypes().getBasicType() == null) {
            return null;
        }
        return dataField.getDataType().getDataTypes().getBasicType().getType();
    }

    /** Sets the default values of a new process's variables, in a transaction of its own. */
    public static boolean SetDefaultVariablesForCreateProcess(String sUserName, WfProcess proc, String sProcDefId,
            Package pack) {
        try {
            // Failures in the Shark transaction wrapper are logged and give false.
            return TransactionWrapper.get().doInSharkTransaction(
                    transaction -> SetDefaultVariablesForCreateProcess(transaction, sUserName, proc, sProcDefId, pack));
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Sets the variables of a new process whose initial value holds a marker (the user's name,
     * full name, today's date) to its value for the user.
     *
     * @return whether the variables were set
     */
    public static boolean SetDefaultVariablesForCreateProcess(SharkTransaction st, String sUserName, WfProcess proc,
            String sProcDefId, Package pack) {
        try {
            // When the package has no process with the id, the process is left untouched and false
            // is returned.
            WorkflowProcess wp = pack.getWorkflowProcess(sProcDefId);
            if (wp == null) {
                return false;
            }
            Map<String, Object> context = new HashMap<>();
            // New values are collected first and set in one call at the end, so an exception for
            // any variable leaves the whole context unchanged and gives false.
            for (Map.Entry<String, XMLCollectionElement> variable : wp.getAllVariables().entrySet()) {
                if (!(variable.getValue() instanceof DataField)) {
                    continue;
                }
                String initial = ((DataField) variable.getValue()).getInitialValue();
                // Variables without an initial value are skipped.
                if (StringUtils.isEmpty(initial)) {
                    continue;
                }
                String value = setValuesForDefaults(initial, sUserName);
                // Only variables whose initial value held a marker are set here; plain defaults
                // are not touched.
                if (value.equals(initial)) {
                    continue;
                }
                Object typed = value;
                String type = basicType(variable.getValue());
                // The text is typed by the variable's basic type: INTEGER and FLOAT only when it
                // parses, otherwise it stays text; DATETIME must fit parseDate, or the exception
                // ends the call with false.
                if ("INTEGER".equalsIgnoreCase(type) && isParseableToType(value, Long.class)) {
                    typed = Long.valueOf(value);
                } else if ("FLOAT".equalsIgnoreCase(type) && isParseableToType(value, Double.class)) {
                    typed = Double.valueOf(value);
                } else if ("DATETIME".equalsIgnoreCase(type)) {
                    typed = parseDate(value);
                }
                context.put(variable.getKey(), typed);
            }
            if (!context.isEmpty()) {
                // No call is made when no variable had a marker; the result is still true.
                proc.set_process_context(st, context);
            }
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * The value with its markers replaced: current_user_name, &lt;USERNAME&gt; and &lt;INITIATOR&gt;
     * by the user name, current_user_fullname and &lt;INITIATORFULLNAME&gt; by the user's full name,
     * and the date markers (see {@link #replaceDateMarker}).
     */
    public static String setValuesForDefaults(String value, String username) {
        // Null stays null; with a null user name only the date markers are replaced.
        if (value == null) {
            return null;
        }
        String result = value;
        if (username != null) {
            // The full name is looked up only when one of its markers appears, since the lookup
            // goes to the user service.
            if (result.contains("<INITIATORFULLNAME>") || StringUtils.containsIgnoreCase(result, "current_user_fullname")) {
                String fullName = GetRealUserName(username);
                // Angle-bracket markers match case-sensitively through replace, the current_user_
                // words in any case through replaceAll; quoteReplacement keeps a '$' or '\' in a
                // name from being read as a group reference.
                result = result.replace("<INITIATORFULLNAME>", fullName)
                        .replaceAll("(?i)current_user_fullname", Matcher.quoteReplacement(fullName));
            }
            result = result.replace("<USERNAME>", username).replace("<INITIATOR>", username)
                    .replaceAll("(?i)current_user_name", Matcher.quoteReplacement(username));
        }
        // Date markers are replaced last, over the whole text.
        return replaceDateMarker(result);
    }

    /**
     * Replaces &lt;CURRENTDATE&gt; by today ("yyyy-MM-dd") and &lt;CURRENTDATE±N u&gt; by today shifted by
     * N units u (h hours, then "yyyy-MM-dd HH:mm:ss"; d days; w weeks; m months; y years).
     */
    public static String replaceDateMarker(String textToReplace) {
        if (textToReplace == null) {
            return null;
        }
        // appendReplacement and appendTail copy the text between markers unchanged; StringBuffer
        // is a type these Matcher methods accept.
        Matcher matcher = DATE_MARKER.matcher(textToReplace);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // A fresh calendar per marker, so every shift starts from now and shifts do not add
            // up; "<CURRENTDATE-1d> to <CURRENTDATE+1d>" gives yesterday and tomorrow.
            Calendar calendar = Calendar.getInstance();
            String format = ONLYDATEFORMAT;
            if (matcher.group(1) != null) {
                // For "<CURRENTDATE-2d>" the groups are "-", "2" and "d", so amount is -2; more
                // digits than an int holds throw NumberFormatException.
                int amount = Integer.parseInt(matcher.group(2)) * ("-".equals(matcher.group(1)) ? -1 : 1);
                // The unit is compared in lower case; the pattern only allows h, d, w, m and y, so
                // the default branch means years.
                switch (Character.toLowerCase(matcher.group(3).charAt(0))) {
                    case 'h':
                        calendar.add(Calendar.HOUR_OF_DAY, amount);
                        // Only hour shifts print the time as well, since a date-only text would
                        // hide them.
                        format = DATEFORMAT;
                        break;
                    case 'd':
                        calendar.add(Calendar.DATE, amount);
                        break;
                    case 'w':
                        calendar.add(Calendar.DATE, amount * 7);
                        break;
                    case 'm':
                        calendar.add(Calendar.MONTH, amount);
                        break;
                    default:
                        calendar.add(Calendar.YEAR, amount);
                }
            }
            // The formatted date contains no '$' or '\', so it needs no quoting as a replacement.
            matcher.appendReplacement(result, new SimpleDateFormat(format).format(calendar.getTime()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Puts the text value into the process context as the type of the value already there (Long,
     * Integer, Double, Boolean, Date); blank text gives null for those types.
     */
    public static void putContextValue(Map<String, Object> map, String variableId, String variableValue) {
        // The value already in the map decides the type; with no value or a String value the text
        // is stored as it came, and a null input stores null.
        Object current = map.get(variableId);
        Object value = variableValue;
        if (current != null && !(current instanceof String) && variableValue != null) {
            if (StringUtils.isBlank(variableValue)) {
                value = null;
            } else if (current instanceof Date) {
                value = parseDate(variableValue.trim());
            } else {
                // Commas become decimal points before parsing, so "3,5" over a Double stores 3.5;
                // over a Long it throws NumberFormatException, as does a current value of a type
                // parseStringToObject does not know.
                value = parseStringToObject(variableValue.trim().replace(',', '.'), current.getClass());
            }
        }
        map.put(variableId, value);
    }

    // ---------------------------------------------------------------- plain conversions

    /** The text of a date ("yyyy-MM-dd ...") in the form Date.parse reads ("yyyy/MM/dd ..."). */
    public static String formatDateString(String sDate) {
        // Every '-' is replaced, so "yyyy-MM-dd HH:mm" text becomes "yyyy/MM/dd HH:mm"; only
        // surrounding spaces are removed.
        return sDate == null ? null : sDate.trim().replace('-', '/');
    }

    /** Long.class for a whole number, Double.class for another number, null for text. */
    public static Class<?> getStringNumericType(String sTest) throws NullPointerException {
        // A null argument throws NullPointerException here. Long is tried first, so "12" is Long;
        // "12.5", "1e3", "NaN" and a whole number too big for a long are Double; "abc" gives null.
        String text = sTest.trim();
        if (isParseableToType(text, Long.class)) {
            return Long.class;
        }
        if (isParseableToType(text, Double.class)) {
            return Double.class;
        }
        return null;
    }

    /**
     * True only when parseStringToObject succeeds; an unsupported type also gives false because it
     * throws NumberFormatException too. The text is not trimmed, so " 5" is not a Long.
     */
    public static boolean isParseableToType(String sTest, Class<?> cType) throws NullPointerException {
        if (sTest == null) {
            throw new NullPointerException("No text to parse");
        }
        try {
            // parseStringToObject never returns null, so this comparison only separates success
            // from the caught exception.
            return parseStringToObject(sTest, cType) != null;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The text as the type: String, Long, Integer, Short, Byte, Double, Float, BigDecimal or
     * Boolean ("true"/"false" only).
     *
     * @throws NumberFormatException when the text is not of the type, or the type is none of these
     */
    public static Object parseStringToObject(String stringToParse, Class<?> cType)
            throws NumberFormatException, NullPointerException {
        // The text is parsed exactly as given, without trimming.
        if (stringToParse == null || cType == null) {
            throw new NullPointerException("No text or type to parse");
        }
        if (cType == String.class) {
            return stringToParse;
        } else if (cType == Long.class) {
            return Long.valueOf(stringToParse);
        } else if (cType == Integer.class) {
            return Integer.valueOf(stringToParse);
        } else if (cType == Short.class) {
            return Short.valueOf(stringToParse);
        } else if (cType == Byte.class) {
            return Byte.valueOf(stringToParse);
        } else if (cType == Double.class) {
            return Double.valueOf(stringToParse);
        } else if (cType == Float.class) {
            return Float.valueOf(stringToParse);
        } else if (cType == BigDecimal.class) {
            return new BigDecimal(stringToParse);
        } else if (cType == Boolean.class) {
            // Boolean.valueOf would turn any other text into false, so only the two words, in any
            // case, are accepted.
            if ("true".equalsIgnoreCase(stringToParse) || "false".equalsIgnoreCase(stringToParse)) {
                return Boolean.valueOf(stringToParse);
            }
            throw new NumberFormatException("Not a boolean: " + stringToParse);
        }
        // Reached for any type not listed above, such as Date.
        throw new NumberFormatException("Cannot parse to " + cType.getName());
    }
}
