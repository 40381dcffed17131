/*
 * Wraps SQL text as a report view. The query is parsed once into a ViewQuery when the view is
 * built. The variable map is built from the query's variable set on first request and then reused
 * by size and populate. Saving stores the query as a private "SQLQuery" search view owned by
 * "_aux_" plus the user. It inserts when the id is -1 and updates otherwise, then keeps the id the
 * database returns.
 */
package com.talrarex.util.reports.view;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.ReportVariableForm;
import com.valdador.pwfl.view.ViewAccessLevel;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * implementacja widoku wykorzystywanego w systemie raportów
 */
public class _SQLView implements View {

    /**
     * Stays null until variableViewNames first runs; after that the same map instance is returned
     * on every call.
     */
    private Map<String, String> variables; //nazwa zmiennej i nazwa kolumny widoku
    private ViewQuery viewQuery;
    private String user;
    private DBManagement dbm;
    private long id;

    public _SQLView(String queryName, String u, long id) throws SQLException {
        viewQuery = new ViewQuery(queryName);
        variables = null;
        user = u;
        dbm = new DBManagement();
        this.id = id;
    }

    @Override
    public int size() {
        return variableViewNames().size();
    }

    @Override
    public String toSQL() {
        return viewQuery.toSQL();
    }

    @Override
    public long save(String n) {
        UserSearchViewTable usvt =
                new UserSearchViewTable(
                        "_aux_view_" + n,
                        "",
                        ViewAccessLevel.PRIVATE,
                        "SQLQuery",
                        "_aux_" + user,
                        viewQuery.toSQL());
        // An id of -1 marks a view that was never stored. The returned id replaces it, so a second
        // save on this object takes the update branch.
        if (id == -1L) {
            id = dbm.addUserSearchView(usvt);
        } else {
            usvt.setId(id);
            id = dbm.changeUserSearchView(usvt);
        }
        return id;
    }

    @Override
    public Map<String, String> variableViewNames() {
        if (variables == null) {
            variables = new LinkedHashMap<String, String>();
            for (String t : viewQuery.variableSet()) {
                //INFO nazwa zmiennej jest jednocześnie nazwą kolumny widoku
                variables.put(t, t);
            }
        }
        return variables;
    }

    @Override
    public void populate(ReportVariableForm[] rvf) {
        // jeśli pierwszy element ma już nazwę, tablica jest wypełniona
        if (rvf[0] != null && rvf[0].getName() != null && !rvf[0].getName().equals("")) {
            return;
        }
        // Slots are filled from index 0 in the order the variables appear in the query, because
        // LinkedHashMap keeps insertion order. The array therefore needs at least size() entries.
        int i = 0;
        //INFO chcę, żeby "ReportVariableForm.name == ReportVariableForm.viewname"
        for (String k : variableViewNames().keySet()) {
            ReportVariableForm v = new ReportVariableForm();
            v.setName(k);
            // The field is read directly because the loop header has already built it through
            // variableViewNames.
            v.setViewname((String) variables.get(k));
            v.setActive("on");
            rvf[i++] = v;
        }
    }

    @Override
    public String type(String name) {
        return viewQuery.type(name);
    }

    @Override
    public long id() {
        return id;
    }
}
