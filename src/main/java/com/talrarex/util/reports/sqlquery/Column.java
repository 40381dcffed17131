package com.talrarex.util.reports.sqlquery;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.database.DBUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * A column of a report query ({@link SQLQuery}): whether it is shown, grouped by or aggregated,
 * the range or pattern the user filters it on, and its sorting.
 *
 * <p>A query reading the results of other queries holds copies of their shown columns (see
 * {@link #getVisible()}); those only select and sort, as their sources filter. A detail query
 * (see {@link #getClean()}) shows the single rows under the groups of an aggregating query: its
 * aggregated columns are empty. The parts of a WHERE clause start with "and".
 */
public class Column {

    /**
     * The value of active and grouped meaning yes, in any letter case.
     */
    private static final String ON = "on";

    private static final String AGGREGATE_PREFIX = "aggrfn_";

    public final String name;

    private String active;

    private String value;

    private String value2;

    private String sortType;

    private final String grouped;

    private final String aggr;

    private int position;

    private final QueryMetadata metadata;

    private final String type;

    private final boolean extension;

    /** Reads the result of the query's sources: selects and sorts only. */
    private boolean outer;

    /** Belongs to a detail query. */
    private boolean detail;

    Column(String name, String active, String value, String value2, String sortType, String grouped, String aggr,
            int position, QueryMetadata metadata, String type, boolean extension) {
        this.name = name;
        this.active = active;
        this.value = value;
        this.value2 = value2;
        this.sortType = sortType;
        this.grouped = grouped;
        this.aggr = aggr;
        this.position = position;
        this.metadata = metadata;
        this.type = type;
        this.extension = extension;
    }

    /**
     * Copies every field, outer and detail included. The metadata is shared, so copies follow the
     * same query's flags.
     */
    private Column(Column column) {
        this(column.name, column.active, column.value, column.value2, column.sortType, column.grouped, column.aggr,
                column.position, column.metadata, column.type, column.extension);
        this.outer = column.outer;
        this.detail = column.detail;
    }

    /**
     * A copy of the shown column for a query over this column's query, or null when the column
     * is hidden.
     */
    public Column getVisible() {
        if (!visible()) {
            return null;
        }
        Column column = new Column(this);
        // A copy marked outer is never aggregated, grouped by or filtered, as its source query
        // already did that.
        column.outer = true;
        return column;
    }

    /**
     * A copy of the column for the detail query.
     */
    public Column getClean() {
        Column column = new Column(this);
        // In the detail query the aggregated columns select NULL and the other shown ones their
        // single values.
        column.setAsDetail();
        return column;
    }

    public void setAsDetail() {
        detail = true;
    }

    public int position() {
        return position;
    }

    /**
     * Sorts on the column ("asc", "desc", or empty for not) and places it at the position.
     */
    public void sort(String type, int pos) {
        this.sortType = type;
        this.position = pos;
    }

    /**
     * The filter: the lower bound and the upper one (for text: the pattern); empty for none.
     */
    public void constraints(String value, String value2) {
        this.value = value;
        this.value2 = value2;
    }

    public void showHide(boolean visible) {
        active = visible ? ON : "";
    }

    /**
     * Whether the column is shown and aggregated.
     */
    public boolean aggregated() {
        return visible() && isAggregate();
    }

    /**
     * Whether the column is shown, neither aggregated nor grouped by.
     */
    public boolean nongroupped() {
        return visible() && !isAggregate() && !isGrouped();
    }

    /**
     * The column in the SELECT list, or "" when it is hidden.
     *
     * @param onlyNames true in a query over other queries, which selects their columns by name
     */
    public String select(boolean onlyNames) {
        if (extension) {
            // The extension column is selected even when hidden, as 0 in the query's own rows and
            // 1 in its detail rows, so the two can be told apart.
            return onlyNames ? name : (detail ? "1" : "0") + " AS " + name;
        }
        // A hidden column gives an empty entry, which must be left out of the SELECT list.
        if (!visible()) {
            return "";
        }
        if (onlyNames || outer) {
            return name;
        }
        if (isAggregate()) {
            // E.g. aggr "SUM" on "aggrfn_SUM_amount" gives "sum(amount) AS aggrfn_SUM_amount".
            return detail ? "NULL AS " + name : aggr.toLowerCase(Locale.ROOT) + "(" + baseName() + ") AS " + name;
        }
        if (metadata.aggregations && !isGrouped() && !detail) {
            // the query groups its rows: the single values are shown by the detail rows
            return "NULL AS " + name;
        }
        return name;
    }

    /**
     * The column in the GROUP BY list of an aggregating query, or "".
     */
    public String group() {
        // Only a shown, non-aggregated column marked grouped, in an aggregating query's own rows,
        // is grouped by.
        if (extension || outer || detail || !metadata.aggregations || !visible() || isAggregate() || !isGrouped()) {
            return "";
        }
        return name;
    }

    /**
     * The column's filter as a part of a WHERE clause ("and ..."), or "" when it has none.
     *
     * @param forAggregations true for the filters of the aggregated columns, applied to the
     *            grouped rows; false for those of the other columns, applied to the source rows
     */
    public String where(boolean forAggregations) {
        // The extension column and outer copies never filter, and a column with both bounds empty
        // has no filter.
        if (extension || outer || (StringUtils.isEmpty(value) && StringUtils.isEmpty(value2))) {
            return "";
        }
        // Each filter goes to one of the two clauses. An aggregated column's filter is dropped
        // when the column is hidden and in the detail query.
        if (isAggregate() != forAggregations || (isAggregate() && (detail || !visible()))) {
            return "";
        }
        String condition;
        switch (comparison()) {
        case "NUMBER":
            condition = DBUtils.creatWhere2NumericValuesStatement("", name, value, value2);
            break;
        case "DATE":
            condition = DBUtils.creatWhere2DateValuesStatement("", name, value, value2);
            break;
        case "BOOLEAN":
            condition = DBUtils.createWhere2BooleanValuesStatement("", name, value, value2);
            break;
        default:
            // Text is filtered on value only; value2 is not used. EXACT_SEARCH is read on every
            // call.
            condition = DBUtils.createWhereStatement("", name, value, true,
                    SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH), false);
        }
        return condition.trim();
    }

    /**
     * The column in the ORDER BY list ("name ASC" or "name DESC"), or "" when it is not sorted on
     * or hidden.
     */
    public String order() {
        if (extension || !visible()
                || !("asc".equalsIgnoreCase(sortType) || "desc".equalsIgnoreCase(sortType))) {
            return "";
        }
        return name + " " + sortType.toUpperCase(Locale.ROOT);
    }

    private boolean visible() {
        // A null active means hidden.
        return ON.equalsIgnoreCase(active);
    }

    private boolean isAggregate() {
        // A null or empty aggr means not aggregated.
        return StringUtils.isNotEmpty(aggr);
    }

    private boolean isGrouped() {
        return ON.equalsIgnoreCase(grouped);
    }

    /**
     * The name of the aggregated column, without the prefix "aggrfn_&lt;function&gt;_".
     */
    private String baseName() {
        String prefix = AGGREGATE_PREFIX + aggr + "_";
        // A name without the prefix is used as it is. E.g. "aggrfn_count_id" with aggr "count"
        // gives "id". The prefix is matched in the letter case of aggr.
        return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
    }

    /**
     * How the filter values are compared: NUMBER, DATE, BOOLEAN or TEXT. Counts, sums and
     * averages are numbers; dates of the system (SYSTEMDATE) are filtered in milliseconds.
     */
    private String comparison() {
        // min and max return values of the column's own type, so they keep its comparison. E.g.
        // count over a text column compares as NUMBER.
        if (isAggregate() && !"min".equalsIgnoreCase(aggr) && !"max".equalsIgnoreCase(aggr)) {
            return "NUMBER";
        }
        // A null or unknown type compares as TEXT.
        String t = StringUtils.defaultString(type).toUpperCase(Locale.ROOT);
        switch (t) {
        case "INTEGER":
        case "FLOAT":
        case "SYSTEMDATE":
            return "NUMBER";
        case "DATE":
        case "DATETIME":
            return "DATE";
        case "BOOLEAN":
            return "BOOLEAN";
        default:
            return "TEXT";
        }
    }
}
