package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * Creates the nodes of parsed expression trees. The parser creates every node through
 * newCustomParsedNode, so a factory of one's own can hand out nodes of its own classes.
 */
public interface NodeFactory {

    /**
     * Creates a node of any type.
     *
     * @param type the node type, see ParsedNode
     * @param keywords the keywords, null for none
     * @param children the children, null for none
     * @return the node
     */
    ParsedNode newCustomParsedNode(int type, Object[] keywords, ParsedNode[] children);

    /**
     * Creates a node that brackets a term: open + term + close.
     *
     * @param open the opening bracket, e.g. "("
     * @param term the bracketed node
     * @param close the closing bracket, e.g. ")"
     * @return the node
     */
    ParsedNode newNestedTerm(String open, ParsedNode term, String close);

    /**
     * Creates the negation of a condition.
     *
     * @param not the negation keyword, e.g. "NOT"
     * @param term the negated condition
     * @return the node
     */
    ParsedNode newSimpleLogicalNegationNode(String not, ParsedNode term);

    /**
     * @return an empty node, which writes as nothing
     */
    ParsedNode newNothingNode();

    /**
     * Joins two conditions with AND, or with OR when the keyword is "or" in any case.
     *
     * @param left the first condition
     * @param keyword the joining keyword as written
     * @param right the second condition
     * @return the node
     */
    ParsedNode newAndPredicateNode(ParsedNode left, String keyword, ParsedNode right);
}
