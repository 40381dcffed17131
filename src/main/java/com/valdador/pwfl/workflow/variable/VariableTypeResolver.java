package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.springframework.stereotype.Component;

/**
 * Works out the type of a process variable from its XPDL declaration: the basic type, refined by
 * the extended attributes SUBTYPE=DATE (a date kept as text) and ARRAY=true (a table column of
 * that type).
 */
@Component
public class VariableTypeResolver {

    /**
     * The basic type is worked out first, so ARRAY=true with SUBTYPE=DATE gives an array of dates.
     */
    public Type<?> guessType(DataField dataField) {
        Type<?> type = basicType(dataField);
        if (ExtAttrUtils.hasExtAttr(dataField.getExtendedAttributes(), "ARRAY", "true")) {
            return new ArrayType<>(type);
        }
        return type;
    }

    private Type<?> basicType(DataField dataField) {
        String basicType = dataField.getDataType().getDataTypes().getBasicType().getType().toString();
        switch (basicType) {
            case "INTEGER":
                return Types.INTEGER;
            case "FLOAT":
                return Types.FLOAT;
            case "BOOLEAN":
                return Types.BOOLEAN;
            case "DATETIME":
                return Types.DATETIME;
            case "STRING":
                ExtendedAttributes attributes = dataField.getExtendedAttributes();
                // SUBTYPE=DATE refines only STRING fields; on other basic types it is ignored.
                return ExtAttrUtils.hasExtAttr(attributes, "SUBTYPE", "DATE") ? Types.DATE : Types.STRING;
            default:
                // PERFORMER, REFERENCE and declared (non-basic) types hold text.
                return Types.STRING;
        }
    }
}
