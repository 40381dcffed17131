package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

/**
 * One variable or index of a search form: its id, name, type and subtype, the value (or range
 * VarValue..VarValue2) searched with its operator, and whether it is shown in the results
 * (VarShow "on"). The searches read the fields directly as well.
 */
@Getter
@Setter
public class VariableListForm {

    /**
     * The fields are public as well as having accessors because searches read them directly; a
     * rename changes both uses.
     */
    public String VarID;
    public String VarName;
    public String VarType;
    public String VarSubType;
    public String VarValue;
    public String VarValue2;
    public String VarOperator;
    public String VarShow;
}
