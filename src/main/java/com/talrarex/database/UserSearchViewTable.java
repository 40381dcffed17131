package com.talrarex.database;

import com.valdador.pwfl.view.ViewAccessLevel;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A saved view of a user (userName): a search of processes and tasks, or, with source
 * "SQLQuery", an SQL query (the text in values) that reports are made on. Views are equal when
 * they are the same saved row.
 */
@Getter
@Setter
@NoArgsConstructor
public class UserSearchViewTable {

    private Long id;
    private String viewName;
    private String viewDescr;
    private ViewAccessLevel accessLevel;
    private String source;
    private String userName;
    private String values;

    public UserSearchViewTable(String viewName, String viewDescr, ViewAccessLevel accessLevel, String source,
            String userName, String values) {
        this.viewName = viewName;
        this.viewDescr = viewDescr;
        this.accessLevel = accessLevel;
        this.source = source;
        this.userName = userName;
        this.values = values;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (id == null || !(other instanceof UserSearchViewTable)) {
            return false;
        }
        return id.equals(((UserSearchViewTable) other).id);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
