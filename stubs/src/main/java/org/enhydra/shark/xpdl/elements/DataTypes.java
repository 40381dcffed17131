// Stand-in for the workflow engine's (Enhydra Shark) XPDL choice of data types: only the members the project calls.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/**
 * The type chosen inside a DataType element; only basic types are read.
 */
public class DataTypes extends XMLElement {

    private final BasicType basicType;

    DataTypes(Element dataType) {
        super(dataType);
        // Only BasicType is read here; the library also models declared, schema, record and the
        // other XPDL data types.
        this.basicType = new BasicType(child(dataType, "BasicType"));
    }

    public BasicType getBasicType() {
        return basicType;
    }
}
