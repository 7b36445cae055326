package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.business.BusinessModelResource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The pieces of a parsed expression text, in text order.
 *
 * @see ExpressionIdentifier
 * @see StringExpressionParser
 */
public class ExpressionIdentifierList implements Cloneable {

    private List _identifiers = new ArrayList();

    /**
     * Creates an empty list.
     */
    public ExpressionIdentifierList() {
    }

    /**
     * Appends a piece.
     *
     * @param identifier the piece
     */
    public void add(ExpressionIdentifier identifier) {
        _identifiers.add(identifier);
    }

    /**
     * @param index the position
     * @return the piece at the position
     */
    public ExpressionIdentifier get(int index) {
        return (ExpressionIdentifier) _identifiers.get(index);
    }

    /**
     * @return the number of pieces
     */
    public int size() {
        return _identifiers.size();
    }

    /**
     * @return the live list of pieces
     */
    public List getIdentifiers() {
        // Changes made to the returned list change this list.
        return _identifiers;
    }

    /**
     * @return the resource references, in text order
     */
    public List getResourceIdentifiers() {
        List result = new ArrayList();
        for (Iterator it = _identifiers.iterator(); it.hasNext();) {
            ExpressionIdentifier identifier = (ExpressionIdentifier) it.next();
            if (identifier.isResource()) {
                result.add(identifier);
            }
        }
        return result;
    }

    /**
     * @return the resolved objects the references name, in text order, repeats included
     */
    public List getDirectlyReferencedItems() {
        List result = new ArrayList();
        for (Iterator it = _identifiers.iterator(); it.hasNext();) {
            ExpressionIdentifier identifier = (ExpressionIdentifier) it.next();
            BusinessModelResource resource = identifier.getBusinessModelResource();
            // Non-reference pieces and unresolved references return null and are left out.
            if (resource != null) {
                result.add(resource);
            }
        }
        return result;
    }

    /**
     * Points every reference to oldResource at newResource. The list owns no composed
     * objects (the referenced objects belong to the model), so a recursive replacement
     * reaches the same references as a direct one.
     *
     * @param oldResource the resource to be replaced
     * @param newResource the resource to use instead
     * @param recursively whether composed objects are included
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, boolean recursively) {
        for (Iterator it = _identifiers.iterator(); it.hasNext();) {
            ExpressionIdentifier identifier = (ExpressionIdentifier) it.next();
            // Matched by identity. A null oldResource matches nothing; without that check, every
            // unresolved reference (whose resource is null) would be repointed.
            if (identifier instanceof ResourceIdentifier && oldResource != null
                    && identifier.getBusinessModelResource() == oldResource) {
                ((ResourceIdentifier) identifier).setResource(new Resource(newResource));
            }
        }
    }

    /**
     * Points every reference to oldResource at newResource.
     *
     * @param oldResource the resource to be replaced
     * @param newResource the resource to use instead
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource) {
        replaceResource(oldResource, newResource, true);
    }

    /**
     * An expression that is exactly one reference (blank text around it aside) reads a
     * resource; anything else is calculated.
     *
     * @return true unless the list is a single resource reference
     */
    public boolean isCalculatedItem() {
        int references = 0;
        int others = 0;
        for (Iterator it = _identifiers.iterator(); it.hasNext();) {
            ExpressionIdentifier identifier = (ExpressionIdentifier) it.next();
            if (identifier.isResource()) {
                references++;
            } else if (!(identifier.isString() && String.valueOf(identifier.getStringValue()).trim().length() == 0)) {
                others++;
            }
        }
        return !(references == 1 && others == 0);
    }

    /**
     * Copies the list and each piece, so that replacing a resource in the copy leaves this
     * list alone.
     */
    public Object clone() throws CloneNotSupportedException {
        ExpressionIdentifierList clone = (ExpressionIdentifierList) super.clone();
        // A new list, so adding or removing pieces in the copy leaves this list alone.
        clone._identifiers = new ArrayList(_identifiers.size());
        for (Iterator it = _identifiers.iterator(); it.hasNext();) {
            clone._identifiers.add(((ExpressionIdentifier) it.next()).clone());
        }
        return clone;
    }

    public String toString() {
        StringBuffer text = new StringBuffer();
        for (Iterator it = _identifiers.iterator(); it.hasNext();) {
            // Each piece prints its string value, so a reference appears as its dotted path
            // without the << >> marks.
            text.append(it.next());
        }
        return text.toString();
    }
}
