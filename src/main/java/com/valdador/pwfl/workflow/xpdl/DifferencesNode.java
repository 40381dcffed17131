package com.valdador.pwfl.workflow.xpdl;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tree of differences between two package versions: its data (the text shown) and
 * its children in the order they were made. A node made with a parent becomes that parent's last
 * child.
 */
public class DifferencesNode<T> {

    private final DifferencesNode<T> parent;
    private final T data;
    private final List<DifferencesNode<T>> children = new ArrayList<DifferencesNode<T>>();

    public DifferencesNode(DifferencesNode<T> parent, T data) {
        this.parent = parent;
        this.data = data;
        if (parent != null) {
            // Building a node is all it takes to attach it, so creation order is child order, and
            // a node made too early cannot be removed again.
            parent.children.add(this);
        }
    }

    public List<DifferencesNode<T>> getChildren() {
        return children;
    }

    /** The first child, or null for a leaf. */
    public DifferencesNode<T> getLeftMostChild() {
        return children.isEmpty() ? null : children.get(0);
    }

    /** The next child of the same parent, or null for the last child and the root. */
    public DifferencesNode<T> getRightSibling() {
        if (parent == null) {
            return null;
        }
        List<DifferencesNode<T>> siblings = parent.children;
        // The loop stops before the last index, so the last child gets null. Comparing with ==
        // keeps two children with equal data apart.
        for (int i = 0; i < siblings.size() - 1; i++) {
            if (siblings.get(i) == this) {
                return siblings.get(i + 1);
            }
        }
        return null;
    }

    public DifferencesNode<T> getParent() {
        return parent;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return String.valueOf(data);
    }
}
