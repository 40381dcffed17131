// Stand-in for the workflow engine's (Enhydra Shark) XPDL DataType: only the members the project calls.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/**
 * The DataType of a data field.
 */
public class DataType extends XMLElement {

    private final DataTypes dataTypes;

    DataType(Element element) {
        super(element);
        this.dataTypes = new DataTypes(element);
    }

    public DataTypes getDataTypes() {
        return dataTypes;
    }
}
