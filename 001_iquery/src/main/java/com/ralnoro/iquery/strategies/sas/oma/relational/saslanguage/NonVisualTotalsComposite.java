package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFromAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLWhereAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Computes the non-visual totals of a query: the non-additive measures (averages, distinct
 * counts and the like) aggregated over all detail rows that pass the detail filters, which
 * cannot be got by adding up the aggregated rows. The result is one row, written to the results
 * table, that later replaces those values in the grand total row.
 */
public class NonVisualTotalsComposite extends SQLSASComposite
{
    private final boolean _hasRankings;
    private final boolean _hasDetails;
    private String _resultsTableName;
    private String _inputTableName;
    private boolean _isAggPreFiltered = false;

    /**
     * Creates the query.
     *
     * @param hasRankings whether the query ranks its rows.
     * @param hasDetails whether the query returns detail rows.
     */
    public NonVisualTotalsComposite(boolean hasRankings, boolean hasDetails)
    {
        _hasRankings = hasRankings;
        _hasDetails = hasDetails;
    }

    /**
     * Tells whether a data selection needs non-visual totals: a grand total is asked for and an
     * output item is a non-additive measure or a fraction of one.
     *
     * @param dataSelection the data selection.
     * @return true when the totals must be computed from the detail rows.
     * @throws GenerationException if the items cannot be examined.
     */
    public static boolean isNonVisualTotalsCalcNeeded(DataSelection dataSelection) throws GenerationException
    {
        // This uses the same selection as the query itself, so the check and the generated SELECT
        // list always agree.
        return !getNonVisualTotalItems(dataSelection).isEmpty();
    }

