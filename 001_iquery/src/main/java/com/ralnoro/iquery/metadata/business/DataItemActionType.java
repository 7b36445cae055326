package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * A <code>DataItemActionType</code> object is an <b>enumerated</b> object
 * represents the various special actions that can be performed on
 * <code>DataItem</code>.
 * 
 * A <code>DataItemActionType</code> is <b>enumerated</b> object, so it can only
 * have one of the following values defined by the static variables:
 * 
 * <ul>
 * <li><code>STEP_MEMBER_FILTER</code></li>
 * <li><code>STEP_MEMBER_PROPERTY_FILTER</code></li>
 * <li><code>STEP_DATE_FILTER</code></li>
 * <li><code>STEP_DATABASED_FILTER</code></li>
 * <li><code>STEP_RANK</code></li>
 * <li><code>STEP_NAVIGATE</code></li>
 * <li><code>SORT_ASCENDING</code></li>
 * <li><code>SORT_DESCENDING</code></li>
 * <li><code>SORT_HIERARCHICAL_ASCENDING</code></li>
 * <li><code>SORT_HIERARCHICAL_DESCENDING</code></li>
 * <li><code>SORT_NONE</code></li>
 * <li><code>SORT_CRITERIA</code></li>
 * <li><code>USAGE_DETAIL</code></li>
 * <li><code>USAGE_CATEGORY</code></li>
 * <li><code>USAGE_AGGREGATE</code></li>
 * <li><code>TOTAL</code></li>
 * <li><code>OTHER_CALCULATED_MEMBER</code></li>
 * <li><code>OTHER_ALL_ROWS_INCLUDED</code></li>
 * <li><code>OTHER_EXPRESSION</code></li>
 * <li><code>OTHER_FORMAT</code></li>
 * <li><code>OTHER_LOOKUP</code></li>
 * <li><code>GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR</code></li>
 * <li><code>GROUP_FORMATTING_BY_FORMATTED_VALUES</code></li>
 * <li><code>GROUP_FORMATTING_BY_UNFORMATTED_VALUES</code></li>
 * <li><code>SORT_FORMATTING_BY_DEFAULT_BEHAVIOR</code></li>
 * <li><code>SORT_FORMATTING_BY_FORMATTED_VALUES</code></li>
 * <li><code>SORT_FORMATTING_BY_UNFORMATTED_VALUES</code></li>
 * </ul>
 *
 * There are five static groupings: usage actions, step actions, sort type
 * actions, group formatting actions and sort formatting actions. These are
 * static <code>List</code>s that can be found in the class
 * <code>DataItemActionType</code> with the following names:
 * <ul>
 * <li><code>ALL_USAGE_ACTIONS</code></li>
 * <li><code>ALL_STEP_ACTIONS</code></li>
 * <li><code>ALL_SORT_TYPE_ACTIONS</code></li>
 * <li><code>ALL_GROUP_FORMATTING_ACTIONS</code></li>
 * <li><code>ALL_SORT_FORMATTING_ACTIONS</code></li>
 * </ul>
 * For example, you can ask a list <code>ALL_GROUP_FORMATTING_ACTIONS</code>
 * using <code>contains(Object obj)</code>
 * to see whether a <code>DataItemActionType</code> object is one of the formatting actions
 * grouped in the static list.
 *
 */

@SASScope("ALL")
@SubjectToChange
public class DataItemActionType extends AbstractEnumerationObject {

    /**
     * Declared ahead of every constant on purpose. Static fields initialize in textual order, so
     * this array must already be set before any constant below is constructed and registers
     * itself. Moving it below the constants would let this initializer reset the array to empty
     * after they had registered.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = new AbstractEnumerationObject[0];

    /**
     * Short form for values whose visual key, V1 form and V2 form all come from one name. For
     * example, "SORT_NONE" gives the visual key "DataItemActionType.SORT_NONE.txt" and "SORT_NONE"
     * as both persistent forms.
     */
    private DataItemActionType(String type) {
        this("DataItemActionType." + type + ".txt", type, type);
    }

