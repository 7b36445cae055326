package com.ralnoro.iquery.metadata.expr.parser;

/**
 * The unique name of an OLAP member written in an expression text, such as
 * [Time].[Year].&amp;[2004]. It is passed to the OLAP server as it stands.
 */
public class OlapMemberIdentifier extends ExpressionIdentifier {

    private final String _memberString;

    /**
     * @param memberString the member unique name
     */
    public OlapMemberIdentifier(String memberString) {
        _memberString = memberString;
    }

    /**
     * @return the member unique name
     */
    public String getMemberString() {
        return _memberString;
    }

    public boolean isOlapMember() {
        return true;
    }

    public String getStringValue() {
        return _memberString;
    }

    public boolean equals(Object obj) {
        // Equal only to another member piece with the same name. String.valueOf lets a null name
        // compare without a NullPointerException.
        return (obj instanceof OlapMemberIdentifier) && String.valueOf(_memberString).equals(String.valueOf(((OlapMemberIdentifier) obj)._memberString));
    }

    public int hashCode() {
        // Offset 13 keeps this hash apart from the 7 in EscapeIdentifier for the same text.
        return 13 + String.valueOf(_memberString).hashCode();
    }
}
