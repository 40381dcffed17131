package com.valdador.pwfl.features.documentsattach;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.features.documentspreview.DocumentsPreviewEvaluator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.activity.Activity;

import java.util.List;

/**
 * Adds to each process found the task of the user through which documents can be attached to the
 * process: the id of the user's task in it, or an empty value when the user has none there.
 */
public class DocumentsAttachEvaluator {

    private final AdvanceVariableForm extra;
    private final List<AdvanceSearchResult> results;
    private final String username;

    public DocumentsAttachEvaluator(AdvanceVariableForm extra, List<AdvanceSearchResult> results, String username) {
        this.extra = extra;
        this.results = results;
        this.username = username;
    }

    public void addDocumentAttachToSearchResults() {
        for (AdvanceSearchResult result : results) {
            List<Activity> tasks = FinderFactory.getActivityFinder()
                    .findActivitiesAssignedToUserFromProcess(username, result.getProcessId());
            // This is one lookup per result row, and only the user's first task in the process is
            // offered. The column is added even when it is empty, so every row keeps the same
            // columns.
            result.getAlVariables().add(DocumentsPreviewEvaluator.column(extra, tasks.isEmpty() ? "" : tasks.get(0).getActivityId()));
        }
    }
}
