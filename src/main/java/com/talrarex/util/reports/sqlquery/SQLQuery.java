package com.talrarex.util.reports.sqlquery;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Builds an SQL query from its columns and sources.
 */
public class SQLQuery implements Source {
	/**
	 * Description of query columns.
	 */
	private List<Column> cols;

	/**
	 * List of selections and subqueries.
	 */
	private SourceList src;

	/**
	 * Query metadata: aggregation flags and the extension column.
	 */
	private QueryMetadata queryMetadata;

	/**
	 * Ensure the uniqueness of aliases.
	 */
	private static int counter = 0;

	/**
	 * Map containing the information about the names of columns and their position of them
	 */
	private HashMap<String, Integer> namePos;

	/**
	 * Index of the column holding the additional sort; -1 if none.
	 */
	private int addOrdIndex = -1;

	/**
	 * Empty query  initialization.
	 */
	public SQLQuery() {
		// namePos starts null so positions() builds it lazily on first use.
		cols = new ArrayList<Column>();
		src = new SourceList();
		namePos = null;
		queryMetadata = new QueryMetadata();

		// The extension column gets position 1000 while added columns get 999, so compile() always
		// sorts it after them.
		queryMetadata.colExt = queryMetadata.factory.newColExt("coltmp", "on", null, null, "asc", null, null, 1000, queryMetadata);
	}

	/**
	 * Create SQL query from all its components.
	 * 
	 * @return SQL query
	 */
	public String toSQL() {
		String source;

		// An empty source list yields an empty query. from() is evaluated only once here and
		// reused below.
		if (src == null || (source = from()).equals("")) {
			return "";
		}

		// Several sources (a UNION) or a single nested query make this an outer query: only ORDER
		// BY is applied, and grouping and filtering are left to the inner queries.
		boolean outerQuery = src.size() > 1 || (src.size() == 1 && src.get(0) instanceof SQLQuery);
		String w = "", o = "", g = "";

		if (outerQuery) {
			o = order();
		} else {
			g = group();
			w = where(true);
		}

		// select() never returns an empty string (at worst "SELECT *"), so the ", " before the
		// extension column always follows a column list.
		String query = select(outerQuery) + ", " + queryMetadata.colExt.select(outerQuery) + source;

		if (outerQuery) {
			// In the outer case g is always "", so only the ORDER BY is appended.
			query = addGroupByAndOrder(query, o, g);
		} else {
			query += g;

			if (!w.equals("")) {
				// The filter goes on a wrapping SELECT so it applies to the grouped result. The
				// alias suffix cycles through 1..32767, e.g. a counter of 32767 gives 32767 %
				// 32767 + 1 = 1. The counter is static and shared by every instance.
				query = String.format("SELECT * FROM (%s) AS src%d %s", query, counter = counter % Short.MAX_VALUE + 1, w);
			}
		}

		return query;
	}

	public String selectCount() {
		String source;

		if (src == null || (source = from()).equals("")) {
			// With no source, a constant zero-count query is returned.
			return "SELECT 0 AS count";
		}
		return String.format("SELECT count(*) AS count FROM (%s) AS cnt%d", toSQL(), counter = counter % Short.MAX_VALUE + 1);
	}

	/**
	 * Append the visible columns of another query.
	 * 
	 * @param q
	 */
	public void addOrder(SQLQuery q) {
		for (Column c : q.cols) {
			// Columns for which getVisible() returns null are skipped.
			if ((c = c.getVisible()) != null) {
				cols.add(c);
			}
		}
	}

	/**
	 * Possible sorting of additional aggregation.
	 * 
	 * @param type
	 * @param colnr
	 *            column number, starting at zero.
	 * @return old column number with extension; -1 if nothing here
	 */
	public int additionalOrder(String type, int colnr) {
		// Only one column holds the additional sort at a time. colnr must be a valid index into
		// cols.
		Column c = cols.get(colnr);

		int pos = c.position();
		c.sort(type, pos);

		int oldnr = addOrdIndex;

		// Clears the previous column's sort but keeps its position. Choosing the same column again
		// leaves it as set.
		if (oldnr >= 0 && oldnr != colnr) {
			Column oldC = cols.get(oldnr);

			pos = oldC.position();
			oldC.sort("", pos);
		}

		addOrdIndex = colnr;

		return oldnr;
	}

