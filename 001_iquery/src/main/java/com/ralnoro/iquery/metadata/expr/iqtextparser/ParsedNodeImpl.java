package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * The plain node of a parsed expression tree.
 */
public class ParsedNodeImpl implements ParsedNode {

    private static final ParsedNode[] NO_CHILDREN = new ParsedNode[0];
    private static final Object[] NO_KEYWORDS = new Object[0];

    private final int _type;
    private final Object[] _keywords;
    private final ParsedNode[] _children;

    /**
     * Creates a node.
     *
     * @param type the node type, see ParsedNode
     * @param keywords the keywords, null for none
     * @param children the children, null for none
     */
    public ParsedNodeImpl(int type, Object[] keywords, ParsedNode[] children) {
        _type = type;
        // Null becomes a shared zero-length array, so getKeywords() and getChildren() never return
        // null, as ParsedNode requires. Zero-length arrays cannot be written to, so sharing them
        // is harmless.
        _keywords = (keywords == null) ? NO_KEYWORDS : keywords;
        _children = (children == null) ? NO_CHILDREN : children;
    }

    public int getType() {
        return _type;
    }

    public ParsedNode[] getChildren() {
        return _children;
    }

    public Object[] getKeywords() {
        return _keywords;
    }

    /**
     * Matching is by identity, not equals, so a different node with the same text is not found.
     */
    public boolean contains(ParsedNode node) {
        if (node == this) {
            return true;
        }
        for (int i = 0; i < _children.length; i++) {
            // Null children are skipped instead of failing the search.
            if (_children[i] != null && _children[i].contains(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text of the tree below this node.
     */
    public String toString() {
        // The text is rebuilt from the whole subtree on every call. String.valueOf turns a null
        // result into "null" rather than throwing.
        return String.valueOf(FormatterFactory.newRetextualizer().format(this, "", "", true)); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
