package com.ralnoro.iquery.metadata.expr.iqtextparser;

import java.text.MessageFormat;

/**
 * Writes a parsed node tree back as text. Each node is written from a template, a
 * MessageFormat pattern whose arguments are the node's keywords followed by the text of
 * its children: for an addition (keyword "+", children a and b) the template "{1}{0}{2}"
 * gives "a+b". Subclasses supply the templates of the node types they know; this class
 * knows the names, numbers and string contents, and writes any other node as its
 * arguments separated by blanks.
 */
class FormatterInfoText implements Formatter {

    public Object format(ParsedNode node, String childPrefixText, String childIndentText, boolean includeComments) {
        // The node given here is the root, at depth 0.
        return format(node, childPrefixText, childIndentText, includeComments, 0);
    }

    public Object format(ParsedNode node, String childPrefixText, String childIndentText, boolean includeComments,
                         int nesting) {
        // A null node, including a null child, is written as empty text.
        if (node == null) {
            return ""; //$NON-NLS-1$
        }
        Object[] keywords = node.getKeywords();
        ParsedNode[] children = node.getChildren();
        int keywordCount = (keywords == null) ? 0 : keywords.length;
        int childCount = (children == null) ? 0 : children.length;
        // Arguments are turned into text only when the template uses them: a template of a
        // caller's own may print the node without its keywords or children.
        Object[] args = new Object[keywordCount + childCount];
        for (int i = 0; i < keywordCount; i++) {
            Object keyword = keywords[i];
            // A null keyword becomes empty text. Any other non-String is wrapped in Text so that
            // MessageFormat prints its String.valueOf instead of formatting it. MessageFormat
            // would, for example, print the Number 1234 as "1,234".
            args[i] = (keyword == null) ? "" : (keyword instanceof String) ? keyword : new Text(keyword); //$NON-NLS-1$
        }
        for (int i = 0; i < childCount; i++) {
            // A child is formatted, one level deeper, only when its toString is called. That
            // happens once for each time the template uses it, and never if the template leaves it
            // out.
            args[keywordCount + i] = new ChildText(children[i], childPrefixText, childIndentText, includeComments, nesting + 1);
        }
        // Subclasses supply templates for the node types they know, and null means they have none.
        String template = getTemplate(node, childPrefixText, childIndentText, includeComments, nesting);
        if (template == null) {
            // With no template, all keywords and then all children are written, separated by
            // blanks.
            template = joinAll(args.length);
        }
        // Apostrophes and braces in the template follow MessageFormat quoting rules. Text produced
        // by the arguments is inserted as it is.
        return MessageFormat.format(template, args);
    }

    // a keyword that is not a String, put into the text by its String.valueOf
    private static final class Text {
        private final Object _keyword;

        Text(Object keyword) {
            _keyword = keyword;
        }

        public String toString() {
            return String.valueOf(_keyword);
        }
    }

    // the text of a child, formatted when the template uses it
    private final class ChildText {
        private final ParsedNode _child;
        private final String _prefix;
        private final String _indent;
        private final boolean _comments;
        private final int _nesting;

        ChildText(ParsedNode child, String prefix, String indent, boolean comments, int nesting) {
            _child = child;
            _prefix = prefix;
            _indent = indent;
            _comments = comments;
            _nesting = nesting;
        }

        public String toString() {
            // format returns an Object, so String.valueOf turns it into text.
            return String.valueOf(format(_child, _prefix, _indent, _comments, _nesting));
        }
    }

    /**
     * Returns the template of the node.
     *
     * @param node the node
     * @param surroundingIndent the text before nested parts (may be null)
     * @param immediateIndent the indentation of nested parts (may be null)
     * @param indentFollowingComments whether comments are written on lines of their own
     * @param nestLevel the depth of the node, 0 at the root
     * @return the MessageFormat pattern, or null when this formatter has no template for the node
     */
    protected String getTemplate(ParsedNode node, String surroundingIndent, String immediateIndent,
                                 boolean indentFollowingComments, int nestLevel) {
        switch (node.getType()) {
            case ParsedNode.NODE_NAME:
            case ParsedNode.NODE_NUMLIT:
            case ParsedNode.NODE_TEXT:
                // Only the first keyword is written.
                return "{0}"; //$NON-NLS-1$
            case ParsedNode.NODE_SET:
                // The first keyword, then the third argument, then the second keyword. With two
                // keywords, the third argument is the first child, so that child is written
                // between them.
                return "{0}{2}{1}"; //$NON-NLS-1$
            default:
                return null;
        }
    }

    // "{0} {1} ... {n-1}"
    private static String joinAll(int count) {
        // For example, a count of 3 gives "{0} {1} {2}". A count of 0 gives "", so the node is
        // written as empty text.
        StringBuffer template = new StringBuffer();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                template.append(' ');
            }
            template.append('{').append(i).append('}');
        }
        return template.toString();
    }
}
