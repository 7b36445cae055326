package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * Reads expression texts into trees of ParsedNode. All methods throw TokenError for text
 * that cannot be cut into tokens and ParseError for tokens that form no expression, both
 * with the position in the text.
 */
public interface NodeParser {

    /**
     * Reads a condition or a value expression, e.g. "&lt;&lt;M.Sales&gt;&gt; &gt; 100 AND x IN (1, 2)".
     *
     * @param text the text
     * @param keepComments whether comments are kept (they are read and dropped)
     * @param enableTuples whether bracketed lists "(a, b)" are accepted
     * @param enableSets whether OLAP sets "{a, b}" are accepted
     * @param enableObjRefs whether OLAP member keys "[dim].&amp;[key]" are accepted
     * @return the root of the tree
     */
    ParsedNode parsePredicate(String text, boolean keepComments, boolean enableTuples, boolean enableSets,
                              boolean enableObjRefs);

    /**
     * Reads a calculation, a value expression such as "SUM(&lt;&lt;M.Sales&gt;&gt;) / 100"; the
     * same language as parsePredicate.
     */
    ParsedNode parseCalculation(String text, boolean keepComments, boolean enableTuples, boolean enableSets,
                                boolean enableObjRefs);

    /**
     * Reads a SAS format name such as "DOLLAR12.2" or "$CHAR10.".
     */
    ParsedNode parseFormat(String text, boolean keepComments, boolean enableTuples, boolean enableSets,
                           boolean enableObjRefs);
}
