package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder;

import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation;
import com.ralnoro.storage.olap.TupleElementType;

/**
 * Reads the _TYPE_ value of PROC SUMMARY output. With n class variables, the class variable at
 * 1-based position c takes part in a row when bit 2^(n-c) of _TYPE_ is set; a row where it does
 * not take part is a total over it.
 */
public final class ROLAPUtil
{
    private ROLAPUtil()
    {
    }

    /**
     * Gets the bit of a class variable in _TYPE_.
     *
     * @param categoryIndex the 1-based position of the class variable.
     * @param categoryCount the number of class variables.
     * @return the bit value.
     */
    public static int getTypeBit(int categoryIndex, int categoryCount)
    {
        // c must be between 1 and n. For n = 3, c = 1 gives 4 and c = 3 gives 1, so the first
        // class variable holds the highest bit.
        return 1 << (categoryCount - categoryIndex);
    }

    /**
     * Computes the _TYPE_ of the rows in which the given class variables take part.
     *
     * @param categoryIndices the 1-based positions of the class variables.
     * @param categoryCount the number of class variables.
     * @return the _TYPE_ value.
     */
    public static int calculateTypeValue(int[] categoryIndices, int categoryCount)
    {
        // Null or no indices give 0, the _TYPE_ of the grand total row.
        int type = 0;
        if (categoryIndices != null)
        {
            for (int i = 0; i < categoryIndices.length; i++)
            {
                // For indices {1, 3} and n = 3, the type is 4 | 1 = 5.
                type |= getTypeBit(categoryIndices[i], categoryCount);
            }
        }
        return type;
    }

    /**
     * Tells whether a class variable is absent from (totalled over in) a row.
     *
     * @param categoryIndex the 1-based position of the class variable.
     * @param type the _TYPE_ of the row.
     * @param categoryCount the number of class variables.
     * @return true when the row is a total over the class variable.
     */
    public static boolean isAbsentColumn(int categoryIndex, int type, int categoryCount)
    {
        return (type & getTypeBit(categoryIndex, categoryCount)) == 0;
    }

    /**
     * Replaces the values of the categories a tuple row totals over by the total labels of the
     * axis: the grand total label for the first category, the subtotal label for the others when
     * the axis shows subtotals, and an empty value otherwise. Element types say which elements are
     * totals.
     *
     * @param elementNames the names of the tuple elements, changed in place.
     * @param elementLabels the labels of the tuple elements, changed in place.
     * @param elementTypes receives the type of each category element.
     * @param categoryCount the number of categories of the axis.
     * @param type the _TYPE_ of the tuple row.
     * @param axisInfo the axis.
     */
    public static void useTotalLabels(String[] elementNames, String[] elementLabels, TupleElementType[] elementTypes,
        int categoryCount, int type, ROLAPBuilderInformation.AxisInformation axisInfo)
    {
        int[] categoryIndices = axisInfo.getCategoryIndices();
        int totalCategoryCount = axisInfo.getROLAPBuilderInformation().getCategoryCount();
        // Elements past either bound are left untouched.
        for (int i = 0; i < categoryCount && i < categoryIndices.length; i++)
        {
            // The bits count every category of the query, not only those on this axis, so the
            // query's total category count is used here.
            if (isAbsentColumn(categoryIndices[i], type, totalCategoryCount))
            {
                String label;
                // A total over the first category of the axis is the grand total of the axis.
                if (i == 0)
                {
                    label = axisInfo.getGrandTotalLabel();
                    elementTypes[i] = TupleElementType.TOTAL;
                }
                else if (axisInfo.hasSubTotals() || axisInfo.hasAllTotals())
                {
                    label = axisInfo.getSubTotalLabel();
                    elementTypes[i] = TupleElementType.SUBTOTAL;
                }
                else
                {
                    // With no subtotals shown, the element is still typed as a subtotal but gets
                    // no label.
                    label = "";
                    elementTypes[i] = TupleElementType.SUBTOTAL;
                }
                elementNames[i] = label;
                elementLabels[i] = label;
            }
            else
            {
                elementTypes[i] = TupleElementType.UNSPECIFIED;
            }
        }
    }
}