    /**
     * Use this form when the V1 and V2 persistent forms differ. For example, USAGE_AGGREGATE is
     * "USAGE_AGGREGATE" in V1 and "MEASURE" in V2. The formatting values are also stored under
     * short forms such as "GF_D" and "SF_U".
     */
    private DataItemActionType(String visualKey, String v1PersistentForm, String v2PersistentForm) {
        super(visualKey, v1PersistentForm, v2PersistentForm);
    }

    @SASScope
    public static DataItemActionType fromPersistentForm(String type) {
        // Matches the given form against every registered value. The result is cast to this type
        // because only DataItemActionType instances are ever added to ALL_DEFINED.
        return (DataItemActionType) fromPersistentForm(type, ALL_DEFINED);
    }

    @SASScope
    public static DataItemActionType fromPersistentForm(String type, DataItemActionType defaultValue) {
        // Same lookup as the one-argument form, but with a caller-supplied fallback.
        DataItemActionType out = (DataItemActionType) fromPersistentForm(type, ALL_DEFINED);
        // A failed lookup returns null, so the default is used instead. Passing a null default
        // gives the same result as the one-argument form.
        if (out == null) out = defaultValue;
        return out;
    }

    @SASScope
    public static DataItemActionType consumeValue(AttributesProvider attrsProvider,
                                                  String attrName,
                                                  DataItemActionType defaultValue) {
        // Reads the named attribute from the provider and resolves it against the registered
        // values of this type only. The default is passed through for the case where no value
        // resolves.
        return (DataItemActionType) consumeValue(attrsProvider, attrName, ALL_DEFINED, defaultValue);
    }

    @SASScope
    public static DataItemActionType fromPersistentFormV2(String attrName, String persistentForm) {
        // Resolves a V2 persistent form, such as "DETAIL" for USAGE_DETAIL, against the registered
        // values of this type.
        return (DataItemActionType)fromPersistentFormV2(attrName, persistentForm, ALL_DEFINED);
    }

    @Override
    @SASScope
    protected void registerInstance() {
        // Builds a new array one slot longer instead of growing the old one in place. Registration
        // order is declaration order, so STEP_MEMBER_FILTER lands at index 0 and
        // SORT_FORMATTING_BY_UNFORMATTED_VALUES at index 26. Any array already handed out keeps
        // its old contents.
        AbstractEnumerationObject[] target = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
        System.arraycopy(ALL_DEFINED, 0, target, 0, ALL_DEFINED.length);
        target[ALL_DEFINED.length] = this;
        // The field now points at the new array. Lookups and enumerations that start after this
        // line see the added instance; those already running keep the array they were given.
        ALL_DEFINED = target;
    }

    @SASScope
    public static Enumeration enumeration() {
        // Wraps the array current at the time of the call. Because registration replaces the array
        // rather than changing it, the enumeration is not affected by values registered
        // afterwards.
        return new AbstractEnumerationObject.AEOEnumerator(ALL_DEFINED);
    }

    @Override
    @SASScope
    public Enumeration enumerateSiblings() {
        // Siblings of any value are all registered values of this type, including the value
        // itself.
        return enumeration();
    }


