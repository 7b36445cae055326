package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.ModelItemWithIdentity;
import com.ralnoro.iquery.metadata.business.Prompt;

/**
 * One piece of a parsed expression text. A text such as
 * <code>SUM(&lt;&lt;Model.Sales&gt;&gt;) / 100</code> is read into a list of pieces: plain
 * text ("SUM(" and ") / 100"), resource references (Model.Sales), escapes
 * (&lt;!-- ... --&gt;) and OLAP member names ([Time].[2004]). Writing the pieces back in
 * order gives the text again.
 *
 * @see ExpressionIdentifierList
 * @see StringExpressionParser
 */
public abstract class ExpressionIdentifier implements Cloneable {

    /**
     * Stays -1 until setPosition is called, so it is -1 for pieces that are built rather than
     * parsed.
     */
    private int _startIndex = -1;
    private int _endIndex = -1;

    /**
     * Subclasses only.
     */
    protected ExpressionIdentifier() {
    }

    /**
     * Creates a piece of plain text.
     *
     * @param value the text
     * @return the identifier
     */
    public static ExpressionIdentifier getStringIdentifier(String value) {
        return new StringIdentifier(value);
    }

    /**
     * Creates an escape, the content of a &lt;!-- --&gt; comment that is passed on unchanged.
     *
     * @param value the content, without the comment marks
     * @return the identifier
     */
    public static ExpressionIdentifier getEscapeIdentifier(String value) {
        return new EscapeIdentifier(value);
    }

    /**
     * Creates an OLAP member name piece.
     *
     * @param value the member unique name, e.g. [Time].[Year].[2004]
     * @return the identifier
     */
    public static ExpressionIdentifier getOlapMemberIdentifier(String value) {
        return new OlapMemberIdentifier(value);
    }

    /**
     * Creates a reference already resolved to the given object, as when an expression is
     * read back from the metadata.
     *
     * @param resource the referenced object
     * @return the identifier
     * @throws MetadataException if the object's identity cannot be read
     */
    public static ExpressionIdentifier getResourceIdentifier(BusinessModelResource resource) throws MetadataException {
        ResourceIdentifier identifier = new ResourceIdentifier(nameOf(resource));
        // Resolved at once and given no parent, so the path is just this one name.
        identifier.setResource(new Resource(resource));
        return identifier;
    }

    /**
     * Creates a reference already resolved to the given prompt.
     *
     * @param prompt the referenced prompt
     * @return the identifier
     * @throws MetadataException if the prompt's identity cannot be read
     */
    public static ExpressionIdentifier getPromptResourceIdentifier(Prompt prompt) throws MetadataException {
        ResourceIdentifier identifier = new ResourceIdentifier(nameOf(prompt));
        // Marked as a prompt reference, as if written with prompt::. The cast throws
        // ClassCastException for a prompt that is not a BusinessModelResource.
        identifier.setPromptResource(true);
        identifier.setResource(new Resource((BusinessModelResource) prompt));
        return identifier;
    }

    // the name a reference to the object carries: its ID within its model when it has one
    private static String nameOf(Object resource) {
        String name = null;
        if (resource instanceof ModelItemWithIdentity) {
            name = ((ModelItemWithIdentity) resource).getIntraModelID();
        }
        // Falls back to String.valueOf when there is no identity or the ID is null; a null
        // resource gives "null".
        return (name != null) ? name : String.valueOf(resource);
    }

    /** @return true for a piece of plain text */
    public boolean isString() {
        return false;
    }

    /** @return true for a resource reference */
    public boolean isResource() {
        return false;
    }

    /** @return true for an OLAP member name */
    public boolean isOlapMember() {
        return false;
    }

    /** @return true for an escape */
    public boolean isEscape() {
        return false;
    }

    /**
     * Returns the text this piece stands for: the text itself, the escape content, the
     * member name, or the dotted path of a reference.
     *
     * @return the value
     */
    public abstract String getStringValue();

    /**
     * Returns the model object a reference was resolved to.
     *
     * @return the object, or null for other pieces and unresolved references
     */
    public BusinessModelResource getBusinessModelResource() {
        return null;
    }

    /**
     * @return the position in the parsed text where this piece starts, or -1 when the piece
     * was not parsed from text
     */
    public int getStartIndex() {
        return _startIndex;
    }

    /**
     * @return the position in the parsed text just after this piece, or -1 when the piece
     * was not parsed from text
     */
    public int getEndIndex() {
        return _endIndex;
    }

    /**
     * Records where the piece lies in the parsed text.
     *
     * @param startIndex the first position
     * @param endIndex the position just after the piece
     */
    void setPosition(int startIndex, int endIndex) {
        // Package-private, so only the parser package records positions. The end is exclusive: a
        // piece from 4 to 8 is 4 characters long.
        _startIndex = startIndex;
        _endIndex = endIndex;
    }

    /**
     * Returns a shallow copy of this piece.
     */
    public Object clone() throws CloneNotSupportedException {
        // A shallow copy: a copied ResourceIdentifier shares its parent and child links and its
        // Resource with the original.
        return super.clone();
    }

    public String toString() {
        // Lets a list print by concatenating the values of its pieces.
        return getStringValue();
    }
}
