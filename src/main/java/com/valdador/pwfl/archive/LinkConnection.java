package com.valdador.pwfl.archive;

import com.talrarex.database.IndexTable;

import lombok.Getter;
import lombok.Setter;

/**
 * Joins a link index to the index of one document class that it searches.
 */
@Getter
@Setter
public class LinkConnection {

    private Long id;
    /**
     * The link index this connection belongs to; LinkService looks connections up by it.
     */
    private Long linkIndexId;
    private DocumentClass documentClass;
    private IndexTable documentClassIndex;
}