    /**
     * Gets the items whose totals are computed from the detail rows: each output item needing the
     * update, or the numerator of a fraction of total.
     */
    private static List<DataItem> getNonVisualTotalItems(DataSelection dataSelection) throws GenerationException
    {
        List<DataItem> items = new ArrayList<DataItem>();
        for (Iterator<SelectedItem> iter = dataSelection.getSelectedItems().iterator(); iter.hasNext();)
        {
            SelectedItem selectedItem = iter.next();
            DataItem item = selectedItem.getItem();
            Role role = selectedItem.getRole();
            // A fraction of total is replaced by its numerator because the fraction is derived
            // from the numerator's total. A numerator already listed, by equals, is not added
            // again, so two fractions over the same measure select it once.
            if (item != null && RelationalPostProcessComposite.isNeededForNvtTotalsUpdate(dataSelection, item, role, null))
            {
                DataItem computed = FractionOfTotalUtilImpl.isFractionOfTotalItem(item)
                    ? FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item) : item;
                if (computed != null && !items.contains(computed))
                {
                    items.add(computed);
                }
            }
        }
        return items;
    }

    /**
     * Sets the table the totals are written to.
     *
     * @param resultsTableName the results table.
     */
    public void setResultsTableName(String resultsTableName)
    {
        _resultsTableName = resultsTableName;
    }

    /**
     * Sets the post processing table of the query.
     *
     * @param inputTableName the table holding the aggregated rows.
     */
    public void setInputTableName(String inputTableName)
    {
        _inputTableName = inputTableName;
    }

    /**
     * Sets whether the aggregated rows were filtered by HAVING filters; the totals then only count
     * the detail rows of the groups left in the post processing table.
     *
     * @param isAggPreFiltered true when HAVING filters apply.
     */
    public void setIsAggPreFiltered(boolean isAggPreFiltered)
    {
        _isAggPreFiltered = isAggPreFiltered;
    }

    @Override
    public void prepareSQL() throws GenerationException
    {
        if (_resultsTableName == null)
        {
            // This is checked before anything is added to the component list, so a failed call
            // leaves the list unchanged.
            throw new GenerationException("No results table for the non-visual totals");
        }
        DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();
        List<SQLComponentAbstract> code = getCompositeList();
        // The comment only marks the generated code; the flags do not change the SQL.
        SQLStatementFactory.addText(code, "\n/* non-visual totals" + (_hasRankings ? ", before ranking" : "")
            + (_hasDetails ? ", over detail rows" : "") + " */\n");

        SQLFromAbstract from = getFactory().createSQLFrom();
        shareContextWith(from);
        // The FROM clause must be prepared before its join generator is taken, because the WHERE
        // and SELECT writers below use it.
        from.prepareSQL();
        setJoinGenerator(from.getJoinGenerator());

        // Only the detail (WHERE) filters are applied here. HAVING filters are handled by the
        // group filter against the input table.
        _sqlFilterExaminer = getFactory().createSQLFilterExaminer();
        _sqlFilterExaminer.setDataSelection(_dataSelection);
        _sqlFilterExaminer.examineFilters();
        SQLWhereAbstract where = getFactory().createSQLWhere();
        shareContextWith(where);
        where.setFilterList(_sqlFilterExaminer.getWhereFilters());
        where.prepareSQL();

        SQLExpressionAbstract writer = getFactory().createSQLExpression();
        shareContextWith(writer);
        StringBuffer select = new StringBuffer("select ");
        List<DataItem> items = getNonVisualTotalItems(_dataSelection);
        for (int i = 0; i < items.size(); i++)
        {
            select.append(i == 0 ? "\n\t" : ",\n\t");
            select.append(writer.generateDataItemSelectSQL(items.get(i), null));
        }
        // Keeps the SELECT list non-empty when no item qualifies, so the statement stays valid.
        if (items.isEmpty())
        {
            select.append("1 as _none_");
        }

        StringBuffer groupFilter = new StringBuffer();
        if (_isAggPreFiltered && _inputTableName != null)
        {
            // only the groups that passed the HAVING filters are kept in the input table
            List<DataItem> categories = new ArrayList<DataItem>();
            for (Iterator<SelectedItem> iter = _dataSelection.getSelectedItems().iterator(); iter.hasNext();)
            {
                SelectedItem selectedItem = iter.next();
                DataItem item = selectedItem.getItem();
                // Every output item that is not an aggregate identifies a group of the post
                // processing table.
                if (item != null && item.getUsage() != com.ralnoro.iquery.metadata.business.DataItemActionType.USAGE_AGGREGATE
                    && Role.isOutputResultRole(_dataSelection, selectedItem.getRole()))
                {
                    categories.add(item);
                }
            }
            if (!categories.isEmpty())
            {
                // This must run after where.prepareSQL(): an empty WHERE means the group filter
                // opens its own clause, otherwise it is joined with AND.
                groupFilter.append(where.writeSQL().length() == 0 ? "\nwhere " : "\n  and ");
                groupFilter.append("exists (select 1 from ").append(_inputTableName).append(" _nvt_grp_");
                for (int i = 0; i < categories.size(); i++)
                {
                    DataItem category = categories.get(i);
                    String detail = String.valueOf(writer.generateDataItemGroupBySQL(category));
                    String group = "_nvt_grp_." + dsp.generateColumnIdentifier(category.getResultSetID());
                    // The clause matches when both sides are null as well as when they are equal,
                    // so groups with missing category values are still kept.
                    groupFilter.append(i == 0 ? " where " : " and ").append('(').append(group).append(" = ").append(detail)
                        .append(" or (").append(group).append(" is null and ").append(detail).append(" is null))");
                }
                groupFilter.append(')');
            }
        }

        SQLStatementFactory.addStartProcSql(code, dsp, true, null);
        SQLStatementFactory.addStartSqlStatement(code, dsp);
        SQLStatementFactory.addCreateTableAs(code, dsp, _resultsTableName);
        SQLStatementFactory.addText(code, select);
        // Order matters: the group filter text extends the WHERE clause, so it must follow the
        // WHERE component.
        code.add(from);
        code.add(where);
        SQLStatementFactory.addText(code, groupFilter);
        SQLStatementFactory.addEndSqlStatement(code, dsp);
        SQLStatementFactory.addEndProcSql(code, dsp);
    }
}
