package com.valdador.pwfl.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A document of the archive: a row of its class's table pm_idx000&lt;class id&gt; (id is the row's
 * id) with its file.
 */
@Getter
@AllArgsConstructor
public class WfDocument {

    /**
     * Row id in the class's own table; with documentClass it identifies the document.
     */
    private final Long id;
    private final DocumentClass documentClass;
    private final WfFile file;
}
