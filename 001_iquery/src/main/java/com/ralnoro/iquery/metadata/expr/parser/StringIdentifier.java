package com.ralnoro.iquery.metadata.expr.parser;

/**
 * A piece of plain text of an expression, taken as it stands.
 */
public class StringIdentifier extends ExpressionIdentifier {

    private final String _string;

    /**
     * @param string the text
     */
    public StringIdentifier(String string) {
        _string = string;
    }

    /**
     * @return the text
     */
    public String getString() {
        return _string;
    }

    public boolean isString() {
        return true;
    }

    public String getStringValue() {
        return _string;
    }

    /**
     * Only the text counts, not the position, so equal text at different places is equal.
     * String.valueOf keeps a null text from throwing, and hashCode follows the same rule.
     */
    public boolean equals(Object obj) {
        return (obj instanceof StringIdentifier) && String.valueOf(_string).equals(String.valueOf(((StringIdentifier) obj)._string));
    }

    public int hashCode() {
        return String.valueOf(_string).hashCode();
    }
}
