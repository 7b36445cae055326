package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;

/**
 * The set operation that combines the results of the children of a set operation data selection.
 */
@SASScope("ALL")
public class SetOperationType extends AbstractEnumerationObject {
    /**
     * Every value registered so far, in declaration order. Declared ahead of the constants so it
     * is set before they register themselves.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = {};

    /**
     * Union of the rows of the children, duplicates removed.
     */
    @SASScope("ALL")
    public static final SetOperationType UNION = new SetOperationType("SetOperationType.UNION.txt", "UNION");

    /**
     * Union of the rows of the children, duplicates kept.
     */
    @SASScope("ALL")
    public static final SetOperationType UNION_ALL = new SetOperationType("SetOperationType.UNION_ALL.txt", "UNION_ALL");

    /**
     * Rows found in every child.
     */
    @SASScope("ALL")
    public static final SetOperationType INTERSECT = new SetOperationType("SetOperationType.INTERSECT.txt", "INTERSECT");

    /**
     * Rows of the first child not found in the others.
     */
    @SASScope("ALL")
    public static final SetOperationType EXCEPT = new SetOperationType("SetOperationType.EXCEPT.txt", "EXCEPT");

    /**
     * The persistent value serves as both the version 1 and the version 2 form.
     */
    private SetOperationType(String visualKey, String persistentValue) {
        // Example: UNION_ALL is persisted as "UNION_ALL" in both forms and shown through the key
        // "SetOperationType.UNION_ALL.txt". Renaming the string would leave stored values
        // unmatched.
        super(visualKey, persistentValue, persistentValue);
    }

    /**
     * Finds the value with the given persistent form.
     * @param enumeratedString the persisted value
     * @return the matching value, or <tt>null</tt> if none matches
     */
    public static SetOperationType fromPersistentForm(String enumeratedString) {
        // An unknown string gives null rather than an error.
        return (SetOperationType) AbstractEnumerationObject.fromPersistentForm(enumeratedString, ALL_DEFINED);
    }

    /**
     * Reads the value of an attribute.
     * @param attrsHolder provides the attributes being read
     * @param enumAttribute the attribute name
     * @param defaultValue the value used when the attribute is absent
     * @return the value read, the default, or null for an empty attribute
     */
    public static SetOperationType consumeValue(AttributesProvider attrsHolder, String enumAttribute, SetOperationType defaultValue) {
        // An absent attribute gives defaultValue, and an empty one gives null.
        return (SetOperationType) consumeValue(attrsHolder, enumAttribute, ALL_DEFINED, defaultValue);
    }

    /**
     * Finds the value with the given version 2 persistent form.
     * @param enumAttribute the attribute name, used in the error message
     * @param enumeratedString the persisted value
     * @return the matching value, or null if <code>enumeratedString</code> is null
     */
    public static SetOperationType fromPersistentFormV2(String enumAttribute, String enumeratedString) {
        // Only a null string gives null here.
        return (SetOperationType) fromPersistentFormV2(enumAttribute, enumeratedString, ALL_DEFINED);
    }

    /**
     * Adds this value to ALL_DEFINED, keeping declaration order.
     */
    @Override
    protected void registerInstance() {
        // Runs once for each constant while the class initializes. ALL_DEFINED must already be set
        // by then, which its place above the constants ensures; declared below them, its
        // initializer would reset it to empty after they registered. The order follows the
        // declarations: UNION, UNION_ALL, INTERSECT, EXCEPT.
        AbstractEnumerationObject[] target = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
        System.arraycopy(ALL_DEFINED, 0, target, 0, ALL_DEFINED.length);
        target[ALL_DEFINED.length] = this;
        ALL_DEFINED = target;
    }

    /**
     * @return an Enumeration of all the SetOperationType values
     */
    public static Enumeration enumeration() {
        // Enumerates the four values in declaration order.
        return new AbstractEnumerationObject.AEOEnumerator(ALL_DEFINED);
    }

    /**
     * @see #enumeration
     */
    @Override
    public Enumeration enumerateSiblings() {
        return enumeration();
    }
}
