package com.ralnoro.iquery.execution.util;

import com.ralnoro.storage.olap.TupleElementType;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree of named elements, such as the tuples of an axis: each path from the root
 * down to a leaf is one tuple, each node one of its elements (a member or a measure). The
 * leaves are numbered in order by {@link #updateLeafCount(int)}; a node then knows the offset
 * of its first leaf and how many leaves are below it.
 */
public class NamedNode {

    private final String _name;
    private final String _label;
    private TupleElementType _type;
    private NamedNode _parent;
    private final List<NamedNode> _children = new ArrayList<NamedNode>();
    /**
     * The leaf offset and count are set only by updateLeafCount on this node or an ancestor. They
     * go stale once the tree changes and are zero before the first call.
     */
    private int _leafOffset;
    private int _leafCount;

    /**
     * Creates a node.
     *
     * @param name the name of the element
     * @param label the label of the element
     */
    public NamedNode(String name, String label) {
        this(name, label, null);
    }

    /**
     * Creates a node of a given element type.
     *
     * @param name the name of the element
     * @param label the label of the element
     * @param type the type of the element, or null
     */
    public NamedNode(String name, String label, TupleElementType type) {
        _name = name;
        _label = label;
        _type = type;
    }

    /**
     * Returns the name of the element.
     *
     * @return the name
     */
    public String getName() {
        return _name;
    }

    /**
     * Returns the label of the element.
     *
     * @return the label
     */
    public String getLabel() {
        return _label;
    }

    /**
     * Returns the type of the element.
     *
     * @return the type, or null when none was given
     */
    public TupleElementType getType() {
        return _type;
    }

    /**
     * Sets the type of the element.
     *
     * @param type the type
     */
    public void setType(TupleElementType type) {
        _type = type;
    }

    /**
     * Returns the parent node.
     *
     * @return the parent, or null for the root
     */
    public NamedNode getParent() {
        return _parent;
    }

    /**
     * Returns the children, in the order they were added.
     *
     * @return the children (the live list)
     */
    public List<NamedNode> getChildren() {
        return _children;
    }

    /**
     * Tells whether the node has children.
     *
     * @return true if it has at least one child
     */
    public boolean hasChildren() {
        return !_children.isEmpty();
    }

    /**
     * Returns the child with the given name.
     *
     * @param name the name
     * @return the child, or null when there is none
     */
    public NamedNode getChild(String name) {
        for (NamedNode child : _children) {
            // Names are matched null-safely. With duplicate names, only the first child added is
            // ever found.
            if ((name == null) ? child._name == null : name.equals(child._name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Appends a child to this node.
     *
     * @param child the child; it is taken away from its former parent
     * @return the child
     */
    public NamedNode addChild(NamedNode child) {
        // The child is removed from its former parent so that it sits in one child list only.
        // Re-adding a child to its own parent moves it to the end.
        if (child._parent != null) {
            child._parent._children.remove(child);
        }
        child._parent = this;
        _children.add(child);
        return child;
    }

    /**
     * Returns the leaf reached by following the given names down from this node.
     *
     * @param names the names of the path, one per level below this node
     * @return the leaf, or null when the path is not in the tree or does not end on a leaf
     */
    public NamedNode getLeaf(String[] names) {
        NamedNode node = this;
        // An empty path returns this node, but only if it is a leaf.
        for (String name : names) {
            node = node.getChild(name);
            if (node == null) {
                return null;
            }
        }
        // A path that stops on an inner node gives null, because only full tuples count.
        return node.hasChildren() ? null : node;
    }

    /**
     * Returns the last leaf below this node (the node itself when it is a leaf).
     *
     * @return the last leaf
     */
    public NamedNode getLastLeaf() {
        NamedNode node = this;
        while (node.hasChildren()) {
            // Following the last child at each level reaches the last leaf in numbering order.
            node = node._children.get(node._children.size() - 1);
        }
        return node;
    }

    /**
     * Numbers the leaves below this node in order, starting at the given offset, and records
     * in every node the offset of its first leaf and its leaf count.
     *
     * @param offset the number of the first leaf
     * @return the number of leaves below this node (1 for a leaf)
     */
    public int updateLeafCount(int offset) {
        _leafOffset = offset;
        // Example: a root with child A (leaves a1, a2) and child B (a leaf), numbered from 0. a1
        // gets 0, a2 gets 1 and A gets offset 0, count 2. B gets offset 2, count 1, and the root
        // gets count 3.
        if (!hasChildren()) {
            _leafCount = 1;
        } else {
            int count = 0;
            for (NamedNode child : _children) {
                // Each child starts after the leaves of the siblings before it.
                count += child.updateLeafCount(offset + count);
            }
            _leafCount = count;
        }
        return _leafCount;
    }

    /**
     * Returns the number of the first leaf below this node, as set by
     * {@link #updateLeafCount(int)}.
     *
     * @return the leaf offset
     */
    public int getLeafOffset() {
        return _leafOffset;
    }

    /**
     * Returns the number of leaves below this node, as set by {@link #updateLeafCount(int)}.
     *
     * @return the leaf count
     */
    public int getLeafCount() {
        return _leafCount;
    }

    /**
     * Returns the names from the root down to this node, separated by slashes.
     *
     * @return the path
     */
    public String getPath() {
        // The root's own name starts the path, and a null name shows as "null".
        return (_parent == null) ? _name : _parent.getPath() + "/" + _name; //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return "NamedNode[" + _name + ", '" + _label + "', " + _type + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
