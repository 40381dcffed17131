package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/**
 * A PDF form from which a process makes documents: its name, the path of the form file, and the
 * definition id of the process whose variables fill it.
 */
@Getter
@Setter
public class DocumentTemplateTable {

    private Long id;
    private String templateName;
    private String templatePath;
    private String processId;
}
