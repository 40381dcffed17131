package com.talrarex.util;

import lombok.Setter;

/**
 * A variable of a process or task as the process search lists it: id (its order), name, name
 * shown, value as text, XPDL type and subtype, and the values it may take, if listed.
 */
public class ActivityVariable {

    /**
     * The constructor does not set this, so it stays 0 until assigned, and unassigned variables
     * tie in ActivityVariableComp.
     */
    public int iID;
    public String m_sVariableName;
    public String m_sVariableViewName;
    public String m_sVariableValue;
    @Setter
    public String m_sVariableType;
    @Setter
    public String m_sSubType;
    /**
     * Null when the variable has no listed values.
     */
    public String[] m_sValueList;

    public ActivityVariable(String variableName, String variableViewName, String variableValue) {
        this.m_sVariableName = variableName;
        this.m_sVariableViewName = variableViewName;
        this.m_sVariableValue = variableValue;
    }
}
