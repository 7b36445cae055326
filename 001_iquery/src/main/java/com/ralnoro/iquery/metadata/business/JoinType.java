package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;

/**
 * The kind of SQL join used between two data sources of a join.
 */
@SASScope("ALL")
public class JoinType extends AbstractEnumerationObject {
    /**
     * Every value registered so far, in declaration order. Declared ahead of the constants so it
     * is set before they register themselves.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = {};

    /**
     * No join type has been chosen.
     */
    @SASScope("ALL")
    public static final JoinType NONE = new JoinType("JoinType.NONE.txt", "NONE");

    /**
     * Inner join: only rows that match on both sides.
     */
    @SASScope("ALL")
    public static final JoinType INNER = new JoinType("JoinType.INNER.txt", "INNER");

    /**
     * Left outer join: all rows of the left side.
     */
    @SASScope("ALL")
    public static final JoinType LEFT = new JoinType("JoinType.LEFT.txt", "LEFT");

    /**
     * Right outer join: all rows of the right side.
     */
    @SASScope("ALL")
    public static final JoinType RIGHT = new JoinType("JoinType.RIGHT.txt", "RIGHT");

    /**
     * Full outer join: all rows of both sides.
     */
    @SASScope("ALL")
    public static final JoinType FULL = new JoinType("JoinType.FULL.txt", "FULL");

    /**
     * Cross join: every row of one side with every row of the other.
     */
    @SASScope("ALL")
    public static final JoinType CROSS = new JoinType("JoinType.CROSS.txt", "CROSS");

    /**
     * The persistent value serves as both the version 1 and the version 2 form.
     */
    private JoinType(String visualKey, String persistentValue) {
        super(visualKey, persistentValue, persistentValue);
    }

    /**
     * Finds the value with the given persistent form.
     * @param enumeratedString the persisted value
     * @return the matching value, or <tt>null</tt> if none matches
     */
    public static JoinType fromPersistentForm(String enumeratedString) {
        // The cast holds because ALL_DEFINED only ever receives instances of this class.
        return (JoinType) AbstractEnumerationObject.fromPersistentForm(enumeratedString, ALL_DEFINED);
    }

    /**
     * Reads the value of an attribute.
     * @param attrsHolder provides the attributes being read
     * @param enumAttribute the attribute name
     * @param defaultValue the value used when the attribute is absent
     * @return the value read, the default, or null for an empty attribute
     */
    public static JoinType consumeValue(AttributesProvider attrsHolder, String enumAttribute, JoinType defaultValue) {
        // The six constants in ALL_DEFINED, NONE included, are the only values the attribute can
        // match.
        return (JoinType) consumeValue(attrsHolder, enumAttribute, ALL_DEFINED, defaultValue);
    }

    /**
     * Finds the value with the given version 2 persistent form.
     * @param enumAttribute the attribute name, used in the error message
     * @param enumeratedString the persisted value
     * @return the matching value, or null if <code>enumeratedString</code> is null
     */
    public static JoinType fromPersistentFormV2(String enumAttribute, String enumeratedString) {
        return (JoinType) fromPersistentFormV2(enumAttribute, enumeratedString, ALL_DEFINED);
    }

    /**
     * Adds this value to ALL_DEFINED, keeping declaration order.
     */
    @Override
    protected void registerInstance() {
        // Java arrays cannot grow, so each registration copies into an array one longer. NONE
        // starts from the empty array and gets index 0; CROSS, the sixth, finds five entries and
        // gets index 5.
        AbstractEnumerationObject[] target = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
        System.arraycopy(ALL_DEFINED, 0, target, 0, ALL_DEFINED.length);
        target[ALL_DEFINED.length] = this;
        // ALL_DEFINED is replaced only after the copy is complete, so it never shows an empty
        // slot.
        ALL_DEFINED = target;
    }

    /**
     * @return an Enumeration of all the JoinType values
     */
    public static Enumeration enumeration() {
        // Includes NONE, first in declaration order, unlike JoinTypeList.ALL_JOIN_TYPES, which
        // lists only the five actual joins.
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
