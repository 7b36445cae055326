package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;

/**
 * The kind of physical resource a data item is based on: a relational column, or an OLAP measure, dimension, hierarchy, level, named set or calculated member.
 */
@SASScope("ALL")
public class StructureOfDataItem extends AbstractEnumerationObject {
    /**
     * Every value registered so far, in declaration order. Declared ahead of the constants so it
     * is set before they register themselves.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = {};

    /**
     * The item is based on relational columns.
     */
    @SASScope("ALL")
    public static final StructureOfDataItem STRUCTURE_COLUMN = new StructureOfDataItem("StructureOfDataItem.STRUCTURE_COLUMN.txt", "COLUMN");

    /**
     * The item is an OLAP measure.
     */
    @SASScope("ALL")
    public static final StructureOfDataItem STRUCTURE_MEASURE = new StructureOfDataItem("StructureOfDataItem.STRUCTURE_MEASURE.txt", "MEASURE");

    /**
     * The item is an OLAP dimension.
     */
    @SASScope("ALL")
    public static final StructureOfDataItem STRUCTURE_DIMENSION = new StructureOfDataItem("StructureOfDataItem.STRUCTURE_DIMENSION.txt", "DIMENSION");

    /**
     * The item is an OLAP hierarchy.
     */
    @SASScope("ALL")
    public static final StructureOfDataItem STRUCTURE_HIERARCHY = new StructureOfDataItem("StructureOfDataItem.STRUCTURE_HIERARCHY.txt", "HIERARCHY");

    /**
     * The item is a level of an OLAP hierarchy.
     */
    @SASScope("ALL")
    public static final StructureOfDataItem STRUCTURE_LEVEL = new StructureOfDataItem("StructureOfDataItem.STRUCTURE_LEVEL.txt", "LEVEL");

    /**
     * The item is an OLAP named set.
     */
    @SASScope("ALL")
    public static final StructureOfDataItem STRUCTURE_NAMED_SET = new StructureOfDataItem("StructureOfDataItem.STRUCTURE_NAMED_SET.txt", "NAMED_SET");

    /**
     * The item is an OLAP calculated member.
     */
    @SASScope("ALL")
    public static final StructureOfDataItem STRUCTURE_CALCULATED_MEMBER = new StructureOfDataItem("StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER.txt", "CALCULATED_MEMBER");

    /**
     * The persistent value serves as both the version 1 and the version 2 form.
     */
    private StructureOfDataItem(String visualKey, String persistentValue) {
        // The persistent strings drop the STRUCTURE_ prefix, but the visual keys keep it. For
        // example, STRUCTURE_NAMED_SET is written as "NAMED_SET" and shown through
        // "StructureOfDataItem.STRUCTURE_NAMED_SET.txt".
        super(visualKey, persistentValue, persistentValue);
    }

    /**
     * Finds the value with the given persistent form.
     * @param enumeratedString the persisted value
     * @return the matching value, or <tt>null</tt> if none matches
     */
    public static StructureOfDataItem fromPersistentForm(String enumeratedString) {
        // Pass the short form, such as "COLUMN". The string "STRUCTURE_COLUMN" is no persistent
        // form here, so it matches nothing and gives null.
        return (StructureOfDataItem) AbstractEnumerationObject.fromPersistentForm(enumeratedString, ALL_DEFINED);
    }

    /**
     * Reads the value of an attribute.
     * @param attrsHolder provides the attributes being read
     * @param enumAttribute the attribute name
     * @param defaultValue the value used when the attribute is absent
     * @return the value read, the default, or null for an empty attribute
     */
    public static StructureOfDataItem consumeValue(AttributesProvider attrsHolder, String enumAttribute, StructureOfDataItem defaultValue) {
        // An absent attribute gives defaultValue, and an empty one gives null.
        return (StructureOfDataItem) consumeValue(attrsHolder, enumAttribute, ALL_DEFINED, defaultValue);
    }

    /**
     * Finds the value with the given version 2 persistent form.
     * @param enumAttribute the attribute name, used in the error message
     * @param enumeratedString the persisted value
     * @return the matching value, or null if <code>enumeratedString</code> is null
     */
    public static StructureOfDataItem fromPersistentFormV2(String enumAttribute, String enumeratedString) {
        return (StructureOfDataItem) fromPersistentFormV2(enumAttribute, enumeratedString, ALL_DEFINED);
    }

    /**
     * Adds this value to ALL_DEFINED, keeping declaration order.
     */
    @Override
    protected void registerInstance() {
        // Runs once for each constant while the class initializes, so STRUCTURE_COLUMN ends up at
        // index 0 and STRUCTURE_CALCULATED_MEMBER at index 6. ALL_DEFINED must be declared above
        // the constants for this to work.
        AbstractEnumerationObject[] target = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
        System.arraycopy(ALL_DEFINED, 0, target, 0, ALL_DEFINED.length);
        target[ALL_DEFINED.length] = this;
        ALL_DEFINED = target;
    }

    /**
     * @return an Enumeration of all the StructureOfDataItem values
     */
    public static Enumeration enumeration() {
        // Enumerates in declaration order, with STRUCTURE_COLUMN first.
        return new AbstractEnumerationObject.AEOEnumerator(ALL_DEFINED);
    }

    /**
     * @see #enumeration
     */
    @Override
    public Enumeration enumerateSiblings() {
        return enumeration();
    }

    /**
     * @return true if the structure is one of OLAP data (anything but a relational column)
     */
    @SASScope("ALL")
    public boolean isOLAP() {
        // Every value but STRUCTURE_COLUMN counts as OLAP, so any value added later is OLAP unless
        // this test changes. Identity comparison holds because the constructor is private.
        return this != STRUCTURE_COLUMN;
    }
}
