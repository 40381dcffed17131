package com.valdador.pwfl.xpdl.table;

import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.stereotype.Service;

/**
 * Finds the tables of process variables that an XPDL process definition declares.
 */
@Service
public class XpdlTableService {

    /**
     * The tables of the process, guessed from its variables: the declaration names no table, so
     * every array variable the process sees (extended attribute ARRAY=true, its own and its
     * package's) is taken as a column of one table, in declaration order. No array variable, no
     * table.
     */
    public List<Table> getHeuristicGlobalTables(WorkflowProcess process) {
        List<Column> columns = new ArrayList<>();
        // Columns follow the iteration order of the map returned by getAllVariables.
        for (XMLCollectionElement variable : process.getAllVariables().values()) {
            // Entries that are not a DataField never become columns, whatever attributes they
            // carry.
            if (variable instanceof DataField
                    && ExtAttrUtils.hasExtAttr(((DataField) variable).getExtendedAttributes(), "ARRAY", "true")) {
                columns.add(new Column(variable.getId()));
            }
        }
        // Returns an empty list rather than a table with no columns, so callers never meet a
        // zero-column table.
        if (columns.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Table(columns));
    }
}
