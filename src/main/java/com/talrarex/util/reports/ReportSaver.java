/*
 * Applies the edits from a report editor form to a stored report. The constructor loads the report
 * row named by the form's reportId. save() then rewrites the name, description and two display
 * flags inside a transaction wrapper. Depending on reportType, it either rewrites the stored
 * variables from the form, or saves a new SQL view and rebuilds the variable list from that view.
 * Stored variables are matched by position: the one at index i keeps its database id and takes the
 * new data.
 */
package com.talrarex.util.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.reports.view.View;
import com.talrarex.util.reports.view._SQLView;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.util.SpringContext;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.struts.action.DynaActionForm;
import org.hibernate.Session;

/**
 * Klasa wykorzystywana w procesie edycji raportu. Zawiera niezbędne logiki do
 * modyfikacji pól tablicy ReportTable. 
 * Klasa ma w konstruktorze zapisany rekord tablicy ReportTable ( reportname )
 */
public class ReportSaver {

	private static Logger log = Logger.getLogger(ReportSaver.class);

	/**
	 * Report row loaded once in the constructor; changeReportTable modifies it, and
	 * changeReportQuery reads its user name, view id and report name.
	 */
	private ReportsTable table;

	private DynaActionForm form;

	private DBManagement dbm;

	/**
	 * Numeric form of reportId, turned back into a string for every variable lookup and new
	 * variable row.
	 */
	private long id;

	/**
	 * Konstruktor
	 * 
	 * @param form -
	 *            wypełniony <code>DynaActionForm</code>
	 */
	public ReportSaver(DynaActionForm form) throws Exception {
		this.form = form;
		dbm = new DBManagement();
		String id = (String) form.get("reportId");
		// A non-numeric reportId makes Long.parseLong throw NumberFormatException before any
		// database access.
		this.id = Long.parseLong(id); 
		table = dbm.getReport(id);
		if (table == null)
			throw new Exception("There is no report in database (id = " + id + ")");
	}

	/**
	 * Zmienia wartości (name, descr) raportu na nowe wprowadzone do edytora.
	 */
	private void changeReportTable() {
		TransactionWrapper.get().doInHibernateTransaction((Session session) -> {
			
			String reportName = (String) form.get("reportName");
			String reportDesc = (String) form.get("reportDescr");
			// A checkbox value becomes "true" only when it is exactly "on"; null or any other
			// value stores "false".
			String showForm = "on".equals(form.get("showFormOnResult")) ? "true"
					: "false";
			String canFilter = "on".equals(form.get("canFilterResult")) ? "true"
					: "false";

			table.setReportName(reportName);
			table.setReportDescr(reportDesc);
			table.setShowFormOnResult(showForm);
			table.setCanFilterResult(canFilter);
			session.update(table);
			log.info("Zmieniono podstawowe dane raportu.");
			
			// invalidate cached translations of the report
			ConfigElementTranslationsCache cache = SpringContext.getBean(ConfigElementTranslationsCache.class);
			// Cached translations for this report id are dropped after the update, so the old name
			// or description is not served from the cache.
			cache.invalidateTranslations(TranslatedConfigElementType.REPORT, table.getId());
		});
	}
	
	/**
	 * Zmienia zmienne raportu.
	 * 
	 * @throws IllegalArgumentException
	 *             - gdy nie wprowadzono żadnych zmiennych
	 */
	private void changeReportVariables() throws IllegalArgumentException {
			ReportVariableForm[] formVars = (ReportVariableForm[]) (ReportVariableForm[]) form
					.get("variable");

			// The form counts as having no variables when the array is null or empty, or when its
			// first entry or that entry's name is null.
			if (formVars == null || formVars.length == 0
					|| formVars[0] == null || formVars[0].getName() == null) {
				throw new IllegalArgumentException(MessageHelper.getMessage("Nie_zmieniono_zmiennych_raportu"));
			}

			List<ReportVariableTable> dbVars = dbm
					.GetAllVariableInReport(Long.toString(id));

			// The loop runs over the stored variables, so form entries beyond dbVars.size() are
			// not written here; form entry i is saved under the id of stored variable i.
			for (int i = 0; i < dbVars.size(); i++) {
				ReportVariableTable table = new ReportVariableTable(formVars[i],
						Long.toString(id));
				try {
					ReportVariableTable var = (ReportVariableTable) dbVars
							.get(i);
					Long varId = var.getId();
					table.setId(varId);
				} catch (Exception e) {
					table.setId(null);
				}
				dbm.updateReportVariable(table);
				log.info("Uaktualniono zmienną raportu o id = " + table.getId());
			}
	}

