/*
 * Defines a fixed set of named action types for business queries, covering steps, roles, sorting,
 * solve order, query properties and explicit join paths. Each constant's name also forms its
 * resource key. registerInstance appends instances to the class-wide ALL_DEFINED array. The static
 * lookups hand ALL_DEFINED to inherited helpers to map persisted strings or attribute values back
 * to constants, and enumeration walks the same array.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;

@SASScope("ALL")
@SubjectToChange
public class BusinessQueryActionType extends AbstractEnumerationObject
{
    /**
     * Starts empty and is replaced by a one-longer copy on each registration. It is declared above
     * the constants, and Java runs static initializers in textual order, so the array exists
     * before any constant is built; reading length of a null array would throw.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = new AbstractEnumerationObject[0];

    private BusinessQueryActionType(String name)
    {
        // Derives the resource key from the name: STEP_RANK gives
        // BusinessQueryActionType.STEP_RANK.txt.
        this("BusinessQueryActionType." + name + ".txt", name);
    }

    private BusinessQueryActionType(String visualSimpleKey, String name)
    {
        // The name is passed as both the second and the third superclass argument.
        super(visualSimpleKey, name, name);
    }

    @SASScope public static BusinessQueryActionType fromPersistentForm(String s)
    {
        return (BusinessQueryActionType)fromPersistentForm(s, ALL_DEFINED);
    }

    @SASScope public static BusinessQueryActionType fromPersistentForm(String s, BusinessQueryActionType defaultVal)
    {
        // defaultVal is used only when s is null; a non-null s goes straight to the lookup over
        // ALL_DEFINED, and defaultVal is not passed on.
        return (s==null) ? defaultVal : (BusinessQueryActionType)fromPersistentForm(s, ALL_DEFINED);
    }

    @SASScope public static BusinessQueryActionType consumeValue(AttributesProvider attrsHolder, String naKey, BusinessQueryActionType defaultVal)
    {
        // Unlike the two-argument fromPersistentForm, this overload hands defaultVal to the
        // inherited helper together with the attribute source and key.
        return (BusinessQueryActionType)consumeValue(attrsHolder, naKey, ALL_DEFINED, defaultVal);
    }

    @SASScope
    public static BusinessQueryActionType fromPersistentFormV2(String naKey, String naValue)
    {
        return (BusinessQueryActionType)fromPersistentFormV2(naKey, naValue, ALL_DEFINED);
    }

    @SASScope @Override protected void registerInstance()
    {
        // Grows the array by exactly one. With three registered, a four-slot array receives the
        // three copied entries and this instance at index 3. Appending keeps ALL_DEFINED in
        // registration order, which is the order enumeration() walks.
        AbstractEnumerationObject[] newArray = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
        System.arraycopy(ALL_DEFINED, 0, newArray, 0, ALL_DEFINED.length);
        newArray[ALL_DEFINED.length] = this;
        ALL_DEFINED = newArray;
    }

    @SASScope public static Enumeration enumeration()
    {
        return new AbstractEnumerationObject.AEOEnumerator(ALL_DEFINED);
    }

    @SASScope @Override public Enumeration enumerateSiblings()
    {
        // Every registered action type counts as a sibling, this one included.
        return BusinessQueryActionType.enumeration();
    }

    // STEPS
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType STEP_DATABASED_FILTER = new BusinessQueryActionType("STEP_DATABASED_FILTER");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType STEP_RANK = new BusinessQueryActionType("STEP_RANK");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType STEP_EXCLUDE = new BusinessQueryActionType("STEP_EXCLUDE");

    // ROLES
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType RESULT_ITEM = new BusinessQueryActionType("RESULT_ITEM");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType FILTER_ITEM = new BusinessQueryActionType("FILTER_ITEM");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType FORMAT_EMPTY = new BusinessQueryActionType("FORMAT_EMPTY");

    // SORT
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType SORT_ORDER_PRECEDENCE = new BusinessQueryActionType("SORT_ORDER_PRECEDENCE");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType SORT_CRITERIA = new BusinessQueryActionType("SORT_CRITERIA");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType SORT_ASCENDING = new BusinessQueryActionType("SORT_ASCENDING");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType SORT_DESCENDING = new BusinessQueryActionType("SORT_DESCENDING");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType SORT_HIERARCHICAL_ASCENDING = new BusinessQueryActionType("SORT_HIERARCHICAL_ASCENDING");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType SORT_HIERARCHICAL_DESCENDING = new BusinessQueryActionType("SORT_HIERARCHICAL_DESCENDING");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType SORT_NONE = new BusinessQueryActionType("SORT_NONE");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType SOLVE_ORDER_PRECEDENCE = new BusinessQueryActionType("SOLVE_ORDER_PRECEDENCE");
    
    // PROPERTIES
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType PROPERTY_RETURN_DISTINCT_VALUES = new BusinessQueryActionType("RETURN_DISTINCT_VALUES");
    /**
     * Property constants drop the PROPERTY_ prefix from their names, so these names equal those of
     * BusinessQueryProperty, e.g. EXCLUDE_EMPTY_DATA.
     */
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType PROPERTY_EXCLUDE_EMPTY_DATA = new BusinessQueryActionType("EXCLUDE_EMPTY_DATA");
    /**
     * Uses the two-argument constructor. The key follows the constant,
     * BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA.txt, while the name passed is
     * RETURN_FORMATTED_DATA.
     */
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType PROPERTY_RETURN_UNFORMATTED_DATA = new BusinessQueryActionType("BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA.txt", "RETURN_FORMATTED_DATA");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType PROPERTY_BUSINESS_QUERY_OLAP_SORT_PRECEDENCE = new BusinessQueryActionType("BUSINESS_QUERY_OLAP_SORT_PRECEDENCE");
    /**
     * Sits among the property constants but has no BusinessQueryProperty counterpart of the same
     * name.
     */
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType TOTAL = new BusinessQueryActionType("TOTAL");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType PROPERTY_INLINE_SETOPERATIONDATASELECTION = new BusinessQueryActionType("INLINE_SETOPERATIONDATASELECTION");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS = new BusinessQueryActionType("EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryActionType PROPERTY_RESULT_ALIAS_IN_GROUP_BY = new BusinessQueryActionType("RESULT_ALIAS_IN_GROUP_BY");

    @SASScope public static final BusinessQueryActionType EXPLICIT_JOIN_PATH = new BusinessQueryActionType("EXPLICIT_JOIN_PATH");
    @SASScope public static final BusinessQueryActionType PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED = new BusinessQueryActionType("JOIN_PATH_OPTIMIZATIONS_DISABLED");

}
