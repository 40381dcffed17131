// Stand-in for the workflow engine's (Enhydra Shark) base of the XPDL model: only the members the project calls.
package org.enhydra.shark.xpdl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element of an XPDL package file, read from its DOM element. An element that is missing from
 * the file, or has neither attributes nor content, is empty.
 */
public abstract class XMLElement {

    private final boolean empty;

    protected XMLElement(Element element) {
        this.empty = element == null || (!element.hasAttributes() && !element.hasChildNodes());
    }

    public boolean isEmpty() {
        return empty;
    }

    /** The first child element with the given local name (any namespace), or null. */
    protected static Element child(Element parent, String localName) {
        List<Element> found = children(parent, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The child elements with the given local name (any namespace), in document order. */
    protected static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<Element>();
        if (parent == null) {
            return result;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(localName((Element) node))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /** The attribute's value, or "" when the element or the attribute is missing. */
    protected static String attribute(Element element, String name) {
        return element == null ? "" : element.getAttribute(name);
    }

    /** The text content of the element, or "" when it is missing. */
    protected static String text(Element element) {
        return element == null ? "" : element.getTextContent().trim();
    }

    private static String localName(Element element) {
        return element.getLocalName() != null ? element.getLocalName() : element.getTagName();
    }
}
