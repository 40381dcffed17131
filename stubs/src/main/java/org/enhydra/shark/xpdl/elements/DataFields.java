// Stand-in for the workflow engine's (Enhydra Shark) XPDL DataFields: only the members the project calls.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.w3c.dom.Element;

/**
 * The DataFields of a package or a process.
 */
public class DataFields extends XMLCollection<DataField> {

    /** Reads the DataFields child of the given package or process element. */
    DataFields(Element owner) {
        super(child(owner, "DataFields"));
        for (Element dataField : children(child(owner, "DataFields"), "DataField")) {
            add(new DataField(dataField));
        }
    }

    public DataField getDataField(String id) {
        for (DataField dataField : toElements()) {
            if (dataField.getId().equals(id)) {
                return dataField;
            }
        }
        return null;
    }
}
