package com.valdador.pwfl.administration.archive;

import lombok.Getter;
import lombok.Setter;

/**
 * Marks an index (its id) as shown in the lists of its class's documents.
 */
@Getter
@Setter
public class DisplayedIndex {

    /**
     * This record's own id; indexid names the index that is shown.
     */
    private Long id;
    private Long indexid;
}
