/*
 * Builds a Report either from a saved definition or, when no saved report can be loaded, from a
 * view as a new report. Both paths end in a _SaveableLazyReport that pairs a ReportsTable, a
 * LazyReport holding the view and column variables, and the report id, which is -1 when no saved
 * report was loaded.
 */
package com.talrarex.util.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.reports.view.View;
import com.talrarex.util.reports.view.ViewFactory;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;

import java.sql.SQLException;
import java.util.List;

import org.apache.struts.action.DynaActionForm;
import org.springframework.context.i18n.LocaleContextHolder;

public class ReportFactory {

	private I18N oMessage = new I18N(LocaleContextHolder.getLocale());

	/**
	 * Przechowuje widok i zmienne raportu; sam raport tworzony jest dopiero
	 * w make().
	 */
	public class LazyReport {

		private View view;
		private ReportVariableForm[] vars;

		public LazyReport(View view, ReportVariableForm[] reportVariableForm) {
			this.view = view;
			this.vars = reportVariableForm;
		}

		/**
		 * Each call builds a new _DynaReport from the same view and variables.
		 */
		public Report make() {
			return new _DynaReport(view, vars);
		}

	}

	public Report make(String id, String user) throws SQLException, ViewDoesNotExistException {
		return make(id, user, null, null);
	}

	/*
	 * Tworzy raport na podstawie zapisanej definicji; gdy id nie wskazuje
	 * zapisanego raportu, buduje nowy raport na podstawie widoku viewInfo.
	 */
	public Report make(String id, String user, String viewInfo, DynaActionForm reportDefinitionForm)
			throws SQLException, ViewDoesNotExistException {
		long reportId = -1L;
		// Variables submitted in the form take precedence over stored ones; the form may be
		// absent.
		ReportVariableForm[] reportVariable = (reportDefinitionForm == null) ? null
				: (ReportVariableForm[]) reportDefinitionForm.get("variable");
		ReportsTable reportsTable;
		View view;

		try {
			// A non-numeric id throws here and, like any error except a missing view, switches to
			// building a new report from viewInfo.
			reportId = Long.parseLong(id);
			reportsTable = new DBManagement().getReport(id);

			view = new ViewFactory().make(user, Long.toString(reportsTable.getViewId()));

			if (empty(reportVariable)) {
				reportVariable = reportVariableForms(id);
			}
		} catch (ViewDoesNotExistException e) {
			// A missing view is rethrown rather than turned into a new report.
			throw e;
		} catch (Exception e) {
			reportId = -1L;
			view = new ViewFactory().make(user, viewInfo);
			reportsTable = emulateReportsTable(user, view.id());
			// Without variables from the form the report shows every column of the view.
			if (empty(reportVariable)) {
				reportVariable = new ReportVariableForm[view.size()];
				view.populate(reportVariable);
			}
		}

		LazyReport lazyReport = new LazyReport(view, reportVariable);
		return new _SaveableLazyReport(reportsTable, lazyReport, reportId);
	}

	private static boolean empty(ReportVariableForm[] vars) {
		// A first element that is null or has no name also counts as empty, as when an array has
		// been allocated but not filled.
		return vars == null || vars.length == 0 || vars[0] == null || vars[0].getName() == null;
	}

	private ReportsTable emulateReportsTable(String user, long id) {
		ReportsTable table = new ReportsTable(Long.valueOf(id), oMessage.getString("Nowy_raport"), "", "private", user,
				"false", "true");
		return table;
	}

	private static ReportVariableForm[] reportVariableForms(String reportId) {
		List<ReportVariableTable> reportVariableTables = new DBManagement().GetAllVariableInReport(reportId);
		ReportVariableForm[] reportVariableForms = new ReportVariableForm[reportVariableTables.size()];

		for (int i = 0; i < reportVariableTables.size(); i++) {
			// One form per stored variable, in the order the database returns them.
			reportVariableForms[i] = new ReportVariableForm(reportVariableTables.get(i));
		}

		return reportVariableForms;
	}
}
