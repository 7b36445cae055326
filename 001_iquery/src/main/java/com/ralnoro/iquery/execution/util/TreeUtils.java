package com.ralnoro.iquery.execution.util;

import com.ralnoro.storage.olap.TupleElementType;

/**
 * Helpers for trees of {@link NamedNode}s.
 */
public final class TreeUtils {

    private TreeUtils() {
    }

    /**
     * Adds a path of named elements below a node, reusing the nodes of the path that are
     * already there: from the given start index on, each name becomes (or finds) a child of the
     * node of the previous name.
     *
     * @param root the node to add below
     * @param names the names of the path
     * @param labels the labels of the path, index for index with the names
     * @param types the element types of the path, index for index with the names; may be
     *            shorter, missing types are left null
     * @param startIndex the index of the first name to add
     * @return the node of the last name
     */
    public static NamedNode addNameNodes(NamedNode root, String[] names, String[] labels, TupleElementType[] types, int startIndex) {
        NamedNode node = root;
        // A start index at or past the end of the names adds nothing and returns the root.
        for (int i = startIndex; i < names.length; i++) {
            // A node already on the path is reused as it is. Its label and type are not updated
            // from the arrays.
            NamedNode child = node.getChild(names[i]);
            if (child == null) {
                // If there are no labels, or the labels are too short, the name is used as the
                // label.
                String label = (labels != null && i < labels.length) ? labels[i] : names[i];
                TupleElementType type = (types != null && i < types.length) ? types[i] : null;
                child = node.addChild(new NamedNode(names[i], label, type));
            }
            node = child;
        }
        return node;
    }
}