    /**
     * Represents the step member filter attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType STEP_MEMBER_FILTER = new DataItemActionType("STEP_MEMBER_FILTER");
    /**
     * Represents the step member property filter attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType STEP_MEMBER_PROPERTY_FILTER = new DataItemActionType("STEP_MEMBER_PROPERTY_FILTER");
    /**
     * Represents the step date filter attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType STEP_DATE_FILTER = new DataItemActionType("STEP_DATE_FILTER");
    /**
     * Represents the step databased filter attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType STEP_DATABASED_FILTER = new DataItemActionType("STEP_DATABASED_FILTER");
    /**
     * Represents the step rank attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType STEP_RANK = new DataItemActionType("STEP_RANK");
    /**
     * Represents the step navigate attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType STEP_NAVIGATE = new DataItemActionType("STEP_NAVIGATE");

    /**
     * Represents the Sort ascending attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType SORT_ASCENDING = new DataItemActionType("SORT_ASCENDING");
    /**
     * Represents the sort descending attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType SORT_DESCENDING = new DataItemActionType("SORT_DESCENDING");
    /**
     * Represents the sort hierarchical ascending attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType SORT_HIERARCHICAL_ASCENDING = new DataItemActionType("SORT_HIERARCHICAL_ASCENDING");
    /**
     * Represents the sort hierarchical descending attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType SORT_HIERARCHICAL_DESCENDING = new DataItemActionType("SORT_HIERARCHICAL_DESCENDING");
    /**
     * Represents the sort none attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType SORT_NONE = new DataItemActionType("SORT_NONE");
    /**
     * Represents the sort criteria attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType SORT_CRITERIA = new DataItemActionType("SORT_CRITERIA");

    /**
     * Represents the detail usage attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType USAGE_DETAIL = new DataItemActionType("DataItemActionType.USAGE_DETAIL.txt", "USAGE_DETAIL", "DETAIL");
    /**
     * Represents the category usage attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType USAGE_CATEGORY = new DataItemActionType("DataItemActionType.USAGE_CATEGORY.txt", "USAGE_CATEGORY", "CATEGORY");
    /**
     * Represents the aggregate usage attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType USAGE_AGGREGATE = new DataItemActionType("DataItemActionType.USAGE_AGGREGATE.txt", "USAGE_AGGREGATE", "MEASURE");
    /**
     * Represents the total attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType TOTAL = new DataItemActionType("TOTAL");

    /**
     * Represents the calculated member attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType OTHER_CALCULATED_MEMBER = new DataItemActionType("OTHER_CALCULATED_MEMBER");
    /**
     * Represents the all rows included attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType OTHER_ALL_ROWS_INCLUDED = new DataItemActionType("OTHER_ALL_ROWS_INCLUDED");
    /**
     * Represents the expression attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType OTHER_EXPRESSION = new DataItemActionType("OTHER_EXPRESSION");
    /**
     * Represents the format attribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType OTHER_FORMAT = new DataItemActionType("OTHER_FORMAT");
    /**
     * Represents the lookup table attribute.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType OTHER_LOOKUP = new DataItemActionType("OTHER_LOOKUP");
    /**
     * Represents the group formatting by default behavior attribute.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR = new DataItemActionType("DataItemActionType.GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR.txt", "GF_D", "GF_D");

    /**
     * Represents the group formatting by formatted values attribute.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType GROUP_FORMATTING_BY_FORMATTED_VALUES = new DataItemActionType("DataItemActionType.GROUP_FORMATTING_BY_FORMATTED_VALUES.txt", "GF_F", "GF_F");

    /**
     * Represents the group formatting by unformatted values attribute.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType GROUP_FORMATTING_BY_UNFORMATTED_VALUES = new DataItemActionType("DataItemActionType.GROUP_FORMATTING_BY_UNFORMATTED_VALUES.txt", "GF_U", "GF_U");

    /**
     * Represents the sort formatting by default behavior attribute.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType SORT_FORMATTING_BY_DEFAULT_BEHAVIOR = new DataItemActionType("DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR.txt", "SF_D", "SF_D");

    /**
     * Represents the sort formatting by formatted values attribute.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType SORT_FORMATTING_BY_FORMATTED_VALUES = new DataItemActionType("DataItemActionType.SORT_FORMATTING_BY_FORMATTED_VALUES.txt", "SF_F", "SF_F");

    /**
     * Represents the sort formatting by unformatted values attribute.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final DataItemActionType SORT_FORMATTING_BY_UNFORMATTED_VALUES = new DataItemActionType("DataItemActionType.SORT_FORMATTING_BY_UNFORMATTED_VALUES.txt", "SF_U", "SF_U");

    /**
     * A list of all the group formatting attributes.
     */
    @SASScope("ALL")
    @SubjectToChange
    public final static List ALL_GROUP_FORMATTING_ACTIONS = new ArrayList();
    static {
        // This static block follows the constant declarations, so the constants are already built
        // when it runs. Placing it above them would add nulls to the list.
        ALL_GROUP_FORMATTING_ACTIONS.add(DataItemActionType.GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR);
        ALL_GROUP_FORMATTING_ACTIONS.add(DataItemActionType.GROUP_FORMATTING_BY_FORMATTED_VALUES);
        ALL_GROUP_FORMATTING_ACTIONS.add(DataItemActionType.GROUP_FORMATTING_BY_UNFORMATTED_VALUES);

    }


