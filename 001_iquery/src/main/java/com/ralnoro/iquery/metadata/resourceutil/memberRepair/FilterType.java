package com.ralnoro.iquery.metadata.resourceutil.memberRepair;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;

import java.util.Enumeration;

/**
 * Where an orphaned OLAP member was found in a map, which tells how it is repaired: in a member
 * filter of a data item (child filter), in a member filter of the map or query (parent filter),
 * in the expression of a customized item, or in a sort.
 */
public class FilterType extends AbstractEnumerationObject {

    /**
     * Must stay declared before the constants below: static initializers run in text order, so each
     * constant's registration sees this empty array rather than null.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = new AbstractEnumerationObject[0];

    /** A member filter of a data item. */
    public static final FilterType CHILD_FILTER = new FilterType("ChildFilter");

    /** A member filter of the map or of a query. */
    public static final FilterType PARENT_FILTER = new FilterType("ParentFilter");

    /** The expression of a customized data item. */
    public static final FilterType CUSTOMIZED_ITEM = new FilterType("CustomizedItem");

    /** A sort on members. */
    public static final FilterType SORT_ITEM = new FilterType("SortItem");

    private FilterType(String type) {
        // For SORT_ITEM this passes FilterType.SortItem.txt, then the type name twice.
        super("FilterType." + type + ".txt", type, type);
    }

    @Override
    protected void registerInstance() {
        // The array is replaced by a copy one element longer, so enumeration lists the types in
        // declaration order: CHILD_FILTER first, SORT_ITEM fourth.
        AbstractEnumerationObject[] target = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
        System.arraycopy(ALL_DEFINED, 0, target, 0, ALL_DEFINED.length);
        target[ALL_DEFINED.length] = this;
        ALL_DEFINED = target;
    }

    /**
     * @return an enumerator over all filter types, in the order they were declared
     */
    public static Enumeration enumeration() {
        return new AbstractEnumerationObject.AEOEnumerator(ALL_DEFINED);
    }

    @Override
    public Enumeration enumerateSiblings() {
        return FilterType.enumeration();
    }
}