	/**
	 * Add a source column.
	 * 
	 * @param type the type of value (used to compare values)
	 */
	public void addCol(String name, String active, String groupped, String sAggr, String type) {
		if (name == null) {
			return;
		}

		boolean aggr = sAggr != null && !sAggr.equals("");

		// Aggregated columns are renamed, e.g. name "x" with sAggr "sum" becomes "aggrfn_sum_x".
		Column c = queryMetadata.factory.newCol((aggr ? "aggrfn_" + sAggr + "_" : "") + name, active, "", "", "", groupped, sAggr, 999,
				queryMetadata, type);
		cols.add(c);
	}

	/**
	 * Generating detailed queries (if necessary).
	 * 
	 * @return detailed queries, or null
	 */
	@Override
	public Source getDetail() {
		if (queryMetadata.nongroupped && queryMetadata.aggregations) {
			SQLQuery q = new SQLQuery();

			// The detail query shares this query's source list rather than a copy.
			q.src = this.src;
			q.queryMetadata.colExt.setAsDetail();

			for (Column c : cols) {
				q.cols.add(c.getClean());
			}

			return q;
		} else {
			return null;
		}
	}

	/**
	 * Get SQL query wrapped in parentheses.
	 * 
	 * @return the query wrapped in parentheses
	 */
	@Override
	public String show() {
		return "(" + toSQL() + ")";
	}

	/**
	 * Add additional source - object SQL .
	 */
	public void addSource(final String source) {
		if (source == null) {
			return;
		}

		src.add(new Source() {
			@Override
			public String show() {
				// A string containing a space is treated as a subquery and parenthesised; a bare
				// table name is not.
				return source.contains(" ") ? "(" + source + ")" : source;
			}

			@Override
			public Source getDetail() {
				return null;
			}
		});
	}

	/**
	 * Add additional SQL query .
	 */
	public void addSource(SQLQuery source) {
		// Rejects the query itself as a source, which would make show() recurse without end.
		if (source == null || this.equals(source)) {
			return;
		}

		src.add(source);
	}

	/**
	 * Get a list of active columns.
	 * 
	 * @param onlyNames
	 * @return a list of table's columns in formatted form, eg. SELECT ...
	 */
	private String select(boolean onlyNames) {
		String s = "", s2;

		for (int i = 0; i < cols.size(); i++) {
			s2 = cols.get(i).select(onlyNames);

			if (!s2.equals("")) {
				s += ", " + s2;
			}
		}

		if (s.equals("")) {
			return "SELECT *";
		} else {
			return "SELECT " + s.substring(2);
		}
	}

	/**
	 * Get a list of sources.
	 * 
	 * @return a list of sources in formatted form: FROM...
	 */
	private String from() {
		String s = src.show();

		if (s.equals("")) {
			return "";
		} else {
			return " FROM " + s;
		}
	}

	/**
	 * Get a list of columns used for grouping (aggregation).
	 * 
	 * @return a list of GROUP BY columns
	 */
	private String group() {
		String s = "", s2;

		for (int i = 0; i < cols.size(); i++) {
			s2 = cols.get(i).group();

			if (!s2.equals("")) {
				s += ", " + s2;
			}
		}

		if (s.length() > 2) {
			return " GROUP BY " + s.substring(2);
		} else {
			return "";
		}
	}

	/**
	 * Get a list of columns used for filtering.
	 * 
	 * @param forAggregations passed on to each column's filter
	 * @return a list of WHERE columns
	 */
	private String where(boolean forAggregations) {
		if (cols.isEmpty()) {
			return "";
		}

		String s = "", s2;

		for (int i = 0; i < cols.size(); i++) {
			s2 = cols.get(i).where(forAggregations);

			if (!s2.equals("")) {
				s += " " + s2;
			}
		}

		if (s.length() > 3) {
			// Drops the first four characters: a fragment list of " AND a=1" becomes " WHERE a=1".
			return " WHERE" + s.substring(4);
		} else {
			return "";
		}
	}

	private String addGroupByAndOrder(String query, String order, String group) {
		query = query + order + group;

		return query;
	}

	private String order() {
		String order = "";

		for (Column c : cols) {
			String s = c.order();

			if (!s.equals("")) {
				order += ", " + c.order();
			}
		}

		if (!order.equals("")) {
			order = " ORDER BY " + order.substring(2);
		}

		return order;
	}

	private class SourceList extends ArrayList<Source> {
		private static final long serialVersionUID = -4328002268420870838L;