    /**
     * A list of all the sort formatting attributes.
     */

    @SASScope("ALL")
    @SubjectToChange
    public final static List ALL_SORT_FORMATTING_ACTIONS = new ArrayList();
    static {
        // Like the group list, this must stay after the sort formatting constants so it holds real
        // instances instead of nulls.
        ALL_SORT_FORMATTING_ACTIONS.add(DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR);
        ALL_SORT_FORMATTING_ACTIONS.add(DataItemActionType.SORT_FORMATTING_BY_FORMATTED_VALUES);
        ALL_SORT_FORMATTING_ACTIONS.add(DataItemActionType.SORT_FORMATTING_BY_UNFORMATTED_VALUES);

    }

    /**
    * A list of all the usage actions.
    */
    @SASScope("ALL")
    @SubjectToChange
    public final static List ALL_USAGE_ACTIONS = new ArrayList();
    static {
        // Only the three usage values are included. contains() returns false for TOTAL and for the
        // OTHER_ values.
        ALL_USAGE_ACTIONS.add(DataItemActionType.USAGE_DETAIL);
        ALL_USAGE_ACTIONS.add(DataItemActionType.USAGE_CATEGORY);
        ALL_USAGE_ACTIONS.add(DataItemActionType.USAGE_AGGREGATE);
    }

    /**
    * A list of all the step actions.
    */
    @SASScope("ALL")
    @SubjectToChange
    public final static List ALL_STEP_ACTIONS = new ArrayList();
    static {
        // Holds all six STEP_ values in declaration order. The list is mutable, so the membership
        // tests described in the class comment depend on nothing removing entries.
        ALL_STEP_ACTIONS.add(DataItemActionType.STEP_MEMBER_FILTER);
        ALL_STEP_ACTIONS.add(DataItemActionType.STEP_MEMBER_PROPERTY_FILTER);
        ALL_STEP_ACTIONS.add(DataItemActionType.STEP_DATE_FILTER);
        ALL_STEP_ACTIONS.add(DataItemActionType.STEP_DATABASED_FILTER);
        ALL_STEP_ACTIONS.add(DataItemActionType.STEP_RANK);
        ALL_STEP_ACTIONS.add(DataItemActionType.STEP_NAVIGATE);
    }

    /**
    * A list of all the sort type actions.
    */
    @SASScope("ALL")
    @SubjectToChange
    public final static List ALL_SORT_TYPE_ACTIONS = new ArrayList();
    static {
        // SORT_CRITERIA is not added here, so ALL_SORT_TYPE_ACTIONS.contains(SORT_CRITERIA)
        // returns false. The sort formatting values are likewise kept in their own list.
        ALL_SORT_TYPE_ACTIONS.add(DataItemActionType.SORT_ASCENDING);
        ALL_SORT_TYPE_ACTIONS.add(DataItemActionType.SORT_DESCENDING);
        ALL_SORT_TYPE_ACTIONS.add(DataItemActionType.SORT_HIERARCHICAL_ASCENDING);
        ALL_SORT_TYPE_ACTIONS.add(DataItemActionType.SORT_HIERARCHICAL_DESCENDING);
        ALL_SORT_TYPE_ACTIONS.add(DataItemActionType.SORT_NONE);
    }
}
