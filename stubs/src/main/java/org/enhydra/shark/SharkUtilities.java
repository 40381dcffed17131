// Stand-in for the workflow engine's (Enhydra Shark) utilities: only the members the project calls.
package org.enhydra.shark;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.DataField;

/**
 * Helpers of the engine.
 */
public class SharkUtilities {

    /**
     * The value a variable starts with: its InitialValue read as its basic type (INTEGER as Long,
     * FLOAT as Double, BOOLEAN as Boolean, other types as the text), or the type's empty value when
     * it has none or when forceDefaultValueForType is set ("" for STRING, 0 for INTEGER and FLOAT,
     * false for BOOLEAN, null for the others).
     */
    public static Object getInitialValue(XMLCollectionElement dataField, boolean forceDefaultValueForType) {
        DataField field = (DataField) dataField;
        String type = field.getDataType().getDataTypes().getBasicType().getType();
        String initialValue = forceDefaultValueForType ? "" : field.getInitialValue();
        boolean empty = initialValue.isEmpty();
        switch (type) {
            case "STRING":
                return initialValue;
            case "INTEGER":
                return empty ? Long.valueOf(0) : Long.valueOf(initialValue);
            case "FLOAT":
                return empty ? Double.valueOf(0) : Double.valueOf(initialValue);
            case "BOOLEAN":
                return Boolean.valueOf(initialValue);
            default:
                return empty ? null : initialValue;
        }
    }
}
