package com.ralnoro.iquery.metadata.expr.iqtextparser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Questions about parsed node trees: where the aggregate functions and the resource
 * references are.
 */
public final class ParsedNodeUtil {

    private ParsedNodeUtil() {
    }

    /**
     * Tells whether the node is a call of an aggregate (summary) function.
     *
     * @param node the node, may be null
     * @return true for SUM(x), COUNT(DISTINCT x) and the like
     */
    public static boolean isAggFunction(ParsedNode node) {
        if (node == null) {
            return false;
        }
        int type = node.getType();
        return type == ParsedNode.NODE_AGGREGATE || type == ParsedNode.NODE_AGGREGATE_ALL
                || type == ParsedNode.NODE_AGGREGATE_DISTINCT;
    }

    /**
     * Tells whether an aggregate function call lies below the node (the node itself is not
     * tested).
     *
     * @param node the node, may be null
     * @return true if a descendant is an aggregate call
     */
    public static boolean containsAggFunction(ParsedNode node) {
        if (node == null) {
            return false;
        }
        ParsedNode[] children = node.getChildren();
        // The null test also covers ParsedNode implementations that break the never-null rule.
        for (int i = 0; children != null && i < children.length; i++) {
            // Both tests run on each child, so an aggregate nested inside another aggregate's
            // argument is found too.
            if (isAggFunction(children[i]) || containsAggFunction(children[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether the node refers to data: &lt;&lt;...&gt;&gt; or physical::&lt;&lt;...&gt;&gt;.
     * A prompt reference (prompt::&lt;&lt;...&gt;&gt;) supplies a value, not data, and is not one.
     *
     * @param node the node, may be null
     * @return true for a data reference
     */
    public static boolean isResourceReference(ParsedNode node) {
        if (node == null) {
            return false;
        }
        int type = node.getType();
        return type == ParsedNode.NODE_RESOURCEQUALIFIER || type == 327700 || type == 327720;
    }

    /**
     * Collects the aggregate function calls of the tree, outermost first.
     *
     * @param node the root
     * @return the aggregate nodes, each mapped to its text
     */
    public static Map getAggregateReferences(ParsedNode node) {
        // LinkedHashMap keeps the order in which collect visits the nodes. ParsedNodeImpl does not
        // override equals, so nodes with the same text stay separate keys.
        Map result = new LinkedHashMap();
        collect(node, result, true);
        return result;
    }

    /**
     * Collects the data references of the tree, in text order.
     *
     * @param node the root
     * @return the reference nodes, each mapped to its text
     */
    public static Map getResourceReferences(ParsedNode node) {
        Map result = new LinkedHashMap();
        collect(node, result, false);
        return result;
    }

    /**
     * Depth-first, parent before children. For aggregates the walk goes on below a match, so
     * SUM(MAX(x)) gives SUM(...) first, then MAX(x). For data references it stops at a match, so
     * nothing inside a reference is collected.
     */
    private static void collect(ParsedNode node, Map into, boolean aggregates) {
        if (node == null) {
            return;
        }
        if (aggregates ? isAggFunction(node) : isResourceReference(node)) {
            // The value is the node's retextualized text (see ParsedNodeImpl.toString()).
            into.put(node, node.toString());
            if (!aggregates) {
                return;
            }
        }
        ParsedNode[] children = node.getChildren();
        for (int i = 0; children != null && i < children.length; i++) {
            collect(children[i], into, aggregates);
        }
    }
}
