package com.talrarex.database.files;

import com.talrarex.util.DocumentData;

import lombok.Getter;
import lombok.Setter;

/**
 * A document of the archive together with its stored file.
 */
@Getter
@Setter
public class ExtendedDocumentData extends DocumentData {

    private Files file;

    public ExtendedDocumentData(long lDocumentId, long lFileId, String sExpiretionDate, String sDocumentDate,
            int iExpired, Files file) {
        super(lDocumentId, lFileId, sExpiretionDate, sDocumentDate, iExpired);
        this.file = file;
    }
}
