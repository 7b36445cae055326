package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.business.BusinessModelResource;

/**
 * The model object that a resource reference of an expression text was resolved to: a
 * business item, a prompt, a data source table or column, or an OLAP dimension,
 * hierarchy, level or measure.
 */
public class Resource implements Cloneable {

    private final BusinessModelResource _businessModelResource;

    /**
     * Wraps the resolved object.
     *
     * @param businessModelResource the object the reference names
     */
    public Resource(BusinessModelResource businessModelResource) {
        _businessModelResource = businessModelResource;
    }

    /**
     * Returns the object the reference was resolved to.
     *
     * @return the resolved object
     */
    public BusinessModelResource getBusinessModelResource() {
        return _businessModelResource;
    }

    /**
     * Two resources are equal when they wrap the same object.
     */
    public boolean equals(Object obj) {
        // Compares by identity, not equals(): two distinct objects that are equal by their own
        // equals() are different resources. Two wrappers of null are equal.
        return (obj instanceof Resource) && ((Resource) obj)._businessModelResource == _businessModelResource;
    }

    public int hashCode() {
        // An identity hash, to agree with the identity equality above.
        return System.identityHashCode(_businessModelResource);
    }

    public String toString() {
        return String.valueOf(_businessModelResource);
    }
}
