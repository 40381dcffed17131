/*
 * Presents a report row stored in the database through the Report interface. The name, description
 * and two display flags come straight from the row. Query, count, filtering, column names, labels
 * and type are delegated to a base report, which the LazyReport builds on the first such call and
 * which is reused after that. fulfill copies the row, its base SQL and its stored variables into
 * the editor form.
 */
package com.talrarex.util.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.FilterVariableForm;
import com.talrarex.struts.form.ReportVariableForm;

import java.util.List;

import org.apache.struts.action.DynaActionForm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raport zapisany w bazie danych, którego raport bazowy tworzony jest
 * dopiero przy pierwszym użyciu.
 */
public class _SaveableLazyReport implements Report {
	private static final Logger log = LoggerFactory.getLogger(_SaveableLazyReport.class);
	/**
	 * Stays null until the first delegating call; every later delegate uses the same instance.
	 */
	private Report baseReport = null;
	private ReportsTable reportsTable;
	private DBManagement dbm;
	private ReportFactory.LazyReport lazyReport;

    public _SaveableLazyReport(ReportsTable reportsTable, ReportFactory.LazyReport lazyReport, long id) {
		this.lazyReport = lazyReport;
		this.reportsTable = reportsTable;
		// The given id is written into the passed row object, replacing whatever id it held.
		this.reportsTable.setId(id);
		dbm = new DBManagement();
	}

    private Report baseReport() {
		if (baseReport == null) {
			baseReport = lazyReport.make();
		}
		return baseReport;
	}

	@Override
	public String canFilterResult() {
		return reportsTable.getCanFilterResult();
	}

	@Override
	public String countQuery() {
		return baseReport().countQuery();
	}

	@Override
	public FilterVariableForm[] filterVariables(FilterVariableForm[] filter) {
		return baseReport().filterVariables(filter);
	}

	@Override
	public String name()  {
		return reportsTable.getReportName();
	}

	@Override
	public List<String> names() {
		return baseReport().names();
	}

	@Override
	public String query(int sortOrderType, String sortColumnName)  {
		return baseReport().query(sortOrderType, sortColumnName);
	}

	@Override
	public String showFormOnResult()  {
		return reportsTable.getShowFormOnResult();
	}

	@Override
	public String variableViewName(String name) {
		return baseReport().variableViewName(name);
	}

	/**
	 * Nie ma zastosowania; zawsze zwraca -1.
	 * 
	 * @param form -
	 *            <code>DynaActionForm</code>, wypełniony danymi z edytora
	 * 
	 */
	@Override
	public long save(DynaActionForm form) {
		return -1; 
	}

	@Override
	public void fulfill(DynaActionForm form) {
		try {
			form.set("reportId", Long.toString(reportsTable.getId().longValue()));
			form.set("reportName", reportsTable.getReportName());
			form.set("reportDescr", reportsTable.getReportDescr());

			// A stored flag of "true" or "on", in any letter case, becomes the checkbox value
			// "on"; anything else, null included, becomes an empty string.
			String showForm = "true".equalsIgnoreCase(reportsTable
					.getShowFormOnResult())
					|| "on".equalsIgnoreCase(reportsTable
							.getShowFormOnResult()) ? "on" : "";
			String canFilter = "true".equalsIgnoreCase(reportsTable
					.getCanFilterResult())
					|| "on".equalsIgnoreCase(reportsTable.getCanFilterResult()) ? "on"
					: "";

			form.set("showFormOnResult", showForm);
			form.set("canFilterResult", canFilter);
			form.set("viewId", Long.toString(reportsTable.getViewId().longValue()));

			// Null here leaves sqlQuery empty, for views whose source is not an SQL query.
			String sql = sqlBase();
			form.set("sqlQuery", sql);

			List<ReportVariableTable> list = dbm.GetAllVariableInReport(reportsTable.getId().toString());
			ReportVariableForm[] rvf = new ReportVariableForm[list.size()];
			int index = 0;
			for (ReportVariableTable v : list) {
				rvf[index++] = new ReportVariableForm(v);
			}
			form.set("variable", rvf);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public String sqlBase() {
		UserSearchViewTable v = dbm.getUserSearchView(reportsTable.getViewId().toString());
		// Only a search view whose source is exactly "SQLQuery" yields its stored values as the
		// query text.
		if (v.getSource().equals("SQLQuery"))
			return v.getValues();
		return null;

	}

	@Override
	public String description() {
		return reportsTable.getReportDescr();
	}

	@Override
	public ReportType getType() {
		// Unlike name() or description(), this call forces the base report to be built.
		return baseReport().getType();
	}
}
