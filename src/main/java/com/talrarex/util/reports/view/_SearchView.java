package com.talrarex.util.reports.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.struts.form.ReportVariableForm;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.view.AdvanceProcessSearcher;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A saved search view as the source of a report: its rows are those of the advanced process
 * search of the view's fields (for the user, within the processes the user may view), one column
 * per field shown, named by the field's name in lower case.
 */
public class _SearchView implements View {

    /** Engine times kept in milliseconds; reports filter them as dates of the system. */
    private static final Set<String> SYSTEM_DATES = new HashSet<>(
            Arrays.asList("procstart", "procfinish", "taskstart", "taskfinish"));

    /**
     * The view's id; save and id() both answer it, so nothing new is stored for a report.
     */
    private final long id;
    /**
     * Only handed to AdvanceProcessSearcher.viewQuery in the constructor; no other line here
     * writes it. Its insertion order is the order in which populate fills the forms.
     */
    private final Map<String, String> variables = new LinkedHashMap<>();
    private final ViewQuery viewQuery;

    public _SearchView(long viewId, String user) throws SQLException {
        this.id = viewId;
        // Rows are read in one Hibernate transaction and ordered by id, so the fields keep the
        // order they were saved in.
        List<AdvanceSearchVariableTable> rows = TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable<List<AdvanceSearchVariableTable>>) session -> rowsOf(session, viewId));
        // One form per saved row, at the same index.
        AdvanceVariableForm[] fields = new AdvanceVariableForm[rows.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = form(rows.get(i));
        }
        this.viewQuery = new ViewQuery(AdvanceProcessSearcher.viewQuery(fields, user, true, variables));
    }

    /**
     * Query.list() returns a raw List.
     */
    @SuppressWarnings("unchecked")
    private static List<AdvanceSearchVariableTable> rowsOf(org.hibernate.Session session, long viewId) {
        // viewId is bound as a named parameter, not spliced into the query text.
        return session.createQuery("from AdvanceSearchVariableTable v where v.viewid = :viewId order by v.id")
                .setLong("viewId", viewId)
                .list();
    }

    private static AdvanceVariableForm form(AdvanceSearchVariableTable row) {
        AdvanceVariableForm field = new AdvanceVariableForm();
        field.setName(row.getName());
        field.setViewname(row.getViewname());
        field.setValue(row.getValue());
        field.setValue2(row.getValue2());
        field.setActive(row.getActive());
        field.setUpperCase(row.getUpperCase());
        field.setSortType(row.getSortType());
        field.setPosition(row.getPosition());
        return field;
    }

    @Override
    public String toSQL() {
        return viewQuery.toSQL();
    }

    @Override
    public String type(String name) {
        // Checked before viewQuery so that these names are always SYSTEMDATE whatever their column
        // type is. Locale.ROOT keeps the lower-casing independent of the default locale, which
        // matters for the 'I' in these names.
        if (name != null && SYSTEM_DATES.contains(name.toLowerCase(Locale.ROOT))) {
            return "SYSTEMDATE";
        }
        return viewQuery.type(name);
    }

    @Override
    public void populate(ReportVariableForm[] rvf) {
        // an array whose first element has a name is filled already
        if (rvf[0] != null && rvf[0].getName() != null && !rvf[0].getName().equals("")) {
            return;
        }
        // rvf must be non-empty and hold at least size() elements; any entries past size() are
        // left as they were.
        int i = 0;
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            ReportVariableForm v = new ReportVariableForm();
            v.setName(variable.getKey());
            v.setViewname(variable.getValue());
            // Every listed field starts out active.
            v.setActive("on");
            rvf[i++] = v;
        }
    }

    @Override
    public int size() {
        return variables.size();
    }

    /**
     * The search view is saved already; its id stands for it.
     */
    @Override
    public long save(String name) {
        return id;
    }

    @Override
    public Map<String, String> variableViewNames() {
        return variables;
    }

    @Override
    public long id() {
        return id;
    }
}
