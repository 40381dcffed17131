package com.valdador.pwfl.database;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.struts.form.VariableListForm;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.dialect.Dialect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connections to the system database and the pieces of SQL the searches are built from.
 *
 * <p>Search values: '*' (or '%') is a wildcard; a value in double quotes is matched whole, as
 * typed; parts joined by '&amp;' must all be found. Without a wildcard a value is found anywhere
 * in the text, unless exact search is on, which matches it whole. The WHERE builders append
 * " and &lt;condition&gt; " to the query, or nothing for an empty value; values go into the SQL
 * as quoted literals.
 */
public class DBUtils {

    private static final Logger log = LoggerFactory.getLogger(DBUtils.class);

    private static final String PROCESS_INDEX_TABLE_PREFIX = "pm_idx_";
    private static final String CONJUNCTION_SEPARATOR = "&";
    private static final String QUOTE = "\"";
    /**
     * A date with no time part, yyyy-MM-dd digits only; only such an upper bound gets END_OF_DAY.
     */
    private static final Pattern DATE_ONLY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final String END_OF_DAY = " 23:59:59";
    /**
     * Plain SQL identifier; variable ids go into the DDL unquoted, so ids that do not match get no
     * column.
     */
    private static final Pattern SQL_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Each call takes a new connection from the bound pool, which the caller must close. Throws
     * IllegalStateException when no data source is bound or none is given.
     */
    public static Connection connectToDB() {
        try {
            return DataSourceFactory.getDataSource().getConnection();
        } catch (SQLException e) {
            throw new IllegalStateException("No connection to the system database", e);
        }
    }

