package com.valdador.pwfl.administration.email;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A file attached to an e-mail, under the given name (the file's own name when blank); a
 * temporary file is deleted once the e-mail is sent or finally dropped.
 */
@Getter
@AllArgsConstructor
@ToString
public class EmailAttachment {

    /**
     * Lombok's constructor takes the fields in this order, so reordering them changes its
     * signature.
     */
    private final File file;
    private final String filename;
    private final boolean temp;
}
