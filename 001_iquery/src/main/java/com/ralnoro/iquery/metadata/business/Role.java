package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;
import java.util.List;

/**
 * The role a selected item plays in the result of a business query: on the rows, on the
 * columns, on the page (slicer) axis, hidden, or in the background.
 * <p>
 * Items in an output role (row, column, and page for OLAP queries) appear in the result. Hidden
 * items do not appear but may still shape the query, for example by sorting; where they cannot
 * (OLAP queries, and relational queries laid out as a cross table because they have row items)
 * the hidden role is the query's inactive role. Background items only take part through the
 * filters and calculations that refer to them.
 */
@SASScope("ALL")
@SubjectToChange
public class Role extends AbstractEnumerationObject {

    /**
     * Every role registered so far, in declaration order. Declared ahead of the constants so it is
     * set before they register themselves.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = {};

    /** The item is laid out on the rows. */
    @SASScope("ALL")
    public static final Role ROW = new Role("ROW");
    /** The item is laid out on the columns. */
    @SASScope("ALL")
    public static final Role COLUMN = new Role("COLUMN");
    /** The item is on the page (slicer) axis. */
    @SASScope("ALL")
    public static final Role PAGE = new Role("PAGE");
    /** The item is part of the query but not of its result. */
    @SASScope("ALL")
    public static final Role HIDDEN = new Role("HIDDEN");
    /** The item only takes part through the objects that refer to it. */
    @SASScope("ALL")
    public static final Role BACKGROUND = new Role("BACKGROUND");

    /**
     * The name serves as the version 1 and version 2 persistent forms and names the visual key
     * "Role.NAME.txt".
     */
    private Role(String name) {
        // Example: ROW gets the visual key "Role.ROW.txt" and the persistent forms "ROW". Renaming
        // a constant changes what is written, and stored roles with the old string would no longer
        // match.
        super("Role." + name + ".txt", name, name);
    }

    /**
     * Finds the role with the given persistent form.
     * @param persistentForm the persisted value
     * @return the role, or null if none matches
     */
    @SASScope("ALL")
    public static Role fromPersistentForm(String persistentForm) {
        // An unknown string gives null, not an error.
        return (Role) AbstractEnumerationObject.fromPersistentForm(persistentForm, ALL_DEFINED);
    }

    /**
     * Finds the role with the given version 2 persistent form.
     * @param attrName the attribute name, used in the error message
     * @param persistentForm the persisted value
     * @return the role, or null if <code>persistentForm</code> is null
     */
    @SASScope("ALL")
    public static Role fromPersistentFormV2(String attrName, String persistentForm) {
        return (Role) fromPersistentFormV2(attrName, persistentForm, ALL_DEFINED);
    }

    /**
     * Reads a role from an attribute.
     * @param attrsProvider provides the attributes being read
     * @param attrName the attribute name
     * @param defaultValue the role used when the attribute is absent
     * @return the role read, the default, or null for an empty attribute
     */
    @SASScope("ALL")
    public static Role consumeValue(AttributesProvider attrsProvider, String attrName, Role defaultValue) {
        // An absent attribute gives defaultValue, and an empty one gives null.
        return (Role) consumeValue(attrsProvider, attrName, ALL_DEFINED, defaultValue);
    }

    /**
     * Tells whether items in the given role appear in the result of the query: rows and columns
     * always, the page axis for OLAP queries.
     *
     * @param query the query the role is used in
     * @param role the role, may be null
     * @return true if the role is an output role of the query
     */
    @SASScope("ALL")
    public static boolean isOutputResultRole(BusinessQuery query, Role role) {
        boolean out = false;
        // Identity comparison is enough here. The constructor is private, so the constants are the
        // only roles this class makes.
        if (role == ROW || role == COLUMN) {
            out = true;
        } else if (role == PAGE) {
            // PAGE counts as output only for OLAP input. HIDDEN, BACKGROUND and null are never
            // output.
            out = isOLAP(query);
        }
        return out;
    }

    /**
     * Returns the role whose items take no part in the query at all: the hidden role for OLAP
     * queries and for relational queries that have row items (cross tables), none for other
     * relational queries, whose hidden items still take part in sorting and grouping.
     *
     * @param query the query
     * @return the inactive role of the query, or null if it has none
     */
    @SASScope("ALL")
    public static Role getInactiveRole(BusinessQuery query) {
        Role out = null;
        if (query != null) {
            if (isOLAP(query)) {
                out = HIDDEN;
            } else {
                // For relational input, a single ROW item lays the query out as a cross table, and
                // then hidden items become inactive.
                List<SelectedItem> selectedItems = query.getSelectedItems();
                if (selectedItems != null) {
                    for (SelectedItem selectedItem : selectedItems) {
                        // Null entries are skipped, and the loop stops at the first ROW item
                        // found.
                        if (selectedItem != null && selectedItem.getRole() == ROW) {
                            out = HIDDEN;
                            break;
                        }
                    }
                }
            }
        }
        // Null for a null query, and for a relational query with no ROW item or no selected items.
        return out;
    }

    /**
     * @param query the query the role is used in
     * @param role the role, may be null
     * @return true if the role is the inactive role of the query
     * @see #getInactiveRole(BusinessQuery)
     */
    @SASScope("ALL")
    public static boolean isInactiveRole(BusinessQuery query, Role role) {
        // The null check keeps a null role from matching the null that getInactiveRole returns
        // when the query has no inactive role.
        return role != null && role == getInactiveRole(query);
    }

    /** True if the input of the query is OLAP data. */
    private static boolean isOLAP(BusinessQuery query) {
        // A null query or a null input structure counts as not OLAP.
        StructureOfData structure = (query == null) ? null : query.getInputStructure();
        return structure != null && structure.isOLAP();
    }

    /**
     * Adds this role to ALL_DEFINED, keeping declaration order.
     */
    @Override
    protected void registerInstance() {
        // Runs once for each constant while the class initializes, so ROW ends up at index 0 and
        // BACKGROUND at index 4. Each call builds a new array, one longer, instead of resizing in
        // place.
        AbstractEnumerationObject[] target = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
        System.arraycopy(ALL_DEFINED, 0, target, 0, ALL_DEFINED.length);
        target[ALL_DEFINED.length] = this;
        ALL_DEFINED = target;
    }

    /**
     * @return an Enumeration of all the roles
     */
    @SASScope("ALL")
    public static Enumeration enumeration() {
        // Enumerates in declaration order: ROW, COLUMN, PAGE, HIDDEN, BACKGROUND.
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