    /**
     * @return whether the connection was there and is closed now
     */
    public static boolean closeConnection(Connection connection) {
        // Null is accepted, so callers can close in a finally block without a check.
        if (connection == null) {
            return false;
        }
        try {
            connection.close();
            return true;
        } catch (SQLException e) {
            // A failing close is logged, not thrown, so it cannot hide an earlier exception in the
            // caller.
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Name of the table holding the variable values of the processes of a process definition.
     */
    public static String getProcessTypesTable(String processDefId) {
        // The id goes in as is, e.g. "p1" gives "pm_idx_p1".
        return PROCESS_INDEX_TABLE_PREFIX + processDefId;
    }

    /**
     * Makes the index table of a process definition: the column processid and one column per
     * variable of the process (named by its id; ids that are no plain SQL names are left out),
     * typed by the variable's basic type (INTEGER, FLOAT, BOOLEAN, DATETIME; text otherwise).
     *
     * @return whether the table was made
     */
    public static boolean createIndecesTable(Package pack, String processDefId, String sIndecesTable) {
        WorkflowProcess wp = pack == null ? null : pack.getWorkflowProcess(processDefId);
        if (wp == null) {
            log.error("No process definition {} to make the table {} for", processDefId, sIndecesTable);
            return false;
        }
        Dialect dialect = HibernateUtil.getDialect();
        // Text columns use the varchar length of the database in use.
        String text = dialect.getTypeName(Types.VARCHAR, NativeDatabase.getImplementation().getVarcharLength(), 0, 0);
        // processid is the key, so there is at most one row per process.
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(sIndecesTable)
                .append(" (processid ").append(dialect.getTypeName(Types.VARCHAR, 100, 0, 0)).append(" PRIMARY KEY");
        for (Map.Entry<String, XMLCollectionElement> variable : wp.getAllVariables().entrySet()) {
            // Skipped: ids that are no plain SQL name, and a variable named processid in any
            // letter case, which would clash with the key column.
            if (!SQL_NAME.matcher(variable.getKey()).matches() || "processid".equalsIgnoreCase(variable.getKey())) {
                continue;
            }
            String type = null;
            // Only data fields with a basic type get a typed column; all other variables and types
            // become text.
            if (variable.getValue() instanceof DataField) {
                DataType dataType = ((DataField) variable.getValue()).getDataType();
                if (dataType != null && dataType.getDataTypes() != null && dataType.getDataTypes().getBasicType() != null) {
                    type = dataType.getDataTypes().getBasicType().getType();
                }
            }
            String columnType = "INTEGER".equalsIgnoreCase(type) ? dialect.getTypeName(Types.BIGINT)
                    : "FLOAT".equalsIgnoreCase(type) ? dialect.getTypeName(Types.DOUBLE)
                    : "BOOLEAN".equalsIgnoreCase(type) ? dialect.getTypeName(Types.BOOLEAN)
                    : "DATETIME".equalsIgnoreCase(type) ? dialect.getTypeName(Types.TIMESTAMP)
                    : text;
            ddl.append(", ").append(variable.getKey()).append(' ').append(columnType);
        }
        ddl.append(')');
        // Any failure, such as a table that already exists, is logged and reported as false, not
        // thrown.
        try {
            TransactionWrapper.get().doInJdbcConnection(connection -> {
                try (Statement st = connection.createStatement()) {
                    return st.executeUpdate(ddl.toString());
                }
            });
            return true;
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    public static String CreatWhereStatement(String sQuerry, String sFieldName, String sValue, boolean bUpperCase, boolean exactSearch) {
        return createWhereStatement(sQuerry, sFieldName, sValue, bUpperCase, exactSearch, false);
    }

    /**
     * Appends the condition on the field for the value searched, chosen in this order: while
     * typing (keyupFiltering) the value is found anywhere; a quoted value is matched whole, as
     * typed; with exact search a value without '*' is matched whole; a conjunction needs each part;
     * otherwise the value is matched as a LIKE pattern (see {@link #searchCriteriaForLike}).
     * bUpperCase compares in upper case, except for a quoted value.
     */
    public static String createWhereStatement(String sQuerry, String sFieldName, String sValue, boolean bUpperCase,
            boolean exactSearch, boolean keyupFiltering) {
        // A null or empty value adds no condition and the query comes back unchanged.
        if (StringUtils.isEmpty(sValue)) {
            return sQuerry;
        }
        // The leading " and " means the query must already hold a WHERE condition to extend.
        return sQuerry + " and " + condition(sFieldName, sValue, bUpperCase, exactSearch, keyupFiltering) + " ";
    }

    /**
     * As {@link #createWhereStatement}, the value searched in either of two fields.
     */
    public static String CreatWhereStatementOR(String sQuerry, String sFieldName1, String sFieldName2, String sValue, boolean bUpperCase) {
        if (StringUtils.isEmpty(sValue)) {
            return sQuerry;
        }
        // The parentheses keep the "or" from binding with the query's other "and" conditions.
        // Exact search is never applied here.
        return sQuerry + " and (" + condition(sFieldName1, sValue, bUpperCase, false, false)
                + " or " + condition(sFieldName2, sValue, bUpperCase, false, false) + ") ";
    }

    /**
     * The field between the two values, both included; an empty value leaves its bound out.
     */
    public static String creatWhere2ValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2) {
        return range(sQuerry, sFieldName, " >= ", literalOrNull(sValue), " <= ", literalOrNull(sValue2));
    }

    /**
     * The field between two numbers (',' or '.' as decimal separator), both included.
     */
    public static String creatWhere2NumericValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2) {
        return range(sQuerry, sFieldName, " >= ", number(sValue), " <= ", number(sValue2));
    }

    /**
     * The boolean field between two values ("true" or else false), both included, as the
     * database writes booleans.
     */
    public static String createWhere2BooleanValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2) {
        return range(sQuerry, sFieldName, " >= ", bool(sValue), " <= ", bool(sValue2));
    }

    /**
     * The text of a date field between two dates; a date without time as upper bound takes in
     * the whole day.
     */
    public static String creatWhere2DateValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2) {
        // An upper bound of date digits only becomes "yyyy-MM-dd 23:59:59", so the whole last day
        // is inside. A bound with a time is used as given.
        String upper = sValue2;
        if (StringUtils.isNotEmpty(upper) && DATE_ONLY.matcher(upper.trim()).matches()) {
            upper = upper.trim() + END_OF_DAY;
        }
        return range(sQuerry, sFieldName, " >= ", literalOrNull(sValue), " <= ", literalOrNull(upper));
    }

