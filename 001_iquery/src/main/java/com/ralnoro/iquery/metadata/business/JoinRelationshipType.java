package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;

/**
 * Whether a join may be used by the query builder when it joins data sources.
 */
@SASScope("ALL")
public class JoinRelationshipType extends AbstractEnumerationObject {
    /**
     * Every value registered so far, in declaration order. Declared ahead of the constants so it
     * is set before they register themselves.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = {};

    /**
     * The join may be used when data sources are joined.
     */
    @SASScope("ALL")
    public static final JoinRelationshipType ALLOWED = new JoinRelationshipType("JoinRelationshipType.ALLOWED.txt", "ALLOWED");

    /**
     * The join must be used whenever both of its data sources take part in a query.
     */
    @SASScope("ALL")
    public static final JoinRelationshipType REQUIRED = new JoinRelationshipType("JoinRelationshipType.REQUIRED.txt", "REQUIRED");

    /**
     * The join must not be used.
     */
    @SASScope("ALL")
    public static final JoinRelationshipType DISALLOWED = new JoinRelationshipType("JoinRelationshipType.DISALLOWED.txt", "DISALLOWED");

    /**
     * The persistent value serves as both the version 1 and the version 2 form.
     */
    private JoinRelationshipType(String visualKey, String persistentValue) {
        super(visualKey, persistentValue, persistentValue);
    }

    /**
     * Finds the value with the given persistent form.
     * @param enumeratedString the persisted value
     * @return the matching value, or <tt>null</tt> if none matches
     */
    public static JoinRelationshipType fromPersistentForm(String enumeratedString) {
        // The cast holds because ALL_DEFINED only ever receives instances of this class.
        return (JoinRelationshipType) AbstractEnumerationObject.fromPersistentForm(enumeratedString, ALL_DEFINED);
    }

    /**
     * Reads the value of an attribute.
     * @param attrsHolder provides the attributes being read
     * @param enumAttribute the attribute name
     * @param defaultValue the value used when the attribute is absent
     * @return the value read, the default, or null for an empty attribute
     */
    public static JoinRelationshipType consumeValue(AttributesProvider attrsHolder, String enumAttribute, JoinRelationshipType defaultValue) {
        // The three constants in ALL_DEFINED are the only values the attribute can match.
        return (JoinRelationshipType) consumeValue(attrsHolder, enumAttribute, ALL_DEFINED, defaultValue);
    }

    /**
     * Finds the value with the given version 2 persistent form.
     * @param enumAttribute the attribute name, used in the error message
     * @param enumeratedString the persisted value
     * @return the matching value, or null if <code>enumeratedString</code> is null
     */
    public static JoinRelationshipType fromPersistentFormV2(String enumAttribute, String enumeratedString) {
        return (JoinRelationshipType) fromPersistentFormV2(enumAttribute, enumeratedString, ALL_DEFINED);
    }

    /**
     * Adds this value to ALL_DEFINED, keeping declaration order.
     */
    @Override
    protected void registerInstance() {
        // Java arrays cannot grow, so each registration copies into an array one longer. After
        // ALLOWED and REQUIRED the length is 2; DISALLOWED gets a 3-slot array and lands at index
        // 2.
        AbstractEnumerationObject[] target = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
        System.arraycopy(ALL_DEFINED, 0, target, 0, ALL_DEFINED.length);
        target[ALL_DEFINED.length] = this;
        // The field is replaced only once the new array is filled, so it never holds an empty
        // slot.
        ALL_DEFINED = target;
    }

    /**
     * @return an Enumeration of all the JoinRelationshipType values
     */
    public static Enumeration enumeration() {
        // Values come out in declaration order: ALLOWED, REQUIRED, DISALLOWED.
        return new AbstractEnumerationObject.AEOEnumerator(ALL_DEFINED);
    }

    /**
     * @see #enumeration
     */
    @Override
    public Enumeration enumerateSiblings() {
        // Every value lists the same siblings, so this ignores which constant it is called on.
        return enumeration();
    }
}
