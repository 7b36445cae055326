package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * Turns a parsed node tree into something else: text for the retextualizer.
 */
interface Formatter {

    /**
     * Formats the tree below the node.
     *
     * @param node the root of the tree
     * @param childPrefixText text put before nested parts (may be null)
     * @param childIndentText indentation of nested parts (may be null)
     * @param includeComments whether comments are kept
     * @return the result, a String for the retextualizer
     */
    Object format(ParsedNode node, String childPrefixText, String childIndentText, boolean includeComments);

    /**
     * Formats the tree below the node, which lies at the given nesting depth.
     *
     * @param node the root of the tree
     * @param childPrefixText text put before nested parts (may be null)
     * @param childIndentText indentation of nested parts (may be null)
     * @param includeComments whether comments are kept
     * @param nesting the depth of the node in the whole tree, 0 at the root
     * @return the result, a String for the retextualizer
     */
    Object format(ParsedNode node, String childPrefixText, String childIndentText, boolean includeComments, int nesting);
}
