package com.ralnoro.iquery.metadata.expr.parser;

/**
 * The content of a &lt;!-- ... --&gt; comment in an expression text. The content is passed on
 * unchanged and is not searched for resources; the text form writes it back inside the
 * comment marks.
 */
public class EscapeIdentifier extends ExpressionIdentifier {

    private final String _escapeString;

    /**
     * @param escapeString the content, without the comment marks
     */
    public EscapeIdentifier(String escapeString) {
        _escapeString = escapeString;
    }

    /**
     * @return the content, without the comment marks
     */
    public String getEscapeString() {
        return _escapeString;
    }

    public boolean isEscape() {
        return true;
    }

    public String getStringValue() {
        return _escapeString;
    }

    public boolean equals(Object obj) {
        // Only another EscapeIdentifier can be equal. String.valueOf lets a null content compare
        // and hash without a NullPointerException.
        return (obj instanceof EscapeIdentifier) && String.valueOf(_escapeString).equals(String.valueOf(((EscapeIdentifier) obj)._escapeString));
    }

    public int hashCode() {
        // Offset 7 differs from the 13 in OlapMemberIdentifier, so the same text in the two kinds
        // usually hashes apart.
        return 7 + String.valueOf(_escapeString).hashCode();
    }
}
