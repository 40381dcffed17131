package com.talrarex.util;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * A document of the archive as lists show it: its row id in its class's table, its file, the
 * expiration and adding dates as text, whether it is marked expired (1) or not (0), its class and
 * its index values.
 */
@Getter
@Setter
public class DocumentData {

    private long lDocumentId;
    private long lFileId;
    private String sExpiretionDate;
    private String sDocumentDate;
    private int iExpired;
    private long lDocClassId;
    private String lDocClassName;
    private String docClassViewName;
    private long lDocumentRights;
    /**
     * Starts as an empty list, never null, so index values can be added straight away.
     */
    private ArrayList<IndexData> alIndecies = new ArrayList<>();

    /**
     * The class id, both class names and the rights are left at 0 or null; callers set them apart.
     */
    public DocumentData(long lDocumentId, long lFileId, String sExpiretionDate, String sDocumentDate, int iExpired) {
        this.lDocumentId = lDocumentId;
        this.lFileId = lFileId;
        this.sExpiretionDate = sExpiretionDate;
        this.sDocumentDate = sDocumentDate;
        this.iExpired = iExpired;
    }
}