		public String show() {
			String q = "";

			// A single plain source is wrapped in SELECT * with the non-aggregate filter,
			// where(false).
			boolean rootQuery = src.size() == 1 && !(src.get(0) instanceof SQLQuery);
			if (rootQuery) {
				q = src.get(0).show();
				String w = where(false);

				switch (HibernateUtil.getDatabaseVendor()) {
				// Oracle does not accept AS before a table alias, so no alias is added.
				case Oracle10g:
					return q = String.format("(SELECT * FROM %s %s) ", q, w);
				default:
					// Two increments give different aliases, e.g. a counter of 5 yields source6
					// inside and source7 outside.
					return q = String.format("(SELECT * FROM %s AS source%d %s) AS source%d", q, counter = counter % Short.MAX_VALUE + 1, w,
							counter = counter % Short.MAX_VALUE + 1);
				}
			}

			for (Source s : this) {
				if (s != null) {
					q += " UNION " + s.show();

					Source detail = s.getDetail();

					// Each source is followed by its detail query, if it has one.
					q += detail == null ? "" : " UNION " + detail.show();
				}
			}

			if (q.length() > 7) {
				switch (HibernateUtil.getDatabaseVendor()) {
				case Oracle10g:	
					// substring(7) removes the leading " UNION ".
					return "(" + q.substring(7) + ")";
				default:
					return "(" + q.substring(7) + ") AS source" + Integer.toString(counter = counter % Short.MAX_VALUE + 1);
				}
			} else {
				return "";
			}
		}
	}

	/**
	 * Creates a map that refers column names to its position
	 * 
	 * @return map containing names of columns and their position
	 */
	public HashMap<String, Integer> positions() {
		if (namePos == null) {
			namePos = new HashMap<String, Integer>();

			for (int i = 0; i < cols.size(); i++) {
				namePos.put(cols.get(i).name, i);
			}
		}

		return namePos;
	}

	/**
	 * Get the int representation of the position of a column with a given string value
	 * 
	 * @param name the string name of the column
	 * @return the integer representation of the position of the named column; a new column is added if there's no such column
	 */
	private Integer index(String name) {
		Integer index;
		index = (Integer) positions().get(name);

		if (index == null) {
			// An unknown name always gets a placeholder column at position 999, so this never
			// returns null.
			index = cols.size();
			positions().put(name, index);

			Column c = queryMetadata.factory.newCol(name, "", "", "", "", "", "", 999, queryMetadata, "");

			cols.add(c);
		}

		return index;
	}

	/**
	 * Set the sort order (ascending/descending - type) and sort position of specific column
	 * 
	 * @param name name of the column
	 * @param type type of the sort: ascending or descending
	 * @param pos position of specific column in the table
	 */
	public void sort(String name, String type, int pos) {
		Integer index;

		if ((index = index(name)) != null) {
			cols.get(index).sort(type, pos);
		}

	}

	/**
	 * Get information about constraints given by user and match the values to specific columns
	 * 
	 * @param name the name of the column
	 * @param value lower (left) value of the range of constraints
	 * @param value2 higher (right) value of the range of constraints
	 */
	public void constraints(String name, String value, String value2) {
		Integer index;

		if ((index = index(name)) != null) {
			cols.get(index).constraints(value, value2);
		}

		for (Source s : src) {
			if (s instanceof SQLQuery) {
				((SQLQuery) s).constraints(name, value, value2);
			}
		}
	}

	public void showHide(String name, boolean visible) {
		Integer index;

		if ((index = index(name)) != null) {
			cols.get(index).showHide(visible);
		}

		for (Source s : src) {
			if (s instanceof SQLQuery) {
				((SQLQuery) s).showHide(name, visible);
			}
		}
	}
	public void compile() {
		// Sorting changes the indices, so the cached name map must be rebuilt.
		namePos = null;

		Collections.sort(cols, new Comparator<Column>() {
			@Override
			public int compare(Column arg0, Column arg1) {
				// Subtraction is valid only while positions stay far from the int limits.
				return arg0.position() - arg1.position();
			}
		});

		groupAggr();
	}

	/**
	 * Specify if the query contains aggregating functions (eg. count), nongroupped (eg. math operation) and both (as a combined query)
	 */
	public void groupAggr() {
		queryMetadata.aggregations = false;
		queryMetadata.nongroupped = false;

		for (Column c : cols) {
			boolean aggr = c.aggregated();
			boolean nongr = c.nongroupped();

			queryMetadata.aggregations |= aggr;
			// Only non-aggregated columns count as nongroupped. Nested queries are recomputed
			// below.
			queryMetadata.nongroupped |= (!aggr && nongr);
		}

		for (Source s : src) {
			if (s instanceof SQLQuery) {
				((SQLQuery) s).groupAggr();
			}
		}
	}
}
