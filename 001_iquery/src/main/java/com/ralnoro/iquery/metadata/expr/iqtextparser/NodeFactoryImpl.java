package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * The plain node factory: every node is a ParsedNodeImpl. The helpers build their nodes
 * through newCustomParsedNode, so a subclass that overrides it sees every node made.
 */
public class NodeFactoryImpl implements NodeFactory {

    public ParsedNode newCustomParsedNode(int type, Object[] keywords, ParsedNode[] children) {
        return new ParsedNodeImpl(type, keywords, children);
    }

    public ParsedNode newNestedTerm(String open, ParsedNode term, String close) {
        // Keywords are { open, close } in that order, and the term is the only child.
        return newCustomParsedNode(ParsedNode.NODE_PARENTHESIS, new Object[] { open, close }, new ParsedNode[] { term });
    }

    public ParsedNode newSimpleLogicalNegationNode(String not, ParsedNode term) {
        return newCustomParsedNode(ParsedNode.NODE_NOTEXP, new Object[] { not }, new ParsedNode[] { term });
    }

    public ParsedNode newNothingNode() {
        // Keywords and children are null here, not empty arrays.
        return newCustomParsedNode(ParsedNode.NODE_EMPTY, null, null);
    }

    public ParsedNode newAndPredicateNode(ParsedNode left, String keyword, ParsedNode right) {
        // String.valueOf turns a null keyword into "null", which yields AND. Trimming lets " OR "
        // count as OR, and any other word gives AND.
        int type = "or".equalsIgnoreCase(String.valueOf(keyword).trim()) ? ParsedNode.NODE_OREXP : ParsedNode.NODE_ANDEXP; //$NON-NLS-1$
        return newCustomParsedNode(type, new Object[] { keyword }, new ParsedNode[] { left, right });
    }
}
