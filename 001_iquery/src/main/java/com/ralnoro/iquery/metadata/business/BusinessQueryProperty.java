/*
 * Defines the named properties that a business query reads and sets as booleans through
 * getQueryProperty and setQueryProperty. Each constant's name forms its resource key, and
 * registerInstance collects instances in the class's own ALL_DEFINED array. The static lookups and
 * enumeration all work over that array, so a property is found or enumerated only after it has
 * been registered.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;

/**
 * BusinessQueryProperty is a persistable property of a business query.
 *
 * @see com.ralnoro.iquery.metadata.business.BusinessQueryActionType
 */
@SASScope("ALL")
@SubjectToChange
public class BusinessQueryProperty extends AbstractEnumerationObject
{
    /**
     * Kept separate from the array in BusinessQueryActionType, so lookups here yield only
     * properties even where names coincide. Declared before the constants so static initialization
     * sets it before any of them is built.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = new AbstractEnumerationObject[0];

    private BusinessQueryProperty(String type)
    {
        // Key example: EXCLUDE_EMPTY_DATA gives BusinessQueryProperty.EXCLUDE_EMPTY_DATA.txt; the
        // type is also passed as both remaining arguments.
        super("BusinessQueryProperty." + type + ".txt", type, type);
    }

    @SASScope public String getPersistedForm()
    {
        // Alias that forwards to the inherited getPersistentForm; fromPersistedForm is its
        // counterpart.
        return getPersistentForm();
    }

    @SASScope public static BusinessQueryProperty fromPersistentForm(String s)
    {
        // Unlike BusinessQueryActionType, there is no overload here that returns a default for a
        // null string.
        return (BusinessQueryProperty)fromPersistentForm(s, ALL_DEFINED);
    }

    @SASScope public static BusinessQueryProperty consumeValue(AttributesProvider attrsHolder, String naKey, BusinessQueryProperty defaultVal)
    {
        return (BusinessQueryProperty)consumeValue(attrsHolder, naKey, ALL_DEFINED, defaultVal);
    }

    @SASScope public static BusinessQueryProperty fromPersistedForm(String s)
    {
        // Forwards to fromPersistentForm unchanged.
        return fromPersistentForm(s);
    }

    @SASScope public static BusinessQueryProperty fromPersistentFormV2(String naKey, String naValue)
    {
        return (BusinessQueryProperty)fromPersistentFormV2(naKey, naValue, ALL_DEFINED);
    }

    @SASScope @Override protected void registerInstance()
    {
        // Copy-and-append adds one slot per registration, so ALL_DEFINED keeps registration order
        // for enumeration().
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
        // Siblings are all registered properties, this one included.
        return BusinessQueryProperty.enumeration();
    }

    /**
     * Several names, such as this one, equal the names of PROPERTY_ constants in
     * BusinessQueryActionType, but the two sets are registered and looked up separately.
     */
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryProperty RETURN_DISTINCT_VALUES = new BusinessQueryProperty("RETURN_DISTINCT_VALUES");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryProperty EXCLUDE_EMPTY_DATA = new BusinessQueryProperty("EXCLUDE_EMPTY_DATA");

    @SASScope("ALL") @SubjectToChange public static final BusinessQueryProperty BUSINESS_QUERY_OLAP_SORT_PRECEDENCE = new BusinessQueryProperty("BUSINESS_QUERY_OLAP_SORT_PRECEDENCE");
    /** Indicates that the query should send unformatted data back */
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryProperty RETURN_UNFORMATTED_DATA = new BusinessQueryProperty("RETURN_UNFORMATTED_DATA");
    /** Determines whether set operation data selections are inlined in the query */
    @SASScope public static final BusinessQueryProperty INLINE_SETOPERATIONDATASELECTION = new BusinessQueryProperty("INLINE_SETOPERATIONDATASELECTION");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryProperty EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS = new BusinessQueryProperty("EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS");
    @SASScope public static final BusinessQueryProperty RESULT_ALIAS_IN_GROUP_BY = new BusinessQueryProperty("RESULT_ALIAS_IN_GROUP_BY");
    @SASScope public static final BusinessQueryProperty TEMP_IS_VIEW = new BusinessQueryProperty("TEMP_IS_VIEW");
    /**
     * Carries no scope annotation, unlike the other constants.
     */
    public static final BusinessQueryProperty LIBRARY_ACCESS_READONLY = new BusinessQueryProperty("LIBRARY_ACCESS_READONLY");
    @SASScope public static final BusinessQueryProperty JOIN_PATH_OPTIMIZATIONS_DISABLED = new BusinessQueryProperty("JOIN_PATH_OPTIMIZATIONS_DISABLED");
    @SASScope public static final BusinessQueryProperty BUSINESS_QUERY_PARENT_VALUES_TOTAL_VALUES_IGNORED = new BusinessQueryProperty("BUSINESS_QUERY_PARENT_VALUES_TOTAL_VALUES_IGNORED");
    @SASScope public static final BusinessQueryProperty OLAP_SELECTED_PARENTS_ONLY = new BusinessQueryProperty("OLAP_SELECTED_PARENTS_ONLY");
    /** True means drill-up is ignored when getting by-group values */
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryProperty BUSINESS_QUERY_OLAP_DRILLUP_IGNORED_WHEN_GETTING_BYGROUP_VALUES = new BusinessQueryProperty("BUSINESS_QUERY_OLAP_DRILLUP_IGNORED");
    @SASScope("ALL") @SubjectToChange public static final BusinessQueryProperty BUSINESS_QUERY_OLAP_CALCULATED_MEMBERS = new BusinessQueryProperty("BUSINESS_QUERY_OLAP_CALCULATED_MEMBERS");
    /**
     * The name given, BUSINESS_QUERY_OLAP_GROUPED_MEASURES, differs from the constant's own, so
     * the key is BusinessQueryProperty.BUSINESS_QUERY_OLAP_GROUPED_MEASURES.txt.
     */
    public static final BusinessQueryProperty BUSINESS_QUERY_OLAP_MEASURE_GROUPING = new BusinessQueryProperty("BUSINESS_QUERY_OLAP_GROUPED_MEASURES");
}
