package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/**
 * An index (a described field) of a document class: its values are kept in the column
 * idx000&lt;id&gt; of the class's table pm_idx000&lt;docclassId&gt;. The type is one of string, list,
 * integer, float, date, dateTime and boolean; the order id places it among the class's indexes.
 */
@Getter
@Setter
public class IndexTable {

    private Long id;
    private String indexName;
    private String indexType;
    private Long indexOrderId;
    private Long docclassId;
}