    /**
     * A deadline expression (time past the limit, in milliseconds) strictly between two numbers.
     */
    public static String creatWhere2DeadlineValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2) {
        // The parentheses keep an expression used as the field whole before > and <.
        return range(sQuerry, "(" + sFieldName + ")", " > ", number(sValue), " < ", number(sValue2));
    }

    /**
     * The value as a LIKE pattern, '*' made '%'; unless exact, found anywhere in the text.
     * Null or empty stays as it is.
     */
    public static String valueForLike(String value, boolean exact) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        // A '%' already in the value is kept, so it works as a wildcard like '*'.
        String pattern = value.replace('*', '%');
        if (exact) {
            return pattern;
        }
        // '%' is added only at the ends that lack one: "abc" gives "%abc%", "a%c" gives "%a%c%".
        return (pattern.startsWith("%") ? "" : "%") + pattern + (pattern.endsWith("%") ? "" : "%");
    }

    /**
     * LIKE pattern for a value searched: with a wildcard ('*' or '%') as written, without one
     * found anywhere in the text.
     */
    public static String searchCriteriaForLike(String value) {
        // A value with a wildcard is taken as exact, so "ab*" gives "ab%" and matches only text
        // beginning with "ab".
        return valueForLike(value, hasWildcard(value));
    }

    public static List<String> searchCriteriaForConjunctionLike(List<String> values) {
        return values.stream().map(DBUtils::searchCriteriaForLike).collect(Collectors.toList());
    }

    /**
     * The non-blank parts of a conjunction, trimmed.
     */
    public static List<String> conjunctionValuesForLike(String value) {
        // The value must not be null (isConjunctionSearch checks before calling). Adjacent
        // separators count as one and blank parts drop out, e.g. "a & & b" gives [a, b].
        return Stream.of(StringUtils.split(value, CONJUNCTION_SEPARATOR))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    /**
     * Whether the value joins at least two parts with '&amp;', each of which must be found.
     */
    public static boolean isConjunctionSearch(String value) {
        // A single part, such as "a&" or "&a", is no conjunction.
        return value != null && conjunctionValuesForLike(value).size() > 1;
    }

    /**
     * Whether the value is in double quotes, to be matched whole and as typed. This holds with
     * exact search on or off: it is the only way to match a '*' or a letter case exactly.
     */
    public static boolean isExactQuery(String value, boolean exactSearch) {
        // The length must be over one, so a lone quote character is no exact query.
        return value != null && value.length() > 1 && value.startsWith(QUOTE) && value.endsWith(QUOTE);
    }

    /**
     * The value of an exact query, without its quotes.
     */
    public static String getExactQueryValue(String value) {
        // Precondition: isExactQuery holds. The first and last characters are dropped.
        return value.substring(1, value.length() - 1);
    }

    private static String condition(String fieldName, String value, boolean upperCase, boolean exactSearch, boolean keyupFiltering) {
        // Order matters. Keyup filtering comes before quotes, and quotes come before exact search
        // and conjunctions, so a quoted '&' or '*' is matched literally.
        if (keyupFiltering) {
            return like(fieldName, valueForLike(value, false), upperCase);
        } else if (isExactQuery(value, exactSearch)) {
            // No UPPER here: a quoted value keeps its letter case even when upper case is asked
            // for.
            return fieldName + " = " + literal(getExactQueryValue(value));
        } else if (exactSearch && !value.contains("*")) {
            return compare(fieldName, " = ", value, upperCase);
        } else if (isConjunctionSearch(value)) {
            // Each part goes through searchCriteriaForLike, e.g. "a&b*" gives (f LIKE '%a%' and f
            // LIKE 'b%').
            return searchCriteriaForConjunctionLike(conjunctionValuesForLike(value)).stream()
                    .map(pattern -> like(fieldName, pattern, upperCase))
                    .collect(Collectors.joining(" and ", "(", ")"));
        }
        return like(fieldName, searchCriteriaForLike(value), upperCase);
    }

    private static String like(String fieldName, String pattern, boolean upperCase) {
        return compare(fieldName, " LIKE ", pattern, upperCase);
    }

    private static String compare(String fieldName, String operator, String value, boolean upperCase) {
        if (upperCase) {
            // Both sides are in upper case, so the comparison ignores letter case whatever the
            // column's collation.
            return "UPPER(" + fieldName + ")" + operator + "UPPER(" + literal(value) + ")";
        }
        return fieldName + operator + literal(value);
    }

    /**
     * The condition on a document class index column for a search field: text and list indexes
     * as {@link #createWhereStatement} (upper case); integer, float, date and boolean indexes
     * between the field's two values (an empty value leaves its bound out). Empty when the field
     * has no value of its own.
     */
    public static String createWhereClauseForIndex(VariableListForm variable, String columnName) {
        // A null type matches no branch and gives an empty condition.
        String type = StringUtils.defaultString(variable.getVarType());
        String value = variable.getVarValue();
        String value2 = variable.getVarValue2();
        if (type.equalsIgnoreCase("string") || type.equalsIgnoreCase("list")) {
            // Text uses only the first value. Starting from an empty query makes the result " and
            // <condition> " or empty, ready to append.
            return createWhereStatement("", columnName, value, true, false, false);
        } else if (type.equalsIgnoreCase("integer") || type.equalsIgnoreCase("float")) {
            return creatWhere2NumericValuesStatement("", columnName, value, value2);
        } else if (type.equalsIgnoreCase("date") || type.equalsIgnoreCase("dateTime")) {
            return creatWhere2DateValuesStatement("", columnName, value, value2);
        } else if (type.equalsIgnoreCase("boolean")) {
            return createWhere2BooleanValuesStatement("", columnName, value, value2);
        }
        return "";
    }

    /**
     * Each present bound is appended as its own " and " condition. With both bounds null the query
     * comes back unchanged.
     */
    private static String range(String sQuerry, String fieldName, String lowerOperator, String lower, String upperOperator, String upper) {
        StringBuilder query = new StringBuilder(sQuerry);
        if (lower != null) {
            query.append(" and ").append(fieldName).append(lowerOperator).append(lower).append(' ');
        }
        if (upper != null) {
            query.append(" and ").append(fieldName).append(upperOperator).append(upper).append(' ');
        }
        return query.toString();
    }

    private static boolean hasWildcard(String value) {
        return value != null && (value.contains("*") || value.contains("%"));
    }

    private static String literal(String value) {
        // Single quotes are doubled, e.g. it's becomes 'it''s'.
        return "'" + value.replace("'", "''") + "'";
    }

    private static String literalOrNull(String value) {
        return StringUtils.isEmpty(value) ? null : literal(value);
    }

    private static String number(String value) {
        // Trimmed, with ',' read as '.', e.g. " 1,50 " gives 1.50; text that is no number throws
        // NumberFormatException. toPlainString avoids exponent form: 1E+3 gives 1000.
        return StringUtils.isBlank(value) ? null : new BigDecimal(value.trim().replace(',', '.')).toPlainString();
    }

    private static String bool(String value) {
        // Anything but "true" in any letter case is false. The dialect writes the literal its
        // database expects.
        return StringUtils.isBlank(value) ? null : HibernateUtil.getDialect().toBooleanValueString(Boolean.parseBoolean(value.trim()));
    }
}
