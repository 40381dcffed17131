// Stand-in for the workflow engine's (Enhydra Shark) XPDL collection element: only the members the project calls.
package org.enhydra.shark.xpdl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An XPDL element that holds a list of elements of one kind, in document order.
 */
public abstract class XMLCollection<T extends XMLElement> extends XMLElement {

    private final List<T> elements = new ArrayList<T>();

    protected XMLCollection(Element element) {
        super(element);
    }

    public int size() {
        return elements.size();
    }

    public T get(int index) {
        return elements.get(index);
    }

    public void add(T element) {
        elements.add(element);
    }

    public List<T> toElements() {
        return new ArrayList<T>(elements);
    }
}
