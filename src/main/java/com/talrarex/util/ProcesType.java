package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A process type as offered to users: its translated name and description, the process
 * definition id and the id of its package.
 */
@Getter
@Setter
public class ProcesType {

    private String sProcTypeName;
    private String sProcDefId;
    private String sDescription;
    private String sPackageId;

    /**
     * Description and package id start null; only the setters fill them.
     */
    public ProcesType(String sProcTypeName, String sProcDefId) {
        this.sProcTypeName = sProcTypeName;
        this.sProcDefId = sProcDefId;
    }
}
