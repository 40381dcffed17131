package com.valdador.pwfl.features.documentspreview;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

/**
 * Adds to each process found the documents to preview: the ids of the documents attached to the
 * process (its DocIds variable), in the column the search form's extra field describes.
 */
public class DocumentsPreviewEvaluator {

    private final AdvanceVariableForm extra;
    private final List<AdvanceSearchResult> results;

    public DocumentsPreviewEvaluator(AdvanceVariableForm extra, List<AdvanceSearchResult> results) {
        this.extra = extra;
        this.results = results;
    }

    public void addDocumentsPreviewToSearchResults() {
        for (AdvanceSearchResult result : results) {
            // Each process's context is read separately. An unset DocIds still adds a column,
            // holding an empty value.
            Object docIds = ServiceFactory.getProcessService().getProcessContext(result.getProcessId()).get("DocIds");
            result.getAlVariables().add(column(extra, docIds != null ? docIds.toString() : ""));
        }
    }

    /** A result column like the extra field, holding the value. */
    public static AdvanceVariableForm column(AdvanceVariableForm extra, String value) {
        // A new form is built for each value. The extra field is only read from, so one extra can
        // serve every row.
        AdvanceVariableForm column = new AdvanceVariableForm();
        column.setName(extra.getName());
        column.setViewname(extra.getViewname());
        column.setPosition(extra.getPosition());
        column.setActive(extra.getActive());
        column.setValue(value);
        return column;
    }
}
