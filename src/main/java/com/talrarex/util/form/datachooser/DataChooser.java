package com.talrarex.util.form.datachooser;

import java.util.List;
import java.util.Map;

/**
 * The source of the rows a data chooser of a form offers: one page of the rows matching the
 * criteria, and how many rows match. Each row maps field ids to values; the custom keys carry
 * the form's context (e.g. process, task and variable).
 */
public interface DataChooser {

    /**
     * The rows from startItem on, at most limit of them, ordered by orderProperty ("ASC" or
     * "DESC" in order).
     */
    List<Map<String, String>> getDataChooserResult(int startItem, int limit, String orderProperty, String order,
            Map<String, String> criteria, Map<String, String> customKeys);

    /**
     * The number of all rows matching the criteria, not only of one page, so the pages can be
     * counted.
     */
    int getDataChooserResultSize(Map<String, String> criteria, Map<String, String> customKeys);
}
