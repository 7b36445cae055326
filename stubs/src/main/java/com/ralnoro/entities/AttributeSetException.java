// Stand-in for the entity framework's exception for an attribute that cannot be set.
package com.ralnoro.entities;

/** An attribute could not be set: it is not described, or the value does not fit its type. */
public class AttributeSetException extends com.ralnoro.util.ChainedException
{
    private static final long serialVersionUID = 1L;

    public AttributeSetException() { super(); }
    public AttributeSetException(String message) { super(message); }
    public AttributeSetException(String message, Throwable cause) { super(message, cause); }
    public AttributeSetException(Throwable cause) { super(cause); }
}
