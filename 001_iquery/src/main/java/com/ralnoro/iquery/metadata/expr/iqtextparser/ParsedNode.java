package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * A node of the tree that NodeParser reads an expression text into. A node has a type
 * (one of the NODE_ constants), keywords (the words and symbols of the node as they were
 * written, e.g. "+" or the function name) and children (its operands, in text order).
 * The retextualizer writes a tree back as text, the expressionizer turns it into model
 * expressions. toString() gives the text of the node.
 */
public interface ParsedNode {

    /** Nothing: an empty placeholder. */
    int NODE_EMPTY = 0;
    /** "(" child ")". Keywords "(" and ")". */
    int NODE_PARENTHESIS = 1;
    /** A prompt reference prompt::&lt;&lt;id&gt;&gt;: children "prompt" and &lt;&lt;id&gt;&gt;, keyword "::". */
    int NODE_TERNARYQUALIFIER = 32;
    /** A SAS date, time or datetime literal such as '01JAN2004'd. Keyword: the literal. */
    int NODE_SPECIALLITERAL = 52;
    /** Unary plus. */
    int NODE_UNARYPLUS = 65537;
    /** Unary minus. */
    int NODE_UNARYMINUS = 65538;
    /** a ** b. */
    int NODE_POWER = 131073;
    /** a * b. */
    int NODE_MULTIPLICATION = 196609;
    /** a / b. */
    int NODE_DIVISION = 196610;
    /** a + b. */
    int NODE_ADDITION = 262145;
    /** a - b. */
    int NODE_SUBTRACTION = 262146;
    /** a || b. */
    int NODE_CONCATENATE = 262147;
    /** name(args): keyword the name, child the argument or the list of arguments. */
    int NODE_FUNCTION = 327681;
    /** Items joined by the keyword (", " for arguments, " " for the parts of a CASE). */
    int NODE_LIST = 327682;
    /** A quoted string: keyword empty, child the string as written, quotes included. */
    int NODE_CHARLIT = 327684;
    /** A name: a column or table name, a format name, an OLAP member name. Keyword: the name. */
    int NODE_NAME = 327687;
    /** A number. Keyword: the number as written. */
    int NODE_NUMLIT = 327688;
    /** The content of a quoted string. Keyword: the string as written, quotes included. */
    int NODE_TEXT = 327689;
    /** An aggregate without ALL or DISTINCT: keywords the name and its AggregateDefinition. */
    int NODE_AGGREGATE = 327690;
    /** An aggregate with ALL: children the ALL node and the argument. */
    int NODE_AGGREGATE_ALL = 327691;
    /** An aggregate with DISTINCT: children the DISTINCT node and the argument. */
    int NODE_AGGREGATE_DISTINCT = 327692;
    /** The ALL of an aggregate. */
    int NODE_ALL = 327693;
    /** The DISTINCT of an aggregate. */
    int NODE_DISTINCT = 327694;
    /** A set {a, b} of OLAP members: keywords "{" and "}", child the list. */
    int NODE_SET = 327701;
    /** A resource reference &lt;&lt;path.name&gt;&gt;: keywords "&lt;&lt;path." and "&gt;&gt;", child the name. */
    int NODE_RESOURCEQUALIFIER = 327712;
    /** CASE value WHEN ... END. */
    int NODE_CASESIMPLE = 327728;
    /** CASE WHEN condition ... END. */
    int NODE_CASESEARCH = 327729;
    /** WHEN value THEN ... of a simple CASE. */
    int NODE_WHENTHENSIMPLE = 327730;
    /** WHEN condition THEN ... of a searched CASE. */
    int NODE_WHENTHENSEARCH = 327731;
    /** THEN value. */
    int NODE_WHENTHEN = 327732;
    /** ELSE value. */
    int NODE_WHENTHENELSE = 327733;
    /** a = b; the comparisons follow: &lt;&gt; 393218, &lt; 393219, &lt;= 393220, &gt; 393221, &gt;= 393222. */
    int NODE_EQUALS = 393217;
    /** a EQT b; the truncated comparisons follow: NET .. GET = 393234 .. 393238. */
    int NODE_EQUALS_TRUNC = 393233;
    /** a IS NULL / IS MISSING. */
    int NODE_ISNULL = 458753;
    /** a IS NOT NULL / IS NOT MISSING. */
    int NODE_ISNOTNULL = 458754;
    /** a LIKE b. */
    int NODE_LIKE = 458755;
    /** a NOT LIKE b. */
    int NODE_NOTLIKE = 458756;
    /** a LIKE b ESCAPE c. */
    int NODE_LIKEESCAPE = 458757;
    /** a NOT LIKE b ESCAPE c. */
    int NODE_NOTLIKEESCAPE = 458758;
    /** a BETWEEN b AND c. */
    int NODE_BETWEEN = 458759;
    /** a NOT BETWEEN b AND c. */
    int NODE_NOTBETWEEN = 458760;
    /** a IN (list). */
    int NODE_IN = 458761;
    /** a NOT IN (list). */
    int NODE_NOTIN = 458762;
    /** a CONTAINS b. */
    int NODE_CONTAINS = 458763;
    /** a NOT CONTAINS b. */
    int NODE_NOTCONTAINS = 458764;
    /** NOT a. */
    int NODE_NOTEXP = 655361;
    /** a AND b. */
    int NODE_ANDEXP = 655362;
    /** a OR b. */
    int NODE_OREXP = 655363;
    /** The * of COUNT(*). */
    int NODE_WILDCARDCHAR = 5242961;

    /**
     * @return the type of the node, one of the NODE_ constants or a type of the caller's own
     */
    int getType();

    /**
     * @return the operands, in text order; never null
     */
    ParsedNode[] getChildren();

    /**
     * @return the keywords of the node as they were written; never null
     */
    Object[] getKeywords();

    /**
     * Tells whether the node is this node or lies below it.
     *
     * @param node the node looked for
     * @return true if found in this tree
     */
    boolean contains(ParsedNode node);
}