	/**
	 * Zmienia zapytanie SQL wybierajace dane do raportu.
	 * 
	 * @throws SQLException
	 *             - w przypadku błędu SQL
	 * @throws IllegalArgumentException
	 *             - gdy nie wprowadzono żadnego zapytania
	 */
	private void changeReportQuery() throws SQLException,
			IllegalArgumentException {

		String sql = (String) form.get("sqlQuery");

		// Both null and an empty string count as no query entered.
		if (sql == null || sql.equals("")) {
			throw new IllegalArgumentException(MessageHelper.getMessage("Nie_zmieniono_zapytania"));
		}

		String user = table.getUserName();
		long viewId = table.getViewId();
		View view = new _SQLView(sql, user, viewId);
		// Inside the transaction the view is saved under the report name. A form array sized to
		// the view's column count is then filled from the view, written to the database, and put
		// back on the form so the editor shows the new columns.
		TransactionWrapper.get().doInHibernateTransaction((Session session) -> {
			view.save(table.getReportName());
			ReportVariableForm[] rvf = new ReportVariableForm[view.size()];
			view.populate(rvf);
			editVariables(rvf);
			form.set("variable", rvf);
		});
	}

	private void editVariables(ReportVariableForm[] reportVariableForms) {
		int variableCounter = editExistingVariables(reportVariableForms);

		if (areMoreVariablesInEditedReport(variableCounter,
				reportVariableForms.length)) {
			addNewVariables(reportVariableForms, variableCounter);
		}
	}


	/**
	 * Example: with 5 stored and 3 new variables, stored 0–2 take the new data and keep their ids;
	 * at counter 3, stored 3 and 4 are deleted and 3 is returned. With 2 stored and 4 new, both
	 * are updated and 2 is returned, leaving forms 2 and 3 to addNewVariables.
	 */
	private int editExistingVariables(ReportVariableForm[] reportVariableForms) {
		int variableCounter = 0;
		List<ReportVariableTable> oldVariables = dbm
				.GetAllVariableInReport(Long.toString(id));

		for (ReportVariableTable oldVariable : oldVariables) {
			if (areMoreVariablesInEditedReport(variableCounter,
					reportVariableForms.length)) {
				editVariable(reportVariableForms[variableCounter],
						oldVariable.getId());
			} else {
				deleteOtherOldVariables(variableCounter, oldVariables);
				break;
			}

			variableCounter++;
		}
		return variableCounter;
	}

	private boolean areMoreVariablesInEditedReport(int currentIndex,
			int variablesLength) {
		return currentIndex < variablesLength;
	}

	private void deleteOtherOldVariables(int index,
			List<ReportVariableTable> oldVariables) {

		// Collects the ids of the stored variables from index to the end of the list.
		List<Long> variableIdsToDelete = Arrays
				.stream(oldVariables.stream().toArray(
						ReportVariableTable[]::new), index, oldVariables.size())
				.map(ReportVariableTable::getId).collect(Collectors.toList());

		dbm.deleteReportVariables(variableIdsToDelete);
	}

	private void editVariable(ReportVariableForm variable, Long variableId) {
		ReportVariableTable changedVariable = new ReportVariableTable(variable,
				Long.toString(id));
		changedVariable.setId(variableId);

		dbm.updateReportVariable(changedVariable);
	}

	private void addNewVariables(ReportVariableForm[] newVariables,
			int startingIndex) {
		// Each form from startingIndex onward becomes a new row for this report, with no id set.
		Arrays.stream(newVariables, startingIndex, newVariables.length)
				.forEach(var -> {
					ReportVariableTable newVariable = new ReportVariableTable(
							var, Long.toString(id));
					dbm.addReportVariable(newVariable);
				});
	}

	/**
	 * Metoda wywoływana przy zaaplikowaniu zmian w edytorze raportu.
	 * 
	 * @throws SQLException
	 *             - w przypadku błędu SQL
	 * @throws IllegalArgumentException
	 *             - w przypadku przekazania niepoprawnych wartości
	 */
	public void save() throws SQLException, IllegalArgumentException {
		// changeReportTable always runs first. reportType then decides the rest: view reports
		// rewrite their variables from the form, SQL reports rebuild them from the query, and any
		// other value changes only the basic fields.
		TransactionWrapper.get().doInHibernateTransaction((Session session) -> {
			changeReportTable();
			String reportType = (String) form.get("reportType");
			if (ReportsTable.REPORT_TYPE_VIEW.equals(reportType)) {
				changeReportVariables();
			} else if (ReportsTable.REPORT_TYPE_SQL.equals(reportType)) {
				try {
					changeReportQuery();
				} catch (SQLException e) {
					// SQLException is checked and cannot leave the lambda, so it is rethrown
					// wrapped in a RuntimeException.
					throw new RuntimeException(e);
				}
			}
		});
		
	}

}
