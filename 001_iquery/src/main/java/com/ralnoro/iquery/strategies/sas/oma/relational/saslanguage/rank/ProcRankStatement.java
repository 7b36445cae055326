package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.rank;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.AbstractSASStatement;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.RelationalItem;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.RelationalSortingStep;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the top or bottom rows of a post processing table for each ranked item: the first n
 * rows (with or without ties), the first n percent of the rows, or the first rows making up n
 * percent of the item's sum, in the order of the item's values. When asked, the kept rows are
 * then sorted by the sort items of the query.
 */
public class ProcRankStatement extends AbstractSASStatement
{
    private final String _outputTableName;
    private final List<RelationalItem> _sortingItems;
    private final boolean _doSortHere;
    private final List<RelationalItem> _rankSortingItems = new ArrayList<RelationalItem>();

    /**
     * Creates the ranking step.
     *
     * @param dataSelection the data selection.
     * @param inputTableName the table ranked.
     * @param outputTableName the table written, may be the input table.
     * @param sortingItems the sort items of the query.
     * @param doSortHere whether the kept rows are sorted by the sort items.
     * @throws GenerationException if the data selection is missing.
     */
    public ProcRankStatement(DataSelection dataSelection, String inputTableName, String outputTableName,
        List<RelationalItem> sortingItems, boolean doSortHere) throws GenerationException
    {
        super(dataSelection, inputTableName);
        _outputTableName = outputTableName;
        _sortingItems = (sortingItems == null) ? new ArrayList<RelationalItem>() : sortingItems;
        _doSortHere = doSortHere;
    }

    /**
     * Gets the sort keys of the ranking, each ranked item in its rank order; filled by prepareSQL.
     *
     * @return the rank sort items.
     */
    public List<RelationalItem> getRankSortingItems()
    {
        return _rankSortingItems;
    }

    @Override
    public void prepareSQL() throws GenerationException
    {
        // Writes one ranking per rank filter, in the order of the selected items and their steps;
        // each ranking reads the table the one before it wrote.
        DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();
        // Cleared first so the rank sort keys are not listed twice when this runs again.
        _rankSortingItems.clear();
        // Starts at the input table; after the first ranking it names the output table, so later
        // rankings narrow rows already kept.
        String current = _baseTableName;
        for (Iterator<SelectedItem> iter = _dataSelection.getSelectedItems().iterator(); iter.hasNext();)
        {
            DataItem item = iter.next().getItem();
            if (item == null || !item.hasSteps())
            {
                continue;
            }
            for (Iterator steps = item.getSteps().iterator(); steps.hasNext();)
            {
                StepInterface step = (StepInterface) steps.next();
                if (step instanceof DataItemRankFilter)
                {
                    DataItemRankFilter rank = (DataItemRankFilter) step;
                    // TOP keeps the largest values, so it sorts descending; any other order sorts
                    // ascending.
                    boolean descending = rank.getRankOrder() == DataItemRankFilter.TOP;
                    RelationalItem rankItem = new RelationalItem(item, descending);
                    // An item ranked twice the same way is listed once; contains goes by
                    // RelationalItem.equals.
                    if (!_rankSortingItems.contains(rankItem))
                    {
                        _rankSortingItems.add(rankItem);
                    }
                    appendRank(dsp, current, _outputTableName, item, rank, descending);
                    current = _outputTableName;
                }
            }
        }
        // When nothing was ranked, current still names the input table, so the rows are copied.
        // When input and output are the same table, no copy is written.
        if (!current.equals(_outputTableName))
        {
            // nothing was ranked: the output table still has to exist
            _stringBuff.append("data ").append(_outputTableName).append(";\n   set ").append(current).append(";\nrun;\n");
        }
        if (_doSortHere)
        {
            _stringBuff.append(RelationalSortingStep.generate(dsp, _dataSelection, _outputTableName, _sortingItems));
        }
    }

    private void appendRank(DataSelectionProcessorAbstract dsp, String input, String output, DataItem item,
        DataItemRankFilter rank, boolean descending) throws GenerationException
    {
        String variable = dsp.generateDataStepVar(item.getResultSetID());
        // The sorted copy goes to a WORK table named from the processor's alias counter and is
        // deleted at the end of this ranking.
        String sorted = "WORK._iqrank" + dsp.getAliasCounter();
        int value = rank.getValue();

        _stringBuff.append("/* keep the ").append(descending ? "top " : "bottom ").append(value)
            .append(rank.getRankType() == DataItemRankFilter.COUNT ? "" : " percent").append(" of ")
            .append(item.getResultSetID().replace("*/", "* /")).append(" */\n");
        _stringBuff.append("proc sort data=").append(input).append(" out=").append(sorted).append(";\n   by ")
            .append(descending ? "descending " : "").append(variable).append(";\nrun;\n");

        // SUM needs the item total before the data step, so it goes into the macro variable
        // _iqrank_total in a step of its own.
        if (rank.getRankType() == DataItemRankFilter.SUM)
        {
            _stringBuff.append("proc sql noprint;\n   select sum(").append(dsp.generateColumnIdentifier(item.getResultSetID()))
                .append(") into :_iqrank_total from ").append(sorted).append(";\nquit;\n");
        }

        _stringBuff.append("data ").append(output).append(";\n   set ").append(sorted);
        if (rank.getRankType() == DataItemRankFilter.PERCENT)
        {
            // NOBS= sets the row count before the first row is read, so the percent limit is known
            // from the start.
            _stringBuff.append(" nobs=_rk_nobs");
        }
        _stringBuff.append(";\n");
        switch (rank.getRankType())
        {
            case DataItemRankFilter.PERCENT:
                // Rounds up: 10 percent of 25 rows keeps _n_ <= ceil(2.5) = 3 rows, and any
                // positive percent of a non-empty table keeps at least one row.
                _stringBuff.append("   if _n_ <= ceil(").append(value).append(" * _rk_nobs / 100);\n");
                break;
            case DataItemRankFilter.SUM:
                // The running sum is tested before the row is added, so the row that crosses the
                // limit is kept. With 50 percent of 100 and values 40, 30, 30, the first two rows
                // are kept. sum() skips missing values.
                _stringBuff.append("   retain _rk_cum 0;\n   if _rk_cum < ").append(value)
                    .append(" / 100 * &_iqrank_total then output;\n   _rk_cum = sum(_rk_cum, ").append(variable).append(");\n");
                break;
            default:
                if (rank.isIncludeTies())
                {
                    // After the first n rows, a row is kept while it equals the last kept value.
                    // With n = 2 and values 9, 8, 8, 7, the rows 9, 8, 8 are kept.
                    _stringBuff.append("   retain _rk_last;\n   if _n_ <= ").append(value).append(" or ").append(variable)
                        .append(" = _rk_last then do;\n      _rk_last = ").append(variable).append(";\n      output;\n   end;\n");
                }
                else
                {
                    _stringBuff.append("   if _n_ <= ").append(value).append(";\n");
                }
                break;
        }
        // Drops every helper variable starting with _rk_ so none reach the output table.
        _stringBuff.append("   drop _rk_:;\nrun;\n");
        _stringBuff.append("proc delete data=").append(sorted).append(";\nrun;\n");
    }
}
