/*
 * Holds a tree of DifferencesNode objects comparing two package versions and renders it into one
 * shared StringBuilder, as indented text, as nested HTML lists, or as space-separated traversal
 * orders. The recursive helpers only append to that buffer. getTree and getTreeHtml replace it
 * before rendering, so each of their results holds one render. getProcessDifferences searches the
 * same tree for the node labelled with a process id and flattens the entries two levels below it
 * into strings.
 */
package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.i18n.I18N;

import java.util.ArrayList;
import java.util.List;

/**
 * Drzewo porównujące dwie wersje pakietu.
 */
public class DifferencesTree<T> {

	private DifferencesNode<T> root;
	/**
	 * Shared by every rendering method. The traversal methods append without resetting it, so
	 * their output stays until the next getTree or getTreeHtml call replaces the buffer.
	 */
	private StringBuilder output = new StringBuilder();

	public DifferencesTree() {
		this.root = null;
	}

	public DifferencesTree(DifferencesNode<T> root) {
		this.root = root;
	}

	public DifferencesNode<T> getRoot() {
		return root;
	}

	public void preOrder() {
		preOrder(root);
	}

	public void postOrder() {
		postOrder(root);
	}

	public void inOrder() {
		inOrder(root);
	}

	/**
	 * Children are reached through leftmost-child and right-sibling links, and each node is
	 * written before its subtrees.
	 */
	public void preOrder(DifferencesNode<T> n) {
		output.append(n + " ");
		for (DifferencesNode<T> temp = n.getLeftMostChild(); temp != null; temp = temp.getRightSibling()) {
			preOrder(temp);
		}
	}

	public void postOrder(DifferencesNode<T> n) {
		for (DifferencesNode<T> temp = n.getLeftMostChild(); temp != null; temp = temp.getRightSibling()) {
			postOrder(temp);
		}
		output.append(n + " ");
	}

	/**
	 * In-order for an n-ary tree writes the first child's subtree, then the node, then the
	 * remaining children in order. For a root A with leaf children B, C and D, the output is "B A
	 * C D ".
	 */
	public void inOrder(DifferencesNode<T> n) {
		if (n.isLeaf()) {
			output.append(n + " ");
		} else {
			DifferencesNode<T> temp = n.getLeftMostChild();
			inOrder(temp);
			output.append(n + " ");
			temp = temp.getRightSibling();
			while (temp != null) {
				inOrder(temp);
				temp = temp.getRightSibling();
			}
		}
	}

	/**
	 * Counts parent links up to the root, which is level 0. Its children are level 1, and their
	 * children are level 2.
	 */
	public int getLevel(DifferencesNode<T> n) {
		if (n == this.root)
			return 0;
		else
			return 1 + getLevel(n.getParent());
	}

	/**
	 * Returns the data of every grandchild of the matching process node, in child order. The
	 * middle level groups changes by element. If no node matches, the list is empty.
	 */
	public List<String> getProcessDifferences(String processId) {
		List<String> changes = new ArrayList<String>();
		I18N oMessage = new I18N();
		String processPrefix = oMessage.getString("Proces").toUpperCase();
		DifferencesNode<T> processNode = findProcessNode(processId, this.root, processPrefix);
		if (processNode != null) {
			for (DifferencesNode<T> element : processNode.getChildren()) {
				for (DifferencesNode<T> change : element.getChildren()) {
					changes.add(change.getData().toString());
				}
			}
		}
		return changes;
	}

	/**
	 * Depth-first search in child order that returns the first match. The starting node's own
	 * label is never compared.
	 */
	private DifferencesNode<T> findProcessNode(String processId, DifferencesNode<T> parentNode, String processPrefix) {
		for (DifferencesNode node : parentNode.getChildren()) {
			// The label must be the upper-cased localized prefix, a colon, a space and the id. If
			// the localized string is "Proces" and the id is "p1", the label is "PROCES: p1".
			if (node.getData().equals(processPrefix + ": " + processId)) {
				return node;
			}
			if (node.getChildren().size() > 0) {
				DifferencesNode<T> found = findProcessNode(processId, node, processPrefix);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Indents two spaces per level and marks leaves with "-> ". A leaf at level 2 becomes "    ->
	 * text" followed by the system line separator.
	 */
	public void makeTree(DifferencesNode<T> n) {
		for (int i = 0; i < getLevel(n); i++) {
			output.append("  ");
		}
		if (n.isLeaf())
			output.append("-> ");
		// Newlines inside a node's text are escaped so that each node takes exactly one output
		// line.
		String escapedData = escape(String.valueOf(n));
		output.append(escapedData + System.getProperty("line.separator"));

		for (DifferencesNode<T> temp = n.getLeftMostChild(); temp != null; temp = temp.getRightSibling()) {
			makeTree(temp);
		}
	}

	private String escape(String data) {
		// replaceAll treats its replacement as a pattern in which a double backslash is a literal
		// backslash. Each newline therefore becomes the two characters backslash and n.
		return data.replaceAll("\n", "\\\\n");
	}

	/**
	 * The root opens the outer list. An inner node writes a disc item and opens a nested list. A
	 * leaf writes a circle item, and if it is the last child it closes its list and then the lists
	 * of ancestors that are also last children.
	 */
	public void makeTreeHtml(DifferencesNode<T> n) {
		if (getLevel(n) == 0) {
			this.output.append("<ul>");
		} else {
			if (!n.isLeaf()) {
				this.output.append("<li type='disc'>" + n + "</li>" + "<ul>");
			} else {
				if (n.getRightSibling() == null) {
					this.output.append("<li type='circle'>" + n + "</li>" + "<br>" + "</ul>");
					DifferencesNode<T> parent = n.getParent();
					// Closing stops at the first ancestor that still has a right sibling, because
					// that sibling's item continues the enclosing list. It also stops at the root.
					while (getLevel(parent) != 0 && parent != null) {
						if (parent.getRightSibling() == null) {
							this.output.append("</ul>");
						} else {
							break;
						}
						parent = parent.getParent();
					}
				} else {
					this.output.append("<li type='circle'>" + n + "</li>");
					// A line break separates a leaf from a following sibling that has children of
					// its own.
					if (!n.getRightSibling().isLeaf()) {
						this.output.append("<br>");
					}
				}
			}
		}

		DifferencesNode<T> temp = n.getLeftMostChild();
		while (temp != null) {
			makeTreeHtml(temp);
			temp = temp.getRightSibling();
		}
	}

	/**
	 * Returns drzewo w postaci tekstowej
	 */
	public String getTree() {
		// A fresh buffer keeps repeated calls from including earlier renders.
		this.output = new StringBuilder();
		makeTree(this.root);
		return this.output.toString();
	}

	/**
	 * Returns drzewo w postaci HTMLa
	 */
	public String getTreeHtml() {
		this.output = new StringBuilder();
		makeTreeHtml(this.root);
		return this.output.toString();
	}
}
