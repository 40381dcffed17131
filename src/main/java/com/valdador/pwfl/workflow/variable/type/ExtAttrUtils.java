package com.valdador.pwfl.workflow.variable.type;

import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

/**
 * Helpers for the XPDL extended attributes that describe a variable (ARRAY, SUBTYPE, ...).
 */
public final class ExtAttrUtils {

    private ExtAttrUtils() {
    }

    /**
     * Whether one of the attributes has the given name and, ignoring case, the given value, e.g.
     * ARRAY=true.
     */
    public static boolean hasExtAttr(ExtendedAttributes extendedAttributes, String name, String value) {
        for (int i = 0; i < extendedAttributes.size(); i++) {
            ExtendedAttribute attribute = extendedAttributes.get(i);
            // The name must match exactly, case included; only the value ignores case.
            // "ARRAY=TRUE" counts, "array=true" does not.
            if (attribute.getName().equals(name) && attribute.getVValue().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
