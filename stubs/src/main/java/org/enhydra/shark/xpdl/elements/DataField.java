// Stand-in for the workflow engine's (Enhydra Shark) XPDL DataField: the members the project calls, plus what the engine reads.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.w3c.dom.Element;

/**
 * One variable of a package or a process: id, name, data type, initial value and extended
 * attributes.
 */
public class DataField extends XMLCollectionElement {

    private final String name;
    private final DataType dataType;
    private final String initialValue;
    private final ExtendedAttributes extendedAttributes;

    DataField(Element element) {
        super(element);
        this.name = attribute(element, "Name");
        this.dataType = new DataType(child(element, "DataType"));
        this.initialValue = text(child(element, "InitialValue"));
        this.extendedAttributes = new ExtendedAttributes(element);
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }

    /** The text of the InitialValue element, "" when there is none; the engine reads it. */
    public String getInitialValue() {
        return initialValue;
    }
}
