package com.talrarex.util.reports.sqlquery;

/**
 * What the columns of one {@link SQLQuery} share: whether the query aggregates and whether it
 * shows columns it does not group by (then its detail rows are shown too), the extension column
 * telling its own rows from its detail rows, and the factory of its columns.
 */
public class QueryMetadata {

    /** The column added to every row: 0 in the query's own rows, 1 in its detail rows. */
    public Column colExt;

    /**
     * Every column of the query holds this metadata, so aggregations must be set before the
     * columns produce their SELECT and GROUP BY texts.
     */
    public ColumnFactory factory = new ColumnFactory();

    /** Whether a shown column is aggregated (sum, avg, min, max, count). */
    public boolean aggregations;

    /** Whether a shown column is neither aggregated nor grouped by. */
    public boolean nongroupped;

    /**
     * Makes the columns of a query.
     */
    public static class ColumnFactory {

        /**
         * A column of the query.
         *
         * @param active "on" when the column is shown
         * @param value lower bound or pattern of the filter, empty for none
         * @param value2 upper bound of the filter, empty for none
         * @param sortType "asc", "desc" or empty
         * @param grouped "on" when the query groups by the column
         * @param aggr the aggregate function (sum, avg, min, max, count), empty for none
         * @param position the place of the column among the query's columns
         * @param type the type of the values (STRING, INTEGER, FLOAT, DATE...), used to compare them
         */
        public Column newCol(String name, String active, String value, String value2, String sortType, String grouped,
                String aggr, int position, QueryMetadata metadata, String type) {
            // An ordinary column, shown, grouped, filtered and sorted by its own flags.
            return new Column(name, active, value, value2, sortType, grouped, aggr, position, metadata, type, false);
        }

        /**
         * The extension column of the query (see {@link QueryMetadata#colExt}).
         */
        public Column newColExt(String name, String active, String value, String value2, String sortType, String grouped,
                String aggr, int position, QueryMetadata metadata) {
            // The extension column has no type. It is never grouped by, filtered or sorted on, and
            // its SELECT text ignores active and aggr.
            return new Column(name, active, value, value2, sortType, grouped, aggr, position, metadata, null, true);
        }
    }
}
