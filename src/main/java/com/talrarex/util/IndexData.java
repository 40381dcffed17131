package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * The value of one index of a document, as text; id is the index's id.
 */
@Getter
@Setter
public class IndexData {

    private Long id;
    private String name;
    private String value;

    /**
     * name stays null here; only its setter fills it.
     */
    public IndexData(Long id, String value) {
        this.id = id;
        this.value = value;
    }
}
