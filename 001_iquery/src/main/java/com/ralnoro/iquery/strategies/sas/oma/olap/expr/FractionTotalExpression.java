package com.ralnoro.iquery.strategies.sas.oma.olap.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.physical.Measure;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * Writes the calculated members of the fraction-of-total items of an MDX query. The generator
 * gives, for each such item, the head of its member definition ("MEMBER label AS '") and its body,
 * in which the marker ##Fraction##Total stands for the fraction. The fraction is the numerator
 * measure divided by the numerator at the total members the denominator asks for: the row and
 * column totals for a grand total, the column totals for a row total, the row totals for a column
 * total. A zero total gives an empty cell.
 */
public class FractionTotalExpression
{
    private static final Logger _logger = Logger.getLogger(FractionTotalExpression.class);

    /** The marker the generator puts where the fraction goes. */
    public static final String FRACTION_MARKER = "##Fraction##Total";

    private final DataSelection _model;
    private final List _fractionItems;
    private final List _columnTotalList;
    private final List _rowTotalList;
    private final List _memberHeads;
    private final List _memberBodies;

    /**
     * Creates the members of the fraction-of-total items of a query.
     *
     * @param model the query.
     * @param fractionItems the fraction-of-total data items, in generation order.
     * @param columnTotalList the total members of the column axis.
     * @param rowTotalList the total members of the row axis.
     * @param memberHeads the head of the member definition of each item.
     * @param memberBodies the body of the member definition of each item, with the marker.
     */
    public FractionTotalExpression(DataSelection model, List fractionItems, List columnTotalList, List rowTotalList,
        List memberHeads, List memberBodies)
    {
        _model = model;
        // A null list counts as empty, so later code never meets null; a non-null list is kept as
        // given, so later changes by the caller show here.
        _fractionItems = (fractionItems == null) ? new ArrayList() : fractionItems;
        _columnTotalList = (columnTotalList == null) ? new ArrayList() : columnTotalList;
        _rowTotalList = (rowTotalList == null) ? new ArrayList() : rowTotalList;
        _memberHeads = (memberHeads == null) ? new ArrayList() : memberHeads;
        _memberBodies = (memberBodies == null) ? new ArrayList() : memberBodies;
    }

    /**
     * Writes the member definitions.
     *
     * @return the definitions for the WITH clause, or an empty string when there is none.
     */
    public String getFractionTotalExpression()
    {
        StringBuilder mdx = new StringBuilder();
        // Heads and bodies are paired by index, and entries past the shorter list are dropped;
        // items are paired the same way, and an index past the items gives a null item.
        int count = Math.min(_memberHeads.size(), _memberBodies.size());
        for (int i = 0; i < count; i++)
        {
            DataItem item = (i < _fractionItems.size()) ? (DataItem) _fractionItems.get(i) : null;
            String fraction = getFraction(item);
            // An item with no fraction is left out of the WITH clause, head and body, instead of
            // being written with the marker still in it.
            if (fraction == null)
            {
                _logger.warn("No fraction can be written for " + item + " of " + (_model == null ? null : _model.getLabel()));
                continue;
            }
            String body = String.valueOf(_memberBodies.get(i));
            // Only the first marker is replaced. The marker has no regex metacharacters, so it
            // matches literally; quoting the fraction keeps any '$' or '\' in member names from
            // being read as group references.
            body = body.replaceFirst(FRACTION_MARKER, Matcher.quoteReplacement(fraction));
            mdx.append(_memberHeads.get(i)).append(body);
        }
        return mdx.toString();
    }

    /**
     * Writes the fraction of a fraction-of-total item.
     *
     * @param item the item.
     * @return the MDX of the fraction, null when the item has no numerator.
     */
    protected String getFraction(DataItem item)
    {
        if (item == null || !(item.getExpression() instanceof FractionOfTotalExpression))
        {
            return null;
        }
        FractionOfTotalExpression fot = (FractionOfTotalExpression) item.getExpression();
        String numerator = getMeasure(fot.getNumerator());
        if (numerator == null)
        {
            return null;
        }
        List totals = new ArrayList();
        // A row total or subtotal takes the column-axis totals, and a column total or subtotal
        // takes the row-axis totals; any other type, the grand total included, takes both.
        switch (fot.getDenominatorType())
        {
            case FractionOfTotalExpression.DENOMINATOR_IS_ROW_TOTAL:
            case FractionOfTotalExpression.DENOMINATOR_IS_ROW_SUBTOTAL:
                totals.addAll(_columnTotalList);
                break;
            case FractionOfTotalExpression.DENOMINATOR_IS_COLUMN_TOTAL:
            case FractionOfTotalExpression.DENOMINATOR_IS_COLUMN_SUBTOTAL:
                totals.addAll(_rowTotalList);
                break;
            default:
                totals.addAll(_rowTotalList);
                totals.addAll(_columnTotalList);
                break;
        }
        // For example, numerator [Measures].[Sales] with the total [Time].[All Time] gives the
        // tuple ([Measures].[Sales], [Time].[All Time]); null totals are skipped, and with no
        // totals the tuple holds only the measure.
        StringBuilder denominator = new StringBuilder("(").append(numerator);
        for (Object total : totals)
        {
            if (total != null)
            {
                denominator.append(", ").append(total);
            }
        }
        denominator.append(")");
        // The denominator is written twice, in the test and in the division, so a zero total gives
        // NULL, an empty cell, instead of a division by zero.
        return "IIF(" + denominator + " = 0, NULL, " + numerator + " / " + denominator + ")";
    }

    /**
     * Writes the measure of a numerator: the unique name of its measure, or its label as a
     * calculated measure.
     */
    private static String getMeasure(DataItem numerator)
    {
        if (numerator == null)
        {
            return null;
        }
        ExpressionInterface expression = numerator.getExpression();
        if (expression instanceof Measure)
        {
            try
            {
                return ((Measure) expression).getUniqueName();
            }
            catch (MetadataException e)
            {
                // A measure whose unique name cannot be read falls through to its label below, so
                // the fraction is still written.
                _logger.warn("Cannot read the measure of " + numerator.getLabel(), e);
            }
        }
        // For example, a numerator labelled Margin that holds no measure is written as
        // [Measures].[Margin].
        return "[Measures].[" + numerator.getLabel() + "]";
    }
}
