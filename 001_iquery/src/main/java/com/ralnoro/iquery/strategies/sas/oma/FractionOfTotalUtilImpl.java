package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Questions about the fraction-of-total items of a query: which items are fractions of totals,
 * their numerators, whether the denominator is the grand total, and which items the fractions
 * need.
 */
public final class FractionOfTotalUtilImpl
{
    private FractionOfTotalUtilImpl()
    {
    }

    /**
     * Tells whether a data item is a fraction of a total.
     *
     * @param item the data item.
     * @return true when its expression is a fraction-of-total expression.
     * @throws GenerationException when no data item is given.
     */
    public static boolean isFractionOfTotalItem(DataItem item) throws GenerationException
    {
        // A null item throws instead of returning false. Every method below that calls this
        // inherits that behaviour.
        if (item == null)
        {
            throw new GenerationException("No data item to examine for a fraction of total");
        }
        return item.getExpression() instanceof FractionOfTotalExpression;
    }

    /**
     * Tells whether a data item is a fraction of the grand total.
     *
     * @param item the data item.
     * @return true for a fraction of total whose denominator is the grand total.
     * @throws GenerationException when no data item is given.
     */
    public static boolean isFractionOfGrandTotalItem(DataItem item) throws GenerationException
    {
        if (!isFractionOfTotalItem(item))
        {
            return false;
        }
        // The check above guarantees this cast.
        FractionOfTotalExpression fot = (FractionOfTotalExpression) item.getExpression();
        return fot.getDenominatorType() == FractionOfTotalExpression.DENOMINATOR_IS_GRAND_TOTAL;
    }

    /**
     * Gets the numerator of a fraction-of-total item.
     *
     * @param item the data item.
     * @return the numerator, or null when the item is no fraction of total.
     * @throws GenerationException when no data item is given.
     */
    public static DataItem getFractionOfTotalNumerator(DataItem item) throws GenerationException
    {
        // A null item still throws here; only a non-fraction item gives null.
        if (!isFractionOfTotalItem(item))
        {
            return null;
        }
        return ((FractionOfTotalExpression) item.getExpression()).getNumerator();
    }

    /**
     * Gets the fraction-of-total items selected in a data selection.
     *
     * @param dataSelection the data selection.
     * @return the fraction-of-total items, in select order.
     * @throws GenerationException if the data selection is missing.
     */
    public static List getFractionOfTotalItems(DataSelection dataSelection) throws GenerationException
    {
        if (dataSelection == null)
        {
            throw new GenerationException("No data selection to look for fractions of totals in");
        }
        List<DataItem> items = new ArrayList<DataItem>();
        for (Iterator<SelectedItem> iter = dataSelection.getSelectedItems().iterator(); iter.hasNext();)
        {
            DataItem item = iter.next().getItem();
            // Null items are skipped. An item selected more than once is listed once, at its first
            // position, with matching by equals.
            if (item != null && isFractionOfTotalItem(item) && !items.contains(item))
            {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Tells whether a data selection compares items with the grand total: whether an item with an
     * output role is a fraction of the grand total.
     *
     * @param dataSelection the data selection.
     * @return true when a fraction of the grand total is output.
     * @throws GenerationException if the roles cannot be read.
     */
    public static boolean checkGrandTotalComparisonItems(DataSelection dataSelection) throws GenerationException
    {
        for (Iterator<SelectedItem> iter = dataSelection.getSelectedItems().iterator(); iter.hasNext();)
        {
            SelectedItem selectedItem = iter.next();
            // Checking for null first avoids the exception isFractionOfTotalItem throws on null. A
            // fraction of the grand total selected in a role that is not an output role does not
            // count.
            if (selectedItem.getItem() != null && isFractionOfGrandTotalItem(selectedItem.getItem())
                && Role.isOutputResultRole(dataSelection, selectedItem.getRole()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the role of the numerator of a fraction-of-total item in a data selection.
     *
     * @param dataSelection the data selection.
     * @param item the fraction-of-total item.
     * @return the role of the numerator, or null when the numerator is not in the query.
     * @throws GenerationException if the role cannot be read.
     */
    public static Role getNumeratorRoleInQuery(DataSelection dataSelection, DataItem item) throws GenerationException
    {
        // Returns null before scanning when the item is no fraction of total. A null item throws.
        DataItem numerator = getFractionOfTotalNumerator(item);
        if (numerator == null)
        {
            return null;
        }
        for (Iterator<SelectedItem> iter = dataSelection.getSelectedItems().iterator(); iter.hasNext();)
        {
            SelectedItem selectedItem = iter.next();
            // The role of the first selected occurrence of the numerator wins. Calling equals on
            // the numerator means a selected item that is null never matches.
            if (numerator.equals(selectedItem.getItem()))
            {
                return selectedItem.getRole();
            }
        }
        return null;
    }

    /**
     * Tells whether an item is used by a fraction-of-total item of a data selection, as its
     * numerator or its denominator.
     *
     * @param dataSelection the data selection.
     * @param item the item.
     * @return true when a selected fraction of total refers to the item.
     * @throws GenerationException if the items cannot be read.
     */
    public static boolean isUsedByFractionOfTotalInQuery(DataSelection dataSelection, DataItem item) throws GenerationException
    {
        if (item == null)
        {
            return false;
        }
        // A null data selection throws from getFractionOfTotalItems.
        for (Iterator iter = getFractionOfTotalItems(dataSelection).iterator(); iter.hasNext();)
        {
            DataItem fotItem = (DataItem) iter.next();
            // A fraction of total does not count as using itself.
            if (fotItem.equals(item))
            {
                continue;
            }
            // The list holds only fraction-of-total items, so this cast holds.
            FractionOfTotalExpression fot = (FractionOfTotalExpression) fotItem.getExpression();
            // Only direct numerator and denominator are checked, not items nested deeper. Calling
            // equals on the item means a null numerator or denominator never matches.
            if (item.equals(fot.getNumerator()) || item.equals(fot.getDenominator()))
            {
                return true;
            }
        }
        return false;
    }
}
